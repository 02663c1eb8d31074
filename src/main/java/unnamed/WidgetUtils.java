/*
 * Two unrelated helpers. clampSpeechValue turns 3.0 into 2.0 and 0 into 0.1. refreshHomeWidgets
 * sends ACTION_APPWIDGET_UPDATE with all of a provider's widget ids to each of this app's own
 * providers, so each one's onUpdate redraws them.
 */
package unnamed;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class WidgetUtils {
    /** Keeps a speech rate or pitch within 0.1 to 2.0, the range that the speech engines take. */
    public static float clampSpeechValue(float value) {
        return Math.max(0.1F, Math.min(value, 2.0F));
    }

    /** Asks each home-screen widget provider of this app to redraw its widgets. */
    public static void refreshHomeWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            ComponentName provider = info.provider;
            // getInstalledProviders lists every app's providers, so those of other packages are
            // skipped.
            if (!provider.getPackageName().equals(context.getPackageName())) continue;
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(provider));
            context.sendBroadcast(intent);
        }
    }
}
