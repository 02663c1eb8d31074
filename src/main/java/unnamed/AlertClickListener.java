/*
 * Click handler for the alert card. It starts MainActivity in a new task, with SINGLE_TOP so an
 * instance already on top receives onNewIntent instead of a second copy. It then finishes the
 * alert screen so it closes.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import jp.jalnodor.mquake.EmergencyAlertActivity;
import jp.jalnodor.mquake.MainActivity;

/** Tapping the alert card opens the app's main screen and closes the alert. */
public final class AlertClickListener implements View.OnClickListener {
    public final EmergencyAlertActivity activity;

    public AlertClickListener(EmergencyAlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        activity.finish();
    }
}
