// The start console: plays the phone (Robolectric with the host's part that it leaves out), the Dart
// side of the Flutter app and the person at the phone. Commands: see README.md.
package jp.jalnodor.mquake.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.jalnodor.mquake.EmergencyAlertActivity;
import jp.jalnodor.mquake.MainActivity;
import jp.jalnodor.mquake.MquakeForegroundService;
import jp.jalnodor.mquake.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import unnamed.ChannelResult;
import unnamed.MethodCall;
import unnamed.PlatformChannel;

/**
 * Runs as one JUnit test so that the Robolectric runner builds the Android environment. The test
 * then reads commands from standard input until it ends. After each command that does not throw,
 * it drains the main looper and the queued activity and service starts. It then prints what
 * changed on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public final class ConsoleHost {
    /**
     * Exits with status 0 only when the console test passed; each failure's stack trace goes to
     * standard error first.
     */
    public static void main(String[] args) {
        org.junit.runner.Result run = JUnitCore.runClasses(ConsoleHost.class);
        run.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private NotificationManager notifications;
    private ActivityController<MainActivity> main;
    private ActivityController<EmergencyAlertActivity> alert;
    private ServiceController<MquakeForegroundService> service;
    /**
     * The last TextToSpeech instance that was given onInit; report reads its spoken text list.
     */
    private TextToSpeech initialized;
    /**
     * The permission request already answered, so a second !permission cannot answer the same
     * prompt twice.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Notifications by id as printed at the last report; they are compared by object identity to
     * find new or re-posted ones.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * How many entries of the engine's spoken list have been printed, so each report prints only
     * the new ones.
     */
    private int spokenCount;
    /**
     * The alert screen's visible texts as last reported, joined with " | ".
     */
    private String screen = "";

    @Test
    public void console() throws Exception {
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // Registers one voice each for Japanese, Chinese and US English, so the app's voice
        // lookups for these locales find something.
        for (Locale locale : new Locale[]{Locale.JAPAN, Locale.CHINA, Locale.US}) {
            ShadowTextToSpeech.addVoice(new Voice(locale.toLanguageTag() + "-standard", locale, 300, 300, false, null));
        }
        // DataSource keeps its path in a private field, so the field is read by reflection to let
        // the provider look at the file system.
        Field path = DataSource.class.getDeclaredField("dataSource");
        path.setAccessible(true);
        // Only a path that exists as a file gets media info; any other source gets null.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                return new File((String) path.get(source)).exists() ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
            } catch (IllegalAccessException e) {
                return null;
            }
        });
        // setup drives MainActivity through creation up to resumed, which also registers its
        // channels.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("activity started: MainActivity");
        // Every Java-to-Dart call is printed instead of being delivered; the name loses its first
        // 7 characters, the length of "mquake/". The result is never answered, so no such call
        // ever completes.
        for (PlatformChannel channel : main.get().channels.values()) {
            channel.dartSide = (call, result) -> System.out.println(
                    "dart <- " + channel.name.substring(7) + " " + call.method + " " + json(call.arguments));
        }
        // Reads UTF-8 so that Japanese or Chinese text in JSON arguments arrives intact.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                // The limit of 3 keeps a JSON argument with spaces in one piece. For example, tts
                // speak {"text": "a b"} splits into "tts", "speak" and the whole object.
                command(line.trim().split("\\s+", 3));
                // settle runs only when the command did not throw; otherwise queued work waits
                // until the next successful command.
                settle();
            } catch (Exception e) {
                System.out.println("! " + e);
            }
        }
    }

    /**
     * words[0] is either a "!" command or a channel name without its "mquake/" prefix.
     */
    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "!home":
                // Only pauses MainActivity; startActivity resumes it when a later intent targets
                // it.
                main.pause();
                break;
            case "!boot":
                // words[1] is the broadcast action, such as android.intent.action.BOOT_COMPLETED.
                app.sendBroadcast(new Intent(words[1]));
                break;
            case "!widget":
                // Robolectric only records the start; settle picks the intent up and hands it to
                // the running MainActivity.
                app.startActivity(new Intent(app, MainActivity.class).putExtra("mquake_widget_target", words[1])
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "!permission":
                ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
                // A null request means none was asked for; the same object as answered means the
                // prompt was already answered.
                if (request == null || request == answered) {
                    System.out.println("(no permission prompt is open)");
                    break;
                }
                answered = request;
                boolean grant = words[1].equals("grant");
                if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
                else shadowOf(app).denyPermissions(request.requestedPermissions);
                // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED, the same
                // as the grant or deny given to the application above.
                main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[]{grant ? 0 : -1});
                break;
            case "!alert":
                Notification last = null;
                // The last active notification that carries a full-screen intent wins.
                for (StatusBarNotification sbn : notifications.getActiveNotifications()) {
                    if (sbn.getNotification().fullScreenIntent != null) last = sbn.getNotification();
                }
                if (last == null) System.out.println("(no notification has a full-screen intent)");
                else last.fullScreenIntent.send();
                break;
            case "!tap":
                if (alert == null) System.out.println("(no alert screen is open)");
                else alert.get().findViewById(R.id.alert_card).performClick();
                break;
            case "!wait":
                // The app reads the wall clock and posts on the looper's clock: both move on.
                Thread.sleep(Long.parseLong(words[1]) * 1000L);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                break;
            default:
                // words[1] is the method name; words[2] is an optional JSON argument, converted to
                // the plain types the channel handlers take.
                Object arguments = words.length > 2 ? plain(new JSONTokener(words[2]).nextValue()) : null;
                // A one-element array, because the anonymous ChannelResult can only change a
                // captured variable through it.
                boolean[] answeredNow = {false};
                main.get().handleDartCall("mquake/" + words[0], new MethodCall(words[1], arguments), new ChannelResult() {
                    public void success(Object result) {
                        answeredNow[0] = true;
                        System.out.println("-> success " + json(result));
                    }

                    public void error(String code, String message, Object details) {
                        answeredNow[0] = true;
                        System.out.println("-> error " + code + " " + message + (details != null ? " (" + details + ")" : ""));
                    }

                    public void notImplemented() {
                        answeredNow[0] = true;
                        System.out.println("-> notImplemented");
                    }
                });
                // Pending means the handler did not answer before returning; a later answer is
                // still printed by the same callbacks.
                if (!answeredNow[0]) System.out.println("-> pending");
        }
    }

    /** Does what the phone does next, then tells what it now shows or did. */
    private void settle() {
        // Repeats until a whole pass finds nothing to do, because each step can queue more. For
        // example, starting the alert screen posts messages that the next pass must idle.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            TextToSpeech tts = main.get().tts;
            // Compared by identity, so each new engine the activity creates gets onInit(SUCCESS)
            // exactly once.
            if (tts != null && tts != initialized) {
                initialized = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                busy = true;
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                startActivity(intent);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // The first start intent creates the service; later ones only deliver
                // onStartCommand to the same instance, with startId 1 each time.
                if (service == null) {
                    service = Robolectric.buildService(MquakeForegroundService.class, intent).create();
                    System.out.println("service started: MquakeForegroundService");
                }
                service.withIntent(intent).startCommand(0, 1);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; busy = true) {
                if (service == null) continue;
                // The foreground notification id must be read before destroy, while the service
                // object still holds it.
                int id = shadowOf(service.get()).getLastForegroundNotificationId();
                service.destroy();
                // Android takes a stopped foreground service's notification away with it.
                notifications.cancel(id);
                System.out.println("service stopped: MquakeForegroundService");
                service = null;
            }
            // finish() only marks the activity; the console then runs the rest of its lifecycle
            // and forgets it.
            if (alert != null && alert.get().isFinishing()) {
                alert.pause().stop().destroy();
                alert = null;
                System.out.println("activity finished: EmergencyAlertActivity");
                busy = true;
            }
        }
        report();
    }

    private void startActivity(Intent intent) {
        // An intent without a component gets the name "" and falls through to the last branch,
        // where it is printed by URI.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        if (name.equals(MainActivity.class.getName())) {
            main.newIntent(intent);
            // Resumes only when not already in the foreground, so resume is never called twice in
            // a row.
            if (!MainActivity.isInForeground) main.resume();
            System.out.println("MainActivity.onNewIntent " + intent.toUri(0));
        } else if (name.equals(EmergencyAlertActivity.class.getName()) && alert != null) {
            alert.newIntent(intent);
            System.out.println("EmergencyAlertActivity.onNewIntent " + intent.toUri(0));
        } else if (name.equals(EmergencyAlertActivity.class.getName())) {
            // Pauses MainActivity before the alert screen comes up over it, so isInForeground
            // turns false.
            if (MainActivity.isInForeground) main.pause();
            alert = Robolectric.buildActivity(EmergencyAlertActivity.class, intent).setup();
            System.out.println("activity started: EmergencyAlertActivity");
        } else {
            System.out.println("activity started: " + intent.toUri(0));
        }
    }

    private void report() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification sbn : notifications.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            now.put(sbn.getId(), n);
            // A notification is printed when its id is new or the manager now holds a different
            // object for it, even one with the same text.
            if (shown.get(sbn.getId()) != n) {
                System.out.println("notification #" + sbn.getId() + " [" + n.getChannelId() + "] "
                        + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : "")
                        + (n.fullScreenIntent != null ? " (full-screen)" : ""));
            }
        }
        // Ids present at the last report but not now are reported as cancelled, before shown is
        // replaced.
        for (int id : shown.keySet()) {
            if (!now.containsKey(id)) System.out.println("notification #" + id + " cancelled");
        }
        shown.clear();
        shown.putAll(now);
        if (initialized != null) {
            List<String> spoken = shadowOf(initialized).getSpokenTextList();
            for (; spokenCount < spoken.size(); spokenCount++) System.out.println("spoken: " + spoken.get(spokenCount));
        }
        List<String> texts = new ArrayList<>();
        // Only the alert screen's texts are collected; with no alert screen, next is empty.
        if (alert != null) visibleTexts(alert.get().findViewById(android.R.id.content), texts);
        String next = String.join(" | ", texts);
        // An empty result is not printed, but screen is still updated, so reopening a screen with
        // the same texts prints them again.
        if (!next.equals(screen) && !next.isEmpty()) System.out.println("alert screen: " + next);
        screen = next;
    }

    private static void visibleTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree; buttons count too, since Button is a
        // TextView.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** A JSON value as the Dart side's codec delivers it: maps, lists, strings, numbers, booleans, null. */
    private static Object plain(Object value) throws Exception {
        // Converts recursively. For example, {"a":[1,null]} becomes a LinkedHashMap with a mapped
        // to the list [1, null].
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Strings come out quoted, so hi prints as "hi". Maps and lists print as JSON text, and null
     * prints as null.
     */
    private static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }
}
