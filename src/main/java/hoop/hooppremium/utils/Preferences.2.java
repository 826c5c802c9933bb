package hoop.hooppremium.utils;

import android.content.SharedPreferences;

// Getters and setters that read and write viewed-flags for instruction screens and result values
// (correct answers, errors and mean reaction times) for each feature, stored in SharedPreferences.
public class Preferences {
    /**
     * Every accessor dereferences this one store, so it must be assigned before any getter or
     * setter runs. All keys below share its namespace. A key written with one type and read with
     * another makes SharedPreferences throw ClassCastException, so each key string must stay tied
     * to a single type.
     */
    private SharedPreferences sp;

    /******************************
     * SHARE PREF: TOL            *
     ******************************/

    // TOL: Check if the instruction has been shown to the user.
    public boolean getInstructionsToLViewed() {
        // Returns false until the setter has stored a value, so on a fresh install every
        // instruction screen reads as not yet viewed. The key here must match the setter's key
        // exactly. Renaming either side makes the getter fall back to false and leaves the value
        // stored by earlier runs unreachable.
        return sp.getBoolean("prefInstructionToL", false);
    }
    public void setInstructionsToLViewed(boolean viewed) {
        // apply() updates the in-memory copy at once, so a getter called right after this in the
        // same process sees the new flag. The disk write happens later and reports no success or
        // failure to the caller.
        sp.edit().putBoolean("prefInstructionToL", viewed).apply();
    }

    /*********************************
     * SHARE PREF: C2                *
     *********************************/

    // C2: Check if the instruction of phase 1 has been shown to the user.
    public boolean getInstructionsC2ViewedPhase1() {
        // Phase 1 and phase 2 use separate keys, so marking one phase viewed leaves the other at
        // its default of false.
        return sp.getBoolean("prefInstructionC2Phase1", false);
    }
    public void setInstructionsC2ViewedPhase1(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC2Phase1", viewed).apply();
    }
    // C2: Check if the instruction of phase 2 has been shown to the user.
    public boolean getInstructionsC2ViewedPhase2() {
        return sp.getBoolean("prefInstructionC2Phase2", false);
    }
    public void setInstructionsC2ViewedPhase2(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC2Phase2", viewed).apply();
    }

    /*********************************
     * SHARE PREF: C3                *
     *********************************/

    // C3: Check if the instruction has been shown to the user.
    public boolean getInstructionsC3Viewed() {
        return sp.getBoolean("prefInstructionC3", false);
    }
    public void setInstructionsC3Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC3", viewed).apply();
    }

    /*****************************
     * SHARE PREF: C4            *
     *****************************/

    // C4: Check if the instruction of phase 1 has been shown to the user.
    public boolean getInstructionsC4ViewedPhase1() {
        return sp.getBoolean("prefInstructionC4Phase1", false);
    }
    public void setInstructionsC4ViewedPhase1(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC4Phase1", viewed).apply();
    }
    // C4: Check if the instruction of phase 2 has been shown to the user.
    public boolean getInstructionsC4ViewedPhase2() {
        return sp.getBoolean("prefInstructionC4Phase2", false);
    }
    public void setInstructionsC4ViewedPhase2(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC4Phase2", viewed).apply();
    }

    /******************************************
     * SHARE PREF: C5                         *
     ******************************************/

    // C5: Check if the instruction has been shown to the user.
    public boolean getInstructionsC5Viewed() {
        return sp.getBoolean("prefInstructionC5", false);
    }
    public void setInstructionsC5Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC5", viewed).apply();
    }

    /******************************************
     * SHARE PREF: C6                         *
     ******************************************/

    // C6: Check if the instruction has been shown to the user.
    public boolean getInstructionsC6Viewed() {
        return sp.getBoolean("prefInstructionC6", false);
    }
    public void setInstructionsC6Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC6", viewed).apply();
    }

    /***********************************
     * SHARE PREF: C7                  *
     ***********************************/

    // C7: Check if the instruction of phase 1 has been shown to the user.
    public boolean getInstructionsC7ViewedPhase1() {
        return sp.getBoolean("prefInstructionC7Phase1", false);
    }
    public void setInstructionsC7ViewedPhase1(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC7Phase1", viewed).apply();
    }
    // C7: Check if the instruction of phase 2 has been shown to the user.
    public boolean getInstructionsC7ViewedPhase2() {
        return sp.getBoolean("prefInstructionC7Phase2", false);
    }
    public void setInstructionsC7ViewedPhase2(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC7Phase2", viewed).apply();
    }

    /*********************************
     * SHARE PREF: SG1               *
     *********************************/

    // SG1: Check if the instruction has been shown to the user.
    public boolean getInstructionsSG1Viewed() {
        return sp.getBoolean("prefInstructionSG1", false);
    }
    public void setInstructionsSG1Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionSG1", viewed).apply();
    }

    /*******************************
     * SHARE PREF: SG2             *
     *******************************/

    // SG2: Check if the instruction has been shown to the user.
    public boolean getInstructionsSG2Viewed() {
        return sp.getBoolean("prefInstructionSG2", false);
    }
    public void setInstructionsSG2Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionSG2", viewed).apply();
    }

    /*******************************
     * SHARE PREF: SG3             *
     *******************************/

    // SG3: Check if the instruction has been shown to the user.
    public boolean getInstructionsSG3Viewed() {
        return sp.getBoolean("prefInstructionSG3", false);
    }
    public void setInstructionsSG3Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionSG3", viewed).apply();
    }

    /*******************************
     * SHARE PREF: SG4             *
     *******************************/

    // SG4: Check if the instruction has been shown to the user.
    public boolean getInstructionsSG4Viewed() {
        return sp.getBoolean("prefInstructionSG4", false);
    }
    public void setInstructionsSG4Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionSG4", viewed).apply();
    }

    /******************************
     * SHARE PREF: SG5            *
     ******************************/

    // SG5: Check if the instruction has been shown to the user.
    public boolean getInstructionsSG5Viewed() {
        return sp.getBoolean("prefInstructionSG5", false);
    }
    public void setInstructionsSG5Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionSG5", viewed).apply();
    }

    /******************************
     * SHARE PREF: F1             *
     ******************************/

    // F1: Check the last result of hits.
    public int getLastCorrectResultF1() {
        // Reads 0 until a result has been stored. A stored 0 and an absent key look the same to
        // the caller.
        return sp.getInt("prefLastResultCorrectsF1", 0);
    }
    public void setLastCorrectResultF1(int hit) {
        // Hits, errors and MRT each go through their own edit() and apply(). Saving one result
        // with three setters is therefore three separate writes, and a reader in between can see
        // new hits next to old errors or an old time.
        sp.edit().putInt("prefLastResultCorrectsF1", hit).apply();
    }

    // F1: Check the last result of misses.
    public int getLastErrorsResultF1() {
        // An absent key reads as 1000, not 0, so a caller gets 1000 before the first result is
        // saved. A stored 1000 cannot be told apart from no stored result.
        return sp.getInt("prefLastResultErrorsF1", 1000);
    }
    public void setLastErrorsResultF1(int miss) {
        // Any int is accepted, including negative values. Nothing here keeps the count within a
        // range.
        sp.edit().putInt("prefLastResultErrorsF1", miss).apply();
    }

    // F1: Check the MRT of the last result.
    public float getLastMRTResultF1() {
        // The cast is needed because getFloat takes a float and 1000000.0 is a double literal.
        // 1000000 is below 2^24 (16777216), so it converts to float exactly and compares equal to
        // a stored 1000000.0f.
        return sp.getFloat("prefLastResultTimeF1", (float) 1000000.0);
    }
    public void setLastMRTResultF1(float time) {
        // The time is stored as given, with no check on sign or range. A caller reading it back
        // gets the same float that was passed in.
        sp.edit().putFloat("prefLastResultTimeF1", time).apply();
    }

    /************************************
     * SHARE PREF: F2                   *
     ************************************/

    // F2: Check the last result of hits of phase 1.
    public int getLastCorrectResultF2Phase1() {
        // Phase 1 and phase 2 results live under separate keys with separate defaults, so saving
        // phase 1 neither resets nor overwrites phase 2.
        return sp.getInt("prefLastResultCorrectsF2Phase1", 0);
    }
    public void setLastCorrectResultF2Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsF2Phase1", hit).apply();
    }
    // F2: Check the last result of hits of phase 2.
    public int getLastCorrectResultF2Phase2() {
        return sp.getInt("prefLastResultCorrectsF2Phase2", 0);
    }
    public void setLastCorrectResultF2Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsF2Phase2", hit).apply();
    }

    // F2: Check the last result of misses of phase 1.
    public int getLastErrorsResultF2Phase1() {
        return sp.getInt("prefLastResultErrorsF2Phase1", 1000);
    }
    public void setLastErrorsResultF2Phase1(int miss) {
        sp.edit().putInt("prefLastResultErrorsF2Phase1", miss).apply();
    }
    // F2: Check the last result of misses of phase 2.
    public int getLastErrorsResultF2Phase2() {
        return sp.getInt("prefLastResultErrorsF2Phase2", 1000);
    }
    public void setLastErrorsResultF2Phase2(int miss) {
        sp.edit().putInt("prefLastResultErrorsF2Phase2", miss).apply();
    }

    // F2: Check the MRT of the last result of phase 1.
    public float getLastMRTResultF2Phase1() {
        return sp.getFloat("prefLastResultTimeF2Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultF2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeF2Phase1", time).apply();
    }
    // F2: Check the MRT of the last result of phase 2.
    public float getLastMRTResultF2Phase2() {
        return sp.getFloat("prefLastResultTimeF2Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultF2Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeF2Phase2", time).apply();
    }

    /******************************
     * SHARE PREF: F3             *
     ******************************/

    // F3: Check the last result of hits.
    public int getLastCorrectResultF3() {
        return sp.getInt("prefLastResultCorrectsF3", 0);
    }
    public void setLastCorrectResultF3(int hit) {
        sp.edit().putInt("prefLastResultCorrectsF3", hit).apply();
    }

    // F3: Check the last result of misses.
    public int getLastErrorsResultF3() {
        return sp.getInt("prefLastResultErrorsF3", 1000);
    }
    public void setLastErrorsResultF3(int miss) {
        sp.edit().putInt("prefLastResultErrorsF3", miss).apply();
    }

    // F3: Check the MRT of the last result.
    public float getLastMRTResultF3() {
        return sp.getFloat("prefLastResultTimeF3", (float) 1000000.0);
    }
    public void setLastMRTResultF3(float time) {
        sp.edit().putFloat("prefLastResultTimeF3", time).apply();
    }

    /************************************
     * SHARE PREF: F4                   *
     ************************************/

    // F4: Check the last result of hits of phase 1.
    public int getLastCorrectResultF4Phase1() {
        return sp.getInt("prefLastResultCorrectsF4Phase1", 0);
    }
    public void setLastCorrectResultF4Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsF4Phase1", hit).apply();
    }
    // F4: Check the last result of hits of phase 2.
    public int getLastCorrectResultF4Phase2() {
        return sp.getInt("prefLastResultCorrectsF4Phase2", 0);
    }
    public void setLastCorrectResultF4Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsF4Phase2", hit).apply();
    }

    // F4: Check the last result of misses of phase 1.
    public int getLastErrorsResultF4Phase1() {
        return sp.getInt("prefLastResultErrorsF4Phase1", 1000);
    }
    public void setLastErrorsResultF4Phase1(int miss) {
        sp.edit().putInt("prefLastResultErrorsF4Phase1", miss).apply();
    }
    // F4: Check the last result of misses of phase 2.
    public int getLastErrorsResultF4Phase2() {
        return sp.getInt("prefLastResultErrorsF4Phase2", 1000);
    }
    public void setLastErrorsResultF4Phase2(int miss) {
        sp.edit().putInt("prefLastResultErrorsF4Phase2", miss).apply();
    }

    // F4: Check the MRT of the last result of phase 1.
    public float getLastMRTResultF4Phase1() {
        return sp.getFloat("prefLastResultTimeF4Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultF4Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeF4Phase1", time).apply();
    }
    // F4: Check the MRT of the last result of phase 2.
    public float getLastMRTResultF4Phase2() {
        return sp.getFloat("prefLastResultTimeF4Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultF4Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeF4Phase2", time).apply();
    }

    /************************************
     * SHARE PREF: F5                   *
     ************************************/

    // F5: Check the last result of left hits of phase 1.
    public int getLastCorrectResultF5LeftPhase1() {
        // Left and right results of one phase are kept under keys containing "Left" and "Right".
        // Each side therefore has its own count and its own MRT, and writing one side never
        // touches the other.
        return sp.getInt("prefLastResultCorrectsLeftF5Phase1", 0);
    }
    public void setLastCorrectResultLeftF5Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsLeftF5Phase1", hit).apply();
    }
    // F5: Check the last result of left hits of phase 2.
    public int getLastCorrectResultLeftF5Phase2() {
        return sp.getInt("prefLastResultCorrectsLeftF5Phase2", 0);
    }
    public void setLastCorrectResultLeftF5Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsLeftF5Phase2", hit).apply();
    }
    // F5: Check the last result of right hits of phase 1.
    public int getLastCorrectsResultRightF5Phase1() {
        return sp.getInt("prefLastResultCorrectsRightF5Phase1", 1000);
    }
    public void setLastCorrectsResultRightF5Phase1(int miss) {
        sp.edit().putInt("prefLastResultCorrectsRightF5Phase1", miss).apply();
    }
    // F5: Check the last result of right hits of phase 2.
    public int getLastCorrectsResultRightF5Phase2() {
        return sp.getInt("prefLastResultCorrectsRightF5Phase2", 1000);
    }
    public void setLastCorrectsResultRightF5Phase2(int miss) {
        sp.edit().putInt("prefLastResultCorrectsRightF5Phase2", miss).apply();
    }

    // F5: Check the MRT of the left hits of the last result of phase 1.
    public float getLastMRTResultLeftF5Phase1() {
        // Like every MRT getter, this reads 1000000.0 when the key is absent.
        return sp.getFloat("prefLastResultTimeLeftF5Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultLeftF5Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeLeftF5Phase1", time).apply();
    }
    // F5: Check the MRT of the left hits of the last result of phase 2.
    public float getLastMRTResultLeftF5Phase2() {
        return sp.getFloat("prefLastResultTimeLeftF5Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultLeftF5Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeLeftF5Phase2", time).apply();
    }
    // F5: Check the MRT of the right hits of the last result of phase 1.
    public float getLastMRTResultRightF5Phase1() {
        return sp.getFloat("prefLastResultTimeRightF5Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultRightF5Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeRightF5Phase1", time).apply();
    }
    // F5: Check the MRT of the right hits of the last result of phase 2.
    public float getLastMRTResultRightF5Phase2() {
        return sp.getFloat("prefLastResultTimeRightF5Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultRightF5Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeRightF5Phase2", time).apply();
    }

    /******************************
     * SHARE PREF: L1             *
     ******************************/

    // L1: Check the last result of hits.
    public int getLastCorrectResultL1() {
        return sp.getInt("prefLastResultCorrectsL1", 0);
    }
    public void setLastCorrectResultL1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsL1", hit).apply();
    }

    // L1: Check the last result of misses.
    public int getLastErrorsResultL1() {
        return sp.getInt("prefLastResultErrorsL1", 1000);
    }
    public void setLastErrorsResultL1(int miss) {
        sp.edit().putInt("prefLastResultErrorsL1", miss).apply();
    }

    // L1: Check the MRT of the last result.
    public float getLastMRTResultL1() {
        return sp.getFloat("prefLastResultTimeL1", (float) 1000000.0);
    }
    public void setLastMRTResultL1(float time) {
        sp.edit().putFloat("prefLastResultTimeL1", time).apply();
    }

    /******************************
     * SHARE PREF: L2             *
     ******************************/

    // L2: Check the last result of hits of phase 1.
    public int getLastCorrectResultL2Phase1() {
        return sp.getInt("prefLastResultCorrectsL2Phase1", 0);
    }
    public void setLastCorrectResultL2Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsL2Phase1", hit).apply();
    }
    // L2: Check the last result of hits of phase 2.
    public int getLastCorrectResultL2Phase2() {
        return sp.getInt("prefLastResultCorrectsL2Phase2", 0);
    }
    public void setLastCorrectResultL2Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsL2Phase2", hit).apply();
    }
    // L2: Check the last result of misses of phase 1.
    public int getLastErrorsResultL2Phase1() {
        return sp.getInt("prefLastResultErrorsL2Phase1", 1000);
    }
    public void setLastErrorsResultL2Phase1(int miss) {
        sp.edit().putInt("prefLastResultErrorsL2Phase1", miss).apply();
    }
    // L2: Check the last result of misses of phase 2.
    public int getLastErrorsResultL2Phase2() {
        return sp.getInt("prefLastResultErrorsL2Phase2", 1000);
    }
    public void setLastErrorsResultL2Phase2(int miss) {
        sp.edit().putInt("prefLastResultErrorsL2Phase2", miss).apply();
    }
    // L2: Check the MRT of the last result of phase 1.
    public float getLastMRTResultL2Phase1() {
        return sp.getFloat("prefLastResultTimeL2Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultL2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeL2Phase1", time).apply();
    }
    // L2: Check the MRT of the last result of phase 2.
    public float getLastMRTResultL2Phase2() {
        return sp.getFloat("prefLastResultTimeL2Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultL2Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeL2Phase2", time).apply();
    }

    /******************************
     * SHARE PREF: L3             *
     ******************************/

    // L3: Check the last result of hits.
    public int getLastCorrectResultL3() {
        return sp.getInt("prefLastResultCorrectsL3", 0);
    }
    public void setLastCorrectResultL3(int hit) {
        sp.edit().putInt("prefLastResultCorrectsL3", hit).apply();
    }

    // L3: Check the last result of misses.
    public int getLastErrorsResultL3() {
        return sp.getInt("prefLastResultErrorsL3", 1000);
    }
    public void setLastErrorsResultL3(int miss) {
        sp.edit().putInt("prefLastResultErrorsL3", miss).apply();
    }

    // L3: Check the MRT of the last result.
    public float getLastMRTResultL3() {
        return sp.getFloat("prefLastResultTimeL3", (float) 1000000.0);
    }
    public void setLastMRTResultL3(float time) {
        sp.edit().putFloat("prefLastResultTimeL3", time).apply();
    }

    /**************************************
     * SHARE PREF: L4                     *
     **************************************/

    // L4: Check the last result of hits of phase 1.
    public int getLastCorrectResultL4Phase1() {
        return sp.getInt("prefLastResultCorrectsL4Phase1", 0);
    }
    public void setLastCorrectResultL4Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsL4Phase1", hit).apply();
    }
    // L4: Check the last result of hits of phase 2.
    public int getLastCorrectResultL4Phase2() {
        return sp.getInt("prefLastResultCorrectsL4Phase2", 0);
    }
    public void setLastCorrectResultL4Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsL4Phase2", hit).apply();
    }
    // L4: Check the last result of misses of phase 1.
    public int getLastErrorsResultL4Phase1() {
        return sp.getInt("prefLastResultErrorsL4Phase1", 1000);
    }
    public void setLastErrorsResultL4Phase1(int miss) {
        sp.edit().putInt("prefLastResultErrorsL4Phase1", miss).apply();
    }
    // L4: Check the last result of misses of phase 2.
    public int getLastErrorsResultL4Phase2() {
        return sp.getInt("prefLastResultErrorsL4Phase2", 1000);
    }
    public void setLastErrorsResultL4Phase2(int miss) {
        sp.edit().putInt("prefLastResultErrorsL4Phase2", miss).apply();
    }
    // L4: Check the MRT of the last result of phase 1.
    public float getLastMRTResultL4Phase1() {
        return sp.getFloat("prefLastResultTimeL4Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultL4Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeL4Phase1", time).apply();
    }
    // L4: Check the MRT of the last result of phase 2.
    public float getLastMRTResultL4Phase2() {
        return sp.getFloat("prefLastResultTimeL4Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultL4Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeL4Phase2", time).apply();
    }

    /**************************************
     * SHARE PREF: L5                     *
     **************************************/

    // L5: Check the last result of left hits of phase 1.
    public int getLastCorrectResultLeftL5Phase1() {
        return sp.getInt("prefLastResultCorrectsLeftL5Phase1", 0);
    }
    public void setLastCorrectResultLeftL5Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsLeftL5Phase1", hit).apply();
    }
    // L5: Check the last result of left hits of phase 2.
    public int getLastCorrectResultLeftL5Phase2() {
        return sp.getInt("prefLastResultCorrectsLeftL5Phase2", 0);
    }
    public void setLastCorrectResultLeftL5Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsLeftL5Phase2", hit).apply();
    }
    // L5: Check the last result of right hits of phase 1.
    public int getLastCorrectsResultRightL5Phase1() {
        return sp.getInt("prefLastResultCorrectsRightL5Phase1", 1000);
    }
    public void setLastCorrectsResultRightL5Phase1(int miss) {
        sp.edit().putInt("prefLastResultCorrectsRightL5Phase1", miss).apply();
    }
    // L5: Check the last result of right hits of phase 2.
    public int getLastCorrectsResultRightL5Phase2() {
        return sp.getInt("prefLastResultCorrectsRightL5Phase2", 1000);
    }
    public void setLastCorrectsResultRightL5Phase2(int miss) {
        sp.edit().putInt("prefLastResultCorrectsRightL5Phase2", miss).apply();
    }

    // L5: Check the MRT of the left hits of the last result of phase 1.
    public float getLastMRTResultLeftL5Phase1() {
        return sp.getFloat("prefLastResultTimeLeftL5Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultLeftL5Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeLeftL5Phase1", time).apply();
    }
    // L5: Check the MRT of the left hits of the last result of phase 2.
    public float getLastMRTResultLeftL5Phase2() {
        return sp.getFloat("prefLastResultTimeLeftL5Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultLeftL5Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeLeftL5Phase2", time).apply();
    }
    // L5: Check the MRT of the right hits of the last result of phase 1.
    public float getLastMRTResultRightL5Phase1() {
        return sp.getFloat("prefLastResultTimeRightL5Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultRightL5Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeRightL5Phase1", time).apply();
    }
    // L5: Check the MRT of the right hits of the last result of phase 2.
    public float getLastMRTResultRightL5Phase2() {
        return sp.getFloat("prefLastResultTimeRightL5Phase2", (float) 1000000.0);
    }
    public void setLastMRTResultRightL5Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeRightL5Phase2", time).apply();
    }

    /******************************
     * SHARE PREF: D1             *
     ******************************/

    // D1: Check the last result of hits.
    public int getLastCorrectResultD1() {
        return sp.getInt("prefLastResultCorrectsD1", 0);
    }
    public void setLastCorrectResultD1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsD1", hit).apply();
    }

    // D1: Check the last result of misses.
    public int getLastErrorsResultD1() {
        return sp.getInt("prefLastResultErrorsD1", 1000);
    }
    public void setLastErrorsResultD1(int miss) {
        sp.edit().putInt("prefLastResultErrorsD1", miss).apply();
    }

    // D1: Check the MRT of the last result.
    public float getLastMRTResultD1() {
        return sp.getFloat("prefLastResultTimeD1", (float) 1000000.0);
    }
    public void setLastMRTResultD1(float time) {
        sp.edit().putFloat("prefLastResultTimeD1", time).apply();
    }

    /******************************
     * SHARE PREF: D2             *
     ******************************/

    // D2: Check the last result of hits of phase 1.
    public int getLastCorrectResultD2Phase1() {
        return sp.getInt("prefLastResultCorrectsD2Phase1", 0);
    }
    public void setLastCorrectResultD2Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsD2Phase1", hit).apply();
    }
    // D2: Check the last result of hits of phase 2.
    public int getLastCorrectResultD2Phase2() {
        return sp.getInt("prefLastResultCorrectsD2Phase2", 0);
    }
    public void setLastCorrectResultD2Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsD2Phase2", hit).apply();
    }
    // D2: Check the last result of misses of phase 1.
    public int getLastErrorsResultD2Phase1() {
        return sp.getInt("prefLastResultErrorsD2Phase1", 1000);
    }
    public void setLastErrorsResultD2Phase1(int miss) {
        sp.edit().putInt("prefLastResultErrorsD2Phase1", miss).apply();
    }
    // D2: Check the last result of misses of phase 2.
    public int getLastErrorsResultD2Phase2() {
        return sp.getInt("prefLastResultErrorsD2Phase2", 1000);
    }
    public void setLastErrorsResultD2Phase2(int miss) {
        sp.edit().putInt("prefLastResultErrorsD2Phase2", miss).apply();
    }
    // D2: Check the MRT of the last result of phase 1.
    public float getLastMRTResultD2Phase1() {
        return sp.getFloat("prefLastResultTimeD2Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultD2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeD2Phase1", time).apply();
    }
    // D2: Check the MRT of the last result of phase 2.
    public float getLastMRTResultD2Phase2() {
        return sp.getFloat("prefLastResultTimeD2Phase2", (float) 1000000.0);
    }

}
