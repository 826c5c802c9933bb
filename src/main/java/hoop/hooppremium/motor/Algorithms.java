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

public class Algorithms extends SoundFeedbackActivity {

// data processing
private boolean isbuffLeftReady = false;
private boolean isbuffRightReady = false;
/**
 * Samples stored per side, from 0 up to win_size.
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


private final String TAG = this.getClass().getCanonicalName();

// Flags to feedback
private boolean leftIsDown;
private boolean rigthIsDown = false;

private double lastLeftTs = 0;
private double lastRightTs = 0;
private int win_size;

// Gait

private float[] last_win_samples_left = new float[]{0f, 0f};
/**
 * The last two filtered gait samples of the previous window per side, put in front of the next
 * one. They start at zero, so the first window gets two zero samples in front.
 */
private float[] last_win_samples_right = new float[]{0f, 0f};
private int threshold = 100;
private StateMachine sm_Left;
private StateMachine sm_Right;

// Context
private Context context;
/**
 * Algorithm id from type_ex. The tens digit picks the exercise group and the units digit the
 * variant, so 51 is the second gait exercise.
 */
private int current_algth;

// Stop time interval in milliseconds for final and intermediate state
private static final int MILLISECONDS_FINAL_STATE = 3000;
private static final int MILLISECONDS_INTERMEDIATE_STATE = 500;

// Timer for waiting action
private CountDownTimer waitingTimer;

/**
 * Replaces every buffer with a new zeroed array and empties both windows together, whichever side
 * triggered it.
 */
private void initBuffers() {

    isbuffLeftReady = false;
    isbuffRightReady = false;
    count_r = 0;
    count_l = 0;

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
 * Must run after initBuffers so the machines are built from the current buffer arrays. For gait
 * ids no case matches in createStateMachine and both fields stay null.
 */
private void initStateMachines() {
    sm_Left = createStateMachine(buff_L_accx, buff_L_accy, buff_L_accz, buff_L_gyrx, buff_L_gyry, buff_L_gyrz, true);
    sm_Right = createStateMachine(buff_R_accx, buff_R_accy, buff_R_accz, buff_R_gyrx, buff_R_gyry, buff_R_gyrz, false);
}


public Algorithms(Context context, String type_movement, int win_size) {
    this.context = context;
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


    // Set before initBuffers, which sizes every array from it.
    this.win_size = win_size;
    // type_movement must be a key of type_ex. For any other name, get returns null and unboxing it
    // into the int field throws NullPointerException.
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
    // data layout: [0] timestamp, [1..3] gyroscope x, y, z, [4..6] accelerometer x, y, z.
    boolean buff_is_ready = false;

    // check whether the sliding windows are full
    isbuffLeftReady = (count_l >= win_size);
    // Readiness is measured before this sample is stored, so the call that fills the last free
    // slot still returns false. True comes only from a later call, and only when both sides were
    // already full.
    isbuffRightReady = (count_r >= win_size);

    if (isLeft) {
        if (isbuffLeftReady) {
            // With a full window, drop the oldest sample by moving every slot down by one, then
            // write the new sample at count_l - 1, which equals win_size - 1 here. With win_size
            // 3, slots 1 and 2 move to 0 and 1 and the new sample goes into slot 2.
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
            // Gyroscope axes are stored divided by 300, so a reading of 150 becomes 0.5.
            // Accelerometer axes are stored unscaled.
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

            // The counter only advances while the window fills. Once it reaches win_size, the
            // shift branch keeps it there.
            count_l += 1;
        }
    } else {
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
            count_r += 1;
        }
    }

    // True only when both windows were full before this call, whichever side sent the sample.
    if (isbuffLeftReady && isbuffRightReady) {
        buff_is_ready = true;
    } else {
        buff_is_ready = false;
    }
    return buff_is_ready;

}


/**
 * Stores the sample and returns "0" until both windows are full. After that it returns the gait or
 * state machine result for the sending side.
 */
public String classify(float[] data, boolean isLeft) {

    boolean buff_is_ready;
    buff_is_ready = this.newData(data, isLeft);
    String result = "0";

    if (buff_is_ready) {


        // Ids 50 and 51 (GaitG1, GaitG2) have no state machine and go to gait instead.
        if (this.current_algth == 50 || this.current_algth == 51) {

            result = this.gait(isLeft);

        } else {

            result = this.eval(isLeft);

        }

    }
    return result;
}


/**
 * Reads the side's state machine without storing data; data is not used. For gait ids both
 * machines are null, so this serves only the other exercises.
 */
public String transfer(float[] data, boolean isLeft) {

    if (isLeft) {
        return sm_Left.calc(isLeft);
    } else {
        return sm_Right.calc(isLeft);
    }
}


private String eval(boolean isLeft) {

    if (isLeft) {
        return sm_Left.evalCurrentState(isLeft);
    } else {
        return sm_Right.evalCurrentState(isLeft);
    }
}


private float[] filter_a, filter_b;
private int filter_size;
private float filter_weight;


/**
 * Coefficients b = {0.5, 0.5} and a = {1, 0}, the form of a two-sample moving average: inputs 2
 * and 4 give 3. filter_weight is 1 / filter_size, so the b taps always sum to 1.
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

    filter_a[0] = 1.0f;
}


/**
 * Filters the calling side's z gyroscope and puts the two carried samples in front. It then resets
 * both windows and returns "1" when Calculus.findpeaks returns true, otherwise "0".
 */
private String gait(boolean isLeft) {
    // algth variables declaration
    // -----------------------------------------------------------------
    initFilters();
    boolean HS = false;
    float[] raw_buff;
    float[] data;
    Log.e("Gait", "----------------------");

    //-----------------------------------------------------------------

    if (isLeft) {
        // Only the left z gyroscope is sign-flipped before filtering; the right side is used as
        // is.
        raw_buff = arrayInverseAxisData(buff_L_gyrz);
        data = Calculus.filtfilt(raw_buff, filter_a, filter_b);
        data = Calculus.arrayConcatenate(last_win_samples_left, data);
        // Carry the last two entries of data into the next window. Whenever the filtered window
        // has at least two samples, these come from it, not from the previous carry.
        last_win_samples_left[0] = data[data.length - 2];
        last_win_samples_left[1] = data[data.length - 1];

        // Both sides' windows are emptied here, not only this side's. The other side's partial
        // window is dropped, and no result is produced until both refill win_size samples.
        initBuffers();

        HS = Calculus.findpeaks(data, this.win_size, this.threshold);

        if (HS) {
            return "1";
        } else {
            return "0";
        }
    } else {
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
    // Returns a new negated copy; the input buffer is left unchanged.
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

        // Stays null for ids without a case, including the gait ids 50 and 51.
        StateMachine o = null; // object to be return

        // This order fixes each axis index: 0 to 2 accelerometer x, y, z, and 3 to 5 gyroscope x,
        // y, z. createFrontalSM reads index 5 as the z gyroscope.
        ArrayList<float[]> arr_buffs = new ArrayList<>();
        arr_buffs.add(buff_accx);
        arr_buffs.add(buff_accy);
        arr_buffs.add(buff_accz);
        arr_buffs.add(buff_gyrx);
        arr_buffs.add(buff_gyry);
        arr_buffs.add(buff_gyrz);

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
            // Variant 5 of the frontal and lateral groups uses createCounterSM instead of the
            // group's own builder.
            case 4:  //F5 Frontalf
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


            // The opening and balance builders are the only ones given the side flag.
            case 30: //O1 Opening
                o = this.createArmSwingHorizontalSM(arr_buffs, isLeft);
                break;
            case 31: //O2 Opening
                o = this.createArmSwingHorizontalSM(arr_buffs, isLeft);
                break;
            case 32: //O3 Opening
                o = this.createArmSwingHorizontalSM(arr_buffs, isLeft);
                break;

            case 40: //H1 Hands
                o = this.createWristTwistSM(arr_buffs);
                break;
            case 41: //H2 Hands
                o = this.createWristTwistSM(arr_buffs);
                break;
            case 42: //H3 Hands
                o = this.createWristTwistSM(arr_buffs);
                break;


            case 60: //B1 Balance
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
                o = this.createFootSitSM(arr_buffs);
                break;
            case 71: //S2 Strengthen
                o = this.createFootSitSM(arr_buffs);
                break;
            case 72: //S3 Strengthen
                o = this.createFootSitSM(arr_buffs);
                break;


        }

        return o;
    }

    /**
     * Builds the state machine with "down", "up" and "undefined" states for frontal movements.
     */
    private StateMachine createFrontalSM(ArrayList<float[]> arr_buff) {


        float[] buff_gyrz = arr_buff.get(5);

        //--------------------------------------STATES--------------------------------------//

        ArrayList<State> state_list = new ArrayList<>();
        ArrayList<Transition> transition_list;

        //Initialization events
        //accx,accy,accz,gyrx,gyry,gyrz
        Event event0_accx_up = new Event(arr_buff, 1, true, 0.5f);

        Event event1_accx_down = new Event(arr_buff, 1, false, 0.5f);
        Event event1_accx_up = new Event(arr_buff, 1, true, -0.45f);

        Event event2_accx_down = new Event(arr_buff, 1, false, -0.45f);
        // This event gets only the z gyroscope array, while the others get the whole axis list. It
        // is shared by list_event_up_to_down and list_event_down_to_up.
        Event event2_gyrz_up = new Event(buff_gyrz, 2, false, 0.5f);

        Event event3_gyrz_down = new Event(buff_gyrz, 2, true, 0.5f);

        // event lists of the transitions
        ArrayList<Event> list_event_up_to_down = new ArrayList<>();
        ArrayList<Event> list_event_down_to_up = new ArrayList<>();
        ArrayList<Event> list_event_undef_to_down = new ArrayList<>();
        ArrayList<Event> list_event_undef_to_up = new ArrayList<>();

        list_event_up_to_down.add(event0_accx_up);
        list_event_up_to_down.add(event2_gyrz_up);


        list_event_down_to_up.add(event1_accx_down);
        list_event_down_to_up.add(event1_accx_up);
        list_event_down_to_up.add(event2_gyrz_up);

        list_event_undef_to_down.add(event2_accx_down);

        list_event_undef_to_up.add(event3_gyrz_down);


        // Each state gets its own Transition objects, but they wrap the same four event lists, so
        // every Event object is shared by all three states.
        transition_list = new ArrayList<>();

        // create down state transitions
        Transition transition_up_to_down = new Transition(list_event_up_to_down, 1);
        Transition transition_down_to_up = new Transition(list_event_down_to_up, 0);
        Transition transition_to_undef1 = new Transition(list_event_undef_to_down, -1);
        Transition transition_to_undef2 = new Transition(list_event_undef_to_up, -1);


        transition_list.add(transition_up_to_down);
        transition_list.add(transition_down_to_up);
        transition_list.add(transition_to_undef1);
        transition_list.add(transition_to_undef2);

        // State ids 0, 1 and -1 are the same numbers passed as the second argument of the
        // Transitions.
        state_list.add(new State(0,  transition_list, "down"));


        // create up state transitions
        transition_list = new ArrayList<>();

        // The same four transitions as the down state, with the first two in the opposite order.
        transition_down_to_up = new Transition(list_event_down_to_up, 0);
        transition_up_to_down = new Transition(list_event_up_to_down, 1);
        transition_to_undef1 = new Transition(list_event_undef_to_down, -1);
        transition_to_undef2 = new Transition(list_event_undef_to_up, -1);


        transition_list.add(transition_down_to_up);
        transition_list.add(transition_up_to_down);
        transition_list.add(transition_to_undef1);
        transition_list.add(transition_to_undef2);


        state_list.add(new State(1, transition_list, "up"));

        // create undefined state
        transition_list = new ArrayList<>();

        // The undefined state uses the same transition order as the up state.
        transition_down_to_up = new Transition(list_event_down_to_up, 0);
        transition_up_to_down = new Transition(list_event_up_to_down, 1);
        transition_to_undef1 = new Transition(list_event_undef_to_down, -1);
        transition_to_undef2 = new Transition(list_event_undef_to_up, -1);


        transition_list.add(transition_down_to_up);
        transition_list.add(transition_up_to_down);
        transition_list.add(transition_to_undef1);
        transition_list.add(transition_to_undef2);


        State state_undefined = new State(-1, transition_list, "undefined");
        state_list.add(state_undefined);

        //--------------------------------------SM--------------------------------------//
        StateMachine sm = new StateMachine(state_list);
        return sm;
    }

}
