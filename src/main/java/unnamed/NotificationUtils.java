/*
 * Names the app's three notification channels. Each channel is set up in steps, find, create and
 * configure, that a caller runs in order. Each find returns null until the channel has been
 * registered, which tells the caller to create it. Alerts use the primary channel at
 * IMPORTANCE_HIGH, like the silent one. The foreground service uses the low-importance service
 * channel with no sound, vibration or badge. Builders tie a notification to a channel, which
 * Notification.Builder(Context, String) needs from SDK 26.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/** The app's notification channels (SDK 26 and later). */
public final class NotificationUtils {
    /**
     * The channel that EmergencyAlertUtil posts alert notification 3001 to.
     */
    public static final String PRIMARY_CHANNEL = "mquake_disaster_alerts";
    public static final String SECONDARY_CHANNEL = "mquake_disaster_alerts_silent";
    /**
     * The channel of the foreground service's ongoing notification, as BackgroundServiceTest
     * checks.
     */
    public static final String SERVICE_CHANNEL = "mquake_background_service";

    public static NotificationChannel findPrimaryChannel(NotificationManager nm) {
        return nm.getNotificationChannel(PRIMARY_CHANNEL);
    }

    public static NotificationChannel createPrimaryChannel() {
        return new NotificationChannel(PRIMARY_CHANNEL, "灾害警报", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configurePrimaryChannel(NotificationChannel ch) {
        ch.setDescription("地震速报与海啸警报，带声音和振动");
    }

    public static NotificationChannel findSecondaryChannel(NotificationManager nm) {
        return nm.getNotificationChannel(SECONDARY_CHANNEL);
    }

    public static NotificationChannel createSecondaryChannel() {
        return new NotificationChannel(SECONDARY_CHANNEL, "灾害警报（静音）", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureSecondaryChannel(NotificationChannel ch) {
        ch.setDescription("不发出声音的灾害警报");
    }

    public static NotificationChannel findServiceChannel(NotificationManager nm) {
        return nm.getNotificationChannel(SERVICE_CHANNEL);
    }

    public static NotificationChannel createServiceChannel() {
        return new NotificationChannel(SERVICE_CHANNEL, "后台监测", NotificationManager.IMPORTANCE_LOW);
    }

    public static void prepareServiceChannel(NotificationChannel ch) {
        ch.setDescription("后台监测运行时的常驻通知");
    }

    /** The monitoring notification stays quiet. */
    public static void configureServiceChannel(NotificationChannel ch) {
        ch.setSound(null, null);
        ch.enableVibration(false);
    }

    public static void finishServiceChannel(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static Notification.Builder createServiceNotificationBuilder(Context context) {
        return newChannelBuilder(context, SERVICE_CHANNEL);
    }

    public static Notification.Builder newChannelBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // Android expects a service started this way to call startForeground shortly after.
        context.startForegroundService(intent);
    }
}
