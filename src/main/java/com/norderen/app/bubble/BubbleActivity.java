package com.norderen.app.bubble;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.app.R;

/**
 * Turns the floating bubble (BubbleService) on or off, first sending the user
 * to the "Display over other apps" grant when it is missing.
 */
public class BubbleActivity extends Activity {
    private Button toggleBtn;
    private TextView statusView;
    /** True once we've sent the user to grant overlay — resume will retry
     *  starting the bubble automatically when they come back. */
    private boolean startWhenPermitted;
    /**
     * Set while a start is in flight and cleared by the 400 ms check in startBubble. A second tap,
     * or an onResume that arrives in between, therefore can't start the service twice.
     */
    private boolean starting;
    /** Asked POST_NOTIFICATIONS at most once, so a denial can't loop the sheet. */
    private boolean notifAsked;
    private static final int REQ_NOTIFICATIONS = 7;
    private static final int REQ_RECORD_AUDIO = 8;

    /** Launched with this extra, the activity only makes sure RECORD_AUDIO is
     *  granted and then finishes. */
    public static final String EXTRA_REQUEST_MIC = "pp_request_mic";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_bubble);

        toggleBtn = findViewById(R.id.pp_toggle);
        statusView = findViewById(R.id.pp_status);

        // Localise the static rows.
        TextView titleTv = findViewById(R.id.pp_title);
        TextView blurbTv = findViewById(R.id.pp_blurb);
        TextView stepsTv = findViewById(R.id.pp_steps);
        if (titleTv != null) titleTv.setText(s("bubble_title"));
        if (blurbTv != null) blurbTv.setText(s("bubble_blurb"));
        if (stepsTv != null) stepsTv.setText(s("steps"));
        // RTL languages need the mirrored layout.
        View root = findViewById(android.R.id.content);
        if (root != null) root.setLayoutDirection(BubbleStrings.isRtl(BubbleStore.lang(this))
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        // In mic-request mode the method returns before the toggle listener is set, so refresh
        // never runs and the toggle stays unwired.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_REQUEST_MIC, false)) {
            // Voice-entry launch: ensure mic permission, then get out of the way.
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Allow the microphone so you can speak the fare instead of typing it", Toast.LENGTH_LONG).show();
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQ_RECORD_AUDIO);
            } else {
                // If the mic is already granted, finish at once.
                // BubbleService.onMicPermissionResult is only called from the permission result,
                // not from here.
                finish();
            }
            return;
        }

        toggleBtn.setOnClickListener(v -> {
            if (BubbleService.isRunning()) {
                stopService(new Intent(this, BubbleService.class));
                // Clear the pending start so the next onResume only refreshes and doesn't turn the
                // bubble back on.
                startWhenPermitted = false;
                refresh();
                return;
            }
            // Set this before leaving for settings, so onResume finishes the start when the user
            // returns with the grant.
            startWhenPermitted = true;
            if (!canOverlay()) {
                requestOverlay();
            } else {
                beginStart();
            }
        });
    }

    private boolean canOverlay() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Open the "Display over other apps" grant: this app's own overlay page
     * first, then the global overlay page. If neither opens, the user gets the
     * settings path as a toast.
     */
    private void requestOverlay() {
        Toast.makeText(this, "Allow \"Display over other apps\" for Profit Wheels, then come back", Toast.LENGTH_LONG).show();
        Intent per = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        if (launch(per)) return;
        if (launch(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))) return;
        // Neither settings screen opened, so no start stays pending. After granting by hand the
        // user has to tap again.
        startWhenPermitted = false;
        Toast.makeText(this, "Open Settings › Apps › Profit Wheels › Display over other apps", Toast.LENGTH_LONG).show();
    }

    /** True if the intent launched; false if no activity or a
     *  SecurityException killed it — never lets the caller see the throw. */
    private boolean launch(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /** On API 33+ asks POST_NOTIFICATIONS once, then starts the bubble. */
    private void beginStart() {
        if (starting || BubbleService.isRunning()) return;
        // Ask POST_NOTIFICATIONS at most once. After a denial the next call falls through and
        // starts the bubble without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifAsked
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            notifAsked = true;
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFICATIONS);
            return;
        }
        startBubble();
    }

    private void startBubble() {
        starting = true;
        // Cleared so later resumes only refresh instead of calling beginStart again.
        startWhenPermitted = false;
        Intent svc = new Intent(this, BubbleService.class);
        // On API 26+ a service launched this way must call startForeground shortly after, or the
        // system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc);
        else startService(svc);
        Toast.makeText(this, s("bubble_on_toast"), Toast.LENGTH_LONG).show();
        // Re-check after 400 ms and warn if the service isn't running.
        toggleBtn.postDelayed(() -> {
            starting = false;
            refresh();
            if (!BubbleService.isRunning()) {
                Toast.makeText(this,
                        "Couldn't start the bubble \u2014 check \"Display over other apps\"",
                        Toast.LENGTH_LONG).show();
            }
        }, 400);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        // Continue whether the notification request was granted or denied, but only if a start is
        // still pending and overlay is held. onResume may also call beginStart after the dialog
        // closes, and the starting/isRunning guard absorbs that.
        if (req == REQ_NOTIFICATIONS && startWhenPermitted && canOverlay()) beginStart();
        if (req == REQ_RECORD_AUDIO) {
            // An empty results array means the request was interrupted, and it counts as denied.
            boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            if (!granted) Toast.makeText(this, "No mic — you can still type the fare on the bubble", Toast.LENGTH_LONG).show();
            BubbleService.onMicPermissionResult(this, granted);
            finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // User just came back from the overlay-permission screen — resume start.
        if (startWhenPermitted && canOverlay() && !BubbleService.isRunning()) {
            beginStart();
        } else {
            refresh();
        }
    }

    private String s(String key) {
        return BubbleStrings.t(BubbleStore.lang(this), key);
    }

    private void refresh() {
        boolean running = BubbleService.isRunning();
        boolean canDraw = canOverlay();
        toggleBtn.setText(s(running ? "turn_off" : "turn_on"));
        // Green means running, amber means off with the overlay grant missing, grey means off with
        // the grant held.
        if (running) {
            statusView.setText(s("state_running"));
            statusView.setTextColor(0xFF34D399);
        } else if (!canDraw) {
            statusView.setText(s("state_off") + " — \"Display over other apps\"");
            statusView.setTextColor(0xFFFBBF24);
        } else {
            statusView.setText(s("state_off"));
            statusView.setTextColor(0xFF9CA3AF);
        }
    }
}
