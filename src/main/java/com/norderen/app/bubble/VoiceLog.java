package com.norderen.app.bubble;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * When a voice capture is too low-confidence to trust, we write the utterance to a rolling log
 * so a tricky phrase can be reviewed. Pure data capture.
 *
 * Storage: app-internal file (Context.getFilesDir()).
 * Cap: 200 lines; oldest trimmed off the top so the file never grows unbounded.
 *
 * Failure mode: any I/O error is swallowed - the log must NEVER break the overlay.
 */
public final class VoiceLog {
    private static final String TAG = "PPVoice";
    private static final String FILE = "voice-misses.log";
    private static final int MAX_LINES = 200;

    private VoiceLog() {}

    /** Record a capture the parser couldn't (or shouldn't) trust. */
    public static void recordMiss(Context ctx, String source, VoiceParser.Parsed result) {
        if (ctx == null) return;
        try {
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            // Tab-separated, one capture per line. A null result logs conf 0, fare 0, km 0 and
            // plat -1. Tabs and newlines in the source become spaces, so a capture never splits a
            // line or shifts a column. Locale.US keeps '.' as the decimal mark whatever the device
            // language.
            String line = String.format(Locale.US, "%s\tconf=%.2f\tfare=%.0f\tkm=%.1f\tplat=%d\t%s",
                    stamp,
                    result == null ? 0.0 : result.confidence,
                    result == null ? 0.0 : result.fare,
                    result == null ? 0.0 : result.km,
                    result == null ? -1 : result.platformIdx,
                    source == null ? "" : source.replace('\t', ' ').replace('\n', ' '));
            Log.i(TAG, line);
            File f = new File(ctx.getFilesDir(), FILE);
            // Trimming runs before the append and leaves room for exactly one more line, so the
            // file holds at most MAX_LINES after this write.
            trimIfNeeded(f);
            FileWriter fw = new FileWriter(f, true);
            try {
                fw.write(line);
                fw.write('\n');
            } finally {
                fw.close();
            }
        } catch (Throwable ignored) {}
    }

    /** Read the whole log. Returns "" if no file. */
    public static String read(Context ctx) {
        if (ctx == null) return "";
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(f));
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
        } catch (Throwable ignored) {
        } finally {
            try { if (r != null) r.close(); } catch (Throwable ignored) {}
        }
        // Every line, including the last, ends with '\n'. If reading fails part-way, the lines
        // read so far are returned.
        return sb.toString();
    }

    /** Wipe the log. */
    public static void clear(Context ctx) {
        if (ctx == null) return;
        try {
            File f = new File(ctx.getFilesDir(), FILE);
            if (f.exists()) f.delete();
        } catch (Throwable ignored) {}
    }

    /** Keep the file at or under MAX_LINES; drop the oldest lines on overflow. */
    private static void trimIfNeeded(File f) {
        if (!f.exists()) return;
        try {
            ArrayList<String> lines = new ArrayList<>();
            BufferedReader r = new BufferedReader(new FileReader(f));
            try {
                String ln;
                while ((ln = r.readLine()) != null) lines.add(ln);
            } finally {
                r.close();
            }
            // Below MAX_LINES nothing is rewritten. At MAX_LINES or more, the file is rewritten
            // with only the newest MAX_LINES - 1 lines.
            if (lines.size() < MAX_LINES) return;
            FileWriter fw = new FileWriter(f, false);
            try {
                // Keeps the last 199 lines: with 250 lines the index runs from 51 to 249.
                for (int i = lines.size() - (MAX_LINES - 1); i < lines.size(); i++) {
                    fw.write(lines.get(i));
                    fw.write('\n');
                }
            } finally {
                fw.close();
            }
        } catch (Throwable ignored) {
        }
    }
}
