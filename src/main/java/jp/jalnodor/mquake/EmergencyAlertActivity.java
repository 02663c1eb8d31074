/*
 * Shows a full-screen earthquake or tsunami alert that turns the screen on and appears over the
 * lock screen. onCreate registers this instance in EmergencyAlertUtil.activityRef as a weak
 * reference. It then draws the cached last alert without vibration, followed by the launch intent
 * with vibration. onNewIntent draws each later intent the same way, or finishes on the dismiss
 * action. showAlert takes every value from intent extras. Its one colour tints the background,
 * dot, badge, countdown text and card, and it restarts the countdown ticker on a main-thread
 * handler that onDestroy clears.
 */
package jp.jalnodor.mquake;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;

import unnamed.AlertClickListener;
import unnamed.AndroidCompat;
import unnamed.ActivityWindowHelper;
import unnamed.CollectionsUtil;
import unnamed.CountdownRunnable;
import unnamed.EmergencyAlertUtil;
import unnamed.Values;

/** Full-screen emergency alert that can be shown over the lock screen. */
public final class EmergencyAlertActivity extends Activity {
    public static final int NO_FLAGS = 0;
    /**
     * This handler is bound to the main looper, so posted ticks run on the UI thread, where the
     * views may be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * -1 means there is no fixed countdown. Each showAlert overwrites it from the "countdownSec"
     * extra.
     */
    public int countdownSec = -1;
    /**
     * This is the wall-clock time in epoch millis when the S-wave arrives. 0 means unknown, and
     * updateCountdown then falls back to countdownSec.
     */
    public long sArrivalMillis = 0;
    /**
     * The ticker is created once per activity and reused, so removeCallbacks can always find the
     * instance that was posted.
     */
    public final CountdownRunnable countdownTicker = new CountdownRunnable(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags cover releases before API 27. From 27 on, the activity-level calls
        // below do the same job.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (Build.VERSION.SDK_INT >= 27) {
            ActivityWindowHelper.showOverLockscreen(this);
            ActivityWindowHelper.turnScreenOn(this);
            KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            AndroidCompat.requestDismissKeyguard(keyguard, this);
        }
        setContentView(R.layout.activity_emergency_alert);
        final LinearLayout card = findViewById(R.id.alert_card);
        card.setOnClickListener(new AlertClickListener(this));
        // The static field holds only a weak reference, so it does not keep a destroyed activity
        // alive.
        EmergencyAlertUtil.activityRef = new WeakReference<>(this);
        Map<String, Object> cached = EmergencyAlertUtil.lastAlertData;
        // The cached alert is drawn silently first. The next call sets every view again from the
        // launch intent, so the cached content stays on screen only if that intent is null.
        if (cached != null) showAlert(EmergencyAlertUtil.buildAlertIntent(this, cached), false);
        showAlert(getIntent(), true);
    }

    public final TextView findTextView(int id) {
        return findViewById(id);
    }

    /**
     * A null intent is ignored. Every other intent sets every view, and a missing string extra
     * counts as "", so no text survives from an earlier alert.
     */
    public final void showAlert(Intent intent, final boolean triggerVibration) {
        if (intent == null) return;
        final String headline = intent.getStringExtra("headline");
        String headlineS = headline != null ? headline : "";
        String body = intent.getStringExtra("body");
        String bodyS = body != null ? body : "";
        String kindVal = intent.getStringExtra("kind");
        String kind = kindVal != null ? kindVal : "";
        // Any other kind, including a missing one, is drawn as an earthquake.
        final boolean isTsunami = kind.equals("tsunami");
        boolean isDrill = intent.getBooleanExtra("drill", false);
        TextView banner = findTextView(R.id.alert_banner);
        String bannerVal = intent.getStringExtra("banner");
        String bannerS = bannerVal != null ? bannerVal : "";
        if (bannerS.length() == 0) {
            bannerS = getString(R.string.alert_banner_default);
        }
        int reportNum = intent.getIntExtra("reportNum", 0);
        String bannerText = bannerS;
        // For example, banner "X" with reportNum 3 gives "X · 第3报". A reportNum of 0 or less adds
        // nothing.
        if (reportNum > 0) bannerText = bannerS + " · 第" + reportNum + "报";
        banner.setText(bannerText);
        TextView headlineView = findTextView(R.id.alert_headline);
        String headlineFinal = headlineS;
        if (headlineS.length() == 0) {
            headlineFinal = getString(R.string.alert_headline_default);
        }
        headlineView.setText(headlineFinal);
        TextView bodyView = findTextView(R.id.alert_body);
        bodyView.setText(bodyS);
        // An empty body hides the view instead of leaving a blank gap.
        bodyView.setVisibility(bodyS.length() != 0 ? View.VISIBLE : View.GONE);
        final TextView drillLabel = findViewById(R.id.alert_drill);
        drillLabel.setVisibility(isDrill ? View.VISIBLE : View.GONE);
        ImageView icon = findViewById(R.id.alert_icon);
        icon.setImageResource(isTsunami ? R.drawable.ic_alert_tsunami : R.drawable.ic_alert_earthquake);
        int color;
        if (isTsunami) {
            String levelColor = intent.getStringExtra("levelColor");
            String levelColorS = levelColor != null ? levelColor : "";
            try {
                // Color.parseColor throws on an empty or malformed string. For example, "" falls
                // back to the resource colour, while "#E60012" is used as given.
                color = Color.parseColor(levelColorS);
            } catch (Throwable e) {
                color = getColor(R.color.alert_tsunami);
            }
        } else {
            String shindoColor = intent.getStringExtra("shindoColor");
            String shindoColorS = shindoColor != null ? shindoColor : "";
            try {
                color = Color.parseColor(shindoColorS);
            } catch (Throwable e) {
                color = getColor(R.color.alert_earthquake);
            }
        }
        findViewById(R.id.alert_background).setBackgroundColor(color);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        findViewById(R.id.alert_dot).setBackground(dot);
        GradientDrawable badge = new GradientDrawable();
        badge.setShape(GradientDrawable.RECTANGLE);
        badge.setColor(color);
        // 14 dp is converted to pixels. At density 3.0 that is 42 px.
        badge.setCornerRadius(getResources().getDisplayMetrics().density * 14.0f);
        findTextView(R.id.center_value).setBackground(badge);
        findTextView(R.id.alert_countdown).setTextColor(color);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setShape(GradientDrawable.RECTANGLE);
        cardBackground.setColor(color);
        cardBackground.setCornerRadius(getResources().getDisplayMetrics().density * 16.0f);
        findViewById(R.id.alert_card).setBackground(cardBackground);
        TextView magnitudeView = findTextView(R.id.center_value);
        TextView magnitudeLabel = findTextView(R.id.center_label);
        magnitudeLabel.setText(getString(isTsunami ? R.string.label_tsunami_level : R.string.label_intensity));
        String centerText;
        if (isTsunami) {
            String levelText = intent.getStringExtra("levelText");
            centerText = levelText != null ? levelText : "";
        } else {
            String shindoText = intent.getStringExtra("shindoText");
            centerText = shindoText != null ? shindoText : "";
        }
        if (centerText.length() == 0) {
            magnitudeView.setVisibility(View.GONE);
        } else {
            magnitudeView.setVisibility(View.VISIBLE);
            magnitudeView.setText(centerText);
            // Sizes are in sp: 22 for a tsunami level, 36 for an intensity.
            magnitudeView.setTextSize(isTsunami ? 22.0f : 36.0f);
        }
        int countdownSec = intent.getIntExtra("countdownSec", -1);
        this.countdownSec = countdownSec;
        long sArrivalMillis = intent.getLongExtra("sArrivalMillis", 0L);
        this.sArrivalMillis = sArrivalMillis;
        // Only earthquakes get a countdown, and only with a positive fixed count or a known
        // arrival time.
        boolean hasCountdown = !isTsunami && (countdownSec > 0 || sArrivalMillis > 0L);
        View countdownRow = findViewById(R.id.countdown_row);
        // Any pending tick is removed first, so a replacing alert never leaves two tickers
        // running, or a ticker behind a tsunami alert.
        handler.removeCallbacks(countdownTicker);
        if (hasCountdown) {
            // Drawing once here means the row shows a value before the first posted tick runs.
            updateCountdown();
            handler.post(countdownTicker);
        }
        int visibility = hasCountdown ? View.VISIBLE : View.GONE;
        countdownRow.setVisibility(visibility);
        View centerRow = findViewById(R.id.center_row);
        ViewGroup.LayoutParams layoutParams = centerRow.getLayoutParams();
        ((LinearLayout.LayoutParams) layoutParams).weight = hasCountdown ? 1.0f : 2.0f;
        // Setting the params again asks for a new layout after the weight was changed in place.
        centerRow.setLayoutParams(centerRow.getLayoutParams());
        final String region = intent.getStringExtra("region");
        String regionS = region != null ? region : "";
        String magnitude = intent.getStringExtra("magnitude");
        String magnitudeS = magnitude != null ? magnitude : "";
        String depth = intent.getStringExtra("depth");
        String depthS = depth != null ? depth : "";
        Collection<String> areaValues = intent.getStringArrayListExtra("areas");
        // A missing list becomes an empty collection, so the isEmpty checks below never see null.
        Collection<String> areas = areaValues != null ? areaValues : Values.EMPTY;
        View regionRow = findViewById(R.id.row_region);
        regionRow.setVisibility(!isTsunami && regionS.length() > 0 ? View.VISIBLE : View.GONE);
        findTextView(R.id.text_region).setText(regionS);
        View magRow = findViewById(R.id.row_magnitude);
        magRow.setVisibility(!isTsunami && magnitudeS.length() > 0 ? View.VISIBLE : View.GONE);
        findTextView(R.id.text_magnitude).setText(magnitudeS);
        View depthRow = findViewById(R.id.row_depth);
        depthRow.setVisibility(!isTsunami && depthS.length() > 0 ? View.VISIBLE : View.GONE);
        findTextView(R.id.text_depth).setText(depthS);
        View advisoryRow = findViewById(R.id.row_areas);
        advisoryRow.setVisibility(isTsunami && !areas.isEmpty() ? View.VISIBLE : View.GONE);
        TextView advisoryText = findTextView(R.id.text_areas);
        // The affected areas are joined with "、".
        advisoryText.setText(CollectionsUtil.joinToString(areas, "、", null, null, null, 62));
        LinearLayout detailGrid = findViewById(R.id.detail_grid);
        // This repeats the row visibility rules, so the grid hides only when all of its rows are
        // hidden.
        boolean hasDetails = isTsunami
                ? !areas.isEmpty()
                : regionS.length() > 0 || magnitudeS.length() > 0 || depthS.length() > 0;
        detailGrid.setVisibility(hasDetails ? View.VISIBLE : View.GONE);
        if (triggerVibration) {
            // No delay, 700 ms on, 300 ms off, 700 ms on: 1.7 s in all.
            long[] pattern = {0L, 700L, 300L, 700L};
            try {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 31) {
                    // On API 31+ the default vibrator comes from VibratorManager.
                    VibratorManager vibratorManager = (VibratorManager) getSystemService("vibrator_manager");
                    vibratorManager.getDefaultVibrator().vibrate(AndroidCompat.createWaveform(pattern));
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService("vibrator");
                    if (sdk >= 26) {
                        vibrator.vibrate(AndroidCompat.createWaveform(pattern));
                    } else {
                        // Repeat index -1 plays the pattern once.
                        vibrator.vibrate(pattern, -1);
                    }
                }
            } catch (Throwable e) {
                // Vibration is best effort.
            }
        }
    }

    // Shows the seconds left until the S-wave arrives, or the fixed countdown when no arrival time is known.
    public final void updateCountdown() {
        if (sArrivalMillis <= 0) {
            // With no arrival time, only a positive countdownSec updates the text. Otherwise the
            // text is left as it was.
            if (countdownSec > 0) {
                findTextView(R.id.alert_countdown).setText(getString(R.string.countdown_fixed, countdownSec));
            }
            return;
        }
        // Rounding up means a partial second still counts. 4.2 s left shows 5. 0.3 s past gives
        // ceil(-0.3), which becomes 0 and shows the arrived text.
        int seconds = (int) Math.ceil((sArrivalMillis - System.currentTimeMillis()) / 1000.0);
        int remaining = Math.max(seconds, 0);
        final TextView countdownView = findTextView(R.id.alert_countdown);
        String text;
        if (remaining <= 0) {
            text = getString(R.string.countdown_arrived);
        } else {
            text = getString(R.string.countdown_seconds, remaining);
        }
        countdownView.setText(text);
    }

    @Override
    public final void onDestroy() {
        // Stops pending ticks, so none of them touches views after destruction.
        handler.removeCallbacks(countdownTicker);
        WeakReference<EmergencyAlertActivity> ref = EmergencyAlertUtil.activityRef;
        EmergencyAlertActivity activity = ref != null ? ref.get() : null;
        // The field is cleared only if it still points here, because a newer instance may already
        // have registered itself.
        if (activity == this) EmergencyAlertUtil.activityRef = null;
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it.
        setIntent(intent);
        // The dismiss action closes the alert without drawing anything.
        if (EmergencyAlertUtil.equalsNullSafe(intent.getAction(), "jp.jalnodor.mquake.DISMISS_EMERGENCY_ALERT")) { finish(); return; }
        showAlert(intent, true);
    }
}
