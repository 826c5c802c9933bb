package hoop.hooppremium.motor;

import android.content.Context;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;

/*
 * Class Name: Algorithms
 * This Class contains the sub algorithms of the exercises
 */
public class Algorithms extends SoundFeedbackActivity {

    /**
     * TAG takes the runtime class name, so a subclass logs under its own name. getCanonicalName
     * returns null for anonymous and local classes.
     */
    private final String TAG = this.getClass().getCanonicalName();
    /**
     * context supplies every string resource read below. It must be non-null before
     * evalSeparatelyExercise runs.
     */
    private Context context;

    // State machine for exercises where the right and the left side move separately
    private boolean evalSeparatelyExercise(int movement, long last_movementOK_time, boolean isLeft) {
        // The side flag is remapped before any state is read. Afterwards isLeft is true exactly
        // when the incoming isLeft equals hasNext. With hasNext true the sides stand as given.
        // With hasNext false they swap, so the side being exercised is always handled as R and the
        // side that must stay still as L. Example: hasNext false and a left-side event give isLeft
        // false, which every case below treats as an R event.
        if ( isLeft == true ) {
            isLeft = Constants.Algorithms.hasNext; //without hasNext the meaning of the side is swapped
        } else {
            isLeft = !Constants.Algorithms.hasNext;
        }
        // The state lives in Constants.Algorithms.exercise_separately_state, so it persists
        // between calls and each call moves it at most one step. movement is acted on only as 0 or
        // 1; the feedback strings tie 0 to the lower position and 1 to the raised one. Any other
        // value changes neither the state nor the positions. The method returns true only when a
        // step of the expected cycle was completed; every other path ends at return false.
        // exerciseType must be non-null, because equals is called on it in every case.
        switch(Constants.Algorithms.exercise_separately_state){
            //when current state = INIT:
            case INIT:
                // Only the reporting side is set to 0 here. The other side keeps whatever value it
                // had until R0L0 sets both sides.
                if(movement == 0){
                    //seperately calculate left and right arms/legs
                    if(isLeft){ //isLeft==true
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        // Every transition logs the new state name at error level, which gives a
                        // trace of the state sequence.
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());

                    } else{
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    }
                } else if (movement == 1){
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_INIT;
                    // A raised side at start means the start position is unknown. Both positions
                    // go to -1, the value used throughout for an indeterminate side.
                    Constants.Statistics.leftPosition = -1;
                    Constants.Statistics.rightPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());

                }
                //Upper Body
                if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")){
                    waitingStateTimer(context.getResources().getString(R.string.upper_initial),500);
                } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial),500);
                }
                //Lower Body
                else {
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                }
                break;

            // In L0_OK, L is already down and the machine waits for R to come down. A repeated 0
            // from L, or a 1 from R, leaves the state unchanged and returns false.
            case L0_OK:
                if(!isLeft && movement == 0){  //correct: go to R0L0
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;

                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    // hasNext chooses between right-side and left-side strings. When it is false
                    // the sides were swapped above, so the strings name the same side that the R
                    // states track.
                    if (Constants.Algorithms.hasNext){
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            // textView_exercise_feedback holds the confirmation of the step just
                            // completed. waitingStateTimer gets the instruction for the next step.
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown);
                            // Counted steps pass 3000 to waitingStateTimer. Initial-position
                            // prompts and correction prompts pass 500.
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_rightarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_rightarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_right_foot),3000);
                        }

                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_rightfootup),3000);
                        }
                    } else {
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_leftarmdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_leftarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_leftarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_left_foot),3000);
                        }

                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_leftfootup),3000);
                        }
                    }
                    // evalTime runs only on counted transitions, after the feedback has been
                    // queued. It receives the caller's last_movementOK_time unchanged.
                    evalTime(last_movementOK_time);
                    return true;
                } else if (isLeft && movement == 1){
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    //Incorrect in L0_OK state
                    if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_initial),500);
                    } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial),500);
                    } else {
                        waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                    }
                }
                break;


            //When Current EXERCISE_SEPARATELY State is R0_OK
            case R0_OK:
                if(isLeft && movement == 0){  //correct: go to R0L0
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0L0;
                    Constants.Statistics.leftPosition = 0;
                    Constants.Statistics.rightPosition = 0;

                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    if (Constants.Algorithms.hasNext){
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_rightarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_rightarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_right_foot),3000);
                        }
                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_rightfootup),3000);
                        }
                    } else {
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_leftarmdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_leftarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_leftarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_left_foot),3000);
                        }
                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_leftfootup),3000);
                        }
                    }
                    evalTime(last_movementOK_time);
                    return true;
                } else if (!isLeft && movement == 1 ){
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_INIT; //Go Into INDET_INIT State
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    //Incorrect in R0_OK state
                    if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_initial),500);
                    } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial),500);
                    } else {
                        waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                    }
                }
                break;
            //When EXERCISE_SEPARATELY STATE is INDET_INIT
            case INDET_INIT:
                if(movement == 0){
                    if(isLeft){
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    } //else means on Right
                    else {
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    }
                }
                //Upper Body
                if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                    waitingStateTimer(context.getResources().getString(R.string.upper_initial),500);
                } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial),500);
                }
                //Lower Body
                else {
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                }
                break;
            //When EXERCISE_SEPARATELY STATE is R0L0
            case R0L0:
                if (movement == 1) {
                    // The L side must stay down. Its rise leads to INDET_0, and L must come back
                    // down before a rise of R can be counted.
                    if(isLeft) {
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_0;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                        //Incorrect
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            waitingStateTimer(context.getResources().getString(R.string.upper_moverightarm),500);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_only_move_right_arm),500);
                        }
                        else {
                            waitingStateTimer(context.getResources().getString(R.string.lower_only_move_right_foot),500);
                        }
                    } else {
                        //correct: go to R1L0
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R1L0;
                        // R rising from R0L0 is the first counted half of the cycle: R becomes 1
                        // and L stays 0.
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                        if (Constants.Algorithms.hasNext){
                            if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmup);
                                waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown),3000);
                            } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_rightarmoutward);
                                waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_rightarmforward),3000);
                            } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_right_foot);
                                waitingStateTimer(context.getResources().getString(R.string.lower_next_rightfootdown),3000);
                            }
                            else {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootup);
                                waitingStateTimer(context.getResources().getString(R.string.lower_next_rightfootdown),3000);
                            }
                        } else {
                            if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_leftarmup);
                                waitingStateTimer(context.getResources().getString(R.string.upper_next_leftarmdown),3000);
                            } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmoutward);
                                waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_leftarmforward),3000);
                            } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_left_foot);
                                waitingStateTimer(context.getResources().getString(R.string.lower_next_leftfootdown),3000);
                            }
                            else {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootup);
                                waitingStateTimer(context.getResources().getString(R.string.lower_next_leftfootdown),3000);
                            }
                        }
                        evalTime(last_movementOK_time);
                        return true;
                    }
                }
                break;
            // INDET_0 means L is raised while R is down. L returning to 0 restores R0L0 and
            // returns true; this path does not call evalTime. R rising as well puts both sides up,
            // which is INDET_1. A 0 from R or a 1 from L changes nothing.
            case INDET_0:
                if(isLeft && movement == 0){ //correct: back to R0L0
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    if (Constants.Algorithms.hasNext){
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_rightarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_rightarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_right_foot),3000);
                        }
                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_rightfootup),3000);
                        }
                    } else {
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_leftarmdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_leftarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_leftarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_left_foot),3000);
                        }

                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_leftfootup),3000);
                        }
                    }
                    // This path returns true, like the counted transitions, but evalTime is not
                    // called on it.
                    return true; //correct ---> goto R0L0 and mark the position of right and left as 0
                } else if (!isLeft && movement == 1){
                    // Both sides are raised now, so both positions are set to -1.
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_1;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_moverightarm),500);
                    } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_only_move_right_arm),500);
                    } else {
                        waitingStateTimer(context.getResources().getString(R.string.lower_only_move_right_foot),500);
                    }
                }
                break;
            // In R1L0, R coming back down completes the cycle and returns to R0L0 with a true
            // result. L rising instead puts both sides up, which is INDET_1. A 1 from R or a 0
            // from L changes nothing.
            case R1L0:
                if (!isLeft && movement == 0)  //correct: back to R0L0
                {
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    if (Constants.Algorithms.hasNext){
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_rightarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_rightarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_right_foot),3000);
                        }
                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_rightfootup),3000);
                        }
                    } else {
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_leftarmdown);
                            waitingStateTimer(context.getResources().getString(R.string.upper_next_leftarmup),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmforward);
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_leftarmoutward),3000);
                        } else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_left_foot),3000);
                        }
                        else {
                            Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootdown);
                            waitingStateTimer(context.getResources().getString(R.string.lower_next_leftfootup),3000);
                        }
                    }
                    evalTime(last_movementOK_time);

                    if (Constants.Algorithms.hasNext){
                        waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmup),3000);
                        return true;
                    }
                    waitingStateTimer(context.getResources().getString(R.string.upper_next_leftarmup),3000);
                    return true;
                } else if (isLeft && movement == 1){
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_1;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_moverightarm),500);
                    } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                        waitingStateTimer(context.getResources().getString(R.string.upper_opening_only_move_right_arm),500);
                    } else {
                        waitingStateTimer(context.getResources().getString(R.string.lower_only_move_right_foot),500);
                    }
                }
                break;
            // INDET_1 means both sides are raised. L coming down leaves R raised, which is R1L0,
            // and returns true without calling evalTime. R coming down instead leaves only L
            // raised, which is INDET_0. A 1 from either side changes nothing and returns false.
            case INDET_1:
                if(movement == 0){
                    if(isLeft){ //correct: go to R1L0
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R1L0;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                        if (Constants.Algorithms.hasNext){
                            //Upper Body
                            if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmup);
                                waitingStateTimer(context.getResources().getString(R.string.upper_next_rightarmdown),3000);
                            } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_rightarmoutward);
                                waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_rightarmforward),3000);
                            }
                            else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_right_foot);
                                waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot),3000);
                            }
                            //Lower Body
                            else {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_rightfootup);
                                waitingStateTimer(context.getResources().getString(R.string.lower_next_rightfootdown),3000);
                            }
                        }
                        else {
                            //Upper Body
                            if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_leftarmup);
                                waitingStateTimer(context.getResources().getString(R.string.upper_next_leftarmdown),3000);
                            } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_correct_leftarmoutward);
                                waitingStateTimer(context.getResources().getString(R.string.upper_opening_next_leftarmforward),3000);
                            }
                            else if (Constants.Algorithms.exerciseType.equals("BalanceB3")) {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_left_foot);
                                waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot),3000);
                            }
                            //Lower Body
                            else {
                                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_correct_leftfootup);
                                waitingStateTimer(context.getResources().getString(R.string.lower_next_leftfootdown),3000);
                            }
                        }
                        return true;
                    } else {
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_0;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            waitingStateTimer(context.getResources().getString(R.string.upper_moverightarm),500);
                        } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                            waitingStateTimer(context.getResources().getString(R.string.upper_opening_only_move_right_arm),500);
                        } else {
                            waitingStateTimer(context.getResources().getString(R.string.lower_only_move_right_foot),500);
                        }
                    }
                }
                break;
        }

        // This is reached on every path that did not complete a counted step, including error
        // transitions and unchanged states.
        return false;
    }



}
