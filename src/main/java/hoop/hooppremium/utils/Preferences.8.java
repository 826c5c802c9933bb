package hoop.hooppremium.utils;
import android.content.SharedPreferences;

// Getters and setters for the saved results of the challenges and the sequence games,
// each stored in SharedPreferences.
public class Preferences {
    /**
     * Every getter reads this instance directly and every setter writes to it, so this class keeps
     * no copy of any value.
     */
    private SharedPreferences sp;

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background. A later get
     * in the same process sees the new value, but a failed disk write is never reported to the
     * caller. Every setter in this class follows the same pattern, so no setter here can confirm
     * that a result reached storage.
     */
    public void setLastMRTResultC2Phase2(float mrt) { sp.edit().putFloat("prefLastResultTimeC2Phase2", mrt).apply(); }

    /**
     * Each key is only ever written with one type: counts use putInt and times use putFloat.
     * Reading a key with the other typed getter throws ClassCastException, so a key's type must
     * not change while older saved data may still exist. Each getter and setter pair must spell
     * its key identically. Renaming a key leaves values saved under the old name unreachable.
     */
    public int getLastCorrectResultC3() { return sp.getInt("prefLastResultCorrectsC3", 0); }

    public void setLastCorrectResultC3(int correct) { sp.edit().putInt("prefLastResultCorrectsC3", correct).apply(); }

    /**
     * When nothing has been saved under this key, the error count reads as 1000, not 0. A caller
     * can't tell a stored 1000 from a missing value, so an unplayed challenge and a run with
     * exactly 1000 errors look the same. Every other error getter here shares this default.
     */
    public int getLastErrorsResultC3() { return sp.getInt("prefLastResultErrorsC3", 1000); }

    public void setLastErrorsResultC3(int errors) { sp.edit().putInt("prefLastResultErrorsC3", errors).apply(); }

    /**
     * When unset, the mean response time reads as 1000000, while the correct count for the same
     * challenge reads as 0. Changing either default changes what every caller sees before the
     * first result is saved. A saved 1000000 is indistinguishable from no value.
     */
    public float getLastMRTResultC3() { return sp.getFloat("prefLastResultTimeC3", 1000000); }

    public void setLastMRTResultC3(float mrt) { sp.edit().putFloat("prefLastResultTimeC3", mrt).apply(); }

    /**
     * Phase 1 and phase 2 of the same challenge use separate keys, so saving one phase never
     * overwrites the other phase's correct, error or time values.
     */
    public int getLastCorrectResultC4Phase1() { return sp.getInt("prefLastResultCorrectsC4Phase1", 0); }

    public void setLastCorrectResultC4Phase1(int correct) { sp.edit().putInt("prefLastResultCorrectsC4Phase1", correct).apply(); }

    public int getLastCorrectResultC4Phase2() { return sp.getInt("prefLastResultCorrectsC4Phase2", 0); }

    public void setLastCorrectResultC4Phase2(int correct) { sp.edit().putInt("prefLastResultCorrectsC4Phase2", correct).apply(); }

    public int getLastErrorsResultC4Phase1() { return sp.getInt("prefLastResultErrorsC4Phase1", 1000); }

    public void setLastErrorsResultC4Phase1(int errors) { sp.edit().putInt("prefLastResultErrorsC4Phase1", errors).apply(); }

    public int getLastErrorsResultC4Phase2() { return sp.getInt("prefLastResultErrorsC4Phase2", 1000); }

    public void setLastErrorsResultC4Phase2(int errors) { sp.edit().putInt("prefLastResultErrorsC4Phase2", errors).apply(); }

    public float getLastMRTResultC4Phase1() { return sp.getFloat("prefLastResultTimeC4Phase1", 1000000); }

    public void setLastMRTResultC4Phase1(float mrt) { sp.edit().putFloat("prefLastResultTimeC4Phase1", mrt).apply(); }

    public float getLastMRTResultC4Phase2() { return sp.getFloat("prefLastResultTimeC4Phase2", 1000000); }

    public void setLastMRTResultC4Phase2(float mrt) { sp.edit().putFloat("prefLastResultTimeC4Phase2", mrt).apply(); }

    public int getLastCorrectResultC5() { return sp.getInt("prefLastResultCorrectsC5", 0); }

    public void setLastCorrectResultC5(int correct) { sp.edit().putInt("prefLastResultCorrectsC5", correct).apply(); }

    public int getLastErrorsResultC5() { return sp.getInt("prefLastResultErrorsC5", 1000); }

    public void setLastErrorsResultC5(int errors) { sp.edit().putInt("prefLastResultErrorsC5", errors).apply(); }

    public float getLastMRTResultC5() { return sp.getFloat("prefLastResultTimeC5", 1000000); }

    public void setLastMRTResultC5(float mrt) { sp.edit().putFloat("prefLastResultTimeC5", mrt).apply(); }

    public int getLastCorrectResultC6() { return sp.getInt("prefLastResultCorrectsC6", 0); }

    public void setLastCorrectResultC6(int correct) { sp.edit().putInt("prefLastResultCorrectsC6", correct).apply(); }

    public int getLastErrorsResultC6() { return sp.getInt("prefLastResultErrorsC6", 1000); }

    public void setLastErrorsResultC6(int errors) { sp.edit().putInt("prefLastResultErrorsC6", errors).apply(); }

    public float getLastMRTResultC6() { return sp.getFloat("prefLastResultTimeC6", 1000000); }

    public void setLastMRTResultC6(float mrt) { sp.edit().putFloat("prefLastResultTimeC6", mrt).apply(); }

    public int getLastCorrectResultC7Phase1() { return sp.getInt("prefLastResultCorrectsC7Phase1", 0); }

    public void setLastCorrectResultC7Phase1(int correct) { sp.edit().putInt("prefLastResultCorrectsC7Phase1", correct).apply(); }

    public int getLastCorrectResultC7Phase2() { return sp.getInt("prefLastResultCorrectsC7Phase2", 0); }

    public void setLastCorrectResultC7Phase2(int correct) { sp.edit().putInt("prefLastResultCorrectsC7Phase2", correct).apply(); }

    public int getLastErrorsResultC7Phase1() { return sp.getInt("prefLastResultErrorsC7Phase1", 1000); }

    public void setLastErrorsResultC7Phase1(int errors) { sp.edit().putInt("prefLastResultErrorsC7Phase1", errors).apply(); }

    public int getLastErrorsResultC7Phase2() { return sp.getInt("prefLastResultErrorsC7Phase2", 1000); }

    public void setLastErrorsResultC7Phase2(int errors) { sp.edit().putInt("prefLastResultErrorsC7Phase2", errors).apply(); }

    public float getLastMRTResultC7Phase1() { return sp.getFloat("prefLastResultTimeC7Phase1", 1000000); }

    public void setLastMRTResultC7Phase1(float mrt) { sp.edit().putFloat("prefLastResultTimeC7Phase1", mrt).apply(); }

    public float getLastMRTResultC7Phase2() { return sp.getFloat("prefLastResultTimeC7Phase2", 1000000); }

    public void setLastMRTResultC7Phase2(float mrt) { sp.edit().putFloat("prefLastResultTimeC7Phase2", mrt).apply(); }

    /**
     * Move counts for the sequence games are stored as floats, not ints, so these keys must always
     * be read with getFloat. Both the moves and the time for each level default to 1000000 when
     * unset, and a float holds that value exactly. Each game and level pair has its own two keys,
     * so results for one level never overwrite another.
     */
    public float getLastMoveResultSG1Level1() { return sp.getFloat("prefLastResultMovesSG1Level1", 1000000); }

    public void setLastMoveResultSG1Level1(float move) { sp.edit().putFloat("prefLastResultMovesSG1Level1", move).apply(); }

    public float getLastTimeResultSG1Level1() { return sp.getFloat("prefLastResultTimeSG1Level1", 1000000); }

    public void setLastTimeResultSG1Level1(float time) { sp.edit().putFloat("prefLastResultTimeSG1Level1", time).apply(); }

    public float getLastMoveResultSG1Level2() { return sp.getFloat("prefLastResultMovesSG1Level2", 1000000); }

    public void setLastMoveResultSG1Level2(float move) { sp.edit().putFloat("prefLastResultMovesSG1Level2", move).apply(); }

    public float getLastTimeResultSG1Level2() { return sp.getFloat("prefLastResultTimeSG1Level2", 1000000); }

    public void setLastTimeResultSG1Level2(float time) { sp.edit().putFloat("prefLastResultTimeSG1Level2", time).apply(); }

    public float getLastMoveResultSG1Level3() { return sp.getFloat("prefLastResultMovesSG1Level3", 1000000); }

    public void setLastMoveResultSG1Level3(float move) { sp.edit().putFloat("prefLastResultMovesSG1Level3", move).apply(); }

    public float getLastTimeResultSG1Level3() { return sp.getFloat("prefLastResultTimeSG1Level3", 1000000); }

    public void setLastTimeResultSG1Level3(float time) { sp.edit().putFloat("prefLastResultTimeSG1Level3", time).apply(); }

    public float getLastMoveResultSG1Level4() { return sp.getFloat("prefLastResultMovesSG1Level4", 1000000); }

    public void setLastMoveResultSG1Level4(float move) { sp.edit().putFloat("prefLastResultMovesSG1Level4", move).apply(); }

    public float getLastTimeResultSG1Level4() { return sp.getFloat("prefLastResultTimeSG1Level4", 1000000); }

    public void setLastTimeResultSG1Level4(float time) { sp.edit().putFloat("prefLastResultTimeSG1Level4", time).apply(); }

    public float getLastMoveResultSG1Level5() { return sp.getFloat("prefLastResultMovesSG1Level5", 1000000); }

    public void setLastMoveResultSG1Level5(float move) { sp.edit().putFloat("prefLastResultMovesSG1Level5", move).apply(); }

    public float getLastTimeResultSG1Level5() { return sp.getFloat("prefLastResultTimeSG1Level5", 1000000); }

    public void setLastTimeResultSG1Level5(float time) { sp.edit().putFloat("prefLastResultTimeSG1Level5", time).apply(); }

    public float getLastMoveResultSG2Level1() { return sp.getFloat("prefLastResultMovesSG2Level1", 1000000); }

    public void setLastMoveResultSG2Level1(float move) { sp.edit().putFloat("prefLastResultMovesSG2Level1", move).apply(); }

    public float getLastTimeResultSG2Level1() { return sp.getFloat("prefLastResultTimeSG2Level1", 1000000); }

    public void setLastTimeResultSG2Level1(float time) { sp.edit().putFloat("prefLastResultTimeSG2Level1", time).apply(); }

    public float getLastMoveResultSG2Level2() { return sp.getFloat("prefLastResultMovesSG2Level2", 1000000); }

    public void setLastMoveResultSG2Level2(float move) { sp.edit().putFloat("prefLastResultMovesSG2Level2", move).apply(); }

    public float getLastTimeResultSG2Level2() { return sp.getFloat("prefLastResultTimeSG2Level2", 1000000); }

    public void setLastTimeResultSG2Level2(float time) { sp.edit().putFloat("prefLastResultTimeSG2Level2", time).apply(); }

    public float getLastMoveResultSG2Level3() { return sp.getFloat("prefLastResultMovesSG2Level3", 1000000); }

    public void setLastMoveResultSG2Level3(float move) { sp.edit().putFloat("prefLastResultMovesSG2Level3", move).apply(); }

    public float getLastTimeResultSG2Level3() { return sp.getFloat("prefLastResultTimeSG2Level3", 1000000); }

    public void setLastTimeResultSG2Level3(float time) { sp.edit().putFloat("prefLastResultTimeSG2Level3", time).apply(); }

    public float getLastMoveResultSG2Level4() { return sp.getFloat("prefLastResultMovesSG2Level4", 1000000); }

    public void setLastMoveResultSG2Level4(float move) { sp.edit().putFloat("prefLastResultMovesSG2Level4", move).apply(); }

    public float getLastTimeResultSG2Level4() { return sp.getFloat("prefLastResultTimeSG2Level4", 1000000); }

    public void setLastTimeResultSG2Level4(float time) { sp.edit().putFloat("prefLastResultTimeSG2Level4", time).apply(); }

    public float getLastMoveResultSG2Level5() { return sp.getFloat("prefLastResultMovesSG2Level5", 1000000); }

    public void setLastMoveResultSG2Level5(float move) { sp.edit().putFloat("prefLastResultMovesSG2Level5", move).apply(); }

    public float getLastTimeResultSG2Level5() { return sp.getFloat("prefLastResultTimeSG2Level5", 1000000); }

    public void setLastTimeResultSG2Level5(float time) { sp.edit().putFloat("prefLastResultTimeSG2Level5", time).apply(); }

    public float getLastMoveResultSG3Level1() { return sp.getFloat("prefLastResultMovesSG3Level1", 1000000); }

    public void setLastMoveResultSG3Level1(float move) { sp.edit().putFloat("prefLastResultMovesSG3Level1", move).apply(); }

    public float getLastTimeResultSG3Level1() { return sp.getFloat("prefLastResultTimeSG3Level1", 1000000); }

    public void setLastTimeResultSG3Level1(float time) { sp.edit().putFloat("prefLastResultTimeSG3Level1", time).apply(); }

    public float getLastMoveResultSG3Level2() { return sp.getFloat("prefLastResultMovesSG3Level2", 1000000); }

    public void setLastMoveResultSG3Level2(float move) { sp.edit().putFloat("prefLastResultMovesSG3Level2", move).apply(); }

    public float getLastTimeResultSG3Level2() { return sp.getFloat("prefLastResultTimeSG3Level2", 1000000); }

    public void setLastTimeResultSG3Level2(float time) { sp.edit().putFloat("prefLastResultTimeSG3Level2", time).apply(); }

    public float getLastMoveResultSG3Level3() { return sp.getFloat("prefLastResultMovesSG3Level3", 1000000); }

    public void setLastMoveResultSG3Level3(float move) { sp.edit().putFloat("prefLastResultMovesSG3Level3", move).apply(); }

    public float getLastTimeResultSG3Level3() { return sp.getFloat("prefLastResultTimeSG3Level3", 1000000); }

    public void setLastTimeResultSG3Level3(float time) { sp.edit().putFloat("prefLastResultTimeSG3Level3", time).apply(); }

    public float getLastMoveResultSG3Level4() { return sp.getFloat("prefLastResultMovesSG3Level4", 1000000); }

    public void setLastMoveResultSG3Level4(float move) { sp.edit().putFloat("prefLastResultMovesSG3Level4", move).apply(); }

    public float getLastTimeResultSG3Level4() { return sp.getFloat("prefLastResultTimeSG3Level4", 1000000); }

    public void setLastTimeResultSG3Level4(float time) { sp.edit().putFloat("prefLastResultTimeSG3Level4", time).apply(); }

    public float getLastMoveResultSG3Level5() { return sp.getFloat("prefLastResultMovesSG3Level5", 1000000); }

    public void setLastMoveResultSG3Level5(float move) { sp.edit().putFloat("prefLastResultMovesSG3Level5", move).apply(); }

    public float getLastTimeResultSG3Level5() { return sp.getFloat("prefLastResultTimeSG3Level5", 1000000); }

    public void setLastTimeResultSG3Level5(float time) { sp.edit().putFloat("prefLastResultTimeSG3Level5", time).apply(); }

    public float getLastMoveResultSG4Level1() { return sp.getFloat("prefLastResultMovesSG4Level1", 1000000); }

    public void setLastMoveResultSG4Level1(float move) { sp.edit().putFloat("prefLastResultMovesSG4Level1", move).apply(); }

    public float getLastTimeResultSG4Level1() { return sp.getFloat("prefLastResultTimeSG4Level1", 1000000); }

    public void setLastTimeResultSG4Level1(float time) { sp.edit().putFloat("prefLastResultTimeSG4Level1", time).apply(); }

    public float getLastMoveResultSG4Level2() { return sp.getFloat("prefLastResultMovesSG4Level2", 1000000); }

    public void setLastMoveResultSG4Level2(float move) { sp.edit().putFloat("prefLastResultMovesSG4Level2", move).apply(); }

    public float getLastTimeResultSG4Level2() { return sp.getFloat("prefLastResultTimeSG4Level2", 1000000); }

    public void setLastTimeResultSG4Level2(float time) { sp.edit().putFloat("prefLastResultTimeSG4Level2", time).apply(); }

    public float getLastMoveResultSG4Level3() { return sp.getFloat("prefLastResultMovesSG4Level3", 1000000); }

    public void setLastMoveResultSG4Level3(float move) { sp.edit().putFloat("prefLastResultMovesSG4Level3", move).apply(); }

    public float getLastTimeResultSG4Level3() { return sp.getFloat("prefLastResultTimeSG4Level3", 1000000); }

    public void setLastTimeResultSG4Level3(float time) { sp.edit().putFloat("prefLastResultTimeSG4Level3", time).apply(); }

    public float getLastMoveResultSG4Level4() { return sp.getFloat("prefLastResultMovesSG4Level4", 1000000); }

    public void setLastMoveResultSG4Level4(float move) { sp.edit().putFloat("prefLastResultMovesSG4Level4", move).apply(); }

    public float getLastTimeResultSG4Level4() { return sp.getFloat("prefLastResultTimeSG4Level4", 1000000); }

    public void setLastTimeResultSG4Level4(float time) { sp.edit().putFloat("prefLastResultTimeSG4Level4", time).apply(); }

    public float getLastMoveResultSG4Level5() { return sp.getFloat("prefLastResultMovesSG4Level5", 1000000); }

    public void setLastMoveResultSG4Level5(float move) { sp.edit().putFloat("prefLastResultMovesSG4Level5", move).apply(); }

    public float getLastTimeResultSG4Level5() { return sp.getFloat("prefLastResultTimeSG4Level5", 1000000); }

    public void setLastTimeResultSG4Level5(float time) { sp.edit().putFloat("prefLastResultTimeSG4Level5", time).apply(); }

    public float getLastMoveResultSG5Level1() { return sp.getFloat("prefLastResultMovesSG5Level1", 1000000); }

    public void setLastMoveResultSG5Level1(float move) { sp.edit().putFloat("prefLastResultMovesSG5Level1", move).apply(); }

    public float getLastTimeResultSG5Level1() { return sp.getFloat("prefLastResultTimeSG5Level1", 1000000); }

    public void setLastTimeResultSG5Level1(float time) { sp.edit().putFloat("prefLastResultTimeSG5Level1", time).apply(); }

    public float getLastMoveResultSG5Level2() { return sp.getFloat("prefLastResultMovesSG5Level2", 1000000); }

    public void setLastMoveResultSG5Level2(float move) { sp.edit().putFloat("prefLastResultMovesSG5Level2", move).apply(); }

    public float getLastTimeResultSG5Level2() { return sp.getFloat("prefLastResultTimeSG5Level2", 1000000); }

    public void setLastTimeResultSG5Level2(float time) { sp.edit().putFloat("prefLastResultTimeSG5Level2", time).apply(); }

    public float getLastMoveResultSG5Level3() { return sp.getFloat("prefLastResultMovesSG5Level3", 1000000); }

    public void setLastMoveResultSG5Level3(float move) { sp.edit().putFloat("prefLastResultMovesSG5Level3", move).apply(); }

    public float getLastTimeResultSG5Level3() { return sp.getFloat("prefLastResultTimeSG5Level3", 1000000); }

    public void setLastTimeResultSG5Level3(float time) { sp.edit().putFloat("prefLastResultTimeSG5Level3", time).apply(); }

    public float getLastMoveResultSG5Level4() { return sp.getFloat("prefLastResultMovesSG5Level4", 1000000); }

    public void setLastMoveResultSG5Level4(float move) { sp.edit().putFloat("prefLastResultMovesSG5Level4", move).apply(); }

    public float getLastTimeResultSG5Level4() { return sp.getFloat("prefLastResultTimeSG5Level4", 1000000); }

    public void setLastTimeResultSG5Level4(float time) { sp.edit().putFloat("prefLastResultTimeSG5Level4", time).apply(); }

    public float getLastMoveResultSG5Level5() { return sp.getFloat("prefLastResultMovesSG5Level5", 1000000); }

    public void setLastMoveResultSG5Level5(float move) { sp.edit().putFloat("prefLastResultMovesSG5Level5", move).apply(); }

    public float getLastTimeResultSG5Level5() { return sp.getFloat("prefLastResultTimeSG5Level5", 1000000); }

    public void setLastTimeResultSG5Level5(float time) { sp.edit().putFloat("prefLastResultTimeSG5Level5", time).apply(); }

    /**
     * These Best setters overwrite the stored value unconditionally. Nothing here compares a new
     * result with the old one, so the caller must decide whether a result is better before saving
     * it. Best keys are separate from Last keys, so saving a last result leaves the best result
     * untouched.
     */
    public int getBestCorrectResultToL() { return sp.getInt("prefBestResultCorrectsToL", 0); }

    public void setBestCorrectResultToL(int correct) { sp.edit().putInt("prefBestResultCorrectsToL", correct).apply(); }

    /**
     * Unset best errors read as 1000 and unset best corrects read as 0, the same defaults as the
     * last-result getters.
     */
    public int getBestErrorsResultToL() { return sp.getInt("prefBestResultErrorsToL", 1000); }

    public void setBestErrorsResultToL(int errors) { sp.edit().putInt("prefBestResultErrorsToL", errors).apply(); }

    /**
     * Unset best time reads as 1000000, the same default as the last-result times.
     */
    public float getBestMRTResultToL() { return sp.getFloat("prefBestResultTimeToL", 1000000); }

    public void setBestMRTResultToL(float mrt) { sp.edit().putFloat("prefBestResultTimeToL", mrt).apply(); }

    /**
     * Like the last results, best results for C2 keep one key per phase, so phase 1 and phase 2
     * bests are saved and read independently.
     */
    public int getBestCorrectResultC2Phase1() { return sp.getInt("prefBestResultCorrectsC2Phase1", 0); }

    public void setBestCorrectResultC2Phase1(int correct) { sp.edit().putInt("prefBestResultCorrectsC2Phase1", correct).apply(); }

    public int getBestCorrectResultC2Phase2() { return sp.getInt("prefBestResultCorrectsC2Phase2", 0); }

}
