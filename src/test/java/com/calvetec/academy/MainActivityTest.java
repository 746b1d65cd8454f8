/*
 * Launches MainActivity under Robolectric and checks its plugins, start page, window and WebView
 * settings, and how it handles back. Each back press evaluates a script that asks the page what to
 * do. The tests answer that script's callback by hand and move the shadow clock between presses.
 */
package com.calvetec.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Toast text the tests expect when back is pressed at the root and a second press is awaited.
     */
    private static final String AT_ROOT = "اضغط رجوع مرة ثانية للخروج";

    @Test
    public void launchRegistersPluginsLoadsPageAndAnswersTheInstalledVersion() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        for (String name : new String[] { "MrmaSpeech", "MrmaFileShare", "MrmaScreen", "RintelUpdates" }) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        WebView webView = activity.getBridge().getWebView();
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());

        // The answer is the script the bridge evaluated, so the check matches its JSON text rather
        // than a parsed object.
        String answer = AppLaunch.call(activity, "RintelUpdates", "getInstalledVersion", new JSONObject());
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"data\":{\"versionCode\":1,\"versionName\":\"1.0\"}"));
    }

    /** Presses back and gives the page's answer to the script that asks it. */
    private static void back(MainActivity activity, String pageAnswer, long afterMs) {
        // afterMs is the gap since the previous press, as the activity measures it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        assertTrue(webView.getLastEvaluatedJavascript().contains("window.rintelNativeBackHandler"));
        // In these tests "true" takes the root path of toast or exit, and "false" means the page
        // handled back itself.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAtTheRootAsksForASecondPressWithinTwoSeconds() {
        MainActivity activity = AppLaunch.start().get();
        // The first press comes when the device has been up for a while, as it has by then.
        back(activity, "true", 10_000);
        assertEquals(AT_ROOT, ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // 2500 ms is past the two-second window, so this press counts as a new first press and
        // shows a second toast.
        back(activity, "true", 2500);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // 1500 ms falls inside the window, so no new toast is shown and the task moves to the
        // back.
        back(activity, "true", 1500);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backHandledByThePageCancelsAPendingExitAndWithoutAWebViewMovesToBack() {
        MainActivity activity = AppLaunch.start().get();
        back(activity, "true", 10_000);
        // The page's "false" drops the pending exit. The next "true", 1000 ms after the first
        // press, therefore only shows a toast.
        back(activity, "false", 500);
        back(activity, "true", 500);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With no bridge there is no page to ask, so back moves the task straight to the back.
        ReflectionHelpers.setField(activity, "bridge", null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
