package hoop.hooppremium.motor;

import android.content.Context;

import hoop.hooppremium.R;
import hoop.hooppremium.motor.upperlimbs.algorithm.Event;
import hoop.hooppremium.motor.upperlimbs.algorithm.State;
import hoop.hooppremium.motor.upperlimbs.algorithm.StateMachine;
import hoop.hooppremium.motor.upperlimbs.algorithm.Transition;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;

import java.util.ArrayList;

public class Algorithms extends SoundFeedbackActivity{
    /**
     * Must be non-null before evalMovement runs, since the spoken prompt is read from its
     * resources.
     */
    private Context context;

    /**
     * State machine for horizontal arm swing repetitions
     *
     * @param angles Angle series read by the events (indexes 0 to 5)
     * @param side Selects which of the two single-event exits leads to which state
     * @return State machine for the algorithm
     */
    private StateMachine createArmSwingHorizontalSM(ArrayList<float[]> angles, boolean side) {

        // The list needs at least six entries, or get() throws IndexOutOfBoundsException.
        float[] angle_circle = angles.get(0);
        float[] angle_side = angles.get(1);
        float[] angle_front = angles.get(2);
        float[] angle_back = angles.get(3);
        float[] angle_near_front = angles.get(4);
        float[] angle_near_back = angles.get(5);

        // Create State Machine


        ArrayList<State> states = new ArrayList<>();

        // The number in each list name is not the state it leads to. exit_event_1 leads to 0,
        // exit_event_2 to 2, exit_event_3 to 3 and exit_event_4 to 1.
        ArrayList<Event> exit_event_1 = new ArrayList<>();
        ArrayList<Event> exit_event_3 = new ArrayList<>();

        ArrayList<Event> exit_event_2 = new ArrayList<>();
        ArrayList<Event> exit_event_4 = new ArrayList<>();

        ArrayList<Event> exit_event_end1 = new ArrayList<>();
        ArrayList<Event> exit_event_end2 = new ArrayList<>();

        Event open_back;
        Event open_near_front;
        Event open_near_back;
        Event open_front;

        Event close_back;
        Event close_near_front;
        Event close_near_back;
        Event close_front;

        Event back_true;
        Event back_false;

        Event end_back;
        Event end_front;

        // Both branches build the same events with the same arguments. The only difference is that
        // back_true and back_false trade places between exit_event_2 and exit_event_3, so side
        // only decides which one leads to state 2 and which to state 3.
        if (side){
            open_back = new Event(angle_back, 2, false, 0.2f);
            open_near_front = new Event(angle_near_front, 2, false, 0.15f);
            open_near_back = new Event(angle_near_back, 2, false, 0.15f);
            open_front = new Event(angle_front, 0, true, 0.7f);
            back_true = new Event(angle_near_back, 0, true, 0.15f);
            // The close_* events take the same arguments as the matching open_* events, but they
            // are separate objects, so exit_event_1 and exit_event_4 share no Event instance.
            close_back = new Event(angle_back, 2, false, 0.2f);
            close_near_front = new Event(angle_near_front, 2, false, 0.15f);
            close_near_back = new Event(angle_near_back, 2, false, 0.15f);
            close_front = new Event(angle_front, 0, true, 0.7f);
            back_false = new Event(angle_near_back, 0, false, -0.15f);
            end_back = new Event(angle_back, 2, true, 0.2f);
            end_front = new Event(angle_front, 0, false, 0.7f);

            exit_event_4.add(close_back);
            exit_event_4.add(close_near_front);
            exit_event_4.add(close_near_back);
            exit_event_4.add(close_front);
            exit_event_1.add(open_back);
            exit_event_1.add(open_near_front);
            exit_event_1.add(open_near_back);
            exit_event_1.add(open_front);
            exit_event_2.add(back_true);
            exit_event_3.add(back_false);
            exit_event_end1.add(end_back);
            exit_event_end2.add(end_front);
        }else{
            open_back = new Event(angle_back, 2, false, 0.2f);
            open_near_front = new Event(angle_near_front, 2, false, 0.15f);
            open_near_back = new Event(angle_near_back, 2, false, 0.15f);
            open_front = new Event(angle_front, 0, true, 0.7f);
            back_true = new Event(angle_near_back, 0, true, 0.15f);
            close_back = new Event(angle_back, 2, false, 0.2f);
            close_near_front = new Event(angle_near_front, 2, false, 0.15f);
            close_near_back = new Event(angle_near_back, 2, false, 0.15f);
            close_front = new Event(angle_front, 0, true, 0.7f);
            back_false = new Event(angle_near_back, 0, false, -0.15f);
            end_back = new Event(angle_back, 2, true, 0.2f);
            end_front = new Event(angle_front, 0, false, 0.7f);

            exit_event_4.add(close_back);
            exit_event_4.add(close_near_front);
            exit_event_4.add(close_near_back);
            exit_event_4.add(close_front);
            exit_event_1.add(open_back);
            exit_event_1.add(open_near_front);
            exit_event_1.add(open_near_back);
            exit_event_1.add(open_front);
            exit_event_2.add(back_false);
            exit_event_3.add(back_true);
            exit_event_end1.add(end_back);
            exit_event_end2.add(end_front);
        }

        // State 0
        ArrayList<Transition> transitions = new ArrayList<>();
        Transition trans1 = new Transition(exit_event_2, 2);
        Transition trans2 = new Transition(exit_event_1, 0);
        // Only states 0 and 1 have transitions to -1 on the end events. States 2 and 3 can leave
        // only to states 0 to 3.
        Transition trans3 = new Transition(exit_event_end1, -1);
        Transition trans4 = new Transition(exit_event_end2, -1);

        transitions.add(trans1);
        transitions.add(trans2);
        transitions.add(trans3);
        transitions.add(trans4);
        // Each state id equals its index in the states list, and transition targets refer to these
        // ids.
        states.add(new State(0, transitions, "outwards"));

        //State 1
        transitions = new ArrayList<>();
        trans1 = new Transition(exit_event_3, 3);
        trans2 = new Transition(exit_event_4, 1);
        trans3 = new Transition(exit_event_end1, -1);
        trans4 = new Transition(exit_event_end2, -1);

        transitions.add(trans1);
        transitions.add(trans2);
        transitions.add(trans3);
        transitions.add(trans4);
        states.add(new State(1, transitions, "front"));

        //State 2
        transitions = new ArrayList<>();
        trans1 = new Transition(exit_event_4, 1);
        trans2 = new Transition(exit_event_2, 2);
        transitions.add(trans1);
        transitions.add(trans2);
        states.add(new State(2, transitions, "cerrando"));

        //State 3
        transitions = new ArrayList<>();
        trans1 = new Transition(exit_event_3, 3);
        trans2 = new Transition(exit_event_1, 0);
        // Unlike the other states, the transition to 0 is added before the self-transition here.
        transitions.add(trans2);
        transitions.add(trans1);
        states.add(new State(3, transitions, "abriendo"));

        return new StateMachine(states);

    }


    /**
     * State machine for counting repetitions
     *
     * @param angles Angle series; only index 3 is read
     * @return State machine for the algorithm
     */
    private StateMachine createCounterSM(ArrayList<float[]> angles) {

        // Declare variables for angles
        float[] angle_i = angles.get(3);

        // Create State Machine
        ArrayList<State> states = new ArrayList<>();

        // Exit events
        Event exit_event_1 = new Event(angle_i, 0, true, 0.2f);
        // This uses the opposite flag and the negated threshold of exit_event_1, so the two events
        // differ only in direction.
        Event exit_event_2 = new Event(angle_i, 0, false, -0.2f);

        ArrayList<Event> exit_event_1_list = new ArrayList<>();
        exit_event_1_list.add(exit_event_1);

        ArrayList<Event> exit_event_2_list = new ArrayList<>();
        exit_event_2_list.add(exit_event_2);

        // State 0
        ArrayList<Transition> transitions = new ArrayList<>();
        Transition trans1 = new Transition(exit_event_1_list, 1);
        Transition trans2 = new Transition(exit_event_2_list, 0);
        transitions.add(trans1);
        transitions.add(trans2);
        // Both states list a transition to each state, including to themselves. The only
        // difference is the order in which they are added.
        states.add(new State(0, transitions, "half_movement"));

        //State 1
        transitions = new ArrayList<>();
        trans1 = new Transition(exit_event_2_list, 0);
        trans2 = new Transition(exit_event_1_list, 1);
        transitions.add(trans1);
        transitions.add(trans2);
        states.add(new State(1, transitions, "movement"));

        return new StateMachine(states);

    }

    /**
     * Main method to guide patient and check performance
     *
     */
    public boolean evalMovement(int analyzed_joint, long time, boolean right_hemiplegic) {

        // Zero means no successful movement has been recorded yet, so no prompt is spoken. time
        // must use the same millisecond clock. For example, last 10000 and time 26000 give 16000 >
        // 15000, so the prompt is spoken. Nothing here changes last_movementOK_time, so the prompt
        // is spoken again on each later call until that value changes.
        if(Constants.Algorithms.last_movementOK_time > 0L && time - Constants.Algorithms.last_movementOK_time > 15000L){
            speak.speakFlush(context.getResources().getString(R.string.tts_follow_exercise));
        }
        // This runs on every call, whether or not the prompt above was spoken.
        noMovementTimer(context.getResources().getString(R.string.tts_follow_exercise), 15000);

        // An exerciseType that matches no case returns false. A null exerciseType throws
        // NullPointerException when the String switch runs.
        boolean value = false;
        switch (Constants.Algorithms.exerciseType) {
            case "FrontalF1":
                value = evalSimpleExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "FrontalF2":
                value = evalSeparatelyExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "FrontalF3":
                value = evalAlternateExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "FrontalF4":
                value = evalSequentialExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "FrontalF5":
                // Counter exercises get no time argument.
                value = evalCounterExercise(analyzed_joint, right_hemiplegic);
                break;
            case "LateralL1":
                value = evalSimpleExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "LateralL2":
                value = evalSeparatelyExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "LateralL3":
                value = evalAlternateExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "LateralL4":
                value = evalSequentialExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "LateralL5":
                value = evalCounterExercise(analyzed_joint, right_hemiplegic);
                break;
            case "DiagonalD1":
                value = evalSimpleExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "DiagonalD2":
                value = evalSeparatelyExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "DiagonalD3":
                value = evalSequentialExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "OpeningO1":
                value = evalSimpleExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "OpeningO2":
                value = evalSeparatelyExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "OpeningO3":
                value = evalSequentialExercise(analyzed_joint, time, right_hemiplegic);
                break;
            // Hand exercises swap joints 0 and 1; any other joint becomes -1
            case "HandsH1":
                value = evalSimpleExercise(analyzed_joint == 0 ? 1 : analyzed_joint == 1 ? 0 : -1, time, right_hemiplegic);
                break;
            case "HandsH2":
                value = evalSequentialExercise(analyzed_joint == 0 ? 1 : analyzed_joint == 1 ? 0 : -1, time, right_hemiplegic);
                break;
            // HandsH3 passes the joint unswapped, unlike H1 and H2.
            case "HandsH3":
                value = evalCounterExercise(analyzed_joint, right_hemiplegic);
                break;
            // B1 and B2 pass the joint unchanged. Only B3 and B4 swap joints.
            case "BalanceB1":
                value = evalFootSwingSeparatelyExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "BalanceB2":
                value = evalFootSwingSequentialExercise(analyzed_joint, time, right_hemiplegic);
                break;
            // Joints 1 and 8 are swapped for these exercises
            case "BalanceB3":
                value = evalSeparatelyExercise(analyzed_joint == 1 ? 8 : analyzed_joint == 8 ? 1 : analyzed_joint, time, right_hemiplegic);
                break;
            case "BalanceB4":
                value = evalFootSequentialExercise(analyzed_joint == 1 ? 8 : analyzed_joint == 8 ? 1 : analyzed_joint, time, right_hemiplegic);
                break;
            case "StrengthenS1":
                value = evalSimpleExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "StrengthenS2":
                value = evalSeparatelyExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "StrengthenS3":
                value = evalFootSequentialExercise(analyzed_joint, time, right_hemiplegic);
                break;
        }
        return value;
    }
}
