/*
 * Checks the foreground service from both ends. Dart's start and stop calls on the
 * background_service channel queue service intents, and the test runs the service from them by
 * hand. The boot broadcasts must start the service and the main screen together, unless auto-start
 * is turned off through syncConfig.
 */
package jp.jalnodor.mquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void serviceRunsWithItsOngoingNotificationAndWakeLock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // start answers true and only queues an intent; Robolectric does not run the service, so
        // the test builds it from that intent.
        assertEquals(true, Dart.call(activity, "background_service", "start", null).value);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<MquakeForegroundService> service =
                Robolectric.buildService(MquakeForegroundService.class, started).create().startCommand(0, 1);
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("mquake_background_service", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The same fixed id that ServiceHelper passes to startForeground.
        assertEquals(2001002, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(service.get().wakeLock.isHeld());

        assertEquals(true, Dart.call(activity, "background_service", "stop", null).value);
        assertEquals(MquakeForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The lock is kept before destroy so the test can check that destroying the service
        // releases it.
        android.os.PowerManager.WakeLock lock = service.get().wakeLock;
        service.destroy();
        assertFalse(lock.isHeld());
    }

    /**
     * Broadcasts the action, idles the main looper so the receiver runs, and consumes the
     * resulting starts so the next call sees only its own. Service and screen must start together
     * or not at all; the result tells whether they did.
     */
    private boolean boot(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(service == null, screen == null);
        return service != null;
    }

    @Test
    public void bootStartsServiceAndScreenUnlessAutoStartIsOff() {
        assertTrue(boot("android.intent.action.BOOT_COMPLETED"));
        assertTrue(boot("android.intent.action.LOCKED_BOOT_COMPLETED"));
        assertTrue(boot("android.intent.action.MY_PACKAGE_REPLACED"));
        // SCREEN_ON is not a start trigger, so nothing starts.
        assertFalse(boot("android.intent.action.SCREEN_ON"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Syncing autoStartEnabled as false must stop the next boot from starting anything.
        Dart.call(activity, "emergency_alert", "syncConfig", Map.of("autoStartEnabled", false));
        assertFalse(boot("android.intent.action.BOOT_COMPLETED"));
    }
}
