/*
 * Runs as a foreground service that keeps a draggable overlay bubble on screen and, when the
 * bubble is tapped, shows a ride-profit calculator panel over other apps. Keypad taps and voice
 * results both write into the same fare and distance buffers. Every change then goes through
 * recalc, which asks ProfitCalc for a result and applies the BubbleStore quota before showing the
 * verdict, net amount and cost breakdown. Panel views are inflated again on each open and held in
 * fields until removePanel drops them. The calculator values persist across opens. Static flags
 * carry a mic-permission result from BubbleActivity back to this instance.
 */
package com.norderen.app.bubble;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norderen.app.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The floating bubble: a small draggable badge, and a calculator panel opened when you tap it over
 * any app. The panel also offers voice input ("1500 rupay, 12 km").
 */
public class BubbleService extends Service {

  /**
   * Action for the notification's Stop button; onStartCommand stops the service when an intent
   * carries it.
   */
  static final String ACTION_STOP = "com.norderen.app.bubble.STOP";

  /**
   * The channel id and notification id are passed to startForeground together, so the ongoing
   * notification keeps one identity.
   */
  private static final String CHANNEL_ID = "pp_bubble";
  private static final int NOTIF_ID = 71;

  /** True while the service instance is alive. */
  private static volatile boolean sRunning = false;
  /**
   * sRunning is set only at the end of onCreate, once the foreground start and the bubble attach
   * have both succeeded, and it is cleared in onDestroy. A service that stopped itself during
   * setup therefore reports false.
   */
  public static boolean isRunning() { return sRunning; }

  /**
   * wm is fetched first in onCreate. bubbleView and panelView are non-null only while attached,
   * and togglePanel uses panelView's nullness to decide between opening and closing the panel.
   */
  private WindowManager wm;
  private View bubbleView;
  private WindowManager.LayoutParams bubbleParams;
  private View panelView;

  // ----- calculator state ------------------------------------------------
  private final StringBuilder fareStr = new StringBuilder();
  /**
   * The raw text typed for fare and distance. showPanel does not clear these, so values, platform
   * and AC choice survive closing and reopening the panel while the service lives. parse turns
   * them into numbers on demand.
   */
  private final StringBuilder kmStr = new StringBuilder();
  /**
   * Chooses which buffer the keypad edits, and which field gets the active background.
   */
  private boolean fareActive = true;
  /**
   * Index into ProfitCalc.PLATFORM_NAMES and chipViews; styleChips highlights the chip at this
   * index.
   */
  private int platformIdx = 0;
  private boolean acOn = true;

  // Parsed vehicle defaults, loaded lazily once per panel-open.
  private boolean vehicleLoaded;
  /**
   * The vehicle() cache. showPanel resets both fields, so stored vehicle settings are read again
   * once per panel open instead of on every keystroke.
   */
  private ProfitCalc.Vehicle cachedVehicle;

  // Quota: count a calc only on the first valid compute of a panel-open.
  private boolean countedThisSession = false;
  /**
   * countedThisSession makes sure only one calc per open is charged to the quota. limitReached is
   * what blocks saveRide once the quota gate refuses a result.
   */
  private boolean limitReached = false;

  private TextView fareView, kmView, acView, verdictView, netView, perKmView, breakdownView;
  /**
   * One slot per platform, filled by buildChips when the panel opens.
   */
  private final TextView[] chipViews = new TextView[ProfitCalc.PLATFORM_NAMES.length];

  // ----- voice -----------------------------------------------------------
  private VoiceInput voice;
  /**
   * These views belong to the current panel and are set to null by removePanel. Each helper that
   * touches them checks for null first.
   */
  private TextView micView, heardView, confirmText, confirmYes, confirmEdit;
  /**
   * A low-confidence parse waiting for Yes or Edit. It is cleared on panel close, on a new listen,
   * and once it has been used.
   */
  private VoiceParser.Parsed pendingParse;

  /** Set when the bubble opens the mic-permission dialog in order to route the result back here. */
  private static volatile boolean sMicPermissionPending = false;
  /**
   * Static because BubbleActivity reports the permission result through a static method; volatile
   * so the values written here are visible to whichever thread delivers that result.
   */
  private static volatile BubbleService sInstance = null;

  /**
   * Compared with >=: a parse with confidence 0.7 is applied at once, while 0.69 goes to the
   * confirmation row.
   */
  private static final double CONFIDENCE_ACT = 0.7;
  /**
   * Reloaded from BubbleStore on each showPanel; string() looks up every label with it, and it
   * also sets the panel's layout direction.
   */
  private String lang = "en";

  // ----- lifecycle --------------------------------------------------------

  @Override
  public void onCreate() {
    // Foreground start comes before the overlay. If either step fails the service stops itself and
    // sRunning stays false.
    super.onCreate();
    wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    if (!startAsForeground()) { stopSelf(); return; }
    if (!canDrawOverlay() || !addBubble()) {
      Toast.makeText(this, "Allow \"Display over other apps\" to use the bubble", Toast.LENGTH_LONG).show();
      stopSelf();
      return;
    }
    sRunning = true;
  }

  private boolean canDrawOverlay() { return Settings.canDrawOverlays(this); }

  /**
   * START_STICKY lets the system restart the service with a null intent, which the null check
   * accepts. The stop action returns START_NOT_STICKY so the service is not recreated.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_STOP.equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  /**
   * removePanel runs before voice.release so an active recognizer is stopped first. Removing the
   * bubble is wrapped because the window may already be gone.
   */
  @Override
  public void onDestroy() {
    sRunning = false;
    sInstance = null;
    removePanel();
    if (voice != null) { voice.release(); voice = null; }
    if (bubbleView != null) {
      try { wm.removeView(bubbleView); } catch (RuntimeException ignored) {}
      bubbleView = null;
    }
    super.onDestroy();
  }

  // ----- foreground service ----------------------------------------------

  private boolean startAsForeground() {
    // Channels exist only from API 26; low importance keeps the ongoing notification quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Floating bubble", NotificationManager.IMPORTANCE_LOW);
      ch.setDescription("Keeps the profit bubble visible over other apps");
      NotificationManager nm = getSystemService(NotificationManager.class);
      if (nm != null) nm.createNotificationChannel(ch);
    }
    // Distinct request codes 1 and 2 keep the open-app and stop PendingIntents from replacing each
    // other. FLAG_UPDATE_CURRENT refreshes their extras on each start.
    PendingIntent openApp = PendingIntent.getActivity(this, 1,
        new Intent(this, BubbleActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent stop = PendingIntent.getService(this, 2,
        new Intent(this, BubbleService.class).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The channel constructor is required on API 26 and up; older versions use the plain builder.
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
    Notification notification = b
        .setSmallIcon(R.drawable.ic_notification_icon)
        .setContentTitle("Profit Wheels bubble is on")
        .setContentText("Tap the bubble over any app to check a ride")
        .setContentIntent(openApp)
        .addAction(new Notification.Action.Builder(null, "Stop", stop).build())
        .setOngoing(true)
        .build();
    try {
      // From API 34 the foreground service type must be passed explicitly; older versions use the
      // two-argument call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(NOTIF_ID, notification,
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else {
        startForeground(NOTIF_ID, notification);
      }
      // A refused start returns false, and onCreate then calls stopSelf.
      return true;
    } catch (RuntimeException e) {
      // The OS refused the foreground start.
      return false;
    }
  }

  /**
   * Overlay windows must use TYPE_APPLICATION_OVERLAY from API 26; TYPE_PHONE is kept for older
   * versions.
   */
  private int overlayType() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
  }

  // ----- floating bubble --------------------------------------------------

  private boolean addBubble() {
    // Inflated with a null parent because the view becomes the root of its own overlay window.
    LayoutInflater inflater = LayoutInflater.from(this);
    bubbleView = inflater.inflate(R.layout.bubble_widget, null);

    // FLAG_NOT_FOCUSABLE lets the app underneath keep key input while the bubble still gets
    // touches.
    bubbleParams = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    bubbleParams.gravity = Gravity.TOP | Gravity.START;
    int screenW = getResources().getDisplayMetrics().widthPixels;
    // The bubble starts 64dp from the right edge and 160dp from the top; on a 1080px-wide screen
    // at density 3 that gives x = 1080 - 192 = 888.
    bubbleParams.x = screenW - dp(64);
    bubbleParams.y = dp(160);

    // The touch listener tells a tap from a drag. The window position is updated live during a
    // move, and the result is judged on release.
    bubbleView.setOnTouchListener(new View.OnTouchListener() {
      private int startX, startY;
      private float downRawX, downRawY;
      private boolean dragged;
      @Override
      public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Saves the window and finger origin so each move is measured from the touch-down
            // point, not accumulated step by step.
            startX = bubbleParams.x; startY = bubbleParams.y;
            downRawX = e.getRawX(); downRawY = e.getRawY();
            dragged = false;
            return true;
          case MotionEvent.ACTION_MOVE: {
            int dx = (int) (e.getRawX() - downRawX);
            int dy = (int) (e.getRawY() - downRawY);
            // Movement beyond 4dp on either axis counts as a drag, about 11px at density 2.75.
            // Smaller wobbles still move the bubble but end as a tap.
            if (Math.abs(dx) > dp(4) || Math.abs(dy) > dp(4)) dragged = true;
            // The clamp keeps the whole bubble on screen, using the view's current size for the
            // right and bottom limits.
            bubbleParams.x = clamp(startX + dx, 0, getResources().getDisplayMetrics().widthPixels - v.getWidth());
            bubbleParams.y = clamp(startY + dy, 0, getResources().getDisplayMetrics().heightPixels - v.getHeight());
            try { wm.updateViewLayout(bubbleView, bubbleParams); } catch (RuntimeException ignored) {}
            return true;
          }
          case MotionEvent.ACTION_UP:
            // Only a release without dragging opens or closes the panel; a drag ends by snapping
            // to a side.
            if (dragged) snapToEdge(); else togglePanel();
            return true;
          case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture never toggles the panel, but a drag that had started is still
            // snapped.
            if (dragged) snapToEdge();
            return true;
          default:
            return false;
        }
      }
    });

    // If the overlay cannot be added, bubbleView is nulled so onDestroy does not try to remove it.
    try { wm.addView(bubbleView, bubbleParams); return true; }
    catch (RuntimeException e) { bubbleView = null; return false; }
  }

  /**
   * Snaps to the nearer side using an assumed 28dp half-width. Example at width 1080 and density
   * 3: x = 400 gives a center of 484, which is under 540, so x becomes 8dp = 24px.
   */
  private void snapToEdge() {
    int screenW = getResources().getDisplayMetrics().widthPixels;
    int center = bubbleParams.x + dp(28);
    bubbleParams.x = center > screenW / 2 ? screenW - dp(64) : dp(8);
    try { wm.updateViewLayout(bubbleView, bubbleParams); } catch (RuntimeException ignored) {}
  }

  private void togglePanel() {
    // The panel is open exactly when panelView is non-null.
    if (panelView != null) removePanel(); else showPanel();
  }

  /**
   * Can be called when no panel is shown, as onDestroy does; each step checks first. Clearing
   * pendingParse keeps an old low-confidence result from being applied in a later open.
   */
  private void removePanel() {
    // Before the panel view is dropped: stop the recognizer.
    if (voice != null && voice.isListening()) {
      voice.stopListening();
    }
    pendingParse = null;
    if (panelView != null) {
      try { wm.removeView(panelView); } catch (RuntimeException ignored) {}
      panelView = null;
    }
    // The panel's mic button + heard/confirm views are now orphaned until the next open rebinds them
    // in wireVoice(); null them so nothing references a destroyed hierarchy in the meantime.
    micView = null;
    heardView = null;
    confirmText = null;
    confirmYes = null;
    confirmEdit = null;
  }

  // ----- calculator panel -------------------------------------------------

  private void showPanel() {
    // Per-open state: the vehicle cache, language and quota flags start fresh each time the panel
    // opens.
    vehicleLoaded = false;
    cachedVehicle = null;
    lang = BubbleStore.lang(this);
    countedThisSession = false;
    limitReached = false;

    LayoutInflater inflater = LayoutInflater.from(this);
    // A new hierarchy is inflated on every open, so all listeners and view fields below are bound
    // again.
    panelView = inflater.inflate(R.layout.bubble_panel, null);
    // Right-to-left layout for right-to-left languages.
    panelView.setLayoutDirection(BubbleStrings.isRtl(lang) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

    // Centered and not focusable; input comes from the panel's own keypad, so no soft keyboard is
    // needed.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.CENTER;

    fareView = panelView.findViewById(R.id.pp_fare);
    kmView = panelView.findViewById(R.id.pp_km);
    acView = panelView.findViewById(R.id.pp_ac);
    verdictView = panelView.findViewById(R.id.pp_verdict);
    netView = panelView.findViewById(R.id.pp_net);
    perKmView = panelView.findViewById(R.id.pp_perkm);
    breakdownView = panelView.findViewById(R.id.pp_breakdown);

    // Close removes only the panel; the bubble stays.
    panelView.findViewById(R.id.pp_close).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { removePanel(); }
    });
    panelView.findViewById(R.id.pp_open_app).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The launch intent can be null, in which case only the panel closes. NEW_TASK is needed
        // to start an activity from a service context.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) { launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(launch); }
        removePanel();
      }
    });
    // Stop ends the whole service; onDestroy then removes both the panel and the bubble.
    panelView.findViewById(R.id.pp_stop).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { stopSelf(); }
    });
    panelView.findViewById(R.id.pp_save).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { saveRide(); }
    });
    ((TextView) panelView.findViewById(R.id.pp_save)).setText(string("save_ride"));
    ((TextView) panelView.findViewById(R.id.pp_open_app)).setText(string("open_app"));
    ((TextView) panelView.findViewById(R.id.pp_stop)).setText(string("stop_bubble"));

    // Tapping a field makes it the keypad target without changing its text.
    fareView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { fareActive = true; refreshFields(); }
    });
    kmView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { fareActive = false; refreshFields(); }
    });
    // Toggling AC changes the fuel figures, so the result is recalculated at once.
    acView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { acOn = !acOn; refreshAc(); recalc(); }
    });

    // The chips, keypad and voice are wired, then the current values are shown and recalc runs.
    // All of this happens before the panel is attached, so values kept from an earlier open are
    // evaluated, and charged to the quota, as soon as the panel opens.
    buildChips();
    wireKeypad();
    wireVoice();
    refreshFields();
    refreshAc();
    recalc();

    // If attaching fails, panelView is reset so the next bubble tap tries a fresh open.
    try { wm.addView(panelView, lp); } catch (RuntimeException e) { panelView = null; }
  }

  // ----- voice ------------------------------------------------------------

  /** Binds the panel's mic and confirm views. {@code panelView} was just inflated by the caller. */
  private void wireVoice() {
    // These lookups run before the early returns, so showHeard and showConfirm work whenever the
    // layout has the views, even with voice off.
    micView = panelView.findViewById(R.id.pp_mic);
    heardView = panelView.findViewById(R.id.pp_heard);
    confirmText = panelView.findViewById(R.id.pp_confirm_text);
    confirmYes = panelView.findViewById(R.id.pp_confirm_yes);
    confirmEdit = panelView.findViewById(R.id.pp_confirm_edit);
    if (micView == null) return;

    if (confirmYes != null) confirmYes.setText(string("yes"));
    if (confirmEdit != null) confirmEdit.setText(string("edit"));

    // Respect the voice setting.
    if (!VoiceSettings.isEnabled(this)) { micView.setVisibility(View.GONE); return; }

    // One VoiceInput is reused across panel opens and released only in onDestroy. warmUp runs on
    // each open that passes the checks.
    if (voice == null) voice = new VoiceInput(this);
    if (!voice.isAvailable()) { micView.setVisibility(View.GONE); return; }
    voice.setLocale(VoiceSettings.getLocaleTag(this));
    voice.warmUp();

    micView.setVisibility(View.VISIBLE);
    micView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { onMicTap(); }
    });
    // Yes applies the parse and speaks the verdict. Edit only copies the values into the fields so
    // they can be corrected on the keypad.
    confirmYes.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { acceptPendingParse(); }
    });
    confirmEdit.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { applyParse(pendingParse); hideConfirm(); pendingParse = null; }
    });
  }

  /**
   * A tap while listening stops the recognizer. Otherwise it either starts listening or, without
   * RECORD_AUDIO, hands the permission request to BubbleActivity.
   */
  private void onMicTap() {
    if (voice == null) return;
    if (voice.isListening()) { voice.stopListening(); return; }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // Ask for the runtime mic permission via the Activity, then come back here.
      requestMicPermission();
      return;
    }
    beginListening();
  }

  /**
   * The flag and instance are set before launching, so the result can find this service. If
   * launching fails the flag is cleared again.
   */
  private void requestMicPermission() {
    sMicPermissionPending = true;
    sInstance = this;
    try {
      Intent i = new Intent(this, BubbleActivity.class);
      i.putExtra(BubbleActivity.EXTRA_REQUEST_MIC, true);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    } catch (Exception e) {
      sMicPermissionPending = false;
      showHeard("Couldn't open the mic permission screen");
    }
  }

  /** Result of the mic permission dialog flowing back from {@link BubbleActivity}. */
  static void onMicPermissionResult(Context ctx, boolean granted) {
    // Results that this service did not ask for are ignored. Clearing the flag first means a
    // repeated result is dropped.
    if (!sMicPermissionPending) return;
    sMicPermissionPending = false;
    BubbleService s = sInstance;
    // If the panel was closed while the dialog was up, a grant does not start listening.
    if (s == null || s.panelView == null) return;
    if (granted) s.beginListening();
    else s.showHeard("Mic is off — type the fare instead");
  }

  /**
   * Clears any earlier confirmation so only the new recognition can be confirmed.
   */
  private void beginListening() {
    hideConfirm();
    pendingParse = null;
    showHeard("Listening… say the fare and the distance");

    voice.startListening(new VoiceInput.Callback() {
      @Override public void onPartial(String text) {
        if (text != null && !text.isEmpty()) showHeard("“" + text + "”");
      }
      @Override public void onResults(ArrayList<String> hyps) {
        // parseBest chooses among the recognizer's hypotheses; handleParse decides whether to
        // apply, ask, or report a miss.
        handleParse(VoiceParser.parseBest(hyps));
      }
      @Override public void onError(String message) {
        showHeard(message);
        // On error the mic is reset to its idle look along with the message.
        styleMic(false);
      }
      @Override public void onListeningChanged(boolean listening) { styleMic(listening); }
    });
  }

  private void handleParse(VoiceParser.Parsed p) {
    // A null parse or one missing fare or km is logged as a miss with an empty source when there
    // is no parse, and the user sees an example phrase.
    if (p == null || !p.hasFareAndKm()) {
      showHeard("Didn't get a fare and a distance — try “1500 rupay, 12 km”");
      VoiceLog.recordMiss(this, p != null ? p.source : "", p);
      return;
    }
    // Confident results fill the fields and speak the verdict at once. Lower ones are also logged
    // as misses and wait in pendingParse.
    if (p.confidence >= CONFIDENCE_ACT) {
      applyParse(p);
      hideConfirm();
      showHeard("");
      speakVerdict();
    } else {
      VoiceLog.recordMiss(this, p.source, p);
      pendingParse = p;
      showConfirm(p);
    }
  }

  /** Apply a parsed fare and distance to the fields and recalc. */
  private void applyParse(VoiceParser.Parsed p) {
    // A null parse is ignored, so Edit with nothing pending does nothing.
    if (p == null) return;
    fareStr.setLength(0);
    // Locale.US keeps a dot as the decimal mark, which parse needs. The fare is rounded to a whole
    // number, so 1499.6 becomes "1500".
    fareStr.append(String.format(Locale.US, "%.0f", p.fare));
    kmStr.setLength(0);
    // Whole distances are written without decimals, 12.0 as "12"; others keep one decimal, 12.34
    // as "12.3".
    if (p.km == Math.rint(p.km)) {
      kmStr.append(String.format(Locale.US, "%.0f", p.km));
    } else {
      kmStr.append(String.format(Locale.US, "%.1f", p.km));
    }
    // An out-of-range platform index, such as a negative one for no platform heard, leaves the
    // current chip selected.
    if (p.platformIdx >= 0 && p.platformIdx < ProfitCalc.PLATFORM_NAMES.length) {
      platformIdx = p.platformIdx;
      styleChips();
    }
    // AC is changed only when the speech mentioned it.
    if (p.acMentioned) {
      acOn = p.acOn;
      refreshAc();
    }
    // Focus returns to the fare field so keypad corrections start there.
    fareActive = true;
    refreshFields();
    recalc();
  }

  private void acceptPendingParse() {
    if (pendingParse == null) return;
    applyParse(pendingParse);
    pendingParse = null;
    hideConfirm();
    showHeard("");
    speakVerdict();
  }

  private void speakVerdict() {
    if (voice == null) return;
    // Computes its own result from the current buffers rather than reading the panel, and stays
    // silent when ProfitCalc returns null.
    ProfitCalc.Result r = ProfitCalc.calc(parse(fareStr), parse(kmStr), platformIdx, acOn, vehicle());
    if (r == null) return;
    String net = String.format(Locale.US, "%.0f", r.net);
    // Users who cannot see verdicts hear only the net amount, substituted into the {amount}
    // placeholder.
    if (!BubbleStore.canSeeVerdict(this)) {
      voice.speak(string("spoken_net").replace("{amount}", net));
      return;
    }
    // Any verdict other than ACCEPT or NEGOTIATE is spoken as reject.
    String word = "ACCEPT".equals(r.verdict) ? string("accept")
        : "NEGOTIATE".equals(r.verdict) ? string("negotiate") : string("reject");
    voice.speak(string("spoken_profit").replace("{verdict}", word).replace("{amount}", net));
  }

  private void styleMic(boolean listening) {
    // Called from recognizer callbacks that can come after the panel closed, hence the null check.
    if (micView == null) return;
    micView.setText(listening ? "●" : "🎤");
    micView.setTextColor(listening ? 0xFFF87171 : 0xFFFFFFFF);
    micView.setBackgroundResource(listening ? R.drawable.pp_field_bg_active : R.drawable.pp_field_bg);
  }

  private void showHeard(String text) {
    if (heardView == null) return;
    // Null or empty text hides the line instead of leaving a blank gap.
    if (text == null || text.isEmpty()) { heardView.setVisibility(View.GONE); heardView.setText(""); }
    else { heardView.setText(text); heardView.setVisibility(View.VISIBLE); }
  }

  private void showConfirm(VoiceParser.Parsed p) {
    if (confirmText == null) return;
    showHeard("");
    // The platform prefix appears only for a non-negative index. The distance always shows one
    // decimal here, for example "Rs 1500 · 12.0 km?".
    String plat = p.platformIdx >= 0 ? ProfitCalc.PLATFORM_NAMES[p.platformIdx] + " \u00b7 " : "";
    confirmText.setText(String.format(Locale.US, "%sRs %.0f \u00b7 %.1f km?", plat, p.fare, p.km));
    panelView.findViewById(R.id.pp_confirm_row).setVisibility(View.VISIBLE);
  }

  private void hideConfirm() {
    // Can be called with no panel open; it does nothing then.
    if (panelView != null) {
      View row = panelView.findViewById(R.id.pp_confirm_row);
      if (row != null) row.setVisibility(View.GONE);
    }
  }

  private void buildChips() {
    LinearLayout row1 = panelView.findViewById(R.id.pp_chips_row1);
    LinearLayout row2 = panelView.findViewById(R.id.pp_chips_row2);
    // Clearing the rows first keeps chips from piling up if the panel is rebuilt.
    row1.removeAllViews();
    row2.removeAllViews();
    for (int i = 0; i < ProfitCalc.PLATFORM_NAMES.length; i++) {
      // Each listener captures its own copy of the loop index.
      final int idx = i;
      TextView chip = new TextView(this);
      chip.setText(ProfitCalc.PLATFORM_NAMES[i]);
      chip.setTextSize(12);
      chip.setTypeface(Typeface.DEFAULT_BOLD);
      chip.setGravity(Gravity.CENTER);
      chip.setPadding(0, dp(7), 0, dp(7));
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      lp.setMargins(dp(3), dp(3), dp(3), dp(3));
      chip.setLayoutParams(lp);
      chip.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { platformIdx = idx; styleChips(); recalc(); }
      });
      chipViews[i] = chip;
      // The first three platforms go in the top row and the rest in the second; weight 1 with zero
      // width gives the chips in a row equal widths.
      if (i < 3) row1.addView(chip); else row2.addView(chip);
    }
    styleChips();
  }

  private void styleChips() {
    for (int i = 0; i < chipViews.length; i++) {
      TextView c = chipViews[i];
      // Slots can be empty before buildChips has run.
      if (c == null) continue;
      c.setBackgroundResource(i == platformIdx ? R.drawable.pp_chip_bg_sel : R.drawable.pp_chip_bg);
      c.setTextColor(i == platformIdx ? 0xFFFFFFFF : 0xFF9CA3AF);
    }
  }

  private void wireKeypad() {
    // keyIds and keys are parallel arrays; the position of each id must match its key string.
    final int[] keyIds = {
        R.id.pp_k1, R.id.pp_k2, R.id.pp_k3, R.id.pp_k4, R.id.pp_k5, R.id.pp_k6,
        R.id.pp_k7, R.id.pp_k8, R.id.pp_k9, R.id.pp_k0, R.id.pp_kdot, R.id.pp_kdel };
    final String[] keys = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", "DEL" };
    for (int i = 0; i < keys.length; i++) {
      final String key = keys[i];
      panelView.findViewById(keyIds[i]).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { onKey(key); }
      });
    }
  }

  private void onKey(String key) {
    // Edits whichever buffer has focus. DEL on an empty buffer does nothing.
    StringBuilder sb = fareActive ? fareStr : kmStr;
    if ("DEL".equals(key)) {
      if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
    } else if (".".equals(key)) {
      // Only one dot is allowed, and a leading dot becomes "0." so the text stays parseable.
      if (sb.indexOf(".") < 0) {
        if (sb.length() == 0) sb.append("0");
        sb.append(".");
      }
    } else {
      // Digits are accepted while the buffer is shorter than 6 characters: "12345" takes a sixth
      // digit, then further digits are ignored.
      if (sb.length() < 6) sb.append(key);
    }
    refreshFields();
    recalc();
  }

  private void refreshFields() {
    // An empty buffer shows the localized placeholder in the dimmer text color.
    fareView.setText(fareStr.length() == 0 ? string("fare") : "Rs " + fareStr);
    kmView.setText(kmStr.length() == 0 ? string("km") : kmStr + " " + string("km"));
    fareView.setTextColor(fareStr.length() == 0 ? 0xFF6B7280 : 0xFFFFFFFF);
    kmView.setTextColor(kmStr.length() == 0 ? 0xFF6B7280 : 0xFFFFFFFF);
    fareView.setBackgroundResource(fareActive ? R.drawable.pp_field_bg_active : R.drawable.pp_field_bg);
    // Exactly one of the two fields has the active background, following fareActive.
    kmView.setBackgroundResource(fareActive ? R.drawable.pp_field_bg : R.drawable.pp_field_bg_active);
  }

  private void refreshAc() {
    acView.setText(string(acOn ? "ac_on" : "ac_off"));
    acView.setTextColor(acOn ? 0xFF60A5FA : 0xFF9CA3AF);
    acView.setBackgroundResource(acOn ? R.drawable.pp_field_bg_active : R.drawable.pp_field_bg);
  }

  private void recalc() {
    // Empty or unparsable input counts as 0; a null result from ProfitCalc shows the enter-fare
    // prompt and clears the figures.
    double fare = parse(fareStr);
    double km = parse(kmStr);
    ProfitCalc.Result r = ProfitCalc.calc(fare, km, platformIdx, acOn, vehicle());
    if (r == null) {
      verdictView.setText(string("enter_fare_km"));
      verdictView.setTextColor(0xFF6B7280);
      netView.setText("");
      perKmView.setText("");
      breakdownView.setText("");
      return;
    }

    // ----- quota gate -----
    boolean canCalc = countedThisSession;
    // The first valid result in an open asks BubbleStore for permission and records one use. Later
    // recalcs in the same open reuse that grant without counting again.
    if (!canCalc && BubbleStore.calcAllowed(this)) {
      BubbleStore.noteCalcUsed(this);
      countedThisSession = true;
      canCalc = true;
    }
    // Once refused, the limit message replaces the result and limitReached blocks saving until the
    // next open.
    if (!canCalc) {
      verdictView.setText(string("limit_title"));
      verdictView.setTextColor(0xFFFBBF24);
      netView.setText("");
      perKmView.setText("");
      breakdownView.setText(string("limit_body"));
      limitReached = true;
      return;
    }

    // ----- verdict only for a verdict-seeing user; net, per-km and breakdown always -----
    boolean seeVerdict = BubbleStore.canSeeVerdict(this);
    // Without verdict access the color follows the sign of net: zero or positive shares the ACCEPT
    // color and negative the REJECT color.
    int color;
    if (!seeVerdict) {
      color = r.net >= 0 ? 0xFF34D399 : 0xFFF87171;
    } else if ("ACCEPT".equals(r.verdict)) {
      color = 0xFF34D399;
    } else if ("NEGOTIATE".equals(r.verdict)) {
      color = 0xFFFBBF24;
    } else {
      color = 0xFFF87171;
    }
    if (seeVerdict) {
      String word = "ACCEPT".equals(r.verdict) ? string("accept")
          : "NEGOTIATE".equals(r.verdict) ? string("negotiate") : string("reject");
      // The peak suffix appears only when surgePct is above 0.
      verdictView.setText(word + (r.surgePct > 0 ? "  ·  " + string("peak") + r.surgePct + "%" : ""));
      verdictView.setTextColor(color);
    } else {
      // Users without verdict access get the net label plus a second line about the verdict
      // feature instead of the verdict word.
      verdictView.setText(string("net_label")
          + (r.surgePct > 0 ? "  ·  " + string("peak") + r.surgePct + "%" : "")
          + "\n" + string("verdict_pro"));
      verdictView.setTextColor(0xFF9CA3AF);
    }
    netView.setText(String.format(Locale.US, "Rs %.0f", r.net));
    netView.setTextColor(color);
    perKmView.setText(String.format(Locale.US, "Rs %.1f ", r.perKm) + string("per_km_suffix"));
    // Cut, fuel and maintenance are each shown as a rounded deduction.
    breakdownView.setText(String.format(Locale.US, "%s −%.0f · %s −%.0f · %s −%.0f",
        string("cut"), r.platformCut, string("fuel"), r.fuelCost, string("maint"), r.maintCost));
  }

  /** Queue a ride for saving and reset the panel. */
  private void saveRide() {
    // Both values must be positive before anything is queued.
    double fare = parse(fareStr);
    double km = parse(kmStr);
    if (fare <= 0 || km <= 0) {
      Toast.makeText(this, string("enter_first"), Toast.LENGTH_SHORT).show();
      return;
    }
    // Hard stop at the limit — never write into the ride queue.
    if (limitReached) {
      Toast.makeText(this, string("limit_body"), Toast.LENGTH_LONG).show();
      return;
    }
    // An out-of-range index falls back to the first platform name.
    String platformName = (platformIdx >= 0 && platformIdx < ProfitCalc.PLATFORM_NAMES.length)
        ? ProfitCalc.PLATFORM_NAMES[platformIdx] : ProfitCalc.PLATFORM_NAMES[0];
    // A failed enqueue leaves the fields untouched so the user can retry.
    boolean ok = BubbleStore.enqueueRide(this, fare, km, platformName, acOn);
    if (!ok) {
      Toast.makeText(this, string("save_failed"), Toast.LENGTH_LONG).show();
      return;
    }
    // With more than one ride waiting, the count fills {n}: 3 waiting gives the message with "3";
    // a single ride shows the plain sync message.
    int waiting = BubbleStore.queueSize(this);
    String msg = waiting > 1
        ? string("saved_waiting").replace("{n}", String.valueOf(waiting))
        : string("saved_sync");
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    // After saving, fare and distance are cleared and AC is turned off. The platform stays
    // selected for the next ride.
    fareStr.setLength(0);
    kmStr.setLength(0);
    acOn = false;
    refreshFields();
    refreshAc();
    recalc();
  }

  // ----- value + helpers ---------------------------------------------------

  private double parse(StringBuilder sb) {
    // Keypad text such as "12." or "0." parses to 12.0 and 0.0. Anything Double.parseDouble
    // rejects becomes 0, which ProfitCalc then treats as missing input.
    if (sb.length() == 0) return 0;
    try { return Double.parseDouble(sb.toString()); } catch (NumberFormatException e) { return 0; }
  }

  /**
   * All labels go through BubbleStrings with the language loaded for this open.
   */
  private String string(String key) { return BubbleStrings.t(lang, key); }

  private ProfitCalc.Vehicle vehicle() {
    // vehicleLoaded is set before reading, so a missing or failing record is cached as null and
    // not read again until the next open.
    if (vehicleLoaded) return cachedVehicle;
    vehicleLoaded = true;
    cachedVehicle = null;
    try {
      JSONObject raw = BubbleStore.vehicle(this);
      if (raw == null) return null;
      ProfitCalc.Vehicle v = new ProfitCalc.Vehicle();
      // Each setting is filled only when the key is present and not JSON null; otherwise it stays
      // null rather than becoming 0.
      v.commissionPct = raw.has("commissionPct") && !raw.isNull("commissionPct") ? raw.optDouble("commissionPct") : null;
      v.fuelPrice = raw.has("fuelPrice") && !raw.isNull("fuelPrice") ? raw.optDouble("fuelPrice") : null;
      v.maintenancePerKm = raw.has("maintenancePerKm") && !raw.isNull("maintenancePerKm") ? raw.optDouble("maintenancePerKm") : null;
      v.kmplAcOn = raw.has("kmplAcOn") && !raw.isNull("kmplAcOn") ? raw.optDouble("kmplAcOn") : null;
      v.kmplAcOff = raw.has("kmplAcOff") && !raw.isNull("kmplAcOff") ? raw.optDouble("kmplAcOff") : null;
      v.peakSurgePct = raw.has("peakSurgePct") && !raw.isNull("peakSurgePct") ? raw.optInt("peakSurgePct") : null;
      // Thresholds — null stays null, never 0.
      v.minNetProfit = raw.has("minNetProfit") && !raw.isNull("minNetProfit") ? raw.optDouble("minNetProfit") : null;
      v.minPerKm = raw.has("minPerKm") && !raw.isNull("minPerKm") ? raw.optDouble("minPerKm") : null;
      cachedVehicle = v;
      return v;
    } catch (Exception e) {
      cachedVehicle = null;
      return null;
    }
  }

  /**
   * Converts dp to pixels with rounding; dp(64) at density 2.625 is 168px.
   */
  private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

  /**
   * Returns v limited to the range, checking the lower bound first.
   */
  private int clamp(int v, int min, int max) { return v < min ? min : (v > max ? max : v); }
}
