package com.calvetec.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchRegistersPluginsLoadsPageAndAnswersTheInstalledVersion() throws Exception {
        MainActivity activity = AppLaunch.start();
        for (String name : new String[] { "MrmaSpeech", "MrmaFileShare", "MrmaScreen", "RintelUpdates" }) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        WebView webView = activity.getBridge().getWebView();
        assertEquals("http://localhost", shadowOf(webView).getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());

        String answer = AppLaunch.call(activity, "RintelUpdates", "getInstalledVersion", new JSONObject());
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"data\":{\"versionCode\":1,\"versionName\":\"1.0\"}"));
    }
}
