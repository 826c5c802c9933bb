package hoop.hooppremium.motor;

import android.content.Context;
import android.util.Log;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Constants.Algorithms.States_Foot_Swing_Separately;
import hoop.hooppremium.utils.Constants.Statistics;

/**
 * Drives the foot-swing exercise as a state machine. The current state lives in the static
 * Constants.Algorithms.exercise_foot_swing_separately_state and the last positions in Statistics,
 * so progress carries over between calls and any other code that writes those fields changes where
 * the next call starts.
 */
public class Algorithms extends SoundFeedbackActivity {
	private final String TAG = getClass().getCanonicalName();
	/**
	 * Must be set before evaluation runs, because every transition reads its prompt strings
	 * through it.
	 */
	private Context context;

	// Returns true when a correct movement step has been completed
	private boolean evalFootSwingSeparatelyExercise(final int position, long last_movementOK_time, boolean isOk) {
		// When hasNext is false the flag is inverted, so one transition table serves both feet.
		// For example, true with hasNext false gives true ^ true = false. Any branch below that
		// tests isOk therefore sees the adjusted value, not the caller's.
		isOk = isOk ^ !Constants.Algorithms.hasNext;
		// A reading that matches no branch of the current state leaves the state, Statistics and
		// the prompt unchanged, and the call returns false.
		switch (Constants.Algorithms.exercise_foot_swing_separately_state) {
			case INIT:
				if (position == 0) {
					if (isOk) {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.L0_OK;
						// Only the left position is written here, and rightPosition keeps whatever
						// value it held. R0_OK below is the mirror image and writes only
						// rightPosition.
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
					} else {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0_OK;
						Statistics.rightPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
					}
				} else {
					// Any starting position other than 0 is treated as unknown, and both positions
					// are marked -1 until a position 0 reading arrives.
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_INIT;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
				}
				break;
			case L0_OK:
				// This advances only on the flag opposite to the one that entered L0_OK. A repeat
				// of the same reading at position 0 matches neither branch and is ignored.
				if (!isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 500);

					// Only the main forward transitions pass last_movementOK_time to evalTime.
					// Recoveries out of the INDET_* states return true without calling it.
					evalTime(last_movementOK_time);
					return true;
				} else if (isOk && position != 0) {
					// it fails to down the foot that is on air
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_INIT;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
				}
				break;
			case R0_OK:
				// This mirrors L0_OK with the flag reversed, because R0_OK was entered on !isOk.
				if (isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 500);

					evalTime(last_movementOK_time);
					return true;
				} else if (!isOk && position != 0) {
					// it fails to down the foot that is on air
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_INIT;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
				}
				break;
			case INDET_INIT:
				// INDET_INIT leaves only on a position 0 reading. Readings at other positions keep
				// waiting and do not repeat the prompt.
				if (position == 0) {
					if (isOk) {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.L0_OK;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
					} else {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0_OK;
						Statistics.rightPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
					}
				}
				break;
			// The main cycle is R0L0_1 -> R2L0 -> R0L0_2 -> R5L0 -> R0L0_1. Each arrow counts as
			// one completed step and returns true.
			case R0L0_1:
				// Positions other than 2 leave R0L0_1 unchanged. At position 2 the flag decides
				// between advancing and entering INDET_0_1.
				if (position == 2) {
					if (!isOk){
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R2L0;
						Statistics.rightPosition = 2;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);
						else
							context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 500);

						evalTime(last_movementOK_time);
						return true;
					} else {
						// it fails to down the foot that is on air
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_0_1;
						Statistics.rightPosition = -1;
						Statistics.leftPosition = -1;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);
					}
				}
				break;
			// This state is entered both from R0L0_1 and from INDET_5. In either case a recovery
			// lands back in R0L0_1.
			case INDET_0_1:
				// In the INDET_* states the flag that recovers is the opposite of the one that
				// advances in the main states.
				if (isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 500);
					// This counts as a completed step even though no time is evaluated.
					return true;
				} else if (!isOk && position == 2) {
					// it fails to down the foot that is on air
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_2;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);
				}
				break;
			case R2L0:
				if (!isOk && position == 0) {
					// R0L0_2 is kept apart from R0L0_1 only so that the next expected position is
					// 5 instead of 2. Both states record the same positions (0, 0).
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_2;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

					// Here evalTime runs before the next prompt is queued. In R0L0_1 and R0L0_2 it
					// runs after.
					evalTime(last_movementOK_time);

					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_back_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_back_foot), 500);
					return true;
				} else if (isOk && position == 2) {
					// it fails to down the foot that is on air
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_2;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);
				}
				break;
			// INDET_2 is entered from INDET_0_1 and from R2L0. A position 0 reading restores R2L0
			// and records right at 2, even though the foot was just reported at 0.
			case INDET_2:
				if (position == 0) {
					if (isOk) {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R2L0;
						Statistics.rightPosition = 2;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);
						else
							context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 500);
						return true;
					} else {
						// it fails to down the foot that is on air
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_0_2;
						Statistics.rightPosition = -1;
						Statistics.leftPosition = -1;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);
					}
				}
				break;
			case R0L0_2:
				// Position 5 is the only reading that moves R0L0_2 on. All other positions are
				// ignored.
				if (position == 5) {
					if (!isOk){
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R5L0;
						Statistics.rightPosition = 5;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);
						else
							context.getResources().getString(R.string.lower_balance_correct_left_back_foot);
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 500);

						evalTime(last_movementOK_time);
						return true;
					} else {
						// it fails to down the foot that is on air
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_0_2;
						Statistics.rightPosition = -1;
						Statistics.leftPosition = -1;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);
					}
				}
				break;
			// This state is entered from INDET_2 and from R0L0_2. A recovery returns to R0L0_2, so
			// the next expected position stays 5.
			case INDET_0_2:
				if (isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_2;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_back_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_back_foot), 500);
					return true;
				} else if (!isOk && position == 5) {
					// it fails to down the foot that is on air
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_5;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);

				}
				break;
			case R5L0:
				if (!isOk && position == 0) {
					// This closes the cycle. R5L0 goes back to R0L0_1, not to INIT, so the
					// exercise repeats forward and back without a new initial check.
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

					evalTime(last_movementOK_time);

					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 500);
					return true;
				} else if (isOk && position == 2) {
					// it fails to down the foot that is on air
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_5;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);
				}
				break;
			// INDET_5 is entered from INDET_0_2 and from R5L0. A failed recovery here sends the
			// machine to INDET_0_1, which returns to the start of the cycle.
			case INDET_5 :
				if (position == 0) {
					if (isOk) {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R5L0;
						Statistics.rightPosition = 5;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);
						else
							context.getResources().getString(R.string.lower_balance_correct_left_back_foot);
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_down_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_down_foot), 500);
						return true;
					} else {
						// it fails to down the foot that is on air
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_0_1;
						Statistics.rightPosition = -1;
						Statistics.leftPosition = -1;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
						if (Constants.Algorithms.hasNext)
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_right_foot), 500);
						else
							waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_only_left_foot), 500);
					}
				}
				break;
			// Any state with no case here never changes through this method. Only an outside reset
			// of the static state can move it.
			default:
				break;
		}
		// This also covers the setup transitions out of INIT and INDET_INIT, and every move into
		// an INDET_* state. Reaching a start position or failing a step is never counted as a
		// completed movement.
		return false;
	}

}
