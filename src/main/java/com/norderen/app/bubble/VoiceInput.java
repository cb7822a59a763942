/*
 * Runs one speech-recognition session at a time and reads text aloud, reporting through a
 * Callback. warmUp lazily builds the SpeechRecognizer and TextToSpeech. startListening toggles a
 * session and arms a six-second timeout. The shared listener, the timeout and stopListening each
 * clear the listening flag and notify the callback. release tears both engines down and drops the
 * callback; a later startListening or warmUp builds them again.
 */
package com.norderen.app.bubble;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Voice input and spoken output for the bubble.
 *
 * Wraps SpeechRecognizer and hands back the raw ranked list of hypotheses; TextToSpeech is used
 * to read results out loud.
 */
public final class VoiceInput {

    /**
     * The callback most recently passed to startListening receives every event until release
     * clears it.
     */
    public interface Callback {
        /** Final results, best first. May be empty. */
        void onResults(ArrayList<String> hypotheses);
        /** Live partial hypothesis while the recogniser is still listening. */
        void onPartial(String text);
        /**
         * Receives a short user-facing message, taken either from describeError or from the fixed
         * texts in this class.
         */
        void onError(String message);
        /**
         * May be called with false more than once per session, for example from onEndOfSpeech and
         * again from onResults.
         */
        void onListeningChanged(boolean listening);
    }

    private static final int MAX_RESULTS = 5;
    /** Listening is stopped after this long. */
    private static final long LISTEN_TIMEOUT_MS = 6000L;

    private final Context context;
    /**
     * Main-looper handler that runs timeoutStop; every path that ends a session removes the
     * pending post.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private SpeechRecognizer recognizer;
    private TextToSpeech tts;
    private boolean ttsReady;
    private boolean listening;
    /**
     * This tag goes only to the recogniser; speech output picks its own locale in warmUp.
     */
    private String localeTag = "ur-PK";
    private Callback callback;

    /**
     * Fires only if the session is still open after LISTEN_TIMEOUT_MS, then closes it and reports
     * the same text as a no-match error.
     */
    private final Runnable timeoutStop = new Runnable() {
        @Override public void run() {
            if (!listening) return;
            stopListening();
            if (callback != null) callback.onError("Didn't catch that — try again");
        }
    };

    public VoiceInput(Context context) {
        // Keeps the application context, so the helper holds no reference to the caller's own
        // context.
        this.context = context.getApplicationContext();
    }

    public void setLocale(String tag) {
        // Null or empty tags are ignored and the previous tag stays; a new tag applies from the
        // next startListening.
        if (tag != null && !tag.isEmpty()) localeTag = tag;
    }

    public boolean isListening() { return listening; }

    public boolean isAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    public void startListening(Callback callback) {
        // The callback is replaced first, so the unavailable path and the toggle-off path both
        // report to this caller.
        this.callback = callback;
        if (recognizer == null) {
            warmUp();
            if (recognizer == null) {
                if (callback != null) callback.onError("Voice input isn't available on this phone");
                return;
            }
        }
        // A call made while already listening acts as a toggle: it ends the current session
        // instead of starting another.
        if (listening) {
            stopListening();
            return;
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Prefer the on-device recogniser.
        intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());

        try {
            // The flag and onListeningChanged(true) are set before starting, so the catch below
            // can undo both if the recogniser throws.
            listening = true;
            if (callback != null) callback.onListeningChanged(true);
            recognizer.startListening(intent);
            main.postDelayed(timeoutStop, LISTEN_TIMEOUT_MS);
        } catch (Exception e) {
            listening = false;
            if (callback != null) {
                callback.onListeningChanged(false);
                callback.onError("Couldn't start the mic");
            }
        }
    }

    public void stopListening() {
        // Can be called when idle: the timeout is still removed and onListeningChanged(false) is
        // still sent.
        main.removeCallbacks(timeoutStop);
        if (recognizer != null && listening) {
            try { recognizer.stopListening(); } catch (Exception ignored) {}
        }
        listening = false;
        if (callback != null) callback.onListeningChanged(false);
    }

    /** Speak the given text if text-to-speech is ready. */
    public void speak(String text) {
        if (!ttsReady || tts == null || text == null || text.isEmpty()) return;
        try {
            // QUEUE_FLUSH cuts off anything still being spoken; calls made before TextToSpeech
            // finishes initialising are dropped, not queued.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "pp-voice");
        } catch (Exception ignored) {}
    }

    public void release() {
        main.removeCallbacks(timeoutStop);
        listening = false;
        // With the callback cleared, listener events that arrive after release are ignored.
        callback = null;
        if (recognizer != null) {
            try { recognizer.destroy(); } catch (Exception ignored) {}
            recognizer = null;
        }
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ignored) {}
            tts = null;
            ttsReady = false;
        }
    }

    /** Build the recognizer and the synthesiser up front, so the first tap is not slow. */
    public void warmUp() {
        // The recognizer stays null when the device has no recognition service, which
        // startListening reports as unavailable.
        if (recognizer == null && SpeechRecognizer.isRecognitionAvailable(context)) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(listener);
        }
        if (tts == null) {
            tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    // Initialisation is asynchronous, so ttsReady stays false, and speak does
                    // nothing, until this runs with SUCCESS.
                    ttsReady = status == TextToSpeech.SUCCESS;
                    if (ttsReady) {
                        int r = tts.setLanguage(new Locale("ur", "PK"));
                        // no Urdu TTS on this phone — fall back to US English rather than
                        // go silent
                        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                            tts.setLanguage(Locale.US);
                        }
                    }
                }
            });
        }
    }

    /**
     * One listener is shared by every session; each terminal event removes the timeout and clears
     * listening before notifying.
     */
    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}

        @Override public void onEndOfSpeech() {
            main.removeCallbacks(timeoutStop);
            listening = false;
            if (callback != null) callback.onListeningChanged(false);
        }

        @Override public void onError(int error) {
            main.removeCallbacks(timeoutStop);
            listening = false;
            if (callback == null) return;
            callback.onListeningChanged(false);
            callback.onError(describeError(error));
        }

        @Override public void onResults(Bundle results) {
            main.removeCallbacks(timeoutStop);
            listening = false;
            if (callback == null) return;
            callback.onListeningChanged(false);
            ArrayList<String> hyps = (results != null)
                    ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    : null;
            // A missing bundle or list becomes an empty list, so onResults never receives null.
            callback.onResults(hyps != null ? hyps : new ArrayList<>());
        }

        @Override public void onPartialResults(Bundle partial) {
            if (callback == null || partial == null) return;
            ArrayList<String> hyps = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Only the top partial hypothesis is forwarded, and empty partial lists are skipped.
            if (hyps != null && !hyps.isEmpty()) callback.onPartial(hyps.get(0));
        }

        @Override public void onEvent(int eventType, Bundle params) {}
    };

    /**
     * Turns recogniser error codes into user text. Both network codes are described as a missing
     * offline model, matching EXTRA_PREFER_OFFLINE, and unlisted codes suggest typing instead.
     */
    private static String describeError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:                    return "Mic problem — check nothing else is using it";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Mic permission is off — enable it in Settings";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:          return "No offline voice model — connect to the internet once to download it";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:           return "Didn't catch that — try again";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:          return "Mic is busy — wait a moment";
            default:                                              return "Voice didn't work — type it instead";
        }
    }
}
