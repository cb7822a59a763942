/*
 * Persists two voice settings, an on/off flag and a speech-recognition locale tag, in a private
 * SharedPreferences file. Getters fall back to their defaults when the context is null, the key is
 * absent or the read throws. Setters do nothing on a null context, or on a null or empty tag.
 */
package com.norderen.app.bubble;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Voice on/off + recognition locale, persisted in app-internal SharedPreferences.
 */
public final class VoiceSettings {

    private static final String PREFS = "pp_voice";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LOCALE = "locale";

    private static final String DEFAULT_LOCALE = "ur-PK";
    /**
     * LOCALE_TAGS and LOCALE_LABELS are parallel: the label at index i describes the tag at index
     * i, so edit both together.
     */
    public static final String[] LOCALE_TAGS = {"ur-PK", "en-PK", "en-US"};
    public static final String[] LOCALE_LABELS = {
            "Urdu (Pakistan)",
            "English (Pakistan) \u2014 often better for Roman Urdu numbers",
            "English (US) \u2014 most phones have this offline",
    };
    private static final boolean DEFAULT_ENABLED = true;

    private VoiceSettings() {}

    private static SharedPreferences prefs(Context ctx) {
        // The application context means the same preferences file is reached whichever component
        // passes ctx.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        if (ctx == null) return DEFAULT_ENABLED;
        try {
            return prefs(ctx).getBoolean(KEY_ENABLED, DEFAULT_ENABLED);
        } catch (Throwable t) {
            return DEFAULT_ENABLED;
        }
    }

    public static void setEnabled(Context ctx, boolean on) {
        if (ctx == null) return;
        try { prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply(); } catch (Throwable ignored) {}
    }

    public static String getLocaleTag(Context ctx) {
        if (ctx == null) return DEFAULT_LOCALE;
        try {
            String v = prefs(ctx).getString(KEY_LOCALE, DEFAULT_LOCALE);
            // A stored empty string is treated like a missing one and yields ur-PK.
            return v == null || v.isEmpty() ? DEFAULT_LOCALE : v;
        } catch (Throwable t) {
            return DEFAULT_LOCALE;
        }
    }

    public static void setLocaleTag(Context ctx, String tag) {
        if (ctx == null || tag == null || tag.isEmpty()) return;
        // apply() updates memory at once and writes to disk in the background.
        try { prefs(ctx).edit().putString(KEY_LOCALE, tag).apply(); } catch (Throwable ignored) {}
    }
}
