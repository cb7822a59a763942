/*
 * Plain JUnit tests for VoiceParser: normaliseNumbers turns Urdu and English number words into
 * digits, parseOne reads fare, km, AC and platform from one phrase and scores it, and parseBest
 * picks among several phrases. The expected confidences pin down how keywords, bare numbers,
 * platforms and unrealistic rides score.
 */
package com.norderen.app.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Job 13, and the parsing rules that voice entry rests on. */
public class VoiceParserTest {

    @Test public void numberWordsBecomeDigits() {
        // "ek hazar do sau" folds as 1×1000 plus 2×100, giving 1200.
        assertEquals("1200", VoiceParser.normaliseNumbers("ek hazar do sau"));
        // Case and commas are dropped, "Pandrah Sau" is 15×100, and other words pass through.
        assertEquals("1500 rupay 12 km", VoiceParser.normaliseNumbers("Pandrah Sau, rupay barah km"));
        // The modifiers add a half, take a quarter off or add a quarter, so "sarhe do sau" is
        // 2.5×100 = 250.
        assertEquals("10.5 9.75 1.25 250", VoiceParser.normaliseNumbers("sarhe das paune das sawa ek sarhe do sau"));
        assertEquals("9750", VoiceParser.normaliseNumbers("paune das hazar"));
        assertEquals("1.5 250 100", VoiceParser.normaliseNumbers("derh dhai sau hundred"));
        assertEquals("10.5", VoiceParser.normaliseNumbers("sarhe 10"));
        // A trailing unit joins its group, and a comma between digits groups them.
        assertEquals("250 rupees 1250", VoiceParser.normaliseNumbers("two hundred fifty rupees ek hazar do sau pachas"));
        assertEquals(1200, VoiceParser.parseOne("1,200 rupay, 12 km").fare, 0);
        // Groups only fold when they descend, and a lone modifier stays a word.
        assertEquals("200 1000", VoiceParser.normaliseNumbers("do sau ek hazar"));
        assertEquals("fare sarhe", VoiceParser.normaliseNumbers("fare sarhe"));
        assertEquals("", VoiceParser.normaliseNumbers(null));
    }

    @Test public void keywordsBeatBareNumbers() {
        // Both values carry a keyword, rupay after the fare and km after the distance, which gives
        // 0.8.
        VoiceParser.Parsed p = VoiceParser.parseOne("1500 rupay, 12 km");
        assertEquals(1500, p.fare, 0);
        assertEquals(12, p.km, 0);
        assertEquals(0.8, p.confidence, 1e-9);
        assertEquals(-1, p.platformIdx);

        // With no keyword the first bare number is the fare and the second the km, at only 0.3.
        p = VoiceParser.parseOne("250 5");
        assertEquals(250, p.fare, 0);
        assertEquals(5, p.km, 0);
        assertEquals(0.3, p.confidence, 1e-9);

        p = VoiceParser.parseOne("300 5 km");
        assertEquals(300, p.fare, 0);
        assertEquals(0.7, p.confidence, 1e-9);
        // A second unlabelled number drops the 0.7 of the line above to 0.55, and the first of
        // them still takes the fare.
        p = VoiceParser.parseOne("300 200 5 km");
        assertEquals(300, p.fare, 0);
        assertEquals(0.55, p.confidence, 1e-9);
        p = VoiceParser.parseOne("rs 400 2 9");
        assertEquals(2, p.km, 0);
        assertEquals(0.55, p.confidence, 1e-9);
    }

    @Test public void acPhrasesAreReadOnTheRawText() {
        VoiceParser.Parsed off = VoiceParser.parseOne("no ac 500 rupay 10 km");
        assertTrue(off.acMentioned);
        assertFalse(off.acOn);
        // Both keywords plus an AC phrase give 0.85, above the 0.8 of a two-keyword ride without
        // one.
        assertEquals(0.85, off.confidence, 1e-9);
        VoiceParser.Parsed on = VoiceParser.parseOne("500 rupay 10 km ac");
        assertTrue(on.acMentioned && on.acOn);
        assertFalse(VoiceParser.parseOne("500 rupay 10 km").acMentioned);
        // "ac" inside a word is no AC, and the "no" of "no ac" is no number.
        assertFalse(VoiceParser.parseOne("achha, 500 rupay 10 km, place").acMentioned);
        off = VoiceParser.parseOne("500 rupay no ac");
        assertEquals(0, off.km, 0);
        assertTrue(off.acMentioned && !off.acOn);
    }

    @Test public void unrealisticRidesLoseConfidenceWithinZeroToOne() {
        assertEquals(0, VoiceParser.parseOne("rs 10 600 km").confidence, 0);
        // Naming a platform lifts a two-keyword ride from 0.8 to 0.95.
        assertEquals(0.95, VoiceParser.parseOne("rs 250 5 km yango").confidence, 1e-9);
        assertEquals(0.8, VoiceParser.parseOne("rs 20 0.3 km").confidence, 1e-9);
        // 19 for 5 km costs 0.35 and 50 for 60 km costs 0.25 against that same 0.8.
        assertEquals(0.45, VoiceParser.parseOne("rs 19 5 km").confidence, 1e-9);
        assertEquals(0.55, VoiceParser.parseOne("rs 50 60 km").confidence, 1e-9);
        VoiceParser.Parsed fareOnly = VoiceParser.parseOne("250");
        assertFalse(fareOnly.hasFareAndKm());
        assertEquals(0, fareOnly.confidence, 1e-9);
        assertEquals(0, VoiceParser.parseOne("").confidence, 0);
    }

    @Test public void platformsMatchByAliasOrOneEdit() {
        assertEquals(2, VoiceParser.parseOne("kareem 300 rupay 4 km").platformIdx);
        assertEquals(1, VoiceParser.matchPlatform("in drive pe"));
        assertEquals(5, VoiceParser.matchPlatform("aro drive"));
        assertEquals(0, VoiceParser.matchPlatform("yanko"));
        assertEquals(-1, VoiceParser.matchPlatform("ubr"));
        // One substitution passes the limit of 1, while "bikia" needs two and fails.
        assertTrue(VoiceParser.editDistanceAtMost("bykea", "bykia", 1));
        assertFalse(VoiceParser.editDistanceAtMost("bykea", "bikia", 1));
    }

    @Test public void parseBestTakesTheMostConfidentAndTiesGoToTheFirst() {
        // "rs 250 5 km" scores 0.8 against 0.3 for "250 5", so the second phrase wins.
        VoiceParser.Parsed best = VoiceParser.parseBest(Arrays.asList("250 5", "rs 250 5 km"));
        assertEquals("rs 250 5 km", best.source);
        assertEquals(0.8, best.confidence, 1e-9);
        // Both phrases score the same, so the first, with fare 300, is kept.
        best = VoiceParser.parseBest(Arrays.asList("rs 300 5 km", "rs 400 5 km"));
        assertEquals(300, best.fare, 0);
        // An empty or null list still returns a Parsed, with empty source and platform -1.
        assertEquals("", VoiceParser.parseBest(Collections.emptyList()).source);
        assertEquals(-1, VoiceParser.parseBest(null).platformIdx);
    }
}
