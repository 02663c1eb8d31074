/*
 * Starts background monitoring and opens the main screen after a boot, a locked (direct) boot or
 * an update of this app. Nothing starts when the "auto_start_enabled" flag in "mquake_alert_prefs"
 * is false. The foreground service is started first, then the main activity, each in its own try
 * block.
 */
package jp.jalnodor.mquake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/** 开机或应用更新后，如用户允许自启动，拉起前台监听服务和主界面 */
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent i) {
        String action = i.getAction();
        if (action != null) {
            // Only these three actions go on.
            switch (action) {
                case "android.intent.action.LOCKED_BOOT_COMPLETED":
                case "android.intent.action.BOOT_COMPLETED":
                case "android.intent.action.MY_PACKAGE_REPLACED":
                    break;
                default:
                    return;
            }
            SharedPreferences prefs = context.getSharedPreferences("mquake_alert_prefs", 0);
            // A missing flag counts as true, so auto-start stays on until something stores false.
            boolean enabled = prefs.getBoolean("auto_start_enabled", true);
            if (enabled) {
                try {
                    Intent serviceIntent = new Intent(context, MquakeForegroundService.class);
                    // From API 26 a background app must use startForegroundService, and the
                    // service then has to call startForeground soon after.
                    if (Build.VERSION.SDK_INT >= 26) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                } catch (Throwable th) {
                    // 启动失败时忽略
                }
                // This is a separate try, so the screen still opens when starting the service
                // throws.
                try {
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    // A receiver's context is not an activity, so the launch needs a new task.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainIntent);
                } catch (Throwable th2) {
                    // 启动失败时忽略
                }
            }
        }
    }
}
