package com.norderen.app.bubble;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared local store for the floating bubble, kept in one SharedPreferences
 * file: vehicle snapshot, language, account identity, the daily calculation
 * counter and the offline ride queue the app imports.
 */
final class BubbleStore {

    /**
     * One file holds every key. All writes use apply(), so they reach disk asynchronously.
     */
    private static final String PREFS = "pp_bubble";

    private static final String K_VEH = "vehicle";
    private static final String K_LANG = "lang";
    private static final String K_OWNER = "owner";
    private static final String K_TIER = "tier";
    // Daily calculation allowance, keyed by the Pakistan date.
    private static final String K_CDAY = "calcDay";
    private static final String K_CUSED = "calcUsed";
    private static final String K_CLIM = "calcLimit";

    /** Offline ride queue, serialized as a JSON-array string. */
    private static final String K_QUEUE = "queue";

    /** Hard cap on the queue. Beyond this we refuse NEW entries (oldest stay
     *  intact) rather than evicting rides already logged. */
    private static final int MAX_QUEUE = 200;

    private BubbleStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // --- vehicle snapshot ---------------------------------------------------

    static void putVehicle(Context c, String json) {
        if (c == null) return;
        // A null snapshot is stored as "", which vehicle() reads back as none.
        prefs(c).edit().putString(K_VEH, json == null ? "" : json).apply();
    }

    /** Active vehicle JSON, or null if none was ever synced. */
    static JSONObject vehicle(Context c) {
        if (c == null) return null;
        String raw = prefs(c).getString(K_VEH, "");
        if (raw == null || raw.isEmpty()) return null;
        try { return new JSONObject(raw); } catch (Exception e) {
            // Remove the unparseable snapshot so later reads return null without retrying the
            // parse.
            prefs(c).edit().remove(K_VEH).apply();  // self-heal corrupt snapshot
            return null;
        }
    }

    // --- language (synced from the app; same codes as BubbleStrings) --------

    static void putLang(Context c, String code) {
        if (c == null) return;
        prefs(c).edit().putString(K_LANG, code == null ? "" : code).apply();
    }

    /** App-synced language code, or "en" until the app first pushes one. */
    static String lang(Context c) {
        if (c == null) return "en";
        String raw = prefs(c).getString(K_LANG, "");
        // An empty code also maps to "en", so putLang(null) resets the language to the default.
        return (raw == null || raw.isEmpty()) ? "en" : raw;
    }

    // --- account identity (synced from the app) -----------------------------

    /** Owner id and tier of the signed-in account; queued rides carry the owner. */
    static void putIdentity(Context c, String ownerId, String tier) {
        if (c == null) return;
        prefs(c).edit()
                .putString(K_OWNER, ownerId == null ? "" : ownerId)
                .putString(K_TIER, tier == null ? "" : tier).apply();
    }

    static String owner(Context c) {
        if (c == null) return "";
        String s = prefs(c).getString(K_OWNER, "");
        return s == null ? "" : s;
    }

    /** Only the "pro" and "elite" tiers see the Verdict. */
    static boolean canSeeVerdict(Context c) {
        if (c == null) return false;
        String t = prefs(c).getString(K_TIER, "");
        // The match is exact and case-sensitive. An empty or unknown tier, including "Pro", hides
        // the Verdict.
        return "pro".equals(t) || "elite".equals(t);
    }

    // --- daily calculation allowance (app-synced) ----------------------------

    static String today() {
        // Pakistan date.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Locale.US keeps the digits ASCII, so the day key compares equal whatever the device
        // locale is.
        f.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
        return f.format(new Date());
    }

    /** Calculations counted this Pakistan day (resets at midnight). */
    static int calcUsed(Context c) {
        if (c == null) return 0;
        SharedPreferences p = prefs(c);
        // A stale calcDay reads as 0. The old count is left stored until the next write replaces
        // it.
        return today().equals(p.getString(K_CDAY, "")) ? p.getInt(K_CUSED, 0) : 0;
    }

    /** Daily allowance pushed by the app; 5 until it pushes one. */
    static int calcLimit(Context c) {
        if (c == null) return 5;
        // No limit has been pushed yet, so allow 5 a day.
        return prefs(c).getInt(K_CLIM, 5);
    }

    static void putCalcLimit(Context c, int limit) {
        if (c == null) return;
        prefs(c).edit().putInt(K_CLIM, limit).apply();
    }

    static boolean calcAllowed(Context c) {
        return calcUsed(c) < calcLimit(c);
    }

    /** Count one calculation for today. */
    static void noteCalcUsed(Context c) {
        if (c == null) return;
        String day = today();
        SharedPreferences p = prefs(c);
        // On a new day the count restarts, so yesterday's 4 becomes 1 after this call.
        int used = day.equals(p.getString(K_CDAY, "")) ? p.getInt(K_CUSED, 0) : 0;
        p.edit().putString(K_CDAY, day).putInt(K_CUSED, used + 1).apply();
    }

    /** Monotonic watermark: only ever RAISE today's count, never lower it with
     *  a stale snapshot. */
    static void raiseCalcUsed(Context c, int used) {
        // Only positive counts can raise today's total.
        if (c == null || used <= 0) return;
        String day = today();
        SharedPreferences p = prefs(c);
        int cur = day.equals(p.getString(K_CDAY, "")) ? p.getInt(K_CUSED, 0) : 0;
        // A write only happens when the count goes up. Cur 3 with used 5 stores 5, and used 2
        // leaves 3.
        if (used > cur) p.edit().putString(K_CDAY, day).putInt(K_CUSED, used).apply();
    }

    // --- offline ride queue -------------------------------------------------

    /** Append a logged ride. Returns false if the cap is reached or it fails. */
    static boolean enqueueRide(Context c, double fare, double km, String platform, boolean acOn) {
        if (c == null) return false;
        try {
            JSONArray a = queue(c);
            // At 200 entries the new ride is refused and false is returned. Queued rides leave
            // only through removeRides.
            if (a.length() >= MAX_QUEUE) return false;
            JSONObject r = new JSONObject();
            r.put("id", UUID.randomUUID().toString());
            // Empty when no identity has been synced yet.
            r.put("owner", owner(c));   // may be empty
            // org.json rejects NaN and infinite doubles by throwing, which ends here as false.
            r.put("fare", fare);
            r.put("km", km);
            r.put("platform", platform == null ? "" : platform);
            r.put("acOn", acOn);
            r.put("at", System.currentTimeMillis());
            a.put(r);
            // Every enqueue rewrites the whole array.
            prefs(c).edit().putString(K_QUEUE, a.toString()).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Full queue as a JSONArray. The app confirms IDs it actually saved
     *  via {@link #removeRides}. */
    static JSONArray queue(Context c) {
        if (c == null) return new JSONArray();
        String raw = prefs(c).getString(K_QUEUE, "");
        if (raw == null || raw.isEmpty()) return new JSONArray();
        try { return new JSONArray(raw); } catch (Exception e) {
            // An unparseable queue is dropped whole, together with every ride it held.
            prefs(c).edit().remove(K_QUEUE).apply();  // self-heal: drop corrupt queue
            return new JSONArray();
        }
    }

    /** Count of rides awaiting import. */
    static int queueSize(Context c) {
        return queue(c).length();
    }

    /** Remove exactly the ride ids the app confirmed saved (delete-after-ack). */
    static void removeRides(Context c, Set<String> ids) {
        if (c == null || ids == null || ids.isEmpty()) return;
        try {
            JSONArray a = queue(c);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                // Non-object entries are dropped. An entry without an id reads as "" and is kept
                // unless "" was acknowledged.
                if (o != null && !ids.contains(o.optString("id"))) kept.put(o);
            }
            prefs(c).edit().putString(K_QUEUE, kept.toString()).apply();
        } catch (Exception e) {
            // best-effort — never crash the caller
        }
    }
}
