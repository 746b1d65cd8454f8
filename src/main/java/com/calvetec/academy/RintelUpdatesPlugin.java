/*
 * Capacitor plugin giving the web layer two calls: one reports the installed app's version code
 * and name, the other opens an update download URL in an external app once its scheme, host and
 * path match fixed values. The methods share no state, and each ends its call with exactly one
 * resolve or reject.
 */
package com.calvetec.academy;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RintelUpdates")
public class RintelUpdatesPlugin extends Plugin {
  @PluginMethod()
  public void getInstalledVersion(PluginCall call) {
    try {
      PackageInfo packageInfo = getContext()
        .getPackageManager()
        .getPackageInfo(getContext().getPackageName(), 0);
      // getLongVersionCode exists from API 28 (P); older devices use the int field, widened to
      // long.
      long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? packageInfo.getLongVersionCode()
        : packageInfo.versionCode;
      JSObject response = new JSObject();
      response.put("versionCode", versionCode);
      response.put("versionName", packageInfo.versionName);
      call.resolve(response);
    } catch (Exception error) {
      call.reject("Unable to read app version");
    }
  }

  @PluginMethod()
  public void openDownload(PluginCall call) {
    try {
      // A missing url defaults to "", which parses to a null host and is rejected below.
      Uri uri = Uri.parse(call.getString("url", ""));
      String host = uri.getHost();
      boolean trustedHost = host != null && (
        host.equals("updates-api-test.example") ||
        host.equals("updates-api.example")
      );
      if (!"https".equalsIgnoreCase(uri.getScheme()) || !trustedHost || !"/app-updates/download".equals(uri.getPath())) {
        call.reject("Untrusted update download address");
        return;
      }
      Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
      downloadIntent.addCategory(Intent.CATEGORY_BROWSABLE);
      getActivity().startActivity(downloadIntent);
      call.resolve();
    } catch (ActivityNotFoundException error) {
      call.reject("No browser available to download update");
    } catch (Exception error) {
      call.reject("Could not open update download");
    }
  }
}
