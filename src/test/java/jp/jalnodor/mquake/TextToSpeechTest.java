/*
 * Checks the tts channel against Robolectric's text-to-speech shadow, which gets two voices before
 * MainActivity builds its engine. init() drives the engine's start by hand, firing the captured
 * OnInitListener with a status. Calls to voices made before that wait for the status.
 */
package jp.jalnodor.mquake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechTest {
    private MainActivity activity;
    private final Voice japanese = new Voice("ja-voice", Locale.JAPAN, 300, 300, false, null);

    @Before
    public void setUp() {
        ShadowTextToSpeech.addVoice(japanese);
        ShadowTextToSpeech.addVoice(new Voice("en-voice", Locale.US, 300, 300, false, null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void init(int status) {
        shadowOf(activity.tts).getOnInitListener().onInit(status);
    }

    @Test
    public void voicesWaitForTheEngineAndALaterCallReplacesTheWaitingOne() {
        Dart first = Dart.call(activity, "tts", "voices", null);
        Dart second = Dart.call(activity, "tts", "voices", null);
        // Only one voices call waits: the first is answered with an empty list as soon as the
        // second replaces it, and the second is answered after init.
        assertEquals(List.of(), first.value);
        assertEquals(null, second.answer);
        init(TextToSpeech.SUCCESS);
        List<Map<Object, Object>> voices = (List<Map<Object, Object>>) second.value;
        // Each voice becomes a map in which id and name are the voice name, locale and lcid are
        // the language tag, and gender is empty.
        assertEquals(Map.of("id", "ja-voice", "name", "ja-voice", "locale", "ja-JP", "lcid", "ja-JP", "gender", ""),
                voices.get(0));
        assertEquals(2, voices.size());
    }

    @Test
    public void voicesFailWhenTheEngineDoesNotStart() {
        Dart waiting = Dart.call(activity, "tts", "voices", null);
        init(TextToSpeech.ERROR);
        // A failed init answers the waiting call with the error tts_unavailable.
        assertEquals("tts_unavailable", waiting.value);
    }

    @Test
    public void speakChoosesTheVoiceOrLanguageAndUrgentFlushes() {
        // Before init, speak answers false.
        assertEquals(false, Dart.call(activity, "tts", "speak", Map.of("text", "hi")).value);
        Dart.call(activity, "tts", "voices", null);
        init(TextToSpeech.SUCCESS);
        ShadowTextToSpeech engine = shadowOf(activity.tts);
        // Text that is only whitespace, including the ideographic space U+3000, is refused.
        assertEquals(false, Dart.call(activity, "tts", "speak", Map.of("text", " \u3000")).value);

        assertEquals(true, Dart.call(activity, "tts", "speak",
                Map.of("text", "地震です", "voice", "ja-voice", "language", "en-US", "urgent", true)).value);
        assertEquals("地震です", engine.getLastSpokenText());
        assertEquals(japanese, engine.getCurrentVoice());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        // Without a voice, the language tag sets the locale, and without urgent the utterance is
        // queued behind the others.
        Dart.call(activity, "tts", "speak", Map.of("text", "next", "language", "zh-CN", "rate", 9));
        assertEquals(Locale.CHINA, engine.getCurrentLanguage());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());

        // stop answers true and stops the engine; isSpeaking then reports false.
        assertEquals(true, Dart.call(activity, "tts", "stop", null).value);
        assertTrue(engine.isStopped());
        assertFalse((Boolean) Dart.call(activity, "tts", "isSpeaking", null).value);
    }
}
