/*
 * Drives MrmaFileShare.sharePdf through the bridge with base64 PDF data and a filename. It then
 * checks the file written under the cache folder's student-reports directory, the chooser intent
 * offered, and the errors for bad input. A further test puts aged files in that folder before
 * launch to check that launching removes reports older than a day.
 */
package com.calvetec.academy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MrmaFileSharePluginTest {
    /**
     * A minimal PDF that begins with the %PDF header and ends with %%EOF. It is long enough to
     * pass the size check that the bare header fails.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    // FileProvider keeps each authority's roots for the life of the process; here every test has a
    // cache folder of its own.
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static File reports() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "student-reports");
    }

    private static String sharePdf(MainActivity activity, byte[] data, String filename) throws Exception {
        JSONObject options = new JSONObject().put("filename", filename);
        // Null data leaves out the base64 key altogether, which the plugin reports as missing.
        if (data != null) options.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
        return AppLaunch.call(activity, "MrmaFileShare", "sharePdf", options);
    }

    @Test
    public void sharePdfWritesTheReportAndOffersItThroughAChooser() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        String answer = sharePdf(activity, PDF, "my report (1).pdf");
        assertTrue(answer, answer.contains("\"data\":{\"opened\":true}"));
        // "my report (1).pdf" becomes "my_report_1_.pdf". Each run of spaces and parentheses turns
        // into one underscore.
        File report = new File(reports(), "my_report_1_.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(report.toPath()));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, which is read back from its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.calvetec.academy.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/my_report_1_.pdf"));
    }

    @Test
    public void sharePdfRejectsMissingShortAndNonPdfDataAndFallsBackToTheFixedName() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        // Missing data and the bare eight-byte header get the same message, so short data fails
        // the same check as missing data.
        assertTrue(sharePdf(activity, null, "a.pdf").contains("\"message\":\"PDF is missing or too large to share\""));
        assertTrue(sharePdf(activity, "%PDF-1.4".getBytes(StandardCharsets.US_ASCII), "a.pdf").contains("\"message\":\"PDF is missing or too large to share\""));
        byte[] notPdf = new String(PDF, StandardCharsets.US_ASCII).replace("%PDF", "%XYZ").getBytes(StandardCharsets.US_ASCII);
        assertTrue(sharePdf(activity, notPdf, "a.pdf").contains("\"message\":\"Invalid PDF file\""));
        // None of the rejected calls started the chooser.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A filename without the .pdf ending is dropped in favour of the fixed report name.
        assertTrue(sharePdf(activity, PDF, "report.txt").contains("\"opened\":true"));
        assertTrue(new File(reports(), "RINTEL-Student-Report.pdf").isFile());
        assertFalse(new File(reports(), "report.txt").exists());
    }

    @Test
    public void loadingDeletesReportsOlderThanOneDay() throws Exception {
        File old = new File(reports(), "old.pdf");
        File recent = new File(reports(), "recent.pdf");
        // mkdirs must create the folder here, so it holds only the two files written next.
        assertTrue(reports().mkdirs());
        Files.write(old.toPath(), PDF);
        Files.write(recent.toPath(), PDF);
        // 25 hours is past the one-day limit and 23 hours is inside it, an hour either side of the
        // boundary.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 23L * 60 * 60 * 1000));

        // Launching alone, with no call made, is enough to remove the old file.
        AppLaunch.start();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
