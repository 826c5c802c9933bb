package hoop.hooppremium.utils;

import android.content.SharedPreferences;

// Getters and setters for the best and last recorded results (correct answers, errors and
// mean response time) of each game mode and phase, all kept in the shared preferences object.
public class Preferences {

    // Shared Prefs
    private SharedPreferences sp;

    // Saving the best game G1 and G2 results

    public int getBestCorrectResultG1() {
        // The key is written out separately in the getter and the setter, so both must match
        // exactly. If one side is renamed, values saved under the old key are no longer read, and
        // the getter falls back to its default. For correct answers the default is 0, so a mode
        // with nothing saved reads as zero correct answers.
        return sp.getInt("prefBestResultCorrectsG1", 0);
    }

    public void setBestCorrectResultG1(int correct) {
        // apply() updates the in-memory copy at once, so the matching getter returns the new value
        // right away. The disk write happens in the background, and no failure is reported to the
        // caller.
        sp.edit().putInt("prefBestResultCorrectsG1", correct).apply();
    }

    public int getBestErrorsResultG1() {
        // With nothing saved this returns 1000 errors. Any stored count below 1000 is therefore
        // lower than what an empty slot reads as.
        return sp.getInt("prefBestResultErrorsG1", 1000);
    }

    public void setBestErrorsResultG1(int errors) {
        // Only ints may be stored under an errors key. getInt throws ClassCastException when the
        // stored value under the key has another type.
        sp.edit().putInt("prefBestResultErrorsG1", errors).apply();
    }

    public float getBestMRTResultG1() {
        // With nothing saved this returns 1000000.0f, which a float holds exactly. Any stored mean
        // response time below that is lower than an empty slot's value.
        return sp.getFloat("prefBestResultTimeG1", 1000000.0f);
    }

    public void setBestMRTResultG1(float mrt) {
        // Correct answers, errors and time are saved by three separate setters. Each calls its own
        // edit() and apply(), so a full result is three independent writes, not one.
        sp.edit().putFloat("prefBestResultTimeG1", mrt).apply();
    }

    public int getBestCorrectResultG2() {
        // G2 uses its own keys with the same defaults as G1, so the two modes never share a stored
        // value.
        return sp.getInt("prefBestResultCorrectsG2", 0);
    }

    public void setBestCorrectResultG2(int correct) {
        sp.edit().putInt("prefBestResultCorrectsG2", correct).apply();
    }

    public int getBestErrorsResultG2() {
        return sp.getInt("prefBestResultErrorsG2", 1000);
    }

    public void setBestErrorsResultG2(int errors) {
        sp.edit().putInt("prefBestResultErrorsG2", errors).apply();
    }

    public float getBestMRTResultG2() {
        return sp.getFloat("prefBestResultTimeG2", 1000000.0f);
    }

    public void setBestMRTResultG2(float mrt) {
        sp.edit().putFloat("prefBestResultTimeG2", mrt).apply();
    }

    // Saving the best game S1 results

    public int getBestCorrectResultS1() {
        return sp.getInt("prefBestResultCorrectsS1", 0);
    }

    public void setBestCorrectResultS1(int correct) {
        sp.edit().putInt("prefBestResultCorrectsS1", correct).apply();
    }

    public int getBestErrorsResultS1() {
        return sp.getInt("prefBestResultErrorsS1", 1000);
    }

    public void setBestErrorsResultS1(int errors) {
        sp.edit().putInt("prefBestResultErrorsS1", errors).apply();
    }

    public float getBestMRTResultS1() {
        return sp.getFloat("prefBestResultTimeS1", 1000000.0f);
    }

    public void setBestMRTResultS1(float mrt) {
        sp.edit().putFloat("prefBestResultTimeS1", mrt).apply();
    }

    // Saving the best game S2 results

    public int getBestCorrectResultS2Phase1() {
        // S2 keeps phase 1 and phase 2 under separate keys. Nothing in this class adds them
        // together or compares them.
        return sp.getInt("prefBestResultCorrectsS2Phase1", 0);
    }

    public void setBestCorrectResultS2Phase1(int correct) {
        sp.edit().putInt("prefBestResultCorrectsS2Phase1", correct).apply();
    }

    public int getBestCorrectResultS2Phase2() {
        return sp.getInt("prefBestResultCorrectsS2Phase2", 0);
    }

    public void setBestCorrectResultS2Phase2(int correct) {
        sp.edit().putInt("prefBestResultCorrectsS2Phase2", correct).apply();
    }

    public int getBestErrorsResultS2Phase1() {
        return sp.getInt("prefBestResultErrorsS2Phase1", 1000);
    }

    public void setBestErrorsResultS2Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsS2Phase1", errors).apply();
    }

    public int getBestErrorsResultS2Phase2() {
        return sp.getInt("prefBestResultErrorsS2Phase2", 1000);
    }

    public void setBestErrorsResultS2Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsS2Phase2", errors).apply();
    }

    public float getBestMRTResultS2Phase1() {
        return sp.getFloat("prefBestResultTimeS2Phase1", 1000000.0f);
    }

    public void setBestMRTResultS2Phase1(float mrt) {
        sp.edit().putFloat("prefBestResultTimeS2Phase1", mrt).apply();
    }

    public float getBestMRTResultS2Phase2() {
        return sp.getFloat("prefBestResultTimeS2Phase2", 1000000.0f);
    }

    public void setBestMRTResultS2Phase2(float mrt) {
        sp.edit().putFloat("prefBestResultTimeS2Phase2", mrt).apply();
    }

    // Saving the best game S3 results

    public int getBestCorrectResultS3Phase1() {
        // S3 follows the same per-phase layout and defaults as S2. Each of the six values is read
        // and written on its own.
        return sp.getInt("prefBestResultCorrectsS3Phase1", 0);
    }

    public void setBestCorrectResultS3Phase1(int correct) {
        sp.edit().putInt("prefBestResultCorrectsS3Phase1", correct).apply();
    }

    public int getBestCorrectResultS3Phase2() {
        return sp.getInt("prefBestResultCorrectsS3Phase2", 0);
    }

    public void setBestCorrectResultS3Phase2(int correct) {
        sp.edit().putInt("prefBestResultCorrectsS3Phase2", correct).apply();
    }

    public int getBestErrorsResultS3Phase1() {
        return sp.getInt("prefBestResultErrorsS3Phase1", 1000);
    }

    public void setBestErrorsResultS3Phase1(int errors) {
        sp.edit().putInt("prefBestResultErrorsS3Phase1", errors).apply();
    }

    public int getBestErrorsResultS3Phase2() {
        return sp.getInt("prefBestResultErrorsS3Phase2", 1000);
    }

    public void setBestErrorsResultS3Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsS3Phase2", errors).apply();
    }

    public float getBestMRTResultS3Phase1() {
        return sp.getFloat("prefBestResultTimeS3Phase1", 1000000.0f);
    }

    public void setBestMRTResultS3Phase1(float mrt) {
        sp.edit().putFloat("prefBestResultTimeS3Phase1", mrt).apply();
    }

    public float getBestMRTResultS3Phase2() {
        return sp.getFloat("prefBestResultTimeS3Phase2", 1000000.0f);
    }

    public void setBestMRTResultS3Phase2(float mrt) {
        sp.edit().putFloat("prefBestResultTimeS3Phase2", mrt).apply();
    }

    // Get/Set methods of FTS1

    public int getLastCorrectResultFTS1Phase1() {
        // Keys starting with "prefLast" are separate from those starting with "prefBest". Writing
        // a last result leaves the best result for any mode untouched.
        return sp.getInt("prefLastResultCorrectsFTS1Phase1", 0);
    }

    public void setLastCorrectResultFTS1Phase1(int correct) {
        // FTS1 stores only correct answers and mean response time per phase. There is no errors
        // key for it.
        sp.edit().putInt("prefLastResultCorrectsFTS1Phase1", correct).apply();
    }

    public int getLastCorrectResultFTS1Phase2() {
        return sp.getInt("prefLastResultCorrectsFTS1Phase2", 0);
    }

    public void setLastCorrectResultFTS1Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS1Phase2", correct).apply();
    }

    public float getLastMRTResultFTS1Phase1() {
        // The default here is 1000000.0f, the same sentinel used for the best-time getters.
        return sp.getFloat("prefLastResultTimeFTS1Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTS1Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS1Phase1", mrt).apply();
    }

    public float getLastMRTResultFTS1Phase2() {
        return sp.getFloat("prefLastResultTimeFTS1Phase2", 1000000.0f);
    }

    public void setLastMRTResultFTS1Phase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS1Phase2", mrt).apply();
    }

    // Get/Set methods of FTS2

    public int getLastCorrectResultFTS2Phase1() {
        // FTS2 has the same layout as FTS1: correct answers and time per phase, no errors.
        return sp.getInt("prefLastResultCorrectsFTS2Phase1", 0);
    }

    public void setLastCorrectResultFTS2Phase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS2Phase1", correct).apply();
    }

    public int getLastCorrectResultFTS2Phase2() {
        return sp.getInt("prefLastResultCorrectsFTS2Phase2", 0);
    }

    public void setLastCorrectResultFTS2Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS2Phase2", correct).apply();
    }

    public float getLastMRTResultFTS2Phase1() {
        return sp.getFloat("prefLastResultTimeFTS2Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTS2Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS2Phase1", mrt).apply();
    }

    // The value is stored as a float by the setter
    public int getLastMRTResultFTS2Phase2() {
        // The cast truncates toward zero rather than rounding. For example, 512.9f comes back as
        // 512, and the default comes back as 1000000. Any fractional part the setter stored is
        // dropped on read.
        return (int) sp.getFloat("prefLastResultTimeFTS2Phase2", 1000000.0f);
    }

    public void setLastMRTResultFTS2Phase2(float mrt) {
        // This key must keep holding a float. Reading it with getInt would throw
        // ClassCastException, which is why the getter reads a float and casts it.
        sp.edit().putFloat("prefLastResultTimeFTS2Phase2", mrt).apply();
    }

    // Get/Set methods of FTS3A

    public int getLastCorrectResultFTS3APhase1() {
        return sp.getInt("prefLastResultCorrectsFTS3APhase1", 0);
    }

    public void setLastCorrectResultFTS3APhase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS3APhase1", correct).apply();
    }

    public int getLastCorrectResultFTS3APhase2() {
        return sp.getInt("prefLastResultCorrectsFTS3APhase2", 0);
    }

    public void setLastCorrectResultFTS3APhase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS3APhase2", correct).apply();
    }

    /**
     * From FTS3A on, each phase also stores an error count. When nothing is saved it defaults to
     * 1000.
     */
    public int getLastErrorsResultFTS3APhase1() {
        return sp.getInt("prefLastResultErrorsFTS3APhase1", 1000);
    }

    public void setLastErrorsResultFTS3APhase1(int errors) {
        // The setter stores any int as given, including negatives or values above the 1000
        // default. There is no range check on the count.
        sp.edit().putInt("prefLastResultErrorsFTS3APhase1", errors).apply();
    }

    public int getLastErrorsResultFTS3APhase2() {
        return sp.getInt("prefLastResultErrorsFTS3APhase2", 1000);
    }

    public void setLastErrorsResultFTS3APhase2(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTS3APhase2", errors).apply();
    }

    public float getLastMRTResultFTS3APhase1() {
        return sp.getFloat("prefLastResultTimeFTS3APhase1", 1000000.0f);
    }

    public void setLastMRTResultFTS3APhase1(float mrt) {
        // Time values are stored as given, with no range check. A negative or NaN mean response
        // time would be saved and returned unchanged.
        sp.edit().putFloat("prefLastResultTimeFTS3APhase1", mrt).apply();
    }

    public float getLastMRTResultFTS3APhase2() {
        return sp.getFloat("prefLastResultTimeFTS3APhase2", 1000000.0f);
    }

    public void setLastMRTResultFTS3APhase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS3APhase2", mrt).apply();
    }

    // Get/Set methods of FTS4

    public int getLastCorrectResultFTS4Phase1() {
        // FTS4 uses the same six keys per mode as FTS3A, with the same defaults.
        return sp.getInt("prefLastResultCorrectsFTS4Phase1", 0);
    }

    public void setLastCorrectResultFTS4Phase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS4Phase1", correct).apply();
    }

    public int getLastCorrectResultFTS4Phase2() {
        return sp.getInt("prefLastResultCorrectsFTS4Phase2", 0);
    }

    public void setLastCorrectResultFTS4Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS4Phase2", correct).apply();
    }

    public int getLastErrorsResultFTS4Phase1() {
        return sp.getInt("prefLastResultErrorsFTS4Phase1", 1000);
    }

    public void setLastErrorsResultFTS4Phase1(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTS4Phase1", errors).apply();
    }

    public int getLastErrorsResultFTS4Phase2() {
        return sp.getInt("prefLastResultErrorsFTS4Phase2", 1000);
    }

    public void setLastErrorsResultFTS4Phase2(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTS4Phase2", errors).apply();
    }

    public float getLastMRTResultFTS4Phase1() {
        return sp.getFloat("prefLastResultTimeFTS4Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTS4Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS4Phase1", mrt).apply();
    }

    public float getLastMRTResultFTS4Phase2() {
        return sp.getFloat("prefLastResultTimeFTS4Phase2", 1000000.0f);
    }

    public void setLastMRTResultFTS4Phase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS4Phase2", mrt).apply();
    }

    // Get/Set methods of FTS5

    public int getLastCorrectResultFTS5Phase1() {
        // FTS5 has the same layout as FTS3A and FTS4.
        return sp.getInt("prefLastResultCorrectsFTS5Phase1", 0);
    }

    public void setLastCorrectResultFTS5Phase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS5Phase1", correct).apply();
    }

    public int getLastCorrectResultFTS5Phase2() {
        return sp.getInt("prefLastResultCorrectsFTS5Phase2", 0);
    }

    public void setLastCorrectResultFTS5Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS5Phase2", correct).apply();
    }

    public int getLastErrorsResultFTS5Phase1() {
        return sp.getInt("prefLastResultErrorsFTS5Phase1", 1000);
    }

    public void setLastErrorsResultFTS5Phase1(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTS5Phase1", errors).apply();
    }

    public int getLastErrorsResultFTS5Phase2() {
        return sp.getInt("prefLastResultErrorsFTS5Phase2", 1000);
    }

    public void setLastErrorsResultFTS5Phase2(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTS5Phase2", errors).apply();
    }

    public float getLastMRTResultFTS5Phase1() {
        return sp.getFloat("prefLastResultTimeFTS5Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTS5Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS5Phase1", mrt).apply();
    }

    public float getLastMRTResultFTS5Phase2() {
        return sp.getFloat("prefLastResultTimeFTS5Phase2", 1000000.0f);
    }

    public void setLastMRTResultFTS5Phase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS5Phase2", mrt).apply();
    }

    // Get/Set methods of FTA1

    public int getLastCorrectResultFTA1Phase1() {
        // FTA1 stores the same six values per mode as the FTS modes with error counts. Its keys
        // differ only in the mode name.
        return sp.getInt("prefLastResultCorrectsFTA1Phase1", 0);
    }

    public void setLastCorrectResultFTA1Phase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA1Phase1", correct).apply();
    }

    public int getLastCorrectResultFTA1Phase2() {
        return sp.getInt("prefLastResultCorrectsFTA1Phase2", 0);
    }

    public void setLastCorrectResultFTA1Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA1Phase2", correct).apply();
    }

    public int getLastErrorsResultFTA1Phase1() {
        return sp.getInt("prefLastResultErrorsFTA1Phase1", 1000);
    }

    public void setLastErrorsResultFTA1Phase1(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA1Phase1", errors).apply();
    }

    public int getLastErrorsResultFTA1Phase2() {
        return sp.getInt("prefLastResultErrorsFTA1Phase2", 1000);
    }

    public void setLastErrorsResultFTA1Phase2(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA1Phase2", errors).apply();
    }

    public float getLastMRTResultFTA1Phase1() {
        return sp.getFloat("prefLastResultTimeFTA1Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTA1Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA1Phase1", mrt).apply();
    }

    public float getLastMRTResultFTA1Phase2() {
        return sp.getFloat("prefLastResultTimeFTA1Phase2", 1000000.0f);
    }

    public void setLastMRTResultFTA1Phase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA1Phase2", mrt).apply();
    }

    // Get/Set methods of FTA2

    public int getLastCorrectResultFTA2Phase1() {
        // FTA2 has the same layout and defaults as FTA1.
        return sp.getInt("prefLastResultCorrectsFTA2Phase1", 0);
    }

    public void setLastCorrectResultFTA2Phase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA2Phase1", correct).apply();
    }

    public int getLastCorrectResultFTA2Phase2() {
        return sp.getInt("prefLastResultCorrectsFTA2Phase2", 0);
    }

    public void setLastCorrectResultFTA2Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA2Phase2", correct).apply();
    }

    public int getLastErrorsResultFTA2Phase1() {
        return sp.getInt("prefLastResultErrorsFTA2Phase1", 1000);
    }

    public void setLastErrorsResultFTA2Phase1(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA2Phase1", errors).apply();
    }

    public int getLastErrorsResultFTA2Phase2() {
        return sp.getInt("prefLastResultErrorsFTA2Phase2", 1000);
    }

    public void setLastErrorsResultFTA2Phase2(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA2Phase2", errors).apply();
    }

    public float getLastMRTResultFTA2Phase1() {
        return sp.getFloat("prefLastResultTimeFTA2Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTA2Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA2Phase1", mrt).apply();
    }

    public float getLastMRTResultFTA2Phase2() {
        return sp.getFloat("prefLastResultTimeFTA2Phase2", 1000000.0f);
    }

    public void setLastMRTResultFTA2Phase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA2Phase2", mrt).apply();
    }

    // Get/Set methods of FTA3A

    public int getLastCorrectResultFTA3APhase1() {
        // FTA3A has the same layout and defaults as FTA1. The "A" is part of the key, so it must
        // match in both the getter and the setter.
        return sp.getInt("prefLastResultCorrectsFTA3APhase1", 0);
    }

    public void setLastCorrectResultFTA3APhase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA3APhase1", correct).apply();
    }

    public int getLastCorrectResultFTA3APhase2() {
        return sp.getInt("prefLastResultCorrectsFTA3APhase2", 0);
    }

    public void setLastCorrectResultFTA3APhase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA3APhase2", correct).apply();
    }

    public int getLastErrorsResultFTA3APhase1() {
        return sp.getInt("prefLastResultErrorsFTA3APhase1", 1000);
    }

    public void setLastErrorsResultFTA3APhase1(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA3APhase1", errors).apply();
    }

    public int getLastErrorsResultFTA3APhase2() {
        return sp.getInt("prefLastResultErrorsFTA3APhase2", 1000);
    }

    public void setLastErrorsResultFTA3APhase2(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA3APhase2", errors).apply();
    }

    public float getLastMRTResultFTA3APhase1() {
        return sp.getFloat("prefLastResultTimeFTA3APhase1", 1000000.0f);
    }

    public void setLastMRTResultFTA3APhase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA3APhase1", mrt).apply();
    }

    public float getLastMRTResultFTA3APhase2() {
        return sp.getFloat("prefLastResultTimeFTA3APhase2", 1000000.0f);
    }

    public void setLastMRTResultFTA3APhase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA3APhase2", mrt).apply();
    }

    // Get/Set methods of FTA4

    public int getLastCorrectResultFTA4Phase1() {
        // FTA4 has the same layout and defaults as FTA1.
        return sp.getInt("prefLastResultCorrectsFTA4Phase1", 0);
    }

    public void setLastCorrectResultFTA4Phase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA4Phase1", correct).apply();
    }

    public int getLastCorrectResultFTA4Phase2() {
        return sp.getInt("prefLastResultCorrectsFTA4Phase2", 0);
    }

    public void setLastCorrectResultFTA4Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTA4Phase2", correct).apply();
    }

    public int getLastErrorsResultFTA4Phase1() {
        return sp.getInt("prefLastResultErrorsFTA4Phase1", 1000);
    }

    public void setLastErrorsResultFTA4Phase1(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA4Phase1", errors).apply();
    }

    public int getLastErrorsResultFTA4Phase2() {
        return sp.getInt("prefLastResultErrorsFTA4Phase2", 1000);
    }

    public void setLastErrorsResultFTA4Phase2(int errors) {
        sp.edit().putInt("prefLastResultErrorsFTA4Phase2", errors).apply();
    }

    public float getLastMRTResultFTA4Phase1() {
        return sp.getFloat("prefLastResultTimeFTA4Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTA4Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA4Phase1", mrt).apply();
    }

    public float getLastMRTResultFTA4Phase2() {
        return sp.getFloat("prefLastResultTimeFTA4Phase2", 1000000.0f);
    }

    public void setLastMRTResultFTA4Phase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTA4Phase2", mrt).apply();
    }

    // Get/Set methods of FTA5

    public int getLastCorrectResultFTA5Phase1() {
        // The default of 0 applies until setLastCorrectResultFTA5Phase1 writes this key. It is not
        // tied to any other mode's value.
        return sp.getInt("prefLastResultCorrectsFTA5Phase1", 0);
    }
}
