/*
 * Checks the app's audio feedback under Robolectric: the welcome speech on MainActivity, the
 * acknowledge and reject tones on right and wrong answers in FollowTheHandTest, and a voice prompt
 * from Algorithms when no good movement has happened for a while. Shadow classes record what was
 * spoken or played, so the tests read the last spoken text and the list of tones.
 */
package hoop.hooppremium.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import hoop.hooppremium.MainActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.cognitive.FollowTheHandTest;
import hoop.hooppremium.motor.Algorithms;
import hoop.hooppremium.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class SoundFeedbackActivityTest {

    @Test
    public void mainActivitySpeaksTheWelcomeWhenItStarts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the engine that MainActivity created during setup.
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Text asked for before the engine is ready is spoken once it is
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(a.getString(R.string.welcome_message_1), tts.getLastSpokenText());
    }

    @Test
    public void rightAndWrongAnswersPlayAckAndNack() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FollowTheHandTest.class)
                .putExtra("isScheduled", false);
        FollowTheHandTest a = Robolectric.buildActivity(FollowTheHandTest.class, i).setup().get();
        a.findViewById(R.id.buttonStart).performClick();
        // Reflection reads which side is the right answer for each stimulus.
        Field answer = FollowTheHandTest.class.getDeclaredField("correctAnswer");
        answer.setAccessible(true);

        // A right answer, then after the feedback a wrong one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // A correctAnswer of 0 means the left button is right; the next click uses the opposite
        // mapping to answer wrongly.
        a.findViewById(answer.getInt(a) == 0 ? R.id.buttonLeft : R.id.buttonRight).performClick();
        List<ShadowToneGenerator.Tone> right = ShadowToneGenerator.getPlayedTones();
        // Waits out the feedback so the next stimulus is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2850));
        a.findViewById(answer.getInt(a) == 0 ? R.id.buttonRight : R.id.buttonLeft).performClick();
        List<ShadowToneGenerator.Tone> all = ShadowToneGenerator.getPlayedTones();

        // The click and updateFeedback each play the tone
        assertTypes(ToneGenerator.TONE_PROP_ACK, right);
        // Tones past the count taken after the right answer belong to the wrong answer.
        assertTypes(ToneGenerator.TONE_PROP_NACK, all.subList(right.size(), all.size()));
    }

    private static void assertTypes(int type, List<ShadowToneGenerator.Tone> tones) {
        // Fails on an empty list, so a missing tone is not taken as a pass.
        assertFalse(tones.isEmpty());
        for (ShadowToneGenerator.Tone t : tones) assertEquals(type, t.type());
    }

    @Test
    public void algorithmsMadeWithNewCanPromptWithoutThrowing() {
        Algorithms algorithms = new Algorithms(RuntimeEnvironment.getApplication(), "FrontalF1", 10);
        // An empty exercise type keeps evalMovement from matching a specific exercise.
        Constants.Algorithms.exerciseType = "";
        // A last good movement 19 s ago makes evalMovement speak its prompt
        Constants.Algorithms.last_movementOK_time = 1000L;
        try {
            // The movement is judged at 20000 ms, 19000 ms after the last good one.
            assertFalse(algorithms.evalMovement(0, 20000L, false));
        } finally {
            // The static state is reset, and any timer that was started is cancelled, so later
            // tests do not inherit them.
            Constants.Algorithms.last_movementOK_time = 0L;
            if (Constants.Algorithms.noMovementTimer != null) Constants.Algorithms.noMovementTimer.cancel();
        }
    }
}
