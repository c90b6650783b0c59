/*
 * Robolectric tests that drive the ObdavanAPI Cordova plugin through execute, as the page's
 * JavaScript would, and check its JSON answers and the files it leaves. Before each test a fresh
 * MainActivity is booted and the plugin instance is taken from its web view's plugin manager.
 * Answers queues each reply so a test can wait for replies sent later from other threads. Book
 * tests write library/<id>.tar, holding a two-page PDF built with PDFBox, into the app's private
 * directory, and most of them then call init and openBook before searching, reading text or
 * closing.
 */
package com.obdavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obdavan.edureader.MainActivity;
import com.obdavan.edureader.VideoPlayerActivity;
import com.obdavan.store.StoreServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ObdavanAPITest {

    /**
     * Written into Settings.Secure.ANDROID_ID by the tests that need it, so answers and the
     * store's refusal text can be matched against a known id.
     */
    private static final String DEVICE_ID = "a1b2c3d4e5f60718";

    private MainActivity activity;
    private ObdavanAPI plugin;

    /** Collects the answers that the plugin sends, as the page's callbacks would get them. */
    static class Answers extends CallbackContext {
        /**
         * A LinkedBlockingQueue lets answers sent from any thread reach the test thread waiting in
         * next().
         */
        final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<JSONObject>();

        Answers() {
            // No web view is given because the overridden sendPluginResult never hands results to
            // the base class, so answers reach only the queue.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // An OK result carries a JSON object as its message, and any other status is wrapped
            // as {"error": message}, so tests read both the same way. A message that is not JSON
            // becomes an AssertionError thrown to whoever sent the result.
            try {
                results.add(result.getStatus() == PluginResult.Status.OK.ordinal()
                        ? new JSONObject(result.getMessage()) : new JSONObject().put("error", result.getStrMessage()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        JSONObject next() throws InterruptedException {
            // Waits up to 20 seconds per answer, so a plugin that never answers fails the test
            // instead of hanging it.
            JSONObject obj = results.poll(20, TimeUnit.SECONDS);
            assertTrue("no answer from the plugin", obj != null);
            return obj;
        }
    }

    @Before
    public void boot() {
        // setup() takes the activity through create, start and resume, so Cordova has built its
        // web view and plugin manager before any test calls the plugin.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = (SystemWebView) activity.findViewById(100);
        plugin = (ObdavanAPI) webView.getCordovaWebView().getPluginManager().getPlugin("ObdavanAPI");
    }

    private Answers call(String action, String args) throws Exception {
        Answers answers = new Answers();
        // Arguments go in as the raw JSON array text the page would send. The Answers is returned
        // at once and read with next(), because replies may come later.
        plugin.execute(action, args, answers);
        return answers;
    }

    @Test
    public void getDeviceIdAnswersTheDevicesAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);

        JSONObject answer = call("getDeviceId", "[]").next();

        assertEquals("id", answer.getString("type"));
        assertEquals(DEVICE_ID, answer.getString("id"));
    }

    @Test
    public void downloadLicenseSavesTheStoresRefusalAndAnswersItAsAnError() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        StoreServer store = new StoreServer(new File("target/store.p12"), "changeit".toCharArray());
        try {
            // The server builds its reply from the form fields it receives, giving "Licence 42 is
            // not granted to device <DEVICE_ID>.", which is why both values are looked for in the
            // reason.
            Answers answers = call("downloadLicense", "[42]");
            JSONObject answer = answers.next();
            long downloaded = 0;
            // Any number of progress answers may come before the final one. Each carries the
            // running byte count and only the last is kept; if none comes, downloaded stays 0.
            while (answer.getString("type").equals("progress")) {
                downloaded = answer.getLong("downloaded");
                answer = answers.next();
            }

            assertEquals("error", answer.getString("type"));
            String reason = answer.getString("data");
            assertTrue(reason, reason.contains("42") && reason.contains(DEVICE_ID));
            // The response body is expected to be saved as library/42.tar even though it is a
            // refusal, so the file holds exactly the reason text and its length equals the last
            // progress count.
            byte[] saved = Files.readAllBytes(new File(activity.getDir("library", Context.MODE_PRIVATE), "42.tar").toPath());
            assertEquals(reason, new String(saved, StandardCharsets.UTF_8));
            assertEquals(saved.length, downloaded);
        } finally {
            store.stop();
        }
    }

    @Test
    public void initRefusesThePlaceholderKeyAndLeavesRenderingOff() throws Exception {
        // init is not waited for; the test expects the refused key to keep any thread named
        // PDFRendering from starting.
        call("init", "[]");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName().equals("PDFRendering"));
        }

        Answers answers = new Answers();
        try {
            plugin.execute("drawPage", "[0]", answers);
        } catch (NullPointerException e) {
            // no rendering queue: PlugPDF refused the licence key
        }
        // Gives background work half a second to answer or write a page image before the test
        // asserts that nothing happened.
        Thread.sleep(500);
        assertNull(answers.results.poll());
        File render = new File(activity.getDir("temp", Context.MODE_PRIVATE), "0/render/0.png");
        assertFalse(render.exists());
    }

    /**
     * Helvetica is one of PDFBox's standard 14 fonts, so no font file is embedded. The same object
     * measures word widths in textOnPage.
     */
    private static final PDType1Font FONT = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    /**
     * A gallery with a title and two images, each with attributes and a caption child, which
     * openBook is expected to turn into JSON fields.
     */
    private static final String GALLERY = "<gallery><title>Animals</title>"
            + "<image src=\"cat.png\" width=\"100\"><caption>A cat</caption></image>"
            + "<image src=\"dog.png\" width=\"120\"><caption>A dog</caption></image></gallery>";

    private static byte[] pdf() throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String line : new String[] {"Hello brave world", "The world turns"}) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(FONT, 24);
                    // PDF y runs upward, so on the default 612 x 792 page this baseline sits 100
                    // points below the top edge, 72 points in from the left.
                    text.newLineAtOffset(72, 692);
                    text.showText(line);
                    text.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** Puts library/<id>.tar where downloadLicense would save it. */
    private void putBook(int id) throws Exception {
        // Each pair is a path inside the tar and its text. The PNG entries hold plain words, since
        // the tests only check that these files are unpacked and their paths answered. pagehint
        // has no trailing newline, yet the answer is expected to carry one.
        String[][] files = {
            {"front.png", "front"}, {"back.png", "back"}, {"pagehint", "2:chapter one"},
            {"media/gallery.xml", GALLERY}, {"media/book.xml", "<book><title>Story</title></book>"}};
        try (TarOutputStream tar = new TarOutputStream(new FileOutputStream(new File(activity.getDir("library", Context.MODE_PRIVATE), id + ".tar")))) {
            // The media/ directory entry comes before its files. Times are in seconds, as tar
            // headers need.
            tar.putNextEntry(new TarEntry(TarHeader.createHeader("media/", 0, System.currentTimeMillis() / 1000, true, 0755)));
            for (String[] file : files) {
                putEntry(tar, file[0], file[1].getBytes(StandardCharsets.UTF_8));
            }
            putEntry(tar, "book.pdf", pdf());
        }
    }

    private static void putEntry(TarOutputStream tar, String name, byte[] data) throws Exception {
        // The header's size and the bytes written both come from data.length, because tar places
        // the next header right after the declared size, padded to a 512-byte block.
        tar.putNextEntry(new TarEntry(TarHeader.createHeader(name, data.length, System.currentTimeMillis() / 1000, false, 0644)));
        tar.write(data, 0, data.length);
    }

    /** init, then openBook 7 as the page does; answers its frontcover and loadcomplete. */
    private JSONObject[] openBook() throws Exception {
        call("init", "[]");
        putBook(7);
        Answers answers = call("openBook", "[7]");
        // Exactly two answers are read, in order, frontcover then loadcomplete.
        return new JSONObject[] {answers.next(), answers.next()};
    }

    @Test
    public void openBookUnpacksTheBookAndAnswersItsParts() throws Exception {
        JSONObject[] answers = openBook();
        // Book 7 is expected to unpack into temp/7, and the answers point into it by absolute
        // path.
        File book = new File(activity.getDir("temp", Context.MODE_PRIVATE), "7");

        assertEquals("frontcover", answers[0].getString("type"));
        assertEquals(new File(book, "front.png").getAbsolutePath(), answers[0].getString("path"));
        assertTrue(new File(answers[0].getString("path")).isFile());

        JSONObject loaded = answers[1];
        assertEquals("loadcomplete", loaded.getString("type"));
        assertTrue(loaded.getBoolean("success"));
        assertEquals(2, loaded.getInt("pagecount"));
        assertEquals(new File(book, "render").getAbsolutePath() + "/", loaded.getString("path"));
        assertEquals(new File(book, "back.png").getAbsolutePath(), loaded.getString("backcover"));
        assertEquals("2:chapter one\n", loaded.getString("pagehint"));
        assertEquals(new File(book, "media").getAbsolutePath(), loaded.getString("datafolder"));

        // One object per XML file under media, in the order gallery then book. The root name goes
        // to @type, except that book.xml's <book> root is expected as item.
        JSONArray data = loaded.getJSONArray("data");
        JSONObject gallery = data.getJSONObject(0);
        assertEquals("gallery", gallery.getString("@type"));
        assertEquals("Animals", gallery.getString("title"));
        // Repeated <image> elements become an array. Attributes and the caption child become
        // string fields, so width reads as the text 100.
        JSONArray images = gallery.getJSONArray("image");
        assertEquals(2, images.length());
        assertEquals("cat.png", images.getJSONObject(0).getString("src"));
        assertEquals("100", images.getJSONObject(0).getString("width"));
        assertEquals("A cat", images.getJSONObject(0).getString("caption"));
        assertEquals("dog.png", images.getJSONObject(1).getString("src"));
        assertEquals("A dog", images.getJSONObject(1).getString("caption"));
        assertEquals("item", data.getJSONObject(1).getString("@type"));
        assertEquals("Story", data.getJSONObject(1).getString("title"));

        // Without library/8.tar, openBook answers an error that names the file.
        JSONObject missing = call("openBook", "[8]").next();
        assertTrue(missing.getString("error"), missing.getString("error").contains("8.tar"));
    }

    @Test
    public void searchBookFindsEachMatchInsideItsPage() throws Exception {
        openBook();

        // Upper-case World must match world on both pages, so the search is expected to ignore
        // case. Each page has one "world", hence exactly one entry per page.
        Answers answers = call("searchBook", "[\"World\"]");
        for (int page = 0; page < 2; page++) {
            JSONObject found = answers.next();
            assertEquals("foundEntry", found.getString("type"));
            assertEquals(page, found.getInt("page"));
            // Rects are fractions of the page size and must lie strictly inside 0..1. y < 0.2
            // holds because the baseline is 100 of 792 points from the top, about 0.13.
            double x = found.getDouble("rectx"), y = found.getDouble("recty");
            double w = found.getDouble("rectw"), h = found.getDouble("recth");
            assertTrue(x > 0 && y > 0 && w > 0 && h > 0 && x + w < 1 && y + h < 1);
            assertTrue(y < 0.2);
        }
        // A single done answer ends the search; with no match it is the only answer.
        assertEquals("done", answers.next().getString("type"));

        Answers none = call("searchBook", "[\"zebra\"]");
        assertEquals("done", none.next().getString("type"));
    }

    @Test
    public void textOnPageGivesTheWordUnderThePoint() throws Exception {
        openBook();
        // Type 1 widths are in thousandths of the font size, so at 24 pt the width of "Hello "
        // times 24/1000 gives points. start is where brave begins after the 72-point margin.
        float start = 72 + FONT.getStringWidth("Hello ") * 24 / 1000;
        float middle = start + FONT.getStringWidth("brave") * 24 / 1000 / 2;

        // The point is sent as fractions of the 612 x 792 page. 92 points from the top is 8 points
        // above the baseline at 100, inside the line's glyphs.
        JSONObject word = call("textOnPage", "[0," + middle / 612 + "," + 92f / 792 + "]").next();
        assertEquals("complete", word.getString("type"));
        assertEquals("brave", word.getString("word"));

        // Halfway across and 90% down the page there is no text, so the word is empty rather than
        // an error.
        assertEquals("", call("textOnPage", "[0,0.5,0.9]").next().getString("word"));
    }

    @Test
    public void closeBookRemovesTheUnpackedBook() throws Exception {
        openBook();
        File book = new File(activity.getDir("temp", Context.MODE_PRIVATE), "7");
        assertTrue(new File(book, "media/gallery.xml").isFile());

        // closeBook is not waited for, so the whole temp/7 directory is expected to be gone once
        // the call returns.
        call("closeBook", "[7]");

        assertFalse(book.exists());
    }

    @Test
    public void deleteLicenseRemovesTheBookTar() throws Exception {
        // No init or openBook is needed: deleting a licence works on the tar in library alone.
        putBook(7);
        File tar = new File(activity.getDir("library", Context.MODE_PRIVATE), "7.tar");
        assertTrue(tar.isFile());

        assertEquals("complete", call("deleteLicense", "[7]").next().getString("type"));

        assertFalse(tar.exists());
    }

    @Test
    public void releaseImageDeletesTheImage() throws Exception {
        String front = openBook()[0].getString("path");

        // The path is written with JSONArray, so it is quoted and escaped as the page would send
        // it.
        call("releaseImage", new JSONArray().put(front).toString());

        assertFalse(new File(front).exists());
    }

    @Test
    public void playVideoOpensThePlayerOnTheUri() throws Exception {
        String uri = "file:///android_asset/www/media/intro.mp4";
        call("playVideo", new JSONArray().put(uri).toString());

        // The plugin is expected to start VideoPlayerActivity; Robolectric records the intent
        // instead of launching it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        // onCreate reads the static URI from setVideoUri, not the intent, so this checks that the
        // URI reached that field.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // setContentView made the VideoView the only child of the content frame, hence child 0.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(uri, shadowOf(video).getVideoURIString());
        // START shows that onCreate went on to call start().
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
