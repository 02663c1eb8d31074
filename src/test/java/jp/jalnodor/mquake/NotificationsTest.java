/*
 * Checks the notifications channel: status and requestPermission for POST_NOTIFICATIONS, plus
 * show, cancel and openSettings. Robolectric starts with the permission denied. The tests grant it
 * through the shadow application and, for a request, deliver the result by calling
 * onRequestPermissionsResult by hand.
 */
package jp.jalnodor.mquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    private MainActivity activity;
    private NotificationManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = activity.getSystemService(NotificationManager.class);
    }

    @Test
    public void permissionRequestIsAnsweredWhenThePersonAnswers() {
        assertEquals("denied", Dart.call(activity, "notifications", "status", null).value);
        Dart request = Dart.call(activity, "notifications", "requestPermission", null);
        // The request is held open: a second request gets the error permission_request_busy, and
        // the first call gets no answer until the result arrives.
        assertEquals(49032, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("permission_request_busy", Dart.call(activity, "notifications", "requestPermission", null).value);
        assertNull(request.answer);

        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        // The permission is granted first, then the result is delivered with the same request
        // code, so the pending call answers granted.
        activity.onRequestPermissionsResult(49032, new String[]{PERMISSION}, new int[]{0});
        assertEquals("granted", request.value);
    }

    @Test
    public void showPostsOnTheAlertOrSilentChannelOnlyWithPermissionAndTitle() {
        // The title has surrounding spaces, and the id asserted below is the hashCode of the
        // trimmed title, so with no id the title is trimmed and then hashed.
        Map<String, Object> alert = Map.of("title", " 强震 ", "body", "东京", "liveUpdate", true);
        // Without permission, show answers false and posts nothing.
        assertEquals(false, Dart.call(activity, "notifications", "show", alert).value);
        assertEquals(0, manager.getActiveNotifications().length);

        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        // A title that is only blanks is refused even with permission.
        assertEquals(false, Dart.call(activity, "notifications", "show", Map.of("title", "  ")).value);
        assertEquals(true, Dart.call(activity, "notifications", "show", alert).value);
        Notification shown = shadowOf(manager).getNotification("强震".hashCode());
        assertEquals("mquake_disaster_alerts", shown.getChannelId());
        assertEquals("东京", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // liveUpdate true is expected to make the notification ongoing.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("mquake_disaster_alerts").getImportance());

        // silent routes to the silent channel, which has no sound, and the explicit id 7 is used
        // as given.
        Dart.call(activity, "notifications", "show", Map.of("title", "s", "silent", true, "id", 7));
        assertEquals("mquake_disaster_alerts_silent", shadowOf(manager).getNotification(7).getChannelId());
        assertNull(manager.getNotificationChannel("mquake_disaster_alerts_silent").getSound());
        assertNotEquals(null, manager.getNotificationChannel("mquake_disaster_alerts").getSound());

        // cancel removes the notification by that same id.
        Dart.call(activity, "notifications", "cancel", Map.of("id", 7));
        assertNull(shadowOf(manager).getNotification(7));
        Dart.call(activity, "notifications", "openSettings", null);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
