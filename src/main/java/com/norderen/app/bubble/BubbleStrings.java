/*
 * Holds a fixed three-language table of UI and spoken text for the floating bubble, filled once in
 * the static block and read through t. Each key maps to a row of English, Roman Urdu and Urdu
 * strings, and index turns a language code into the column to read. Lookups fall back to English
 * for unknown languages or blank cells, and to the key itself for unknown keys. isRtl tells
 * callers when the Urdu column needs right-to-left layout.
 */
package com.norderen.app.bubble;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class BubbleStrings {

    /**
     * Language codes read by t and isRtl; any other string, null included, is treated as English.
     */
    static final String EN = "en";
    static final String ROMAN = "roman_urdu";
    static final String URDU = "urdu";

    /**
     * Key to a three-element row ordered English, Roman Urdu, Urdu. It must stay declared above
     * the static block, since static initialisers run in textual order and put would otherwise see
     * a null map.
     */
    private static final Map<String, String[]> TABLE = new HashMap<>();

    /**
     * ROMAN gives column 1, URDU gives column 2, and anything else, including null, gives column
     * 0.
     */
    private static int index(String lang) {
        if (ROMAN.equals(lang)) return 1;
        if (URDU.equals(lang)) return 2;
        return 0;
    }

    /**
     * Only the Urdu column is right-to-left; Roman Urdu uses Latin script and stays left-to-right.
     */
    static boolean isRtl(String lang) {
        return URDU.equals(lang);
    }

    /**
     * A later put with the same key replaces the earlier row, as HashMap.put does.
     */
    private static void put(String key, String en, String roman, String urdu) {
        TABLE.put(key, new String[] { en, roman, urdu });
    }

    /**
     * For an unknown key the key itself is returned, and a null or empty cell falls back to the
     * English cell. For example, t("urdu", "fare") reads column 2, while t("fr", "fare") reads
     * column 0. Placeholders such as {n}, {verdict} and {amount} come back unreplaced for the
     * caller to fill.
     */
    static String t(String lang, String key) {
        String[] row = TABLE.get(key);
        if (row == null) return key;
        String value = row[index(lang)];
        return (value == null || value.isEmpty()) ? row[0] : value;
    }

    /**
     * Returns the map's key view, which is backed by the table rather than copied.
     */
    static Set<String> keys() {
        return TABLE.keySet();
    }

    static {
        // Each put must list its three texts in English, Roman Urdu, Urdu order to match index;
        // app names, units and symbols are repeated unchanged where no translation is needed.
        put("fare", "Fare Rs", "Kiraya Rs", "کرایہ");
        put("km", "km", "km", "km");
        put("ac_on", "AC ON", "AC ON", "AC آن");
        put("ac_off", "AC OFF", "AC band", "AC بند");

        put("enter_fare_km", "Enter fare + km", "Kiraya + km likhein", "کرایہ + km لکھیں");
        put("enter_first", "Enter fare + km first", "Pehle kiraya + km likhein", "پہلے کرایہ + km لکھیں");

        put("accept", "ACCEPT", "QABOOL KAREIN", "قبول کریں");
        put("reject", "REJECT", "INKAAR KAREIN", "انکار کریں");
        put("negotiate", "NEGOTIATE", "MOL TOLO", "مول تولیں");

        put("limit_title", "Daily limit reached (5/day)", "Rozana limit poori (5/din)", "روزانہ کی حد مکمل (5/دن)");
        put("limit_body", "Free plan: 5 rides/day. Upgrade to Pro for unlimited.", "Free plan: 5 sawaari/din. Unlimited ke liye Pro lein.", "فری پلان: 5 سواریاں/دن۔ لامحدود کے لیے پرو لیں۔");

        put("net_label", "Net Profit", "Net Faida", "خالص فائدہ");
        put("verdict_pro", "Accept/reject is Pro", "Accept/reject Pro hai", "قبول/مسترد پرو ہے");
        put("peak", "peak +", "peak +", "پیک +");
        put("per_km_suffix", "/km", "/km", "/km");
        put("cut", "Cut", "Cut", "کٹوتی");
        put("fuel", "Fuel", "Fuel", "ایندھن");
        put("maint", "Maint", "Maint", "مرمت");

        put("save_ride", "Save ride", "Sawaari save karein", "سواری محفوظ کریں");
        put("saved_sync", "Ride saved · syncs when you open the app", "Sawaari save ho gayi · app kholne par sync hogi", "سواری محفوظ ہو گئی · ایپ کھولنے پر سنک ہوگی");
        put("saved_waiting", "Ride saved · {n} waiting to sync", "Sawaari save ho gayi · {n} sync ka intezaar", "سواری محفوظ ہو گئی · {n} سنک کے منتظر");
        put("save_failed", "Could not save — open Profit Wheels to sync", "Save nahi hui — sync ke liye Profit Wheels kholein", "محفوظ نہ ہو سکی — سنک کے لیے Profit Wheels کھولیں");
        put("open_app", "Open app →", "App kholein →", "ایپ کھولیں →");
        put("stop_bubble", "Stop bubble", "Bubble band karein", "بَبل بند کریں");

        put("bubble_on_toast", "Bubble on — open InDrive/Yango and tap it", "Bubble on hai — InDrive/Yango kholein aur tap karein", "بَبل آن ہے — InDrive/Yango کھولیں اور ٹیپ کریں");

        put("yes", "Yes", "Haan", "ہاں");
        put("edit", "Edit", "Tabdeel karein", "تبدیل کریں");

        put("spoken_profit", "{verdict}. {amount} rupees profit.", "{verdict}. {amount} rupay munafa.", "{verdict}۔ {amount} روپے منافع۔");
        put("spoken_net", "{amount} rupees profit.", "{amount} rupay munafa.", "{amount} روپے منافع۔");

        put("bubble_title", "Floating Bubble", "Floating Bubble", "فلوٹنگ بَبل");
        put("bubble_blurb", "A small bubble stays on top of InDrive, Yango, Careem or any app. Tap it, enter fare + km, and see your real profit before accepting the ride.", "Ek chhota bubble InDrive, Yango, Careem ya kisi bhi app ke upar rehta hai. Tap karein, kiraya + km likhein, aur ride qubool karne se pehle apna asal munafa dekhein.", "ایک چھوٹا بَبل InDrive، Yango، Careem یا کسی بھی ایپ کے اوپر رہتا ہے۔ ٹیپ کریں، کرایہ + km لکھیں، اور رائیڈ قبول کرنے سے پہلے اپنا اصل منافع دیکھیں۔");
        put("turn_on", "Turn bubble ON", "Bubble ON karein", "بَبل آن کریں");
        put("turn_off", "Turn bubble OFF", "Bubble OFF karein", "بَبل بند کریں");
        put("state_running", "● Bubble is running", "● Bubble chal raha hai", "● بَبل چل رہا ہے");
        put("state_off", "○ Bubble is off", "○ Bubble band hai", "○ بَبل بند ہے");
        // The numbered steps form one string with embedded newlines, so each language yields a
        // single multi-line block.
        put("steps",
                "1.  Tap the button above\n"
                + "2.  Allow “Display over other apps” if asked\n"
                + "3.  Open your ride app — the bubble floats on top\n"
                + "4.  Drag to move · tap to calculate",
                "1.  Upar wala button tap karein\n"
                + "2.  Poocha jaye to “Display over other apps” ki ijazat dein\n"
                + "3.  Apni ride app kholein — bubble upar tairta hai\n"
                + "4.  Khiska kar hilayein · tap kar ke hisaab karein",
                "1.  اوپر والا بٹن ٹیپ کریں\n"
                + "2.  پوچھا جائے تو “Display over other apps” کی اجازت دیں\n"
                + "3.  اپنی رائیڈ ایپ کھولیں — بَبل اوپر تیرتا ہے\n"
                + "4.  کھسکا کر ہلائیں · ٹیپ کر کے حساب کریں");
    }

    private BubbleStrings() {}
}
