package hoop.hooppremium.motor;

import android.content.Context;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;

public class Algorithms extends SoundFeedbackActivity {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = this.getClass().getCanonicalName();

    private Context context;

    /**
     * State machine for simple exercises driven by the left and right sensors.
     * Returns true when both sensors have reached the same position.
     */
    private boolean evalSimpleExercise(int value, long last_movementOK_time, boolean sensorType_left) {

        // Sensors may report in either order. The first side to reach a position waits in an _OK
        // state, and the pair is confirmed only when the opposite sensor reports the same value.
        switch(Constants.Algorithms.exercise_simple_state) {
            case INIT:

                if(value == 0) {

                    // Only the reporting side's position is set, and the other side keeps its
                    // previous value.
                    if(sensorType_left) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                    else {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                }

                else if(value == 1) {
                    // A first reading of 1 means the sensor did not start at 0. Both positions are
                    // marked -1 until some sensor reports 0.
                    Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.INDET_0;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                }

                // Exercise types other than the five named here fall through to the lower_ (feet)
                // prompts. The same mapping is repeated in every case below, always with 500
                // passed to waitingStateTimer.
                if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_down_botharms), 500);

                }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothdown), 500);

                }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                }else{
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet),500);
                }

                break;

            case L0_OK:

                // Only the opposite sensor reporting 0 completes the pair. The same sensor
                // reporting 0 again, or the opposite sensor reporting 1, changes nothing.
                if(!sensorType_left) {

                    if(value == 0) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R0L0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        // evalTime runs on every completed pair, before the feedback text is
                        // replaced.
                        evalTime(last_movementOK_time);

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_botharmsup),500);

                        }else if (Constants.Algorithms.exerciseType.equals("HandsH1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothup),500);

                        }else if (Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_botharmsoutward),500);
                        }
                        else{
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_bothfeetup),500);
                        }

                        // A confirmed pair at 0 overwrites both positions. A side that was left at
                        // -1 when INDET_0 was entered becomes 0 here.
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 0;
                        return true;
                    }
                }
                else {
                    // The side already at 0 went back to 1 before the other side arrived. The pair
                    // is dropped, and the machine waits in INDET_0 for any 0.
                    if(value == 1) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.INDET_0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_down_botharms), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothdown), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);

                        }else{
                            waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet),500);
                        }

                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                    }
                }

                break;

            // Mirror of L0_OK with the sides swapped: the left sensor reporting 0 completes R0L0.
            case R0_OK:

                if(sensorType_left) {

                    if(value == 0) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R0L0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        evalTime(last_movementOK_time);

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_botharmsup),500);

                        }else if (Constants.Algorithms.exerciseType.equals("HandsH1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothup),500);

                        }else if (Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_botharmsoutward),500);
                        }
                        else{
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_bothfeetup),500);
                        }

                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 0;

                        return true;
                    }
                }
                else {
                    // The right side went back to 1 before the left side came down, so both
                    // positions become -1 again.
                    if(value == 1) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.INDET_0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_down_botharms), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothdown), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);

                        }else{
                            waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet),500);
                        }

                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                    }
                }

                break;

            // Any sensor reporting 0 restarts the pair from that side, and a 1 keeps waiting. The
            // down prompt is shown again on every call here, whatever the value.
            case INDET_0:

                if(value == 0) {

                    if(sensorType_left) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                    else {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                }

                if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_down_botharms), 500);

                }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothdown), 500);
                }
                else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                }else{
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet),500);
                }

                break;

            // R0L0 is a confirmed pair at 0. The first sensor to report 1 starts the upward half,
            // and the other side is set to 0. A 0 from either side changes nothing, but the up
            // prompt is still shown.
            case R0L0:

                if(sensorType_left) {

                    if(value == 1) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.L1_OK;
                        Constants.Statistics.leftPosition = 1;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                }
                else {
                    if(value == 1) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R1_OK;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                }

                if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_up_botharms), 500);

                }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothup), 500);

                }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_openbotharms), 500);

                }else{
                    waitingStateTimer(context.getResources().getString(R.string.lower_up_bothfeet),500);
                }

                break;

            // Upward mirror of R0_OK: the left sensor reporting 1 completes R1L1, and the right
            // sensor falling back to 0 drops the pair into INDET_1.
            case R1_OK:

                if(sensorType_left) {
                    if(value == 1) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R1L1;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        evalTime(last_movementOK_time);

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsup);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_botharmsdown),500);

                        }else if (Constants.Algorithms.exerciseType.equals("HandsH1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsup);
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothdown),500);
                        }
                        else if (Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsoutward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_botharmsforward),500);
                        }
                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetup);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_bothfeetdown),500);
                        }

                        // A confirmed pair at 1 overwrites both positions, including a -1 left
                        // when INDET_1 was entered.
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 1;
                        return true;
                    }
                }
                else {
                    // The right side fell back to 0 before the left side rose, so the pair is
                    // dropped and both positions go to -1.
                    if(value == 0) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.INDET_1;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_up_botharms), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothup), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_openbotharms), 500);

                        }else{
                            waitingStateTimer(context.getResources().getString(R.string.lower_up_bothfeet),500);
                        }
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                    }
                }

                break;

            // Mirror of R1_OK with the sides swapped.
            case L1_OK:

                if(!sensorType_left) {
                    if(value == 1) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R1L1;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        evalTime(last_movementOK_time);

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsup);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_botharmsdown),500);

                        }else if (Constants.Algorithms.exerciseType.equals("HandsH1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsup);
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothdown),500);
                        }
                        else if (Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsoutward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_botharmsforward),500);
                        }
                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetup);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_bothfeetdown),500);
                        }

                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 1;
                        return true;
                    }
                }
                else {
                    if(value == 0) {
                        // The left side fell back to 0 before the right side rose. The machine
                        // waits in INDET_1 for any 1.
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.INDET_1;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_up_botharms), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothup), 500);

                        }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_openbotharms), 500);

                        }else{
                            waitingStateTimer(context.getResources().getString(R.string.lower_up_bothfeet),500);
                        }

                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                    }
                }

                break;

            // From a confirmed pair at 1 the machine goes straight to a one-side-down state
            // without passing through INDET_0. The side that has not moved yet is recorded as
            // still at 1.
            case R1L1:

                if(sensorType_left) {

                    if(value == 0) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.L0_OK;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                }
                else {
                    if(value == 0) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 1;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                }

                if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_down_botharms), 500);

                }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothdown), 500);

                }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                }
                else{
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet),500);
                }
                break;

            // Unlike INDET_0, this state shows a prompt only when a 1 arrives. A 0 changes neither
            // the state nor the prompt.
            case INDET_1:

                if(value == 1) {

                    if(sensorType_left) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.L1_OK;
                        Constants.Statistics.leftPosition = 1;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }
                    else {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R1_OK;
                        Constants.Statistics.rightPosition = 1;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                    }

                    if(Constants.Algorithms.exerciseType.equals("FrontalF1") || Constants.Algorithms.exerciseType.equals("LateralL1") || Constants.Algorithms.exerciseType.equals("DiagonalD1")){
                        waitingStateTimer(context.getResources().getString(R.string.upper_up_botharms), 500);

                    }else if(Constants.Algorithms.exerciseType.equals("HandsH1")){
                        waitingStateTimer(context.getResources().getString(R.string.upper_hands_bothup), 500);

                    }else if(Constants.Algorithms.exerciseType.equals("OpeningO1")){
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_openbotharms), 500);
                    }
                    else{
                        waitingStateTimer(context.getResources().getString(R.string.lower_up_bothfeet),500);
                    }
                }

                break;

        }
        // Every call that does not complete a pair reaches here, including calls with unknown
        // values and calls that arrive in an order that is ignored.
        return false;
    }
}
