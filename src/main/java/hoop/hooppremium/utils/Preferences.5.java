package hoop.hooppremium.utils;
import android.content.SharedPreferences;

/**
 * Wraps one SharedPreferences file and keeps a best result for each exercise. Each result is
 * stored under its own string key: a correct count as an int, an error count as an int, and a time
 * as a float. Keys stay on the device across app updates, so renaming any key string drops the
 * record saved under it.
 */
public class Preferences {

    /**
     * Every method dereferences sp with no null check, so it must hold a SharedPreferences
     * instance before the first getter or setter is called.
     */
    private SharedPreferences sp;

    //D2
    public void setBestErrorsResultD2Phase1(int errors) {
        // apply() updates the in-memory map at once and writes to disk in the background. A getter
        // called right after this already sees the new value, and the caller never waits on file
        // I/O.
        sp.edit().putInt("prefBestResultErrorsD2Phase1", errors).apply();
    }

    public int getBestErrorsResultD2Phase2() {
        // Until a value has been saved, this returns 1000. A missing record therefore looks the
        // same as a stored count of 1000 errors, and a real result at or above 1000 can't be told
        // apart from "never played".
        return sp.getInt("prefBestResultErrorsD2Phase2", 1000);
    }

    public void setBestErrorsResultD2Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsD2Phase2", errors).apply();
    }

    public float getBestMRTResultD2Phase1() {
        // The int literal 1000000 is widened to the float 1000000.0f, which is exact. Until a time
        // is saved, this large value is what callers get back.
        return sp.getFloat("prefBestResultTimeD2Phase1", 1000000);
    }

    public void setBestMRTResultD2Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeD2Phase1", time).apply();
    }

    public float getBestMRTResultD2Phase2() {
        return sp.getFloat("prefBestResultTimeD2Phase2", 1000000);
    }

    public void setBestMRTResultD2Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeD2Phase2", time).apply();
    }

    //D3
    public int getBestCorrectResultD3Phase1() {
        // A missing correct-count record reads as 0, the lowest possible count, while the error
        // and time defaults are large values.
        return sp.getInt("prefBestResultCorrectsD3Phase1", 0);
    }

    public void setBestCorrectResultD3Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsD3Phase1", corrects).apply();
    }

    public int getBestCorrectResultD3Phase2() {
        return sp.getInt("prefBestResultCorrectsD3Phase2", 0);
    }

    public void setBestCorrectResultD3Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsD3Phase2", corrects).apply();
    }

    public int getBestErrorsResultD3Phase1() {
        return sp.getInt("prefBestResultErrorsD3Phase1", 1000);
    }

    public void setBestErrorsResultD3Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsD3Phase1", errors).apply();
    }

    public int getBestErrorsResultD3Phase2() {
        return sp.getInt("prefBestResultErrorsD3Phase2", 1000);
    }

    public void setBestErrorsResultD3Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsD3Phase2", errors).apply();
    }

    public float getBestMRTResultD3Phase1() {
        return sp.getFloat("prefBestResultTimeD3Phase1", 1000000);
    }

    public void setBestMRTResultD3Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeD3Phase1", time).apply();
    }

    public float getBestMRTResultD3Phase2() {
        return sp.getFloat("prefBestResultTimeD3Phase2", 1000000);
    }

    public void setBestMRTResultD3Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeD3Phase2", time).apply();
    }

    //O1
    public int getBestCorrectResultO1() {
        // O1 has no phases, so it has a single key per measure, unlike the Phase1/Phase2 pairs of
        // D2, D3, O2 and O3.
        return sp.getInt("prefBestResultCorrectsO1", 0);
    }

    public void setBestCorrectResultO1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsO1", corrects).apply();
    }

    public int getBestErrorsResultO1() {
        return sp.getInt("prefBestResultErrorsO1", 1000);
    }

    public void setBestErrorsResultO1(int errors) {
        sp.edit().putInt("prefBestResultErrorsO1", errors).apply();
    }

    public float getBestMRTResultO1() {
        return sp.getFloat("prefBestResultTimeO1", 1000000);
    }

    public void setBestMRTResultO1(float time) {
        sp.edit().putFloat("prefBestResultTimeO1", time).apply();
    }

    //O2
    public int getBestCorrectResultO2Phase1() {
        return sp.getInt("prefBestResultCorrectsO2Phase1", 0);
    }

    public void setBestCorrectResultO2Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsO2Phase1", corrects).apply();
    }

    public int getBestCorrectResultO2Phase2() {
        return sp.getInt("prefBestResultCorrectsO2Phase2", 0);
    }

    public void setBestCorrectResultO2Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsO2Phase2", corrects).apply();
    }

    public int getBestErrorsResultO2Phase1() {
        return sp.getInt("prefBestResultErrorsO2Phase1", 1000);
    }

    public void setBestErrorsResultO2Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsO2Phase1", errors).apply();
    }

    public int getBestErrorsResultO2Phase2() {
        return sp.getInt("prefBestResultErrorsO2Phase2", 1000);
    }

    public void setBestErrorsResultO2Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsO2Phase2", errors).apply();
    }

    public float getBestMRTResultO2Phase1() {
        return sp.getFloat("prefBestResultTimeO2Phase1", 1000000);
    }

    public void setBestMRTResultO2Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeO2Phase1", time).apply();
    }

    public float getBestMRTResultO2Phase2() {
        return sp.getFloat("prefBestResultTimeO2Phase2", 1000000);
    }

    public void setBestMRTResultO2Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeO2Phase2", time).apply();
    }

    //O3
    public int getBestCorrectResultO3Phase1() {
        return sp.getInt("prefBestResultCorrectsO3Phase1", 0);
    }

    public void setBestCorrectResultO3Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsO3Phase1", corrects).apply();
    }

    public int getBestCorrectResultO3Phase2() {
        return sp.getInt("prefBestResultCorrectsO3Phase2", 0);
    }

    public void setBestCorrectResultO3Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsO3Phase2", corrects).apply();
    }

    public int getBestErrorsResultO3Phase1() {
        return sp.getInt("prefBestResultErrorsO3Phase1", 1000);
    }

    public void setBestErrorsResultO3Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsO3Phase1", errors).apply();
    }

    public int getBestErrorsResultO3Phase2() {
        // This getter and its setter both use the key "prefBestResultErrorsO3OPhase2", which
        // breaks the naming pattern of the other keys. Both must keep exactly this string:
        // changing only one of them, or renaming it to match the others, leaves the saved record
        // under the old key where neither method reads it.
        return sp.getInt("prefBestResultErrorsO3OPhase2", 1000);
    }

    public void setBestErrorsResultO3Phase2(int errors) {
        // This writes to the same key that getBestErrorsResultO3Phase2 reads, so an edit here has
        // to be made there as well.
        sp.edit().putInt("prefBestResultErrorsO3OPhase2", errors).apply();
    }

    public float getBestMRTResultO3Phase1() {
        return sp.getFloat("prefBestResultTimeO3Phase1", 1000000);
    }

    public void setBestMRTResultO3Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeO3Phase1", time).apply();
    }

    public float getBestMRTResultO3Phase2() {
        return sp.getFloat("prefBestResultTimeO3Phase2", 1000000);
    }

    public void setBestMRTResultO3Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeO3Phase2", time).apply();
    }

    //H1
    public int getBestCorrectResultH1() {
        // H1 is stored without a phase suffix, so there is one record per measure.
        return sp.getInt("prefBestResultCorrectsH1", 0);
    }

    public void setBestCorrectResultH1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsH1", corrects).apply();
    }

    public int getBestErrorsResultH1() {
        return sp.getInt("prefBestResultErrorsH1", 1000);
    }

    public void setBestErrorsResultH1(int errors) {
        sp.edit().putInt("prefBestResultErrorsH1", errors).apply();
    }

    public float getBestMRTResultH1() {
        return sp.getFloat("prefBestResultTimeH1", 1000000);
    }

    public void setBestMRTResultH1(float time) {
        sp.edit().putFloat("prefBestResultTimeH1", time).apply();
    }

    //H2
    public int getBestCorrectResultH2Phase1() {
        return sp.getInt("prefBestResultCorrectsH2Phase1", 0);
    }

    public void setBestCorrectResultH2Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsH2Phase1", corrects).apply();
    }

    public int getBestCorrectResultH2Phase2() {
        return sp.getInt("prefBestResultCorrectsH2Phase2", 0);
    }

    public void setBestCorrectResultH2Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsH2Phase2", corrects).apply();
    }

    public int getBestErrorsResultH2Phase1() {
        return sp.getInt("prefBestResultErrorsH2Phase1", 1000);
    }

    public void setBestErrorsResultH2Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsH2Phase1", errors).apply();
    }

    public int getBestErrorsResultH2Phase2() {
        return sp.getInt("prefBestResultErrorsH2Phase2", 1000);
    }

    public void setBestErrorsResultH2Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsH2Phase2", errors).apply();
    }

    public float getBestMRTResultH2Phase1() {
        return sp.getFloat("prefBestResultTimeH2Phase1", 1000000);
    }

    public void setBestMRTResultH2Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeH2Phase1", time).apply();
    }

    public float getBestMRTResultH2Phase2() {
        return sp.getFloat("prefBestResultTimeH2Phase2", 1000000);
    }

    public void setBestMRTResultH2Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeH2Phase2", time).apply();
    }

    //H3
    public int getBestCorrectResultLeftH3Phase1() {
        // The H3 exercise keeps separate Left and Right records for each phase. Each side has its
        // own key, so a value saved for one side is never returned for the other.
        return sp.getInt("prefBestResultCorrectsLeftH3Phase1", 0);
    }

    public void setBestCorrectResultLeftH3Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsLeftH3Phase1", corrects).apply();
    }

    public int getBestCorrectResultLeftH3Phase2() {
        return sp.getInt("prefBestResultCorrectsLeftH3Phase2", 0);
    }

    public void setBestCorrectResultLeftH3Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsLeftH3Phase2", corrects).apply();
    }

    public int getBestCorrectsResultRightH3Phase1() {
        // The stored key carries the Corrects name used by the other correct counts, but the
        // default returned before any save is 1000.
        return sp.getInt("prefBestResultCorrectsRightH3Phase1", 1000);
    }

    public void setBestCorrectsResultRightH3Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsRightH3Phase1", corrects).apply();
    }

    public int getBestCorrectsResultRightH3Phase2() {
        return sp.getInt("prefBestResultCorrectsRightH3Phase2", 1000);
    }

    public void setBestCorrectsResultRightH3Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsRightH3Phase2", corrects).apply();
    }

    /**
     * Time keys are read with getFloat and written with putFloat. SharedPreferences throws
     * ClassCastException if a key holds another type, so nothing may put an int under a "Time" key
     * or a float under a "Corrects" or "Errors" key.
     */
    public float getBestMRTResultLeftH3Phase1() {
        return sp.getFloat("prefBestResultTimeLeftH3Phase1", 1000000);
    }

    public void setBestMRTResultLeftH3Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeLeftH3Phase1", time).apply();
    }

    public float getBestMRTResultLeftH3Phase2() {
        return sp.getFloat("prefBestResultTimeLeftH3Phase2", 1000000);
    }

    public void setBestMRTResultLeftH3Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeLeftH3Phase2", time).apply();
    }

    public float getBestMRTResultRightH3Phase1() {
        return sp.getFloat("prefBestResultTimeRightH3Phase1", 1000000);
    }

    public void setBestMRTResultRightH3Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeRightH3Phase1", time).apply();
    }

    public float getBestMRTResultRightH3Phase2() {
        return sp.getFloat("prefBestResultTimeRightH3Phase2", 1000000);
    }

    public void setBestMRTResultRightH3Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeRightH3Phase2", time).apply();
    }

    //H4
    public int getBestCorrectResultH4() {
        // H4 has one record per measure with no phase split, like H1 and O1.
        return sp.getInt("prefBestResultCorrectsH4", 0);
    }

    public void setBestCorrectResultH4(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsH4", corrects).apply();
    }

    public int getBestErrorsResultH4() {
        return sp.getInt("prefBestResultErrorsH4", 1000);
    }

    public void setBestErrorsResultH4(int errors) {
        sp.edit().putInt("prefBestResultErrorsH4", errors).apply();
    }

    public float getBestMRTResultH4() {
        return sp.getFloat("prefBestResultTimeH4", 1000000);
    }

    public void setBestMRTResultH4(float time) {
        sp.edit().putFloat("prefBestResultTimeH4", time).apply();
    }

    //H5
    public int getBestCorrectResultH5Phase1() {
        return sp.getInt("prefBestResultCorrectsH5Phase1", 0);
    }

    public void setBestCorrectResultH5Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsH5Phase1", corrects).apply();
    }

    public int getBestCorrectResultH5Phase2() {
        return sp.getInt("prefBestResultCorrectsH5Phase2", 0);
    }

    public void setBestCorrectResultH5Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsH5Phase2", corrects).apply();
    }

    public int getBestErrorsResultH5Phase1() {
        return sp.getInt("prefBestResultErrorsH5Phase1", 1000);
    }

    public void setBestErrorsResultH5Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsH5Phase1", errors).apply();
    }

    public int getBestErrorsResultH5Phase2() {
        return sp.getInt("prefBestResultErrorsH5Phase2", 1000);
    }

    public void setBestErrorsResultH5Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsH5Phase2", errors).apply();
    }

    public float getBestMRTResultH5Phase1() {
        return sp.getFloat("prefBestResultTimeH5Phase1", 1000000);
    }

    public void setBestMRTResultH5Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeH5Phase1", time).apply();
    }

    public float getBestMRTResultH5Phase2() {
        return sp.getFloat("prefBestResultTimeH5Phase2", 1000000);
    }

    public void setBestMRTResultH5Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeH5Phase2", time).apply();
    }


    //B1
    public int getBestCorrectResultB1Phase1() {
        // Each B exercise keeps Phase1 and Phase2 apart. A result saved for one phase is never
        // read back by the other phase's getter.
        return sp.getInt("prefBestResultCorrectsB1Phase1", 0);
    }

    public void setBestCorrectResultB1Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB1Phase1", corrects).apply();
    }

    public int getBestCorrectResultB1Phase2() {
        return sp.getInt("prefBestResultCorrectsB1Phase2", 0);
    }

    public void setBestCorrectResultB1Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB1Phase2", corrects).apply();
    }

    public int getBestErrorsResultB1Phase1() {
        return sp.getInt("prefBestResultErrorsB1Phase1", 1000);
    }

    public void setBestErrorsResultB1Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsB1Phase1", errors).apply();
    }

    public int getBestErrorsResultB1Phase2() {
        return sp.getInt("prefBestResultErrorsB1Phase2", 1000);
    }

    public void setBestErrorsResultB1Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsB1Phase2", errors).apply();
    }

    public float getBestMRTResultB1Phase1() {
        return sp.getFloat("prefBestResultTimeB1Phase1", 1000000);
    }

    public void setBestMRTResultB1Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeB1Phase1", time).apply();
    }

    public float getBestMRTResultB1Phase2() {
        return sp.getFloat("prefBestResultTimeB1Phase2", 1000000);
    }

    public void setBestMRTResultB1Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeB1Phase2", time).apply();
    }

    //B2
    public int getBestCorrectResultB2Phase1() {
        return sp.getInt("prefBestResultCorrectsB2Phase1", 0);
    }

    public void setBestCorrectResultB2Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB2Phase1", corrects).apply();
    }

    public int getBestCorrectResultB2Phase2() {
        return sp.getInt("prefBestResultCorrectsB2Phase2", 0);
    }

    public void setBestCorrectResultB2Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB2Phase2", corrects).apply();
    }

    public int getBestErrorsResultB2Phase1() {
        return sp.getInt("prefBestResultErrorsB2Phase1", 1000);
    }

    public void setBestErrorsResultB2Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsB2Phase1", errors).apply();
    }

    public int getBestErrorsResultB2Phase2() {
        return sp.getInt("prefBestResultErrorsB2Phase2", 1000);
    }

    public void setBestErrorsResultB2Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsB2Phase2", errors).apply();
    }

    public float getBestMRTResultB2Phase1() {
        return sp.getFloat("prefBestResultTimeB2Phase1", 1000000);
    }

    public void setBestMRTResultB2Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeB2Phase1", time).apply();
    }

    public float getBestMRTResultB2Phase2() {
        return sp.getFloat("prefBestResultTimeB2Phase2", 1000000);
    }

    public void setBestMRTResultB2Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeB2Phase2", time).apply();
    }

    //B3
    public int getBestCorrectResultB3Phase1() {
        return sp.getInt("prefBestResultCorrectsB3Phase1", 0);
    }

    public void setBestCorrectResultB3Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB3Phase1", corrects).apply();
    }

    public int getBestCorrectResultB3Phase2() {
        return sp.getInt("prefBestResultCorrectsB3Phase2", 0);
    }

    public void setBestCorrectResultB3Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB3Phase2", corrects).apply();
    }

    public int getBestErrorsResultB3Phase1() {
        return sp.getInt("prefBestResultErrorsB3Phase1", 1000);
    }

    public void setBestErrorsResultB3Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsB3Phase1", errors).apply();
    }

    public int getBestErrorsResultB3Phase2() {
        return sp.getInt("prefBestResultErrorsB3Phase2", 1000);
    }

    public void setBestErrorsResultB3Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsB3Phase2", errors).apply();
    }

    public float getBestMRTResultB3Phase1() {
        return sp.getFloat("prefBestResultTimeB3Phase1", 1000000);
    }

    public void setBestMRTResultB3Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeB3Phase1", time).apply();
    }

    public float getBestMRTResultB3Phase2() {
        return sp.getFloat("prefBestResultTimeB3Phase2", 1000000);
    }

    public void setBestMRTResultB3Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeB3Phase2", time).apply();
    }

    //B4
    public int getBestCorrectResultB4Phase1() {
        return sp.getInt("prefBestResultCorrectsB4Phase1", 0);
    }

    public void setBestCorrectResultB4Phase1(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB4Phase1", corrects).apply();
    }

    public int getBestCorrectResultB4Phase2() {
        return sp.getInt("prefBestResultCorrectsB4Phase2", 0);
    }

    public void setBestCorrectResultB4Phase2(int corrects) {
        sp.edit().putInt("prefBestResultCorrectsB4Phase2", corrects).apply();
    }

    public int getBestErrorsResultB4Phase1() {
        return sp.getInt("prefBestResultErrorsB4Phase1", 1000);
    }

    public void setBestErrorsResultB4Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsB4Phase1", errors).apply();
    }

    public int getBestErrorsResultB4Phase2() {
        return sp.getInt("prefBestResultErrorsB4Phase2", 1000);
    }

    public void setBestErrorsResultB4Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsB4Phase2", errors).apply();
    }

    public float getBestMRTResultB4Phase1() {
        return sp.getFloat("prefBestResultTimeB4Phase1", 1000000);
    }

    public void setBestMRTResultB4Phase1(float time) {
        sp.edit().putFloat("prefBestResultTimeB4Phase1", time).apply();
    }

    public float getBestMRTResultB4Phase2() {
        return sp.getFloat("prefBestResultTimeB4Phase2", 1000000);
    }

    public void setBestMRTResultB4Phase2(float time) {
        sp.edit().putFloat("prefBestResultTimeB4Phase2", time).apply();
    }

}
