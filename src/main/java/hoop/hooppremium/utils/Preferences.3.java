package hoop.hooppremium.utils;
import android.content.SharedPreferences;

/**
 * Thin wrapper that stores the most recent score of each test and phase in SharedPreferences.
 * Every value is read or written straight through, with no caching here. Each key string is part
 * of the persisted data, so renaming a key hides values saved earlier under the old name.
 */
public class Preferences {

    /**
     * Every method dereferences this field, so it must hold an instance before any getter or
     * setter runs, or the call throws NullPointerException.
     */
    private SharedPreferences sp;

    /**
     * Times are kept as float under keys named prefLastResultTime..., separate from the int keys
     * named ...Corrects and ...Errors.
     */
    public void setLastMRTResultD2Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeD2Phase2", time).apply();
    }

    public int getLastCorrectResultD3Phase1() {
        // When the key has never been written, this returns 0. A stored 0 reads the same, so use
        // sp.contains with this key if the two cases must be told apart.
        return sp.getInt("prefLastResultCorrectsD3Phase1", 0);
    }

    public void setLastCorrectResultD3Phase1(int correct) {

        // apply() updates the in-memory map at once and writes to disk in the background. A get
        // right after this call already sees the new value, but nothing reports a failed disk
        // write.
        sp.edit().putInt("prefLastResultCorrectsD3Phase1", correct).apply();
    }

    public int getLastCorrectResultD3Phase2() {
        return sp.getInt("prefLastResultCorrectsD3Phase2", 0);
    }

    public void setLastCorrectResultD3Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsD3Phase2", correct).apply();
    }

    public int getLastErrorsResultD3Phase1() {
        // When the key is missing, this returns 1000, not 0. A stored 1000 cannot be told apart
        // from a missing key.
        return sp.getInt("prefLastResultErrorsD3Phase1", 1000);
    }

    public void setLastErrorsResultD3Phase1(int errors) {

        // Each setter opens and applies its own editor. Saving correct count, errors and time for
        // one phase takes three separate writes, and they are not atomic as a group.
        sp.edit().putInt("prefLastResultErrorsD3Phase1", errors).apply();
    }

    public int getLastErrorsResultD3Phase2() {
        return sp.getInt("prefLastResultErrorsD3Phase2", 1000);
    }

    public void setLastErrorsResultD3Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsD3Phase2", errors).apply();
    }

    public float getLastMRTResultD3Phase1() {
        // The int literal 1000000 widens to float exactly, since it is below 2^24 = 16777216. It
        // is returned when no time has been stored.
        return sp.getFloat("prefLastResultTimeD3Phase1", 1000000);
    }

    public void setLastMRTResultD3Phase1(float time) {
        // Float keeps about seven significant digits. Between 2^20 and 2^21 the step is 0.125, so
        // 1234567.8 is stored as 1234567.75.
        sp.edit().putFloat("prefLastResultTimeD3Phase1", time).apply();
    }

    public float getLastMRTResultD3Phase2() {
        // Reading a key that was written with a different type throws ClassCastException. The Time
        // keys must only ever go through getFloat and putFloat.
        return sp.getFloat("prefLastResultTimeD3Phase2", 1000000);
    }

    public void setLastMRTResultD3Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeD3Phase2", time).apply();
    }

    //-- O1 --//
    public int getLastCorrectResultO1() {
        // O1 has a single set of keys with no Phase suffix, unlike O2 and O3, which store Phase1
        // and Phase2 separately.
        return sp.getInt("prefLastResultCorrectsO1", 0);
    }

    public void setLastCorrectResultO1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO1", correct).apply();
    }

    public int getLastErrorsResultO1() {
        return sp.getInt("prefLastResultErrorsO1", 1000);
    }

    public void setLastErrorsResultO1(int errors) {

        sp.edit().putInt("prefLastResultErrorsO1", errors).apply();
    }

    public float getLastMRTResultO1() {
        return sp.getFloat("prefLastResultTimeO1", 1000000);
    }

    public void setLastMRTResultO1(float time) {
        sp.edit().putFloat("prefLastResultTimeO1", time).apply();
    }

    //-- O2 --//
    public int getLastCorrectResultO2Phase1() {
        // Phase1 and Phase2 use distinct keys, so saving one phase never changes the other.
        return sp.getInt("prefLastResultCorrectsO2Phase1", 0);
    }

    public void setLastCorrectResultO2Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO2Phase1", correct).apply();
    }

    public int getLastCorrectResultO2Phase2() {
        return sp.getInt("prefLastResultCorrectsO2Phase2", 0);
    }

    public void setLastCorrectResultO2Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO2Phase2", correct).apply();
    }

    public int getLastErrorsResultO2Phase1() {
        return sp.getInt("prefLastResultErrorsO2Phase1", 1000);
    }

    public void setLastErrorsResultO2Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsO2Phase1", errors).apply();
    }

    public int getLastErrorsResultO2Phase2() {
        return sp.getInt("prefLastResultErrorsO2Phase2", 1000);
    }

    public void setLastErrorsResultO2Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsO2Phase2", errors).apply();
    }

    public float getLastMRTResultO2Phase1() {
        return sp.getFloat("prefLastResultTimeO2Phase1", 1000000);
    }

    public void setLastMRTResultO2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeO2Phase1", time).apply();
    }

    public float getLastMRTResultO2Phase2() {
        return sp.getFloat("prefLastResultTimeO2Phase2", 1000000);
    }

    public void setLastMRTResultO2Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeO2Phase2", time).apply();
    }

    //-- O3 --//
    public int getLastCorrectResultO3Phase1() {
        return sp.getInt("prefLastResultCorrectsO3Phase1", 0);
    }

    public void setLastCorrectResultO3Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO3Phase1", correct).apply();
    }

    public int getLastCorrectResult03Phase2() {
        // This reads "prefLastResultCorrectsO3Phase2", the same key that
        // setLastCorrectResultO3Phase2 writes, even though the method name has a digit where the
        // key has a letter.
        return sp.getInt("prefLastResultCorrectsO3Phase2", 0);
    }

    public void setLastCorrectResultO3Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO3Phase2", correct).apply();
    }

    public int getLastErrorsResultO3Phase1() {
        return sp.getInt("prefLastResultErrorsO3Phase1", 1000);
    }

    public void setLastErrorsResultO3Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsO3Phase1", errors).apply();
    }

    public int getLastErrorsResultO3Phase2() {
        return sp.getInt("prefLastResultErrorsO3Phase2", 1000);
    }

    public void setLastErrorsResultO3Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsO3Phase2", errors).apply();
    }

    public float getLastMRTResultO3Phase1() {
        return sp.getFloat("prefLastResultTimeO3Phase1", 1000000);
    }

    public void setLastMRTResultO3Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeO3Phase1", time).apply();
    }

    public float getLastMRTResultO3Phase2() {
        return sp.getFloat("prefLastResultTimeO3Phase2", 1000000);
    }

    public void setLastMRTResultO3Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeO3Phase2", time).apply();
    }


    //-- H1 --//
    public int getLastCorrectResultH1() {
        // H1, like O1 and H4, stores one unphased value per kind under its own key.
        return sp.getInt("prefLastResultCorrectsH1", 0);
    }

    public void setLastCorrectResultH1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsH1", correct).apply();
    }

    public int getLastErrorsResultH1() {
        return sp.getInt("prefLastResultErrorsH1", 1000);
    }

    public void setLastErrorsResultH1(int errors) {

        sp.edit().putInt("prefLastResultErrorsH1", errors).apply();
    }

    public float getLastMRTResultH1() {
        return sp.getFloat("prefLastResultTimeH1", 1000000);
    }

    public void setLastMRTResultH1(float time) {
        sp.edit().putFloat("prefLastResultTimeH1", time).apply();
    }

    //-- H2 --//
    public int getLastCorrectResultH2Phase1() {
        return sp.getInt("prefLastResultCorrectsH2Phase1", 0);
    }

    public void setLastCorrectResultH2Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsH2Phase1", correct).apply();
    }

    public int getLastCorrectResultH2Phase2() {
        return sp.getInt("prefLastResultCorrectsH2Phase2", 0);
    }

    public void setLastCorrectResultH2Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsH2Phase2", correct).apply();
    }

    public int getLastErrorsResultH2Phase1() {
        return sp.getInt("prefLastResultErrorsH2Phase1", 1000);
    }

    public void setLastErrorsResultH2Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsH2Phase1", errors).apply();
    }

    public int getLastErrorsResultH2Phase2() {
        return sp.getInt("prefLastResultErrorsH2Phase2", 1000);
    }

    public void setLastErrorsResultH2Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsH2Phase2", errors).apply();
    }

    public float getLastMRTResultH2Phase1() {
        return sp.getFloat("prefLastResultTimeH2Phase1", 1000000);
    }

    public void setLastMRTResultH2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeH2Phase1", time).apply();
    }

    public float getLastMRTResultH2Phase2() {
        return sp.getFloat("prefLastResultTimeH2Phase2", 1000000);
    }

    public void setLastMRTResultH2Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeH2Phase2", time).apply();
    }

    //-- H3 --//
    public int getLastCorrectResultLeftH3Phase1() {
        // H3 splits its keys by side, with Left or Right placed before the test id. A Left key
        // never shares storage with the matching Right key.
        return sp.getInt("prefLastResultCorrectsLeftH3Phase1", 0);
    }

    public void setLastCorrectResultLeftH3Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsLeftH3Phase1", correct).apply();
    }

    public int getLastCorrectResultLeftH3Phase2() {
        return sp.getInt("prefLastResultCorrectsLeftH3Phase2", 0);
    }

    public void setLastCorrectResultLeftH3Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsLeftH3Phase2", correct).apply();
    }

    public int getLastCorrectsResultRightH3Phase1() {
        return sp.getInt("prefLastResultCorrectsRightH3Phase1", 1000);
    }

    public void setLastCorrectsResultRightH3Phase1(int errors) {
        sp.edit().putInt("prefLastResultCorrectsRightH3Phase1", errors).apply();
    }

    public int getLastCorrectsResultRightH3Phase2() {
        return sp.getInt("prefLastResultCorrectsRightH3Phase2", 1000);
    }

    public void setLastCorrectsResultRightH3Phase2(int errors) {
        sp.edit().putInt("prefLastResultCorrectsRightH3Phase2", errors).apply();
    }

    public float getLastMRTResultLeftH3Phase1() {
        // Left and Right times for H3 default to 1000000 like every other time key.
        return sp.getFloat("prefLastResultTimeLeftH3Phase1", 1000000);
    }

    public void setLastMRTResultLeftH3Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeLeftH3Phase1", time).apply();
    }

    public float getLastMRTResultLeftH3Phase2() {
        return sp.getFloat("prefLastResultTimeLeftH3Phase2", 1000000);
    }

    public void setLastMRTResultLeftH3Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeLeftH3Phase2", time).apply();
    }

    public float getLastMRTResultRightH3Phase1() {
        return sp.getFloat("prefLastResultTimeRightH3Phase1", 1000000);
    }

    public void setLastMRTResultRightH3Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeRightH3Phase1", time).apply();
    }

    public float getLastMRTResultRightH3Phase2() {
        return sp.getFloat("prefLastResultTimeRightH3Phase2", 1000000);
    }

    public void setLastMRTResultRightH3Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeRightH3Phase2", time).apply();
    }

    //-- H4 --//
    public int getLastCorrectResultH4() {
        // H4 uses the unphased key pattern, so there is one correct count, one error count and one
        // time.
        return sp.getInt("prefLastResultCorrectsH4", 0);
    }

    public void setLastCorrectResultH4(int correct) {

        sp.edit().putInt("prefLastResultCorrectsH4", correct).apply();
    }

    public int getLastErrorsResultH4() {
        return sp.getInt("prefLastResultErrorsH4", 1000);
    }

    public void setLastErrorsResultH4(int errors) {

        sp.edit().putInt("prefLastResultErrorsH4", errors).apply();
    }

    public float getLastMRTResultH4() {
        return sp.getFloat("prefLastResultTimeH4", 1000000);
    }

    public void setLastMRTResultH4(float time) {
        sp.edit().putFloat("prefLastResultTimeH4", time).apply();
    }

    //-- H5 --//
    public int getLastCorrectResultH5Phase1() {
        // H5 follows the same two-phase pattern as O2 and H2. There are six keys, for corrects,
        // errors and time in each phase.
        return sp.getInt("prefLastResultCorrectsH5Phase1", 0);
    }

    public void setLastCorrectResultH5Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsH5Phase1", correct).apply();
    }

    public int getLastCorrectResultH5Phase2() {
        return sp.getInt("prefLastResultCorrectsH5Phase2", 0);
    }

    public void setLastCorrectResultH5Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsH5Phase2", correct).apply();
    }

    public int getLastErrorsResultH5Phase1() {
        return sp.getInt("prefLastResultErrorsH5Phase1", 1000);
    }

    public void setLastErrorsResultH5Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsH5Phase1", errors).apply();
    }

    public int getLastErrorsResultH5Phase2() {
        return sp.getInt("prefLastResultErrorsH5Phase2", 1000);
    }

    public void setLastErrorsResultH5Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsH5Phase2", errors).apply();
    }

    public float getLastMRTResultH5Phase1() {
        return sp.getFloat("prefLastResultTimeH5Phase1", 1000000);
    }

    public void setLastMRTResultH5Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeH5Phase1", time).apply();
    }

    public float getLastMRTResultH5Phase2() {
        return sp.getFloat("prefLastResultTimeH5Phase2", 1000000);
    }

    public void setLastMRTResultH5Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeH5Phase2", time).apply();
    }


    //-- B1 --//
    public int getLastCorrectResultB1Phase1() {
        // The B group mirrors the phased layout. Each of B1 to B4 has Phase1 and Phase2 keys for
        // corrects, errors and time, with defaults of 0, 1000 and 1000000.
        return sp.getInt("prefLastResultCorrectsB1Phase1", 0);
    }

    public void setLastCorrectResultB1Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB1Phase1", correct).apply();
    }

    public int getLastCorrectResultB1Phase2() {
        return sp.getInt("prefLastResultCorrectsB1Phase2", 0);
    }

    public void setLastCorrectResultB1Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB1Phase2", correct).apply();
    }

    public int getLastErrorsResultB1Phase1() {
        return sp.getInt("prefLastResultErrorsB1Phase1", 1000);
    }

    public void setLastErrorsResultB1Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsB1Phase1", errors).apply();
    }

    public int getLastErrorsResultB1Phase2() {
        return sp.getInt("prefLastResultErrorsB1Phase2", 1000);
    }

    public void setLastErrorsResultB1Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsB1Phase2", errors).apply();
    }

    public float getLastMRTResultB1Phase1() {
        return sp.getFloat("prefLastResultTimeB1Phase1", 1000000);
    }

    public void setLastMRTResultB1Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeB1Phase1", time).apply();
    }

    public float getLastMRTResultB1Phase2() {
        return sp.getFloat("prefLastResultTimeB1Phase2", 1000000);
    }

    public void setLastMRTResultB1Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeB1Phase2", time).apply();
    }

    //-- B2 --//
    public int getLastCorrectResultB2Phase1() {
        return sp.getInt("prefLastResultCorrectsB2Phase1", 0);
    }

    public void setLastCorrectResultB2Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB2Phase1", correct).apply();
    }

    public int getLastCorrectResultB2Phase2() {
        return sp.getInt("prefLastResultCorrectsB2Phase2", 0);
    }

    public void setLastCorrectResultB2Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB2Phase2", correct).apply();
    }

    public int getLastErrorsResultB2Phase1() {
        return sp.getInt("prefLastResultErrorsB2Phase1", 1000);
    }

    public void setLastErrorsResultB2Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsB2Phase1", errors).apply();
    }

    public int getLastErrorsResultB2Phase2() {
        return sp.getInt("prefLastResultErrorsB2Phase2", 1000);
    }

    public void setLastErrorsResultB2Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsB2Phase2", errors).apply();
    }

    public float getLastMRTResultB2Phase1() {
        return sp.getFloat("prefLastResultTimeB2Phase1", 1000000);
    }

    public void setLastMRTResultB2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeB2Phase1", time).apply();
    }

    public float getLastMRTResultB2Phase2() {
        return sp.getFloat("prefLastResultTimeB2Phase2", 1000000);
    }

    public void setLastMRTResultB2Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeB2Phase2", time).apply();
    }

    //-- B3 --//
    public int getLastCorrectResultB3Phase1() {
        return sp.getInt("prefLastResultCorrectsB3Phase1", 0);
    }

    public void setLastCorrectResultB3Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB3Phase1", correct).apply();
    }

    public int getLastCorrectResultB3Phase2() {
        return sp.getInt("prefLastResultCorrectsB3Phase2", 0);
    }

    public void setLastCorrectResultB3Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB3Phase2", correct).apply();
    }

    public int getLastErrorsResultB3Phase1() {
        return sp.getInt("prefLastResultErrorsB3Phase1", 1000);
    }

    public void setLastErrorsResultB3Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsB3Phase1", errors).apply();
    }

    public int getLastErrorsResultB3Phase2() {
        return sp.getInt("prefLastResultErrorsB3Phase2", 1000);
    }

    public void setLastErrorsResultB3Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsB3Phase2", errors).apply();
    }

    public float getLastMRTResultB3Phase1() {
        return sp.getFloat("prefLastResultTimeB3Phase1", 1000000);
    }

    public void setLastMRTResultB3Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeB3Phase1", time).apply();
    }

    public float getLastMRTResultB3Phase2() {
        return sp.getFloat("prefLastResultTimeB3Phase2", 1000000);
    }

    public void setLastMRTResultB3Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeB3Phase2", time).apply();
    }

    //-- B4 --//
    public int getLastCorrectResultB4Phase1() {
        return sp.getInt("prefLastResultCorrectsB4Phase1", 0);
    }

    public void setLastCorrectResultB4Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB4Phase1", correct).apply();
    }

    public int getLastCorrectResultB4Phase2() {
        return sp.getInt("prefLastResultCorrectsB4Phase2", 0);
    }

    public void setLastCorrectResultB4Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsB4Phase2", correct).apply();
    }

    public int getLastErrorsResultB4Phase1() {
        return sp.getInt("prefLastResultErrorsB4Phase1", 1000);
    }

    public void setLastErrorsResultB4Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsB4Phase1", errors).apply();
    }

    public int getLastErrorsResultB4Phase2() {
        return sp.getInt("prefLastResultErrorsB4Phase2", 1000);
    }

    public void setLastErrorsResultB4Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsB4Phase2", errors).apply();
    }

    public float getLastMRTResultB4Phase1() {
        return sp.getFloat("prefLastResultTimeB4Phase1", 1000000);
    }

    public void setLastMRTResultB4Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeB4Phase1", time).apply();
    }

    public float getLastMRTResultB4Phase2() {
        return sp.getFloat("prefLastResultTimeB4Phase2", 1000000);
    }

    public void setLastMRTResultB4Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeB4Phase2", time).apply();
    }

    //-- G1 --//
    public int getLastCorrectResultG1() {
        // G1 stores unphased values. Its keys end in "G1" with no Phase suffix.
        return sp.getInt("prefLastResultCorrectsG1", 0);
    }

    public void setLastCorrectResultG1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsG1", correct).apply();
    }

    public int getLastErrorsResultG1() {
        return sp.getInt("prefLastResultErrorsG1", 1000);
    }

    public void setLastErrorsResultG1(int errors) {

        sp.edit().putInt("prefLastResultErrorsG1", errors).apply();
    }

    public float getLastMRTResultG1() {
        return sp.getFloat("prefLastResultTimeG1", 1000000);
    }

    public void setLastMRTResultG1(float time) {
        sp.edit().putFloat("prefLastResultTimeG1", time).apply();
    }

    //-- G2 --//
    public int getLastCorrectResultG2() {
        // Reads "prefLastResultCorrectsG2" and returns 0 when the key is absent.
        return sp.getInt("prefLastResultCorrectsG2", 0);
    }

}
