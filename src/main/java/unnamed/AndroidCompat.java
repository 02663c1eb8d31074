/*
 * One thin wrapper per platform call that is newer than the oldest supported SDK, so each caller
 * keeps its own version check. The channel methods take a channel that the caller created and
 * change one setting each; registering it stays with the caller. The keyguard request passes an
 * empty callback, so its outcome is not acted on.
 */
package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.os.VibrationEffect;

/** Calls that exist only from newer SDKs; their callers check the SDK first. */
public final class AndroidCompat {
    /** Starts a channel's set-up; nothing is shared between channels, so there is nothing to prepare. */
    public static void beginChannelSetup() {
    }

    public static void configureAlertChannel(NotificationChannel ch) {
        ch.enableVibration(true);
    }

    /** The silent channel plays no sound. */
    public static void applyExtraChannelSettings(NotificationChannel ch) {
        ch.setSound(null, null);
    }

    /** Alerts show in full on the lock screen. */
    public static void finishChannelSetup(NotificationChannel ch) {
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void requestDismissKeyguard(KeyguardManager keyguard, Activity activity) {
        keyguard.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
        });
    }

    /** The pattern once, no repeat. */
    public static VibrationEffect createWaveform(long[] pattern) {
        // -1 is the repeat index that VibrationEffect.createWaveform takes as no repeat.
        return VibrationEffect.createWaveform(pattern, -1);
    }
}
