/*
 * Main screen that registers seven named method channels, each served by a PluginMethodHandler,
 * plus an event channel for launch targets. It owns the text-to-speech engine and a media player,
 * and releases both in onDestroy. Voice-list and notification-permission requests are stored as
 * pending results. onInit, onRequestPermissionsResult or onDestroy completes each one and clears
 * it, so every result is answered at most once. Widget launch targets that arrive by new intent
 * are saved to preferences and also sent on the event channel.
 */
package jp.jalnodor.mquake;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AndroidCompat;
import unnamed.BaseActivity;
import unnamed.ChannelResult;
import unnamed.CollectionsHelper;
import unnamed.MapUtils;
import unnamed.NotificationUtils;
import unnamed.PlatformChannel;
import unnamed.PluginMethodHandler;
import unnamed.Values;
import unnamed.VoiceEntry;

public final class MainActivity extends BaseActivity implements TextToSpeech.OnInitListener {
    /** Whether the text-to-speech engine initialized successfully. */
    public boolean ttsReady = false;

    public MediaPlayer mediaPlayer;

    /**
     * Each alert channel is built only when lookup finds none, so repeated calls do not rebuild an
     * existing channel. Below API 26 nothing happens.
     */
    public final void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            Object sys = getSystemService("notification");
            NotificationManager nm = (NotificationManager) sys;

            if (NotificationUtils.findPrimaryChannel(nm) == null) {
                AndroidCompat.beginChannelSetup();
                NotificationChannel ch = NotificationUtils.createPrimaryChannel();
                NotificationUtils.configurePrimaryChannel(ch);
                AndroidCompat.configureAlertChannel(ch);
                AndroidCompat.finishChannelSetup(ch);
                nm.createNotificationChannel(ch);
            }

            if (NotificationUtils.findSecondaryChannel(nm) == null) {
                AndroidCompat.beginChannelSetup();
                NotificationChannel ch = NotificationUtils.createSecondaryChannel();
                NotificationUtils.configureSecondaryChannel(ch);
                AndroidCompat.applyExtraChannelSettings(ch);
                AndroidCompat.configureAlertChannel(ch);
                AndroidCompat.finishChannelSetup(ch);
                nm.createNotificationChannel(ch);
            }
        }
    }

    public final String getNotificationPermissionStatus() {
        // Below API 33 there is no runtime notification permission to check, so the answer is
        // always "granted".
        if (Build.VERSION.SDK_INT < 33) return "granted";
        int perm = checkSelfPermission("android.permission.POST_NOTIFICATIONS");
        return perm == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
    }

    /**
     * Returns one ordered map per voice. id and name both hold the voice name, locale and lcid
     * both hold its language tag, and gender is "". A null engine or null voice set gives an empty
     * list.
     */
    public final List listVoices() {
        TextToSpeech tts = this.tts;
        Iterable<Voice> voices = tts != null ? tts.getVoices() : null;
        if (voices == null) return Values.EMPTY;
        List<Map<Object, Object>> result = new ArrayList<>(CollectionsHelper.iterableSize(voices));
        for (Voice v : voices) {
            VoiceEntry[] entries = {
                    new VoiceEntry("id", v.getName()),
                    new VoiceEntry("name", v.getName()),
                    new VoiceEntry("locale", v.getLocale().toLanguageTag()),
                    new VoiceEntry("lcid", v.getLocale().toLanguageTag()),
                    new VoiceEntry("gender", "")
            };
            Map<Object, Object> map = new LinkedHashMap<>(MapUtils.mapCapacity(5));
            // The bound of 5 matches the length of the entries array above.
            for (int i = 0; i < 5; i++) {
                VoiceEntry entry = entries[i];
                map.put(entry.first, entry.second);
            }
            result.add(map);
        }
        return result;
    }

    /** True only between onResume and onPause. */
    public static boolean isInForeground = false;

    public TextToSpeech tts;

    public PlatformChannel launchEventSink;

    /**
     * Completed in onInit once the engine reports its status.
     */
    public ChannelResult pendingVoicesResult;

    /**
     * Completed in onRequestPermissionsResult.
     */
    public ChannelResult pendingPermissionResult;

    /** PluginMethodHandler's channel ids are the positions of these names. */
    @Override
    public final void configureFlutterEngine() {
        // Each channel's id is its position here, so reordering these names changes which id
        // serves which channel.
        String[] names = {"mquake/tts", "mquake/notifications", "mquake/emergency_alert", "mquake/home_widgets",
                "mquake/background_service", "mquake/path_provider", "mquake/alert_sound"};
        for (int id = 0; id < names.length; id++) {
            channel(names[id]).setMethodCallHandler(new PluginMethodHandler(this, id));
        }
        launchEventSink = channel("mquake/launch_events");
    }

    @Override
    public final void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    public final void onPause() {
        super.onPause();
        isInForeground = false;
    }

    @Override
    public final void onInit(int status) {
        // A voice request made before initialization gets its reply here: the voice list on
        // success, an error otherwise.
        this.ttsReady = status == TextToSpeech.SUCCESS;
        ChannelResult pending = this.pendingVoicesResult;
        this.pendingVoicesResult = null;
        if (pending == null) return;
        if (this.ttsReady) {
            pending.success(listVoices());
        } else {
            pending.error("tts_unavailable", "系统文字转语音不可用", null);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String target = intent.getStringExtra("mquake_widget_target");
        if (target != null) {
            // Persist the target so it can still be read later.
            getSharedPreferences("mquake_home_widgets", 0)
                    .edit()
                    .putString("launch_target", target)
                    .apply();
            // Also forward it right away if a channel is attached.
            PlatformChannel sink = launchEventSink;
            if (sink != null) sink.sendEvent("launchTarget", target, null);
        }
    }

    @Override
    public final void onDestroy() {
        // Pending calls are answered before teardown, the voices with an empty list and the
        // permission with "denied", so callers do not wait forever.
        ChannelResult pending = this.pendingVoicesResult;
        if (pending != null) pending.success(Values.EMPTY);
        this.pendingVoicesResult = null;
        ChannelResult pendingPerm = this.pendingPermissionResult;
        if (pendingPerm != null) pendingPerm.success("denied");
        this.pendingPermissionResult = null;
        TextToSpeech localTts = this.tts;
        if (localTts != null) localTts.shutdown();
        this.tts = null;
        MediaPlayer localMp = this.mediaPlayer;
        if (localMp != null) localMp.release();
        this.mediaPlayer = null;
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored here.
        if (requestCode == 49032) {
            ChannelResult pending = this.pendingPermissionResult;
            this.pendingPermissionResult = null;
            if (pending != null) pending.success(getNotificationPermissionStatus());
        }
    }
}
