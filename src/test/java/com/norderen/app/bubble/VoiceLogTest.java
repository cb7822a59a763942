/*
 * Robolectric tests, run on the app() context, for the miss log and the voice settings: each miss
 * becomes one tab-separated line ending in confidence, fare, km, platform index and heard text,
 * the log keeps its newest 200 lines, and the settings keep their defaults until set.
 */
package com.norderen.app.bubble;

import static com.norderen.app.bubble.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 14 and 15: the miss log and the voice settings. */
@RunWith(RobolectricTestRunner.class)
public class VoiceLogTest {

    @Test public void missesAreLoggedReadAndCleared() {
        assertEquals("", VoiceLog.read(app()));
        // The tab and newline in the heard text come back as spaces, which keeps each miss to one
        // line.
        VoiceLog.recordMiss(app(), "rs\t250\npaanch", VoiceParser.parseOne("rs 250 5"));
        // A null text and a null parse still log a line, with zeros, platform -1 and empty text.
        VoiceLog.recordMiss(app(), null, null);
        String[] lines = VoiceLog.read(app()).split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith("\tconf=0.70\tfare=250\tkm=5.0\tplat=-1\trs 250 paanch"));
        assertTrue(lines[1].endsWith("\tconf=0.00\tfare=0\tkm=0.0\tplat=-1\t"));
        VoiceLog.clear(app());
        assertEquals("", VoiceLog.read(app()));
    }

    @Test public void logKeepsTheNewest200Lines() {
        // 205 misses against a cap of 200 drop the five oldest, so the log starts at "miss 5".
        for (int i = 0; i < 205; i++) VoiceLog.recordMiss(app(), "miss " + i, null);
        String[] lines = VoiceLog.read(app()).split("\n");
        assertEquals(200, lines.length);
        assertTrue(lines[0].endsWith("miss 5"));
        assertTrue(lines[199].endsWith("miss 204"));
    }

    @Test public void voiceSettingsKeepTheSwitchAndTheLocale() {
        assertTrue(VoiceSettings.isEnabled(app()));
        assertEquals("ur-PK", VoiceSettings.getLocaleTag(app()));
        VoiceSettings.setEnabled(app(), false);
        assertFalse(VoiceSettings.isEnabled(app()));
        VoiceSettings.setLocaleTag(app(), VoiceSettings.LOCALE_TAGS[2]);
        // An empty tag leaves the stored one in place, so the read still gives LOCALE_TAGS[2],
        // en-US.
        VoiceSettings.setLocaleTag(app(), "");
        assertEquals("en-US", VoiceSettings.getLocaleTag(app()));
        assertEquals(VoiceSettings.LOCALE_TAGS.length, VoiceSettings.LOCALE_LABELS.length);
    }
}
