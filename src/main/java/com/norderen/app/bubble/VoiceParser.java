package com.norderen.app.bubble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-Java brain for parsing Urdu/Roman-Urdu/English voice captures - no android.*,
 * no I/O. All inputs in, a Parsed result out.
 *
 * Strategy:
 *   1. normaliseNumbers(text)  - rewrite Urdu/Roman-Urdu number words to digits BEFORE we
 *                                touch any regex, e.g. "ek hazar do sau" -> "1200".
 *   2. parseOne(text)          - extract fare + km + platform + AC from a single normalised string;
 *                                return a Parsed with a 0..1 confidence.
 *   3. parseBest(List)         - run parseOne over each candidate and keep the most-confident one.
 *
 * Confidence math (cumulative; final clamped to 0..1):
 *   +0.40 if a km token was found
 *   +0.40 if a PKR token was found
 *   +0.30 / +0.15 when fare and/or km come from bare numbers instead
 *   +0.15 if a platform alias matched (exact OR Levenshtein <= 1)
 *   +0.05 if a recognised AC token was found
 *   -0.35 if fare or km is outside a realistic range
 *   -0.25 if km > fare
 *   -0.30 if hasFareAndKm() is false
 *   -0.01 * candidateIndex when selecting in parseBest(), to favour the engine's first choice.
 */
public final class VoiceParser {

    private VoiceParser() {}

    /** Result of one parse pass.
     *  - confidence:    0..1
     *  - fare/km/ac:    best guess; 0 / false if not found
     *  - platformIdx:   index into PLATFORM_ALIASES (Yango, indrive, ...) or -1 if unknown
     *  - hasFareAndKm(): both numbers recovered
     */
    public static final class Parsed {
        public double fare;
        public double km;
        public int platformIdx = -1;
        public boolean acOn;
        public boolean acMentioned;
        public double confidence;
        public String normalised = "";
        /**
         * Never null. parseBest treats an empty source as meaning no result has been chosen yet.
         */
        public String source = "";

        public boolean hasFareAndKm() { return fare > 0 && km > 0; }
    }

    // ============================================================
    //  Lookup tables (words -> numeric values)
    // ============================================================

    // --- units (0..90) ---
    private static final Map<String, Double> UNITS = new LinkedHashMap<>();
    // --- multipliers (>= 100) ---
    private static final Map<String, Double> MULTIPLIERS = new LinkedHashMap<>();
    // --- standalone fractions (no preceding integer modifier needed) ---
    private static final Map<String, Double> STANDALONE_FRACTIONS = new LinkedHashMap<>();
    // --- modifiers that adjust the FOLLOWING value ---
    private static final Map<String, Double> PRE_MODIFIERS = new LinkedHashMap<>();

    /**
     * A word listed twice in the same map keeps the value from the later put.
     */
    private static void put(Map<String, Double> m, double v, String... words) {
        for (String w : words) m.put(w, v);
    }

    static {
        // Units: zero..ninety, plus the Urdu-script equivalents.
        put(UNITS, 0,  "zero", "sifar", "\u0635\u0641\u0631");
        put(UNITS, 1,  "one", "ek", "aik", "\u0627\u06cc\u06a9");
        put(UNITS, 2,  "two", "do", "\u062f\u0648");
        put(UNITS, 3,  "three", "teen", "\u062a\u06cc\u0646");
        put(UNITS, 4,  "four", "char", "chaar", "\u0686\u0627\u0631");
        put(UNITS, 5,  "five", "panch", "paanch", "\u067e\u0627\u0646\u0686");
        put(UNITS, 6,  "six", "che", "chay", "chhe", "chhay", "\u0686\u06be");
        put(UNITS, 7,  "seven", "saat", "\u0633\u0627\u062a");
        put(UNITS, 8,  "eight", "aath", "ath", "\u0622\u0679\u06be");
        put(UNITS, 9,  "nine", "nau", "\u0646\u0648");
        put(UNITS, 10, "ten", "das", "dus", "\u062f\u0633");
        put(UNITS, 11, "eleven", "gyara", "gyarah", "igyara", "\u06af\u06cc\u0627\u0631\u06c1");
        put(UNITS, 12, "twelve", "bara", "barah", "\u0628\u0627\u0631\u06c1");
        put(UNITS, 13, "thirteen", "tera", "terah", "\u062a\u06cc\u0631\u06c1");
        put(UNITS, 14, "fourteen", "chauda", "chaudah", "\u0686\u0648\u062f\u06c1");
        put(UNITS, 15, "fifteen", "pandra", "pandrah", "\u067e\u0646\u062f\u0631\u06c1");
        put(UNITS, 16, "sixteen", "sola", "solah", "\u0633\u0648\u0644\u06c1");
        put(UNITS, 17, "seventeen", "satra", "satrah", "\u0633\u062a\u0631\u06c1");
        put(UNITS, 18, "eighteen", "athara", "atharah", "\u0627\u0679\u06be\u0627\u0631\u06c1");
        put(UNITS, 19, "nineteen", "unees", "unnees", "\u0627\u0646\u06cc\u0633");
        put(UNITS, 20, "twenty", "bees", "bis", "\u0628\u06cc\u0633");
        put(UNITS, 25, "pachees", "pachchees", "\u067e\u0686\u06cc\u0633");
        put(UNITS, 30, "thirty", "tees", "\u062a\u06cc\u0633");
        put(UNITS, 40, "forty", "chalees", "\u0686\u0627\u0644\u06cc\u0633");
        put(UNITS, 50, "fifty", "pachas", "pachaas", "\u067e\u0686\u0627\u0633");
        put(UNITS, 60, "sixty", "saath", "\u0633\u0627\u0679\u06be");
        put(UNITS, 70, "seventy", "sattar", "\u0633\u062a\u0631");
        put(UNITS, 80, "eighty", "assi", "\u0627\u0633\u06cc");
        put(UNITS, 90, "ninety", "nabbe", "navve", "\u0646\u0648\u06d2");

        // Multipliers: hundred, thousand, lakh.
        put(MULTIPLIERS, 100,    "hundred", "sau", "so", "\u0633\u0648");
        put(MULTIPLIERS, 1000,   "thousand", "hazar", "hazaar", "haz\u0101r", "\u06c1\u0632\u0627\u0631");
        put(MULTIPLIERS, 100000, "lakh", "lac", "\u0644\u0627\u06a9\u06be");

        // Standalone fraction words (no modifier preceding): "derh" == 1.5
        put(STANDALONE_FRACTIONS, 1.5, "derh", "dedh", "\u0688\u06cc\u0691\u06be");
        // "dhai" == 2.5
        put(STANDALONE_FRACTIONS, 2.5, "dhai", "dhaai", "\u0688\u06be\u0627\u0626\u06cc");

        // Pre-modifiers: "sarhe" ADDS 0.5 to the following value (sarhe das = 10.5);
        // "sawa" ADDS 0.25 (sawa ek = 1.25); "paune" SUBTRACTS 0.25 (paune das = 9.75).
        put(PRE_MODIFIERS, 0.5,  "sarhe", "sadhe", "saadhe", "\u0633\u0627\u0691\u06be\u06d2");
        put(PRE_MODIFIERS, 0.25, "sawa", "sawwa", "\u0633\u0648\u0627");
        put(PRE_MODIFIERS, -0.25, "paune", "pone", "\u067e\u0648\u0646\u06d2");
    }

    // ============================================================
    //  Platform aliases (match by contains; fall back to edit-distance <= 1)
    // ============================================================

    private static final String[][] PLATFORM_ALIASES = {
            // 0: Yango
            {"yango", "yengo", "yango go", "yanga", "\u06cc\u0627\u0646\u06af\u0648"},
            // 1: indrive
            {"indrive", "in drive", "indraiv", "in draiv", "indriv", "andrive",
                    "\u0627\u0646 \u0688\u0631\u0627\u0626\u06cc\u0648"},
            // 2: Careem
            {"careem", "kareem", "karim", "kreem", "\u06a9\u0631\u06cc\u0645"},
            // 3: Uber
            {"uber", "ubar", "oober", "yubar", "\u0627\u0648\u0628\u0631"},
            // 4: Bykea
            {"bykea", "bikea", "baykea", "bike a", "bykia", "\u0628\u0627\u0626\u06cc\u06a9\u06cc\u0627"},
            // 5: ro drive
            {"ro drive", "rodrive", "ro draiv", "aro drive",
                    "\u0622\u0631 \u0627\u0648 \u0688\u0631\u0627\u0626\u06cc\u0648"},
    };

    // ============================================================
    //  AC tokens (English + Roman-Urdu + Urdu-script)
    // ============================================================

    private static final String[] AC_ON_WORDS = {
            "ac on", "ac", "a c", "air condition", "thandak", "cooling",
            "ac chal", "\u0627\u06d2 \u0633\u06cc",
    };
    /**
     * Checked before AC_ON_WORDS in parseOne, because every off phrase contains "ac", which is
     * itself an on word.
     */
    private static final String[] AC_OFF_WORDS = {
            "ac off", "no ac", "bina ac", "ac band", "without ac",
    };

    // ============================================================
    //  Compiled patterns (re-used across every parseOne call)
    // ============================================================

    private static final Pattern DISTANCE = Pattern.compile(
            "(\\d+(?:\\.\\d+)?)\\s*(?:km|kms|kilometer|kilometre|kilometers|kilometres|kilo|\u06a9\u0644\u0648\u0645\u06cc\u0679\u0631)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * A currency word before the number fills group 1, and one after the number fills group 2. A
     * match sets exactly one of them.
     */
    private static final Pattern FARE = Pattern.compile(
            "(?:rs\\.?|rupees?|rupay|rupaye|rupaiya|\u0631\u0648\u067e\u06d2)\\s*(\\d+(?:\\.\\d+)?)"
                    + "|(\\d+(?:\\.\\d+)?)\\s*(?:rs\\.?|rupees?|rupay|rupaye|rupaiya|\u0631\u0648\u067e\u06d2)",
            Pattern.CASE_INSENSITIVE);
    /** Pure-number fallbacks ("two numbers, one is fare, one is km"). */
    private static final Pattern ANY_NUMBER = Pattern.compile("\\d+(?:\\.\\d+)?");
    private static final Pattern SPACES = Pattern.compile("\\s+");

    // ============================================================
    //  Public API
    // ============================================================

    /** Pure: turn number words into digits, e.g. "sarhe das" into "10.5", "ek hazar do sau" into "1200". */
    public static String normaliseNumbers(String text) {
        // Null input and blank input both give "". Blank input splits into one empty token, which
        // is passed through unchanged.
        if (text == null) return "";
        // Locale.ROOT lower-casing keeps the Roman-Urdu keys matching whatever the device language
        // is. A comma between digits groups them ("1,200"); other Urdu and ASCII commas become
        // token separators.
        String s = text.toLowerCase(Locale.ROOT).trim().replaceAll("(?<=\\d),(?=\\d)", "")
                .replace("\u060c", " ").replace(",", " ");
        String[] tokens = SPACES.split(s);
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < tokens.length) {
            String t = tokens[i];
            // Pre-modifier: adjust the following number ("paune das" -> 9.75)
            Double preMod = PRE_MODIFIERS.get(t);
            // A modifier with nothing after it, or one followed by a non-number, falls through and
            // is kept as a plain word.
            if (preMod != null && i + 1 < tokens.length) {
                // The value being adjusted can also be a digit token or a fraction word: "sarhe
                // 10" gives 10.5, and "paune derh" gives 1.25.
                Double next = valueOfToken(tokens[i + 1]);
                if (next != null) {
                    double v = next + preMod;
                    // A multiplier right after scales the adjusted value: "sarhe do sau" -> 250.
                    if (i + 2 < tokens.length) {
                        Double mult = MULTIPLIERS.get(tokens[i + 2]);
                        // Only one multiplier is applied after a modified value: "paune das hazar"
                        // gives 9.75 x 1000 = 9750.
                        if (mult != null) { v *= mult; i += 3; out.add(trimNumber(v)); continue; }
                    }
                    out.add(trimNumber(v));
                    i += 2;
                    continue;
                }
            }
            Double u = valueOfToken(t);
            if (u == null) {
                // A multiplier on its own: "hundred" => 100
                Double mo = MULTIPLIERS.get(t);
                if (mo != null) { out.add(trimNumber(mo)); i++; continue; }
                // Any other word stays as-is for the later regexes.
                out.add(t);
                i++;
                continue;
            }
            double v = u;
            int step = 1;
            if (i + 1 < tokens.length) {
                Double mult = MULTIPLIERS.get(tokens[i + 1]);
                if (mult != null) {
                    v *= mult;
                    step = 2;
                    // "<unit> <mult> <unit2> <smaller mult>" -> add unit2 x mult2 ("ek hazar do sau" -> 1200).
                    if (i + 3 < tokens.length) {
                        Double u2 = valueOfToken(tokens[i + 2]);
                        Double m2 = MULTIPLIERS.get(tokens[i + 3]);
                        // m2 < mult keeps the groups descending, so "do sau ek hazar" stays "200
                        // 1000" instead of merging. At most one extra group is folded into each
                        // number.
                        if (u2 != null && m2 != null && m2 < mult) {
                            v += u2 * m2;
                            step = 4;
                        }
                    }
                    // A trailing unit word that no multiplier follows is added too: "do sau pachas"
                    // -> 250, "ek hazar do sau pachas" -> 1250.
                    if (i + step < tokens.length) {
                        Double u3 = UNITS.get(tokens[i + step]);
                        boolean scaled = i + step + 1 < tokens.length
                                && MULTIPLIERS.containsKey(tokens[i + step + 1]);
                        if (u3 != null && !scaled) { v += u3; step++; }
                    }
                }
            }
            out.add(trimNumber(v));
            i += step;
        }
        return String.join(" ", out);
    }

    /**
     * Lookup order is units, then fraction words, then plain digit strings. Multipliers are not
     * included here, so callers look them up separately.
     */
    private static Double valueOfToken(String t) {
        Double d = UNITS.get(t);
        if (d != null) return d;
        Double f = STANDALONE_FRACTIONS.get(t);
        if (f != null) return f;
        // Only unsigned decimals pass. "-5" or "1e3" stay as words.
        if (t.matches("\\d+(?:\\.\\d+)?")) {
            try { return Double.parseDouble(t); } catch (NumberFormatException e) { return null; }
        }
        return null;
    }

    /**
     * Whole values print without ".0" (250.0 gives "250"), so the later regexes see a plain
     * integer. 10.5 stays "10.5". Infinity skips the long cast and prints as "Infinity".
     */
    private static String trimNumber(double v) {
        if (v == Math.rint(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
        return String.valueOf(v);
    }

    /** Parse one candidate. Confidence tells the caller how far to trust the result. */
    public static Parsed parseOne(String sourceUtterance) {
        Parsed p = new Parsed();
        p.source = sourceUtterance == null ? "" : sourceUtterance;
        // Number words must become digits first, because every pattern below matches digits only.
        String n = normaliseNumbers(sourceUtterance);
        p.normalised = n;
        // Empty input returns confidence 0 and platformIdx -1.
        if (n.isEmpty()) return p;

        // --- distance: "5 km", "five kilometer" after normalisation ---
        double conf = 0.0;
        double km = 0;
        Matcher dm = DISTANCE.matcher(n);
        String afterDist = n;
        if (dm.find()) {
            // Only the first distance match counts.
            km = parseDouble(dm.group(1));
            // The matched text is cut out so its number cannot be taken again as the fare or as a
            // bare number. The inserted space stops the text on either side from fusing into one
            // token.
            afterDist = n.substring(0, dm.start()) + " " + n.substring(dm.end());
            conf += 0.4;
        }
        p.km = km;

        // --- fare: "rs 250", "250 rupay", "rupaye 250" ---
        double fare = 0;
        Matcher fm = FARE.matcher(afterDist);
        if (fm.find()) {
            fare = parseDouble(fm.group(1) != null ? fm.group(1) : fm.group(2));
            afterDist = afterDist.substring(0, fm.start()) + " " + afterDist.substring(fm.end());
            conf += 0.4;
        }
        p.fare = fare;

        // --- fallback: bare numbers; of the first two, the larger is fare, the smaller is km. ---
        if (fare == 0 || km == 0) {
            List<Double> nums = new ArrayList<>();
            Matcher nm = ANY_NUMBER.matcher(afterDist);
            while (nm.find()) nums.add(parseDouble(nm.group()));
            // With no keywords at all, only the first two numbers are used. "250 5" gives fare
            // 250, km 5 and confidence 0.3.
            if (fare == 0 && km == 0 && nums.size() >= 2) {
                // No distance/fare keywords -> treat the larger of the first two as fare.
                p.fare = Math.max(nums.get(0), nums.get(1));
                p.km = Math.min(nums.get(0), nums.get(1));
                conf += 0.3;
            } else if (fare == 0 && !nums.isEmpty()) {
                p.fare = Collections.max(nums);
                conf += (nums.size() == 1) ? 0.30 : 0.15;
            } else if (km == 0 && !nums.isEmpty()) {
                p.km = Collections.min(nums);
                conf += (nums.size() == 1) ? 0.30 : 0.15;
            }
        }

        // --- platform ---
        int pIdx = matchPlatform(n);
        p.platformIdx = pIdx;
        if (pIdx >= 0) conf += 0.15;

        // --- AC (the off phrases are checked on the normalised and on the raw text) ---
        if (containsAny(n, AC_OFF_WORDS) || containsAny(p.source.toLowerCase(Locale.ROOT), AC_OFF_WORDS)) { p.acMentioned = true; p.acOn = false; conf += 0.05; }
        else if (containsAny(n, AC_ON_WORDS)) { p.acMentioned = true; p.acOn = true; conf += 0.05; }

        // --- realism penalties: a fare or distance outside a sensible ride range is suspect ---
        if (p.fare > 0 && (p.fare < 20 || p.fare > 50000)) conf -= 0.35;
        // The bounds themselves are not penalised: a fare of 20 or a km of 0.3 passes.
        if (p.km > 0 && (p.km < 0.3 || p.km > 500)) conf -= 0.35;
        // The bare-number fallback never yields km above fare, but a keyword match paired with a
        // leftover number can.
        if (p.km > 0 && p.fare > 0 && p.km > p.fare) conf -= 0.25;
        // Example: "250" alone gets +0.30 as a fare and -0.30 here, ending at 0.
        if (!p.hasFareAndKm()) conf -= 0.30;

        // "rs 10 600 km" scores 0.8 - 0.35 - 0.35 - 0.25 = -0.15, which clamps to 0. "rs 250 5 km
        // yango" scores 0.95.
        p.confidence = Math.max(0, Math.min(1, conf));
        return p;
    }

    /** Parse a list of ASR candidates, return the most-confident parse.
     *  Ties favour low ASR rank (i.e. the engine's own first pick). */
    public static Parsed parseBest(List<String> candidates) {
        // A null or empty list returns a blank Parsed: confidence 0, platformIdx -1, source "".
        Parsed best = new Parsed();
        if (candidates == null || candidates.isEmpty()) return best;
        for (int i = 0; i < candidates.size(); i++) {
            Parsed p = parseOne(candidates.get(i));
            // Each rank costs 0.01, so a candidate at index 2 with confidence 0.95 competes as
            // 0.93. While best still has an empty source, the next candidate replaces it
            // regardless of score.
            double adj = p.confidence - i * 0.01;
            // Use the adjusted score only for selection; report original 'confidence' as-is.
            if (adj > best.confidence || best.source.isEmpty()) best = p;
        }
        return best;
    }

    // ============================================================
    //  Platform matching (exact contains first, then Levenshtein <= 1 across words)
    // ============================================================

    /** Returns the index into PLATFORM_ALIASES, or -1 if no alias is recognised. */
    static int matchPlatform(String n) {
        // Substring match in table order: the lowest platform index with any alias present wins,
        // wherever that alias appears in the text. An alias also matches inside a longer word.
        for (int i = 0; i < PLATFORM_ALIASES.length; i++) {
            for (String a : PLATFORM_ALIASES[i]) {
                if (n.contains(a)) return i;
            }
        }
        // Fuzzy fallback: tokenise n and check each word's Levenshtein distance to each
        // single-word alias. Capped at >=4 char tokens to avoid noisy matches on 1-3 char words.
        String[] words = SPACES.split(n);
        for (int i = 0; i < PLATFORM_ALIASES.length; i++) {
            for (String a : PLATFORM_ALIASES[i]) {
                if (a.contains(" ")) continue; // multi-word aliases are caught by contains() above
                for (String w : words) {
                    // Example: "yanko" is one edit from "yango" and returns 0. A three-letter word
                    // such as "ubr" is never fuzzy-matched.
                    if (w.length() < 4) continue;
                    if (editDistanceAtMost(w, a, 1)) return i;
                }
            }
        }
        return -1;
    }

    /** Tiny Levenshtein check tuned for "is this within ≤ N edits", bails early if distance grows. */
    static boolean editDistanceAtMost(String a, String b, int maxDist) {
        // A length gap larger than maxDist already needs more edits than allowed.
        if (Math.abs(a.length() - b.length()) > maxDist) return false;
        // Two rolling rows keep memory at O(b.length()).
        int[] prev = new int[b.length() + 1];
        int[] curr = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            curr[0] = i;
            int rowMin = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                curr[j] = Math.min(Math.min(curr[j - 1] + 1, prev[j] + 1), prev[j - 1] + cost);
                if (curr[j] < rowMin) rowMin = curr[j];
            }
            // Early exit: if even the best entry in this row is already > maxDist, no later row
            // (distances only grow downward + rightward) can shrink it back.
            if (rowMin > maxDist) return false;
            // After the swap, prev holds the row just finished, which is why the result is read
            // from prev.
            int[] t = prev; prev = curr; curr = t;
        }
        return prev[b.length()] <= maxDist;
    }

    /**
     * A needle must start a word, and one whose last word is short ("ac", "a c", "ac on") must end
     * one too, so "achha" and "place" hold no "ac", while "ac bandh" and "air conditioning" match.
     */
    private static boolean containsAny(String hay, String[] needles) {
        for (String n : needles) {
            String end = n.length() - n.lastIndexOf(' ') - 1 <= 2 ? "(?!\\p{L})" : "";
            if (Pattern.compile("(?<!\\p{L})" + Pattern.quote(n) + end).matcher(hay).find()) return true;
        }
        return false;
    }

    /**
     * Unparseable text yields 0, which parseOne treats as not found.
     */
    private static double parseDouble(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }
}
