/*
 * Stand-in for the PlugPDF SDK (commercial, not served): only the members ObdavanAPI calls,
 * done with Apache PDFBox. Pages count from 0; sizes and rects are in page points with the
 * origin at the top left of the page.
 */
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

public class PDFDocument {

    private final PDDocument document;

    public PDFDocument(String path, String password) throws IOException {
        document = Loader.loadPDF(new File(path), password);
    }

    public synchronized int getPageCount() {
        return document.getNumberOfPages();
    }

    public synchronized PointF getPageSize(int page) {
        PDPage p = document.getPage(page);
        PDRectangle box = p.getCropBox();
        boolean turned = p.getRotation() % 180 != 0;
        return turned ? new PointF(box.getHeight(), box.getWidth()) : new PointF(box.getWidth(), box.getHeight());
    }

    /** Renders the page scaled to fullW x fullH and copies its w x h part at (x, y) into bmp. */
    public synchronized void drawPage(int page, Bitmap bmp, int fullW, int fullH, int x, int y, int w, int h) {
        PointF size = getPageSize(page);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.translate(-x, -y);
        try {
            new PDFRenderer(document).renderPageToGraphics(page, g, fullW / size.x, fullH / size.y);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            g.dispose();
        }
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** One rect for each match of text on the page, case ignored. */
    public synchronized RectF[] getSearchPage(int page, String text) {
        StringBuilder chars = new StringBuilder();
        List<RectF> rects = new ArrayList<RectF>();
        for (List<TextPosition> word : words(page)) {
            if (chars.length() > 0) {
                chars.append(' ');
                rects.add(null);
            }
            for (TextPosition tp : word) {
                RectF r = rect(tp);
                for (int i = 0; i < tp.getUnicode().length(); i++) {
                    chars.append(tp.getUnicode().charAt(i));
                    rects.add(r);
                }
            }
        }
        String haystack = chars.toString().toLowerCase(Locale.ROOT);
        String needle = text.toLowerCase(Locale.ROOT);
        List<RectF> found = new ArrayList<RectF>();
        for (int at = haystack.indexOf(needle); needle.length() > 0 && at >= 0; at = haystack.indexOf(needle, at + 1)) {
            RectF match = null;
            for (RectF r : rects.subList(at, at + needle.length())) {
                match = union(match, r);
            }
            found.add(match);
        }
        return found.toArray(new RectF[0]);
    }

    /** The rect of each word on the page that lies in area; only word rects are given. */
    public synchronized ArrayList<RectF> extractTextRects(int page, RectF area, boolean wholeWords) {
        ArrayList<RectF> found = new ArrayList<RectF>();
        for (List<TextPosition> word : words(page)) {
            RectF r = null;
            for (TextPosition tp : word) {
                r = union(r, rect(tp));
            }
            if (r != null && RectF.intersects(area, r)) {
                found.add(r);
            }
        }
        return found;
    }

    /** The text whose glyphs have their centre in area, words joined by a space. */
    public synchronized String extractText(int page, RectF area) {
        StringBuilder text = new StringBuilder();
        for (List<TextPosition> word : words(page)) {
            StringBuilder part = new StringBuilder();
            for (TextPosition tp : word) {
                RectF r = rect(tp);
                if (area.contains(r.centerX(), r.centerY())) {
                    part.append(tp.getUnicode());
                }
            }
            if (part.length() > 0) {
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }

    private List<List<TextPosition>> words(int page) {
        final List<List<TextPosition>> words = new ArrayList<List<TextPosition>>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    List<TextPosition> word = new ArrayList<TextPosition>();
                    for (TextPosition tp : positions) {
                        if (!tp.getUnicode().trim().isEmpty()) {
                            word.add(tp);
                        } else if (!word.isEmpty()) {
                            words.add(word);
                            word = new ArrayList<TextPosition>();
                        }
                    }
                    if (!word.isEmpty()) {
                        words.add(word);
                    }
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(page + 1);
            stripper.setEndPage(page + 1);
            stripper.writeText(document, Writer.nullWriter());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return words;
    }

    private static RectF rect(TextPosition tp) {
        return new RectF(tp.getXDirAdj(), tp.getYDirAdj() - tp.getHeightDir(),
                tp.getXDirAdj() + tp.getWidthDirAdj(), tp.getYDirAdj());
    }

    private static RectF union(RectF a, RectF b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        RectF r = new RectF(a);
        r.union(b);
        return r;
    }
}
