/*
 * Reschedules itself on the activity's handler once a second. The wall clock passing
 * sArrivalMillis stops it after one last update.
 */
package unnamed;

import jp.jalnodor.mquake.EmergencyAlertActivity;

/** Updates the countdown, and again every second while the S-wave arrival is still ahead. */
public final class CountdownRunnable implements Runnable {
    public final EmergencyAlertActivity activity;

    public CountdownRunnable(EmergencyAlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateCountdown();
        if (activity.sArrivalMillis > System.currentTimeMillis()) activity.handler.postDelayed(this, 1000L);
    }
}
