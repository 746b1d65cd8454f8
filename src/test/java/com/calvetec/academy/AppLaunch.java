package com.calvetec.academy;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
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

    static ActivityController<MainActivity> start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts one page call to the WebView's androidBridge interface. */
    static void post(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject message = new JSONObject()
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    }

    /** Waits until the bridge's plugin thread has run the calls posted so far. */
    static void awaitPluginThread(MainActivity activity) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * Waits for the bridge's plugin thread, then runs the main looper one task at a time and returns
     * each script the bridge evaluated in the WebView meanwhile, one a line.
     */
    static String answers(MainActivity activity) throws InterruptedException {
        awaitPluginThread(activity);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        StringBuilder answers = new StringBuilder();
        String last = webView.getLastEvaluatedJavascript();
        while (!main.isIdle()) {
            main.runOneTask();
            if (!Objects.equals(last, webView.getLastEvaluatedJavascript())) {
                last = webView.getLastEvaluatedJavascript();
                answers.append(last).append('\n');
            }
        }
        return answers.toString();
    }

    static String call(MainActivity activity, String pluginId, String methodName, JSONObject options) throws Exception {
        post(activity, pluginId, methodName, options);
        return answers(activity);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start().get();
        Field plugins = activity.getBridge().getClass().getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(activity.getBridge())).keySet());
        System.out.println("Loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject page = calls.getJSONObject(i);
            String answer = call(activity, page.getString("pluginId"), page.getString("methodName"),
                page.optJSONObject("options") == null ? new JSONObject() : page.getJSONObject("options"));
            System.out.print(page.getString("pluginId") + "." + page.getString("methodName") + " -> " + answer);
        }
    }
}
