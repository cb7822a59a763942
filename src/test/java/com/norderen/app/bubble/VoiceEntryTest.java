/*
 * Drives voice entry on the panel through Robolectric's speech recognizer and text-to-speech
 * shadows. A recognition service is registered so the mic can appear, and results are injected as
 * if they had been heard. The tests read back the filled fields, the confirm row, the spoken reply
 * and VoiceLog. The mic permission is requested through BubbleActivity opened with
 * EXTRA_REQUEST_MIC, because Android permission requests need an activity. A confident parse fills
 * the fields straight away, while an unsure one is logged and waits for yes or edit.
 */
package com.norderen.app.bubble;

import static com.norderen.app.bubble.Phone.app;
import static com.norderen.app.bubble.Phone.click;
import static com.norderen.app.bubble.Phone.find;
import static com.norderen.app.bubble.Phone.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.norderen.app.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Job 8: voice entry on the panel. */
@RunWith(RobolectricTestRunner.class)
public class VoiceEntryTest {

    private final Object[] out = new Object[1];

    @Before public void setUp() throws Exception {
        // No peak surge, so the spoken figures hold at any hour.
        Phone.bridge().setVehicleSnapshot("{\"peakSurgePct\":0}", Phone.into(out));
    }

    @After public void stopBubble() { Phone.stopAll(); }

    private static void installRecogniser() throws PackageManager.NameNotFoundException {
        // Any service that answers the recognition intent is enough; the component name itself has
        // no meaning.
        ComponentName asr = new ComponentName("org.example.asr", "org.example.asr.Recogniser");
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(asr);
        shadowOf(app().getPackageManager()).addIntentFilterForService(asr,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private static void openPanel() {
        Phone.turnOn();
        Phone.tap(Phone.bubble());
        // Robolectric never calls TextToSpeech's onInit by itself.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null) shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private static void hear(String... hypotheses) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(hypotheses)));
        // Results go to the most recent recognizer, the one created by the latest mic press.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    }

    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private static boolean shown(int id) { return find(id).getVisibility() == View.VISIBLE; }

    @Test public void micAsksForTheMicThenFillsTheFieldsAndSpeaksTheNet() throws Exception {
        installRecogniser();
        openPanel();
        // Without RECORD_AUDIO, the mic click opens BubbleActivity with the request-mic extra
        // instead of listening.
        click(R.id.pp_mic);
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertTrue(ask.getBooleanExtra(BubbleActivity.EXTRA_REQUEST_MIC, false));

        // Building that activity from the captured intent asks for RECORD_AUDIO straight away.
        BubbleActivity micScreen = Robolectric.buildActivity(BubbleActivity.class, ask).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(micScreen).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is applied before the result is delivered, so any later permission check also
        // passes. After the result, the activity finishes and the panel starts listening.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        micScreen.onRequestPermissionsResult(8, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(micScreen.isFinishing());
        assertEquals("Listening… say the fare and the distance", text(R.id.pp_heard));

        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("pandrah sau")));
        // Partial results only show on the heard line, in quotes.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(partial);
        assertEquals("“pandrah sau”", text(R.id.pp_heard));

        hear("pandrah sau rupay barah km ac band", "1500 rupay 12 km");
        assertEquals("Rs 1500", text(R.id.pp_fare));
        assertEquals("12 km", text(R.id.pp_km));
        assertEquals("AC OFF", text(R.id.pp_ac));
        // Yango 12%: 1500 - 180 - 12 km / 14 km/l x 280 - 2 x 12 = 1056.
        assertEquals("Rs 1056", text(R.id.pp_net));
        // With no tier, the reply speaks only the net; a confident parse writes nothing to the
        // log.
        assertEquals("1056 rupees profit.", spoken());
        assertEquals("", VoiceLog.read(app()));
    }

    @Test public void anUnsureParseIsLoggedAndWaitsForYesOrEdit() throws Exception {
        installRecogniser();
        // Holding the grant up front lets the mic listen at once, and the elite tier adds the
        // verdict to the spoken reply.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Phone.bridge().setIdentity("u1", "elite", Phone.into(out));
        openPanel();
        click(R.id.pp_mic);
        // This phrase parses to fare 300 and 5 km with confidence 0.30, which counts as unsure.
        // The fields stay empty and the confirm row asks. The tab-separated log line records
        // confidence, fare, km, platform -1 when none was heard, and the raw text.
        hear("teen sau aur paanch");
        assertTrue(shown(R.id.pp_confirm_row));
        assertEquals("Rs 300 · 5.0 km?", text(R.id.pp_confirm_text));
        assertEquals("Fare Rs", text(R.id.pp_fare));
        assertTrue(VoiceLog.read(app()).contains("conf=0.30\tfare=300\tkm=5.0\tplat=-1\tteen sau aur paanch"));

        // Yes copies the guess into the fields and hides the row; the elite tier hears the verdict
        // before the net.
        click(R.id.pp_confirm_yes);
        assertEquals("Rs 300", text(R.id.pp_fare));
        assertEquals(View.GONE, find(R.id.pp_confirm_row).getVisibility());
        // Yango 12%, AC on at 11 km/l: 300 - 36 - 127.27 - 10 = 127, above 80 but under 200.
        assertEquals("NEGOTIATE. 127 rupees profit.", spoken());

        click(R.id.pp_mic);
        hear("careem 90 7");
        // A platform named in speech appears in the confirm text. Edit also copies the values into
        // the fields and hides the row, with km shown without its decimal.
        assertEquals("Careem · Rs 90 · 7.0 km?", text(R.id.pp_confirm_text));
        click(R.id.pp_confirm_edit);
        assertEquals("Rs 90", text(R.id.pp_fare));
        assertEquals("7 km", text(R.id.pp_km));
        assertEquals(View.GONE, find(R.id.pp_confirm_row).getVisibility());
    }

    @Test public void recogniserErrorsAndMissesShowInTheHeardLine() throws Exception {
        installRecogniser();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openPanel();
        click(R.id.pp_mic);
        // A recognizer error shows a retry hint and returns the mic label to its idle symbol.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("Didn't catch that — try again", text(R.id.pp_heard));
        assertEquals("🎤", text(R.id.pp_mic));

        click(R.id.pp_mic);
        // Speech with no usable numbers gets an example phrase in reply and is still logged, with
        // the raw text at the end of the line.
        hear("hello");
        assertEquals("Didn't get a fare and a distance — try “1500 rupay, 12 km”", text(R.id.pp_heard));
        assertTrue(VoiceLog.read(app()).endsWith("\thello\n"));
    }

    @Test public void micIsHiddenWithoutARecogniserOrWhenVoiceIsOff() throws Exception {
        // No recognition service is installed yet, so the mic is hidden; stopAll ends this service
        // before the next open.
        openPanel();
        assertEquals(View.GONE, find(R.id.pp_mic).getVisibility());
        Phone.stopAll();

        installRecogniser();
        // Voice turned off hides the mic even with a recognizer installed. The setting is read
        // when the panel opens, as the close and reopen after re-enabling shows.
        VoiceSettings.setEnabled(app(), false);
        openPanel();
        assertEquals(View.GONE, find(R.id.pp_mic).getVisibility());
        Phone.tap(Phone.bubble());
        VoiceSettings.setEnabled(app(), true);
        Phone.tap(Phone.bubble());
        assertTrue(shown(R.id.pp_mic));
    }
}
