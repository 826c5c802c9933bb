package hoop.hooppremium.motor;

import android.content.Context;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import java.util.Objects;

/**
 * Holds the foot-sequence exercise state machine. The state lives in static fields of
 * Constants.Algorithms, so progress carries over between calls and is shared by every instance.
 */
public class Algorithms extends SoundFeedbackActivity {

    private final String TAG = this.getClass().getCanonicalName();
    private Context context;
    /**
     * Advances the exercise by one foot event. Event 0 leads to a both-feet-down state, event 1
     * leads to a one-foot-up state, and any other value changes nothing. The flag picks which foot
     * the move counts for. Returns true only when a correct step is completed and passed to
     * evalTime. Calibration, wrong moves and recoveries return false.
     */
    private boolean evalFootSequentialExercise(int foot_event,long last_movementOK_time,boolean isExerciseStable){
        // When hasNext is false the flag is inverted, so every transition below is mirrored to the
        // other foot. This is why the feedback strings further down swap sides on hasNext.
        if(!Constants.Algorithms.hasNext){
            isExerciseStable=!isExerciseStable;
        }
        // There is no default branch, so a state not listed here stays as it is and the call
        // returns false.
        switch (Constants.Algorithms.exercise_foot_sequential_state){
            // Initial calibration
            case INIT:
                // Event 0 picks the starting side from the flag. Event 1 waits in INDET_INIT until
                // the feet are down.
                if(foot_event==0){
                    if(isExerciseStable){
                        // Only leftPosition is written here, so rightPosition keeps whatever value
                        // it held before.
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.L0_OK;
                        // stats update
                        Constants.Statistics.leftPosition=0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                    } else {
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0_OK;
                        // stats update
                        Constants.Statistics.rightPosition=0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                    }
                } else if(foot_event==1){
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_INIT;
                        // stats update
                        Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                }
                break;

            //Both feet down - left correct
            case L0_OK:
                // L0_OK was entered with the flag true, so the correct next step needs it false
                // with event 0. The same flag with event 1 restarts calibration.
                if(!isExerciseStable && foot_event==0){
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L0_R;
                    // stats update
                    Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    // UI update
                    Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                    // evalTime runs only on correct steps. Recoveries out of the INDET states
                    // never pass through it.
                    evalTime(last_movementOK_time);
                    // Correct steps wait 3000 ms, while calibration and wrong-move steps wait 500
                    // ms.
                    waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                    return true;
                }
                else if(isExerciseStable && foot_event==1){
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_INIT;
                    // stats update
                    Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                }

                break;

            // Both feet down - right correct
            case R0_OK:
                // Mirror of L0_OK: this state was entered with the flag false, so the correct step
                // needs it true.
                if(isExerciseStable && foot_event==0){
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L0_R;
                    // stats update
                    Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    // UI update
                    Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                    evalTime(last_movementOK_time);
                    waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                    return true;
                }
                else if(!isExerciseStable && foot_event==1){
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_INIT;
                    // stats update
                    Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                }
                break;

            // Indeterminate initial calibration state
            case INDET_INIT:
                // Unlike INIT, event 1 is ignored here, so this state only leaves on event 0.
                if(foot_event==0){
                    if(isExerciseStable){
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.L0_OK;
                        // stats update
                        Constants.Statistics.leftPosition=0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                    }
                    else {
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0_OK;
                        // stats update
                        Constants.Statistics.rightPosition=0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                    }
                }
                break;

            // Both feet down
            case R0L0_R:
                // The correct cycle is R0L0_R, R1L0, R0L0_L, R0L1, then back to R0L0_R. It needs
                // the flag false, false, true, true in that order, after the hasNext inversion.
                // Each wrong move out of one of these four states parks in INDET_1 to INDET_4
                // respectively.
                if(foot_event==1) {
                    // Check fixed correct movement
                    if(!isExerciseStable){
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R1L0;
                        // stats update
                        Constants.Statistics.rightPosition=1; Constants.Statistics.leftPosition=0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        // UI update
                        if(Constants.Algorithms.hasNext){
                            // Objects.equals gives false for a null exerciseType, which falls
                            // through to the non-balance text.
                            if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootright_leftfootdown);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootup_leftfootdown);
                        }
                        else {
                            if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootdown_leftfootleft);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown_leftfootup);
                        }
                        evalTime(last_movementOK_time);
                        waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                        return true;
                    }
                    else{
                        // Setting both positions to -1 marks them unknown until the user recovers.
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_1;
                        // stats update
                        Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        waitingStateTimer(context.getResources().getString(R.string.wrong_movement),500);
                    }
                }
                break;
            case R1L0:
                // Check fixed wrong movement
                if(isExerciseStable && foot_event==1) {
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_2;
                    // stats update
                    Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    waitingStateTimer(context.getResources().getString(R.string.wrong_movement),500);
                }
                else{
                    // Check fixed correct movement
                    if(!isExerciseStable && foot_event==0){
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L0_L;
                        // stats update
                        Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                        evalTime(last_movementOK_time);
                        waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                        return true;
                    }
                }
                break;

            // Both feet down
            case R0L0_L:
                // Check fixed correct move foot
                if(foot_event==1){
                    // On this half of the cycle the correct move needs the flag true. The flag
                    // false with event 1 is the wrong move.
                    if(isExerciseStable){
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L1;
                        // stats update
                        Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        if(Constants.Algorithms.hasNext){
                            if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootdown_leftfootleft);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown_leftfootup);
                        }
                        else {
                            if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootright_leftfootdown);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootup_leftfootdown);
                        }
                        evalTime(last_movementOK_time);
                        waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                        return true;
                    }
                    else{
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_3;
                        // stats update
                        Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        waitingStateTimer(context.getResources().getString(R.string.wrong_movement),500);
                    }

                }
                break;
            case R0L1:
                // Check fixed correct movement
                if(isExerciseStable && foot_event==0) {
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L0_R;
                    // stats update
                    Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                    evalTime(last_movementOK_time);
                    waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                    return true;
                }
                else{
                    // Check fixed wrong movement
                    if(!isExerciseStable && foot_event==1){
                            Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_4;
                            // stats update
                            Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                            Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                            waitingStateTimer(context.getResources().getString(R.string.wrong_movement),500);
                    }
                }
                break;
            // Each INDET state returns to the state it was left from and restores that state's
            // positions and text. It skips evalTime and returns false, so the recovered step is
            // not counted.
            case INDET_1:
                // INDET_1 was entered with the flag true, and recovery also needs the flag true,
                // now with event 0.
                if(isExerciseStable && foot_event==0) {
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L0_R;
                    // stats update
                    Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    // Alert user
                    Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                    waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                }
                break;
            case INDET_2:
                if(isExerciseStable && foot_event==0) {
                    // This returns to R1L0, not R0L0_L, so the user still has to complete the move
                    // out of R1L0.
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R1L0;
                    // stats update
                    Constants.Statistics.rightPosition=1; Constants.Statistics.leftPosition=0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    // UI Update
                    if(Constants.Algorithms.hasNext){
                        if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootright_leftfootdown);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootup_leftfootdown);
                    }
                    else {
                        if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootdown_leftfootleft);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown_leftfootup);
                    }
                    waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                }
                break;

            case INDET_3:
                // INDET_3 and INDET_4 were entered with the flag false, so their recovery needs
                // the flag false with event 0.
                if(!isExerciseStable && foot_event==0) {
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L0_L;
                    // stats update
                    Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_bothfeetdown);
                    waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                }
                break;
            case INDET_4:
                if(!isExerciseStable && foot_event==0) {
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R0L1;
                    // stats update
                    Constants.Statistics.rightPosition=0; Constants.Statistics.leftPosition=1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    if(Constants.Algorithms.hasNext){
                        if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootdown_leftfootleft);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown_leftfootup);
                    }
                    else {
                        if (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_rightfootright_leftfootdown);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootup_leftfootdown);
                    }
                    waitingStateTimer(context.getResources().getString(R.string.lower_change_position), 3000);
                }
        }
        // Every path that did not complete a correct step ends here, including events that matched
        // nothing.
        return false;
    }


}
