package com.norderen.app.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import com.norderen.app.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Test helper: does the phone's and the user's part around the project's own classes. */
final class Phone {

    private Phone() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** The bridge module as React Native gets it, from BubblePackage. */
    static BubbleModule bridge() {
        return (BubbleModule) new BubblePackage()
                .createNativeModules(new ReactApplicationContext(app())).get(0);
    }

    /** A Promise that keeps what it resolves in {@code out[0]}. */
    static Promise into(Object[] out) {
        return new PromiseImpl(args -> out[0] = args[0], args -> out[0] = "rejected");
    }

    static void grantOverlay(boolean on) { ShadowSettings.setCanDrawOverlays(on); }

    /** Builds and starts the service the app last asked for, as the system does. */
    static ServiceController<BubbleService> startedService() {
        Intent started = shadowOf(app()).getNextStartedService();
        ServiceController<BubbleService> c = Robolectric.buildService(BubbleService.class, started);
        RUNNING.add(c);
        return c.create().startCommand(0, 1);
    }

    private static final List<ServiceController<BubbleService>> RUNNING = new ArrayList<>();

    /** Ends every service a test started: BubbleService.isRunning() outlives a test. */
    static void stopAll() {
        for (ServiceController<BubbleService> c : RUNNING) c.destroy();
        RUNNING.clear();
    }

    /** The user turns the bubble on from the bubble screen with every grant held. */
    static ServiceController<BubbleService> turnOn() {
        grantOverlay(true);
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<BubbleActivity> screen = Robolectric.buildActivity(BubbleActivity.class).setup();
        screen.get().findViewById(R.id.pp_toggle).performClick();
        return startedService();
    }

    static List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /** The bubble: the window whose view is the bubble_widget, a lone TextView. */
    static View bubble() {
        for (View v : windows()) if (v instanceof TextView) return v;
        return null;
    }

    static View find(int id) {
        for (View w : windows()) {
            View v = w.findViewById(id);
            if (v != null) return v;
        }
        return null;
    }

    static String text(int id) { return ((TextView) find(id)).getText().toString(); }

    static void click(int id) { find(id).performClick(); }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }

    /** Presses the panel's keypad keys, one a character ('<' is DEL). */
    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            int id = c == '.' ? R.id.pp_kdot : c == '<' ? R.id.pp_kdel : KEYS[c - '0'];
            click(id);
        }
    }

    private static final int[] KEYS = { R.id.pp_k0, R.id.pp_k1, R.id.pp_k2, R.id.pp_k3, R.id.pp_k4,
            R.id.pp_k5, R.id.pp_k6, R.id.pp_k7, R.id.pp_k8, R.id.pp_k9 };

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
}
