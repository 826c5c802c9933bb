package hoop.hooppremium.motor;

import android.content.Context;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import java.util.Objects;

/**
 * Runs the alternating wrist twist evaluation. All exercise state lives in static fields of
 * Constants.Algorithms and Constants.Statistics, so it persists between calls and is shared with
 * any other code that reads or writes those fields.
 */
public class Algorithms extends SoundFeedbackActivity {

    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getCanonicalName();
    /**
     * Must be non-null whenever evalSequentialExercise runs. The INIT branch reads a string
     * through it on every call, and so does every feedback update.
     */
    private Context context;

    /*
     * Advances the alternating wrist twist state machine with movement 0 or 1 of one hand.
     * Returns true when a correct step of the sequence has been completed.
     */
    private boolean evalSequentialExercise(int movementIdentifier, long last_movementOK_time, boolean left_hand) {

        // hands are swapped when hasNext is not set
        if (!Constants.Algorithms.hasNext)
            left_hand = !left_hand;

        // The correct cycle is R0L0 → R1L0 → R1L1 → R0L1 → R0L0. The right hand changes first,
        // then the left, alternating between movements 1 and 0. Each correct transition returns
        // true, so one full cycle reports four steps. A move by the wrong hand leads into an INDET
        // state. Hands are read from left_hand after the hasNext swap, so with hasNext unset the R
        // and L in state names stand for the physically opposite hands. Any hand and movement pair
        // not handled in a case leaves the state unchanged and returns false. The same holds for
        // any movementIdentifier other than 0 or 1.
        switch (Constants.Algorithms.exercise_WristTwist_alternate) {
            // INIT waits for the first hand to reach movement 0. The initial prompt timer runs on
            // every call in this state, even when the movement matched nothing.
            case INIT:
                if (movementIdentifier == 0) {
                    if (left_hand) {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    } else {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    }
                } else if (movementIdentifier == 1) {
                    // A movement 1 at the start sets both positions to -1, the same value every
                    // INDET state stores. Only a later movement 0 moves on from INDET_INIT.
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                }
                // Exercise types are matched by exact string. Any type other than "HandsH2" or
                // "OpeningO3", including null, gets the generic upper prompt.
                if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                    waitingStateTimer(context.getResources().getString(R.string.upper_hands_initial), 500);
                else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                else
                    waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                break;
            // In L0_OK the left hand is already at 0, and the right hand reaching 0 completes the
            // starting pose R0L0. A repeated left 0 or a right 1 is ignored.
            case L0_OK:
                if (left_hand != true && movementIdentifier == 0) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    // evalTime is called with last_movementOK_time only on transitions that return
                    // true. It is never called when recovering from an INDET state.
                    evalTime(last_movementOK_time);
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2")) {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                    }
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3")) {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                    }
                    else {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                    }
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                    return true;
                } else if (left_hand == true && movementIdentifier == 1) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        waitingStateTimer(context.getResources().getString(R.string.upper_hands_initial), 500);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                    else
                        waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                }
                break;
            // Mirror of L0_OK with the hands exchanged.
            case R0_OK:
                if (left_hand == true && movementIdentifier == 0) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    evalTime(last_movementOK_time);
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2")) {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                    }
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3")) {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                    }
                    else {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                    }
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                    return true;
                } else if (left_hand != true && movementIdentifier == 1) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        waitingStateTimer(context.getResources().getString(R.string.upper_hands_initial), 500);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                    else
                        waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                }
                break;
            // Unlike INIT, a movement 1 here changes nothing and shows no prompt. Only a movement
            // 0 by either hand moves on to L0_OK or R0_OK.
            case INDET_INIT:
                if (movementIdentifier == 0) {
                    if (left_hand) {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    } else {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    }
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        waitingStateTimer(context.getResources().getString(R.string.upper_hands_initial), 500);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                    else
                        waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                }
                break;
            // From R0L0 only the right hand may go to 1. The left hand going to 1 first is wrong
            // and leads to INDET_1. A movement 0 by either hand is ignored.
            case R0L0:
                if (movementIdentifier == 1) {
                    if (left_hand != true) {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R1L0;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                        // The feedback text depends on hasNext so that it names the physical
                        // hands. With the hands swapped, state R1L0 means the physical left hand
                        // is at 1 and the right at 0.
                        if (Constants.Algorithms.hasNext) {
                            if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_rightpalmup_leftpalmdown);
                            else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmforward_rightarmoutward);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmup_leftarmdown);
                        }
                        else {
                            if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_rightpalmdown_leftpalmup);
                            else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmoutward_rightarmforward);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown_leftarmup);
                        }
                        evalTime(last_movementOK_time);
                        waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                        return true;
                    } else if (left_hand == true) {
                        // A wrong move sets both positions to -1 and does not return true. The
                        // cycle resumes only after the same hand undoes the move in INDET_1.
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_1;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                        waitingStateTimer(context.getResources().getString(R.string.wrong_movement), 3000);
                    }
                }
                break;
            // From R1L0 the left hand must follow to 1. The right hand dropping back to 0 is wrong
            // and leads to INDET_2.
            case R1L0:
                if (left_hand == true && movementIdentifier == 1) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R1L1;
                    Constants.Statistics.rightPosition = 1;
                    Constants.Statistics.leftPosition = 1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsup);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsoutward);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsup);
                    evalTime(last_movementOK_time);
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                    return true;
                } else if (left_hand != true && movementIdentifier == 0) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_2;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    waitingStateTimer(context.getResources().getString(R.string.wrong_movement), 3000);
                }
                break;
            // From R1L1 the right hand leads back to 0. The left hand going to 0 first leads to
            // INDET_3.
            case R1L1:
                if (movementIdentifier == 0) {
                    if (left_hand != true) {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0L1;
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 1;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                        // This follows the same hasNext rule as R0L0, with the opposite pair of
                        // texts, because here the right hand is at 0 and the left at 1.
                        if (Constants.Algorithms.hasNext) {
                            if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_rightpalmdown_leftpalmup);
                            else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmoutward_rightarmforward);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown_leftarmup);
                        } else {
                            if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_rightpalmup_leftpalmdown);
                            else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmforward_rightarmoutward);
                            else
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmup_leftarmdown);
                        }
                        evalTime(last_movementOK_time);
                        waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                        return true;
                    } else if (left_hand == true) {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_3;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                        waitingStateTimer(context.getResources().getString(R.string.wrong_movement), 3000);
                    }
                }
                break;
            // The left hand following to 0 closes the cycle back at R0L0.
            case R0L1:
                if (left_hand == true && movementIdentifier == 0) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                    evalTime(last_movementOK_time);
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                    return true;
                } else if (left_hand != true && movementIdentifier == 1) {
                    // The right hand moving to 1 again before the left has reached 0 leads to
                    // INDET_4.
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_4;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    waitingStateTimer(context.getResources().getString(R.string.wrong_movement), 3000);
                }
                break;
            // Each INDET_n state is left only when the hand that made the wrong move reverses it.
            // That restores the state the error came from: INDET_1 → R0L0, INDET_2 → R1L0, INDET_3
            // → R1L1, INDET_4 → R0L1. Recovery restores the positions but skips evalTime and
            // returns false, so it is not counted as a step. All other input is ignored. Here the
            // left hand returns to 0, undoing its early move to 1 in R0L0.
            case INDET_1:
                if (left_hand == true && movementIdentifier == 0) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                }
                break;
            // Undone by the right hand returning to 1, since the error in R1L0 was the right hand
            // going to 0.
            case INDET_2:
                if (left_hand != true && movementIdentifier == 1) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R1L0;
                    Constants.Statistics.rightPosition = 1;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                }
                break;
            // Undone by the left hand returning to 1, since the error in R1L1 was the left hand
            // going to 0.
            case INDET_3:
                if (left_hand == true && movementIdentifier == 1) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R1L1;
                    Constants.Statistics.rightPosition = 1;
                    Constants.Statistics.leftPosition = 1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                }
                break;
            // Undone by the right hand returning to 0, since the error in R0L1 was the right hand
            // going to 1.
            case INDET_4:
                if (left_hand != true && movementIdentifier == 0) {
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0L1;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_hands_correct_bothpalmsdown);
                    else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_botharmsforward);
                    else
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_botharmsdown);
                    waitingStateTimer(context.getResources().getString(R.string.upper_change_position), 3000);
                }
                break;
        }

        // Reached by every call that is not a correct step, including wrong moves, recoveries and
        // ignored input.
        return false;
    }
}
