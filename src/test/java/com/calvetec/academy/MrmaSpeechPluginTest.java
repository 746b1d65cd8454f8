/*
 * Exercises the MrmaSpeech plugin's speak, stop and listen calls against Robolectric's
 * text-to-speech and speech recognizer shadows. Helpers make the engine report ready and install a
 * recognition service with the microphone granted. The tests then post calls through the bridge
 * and read each settled answer from the scripts the bridge evaluates. Several tests post calls
 * without draining the main looper in between, or step it one task at a time, to fix the order in
 * which engine callbacks, new calls and stops meet. Listening stays pending until a recognizer
 * callback, a stop, a timeout or leaving the app settles it.
 */
package com.calvetec.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MrmaSpeechPluginTest {
    /** The TTS engine reports it is ready, with an English voice. */
    private static ShadowTextToSpeech engineReady() {
        // US English is registered as available before init, so the plugin can pick it as the
        // voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine was created at launch. Until its init listener fires with SUCCESS, speak
        // reports the engine as unavailable.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Idling runs whatever the plugin posted to the main thread in answer to init.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** A speech recognition service is installed and the microphone permission is granted. */
    private static void microphoneReady(MainActivity activity) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.example.recognizer";
        service.serviceInfo.name = "org.example.recognizer.Service";
        // A resolve entry for the recognition service intent makes a recognizer appear installed.
        // A test that skips this helper gets the no-service rejection.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static JSONObject speech(String text) throws Exception {
        // Rate 2.0 is sent with each text. The tests check only the text and the language spoken.
        return new JSONObject().put("text", text).put("rate", 2.0);
    }

    private static JSONObject language(String language) throws Exception {
        return new JSONObject().put("language", language);
    }

    private static Intent lastRecognizerIntent() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
    }

    @Test
    public void speakSaysTheTextInEnglishAndResolvesWhenDone() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        ShadowTextToSpeech engine = engineReady();
        String answer = AppLaunch.call(activity, "MrmaSpeech", "speak", speech("apple"));
        assertTrue(answer, answer.contains("\"data\":{\"available\":true}"));
        assertEquals("apple", engine.getLastSpokenText());
        assertEquals(Locale.US, engine.getCurrentLanguage());
    }

    @Test
    public void speakChecksItsTextReportsAnEngineNotReadyAndInterruptsASupersededUtterance() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        // Before the engine's init, speak resolves with available false rather than failing.
        assertTrue(AppLaunch.call(activity, "MrmaSpeech", "speak", speech("apple")).contains("\"data\":{\"available\":false}"));
        engineReady();
        // 161 characters is rejected as too long, and so is whitespace-only text.
        char[] tooLong = new char[161];
        Arrays.fill(tooLong, 'a');
        for (String text : new String[] { "   ", new String(tooLong) }) {
            assertTrue(AppLaunch.call(activity, "MrmaSpeech", "speak", speech(text)).contains("\"message\":\"Invalid pronunciation text\""));
        }

        // Both calls are posted before the looper runs, so banana supersedes apple while apple is
        // still playing. Apple settles as interrupted and banana settles normally, giving exactly
        // two answers.
        AppLaunch.post(activity, "MrmaSpeech", "speak", speech("apple"));
        AppLaunch.post(activity, "MrmaSpeech", "speak", speech("banana"));
        String[] answers = AppLaunch.answers(activity).split("\n");
        assertEquals(2, answers.length);
        assertTrue(answers[0], answers[0].contains("\"data\":{\"available\":true,\"interrupted\":true}"));
        assertTrue(answers[1], answers[1].contains("\"data\":{\"available\":true}"));

        // A speak call queued just as the last utterance ends waits for its own word: stopped
        // while it plays, it reports interrupted.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        AppLaunch.post(activity, "MrmaSpeech", "speak", speech("apple"));
        AppLaunch.awaitPluginThread(activity);
        main.runOneTask(); // apple is spoken
        main.runOneTask(); // the engine starts apple and queues its done callback
        // Banana is posted after apple's done callback is queued but before that callback runs.
        AppLaunch.post(activity, "MrmaSpeech", "speak", speech("banana"));
        AppLaunch.awaitPluginThread(activity);
        main.runOneTask(); // apple is done; its settle is posted behind the banana call
        main.runOneTask(); // banana supersedes apple
        main.runOneTask(); // apple's late settle
        // The interrupted answer among the stop call's lines shows banana was still pending after
        // apple's late settle.
        answers = AppLaunch.call(activity, "MrmaSpeech", "stop", new JSONObject()).split("\n");
        assertTrue(answers[1], answers[1].contains("\"data\":{\"available\":true,\"interrupted\":true}"));
    }

    @Test
    public void stopInterruptsSpeechAndRejectsListening() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        ShadowTextToSpeech engine = engineReady();
        microphoneReady(activity);
        // An empty answer means listen is pending: the recognizer started and nothing has been
        // evaluated yet.
        assertEquals("", AppLaunch.call(activity, "MrmaSpeech", "listen", language("en-US")));
        // Kept so that its late result can be fired after stop.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

        AppLaunch.post(activity, "MrmaSpeech", "speak", speech("apple"));
        AppLaunch.post(activity, "MrmaSpeech", "stop", new JSONObject());
        // A listen call made right after stop is not settled by the stopped recognizer's late
        // result.
        AppLaunch.post(activity, "MrmaSpeech", "listen", language("en-US"));
        AppLaunch.awaitPluginThread(activity);
        // The stopped recognizer's result arrives only after stop and the second listen have both
        // run on the plugin thread.
        shadowOf(first).triggerOnResults(new Bundle());
        String answers = AppLaunch.answers(activity);
        // No answer carries a transcript from the late result.
        assertFalse(answers, answers.contains("\"transcript\""));
        assertTrue(answers, answers.contains("\"methodName\":\"speak\",\"success\":true,\"data\":{\"available\":true,\"interrupted\":true}"));
        assertTrue(answers, answers.contains("\"methodName\":\"listen\",\"success\":false,\"error\":{\"message\":\"تم إيقاف الاستماع\"}"));
        assertTrue(answers, answers.contains("\"methodName\":\"stop\",\"success\":true"));
        // The engine itself was told to stop, not just the pending call settled.
        assertTrue(engine.isStopped());
    }

    @Test
    public void listenAsksForTheMicrophoneAndResolvesWithWhatWasHeard() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        microphoneReady(activity);
        // The service is installed but the permission is denied, so listen must ask for it first.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("", AppLaunch.call(activity, "MrmaSpeech", "listen", language("AR-eg")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission result is delivered by hand, as the system dialog would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // Once permission is granted, listen starts and stays pending, so there is no answer yet.
        assertEquals("", AppLaunch.answers(activity));

        // "AR-eg" is normalised to language ar and country EG before it goes into the recognizer
        // intent.
        assertEquals("ar-EG", lastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(5, lastRecognizerIntent().getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("مرحبا", "مرحباً")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        String answer = AppLaunch.answers(activity);
        // The first recognition result becomes the transcript, and the full list becomes the
        // alternatives.
        assertTrue(answer, answer.contains("\"data\":{\"transcript\":\"مرحبا\",\"alternatives\":[\"مرحبا\",\"مرحباً\"]}"));
    }

    @Test
    public void listenRejectsADeniedMicrophoneAndAMissingRecognitionService() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        AppLaunch.call(activity, "MrmaSpeech", "listen", language("en-US"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Denying the request settles the pending listen with the denied-microphone message.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        String answer = AppLaunch.answers(activity);
        assertTrue(answer, answer.contains("\"message\":\"تم رفض إذن الميكروفون. يمكنك السماح به من إعدادات التطبيق.\""));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With permission granted but no recognition service installed, listen fails at once.
        answer = AppLaunch.call(activity, "MrmaSpeech", "listen", language("en-US"));
        assertTrue(answer, answer.contains("\"message\":\"لا توجد خدمة للتعرف على الكلام على هذا الهاتف\""));
    }

    @Test
    public void listenUsesEnglishOtherwiseAndRejectsABusyMicrophoneRecognizerErrorsAndSilence() throws Exception {
        MainActivity activity = AppLaunch.start().get();
        microphoneReady(activity);
        assertEquals("", AppLaunch.call(activity, "MrmaSpeech", "listen", language("ar-SA")));
        // Unlike ar-EG, ar-SA is sent to the recognizer as en-US.
        assertEquals("en-US", lastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A second listen while the first is pending is rejected as busy, and the first keeps
        // running.
        String answer = AppLaunch.call(activity, "MrmaSpeech", "listen", language("en-US"));
        assertTrue(answer, answer.contains("\"message\":\"الميكروفون مشغول بالفعل\""));

        // A no-match error from the recognizer settles the pending listen with a retry message.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        answer = AppLaunch.answers(activity);
        assertTrue(answer, answer.contains("\"message\":\"لم أسمع الكلمة بوضوح، حاول مرة أخرى\""));

        assertEquals("", AppLaunch.call(activity, "MrmaSpeech", "listen", language("en-US")));
        // Twelve seconds without a recognizer callback lets the listen timeout fire. The answer is
        // read straight from the WebView because idleFor drains the looper itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        answer = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(answer, answer.contains("\"message\":\"انتهت مهلة الاستماع؛ حاول مرة أخرى\""));
    }

    @Test
    public void leavingTheAppInterruptsSpeechRejectsListeningAndShutsTheEngineDown() throws Exception {
        ActivityController<MainActivity> controller = AppLaunch.start();
        MainActivity activity = controller.get();
        ShadowTextToSpeech engine = engineReady();
        microphoneReady(activity);
        AppLaunch.post(activity, "MrmaSpeech", "speak", speech("apple"));
        AppLaunch.post(activity, "MrmaSpeech", "listen", language("en-US"));
        AppLaunch.awaitPluginThread(activity);
        // Pausing the activity while speech plays and listening is pending settles both: speech as
        // interrupted, and listening with a message about leaving the app.
        controller.pause();
        String answers = AppLaunch.answers(activity);
        assertTrue(answers, answers.contains("\"data\":{\"available\":true,\"interrupted\":true}"));
        assertTrue(answers, answers.contains("\"message\":\"تم إيقاف الميكروفون عند مغادرة التطبيق\""));

        // Pause leaves the engine running, and stopping then destroying the activity shuts it
        // down.
        assertFalse(engine.isShutdown());
        controller.stop().destroy();
        assertTrue(engine.isShutdown());
    }
}
