/*
 * Starts MainActivity under Robolectric and checks each of its seven channels named mquake/<name>.
 * Each must be handled by a PluginMethodHandler whose channelId is the name's index in the array.
 * An unknown method must answer notImplemented. The launch event sink must be named
 * mquake/launch_events.
 */
package jp.jalnodor.mquake;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.PluginMethodHandler;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndRoutesEachChannelToItsHandler() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] names = {"tts", "notifications", "emergency_alert", "home_widgets", "background_service",
                "path_provider", "alert_sound"};
        for (int id = 0; id < names.length; id++) {
            assertEquals(id, ((PluginMethodHandler) activity.channels.get("mquake/" + names[id]).handler).channelId);
            assertEquals("notImplemented", Dart.call(activity, names[id], "noSuchMethod", null).answer);
        }
        assertEquals("mquake/launch_events", activity.launchEventSink.name);
    }
}
