/*
 * Checks the alert_sound channel's play method through MainActivity's mediaPlayer field. Also
 * checks that path_provider answers the app's files directory as the support directory.
 */
package jp.jalnodor.mquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundAndDirectoryTest {
    @Test
    public void playsASoundReleasingThePreviousOneAndFailsOnABadSource() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registers media info so the shadow player can prepare this source; the missing path is
        // never registered, so playing it fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sounds/alert.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(true, Dart.call(activity, "alert_sound", "play", "/sounds/alert.mp3").value);
        MediaPlayer first = activity.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());

        assertEquals(true, Dart.call(activity, "alert_sound", "play", "/sounds/alert.mp3").value);
        // A second play releases the first player, which reaches END, before starting a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        MediaPlayer[] failed = new MediaPlayer[1];
        // Captures the player created for the failing source so the test can check it was released
        // too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> failed[0] = player);
        assertEquals("audio_error", Dart.call(activity, "alert_sound", "play", "/sounds/missing.mp3").value);
        // On audio_error no current player is kept.
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(failed[0]).getState());
        // An empty or null path answers false rather than an error.
        assertEquals(false, Dart.call(activity, "alert_sound", "play", "").value);
        assertEquals(false, Dart.call(activity, "alert_sound", "play", null).value);
    }

    @Test
    public void answersTheSupportDirectory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getFilesDir().getAbsolutePath(),
                Dart.call(activity, "path_provider", "getApplicationSupportDirectory", null).value);
    }
}
