/*
 * Bridges English text-to-speech and speech recognition to the web layer. Engine state is changed
 * on the main thread: the public methods and the engine callbacks post their work to one
 * main-looper handler. Each speak or listen call is kept as the only pending call of its kind
 * until a matching callback, a timeout, stop, pause or destroy settles it through
 * finishSpeakingNow or finishListeningNow. Those methods clear the pending slot first, so no later
 * path can settle the same call again. The speech engine is created on load and created again when
 * needed, with retries throttled; each listen call gets a new recognizer, which is destroyed when
 * the call ends.
 */
package com.calvetec.academy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "MrmaSpeech",
    permissions = {
        @Permission(strings = { Manifest.permission.RECORD_AUDIO }, alias = "microphone")
    }
)
public class MrmaSpeechPlugin extends Plugin {
    private TextToSpeech textToSpeech;

    // Engine callbacks may arrive on other threads and are posted to the main
    // handler; flags read across threads are volatile.
    private volatile boolean ttsReady = false;
    private volatile boolean englishReady = false;
    private volatile boolean destroyed = false;
    // True from the moment the engine is constructed until its init callback runs, so repeated
    // requests do not start a second engine.
    private boolean ttsInitializing = false;
    // Starts 30 s in the past so that the first initialization passes the 8 s retry throttle.
    private long lastTtsInitAt = -30_000L;
    // The first of US, UK or generic English that the engine accepted; it is set again before
    // every utterance.
    private Locale englishLocale = Locale.US;

    private SpeechRecognizer recognizer;
    private PluginCall listeningCall;
    private Runnable recognitionTimeout;

    // The pending speak call and its 20 s timeout; a new speak settles the old call as
    // interrupted.
    private PluginCall speakingCall;
    private Runnable speakingTimeout;

    // All recognition candidates from the latest result; they are returned with the transcript and
    // cleared after every settle.
    private ArrayList<String> latestAlternatives = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        super.load();
        initializeTextToSpeech();
    }

    // Any old engine is shut down before a new one is built. The readiness flags stay false until
    // the new engine's init callback finds an English voice.
    private void initializeTextToSpeech() {
        handler.post(() -> {
            if (destroyed) return;
            if (ttsInitializing || (textToSpeech != null && ttsReady && englishReady)) return;
            long now = SystemClock.elapsedRealtime();
            // Example: after an attempt at 3000 ms, a request at 5000 ms is dropped (2000 < 8000)
            // and a request at 11500 ms tries again.
            if (now - lastTtsInitAt < 8000) return;
            lastTtsInitAt = now;
            ttsInitializing = true;
            ttsReady = false;
            englishReady = false;
            if (textToSpeech != null) {
                try { textToSpeech.shutdown(); } catch (Exception ignored) {}
                textToSpeech = null;
            }
            try {
                // The init callback is posted back to the handler; because this runnable already
                // runs on the main thread, that post runs after textToSpeech has been assigned.
                textToSpeech = new TextToSpeech(getContext(), status -> handler.post(() -> {
                    ttsInitializing = false;
                    if (destroyed || textToSpeech == null) return;
                    if (status == TextToSpeech.SUCCESS) {
                        for (Locale locale : new Locale[] { Locale.US, Locale.UK, Locale.ENGLISH }) {
                            // setLanguage returns zero or more when the language is available,
                            // with or without its country; negative values mean missing data or no
                            // support.
                            if (textToSpeech.setLanguage(locale) >= TextToSpeech.LANG_AVAILABLE) {
                                englishLocale = locale;
                                englishReady = true;
                                break;
                            }
                        }
                        // If init succeeds but finds no English voice, the engine stays unready,
                        // so a later speak starts another attempt once the throttle allows it.
                        ttsReady = englishReady;
                    }
                }));
            } catch (Exception error) {
                ttsInitializing = false;
                ttsReady = false;
                englishReady = false;
                textToSpeech = null;
            }
        });
    }

    // Must run on the main thread. It clears the timeout and the pending slot before it settles
    // the call. It rejects with reason when the engine is unavailable; otherwise it resolves with
    // available true, and adds interrupted true when reason is "interrupted".
    private void finishSpeakingNow(boolean available, String reason) {
        if (speakingTimeout != null) {
            handler.removeCallbacks(speakingTimeout);
            speakingTimeout = null;
        }
        PluginCall saved = speakingCall;
        speakingCall = null;
        if (saved == null) return;
        if (!available) {
            saved.reject(reason);
            return;
        }
        JSObject result = new JSObject();
        result.put("available", true);
        if ("interrupted".equals(reason)) result.put("interrupted", true);
        saved.resolve(result);
    }

    // Used from engine callbacks, which may arrive off the main thread. A given call is settled
    // only if it is still the pending one, so a late callback never settles a newer call; null
    // settles whichever call is pending.
    private void finishSpeaking(PluginCall call, boolean available, String reason) {
        handler.post(() -> {
            if (call == null || speakingCall == call) finishSpeakingNow(available, reason);
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null || text.trim().isEmpty() || text.length() > 160) {
            call.reject("Invalid pronunciation text");
            return;
        }
        // The rate defaults to 0.82 and is clamped to 0.55–1.10: a request of 2.0 becomes 1.10 and
        // 0.3 becomes 0.55.
        float rate = (float) Math.max(0.55, Math.min(1.10, call.getFloat("rate", 0.82f)));
        handler.post(() -> {
            // An unready engine is not treated as an error: the call resolves with available
            // false, and a new initialization is requested.
            if (textToSpeech == null || !ttsReady || !englishReady) {
                initializeTextToSpeech();
                JSObject unavailable = new JSObject();
                unavailable.put("available", false);
                call.resolve(unavailable);
                return;
            }
            // Any earlier speak call resolves as interrupted before this call takes the pending
            // slot.
            finishSpeakingNow(true, "interrupted");
            try {
                textToSpeech.stop();
                textToSpeech.setLanguage(englishLocale);
                textToSpeech.setSpeechRate(rate);
                String utteranceId = UUID.randomUUID().toString();
                speakingCall = call;
                // The listener is replaced for each utterance and checks the utterance id, and
                // finishSpeaking also checks the call, so callbacks for an earlier, flushed
                // utterance are ignored.
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) {
                        if (utteranceId.equals(id)) finishSpeaking(call, true, null);
                    }
                    @Override public void onError(String id) {
                        if (utteranceId.equals(id)) finishSpeaking(call, false, "تعذر تشغيل الصوت");
                    }
                });
                speakingTimeout = () -> finishSpeakingNow(false, "لم يكتمل النطق؛ حاول مرة أخرى");
                // If neither onDone nor onError arrives within 20 s, the call is rejected.
                handler.postDelayed(speakingTimeout, 20000);
                // QUEUE_FLUSH drops anything still queued; an immediate ERROR result rejects the
                // call at once and cancels the timeout.
                if (textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR) {
                    finishSpeakingNow(false, "تعذر تشغيل الصوت");
                }
            } catch (Exception error) {
                finishSpeakingNow(false, "تعذر تشغيل الصوت");
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Stops speech, resolves a pending speak call as interrupted and rejects a pending listen
        // call, then always resolves the stop call itself.
        handler.post(() -> {
            if (textToSpeech != null) textToSpeech.stop();
            finishSpeakingNow(true, "interrupted");
            cancelRecognitionNow("تم إيقاف الاستماع");
            call.resolve();
        });
    }

    @PluginMethod
    public void listen(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The call is kept and handed to microphonePermissionResult once the user answers.
            requestPermissionForAlias("microphone", call, "microphonePermissionResult");
            return;
        }
        startListening(call);
    }

    @PermissionCallback
    private void microphonePermissionResult(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startListening(call);
        } else {
            call.reject("تم رفض إذن الميكروفون. يمكنك السماح به من إعدادات التطبيق.");
        }
    }

    // Turns recognizer error codes into messages for the user; network and network-timeout share
    // one message, and any code not listed gets a generic one.
    private static String speechError(int code) {
        switch (code) {
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "لم أسمع الكلمة بوضوح، حاول مرة أخرى";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "لم أسمع صوتًا، حاول التحدث بعد فتح الميكروفون";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "الإنترنت ضعيف؛ حاول مرة أخرى";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "الميكروفون مشغول؛ حاول بعد لحظة";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "اسمح للتطبيق باستخدام الميكروفون";
            case SpeechRecognizer.ERROR_AUDIO:
                return "الميكروفون غير متاح الآن؛ أغلق أي تطبيق يستخدمه";
            default:
                return "تعذر سماع الكلمة؛ حاول مرة أخرى";
        }
    }

    // Everything runs on the handler, where the recognizer is created and used. Only one listen
    // call runs at a time: a second call is rejected while the first is pending. Calls are also
    // rejected after destroy and on devices with no recognition service.
    private void startListening(PluginCall call) {
        handler.post(() -> {
            if (destroyed) {
                call.reject("أعد فتح التطبيق لتشغيل الميكروفون");
                return;
            }
            if (listeningCall != null) {
                call.reject("الميكروفون مشغول بالفعل");
                return;
            }
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                call.reject("لا توجد خدمة للتعرف على الكلام على هذا الهاتف");
                return;
            }

            listeningCall = call;
            final SpeechRecognizer current = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer = current;
            current.setRecognitionListener(new RecognitionListener() {
                @Override public void onResults(Bundle results) {
                    ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Each listener compares the live recognizer with the one it was made for, so
                    // events from a recognizer already destroyed by a timeout, stop or later call
                    // are dropped.
                    if (recognizer == current) {
                        latestAlternatives = values;
                        // The top candidate becomes the transcript; an empty result list gives an
                        // empty transcript and resolves the call instead of rejecting it.
                        finishListening(current, values != null && !values.isEmpty() ? values.get(0) : "", null);
                    }
                }
                @Override public void onError(int error) {
                    if (recognizer == current) finishListening(current, null, speechError(error));
                }
                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            String requestedLanguage = call.getString("language", "en-US");
            // Only "ar-EG", in any case, selects Arabic; every other value, including a missing
            // one, falls back to en-US.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG".equalsIgnoreCase(requestedLanguage) ? "ar-EG" : "en-US");
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            recognitionTimeout = () -> finishListeningNow(null, "انتهت مهلة الاستماع؛ حاول مرة أخرى");
            // The 12 s timeout is set before listening starts; if the start fails at once, the
            // call settles immediately and the timeout is cancelled.
            handler.postDelayed(recognitionTimeout, 12000);
            try {
                recognizer.startListening(intent);
            } catch (Exception error) {
                finishListeningNow(null, "تعذر تشغيل الميكروفون");
            }
        });
    }

    // Must run on the main thread. It cancels the timeout, destroys the recognizer and empties the
    // pending slot before settling, so only the first of result, error, timeout or cancel reaches
    // the call. An error rejects the call; otherwise the transcript and the alternatives (an empty
    // array if there are none) resolve it.
    private void finishListeningNow(String transcript, String error) {
        if (recognitionTimeout != null) {
            handler.removeCallbacks(recognitionTimeout);
            recognitionTimeout = null;
        }
        SpeechRecognizer current = recognizer;
        recognizer = null;
        if (current != null) {
            try { current.destroy(); } catch (Exception ignored) {}
        }
        PluginCall saved = listeningCall;
        listeningCall = null;
        if (saved != null) {
            if (error != null) saved.reject(error);
            else {
                JSObject result = new JSObject();
                result.put("transcript", transcript);
                result.put("alternatives", new JSONArray(latestAlternatives == null ? new ArrayList<String>() : latestAlternatives));
                saved.resolve(result);
            }
        }
        // Cleared even when no call was pending, so old candidates never appear in a later result.
        latestAlternatives = null;
    }

    // Settles only if the recognizer is still the current one when the post runs, so a late
    // result never settles a newer listen call.
    private void finishListening(SpeechRecognizer from, String transcript, String error) {
        handler.post(() -> {
            if (recognizer == from) finishListeningNow(transcript, error);
        });
    }

    private void cancelRecognitionNow(String reason) {
        finishListeningNow(null, reason);
    }

    private void cancelRecognition(String reason) {
        handler.post(() -> cancelRecognitionNow(reason));
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (textToSpeech != null) textToSpeech.stop();
        // A null call settles whichever speak call is pending when the post runs.
        finishSpeaking(null, true, "interrupted");
        cancelRecognition("تم إيقاف الميكروفون عند مغادرة التطبيق");
    }

    @Override
    protected void handleOnDestroy() {
        // Set first so that initialization and listen runnables still queued on the handler stop
        // early.
        destroyed = true;
        finishSpeakingNow(true, "interrupted");
        if (textToSpeech != null) {
            try { textToSpeech.stop(); textToSpeech.shutdown(); }
            catch (Exception ignored) {}
            textToSpeech = null;
        }
        ttsReady = false;
        englishReady = false;
        // Rejects a pending listen call and destroys the recognizer right away instead of through
        // the handler.
        cancelRecognitionNow("تم إغلاق التطبيق");
        super.handleOnDestroy();
    }
}
