/*
 * Gathers the app's shared constants and its global mutable state into nested classes under
 * Constants: key strings for stored settings and exercise results, server address lookups, font
 * file names, sensor and file handles, algorithm counters and buffers, state-machine enums, audio
 * resource paths, puzzle settings and per-side statistics. Apart from the three Server methods and
 * their helper, no code runs here. Other classes communicate by writing and reading the public
 * static fields, so whatever one class stores is seen by every later reader in the same process.
 * Fields without an initializer start at the Java defaults (null, false, 0 or 0.0), and each
 * nested class's initializers run once, on its first use. No field here is volatile or guarded by
 * a lock, so the calling code must order writes and reads across threads.
 */
package hoop.hooppremium.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

import hoop.hooppremium.portabiles.BleServiceManager;
import hoop.hooppremium.portabiles.SensorEventGenerator;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * Constants holds only nested types and no fields or methods of its own, so it serves purely as a
 * namespace. Callers write paths such as Constants.Algorithms.winSize and never need an instance.
 */
public class Constants {

    /**
     * Preferences is an inner class rather than a static one, yet it can declare these static
     * members because each is a compile-time constant String; Java allows that, so
     * Constants.Preferences.PREF_ALIAS is read with no enclosing instance. Compile-time constants
     * are copied into every class that reads them, so a changed value reaches those classes only
     * when they are recompiled.
     */
    public class Preferences {

        /**
         * PREF_INITMESSAGE, declared just below, has the same text. The two constants are
         * therefore equal with equals() and, as identical interned literals, also with ==. Editing
         * one leaves the other unchanged.
         */
        public static final String SHARED_PREFERENCES_FILE_NAME = "HOOPPreferences";

        //Preferences
        public static final String PREF_INITMESSAGE = "HOOPPreferences";
        /**
         * Each key in Preferences is matched by its exact text. Changing a value makes data
         * already written under the old text unreachable through the constant, and nothing in this
         * class copies or migrates stored items to a new key.
         */
        public static final String PREF_ALIAS = "prefAlias";
        public static final String PREF_AUTHTOKEN = "prefAuthToken";
        public static final String PREF_THERAPIST = "prefTherapist";
        /**
         * PREF_ISPATIENT, PREF_HAS_THERAPIST and PREF_THERAPIST have different texts, so each
         * names its own stored item. The constants carry no value type, so the code that writes a
         * key and the code that reads it must agree on whether it holds a boolean, a string or
         * something else.
         */
        public static final String PREF_ISPATIENT = "prefIsPatient";
        public static final String PREF_HAS_THERAPIST = "prefHasTherapist";

        //Storage
        public static final String PREF_STORAGE_MOTOR = "prefStorageMotor";
        /**
         * Storage keys are prefStorage followed by an area name, as prefStorageMotor on the line
         * above shows. The three keys are distinct, so a value saved for one area never overwrites
         * another.
         */
        public static final String PREF_STORAGE_COGNITIVE = "prefStorageCognitive";
        public static final String PREF_STORAGE_FINGERTAPPING = "prefStorageFingertapping";

        //Exercise instructions
        public static final String PREF_INSTRUCTIONS_B1_PHASE1 = "prefInstructionB1Phase1";
        /**
         * Instruction keys are built as prefInstruction, then the exercise code, then Phase1 or
         * Phase2 for two-step exercises: B1 with phase 2 gives prefInstructionB1Phase2. Every
         * PHASE1 key in this group has a PHASE2 partner, so code that handles one phase of an
         * exercise always has the other key available.
         */
        public static final String PREF_INSTRUCTIONS_B1_PHASE2 = "prefInstructionB1Phase2";
        public static final String PREF_INSTRUCTIONS_B2_PHASE1 = "prefInstructionB2Phase1";
        public static final String PREF_INSTRUCTIONS_B2_PHASE2 = "prefInstructionB2Phase2";
        public static final String PREF_INSTRUCTIONS_B3_PHASE1 = "prefInstructionB3Phase1";
        public static final String PREF_INSTRUCTIONS_B3_PHASE2 = "prefInstructionB3Phase2";
        public static final String PREF_INSTRUCTIONS_B4_PHASE1 = "prefInstructionB4Phase1";
        public static final String PREF_INSTRUCTIONS_B4_PHASE2 = "prefInstructionB4Phase2";
        public static final String PREF_INSTRUCTIONS_C2_PHASE1 = "prefInstructionC2Phase1";
        public static final String PREF_INSTRUCTIONS_C2_PHASE2 = "prefInstructionC2Phase2";
        /**
         * C3 is the first code here with a single key and no phase suffix; C5, C6, D1, F1 and
         * others follow the same form. Code that picks a key by phase number must treat these
         * exercises as having one step, because no PHASE1 or PHASE2 constant exists for them.
         */
        public static final String PREF_INSTRUCTIONS_C3 = "prefInstructionC3";
        public static final String PREF_INSTRUCTIONS_C4_PHASE1 = "prefInstructionC4Phase1";
        public static final String PREF_INSTRUCTIONS_C4_PHASE2 = "prefInstructionC4Phase2";
        public static final String PREF_INSTRUCTIONS_C5 = "prefInstructionC5";
        public static final String PREF_INSTRUCTIONS_C6 = "prefInstructionC6";
        public static final String PREF_INSTRUCTIONS_C7_PHASE1 = "prefInstructionC7Phase1";
        public static final String PREF_INSTRUCTIONS_C7_PHASE2 = "prefInstructionC7Phase2";
        public static final String PREF_INSTRUCTIONS_D1 = "prefInstructionD1";
        public static final String PREF_INSTRUCTIONS_D2_PHASE1 = "prefInstructionD2Phase1";
        public static final String PREF_INSTRUCTIONS_D2_PHASE2 = "prefInstructionD2Phase2";
        public static final String PREF_INSTRUCTIONS_D3_PHASE1 = "prefInstructionD3Phase1";
        public static final String PREF_INSTRUCTIONS_D3_PHASE2 = "prefInstructionD3Phase2";
        public static final String PREF_INSTRUCTIONS_F1 = "prefInstructionF1";
        public static final String PREF_INSTRUCTIONS_F2_PHASE1 = "prefInstructionF2Phase1";
        public static final String PREF_INSTRUCTIONS_F2_PHASE2 = "prefInstructionF2Phase2";
        public static final String PREF_INSTRUCTIONS_F3 = "prefInstructionF3";
        public static final String PREF_INSTRUCTIONS_F4_PHASE1 = "prefInstructionF4Phase1";
        public static final String PREF_INSTRUCTIONS_F4_PHASE2 = "prefInstructionF4Phase2";
        public static final String PREF_INSTRUCTIONS_F5_PHASE1 = "prefInstructionF5Phase1";
        public static final String PREF_INSTRUCTIONS_F5_PHASE2 = "prefInstructionF5Phase2";
        /**
         * The FTA and FTS codes have one instruction key each. Number 3 is written 3A in both the
         * constant and its text, as in prefInstructionFTA3A, so there is no FTA3 or FTS3 key to
         * look up.
         */
        public static final String PREF_INSTRUCTIONS_FTA1 = "prefInstructionFTA1";
        public static final String PREF_INSTRUCTIONS_FTA2 = "prefInstructionFTA2";
        public static final String PREF_INSTRUCTIONS_FTA3A = "prefInstructionFTA3A";
        public static final String PREF_INSTRUCTIONS_FTA4 = "prefInstructionFTA4";
        public static final String PREF_INSTRUCTIONS_FTA5 = "prefInstructionFTA5";
        public static final String PREF_INSTRUCTIONS_FTS1 = "prefInstructionFTS1";
        public static final String PREF_INSTRUCTIONS_FTS2 = "prefInstructionFTS2";
        public static final String PREF_INSTRUCTIONS_FTS3A = "prefInstructionFTS3A";
        public static final String PREF_INSTRUCTIONS_FTS4 = "prefInstructionFTS4";
        public static final String PREF_INSTRUCTIONS_FTS5 = "prefInstructionFTS5";
        public static final String PREF_INSTRUCTIONS_H1 = "prefInstructionH1";
        public static final String PREF_INSTRUCTIONS_H2_PHASE1 = "prefInstructionH2Phase1";
        public static final String PREF_INSTRUCTIONS_H2_PHASE2 = "prefInstructionH2Phase2";
        public static final String PREF_INSTRUCTIONS_H3_PHASE1 = "prefInstructionH3Phase1";
        public static final String PREF_INSTRUCTIONS_H3_PHASE2 = "prefInstructionH3Phase2";
        public static final String PREF_INSTRUCTIONS_H4 = "prefInstructionH4";
        public static final String PREF_INSTRUCTIONS_H5_PHASE1 = "prefInstructionH5Phase1";
        public static final String PREF_INSTRUCTIONS_H5_PHASE2 = "prefInstructionH5Phase2";
        public static final String PREF_INSTRUCTIONS_L1 = "prefInstructionL1";
        public static final String PREF_INSTRUCTIONS_L2_PHASE1 = "prefInstructionL2Phase1";
        public static final String PREF_INSTRUCTIONS_L2_PHASE2 = "prefInstructionL2Phase2";
        public static final String PREF_INSTRUCTIONS_L3 = "prefInstructionL3";
        public static final String PREF_INSTRUCTIONS_L4_PHASE1 = "prefInstructionL4Phase1";
        public static final String PREF_INSTRUCTIONS_L4_PHASE2 = "prefInstructionL4Phase2";
        public static final String PREF_INSTRUCTIONS_L5_PHASE1 = "prefInstructionL5Phase1";
        public static final String PREF_INSTRUCTIONS_L5_PHASE2 = "prefInstructionL5Phase2";
        public static final String PREF_INSTRUCTIONS_O1 = "prefInstructionO1";
        public static final String PREF_INSTRUCTIONS_O2_PHASE1 = "prefInstructionO2Phase1";
        public static final String PREF_INSTRUCTIONS_O2_PHASE2 = "prefInstructionO2Phase2";
        public static final String PREF_INSTRUCTIONS_O3_PHASE1 = "prefInstructionO3Phase1";
        public static final String PREF_INSTRUCTIONS_O3_PHASE2 = "prefInstructionO3Phase2";
        public static final String PREF_INSTRUCTIONS_S1 = "prefInstructionS1";
        public static final String PREF_INSTRUCTIONS_S2_PHASE1 = "prefInstructionS2Phase1";
        public static final String PREF_INSTRUCTIONS_S2_PHASE2 = "prefInstructionS2Phase2";
        public static final String PREF_INSTRUCTIONS_S3_PHASE1 = "prefInstructionS3Phase1";
        public static final String PREF_INSTRUCTIONS_S3_PHASE2 = "prefInstructionS3Phase2";
        /**
         * The constant name is spelled TOL, but its text is prefInstructionToL. As Java strings
         * the two spellings are not equal, so code that built the key text from the constant name
         * would miss the stored item. The same ToL spelling appears in the TOL best-result and
         * last-result keys.
         */
        public static final String PREF_INSTRUCTIONS_TOL = "prefInstructionToL";
        /**
         * SG1 to SG5 each have one instruction key that is not split by level. Unlike their result
         * keys, which are split by level, every level of a game reads the same instruction item.
         */
        public static final String PREF_INSTRUCTIONS_SG1 = "prefInstructionSG1";
        public static final String PREF_INSTRUCTIONS_SG2 = "prefInstructionSG2";
        public static final String PREF_INSTRUCTIONS_SG3 = "prefInstructionSG3";
        public static final String PREF_INSTRUCTIONS_SG4 = "prefInstructionSG4";
        public static final String PREF_INSTRUCTIONS_SG5 = "prefInstructionSG5";


        //Best results
        public static final String PREF_BESTRESULT_TIME_B1_PHASE1 = "prefBestResultTimeB1Phase1";
        /**
         * Best-result keys are built as prefBestResult, then a measure (Time, Corrects or Errors),
         * then the exercise code, then an optional phase: TIME, B1 and PHASE2 give
         * prefBestResultTimeB1Phase2. A two-phase exercise therefore has six keys, as B1 shows
         * across the line above and the next five, and a one-phase exercise has three.
         */
        public static final String PREF_BESTRESULT_TIME_B1_PHASE2 = "prefBestResultTimeB1Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_B1_PHASE1 = "prefBestResultCorrectsB1Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_B1_PHASE2 = "prefBestResultCorrectsB1Phase2";
        public static final String PREF_BESTRESULT_ERRORS_B1_PHASE1 = "prefBestResultErrorsB1Phase1";
        public static final String PREF_BESTRESULT_ERRORS_B1_PHASE2 = "prefBestResultErrorsB1Phase2";
        public static final String PREF_BESTRESULT_TIME_B2_PHASE1 = "prefBestResultTimeB2Phase1";
        public static final String PREF_BESTRESULT_TIME_B2_PHASE2 = "prefBestResultTimeB2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_B2_PHASE1 = "prefBestResultCorrectsB2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_B2_PHASE2 = "prefBestResultCorrectsB2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_B2_PHASE1 = "prefBestResultErrorsB2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_B2_PHASE2 = "prefBestResultErrorsB2Phase2";
        public static final String PREF_BESTRESULT_TIME_B3_PHASE1 = "prefBestResultTimeB3Phase1";
        public static final String PREF_BESTRESULT_TIME_B3_PHASE2 = "prefBestResultTimeB3Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_B3_PHASE1 = "prefBestResultCorrectsB3Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_B3_PHASE2 = "prefBestResultCorrectsB3Phase2";
        public static final String PREF_BESTRESULT_ERRORS_B3_PHASE1 = "prefBestResultErrorsB3Phase1";
        public static final String PREF_BESTRESULT_ERRORS_B3_PHASE2 = "prefBestResultErrorsB3Phase2";
        public static final String PREF_BESTRESULT_TIME_B4_PHASE1 = "prefBestResultTimeB4Phase1";
        public static final String PREF_BESTRESULT_TIME_B4_PHASE2 = "prefBestResultTimeB4Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_B4_PHASE1 = "prefBestResultCorrectsB4Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_B4_PHASE2 = "prefBestResultCorrectsB4Phase2";
        public static final String PREF_BESTRESULT_ERRORS_B4_PHASE1 = "prefBestResultErrorsB4Phase1";
        public static final String PREF_BESTRESULT_ERRORS_B4_PHASE2 = "prefBestResultErrorsB4Phase2";
        public static final String PREF_BESTRESULT_TIME_C2_PHASE1 = "prefBestResultTimeC2Phase1";
        public static final String PREF_BESTRESULT_TIME_C2_PHASE2 = "prefBestResultTimeC2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_C2_PHASE1 = "prefBestResultCorrectsC2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_C2_PHASE2 = "prefBestResultCorrectsC2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_C2_PHASE1 = "prefBestResultErrorsC2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_C2_PHASE2 = "prefBestResultErrorsC2Phase2";
        /**
         * C3 has exactly three best-result keys, one per measure, because it has no phases. No
         * phase-specific C3 constant exists, so a caller choosing keys by phase has to treat C3 as
         * a one-step exercise.
         */
        public static final String PREF_BESTRESULT_TIME_C3 = "prefBestResultTimeC3";
        public static final String PREF_BESTRESULT_CORRECTS_C3 = "prefBestResultCorrectsC3";
        public static final String PREF_BESTRESULT_ERRORS_C3 = "prefBestResultErrorsC3";
        public static final String PREF_BESTRESULT_TIME_C4_PHASE1 = "prefBestResultTimeC4Phase1";
        public static final String PREF_BESTRESULT_TIME_C4_PHASE2 = "prefBestResultTimeC4Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_C4_PHASE1 = "prefBestResultCorrectsC4Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_C4_PHASE2 = "prefBestResultCorrectsC4Phase2";
        public static final String PREF_BESTRESULT_ERRORS_C4_PHASE1 = "prefBestResultErrorsC4Phase1";
        public static final String PREF_BESTRESULT_ERRORS_C4_PHASE2 = "prefBestResultErrorsC4Phase2";
        public static final String PREF_BESTRESULT_TIME_C5 = "prefBestResultTimeC5";
        public static final String PREF_BESTRESULT_CORRECTS_C5 = "prefBestResultCorrectsC5";
        public static final String PREF_BESTRESULT_ERRORS_C5 = "prefBestResultErrorsC5";
        public static final String PREF_BESTRESULT_TIME_C6 = "prefBestResultTimeC6";
        public static final String PREF_BESTRESULT_CORRECTS_C6 = "prefBestResultCorrectsC6";
        public static final String PREF_BESTRESULT_ERRORS_C6 = "prefBestResultErrorsC6";
        public static final String PREF_BESTRESULT_TIME_C7_PHASE1 = "prefBestResultTimeC7Phase1";
        public static final String PREF_BESTRESULT_TIME_C7_PHASE2 = "prefBestResultTimeC7Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_C7_PHASE1 = "prefBestResultCorrectsC7Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_C7_PHASE2 = "prefBestResultCorrectsC7Phase2";
        public static final String PREF_BESTRESULT_ERRORS_C7_PHASE1 = "prefBestResultErrorsC7Phase1";
        public static final String PREF_BESTRESULT_ERRORS_C7_PHASE2 = "prefBestResultErrorsC7Phase2";
        public static final String PREF_BESTRESULT_TIME_D1 = "prefBestResultTimeD1";
        public static final String PREF_BESTRESULT_CORRECTS_D1 = "prefBestResultCorrectsD1";
        public static final String PREF_BESTRESULT_ERRORS_D1 = "prefBestResultErrorsD1";
        public static final String PREF_BESTRESULT_TIME_D2_PHASE1 = "prefBestResultTimeD2Phase1";
        public static final String PREF_BESTRESULT_TIME_D2_PHASE2 = "prefBestResultTimeD2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_D2_PHASE1 = "prefBestResultCorrectsD2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_D2_PHASE2 = "prefBestResultCorrectsD2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_D2_PHASE1 = "prefBestResultErrorsD2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_D2_PHASE2 = "prefBestResultErrorsD2Phase2";
        public static final String PREF_BESTRESULT_TIME_D3_PHASE1 = "prefBestResultTimeD3Phase1";
        public static final String PREF_BESTRESULT_TIME_D3_PHASE2 = "prefBestResultTimeD3Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_D3_PHASE1 = "prefBestResultCorrectsD3Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_D3_PHASE2 = "prefBestResultCorrectsD3Phase2";
        public static final String PREF_BESTRESULT_ERRORS_D3_PHASE1 = "prefBestResultErrorsD3Phase1";
        public static final String PREF_BESTRESULT_ERRORS_D3_PHASE2 = "prefBestResultErrorsD3Phase2";
        public static final String PREF_BESTRESULT_TIME_F1 = "prefBestResultTimeF1";
        public static final String PREF_BESTRESULT_CORRECTS_F1 = "prefBestResultCorrectsF1";
        public static final String PREF_BESTRESULT_ERRORS_F1 = "prefBestResultErrorsF1";
        public static final String PREF_BESTRESULT_TIME_F2_PHASE1 = "prefBestResultTimeF2Phase1";
        public static final String PREF_BESTRESULT_TIME_F2_PHASE2 = "prefBestResultTimeF2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_F2_PHASE1 = "prefBestResultCorrectsF2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_F2_PHASE2 = "prefBestResultCorrectsF2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_F2_PHASE1 = "prefBestResultErrorsF2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_F2_PHASE2 = "prefBestResultErrorsF2Phase2";
        public static final String PREF_BESTRESULT_TIME_F3 = "prefBestResultTimeF3";
        public static final String PREF_BESTRESULT_CORRECTS_F3 = "prefBestResultCorrectsF3";
        public static final String PREF_BESTRESULT_ERRORS_F3 = "prefBestResultErrorsF3";
        public static final String PREF_BESTRESULT_TIME_F4_PHASE1 = "prefBestResultTimeF4Phase1";
        public static final String PREF_BESTRESULT_TIME_F4_PHASE2 = "prefBestResultTimeF4Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_F4_PHASE1 = "prefBestResultCorrectsF4Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_F4_PHASE2 = "prefBestResultCorrectsF4Phase2";
        public static final String PREF_BESTRESULT_ERRORS_F4_PHASE1 = "prefBestResultErrorsF4Phase1";
        public static final String PREF_BESTRESULT_ERRORS_F4_PHASE2 = "prefBestResultErrorsF4Phase2";
        /**
         * The FTA keys are declared in the order Corrects, Errors, Time rather than Time,
         * Corrects, Errors. Only a key's string determines where its value is stored; declaration
         * order has no effect.
         */
        public static final String PREF_BESTRESULT_CORRECTS_FTA1_PHASE1 = "prefBestResultCorrectsFTA1Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTA1_PHASE2 = "prefBestResultCorrectsFTA1Phase2";
        public static final String PREF_BESTRESULT_ERRORS_FTA1_PHASE1 = "prefBestResultErrorsFTA1Phase1";
        public static final String PREF_BESTRESULT_ERRORS_FTA1_PHASE2 = "prefBestResultErrorsFTA1Phase2";
        public static final String PREF_BESTRESULT_TIME_FTA1_PHASE1 = "prefBestResultTimeFTA1Phase1";
        public static final String PREF_BESTRESULT_TIME_FTA1_PHASE2 = "prefBestResultTimeFTA1Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTA2_PHASE1 = "prefBestResultCorrectsFTA2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTA2_PHASE2 = "prefBestResultCorrectsFTA2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_FTA2_PHASE1 = "prefBestResultErrorsFTA2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_FTA2_PHASE2 = "prefBestResultErrorsFTA2Phase2";
        public static final String PREF_BESTRESULT_TIME_FTA2_PHASE1 = "prefBestResultTimeFTA2Phase1";
        public static final String PREF_BESTRESULT_TIME_FTA2_PHASE2 = "prefBestResultTimeFTA2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTA3A_PHASE1 = "prefBestResultCorrectsFTA3APhase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTA3A_PHASE2 = "prefBestResultCorrectsFTA3APhase2";
        public static final String PREF_BESTRESULT_ERRORS_FTA3A_PHASE1 = "prefBestResultErrorsFTA3APhase1";
        public static final String PREF_BESTRESULT_ERRORS_FTA3A_PHASE2 = "prefBestResultErrorsFTA3APhase2";
        public static final String PREF_BESTRESULT_TIME_FTA3A_PHASE1 = "prefBestResultTimeFTA3APhase1";
        public static final String PREF_BESTRESULT_TIME_FTA3A_PHASE2 = "prefBestResultTimeFTA3APhase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTA4_PHASE1 = "prefBestResultCorrectsFTA4Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTA4_PHASE2 = "prefBestResultCorrectsFTA4Phase2";
        public static final String PREF_BESTRESULT_ERRORS_FTA4_PHASE1 = "prefBestResultErrorsFTA4Phase1";
        public static final String PREF_BESTRESULT_ERRORS_FTA4_PHASE2 = "prefBestResultErrorsFTA4Phase2";
        public static final String PREF_BESTRESULT_TIME_FTA4_PHASE1 = "prefBestResultTimeFTA4Phase1";
        public static final String PREF_BESTRESULT_TIME_FTA4_PHASE2 = "prefBestResultTimeFTA4Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTA5_PHASE1 = "prefBestResultCorrectsFTA5Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTA5_PHASE2 = "prefBestResultCorrectsFTA5Phase2";
        public static final String PREF_BESTRESULT_ERRORS_FTA5_PHASE1 = "prefBestResultErrorsFTA5Phase1";
        public static final String PREF_BESTRESULT_ERRORS_FTA5_PHASE2 = "prefBestResultErrorsFTA5Phase2";
        public static final String PREF_BESTRESULT_TIME_FTA5_PHASE1 = "prefBestResultTimeFTA5Phase1";
        public static final String PREF_BESTRESULT_TIME_FTA5_PHASE2 = "prefBestResultTimeFTA5Phase2";
        /**
         * FTS1 and FTS2 have only Corrects and Time keys, while FTS3A, FTS4 and FTS5 also have
         * Errors keys. Code that records an error count for FTS1 or FTS2 has no constant to use.
         */
        public static final String PREF_BESTRESULT_CORRECTS_FTS1_PHASE1 = "prefBestResultCorrectsFTS1Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTS1_PHASE2 = "prefBestResultCorrectsFTS1Phase2";
        public static final String PREF_BESTRESULT_TIME_FTS1_PHASE1 = "prefBestResultTimeFTS1Phase1";
        public static final String PREF_BESTRESULT_TIME_FTS1_PHASE2 = "prefBestResultTimeFTS1Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTS2_PHASE1 = "prefBestResultCorrectsFTS2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTS2_PHASE2 = "prefBestResultCorrectsFTS2Phase2";
        /**
         * The FTS declarations interleave exercises: the FTS3A error keys sit before the FTS2 time
         * keys, and the FTS4 error keys sit before the FTS3A time keys. Each constant still names
         * its own exercise, so group keys by name, not by position.
         */
        public static final String PREF_BESTRESULT_ERRORS_FTS3A_PHASE1 = "prefBestResultErrorsFTS3APhase1";
        public static final String PREF_BESTRESULT_ERRORS_FTS3A_PHASE2 = "prefBestResultErrorsFTS3APhase2";
        public static final String PREF_BESTRESULT_TIME_FTS2_PHASE1 = "prefBestResultTimeFTS2Phase1";
        public static final String PREF_BESTRESULT_TIME_FTS2_PHASE2 = "prefBestResultTimeFTS2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTS3A_PHASE1 = "prefBestResultCorrectsFTS3APhase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTS3A_PHASE2 = "prefBestResultCorrectsFTS3APhase2";
        public static final String PREF_BESTRESULT_ERRORS_FTS4_PHASE1 = "prefBestResultErrorsFTS4Phase1";
        public static final String PREF_BESTRESULT_ERRORS_FTS4_PHASE2 = "prefBestResultErrorsFTS4Phase2";
        public static final String PREF_BESTRESULT_TIME_FTS3A_PHASE1 = "prefBestResultTimeFTS3APhase1";
        public static final String PREF_BESTRESULT_TIME_FTS3A_PHASE2 = "prefBestResultTimeFTS3APhase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTS4_PHASE1 = "prefBestResultCorrectsFTS4Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTS4_PHASE2 = "prefBestResultCorrectsFTS4Phase2";
        public static final String PREF_BESTRESULT_ERRORS_FTS5_PHASE1 = "prefBestResultErrorsFTS5Phase1";
        public static final String PREF_BESTRESULT_ERRORS_FTS5_PHASE2 = "prefBestResultErrorsFTS5Phase2";
        public static final String PREF_BESTRESULT_TIME_FTS4_PHASE1 = "prefBestResultTimeFTS4Phase1";
        public static final String PREF_BESTRESULT_TIME_FTS4_PHASE2 = "prefBestResultTimeFTS4Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_FTS5_PHASE1 = "prefBestResultCorrectsFTS5Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_FTS5_PHASE2 = "prefBestResultCorrectsFTS5Phase2";
        public static final String PREF_BESTRESULT_TIME_FTS5_PHASE1 = "prefBestResultTimeFTS5Phase1";
        public static final String PREF_BESTRESULT_TIME_FTS5_PHASE2 = "prefBestResultTimeFTS5Phase2";
        public static final String PREF_BESTRESULT_TIME_H1 = "prefBestResultTimeH1";
        public static final String PREF_BESTRESULT_CORRECTS_H1 = "prefBestResultCorrectsH1";
        public static final String PREF_BESTRESULT_ERRORS_H1 = "prefBestResultErrorsH1";
        public static final String PREF_BESTRESULT_TIME_H2_PHASE1 = "prefBestResultTimeH2Phase1";
        public static final String PREF_BESTRESULT_TIME_H2_PHASE2 = "prefBestResultTimeH2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_H2_PHASE1 = "prefBestResultCorrectsH2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_H2_PHASE2 = "prefBestResultCorrectsH2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_H2_PHASE1 = "prefBestResultErrorsH2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_H2_PHASE2 = "prefBestResultErrorsH2Phase2";
        /**
         * H3 keeps separate left and right results, each with Corrects and Time but no Errors.
         * Side LEFT and phase 1 give prefBestResultCorrectsLeftH3Phase1, so one H3 attempt can
         * fill up to eight items across both sides and phases.
         */
        public static final String PREF_BESTRESULT_CORRECTS_LEFT_H3_PHASE1 = "prefBestResultCorrectsLeftH3Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_LEFT_H3_PHASE2 = "prefBestResultCorrectsLeftH3Phase2";
        public static final String PREF_BESTRESULT_TIME_LEFT_H3_PHASE1 = "prefBestResultTimeLeftH3Phase1";
        public static final String PREF_BESTRESULT_TIME_LEFT_H3_PHASE2 = "prefBestResultTimeLeftH3Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_RIGHT_H3_PHASE1 = "prefBestResultCorrectsRightH3Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_RIGHT_H3_PHASE2 = "prefBestResultCorrectsRightH3Phase2";
        public static final String PREF_BESTRESULT_TIME_RIGHT_H3_PHASE1 = "prefBestResultTimeRightH3Phase1";
        public static final String PREF_BESTRESULT_TIME_RIGHT_H3_PHASE2 = "prefBestResultTimeRightH3Phase2";
        public static final String PREF_BESTRESULT_TIME_H4 = "prefBestResultTimeH4";
        public static final String PREF_BESTRESULT_CORRECTS_H4 = "prefBestResultCorrectsH4";
        public static final String PREF_BESTRESULT_ERRORS_H4 = "prefBestResultErrorsH4";
        public static final String PREF_BESTRESULT_TIME_H5_PHASE1 = "prefBestResultTimeH5Phase1";
        public static final String PREF_BESTRESULT_TIME_H5_PHASE2 = "prefBestResultTimeH5Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_H5_PHASE1 = "prefBestResultCorrectsH5Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_H5_PHASE2 = "prefBestResultCorrectsH5Phase2";
        public static final String PREF_BESTRESULT_ERRORS_H5_PHASE1 = "prefBestResultErrorsH5Phase1";
        public static final String PREF_BESTRESULT_ERRORS_H5_PHASE2 = "prefBestResultErrorsH5Phase2";
        public static final String PREF_BESTRESULT_TIME_L1 = "prefBestResultTimeL1";
        public static final String PREF_BESTRESULT_CORRECTS_L1 = "prefBestResultCorrectsL1";
        public static final String PREF_BESTRESULT_ERRORS_L1 = "prefBestResultErrorsL1";
        public static final String PREF_BESTRESULT_TIME_L2_PHASE1 = "prefBestResultTimeL2Phase1";
        public static final String PREF_BESTRESULT_TIME_L2_PHASE2 = "prefBestResultTimeL2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_L2_PHASE1 = "prefBestResultCorrectsL2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_L2_PHASE2 = "prefBestResultCorrectsL2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_L2_PHASE1 = "prefBestResultErrorsL2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_L2_PHASE2 = "prefBestResultErrorsL2Phase2";
        public static final String PREF_BESTRESULT_TIME_L3 = "prefBestResultTimeL3";
        public static final String PREF_BESTRESULT_CORRECTS_L3 = "prefBestResultCorrectsL3";
        public static final String PREF_BESTRESULT_ERRORS_L3 = "prefBestResultErrorsL3";
        public static final String PREF_BESTRESULT_TIME_L4_PHASE1 = "prefBestResultTimeL4Phase1";
        public static final String PREF_BESTRESULT_TIME_L4_PHASE2 = "prefBestResultTimeL4Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_L4_PHASE1 = "prefBestResultCorrectsL4Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_L4_PHASE2 = "prefBestResultCorrectsL4Phase2";
        public static final String PREF_BESTRESULT_ERRORS_L4_PHASE1 = "prefBestResultErrorsL4Phase1";
        public static final String PREF_BESTRESULT_ERRORS_L4_PHASE2 = "prefBestResultErrorsL4Phase2";
        /**
         * L5 uses the same left/right layout as H3, with eight keys: Corrects and Time for each
         * side and each phase, and no Errors key.
         */
        public static final String PREF_BESTRESULT_CORRECTS_LEFT_L5_PHASE1 = "prefBestResultCorrectsLeftL5Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_LEFT_L5_PHASE2 = "prefBestResultCorrectsLeftL5Phase2";
        public static final String PREF_BESTRESULT_TIME_LEFT_L5_PHASE1 = "prefBestResultTimeLeftL5Phase1";
        public static final String PREF_BESTRESULT_TIME_LEFT_L5_PHASE2 = "prefBestResultTimeLeftL5Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_RIGHT_L5_PHASE1 = "prefBestResultCorrectsRightL5Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_RIGHT_L5_PHASE2 = "prefBestResultCorrectsRightL5Phase2";
        public static final String PREF_BESTRESULT_TIME_RIGHT_L5_PHASE1 = "prefBestResultTimeRightL5Phase1";
        public static final String PREF_BESTRESULT_TIME_RIGHT_L5_PHASE2 = "prefBestResultTimeRightL5Phase2";
        public static final String PREF_BESTRESULT_TIME_O1 = "prefBestResultTimeO1";
        public static final String PREF_BESTRESULT_CORRECTS_O1 = "prefBestResultCorrectsO1";
        public static final String PREF_BESTRESULT_ERRORS_O1 = "prefBestResultErrorsO1";
        public static final String PREF_BESTRESULT_TIME_O2_PHASE1 = "prefBestResultTimeO2Phase1";
        public static final String PREF_BESTRESULT_TIME_O2_PHASE2 = "prefBestResultTimeO2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_O2_PHASE1 = "prefBestResultCorrectsO2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_O2_PHASE2 = "prefBestResultCorrectsO2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_O2_PHASE1 = "prefBestResultErrorsO2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_O2_PHASE2 = "prefBestResultErrorsO2Phase2";
        public static final String PREF_BESTRESULT_TIME_O3_PHASE1 = "prefBestResultTimeO3Phase1";
        public static final String PREF_BESTRESULT_TIME_O3_PHASE2 = "prefBestResultTimeO3Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_O3_PHASE1 = "prefBestResultCorrectsO3Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_O3_PHASE2 = "prefBestResultCorrectsO3Phase2";
        public static final String PREF_BESTRESULT_ERRORS_O3_PHASE1 = "prefBestResultErrorsO3Phase1";
        public static final String PREF_BESTRESULT_ERRORS_O3_PHASE2 = "prefBestResultErrorsO3OPhase2";
        public static final String PREF_BESTRESULT_TIME_S1 = "prefBestResultTimeS1";
        public static final String PREF_BESTRESULT_CORRECTS_S1 = "prefBestResultCorrectsS1";
        public static final String PREF_BESTRESULT_ERRORS_S1 = "prefBestResultErrorsS1";
        public static final String PREF_BESTRESULT_TIME_S2_PHASE1 = "prefBestResultTimeS2Phase1";
        public static final String PREF_BESTRESULT_TIME_S2_PHASE2 = "prefBestResultTimeS2Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_S2_PHASE1 = "prefBestResultCorrectsS2Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_S2_PHASE2 = "prefBestResultCorrectsS2Phase2";
        public static final String PREF_BESTRESULT_ERRORS_S2_PHASE1 = "prefBestResultErrorsS2Phase1";
        public static final String PREF_BESTRESULT_ERRORS_S2_PHASE2 = "prefBestResultErrorsS2Phase2";
        public static final String PREF_BESTRESULT_TIME_S3_PHASE1 = "prefBestResultTimeS3Phase1";
        public static final String PREF_BESTRESULT_TIME_S3_PHASE2 = "prefBestResultTimeS3Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_S3_PHASE1 = "prefBestResultCorrectsS3Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_S3_PHASE2 = "prefBestResultCorrectsS3Phase2";
        public static final String PREF_BESTRESULT_ERRORS_S3_PHASE1 = "prefBestResultErrorsS3Phase1";
        public static final String PREF_BESTRESULT_ERRORS_S3_PHASE2 = "prefBestResultErrorsS3Phase2";
        public static final String PREF_BESTRESULT_TIME_TOL = "prefBestResultTimeToL";
        public static final String PREF_BESTRESULT_CORRECTS_TOL = "prefBestResultCorrectsToL";
        public static final String PREF_BESTRESULT_ERRORS_TOL = "prefBestResultErrorsToL";
        /**
         * The F5 left/right keys are declared after the TOL keys rather than next to F4. They
         * still follow the H3 and L5 layout of eight keys, Corrects and Time per side and per
         * phase.
         */
        public static final String PREF_BESTRESULT_CORRECTS_LEFT_F5_PHASE1 = "prefBestResultCorrectsLeftF5Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_LEFT_F5_PHASE2 = "prefBestResultCorrectsLeftF5Phase2";
        public static final String PREF_BESTRESULT_TIME_LEFT_F5_PHASE1 = "prefBestResultTimeLeftF5Phase1";
        public static final String PREF_BESTRESULT_TIME_LEFT_F5_PHASE2 = "prefBestResultTimeLeftF5Phase2";
        public static final String PREF_BESTRESULT_CORRECTS_RIGHT_F5_PHASE1 = "prefBestResultCorrectsRightF5Phase1";
        public static final String PREF_BESTRESULT_CORRECTS_RIGHT_F5_PHASE2 = "prefBestResultCorrectsRightF5Phase2";
        public static final String PREF_BESTRESULT_TIME_RIGHT_F5_PHASE1 = "prefBestResultTimeRightF5Phase1";
        public static final String PREF_BESTRESULT_TIME_RIGHT_F5_PHASE2 = "prefBestResultTimeRightF5Phase2";
        /**
         * G1 and G2 appear only among the result keys; Preferences has no instruction constant for
         * either. Each has one Time, Corrects and Errors key and no phase suffix.
         */
        public static final String PREF_BESTRESULT_TIME_G1 = "prefBestResultTimeG1";
        public static final String PREF_BESTRESULT_CORRECTS_G1 = "prefBestResultCorrectsG1";
        public static final String PREF_BESTRESULT_ERRORS_G1 = "prefBestResultErrorsG1";
        public static final String PREF_BESTRESULT_TIME_G2 = "prefBestResultTimeG2";
        public static final String PREF_BESTRESULT_CORRECTS_G2 = "prefBestResultCorrectsG2";
        public static final String PREF_BESTRESULT_ERRORS_G2 = "prefBestResultErrorsG2";

        //Smart games
        public static final String PREF_BESTRESULT_TIME_SG1_LEVEL1 = "prefBestResultTimeSG1Level1";
        /**
         * Smart-game results are keyed by level instead of phase: prefBestResultTime, then SG3,
         * then Level4 gives prefBestResultTimeSG3Level4. Together with the SG1 Level1 key on the
         * line above, there are 25 time keys here (five games by five levels), followed by 25 move
         * keys.
         */
        public static final String PREF_BESTRESULT_TIME_SG1_LEVEL2 = "prefBestResultTimeSG1Level2";
        public static final String PREF_BESTRESULT_TIME_SG1_LEVEL3 = "prefBestResultTimeSG1Level3";
        public static final String PREF_BESTRESULT_TIME_SG1_LEVEL4 = "prefBestResultTimeSG1Level4";
        public static final String PREF_BESTRESULT_TIME_SG1_LEVEL5 = "prefBestResultTimeSG1Level5";
        public static final String PREF_BESTRESULT_TIME_SG2_LEVEL1 = "prefBestResultTimeSG2Level1";
        public static final String PREF_BESTRESULT_TIME_SG2_LEVEL2 = "prefBestResultTimeSG2Level2";
        public static final String PREF_BESTRESULT_TIME_SG2_LEVEL3 = "prefBestResultTimeSG2Level3";
        public static final String PREF_BESTRESULT_TIME_SG2_LEVEL4 = "prefBestResultTimeSG2Level4";
        public static final String PREF_BESTRESULT_TIME_SG2_LEVEL5 = "prefBestResultTimeSG2Level5";
        public static final String PREF_BESTRESULT_TIME_SG3_LEVEL1 = "prefBestResultTimeSG3Level1";
        public static final String PREF_BESTRESULT_TIME_SG3_LEVEL2 = "prefBestResultTimeSG3Level2";
        public static final String PREF_BESTRESULT_TIME_SG3_LEVEL3 = "prefBestResultTimeSG3Level3";
        public static final String PREF_BESTRESULT_TIME_SG3_LEVEL4 = "prefBestResultTimeSG3Level4";
        public static final String PREF_BESTRESULT_TIME_SG3_LEVEL5 = "prefBestResultTimeSG3Level5";
        public static final String PREF_BESTRESULT_TIME_SG4_LEVEL1 = "prefBestResultTimeSG4Level1";
        public static final String PREF_BESTRESULT_TIME_SG4_LEVEL2 = "prefBestResultTimeSG4Level2";
        public static final String PREF_BESTRESULT_TIME_SG4_LEVEL3 = "prefBestResultTimeSG4Level3";
        public static final String PREF_BESTRESULT_TIME_SG4_LEVEL4 = "prefBestResultTimeSG4Level4";
        public static final String PREF_BESTRESULT_TIME_SG4_LEVEL5 = "prefBestResultTimeSG4Level5";
        public static final String PREF_BESTRESULT_TIME_SG5_LEVEL1 = "prefBestResultTimeSG5Level1";
        public static final String PREF_BESTRESULT_TIME_SG5_LEVEL2 = "prefBestResultTimeSG5Level2";
        public static final String PREF_BESTRESULT_TIME_SG5_LEVEL3 = "prefBestResultTimeSG5Level3";
        public static final String PREF_BESTRESULT_TIME_SG5_LEVEL4 = "prefBestResultTimeSG5Level4";
        public static final String PREF_BESTRESULT_TIME_SG5_LEVEL5 = "prefBestResultTimeSG5Level5";
        /**
         * Move keys use Moves in place of Time. Both measures exist for every game and level, so a
         * finished level can store its time and its move count as separate items.
         */
        public static final String PREF_BESTRESULT_MOVES_SG1_LEVEL1 = "prefBestResultMovesSG1Level1";
        public static final String PREF_BESTRESULT_MOVES_SG2_LEVEL1 = "prefBestResultMovesSG2Level1";
        public static final String PREF_BESTRESULT_MOVES_SG2_LEVEL2 = "prefBestResultMovesSG2Level2";
        public static final String PREF_BESTRESULT_MOVES_SG2_LEVEL3 = "prefBestResultMovesSG2Level3";
        public static final String PREF_BESTRESULT_MOVES_SG2_LEVEL4 = "prefBestResultMovesSG2Level4";
        public static final String PREF_BESTRESULT_MOVES_SG2_LEVEL5 = "prefBestResultMovesSG2Level5";
        public static final String PREF_BESTRESULT_MOVES_SG3_LEVEL1 = "prefBestResultMovesSG3Level1";
        public static final String PREF_BESTRESULT_MOVES_SG3_LEVEL2 = "prefBestResultMovesSG3Level2";
        public static final String PREF_BESTRESULT_MOVES_SG3_LEVEL3 = "prefBestResultMovesSG3Level3";
        public static final String PREF_BESTRESULT_MOVES_SG3_LEVEL4 = "prefBestResultMovesSG3Level4";
        public static final String PREF_BESTRESULT_MOVES_SG3_LEVEL5 = "prefBestResultMovesSG3Level5";
        public static final String PREF_BESTRESULT_MOVES_SG4_LEVEL1 = "prefBestResultMovesSG4Level1";
        public static final String PREF_BESTRESULT_MOVES_SG4_LEVEL2 = "prefBestResultMovesSG4Level2";
        /**
         * The constant name ends in LEVEl2 with a lowercase l, and Java identifiers are
         * case-sensitive, so callers must use that exact spelling. Its text still follows the
         * usual prefBestResultMovesSG1Level2 form. It and the other SG1 level keys up to Level5
         * are declared after SG4 Level2.
         */
        public static final String PREF_BESTRESULT_MOVES_SG1_LEVEl2 = "prefBestResultMovesSG1Level2";
        public static final String PREF_BESTRESULT_MOVES_SG1_LEVEL3 = "prefBestResultMovesSG1Level3";
        public static final String PREF_BESTRESULT_MOVES_SG1_LEVEL4 = "prefBestResultMovesSG1Level4";
        public static final String PREF_BESTRESULT_MOVES_SG1_LEVEL5 = "prefBestResultMovesSG1Level5";
        public static final String PREF_BESTRESULT_MOVES_SG4_LEVEL3 = "prefBestResultMovesSG4Level3";
        public static final String PREF_BESTRESULT_MOVES_SG4_LEVEL4 = "prefBestResultMovesSG4Level4";
        public static final String PREF_BESTRESULT_MOVES_SG4_LEVEL5 = "prefBestResultMovesSG4Level5";
        public static final String PREF_BESTRESULT_MOVES_SG5_LEVEL1 = "prefBestResultMovesSG5Level1";
        public static final String PREF_BESTRESULT_MOVES_SG5_LEVEL2 = "prefBestResultMovesSG5Level2";
        public static final String PREF_BESTRESULT_MOVES_SG5_LEVEL3 = "prefBestResultMovesSG5Level3";
        public static final String PREF_BESTRESULT_MOVES_SG5_LEVEL4 = "prefBestResultMovesSG5Level4";
        public static final String PREF_BESTRESULT_MOVES_SG5_LEVEL5 = "prefBestResultMovesSG5Level5";


        //Last results
        public static final String PREF_LASTRESULT_TIME_B1_PHASE1 = "prefLastResultTimeB1Phase1";
        /**
         * Last-result keys mirror the best-result keys with Last in place of Best:
         * PREF_LASTRESULT_TIME_B1_PHASE2 is prefLastResultTimeB1Phase2, the partner of
         * prefBestResultTimeB1Phase2. The latest score and the record for a measure are therefore
         * separate stored items, and writing one leaves the other as it was.
         */
        public static final String PREF_LASTRESULT_TIME_B1_PHASE2 = "prefLastResultTimeB1Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_B1_PHASE1 = "prefLastResultCorrectsB1Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_B1_PHASE2 = "prefLastResultCorrectsB1Phase2";
        public static final String PREF_LASTRESULT_ERRORS_B1_PHASE1 = "prefLastResultErrorsB1Phase1";
        public static final String PREF_LASTRESULT_ERRORS_B1_PHASE2 = "prefLastResultErrorsB1Phase2";
        public static final String PREF_LASTRESULT_TIME_B2_PHASE1 = "prefLastResultTimeB2Phase1";
        public static final String PREF_LASTRESULT_TIME_B2_PHASE2 = "prefLastResultTimeB2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_B2_PHASE1 = "prefLastResultCorrectsB2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_B2_PHASE2 = "prefLastResultCorrectsB2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_B2_PHASE1 = "prefLastResultErrorsB2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_B2_PHASE2 = "prefLastResultErrorsB2Phase2";
        public static final String PREF_LASTRESULT_TIME_B3_PHASE1 = "prefLastResultTimeB3Phase1";
        public static final String PREF_LASTRESULT_TIME_B3_PHASE2 = "prefLastResultTimeB3Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_B3_PHASE1 = "prefLastResultCorrectsB3Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_B3_PHASE2 = "prefLastResultCorrectsB3Phase2";
        public static final String PREF_LASTRESULT_ERRORS_B3_PHASE1 = "prefLastResultErrorsB3Phase1";
        public static final String PREF_LASTRESULT_ERRORS_B3_PHASE2 = "prefLastResultErrorsB3Phase2";
        public static final String PREF_LASTRESULT_TIME_B4_PHASE1 = "prefLastResultTimeB4Phase1";
        public static final String PREF_LASTRESULT_TIME_B4_PHASE2 = "prefLastResultTimeB4Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_B4_PHASE1 = "prefLastResultCorrectsB4Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_B4_PHASE2 = "prefLastResultCorrectsB4Phase2";
        public static final String PREF_LASTRESULT_ERRORS_B4_PHASE1 = "prefLastResultErrorsB4Phase1";
        public static final String PREF_LASTRESULT_ERRORS_B4_PHASE2 = "prefLastResultErrorsB4Phase2";
        public static final String PREF_LASTRESULT_TIME_C2_PHASE1 = "prefLastResultTimeC2Phase1";
        public static final String PREF_LASTRESULT_TIME_C2_PHASE2 = "prefLastResultTimeC2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_C2_PHASE1 = "prefLastResultCorrectsC2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_C2_PHASE2 = "prefLastResultCorrectsC2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_C2_PHASE1 = "prefLastResultErrorsC2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_C2_PHASE2 = "prefLastResultErrorsC2Phase2";
        /**
         * One-phase exercises such as C3 keep three last-result keys, matching their three
         * best-result keys, so every best-result item in this group has a last-result counterpart
         * of the same shape.
         */
        public static final String PREF_LASTRESULT_TIME_C3 = "prefLastResultTimeC3";
        public static final String PREF_LASTRESULT_CORRECTS_C3 = "prefLastResultCorrectsC3";
        public static final String PREF_LASTRESULT_ERRORS_C3 = "prefLastResultErrorsC3";
        public static final String PREF_LASTRESULT_TIME_C4_PHASE1 = "prefLastResultTimeC4Phase1";
        public static final String PREF_LASTRESULT_TIME_C4_PHASE2 = "prefLastResultTimeC4Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_C4_PHASE1 = "prefLastResultCorrectsC4Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_C4_PHASE2 = "prefLastResultCorrectsC4Phase2";
        public static final String PREF_LASTRESULT_ERRORS_C4_PHASE1 = "prefLastResultErrorsC4Phase1";
        public static final String PREF_LASTRESULT_ERRORS_C4_PHASE2 = "prefLastResultErrorsC4Phase2";
        public static final String PREF_LASTRESULT_TIME_C5 = "prefLastResultTimeC5";
        public static final String PREF_LASTRESULT_CORRECTS_C5 = "prefLastResultCorrectsC5";
        public static final String PREF_LASTRESULT_ERRORS_C5 = "prefLastResultErrorsC5";
        public static final String PREF_LASTRESULT_TIME_C6 = "prefLastResultTimeC6";
        public static final String PREF_LASTRESULT_CORRECTS_C6 = "prefLastResultCorrectsC6";
        public static final String PREF_LASTRESULT_ERRORS_C6 = "prefLastResultErrorsC6";
        public static final String PREF_LASTRESULT_TIME_C7_PHASE1 = "prefLastResultTimeC7Phase1";
        public static final String PREF_LASTRESULT_TIME_C7_PHASE2 = "prefLastResultTimeC7Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_C7_PHASE1 = "prefLastResultCorrectsC7Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_C7_PHASE2 = "prefLastResultCorrectsC7Phase2";
        public static final String PREF_LASTRESULT_ERRORS_C7_PHASE1 = "prefLastResultErrorsC7Phase1";
        public static final String PREF_LASTRESULT_ERRORS_C7_PHASE2 = "prefLastResultErrorsC7Phase2";
        public static final String PREF_LASTRESULT_TIME_D1 = "prefLastResultTimeD1";
        public static final String PREF_LASTRESULT_CORRECTS_D1 = "prefLastResultCorrectsD1";
        public static final String PREF_LASTRESULT_ERRORS_D1 = "prefLastResultErrorsD1";
        public static final String PREF_LASTRESULT_TIME_D2_PHASE1 = "prefLastResultTimeD2Phase1";
        public static final String PREF_LASTRESULT_TIME_D2_PHASE2 = "prefLastResultTimeD2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_D2_PHASE1 = "prefLastResultCorrectsD2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_D2_PHASE2 = "prefLastResultCorrectsD2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_D2_PHASE1 = "prefLastResultErrorsD2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_D2_PHASE2 = "prefLastResultErrorsD2Phase2";
        public static final String PREF_LASTRESULT_TIME_D3_PHASE1 = "prefLastResultTimeD3Phase1";
        public static final String PREF_LASTRESULT_TIME_D3_PHASE2 = "prefLastResultTimeD3Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_D3_PHASE1 = "prefLastResultCorrectsD3Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_D3_PHASE2 = "prefLastResultCorrectsD3Phase2";
        public static final String PREF_LASTRESULT_ERRORS_D3_PHASE1 = "prefLastResultErrorsD3Phase1";
        public static final String PREF_LASTRESULT_ERRORS_D3_PHASE2 = "prefLastResultErrorsD3Phase2";
        public static final String PREF_LASTRESULT_TIME_F1 = "prefLastResultTimeF1";
        public static final String PREF_LASTRESULT_CORRECTS_F1 = "prefLastResultCorrectsF1";
        public static final String PREF_LASTRESULT_ERRORS_F1 = "prefLastResultErrorsF1";
        public static final String PREF_LASTRESULT_TIME_F2_PHASE1 = "prefLastResultTimeF2Phase1";
        public static final String PREF_LASTRESULT_TIME_F2_PHASE2 = "prefLastResultTimeF2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_F2_PHASE1 = "prefLastResultCorrectsF2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_F2_PHASE2 = "prefLastResultCorrectsF2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_F2_PHASE1 = "prefLastResultErrorsF2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_F2_PHASE2 = "prefLastResultErrorsF2Phase2";
        public static final String PREF_LASTRESULT_TIME_F3 = "prefLastResultTimeF3";
        public static final String PREF_LASTRESULT_CORRECTS_F3 = "prefLastResultCorrectsF3";
        public static final String PREF_LASTRESULT_ERRORS_F3 = "prefLastResultErrorsF3";
        public static final String PREF_LASTRESULT_TIME_F4_PHASE1 = "prefLastResultTimeF4Phase1";
        public static final String PREF_LASTRESULT_TIME_F4_PHASE2 = "prefLastResultTimeF4Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_F4_PHASE1 = "prefLastResultCorrectsF4Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_F4_PHASE2 = "prefLastResultCorrectsF4Phase2";
        public static final String PREF_LASTRESULT_ERRORS_F4_PHASE1 = "prefLastResultErrorsF4Phase1";
        public static final String PREF_LASTRESULT_ERRORS_F4_PHASE2 = "prefLastResultErrorsF4Phase2";
        /**
         * As with the best results, the FTA last-result keys are declared in the order Corrects,
         * Errors, Time, and each FTA exercise has all three measures for both phases.
         */
        public static final String PREF_LASTRESULT_CORRECTS_FTA1_PHASE1 = "prefLastResultCorrectsFTA1Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTA1_PHASE2 = "prefLastResultCorrectsFTA1Phase2";
        public static final String PREF_LASTRESULT_ERRORS_FTA1_PHASE1 = "prefLastResultErrorsFTA1Phase1";
        public static final String PREF_LASTRESULT_ERRORS_FTA1_PHASE2 = "prefLastResultErrorsFTA1Phase2";
        public static final String PREF_LASTRESULT_TIME_FTA1_PHASE1 = "prefLastResultTimeFTA1Phase1";
        public static final String PREF_LASTRESULT_TIME_FTA1_PHASE2 = "prefLastResultTimeFTA1Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTA2_PHASE1 = "prefLastResultCorrectsFTA2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTA2_PHASE2 = "prefLastResultCorrectsFTA2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_FTA2_PHASE1 = "prefLastResultErrorsFTA2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_FTA2_PHASE2 = "prefLastResultErrorsFTA2Phase2";
        public static final String PREF_LASTRESULT_TIME_FTA2_PHASE1 = "prefLastResultTimeFTA2Phase1";
        public static final String PREF_LASTRESULT_TIME_FTA2_PHASE2 = "prefLastResultTimeFTA2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTA3A_PHASE1 = "prefLastResultCorrectsFTA3APhase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTA3A_PHASE2 = "prefLastResultCorrectsFTA3APhase2";
        public static final String PREF_LASTRESULT_ERRORS_FTA3A_PHASE1 = "prefLastResultErrorsFTA3APhase1";
        public static final String PREF_LASTRESULT_ERRORS_FTA3A_PHASE2 = "prefLastResultErrorsFTA3APhase2";
        public static final String PREF_LASTRESULT_TIME_FTA3A_PHASE1 = "prefLastResultTimeFTA3APhase1";
        public static final String PREF_LASTRESULT_TIME_FTA3A_PHASE2 = "prefLastResultTimeFTA3APhase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTA4_PHASE1 = "prefLastResultCorrectsFTA4Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTA4_PHASE2 = "prefLastResultCorrectsFTA4Phase2";
        public static final String PREF_LASTRESULT_ERRORS_FTA4_PHASE1 = "prefLastResultErrorsFTA4Phase1";
        public static final String PREF_LASTRESULT_ERRORS_FTA4_PHASE2 = "prefLastResultErrorsFTA4Phase2";
        public static final String PREF_LASTRESULT_TIME_FTA4_PHASE1 = "prefLastResultTimeFTA4Phase1";
        public static final String PREF_LASTRESULT_TIME_FTA4_PHASE2 = "prefLastResultTimeFTA4Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTA5_PHASE1 = "prefLastResultCorrectsFTA5Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTA5_PHASE2 = "prefLastResultCorrectsFTA5Phase2";
        public static final String PREF_LASTRESULT_ERRORS_FTA5_PHASE1 = "prefLastResultErrorsFTA5Phase1";
        public static final String PREF_LASTRESULT_ERRORS_FTA5_PHASE2 = "prefLastResultErrorsFTA5Phase2";
        public static final String PREF_LASTRESULT_TIME_FTA5_PHASE1 = "prefLastResultTimeFTA5Phase1";
        public static final String PREF_LASTRESULT_TIME_FTA5_PHASE2 = "prefLastResultTimeFTA5Phase2";
        /**
         * FTS1 and FTS2 again have no Errors key, while FTS3A to FTS5 do. The interleaved
         * declaration order matches the best-result group, so reading the exercise code in each
         * name is the reliable guide.
         */
        public static final String PREF_LASTRESULT_CORRECTS_FTS1_PHASE1 = "prefLastResultCorrectsFTS1Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTS1_PHASE2 = "prefLastResultCorrectsFTS1Phase2";
        public static final String PREF_LASTRESULT_TIME_FTS1_PHASE1 = "prefLastResultTimeFTS1Phase1";
        public static final String PREF_LASTRESULT_TIME_FTS1_PHASE2 = "prefLastResultTimeFTS1Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTS2_PHASE1 = "prefLastResultCorrectsFTS2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTS2_PHASE2 = "prefLastResultCorrectsFTS2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_FTS3A_PHASE1 = "prefLastResultErrorsFTS3APhase1";
        public static final String PREF_LASTRESULT_ERRORS_FTS3A_PHASE2 = "prefLastResultErrorsFTS3APhase2";
        public static final String PREF_LASTRESULT_TIME_FTS2_PHASE1 = "prefLastResultTimeFTS2Phase1";
        public static final String PREF_LASTRESULT_TIME_FTS2_PHASE2 = "prefLastResultTimeFTS2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTS3A_PHASE1 = "prefLastResultCorrectsFTS3APhase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTS3A_PHASE2 = "prefLastResultCorrectsFTS3APhase2";
        public static final String PREF_LASTRESULT_ERRORS_FTS4_PHASE1 = "prefLastResultErrorsFTS4Phase1";
        public static final String PREF_LASTRESULT_ERRORS_FTS4_PHASE2 = "prefLastResultErrorsFTS4Phase2";
        public static final String PREF_LASTRESULT_TIME_FTS3A_PHASE1 = "prefLastResultTimeFTS3APhase1";
        public static final String PREF_LASTRESULT_TIME_FTS3A_PHASE2 = "prefLastResultTimeFTS3APhase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTS4_PHASE1 = "prefLastResultCorrectsFTS4Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTS4_PHASE2 = "prefLastResultCorrectsFTS4Phase2";
        public static final String PREF_LASTRESULT_ERRORS_FTS5_PHASE1 = "prefLastResultErrorsFTS5Phase1";
        public static final String PREF_LASTRESULT_ERRORS_FTS5_PHASE2 = "prefLastResultErrorsFTS5Phase2";
        public static final String PREF_LASTRESULT_TIME_FTS4_PHASE1 = "prefLastResultTimeFTS4Phase1";
        public static final String PREF_LASTRESULT_TIME_FTS4_PHASE2 = "prefLastResultTimeFTS4Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_FTS5_PHASE1 = "prefLastResultCorrectsFTS5Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_FTS5_PHASE2 = "prefLastResultCorrectsFTS5Phase2";
        public static final String PREF_LASTRESULT_TIME_FTS5_PHASE1 = "prefLastResultTimeFTS5Phase1";
        public static final String PREF_LASTRESULT_TIME_FTS5_PHASE2 = "prefLastResultTimeFTS5Phase2";
        public static final String PREF_LASTRESULT_TIME_H1 = "prefLastResultTimeH1";
        public static final String PREF_LASTRESULT_CORRECTS_H1 = "prefLastResultCorrectsH1";
        public static final String PREF_LASTRESULT_ERRORS_H1 = "prefLastResultErrorsH1";
        public static final String PREF_LASTRESULT_TIME_H2_PHASE1 = "prefLastResultTimeH2Phase1";
        public static final String PREF_LASTRESULT_TIME_H2_PHASE2 = "prefLastResultTimeH2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_H2_PHASE1 = "prefLastResultCorrectsH2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_H2_PHASE2 = "prefLastResultCorrectsH2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_H2_PHASE1 = "prefLastResultErrorsH2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_H2_PHASE2 = "prefLastResultErrorsH2Phase2";
        /**
         * H3 last results split by side just as the best results do:
         * prefLastResultTimeRightH3Phase2 is the last-result partner of
         * prefBestResultTimeRightH3Phase2.
         */
        public static final String PREF_LASTRESULT_CORRECTS_LEFT_H3_PHASE1 = "prefLastResultCorrectsLeftH3Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_LEFT_H3_PHASE2 = "prefLastResultCorrectsLeftH3Phase2";
        public static final String PREF_LASTRESULT_TIME_LEFT_H3_PHASE1 = "prefLastResultTimeLeftH3Phase1";
        public static final String PREF_LASTRESULT_TIME_LEFT_H3_PHASE2 = "prefLastResultTimeLeftH3Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_RIGHT_H3_PHASE1 = "prefLastResultCorrectsRightH3Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_RIGHT_H3_PHASE2 = "prefLastResultCorrectsRightH3Phase2";
        public static final String PREF_LASTRESULT_TIME_RIGHT_H3_PHASE1 = "prefLastResultTimeRightH3Phase1";
        public static final String PREF_LASTRESULT_TIME_RIGHT_H3_PHASE2 = "prefLastResultTimeRightH3Phase2";
        public static final String PREF_LASTRESULT_TIME_H4 = "prefLastResultTimeH4";
        public static final String PREF_LASTRESULT_CORRECTS_H4 = "prefLastResultCorrectsH4";
        public static final String PREF_LASTRESULT_ERRORS_H4 = "prefLastResultErrorsH4";
        public static final String PREF_LASTRESULT_TIME_H5_PHASE1 = "prefLastResultTimeH5Phase1";
        public static final String PREF_LASTRESULT_TIME_H5_PHASE2 = "prefLastResultTimeH5Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_H5_PHASE1 = "prefLastResultCorrectsH5Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_H5_PHASE2 = "prefLastResultCorrectsH5Phase2";
        public static final String PREF_LASTRESULT_ERRORS_H5_PHASE1 = "prefLastResultErrorsH5Phase1";
        public static final String PREF_LASTRESULT_ERRORS_H5_PHASE2 = "prefLastResultErrorsH5Phase2";
        public static final String PREF_LASTRESULT_TIME_L1 = "prefLastResultTimeL1";
        public static final String PREF_LASTRESULT_CORRECTS_L1 = "prefLastResultCorrectsL1";
        public static final String PREF_LASTRESULT_ERRORS_L1 = "prefLastResultErrorsL1";
        public static final String PREF_LASTRESULT_TIME_L2_PHASE1 = "prefLastResultTimeL2Phase1";
        public static final String PREF_LASTRESULT_TIME_L2_PHASE2 = "prefLastResultTimeL2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_L2_PHASE1 = "prefLastResultCorrectsL2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_L2_PHASE2 = "prefLastResultCorrectsL2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_L2_PHASE1 = "prefLastResultErrorsL2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_L2_PHASE2 = "prefLastResultErrorsL2Phase2";
        public static final String PREF_LASTRESULT_TIME_L3 = "prefLastResultTimeL3";
        public static final String PREF_LASTRESULT_CORRECTS_L3 = "prefLastResultCorrectsL3";
        public static final String PREF_LASTRESULT_ERRORS_L3 = "prefLastResultErrorsL3";
        public static final String PREF_LASTRESULT_TIME_L4_PHASE1 = "prefLastResultTimeL4Phase1";
        public static final String PREF_LASTRESULT_TIME_L4_PHASE2 = "prefLastResultTimeL4Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_L4_PHASE1 = "prefLastResultCorrectsL4Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_L4_PHASE2 = "prefLastResultCorrectsL4Phase2";
        public static final String PREF_LASTRESULT_ERRORS_L4_PHASE1 = "prefLastResultErrorsL4Phase1";
        public static final String PREF_LASTRESULT_ERRORS_L4_PHASE2 = "prefLastResultErrorsL4Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_LEFT_L5_PHASE1 = "prefLastResultCorrectsLeftL5Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_LEFT_L5_PHASE2 = "prefLastResultCorrectsLeftL5Phase2";
        public static final String PREF_LASTRESULT_TIME_LEFT_L5_PHASE1 = "prefLastResultTimeLeftL5Phase1";
        public static final String PREF_LASTRESULT_TIME_LEFT_L5_PHASE2 = "prefLastResultTimeLeftL5Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_RIGHT_L5_PHASE1 = "prefLastResultCorrectsRightL5Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_RIGHT_L5_PHASE2 = "prefLastResultCorrectsRightL5Phase2";
        public static final String PREF_LASTRESULT_TIME_RIGHT_L5_PHASE1 = "prefLastResultTimeRightL5Phase1";
        public static final String PREF_LASTRESULT_TIME_RIGHT_L5_PHASE2 = "prefLastResultTimeRightL5Phase2";
        public static final String PREF_LASTRESULT_TIME_O1 = "prefLastResultTimeO1";
        public static final String PREF_LASTRESULT_CORRECTS_O1 = "prefLastResultCorrectsO1";
        public static final String PREF_LASTRESULT_ERRORS_O1 = "prefLastResultErrorsO1";
        public static final String PREF_LASTRESULT_TIME_O2_PHASE1 = "prefLastResultTimeO2Phase1";
        public static final String PREF_LASTRESULT_TIME_O2_PHASE2 = "prefLastResultTimeO2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_O2_PHASE1 = "prefLastResultCorrectsO2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_O2_PHASE2 = "prefLastResultCorrectsO2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_O2_PHASE1 = "prefLastResultErrorsO2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_O2_PHASE2 = "prefLastResultErrorsO2Phase2";
        public static final String PREF_LASTRESULT_TIME_O3_PHASE1 = "prefLastResultTimeO3Phase1";
        public static final String PREF_LASTRESULT_TIME_O3_PHASE2 = "prefLastResultTimeO3Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_O3_PHASE1 = "prefLastResultCorrectsO3Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_O3_PHASE2 = "prefLastResultCorrectsO3Phase2";
        public static final String PREF_LASTRESULT_ERRORS_O3_PHASE1 = "prefLastResultErrorsO3Phase1";
        public static final String PREF_LASTRESULT_ERRORS_O3_PHASE2 = "prefLastResultErrorsO3Phase2";
        public static final String PREF_LASTRESULT_TIME_S1 = "prefLastResultTimeS1";
        public static final String PREF_LASTRESULT_CORRECTS_S1 = "prefLastResultCorrectsS1";
        public static final String PREF_LASTRESULT_ERRORS_S1 = "prefLastResultErrorsS1";
        public static final String PREF_LASTRESULT_TIME_S2_PHASE1 = "prefLastResultTimeS2Phase1";
        public static final String PREF_LASTRESULT_TIME_S2_PHASE2 = "prefLastResultTimeS2Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_S2_PHASE1 = "prefLastResultCorrectsS2Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_S2_PHASE2 = "prefLastResultCorrectsS2Phase2";
        public static final String PREF_LASTRESULT_ERRORS_S2_PHASE1 = "prefLastResultErrorsS2Phase1";
        public static final String PREF_LASTRESULT_ERRORS_S2_PHASE2 = "prefLastResultErrorsS2Phase2";
        public static final String PREF_LASTRESULT_TIME_S3_PHASE1 = "prefLastResultTimeS3Phase1";
        public static final String PREF_LASTRESULT_TIME_S3_PHASE2 = "prefLastResultTimeS3Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_S3_PHASE1 = "prefLastResultCorrectsS3Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_S3_PHASE2 = "prefLastResultCorrectsS3Phase2";
        public static final String PREF_LASTRESULT_ERRORS_S3_PHASE1 = "prefLastResultErrorsS3Phase1";
        public static final String PREF_LASTRESULT_ERRORS_S3_PHASE2 = "prefLastResultErrorsS3Phase2";
        /**
         * The TOL last-result keys keep the mixed-case ToL spelling in their text, matching the
         * best-result and instruction keys. Only the constant names use TOL.
         */
        public static final String PREF_LASTRESULT_TIME_TOL = "prefLastResultTimeToL";
        public static final String PREF_LASTRESULT_CORRECTS_TOL = "prefLastResultCorrectsToL";
        public static final String PREF_LASTRESULT_ERRORS_TOL = "prefLastResultErrorsToL";
        public static final String PREF_LASTRESULT_CORRECTS_LEFT_F5_PHASE1 = "prefLastResultCorrectsLeftF5Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_LEFT_F5_PHASE2 = "prefLastResultCorrectsLeftF5Phase2";
        public static final String PREF_LASTRESULT_TIME_LEFT_F5_PHASE1 = "prefLastResultTimeLeftF5Phase1";
        public static final String PREF_LASTRESULT_TIME_LEFT_F5_PHASE2 = "prefLastResultTimeLeftF5Phase2";
        public static final String PREF_LASTRESULT_CORRECTS_RIGHT_F5_PHASE1 = "prefLastResultCorrectsRightF5Phase1";
        public static final String PREF_LASTRESULT_CORRECTS_RIGHT_F5_PHASE2 = "prefLastResultCorrectsRightF5Phase2";
        public static final String PREF_LASTRESULT_TIME_RIGHT_F5_PHASE1 = "prefLastResultTimeRightF5Phase1";
        public static final String PREF_LASTRESULT_TIME_RIGHT_F5_PHASE2 = "prefLastResultTimeRightF5Phase2";
        /**
         * G1 and G2 last-result keys mirror their best-result keys, three per game, with no phase
         * or level suffix.
         */
        public static final String PREF_LASTRESULT_TIME_G1 = "prefLastResultTimeG1";
        public static final String PREF_LASTRESULT_CORRECTS_G1 = "prefLastResultCorrectsG1";
        public static final String PREF_LASTRESULT_ERRORS_G1 = "prefLastResultErrorsG1";
        public static final String PREF_LASTRESULT_TIME_G2 = "prefLastResultTimeG2";
        public static final String PREF_LASTRESULT_CORRECTS_G2 = "prefLastResultCorrectsG2";
        public static final String PREF_LASTRESULT_ERRORS_G2 = "prefLastResultErrorsG2";

        //Smart games
        public static final String PREF_LASTRESULT_TIME_SG1_LEVEL1 = "prefLastResultTimeSG1Level1";
        /**
         * Last-result time keys for the smart games cover the same five games by five levels as
         * the best results, 25 keys counting the SG1 Level1 key on the line above.
         */
        public static final String PREF_LASTRESULT_TIME_SG1_LEVEL2 = "prefLastResultTimeSG1Level2";
        public static final String PREF_LASTRESULT_TIME_SG1_LEVEL3 = "prefLastResultTimeSG1Level3";
        public static final String PREF_LASTRESULT_TIME_SG1_LEVEL4 = "prefLastResultTimeSG1Level4";
        public static final String PREF_LASTRESULT_TIME_SG1_LEVEL5 = "prefLastResultTimeSG1Level5";
        public static final String PREF_LASTRESULT_TIME_SG2_LEVEL1 = "prefLastResultTimeSG2Level1";
        public static final String PREF_LASTRESULT_TIME_SG2_LEVEL2 = "prefLastResultTimeSG2Level2";
        public static final String PREF_LASTRESULT_TIME_SG2_LEVEL3 = "prefLastResultTimeSG2Level3";
        public static final String PREF_LASTRESULT_TIME_SG2_LEVEL4 = "prefLastResultTimeSG2Level4";
        public static final String PREF_LASTRESULT_TIME_SG2_LEVEL5 = "prefLastResultTimeSG2Level5";
        public static final String PREF_LASTRESULT_TIME_SG3_LEVEL1 = "prefLastResultTimeSG3Level1";
        public static final String PREF_LASTRESULT_TIME_SG3_LEVEL2 = "prefLastResultTimeSG3Level2";
        public static final String PREF_LASTRESULT_TIME_SG3_LEVEL3 = "prefLastResultTimeSG3Level3";
        public static final String PREF_LASTRESULT_TIME_SG3_LEVEL4 = "prefLastResultTimeSG3Level4";
        public static final String PREF_LASTRESULT_TIME_SG3_LEVEL5 = "prefLastResultTimeSG3Level5";
        public static final String PREF_LASTRESULT_TIME_SG4_LEVEL1 = "prefLastResultTimeSG4Level1";
        public static final String PREF_LASTRESULT_TIME_SG4_LEVEL2 = "prefLastResultTimeSG4Level2";
        public static final String PREF_LASTRESULT_TIME_SG4_LEVEL3 = "prefLastResultTimeSG4Level3";
        public static final String PREF_LASTRESULT_TIME_SG4_LEVEL4 = "prefLastResultTimeSG4Level4";
        public static final String PREF_LASTRESULT_TIME_SG4_LEVEL5 = "prefLastResultTimeSG4Level5";
        public static final String PREF_LASTRESULT_TIME_SG5_LEVEL1 = "prefLastResultTimeSG5Level1";
        public static final String PREF_LASTRESULT_TIME_SG5_LEVEL2 = "prefLastResultTimeSG5Level2";
        public static final String PREF_LASTRESULT_TIME_SG5_LEVEL3 = "prefLastResultTimeSG5Level3";
        public static final String PREF_LASTRESULT_TIME_SG5_LEVEL4 = "prefLastResultTimeSG5Level4";
        public static final String PREF_LASTRESULT_TIME_SG5_LEVEL5 = "prefLastResultTimeSG5Level5";
        /**
         * These SG1 move keys are declared in level order, and the Level2 constant here is spelled
         * LEVEL2, unlike its best-result partner PREF_BESTRESULT_MOVES_SG1_LEVEl2. Both texts
         * still end in Level2.
         */
        public static final String PREF_LASTRESULT_MOVES_SG1_LEVEL1 = "prefLastResultMovesSG1Level1";
        public static final String PREF_LASTRESULT_MOVES_SG1_LEVEL2 = "prefLastResultMovesSG1Level2";
        public static final String PREF_LASTRESULT_MOVES_SG1_LEVEL3 = "prefLastResultMovesSG1Level3";
        public static final String PREF_LASTRESULT_MOVES_SG1_LEVEL4 = "prefLastResultMovesSG1Level4";
        public static final String PREF_LASTRESULT_MOVES_SG1_LEVEL5 = "prefLastResultMovesSG1Level5";
        public static final String PREF_LASTRESULT_MOVES_SG2_LEVEL1 = "prefLastResultMovesSG2Level1";
        public static final String PREF_LASTRESULT_MOVES_SG2_LEVEL2 = "prefLastResultMovesSG2Level2";
        public static final String PREF_LASTRESULT_MOVES_SG2_LEVEL3 = "prefLastResultMovesSG2Level3";
        public static final String PREF_LASTRESULT_MOVES_SG2_LEVEL4 = "prefLastResultMovesSG2Level4";
        public static final String PREF_LASTRESULT_MOVES_SG2_LEVEL5 = "prefLastResultMovesSG2Level5";
        public static final String PREF_LASTRESULT_MOVES_SG3_LEVEL1 = "prefLastResultMovesSG3Level1";
        public static final String PREF_LASTRESULT_MOVES_SG3_LEVEL2 = "prefLastResultMovesSG3Level2";
        public static final String PREF_LASTRESULT_MOVES_SG3_LEVEL3 = "prefLastResultMovesSG3Level3";
        public static final String PREF_LASTRESULT_MOVES_SG3_LEVEL4 = "prefLastResultMovesSG3Level4";
        public static final String PREF_LASTRESULT_MOVES_SG3_LEVEL5 = "prefLastResultMovesSG3Level5";
        public static final String PREF_LASTRESULT_MOVES_SG4_LEVEL1 = "prefLastResultMovesSG4Level1";
        public static final String PREF_LASTRESULT_MOVES_SG4_LEVEL2 = "prefLastResultMovesSG4Level2";
        public static final String PREF_LASTRESULT_MOVES_SG4_LEVEL3 = "prefLastResultMovesSG4Level3";
        public static final String PREF_LASTRESULT_MOVES_SG4_LEVEL4 = "prefLastResultMovesSG4Level4";
        public static final String PREF_LASTRESULT_MOVES_SG4_LEVEL5 = "prefLastResultMovesSG4Level5";
        public static final String PREF_LASTRESULT_MOVES_SG5_LEVEL1 = "prefLastResultMovesSG5Level1";
        public static final String PREF_LASTRESULT_MOVES_SG5_LEVEL2 = "prefLastResultMovesSG5Level2";
        public static final String PREF_LASTRESULT_MOVES_SG5_LEVEL3 = "prefLastResultMovesSG5Level3";
        public static final String PREF_LASTRESULT_MOVES_SG5_LEVEL4 = "prefLastResultMovesSG5Level4";
        public static final String PREF_LASTRESULT_MOVES_SG5_LEVEL5 = "prefLastResultMovesSG5Level5";


        //Duodopa
        public static final String PREF_MEDICATION_DUODOPA = "prefMedicationDuodopa";
        /**
         * The medication keys that follow share the prefMedication prefix. START and END are
         * separate stored items from the base key on the line above, so removing or changing one
         * does not touch the others.
         */
        public static final String PREF_MEDICATION_DUODOPA_START = "prefMedicationDuodopaStart";
        public static final String PREF_MEDICATION_DUODOPA_END = "prefMedicationDuodopaEnd";
        public static final String PREF_MEDICATION_APOMORPHINE = "prefMedicationApomorphine";
        public static final String PREF_MEDICATION_DBS = "prefMedicationDBS";

        //Pills
        public static final String PREF_MEDICATION_PILLS = "prefMedicationPills";
        /**
         * The five dose keys are separate items. In the texts of DOSE3 and DOSE4, dose is
         * lowercase, as in prefMedicationPillsdose3, so code must go through these constants
         * rather than build key text from the constant names, since the two spellings are not
         * equal strings.
         */
        public static final String PREF_MEDICATION_PILLS_DOSE1 = "prefMedicationPillsDose1";
        public static final String PREF_MEDICATION_PILLS_DOSE2 = "prefMedicationPillsDose2";
        public static final String PREF_MEDICATION_PILLS_DOSE3 = "prefMedicationPillsdose3";
        public static final String PREF_MEDICATION_PILLS_DOSE4 = "prefMedicationPillsdose4";
        public static final String PREF_MEDICATION_PILLS_DOSE5 = "prefMedicationPillsDose5";

        //Others
        public static final String PREF_MEDICATION_OTHERS = "prefMedicationOthers";
        /**
         * PREF_MEDICATION_OTHERS on the line above and PREF_MEDICATION_OTHERS_INFO have different
         * texts, so the detail text for other medication is stored apart from the base item.
         */
        public static final String PREF_MEDICATION_OTHERS_INFO = "prefMedicationOthersInfo";
        /**
         * PREF_MEDICATION_PILLS_REMINDER and PREF_MEDICATION_REMINDERS have the same text, so they
         * name the same stored item. Writing through either constant changes what the other reads.
         */
        public static final String PREF_MEDICATION_PILLS_REMINDER = "prefMedicationPillsReminders";

        public static final String PREF_MEDICATION_REMINDERS = "prefMedicationPillsReminders";

    }

    /**
     * The app's server. The system property hoop.server (e.g. http://127.0.0.1:8080) stands for
     * all three of its addresses; without it each keeps the one written here. Read at each call.
     */
    public static class Server {
        /**
         * System properties are process-wide, so System.setProperty of hoop.server from any code,
         * tests included, redirects every caller of all three methods at once.
         * System.clearProperty restores each method's written address. The three written addresses
         * differ, but one property cannot point the methods at separate hosts.
         */
        public static String login() { return address("https://service.example"); }
        public static String patients() { return address("https://server.example"); }
        public static String schedules() { return address("https://api.example"); }

        /**
         * The written address is passed as getProperty's default, which is returned only when the
         * key is absent. A property set to any text replaces the written address unchanged;
         * nothing here checks its form or adds a path.
         */
        private static String address(String written) {
            return System.getProperty("hoop.server", written);
        }
    }

    /**
     * Fonts is also an inner class that holds only String constants. As with Preferences, its
     * members are read without an instance, and callers compiled against them keep the copied
     * values until recompiled.
     */
    public class Fonts {

        /**
         * Both names include their extension, one .ttf and one .otf. Code that loads a font by
         * name must pass the full text, because a changed or stripped extension names a different
         * file.
         */
        public static final String NORMAL_FONT = "Montserrat-Light.ttf";
        public static final String BOLD_FONT = "Montserrat-Black.otf";
    }

    /**
     * Portabiles mixes fixed key names with live sensor objects and flags that any class can
     * reassign. Being static, each field exists once and is shared by every reader.
     */
    public static class Portabiles {

        /**
         * Each key's text is its constant's suffix, e.g. KEY_SENSOR_RSSI is SENSOR_RSSI. The four
         * texts are distinct, so a value stored under one key never overwrites another.
         */
        public static final String KEY_KNOWN_SENSOR = "KNOWN_SENSOR";
        public static final String KEY_SENSOR_ADDRESS = "SENSOR_ADDRESS";
        public static final String KEY_SENSOR_NAME = "SENSOR_NAME";
        public static final String KEY_SENSOR_RSSI = "SENSOR_RSSI";

        /**
         * The service manager and event generator references start null and stay null until
         * another class assigns them. Readers must check for null or rely on that assignment
         * having happened first.
         */
        public static BleServiceManager mServiceManager;
        public static SensorEventGenerator mSensorEventGenerator;
        /**
         * The element type is written in full because, inside Constants, the simple name
         * SensorInfo means the nested Constants.SensorInfo class declared below, which would
         * shadow an import. Unlike the lists in Algorithms, this list starts null, so it must be
         * created before anything is added.
         */
        public static ArrayList<hoop.hooppremium.portabiles.SensorInfo> sensorsConnected;

        /**
         * isServiceInit starts false. Nothing here ties it to mServiceManager being non-null, so
         * the code that sets one must keep the other consistent.
         */
        public static boolean isServiceInit;
        /**
         * Because the flag is a plain static boolean, a change written on one thread is not
         * guaranteed to be seen at once by code reading it on another thread.
         */
        public static boolean mEnableWriting; //flag to start writing the data

        /**
         * Taken as multipliers, a raw value of 2000 times sensAccScale gives 1.0, and 32 times
         * sensGyrScale gives 2.0. sensAccScale and normAccScale hold the same number but are
         * separate constants, so either can be changed alone.
         */
        public static final float sensAccScale = 0.0005F;
        public static final float sensGyrScale = 0.0625F;
        public static final float normAccScale = 0.0005F;
        /**
         * normAccXScale is one fifth of normAccScale (0.0001 against 0.0005), so the same raw 5000
         * gives 0.5 with it and 2.5 with normAccScale. The X axis is the only axis given its own
         * factor here.
         */
        public static final float normAccXScale = 0.0001F;
        /**
         * normGyrScale turns a raw 40 into 2.0, while sensGyrScale turns the same 40 into 2.5, so
         * the two gyro factors are not interchangeable.
         */
        public static final float normGyrScale = 0.05F;

        /**
         * startTimestamp defaults to 0.0. A reader that finds 0.0 cannot tell an unset start from
         * a real zero, so it has to be assigned before any offset is taken from it.
         */
        public static double startTimestamp;

    }

    /**
     * Files keeps a single global set of writers per side, so only one recording's files can be
     * open through these fields at a time. Assigning new writers replaces the references to the
     * old ones without closing them.
     */
    public static class Files {

        /**
         * current_user and current_exercise start null. Code that builds a path by string
         * concatenation must assign both first, because Java inserts the text null for a null
         * operand.
         */
        public static String current_user;
        public static String current_exercise;
        /**
         * dirpath is final and both starts and ends with a slash, so appending a file name
         * directly, as in dirpath + "x.csv", yields /HOOP/motor/x.csv with no extra separator.
         */
        public final static String dirpath = "/HOOP/motor/";
        /**
         * The _beep writers form a second left/right pair, separate from fileInOutput_L and
         * fileInOutput_R below. Each of the four FileWriter fields starts null and is opened,
         * wrapped and closed by other classes.
         */
        public static FileWriter fileInOutput_L_beep;
        public static FileWriter fileInOutput_R_beep;
        /**
         * A BufferedWriter keeps text in memory until it is flushed or closed, so data written
         * through fbw_L_beep or fbw_R_beep is not in the file before one of those happens. Closing
         * the buffered writer also closes the FileWriter it wraps.
         */
        public static BufferedWriter fbw_L_beep;
        public static BufferedWriter fbw_R_beep;
        public static FileWriter fileInOutput_L;
        public static FileWriter fileInOutput_R;
        /**
         * fbw_L and fbw_R follow the same buffering rule, so after a recording both must be
         * flushed or closed, or the text still held in memory never reaches the files.
         */
        public static BufferedWriter fbw_L;
        public static BufferedWriter fbw_R;
        /**
         * filepath, filename1 and filename2 start empty rather than null. Concatenating them
         * before assignment therefore yields a shorter string, not the text null, and a check for
         * an unset name must test isEmpty() rather than null.
         */
        public static String filepath = "";
        public static String filename1 = "";
        public static String filename2 = "";

    }

    /**
     * SensorData holds the latest per-side text, first-sample flags, counters and timing value,
     * all read and written by other classes.
     */
    public static class SensorData {

        /**
         * sensor_data_L, sensor_data_R and beep_data_L start null, while beep_data_R starts empty.
         * A null check therefore passes for the right beep string and fails for the left one until
         * something assigns it.
         */
        public static String sensor_data_L;
        public static String sensor_data_R;
        public static String beep_data_L;
        public static String beep_data_R = "";
        /**
         * The two first-sample flags start false and cnt_L and cnt_R start at 0, each independent
         * per side. Resetting a session means resetting all four fields.
         */
        public static boolean flag_first_right;
        public static boolean flag_first_left;
        public static int cnt_L, cnt_R;
        /**
         * isBeep and isStreaming here are separate fields from the same-named ones in Algorithms.
         * Setting SensorData.isStreaming leaves Algorithms.isStreaming unchanged.
         */
        public static boolean isBeep;
        public static boolean isStreaming;
        /**
         * delay defaults to 1000 and is not final, so any class can change it for every reader.
         * Algorithms.delay also starts at 1000 but is a separate field.
         */
        public static int delay = 1000;

    }

    /**
     * SensorInfo holds connection and permission flags for the left and right sensors, feedback
     * targets and timing values. Every boolean in it starts false.
     */
    public static class SensorInfo {

        /**
         * useSensors starts as an empty string, so comparisons such as equals work before
         * assignment without a null check.
         */
        public static String useSensors = "";
        /**
         * textView_feedback starts null, so a view must be assigned before anything writes
         * feedback through it. The field keeps that view referenced until it is reassigned.
         */
        public static TextView textView_feedback;
        /**
         * nameLeftSensor starts null but nameRightSensor starts empty. Calling a method such as
         * equals on the left name before it is assigned throws NullPointerException, while the
         * right name does not.
         */
        public static String nameLeftSensor;
        public static String nameRightSensor = "";

        public static boolean isSensorLeft;
        public static boolean isSensorRight;
        /**
         * The per-side connected flags are independent of isSensorsConnected further down. Nothing
         * here derives the combined flag from them, so whoever updates one must keep the others in
         * step.
         */
        public static boolean isLeftSensorConnected;
        public static boolean isRightSensorConnected;
        public static boolean isSensorsStreaming;
        public static boolean isBlePermission;
        public static boolean isWritingPermission;
        public static boolean isPhysilogUsed;
        /**
         * The upper and lower synchronized flags start false and are never reset here. Once set,
         * they stay true for the rest of the process unless another class clears them.
         */
        public static boolean isUpperAlreadySynchronized;
        public static boolean isLowerAlreadySynchronized;

        /**
         * REFRESH_TIME, CONNECTION_TIMER and SYNCHRONIZATION_TIME are mutable ints despite their
         * constant-style names. At the defaults, CONNECTION_TIMER equals 100 refresh periods
         * (10000 / 100) and SYNCHRONIZATION_TIME equals 30 (3000 / 100).
         */
        public static int REFRESH_TIME = 100;
        public static int CONNECTION_TIMER = 10000;
        public static int SYNCHRONIZATION_TIME = 3000;

        /**
         * bpm and duration start at 0. Integer division by either before assignment would throw
         * ArithmeticException. This bpm is a single int, unrelated to the list of the same name in
         * Algorithms.
         */
        public static int bpm;
        public static int duration;

        public static boolean isSensorsConnected;

    }

    /**
     * Algorithms holds selector codes, exercise counters, shared lists, output text and the
     * current state of each exercise state machine, all as static fields that other classes read
     * and update.
     */
    public static class Algorithms {

        /**
         * The eight selector codes run from 0 to 7 with no gaps or repeats, so they can drive a
         * switch or index an eight-element array. Adding a new code at 8 keeps the existing values
         * stable; renumbering would change the meaning of any code already stored or compared.
         */
        public static final int MEAN = 0;
        public static final int FRONTAL_TRANSFER_FUNCTION = 1;
        public static final int ABS_MEAN = 2;
        public static final int LATERAL_TRANSFER_FUNCTION = 3;
        public static final int WRIST_TWIST_TRANSFER_FUNCTION = 4;
        public static final int FOOT_SIT_TRANSFER_FUNCTION = 5;
        public static final int FOOT_SWING_TRANSFER_FUNCTION = 6;
        public static final int DIAGONAL_TRANSFER_FUNCTION = 7;

        /**
         * isPhaseChanged and isAlgorithmInit start false. They keep whatever value was last
         * written until another class resets them, including across exercises.
         */
        public static boolean isPhaseChanged;

        public static boolean isAlgorithmInit;

        /**
         * These lists are created once, on first use of Algorithms, and never replaced here, so
         * every holder of a reference sees later additions. clear() empties a list in place and
         * keeps the same object. meanStrideTime and CV hold Float while cadence holds Double, so a
         * float value must be widened to double before cadence.add accepts it.
         */
        public static ArrayList<Float> meanStrideTime = new ArrayList<>();
        public static ArrayList<Double> cadence = new ArrayList<>();
        public static ArrayList<Float> CV = new ArrayList<>();

        /**
         * exercisePerformance is created with the other lists and is shared by every reader, so
         * results from one exercise remain in it until something removes them.
         */
        public static ArrayList<Float> exercisePerformance = new ArrayList<>();

        /**
         * This delay starts at 1000, like SensorData.delay, but changing either field leaves the
         * other as it was.
         */
        public static int delay = 1000;
        /**
         * Both reaction-time fields start at 0. A running minimum compared against the default
         * stays 0 unless min_reaction_time is seeded with a larger value first.
         */
        public static int max_reaction_time;
        public static int min_reaction_time;
        /**
         * last_movementOK_time and last_beep_time are longs starting at 0. An interval taken
         * against either before its first assignment equals the whole current clock reading, not a
         * short gap.
         */
        public static long last_movementOK_time;
        /**
         * The ok and wrong movement counters are separate from the per-side counters in
         * Statistics; updating one set does not update the other.
         */
        public static int ok_movements_counter;
        public static int wrong_movements_counter;

        /**
         * The left and right movement counts are independent ints starting at 0, so a per-exercise
         * reset has to clear both.
         */
        public static int countOfMovementsR;
        public static int countOfMovementsL;

        /**
         * peaks_left and peaks_right start null, not empty. Reading their length before an array
         * is assigned throws NullPointerException.
         */
        public static int[] peaks_left;
        public static int[] peaks_right;
        /**
         * missed_beeps_counter starts at 0 and, like the other counters, keeps counting across
         * exercises until another class resets it.
         */
        public static int missed_beeps_counter;

        public static long last_beep_time;
        /**
         * isFirstTimestampCollected and isExerciseStarted start false and are plain statics, so
         * each keeps its last value for the rest of the process.
         */
        public static boolean isFirstTimestampCollected;
        public static boolean isExerciseStarted;

        /**
         * The four ras lists hold Float values per side and are created once, so earlier samples
         * stay in them until a caller clears the lists.
         */
        public static ArrayList<Float> rasGyrZLeft = new ArrayList<>();
        public static ArrayList<Float> rasIndexLeft = new ArrayList<>();
        public static ArrayList<Float> rasGyrZRight = new ArrayList<>();
        public static ArrayList<Float> rasIndexRight = new ArrayList<>();
        /**
         * Algorithms.bpm is a list of Integer values, while SensorInfo.bpm is a single int. They
         * share a name but nothing links them.
         */
        public static ArrayList<Integer> bpm = new ArrayList<>();

        /**
         * outputL, outputR, transferL and transferR start as the text 0, so parsing them, e.g.
         * with Float.parseFloat, yields 0.0 before the first update instead of failing on null.
         */
        public static String outputL = "0", outputR = "0";
        public static String transferL = "0", transferR = "0";

        /**
         * exerciseType starts empty and movement_ask starts at 0. Code branching on them before
         * assignment sees these defaults.
         */
        public static String exerciseType = "";
        public static int movement_ask;
        /**
         * winSize and winSize_Gait are not final, so a change made for one exercise persists into
         * the next until it is reset. At the defaults, winSize is three times winSize_Gait (15
         * against 5).
         */
        public static int winSize = 15;
        public static int winSize_Gait = 5;

        /**
         * last_tts is a long starting at 0. The two feedback strings start empty, so displaying
         * them before the first update shows nothing rather than the text null.
         */
        public static long last_tts;
        public static String textView_exercise_feedback = "";
        public static String textView_time_feedback = "";

        /**
         * noMovementTimer starts null. Replacing the reference does not stop a timer that was
         * already started; a CountDownTimer keeps running until it finishes or its cancel() is
         * called.
         */
        public static boolean isStreaming;
        public static CountDownTimer noMovementTimer;
        public static boolean isBeep;
        /**
         * hasNext starts false and, like the other flags, keeps its last value until another class
         * changes it.
         */
        public static boolean hasNext;

        //States for the FSM
        public static States_Simple exercise_simple_state;
        /**
         * Each state field starts null, not INIT, so each machine needs its starting state
         * assigned before use. A switch on a null enum throws NullPointerException.
         */
        public static States_Counter_Exercise exercise_counter_state;
        public static States_Foot_Sequential exercise_foot_sequential_state;
        public static States_Foot_Swing_Sequential exercise_foot_swing_sequential_state;
        public static States_Foot_Swing_Separately exercise_foot_swing_separately_state;
        public static States_Alternate exercise_alternate_state;
        public static States_WristTwist_Alternate exercise_WristTwist_alternate;
        /**
         * Each state field has its own enum type, so assigning a constant from one enum to
         * another's field does not compile, even where names such as INIT match.
         */
        public static States_Separately exercise_separately_state;

        /**
         * States_Simple has nine constants with ordinals 0 (INIT) to 8 (INDET_1). Reordering them
         * changes ordinal() and the order returned by values().
         */
        public enum States_Simple {

            INIT,
            R0_OK,
            L0_OK,
            R0L0,
            R1_OK,
            L1_OK,
            R1L1,
            INDET_0,
            INDET_1

        }

        /**
         * States_Counter_Exercise has three constants, INIT at ordinal 0 through MOVE_R at 2.
         */
        public enum States_Counter_Exercise {

            INIT,
            HALF_R,
            MOVE_R
        }

        /**
         * States_Separately has eight constants. Names it shares with other enums, such as R0L0,
         * are distinct values of a different type, so comparing across types with == does not
         * compile.
         */
        public enum States_Separately {

            INIT,
            L0_OK,
            R0_OK,
            INDET_INIT,
            R0L0,
            INDET_0,
            R1L0,
            INDET_1
        }

        /**
         * States_Foot_Sequential has twelve constants. The comma after INDET_4 is legal in Java
         * and adds no extra value.
         */
        public enum States_Foot_Sequential {

            INIT,
            L0_OK,
            R0_OK,
            INDET_INIT,
            R0L0_R,
            R1L0,
            R0L0_L,
            R0L1,
            INDET_1,
            INDET_2,
            INDET_3,
            INDET_4,
        }

        /**
         * States_Foot_Swing_Separately has twelve constants, from INIT at ordinal 0 to INDET_0_2
         * at 11.
         */
        public enum States_Foot_Swing_Separately {

            INIT,
            L0_OK,
            R0_OK,
            INDET_INIT,
            R0L0_1,
            R2L0,
            R0L0_2,
            R5L0,
            INDET_0_1,
            INDET_2,
            INDET_5,
            INDET_0_2


        }

        /**
         * States_Foot_Swing_Sequential has twenty constants. Its first eight names match
         * States_Foot_Swing_Separately, but they belong to a different type, so values cannot be
         * assigned or compared between the two enums.
         */
        public enum States_Foot_Swing_Sequential {

            INIT,
            L0_OK,
            R0_OK,
            INDET_INIT,
            R0L0_1,
            R2L0,
            R0L0_2,
            R5L0,
            INDET_0_1,
            INDET_R2,
            INDET_R5,
            INDET_0_2,
            R0L0_3,
            R0L2,
            R0L0_4,
            R0L5,
            INDET_0_3,
            INDET_0_4,
            INDET_L2,
            INDET_L5


        }

        /**
         * States_Alternate has twelve constants and uses L0_INIT and R0_INIT where several other
         * enums use L0_OK and R0_OK.
         */
        public enum States_Alternate {

            INIT,
            L0_INIT,
            R0_INIT,
            INDET_INIT,
            R0_L0_R,
            R1L0,
            R0_L0_L,
            R1_L1_R,
            R0L1,
            R1_L1_L,
            INDET_INTER_1,
            INDET_INTER_2
        }

        /**
         * States_WristTwist_Alternate has twelve constants, INIT at ordinal 0 through INDET_4 at
         * 11.
         */
        public enum States_WristTwist_Alternate{

            INIT,
            L0_OK,
            R0_OK,
            INDET_INIT,
            R0L0,
            R1L0,
            R1L1,
            R0L1,
            INDET_1,
            INDET_2,
            INDET_3,
            INDET_4

        }

    }

    /**
     * The track lists are resource-style path strings. The arrays are public, static and
     * non-final, so any class can replace both their elements and the arrays themselves.
     */
    public static class Music {

        /**
         * gaitMusic has five entries at indexes 0 to 4: gaitMusic[4] is raw/gait5, and index 5
         * throws ArrayIndexOutOfBoundsException.
         */
        public static String[] gaitMusic = {

                "raw/gait1",
                "raw/gait2",
                "raw/gait3",
                "raw/gait4",
                "raw/gait5"

        };

        /**
         * gait2Music has three entries, and the last does not follow the gait2_N form of the first
         * two. Any index chosen must stay below 3.
         */
        public static String[] gait2Music = {

                "raw/gait2_1",
                "raw/gait2_2",
                "raw/g2_100_bpm"

        };

        /**
         * music has seven entries: the five cognitive paths, then music1 and music2. It is a
         * separate array from cognitiveMusic, so editing one leaves the other unchanged.
         */
        public static String[] music = {

                "raw/cognitive1",
                "raw/cognitive2",
                "raw/cognitive3",
                "raw/cognitive4",
                "raw/cognitive5",
                "raw/music1",
                "raw/music2"

        };

        /**
         * cognitiveMusic has the same five texts as the first five entries of music, at the same
         * indexes 0 to 4.
         */
        public static String[] cognitiveMusic = {

                "raw/cognitive1",
                "raw/cognitive2",
                "raw/cognitive3",
                "raw/cognitive4",
                "raw/cognitive5"

        };

        /**
         * drumsMusic has two entries, so an index of 2 or more throws
         * ArrayIndexOutOfBoundsException.
         */
        public static String[] drumsMusic = {

                "raw/drums",
                "raw/drums2"

        };

        /**
         * fingertappingMusic has four entries, at indexes 0 to 3.
         */
        public static String[] fingertappingMusic = {

                "raw/fingertapping1",
                "raw/fingertapping2",
                "raw/fingertapping3",
                "raw/fingertapping4"
        };

    }

    /**
     * SmartGames holds puzzle settings and flags shared by whichever classes run a game. Each
     * field keeps its value across games until reassigned.
     */
    public static class SmartGames {

        /**
         * nSuffleMoves defaults to 75 and is not final, so a change to it applies to every later
         * game in the process.
         */
        public static int nSuffleMoves = 75;
        /**
         * isSolveButtonPressed and isPuzzleSolved start false and stay as last set, so a new game
         * has to clear them itself.
         */
        public static boolean isSolveButtonPressed;

        public static boolean isPuzzleSolved;

        /**
         * nTiles defaults to 3 and is not final, so, as with nSuffleMoves, a change persists for
         * every later game.
         */
        public static int nTiles = 3;

        /**
         * nMovements starts at 0 and is shared, so it keeps counting from its previous value
         * unless a new game resets it.
         */
        public static int nMovements;
    }

    /**
     * Statistics keeps per-side positions, counters and lists. Each left field has a right-side
     * twin that is updated independently.
     */
    public static class Statistics {

        /**
         * Both positions are set to 0 explicitly, which matches the Java default, so they read the
         * same as the unset counters below.
         */
        public static int leftPosition = 0;
        public static int rightPosition = 0;

        /**
         * The wrong-movement counters per side are separate from
         * Algorithms.wrong_movements_counter, so each must be reset on its own.
         */
        public static int nLeftWrongMovementCounter = 0;
        public static int nRightWrongMovementCounter = 0;

        /**
         * leftBPM and rightBPM are created once and hold Double values, so a float must be widened
         * to double before it is added.
         */
        public static ArrayList<Double> leftBPM = new ArrayList<>();
        public static ArrayList<Double> rightBPM = new ArrayList<>();

        /**
         * The four left counters split correct and error counts by whether they were in or out of
         * time. They start at 0 with no initializer and are independent of the right-side set
         * below.
         */
        public static int nLeftCorrectInTime;
        public static int nLeftCorrectOutOfTime;
        public static int nLeftErrorsInTime;
        public static int nLeftErrorsOutOfTime;

        public static int nRightCorrectInTime;
        public static int nRightCorrectOutOfTime;
        public static int nRightErrorsInTime;
        public static int nRightErrorsOutOfTime;

        /**
         * isMovementInTime starts false, the same as the Java default, and keeps its last value
         * between movements until reassigned.
         */
        public static boolean isMovementInTime = false;
    }
}
