/*
 * Routes calls arriving on a method channel to Android services, choosing a group of methods by
 * the channelId fixed at construction: 0 speech synthesis, 1 notifications, 2 emergency alerts and
 * settings screens, 3 home widget data, 4 the background service, 5 the files directory path, and
 * any other value alert sound playback. Each branch reads its loosely typed arguments with
 * instanceof checks and substitutes defaults when a value is missing or of the wrong type. Most
 * paths answer with success, error or notImplemented before returning. Two paths store the result
 * on MainActivity instead: voices while the engine is not ready, and requestPermission on API 33
 * and up. All shared state lives on that activity (tts, ttsReady, pendingVoicesResult,
 * pendingPermissionResult, mediaPlayer) or in the mquake_alert_prefs and mquake_home_widgets
 * preference files.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import jp.jalnodor.mquake.EmergencyAlertActivity;
import jp.jalnodor.mquake.MainActivity;
import jp.jalnodor.mquake.MquakeForegroundService;

import org.json.JSONObject;

public final class PluginMethodHandler implements MethodCallHandler {
    /**
     * Set once in the constructor and never changed. The values 0 to 5 each pick a group of
     * methods, and every other value falls to the sound-playback default branch.
     */
    public final int channelId;
    /**
     * Every branch reads or writes its state on this activity, so any handlers built with the same
     * activity share one speech engine, the pending results and one media player.
     */
    public final MainActivity activity;

    public PluginMethodHandler(MainActivity activity, int channelId) {
        this.channelId = channelId;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, ChannelResult result) {
        MainActivity activity = this.activity;
        // The outer switch is on channelId and the inner one on the method name. Every outer case
        // ends in a return, so control never falls through from one channel's group into
        // another's.
        switch (channelId) {
            case 0: {
                // Text to speech
                switch (call.method) {
                    case "voices": {
                        // The engine is created lazily on the first voices call. The activity is
                        // passed both as the Context and as the TextToSpeech.OnInitListener.
                        if (activity.tts == null) {
                            try {
                                activity.tts = new TextToSpeech(activity, activity);
                            } catch (Exception e) {
                                // A constructor failure leaves tts null, and the check below turns
                                // that into the tts_unavailable error.
                                activity.tts = null;
                            }
                        }
                        // A ready engine answers at once with listVoices. Readiness is tested
                        // before the null check, so a ready engine never reaches the pending path.
                        if (activity.ttsReady) {
                            List voices = activity.listVoices();
                            result.success(voices);
                            return;
                        }
                        if (activity.tts == null) {
                            result.error("tts_unavailable", "系统文字转语音初始化失败", null);
                            return;
                        }
                        // A request still waiting for initialisation is answered and replaced
                        ChannelResult pending = activity.pendingVoicesResult;
                        if (pending != null) {
                            // The earlier caller is answered with Values.EMPTY before it is replaced. Only
                            // one voices result is ever held, and none is left unanswered.
                            pending.success(Values.EMPTY);
                        }
                        // This result is held on the activity and is not answered in this method.
                        activity.pendingVoicesResult = result;
                        return;
                    }
                    case "stop": {
                        TextToSpeech tts = activity.tts;
                        if (tts != null) {
                            tts.stop();
                        }
                        // Answers true even when no engine exists, so the caller can't tell
                        // whether anything was actually interrupted.
                        result.success(true);
                        return;
                    }
                    case "speak": {
                        // Unlike voices, speak never creates the engine. Before the engine is
                        // ready it answers false rather than an error.
                        if (!activity.ttsReady) {
                            result.success(false);
                            return;
                        }
                        Object arguments = call.arguments;
                        Map args = arguments instanceof Map ? (Map) arguments : null;
                        if (args == null) {
                            // A missing or non-map argument falls back to an empty map, so the lookups
                            // below still work.
                            args = Collections.emptyMap();
                        }
                        Object textValue = args.get("text");
                        // A text value that is not a String becomes "", which the blank check
                        // below then rejects.
                        String text = textValue instanceof String ? (String) textValue : "";
                        // Blank text reports false and nothing is spoken.
                        if (TextUtil.isBlank(text)) {
                            result.success(false);
                            return;
                        }
                        Object voiceValue = args.get("voice");
                        String voiceName = voiceValue instanceof String ? (String) voiceValue : "";
                        // A named voice takes precedence: when voice is non-empty, language is
                        // ignored, even if no installed voice matches. In that case the engine
                        // keeps whatever voice it had.
                        if (voiceName.length() > 0) {
                            TextToSpeech tts = activity.tts;
                            if (tts != null) {
                                Iterable<Voice> voices = tts.getVoices();
                                if (voices != null) {
                                    Voice match = null;
                                    for (Voice voice : voices) {
                                        // The first voice whose name equals the requested one
                                        // wins, and the loop stops there.
                                        if (EmergencyAlertUtil.equalsNullSafe(voice.getName(), voiceName)) {
                                            match = voice;
                                            break;
                                        }
                                    }
                                    if (match != null) {
                                        TextToSpeech current = activity.tts;
                                        if (current != null) {
                                            current.setVoice(match);
                                        }
                                    }
                                }
                            }
                        } else {
                            Object languageValue = args.get("language");
                            String language = languageValue instanceof String ? (String) languageValue : "";
                            if (language.length() > 0) {
                                TextToSpeech tts = activity.tts;
                                if (tts != null) {
                                    // Locale.forLanguageTag parses a BCP 47 tag such as "ja-JP".
                                    // The return code of setLanguage is not examined, so speaking
                                    // goes ahead either way.
                                    tts.setLanguage(Locale.forLanguageTag(language));
                                }
                            }
                        }
                        Object rateValue = args.get("rate");
                        // Rate and pitch default to 1.0, the engine's normal value. Any Number,
                        // integral or not, is accepted through floatValue; for example, 2 becomes
                        // 2.0f.
                        float rate = rateValue instanceof Number ? ((Number) rateValue).floatValue() : 1.0F;
                        Object pitchValue = args.get("pitch");
                        float pitch = pitchValue instanceof Number ? ((Number) pitchValue).floatValue() : 1.0F;
                        Object urgentValue = args.get("urgent");
                        // Only a Boolean true counts as urgent. A string "true" or the number 1
                        // leaves the utterance queued.
                        boolean urgent = urgentValue instanceof Boolean && (Boolean) urgentValue;
                        TextToSpeech tts = activity.tts;
                        if (tts != null) {
                            // Both rate and pitch pass through WidgetUtils.clampSpeechValue before
                            // reaching the engine.
                            tts.setSpeechRate(WidgetUtils.clampSpeechValue(rate));
                        }
                        tts = activity.tts;
                        if (tts != null) {
                            tts.setPitch(WidgetUtils.clampSpeechValue(pitch));
                        }
                        // Urgent speech flushes the queue, anything else is queued
                        int queueMode = urgent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
                        tts = activity.tts;
                        // Each utterance gets a fresh random id such as "mquake-" plus a UUID. The
                        // call reports true unless speak returns TextToSpeech.ERROR or the
                        // engine is gone.
                        int speakResult = tts != null
                                ? tts.speak(text, queueMode, null, "mquake-" + UUID.randomUUID())
                                : TextToSpeech.ERROR;
                        result.success(speakResult != TextToSpeech.ERROR);
                        return;
                    }
                    case "isSpeaking": {
                        TextToSpeech tts = activity.tts;
                        // Answers false both when no engine was ever created and when the engine
                        // is idle.
                        result.success(tts != null && tts.isSpeaking());
                        return;
                    }
                    default:
                        break;
                }
                // Reached only through the inner default, for a method name not matched above.
                // Every matched case returns before this point.
                result.notImplemented();
                return;
            }
            case 1: {
                // Notifications
                Object arguments = call.arguments;
                switch (call.method) {
                    case "cancel": {
                        Map args = arguments instanceof Map ? (Map) arguments : null;
                        // A missing id, or one that is not a Number, skips the cancel but still
                        // answers success with null. intValue truncates, so 7.9 cancels id 7.
                        Object idValue = (args != null ? args : Collections.emptyMap()).get("id");
                        if (idValue instanceof Number) {
                            int id = ((Number) idValue).intValue();
                            NotificationManager notificationManager =
                                    (NotificationManager) activity.getSystemService("notification");
                            notificationManager.cancel(id);
                        }
                        result.success(null);
                        return;
                    }
                    case "status": {
                        // Answers with the raw string from getNotificationPermissionStatus. show
                        // and requestPermission compare that same string against "granted".
                        result.success(activity.getNotificationPermissionStatus());
                        return;
                    }
                    case "openSettings": {
                        Intent intent;
                        // API 26 and up open this app's notification settings page, selected by
                        // the package extra. Older versions open the general app details page,
                        // addressed by a package: URI.
                        if (Build.VERSION.SDK_INT >= 26) {
                            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        } else {
                            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                    .setData(Uri.parse("package:" + activity.getPackageName()));
                        }
                        // Started from the activity, so no NEW_TASK flag is needed. An exception
                        // from startActivity leaves onMethodCall without answering result.
                        activity.startActivity(intent);
                        result.success(null);
                        return;
                    }
                    case "show": {
                        Map args = arguments instanceof Map ? (Map) arguments : null;
                        if (args == null) {
                            args = Collections.emptyMap();
                        }
                        boolean shown = false;
                        // Without granted permission nothing is posted and false is answered. The
                        // same happens when the title is empty after trimming.
                        if (activity.getNotificationPermissionStatus().equals("granted")) {
                            Object titleValue = args.get("title");
                            String title = titleValue instanceof String
                                    ? TextUtil.trim((String) titleValue).toString()
                                    : "";
                            Object bodyValue = args.get("body");
                            String body = bodyValue instanceof String
                                    ? TextUtil.trim((String) bodyValue).toString()
                                    : "";
                            if (title.length() != 0) {
                                // createNotificationChannels runs before every post, ahead of
                                // building on the channel id chosen below.
                                activity.createNotificationChannels();
                                Intent launchIntent = activity.getPackageManager()
                                        .getLaunchIntentForPackage(activity.getPackageName());
                                if (launchIntent == null) {
                                    // The package's launch intent is preferred, with an explicit
                                    // MainActivity intent as fallback. SINGLE_TOP reuses an
                                    // instance already on top instead of stacking another.
                                    launchIntent = new Intent(activity, MainActivity.class);
                                }
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // Request code 0 and an identical launch intent mean every
                                // notification posted here resolves to the same PendingIntent,
                                // which FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE satisfies
                                // the mutability flag that API 31 and up demand.
                                PendingIntent contentIntent =
                                        PendingIntent.getActivity(activity, 0, launchIntent,
                                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                Object silentValue = args.get("silent");
                                // Comparing with Boolean.TRUE through equalsNullSafe makes the
                                // flag true only for a Boolean true. Absent or non-Boolean values
                                // pass null and give false. onlyAlertOnce, liveUpdate and urgent
                                // below follow the same pattern.
                                boolean silent = EmergencyAlertUtil.equalsNullSafe(silentValue instanceof Boolean ? (Boolean) silentValue : null,
                                        Boolean.TRUE);
                                // On API 26 and up, sound is a property of the channel, so
                                // choosing the silent channel is how silence is applied there.
                                String channel = silent ? "mquake_disaster_alerts_silent" : "mquake_disaster_alerts";
                                int sdk = Build.VERSION.SDK_INT;
                                Notification.Builder builder;
                                if (sdk >= 26) {
                                    builder = NotificationUtils.newChannelBuilder(activity, channel);
                                } else {
                                    builder = new Notification.Builder(activity);
                                }
                                // The stock stat_notify_error icon serves as the small icon.
                                // BigTextStyle lets a long body expand past one line, and
                                // autoCancel removes the notification on tap unless liveUpdate
                                // turns that off below.
                                builder.setSmallIcon(android.R.drawable.stat_notify_error)
                                        .setContentTitle(title)
                                        .setContentText(body)
                                        .setStyle(new Notification.BigTextStyle().bigText(body))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true);
                                Object onlyAlertOnceValue = args.get("onlyAlertOnce");
                                builder.setOnlyAlertOnce(EmergencyAlertUtil.equalsNullSafe(
                                                onlyAlertOnceValue instanceof Boolean ? (Boolean) onlyAlertOnceValue : null,
                                                Boolean.TRUE))
                                        .setCategory("alarm")
                                        .setVisibility(Notification.VISIBILITY_PUBLIC);
                                Object liveUpdateValue = args.get("liveUpdate");
                                if (EmergencyAlertUtil.equalsNullSafe(liveUpdateValue instanceof Boolean ? (Boolean) liveUpdateValue : null,
                                        Boolean.TRUE)) {
                                    // A live update is ongoing and survives a tap, so the
                                    // autoCancel set above is switched back off.
                                    builder.setOngoing(true).setAutoCancel(false);
                                    if (sdk >= 36) {
                                        // Live update options are looked up reflectively; failures are ignored
                                        try {
                                            Method setShortCriticalText = builder.getClass()
                                                    .getMethod("setShortCriticalText", String.class);
                                            Object shortTextValue = args.get("shortCriticalText");
                                            String shortText = shortTextValue instanceof String
                                                    ? (String) shortTextValue
                                                    : null;
                                            // A missing or non-string shortCriticalText falls back
                                            // to the trimmed title. Both calls share one try, so
                                            // if setShortCriticalText is absent,
                                            // setRequestPromotedOngoing is never attempted either.
                                            setShortCriticalText.invoke(builder, shortText == null ? title : shortText);
                                            builder.getClass()
                                                    .getMethod("setRequestPromotedOngoing", boolean.class)
                                                    .invoke(builder, Boolean.TRUE);
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                }
                                Object urgentValue = args.get("urgent");
                                if (EmergencyAlertUtil.equalsNullSafe(urgentValue instanceof Boolean ? (Boolean) urgentValue : null, Boolean.TRUE)) {
                                    // PRIORITY_HIGH only matters below API 26. Newer
                                    // versions take importance from the channel.
                                    builder.setPriority(Notification.PRIORITY_HIGH);
                                }
                                // Below API 26 there are no channels, so silence must be set on
                                // the builder itself: defaults 0 drops the default sound,
                                // vibration and lights, and the sound is cleared.
                                if (silent && Build.VERSION.SDK_INT < 26) {
                                    builder.setDefaults(0);
                                    builder.setSound(null);
                                }
                                Object idValue = args.get("id");
                                // Without a numeric id, the title's hashCode serves as the id, so
                                // two shows with the same title replace each other. For example,
                                // title "A" hashes to 65.
                                int id = idValue instanceof Number ? ((Number) idValue).intValue() : title.hashCode();
                                NotificationManager notificationManager =
                                        (NotificationManager) activity.getSystemService("notification");
                                notificationManager.notify(id, builder.build());
                                shown = true;
                            }
                        }
                        result.success(shown);
                        return;
                    }
                    case "requestPermission": {
                        // The POST_NOTIFICATIONS runtime permission exists only from API 33. Below
                        // that, or when permission is already granted, the current status is
                        // answered straight away.
                        if (Build.VERSION.SDK_INT >= 33
                                && !activity.getNotificationPermissionStatus().equals("granted")) {
                            // At most one permission request is held at a time. A concurrent
                            // second call gets permission_request_busy, and the stored result is
                            // not overwritten.
                            if (activity.pendingPermissionResult != null) {
                                result.error("permission_request_busy", "通知权限请求已在进行中", null);
                                return;
                            }
                            activity.pendingPermissionResult = result;
                            // The result stays in pendingPermissionResult; this method does not
                            // answer it.
                            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 49032);
                            return;
                        }
                        result.success(activity.getNotificationPermissionStatus());
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 2: {
                // Emergency alerts
                Object arguments = call.arguments;
                switch (call.method) {
                    case "canUseOverlay": {
                        // Settings.canDrawOverlays reports whether this app may draw over other
                        // apps.
                        result.success(Settings.canDrawOverlays(activity));
                        return;
                    }
                    case "show": {
                        Map args = arguments instanceof Map ? (Map) arguments : null;
                        if (args == null) {
                            args = Collections.emptyMap();
                        }
                        // Unless the drill flag matches TRUE through equalsNullSafe, an alert is skipped
                        // while isAppInForeground holds, and false is returned.
                        if (!EmergencyAlertUtil.equalsNullSafe(args.get("drill"), Boolean.TRUE) && EmergencyAlertUtil.isAppInForeground(activity)) {
                            result.success(false);
                            return;
                        }
                        // Any failure while building or posting the alert is swallowed. So true
                        // here means only that the foreground check passed, not that the alert
                        // appeared.
                        try {
                            EmergencyAlertUtil.showAlertNotification(activity, args);
                        } catch (Throwable ignored) {
                        }
                        result.success(true);
                        return;
                    }
                    case "openOverlaySettings": {
                        Uri uri = Uri.parse("package:" + activity.getPackageName());
                        // The package: URI points the overlay permission screen at this app. A
                        // failure to open it is ignored, and the call still answers null.
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri);
                        try {
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Throwable ignored) {
                        }
                        result.success(null);
                        return;
                    }
                    case "openAutoStartSettings": {
                        // Tries each settings screen in turn until one can be opened
                        for (Intent intent : new Intent[]{
                                new Intent("miui.intent.action.OP_AUTO_START")
                                        .putExtra("package_name", activity.getPackageName()),
                                new Intent("miui.intent.action.APP_PERM_EDITOR")
                                        .putExtra("extra_pkgname", activity.getPackageName()),
                                new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                        .setData(Uri.parse("package:" + activity.getPackageName()))}) {
                            // startActivity throws when no activity handles an intent, and that
                            // catch is what moves the loop on to the next candidate. The last
                            // candidate is the standard app details page.
                            boolean started;
                            try {
                                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                started = true;
                            } catch (Throwable e) {
                                started = false;
                            }
                            if (started) {
                                break;
                            }
                        }
                        // Null is answered whether or not any candidate screen opened.
                        result.success(null);
                        return;
                    }
                    case "openFullScreenSettings": {
                        Intent intent;
                        // The per-app full-screen intent permission screen exists from API 34.
                        // Earlier versions fall back to the app's notification settings.
                        if (Build.VERSION.SDK_INT >= 34) {
                            intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT")
                                    .setData(Uri.parse("package:" + activity.getPackageName()));
                        } else {
                            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        }
                        try {
                            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (Throwable ignored) {
                        }
                        result.success(null);
                        return;
                    }
                    case "syncConfig": {
                        Map args = arguments instanceof Map ? (Map) arguments : null;
                        if (args == null) {
                            args = Collections.emptyMap();
                        }
                        // Settings default to enabled unless explicitly false
                        boolean autoStartEnabled = !EmergencyAlertUtil.equalsNullSafe(args.get("autoStartEnabled"), Boolean.FALSE);
                        // Mode 0 is MODE_PRIVATE. The two separate apply calls each commit to
                        // memory at once and write to disk asynchronously.
                        activity.getSharedPreferences("mquake_alert_prefs", 0).edit()
                                .putBoolean("auto_start_enabled", autoStartEnabled).apply();
                        boolean eewFullScreenEnabled = !EmergencyAlertUtil.equalsNullSafe(args.get("eewFullScreenEnabled"), Boolean.FALSE);
                        boolean tsunamiFullScreenEnabled = !EmergencyAlertUtil.equalsNullSafe(args.get("tsunamiFullScreenEnabled"), Boolean.FALSE);
                        activity.getSharedPreferences("mquake_alert_prefs", 0).edit()
                                .putBoolean("eew_full_screen_enabled", eewFullScreenEnabled)
                                .putBoolean("tsunami_full_screen_enabled", tsunamiFullScreenEnabled).apply();
                        result.success(null);
                        return;
                    }
                    case "dismiss": {
                        NotificationManager notificationManager =
                                (NotificationManager) activity.getSystemService("notification");
                        // The alert notification is cancelled whether or not an alert activity is
                        // currently showing.
                        notificationManager.cancel(3001);
                        Intent intent = new Intent(activity, EmergencyAlertActivity.class)
                                .setAction("jp.jalnodor.mquake.DISMISS_EMERGENCY_ALERT")
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            // Sending through a PendingIntent delivers the dismiss action to an
                            // open EmergencyAlertActivity; with none open it would open one, so
                            // nothing is sent. If the send is cancelled or fails, the error is
                            // ignored.
                            if (EmergencyAlertUtil.activityRef != null && EmergencyAlertUtil.activityRef.get() != null) {
                                PendingIntent.getActivity(activity, 3002, intent,
                                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).send();
                            }
                        } catch (Throwable ignored) {
                        }
                        result.success(null);
                        return;
                    }
                    case "canFullScreen": {
                        boolean canFullScreen;
                        // Below API 34, full-screen intents need no separate grant, so true is
                        // answered without asking. From API 34,
                        // NotificationManager.canUseFullScreenIntent decides.
                        if (Build.VERSION.SDK_INT < 34) {
                            canFullScreen = true;
                        } else {
                            NotificationManager notificationManager =
                                    (NotificationManager) activity.getSystemService("notification");
                            canFullScreen = notificationManager.canUseFullScreenIntent();
                        }
                        result.success(canFullScreen);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 3: {
                // Home screen widgets
                String method = call.method;
                if (method.equals("update")) {
                    Object arguments = call.arguments;
                    String payload = arguments instanceof String ? (String) arguments : null;
                    // The argument must be a non-empty String. Anything else answers false and
                    // leaves the stored payload untouched.
                    if (payload != null && payload.length() != 0) {
                        boolean valid = true;
                        try {
                            // The parse only validates. The parsed object is discarded and the raw
                            // string is stored unchanged, and a JSON array such as "[1]" fails the
                            // check and gives false.
                            new JSONObject(payload);
                        } catch (Throwable e) {
                            valid = false;
                        }
                        if (valid) {
                            activity.getSharedPreferences("mquake_home_widgets", 0).edit()
                                    .putString("payload", payload).apply();
                            // Widgets are refreshed only after a valid payload has been written,
                            // so they read the new value.
                            WidgetUtils.refreshHomeWidgets(activity);
                        }
                        result.success(valid);
                    } else {
                        result.success(false);
                    }
                } else if (method.equals("consumeLaunchTarget")) {
                    SharedPreferences prefs = activity.getSharedPreferences("mquake_home_widgets", 0);
                    // Read and remove: a stored launch target is answered once and then cleared,
                    // so the next call gets null until something writes the key again.
                    String launchTarget = prefs.getString("launch_target", null);
                    if (launchTarget != null) {
                        prefs.edit().remove("launch_target").apply();
                    }
                    result.success(launchTarget);
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 4: {
                // Background monitoring service
                String method = call.method;
                if (method.equals("start")) {
                    try {
                        Intent intent = new Intent(activity, MquakeForegroundService.class);
                        // From API 26 the start goes through
                        // NotificationUtils.startForegroundService. Under Android's rules, a
                        // service started that way must then call startForeground promptly.
                        if (Build.VERSION.SDK_INT >= 26) {
                            NotificationUtils.startForegroundService(activity, intent);
                        } else {
                            activity.startService(intent);
                        }
                        result.success(true);
                    } catch (Exception e) {
                        // Any Exception thrown while starting becomes the background_start_failed
                        // error, with the exception message as details.
                        result.error("background_start_failed", "无法启动后台监测", e.getMessage());
                    }
                } else if (method.equals("stop")) {
                    // stopService on a service that is not running simply returns false. True is
                    // answered in either case.
                    activity.stopService(new Intent(activity, MquakeForegroundService.class));
                    result.success(true);
                } else {
                    result.notImplemented();
                }
                return;
            }
            case 5: {
                if (call.method.equals("getApplicationSupportDirectory")) {
                    // Answers with the absolute path of the app's internal files directory.
                    result.success(activity.getFilesDir().getAbsolutePath());
                } else {
                    result.notImplemented();
                }
                return;
            }
            default: {
                // Alert sound playback
                if (!call.method.equals("play")) {
                    result.notImplemented();
                } else {
                    Object arguments = call.arguments;
                    String source = arguments instanceof String ? (String) arguments : null;
                    if (source != null && source.length() != 0) {
                        try {
                            // Only one player is kept on the activity. The previous one is
                            // released before its replacement is made, so a new play cuts off any
                            // sound still running.
                            MediaPlayer previous = activity.mediaPlayer;
                            if (previous != null) {
                                previous.release();
                            }
                            MediaPlayer player = new MediaPlayer();
                            activity.mediaPlayer = player;
                            // Audio attributes have to be set before prepare to take effect.
                            // Notification-event usage with sonification content plays the sound
                            // as a notification.
                            player.setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build());
                            // setDataSource(String) takes a file path or URL. prepare is
                            // synchronous, so it blocks this thread until the source is ready.
                            player.setDataSource(source);
                            player.prepare();
                            player.start();
                            // Nothing in this method releases the player when playback ends. It
                            // stays in activity.mediaPlayer until the next play replaces it.
                            result.success(true);
                        } catch (Exception e) {
                            // On failure the new player is released and the field cleared, so no
                            // released player is kept for the next call.
                            MediaPlayer current = activity.mediaPlayer;
                            if (current != null) {
                                current.release();
                            }
                            activity.mediaPlayer = null;
                            result.error("audio_error", "无法播放提示音", e.getMessage());
                        }
                    } else {
                        // A null, non-string or empty source answers false and leaves the current
                        // player alone.
                        result.success(false);
                    }
                }
                return;
            }
        }
    }
}
