/*
 * Checks the lookup in BubbleStrings.t: a known language gets its own text, an unknown or null
 * language gets the English text, and a key missing everywhere comes back as the key itself. isRtl
 * is true for urdu but not for roman_urdu.
 */
package com.norderen.app.bubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The texts' lookup: languages, fallbacks and direction. */
public class BubbleStringsTest {

    @Test public void lookupFallsBackToEnglishOrTheKey() {
        assertEquals("Sawaari save karein", BubbleStrings.t("roman_urdu", "save_ride"));
        assertEquals("Save ride", BubbleStrings.t("fr", "save_ride"));
        assertEquals("Save ride", BubbleStrings.t(null, "save_ride"));
        assertEquals("no_such_key", BubbleStrings.t("urdu", "no_such_key"));
        assertTrue(BubbleStrings.isRtl("urdu"));
        assertFalse(BubbleStrings.isRtl("roman_urdu"));
    }
}
