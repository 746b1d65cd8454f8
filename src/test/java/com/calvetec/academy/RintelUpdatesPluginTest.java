/*
 * Checks that RintelUpdates.openDownload hands an accepted download address to a browser, and
 * rejects other schemes, hosts and paths with one message.
 */
package com.calvetec.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RintelUpdatesPluginTest {
    private static String openDownload(MainActivity activity, String url) throws Exception {
        return AppLaunch.call(activity, "RintelUpdates", "openDownload", new JSONObject().put("url", url));
    }

    @Test
    public void openDownloadOpensATrustedAddressInABrowser() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        // The upper-case scheme is still accepted, and the intent carries the address exactly as
        // given, case and query included.
        String url = "HTTPS://updates-api-test.example/app-updates/download?build=42";
        assertTrue(openDownload(activity, url).contains("\"success\":true"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void openDownloadRejectsOtherSchemesHostsAndPaths() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        // The three cases are plain http, a host that merely begins with the accepted name, and a
        // path that climbs out of the download path with ../ segments.
        for (String url : new String[] {
            "http://updates-api.example/app-updates/download",
            "https://updates-api.example.evil/app-updates/download",
            "https://updates-api.example/app-updates/download/../../other",
        }) {
            assertTrue(url, openDownload(activity, url).contains("\"message\":\"Untrusted update download address\""));
        }
        // None of the rejected addresses started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
