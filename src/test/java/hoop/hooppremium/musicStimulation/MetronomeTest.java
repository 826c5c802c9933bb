/*
 * Runs the Metronome in two ways. The first is inside the TapOnTheDrumToTheRhythm activity under
 * Robolectric, reading its private fields by reflection. The second is standalone on a worker
 * thread, with a main-looper Handler counting the messages it posts. play() blocks and keeps real
 * time, so the loops mix Thread.sleep with draining the shadowed main looper. Each loop is capped
 * by a try count, so a stalled metronome fails an assertion instead of hanging.
 */
package hoop.hooppremium.musicStimulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import hoop.hooppremium.R;
import hoop.hooppremium.fingertapping.TapOnTheDrumToTheRhythm;

@RunWith(RobolectricTestRunner.class)
public class MetronomeTest {

    /**
     * Looks the field up on the object's own class only, not its superclasses, so renaming a field
     * in the activity breaks these tests.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void tapToTheRhythmGetsTheBeatsWhileTheMetronomeRuns() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TapOnTheDrumToTheRhythm.class)
                .putExtra("isScheduled", false);
        ActivityController<TapOnTheDrumToTheRhythm> c =
                Robolectric.buildActivity(TapOnTheDrumToTheRhythm.class, i).setup();
        TapOnTheDrumToTheRhythm a = c.get();
        a.findViewById(R.id.buttonStart).performClick();
        // The first tap starts the metronome at 120 bpm, a beat every 500 ms; half a beat after
        // each beat the on-time window opens
        a.findViewById(R.id.buttonFTSTap).performClick();
        ShadowLooper lp = shadowOf(Looper.getMainLooper());
        // Waits for two beats for up to 50 rounds, about 5 s. Each round sleeps 100 ms of real
        // time and advances 100 ms of looper time.
        for (int n = 0; n < 50 && (Integer) field(a, "nbeeps") < 2; n++) {
            Thread.sleep(100);
            lp.idleFor(Duration.ofMillis(100));
        }
        assertTrue((Integer) field(a, "nbeeps") >= 2);
        // Advances the looper in 250 ms steps, half a beat, until the activity's beep flag opens
        // the on-time window, so the next tap counts as on time.
        for (int n = 0; n < 10 && !(Boolean) field(a, "beep"); n++) lp.idleFor(Duration.ofMillis(250));
        a.findViewById(R.id.buttonFTSTap).performClick();
        assertEquals(1, field(a, "numberOfTapsOnTime"));

        // Leaving pauses the metronome, and its task then stops and drops it
        c.pause().stop().destroy();
        // The metronome's own task clears this field from another thread, so this polls real time
        // for up to about 1 s.
        for (int n = 0; n < 100 && field(a, "metronome") != null; n++) Thread.sleep(10);
        assertEquals(null, field(a, "metronome"));
    }

    @Test
    public void silentTicksKeepTheClockAndAPauseBeforePlayEndsIt() throws Exception {
        final AtomicInteger messages = new AtomicInteger();
        final Metronome m = new Metronome(50, 600);
        // The handler only counts messages. Since it is bound to the main looper, messages are
        // delivered only when the test idles that looper.
        m.setmHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.incrementAndGet();
            }
        });
        // With both sounds set to 0, the ticks make no sound, yet beats and messages must still
        // follow the clock.
        m.setBeatSound(0);
        m.setSound(0);
        final int[] beats = new int[1];
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // play() blocks this worker thread until the metronome is paused, then returns the
                // number of beats played.
                beats[0] = m.play();
            }
        });
        long start = System.nanoTime();
        t.start();
        // Drains the main looper after each 100 ms sleep so posted beats get counted, stopping at
        // three messages or after about 5 s.
        for (int n = 0; n < 50 && messages.get() < 3; n++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        m.pause();
        // The 1 s timeout keeps a play() that never returns from hanging the test.
        t.join(1000);
        long elapsedMs = (System.nanoTime() - start) / 1000000L;
        m.stop();
        // A second stop must not throw.
        m.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // One beat every 100 ms by the clock
        assertTrue(beats[0] >= 3 && beats[0] <= elapsedMs / 100 + 1);
        assertEquals(beats[0], messages.get());

        // A pause before play makes play return at once with zero beats.
        Metronome early = new Metronome(50, 60);
        early.pause();
        assertEquals(0, early.play());
    }
}
