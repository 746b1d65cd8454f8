/*
 * Hosts the Capacitor web app: it registers four native plugins before the bridge starts, marks
 * the window secure and lets media play without a tap. It also sends the system back button to the
 * web page, and leaves the app only after two back presses that the page accepts within two
 * seconds.
 */
package com.calvetec.academy;

import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Time of the last accepted back press that is waiting for a second one, from
     * SystemClock.elapsedRealtime; 0 means no press is waiting.
     */
    private long previousRootBackAt = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because that call builds the bridge
        // that loads them.
        registerPlugin(MrmaSpeechPlugin.class);
        registerPlugin(MrmaFileSharePlugin.class);
        registerPlugin(MrmaScreenPlugin.class);
        registerPlugin(
            RintelUpdatesPlugin.class
        );
        super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    moveTaskToBack(true);
                    return;
                }
                // Calls the page's handler if it exists and returns its value; otherwise it fires
                // the 'rintel-native-back' event and the expression evaluates to false, so that
                // press never counts toward exit.
                String script = "window.rintelNativeBackHandler ? window.rintelNativeBackHandler() : (window.dispatchEvent(new Event('rintel-native-back')), false);";
                getBridge().getWebView().evaluateJavascript(script, result -> {
                    if ("true".equals(result)) {
                        long now = SystemClock.elapsedRealtime();
                        // Example: accepted presses at 10000 and 11500 ms are 1500 ms apart, so
                        // the second one sends the task to the back; a second press at 12500 ms
                        // would instead restart the window.
                        if (now - previousRootBackAt < 2000) {
                            previousRootBackAt = 0L;
                            moveTaskToBack(true);
                        } else {
                            previousRootBackAt = now;
                            Toast.makeText(MainActivity.this, "اضغط رجوع مرة ثانية للخروج", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Any press the page does not accept cancels an exit that is waiting.
                        previousRootBackAt = 0L;
                    }
                });
            }
        });

        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }
}
