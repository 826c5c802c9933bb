/*
 * Steps through numbered states, starting at state 0. Each evalCurrentState call runs the
 * transitions of the state whose number equals currentState and, if one fires, moves currentState
 * to that transition's target.
 */
package hoop.hooppremium.motor.upperlimbs.algorithm;

import java.util.ArrayList;

public class StateMachine {

    private ArrayList<State> states = new ArrayList<State>();

    private int currentState;


    public StateMachine(ArrayList<State> states) {
        super();
        this.states = states;
        this.currentState = 0;
    }

    /**
     * Returns the new state number as text, or "-1" when no transition fired or no state carries
     * the current number, in which case currentState stays as it was. Example: current 0 with a
     * passing transition to 2 returns "2" and sets currentState to 2.
     */
    public String evalCurrentState(boolean start_trial){

        int numCurrentState = -1;

        for (State s:states) {
            // every state is evaluated, not only the current one
            s.eval(start_trial);
            // If several states share a number, the last one in the list decides, and a -1 from it
            // overwrites an earlier match.
            if(s.getState() == currentState)
                numCurrentState = s.eval(start_trial);
        }

        if(numCurrentState != -1)
            currentState = numCurrentState;

        return  String.valueOf(numCurrentState);
    }

    public String calc(boolean start_trial) {
        return  states.get(0).calc(start_trial);
    }

    public String getCurrentStateName(){

        // Stays empty when no state carries the current number.
        String state_name = "";

        for (State s:states) {
            if(s.getState() == currentState)
                state_name = s.getName();
        }

        return state_name;
    }

    public int getCurrentStateNumber(){
        return currentState;
    }
}
