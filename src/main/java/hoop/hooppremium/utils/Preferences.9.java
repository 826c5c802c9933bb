package hoop.hooppremium.utils;

import android.content.SharedPreferences;

/*
 * Accessors that read and write the saved best results (correct answers, errors, times
 * and moves) for each challenge and minigame level, stored through the shared
 * preferences object.
 */
public class Preferences {

    /**
     * Every accessor reads and writes through this one instance, so it has to be set before any
     * getter or setter runs. The key strings below are the only link between a stored value and
     * its accessor pair; renaming one leaves values already saved on a device unread.
     */
    private SharedPreferences sp;

    public void setBestCorrectResultC2Phase2(int bestResultkey) {
        // This key is written with putInt. Whatever reads it has to use getInt, because reading it
        // with getFloat throws ClassCastException.
        sp.edit().putInt("prefBestResultCorrectsC2Phase2", bestResultkey).apply();
    }

    public int getBestErrorsResultC2Phase1() {
        // Until something is stored under this key, the getter returns 1000. A caller therefore
        // cannot tell a saved result of 1000 from a result that was never saved. The key must
        // match the setter's string character for character, or reads and writes land on different
        // entries.
        return sp.getInt("prefBestResultErrorsC2Phase1", 1000);
    }

    public void setBestErrorsResultC2Phase1(int bestResultkey) {
        // The setter stores the value exactly as given and does not compare it with the old best,
        // so keeping only a better result is up to the caller. apply() updates the in-memory copy
        // at once and writes to disk in the background without reporting failure. A getter called
        // right after this sees the new value even if the disk write later fails.
        sp.edit().putInt("prefBestResultErrorsC2Phase1", bestResultkey).apply();
    }

    public int getBestErrorsResultC2Phase2() {
        return sp.getInt("prefBestResultErrorsC2Phase2", 1000);
    }

    public void setBestErrorsResultC2Phase2(int bestResultkey) {
        // Each setter opens its own editor and applies it on its own. Saving corrects, errors and
        // time for one run therefore takes three separate writes, and a reader running in between
        // can see a mix of old and new values.
        sp.edit().putInt("prefBestResultErrorsC2Phase2", bestResultkey).apply();
    }

    public float getBestMRTResultC2Phase1() {
        // The time default is 1000000 as a float. That is below 2^24 (16777216), so the float
        // holds it exactly, and an equality check against 1000000f matches a value that was never
        // set.
        return sp.getFloat("prefBestResultTimeC2Phase1", 1000000);
    }

    public void setBestMRTResultC2Phase1(float bestResultkey) {
        // Times are stored with putFloat, so the getter above must keep using getFloat on the same
        // key. Mixing int and float calls on one key throws ClassCastException when the key is
        // read.
        sp.edit().putFloat("prefBestResultTimeC2Phase1", bestResultkey).apply();
    }

    public float getBestMRTResultC2Phase2() {
        // Phase 1 and Phase 2 use different keys, so each phase keeps its own best time. Resetting
        // one phase leaves the other as it is.
        return sp.getFloat("prefBestResultTimeC2Phase2", 1000000);
    }

    public void setBestMRTResultC2Phase2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC2Phase2", bestResultkey).apply();
    }

    //Getter best correct C3
    public int getBestCorrectResultC3() {
        // Correct counts default to 0 rather than a large number. A stored 0 and a missing entry
        // read back the same.
        return sp.getInt("prefBestResultCorrectsC3", 0);
    }

    //Setter best correct C3
    public void setBestCorrectResultC3(int bestResultkey) {
        // Any int is accepted, including negatives. Nothing here limits the range of the stored
        // count.
        sp.edit().putInt("prefBestResultCorrectsC3", bestResultkey).apply();
    }

    //Getter best errors C3
    public int getBestErrorsResultC3() {
        // Errors for C3 use the same 1000 default as the C2 phases, so every errors getter reads
        // 1000 before its first save.
        return sp.getInt("prefBestResultErrorsC3", 1000);
    }

    //Setter best errors C3
    public void setBestErrorsResultC3(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC3", bestResultkey).apply();
    }

    //Getter best time C3
    public float getBestMRTResultC3() {
        // The time accessors are named MRT, but the keys they use contain "Time". Searching the
        // stored data for "MRT" will not find these entries.
        return sp.getFloat("prefBestResultTimeC3", 1000000);
    }

    //Setter best time C3
    public void setBestMRTResultC3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC3", bestResultkey).apply();
    }

    //Getter best correct C4 fase 1
    public int getBestCorrectResultC4Phase1() {
        // C4 splits each of its three results into Phase 1 and Phase 2 keys, six in all. A getter
        // for one phase never reads the other phase's value.
        return sp.getInt("prefBestResultCorrectsC4Phase1", 0);
    }

    //Setter best correct C4 fase 1
    public void setBestCorrectResultC4Phase1(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC4Phase1", bestResultkey).apply();
    }

    //Getter best correct C4 fase 2
    public int getBestCorrectResultC4Phase2() {
        return sp.getInt("prefBestResultCorrectsC4Phase2", 0);
    }

    //Setter best correct C4 fase 2
    public void setBestCorrectResultC4Phase2(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC4Phase2", bestResultkey).apply();
    }

    //Getter best errors C4 fase 1
    public int getBestErrorsResultC4Phase1() {
        return sp.getInt("prefBestResultErrorsC4Phase1", 1000);
    }

    //Setter best errors C4 fase 1
    public void setBestErrorsResultC4Phase1(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC4Phase1", bestResultkey).apply();
    }

    //Getter best errors C4 fase 2
    public int getBestErrorsResultC4Phase2() {
        // Like the other errors getters, this returns 1000 when nothing is stored, so a caller
        // comparing against it sees 1000 on first play.
        return sp.getInt("prefBestResultErrorsC4Phase2", 1000);
    }

    //Setter best errors C4 fase 2
    public void setBestErrorsResultC4Phase2(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC4Phase2", bestResultkey).apply();
    }

    //Getter best time C4 fase 1
    public float getBestMRTResultC4Phase1() {
        return sp.getFloat("prefBestResultTimeC4Phase1", 1000000);
    }

    //Setter best time C4 fase 1
    public void setBestMRTResultC4Phase1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC4Phase1", bestResultkey).apply();
    }

    //Getter best time C4 fase 2
    public float getBestMRTResultC4Phase2() {
        return sp.getFloat("prefBestResultTimeC4Phase2", 1000000);
    }

    //Setter best time C4 fase 2
    public void setBestMRTResultC4Phase2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC4Phase2", bestResultkey).apply();
    }

    //Getter best correct C5
    public int getBestCorrectResultC5() {
        // C5 has single keys without a phase suffix, the same as C3, so there is one best per
        // result kind.
        return sp.getInt("prefBestResultCorrectsC5", 0);
    }

    //Setter best correct C5
    public void setBestCorrectResultC5(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC5", bestResultkey).apply();
    }

    //Getter best errors C5
    public int getBestErrorsResultC5() {
        return sp.getInt("prefBestResultErrorsC5", 1000);
    }

    //Setter best errors C5
    public void setBestErrorsResultC5(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC5", bestResultkey).apply();
    }

    //Getter best time C5
    public float getBestMRTResultC5() {
        return sp.getFloat("prefBestResultTimeC5", 1000000);
    }

    //Setter best time C5
    public void setBestMRTResultC5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC5", bestResultkey).apply();
    }

    //Getter best correct C6
    public int getBestCorrectResultC6() {
        // C6 follows the single-key layout of C3 and C5, with defaults of 0 for corrects, 1000 for
        // errors and 1000000 for time.
        return sp.getInt("prefBestResultCorrectsC6", 0);
    }

    //Setter best correct C6
    public void setBestCorrectResultC6(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC6", bestResultkey).apply();
    }

    //Getter best errors C6
    public int getBestErrorsResultC6() {
        return sp.getInt("prefBestResultErrorsC6", 1000);
    }

    //Setter best errors C6
    public void setBestErrorsResultC6(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC6", bestResultkey).apply();
    }

    //Getter best time C6
    public float getBestMRTResultC6() {
        return sp.getFloat("prefBestResultTimeC6", 1000000);
    }

    //Setter best time C6
    public void setBestMRTResultC6(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC6", bestResultkey).apply();
    }

    //Getter best correct C7 fase 1
    public int getBestCorrectResultC7Phase1() {
        // C7 returns to the two-phase layout of C4. Its Phase 1 and Phase 2 keys are independent.
        return sp.getInt("prefBestResultCorrectsC7Phase1", 0);
    }

    //Setter best correct C7 fase 1
    public void setBestCorrectResultC7Phase1(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC7Phase1", bestResultkey).apply();
    }

    //Getter best correct C7 fase 2
    public int getBestCorrectResultC7Phase2() {
        return sp.getInt("prefBestResultCorrectsC7Phase2", 0);
    }

    //Setter best correct C7 fase 2
    public void setBestCorrectResultC7Phase2(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC7Phase2", bestResultkey).apply();
    }

    //Getter best errors C7 fase 1
    public int getBestErrorsResultC7Phase1() {
        return sp.getInt("prefBestResultErrorsC7Phase1", 1000);
    }

    //Setter best errors C7 fase 1
    public void setBestErrorsResultC7Phase1(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC7Phase1", bestResultkey).apply();
    }

    //Getter best errors C7 fase 2
    public int getBestErrorsResultC7Phase2() {
        return sp.getInt("prefBestResultErrorsC7Phase2", 1000);
    }

    //Setter best errors C7 fase 2
    public void setBestErrorsResultC7Phase2(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC7Phase2", bestResultkey).apply();
    }

    //Getter best time C7 fase 1
    public float getBestMRTResultC7Phase1() {
        return sp.getFloat("prefBestResultTimeC7Phase1", 1000000);
    }

    //Setter best time C7 fase 1
    public void setBestMRTResultC7Phase1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC7Phase1", bestResultkey).apply();
    }

    //Getter best time C7 fase 2
    public float getBestMRTResultC7Phase2() {
        return sp.getFloat("prefBestResultTimeC7Phase2", 1000000);
    }

    //Setter best time C7 fase 2
    public void setBestMRTResultC7Phase2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC7Phase2", bestResultkey).apply();
    }

    //Getter best moves Minigame SG1 Level1
    public float getBestMoveResultSG1Level1() {
        // Move counts are stored as floats, unlike the int corrects and errors. An int passed in
        // is widened to float, and above 16777216 the last digits can be lost; for example,
        // 16777217 is stored as 16777216.
        return sp.getFloat("prefBestResultMovesSG1Level1", 1000000);
    }

    //Setter best moves Minigame SG1 Level1
    public void setBestMoveResultSG1Level1(float bestResultkey) {
        // Moves go in with putFloat. Any code that later reads this key with getInt throws
        // ClassCastException.
        sp.edit().putFloat("prefBestResultMovesSG1Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG1 Level1
    public float getBestTimeResultSG1Level1() {
        // Minigame times share the 1000000 default with moves. Before anything is stored, both
        // getters for a level return the same number.
        return sp.getFloat("prefBestResultTimeSG1Level1", 1000000);
    }

    //Setter best time minigame SG1 Level1
    public void setBestTimeResultSG1Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG1Level1", bestResultkey).apply();
    }

    //Getter best moves Minigame SG1 Level 2
    public float getBestMoveResultSG1Level2() {
        // Level numbers are part of the key, so each level keeps its own best moves and time.
        // Levels 1 to 5 make ten keys per minigame.
        return sp.getFloat("prefBestResultMovesSG1Level2", 1000000);
    }

    //Setter best moves Minigame SG1 Level 2
    public void setBestMoveResultSG1Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG1Level2", bestResultkey).apply();
    }

    //Getter best time minigame SG1 Level2
    public float getBestTimeResultSG1Level2() {
        return sp.getFloat("prefBestResultTimeSG1Level2", 1000000);
    }

    //Setter best time minigame SG1 Level2
    public void setBestTimeResultSG1Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG1Level2", bestResultkey).apply();
    }

    //Getter best moves Minigame SG1 Level 3
    public float getBestMoveResultSG1Level3() {
        return sp.getFloat("prefBestResultMovesSG1Level3", 1000000);
    }

    //Setter best moves Minigame SG1 Level 3
    public void setBestMoveResultSG1Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG1Level3", bestResultkey).apply();
    }

    //Getter best time minigame SG1 Level3
    public float getBestTimeResultSG1Level3() {
        return sp.getFloat("prefBestResultTimeSG1Level3", 1000000);
    }

    //Setter best time minigame SG1 Level3
    public void setBestTimeResultSG1Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG1Level3", bestResultkey).apply();
    }

    //Getter best moves Minigame SG1 Level 4
    public float getBestMoveResultSG1Level4() {
        return sp.getFloat("prefBestResultMovesSG1Level4", 1000000);
    }

    //Setter best moves Minigame SG1 Level 4
    public void setBestMoveResultSG1Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG1Level4", bestResultkey).apply();
    }

    //Getter best time minigame SG1 Level4
    public float getBestTimeResultSG1Level4() {
        return sp.getFloat("prefBestResultTimeSG1Level4", 1000000);
    }

    //Setter best time minigame SG1 Level4
    public void setBestTimeResultSG1Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG1Level4", bestResultkey).apply();
    }

    //Getter best moves Minigame SG1 Level 5
    public float getBestMoveResultSG1Level5() {
        return sp.getFloat("prefBestResultMovesSG1Level5", 1000000);
    }

    //Setter best moves Minigame SG1 Level 5
    public void setBestMoveResultSG1Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG1Level5", bestResultkey).apply();
    }

    //Getter best time minigame SG1 Level5
    public float getBestTimeResultSG1Level5() {
        return sp.getFloat("prefBestResultTimeSG1Level5", 1000000);
    }

    //Setter best time minigame SG1 Level5
    public void setBestTimeResultSG1Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG1Level5", bestResultkey).apply();
    }

    //SG2ara-------------------------------------------------------------------------------------------------------------

    //Getter best moves Minigame SG2 Level1
    public float getBestMoveResultSG2Level1() {
        // SG2 keys follow the SG1 pattern and differ only in the game tag. Changing the tag in a
        // getter without changing it in the matching setter splits reads and writes onto different
        // entries.
        return sp.getFloat("prefBestResultMovesSG2Level1", 1000000);
    }

    //Setter best moves Minigame SG2 Level1
    public void setBestMoveResultSG2Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG2Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG2 Level1
    public float getBestTimeResultSG2Level1() {
        // Times default to 1000000 as in SG1. This key is read with getFloat, and its setter
        // stores it with putFloat.
        return sp.getFloat("prefBestResultTimeSG2Level1", 1000000);
    }

    //Setter best time minigame SG2 Level1
    public void setBestTimeResultSG2Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG2Level1", bestResultkey).apply();
    }

    //Getter best moves Minigame SG2 Level 2
    public float getBestMoveResultSG2Level2() {
        return sp.getFloat("prefBestResultMovesSG2Level2", 1000000);
    }

    //Setter best moves Minigame SG2 Level 2
    public void setBestMoveResultSG2Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG2Level2", bestResultkey).apply();
    }

    //Getter best time minigame SG2 Level2
    public float getBestTimeResultSG2Level2() {
        return sp.getFloat("prefBestResultTimeSG2Level2", 1000000);
    }

    //Setter best time minigame SG2 Level2
    public void setBestTimeResultSG2Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG2Level2", bestResultkey).apply();
    }

    //Getter best moves Minigame SG2 Level 3
    public float getBestMoveResultSG2Level3() {
        return sp.getFloat("prefBestResultMovesSG2Level3", 1000000);
    }

    //Setter best moves Minigame SG2 Level 3
    public void setBestMoveResultSG2Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG2Level3", bestResultkey).apply();
    }

    //Getter best time minigame SG2 Level3
    public float getBestTimeResultSG2Level3() {
        return sp.getFloat("prefBestResultTimeSG2Level3", 1000000);
    }

    //Setter best time minigame SG2 Level3
    public void setBestTimeResultSG2Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG2Level3", bestResultkey).apply();
    }

    //Getter best moves Minigame SG2 Level 4
    public float getBestMoveResultSG2Level4() {
        return sp.getFloat("prefBestResultMovesSG2Level4", 1000000);
    }

    //Setter best moves Minigame SG2 Level 4
    public void setBestMoveResultSG2Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG2Level4", bestResultkey).apply();
    }

    //Getter best time minigame SG2 Level4
    public float getBestTimeResultSG2Level4() {
        return sp.getFloat("prefBestResultTimeSG2Level4", 1000000);
    }

    //Setter best time minigame SG2 Level4
    public void setBestTimeResultSG2Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG2Level4", bestResultkey).apply();
    }

    //Getter best moves Minigame SG2 Level 5
    public float getBestMoveResultSG2Level5() {
        return sp.getFloat("prefBestResultMovesSG2Level5", 1000000);
    }

    //Setter best moves Minigame SG2 Level 5
    public void setBestMoveResultSG2Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG2Level5", bestResultkey).apply();
    }

    //Getter best time minigame SG2 Level5
    public float getBestTimeResultSG2Level5() {
        return sp.getFloat("prefBestResultTimeSG2Level5", 1000000);
    }

    //Setter best time minigame SG2 Level5
    public void setBestTimeResultSG2Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG2Level5", bestResultkey).apply();
    }

    //SG3ara ------------------------------------------------------------------------------------------

    //Getter best moves Minigame SG3 Level1
    public float getBestMoveResultSG3Level1() {
        // SG3 uses the same key layout and the same defaults as SG1 and SG2: moves and time per
        // level, each defaulting to 1000000.
        return sp.getFloat("prefBestResultMovesSG3Level1", 1000000);
    }

    //Setter best moves Minigame SG3 Level1
    public void setBestMoveResultSG3Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG3Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG3 Level1
    public float getBestTimeResultSG3Level1() {
        // The setter below stores the value as given. Keeping only a better time is left to
        // whoever calls it.
        return sp.getFloat("prefBestResultTimeSG3Level1", 1000000);
    }

    //Setter best time minigame SG3 Level1
    public void setBestTimeResultSG3Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG3Level1", bestResultkey).apply();
    }

    //Getter best moves Minigame SG3 Level 2
    public float getBestMoveResultSG3Level2() {
        return sp.getFloat("prefBestResultMovesSG3Level2", 1000000);
    }

    //Setter best moves Minigame SG3 Level 2
    public void setBestMoveResultSG3Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG3Level2", bestResultkey).apply();
    }

    //Getter best time minigame SG3 Level2
    public float getBestTimeResultSG3Level2() {
        return sp.getFloat("prefBestResultTimeSG3Level2", 1000000);
    }

    //Setter best time minigame SG3 Level2
    public void setBestTimeResultSG3Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG3Level2", bestResultkey).apply();
    }

    //Getter best moves Minigame SG3 Level 3
    public float getBestMoveResultSG3Level3() {
        return sp.getFloat("prefBestResultMovesSG3Level3", 1000000);
    }

    //Setter best moves Minigame SG3 Level 3
    public void setBestMoveResultSG3Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG3Level3", bestResultkey).apply();
    }

    //Getter best time minigame SG3 Level3
    public float getBestTimeResultSG3Level3() {
        return sp.getFloat("prefBestResultTimeSG3Level3", 1000000);
    }

    //Setter best time minigame SG3 Level3
    public void setBestTimeResultSG3Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG3Level3", bestResultkey).apply();
    }

    //Getter best moves Minigame SG3 Level 4
    public float getBestMoveResultSG3Level4() {
        return sp.getFloat("prefBestResultMovesSG3Level4", 1000000);
    }

    //Setter best moves Minigame SG3 Level 4
    public void setBestMoveResultSG3Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG3Level4", bestResultkey).apply();
    }

    //Getter best time minigame SG3 Level4
    public float getBestTimeResultSG3Level4() {
        return sp.getFloat("prefBestResultTimeSG3Level4", 1000000);
    }

    //Setter best time minigame SG3 Level4
    public void setBestTimeResultSG3Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG3Level4", bestResultkey).apply();
    }

    //Getter best moves Minigame SG3 Level 5
    public float getBestMoveResultSG3Level5() {
        return sp.getFloat("prefBestResultMovesSG3Level5", 1000000);
    }

    //Setter best moves Minigame SG3 Level 5
    public void setBestMoveResultSG3Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG3Level5", bestResultkey).apply();
    }

    //Getter best time minigame SG3 Level5
    public float getBestTimeResultSG3Level5() {
        return sp.getFloat("prefBestResultTimeSG3Level5", 1000000);
    }

    //Setter best time minigame SG3 Level5
    public void setBestTimeResultSG3Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG3Level5", bestResultkey).apply();
    }

    //SG4ara----------------------------------------------------------------------------------------------------------------------------


    //Getter best moves Minigame SG4 Level1
    public float getBestMoveResultSG4Level1() {
        // SG4 keeps the same layout. Each level's moves and time keys are separate, so saving one
        // does not change the other.
        return sp.getFloat("prefBestResultMovesSG4Level1", 1000000);
    }

    //Setter best moves Minigame SG4 Level1
    public void setBestMoveResultSG4Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG4Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG4 Level1
    public float getBestTimeResultSG4Level1() {
        // Like every time getter here, this returns 1000000 until a value is stored under this
        // exact key.
        return sp.getFloat("prefBestResultTimeSG4Level1", 1000000);
    }

    //Setter best time minigame SG4 Level1
    public void setBestTimeResultSG4Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG4Level1", bestResultkey).apply();
    }

    //Getter best moves Minigame SG4 Level 2
    public float getBestMoveResultSG4Level2() {
        return sp.getFloat("prefBestResultMovesSG4Level2", 1000000);
    }

    //Setter best moves Minigame SG4 Level 2
    public void setBestMoveResultSG4Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG4Level2", bestResultkey).apply();
    }

    //Getter best time minigame SG4 Level2
    public float getBestTimeResultSG4Level2() {
        return sp.getFloat("prefBestResultTimeSG4Level2", 1000000);
    }

    //Setter best time minigame SG4 Level2
    public void setBestTimeResultSG4Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG4Level2", bestResultkey).apply();
    }

    //Getter best moves Minigame SG4 Level 3
    public float getBestMoveResultSG4Level3() {
        return sp.getFloat("prefBestResultMovesSG4Level3", 1000000);
    }

    //Setter best moves Minigame SG4 Level 3
    public void setBestMoveResultSG4Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG4Level3", bestResultkey).apply();
    }

    //Getter best time minigame SG4 Level3
    public float getBestTimeResultSG4Level3() {
        return sp.getFloat("prefBestResultTimeSG4Level3", 1000000);
    }

    //Setter best time minigame SG4 Level3
    public void setBestTimeResultSG4Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG4Level3", bestResultkey).apply();
    }

    //Getter best moves Minigame SG4 Level 4
    public float getBestMoveResultSG4Level4() {
        return sp.getFloat("prefBestResultMovesSG4Level4", 1000000);
    }

    //Setter best moves Minigame SG4 Level 4
    public void setBestMoveResultSG4Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG4Level4", bestResultkey).apply();
    }

    //Getter best time minigame SG4 Level4
    public float getBestTimeResultSG4Level4() {
        return sp.getFloat("prefBestResultTimeSG4Level4", 1000000);
    }

    //Setter best time minigame SG4 Level4
    public void setBestTimeResultSG4Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG4Level4", bestResultkey).apply();
    }

    //Getter best moves Minigame SG4 Level 5
    public float getBestMoveResultSG4Level5() {
        return sp.getFloat("prefBestResultMovesSG4Level5", 1000000);
    }

    //Setter best moves Minigame SG4 Level 5
    public void setBestMoveResultSG4Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG4Level5", bestResultkey).apply();
    }

    //Getter best time minigame SG4 Level5
    public float getBestTimeResultSG4Level5() {
        return sp.getFloat("prefBestResultTimeSG4Level5", 1000000);
    }

    //Setter best time minigame SG4 Level5
    public void setBestTimeResultSG4Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG4Level5", bestResultkey).apply();
    }

    //sg5ara ---------------------------------------------------------------------------------------------------------------------------
    //Getter best moves Minigame SG5 Level1
    public float getBestMoveResultSG5Level1() {
        // The SG5 keys end the minigame set. They follow the same pattern, with five levels and
        // float moves and times defaulting to 1000000.
        return sp.getFloat("prefBestResultMovesSG5Level1", 1000000);
    }

    //Setter best moves Minigame SG5 Level1
    public void setBestMoveResultSG5Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG5Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG5 Level1
    public float getBestTimeResultSG5Level1() {
        return sp.getFloat("prefBestResultTimeSG5Level1", 1000000);
    }

    //Setter best time minigame SG5 Level1
    public void setBestTimeResultSG5Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG5Level1", bestResultkey).apply();
    }

    //Getter best moves Minigame SG5 Level 2
    public float getBestMoveResultSG5Level2() {
        return sp.getFloat("prefBestResultMovesSG5Level2", 1000000);
    }

    //Setter best moves Minigame SG5 Level 2
    public void setBestMoveResultSG5Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG5Level2", bestResultkey).apply();
    }

    //Getter best time minigame SG5 Level2
    public float getBestTimeResultSG5Level2() {
        return sp.getFloat("prefBestResultTimeSG5Level2", 1000000);
    }

    //Setter best time minigame SG5 Level2
    public void setBestTimeResultSG5Level2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG5Level2", bestResultkey).apply();
    }

    //Getter best moves Minigame SG5 Level 3
    public float getBestMoveResultSG5Level3() {
        return sp.getFloat("prefBestResultMovesSG5Level3", 1000000);
    }

    //Setter best moves Minigame SG5 Level 3
    public void setBestMoveResultSG5Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG5Level3", bestResultkey).apply();
    }

    //Getter best time minigame SG5 Level3
    public float getBestTimeResultSG5Level3() {
        return sp.getFloat("prefBestResultTimeSG5Level3", 1000000);
    }

    //Setter best time minigame SG5 Level3
    public void setBestTimeResultSG5Level3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG5Level3", bestResultkey).apply();
    }

    //Getter best moves Minigame SG5 Level 4
    public float getBestMoveResultSG5Level4() {
        return sp.getFloat("prefBestResultMovesSG5Level4", 1000000);
    }

    //Setter best moves Minigame SG5 Level 4
    public void setBestMoveResultSG5Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG5Level4", bestResultkey).apply();
    }

    //Getter best time minigame SG5 Level4
    public float getBestTimeResultSG5Level4() {
        return sp.getFloat("prefBestResultTimeSG5Level4", 1000000);
    }

    //Setter best time minigame SG5 Level4
    public void setBestTimeResultSG5Level4(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG5Level4", bestResultkey).apply();
    }

    //Getter best moves Minigame SG5 Level 5
    public float getBestMoveResultSG5Level5() {
        // This is the last moves key. Like the others, it returns 1000000 until its setter has run
        // once.
        return sp.getFloat("prefBestResultMovesSG5Level5", 1000000);
    }

    //Setter best moves Minigame SG5 Level 5
    public void setBestMoveResultSG5Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG5Level5", bestResultkey).apply();
    }

    //Getter best time minigame SG5 Level5
    public float getBestTimeResultSG5Level5() {
        // This is the last time key. A stored 1000000 cannot be told apart from no entry at all.
        return sp.getFloat("prefBestResultTimeSG5Level5", 1000000);
    }

    //Setter best time minigame SG5 Level5
    public void setBestTimeResultSG5Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG5Level5", bestResultkey).apply();
    }
}
