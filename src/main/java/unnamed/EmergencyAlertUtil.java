/*
 * Turns the alert data map from the Dart side into a notification and a launch intent for the
 * alert screen. It pushes the same intent to an alert screen that is already open.
 * buildAlertIntent copies only values of the expected type. showAlertNotification records the data
 * in lastAlertData, creates the channels, posts notification 3001 and then redraws the open
 * screen. Both static fields are shared with the alert screen, and activityRef is weak so it never
 * keeps a closed screen alive.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import jp.jalnodor.mquake.EmergencyAlertActivity;
import jp.jalnodor.mquake.MainActivity;
import jp.jalnodor.mquake.R;

/** Posts emergency alerts and keeps the state that the alert screen shares. */
public final class EmergencyAlertUtil {
    /** The alert screen while it is open. */
    public static WeakReference<EmergencyAlertActivity> activityRef;
    /** The data of the last alert shown. */
    public static Map<String, Object> lastAlertData;

    /**
     * These keys are copied only when their value is a String; any other type is left out of the
     * intent.
     */
    private static final String[] TEXT_KEYS = {"headline", "body", "kind", "banner", "levelColor", "levelText",
            "shindoColor", "shindoText", "region", "magnitude", "depth"};

    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Ignores its argument and reads MainActivity's static foreground flag.
     */
    public static boolean isAppInForeground(MainActivity activity) {
        return MainActivity.isInForeground;
    }

    /** An intent for the alert screen with each value it reads, in the type it reads it. */
    public static Intent buildAlertIntent(Context context, Map data) {
        Intent intent = new Intent(context, EmergencyAlertActivity.class);
        for (String key : TEXT_KEYS) {
            if (data.get(key) instanceof String) intent.putExtra(key, (String) data.get(key));
        }
        // A drill value that is not a Boolean puts no extra at all, so the screen falls back to
        // its own default.
        if (data.get("drill") instanceof Boolean) intent.putExtra("drill", (boolean) (Boolean) data.get("drill"));
        if (data.get("reportNum") instanceof Number) {
            // Any Number is narrowed to int; for example, a reportNum of 3.0 arriving as a Double
            // becomes 3.
            intent.putExtra("reportNum", ((Number) data.get("reportNum")).intValue());
        }
        if (data.get("countdownSec") instanceof Number) {
            intent.putExtra("countdownSec", ((Number) data.get("countdownSec")).intValue());
        }
        if (data.get("sArrivalMillis") instanceof Number) {
            // Read as a long, because epoch milliseconds do not fit in an int.
            intent.putExtra("sArrivalMillis", ((Number) data.get("sArrivalMillis")).longValue());
        }
        if (data.get("areas") instanceof Collection) {
            ArrayList<String> areas = new ArrayList<>();
            // Each area goes through String.valueOf, so a null element becomes the text "null".
            for (Object area : (Collection<?>) data.get("areas")) areas.add(String.valueOf(area));
            intent.putStringArrayListExtra("areas", areas);
        }
        return intent;
    }

    /**
     * Posts alert 3001, whose intent opens the alert screen, full screen when the synced setting for
     * its kind allows; an open alert screen is drawn again with the new data.
     */
    public static void showAlertNotification(MainActivity activity, Map data) {
        lastAlertData = data;
        // The channels must exist before the builder posts to the primary channel on SDK 26 and
        // later.
        activity.createNotificationChannels();
        Intent intent = buildAlertIntent(activity, data).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes a repeat alert with the same request code 3002 carry the new
        // extras rather than the first alert's.
        PendingIntent alertIntent = PendingIntent.getActivity(activity, 3002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String headline = intent.getStringExtra("headline");
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? NotificationUtils.newChannelBuilder(activity, NotificationUtils.PRIMARY_CHANNEL)
                : new Notification.Builder(activity);
        builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(headline != null ? headline : activity.getString(R.string.alert_headline_default))
                .setContentText(intent.getStringExtra("body"))
                .setContentIntent(alertIntent)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true);
        // A kind of "tsunami" checks the tsunami setting; any other kind, including none, checks
        // the earthquake setting.
        String setting = "tsunami".equals(intent.getStringExtra("kind"))
                ? "tsunami_full_screen_enabled"
                : "eew_full_screen_enabled";
        // A setting that was never synced counts as true, so full-screen is on by default.
        if (activity.getSharedPreferences("mquake_alert_prefs", 0).getBoolean(setting, true)) {
            builder.setFullScreenIntent(alertIntent, true);
        }
        ((NotificationManager) activity.getSystemService("notification")).notify(3001, builder.build());
        EmergencyAlertActivity open = activityRef != null ? activityRef.get() : null;
        if (open != null) open.showAlert(intent, true);
    }
}
