package hoop.hooppremium.utils;

import android.content.SharedPreferences;

// Accessors that read and write the saved correct-answer counts, error counts and
// mean reaction times for each game and phase, stored as values in the shared preferences.
public class Preferences {

    /**
     * Every accessor goes through this one instance, so all keys below share one preferences file
     * and each key string must be unique within it.
     */
    private SharedPreferences sp;

    /**
     * Each setter opens its own editor and calls apply. The counts and the time of one result are
     * therefore saved as separate writes, not one batch, and another thread can see a new count
     * before the matching errors or time.
     */
    public void setLastCorrectResultG2(int correct) { //Guardar preferencia de ultimo resultado de aciertos
        // apply updates the in-memory map at once and writes to disk in the background without
        // reporting failure. A crash right after it can lose the value, even though reads in this
        // process already return the new one.
        sp.edit().putInt("prefLastResultCorrectsG2", correct).apply();
    }

    /**
     * A missing key returns 1000, so a stored 1000 and a result never saved read back the same.
     */
    public int getLastErrorsResultG2() { //Recoger preferencia de ultimo resultado de errores
        // The key string is what identifies the stored value. Changing it in only the getter or
        // only the setter makes them use different entries, and renaming both leaves results
        // already on the device unread.
        return sp.getInt("prefLastResultErrorsG2", 1000);
    }

    public void setLastErrorsResultG2(int errors) { //Guardar preferencia de ultimo resultado de errores
        sp.edit().putInt("prefLastResultErrorsG2", errors).apply();
    }

    /**
     * A missing time returns 1000000. The int literal widens to float exactly, since 1000000 is
     * below 2^24 (16777216), so comparisons with this default see exactly 1000000.0f.
     */
    public float getLastMRTResultG2() { //Recoger preferencia de ultimo resultado de tiempo medio de reaccion
        // This key is only written with putFloat here. Writing it elsewhere with putInt makes this
        // getFloat throw ClassCastException on the next read, and the same holds in reverse for
        // the int keys.
        return sp.getFloat("prefLastResultTimeG2", 1000000);
    }

    /**
     * The float is stored as given, including NaN. Any later < or > comparison against a stored
     * NaN is false in Java.
     */
    public void setLastMRTResultG2(float time) { //Guardar preferencia de ultimo resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefLastResultTimeG2", time).apply();
    }

    /** Métodos para S1 */

    public int getLastCorrectResultS1() { //Recoger preferencia de ultimo resultado de aciertos
        // Correct counts default to 0, while errors default to 1000 and times to 1000000. With
        // nothing saved, a reader gets the lowest count and the highest errors and time.
        return sp.getInt("prefLastResultCorrectsS1", 0);
    }

    /**
     * Counts are not range-checked, so a negative value is stored and returned unchanged.
     */
    public void setLastCorrectResultS1(int correct) { //Guardar preferencia de ultimo resultado de aciertos
        // S1 only has "Last" keys, so each save replaces the previous run and no earlier value is
        // kept.
        sp.edit().putInt("prefLastResultCorrectsS1", correct).apply();
    }

    public int getLastErrorsResultS1() { //Recoger preferencia de ultimo resultado de errores
        return sp.getInt("prefLastResultErrorsS1", 1000);
    }

    public void setLastErrorsResultS1(int errors) { //Guardar preferencia de ultimo resultado de errores
        sp.edit().putInt("prefLastResultErrorsS1", errors).apply();
    }

    public float getLastMRTResultS1() { //Recoger preferencia de ultimo resultado de tiempo medio de reaccion
        return sp.getFloat("prefLastResultTimeS1", 1000000);
    }

    public void setLastMRTResultS1(float time) { //Guardar preferencia de ultimo resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefLastResultTimeS1", time).apply();
    }

    /** Métodos para S2 */

    public int getLastCorrectResultS2Phase1() { //Recoger preferencia de ultimo resultado de aciertos
        // Phase1 and Phase2 have their own keys, so saving one phase never touches the other. A
        // result covering both phases needs both setters called.
        return sp.getInt("prefLastResultCorrectsS2Phase1", 0);
    }

    public void setLastCorrectResultS2Phase1(int correct) { //Guardar preferencia de ultimo resultado de aciertos
        sp.edit().putInt("prefLastResultCorrectsS2Phase1", correct).apply();
    }

    public int getLastCorrectResultS2Phase2() { //Recoger preferencia de ultimo resultado de aciertos
        return sp.getInt("prefLastResultCorrectsS2Phase2", 0);
    }

    public void setLastCorrectResultS2Phase2(int correct) { //Guardar preferencia de ultimo resultado de aciertos
        sp.edit().putInt("prefLastResultCorrectsS2Phase2", correct).apply();
    }

    public int getLastErrorsResultS2Phase1() { //Recoger preferencia de ultimo resultado de errores
        return sp.getInt("prefLastResultErrorsS2Phase1", 1000);
    }

    public void setLastErrorsResultS2Phase1(int errors) { //Guardar  preferencia de ultimo resultado de errores
        sp.edit().putInt("prefLastResultErrorsS2Phase1", errors).apply();
    }

    public int getLastErrorsResultS2Phase2() { //Recoger preferencia de ultimo resultado de errores
        return sp.getInt("prefLastResultErrorsS2Phase2", 1000);
    }

    public void setLastErrorsResultS2Phase2(int errors) { //Guardar  preferencia de ultimo resultado de errores
        sp.edit().putInt("prefLastResultErrorsS2Phase2", errors).apply();
    }

    /**
     * Times for each phase default independently to 1000000, so one phase can read the default
     * while the other holds a saved time.
     */
    public float getLastMRTResultS2Phase1() { //Recoger preferencia de ultimo resultado de tiempo medio de reaccion
        return sp.getFloat("prefLastResultTimeS2Phase1", 1000000);
    }

    public void setLastMRTResultS2Phase1(float time) { //Guardar preferencia de ultimo resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefLastResultTimeS2Phase1", time).apply();
    }

    public float getLastMRTResultS2Phase2() { //Recoger preferencia de ultimo resultado de tiempo medio de reaccion
        return sp.getFloat("prefLastResultTimeS2Phase2", 1000000);
    }

    public void setLastMRTResultS2Phase2(float time) { //Guardar preferencia de ultimo resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefLastResultTimeS2Phase2", time).apply();
    }

    /** Métodos para S3 */

    public int getLastCorrectResultS3Phase1() { //Recoger preferencia de ultimo resultado de aciertos
        // S3 keys differ from the S2 keys only by the game part of the name. A block copied
        // without changing that part would make two games share one entry.
        return sp.getInt("prefLastResultCorrectsS3Phase1", 0);
    }

    public void setLastCorrectResultS3Phase1(int correct) { //Guardar preferencia de ultimo resultado de aciertos
        sp.edit().putInt("prefLastResultCorrectsS3Phase1", correct).apply();
    }

    public int getLastCorrectResultS3Phase2() { //Recoger preferencia de ultimo resultado de aciertos
        return sp.getInt("prefLastResultCorrectsS3Phase2", 0);
    }

    public void setLastCorrectResultS3Phase2(int correct) { //Guardar preferencia de ultimo resultado de aciertos
        sp.edit().putInt("prefLastResultCorrectsS3Phase2", correct).apply();
    }

    public int getLastErrorsResultS3Phase1() { //Recoger preferencia de ultimo resultado de errores
        return sp.getInt("prefLastResultErrorsS3Phase1", 1000);
    }

    public void setLastErrorsResultS3Phase1(int errors) { //Guardar  preferencia de ultimo resultado de errores
        sp.edit().putInt("prefLastResultErrorsS3Phase1", errors).apply();
    }

    public int getLastErrorsResultS3Phase2() { //Recoger preferencia de ultimo resultado de errores
        return sp.getInt("prefLastResultErrorsS3Phase2", 1000);
    }

    public void setLastErrorsResultS3Phase2(int errors) { //Guardar  preferencia de ultimo resultado de errores
        sp.edit().putInt("prefLastResultErrorsS3Phase2", errors).apply();
    }

    public float getLastMRTResultS3Phase1() { //Recoger preferencia de ultimo resultado de tiempo medio de reaccion
        return sp.getFloat("prefLastResultTimeS3Phase1", 1000000);
    }

    public void setLastMRTResultS3Phase1(float time) { //Guardar preferencia de ultimo resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefLastResultTimeS3Phase1", time).apply();
    }

    public float getLastMRTResultS3Phase2() { //Recoger preferencia de ultimo resultado de tiempo medio de reaccion
        return sp.getFloat("prefLastResultTimeS3Phase2", 1000000);
    }

    public void setLastMRTResultS3Phase2(float time) { //Guardar preferencia de ultimo resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefLastResultTimeS3Phase2", time).apply();
    }

    /** Métodos para F1 */

    public int getBestCorrectResultF1() { //Recoger preferencia de mejor resultado de aciertos
        // "Best" keys start with prefBestResult and "Last" keys with prefLastResult, so the two
        // groups never overwrite each other even for the same game.
        return sp.getInt("prefBestResultCorrectsF1", 0);
    }

    /**
     * The setter stores whatever it is given and does no comparison. Keeping the better of the old
     * and new value means reading getBestCorrectResultF1 first and deciding before calling this.
     */
    public void setBestCorrectResultF1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsF1", correct).apply();
    }

    /**
     * With no saved result this returns 1000. A first run compared against it with < replaces it
     * whenever it has fewer than 1000 errors.
     */
    public int getBestErrorsResultF1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsF1", 1000);
    }

    /**
     * Like the other "Best" setters, this overwrites unconditionally. A worse result passed in
     * replaces the stored best.
     */
    public void setBestErrorsResultF1(int errors) { //Guardar preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsF1", errors).apply();
    }

    /**
     * With no saved time this returns 1000000. A first run compared against it with < replaces it
     * whenever its mean time is below 1000000.
     */
    public float getBestMRTResultF1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeF1", 1000000);
    }

    public void setBestMRTResultF1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeF1", time).apply();
    }

    /** Métodos para F2 */

    public int getBestCorrectResultF2Phase1() { //Recoger preferencia de mejor resultado de aciertos
        // F2 keeps one best value per phase. Comparing and saving Phase1 says nothing about
        // Phase2, whose key may still hold its default.
        return sp.getInt("prefBestResultCorrectsF2Phase1", 0);
    }

    public void setBestCorrectResultF2Phase1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsF2Phase1", correct).apply();
    }

    public int getBestCorrectResultF2Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsF2Phase2", 0);
    }

    public void setBestCorrectResultF2Phase2(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsF2Phase2", correct).apply();
    }

    public int getBestErrorsResultF2Phase1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsF2Phase1", 1000);
    }

    public void setBestErrorsResultF2Phase1(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsF2Phase1", errors).apply();
    }

    public int getBestErrorsResultF2Phase2() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsF2Phase2", 1000);
    }

    public void setBestErrorsResultF2Phase2(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsF2Phase2", errors).apply();
    }

    public float getBestMRTResultF2Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeF2Phase1", 1000000);
    }

    public void setBestMRTResultF2Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeF2Phase1", time).apply();
    }

    public float getBestMRTResultF2Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeF2Phase2", 1000000);
    }

    public void setBestMRTResultF2Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeF2Phase2", time).apply();
    }

    /** Métodos para F3 */

    public int getBestCorrectResultF3() { //Recoger preferencia de mejor resultado de aciertos
        // F3 is a single-phase game like F1, so it has one key per measure and no Phase suffix.
        return sp.getInt("prefBestResultCorrectsF3", 0);
    }

    public void setBestCorrectResultF3(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsF3", correct).apply();
    }

    public int getBestErrorsResultF3() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsF3", 1000);
    }

    public void setBestErrorsResultF3(int errors) { //Guardar preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsF3", errors).apply();
    }

    public float getBestMRTResultF3() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeF3", 1000000);
    }

    public void setBestMRTResultF3(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeF3", time).apply();
    }

    /** Métodos para F4 */

    public int getBestCorrectResultF4Phase1() { //Recoger preferencia de mejor resultado de aciertos
        // The F4 getters and setters must be paired by phase; using a Phase1 getter to decide on a
        // Phase2 save compares against the wrong stored best.
        return sp.getInt("prefBestResultCorrectsF4Phase1", 0);
    }

    public void setBestCorrectResultF4Phase1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsF4Phase1", correct).apply();
    }

    public int getBestCorrectResultF4Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsF4Phase2", 0);
    }

    public void setBestCorrectResultF4Phase2(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsF4Phase2", correct).apply();
    }

    public int getBestErrorsResultF4Phase1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsF4Phase1", 1000);
    }

    public void setBestErrorsResultF4Phase1(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsF4Phase1", errors).apply();
    }

    public int getBestErrorsResultF4Phase2() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsF4Phase2", 1000);
    }

    public void setBestErrorsResultF4Phase2(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsF4Phase2", errors).apply();
    }

    public float getBestMRTResultF4Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeF4Phase1", 1000000);
    }

    public void setBestMRTResultF4Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeF4Phase1", time).apply();
    }

    public float getBestMRTResultF4Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeF4Phase2", 1000000);
    }

    public void setBestMRTResultF4Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeF4Phase2", time).apply();
    }

    /** Métodos para F5 */

    public int getBestCorrectResultLeftF5Phase1() { //Recoger preferencia de mejor resultado de aciertos
        // F5 splits results by side and by phase, giving four entries per measure: Left and Right,
        // each with Phase1 and Phase2.
        return sp.getInt("prefBestResultCorrectsLeftF5Phase1", 0);
    }

    public void setBestCorrectResultLeftF5Phase1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsLeftF5Phase1", correct).apply();
    }

    public int getBestCorrectResultLeftF5Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsLeftF5Phase2", 0);
    }

    public void setBestCorrectResultLeftF5Phase2(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsLeftF5Phase2", correct).apply();
    }

    public int getBestCorrectsResultRightF5Phase1() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsRightF5Phase1", 1000);
    }

    public void setBestCorrectsResultRightF5Phase1(int correct) { //Guardar  preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsRightF5Phase1", correct).apply();
    }

    public int getBestCorrectsResultRightF5Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsRightF5Phase2", 1000);
    }

    public void setBestCorrectsResultRightF5Phase2(int correct) { //Guardar  preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsRightF5Phase2", correct).apply();
    }

    /**
     * Left and Right times have separate keys and each defaults to 1000000, so one side can be
     * saved while the other still reads the default.
     */
    public float getBestMRTResultLeftF5Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeLeftF5Phase1", 1000000);
    }

    public void setBestMRTResultLeftF5Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeLeftF5Phase1", time).apply();
    }

    public float getBestMRTResultLeftF5Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeLeftF5Phase2", 1000000);
    }

    public void setBestMRTResultLeftF5Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeLeftF5Phase2", time).apply();
    }

    public float getBestMRTResultRightF5Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeRightF5Phase1", 1000000);
    }

    public void setBestMRTResultRightF5Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeRightF5Phase1", time).apply();
    }

    public float getBestMRTResultRightF5Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeRightF5Phase2", 1000000);
    }

    public void setBestMRTResultRightF5Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeRightF5Phase2", time).apply();
    }

    /** Métodos para L1 */

    public int getBestCorrectResultL1() { //Recoger preferencia de mejor resultado de aciertos
        // L keys follow the same pattern as the F keys with L in place of F. Both groups live in
        // the same file, so each name must keep its own letter to stay a separate entry.
        return sp.getInt("prefBestResultCorrectsL1", 0);
    }

    public void setBestCorrectResultL1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsL1", correct).apply();
    }

    public int getBestErrorsResultL1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsL1", 1000);
    }

    public void setBestErrorsResultL1(int errors) { //Guardar preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsL1", errors).apply();
    }

    public float getBestMRTResultL1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeL1", 1000000);
    }

    public void setBestMRTResultL1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeL1", time).apply();
    }

    /** Métodos para L2 */

    public int getBestCorrectResultL2Phase1() { //Recoger preferencia de mejor resultado de aciertos
        // As with F2, L2 Phase1 and Phase2 are stored and compared independently.
        return sp.getInt("prefBestResultCorrectsL2Phase1", 0);
    }

    public void setBestCorrectResultL2Phase1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsL2Phase1", correct).apply();
    }

    public int getBestCorrectResultL2Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsL2Phase2", 0);
    }

    public void setBestCorrectResultL2Phase2(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsL2Phase2", correct).apply();
    }

    public int getBestErrorsResultL2Phase1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsL2Phase1", 1000);
    }

    public void setBestErrorsResultL2Phase1(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsL2Phase1", errors).apply();
    }

    public int getBestErrorsResultL2Phase2() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsL2Phase2", 1000);
    }

    public void setBestErrorsResultL2Phase2(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsL2Phase2", errors).apply();
    }

    public float getBestMRTResultL2Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeL2Phase1", 1000000);
    }

    public void setBestMRTResultL2Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeL2Phase1", time).apply();
    }

    public float getBestMRTResultL2Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeL2Phase2", 1000000);
    }

    public void setBestMRTResultL2Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeL2Phase2", time).apply();
    }

    /** Métodos para L3 */

    public int getBestCorrectResultL3() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsL3", 0);
    }

    public void setBestCorrectResultL3(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsL3", correct).apply();
    }

    public int getBestErrorsResultL3() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsL3", 1000);
    }

    public void setBestErrorsResultL3(int errors) { //Guardar preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsL3", errors).apply();
    }

    public float getBestMRTResultL3() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeL3", 1000000);
    }

    public void setBestMRTResultL3(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeL3", time).apply();
    }

    /** Métodos para L4 */

    public int getBestCorrectResultL4Phase1() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsL4Phase1", 0);
    }

    public void setBestCorrectResultL4Phase1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsL4Phase1", correct).apply();
    }

    public int getBestCorrectResultL4Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsL4Phase2", 0);
    }

    public void setBestCorrectResultL4Phase2(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsL4Phase2", correct).apply();
    }

    public int getBestErrorsResultL4Phase1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsL4Phase1", 1000);
    }

    public void setBestErrorsResultL4Phase1(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsL4Phase1", errors).apply();
    }

    public int getBestErrorsResultL4Phase2() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsL4Phase2", 1000);
    }

    public void setBestErrorsResultL4Phase2(int errors) { //Guardar  preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsL4Phase2", errors).apply();
    }

    public float getBestMRTResultL4Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeL4Phase1", 1000000);
    }

    public void setBestMRTResultL4Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeL4Phase1", time).apply();
    }

    public float getBestMRTResultL4Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeL4Phase2", 1000000);
    }

    public void setBestMRTResultL4Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeL4Phase2", time).apply();
    }

    /** Métodos para L5 */

    public int getBestCorrectResultLeftL5Phase1() { //Recoger preferencia de mejor resultado de aciertos
        // L5 mirrors F5: four entries per measure, split by side and phase, each read and written
        // on its own.
        return sp.getInt("prefBestResultCorrectsLeftL5Phase1", 0);
    }

    public void setBestCorrectResultLeftL5Phase1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsLeftL5Phase1", correct).apply();
    }

    public int getBestCorrectResultLeftL5Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsLeftL5Phase2", 0);
    }

    public void setBestCorrectResultLeftL5Phase2(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsLeftL5Phase2", correct).apply();
    }

    public int getBestCorrectsResultRightL5Phase1() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsRightL5Phase1", 1000);
    }

    public void setBestCorrectsResultRightL5Phase1(int correct) { //Guardar  preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsRightL5Phase1", correct).apply();
    }

    public int getBestCorrectsResultRightL5Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsRightL5Phase2", 1000);
    }

    public void setBestCorrectsResultRightL5Phase2(int correct) { //Guardar  preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsRightL5Phase2", correct).apply();
    }

    /**
     * These time keys are always float. Reading one of them with getInt throws ClassCastException.
     */
    public float getBestMRTResultLeftL5Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeLeftL5Phase1", 1000000);
    }

    public void setBestMRTResultLeftL5Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeLeftL5Phase1", time).apply();
    }

    public float getBestMRTResultLeftL5Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeLeftL5Phase2", 1000000);
    }

    public void setBestMRTResultLeftL5Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeLeftL5Phase2", time).apply();
    }

    public float getBestMRTResultRightL5Phase1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeRightL5Phase1", 1000000);
    }

    public void setBestMRTResultRightL5Phase1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeRightL5Phase1", time).apply();
    }

    public float getBestMRTResultRightL5Phase2() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeRightL5Phase2", 1000000);
    }

    public void setBestMRTResultRightL5Phase2(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeRightL5Phase2", time).apply();
    }

    /* D1 */

    public int getBestCorrectResultD1() { //Recoger preferencia de mejor resultado de aciertos
        // D1 keys follow the single-game pattern with no Phase suffix, matching F1, F3, L1 and L3.
        return sp.getInt("prefBestResultCorrectsD1", 0);
    }

    public void setBestCorrectResultD1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsD1", correct).apply();
    }

    public int getBestErrorsResultD1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsD1", 1000);
    }

    public void setBestErrorsResultD1(int errors) { //Guardar preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsD1", errors).apply();
    }

    public float getBestMRTResultD1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        return sp.getFloat("prefBestResultTimeD1", 1000000);
    }

    public void setBestMRTResultD1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeD1", time).apply();
    }

    /* D2 */

    public int getBestCorrectResultD2Phase1() { //Recoger preferencia de mejor resultado de aciertos
        // D2 keys carry Phase1 and Phase2 suffixes like the other two-phase games, so each phase's
        // best is saved separately.
        return sp.getInt("prefBestResultCorrectsD2Phase1", 0);
    }

    public void setBestCorrectResultD2Phase1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsD2Phase1", correct).apply();
    }

    public int getBestCorrectResultD2Phase2() { //Recoger preferencia de mejor resultado de aciertos
        return sp.getInt("prefBestResultCorrectsD2Phase2", 0);
    }

    public void setBestCorrectResultD2Phase2(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsD2Phase2", correct).apply();
    }

    public int getBestErrorsResultD2Phase1() { //Recoger preferencia de mejor resultado de errores
        return sp.getInt("prefBestResultErrorsD2Phase1", 1000);
    }

}
