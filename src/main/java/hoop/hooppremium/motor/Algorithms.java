/*
 * Turns left and right sensor samples into exercise decisions and feedback. newData keeps one
 * sliding window per side. classify waits until both windows are full, then either runs a peak
 * search on the gyrz window (gait ids 50 and 51) or asks that side's StateMachine, built at
 * construction by the create...SM builders, for its current state. evalMovement is a separate
 * path: given a position already worked out and a side flag, it advances one hand-written state
 * machine kept in static Constants.Algorithms fields, writes Statistics positions and feedback
 * text, grades timing in evalTime and schedules prompts through CountDownTimer. rasGaitTraining
 * finds peaks in a whole recorded signal.
 */
package hoop.hooppremium.motor;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import hoop.hooppremium.motor.upperlimbs.algorithm.Event;
import hoop.hooppremium.motor.upperlimbs.algorithm.State;
import hoop.hooppremium.motor.upperlimbs.algorithm.StateMachine;
import hoop.hooppremium.motor.upperlimbs.algorithm.Transition;
import hoop.hooppremium.tools.Calculus;
import hoop.hooppremium.tools.SoundFeedbackActivity;

import java.util.ArrayList;
import java.util.HashMap;
import hoop.hooppremium.R;
import hoop.hooppremium.utils.Constants;
import java.util.Objects;
import hoop.hooppremium.utils.Constants.Algorithms.States_Foot_Swing_Separately;
import hoop.hooppremium.utils.Constants.Statistics;
import java.util.Arrays;

public class Algorithms extends SoundFeedbackActivity {

// data processing
private boolean isbuffLeftReady = false;
/**
 * Both ready flags are recomputed from count_l and count_r at the start of every newData call, so
 * they describe the fill level before that call stores its sample; initBuffers clears them
 * together with the counters.
 */
private boolean isbuffRightReady = false;
/**
 * Samples written into each side's window. They grow by one per sample up to win_size and then
 * stay there while the window slides, so they never exceed the array length.
 */
private int count_l, count_r;

// exercise name -> algorithm id
private HashMap<String, Integer> type_ex;

// buffers

private float[] ts_L, ts_R,
        buff_L_accx, buff_L_accy, buff_L_accz,
        buff_L_gyrx, buff_L_gyry, buff_L_gyrz,
        buff_R_accx, buff_R_accy, buff_R_accz,
        buff_R_gyrx, buff_R_gyry, buff_R_gyrz;


/**
 * Tag for every Log.e call in the state machines. It is taken from the runtime class, so an
 * instance of a subclass logs under the subclass's canonical name.
 */
private final String TAG = this.getClass().getCanonicalName();

// Flags to feedback
private boolean leftIsDown;
private boolean rigthIsDown = false;

/**
 * Wall-clock time in ms (System.currentTimeMillis) of the last left movement recorded by
 * evalCounterExercise. 0 means none yet, so the first one only sets the stamp and adds no interval
 * to Statistics.leftBPM.
 */
private double lastLeftTs = 0;
/**
 * Right-side counterpart of lastLeftTs, feeding Statistics.rightBPM the same way. Both are per
 * instance, unlike the counters kept in Constants, so a new Algorithms object starts its interval
 * timing afresh.
 */
private double lastRightTs = 0;
/**
 * Window length in samples per side, fixed by the constructor. It sizes all fourteen buffers,
 * decides when newData starts sliding instead of appending, and is passed to Calculus.findpeaks in
 * gait.
 */
private int win_size;

// Gait

private float[] last_win_samples_left = new float[]{0f, 0f};
/**
 * Together with last_win_samples_left, holds the last two smoothed gyrz samples of the previous
 * gait window of each side, both 0 before the first window. gait prepends them to the next window
 * so the peak search also covers the join between two consecutive windows.
 */
private float[] last_win_samples_right = new float[]{0f, 0f};
/**
 * Level handed to Calculus.findpeaks together with win_size on every gait call; the gyrz values it
 * is compared with were already divided by 300 in newData and then smoothed.
 */
private int threshold = 100;
/**
 * One StateMachine per side, built once in the constructor by createStateMachine from that side's
 * buffers. For ids without a builder case, which include the gait ids 50 and 51, both stay null;
 * classify does not use them for those ids because it takes the gait path.
 */
private StateMachine sm_Left;
private StateMachine sm_Right;

// Context
private Context context;
/**
 * Numeric id looked up in type_ex from the constructor's exercise name. createStateMachine
 * switches on it and classify tests it for 50 or 51; evalMovement does not read it and switches on
 * Constants.Algorithms.exerciseType instead.
 */
private int current_algth;

// Stop time interval in milliseconds for final and intermediate state
private static final int MILLISECONDS_FINAL_STATE = 3000;
private static final int MILLISECONDS_INTERMEDIATE_STATE = 500;

// Timer for waiting action
private CountDownTimer waitingTimer;

/**
 * Empties both windows by zeroing the counters and flags and allocating fourteen new zero-filled
 * arrays of win_size. New arrays are assigned rather than cleared in place, so any object still
 * holding the previous arrays keeps the old contents. gait calls this after each decision, which
 * also empties the window of the side that was not evaluated.
 */
private void initBuffers() {

    // Resetting the counters is what restarts filling: newData chooses between sliding and
    // appending from count_l and count_r, and recomputes these flags from them on every call.
    isbuffLeftReady = false;
    isbuffRightReady = false;
    count_r = 0;
    count_l = 0;

    // Per side: one ts array plus accx, accy, accz, gyrx, gyry and gyrz, each indexed 0 to
    // win_size-1 with the oldest sample at 0 once full. win_size must be at least 1: with 0, the
    // first newData call finds the window already full and writes at index -1.
    ts_L = new float[win_size];
    ts_R = new float[win_size];
    buff_L_accx = new float[win_size];
    buff_L_accy = new float[win_size];
    buff_L_accz = new float[win_size];
    buff_L_gyrx = new float[win_size];
    buff_L_gyry = new float[win_size];
    buff_L_gyrz = new float[win_size];

    buff_R_accx = new float[win_size];
    buff_R_accy = new float[win_size];
    buff_R_accz = new float[win_size];
    buff_R_gyrx = new float[win_size];
    buff_R_gyry = new float[win_size];
    buff_R_gyrz = new float[win_size];


}

/**
 * Builds sm_Left and sm_Right from the current buffer arrays, passing each side's six data arrays
 * in the order accx, accy, accz, gyrx, gyry, gyrz; the builders read them back by list index 0 to
 * 5. initBuffers must have run first, or every array handed over would be null.
 */
private void initStateMachines() {
    sm_Left = createStateMachine(buff_L_accx, buff_L_accy, buff_L_accz, buff_L_gyrx, buff_L_gyry, buff_L_gyrz, true);
    sm_Right = createStateMachine(buff_R_accx, buff_R_accy, buff_R_accz, buff_R_gyrx, buff_R_gyry, buff_R_gyrz, false);
}


/**
 * Sets up one instance for the exercise named by type_movement. The name must be one of the keys
 * put into type_ex here: any other name makes get return null, and unboxing it into the int
 * current_algth throws NullPointerException before any buffer exists. win_size must be at least 1
 * for newData to work.
 */
public Algorithms(Context context, String type_movement, int win_size) {
    this.context = context;
    // Exercise names map to ids grouped by tens per family: 0-4, 10-14, 20-22, 30-32, 40-42,
    // 50-51, 60-63 and 70-72. The exact values are what createStateMachine's cases and classify's
    // gait test compare against, so a new name needs a matching case there to get a machine.
    this.type_ex = new HashMap<String, Integer>();
    this.type_ex = new HashMap<String, Integer>();

    //Front
    this.type_ex.put("FrontalF1", 0);
    this.type_ex.put("FrontalF2", 1);
    this.type_ex.put("FrontalF3", 2);
    this.type_ex.put("FrontalF4", 3);
    this.type_ex.put("FrontalF5", 4);

    //Lateral
    this.type_ex.put("LateralL1", 10);
    this.type_ex.put("LateralL2", 11);
    this.type_ex.put("LateralL3", 12);
    this.type_ex.put("LateralL4", 13);
    this.type_ex.put("LateralL5", 14);

    //Diagonal
    this.type_ex.put("DiagonalD1", 20);
    this.type_ex.put("DiagonalD2", 21);
    this.type_ex.put("DiagonalD3", 22);

    //Opening
    this.type_ex.put("OpeningO1", 30);
    this.type_ex.put("OpeningO2", 31);
    this.type_ex.put("OpeningO3", 32);

    //Hands
    this.type_ex.put("HandsH1", 40);
    this.type_ex.put("HandsH2", 41);
    this.type_ex.put("HandsH3", 42);

    //Gait
    this.type_ex.put("GaitG1", 50);
    this.type_ex.put("GaitG2", 51);

    //Balance
    this.type_ex.put("BalanceB1", 60);
    this.type_ex.put("BalanceB2", 61);
    this.type_ex.put("BalanceB3", 62);
    this.type_ex.put("BalanceB4", 63);

    //Strengthen
    this.type_ex.put("StrengthenS1", 70);
    this.type_ex.put("StrengthenS2", 71);
    this.type_ex.put("StrengthenS3", 72);


    // Order matters: win_size is needed by initBuffers to size the arrays, current_algth by
    // initStateMachines to pick the builder, and the arrays must exist before they are handed to
    // the builders.
    this.win_size = win_size;
    this.current_algth = type_ex.get(type_movement);
    initBuffers();
    initStateMachines();
}


/**
 * @param data:   data to insert
 * @param isLeft: left or right
 * @return is_buff_ready
 */
public boolean newData(float[] data, boolean isLeft) {
    // Stores one sample for the side given by isLeft and reports whether both windows were already
    // full. data needs at least seven values: index 0 goes to the ts buffer, 1 to 3 to gyrx, gyry
    // and gyrz, and 4 to 6 to accx, accy and accz; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    boolean buff_is_ready = false;

    // check whether the sliding windows are full
    isbuffLeftReady = (count_l >= win_size);
    // Fullness is judged before this call's insert. With win_size 4, the call storing the fourth
    // left sample sees count_l 3 and reports left as not ready; from the next call on, whichever
    // side it is for, left counts as ready.
    isbuffRightReady = (count_r >= win_size);

    if (isLeft) {
        if (isbuffLeftReady) {
            // Sliding step: every slot moves one place toward index 0, dropping the oldest sample,
            // so each call costs win_size - 1 copies per array. count_l stays equal to win_size,
            // so count_l - 1 is the last slot, where the new sample is written.
            for (int i = 0; i < win_size - 1; i++) { //shift window
                ts_L[i] = ts_L[i + 1];
                buff_L_accx[i] = buff_L_accx[i + 1];
                buff_L_accy[i] = buff_L_accy[i + 1];
                buff_L_accz[i] = buff_L_accz[i + 1];
                buff_L_gyrx[i] = buff_L_gyrx[i + 1];
                buff_L_gyry[i] = buff_L_gyry[i + 1];
                buff_L_gyrz[i] = buff_L_gyrz[i + 1];
            }
            //insert new data

            ts_L[count_l - 1] = data[0];
            buff_L_accx[count_l - 1] = data[4];
            buff_L_accy[count_l - 1] = data[5];
            buff_L_accz[count_l - 1] = data[6];
            // Gyro values are divided by 300 before storage so they are on the scale of the Event
            // levels in the builders; a raw 150 becomes 0.5, the level several events use.
            buff_L_gyrx[count_l - 1] = data[1] / 300f; //conversion related with
            buff_L_gyry[count_l - 1] = data[2] / 300f; //threshold of events
            buff_L_gyrz[count_l - 1] = data[3] / 300f;

        } else {
            //insert new data

            ts_L[count_l] = data[0];
            buff_L_accx[count_l] = data[4];
            buff_L_accy[count_l] = data[5];
            buff_L_accz[count_l] = data[6];
            buff_L_gyrx[count_l] = data[1] / 300f; // conversion related with
            buff_L_gyry[count_l] = data[2] / 300f; // threshold of events
            buff_L_gyrz[count_l] = data[3] / 300f;

            // The counter only advances in this appending branch, so it stops at win_size and the
            // next call for this side switches to sliding.
            count_l += 1;
        }
    } else {
        // Right window: the same slide-or-append logic, driven by count_r and the right buffers,
        // with the same data layout and the same division of gyro values by 300.
        if (isbuffRightReady) {
            for (int i = 0; i < win_size - 1; i++) { //shift window
                ts_R[i] = ts_R[i + 1];
                buff_R_accx[i] = buff_R_accx[i + 1];
                buff_R_accy[i] = buff_R_accy[i + 1];
                buff_R_accz[i] = buff_R_accz[i + 1];
                buff_R_gyrx[i] = buff_R_gyrx[i + 1];
                buff_R_gyry[i] = buff_R_gyry[i + 1];
                buff_R_gyrz[i] = buff_R_gyrz[i + 1];
            }
            //insert new data
            ts_R[count_r - 1] = data[0];
            buff_R_accx[count_r - 1] = data[4];
            buff_R_accy[count_r - 1] = data[5];
            buff_R_accz[count_r - 1] = data[6];
            buff_R_gyrx[count_r - 1] = data[1] / 300f; // conversion related with
            buff_R_gyry[count_r - 1] = data[2] / 300f; // threshold of events
            buff_R_gyrz[count_r - 1] = data[3] / 300f;
        } else {
            //insert new data
            ts_R[count_r] = data[0];
            buff_R_accx[count_r] = data[4];
            buff_R_accy[count_r] = data[5];
            buff_R_accz[count_r] = data[6];
            buff_R_gyrx[count_r] = data[1] / 300f; //conversion related with
            buff_R_gyry[count_r] = data[2] / 300f; //threshold of events
            buff_R_gyrz[count_r] = data[3] / 300f;
            // count_r reaches win_size after win_size right samples; the right side is then
            // reported ready from the following call on, whether that call is for the left or the
            // right side.
            count_r += 1;
        }
    }

    // True only when both windows were full before this sample was stored. Right after initBuffers
    // neither is, so both sides need win_size samples each and then one more call before classify
    // evaluates anything.
    if (isbuffLeftReady && isbuffRightReady) {
        buff_is_ready = true;
    } else {
        buff_is_ready = false;
    }
    return buff_is_ready;

}


/**
 * Feeds one sample through newData and evaluates the side named by isLeft once both windows are
 * ready. While either window is still filling it returns "0"; afterwards it returns the gait peak
 * flag "1" or "0" for ids 50 and 51, or the string the side's StateMachine gives back for every
 * other id.
 */
public String classify(float[] data, boolean isLeft) {

    boolean buff_is_ready;
    buff_is_ready = this.newData(data, isLeft);
    String result = "0";

    if (buff_is_ready) {


        // Gait ids have no case in createStateMachine, so their machines are null and they must
        // take the filtered peak path; every other id is evaluated by that side's state machine.
        if (this.current_algth == 50 || this.current_algth == 51) {

            // gait empties both windows, so for gait ids a result other than the filling "0" only
            // comes each time both sides have refilled, not on every sample.
            result = this.gait(isLeft);

        } else {

            result = this.eval(isLeft);

        }

    }
    return result;
}


/**
 * Runs one calc step of the chosen side's StateMachine on whatever the buffers hold; data is
 * neither stored nor read here, so newData or classify must already have filled the windows.
 * sm_Left and sm_Right are null for gait ids, so only the other exercises can use this.
 */
public String transfer(float[] data, boolean isLeft) {

    if (isLeft) {
        return sm_Left.calc(isLeft);
    } else {
        return sm_Right.calc(isLeft);
    }
}


/**
 * Asks the side's own machine to evaluate its current state. sm_Left was built only from the left
 * buffers and sm_Right from the right ones, so each side is judged on its own data and classify
 * returns only the side that supplied the sample.
 */
private String eval(boolean isLeft) {

    if (isLeft) {
        return sm_Left.evalCurrentState(isLeft);
    } else {
        return sm_Right.evalCurrentState(isLeft);
    }
}


/**
 * Coefficients and size for the smoothing filter in gait; initFilters rebuilds them at the start
 * of every gait call, so nothing carries over between calls.
 */
private float[] filter_a, filter_b;
private int filter_size;
private float filter_weight;


/**
 * Fills b with filter_size equal weights of 1 / filter_size and a with 1 followed by zeros: for
 * size 2 that is b = {0.5, 0.5}, a = {1, 0}, the numerator and denominator of a two-point moving
 * average. A filter_size of 4 would give four weights of 0.25.
 */
private void initFilters() {

    filter_size = 2;
    filter_weight = 1.0f / filter_size;
    filter_a = new float[filter_size];
    filter_b = new float[filter_size];

    for (int i = 0; i < filter_size; i++) {
        filter_a[i] = 0.0f;
        filter_b[i] = filter_weight;
    }

    // Only the leading a coefficient is non-zero, so in the usual numerator/denominator layout the
    // filter has no feedback terms and each output is a plain weighted sum of inputs.
    filter_a[0] = 1.0f;
}


/**
 * Decides whether one side's gyrz window holds a peak. It smooths the window with
 * Calculus.filtfilt, prepends the two samples carried over from that side's previous window, saves
 * the new last two, empties both windows, and returns "1" if Calculus.findpeaks reports a peak for
 * win_size and threshold, else "0".
 */
private String gait(boolean isLeft) {
    // algth variables declaration
    // -----------------------------------------------------------------
    initFilters();
    boolean HS = false;
    float[] raw_buff;
    float[] data;
    // Logged at the start of every gait decision, separating consecutive windows in the log.
    Log.e("Gait", "----------------------");

    //-----------------------------------------------------------------

    if (isLeft) {
        // The left signal is negated into a new array before smoothing, so buff_L_gyrz itself is
        // not changed; the right branch below passes its buffer without negation.
        raw_buff = arrayInverseAxisData(buff_L_gyrz);
        data = Calculus.filtfilt(raw_buff, filter_a, filter_b);
        // After prepending, data is two samples longer than the window: with win_size 100 the peak
        // search sees 102 points, the first two being the tail of the previous left window.
        data = Calculus.arrayConcatenate(last_win_samples_left, data);
        // The carry-over is read after concatenation, from the end of this window's smoothed data,
        // so it is ready to be prepended to the next left window.
        last_win_samples_left[0] = data[data.length - 2];
        last_win_samples_left[1] = data[data.length - 1];

        // Emptying both windows here makes each gait decision consume a block of win_size new
        // samples per side instead of sliding by one sample, and it restarts filling of the right
        // window too.
        initBuffers();

        // The boolean from findpeaks is turned into "1" or "0" because classify returns a String
        // on every path.
        HS = Calculus.findpeaks(data, this.win_size, this.threshold);

        if (HS) {
            return "1";
        } else {
            return "0";
        }
    } else {
        // Right side: the same smoothing, carry-over and reset as the left branch, with its own
        // last_win_samples_right pair and the buffer passed without negation.
        raw_buff = buff_R_gyrz;
        data = Calculus.filtfilt(raw_buff, filter_a, filter_b);
        data = Calculus.arrayConcatenate(last_win_samples_right, data);
        last_win_samples_right[0] = data[data.length - 2];
        last_win_samples_right[1] = data[data.length - 1];

        initBuffers();

        HS = Calculus.findpeaks(data, this.win_size, this.threshold);
        if (HS) {
            return "1";
        } else {
            return "0";
        }
    }


}


//---------utils----------------//
private float[] arrayInverseAxisData(float[] buff) {
    // Returns a new array holding each value negated; the input is not modified, and an empty
    // array gives an empty result.
    float[] res = new float[buff.length];
    for (int i = 0; i < buff.length; i++) {
        res[i] = -buff[i];
    }
    return res;
}
//---------utils----------------//


    private StateMachine createStateMachine(
            float[] buff_accx, float[] buff_accy, float[] buff_accz,
            float[] buff_gyrx, float[] buff_gyry, float[] buff_gyrz,
            boolean isLeft) {

        // Stays null when current_algth matches no case, which is how the gait ids 50 and 51 end
        // up without machines.
        StateMachine o = null; // object to be return

        // The list order fixes the indexes the builders read: 0 accx, 1 accy, 2 accz, 3 gyrx, 4
        // gyry, 5 gyrz of the side being built.
        ArrayList<float[]> arr_buffs = new ArrayList<>();
        arr_buffs.add(buff_accx);
        arr_buffs.add(buff_accy);
        arr_buffs.add(buff_accz);
        arr_buffs.add(buff_gyrx);
        arr_buffs.add(buff_gyry);
        arr_buffs.add(buff_gyrz);

        // Within each family most ids share one builder: F1 to F4, L1 to L4, D1 to D3, O1 to O3,
        // H1 to H3, B1 to B4 and S1 to S3. F5 and L5 instead use the two-state counter machine.
        // Only the opening and balance builders receive isLeft, because their events differ by
        // side.
        switch (this.current_algth) {

            case 0: //F1 Frontalf
                o = this.createFrontalSM(arr_buffs);
                break;
            case 1:  //F2 Frontalf
                o = this.createFrontalSM(arr_buffs);
                break;
            case 2:  //F3 Frontalf
                o = this.createFrontalSM(arr_buffs);
                break;
            case 3:  //F4 Frontalf
                o = this.createFrontalSM(arr_buffs);
                break;
            case 4:  //F5 Frontalf
                // F5 leaves the frontal builder for the counter machine, matching evalMovement,
                // which also sends FrontalF5 to evalCounterExercise.
                o = this.createCounterSM(arr_buffs);
                break;

            case 10: //L1 LateralL
                o = this.createLateralSM(arr_buffs);
                break;
            case 11: //L2 LateralL
                o = this.createLateralSM(arr_buffs);
                break;
            case 12: //L3 LateralL
                o = this.createLateralSM(arr_buffs);
                break;
            case 13: //L4 LateralL
                o = this.createLateralSM(arr_buffs);
                break;
            case 14: //L5 LateralL
                // L5 likewise uses the counter machine, like F5, and is likewise routed to
                // evalCounterExercise by evalMovement.
                o = this.createCounterSM(arr_buffs);
                break;

            case 20: //D1 DiagonalD
                o = this.createDiagonalSM(arr_buffs);
                break;
            case 21: //D2 DiagonalD
                o = this.createDiagonalSM(arr_buffs);
                break;
            case 22: //D3 DiagonalD
                o = this.createDiagonalSM(arr_buffs);
                break;


            case 30: //O1 Opening
                // Opening exercises pass isLeft, which decides which of two single-event exit
                // lists of that machine leads to state 2 and which to state 3.
                o = this.createArmSwingHorizontalSM(arr_buffs, isLeft);
                break;
            case 31: //O2 Opening
                o = this.createArmSwingHorizontalSM(arr_buffs, isLeft);
                break;
            case 32: //O3 Opening
                o = this.createArmSwingHorizontalSM(arr_buffs, isLeft);
                break;

            case 40: //H1 Hands
                // Hands exercises use the wrist-twist machine, which takes no side flag.
                o = this.createWristTwistSM(arr_buffs);
                break;
            case 41: //H2 Hands
                o = this.createWristTwistSM(arr_buffs);
                break;
            case 42: //H3 Hands
                o = this.createWristTwistSM(arr_buffs);
                break;


            case 60: //B1 Balance
                // Balance exercises pass isLeft as dx, which picks one of two threshold sets in
                // createFootSwingSM.
                o = this.createFootSwingSM(arr_buffs, isLeft);
                break;
            case 61: //B2 Balance
                o = this.createFootSwingSM(arr_buffs, isLeft);
                break;
            case 62: //B3 Balance
                o = this.createFootSwingSM(arr_buffs, isLeft);
                break;
            case 63: //B4 Balance
                o = this.createFootSwingSM(arr_buffs, isLeft);
                break;


            case 70: //S1 Strengthen
                // Strengthen exercises use createFootSitSM for every id in the family.
                o = this.createFootSitSM(arr_buffs);
                break;
            case 71: //S2 Strengthen
                o = this.createFootSitSM(arr_buffs);
                break;
            case 72: //S3 Strengthen
                o = this.createFootSitSM(arr_buffs);
                break;


        }

        // Callers receive null for any id without a case above.
        return o;
    }

    /**
     * Builds the state machine with "down", "up" and "undefined" states for frontal movements.
     */
    private StateMachine createFrontalSM(ArrayList<float[]> arr_buff) {


        // Only gyrz is pulled out on its own; the other events are built on the whole six-buffer
        // list.
        float[] buff_gyrz = arr_buff.get(5);

        //--------------------------------------STATES--------------------------------------//

        ArrayList<State> state_list = new ArrayList<>();
        ArrayList<Transition> transition_list;

        //Initialization events
        //accx,accy,accz,gyrx,gyry,gyrz
        Event event0_accx_up = new Event(arr_buff, 1, true, 0.5f);

        // Events on the whole list are created with index 1 and levels 0.5 or -0.45; the two on
        // the gyrz array use index 2 and level 0.5, with opposite boolean flags.
        Event event1_accx_down = new Event(arr_buff, 1, false, 0.5f);
        Event event1_accx_up = new Event(arr_buff, 1, true, -0.45f);

        Event event2_accx_down = new Event(arr_buff, 1, false, -0.45f);
        // event2_gyrz_up is shared by two event lists below, so the same Event object takes part
        // in the transitions to state 1 and to state 0.
        Event event2_gyrz_up = new Event(buff_gyrz, 2, false, 0.5f);

        Event event3_gyrz_down = new Event(buff_gyrz, 2, true, 0.5f);

        // event lists of the transitions
        ArrayList<Event> list_event_up_to_down = new ArrayList<>();
        ArrayList<Event> list_event_down_to_up = new ArrayList<>();
        ArrayList<Event> list_event_undef_to_down = new ArrayList<>();
        ArrayList<Event> list_event_undef_to_up = new ArrayList<>();

        // list_event_up_to_down is paired below with target id 1, the state labelled "up", and
        // list_event_down_to_up with id 0, the state labelled "down".
        list_event_up_to_down.add(event0_accx_up);
        list_event_up_to_down.add(event2_gyrz_up);


        // Three events lead to state 0: two on the whole list at levels 0.5 and -0.45, and the
        // shared gyrz event.
        list_event_down_to_up.add(event1_accx_down);
        list_event_down_to_up.add(event1_accx_up);
        list_event_down_to_up.add(event2_gyrz_up);

        // Each of the two remaining lists holds a single event, and both are paired with id -1.
        list_event_undef_to_down.add(event2_accx_down);

        list_event_undef_to_up.add(event3_gyrz_down);


        transition_list = new ArrayList<>();

        // create down state transitions
        Transition transition_up_to_down = new Transition(list_event_up_to_down, 1);
        // Each Transition pairs one of the shared event lists with a target id; the same lists are
        // reused for every state, while each state gets its own Transition objects.
        Transition transition_down_to_up = new Transition(list_event_down_to_up, 0);
        Transition transition_to_undef1 = new Transition(list_event_undef_to_down, -1);
        Transition transition_to_undef2 = new Transition(list_event_undef_to_up, -1);


        transition_list.add(transition_up_to_down);
        transition_list.add(transition_down_to_up);
        transition_list.add(transition_to_undef1);
        transition_list.add(transition_to_undef2);

        // The down state's list starts with the transition to 1, followed by the one to 0 and the
        // two to -1.
        state_list.add(new State(0,  transition_list, "down"));


        // create up state transitions
        transition_list = new ArrayList<>();

        // For the up state the order starts with the transition to 0; the four targets offered are
        // the same as in the down state.
        transition_down_to_up = new Transition(list_event_down_to_up, 0);
        transition_up_to_down = new Transition(list_event_up_to_down, 1);
        transition_to_undef1 = new Transition(list_event_undef_to_down, -1);
        transition_to_undef2 = new Transition(list_event_undef_to_up, -1);


        transition_list.add(transition_down_to_up);
        transition_list.add(transition_up_to_down);
        transition_list.add(transition_to_undef1);
        transition_list.add(transition_to_undef2);


        // The ids 0, 1 and -1 given to the states are the same integers the transitions target, so
        // every target here names one of these three states.
        state_list.add(new State(1, transition_list, "up"));

        // create undefined state
        transition_list = new ArrayList<>();

        // The undefined state offers the same four transitions, again starting with the one to 0.
        transition_down_to_up = new Transition(list_event_down_to_up, 0);
        transition_up_to_down = new Transition(list_event_up_to_down, 1);
        transition_to_undef1 = new Transition(list_event_undef_to_down, -1);
        transition_to_undef2 = new Transition(list_event_undef_to_up, -1);


        transition_list.add(transition_down_to_up);
        transition_list.add(transition_up_to_down);
        transition_list.add(transition_to_undef1);
        transition_list.add(transition_to_undef2);


        // The undefined state is added last, after down and up.
        State state_undefined = new State(-1, transition_list, "undefined");
        state_list.add(state_undefined);

        //--------------------------------------SM--------------------------------------//
        StateMachine sm = new StateMachine(state_list);
        return sm;
    }


    /**
     * Three-state machine (0 "down", 1 "up", -1 "undefined") for the lateral ids. Events on the
     * whole list use index 3; those on the gyry array (list index 4) and the gyrz array (list
     * index 5) use index 2. Every state offers the same six targets: 1, 0 and four times -1.
     */
    private StateMachine createLateralSM(ArrayList<float[]> samples) {
        float[] sensor6 = samples.get(5);
        float[] sensor5 = samples.get(4);
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 3, true, 0.5F);
        // Events come in pairs with the same level and opposite flags: e1 and e2 at 0.5, e3 and e7
        // at -0.5, e4 and e8 at 1.5, e5 and e9 at 0.55 on gyry, e6 and e10 at 0.35 on gyrz.
        Event e2 = new Event(samples, 3, false, 0.5F);
        Event e3 = new Event(samples, 3, true, -0.5F);
        Event e4 = new Event(samples, 3, false, 1.5F);
        Event e5 = new Event(sensor5, 2, false, 0.55F);
        Event e6 = new Event(sensor6, 2, false, 0.35F);
        Event e7 = new Event(samples, 3, false, -0.5F);
        Event e8 = new Event(samples, 3, true, 1.5F);
        Event e9 = new Event(sensor5, 2, true, 0.55F);
        Event e10 = new Event(sensor6, 2, true, 0.35F);

        // Event groups, one per transition target
        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined1 = new ArrayList<Event>();
        ArrayList<Event> toUndefined2 = new ArrayList<Event>();
        ArrayList<Event> toUndefined3 = new ArrayList<Event>();
        ArrayList<Event> toUndefined4 = new ArrayList<Event>();
        toUp.add(e1);
        toUp.add(e4);
        toUp.add(e5);
        toUp.add(e6);
        toDown.add(e2);
        toDown.add(e3);
        toDown.add(e5);
        toDown.add(e6);
        toUndefined1.add(e7);
        toUndefined2.add(e8);
        toUndefined3.add(e9);
        toUndefined4.add(e10);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        // Down state: targets 1 and 0 first, then the four -1 transitions.
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined1, -1);
        Transition t4 = new Transition(toUndefined2, -1);
        Transition t5 = new Transition(toUndefined3, -1);
        Transition t6 = new Transition(toUndefined4, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3); trs1.add(t4); trs1.add(t5); trs1.add(t6);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        // The up state lists the transition to 0 first; otherwise the same six targets as the down
        // state.
        Transition t7 = new Transition(toDown, 0);
        Transition t8 = new Transition(toUp, 1);
        Transition t9 = new Transition(toUndefined1, -1);
        Transition t10 = new Transition(toUndefined2, -1);
        Transition t11 = new Transition(toUndefined3, -1);
        Transition t12 = new Transition(toUndefined4, -1);
        trs2.add(t7); trs2.add(t8); trs2.add(t9); trs2.add(t10); trs2.add(t11); trs2.add(t12);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        // The undefined state offers the same six targets, ordered 0, 1, then the four transitions
        // to -1.
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined1, -1);
        Transition tUndefined4 = new Transition(toUndefined2, -1);
        Transition tUndefined5 = new Transition(toUndefined3, -1);
        Transition tUndefined6 = new Transition(toUndefined4, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        trsUndefined.add(tUndefined4); trsUndefined.add(tUndefined5); trsUndefined.add(tUndefined6);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * Three-state machine for the diagonal ids, with one event per target, all on the whole list
     * with index 7. e1 and e2 share level 0.5 with opposite flags and lead to 1 and 0; e3 at -0.45
     * leads to -1. Each state offers all three targets.
     */
    private StateMachine createDiagonalSM(ArrayList<float[]> samples) {
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 7, true, 0.5F);
        Event e2 = new Event(samples, 7, false, 0.5F);
        Event e3 = new Event(samples, 7, false, -0.45F);

        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined = new ArrayList<Event>();
        toUp.add(e1);
        toDown.add(e2);
        toUndefined.add(e3);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        // The down state lists the transition to 1 first; the up and undefined states below list
        // the one to 0 first.
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        Transition t4 = new Transition(toDown, 0);
        Transition t5 = new Transition(toUp, 1);
        Transition t6 = new Transition(toUndefined, -1);
        trs2.add(t4); trs2.add(t5); trs2.add(t6);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * Three-state machine for the hands ids. e1 and e2 use the whole list with index 4, level 0.0
     * and opposite flags; the other six come in opposite-flag pairs, each with index 2, on accy
     * (list index 1, level 0.5), gyrx (index 3, 0.4) and gyrz (index 5, 0.4).
     */
    private StateMachine createWristTwistSM(ArrayList<float[]> samples) {
        float[] sensor2 = samples.get(1);
        float[] sensor4 = samples.get(3);
        float[] sensor6 = samples.get(5);
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 4, true, 0.0F);
        Event e2 = new Event(samples, 4, false, 0.0F);

        Event e3 = new Event(sensor2, 2, true, 0.5F);
        Event e4 = new Event(sensor2, 2, false, 0.5F);

        Event e5 = new Event(sensor4, 2, true, 0.4F);
        Event e6 = new Event(sensor4, 2, false, 0.4F);

        Event e7 = new Event(sensor6, 2, true, 0.4F);
        Event e8 = new Event(sensor6, 2, false, 0.4F);

        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined1 = new ArrayList<Event>();
        ArrayList<Event> toUndefined2 = new ArrayList<Event>();
        ArrayList<Event> toUndefined3 = new ArrayList<Event>();
        toUp.add(e1);
        toUp.add(e4);
        toUp.add(e6);
        toUp.add(e8);
        toDown.add(e2);
        toDown.add(e4);
        toDown.add(e6);
        toDown.add(e8);
        toUndefined1.add(e3);
        toUndefined2.add(e5);
        toUndefined3.add(e7);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        // Each state offers five targets: 1, 0 and three -1s, with the down state listing 1 first
        // and the other two states listing 0 first.
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined1, -1);
        Transition t4 = new Transition(toUndefined2, -1);
        Transition t5 = new Transition(toUndefined3, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3); trs1.add(t4); trs1.add(t5);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        Transition t6 = new Transition(toDown, 0);
        Transition t7 = new Transition(toUp, 1);
        Transition t8 = new Transition(toUndefined1, -1);
        Transition t9 = new Transition(toUndefined2, -1);
        Transition t10 = new Transition(toUndefined3, -1);
        trs2.add(t6); trs2.add(t7); trs2.add(t8); trs2.add(t9); trs2.add(t10);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined1, -1);
        Transition tUndefined4 = new Transition(toUndefined2, -1);
        Transition tUndefined5 = new Transition(toUndefined3, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        trsUndefined.add(tUndefined4); trsUndefined.add(tUndefined5);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * Three-state machine for the strengthen ids. e1 and e2 use the whole list with index 5 and
     * level 0.5; the rest pair up with opposite flags on accy (list index 1, level 0.0) and accz
     * (index 2, 0.2) with index 0, and on gyrx (index 3, 0.3) and gyry (index 4, 0.2) with index
     * 2.
     */
    private StateMachine createFootSitSM(ArrayList<float[]> samples) {
        float[] sensor2 = samples.get(1);
        float[] sensor3 = samples.get(2);
        float[] sensor4 = samples.get(3);
        float[] sensor5 = samples.get(4);
        ArrayList<State> states = new ArrayList<State>();

        // Events of interest
        Event e1 = new Event(samples, 5, true, 0.5F);
        Event e2 = new Event(samples, 5, false, 0.5F);

        Event e3 = new Event(sensor2, 0, false, 0.0F);
        Event e4 = new Event(sensor2, 0, true, 0.0F);
        Event e5 = new Event(sensor3, 0, false, 0.2F);
        Event e6 = new Event(sensor3, 0, true, 0.2F);
        Event e7 = new Event(sensor4, 2, false, 0.3F);
        Event e8 = new Event(sensor4, 2, true, 0.3F);
        Event e9 = new Event(sensor5, 2, false, 0.2F);
        Event e10 = new Event(sensor5, 2, true, 0.2F);

        ArrayList<Event> toUp = new ArrayList<Event>();
        ArrayList<Event> toDown = new ArrayList<Event>();
        ArrayList<Event> toUndefined1 = new ArrayList<Event>();
        ArrayList<Event> toUndefined2 = new ArrayList<Event>();
        ArrayList<Event> toUndefined3 = new ArrayList<Event>();
        ArrayList<Event> toUndefined4 = new ArrayList<Event>();
        toUp.add(e1);
        toUp.add(e4);
        toUp.add(e5);
        toUp.add(e7);
        toUp.add(e9);
        toDown.add(e2);
        toDown.add(e4);
        toDown.add(e5);
        toDown.add(e7);
        toDown.add(e9);
        toUndefined1.add(e3);
        toUndefined2.add(e6);
        toUndefined3.add(e8);
        toUndefined4.add(e10);

        // State down
        ArrayList<Transition> trs1 = new ArrayList<Transition>();
        // Every state offers six targets: 1, 0 and four -1s, with the down state listing 1 first.
        Transition t1 = new Transition(toUp, 1);
        Transition t2 = new Transition(toDown, 0);
        Transition t3 = new Transition(toUndefined1, -1);
        Transition t4 = new Transition(toUndefined2, -1);
        Transition t5 = new Transition(toUndefined3, -1);
        Transition t6 = new Transition(toUndefined4, -1);
        trs1.add(t1); trs1.add(t2); trs1.add(t3); trs1.add(t4); trs1.add(t5); trs1.add(t6);
        states.add(new State(0, trs1, "down"));

        // State up
        ArrayList<Transition> trs2 = new ArrayList<Transition>();
        Transition t7 = new Transition(toDown, 0);
        Transition t8 = new Transition(toUp, 1);
        Transition t9 = new Transition(toUndefined1, -1);
        Transition t10 = new Transition(toUndefined2, -1);
        Transition t11 = new Transition(toUndefined3, -1);
        Transition t12 = new Transition(toUndefined4, -1);
        trs2.add(t7); trs2.add(t8); trs2.add(t9); trs2.add(t10); trs2.add(t11); trs2.add(t12);
        states.add(new State(1, trs2, "up"));

        // State undefined
        ArrayList<Transition> trsUndefined = new ArrayList<Transition>();
        Transition tUndefined1 = new Transition(toDown, 0);
        Transition tUndefined2 = new Transition(toUp, 1);
        Transition tUndefined3 = new Transition(toUndefined1, -1);
        Transition tUndefined4 = new Transition(toUndefined2, -1);
        Transition tUndefined5 = new Transition(toUndefined3, -1);
        Transition tUndefined6 = new Transition(toUndefined4, -1);
        trsUndefined.add(tUndefined1); trsUndefined.add(tUndefined2); trsUndefined.add(tUndefined3);
        trsUndefined.add(tUndefined4); trsUndefined.add(tUndefined5); trsUndefined.add(tUndefined6);
        states.add(new State(-1, trsUndefined, "undefined"));

        return new StateMachine(states);
    }

    /**
     * Ten-state machine for the balance ids, states 0 to 9. State 0 "middle" is a hub with three
     * loops leaving and returning to it: 0, 1, 2, 3 and back to 0; 0, 4, 5, 6 and back; 0, 7, 8, 9
     * and back. Every state, hub included, also lists a transition to its own id, and states 0, 2,
     * 5 and 8 list one to -1.
     */
    private StateMachine createFootSwingSM(ArrayList<float[]> samples, boolean dx) {
        float[] sensor1 = samples.get(0);
        float[] sensor2 = samples.get(1);
        float[] sensor3 = samples.get(2);
        float[] sensor4 = samples.get(3);
        float[] sensor5 = samples.get(4);
        float[] sensor6 = samples.get(5);
        // The events below read only the gyrx array (sensor4, list index 3) and the gyrz array
        // (sensor6, list index 5).
        ArrayList<State> states = new ArrayList<State>();

        // Event groups, named after the state their transition leads to
        ArrayList<Event> eTo1 = new ArrayList<Event>();
        // eTo0, eTo2, eTo5 and eTo8 receive two events each; every other list receives one.
        ArrayList<Event> eTo0 = new ArrayList<Event>();
        ArrayList<Event> eTo2 = new ArrayList<Event>();
        ArrayList<Event> eTo3 = new ArrayList<Event>();
        ArrayList<Event> eToUndefined = new ArrayList<Event>();
        ArrayList<Event> eTo4 = new ArrayList<Event>();
        ArrayList<Event> eTo5 = new ArrayList<Event>();
        ArrayList<Event> eTo6 = new ArrayList<Event>();
        ArrayList<Event> eTo7 = new ArrayList<Event>();
        ArrayList<Event> eTo8 = new ArrayList<Event>();
        ArrayList<Event> eTo9 = new ArrayList<Event>();
        // dx is the isLeft flag from createStateMachine. Both branches build fifteen events into
        // the same lists; they differ in levels (0.1 against 0.15 in e1, e7, e13 and e15; -0.1
        // against -0.15 in e12) and in e3, e6, e8 and e11, whose flag and level sign are swapped
        // between the two sides.
        if (dx) {
            Event e1 = new Event(sensor4, 2, false, 0.1F);
            Event e2 = new Event(sensor6, 2, false, 0.1F);
            Event e3 = new Event(sensor6, 0, false, -0.1F);
            Event e4 = new Event(sensor4, 2, false, 0.15F);
            Event e5 = new Event(sensor6, 2, false, 0.1F);
            Event e6 = new Event(sensor6, 0, true, 0.1F);
            Event e7 = new Event(sensor4, 2, true, 0.1F);
            Event e8 = new Event(sensor6, 0, true, 0.1F);
            Event e9 = new Event(sensor4, 2, false, 0.15F);
            Event e10 = new Event(sensor6, 2, false, 0.1F);
            Event e11 = new Event(sensor6, 0, false, -0.1F);
            Event e12 = new Event(sensor4, 0, false, -0.1F);
            Event e13 = new Event(sensor4, 2, false, 0.1F);
            Event e14 = new Event(sensor6, 2, false, 0.15F);
            Event e15 = new Event(sensor4, 0, true, 0.1F);
            // The first step of each loop hangs on a single event: state 1 is reached through e3
            // and state 4 through e8, both on gyrz, and state 7 through e12 on gyrx.
            eTo1.add(e3);
            eTo0.add(e1);
            eTo0.add(e2);
            eTo2.add(e4);
            eTo2.add(e5);
            eTo3.add(e6);
            eToUndefined.add(e7);
            eTo4.add(e8);
            eTo5.add(e9);
            eTo5.add(e10);
            eTo6.add(e11);
            eTo7.add(e12);
            eTo8.add(e13);
            eTo8.add(e14);
            eTo9.add(e15);
        } else {
            Event e1 = new Event(sensor4, 2, false, 0.15F);
            Event e2 = new Event(sensor6, 2, false, 0.1F);
            Event e3 = new Event(sensor6, 0, true, 0.1F);
            Event e4 = new Event(sensor4, 2, false, 0.15F);
            Event e5 = new Event(sensor6, 2, false, 0.1F);
            Event e6 = new Event(sensor6, 0, false, -0.1F);
            Event e7 = new Event(sensor4, 2, true, 0.15F);
            Event e8 = new Event(sensor6, 0, false, -0.1F);
            Event e9 = new Event(sensor4, 2, false, 0.15F);
            Event e10 = new Event(sensor6, 2, false, 0.1F);
            Event e11 = new Event(sensor6, 0, true, 0.1F);
            Event e12 = new Event(sensor4, 0, false, -0.15F);
            Event e13 = new Event(sensor4, 2, false, 0.15F);
            Event e14 = new Event(sensor6, 2, false, 0.15F);
            Event e15 = new Event(sensor4, 0, true, 0.15F);
            eTo1.add(e3);
            eTo0.add(e1);
            eTo0.add(e2);
            eTo2.add(e4);
            eTo2.add(e5);
            eTo3.add(e6);
            eToUndefined.add(e7);
            eTo4.add(e8);
            eTo5.add(e9);
            eTo5.add(e10);
            eTo6.add(e11);
            eTo7.add(e12);
            eTo8.add(e13);
            eTo8.add(e14);
            eTo9.add(e15);
        }

        // State 0: middle
        ArrayList<Transition> transitions0 = new ArrayList<Transition>();
        // Hub transitions, in order: to 1, to itself, to -1, to 4 and to 7.
        Transition t1 = new Transition(eTo1, 1);
        Transition t2 = new Transition(eTo0, 0);
        Transition t3 = new Transition(eToUndefined, -1);
        Transition t4 = new Transition(eTo4, 4);
        Transition t5 = new Transition(eTo7, 7);
        transitions0.add(t1);
        transitions0.add(t2);
        transitions0.add(t3);
        transitions0.add(t4);
        transitions0.add(t5);
        states.add(new State(0, transitions0, "middle"));

        // State 1
        ArrayList<Transition> transitions1 = new ArrayList<Transition>();
        // State 1 "adelantando" can only advance to 2 or stay.
        Transition t6 = new Transition(eTo2, 2);
        Transition t7 = new Transition(eTo1, 1);
        transitions1.add(t6);
        transitions1.add(t7);
        states.add(new State(1, transitions1, "adelantando"));

        // State 2
        ArrayList<Transition> transitions2 = new ArrayList<Transition>();
        // State 2 "delante" advances to 3, stays, or leaves to -1.
        Transition t8 = new Transition(eTo3, 3);
        Transition t9 = new Transition(eTo2, 2);
        Transition t10 = new Transition(eToUndefined, -1);
        transitions2.add(t8);
        transitions2.add(t9);
        transitions2.add(t10);
        states.add(new State(2, transitions2, "delante"));

        // State 3
        ArrayList<Transition> transitions3 = new ArrayList<Transition>();
        Transition t11 = new Transition(eTo3, 3);
        // State 3 returns to the hub through eTo0, listed before its self-transition, closing the
        // first loop.
        transitions3.add(new Transition(eTo0, 0));
        transitions3.add(t11);
        states.add(new State(3, transitions3, "atrasando"));

        // State 4
        ArrayList<Transition> transitions4 = new ArrayList<Transition>();
        // State 4 lists its self-transition first, then the move on to 5.
        Transition t12 = new Transition(eTo5, 5);
        transitions4.add(new Transition(eTo4, 4));
        transitions4.add(t12);
        states.add(new State(4, transitions4, "atrasando+"));

        // State 5
        ArrayList<Transition> transitions5 = new ArrayList<Transition>();
        // State 5 continues to 6, stays, or leaves to -1.
        Transition t13 = new Transition(eTo6, 6);
        Transition t14 = new Transition(eTo5, 5);
        Transition t15 = new Transition(eToUndefined, -1);
        transitions5.add(t13);
        transitions5.add(t14);
        transitions5.add(t15);
        states.add(new State(5, transitions5, "detr\u00e1s"));

        // State 6
        ArrayList<Transition> transitions6 = new ArrayList<Transition>();
        // State 6 closes the second loop back to the hub, again with eTo0 listed first.
        Transition t16 = new Transition(eTo6, 6);
        transitions6.add(new Transition(eTo0, 0));
        transitions6.add(t16);
        states.add(new State(6, transitions6, "adelantando-"));

        // State 7
        ArrayList<Transition> transitions7 = new ArrayList<Transition>();
        // State 7 continues to 8 or stays.
        Transition t17 = new Transition(eTo8, 8);
        Transition t18 = new Transition(eTo7, 7);
        transitions7.add(t17);
        transitions7.add(t18);
        states.add(new State(7, transitions7, "subiendo-fuera"));

        // State 8
        ArrayList<Transition> transitions8 = new ArrayList<Transition>();
        // State 8 goes on to 9, stays, or leaves to -1.
        Transition t19 = new Transition(eTo9, 9);
        Transition t20 = new Transition(eTo8, 8);
        Transition t21 = new Transition(eToUndefined, -1);
        transitions8.add(t19);
        transitions8.add(t20);
        transitions8.add(t21);
        states.add(new State(8, transitions8, "haciafuera"));

        // State 9
        ArrayList<Transition> transitions9 = new ArrayList<Transition>();
        // State 9 closes the third loop back to the hub with eTo0 listed first.
        Transition t22 = new Transition(eTo9, 9);
        transitions9.add(new Transition(eTo0, 0));
        transitions9.add(t22);
        states.add(new State(9, transitions9, "bajando-centro"));

        return new StateMachine(states);
    }

    /**
     * State machine for horizontal arm swing repetitions
     *
     * @param angles Angle series read by the events (indexes 0 to 5)
     * @param side Selects which of the two single-event exits leads to which state
     * @return State machine for the algorithm
     */
    private StateMachine createArmSwingHorizontalSM(ArrayList<float[]> angles, boolean side) {

        // The six side buffers are read by list index under the names angle_circle to
        // angle_near_back; the events below read angle_front (index 2), angle_back (3),
        // angle_near_front (4) and angle_near_back (5).
        float[] angle_circle = angles.get(0);
        float[] angle_side = angles.get(1);
        float[] angle_front = angles.get(2);
        float[] angle_back = angles.get(3);
        float[] angle_near_front = angles.get(4);
        float[] angle_near_back = angles.get(5);

        // Create State Machine


        ArrayList<State> states = new ArrayList<>();

        // Four-state cycle: 0 "outwards" moves to 2 "cerrando", which moves to 1 "front", which
        // moves to 3 "abriendo", which returns to 0. States 0 and 1 can also leave to -1 through
        // either end list.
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

        // side only decides which single-event list gets back_true and which gets back_false;
        // every other event is built with identical arguments in both branches. With side true,
        // exit_event_2 holds back_true and exit_event_3 back_false; with side false the two swap.
        if (side){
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
            // end_back and end_front carry the opposite flags of close_back and close_front at the
            // same levels, and each forms its own list leading to -1.
            end_back = new Event(angle_back, 2, true, 0.2f);
            end_front = new Event(angle_front, 0, false, 0.7f);

            // exit_event_4 and exit_event_1 each hold four events on the back, near_front,
            // near_back and front series; their close and open members are built with the same
            // arguments but are separate objects.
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
        // State 0 moves to 2 through exit_event_2, stays through exit_event_1, or ends at -1
        // through either end list.
        Transition trans1 = new Transition(exit_event_2, 2);
        Transition trans2 = new Transition(exit_event_1, 0);
        Transition trans3 = new Transition(exit_event_end1, -1);
        Transition trans4 = new Transition(exit_event_end2, -1);

        transitions.add(trans1);
        transitions.add(trans2);
        transitions.add(trans3);
        transitions.add(trans4);
        states.add(new State(0, transitions, "outwards"));

        //State 1
        transitions = new ArrayList<>();
        // State 1 moves to 3 through exit_event_3, stays through exit_event_4, or ends at -1
        // through either end list.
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
        // State 2 moves to 1 through exit_event_4 or stays through exit_event_2; it has no
        // transition to -1.
        trans1 = new Transition(exit_event_4, 1);
        trans2 = new Transition(exit_event_2, 2);
        transitions.add(trans1);
        transitions.add(trans2);
        states.add(new State(2, transitions, "cerrando"));

        //State 3
        transitions = new ArrayList<>();
        // State 3 returns to 0 through exit_event_1; that transition is added before the
        // self-transition even though it is built second.
        trans1 = new Transition(exit_event_3, 3);
        trans2 = new Transition(exit_event_1, 0);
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
        // One series drives both events: list index 3, the side's gyrx when called from
        // createStateMachine. exit_event_1 (flag true, 0.2) leads to state 1 and exit_event_2
        // (flag false, -0.2) leads to state 0, from either state.
        Event exit_event_2 = new Event(angle_i, 0, false, -0.2f);

        ArrayList<Event> exit_event_1_list = new ArrayList<>();
        exit_event_1_list.add(exit_event_1);

        ArrayList<Event> exit_event_2_list = new ArrayList<>();
        exit_event_2_list.add(exit_event_2);

        // State 0
        ArrayList<Transition> transitions = new ArrayList<>();
        // State 0 "half_movement" lists the move to 1 first, then its self-transition.
        Transition trans1 = new Transition(exit_event_1_list, 1);
        Transition trans2 = new Transition(exit_event_2_list, 0);
        transitions.add(trans1);
        transitions.add(trans2);
        states.add(new State(0, transitions, "half_movement"));

        //State 1
        transitions = new ArrayList<>();
        // State 1 "movement" lists the move back to 0 first. No state with id -1 is built for this
        // machine, so its transitions only alternate between these two states.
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

        // If a correct movement has been recorded and more than 15000 ms have passed since it, the
        // reminder is spoken immediately through speakFlush. time must be on the same clock as
        // last_movementOK_time; the reminder repeats on every call until evalTime stores a newer
        // time.
        if(Constants.Algorithms.last_movementOK_time > 0L && time - Constants.Algorithms.last_movementOK_time > 15000L){
            speak.speakFlush(context.getResources().getString(R.string.tts_follow_exercise));
        }
        // Every call restarts the shared 15 s countdown, so its own reminder is only spoken after
        // 15 s with no evalMovement call at all.
        noMovementTimer(context.getResources().getString(R.string.tts_follow_exercise), 15000);

        // Stays false for any exerciseType without a case, including the gait names, so those are
        // never evaluated here.
        boolean value = false;
        // Dispatch is on the static exerciseType, not on current_algth, so all instances follow
        // whichever exercise was set last. analyzed_joint is the reported position,
        // right_hemiplegic is handed on as the evaluators' side flag, and time ends up in evalTime
        // as the movement timestamp.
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
                // Counter exercises take no time argument; evalCounterExercise stamps its
                // intervals with System.currentTimeMillis instead.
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
                // e.g. 0 becomes 1, 1 becomes 0 and 2 becomes -1, which evalSimpleExercise's INIT
                // case treats as neither position, changing no state.
                value = evalSimpleExercise(analyzed_joint == 0 ? 1 : analyzed_joint == 1 ? 0 : -1, time, right_hemiplegic);
                break;
            case "HandsH2":
                value = evalSequentialExercise(analyzed_joint == 0 ? 1 : analyzed_joint == 1 ? 0 : -1, time, right_hemiplegic);
                break;
            case "HandsH3":
                // HandsH3 passes the joint through unchanged, unlike H1 and H2.
                value = evalCounterExercise(analyzed_joint, right_hemiplegic);
                break;
            case "BalanceB1":
                value = evalFootSwingSeparatelyExercise(analyzed_joint, time, right_hemiplegic);
                break;
            case "BalanceB2":
                value = evalFootSwingSequentialExercise(analyzed_joint, time, right_hemiplegic);
                break;
            // Joints 1 and 8 are swapped for these exercises
            case "BalanceB3":
                // e.g. 8 becomes 1 and 1 becomes 8, while 0 stays 0; evalSeparatelyExercise acts
                // only on 0 and 1, so after the swap an incoming 8 counts as the raised position
                // and an incoming 1 is ignored.
                value = evalSeparatelyExercise(analyzed_joint == 1 ? 8 : analyzed_joint == 8 ? 1 : analyzed_joint, time, right_hemiplegic);
                break;
            case "BalanceB4":
                // Same 1/8 swap for BalanceB4; evalFootSequentialExercise also acts only on
                // foot_event 0 and 1.
                value = evalFootSequentialExercise(analyzed_joint == 1 ? 8 : analyzed_joint == 8 ? 1 : analyzed_joint, time, right_hemiplegic);
                break;
            case "StrengthenS1":
                // S1 and S2 reuse the evaluators shared with the upper-body exercises, which fall
                // back to the feet texts for exercise types they do not name.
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

    // State machine for exercises where the right and the left side move separately
    private boolean evalSeparatelyExercise(int movement, long last_movementOK_time, boolean isLeft) {
        // The side flag becomes isLeft == hasNext: with hasNext true it is unchanged, with hasNext
        // false it is inverted, so a false flag arrives as true.
        if ( isLeft == true ) {
            isLeft = Constants.Algorithms.hasNext; //without hasNext the meaning of the side is swapped
        } else {
            isLeft = !Constants.Algorithms.hasNext;
        }
        // Static exercise_separately_state drives the sequence. Both sides first report 0 to reach
        // R0L0 via L0_OK or R0_OK; then only the non-left side moves: its 1 gives R1L0 and its 0
        // returns to R0L0. A left 1 from R0L0 or R1L0 goes to INDET_0 or INDET_1. Every entry into
        // R0L0 or R1L0 returns true; all other calls return false.
        switch(Constants.Algorithms.exercise_separately_state){
            //when current state = INIT:
            case INIT:
                // In INIT a 0 records that side as down, a 1 marks both positions unknown (-1) and
                // goes to INDET_INIT, and any other value changes nothing; the start prompt is
                // queued in every case.
                if(movement == 0){
                    //seperately calculate left and right arms/legs
                    if(isLeft){ //isLeft==true
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());

                    } else{
                        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    }
                } else if (movement == 1){
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INDET_INIT;
                    Constants.Statistics.leftPosition = -1;
                    Constants.Statistics.rightPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());

                }
                //Upper Body
                if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")){
                    // F2, L2 and D2 share the arm prompt and O2 has its own; everything else that
                    // reaches here, BalanceB3 and StrengthenS2, gets the feet prompt. The 500 ms
                    // delay lets a quick following state change replace it before it is shown.
                    waitingStateTimer(context.getResources().getString(R.string.upper_initial),500);
                } else if (Constants.Algorithms.exerciseType.equals("OpeningO2")) {
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial),500);
                }
                //Lower Body
                else {
                    waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial),500);
                }
                break;

            case L0_OK:
                // With the left side already down, the other side's 0 completes the start pose and
                // counts as a correct step.
                if(!isLeft && movement == 0){  //correct: go to R0L0
                    Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.R0L0;
                    Constants.Statistics.rightPosition = 0;
                    Constants.Statistics.leftPosition = 0;

                    Log.e(TAG, Constants.Algorithms.exercise_separately_state.name());
                    // hasNext picks the right-side strings, otherwise the left-side ones;
                    // BalanceB3 has its own next-step text, and the final else covers
                    // StrengthenS2.
                    if (Constants.Algorithms.hasNext){
                        if (Constants.Algorithms.exerciseType.equals("FrontalF2") || Constants.Algorithms.exerciseType.equals("LateralL2") || Constants.Algorithms.exerciseType.equals("DiagonalD2")) {
                            // The confirmation is set at once; waitingStateTimer swaps in the next
                            // instruction after 3000 ms unless another state change restarts the
                            // timer first.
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
                    // evalTime grades this step's timing and stores last_movementOK_time before
                    // true is returned.
                    evalTime(last_movementOK_time);
                    return true;
                } else if (isLeft && movement == 1){
                    // A 1 from the side already recorded as down resets to INDET_INIT with both
                    // positions unknown; any other combination leaves the state as it is.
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
                // Mirror of L0_OK: with the other side already down, the left side's 0 completes
                // the start pose.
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
                    // A 1 from the side already recorded as down in R0_OK also resets to
                    // INDET_INIT.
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
                // INDET_INIT waits for a 0 from either side and then behaves like INIT; a 1 here
                // changes nothing, though the start prompt is still requeued, restarting its 500
                // ms delay.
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
                // From both down only a 1 matters: from the left side it is a wrong move to
                // INDET_0 with a prompt to move only the other limb, from the other side it is the
                // correct raise to R1L0.
                if (movement == 1) {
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
                        // Positions record the moving side as 1 and the left side as 0.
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
                        // Correct steps call evalTime; wrong moves do not, and neither do the
                        // recovery returns in INDET_0 and INDET_1.
                        evalTime(last_movementOK_time);
                        return true;
                    }
                }
                break;
            // INDET_0 is entered when the left side rose from R0L0. Lowering it again (left 0)
            // restores R0L0 and returns true without calling evalTime, so the recovery is not
            // graded for timing.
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
                    return true; //correct ---> goto R0L0 and mark the position of right and left as 0
                } else if (!isLeft && movement == 1){
                    // If the other side also rises while the left is still up, the machine moves
                    // on to INDET_1.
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
            // From R1L0 the raised side's 0 returns to R0L0 (true); a left 1 is wrong and goes to
            // INDET_1.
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
            // INDET_1 reacts only to 0: a left 0 restores R1L0 and returns true without evalTime,
            // keeping the other side counted as up; a 0 from the other side goes back to INDET_0.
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

        return false;
    }

    /**
     * State machine for simple exercises driven by the left and right sensors.
     * Returns true when both sensors have reached the same position.
     */
    private boolean evalSimpleExercise(int value, long last_movementOK_time, boolean sensorType_left) {

        // Both sides move together through static exercise_simple_state. From R0L0 the first
        // side's 1 gives L1_OK or R1_OK and the other side's 1 completes R1L1, returning true;
        // from R1L1 the first side's 0 gives L0_OK or R0_OK and the other side's 0 completes R0L0,
        // again returning true. A full up-and-down cycle therefore yields two true results.
        switch(Constants.Algorithms.exercise_simple_state) {
            case INIT:

                // In INIT, a 0 records one side as down and a 1 goes to INDET_0 with both
                // positions unknown; the down prompt is queued either way.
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

                else if(value == 1) {
                    Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.INDET_0;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());
                }

                // F1, L1 and D1 share the arm texts, H1 and O1 have their own, and the rest,
                // StrengthenS1, gets the feet texts.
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

                // L0_OK: only a 0 from the other side completes R0L0; a left 1 falls back to
                // INDET_0 and a 1 from the other side is ignored.
                if(!sensorType_left) {

                    if(value == 0) {
                        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.R0L0;
                        Log.e(TAG, Constants.Algorithms.exercise_simple_state.name());

                        // Timing is graded before the texts are set; the next prompt here follows
                        // after 500 ms, not the 3000 ms used by evalSeparatelyExercise.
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

                        // Both positions are written as 0 only once the pair is complete.
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 0;
                        return true;
                    }
                }
                else {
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

            case R0_OK:

                // R0_OK mirrors L0_OK with the sides swapped: the left 0 completes R0L0 and a 1
                // from the other side falls back to INDET_0.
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

            case INDET_0:

                // INDET_0 waits for a 0 from either side, like INIT, but a 1 here changes nothing;
                // the prompt is requeued on every call.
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

            case R0L0:

                // From R0L0 the first 1 moves to L1_OK or R1_OK and records the other side as 0; a
                // 0 changes nothing. The up prompt is queued on every call in this state, even for
                // a 0.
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

            case R1_OK:

                // R1_OK: the left 1 completes R1L1 and returns true; a 0 from the side already up
                // drops to INDET_1 with both positions unknown.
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

                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 1;
                        return true;
                    }
                }
                else {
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

            case L1_OK:

                // L1_OK mirrors R1_OK: the other side's 1 completes R1L1, a left 0 drops to
                // INDET_1.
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

            case R1L1:

                // From R1L1 the first side to report 0 leads to L0_OK or R0_OK, leaving the other
                // side recorded as 1: a left 0 gives right 1, left 0. No true is returned until
                // the pair is back down.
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

            case INDET_1:

                // INDET_1 recovers only on a 1, to L1_OK or R1_OK, and only then queues the up
                // prompt; a 0 changes nothing.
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
        return false;
    }

    /* Variable declarations */


    /**
     * Evaluate the time of the movement done by patient
     * @param last_movementOK_time in milliseconds
     */
    private void evalTime(long last_movementOK_time) {

        // Only evaluate once a beep has been emitted
        if (Constants.Algorithms.last_beep_time != 0L) {
            // reaction_time is the gap from the last beep to this movement and time_since_last_ok
            // the gap from the previous correct movement, both in ms on the caller's clock.
            long reaction_time = last_movementOK_time - Constants.Algorithms.last_beep_time;
            long time_since_last_ok = last_movementOK_time - Constants.Algorithms.last_movementOK_time;

                // missed_beeps_counter picks the grade: 0 is too fast, 1 is checked further below,
                // any other value is too late. Every grade increments one of ok_movements_counter
                // or wrong_movements_counter and zeroes the other, so they count runs of
                // consecutive results.
                if (Constants.Algorithms.missed_beeps_counter == 0) {
                    Constants.Algorithms.textView_time_feedback = context.getResources().getString(R.string.time_too_fast);
                    Constants.Algorithms.wrong_movements_counter++;
                    Constants.Algorithms.ok_movements_counter = 0;
                    Constants.Statistics.isMovementInTime = false;
                }
                else if (Constants.Algorithms.missed_beeps_counter == 1) {
                    // Too fast if this movement follows the previous correct one within half a
                    // beat: at bpm 60 a beat is 60000 / 60 = 1000 ms, so a gap of 500 ms or less
                    // is too fast.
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
        // The counter reset and the stored time happen even when no beep has been emitted yet, so
        // the next time_since_last_ok and evalMovement's 15 s check are measured from this
        // movement.
        Constants.Algorithms.last_movementOK_time = last_movementOK_time;
    }

    /* Waiting state timer, it waits to show a new text */

    private void waitingStateTimer(final String msg, int duration_ms) {
        // Send the message after the specified delay
        // The timer starts again if there is a change of state, and wait,
        // only if there is no modification, the text is shown

        if (waitingTimer != null) {
            // Cancelling first keeps at most one pending message: with 500 ms delays and two calls
            // 300 ms apart, only the second text is written, 800 ms after the first call.
            waitingTimer.cancel();
        }

        // The tick interval equals the whole duration, so the only useful callback is onFinish.
        // CountDownTimer delivers its callbacks through a Handler bound to the creating thread, so
        // this must be called from a thread with a Looper.
        waitingTimer = new CountDownTimer(duration_ms, duration_ms) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e(TAG, msg);
                // The text is written to a static field, so the last timer to finish in any
                // instance decides what it holds.
                Constants.Algorithms.textView_exercise_feedback = msg;
            }
        };

        waitingTimer.start();
    }

    /**
     * Unlike waitingStateTimer, the timer lives in a static Constants field, so a call from any
     * instance cancels the pending one; msg is spoken only after duration_ms with no further call.
     * speak, inherited from SoundFeedbackActivity, is checked for null only when the timer fires.
     */
    private void noMovementTimer(final String msg, final int duration_ms) {
        // Restart the timer, cancelling any previous one
        if (Constants.Algorithms.noMovementTimer != null) {
            Constants.Algorithms.noMovementTimer.cancel();
        }
        Constants.Algorithms.noMovementTimer = new CountDownTimer(duration_ms, duration_ms) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e(TAG, msg);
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
        // force_readapt is never changed, so the four completed alternations return true and every
        // other path falls through to false.
        boolean force_readapt = true;
        // No hasNext remap happens here. right_state is the reported position (0 or 1) and
        // left_state the side flag. From R0_L0_R the non-left 1 gives R1L0 (true); from there
        // either the left rises (R1_L1_R) and then the other side's 0 gives R0L1 (true), or the
        // other side drops first (R0_L0_L) and then the left's 1 gives R0L1 (true). R0L1 leads
        // back to R1L0 by the mirrored routes.
        switch (Constants.Algorithms.exercise_alternate_state) {
            case INIT:
                // INIT: a 0 records one side as down, a 1 marks both unknown; every path queues
                // the start prompt.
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
                else if (right_state == 1) {
                    Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());

                    waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                }
                break;
            case L0_INIT:
                // L0_INIT: the other side's 0 reaches R0_L0_R, where the alternation starts; a
                // left 1 goes to INDET_INIT.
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
                // R0_INIT mirrors L0_INIT: the left's 0 reaches R0_L0_R, a 1 from the other side
                // goes to INDET_INIT.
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
                // INDET_INIT acts only on a 0, returning to L0_INIT or R0_INIT.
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
                // R0_L0_R reacts only to a 1: from the non-left side it is the expected raise;
                // from the left it is wrong and goes to INDET_INTER_1.
                if (right_state == 1) {
                    if (!left_state) {
                        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.R1L0;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_alternate_state.name());
                        // Evaluate time
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_correct_rightarmup_leftarmdown);
                        // The confirmation text is set first, then evalTime runs, then the
                        // change-position prompt is queued for 3000 ms later.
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
            case R1L0:
                // From R1L0 both intermediate paths are accepted without grading: the left rising
                // gives R1_L1_R, the other side dropping gives R0_L0_L, each with both positions
                // updated.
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
                // R0_L0_L: a left 1 completes R0L1 and returns true; a 1 from the other side is
                // wrong and goes to INDET_INTER_2.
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
                // R1_L1_R: a non-left 0 completes R0L1 and returns true; a left 0 is wrong and
                // goes to INDET_INTER_2.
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
                // INDET_INTER_2 resumes the R1L0-to-R0L1 half: a left 1 returns to R1_L1_R, a
                // non-left 0 to R0_L0_L.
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
                // From R0L1, the left dropping gives R0_L0_R and the other side rising gives
                // R1_L1_L, both ungraded steps toward R1L0.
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
                // R1_L1_L: a left 0 completes R1L0 and returns true; a non-left 0 is wrong and
                // goes to INDET_INTER_1.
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
                // INDET_INTER_1 resumes the R0L1-to-R1L0 half: a left 0 returns to R0_L0_R, a
                // non-left 1 to R1_L1_L.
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

    /*
     * Advances the alternating wrist twist state machine with movement 0 or 1 of one hand.
     * Returns true when a correct step of the sequence has been completed.
     */
    private boolean evalSequentialExercise(int movementIdentifier, long last_movementOK_time, boolean left_hand) {

        // hands are swapped when hasNext is not set
        if (!Constants.Algorithms.hasNext)
            left_hand = !left_hand;

        // movementIdentifier is the position and left_hand the side flag. From R0L0 the cycle is
        // right 1 to R1L0, left 1 to R1L1, right 0 to R0L1, left 0 back to R0L0, each step graded
        // and returning true. A move by the wrong hand goes to one of INDET_1 to INDET_4, and
        // reversing that move restores the previous state without grading or returning true.
        switch (Constants.Algorithms.exercise_WristTwist_alternate) {
            case INIT:
                // INIT: a 0 records that hand as down and a 1 marks both unknown; the start prompt
                // is queued either way, with separate texts for HandsH2 and OpeningO3.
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
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                }
                // Objects.equals compares without throwing on a null exerciseType; anything other
                // than HandsH2 and OpeningO3 gets the generic arm prompt.
                if (Objects.equals(Constants.Algorithms.exerciseType, "HandsH2"))
                    waitingStateTimer(context.getResources().getString(R.string.upper_hands_initial), 500);
                else if (Objects.equals(Constants.Algorithms.exerciseType, "OpeningO3"))
                    waitingStateTimer(context.getResources().getString(R.string.upper_opening_initial), 500);
                else
                    waitingStateTimer(context.getResources().getString(R.string.upper_initial), 500);
                break;
            case L0_OK:
                // L0_OK: the right hand's 0 completes the start pose, which here is graded and
                // returns true like the later steps.
                if (left_hand != true && movementIdentifier == 0) {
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
                } else if (left_hand == true && movementIdentifier == 1) {
                    // A 1 from the hand already down resets to INDET_INIT.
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
            case R0_OK:
                // R0_OK mirrors L0_OK with the hands swapped.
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
            case INDET_INIT:
                // INDET_INIT acts only on a 0, returning to L0_OK or R0_OK and requeueing the
                // start prompt.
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
            case R0L0:
                // From R0L0 the right hand's 1 is the expected step; the left hand's 1 is wrong
                // and goes to INDET_1 with a wrong_movement prompt after 3000 ms.
                if (movementIdentifier == 1) {
                    if (left_hand != true) {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R1L0;
                        Constants.Statistics.rightPosition = 1;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                        // The same transition shows mirrored wording when hasNext is false, since
                        // the hands were swapped at the top of the method.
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
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_1;
                        Constants.Statistics.rightPosition = -1;
                        Constants.Statistics.leftPosition = -1;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                        waitingStateTimer(context.getResources().getString(R.string.wrong_movement), 3000);
                    }
                }
                break;
            case R1L0:
                // R1L0: the left hand's 1 completes R1L1 and returns true; the right hand's 0
                // undoes the last step and goes to INDET_2.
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
            case R1L1:
                // R1L1: the right hand's 0 gives R0L1 and returns true; the left hand's 0 goes to
                // INDET_3.
                if (movementIdentifier == 0) {
                    if (left_hand != true) {
                        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.R0L1;
                        Constants.Statistics.rightPosition = 0;
                        Constants.Statistics.leftPosition = 1;
                        Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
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
            case R0L1:
                // R0L1: the left hand's 0 closes the cycle at R0L0 and returns true; the right
                // hand's 1 goes to INDET_4.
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
                    Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INDET_4;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_WristTwist_alternate.name());
                    waitingStateTimer(context.getResources().getString(R.string.wrong_movement), 3000);
                }
                break;
            case INDET_1:
                // INDET_1: lowering the left hand again restores R0L0; the state changes without
                // grading and the method still returns false.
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
            case INDET_2:
                // INDET_2: raising the right hand again restores R1L0, ungraded and returning
                // false.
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
            case INDET_3:
                // INDET_3: raising the left hand again restores R1L1, ungraded and returning
                // false.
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
            case INDET_4:
                // INDET_4: lowering the right hand again restores R0L1, ungraded and returning
                // false.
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

        return false;
    }

    /**
     * Stepping sequence for BalanceB4 and StrengthenS3 in static exercise_foot_sequential_state.
     * foot_event is the position and isExerciseStable the side flag. From R0L0_R: non-left 1 to
     * R1L0, its 0 to R0L0_L, left 1 to R0L1, its 0 back to R0L0_R, each graded and returning true.
     * Wrong-side moves go to INDET_1 to INDET_4, from which reversing the move restores the step
     * ungraded, returning false.
     */
    private boolean evalFootSequentialExercise(int foot_event,long last_movementOK_time,boolean isExerciseStable){
        // When hasNext is false the side flag is inverted, so the same states track the opposite
        // foot.
        if(!Constants.Algorithms.hasNext){
            isExerciseStable=!isExerciseStable;
        }
        switch (Constants.Algorithms.exercise_foot_sequential_state){
            // Initial calibration
            case INIT:
                // INIT: a 0 records one foot as down, a 1 marks both unknown; any other value,
                // such as the 8 an incoming 1 becomes for BalanceB4, changes nothing.
                if(foot_event==0){
                    if(isExerciseStable){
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
                // L0_OK: the other foot's 0 completes the start pose, graded and returning true; a
                // 1 from the left resets to INDET_INIT.
                if(!isExerciseStable && foot_event==0){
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
                // R0_OK mirrors L0_OK with the feet swapped.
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
                // INDET_INIT recovers only on a 0, like INIT.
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
                // R0L0_R: the non-left foot's 1 is the expected step; a left 1 is wrong and goes
                // to INDET_1.
                if(foot_event==1) {
                    // Check fixed correct movement
                    if(!isExerciseStable){
                        Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.R1L0;
                        // stats update
                        Constants.Statistics.rightPosition=1; Constants.Statistics.leftPosition=0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                        // UI update
                        if(Constants.Algorithms.hasNext){
                            // BalanceB4 gets its own wording; the hasNext branches mirror the text
                            // because the side flag was flipped at the top.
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
                    // From R1L0 a left 1 is wrong; the expected move is the raised foot's 0,
                    // checked in the else branch.
                    Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_2;
                    // stats update
                    Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                    waitingStateTimer(context.getResources().getString(R.string.wrong_movement),500);
                }
                else{
                    // Check fixed correct movement
                    if(!isExerciseStable && foot_event==0){
                        // Lowering the raised foot puts both feet down again, now expecting the
                        // left foot next.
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
                    // R0L0_L: the left foot's 1 completes R0L1 and returns true; the other foot's
                    // 1 goes to INDET_3.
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
                    // From R0L1 the left foot's 0 closes the cycle at R0L0_R.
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
                            // A 1 from the other foot while the left is up goes to INDET_4.
                            Constants.Algorithms.exercise_foot_sequential_state= Constants.Algorithms.States_Foot_Sequential.INDET_4;
                            // stats update
                            Constants.Statistics.rightPosition=-1; Constants.Statistics.leftPosition=-1;
                            Log.e(TAG, Constants.Algorithms.exercise_foot_sequential_state.name());
                            waitingStateTimer(context.getResources().getString(R.string.wrong_movement),500);
                    }
                }
                break;
            case INDET_1:
                // INDET_1: the left foot's 0 restores R0L0_R with an ungraded confirmation.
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
                // INDET_2: the left foot's 0 restores R1L0, ungraded.
                if(isExerciseStable && foot_event==0) {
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
                // INDET_3: the other foot's 0 restores R0L0_L, ungraded.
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
                // INDET_4: the other foot's 0 restores R0L1, ungraded.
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
        return false;
    }

	// Returns true when a correct movement step has been completed
	private boolean evalFootSwingSeparatelyExercise(final int position, long last_movementOK_time, boolean isOk) {
		// XOR with !hasNext inverts isOk when hasNext is false: true ^ true gives false, while
		// with hasNext true the flag passes unchanged.
		isOk = isOk ^ !Constants.Algorithms.hasNext;
		// The moving foot is the one with isOk false. From R0L0_1 its 2 gives R2L0, its 0 gives
		// R0L0_2, its 5 gives R5L0 and its 0 returns to R0L0_1, each graded and returning true.
		// Moves by the isOk foot go to INDET_0_1, INDET_2, INDET_0_2 or INDET_5; recovering from
		// those returns true but skips evalTime. Positions 2 and 5 are copied into Statistics as
		// reported.
		switch (Constants.Algorithms.exercise_foot_swing_separately_state) {
			case INIT:
				// INIT: a 0 records one foot as down; any non-zero position, not just 1, goes to
				// INDET_INIT.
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
				} else {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.INDET_INIT;
					Statistics.rightPosition = -1;
					Statistics.leftPosition = -1;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());
					waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
				}
				break;
			case L0_OK:
				// L0_OK: the other foot's 0 completes the start pose; any non-zero position from
				// the isOk foot resets to INDET_INIT.
				if (!isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					// Every prompt in this method uses 500 ms, so a state change within half a
					// second replaces it before it is shown.
					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 500);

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
				// R0_OK mirrors L0_OK with isOk reversed.
				if (isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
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
				// INDET_INIT recovers only on a 0, like INIT.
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
			case R0L0_1:
				// R0L0_1 reacts only to position 2: from the moving foot it is the correct forward
				// swing, from the isOk foot it goes to INDET_0_1.
				if (position == 2) {
					if (!isOk){
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R2L0;
						Statistics.rightPosition = 2;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);
						else
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);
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
			case INDET_0_1:
				// INDET_0_1: the isOk foot's 0 restores R0L0_1 and returns true without grading; a
				// 2 from the moving foot goes on to INDET_2.
				if (isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
					if (Constants.Algorithms.hasNext)
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_right_forward_foot), 500);
					else
						waitingStateTimer(context.getResources().getString(R.string.lower_balance_next_left_forward_foot), 500);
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
				// R2L0: the moving foot's 0 completes the forward swing into R0L0_2; a 2 from the
				// isOk foot goes to INDET_2.
				if (!isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_2;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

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
			case INDET_2:
				// INDET_2 acts only on 0: from the isOk foot it restores R2L0 (true, ungraded),
				// from the moving foot it goes to INDET_0_2.
				if (position == 0) {
					if (isOk) {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R2L0;
						Statistics.rightPosition = 2;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_forward_foot);
						else
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_forward_foot);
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
				// R0L0_2 reacts only to position 5, the backward swing: correct from the moving
				// foot, INDET_0_2 from the isOk foot.
				if (position == 5) {
					if (!isOk){
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R5L0;
						Statistics.rightPosition = 5;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);
						else
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_back_foot);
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
			case INDET_0_2:
				// INDET_0_2: the isOk foot's 0 restores R0L0_2 (true, ungraded); a 5 from the
				// moving foot goes to INDET_5.
				if (isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_2;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);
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
				// R5L0: the moving foot's 0 returns to R0L0_1, closing the forward-back cycle;
				// only a 2 from the isOk foot counts as wrong here.
				if (!isOk && position == 0) {
					Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R0L0_1;
					Statistics.rightPosition = 0;
					Statistics.leftPosition = 0;
					Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

					if (Constants.Algorithms.hasNext)
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_down_foot);
					else
						Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_down_foot);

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
			case INDET_5 :
				// INDET_5 acts only on 0: the isOk foot's 0 restores R5L0 (true, ungraded), the
				// moving foot's 0 goes back to INDET_0_1.
				if (position == 0) {
					if (isOk) {
						Constants.Algorithms.exercise_foot_swing_separately_state = States_Foot_Swing_Separately.R5L0;
						Statistics.rightPosition = 5;
						Statistics.leftPosition = 0;
						Log.e(TAG, Constants.Algorithms.exercise_foot_swing_separately_state.name());

						if (Constants.Algorithms.hasNext)
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_right_back_foot);
						else
							Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.lower_balance_correct_left_back_foot);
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
			// Any other state value is left untouched and the call reports false.
			default:
				break;
		}
		return false;
	}

    /**
     * Forward and back swings for BalanceB2, one foot after the other. The non-left foot swings
     * forward (2), down (0), back (5), down, passing R0L0_1, R2L0, R0L0_2, R5L0 and R0L0_3; then
     * the left foot does the same through R0L2, R0L0_4, R0L5 and back to R0L0_1. Each of these
     * eight steps is graded and returns true; wrong moves lead to INDET states whose recovery
     * returns true without grading.
     */
    private boolean evalFootSwingSequentialExercise (int current_pos, long lastMovementOkTime, boolean leftSensorSignal)
    {
        // Invert the side flag when hasNext is not set
        leftSensorSignal = !Constants.Algorithms.hasNext ? !leftSensorSignal : leftSensorSignal;

        switch (Constants.Algorithms.exercise_foot_swing_sequential_state)
        {
            case INIT:

                // INIT: a 0 records one foot as down; any non-zero position goes to INDET_INIT
                // with both unknown.
                if (current_pos == 0)
                {
                    if (leftSensorSignal) //Position = 0 (left on floor)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.L0_OK;
                        Constants.Statistics.leftPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                    }
                    else //Position = 0 (right on floor)
                    {
                        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.R0_OK;
                        Constants.Statistics.rightPosition = 0;
                        Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                        this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                    }
                }
                else
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                    this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                }

                break;

            case L0_OK:

                // L0_OK: the other foot's 0 completes the start pose; prompts after a step in this
                // method wait 3000 ms.
                if (!leftSensorSignal && current_pos == 0) //Position = 0 (left & right on floor)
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
                else if (leftSensorSignal && current_pos != 0)
                {
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                    this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                }

                break;

            case R0_OK:

                // R0_OK mirrors L0_OK with the feet swapped.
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
                    Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INDET_INIT;
                    Constants.Statistics.rightPosition = -1;
                    Constants.Statistics.leftPosition = -1;
                    Log.e(TAG, Constants.Algorithms.exercise_foot_swing_sequential_state.name());
                    this.waitingStateTimer(context.getResources().getString(R.string.lower_down_bothfeet_initial), 500);
                }

                break;

            case INDET_INIT:

                // INDET_INIT recovers only on a 0, like INIT.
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

            case R0L0_1:

                // R0L0_1 reacts only to 2: from the non-left foot it is the first swing, from the
                // left foot it goes to INDET_0_1.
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

            case INDET_0_1:

                // INDET_0_1: the left foot's 0 restores R0L0_1 (true, ungraded); a 2 from the
                // other foot goes to INDET_R2.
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

            case R2L0:

                // R2L0: the swinging foot's 0 gives R0L0_2; a 2 from the left foot goes to
                // INDET_R2.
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

            case INDET_R2:

                // INDET_R2 acts only on 0: the left foot's 0 restores R2L0 (true, ungraded), the
                // other foot's 0 goes to INDET_0_2.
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

            case R0L0_2:

                // R0L0_2 reacts only to 5: the backward swing of the same non-left foot gives
                // R5L0, a left 5 gives INDET_0_2.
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

                // INDET_0_2: the left foot's 0 restores R0L0_2; a 5 from the other foot goes to
                // INDET_R5.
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

            case R5L0:

                // R5L0: the swinging foot's 0 ends its half into R0L0_3, and the next prompt
                // already turns to the other foot; a left 2 goes to INDET_R5.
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

            case INDET_R5:

                // INDET_R5 acts only on 0: the left foot's 0 restores R5L0, the other foot's 0
                // goes to INDET_0_3.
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

            case R0L0_3:

                // R0L0_3 starts the left foot's half: its 2 gives R0L2, a 2 from the other foot
                // goes to INDET_0_3. Texts from here on use the left-side strings when hasNext is
                // set.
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

                // INDET_0_3: the other foot's 0 restores R0L0_3; a left 2 goes to INDET_L2.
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

            case R0L2:

                // R0L2: the left foot's 0 gives R0L0_4; any non-zero position from the other foot
                // goes to INDET_L2.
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

            case INDET_L2:

                // INDET_L2 acts only on 0: the other foot's 0 restores R0L2, the left foot's 0
                // goes to INDET_0_4.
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

            case R0L0_4:

                // R0L0_4 reacts only to 5: the left foot's backward swing gives R0L5, the other
                // foot's 5 gives INDET_0_4.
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

                // INDET_0_4: the other foot's 0 restores R0L0_4; a left 5 goes to INDET_L5.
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

            case R0L5:

                // R0L5: the left foot's 0 closes the whole cycle at R0L0_1; any non-zero position
                // from the other foot goes to INDET_L5.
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

            case INDET_L5:

                // INDET_L5 acts only on 0: the other foot's 0 restores R0L5, the left foot's 0
                // goes back to INDET_0_1.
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

            default:
                break;

        }

        return false;
    }

    /**
     * Counts repetitions for F5, L5 and H3 with static exercise_counter_state: a 0 arms HALF_R and
     * a following 1 counts one repetition, moves to MOVE_R and returns true. hasNext chooses which
     * side's counter, timestamps, BPM list and texts are used. Reports whose flag is true after
     * the flip below are rejected before the state is read.
     */
    private boolean evalCounterExercise(int resultSlow_WindowLRSignal, boolean bUnplausible) {
        // Only the HALF_R-to-MOVE_R step sets this true.
        boolean bFeedback = false;
        boolean bParity = bUnplausible;

        if (!Constants.Algorithms.hasNext){
            bParity = !bParity; //linke Seite: Flag invertiert
        }

        Log.e("arm", Boolean.toString(bParity));

        // A rejected report only rewrites the feedback text; state, counters and timestamps stay
        // as they were, and false is returned.
        if(bParity){
            if(Constants.Algorithms.hasNext){
                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_right_arm);
            }
            else{
                Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_left_arm);
            }
            return bFeedback;
        }

        switch (Constants.Algorithms.exercise_counter_state){
            case INIT:
                // INIT reacts only to a 0; a 1 before any 0 is ignored.
                if(resultSlow_WindowLRSignal == 0){
                    Constants.Algorithms.exercise_counter_state = Constants.Algorithms.States_Counter_Exercise.HALF_R;
                    if(Constants.Algorithms.hasNext){
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.counter_rightmovement);
                    }
                    else{
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.counter_leftmovement);
                    }
                }
                break;
            case HALF_R:
                // One repetition: the active side's counter grows by one, and the time since that
                // side's previous repetition is appended to its BPM list. e.g. repetitions 1500 ms
                // apart append 1500.0; the first repetition only sets the timestamp, because it is
                // still 0.
                if(resultSlow_WindowLRSignal == 1){
                    double goal;
                    long currentTime;
                    if(Constants.Algorithms.hasNext){
                        Constants.Algorithms.countOfMovementsR++;
                        currentTime = System.currentTimeMillis();
                        if(lastRightTs != 0){
                            goal = currentTime - lastRightTs;
                            Constants.Statistics.rightBPM.add(goal);
                        }

                        lastRightTs = currentTime;

                        // The count itself is shown as the time feedback text.
                        Constants.Algorithms.textView_time_feedback = Integer.toString(Constants.Algorithms.countOfMovementsR);
                        Log.e("Right counter: ", Integer.toString(Constants.Algorithms.countOfMovementsR));


                    }else{
                        Constants.Algorithms.countOfMovementsL++;
                        currentTime = System.currentTimeMillis();
                        if(lastLeftTs != 0){
                            goal = currentTime - lastLeftTs;
                            Constants.Statistics.leftBPM.add(goal);
                        }

                        lastLeftTs = currentTime;

                        Constants.Algorithms.textView_time_feedback = Integer.toString(Constants.Algorithms.countOfMovementsL);
                        Log.e("Left counter: ", Integer.toString(Constants.Algorithms.countOfMovementsL));
                    }
                    // MOVE_R is reached after every counted repetition, so the next 0 re-arms
                    // HALF_R.
                    Constants.Algorithms.exercise_counter_state = Constants.Algorithms.States_Counter_Exercise.MOVE_R;
                    bFeedback = true;
                    if(Constants.Algorithms.hasNext){
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.rightmovement);
                    }
                    else {
                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.leftmovement);
                    }
                }
                break;
            case MOVE_R:
                // In MOVE_R a 0 re-arms HALF_R, but it also counts a wrong movement for the
                // opposite side and appends that side's interval to its BPM list; a 1 is ignored.
                if(resultSlow_WindowLRSignal == 0){
                    Constants.Algorithms.exercise_counter_state = Constants.Algorithms.States_Counter_Exercise.HALF_R;
                    if(Constants.Algorithms.hasNext){
                        double goal;
                        long currentTime;
                        Constants.Statistics.nLeftWrongMovementCounter++;
                        currentTime = System.currentTimeMillis();
                        if(lastLeftTs != 0){
                            goal = currentTime - lastLeftTs;
                            Constants.Statistics.leftBPM.add(goal);
                        }

                        lastLeftTs = currentTime;

                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_right_arm);
                    }
                    else {
                        double goal;
                        long currentTime;
                        Constants.Statistics.nRightWrongMovementCounter++;
                        currentTime = System.currentTimeMillis();
                        if(lastRightTs != 0){
                            goal = currentTime - lastRightTs;
                            Constants.Statistics.rightBPM.add(goal);
                        }

                        lastRightTs = currentTime;

                        Constants.Algorithms.textView_exercise_feedback = context.getResources().getString(R.string.upper_opening_only_move_left_arm);
                    }
                }
                break;
        }
        return bFeedback;
    }

    /**
     * Finds peak sample indexes over a whole recording. lowPassBlackHanded is normalised to its
     * maximum; rasdiffWindow, offset to start at 0 and scaled by 0.005, splits the data into
     * segments at multiples of 10. Each segment, overlapping the next by 20 samples, is smoothed
     * with a 20-point moving average and passed to Calculus.findpeaks with 0.5; the shifted,
     * merged indexes are sorted and thinned by a minimum distance. Empty input gives an empty
     * array.
     */
    public int[] rasGaitTraining(ArrayList<Float> rasdiffWindow, ArrayList<Float> lowPassBlackHanded) {

        int[] dayPeaks_all = new int[0];
        int d2;
        double npeak;
        // Sample rate used to derive the window sizes below.
        float fHz = 200; //[Hz]
        int[] d2peak;
        int iWinsize = 10;
        // Averaging length in samples: round(200 * 10 / 100) = 20.
        int winlength_SAVGOL = Math.round(fHz * (float) iWinsize / 100); //Filterlaenge (Moving Average)
        // Minimum peak gap in samples is half a beat: at bpm 60 that is round(200 * 60 / 120) =
        // 100, at bpm 120 it is 50.
        int iminPeakDistance = (int) Math.round(fHz * 60.0 / (Constants.SensorInfo.bpm * 2.0)); //Minimum peak separation in samples

        // With no samples, the empty result is returned before any division or indexing.
        if(lowPassBlackHanded.size() < 1){
            return dayPeaks_all;
        }

        //ARRAYCONVERT
        float[] lowPass_running_RAS_allday_2 = new float[lowPassBlackHanded.size()];

        // The offset-removed, scaled copy of rasdiffWindow that sets the segment boundaries.
        float[] rasdiff_runningavg_allday_2T = new float[lowPassBlackHanded.size()];
        float[] rasdiff_runningavg_allday_2Tmax = new float[lowPassBlackHanded.size()];

        // rasdiffWindow is read at the same indexes, so it must hold at least as many values as
        // lowPassBlackHanded or get throws IndexOutOfBoundsException.
        for (int p = 0; p < lowPassBlackHanded.size(); p++) {
            lowPass_running_RAS_allday_2[p] = (float) lowPassBlackHanded.get(p);
            rasdiff_runningavg_allday_2T[p] = (float) rasdiffWindow.get(p);
        }

        float N = (float) winlength_SAVGOL;

        // positive = {1} and b = twenty weights of 0.05 are the a and b coefficients of the moving
        // average applied to each segment.
        float[] positive = new float[1];
        positive[0] = 1;
        float[] b = new float[winlength_SAVGOL];
        float c = 1F / N;

        for (int x = 0; x < N; x++) b[x] = c;

        // Normalising divides by the maximum; a maximum of 0 yields NaN or infinite values, since
        // float division does not throw.
        float max_rasdiff_m5 = Calculus.getMaxValue(lowPass_running_RAS_allday_2);

        for (d2 = 0; d2 < lowPass_running_RAS_allday_2.length; d2++) {
            lowPass_running_RAS_allday_2[d2] = lowPass_running_RAS_allday_2[d2] / max_rasdiff_m5;
            // Subtracting the first value starts the boundary signal at 0 and the 0.005 factor
            // scales it: a last value 4000 above the first gives 20.
            rasdiff_runningavg_allday_2Tmax[d2] = rasdiff_runningavg_allday_2T[d2] - rasdiff_runningavg_allday_2T[0]; //DC 0
            rasdiff_runningavg_allday_2Tmax[d2] = rasdiff_runningavg_allday_2Tmax[d2] * 0.005F;

        }

        // Segment count: with a scaled last value of 20, npeak = round(20 / 10 + 0.5) = round(2.5)
        // = 3, since Math.round rounds halves up.
        npeak = Math.round(rasdiff_runningavg_allday_2Tmax[rasdiff_runningavg_allday_2Tmax.length - 1] / iWinsize + 0.5);

        int iNpeak_st = 0; //Start
        int iNpeak_end; //Ende
        int iLength;
        float[] rasdiff_runningavg_allday_2STREAM;

        // Each pass handles one segment starting at iNpeak_st and appends its peaks.
        for (int per = 0; per < npeak; per++) {

            // The last segment runs from iNpeak_st toward the final index, its length being that
            // index minus the start.
            if (per == npeak - 1) {
                iNpeak_end = rasdiff_runningavg_allday_2Tmax.length - 1;
                iLength = iNpeak_end - iNpeak_st;
                rasdiff_runningavg_allday_2STREAM = new float[iLength];
                rasdiff_runningavg_allday_2STREAM = Calculus.arraySubCopy(lowPass_running_RAS_allday_2, iNpeak_st, iLength);
            } else {

                // Other segments end at the index Calculus.getCloseIndex returns for the boundary
                // 10 * (per + 1), extended by 20 samples when that stays inside the data;
                // otherwise they are cut at the final index.
                iNpeak_end = Calculus.getCloseIndex(rasdiff_runningavg_allday_2Tmax, iWinsize * (per + 1));
                if ((iNpeak_end + 20) < lowPass_running_RAS_allday_2.length) {
                    iLength = iNpeak_end + 20 - iNpeak_st;
                    rasdiff_runningavg_allday_2STREAM = new float[iLength];
                    rasdiff_runningavg_allday_2STREAM = Calculus.arraySubCopy(lowPass_running_RAS_allday_2, iNpeak_st, iLength);
                } else {
                    iLength = (rasdiff_runningavg_allday_2Tmax.length - 1) - iNpeak_st;
                    rasdiff_runningavg_allday_2STREAM = new float[iLength];
                    rasdiff_runningavg_allday_2STREAM = Calculus.arraySubCopy(lowPass_running_RAS_allday_2, iNpeak_st, rasdiff_runningavg_allday_2Tmax.length - 1 - iNpeak_st);
                }
            }

            float[] dayPeaks_streamED = rasdiff_runningavg_allday_2STREAM; //relevante Samples fuer lfd. Winsize
            // Moving-average smoothing of the segment before the peak search.
            dayPeaks_streamED = Calculus.filtfilt(dayPeaks_streamED, positive, b);
            d2peak = Calculus.findpeaks(dayPeaks_streamED, 0.5); //Peaks


            for (d2 = 0; d2 < d2peak.length; d2++) {
                // Indexes from findpeaks are relative to the segment, so adding iNpeak_st turns
                // them into indexes of the whole recording; e.g. a peak at 15 in a segment
                // starting at 300 becomes 315.
                d2peak[d2] = d2peak[d2] + iNpeak_st; //Rueckrechnung Index//InZeitbereich+vorh_Peaks
            }
            // The first result replaces the empty start array; later results are appended only
            // when non-empty.
            if (dayPeaks_all.length < 1) {
                dayPeaks_all = d2peak;

            } else if (d2peak.length >= 1) {
                dayPeaks_all = Calculus.arrayConcatenate(dayPeaks_all, d2peak);
            }
            //naechstes Fenster ueberlappt um 20 Samples
            iNpeak_end = iNpeak_end - 20;
            // The next segment starts 20 samples before this end, so peaks near a join can be
            // found twice; a negative start falls back to 0, and an end at or past the data length
            // keeps the old start.
            if (iNpeak_end >= 0 && iNpeak_end < lowPass_running_RAS_allday_2.length) iNpeak_st = iNpeak_end;
            else if (iNpeak_end < lowPass_running_RAS_allday_2.length) iNpeak_st = 0;
        }

        // Sorting puts duplicates from the overlaps next to each other, so the distance pass below
        // can drop them.
        Arrays.sort(dayPeaks_all);

        //zu nahe beieinander liegende Peaks entfernen
        for (d2 = 1; d2 < (dayPeaks_all.length - 1); ) {
            // Scans adjacent pairs; when two peaks are iminPeakDistance or closer the later one is
            // removed and the scan resumes from that position, and a scan with no removal ends the
            // loop. e.g. 100, 150, 400 with a distance of 100: 150 is dropped, leaving 100, 400.
            boolean bMinPeakDistance = true;

            for (int i2 = d2; i2 < dayPeaks_all.length; i2++) {
                if (Math.abs(dayPeaks_all[i2 - 1] - dayPeaks_all[i2]) > iminPeakDistance) {
                    bMinPeakDistance = true;
                    d2 = i2;
                } else {
                    bMinPeakDistance = false;
                    int[] dayPeaks_A;
                    int[] dayPeaks_B;
                    // Removal rebuilds the array from the parts before and after index i2.
                    dayPeaks_A = Calculus.arraySubCopy(dayPeaks_all, 0, i2);
                    dayPeaks_B = Calculus.arraySubCopy(dayPeaks_all, i2 + 1, dayPeaks_all.length - (i2 + 1));
                    dayPeaks_all = Calculus.arrayConcatenate(dayPeaks_A, dayPeaks_B);
                    d2 = i2;
                    break;
                }
            }

            if (bMinPeakDistance) {
                break;
            }
        }
        // Sorted peak indexes, in samples of the whole recording.
        return dayPeaks_all;
    }

    /**
     * invertiert das Vorzeichen der Achsendaten.
     *
     * @param ras (RAS)
     * @return (RAS ~a2dt)
     */
    public ArrayList<Float> arrayInverseAxisData(ArrayList<Float> ras) {

        // List version of the negation helper: builds a new list with each element multiplied by
        // -1, leaving ras unchanged; a null element throws on unboxing.
        ArrayList<Float> a2dt = new ArrayList<>();

        for (int x = 0; x < ras.size(); x++) {
            a2dt.add((ras.get(x)) * (-1));
        }
        return a2dt;
    } //end arrayInverseAxisData

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
