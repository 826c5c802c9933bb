package hoop.hooppremium.motor;

import android.content.Context;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;

/**
 * Holds the foot-swing state machine. It reports progress through the inherited waitingStateTimer
 * and the static Constants.Algorithms feedback text, and writes foot positions to
 * Constants.Statistics.
 */
public class Algorithms extends SoundFeedbackActivity
{
    /**
     * The tag follows the runtime class, so subclasses log under their own name.
     */
    private final String TAG = getClass().getCanonicalName();
    /**
     * Every branch that changes state reads its strings through this field, so it must be set
     * before the method runs.
     */
    private Context context;

    /**
     * Advances the foot-swing sequence by one sensor reading. It returns true only when the
     * reading completes an expected step or brings the machine back from an undetermined state. A
     * reading that matches no rule for the current state leaves the state and statistics untouched
     * and returns false, so repeated or out-of-order readings are simply ignored. current_pos is
     * compared only against 0, 2 and 5. Any other value matters only where a branch tests for a
     * nonzero position, which sends it to an undetermined state.
     */
    private boolean evalFootSwingSequentialExercise (int current_pos, long lastMovementOkTime, boolean leftSensorSignal)
    {
        // Invert the side flag when hasNext is not set
        leftSensorSignal = !Constants.Algorithms.hasNext ? !leftSensorSignal : leftSensorSignal;

        // The state lives in the static Constants.Algorithms field, not in this object, so it
        // persists across calls and instances. No branch here assigns INIT, so restarting the
        // exercise means resetting that field from outside. Because the flag was flipped above
        // when hasNext is false, the R-named states then follow the physical left foot and the
        // L-named ones the right. The feedback strings swap sides to match. Example: with hasNext
        // false in R0L0_1, a left sensor reading at position 2 arrives as true and is flipped to
        // false. It then moves the machine to R2L0 and shows
        // lower_balance_correct_left_forward_foot.
        switch (Constants.Algorithms.exercise_foot_swing_sequential_state)
        {
            case INIT:

                // Setup needs position 0 from whichever sensor reports first. A first reading
                // anywhere else parks the machine in INDET_INIT.
                if (current_pos == 0)
                {
                    if (leftSensorSignal) //Position = 0 (left on floor)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.L0_OK;
                        // Only the left position is written here. rightPosition keeps whatever
                        // value it held until R0L0_1 sets both to 0.
                        Constants.Statistics.leftPosition = 0;
                        // Every transition logs the new state's name, so the path through the
                        // machine can be followed in the log.
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                    }
                    else //Position = 0 (right on floor)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0_OK;
                        // Only the right position is written. leftPosition keeps its earlier value
                        // until R0L0_1 sets both.
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                    }
                }
                else
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_INIT;
                    // A value of -1 in both positions marks the feet as undetermined. Every
                    // transition into an INDET state writes it, and the next determined state
                    // overwrites it.
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                    this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                }

                break;

            // Waits for the opposite sensor to report 0. A repeated left reading at 0 changes
            // nothing and returns false. A left reading off the floor drops back to INDET_INIT.
            case L0_OK:

                if (!leftSensorSignal && current_pos == 0) //Position = 0 (left & right on floor)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_1;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    // The feedback text names the movement just completed, and the timer text
                    // names the next one. Both pick the right-side string when hasNext is true and
                    // the left-side string otherwise, mirroring the flag inversion.
                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

                    // Steps inside the sequence pass 3000 to waitingStateTimer. The setup prompts
                    // in INIT, L0_OK, R0_OK and INDET_INIT pass 500.
                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 3000);

                    // Entering R0L0_1 from setup counts as a timed movement, unlike the recovery
                    // from INDET_0_1 into the same state.
                    this.evalTime(lastMovementOkTime);
                    return true;
                }
                else if (leftSensorSignal && current_pos != 0)
                {
                    // The same foot left the floor before the other one reported 0, so setup
                    // starts over and both positions become undetermined.
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                    this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                }

                break;

            case R0_OK:

                if (leftSensorSignal && current_pos == 0) //Position = 0 (left & right on floor)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_1;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 3000);

                    this.evalTime(lastMovementOkTime);
                    return true;
                }
                else if (!leftSensorSignal && current_pos != 0)
                {
                    // Mirror of the L0_OK fallback: the right foot left the floor before the left
                    // one reported 0.
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                    this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                }

                break;

            // Behaves like INIT, except that a nonzero reading leaves the state unchanged instead
            // of re-entering INDET_INIT.
            case INDET_INIT:

                if (current_pos == 0) //Position = 0 (left & right on floor)
                {
                    if (leftSensorSignal)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                    }
                    else
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                    }
                }

                break;

            // One full loop runs R0L0_1, R2L0, R0L0_2, R5L0, R0L0_3, R0L2, R0L0_4, R0L5 and back
            // to R0L0_1, which calls evalTime eight times. The first entry into R0L0_1 from L0_OK
            // or R0_OK adds one more. From this state only the right side may step forward. A left
            // reading at 2 means both feet are reported forward and goes to INDET_0_1. Readings at
            // positions other than 2 are ignored.
            case R0L0_1:

                if (current_pos == 2) //Position = 2 (Right forward)
                {
                    if (!leftSensorSignal) //Right forward
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R2L0;
                        Constants.Statistics.rightPosition = 2;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);

                        this.evalTime(lastMovementOkTime);
                        return true;
                    }
                    else //Both left and right forward
                    {
                        // Both feet are reported forward, so the statistics go to -1 and the
                        // prompt asks for the single foot that should move.
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_1;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    }
                }

                break;

            // Undetermined states recover on the reading the interrupted step expected. Each
            // INDET_0_n returns to R0L0_n, and each INDET_R/L state returns to the step it was
            // guarding. Recoveries return true and update feedback but never call evalTime, so
            // lastMovementOkTime is not used for them. Here a left reading at 0 restores R0L0_1,
            // and a right reading at 2 moves to INDET_R2.
            case INDET_0_1:

                if (leftSensorSignal && current_pos == 0) //Position = 0 (left & right on floor)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_1;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 3000);

                    return true;
                }
                else if (!leftSensorSignal && current_pos == 2) //Position = 2 (Right forward)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_R2;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                }

                break;

            // Waits for the right sensor to return to 0. A left reading at 2 means both feet are
            // forward and goes to INDET_R2.
            case R2L0:

                if (!leftSensorSignal && current_pos == 0) // Position = 0 (Right & left down)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_2;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

                    // Here, and in R5L0, R0L2 and R0L5, evalTime runs before waitingStateTimer. In
                    // the steps that leave an R0L0 state it runs after.
                    this.evalTime(lastMovementOkTime);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_back_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_back_foot), 3000);

                    return true;
                }
                else if (leftSensorSignal && current_pos == 2) //Both left and right forward
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_R2;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                }

                break;

            // A left reading at 0 confirms only the right foot is forward and restores R2L0. A
            // right reading at 0 means the right foot is already down. The machine then waits in
            // INDET_0_2 rather than jumping straight to R0L0_2.
            case INDET_R2:

                if (current_pos == 0) //Position = 0 (left & right on floor)
                {
                    if (leftSensorSignal)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R2L0;
                        Constants.Statistics.rightPosition = 2;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);

                        return true;
                    }
                    else
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_2;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    }
                }

                break;

            // Only a right reading at 5 completes the backward step. A left reading at 5 goes to
            // INDET_0_2.
            case R0L0_2:

                if (current_pos == 5) // Position = 5 (Right back)
                {
                    if (!leftSensorSignal) //Right back
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R5L0;
                        Constants.Statistics.rightPosition = 5;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_back_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);

                        this.evalTime(lastMovementOkTime);
                        return true;
                    }
                    else
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_2;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    }
                }

                break;

            case INDET_0_2:

                // A left reading at 0 restores R0L0_2. A right reading at 5 moves to INDET_R5.
                if (leftSensorSignal && current_pos == 0) // Position = 0
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_2;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_back_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_back_foot), 3000);

                    return true;
                }
                else if (!leftSensorSignal && current_pos == 5) // Position = 5 (Right back)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_R5;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                }

                break;

            // The right foot must come back to 0. Completing this step ends the right-foot half,
            // so the next prompt switches to the other side.
            case R5L0:

                if (!leftSensorSignal && current_pos == 0) //Right & left floor
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_3;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_back_foot);

                    this.evalTime(lastMovementOkTime);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 3000);

                    return true;
                }
                else if (leftSensorSignal && current_pos == 2) //Left forward
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_R5;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                }

                break;

            // Mirrors INDET_R2 for the backward position. A left reading at 0 restores R5L0, and a
            // right reading at 0 moves to INDET_0_3.
            case INDET_R5:

                if (current_pos == 0) //Both left and right floor
                {
                    if (leftSensorSignal)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R5L0;
                        Constants.Statistics.rightPosition = 5;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_back_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);

                        return true;
                    }
                    else
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_3;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    }
                }

                break;

            // From here the left side drives the sequence. A left reading at 2 completes the
            // forward step, and a right reading at 2 goes to INDET_0_3.
            case R0L0_3:

                if (current_pos == 2) //Position = 2 (left forward)
                {
                    if (leftSensorSignal) //Left forward
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L2;
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 2;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);

                        this.evalTime(lastMovementOkTime);
                        return true;
                    }
                    else //Both left and right forward
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_3;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    }
                }

                break;

            case INDET_0_3:

                // A right reading at 0 restores R0L0_3. A left reading at 2 moves to INDET_L2.
                if (!leftSensorSignal && current_pos == 0) //Position = 0 (Right & left floor)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_3;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 3000);

                    return true;
                }
                else if (leftSensorSignal && current_pos == 2) //Position = 2 (Left forward)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_L2;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);

                }

                break;

            // The left sensor must return to 0. A right reading at any nonzero position goes to
            // INDET_L2.
            case R0L2:

                if (leftSensorSignal && current_pos == 0) //Left & right on floor
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_4;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);

                    this.evalTime(lastMovementOkTime);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_back_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_back_foot), 3000);

                    return true;
                }
                else if (!leftSensorSignal && current_pos != 0)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_L2;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                }

                break;

            // A right reading at 0 confirms only the left foot is forward and restores R0L2. A
            // left reading at 0 moves to INDET_0_4.
            case INDET_L2:

                if (current_pos == 0) //Both left and right floor
                {
                    if (!leftSensorSignal)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L2;
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 2;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);

                        return true;
                    }
                    else
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_4;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    }
                }

                break;

            // A left reading at 5 completes the backward step. A right reading at 5 goes to
            // INDET_0_4.
            case R0L0_4:

                if (current_pos == 5)
                {
                    if (leftSensorSignal) //Right down, left back
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L5;
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 5;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_back_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);

                        this.evalTime(lastMovementOkTime);
                        return true;
                    }
                    else
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_4;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                    }
                }

                break;

            case INDET_0_4:

                // A right reading at 0 restores R0L0_4. A left reading at 5 moves to INDET_L5.
                if (!leftSensorSignal && current_pos == 0) //Right & left on floor
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_4;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);


                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_back_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_back_foot), 3000);

                    return true;
                }
                else if (leftSensorSignal && current_pos == 5) //Back left
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_L5;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                }

                break;

            // Returning to R0L0_1 closes the loop, so the right-side forward step is prompted
            // next.
            case R0L5:

                if (leftSensorSignal && current_pos == 0)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L0_1;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

                    this.evalTime(lastMovementOkTime);

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 3000);

                    return true;
                }
                else if (!leftSensorSignal && current_pos != 0)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_L5;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                    if (Constants.Algorithms.hasNext)
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    else
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                }

                break;

            // A left reading at 0 goes to INDET_0_1, not to a fifth zero state, because R0L0_1 is
            // the state that follows R0L5.
            case INDET_L5:

                if (current_pos == 0) //Both left and right floor
                {
                    if (!leftSensorSignal)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0L5;
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 5;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_back_foot);
                        else
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 3000);

                        return true;
                    }
                    else
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_0_1;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());

                        if (Constants.Algorithms.hasNext)
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 3000);
                        else
                            this.waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 3000);
                    }
                }

                break;

            // Any state without a case here, including one added to the enum later, ignores the
            // reading and returns false.
            default:
                break;

        }

        // Reached by every path that does not complete a step: the setup moves from INIT, L0_OK,
        // R0_OK and INDET_INIT, every entry into an undetermined state, and any reading no branch
        // matches.
        return false;
    }

}
