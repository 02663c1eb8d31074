/*
 * Wraps setShowWhenLocked and setTurnScreenOn, so that only a caller's SDK check decides whether
 * they run.
 */
package unnamed;

import android.app.Activity;

/** SDK 27 and later: the activity-level lock-screen calls. */
public final class ActivityWindowHelper {
    public static void showOverLockscreen(Activity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity activity) {
        activity.setTurnScreenOn(true);
    }
}
