/*
 * Cordova plugin that downloads licensed e-books as tar archives, unpacks them, and renders their
 * PDF pages to PNG files for the web layer. `execute` maps each action name to a method, and most
 * results go back as JSON objects whose "type" field tells the script what happened. `init` must
 * run first: it creates the shared XML parser, the instruction queue and a single background
 * thread that renders pages. `openBook` sets the shared `document` and queues one render per page,
 * and `drawPage` and `drawPageFragment` push urgent requests to the front of that queue.
 * `searchBook` and `textOnPage` read the same open document, and `closeBook` removes the unpacked
 * files.
 */
package com.obdavan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.obdavan.edureader.VideoPlayerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ObdavanAPI extends CordovaPlugin {
     
    private static final String LOG_TAG = "ObdavanAPI";
    /**
     * Base address for server requests; `downloadLicense` appends the licence endpoint path to it.
     */
    private static final String BASE = "https://online.ebookstore.example/app_dev.php/";
    /**
     * Single consumer of `renderingInstructions`; it is started once per `init` call and loops for
     * the life of the process.
     */
    private Thread renderingThread;

    /**
     * Shared by every `openBook` call, which resets it to each media XML file in turn with
     * `setInput`.
     */
    private XmlPullParserFactory xmlFactoryObject;
    private XmlPullParser xmlParser;

    /**
     * Page width in pixels used for whole-page renders; it stays 0 until `setDefaultWidth` is
     * called, and a 0 width makes bitmap creation throw, so the page is skipped and only logged.
     */
    private double defaultWidth = 0d;

    /**
     * One queued render request. A height of 0 means "derive from the page aspect ratio", a zoom
     * of 0 means 1, and `callback` becomes the "type" of the result sent on `context`.
     */
    class RenderingInstruction {
        String file;
        int page;
        double width;
        double height;
        double x;
        double y;
        double zoom;
        boolean notify;
        String callback;
        CallbackContext context;
        
        /**
         * Whole-page form: offsets and zoom are 0, so the render thread draws the full page at
         * width `width`.
         */
        public RenderingInstruction(String file, int page, double width, String callback, CallbackContext context) {
            this.file = file;
            this.page = page;
            this.width = width;
            this.height = 0;
            this.x = 0;
            this.y = 0;
            this.zoom = 0;
            this.notify = true;
            this.callback = callback;
            this.context = context;
        }
        
        /**
         * Fragment form used by `drawPageFragment`, carrying the offset, size and zoom chosen by
         * the script.
         */
        public RenderingInstruction(String file, int page, double x, double y, double width, double height, double zoom, String callback, CallbackContext context) {
            this.file = file;
            this.page = page;
            this.width = width;
            this.height = height;
            this.x = x;
            this.y = y;
            this.zoom = zoom;
            this.notify = true;
            this.callback = callback;
            this.context = context;
        }
    }

    /**
     * Currently open book, replaced by each `openBook` and read without locking by the render
     * thread, `searchBook` and `textOnPage`.
     */
    private PDFDocument document;
    /**
     * Work queue for the render thread: whole-book renders are appended at the tail, and explicit
     * page or fragment requests are pushed at the head so they run next.
     */
    private LinkedBlockingDeque<RenderingInstruction> renderingInstructions;
    /**
     * Id of the last book whose `openBook` finished; `drawPage` and `drawPageFragment` build their
     * output paths from it.
     */
    private int licenseId;

    /**
     * Reads the stream line by line with the platform default charset and re-joins the lines with
     * "\n", so CRLF becomes LF and a trailing newline is always added. An empty stream gives "".
     */
    public static String convertStreamToString(InputStream is) throws Exception{
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }
    
    /**
     * Reads a whole file as text through `convertStreamToString`; the stream is left open if
     * reading throws.
     */
    public static String getStringFromFile(File fl) throws Exception {
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    /**
     * Must run before any other action, because it creates the queue and the parser the other
     * methods use. If PlugPDF rejects the licence, it throws before the queue and thread are
     * created, and the exception is only logged.
     */
    public void init() {
        try {
            this.xmlFactoryObject = XmlPullParserFactory.newInstance();
            this.xmlParser = this.xmlFactoryObject.newPullParser();

            PlugPDF.init(cordova.getActivity().getApplicationContext(), "YOUR_PLUGPDF_LICENSE_KEY");
            PlugPDF.enableUncaughtExceptionHandler();
            this.renderingInstructions = new LinkedBlockingDeque<RenderingInstruction>();

            // Render loop: it blocks on `takeFirst` until work arrives, so head insertions from
            // `drawPage` jump ahead of pages queued by `openBook`.
            this.renderingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            RenderingInstruction ri = renderingInstructions.takeFirst();
                            int page = ri.page;
                            // Uses whatever `document` is set when the instruction is taken. An
                            // instruction taken before any book is opened fails, is logged by the
                            // catch below, and the loop goes on.
                            PointF size = document.getPageSize(page);
                            double w = ri.width;
                            double h = ri.height;
                            double x = ri.x;
                            double y = ri.y;
                            double z = ri.zoom;
                            boolean notify = ri.notify;
                            // Aspect ratio, width over height. Example: a 600x800 page gives r =
                            // 0.75, so a 300-pixel width with height 0 gets h = 300 / 0.75 = 400.
                            double r = size.x / size.y;
                            
                            if (h == 0) {
                                h = w / r;
                            }
                            
                            if (z == 0) {
                                z = 1.;
                            }
                            
                            // The output folder must already exist: `openBook` creates the
                            // "render" folder, and after `closeBook` deletes it, this open fails
                            // and the instruction is only logged.
                            FileOutputStream fos = new FileOutputStream(ri.file);
                            
                            Bitmap bmp = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
                            
                            try {
                                // The page is laid out at w*z by w/r*z and shifted by x*w*z,
                                // y*h*z, and the result is drawn into a w by h bitmap. Example:
                                // w=300, h=200, z=2, x=0.5, y=0.25 on a 0.75-ratio page gives a
                                // 600x800 layout with offsets 300 and 100.
                                document.drawPage(page, bmp, (int)(w * z), (int)(w / r * z), (int)(x * w * z), (int)(y * h * z), (int)w, (int)h);

                                bmp.compress(Bitmap.CompressFormat.PNG, 70, fos);
                            } finally {
                                bmp.recycle();
                                fos.close();
                            }
                            
                            // Keeps the callback open so that one callback context can receive
                            // many "pagecomplete" results, one per rendered page.
                            if (notify) {
                                JSONObject obj = new JSONObject();
                                obj.put("type", ri.callback);
                                obj.put("success", true);
                                obj.put("page", page);
                                obj.put("path", ri.file);
                                
                                PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
                                res.setKeepCallback(true);
                                ri.context.sendPluginResult(res);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "PDFRendering");
            this.renderingThread.start();
        } catch (PlugPDFException.InvalidLicense e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cookie string for the target address. It first tries a reflective
     * `getCookieManager().getCookie()` lookup on the web view, and if any reflective step throws,
     * it falls back to the platform `CookieManager`. May return null when no cookie is stored.
     */
    private String getCookies(String target) {
        String cookie = null;
        boolean gotCookie = false;
        Class webViewClass = this.webView.getClass();

        try {
            Method gcmMethod = webViewClass.getMethod("getCookieManager");
            Class<?> iccmClass = gcmMethod.getReturnType();
            Method gcMethod = iccmClass.getMethod("getCookie");
            cookie = (String) gcMethod.invoke(iccmClass.cast(gcmMethod.invoke(this.webView)), target);
            gotCookie = true;
        } catch (NoSuchMethodException nsme) {
        } catch (IllegalAccessException iae) {
        } catch (InvocationTargetException ite) {
        } catch (ClassCastException e) {
        }

        if(!gotCookie) {
            cookie = CookieManager.getInstance().getCookie(target);
        }

        return cookie;
    }

    /**
     * Runs on Cordova's thread pool. It POSTs the licence id and device id, streams the reply into
     * library/<id>.tar, sends a "progress" result after every chunk read, and then checks whether
     * the saved file is a tar archive or a server error body.
     */
    public void downloadLicense(final int licenseId, final CallbackContext callbackContext) throws JSONException {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
				try {
                    Context context = cordova.getActivity().getApplicationContext();
                    CordovaResourceApi resourceApi = webView.getResourceApi();
                    
                    // `remapUri` lets Cordova plugins rewrite the address before the connection is
                    // made.
                    Uri sourceUri = resourceApi.remapUri(Uri.parse(BASE + "members/licence/accessEbook/"));
                    
                    HttpURLConnection connection = resourceApi.createHttpConnection(sourceUri);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Form body; the device id is the same ANDROID_ID that `getDeviceId` returns,
                    // so the server can tie the licence to this device.
                    byte[] post_data = ("licence_id=" + licenseId + "&device_id=" + android_id).getBytes(Charset.forName("UTF-8"));
                    connection.setRequestProperty("Content-Length", Integer.toString(post_data.length));
                    connection.addRequestProperty("X-Requested-With", "ObdavanApp");
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); 
                    connection.setRequestProperty("charset", "utf-8");
                    
                    // Sends the web view's session cookies for the request address, so the POST is
                    // made as the user logged in inside the app.
                    String cookies = getCookies(sourceUri.toString());
                    if (cookies != null) {
                        connection.setRequestProperty("cookie", cookies);
                    }
                    
                    // The header and cookie setup above must come before `connect`, and the body
                    // must be written before `getInputStream` reads the reply.
                    connection.connect();
                    
                    OutputStream os = connection.getOutputStream();
                    os.write(post_data);
                    os.flush();
                    os.close();
                    
                    InputStream is = connection.getInputStream();
                    byte buffer[] = new byte[1024];
                    
                    // Same path that `deleteLicense` removes and `openBook` unpacks, so the
                    // licence id is the only key for a downloaded book.
                    File outFile = new File(context.getDir("library", Context.MODE_PRIVATE), licenseId + ".tar");
                    
                    FileOutputStream fos = new FileOutputStream(outFile);
                    
                    int len = 0;
                    long total = 0;
                    
                    while ((len = is.read(buffer)) != -1) {
                        total += len;
                        fos.write(buffer, 0, len);
                        
                        JSONObject obj = new JSONObject();
                        obj.put("type", "progress");
                        obj.put("downloaded", total);
                        // `getContentLength` is -1 when the server sends no length, so the script
                        // must handle an unknown total.
                        obj.put("total", connection.getContentLength());
                        
                        PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
                        res.setKeepCallback(true);
                        callbackContext.sendPluginResult(res);
                    }
                    
                    fos.flush();
                    fos.close();
                    
                    connection.disconnect();
                    
                    // Check for the tar magic; anything else is treated as an error response.
                    FileInputStream fis = new FileInputStream(outFile);
                    // Assumes an error until the tar magic is found; `errorString` collects every
                    // chunk read before that point.
                    boolean error = true;
                    boolean chk = false;
                    StringBuilder errorString = new StringBuilder();
                    
                    while((len = fis.read(buffer)) != -1) {
                        // Only the first read of at least 265 bytes is checked, because the tar
                        // magic sits at offsets 257 to 264 of the first header. If that check
                        // fails, `error` stays true, and the rest of the file is read into
                        // `errorString` as text.
                        if (!chk && len >= 265) {
                            chk = true;
                            byte[] sup = new byte[8];
                            System.arraycopy(buffer, 257, sup, 0, 8);
                            if (new String(sup).equals("ustar  \0")) {
                                error = false; 
                                break;
                            }
                        }
                        errorString.append(new String(buffer, 0, len));
                    }
                    
                    fis.close();
                    
                    if (!error) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "complete");
                        
                        // Both outcomes go through `success`; the script tells them apart by
                        // "type" being "complete" or "error", with the server's reply text in
                        // "data".
                        callbackContext.success(obj);
                    } else {
                        JSONObject obj = new JSONObject();
                        obj.put("type", "error");
                        obj.put("data", errorString.toString());
                        
                        callbackContext.success(obj);
                    }
                } catch (Exception e) {
				    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes the downloaded archive. If the delete fails at once, it is retried at VM exit, and
     * "complete" is reported either way.
     */
    public void deleteLicense(int licenseId, CallbackContext callbackContext) throws JSONException {
        Context context = cordova.getActivity().getApplicationContext();
        File inFile = new File(context.getDir("library", Context.MODE_PRIVATE), licenseId + ".tar");

        if (!inFile.delete()) {
            inFile.deleteOnExit();
        }

        JSONObject obj = new JSONObject();
        obj.put("type", "complete");

        PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
        // Closes the callback, since this action sends only one result.
        res.setKeepCallback(false);
        callbackContext.sendPluginResult(res);
    }

    /**
     * Runs on the thread pool. It unpacks library/<id>.tar into temp/<id>, classifies entries by
     * file suffix, parses media XML files into JSON, opens the PDF, reports "loadcomplete", and
     * then queues a render for every page.
     */
    public void openBook(final int licenseId, final CallbackContext callbackContext) throws JSONException {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String backCover = "";
                    String pdf = "";
                    String pageHint = "";
                    String mediaFolder = "";
                    List<String> xmlFiles = new ArrayList<String>();

                    Context context = cordova.getActivity().getApplicationContext();

                    File inFile = new File(context.getDir("library", Context.MODE_PRIVATE), licenseId + ".tar");

                    TarInputStream tis = new TarInputStream(new BufferedInputStream(new FileInputStream(inFile)));
                    TarEntry entry;
                    File outputFolder = new File(context.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath() + "/" + licenseId);
                    // Canonical prefix with a trailing separator, used below to skip any entry
                    // whose resolved path falls outside the output folder, such as names
                    // containing "..".
                    String outputBase = outputFolder.getCanonicalPath() + File.separator;

                    while((entry = tis.getNextEntry()) != null) {
                        byte data[] = new byte[2048];
                         
                        File out = new File(outputFolder.getAbsolutePath() + "/" + entry.getName());
                        if (!out.getCanonicalPath().startsWith(outputBase)) {
                            continue;
                        }
                        if (entry.isDirectory()) {
                            out.mkdirs();
                            continue;
                        }
                        // Creates parent folders because an archive can list a file before, or
                        // without, its directory entry.
                        out.getParentFile().mkdirs();

                        FileOutputStream fos = new FileOutputStream(out);
                        BufferedOutputStream dest = new BufferedOutputStream(fos);

                        int count;
                        // `TarInputStream.read` returns -1 at the end of the current entry, so
                        // this copies one entry only.
                        while ((count = tis.read(data)) != -1) {
                            dest.write(data, 0, count);
                        }

                        dest.flush();
                        dest.close();

                        // The front cover is reported as soon as it is written, before the rest of
                        // the archive is unpacked. The other matches are only remembered for
                        // "loadcomplete", and when several match, the last one wins.
                        if (out.getAbsolutePath().endsWith("front.png")) {
                            JSONObject obj = new JSONObject();
                            obj.put("type", "frontcover");
                            obj.put("path", out.getAbsolutePath());

                            PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
                            res.setKeepCallback(true);
                            callbackContext.sendPluginResult(res);
                        } else if (out.getAbsolutePath().endsWith("back.png")) {
                            backCover = out.getAbsolutePath();
                        } else if (out.getAbsolutePath().endsWith(".pdf")) {
                            pdf = out.getAbsolutePath();
                        } else if (out.getAbsolutePath().endsWith("pagehint")) {
                            pageHint = out.getAbsolutePath();
                        } else if (out.getAbsolutePath().endsWith(".xml") && out.getParentFile().getAbsolutePath().endsWith("media")) {
                            xmlFiles.add(out.getAbsolutePath());
                            mediaFolder = out.getParentFile().getAbsolutePath();
                        }
                    }

                    tis.close();

                    JSONArray medias = new JSONArray();

                    for (String xmlFile : xmlFiles) {
                        FileInputStream fis = new FileInputStream(xmlFile);
                        // Null encoding lets the parser detect the encoding from the document
                        // itself.
                        xmlParser.setInput(fis, null);

                        boolean start = true;
                        boolean error = false;
                        int event = xmlParser.getEventType();
                        JSONObject gallery = null;
                        String tagValue = "";
                        JSONObject data = null;
                        String tagType = "";

                        // The first start tag picks the kind of record: gallery, book (stored as
                        // "item") or html5. Any other root stops parsing, and the partly filled
                        // `data` is still added with the current `tagType`.
                        while (event != XmlPullParser.END_DOCUMENT && !error) {
                            String name = xmlParser.getName();
                            
                            switch (event) {
                                case XmlPullParser.START_DOCUMENT:
                                    start = true;
                                    data = new JSONObject();
                                    break;
                                case XmlPullParser.START_TAG:
                                    if (start && name.toLowerCase().equals("gallery")) {
                                        tagType = "gallery";
                                    } else if (start && name.toLowerCase().equals("book")) {
                                        tagType = "item";
                                    } else if (start && name.toLowerCase().equals("html5")) {
                                        tagType = "html5";
                                    } else if (start) {
                                        error = true;
                                    } else if (tagType.equals("gallery") && name.toLowerCase().equals("image")) {
                                        gallery = new JSONObject();
                                       
                                        if (!data.has(name.toLowerCase())) {
                                            data.put(name.toLowerCase(), new JSONArray());
                                        }
                                                
                                        if (xmlParser.getAttributeCount() > 0) {
                                            for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                                gallery.put(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
                                            }
                                        } 
                                    }

                                    // Text is collected from the latest start tag onward, and end
                                    // tags do not reset it. Example: for
                                    // <book><title>X</title></book>, "title" gets "X" and the
                                    // closing root also stores "book" as "X"; whitespace between
                                    // tags is added too.
                                    tagValue = "";
                                    start = false;
                                    break;
                                case XmlPullParser.TEXT:
                                    tagValue += xmlParser.getText();
                                    break;
                                case XmlPullParser.END_TAG:
                                    // Gallery end tags either append the finished image object,
                                    // store a child field on the current image, or store a
                                    // top-level field. Outside galleries, every end tag becomes a
                                    // top-level field keyed by its original-case name.
                                    if (tagType.equals("gallery")) {
                                        if (gallery != null && name.toLowerCase().equals("image")) {
                                            JSONArray arr = data.getJSONArray(name.toLowerCase());
                                            arr.put(gallery);
                                            gallery = null;
                                        } else if (gallery != null) {
                                            gallery.put(name, tagValue);
                                        } else {
                                            data.put(name, tagValue);
                                        }
                                    } else {
                                        data.put(name, tagValue);
                                    }
                                    break;
                            }

                            event = xmlParser.next();
                        }

                        // "@type" tells the script which layout the record uses, alongside the
                        // fields gathered above.
                        data.put("@type", tagType);
                        medias.put(data);

                        fis.close();
                    }

                    // Replaces the hint path with the file's contents, so the script gets the text
                    // itself; it stays "" when the archive has no hint file.
                    if (pageHint != null && pageHint != "") {
                        pageHint = convertStreamToString(new FileInputStream(pageHint));
                    }
                    
                    File rf = new File(outputFolder.getAbsolutePath() + "/render");
                    rf.mkdirs();
                    // Opens with an empty password. If no PDF entry was found, `pdf` is "" and the
                    // failure lands in the catch below, which reports it through `error`.
                    document = new PDFDocument(pdf, "");
                    int count = document.getPageCount();
                    
                    JSONObject obj = new JSONObject();
                    obj.put("type", "loadcomplete");
                    // Folder where rendered pages appear; each whole page becomes <index>.png
                    // there, matching the paths queued below.
                    obj.put("path", new File(outputFolder.getAbsolutePath() + "/render").getAbsolutePath() + "/");
                    obj.put("pagecount", count);
                    obj.put("backcover", backCover);
                    obj.put("pagehint", pageHint);
                    obj.put("data", medias);
                    obj.put("datafolder", mediaFolder);
                    obj.put("success", true);
                    
                    PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
                    res.setKeepCallback(true);
                    callbackContext.sendPluginResult(res);
                    
                    // Pages are appended to the tail in order, so the first pages render first
                    // unless `drawPage` pushes another page ahead. Each finished page sends
                    // "pagecomplete" on this same callback.
                    for (int i = 0; i < count; i++) {
                        RenderingInstruction ri = new RenderingInstruction(new File(outputFolder.getAbsolutePath() + "/render/" + i + ".png").getAbsolutePath(), i, defaultWidth, "pagecomplete", callbackContext);
                        renderingInstructions.add(ri);
                    }

                    // Set only after everything above succeeds, so `drawPage` calls made earlier
                    // still build paths under the previously opened book's folder.
                    ObdavanAPI.this.licenseId = licenseId;
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(e.toString());
                }
            }
        });
    }

    /**
     * Deletes the unpacked book folder, including rendered pages. It leaves `document` and the
     * queue untouched and sends no result.
     */
    public void closeBook(int licenseId) throws JSONException { 
        Context context = cordova.getActivity().getApplicationContext();
        File outputFolder = new File(context.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath() + "/" + licenseId);

        deleteContents(outputFolder);
        if (!outputFolder.delete()) {
            outputFolder.deleteOnExit();
        }
    }

    /**
     * Depth-first: each child's own contents are deleted before the child, so folders are already
     * empty when `delete` runs on them. A plain file lists as null and is skipped.
     */
    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteContents(file);
                file.delete();
            }
        }
    }

    /**
     * Re-renders one whole page at the current default width, placing it at the head of the queue
     * so it runs before the remaining pages from `openBook`. It overwrites the same <page>.png
     * path.
     */
    public void drawPage(int page, CallbackContext callbackContext) throws JSONException { 
        Context context = cordova.getActivity().getApplicationContext();
        File outputFolder = new File(context.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath() + "/" + licenseId);

        RenderingInstruction ri = new RenderingInstruction(new File(outputFolder.getAbsolutePath() + "/render/" + page + ".png").getAbsolutePath(), page, defaultWidth, "pagecomplete", callbackContext);
        renderingInstructions.addFirst(ri);
    }

    public void drawPageFragment(int page, double x, double y, double width, double height, double zoom, CallbackContext callbackContext) throws JSONException { 
        Context context = cordova.getActivity().getApplicationContext();
        File outputFolder = new File(context.getDir("temp", Context.MODE_PRIVATE).getAbsolutePath() + "/" + licenseId);

        // The file name encodes every parameter, so fragments with different offsets, sizes or
        // zoom never overwrite each other; for example page 3, x 0.5, y 0, w 300, h 200, zoom 2
        // becomes "3-0.5-0.0-300.0-200.0-2.0.png". The result type is "complete".
        RenderingInstruction ri = new RenderingInstruction(new File(outputFolder.getAbsolutePath() + "/render/" + page + "-" + x + "-" + y + "-" + width + "-" + height + "-" + zoom + ".png").getAbsolutePath(), page, x, y, width, height, zoom, "complete", callbackContext);
        renderingInstructions.addFirst(ri);
    }

    /**
     * Deletes any path the script passes, usually a rendered image it no longer needs. If deletion
     * fails, it is retried at VM exit, and no result is sent.
     */
    public void releaseImage(String path) throws JSONException {
        File inputFile = new File(path);
        if(!inputFile.delete()) {
            inputFile.deleteOnExit();
        }
    }

    /**
     * Searches every page of the open book on the thread pool. Each hit is sent at once with
     * coordinates as fractions of the page size, for example a left edge at 60 on a 600-wide page
     * gives rectx 0.1, and a final "done" closes the callback.
     */
    public void searchBook(final String text, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < document.getPageCount(); i++) {
                        RectF[] rects = document.getSearchPage(i, text);
                        PointF sz = document.getPageSize(i);

                        if (rects != null) {
                            for (int j = 0; j < rects.length; j++) {
                                JSONObject obj = new JSONObject();
                                obj.put("type", "foundEntry");
                                obj.put("rectx", rects[j].left / sz.x);
                                obj.put("recty", rects[j].top / sz.y);
                                obj.put("rectw", (rects[j].right - rects[j].left) / sz.x);
                                obj.put("recth", (rects[j].bottom - rects[j].top) / sz.y);
                                obj.put("page", i);
                                obj.put("success", true);

                                PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
                                res.setKeepCallback(true);
                                callbackContext.sendPluginResult(res);
                            }
                        }
                    }

                    JSONObject obj = new JSONObject();
                    obj.put("type", "done");
                    obj.put("success", true);

                    PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
                    res.setKeepCallback(false);
                    callbackContext.sendPluginResult(res);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Grows the rectangle about its centre by the given factor, changing it in place. Example: a
     * 100-wide box with scale 1.1 gets a margin of 10, so left moves 5 to the left and right moves
     * 5 to the right.
     */
    private void scale(RectF rect, float scale) {
         // Set margin in rect
         float xMargin = (rect.right - rect.left) * (scale - 1);
         float yMargin = (rect.bottom - rect.top) * (scale - 1);

         // Set text box size
         rect.top -= yMargin/2;
         rect.bottom += yMargin/2;
         rect.left -= xMargin/2;
         rect.right += xMargin/2;
     }

    /**
     * Finds the word under a point given as page fractions. Example: x 0.5 on a 600-wide page
     * tests pixel 300. Word boxes are grown by 10% so that taps just outside a glyph still hit,
     * and the first box in extraction order that contains the point wins. If none does, "word" is
     * "".
     */
    public void textOnPage(int page, double x, double y, CallbackContext callbackContext) throws JSONException {
        PointF size = document.getPageSize(page);
        ArrayList<RectF> wordRects = document.extractTextRects(page, new RectF(0f, 0f, size.x, size.y), true);
        for (RectF t : wordRects) {
            scale(t, 1.1f);
            
            if (t.contains((float)(size.x * x), (float)(size.y * y))) {
                JSONObject obj = new JSONObject();
                obj.put("type", "complete");
                obj.put("word", document.extractText(page, t));
                obj.put("success", true);
    
                PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
                res.setKeepCallback(false);
                callbackContext.sendPluginResult(res);
                return;
            }
        }
        
        JSONObject obj = new JSONObject();
        obj.put("type", "complete");
        obj.put("word", "");
        obj.put("success", true);

        PluginResult res = new PluginResult(PluginResult.Status.OK, obj);
        res.setKeepCallback(false);
        callbackContext.sendPluginResult(res);
    }

    /**
     * Returns the same ANDROID_ID that `downloadLicense` sends to the server, so the script can
     * show or match it.
     */
    public void getDeviceId(CallbackContext callbackContext) throws JSONException {
        String android_id = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject obj = new JSONObject();
        obj.put("type", "id");
        obj.put("id", android_id);
        callbackContext.success(obj);
    }

    /**
     * Affects only instructions created after the call; pages already queued keep the width they
     * were built with.
     */
    public void setDefaultWidth(double width) { 
        defaultWidth = width;
    }

    /**
     * Routes each action to its method. Arguments are read by position from `args`, and returning
     * false for an unknown name makes Cordova report an invalid action.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            this.init();
            return true;
        } else if (action.equals("downloadLicense")) {
            int licenseId = args.getInt(0);
            this.downloadLicense(licenseId, callbackContext);
            return true;
        } else if(action.equals("deleteLicense")) {
            int licenseId = args.getInt(0);
            this.deleteLicense(licenseId, callbackContext);
            return true;
        } else if(action.equals("openBook")) {
            int licenseId = args.getInt(0);
            this.openBook(licenseId, callbackContext);
            return true;
        } else if(action.equals("closeBook")) {
            int licenseId = args.getInt(0);
            this.closeBook(licenseId);
            return true;
        } else if(action.equals("getDeviceId")) {
            this.getDeviceId(callbackContext);
            return true;
        } else if(action.equals("setDefaultWidth")) {
            double width = args.getDouble(0);
            this.setDefaultWidth(width);
            return true;
        } else if(action.equals("drawPage")) {
            int page = args.getInt(0);
            this.drawPage(page, callbackContext);
            return true;
        } else if (action.equals("drawFragment")) {
            int page = args.getInt(0);
            double x = args.getDouble(1);
            double y = args.getDouble(2);
            double w = args.getDouble(3);
            double h = args.getDouble(4);
            double z = args.getDouble(5);
            this.drawPageFragment(page, x, y, w, h, z, callbackContext);
            return true;
        } else if (action.equals("textOnPage")) {
            int page = args.getInt(0);
            double x = args.getDouble(1);
            double y = args.getDouble(2);
            this.textOnPage(page, x, y, callbackContext);
            return true;
        } else if (action.equals("searchBook")) {
            String text = args.getString(0);
            this.searchBook(text, callbackContext);
            return true;
        } else if (action.equals("releaseImage")) {
            String path = args.getString(0);
            this.releaseImage(path);
            return true;
        } else if (action.equals("playVideo")) {
            // The video address is passed through a static setter on the activity, so it must be
            // set before `startActivity`, as it is here.
            Intent intent = new Intent(cordova.getActivity(), VideoPlayerActivity.class);
            VideoPlayerActivity.setVideoUri(args.getString(0));
            cordova.getActivity().startActivity(intent);
            return true;
        }
        return false;
    }
}
