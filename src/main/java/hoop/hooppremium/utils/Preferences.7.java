package hoop.hooppremium.utils;
import android.content.SharedPreferences;

/**
 * Thin wrapper over one SharedPreferences file that keeps per-exercise results under fixed string
 * keys. Each key string appears only in its own getter and setter pair. If it is edited in just
 * one of the two, the setter writes a new entry and the getter keeps returning its default.
 * Changing a key string in both also strands any value saved under the old name.
 */
public class Preferences {

    /**
     * Every accessor goes through this one instance. A getter sees a new value as soon as the
     * matching setter has run, because apply() updates the in-memory copy before the disk write.
     */
    private SharedPreferences sp;


    // FTA5
    public void setLastCorrectResultFTA5Phase1(int lastResult){

        // apply() returns at once and writes to disk in the background, with no failure reported.
        // A read right after this call returns the new value, but a process that ends before the
        // write finishes can lose it.
        sp.edit().putInt("prefLastResultCorrectsFTA5Phase1", lastResult).apply();
    }

    public int getLastCorrectResultFTA5Phase2(){

        return sp.getInt("prefLastResultCorrectsFTA5Phase2", 0);
    }

    public void setLastCorrectResultFTA5Phase2(int lastResult){

        sp.edit().putInt("prefLastResultCorrectsFTA5Phase2", lastResult).apply();
    }

    public int getLastErrorsResultFTA5Phase1(){

        // Error counts default to 1000 and correct counts to 0 when nothing is stored. A stored
        // 1000 therefore reads the same as a missing entry.
        return sp.getInt("prefLastResultErrorsFTA5Phase1", 1000);
    }

    public void setLastErrorsResultFTA5Phase1(int lastResult){

        sp.edit().putInt("prefLastResultErrorsFTA5Phase1", lastResult).apply();
    }

    public int getLastErrorsResultFTA5Phase2(){

        return sp.getInt("prefLastResultErrorsFTA5Phase2", 1000);
    }

    public void setLastErrorsResultFTA5Phase2(int lastResult){

        sp.edit().putInt("prefLastResultErrorsFTA5Phase2", lastResult).apply();
    }

    public float getLastMRTResultFTA5Phase1(){

        // The int literal 1000000 widens to the float 1.0E6 exactly, since it is below 2^24. The
        // stored key says "Time" while the method says MRT, so renaming the method leaves saved
        // data where it is. Each key keeps its type: getFloat on a key once written with putInt
        // throws ClassCastException, so switching a key between int and float breaks reads of
        // existing values.
        return sp.getFloat("prefLastResultTimeFTA5Phase1", 1000000);
    }

    public void setLastMRTResultFTA5Phase1(float lastResult){

        // putFloat keeps a 32-bit float, so a double time passed in is narrowed at the call. Above
        // 2^24, neighbouring whole numbers can no longer be told apart.
        sp.edit().putFloat("prefLastResultTimeFTA5Phase1", lastResult).apply();
    }

    public float getLastMRTResultFTA5Phase2(){

        return sp.getFloat("prefLastResultTimeFTA5Phase2", 1000000);
    }

    public void setLastMRTResultFTA5Phase2(float lastResult){

        sp.edit().putFloat("prefLastResultTimeFTA5Phase2", lastResult).apply();
    }

    public int getBestCorrectResultFTS1Phase1(){

        return sp.getInt("prefBestResultCorrectsFTS1Phase1", 0);
    }

    public void setBestCorrectResultFTS1Phase1(int bestResult){

        // The best setters overwrite unconditionally. Nothing here compares the new value with the
        // stored one, so the caller decides whether a result counts as better.
        sp.edit().putInt("prefBestResultCorrectsFTS1Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTS1Phase2(){

        return sp.getInt("prefBestResultCorrectsFTS1Phase2", 0);
    }

    public void setBestCorrectResultFTS1Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS1Phase2", bestResult).apply();
    }


    public float getBestMRTResultFTS1Phase1(){

        return sp.getFloat("prefBestResultTimeFTS1Phase1", 1000000);
    }

    public void setBestMRTResultFTS1Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS1Phase1", bestResult).apply();
    }

    public float getBestMRTResultFTS1Phase2(){

        return sp.getFloat("prefBestResultTimeFTS1Phase2", 1000000);
    }

    public void setBestMRTResultFTS1Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS1Phase2", bestResult).apply();
    }

    public int getBestCorrectResultFTS2Phase1(){

        return sp.getInt("prefBestResultCorrectsFTS2Phase1", 0);
    }

    public void setBestCorrectResultFTS2Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS2Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTS2Phase2(){

        return sp.getInt("prefBestResultCorrectsFTS2Phase2", 0);
    }

    public void setBestCorrectResultFTS2Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS2Phase2", bestResult).apply();
    }


    public float getBestMRTResultFTS2Phase1(){

        return sp.getFloat("prefBestResultTimeFTS2Phase1", 1000000);
    }

    public void setBestMRTResultFTS2Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS2Phase1", bestResult).apply();
    }

    /**
     * Unlike the other time getters, this one returns int, and the cast truncates toward zero. A
     * stored 512.8f comes back as 512, and the 1000000 default as 1000000. Values above
     * Integer.MAX_VALUE clamp to it, and NaN becomes 0.
     */
    public int getBestMRTResultFTS2Phase2(){

        // stored as a float by the setter
        return (int) sp.getFloat("prefBestResultTimeFTS2Phase2", 1000000);
    }

    public void setBestMRTResultFTS2Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS2Phase2", bestResult).apply();
    }

    public int getBestCorrectResultFTS3APhase1(){

        return sp.getInt("prefBestResultCorrectsFTS3APhase1", 0);
    }

    public void setBestCorrectResultFTS3APhase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS3APhase1", bestResult).apply();
    }

    public int getBestCorrectResultFTS3APhase2(){

        return sp.getInt("prefBestResultCorrectsFTS3APhase2", 0);
    }

    public void setBestCorrectResultFTS3APhase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS3APhase2", bestResult).apply();
    }

    public int getBestErrorsResultFTS3APhase1(){

        return sp.getInt("prefBestResultErrorsFTS3APhase1", 1000);
    }

    public void setBestErrorsResultFTS3APhase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTS3APhase1", bestResult).apply();
    }

    public int getBestErrorsResultFTS3APhase2(){

        return sp.getInt("prefBestResultErrorsFTS3APhase2", 1000);
    }

    public void setBestErrorsResultFTS3APhase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTS3APhase2", bestResult).apply();
    }

    public float getBestMRTResultFTS3APhase1(){

        return sp.getFloat("prefBestResultTimeFTS3APhase1", 1000000);
    }

    public void setBestMRTResultFTS3APhase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS3APhase1", bestResult).apply();
    }

    public float getBestMRTResultFTS3APhase2(){

        return sp.getFloat("prefBestResultTimeFTS3APhase2", 1000000);
    }

    public void setBestMRTResultFTS3APhase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS3APhase2", bestResult).apply();
    }

    public int getBestCorrectResultFTS4Phase1(){

        return sp.getInt("prefBestResultCorrectsFTS4Phase1", 0);
    }

    public void setBestCorrectResultFTS4Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS4Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTS4Phase2(){

        return sp.getInt("prefBestResultCorrectsFTS4Phase2", 0);
    }

    public void setBestCorrectResultFTS4Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS4Phase2", bestResult).apply();
    }

    public int getBestErrorsResultFTS4Phase1(){

        return sp.getInt("prefBestResultErrorsFTS4Phase1", 1000);
    }

    public void setBestErrorsResultFTS4Phase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTS4Phase1", bestResult).apply();
    }

    public int getBestErrorsResultFTS4Phase2(){

        return sp.getInt("prefBestResultErrorsFTS4Phase2", 1000);
    }

    public void setBestErrorsResultFTS4Phase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTS4Phase2", bestResult).apply();
    }

    public float getBestMRTResultFTS4Phase1(){

        return sp.getFloat("prefBestResultTimeFTS4Phase1", 1000000);
    }

    public void setBestMRTResultFTS4Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS4Phase1", bestResult).apply();
    }

    public float getBestMRTResultFTS4Phase2(){

        return sp.getFloat("prefBestResultTimeFTS4Phase2", 1000000);
    }

    public void setBestMRTResultFTS4Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS4Phase2", bestResult).apply();
    }

    public int getBestCorrectResultFTS5Phase1(){

        return sp.getInt("prefBestResultCorrectsFTS5Phase1", 0);
    }

    public void setBestCorrectResultFTS5Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS5Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTS5Phase2(){

        return sp.getInt("prefBestResultCorrectsFTS5Phase2", 0);
    }

    public void setBestCorrectResultFTS5Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS5Phase2", bestResult).apply();
    }

    public int getBestErrorsResultFTS5Phase1(){

        return sp.getInt("prefBestResultErrorsFTS5Phase1", 1000);
    }

    public void setBestErrorsResultFTS5Phase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTS5Phase1", bestResult).apply();
    }

    public int getBestErrorsResultFTS5Phase2(){

        return sp.getInt("prefBestResultErrorsFTS5Phase2", 1000);
    }

    public void setBestErrorsResultFTS5Phase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTS5Phase2", bestResult).apply();
    }

    public float getBestMRTResultFTS5Phase1(){

        return sp.getFloat("prefBestResultTimeFTS5Phase1", 1000000);
    }

    public void setBestMRTResultFTS5Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS5Phase1", bestResult).apply();
    }

    public float getBestMRTResultFTS5Phase2(){

        return sp.getFloat("prefBestResultTimeFTS5Phase2", 1000000);
    }

    public void setBestMRTResultFTS5Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS5Phase2", bestResult).apply();
    }

    public int getBestCorrectResultFTA1Phase1(){

        return sp.getInt("prefBestResultCorrectsFTA1Phase1", 0);
    }

    public void setBestCorrectResultFTA1Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA1Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTA1Phase2(){

        return sp.getInt("prefBestResultCorrectsFTA1Phase2", 0);
    }

    public void setBestCorrectResultFTA1Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA1Phase2", bestResult).apply();
    }

    public int getBestErrorsResultFTA1Phase1(){

        return sp.getInt("prefBestResultErrorsFTA1Phase1", 1000);
    }

    public void setBestErrorsResultFTA1Phase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA1Phase1", bestResult).apply();
    }

    public int getBestErrorsResultFTA1Phase2(){

        return sp.getInt("prefBestResultErrorsFTA1Phase2", 1000);
    }

    public void setBestErrorsResultFTA1Phase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA1Phase2", bestResult).apply();
    }

    public float getBestMRTResultFTA1Phase1(){

        return sp.getFloat("prefBestResultTimeFTA1Phase1", 1000000);
    }

    public void setBestMRTResultFTA1Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA1Phase1", bestResult).apply();
    }

    public float getBestMRTResultFTA1Phase2(){

        return sp.getFloat("prefBestResultTimeFTA1Phase2", 1000000);
    }

    public void setBestMRTResultFTA1Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA1Phase2", bestResult).apply();
    }

    public int getBestCorrectResultFTA2Phase1(){

        return sp.getInt("prefBestResultCorrectsFTA2Phase1", 0);
    }

    public void setBestCorrectResultFTA2Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA2Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTA2Phase2(){

        return sp.getInt("prefBestResultCorrectsFTA2Phase2", 0);
    }

    public void setBestCorrectResultFTA2Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA2Phase2", bestResult).apply();
    }

    public int getBestErrorsResultFTA2Phase1(){

        return sp.getInt("prefBestResultErrorsFTA2Phase1", 1000);
    }

    public void setBestErrorsResultFTA2Phase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA2Phase1", bestResult).apply();
    }

    public int getBestErrorsResultFTA2Phase2(){

        return sp.getInt("prefBestResultErrorsFTA2Phase2", 1000);
    }

    public void setBestErrorsResultFTA2Phase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA2Phase2", bestResult).apply();
    }

    public float getBestMRTResultFTA2Phase1(){

        return sp.getFloat("prefBestResultTimeFTA2Phase1", 1000000);
    }

    public void setBestMRTResultFTA2Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA2Phase1", bestResult).apply();
    }

    public float getBestMRTResultFTA2Phase2(){

        return sp.getFloat("prefBestResultTimeFTA2Phase2", 1000000);
    }

    public void setBestMRTResultFTA2Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA2Phase2", bestResult).apply();
    }

    public int getBestCorrectResultFTA3APhase1(){

        return sp.getInt("prefBestResultCorrectsFTA3APhase1", 0);
    }

    public void setBestCorrectResultFTA3APhase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA3APhase1", bestResult).apply();
    }

    public int getBestCorrectResultFTA3APhase2(){

        return sp.getInt("prefBestResultCorrectsFTA3APhase2", 0);
    }

    public void setBestCorrectResultFTA3APhase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA3APhase2", bestResult).apply();
    }

    public int getBestErrorsResultFTA3APhase1(){

        return sp.getInt("prefBestResultErrorsFTA3APhase1", 1000);
    }

    public void setBestErrorsResultFTA3APhase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA3APhase1", bestResult).apply();
    }

    public int getBestErrorsResultFTA3APhase2(){

        return sp.getInt("prefBestResultErrorsFTA3APhase2", 1000);
    }

    public void setBestErrorsResultFTA3APhase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA3APhase2", bestResult).apply();
    }

    public float getBestMRTResultFTA3APhase1(){

        return sp.getFloat("prefBestResultTimeFTA3APhase1", 1000000);
    }

    public void setBestMRTResultFTA3APhase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA3APhase1", bestResult).apply();
    }

    public float getBestMRTResultFTA3APhase2(){

        return sp.getFloat("prefBestResultTimeFTA3APhase2", 1000000);
    }

    public void setBestMRTResultFTA3APhase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA3APhase2", bestResult).apply();
    }

    public int getBestCorrectResultFTA4Phase1(){

        return sp.getInt("prefBestResultCorrectsFTA4Phase1", 0);
    }

    public void setBestCorrectResultFTA4Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA4Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTA4Phase2(){

        return sp.getInt("prefBestResultCorrectsFTA4Phase2", 0);
    }

    public void setBestCorrectResultFTA4Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA4Phase2", bestResult).apply();
    }

    public int getBestErrorsResultFTA4Phase1(){

        return sp.getInt("prefBestResultErrorsFTA4Phase1", 1000);
    }

    public void setBestErrorsResultFTA4Phase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA4Phase1", bestResult).apply();
    }

    public int getBestErrorsResultFTA4Phase2(){

        return sp.getInt("prefBestResultErrorsFTA4Phase2", 1000);
    }

    public void setBestErrorsResultFTA4Phase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA4Phase2", bestResult).apply();
    }

    public float getBestMRTResultFTA4Phase1(){

        return sp.getFloat("prefBestResultTimeFTA4Phase1", 1000000);
    }

    public void setBestMRTResultFTA4Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA4Phase1", bestResult).apply();
    }

    public float getBestMRTResultFTA4Phase2(){

        return sp.getFloat("prefBestResultTimeFTA4Phase2", 1000000);
    }

    public void setBestMRTResultFTA4Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA4Phase2", bestResult).apply();
    }

    public int getBestCorrectResultFTA5Phase1(){

        return sp.getInt("prefBestResultCorrectsFTA5Phase1", 0);
    }

    public void setBestCorrectResultFTA5Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA5Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTA5Phase2(){

        return sp.getInt("prefBestResultCorrectsFTA5Phase2", 0);
    }

    public void setBestCorrectResultFTA5Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTA5Phase2", bestResult).apply();
    }

    public int getBestErrorsResultFTA5Phase1(){

        return sp.getInt("prefBestResultErrorsFTA5Phase1", 1000);
    }

    public void setBestErrorsResultFTA5Phase1(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA5Phase1", bestResult).apply();
    }

    public int getBestErrorsResultFTA5Phase2(){

        return sp.getInt("prefBestResultErrorsFTA5Phase2", 1000);
    }

    public void setBestErrorsResultFTA5Phase2(int bestResult){

        sp.edit().putInt("prefBestResultErrorsFTA5Phase2", bestResult).apply();
    }

    public float getBestMRTResultFTA5Phase1(){

        return sp.getFloat("prefBestResultTimeFTA5Phase1", 1000000);
    }

    public void setBestMRTResultFTA5Phase1(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA5Phase1", bestResult).apply();
    }

    public float getBestMRTResultFTA5Phase2(){

        return sp.getFloat("prefBestResultTimeFTA5Phase2", 1000000);
    }

    public void setBestMRTResultFTA5Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTA5Phase2", bestResult).apply();
    }

    /**
     * The ToL keys carry no phase suffix, so only one value per measure is kept for it.
     */
    public int getLastCorrectResultToL(){

        return sp.getInt("prefLastResultCorrectsToL", 0);
    }

    public void setLastCorrectResultToL(int lastResult){

        sp.edit().putInt("prefLastResultCorrectsToL", lastResult).apply();
    }

    public int getLastErrorsResultToL(){

        return sp.getInt("prefLastResultErrorsToL", 1000);
    }

    public void setLastErrorsResultToL(int lastResult){

        sp.edit().putInt("prefLastResultErrorsToL", lastResult).apply();
    }

    public float getLastMRTResultToL(){

        return sp.getFloat("prefLastResultTimeToL", 1000000);
    }

    public void setLastMRTResultToL(float lastResult){

        sp.edit().putFloat("prefLastResultTimeToL", lastResult).apply();
    }

    /**
     * C2 keeps last results per phase with the same defaults as the other blocks: 0 correct, 1000
     * errors, 1000000 time.
     */
    public int getLastCorrectResultC2Phase1(){

        return sp.getInt("prefLastResultCorrectsC2Phase1", 0);
    }

    public void setLastCorrectResultC2Phase1(int lastResult){

        sp.edit().putInt("prefLastResultCorrectsC2Phase1", lastResult).apply();
    }

    public int getLastCorrectResultC2Phase2(){

        return sp.getInt("prefLastResultCorrectsC2Phase2", 0);
    }

    public void setLastCorrectResultC2Phase2(int lastResult){

        sp.edit().putInt("prefLastResultCorrectsC2Phase2", lastResult).apply();
    }

    public int getLastErrorsResultC2Phase1(){

        return sp.getInt("prefLastResultErrorsC2Phase1", 1000);
    }

    public void setLastErrorsResultC2Phase1(int lastResult){

        sp.edit().putInt("prefLastResultErrorsC2Phase1", lastResult).apply();
    }

    public int getLastErrorsResultC2Phase2(){

        return sp.getInt("prefLastResultErrorsC2Phase2", 1000);
    }

    public void setLastErrorsResultC2Phase2(int lastResult){

        sp.edit().putInt("prefLastResultErrorsC2Phase2", lastResult).apply();
    }

    public float getLastMRTResultC2Phase1(){

        return sp.getFloat("prefLastResultTimeC2Phase1", 1000000);
    }

    public void setLastMRTResultC2Phase1(float lastResult){

        sp.edit().putFloat("prefLastResultTimeC2Phase1", lastResult).apply();
    }

    public float getLastMRTResultC2Phase2(){

        return sp.getFloat("prefLastResultTimeC2Phase2", 1000000);
    }

}
