/*
 * A numbered state holding its outgoing transitions. eval tries them in list order and returns the
 * target state of the first one whose events all pass, or -1 if none does.
 */
package hoop.hooppremium.motor.upperlimbs.algorithm;

import java.util.ArrayList;

public class State {

    private ArrayList<Transition> transitions = new ArrayList<Transition>();
    private int initialState;
    private String tag;

    public State(int state, ArrayList<Transition> transitions, String tag) {

        super();
        this.transitions = transitions;
        this.initialState = state;
        this.tag = tag;
    }

    public int eval(boolean start_trial) {

        for (Transition t:transitions) {
            // A matching transition is evaluated a second time to obtain its return value, so its
            // events are computed again.
            if(t.eval(start_trial) != -1)
                return t.eval(start_trial);
        }

        return -1;
    }

    public String calc(boolean start_trial) {
        // Reports only the first event of the first transition; an empty transition list throws
        // here.
        return transitions.get(0).calc(start_trial);
    }

    public int getState() {
        return initialState;
    }

    public String getName() {
        return tag;
    }
}
