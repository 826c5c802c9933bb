/*
 * Tests StateMachine on a two-state up/down machine built over two shared float buffers, and tests
 * the absolute-mean Event on its own. The test refills the buffers with constants between calls to
 * evalCurrentState. The Events hold those same arrays, so each evaluation sees the latest values
 * without the machine being rebuilt.
 */
package hoop.hooppremium.motor.upperlimbs.algorithm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class StateMachineTest {

    /**
     * Both buffers are final and handed to the Events in upDown. set() refills them in place,
     * which changes what the next evaluation reads.
     */
    private final float[] samples = new float[4];
    private final float[] other = new float[4];

    private void set(float[] data, float value) {
        Arrays.fill(data, value);
    }

    // State 0 "down" goes up when the mean of samples passes 0.5 and the mean of other stays at
    // or below 1; state 1 "up" goes down when the mean falls to -0.5 or below
    private StateMachine upDown() {
        ArrayList<Event> toUp = new ArrayList<Event>();
        toUp.add(new Event(samples, 0, true, 0.5F));
        toUp.add(new Event(other, 0, false, 1.0F));
        ArrayList<Event> toDown = new ArrayList<Event>();
        toDown.add(new Event(samples, 0, false, -0.5F));
        ArrayList<Transition> fromDown = new ArrayList<Transition>();
        fromDown.add(new Transition(toUp, 1));
        ArrayList<Transition> fromUp = new ArrayList<Transition>();
        fromUp.add(new Transition(toDown, 0));
        ArrayList<State> states = new ArrayList<State>();
        states.add(new State(0, fromDown, "down"));
        states.add(new State(1, fromUp, "up"));
        return new StateMachine(states);
    }

    @Test
    public void transitionFiresOnlyWhenAllItsEventsHold() {
        StateMachine sm = upDown();
        assertEquals("down", sm.getCurrentStateName());

        set(samples, 0.4F);
        // A mean of 0.4 is not above 0.5, so no transition fires, evalCurrentState reports "-1"
        // and the state stays the same.
        assertEquals("-1", sm.evalCurrentState(true));
        assertEquals(0, sm.getCurrentStateNumber());

        set(samples, 0.8F);
        set(other, 2.0F);
        // The samples condition holds (0.8 > 0.5), but other's mean of 2.0 is above 1.0. Both
        // events of the transition must hold, so the machine stays down.
        assertEquals("-1", sm.evalCurrentState(true));
        assertEquals(0, sm.getCurrentStateNumber());

        set(other, 0.0F);
        assertEquals("1", sm.evalCurrentState(true));
        assertEquals("up", sm.getCurrentStateName());

        // Only the current state's transitions move the machine
        assertEquals("-1", sm.evalCurrentState(true));
        set(samples, -0.5F);
        assertEquals("0", sm.evalCurrentState(true));
        assertEquals("down", sm.getCurrentStateName());
    }

    @Test
    public void absoluteMeanEventComparesMagnitude() {
        float[] data = {-2.0F, -2.0F};
        // The mean of {-2, -2} is -2, with magnitude 2.0. "Above 1.5" is true, "at or below 1.5"
        // is false, and calc returns the magnitude as text.
        assertEquals(true, new Event(data, 2, true, 1.5F).eval(true));
        assertEquals(false, new Event(data, 2, false, 1.5F).eval(true));
        assertEquals("2.0", new Event(data, 2, true, 1.5F).calc(true));
    }
}
