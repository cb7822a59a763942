/*
 * Prints what a user would see and what each bridge call resolves with, instead of asserting
 * anything. It shows the screen's title, status and toggle texts. It then finds the module by NAME
 * among those BubblePackage returns and calls the bridge in the order the app would: language,
 * grant check, vehicle, allowance, one calculation, then the ride queue.
 */
package com.norderen.app.bubble;

import android.app.Application;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import com.norderen.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the hosts' part on Robolectric's stand-in phone. As the launcher does, it opens
 * BubbleActivity; as React Native does, it loads BubblePackage's module and calls the bridge the
 * way the JavaScript app does. Run with {@code mvn -B test -Dtest=BubbleExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleExample {

    @Test public void run() {
        BubbleActivity activity = Robolectric.buildActivity(BubbleActivity.class).setup().get();
        System.out.println("title:  " + text(activity, R.id.pp_title));
        System.out.println("status: " + text(activity, R.id.pp_status));
        System.out.println("toggle: " + text(activity, R.id.pp_toggle));

        Application app = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // If no module matches NAME, bubble stays null, and the first call below throws and fails
        // the run.
        BubbleModule bubble = null;
        for (NativeModule m : new BubblePackage().createNativeModules(context)) {
            if (BubbleModule.NAME.equals(m.getName())) bubble = (BubbleModule) m;
        }
        System.out.println("module: " + bubble.getName());
        // Each call gets its own print promise labelled with the call, so every output line names
        // the call that produced it.
        bubble.setLang("roman_urdu", print("setLang(roman_urdu)"));
        bubble.isOverlayGranted(print("isOverlayGranted"));
        bubble.setVehicleSnapshot("{\"kmplAcOn\":12,\"fuelPrice\":270}", print("setVehicleSnapshot"));
        // Limit 5 with 2 used by the app. As BubbleModuleTest shows, the bridge resolves with the
        // bubble's own count, which never falls, and noteCalculation resolves with that count plus
        // one.
        bubble.syncCalcAllowance(5, 2, print("syncCalcAllowance(5, 2)"));
        bubble.noteCalculation(print("noteCalculation"));
        bubble.pendingRides(print("pendingRides"));
    }

    private static String text(BubbleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Resolve prints the first argument after the call's label; reject prints only that the call
     * was rejected and drops the reason.
     */
    private static Promise print(String call) {
        return new PromiseImpl(
                args -> System.out.println(call + " -> " + args[0]),
                args -> System.out.println(call + " rejected"));
    }
}
