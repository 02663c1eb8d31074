/*
 * Keeps monitoring running in the background. onCreate makes sure its notification channel exists
 * on API 26+ and takes a partial wake lock, which onDestroy releases. onStartCommand builds an
 * ongoing notification that opens the app, moves the service to the foreground with it, and asks
 * to be restarted if killed.
 */
package jp.jalnodor.mquake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.AndroidCompat;
import unnamed.NotificationUtils;
import unnamed.ServiceHelper;

public final class MquakeForegroundService extends Service {
    public PowerManager.WakeLock wakeLock;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            Object sys = getSystemService("notification");
            NotificationManager nm = (NotificationManager) sys;
            if (NotificationUtils.findServiceChannel(nm) == null) {
                AndroidCompat.beginChannelSetup();
                NotificationChannel ch = NotificationUtils.createServiceChannel();
                NotificationUtils.prepareServiceChannel(ch);
                NotificationUtils.configureServiceChannel(ch);
                NotificationUtils.finishServiceChannel(ch);
                nm.createNotificationChannel(ch);
            }
        }
        Object pm = getSystemService("power");
        PowerManager.WakeLock lock = ((PowerManager) pm).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mquake:background-monitoring");
        // Without reference counting, one release in onDestroy frees the lock however many times
        // it was acquired.
        lock.setReferenceCounted(false);
        // There is no timeout, so the CPU stays awake until onDestroy.
        lock.acquire();
        this.wakeLock = lock;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // If the package has no launch intent, MainActivity is opened explicitly.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            1,
            launch != null ? launch : new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? NotificationUtils.createServiceNotificationBuilder(this)
            : new Notification.Builder(this);
        Notification n = builder
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("御坂防灾正在后台监测")
            .setContentText("地震数据会继续刷新，警报可在锁屏显示")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory("service")
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
        if (Build.VERSION.SDK_INT >= 29) {
            ServiceHelper.startForegroundNotification(this, n);
        } else {
            startForeground(2001002, n);
        }
        // START_STICKY: the system may restart the service with a null intent, which is
        // unused here.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        PowerManager.WakeLock w = this.wakeLock;
        // The isHeld check avoids releasing a lock that is not held, which would throw.
        if (w != null && w.isHeld()) w.release();
        this.wakeLock = null;
        super.onDestroy();
    }
}
