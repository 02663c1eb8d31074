/*
 * Checks the home_widgets channel, the widget launch target handed to Dart, and the byte layout of
 * TaggedBytes. A fake installed provider for QuakeWidget lets the redraw broadcast be matched to
 * its component. The stored payload is read back from the mquake_home_widgets preferences.
 */
package jp.jalnodor.mquake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.TaggedBytes;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    @Test
    public void updateStoresAValidPayloadAndAsksTheWidgetsToRedraw() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(activity, "jp.jalnodor.mquake.QuakeWidget");
        shadowOf(AppWidgetManager.getInstance(activity)).addInstalledProvider(provider);
        SharedPreferences store = activity.getSharedPreferences("mquake_home_widgets", 0);

        // A JSON object is stored as the payload, and an APPWIDGET_UPDATE broadcast is sent to the
        // provider.
        assertEquals(true, Dart.call(activity, "home_widgets", "update", "{\"n\":1}").value);
        assertEquals("{\"n\":1}", store.getString("payload", null));
        Intent redraw = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, redraw.getAction());
        assertEquals(provider.provider, redraw.getComponent());

        // A JSON array or an empty string is refused and leaves the last stored payload in place.
        assertEquals(false, Dart.call(activity, "home_widgets", "update", "[1]").value);
        assertEquals(false, Dart.call(activity, "home_widgets", "update", "").value);
        assertEquals("{\"n\":1}", store.getString("payload", null));
    }

    @Test
    public void widgetTargetIsSentToDartAndConsumedOnce() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object> sent = new ArrayList<>();
        // Records what MainActivity sends to the Dart side on the launch-event channel; without a
        // sink the event would be dropped.
        activity.launchEventSink.dartSide = (call, result) -> sent.add(call.method + " " + call.arguments);
        activity.onNewIntent(new Intent().putExtra("mquake_widget_target", "quake_list"));
        assertEquals(List.of("launchTarget quake_list"), sent);
        // The target is also kept for pulling: the first consume returns it and the second returns
        // null.
        assertEquals("quake_list", Dart.call(activity, "home_widgets", "consumeLaunchTarget", null).value);
        assertNull(Dart.call(activity, "home_widgets", "consumeLaunchTarget", null).value);
    }

    @Test
    public void taggedBytesAreTheTagAndABigEndianInt() {
        // One tag byte is followed by the value as four big-endian bytes: 3600 is 0x00000E10 after
        // tag 1, and 20000 is 0x00004E20 after tag 0.
        assertArrayEquals(new byte[]{1, 0, 0, 0x0E, 0x10}, TaggedBytes.ofTypeOne(3600).bytes);
        assertArrayEquals(new byte[]{0, 0, 0, 0x4E, 0x20}, TaggedBytes.ofTypeZero(20000).bytes);
        assertEquals(0, TaggedBytes.EMPTY.bytes.length);
    }
}
