/*
 * Checks the emergency_alert channel end to end under Robolectric. A show call posts alarm
 * notification 3001, and that notification's full-screen intent is then launched as
 * EmergencyAlertActivity so the screen's views can be read. setUp builds a running MainActivity
 * and the NotificationManager that the tests inspect. open() pauses MainActivity first, because
 * show is expected to post nothing while the app is in the foreground unless the alert is a drill.
 * The tests cover the S-wave countdown, the tsunami layout, the full-screen setting, tapping and
 * dismissing, and the settings shortcuts.
 */
package jp.jalnodor.mquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EmergencyAlertTest {
    private ActivityController<MainActivity> main;
    private NotificationManager manager;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        manager = main.get().getSystemService(NotificationManager.class);
    }

    /** Shows the alert with the app in the background and opens its full-screen intent. */
    private EmergencyAlertActivity open(Map<String, Object> alert) {
        // Pausing puts the app in the background; without it a non-drill show answers false and
        // posts nothing, as the first test asserts.
        main.pause();
        assertEquals(true, Dart.call(main.get(), "emergency_alert", "show", alert).value);
        Notification posted = shadowOf(manager).getNotification(3001);
        assertEquals(Notification.CATEGORY_ALARM, posted.category);
        // The saved intent of the full-screen PendingIntent is what the system would launch, so
        // the screen gets the same intent the notification carries.
        return Robolectric.buildActivity(EmergencyAlertActivity.class,
                shadowOf(posted.fullScreenIntent).getSavedIntent()).setup().get();
    }

    /**
     * A hidden view gives null, so asserting null means the screen hid that field rather than
     * leaving it blank.
     */
    private static String text(EmergencyAlertActivity screen, int id) {
        TextView view = screen.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void showIsSkippedInTheForegroundUnlessADrill() {
        // In the foreground with no drill flag, show answers false and posts nothing; adding
        // drill=true posts a notification titled with the headline.
        assertEquals(false, Dart.call(main.get(), "emergency_alert", "show", Map.of("headline", "x")).value);
        assertNull(shadowOf(manager).getNotification(3001));
        assertEquals(true, Dart.call(main.get(), "emergency_alert", "show", Map.of("headline", "x", "drill", true)).value);
        assertEquals("x", shadowOf(manager).getNotification(3001).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void earthquakeScreenCountsDownToTheSWaveAndVibrates() throws Exception {
        Map<String, Object> alert = new HashMap<>(Map.of("headline", "强烈摇晃", "body", "请避险", "drill", true,
                "shindoColor", "#FF8800", "shindoText", "5+", "region", "千叶县", "magnitude", "M5.8", "depth", "40km"));
        alert.put("reportNum", 3);
        // Arrival lies 1500 ms ahead, so the countdown first reads 1 or 2 seconds depending on
        // rounding and on the time spent building the screen.
        alert.put("sArrivalMillis", System.currentTimeMillis() + 1500L);
        EmergencyAlertActivity screen = open(alert);
        assertEquals("紧急地震速报 · 第3报", text(screen, R.id.alert_banner));
        assertEquals("强烈摇晃", text(screen, R.id.alert_headline));
        assertEquals("演习", text(screen, R.id.alert_drill));
        assertEquals("5+", text(screen, R.id.center_value));
        assertEquals("预估最大震度", text(screen, R.id.center_label));
        assertEquals(List.of("千叶县", "M5.8", "40km"),
                List.of(text(screen, R.id.text_region), text(screen, R.id.text_magnitude), text(screen, R.id.text_depth)));
        assertEquals(Color.parseColor("#FF8800"),
                ((ColorDrawable) screen.findViewById(R.id.alert_background).getBackground()).getColor());
        // Either digit is accepted because of the timing described above.
        assertTrue(text(screen, R.id.alert_countdown).matches("S波 [12] 秒后到达"));
        assertTrue(shadowOf(screen.getSystemService(Vibrator.class)).isVibrating());

        // A real sleep passes the wall-clock arrival time; idling the main looper then runs the
        // pending countdown ticks, so the text switches to the arrived wording.
        Thread.sleep(1600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("S波已到达", text(screen, R.id.alert_countdown));
    }

    @Test
    public void tsunamiScreenShowsLevelAndAreasWithoutCountdown() {
        // levelColor "bad" is not a colour, and the background is expected to fall back to the
        // tsunami colour; countdownSec 9 is given on purpose.
        EmergencyAlertActivity screen = open(Map.of("kind", "tsunami", "headline", "海啸警报", "levelText", "大海啸",
                "levelColor", "bad", "areas", List.of("A", "B"), "countdownSec", 9));
        assertEquals("大海啸", text(screen, R.id.center_value));
        assertEquals("海啸等级", text(screen, R.id.center_label));
        assertEquals("A、B", text(screen, R.id.text_areas));
        // For a tsunami the countdown stays hidden despite countdownSec, and so do earthquake
        // fields such as the region.
        assertNull(text(screen, R.id.alert_countdown));
        assertNull(text(screen, R.id.text_region));
        assertEquals(screen.getColor(R.color.alert_tsunami),
                ((ColorDrawable) screen.findViewById(R.id.alert_background).getBackground()).getColor());
    }

    @Test
    public void fixedCountdownAndFullScreenSetting() {
        // With no headline the default earthquake headline is shown, and the unparseable
        // shindoColor falls back to the earthquake colour.
        EmergencyAlertActivity screen = open(Map.of("countdownSec", 12, "shindoColor", "nope"));
        assertEquals("预计 12 秒后到达", text(screen, R.id.alert_countdown));
        assertEquals("地震警报", text(screen, R.id.alert_headline));
        assertEquals(screen.getColor(R.color.alert_earthquake),
                ((ColorDrawable) screen.findViewById(R.id.alert_background).getBackground()).getColor());

        // With full-screen turned off, an earthquake alert is posted without a full-screen intent,
        // but a tsunami alert still gets one.
        Dart.call(main.get(), "emergency_alert", "syncConfig", Map.of("eewFullScreenEnabled", false));
        Dart.call(main.get(), "emergency_alert", "show", Map.of("headline", "eew"));
        assertNull(shadowOf(manager).getNotification(3001).fullScreenIntent);
        Dart.call(main.get(), "emergency_alert", "show", Map.of("headline", "tsunami", "kind", "tsunami"));
        assertTrue(shadowOf(manager).getNotification(3001).fullScreenIntent != null);
        // The already open screen now shows the newer alert's headline, so show updates an open
        // screen as well as the notification.
        assertEquals("tsunami", text(screen, R.id.alert_headline));
    }

    @Test
    public void tappingTheCardOpensTheAppAndDismissClosesTheScreen() {
        EmergencyAlertActivity screen = open(Map.of("headline", "x"));
        // Tapping the card starts MainActivity and finishes the alert screen.
        screen.findViewById(R.id.alert_card).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A second screen is built from a plain intent. dismiss cancels the notification and
        // starts an intent from MainActivity; delivering that intent through newIntent makes the
        // screen finish.
        ActivityController<EmergencyAlertActivity> second = Robolectric.buildActivity(EmergencyAlertActivity.class).setup();
        Dart.call(main.get(), "emergency_alert", "dismiss", null);
        assertNull(shadowOf(manager).getNotification(3001));
        second.newIntent(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void settingsScreensOpen() {
        MainActivity activity = main.get();
        // Both permission checks are expected to answer false under Robolectric's defaults.
        assertEquals(false, Dart.call(activity, "emergency_alert", "canUseOverlay", null).value);
        assertEquals(false, Dart.call(activity, "emergency_alert", "canFullScreen", null).value);
        // Each pair is a method name and the Intent action that the method must start.
        String[][] screens = {{"openOverlaySettings", "android.settings.action.MANAGE_OVERLAY_PERMISSION"},
                {"openAutoStartSettings", "miui.intent.action.OP_AUTO_START"},
                {"openFullScreenSettings", "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT"}};
        for (String[] screen : screens) {
            Dart.call(activity, "emergency_alert", screen[0], null);
            assertEquals(screen[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
        // Nothing further was started, so each call started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
