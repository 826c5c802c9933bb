/*
 * Groups events that must all pass for a change to finalState.
 */
package hoop.hooppremium.motor.upperlimbs.algorithm;

import java.util.ArrayList;

public class Transition {

    private ArrayList<Event> events = new ArrayList<Event>();
    private int finalState;

    public Transition(ArrayList<Event> events, int finalState) {
        super();
        this.events = events;
        this.finalState = finalState;
    }

    public int eval(boolean start_trial) {

        boolean trans = true;

        // Because && short-circuits, events after the first failing one are not evaluated. An
        // empty list leaves trans true, so the transition always fires.
        for (Event e : events) {
            trans = trans && e.eval(start_trial);
        }

        if(trans)
            return finalState;
        else
            return -1; //Not transition
    }

    public String calc(boolean start_trial) {
        return events.get(0).calc(start_trial);
    }
}
