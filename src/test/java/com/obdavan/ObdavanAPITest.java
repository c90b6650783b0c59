package com.obdavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.obdavan.edureader.MainActivity;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObdavanAPITest {

    private MainActivity activity;
    private ObdavanAPI plugin;

    /** Collects the answers that the plugin sends, as the page's callbacks would get them. */
    static class Answers extends CallbackContext {
        final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<JSONObject>();

        Answers() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            try {
                results.add(new JSONObject(result.getMessage()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        JSONObject next() throws InterruptedException {
            JSONObject obj = results.poll(20, TimeUnit.SECONDS);
            assertTrue("no answer from the plugin", obj != null);
            return obj;
        }
    }

    @Before
    public void boot() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SystemWebView webView = (SystemWebView) activity.findViewById(100);
        plugin = (ObdavanAPI) webView.getCordovaWebView().getPluginManager().getPlugin("ObdavanAPI");
    }

    private Answers call(String action, String args) throws Exception {
        Answers answers = new Answers();
        plugin.execute(action, args, answers);
        return answers;
    }

    @Test
    public void getDeviceIdAnswersTheDevicesAndroidId() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");

        JSONObject answer = call("getDeviceId", "[]").next();

        assertEquals("id", answer.getString("type"));
        assertEquals("a1b2c3d4e5f60718", answer.getString("id"));
    }

    @Test
    public void initRefusesThePlaceholderKeyAndLeavesRenderingOff() throws Exception {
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
        Thread.sleep(500);
        assertNull(answers.results.poll());
        File render = new File(activity.getDir("temp", 0), "0/render/0.png");
        assertFalse(render.exists());
    }
}
