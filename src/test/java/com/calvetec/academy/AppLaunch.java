package com.calvetec.academy;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric, its Android host here, and does the host's part only: the
 * device's WebView package, the launch, and the page's calls posted to the WebView's androidBridge
 * interface as native-bridge.js posts them. Run with
 * mvn test -Dtest=AppLaunch -Dcalls='[{"pluginId":"RintelUpdates","methodName":"getInstalledVersion","options":{}}]'.
 * The tests start the app and post their calls through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    private static int callbackId = 0;

    static MainActivity start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one page call, waits for the bridge, and returns the last script it evaluated. */
    static String call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        JSONObject message = new JSONObject()
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        settle(activity);
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** Waits until the bridge's plugin thread and then the main looper have run what is queued. */
    static void settle(MainActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        Field plugins = activity.getBridge().getClass().getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());
        System.out.println("Loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject page = calls.getJSONObject(i);
            String answer = call(activity, page.getString("pluginId"), page.getString("methodName"),
                page.optJSONObject("options") == null ? new JSONObject() : page.getJSONObject("options"));
            System.out.println(page.getString("pluginId") + "." + page.getString("methodName") + " -> " + answer);
        }
    }
}
