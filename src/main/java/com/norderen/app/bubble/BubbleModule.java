package com.norderen.app.bubble;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import java.util.HashSet;

/**
 * React Native bridge for the bubble: starts and stops BubbleService, opens
 * the "Display over other apps" grant and syncs app data into BubbleStore.
 */
public class BubbleModule extends ReactContextBaseJavaModule {

    public static final String NAME = "PPBubble";

    public BubbleModule(ReactApplicationContext ctx) { super(ctx); }

    @Override public String getName() { return NAME; }

    /** Overlay permission isn't a runtime grant Android notifies us of. */
    @ReactMethod public void isOverlayGranted(Promise p) {
        // Every bridge method resolves, never rejects. A throw becomes false, -1 or "[]", so JS
        // callers check the value instead of catching.
        try { p.resolve(Settings.canDrawOverlays(getReactApplicationContext())); }
        catch (Throwable t) { p.resolve(false); }
    }

    /**
     * Start BubbleService only if permission is already held. Safe to call
     * repeatedly — it resolves false until the grant is given. Returns whether
     * it started.
     */
    @ReactMethod public void startIfPermitted(Promise p) {
        try {
            // Without the overlay grant, resolve false and start nothing, so the app can poll this
            // freely.
            if (!Settings.canDrawOverlays(getReactApplicationContext())) {
                p.resolve(false);
                return;
            }
            Context ctx = getReactApplicationContext();
            Intent svc = new Intent(ctx, BubbleService.class);
            // On API 26+ the service has to promote itself to foreground soon after this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
            else ctx.startService(svc);
            p.resolve(true);
        } catch (Throwable t) {
            p.resolve(false);
        }
    }

    /** Stop the overlay service. */
    @ReactMethod public void stop(Promise p) {
        try {
            Context ctx = getReactApplicationContext();
            ctx.stopService(new Intent(ctx, BubbleService.class));
            p.resolve(true);
        } catch (Throwable t) {
            p.resolve(false);
        }
    }

    /** Fire the system "Display over other apps" grant screen (new task). */
    @ReactMethod public void requestOverlayPermission(Promise p) {
        Context ctx = getReactApplicationContext();
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + ctx.getPackageName()));
            // NEW_TASK is needed because the application context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            p.resolve(true);
        } catch (Throwable t) {
            // The per-package page failed, so try the global overlay list before giving up.
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                p.resolve(true);
            } catch (Throwable ignored) {
                p.resolve(false);
            }
        }
    }

    /** Push the active vehicle JSON into prefs for the calculator. */
    @ReactMethod public void setVehicleSnapshot(String json, Promise p) {
        try { BubbleStore.putVehicle(getReactApplicationContext(), json); p.resolve(true); }
        catch (Throwable t) { p.resolve(false); }
    }

    /** Push the signed-in account and its tier. Tier decides whether the bubble
     *  shows the Verdict. */
    @ReactMethod public void setIdentity(String ownerId, String tier, Promise p) {
        try { BubbleStore.putIdentity(getReactApplicationContext(), ownerId, tier); p.resolve(true); }
        catch (Throwable t) { p.resolve(false); }
    }

    /** Push the account's calculation limit and used count; the used count only
     *  ever raises the stored one. Replies with today's used count. */
    @ReactMethod public void syncCalcAllowance(int limit, int used, Promise p) {
        try {
            Context ctx = getReactApplicationContext();
            // The limit is stored as given, with no range check. A limit of 0 or below makes
            // calcAllowed false for the whole day.
            BubbleStore.putCalcLimit(ctx, limit);
            // Zero, negative or lower-than-stored counts are ignored. For example, stored 4 and
            // pushed 2 keeps 4.
            BubbleStore.raiseCalcUsed(ctx, used);
            // This can exceed the pushed count when the bubble counted calculations the app hasn't
            // seen.
            p.resolve(BubbleStore.calcUsed(ctx));
        } catch (Throwable t) {
            p.resolve(-1);
        }
    }

    /** Count one calculation in the shared calcDay/calcUsed counters and reply
     *  with today's used count. */
    @ReactMethod public void noteCalculation(Promise p) {
        try {
            Context ctx = getReactApplicationContext();
            BubbleStore.noteCalcUsed(ctx);
            p.resolve(BubbleStore.calcUsed(ctx));
        } catch (Throwable t) {
            p.resolve(-1);
        }
    }

    /** Store the app's language for the bubble's texts. */
    @ReactMethod public void setLang(String lang, Promise p) {
        try { BubbleStore.putLang(getReactApplicationContext(), lang); p.resolve(true); }
        catch (Throwable t) { p.resolve(false); }
    }

    /** Serialized pending-ride queue. Each entry is
     *  {id,owner,fare,km,platform,acOn,at}; nothing is deleted until the app
     *  confirms the ids it saved. */
    @ReactMethod public void pendingRides(Promise p) {
        // This is a snapshot, and rides enqueued after it stay in the queue until their ids are
        // confirmed.
        try { p.resolve(BubbleStore.queue(getReactApplicationContext()).toString()); }
        catch (Throwable t) { p.resolve("[]"); }
    }

    /** Remove exactly the acknowledged ride ids. */
    @ReactMethod public void confirmRidesSaved(ReadableArray ids, Promise p) {
        try {
            HashSet<String> set = new HashSet<>();
            for (int i = 0; i < ids.size(); i++) {
                String id = ids.getString(i);
                // Null ids are skipped and duplicates collapse. An empty set makes removeRides
                // return without writing.
                if (id != null) set.add(id);
            }
            BubbleStore.removeRides(getReactApplicationContext(), set);
            p.resolve(true);
        } catch (Throwable t) { p.resolve(false); }
    }
}
