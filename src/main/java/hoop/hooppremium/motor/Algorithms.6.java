package hoop.hooppremium.motor;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;

/**
 * File:       Algorithms.java
 */
public class Algorithms extends SoundFeedbackActivity {

    /* Variable declarations */
    private Context context;

    // Debug
    private final String TAG = getClass().getCanonicalName();

    /**
     * Evaluate the time of the movement done by patient
     * @param last_movementOK_time in milliseconds
     */
    private void evalTime(long last_movementOK_time) {

        // Only evaluate once a beep has been emitted
        if (Constants.Algorithms.last_beep_time != 0L) {
            long reaction_time = last_movementOK_time - Constants.Algorithms.last_beep_time;
            long time_since_last_ok = last_movementOK_time - Constants.Algorithms.last_movementOK_time;

                // The missed-beep count selects the verdict. Zero is always too fast, and two or
                // more are always too late. Only a count of one goes on to the spacing and
                // reaction-window checks.
                if (Constants.Algorithms.missed_beeps_counter == 0) {
                    // context must be set before evaluation, because every verdict reads its text
                    // through it.
                    Constants.Algorithms.textView_time_feedback = context.getResources().getString(R.string.time_too_fast);
                    // Each verdict increments one counter and zeroes the other, so
                    // ok_movements_counter and wrong_movements_counter hold the length of the
                    // current streak, not totals.
                    Constants.Algorithms.wrong_movements_counter++;
                    Constants.Algorithms.ok_movements_counter = 0;
                    Constants.Statistics.isMovementInTime = false;
                }
                else if (Constants.Algorithms.missed_beeps_counter == 1) {
                    // With exactly one beep since the last accepted movement, a movement closer
                    // than half a beat to the previous one is too fast. At 60 bpm the beat is
                    // 60000 / 60 = 1000 ms, so anything within 500 ms is rejected. Integer
                    // division truncates, so 70 bpm gives 857 / 2 = 428 ms.
                    if (time_since_last_ok <= ((60000 / Constants.SensorInfo.bpm) / 2)) {
                        Constants.Algorithms.textView_time_feedback = context.getResources().getString(R.string.time_too_fast);
                        Constants.Algorithms.wrong_movements_counter++;
                        Constants.Algorithms.ok_movements_counter = 0;
                        Constants.Statistics.isMovementInTime = false;
                    }
                    else if (reaction_time >= Constants.Algorithms.min_reaction_time) {
                        if (reaction_time <= Constants.Algorithms.max_reaction_time) {
                            Constants.Algorithms.textView_time_feedback = context.getResources().getString(R.string.time_ok);
                            Constants.Algorithms.ok_movements_counter++;
                            Constants.Algorithms.wrong_movements_counter = 0;
                            Constants.Statistics.isMovementInTime = true;
                        } else {
                            Constants.Algorithms.textView_time_feedback = context.getResources().getString(R.string.time_too_late);
                            Constants.Algorithms.wrong_movements_counter++;
                            Constants.Algorithms.ok_movements_counter = 0;
                            Constants.Statistics.isMovementInTime = false;
                        }
                    } else {
                        Constants.Algorithms.textView_time_feedback = context.getResources().getString(R.string.time_too_fast);
                        Constants.Algorithms.wrong_movements_counter++;
                        Constants.Algorithms.ok_movements_counter = 0;
                        Constants.Statistics.isMovementInTime = false;
                    }
                }
                else {
                    Constants.Algorithms.textView_time_feedback = context.getResources().getString(R.string.time_too_late);
                    Constants.Algorithms.wrong_movements_counter++;
                    Constants.Algorithms.ok_movements_counter = 0;
                    Constants.Statistics.isMovementInTime = false;
                }

        }

        // Reset missed beeps
        Constants.Algorithms.missed_beeps_counter = 0;
        // This also runs when evaluation was skipped because no beep had been emitted yet. The
        // missed count is still cleared, and the next call measures time_since_last_ok from this
        // movement.
        Constants.Algorithms.last_movementOK_time = last_movementOK_time;
    }

    /* Waiting state timer, it waits to show a new text */
    private CountDownTimer waitingTimer;

    private void waitingStateTimer(final String msg, int duration_ms) {
        // Send the message after the specified delay
        // The timer starts again if there is a change of state, and wait,
        // only if there is no modification, the text is shown

        if (waitingTimer != null) {
            // Cancelling first keeps at most one pending message per instance. Every state change
            // restarts the delay, so a state left before its delay ends never shows its text.
            waitingTimer.cancel();
        }

        // The interval equals the total duration, so onTick has nothing to do and only onFinish
        // has an effect.
        waitingTimer = new CountDownTimer(duration_ms, duration_ms) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e(TAG, msg);
                Constants.Algorithms.textView_exercise_feedback = msg;
            }
        };

        waitingTimer.start();
    }

    private void noMovementTimer(final String msg, final int duration_ms) {
        // Restart the timer, cancelling any previous one
        if (Constants.Algorithms.noMovementTimer != null) {
            // The timer is kept in a static field of Constants.Algorithms, so this cancels a timer
            // started by any Algorithms instance, not only this one.
            Constants.Algorithms.noMovementTimer.cancel();
        }
        Constants.Algorithms.noMovementTimer = new CountDownTimer(duration_ms, duration_ms) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e(TAG, msg);
                // speak is checked when the timer finishes, not when it is scheduled. If speak is
                // null at that moment, the message is only logged.
                if (speak != null) {
                    speak.speakFlush(msg);
                }
            }
        };

        Constants.Algorithms.noMovementTimer.start();
    }

    /**
     * State machine of the alternate arms exercise
     * @return true when a complete movement has been evaluated
     */
    private boolean evalAlternateExercise(int right_state, long beep_time, boolean left_state) {
        // force_readapt is never changed. The method returns true only from the four transitions
        // that reach R1L0 or R0L1 and call evalTime. Every other path returns false, including a
        // call that changes no state.
        boolean force_readapt = true;
        // exercise_alternate_state must not be null, because switching on a null enum throws
        // NullPointerException. A right_state other than 0 or 1 matches no transition, so the
        // state is kept.
        switch (Constants.Algorithms.exercise_alternate_state) {
            case INIT:
                if (right_state == 0) {
                    if (left_state) {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.L0_INIT;
                        // Only the arm whose position is known here is written; the other keeps
                        // its previous value.
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                    }
                    else {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_INIT;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                    }
                }
                else if (right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INIT;
                    // Indeterminate states set both arm positions to -1, while the other states
                    // write 0 or 1.
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                }
                break;
            case L0_INIT:
                if (!left_state && right_state == 0) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_L0_R;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_downrightarm_upleftarm), 500);
                }
                else if (left_state && right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                }
                break;
            case R0_INIT:
                if (left_state && right_state == 0) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_L0_R;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_downrightarm_upleftarm), 500);
                }
                else if (!left_state && right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                }
                break;
            case INDET_INIT:
                // Unlike INIT, a right_state of 1 is not handled here, so the machine stays in
                // INDET_INIT until right_state is 0.
                if (right_state == 0) {
                    if (left_state) {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.L0_INIT;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);

                    }
                    else {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_INIT;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                    }
                }
                break;
            case R0_L0_R:
                if (right_state == 1) {
                    if (!left_state) {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R1L0;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());
                        // Evaluate time
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmup_leftarmdown);
                        // beep_time is passed to evalTime as the movement time. It is compared
                        // there with the stored beep time and with the previous accepted movement,
                        // and becomes the new reference.
                        evalTime(beep_time);
                        // The 3000 ms timer cancels any pending 500 ms instruction, so the
                        // correct-movement text set above stays for 3 s before the change-position
                        // text replaces it. Another transition within those 3 s restarts the timer
                        // with its own message.
                        waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                        return force_readapt;
                    }
                    else {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INTER_1;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup_leftarmdown), 500);
                    }
                }
                break;
            case R1L0:
                if (left_state && right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R1_L1_R;
                    Constants.Statistics.rightPosition = 1;
                    Constants.Statistics.leftPosition = 1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown_leftarmup), 500);
                }
                else if (!left_state && right_state == 0) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_L0_L;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown_leftarmup), 500);
                }
                break;
            case R0_L0_L:
                if (right_state == 1) {
                    if (left_state) {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0L1;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 1;
                        // Evaluate time
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown_leftarmup);
                        evalTime(beep_time);
                        waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                        return force_readapt;
                    }
                    else {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INTER_2;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown_leftarmup), 500);
                    }

                }
                break;
            case R1_L1_R:
                if (right_state == 0) {
                    if (!left_state) {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0L1;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 1;
                        // Evaluate time
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown_leftarmup);
                        evalTime(beep_time);
                        waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                        return force_readapt;
                    }
                    else {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INTER_2;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown_leftarmup), 500);
                    }
                }
                break;
            case INDET_INTER_2:
                if (left_state && right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R1_L1_R;
                    Constants.Statistics.rightPosition = 1;
                    Constants.Statistics.leftPosition = 1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown_leftarmup), 500);
                }
                else if (!left_state && right_state == 0) {

                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_L0_L;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown_leftarmup), 500);
                }
                break;
            case R0L1:
                if (left_state && right_state == 0) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_L0_R;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup_leftarmdown), 500);
                }
                else if (!left_state && right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R1_L1_L;
                    Constants.Statistics.rightPosition = 1;
                    Constants.Statistics.leftPosition = 1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup_leftarmdown), 500);
                }
                break;
            case R1_L1_L:
                if (right_state == 0) {
                    if (left_state) {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R1L0;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());
                        // Evaluate time
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmup_leftarmdown);
                        evalTime(beep_time);
                        waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                        return force_readapt;
                    }
                    else {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INTER_1;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                        waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup_leftarmdown), 500);
                    }
                }
                break;
            case INDET_INTER_1:
                if (left_state && right_state == 0) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R0_L0_R;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());
                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup_leftarmdown), 500);
                }
                else if (!left_state && right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R1_L1_L;
                    Constants.Statistics.rightPosition = 1;
                    Constants.Statistics.leftPosition = 1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());
                    waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup_leftarmdown), 500);
                }
                break;
        }
        return false;
    }
}
