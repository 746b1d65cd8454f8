/*
 * Shares a base64-encoded PDF from the web layer through the Android share sheet. sharePdf checks
 * the encoded text and the decoded bytes, writes them to a student-reports folder in the app cache
 * under a sanitized name, and exposes the file as a FileProvider content URI. It then opens a
 * chooser on the UI thread. cleanupReports runs when the plugin loads and before each write, and
 * deletes report files older than a day.
 */
package com.calvetec.academy;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

@CapacitorPlugin(name = "MrmaFileShare")
public class MrmaFileSharePlugin extends Plugin {
    /**
     * 24 hours in milliseconds; a file whose last change is older than now minus this is deleted.
     */
    private static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    @Override
    public void load() {
        super.load();
        cleanupReports();
    }

    private void cleanupReports() {
        try {
            File directory = new File(getContext().getCacheDir(), "student-reports");
            File[] files = directory.listFiles();
            // listFiles returns null while the folder does not exist yet.
            if (files == null) return;
            long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
            for (File file : files) if (file.isFile() && file.lastModified() < cutoff) file.delete();
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void sharePdf(PluginCall call) {
        String encoded = call.getString("base64", "");
        String requestedName = call.getString("filename", "student-report.pdf");
        // The encoded text must be 100 to 12,000,000 characters long; the decoded bytes are
        // checked again below.
        if (encoded == null || encoded.length() < 100 || encoded.length() > 12_000_000) {
            call.reject("PDF is missing or too large to share");
            return;
        }
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, which also removes path separators, and runs of underscores collapse: "my
        // report (1).pdf" becomes "my_report_1_.pdf".
        String safeName = (requestedName == null ? "" : requestedName.replaceAll("[^\\p{L}\\p{N}_.-]", "_")).replaceAll("_+", "_");
        // A fixed name replaces any name that does not end in .pdf (in any case), is longer than
        // 100 characters or starts with a dot; a null filename, reduced to an empty string, also
        // gets it.
        if (!safeName.toLowerCase(Locale.ROOT).endsWith(".pdf") || safeName.length() > 100 || safeName.startsWith(".")) {
            safeName = "RINTEL-Student-Report.pdf";
        }

        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // The decoded data must be 10 to 9,000,000 bytes and start with the %PDF header;
            // malformed base64 throws and the outer catch rejects the call.
            if (bytes.length < 10 || bytes.length > 9_000_000 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D' || bytes[3] != 'F') {
                call.reject("Invalid PDF file");
                return;
            }

            cleanupReports();
            File directory = new File(getContext().getCacheDir(), "student-reports");
            if (!directory.exists() && !directory.mkdirs()) {
                call.reject("Cannot prepare report folder");
                return;
            }

            // An existing report with the same name is overwritten.
            File file = new File(directory, safeName);
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(bytes); }

            // The authority must match a FileProvider declared for this package; otherwise this
            // call throws and the outer catch rejects.
            Uri contentUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            // ClipData carries the URI as well as the extra, so the read grant covers it through
            // the chooser.
            share.setClipData(ClipData.newRawUri("", contentUri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(share, "مشاركة تقرير الطالب PDF");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (getActivity() == null) {
                call.reject("Sharing screen unavailable");
                return;
            }
            Activity activity = getActivity();
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    call.reject("Sharing screen unavailable");
                    return;
                }
                try {
                    activity.startActivity(chooser);
                    JSObject result = new JSObject();
                    result.put("opened", true);
                    // Resolves as soon as the chooser opens; it does not report whether the user
                    // actually shared the file.
                    call.resolve(result);
                } catch (Exception error) {
                    call.reject("Cannot open sharing screen");
                }
            });
        } catch (Exception error) {
            call.reject("Cannot prepare PDF report");
        }
    }
}
