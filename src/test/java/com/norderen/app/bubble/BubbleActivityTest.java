/*
 * Drives BubbleActivity the way a user would. The screen reads the stored language and the overlay
 * grant when it is set up. The toggle first sends the user to the system overlay settings and
 * later starts BubbleService. The running service can then be stopped from the toggle, from its
 * notification and from its panel. Phone supplies the grants, the started services and the window
 * lookups, and the @After hook destroys every service a test started.
 */
package com.norderen.app.bubble;

import static com.norderen.app.bubble.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.norderen.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Jobs 1 to 3: the bubble screen, turning the bubble on, turning it off. */
@RunWith(RobolectricTestRunner.class)
public class BubbleActivityTest {

    @After public void stopBubble() { Phone.stopAll(); }

    private static String text(BubbleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the status line's text colour, which tells apart the missing-grant, off and running
     * states.
     */
    private static int color(BubbleActivity a) {
        return ((TextView) a.findViewById(R.id.pp_status)).getCurrentTextColor();
    }

    @Test public void screenShowsTheSyncedLanguageAndTheStatusColours() {
        // The language is stored before the activity is built because the screen reads it during
        // setup; urdu also turns the content view right-to-left.
        BubbleStore.putLang(app(), "urdu");
        BubbleActivity a = Robolectric.buildActivity(BubbleActivity.class).setup().get();
        assertEquals("فلوٹنگ بَبل", text(a, R.id.pp_title));
        // These lines are compared with BubbleStrings itself rather than with literals, so
        // changing the wording does not break the test.
        assertEquals(BubbleStrings.t("urdu", "bubble_blurb"), text(a, R.id.pp_blurb));
        assertEquals(BubbleStrings.t("urdu", "steps"), text(a, R.id.pp_steps));
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.findViewById(android.R.id.content).getLayoutDirection());
        // No overlay grant: amber.
        assertEquals(0xFFFBBF24, color(a));

        // A second screen, built after switching to English and granting the overlay, is laid out
        // left-to-right and shows the off state with its own colour and toggle text.
        BubbleStore.putLang(app(), "en");
        Phone.grantOverlay(true);
        ActivityController<BubbleActivity> c = Robolectric.buildActivity(BubbleActivity.class).setup();
        assertEquals(View.LAYOUT_DIRECTION_LTR, c.get().findViewById(android.R.id.content).getLayoutDirection());
        assertEquals("○ Bubble is off", text(c.get(), R.id.pp_status));
        assertEquals(0xFF9CA3AF, color(c.get()));
        assertEquals("Turn bubble ON", text(c.get(), R.id.pp_toggle));
    }

    @Test public void toggleAsksForTheGrantsThenStartsTheBubble() {
        // Notification permission is denied first so that the screen really has to ask for it
        // later.
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<BubbleActivity> c = Robolectric.buildActivity(BubbleActivity.class).setup();
        BubbleActivity a = c.get();
        // Without the overlay grant, the click only opens the overlay settings for this package
        // and starts no service.
        a.findViewById(R.id.pp_toggle).performClick();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.norderen.app", settings.getDataString());
        assertNull(shadowOf(app()).getNextStartedService());

        // The user grants the overlay and comes back: the start resumes and asks for notifications once.
        Phone.grantOverlay(true);
        // Pausing and resuming stands for coming back from settings. On resume, with the grant now
        // held, the pending start continues and first asks for POST_NOTIFICATIONS.
        c.pause().resume();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Even a denied notification grant lets the start go ahead, as the service found below
        // shows.
        a.onRequestPermissionsResult(7, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});

        // Phone.startedService runs onCreate and onStartCommand on the intent the screen sent.
        // That posts the foreground notification with its Stop action and adds the bubble window.
        ServiceController<BubbleService> svc = Phone.startedService();
        assertTrue(BubbleService.isRunning());
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("Stop", n.actions[0].title.toString());
        assertNotNull(Phone.bubble());

        // The running state is only checked after 400 ms of main-looper time, so the screen's
        // update is posted rather than made at once.
        Phone.idle(400);
        assertEquals("● Bubble is running", text(a, R.id.pp_status));
        assertEquals(0xFF34D399, color(a));
        assertEquals("Turn bubble OFF", text(a, R.id.pp_toggle));
    }

    @Test public void bubbleStopsFromTheToggleTheNotificationAndThePanel() {
        // Phone.turnOn holds every grant, so the service is already running when this screen is
        // built, and its toggle now stops the service.
        ServiceController<BubbleService> svc = Phone.turnOn();
        BubbleActivity a = Robolectric.buildActivity(BubbleActivity.class).setup().get();
        // The stop request is only recorded as a stopped service; the service object stays alive
        // for the next step.
        a.findViewById(R.id.pp_toggle).performClick();
        assertEquals(BubbleService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // The notification's Stop action reaches the service as ACTION_STOP.
        PendingIntent stop = shadowOf(svc.get()).getLastForegroundNotification().actions[0].actionIntent;
        // The intent saved in the notification's PendingIntent is replayed into the same service
        // as a second start command with startId 2.
        Intent stopIntent = shadowOf(stop).getSavedIntent();
        assertEquals(BubbleService.ACTION_STOP, stopIntent.getAction());
        assertFalse(shadowOf(svc.get()).isStoppedBySelf());
        svc.withIntent(stopIntent).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        // isRunning is checked only after destroy, because stopSelf is merely recorded and
        // onDestroy runs when the controller destroys the service.
        svc.destroy();
        assertFalse(BubbleService.isRunning());

        ServiceController<BubbleService> again = Phone.turnOn();
        // Tapping the bubble opens its panel, and the panel's pp_stop button makes the service
        // stop itself.
        Phone.tap(Phone.bubble());
        Phone.click(R.id.pp_stop);
        assertTrue(shadowOf(again.get()).isStoppedBySelf());

        // After destroy, no TextView window remains, so the bubble window goes away with the
        // service.
        again.destroy();
        assertNull(Phone.bubble());
    }
}
