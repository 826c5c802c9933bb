/*
 * Keeps the app's persisted settings and exercise results in one private SharedPreferences file,
 * which the constructor opens and stores in a single field that every other method goes through.
 * Apart from the constructor, each public method is a one-line accessor. A getter reads one fixed
 * key and returns a hard-coded fallback while that key has never been written. Its setter opens a
 * fresh editor, puts one value under the same key and calls apply(), which updates the shared
 * in-memory map at once and writes to disk in the background. Nothing links one key to another, so
 * each getter and its setter must keep the same key string and value type.
 */
package hoop.hooppremium.utils;

import android.content.Context;
import android.content.SharedPreferences;

// Shared preferences handle with getters and setters for stored user settings,
// the linked therapist, medication and instruction flags.
public class Preferences {
    /**
     * The only handle to the stored file. The constructor assigns it once and every accessor reads
     * it, so no accessor can run before construction finishes. Each setter builds its own editor
     * from this handle, so two setters called back to back make two separate commits. Another
     * thread can read between them and see the first new value beside the old second one.
     */
    private SharedPreferences sp;

    /**
     * Requires a non-null context: invoking getSharedPreferences on null throws
     * NullPointerException before the field is set. Within one process the platform returns the
     * same shared instance for the same file name. Several Preferences objects built from
     * different contexts therefore read and write one common map, and a value applied through one
     * is visible through the others at once.
     */
    public Preferences(Context context) {
        // MODE_PRIVATE limits the file to this app. The name string is the only thing tying these
        // values to earlier runs. If it changes, an empty file opens and every getter returns its
        // fallback (0 hits, 1000 errors, 1000000 time, empty strings) until new values are stored.
        // Clearing the app's data has the same effect.
        sp = context.getSharedPreferences("HOOPPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns the empty string both when no token was ever stored and when an empty token was
     * stored, so the returned value alone cannot tell those two states apart.
     */
    public String getAuthToken() {
        return sp.getString("prefAuthToken", "");
    }

    /**
     * apply() reports neither success nor failure: the token is in memory when this returns and
     * reaches disk later. Passing null to putString removes the key, so the next getAuthToken()
     * returns the empty fallback rather than null.
     */
    public void setAuthToken(String aToken) {
        sp.edit().putString("prefAuthToken", aToken).apply();
    }

    /**
     * Falls back to false when the flag was never written, so on a fresh install this reads as not
     * a patient until setIsPatient stores true.
     */
    public boolean getIsPatient() {
        return sp.getBoolean("prefIsPatient", false);
    }

    /**
     * Takes a boxed Boolean that putBoolean needs unboxed. A null argument throws
     * NullPointerException while the call arguments are evaluated, after edit() but before
     * apply(), so the discarded editor changes nothing and the stored flag keeps its old value.
     */
    public void setIsPatient(Boolean aIsPatient) {
        sp.edit().putBoolean("prefIsPatient", aIsPatient).apply();
    }

    /**
     * Reads false until written. The flag is kept apart from the therapist string below, so the
     * two can disagree (true with an empty name, or false with a stored name) unless callers
     * update both.
     */
    public boolean getHasTherapist() {
        return sp.getBoolean("prefHasTherapist", false);
    }

    /**
     * Same boxed-argument rule as setIsPatient: a null argument throws during unboxing and nothing
     * is written.
     */
    public void setHasTherapist(Boolean aHasTherapist) {
        sp.edit().putBoolean("prefHasTherapist", aHasTherapist).apply();
    }

    /**
     * The empty string is returned both before anything is linked and after an empty value has
     * been stored.
     */
    public String getLinkedTherapist() {
        return sp.getString("prefTherapist", "");
    }

    /**
     * Stores the string exactly as given, with no trimming or validation. A null argument removes
     * the key, and the getter then falls back to the empty string.
     */
    public void setLinkedTherapist(String aTherapist) {
        sp.edit().putString("prefTherapist", aTherapist).apply();
    }

    /**
     * Fallback is the empty string while no alias has been saved.
     */
    public String getAlias() {
        return sp.getString("prefAlias", "");
    }

    /**
     * Replaces any earlier alias verbatim. As with the other string setters, null removes the key
     * instead of storing a null value.
     */
    public void setAlias(String aAlias) {
        sp.edit().putString("prefAlias", aAlias).apply();
    }

    /**
     * The three storage flags fall back to true, the opposite of the patient and therapist flags,
     * so a fresh install reads all three as enabled until a setter stores false.
     */
    public boolean getMotorStorage() {
        return sp.getBoolean("prefStorageMotor", true);
    }

    /**
     * Despite the parameter name, the argument is the new stored value and not a default. Passing
     * false makes getMotorStorage return false from then on, and the true fallback no longer
     * applies.
     */
    public void setMotorStorage(boolean aDefault) {
        sp.edit().putBoolean("prefStorageMotor", aDefault).apply();
    }

    /**
     * Independent key from the motor flag: changing one storage flag never alters another.
     */
    public boolean getFingertappingStorage() {
        return sp.getBoolean("prefStorageFingertapping", true);
    }

    /**
     * Stores exactly the passed value. The getter's true fallback applies only while this key has
     * never been written.
     */
    public void setFingertappingStorage(boolean aDefault) {
        sp.edit().putBoolean("prefStorageFingertapping", aDefault).apply();
    }

    /**
     * Third storage flag with the same true fallback. A stored false persists across restarts
     * because the file outlives the process.
     */
    public boolean getCognitiveStorage() {
        return sp.getBoolean("prefStorageCognitive", true);
    }

    /**
     * Writes only the cognitive key. The other two storage flags stay at whatever they held
     * before.
     */
    public void setCognitiveStorage(boolean aDefault) {
        sp.edit().putBoolean("prefStorageCognitive", aDefault).apply();
    }

    // Medication
    public boolean getMedicationPills() { return sp.getBoolean("prefMedicationPills", false); }

    /**
     * Writing false here leaves the five dose strings below untouched; they keep whatever was
     * stored last. Whether pills are taken must therefore come from this flag and not from
     * non-empty doses.
     */
    public void setMedicationPills(boolean aTaking) { sp.edit().putBoolean("prefMedicationPills", aTaking).apply();}

    /**
     * Dose values are free-form strings with no enforced format. Any parsing into a time of day
     * happens in the caller and must handle the empty fallback.
     */
    public String getMedicationPillsDose1() { return sp.getString("prefMedicationPillsDose1", "");}

    /**
     * Stored verbatim. The five dose slots are independent keys, so emptying a slot takes an
     * explicit call with an empty string (or null, which removes the key).
     */
    public void setMedicationPillsDose1(String aTime) { sp.edit().putString("prefMedicationPillsDose1", aTime).apply();}

    /**
     * Second slot. It reads the empty string until its own setter runs, whatever slot 1 holds.
     */
    public String getMedicationPillsDose2() { return sp.getString("prefMedicationPillsDose2", "");}

    public void setMedicationPillsDose2(String aTime) { sp.edit().putString("prefMedicationPillsDose2", aTime).apply();}

    /**
     * This key is spelled with a lower-case 'dose3', and setMedicationPillsDose3 uses the same
     * spelling. Keys are case-sensitive, so both sides must keep this exact text or previously
     * saved third doses are no longer found.
     */
    public String getMedicationPillsDose3() { return sp.getString("prefMedicationPillsdose3", "");}

    public void setMedicationPillsDose3(String aTime) { sp.edit().putString("prefMedicationPillsdose3", aTime).apply();}

    /**
     * Shares its lower-case 'dose4' key spelling with the setter below. The same case-sensitivity
     * rule applies.
     */
    public String getMedicationPillsDose4() { return sp.getString("prefMedicationPillsdose4", "");}

    public void setMedicationPillsDose4(String aTime) { sp.edit().putString("prefMedicationPillsdose4", aTime).apply();}

    /**
     * Fifth slot uses the upper-case 'Dose5' spelling, like slots 1 and 2. Empty fallback while
     * unset.
     */
    public String getMedicationPillsDose5() { return sp.getString("prefMedicationPillsDose5", "");}

    public void setMedicationPillsDose5(String aTime) { sp.edit().putString("prefMedicationPillsDose5", aTime).apply();}

    /**
     * Reminder flag falls back to false and is stored apart from the pills flag, so it can read
     * true while the pills flag reads false.
     */
    public boolean getMedicationPillsReminders() { return sp.getBoolean("prefMedicationPillsReminders", false);}

    public void setMedicationPillsReminders(boolean aReminder) { sp.edit().putBoolean("prefMedicationPillsReminders", aReminder).apply();}

    /**
     * Falls back to false. The start and end strings below are kept whatever this flag holds.
     */
    public boolean getMedicationDuodopa() { return sp.getBoolean("prefMedicationDuodopa", false); }

    public void setMedicationDuodopa(boolean aTaking) { sp.edit().putBoolean("prefMedicationDuodopa", aTaking).apply();}

    /**
     * Start and end are independent strings with empty fallbacks. Nothing here checks that either
     * parses as a time or that start comes before end.
     */
    public String getMedicationDuodopaStart() { return sp.getString("prefMedicationDuodopaStart", "");}

    public void setMedicationDuodopaStart(String aTime) { sp.edit().putString("prefMedicationDuodopaStart", aTime).apply();}

    /**
     * Read alongside the start string. An empty result means the key was never written or was
     * stored empty.
     */
    public String getMedicationDuodopaEnd() { return sp.getString("prefMedicationDuodopaEnd", "");}

    public void setMedicationDuodopaEnd(String aTime) { sp.edit().putString("prefMedicationDuodopaEnd", aTime).apply();}

    /**
     * Falls back to true, so before any write this reads as taken, the opposite of the pills
     * flag's false fallback.
     */
    public boolean getMedicationApomorphine() { return sp.getBoolean("prefMedicationApomorphine", true);}

    public void setMedicationApomorphine(boolean aTaking) { sp.edit().putBoolean("prefMedicationApomorphine", aTaking).apply();}

    /**
     * Also falls back to true on a fresh install. Only an explicit setMedicationDBS(false) makes
     * it read false.
     */
    public boolean getMedicationDBS() { return sp.getBoolean("prefMedicationDBS", true);}

    public void setMedicationDBS(boolean aHave) { sp.edit().putBoolean("prefMedicationDBS", aHave).apply();}

    /**
     * Falls back to true. The free-text detail lives under a separate key read by
     * getMedicationOthersInfo, which stays empty until written.
     */
    public boolean getMedicationOthers() { return sp.getBoolean("prefMedicationOthers", true);}

    public void setMedicationOthers(boolean aHave) { sp.edit().putBoolean("prefMedicationOthers", aHave).apply();}

    /**
     * Free text stored as given. Empty when never saved or when an empty string was stored.
     */
    public String getMedicationOthersInfo() { return sp.getString("prefMedicationOthersInfo", "");}

    public void setMedicationOthersInfo(String aInfo) { sp.edit().putString("prefMedicationOthersInfo", aInfo).apply();}

    /**
     * The key text equals the file name passed to getSharedPreferences. File names and the keys
     * inside a file are separate namespaces, so this is just one more boolean key in the file,
     * false until set.
     */
    public boolean getInitMessageViewed() { return sp.getBoolean("HOOPPreferences", false); }

    /**
     * Stores the viewed flag under that key. If any other code stored a non-boolean under the same
     * key, the getter above would throw ClassCastException when it reads it.
     */
    public void setInitMessageViewed(boolean aMsgViewed) { sp.edit().putBoolean("HOOPPreferences", aMsgViewed).apply(); }

    /**
     * Instruction-viewed flags start here. Each reads false until its setter stores true, and each
     * exercise phase has a key of its own, so marking one never marks another.
     */
    public boolean getInstructionsF1Viewed() { return sp.getBoolean("prefInstructionF1", false); }

    /**
     * The parameter is named aSkip but is stored directly as the viewed flag: after
     * setInstructionsF1Viewed(true), getInstructionsF1Viewed() returns true.
     */
    public void setInstructionsF1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionF1", aSkip).apply(); }

    /**
     * Phase 1 and phase 2 keys differ only in their trailing Phase1 or Phase2. A phase-1 write
     * leaves the phase-2 flag at false.
     */
    public boolean getInstructionsF2ViewedPhase1() { return sp.getBoolean("prefInstructionF2Phase1", false); }

    public void setInstructionsF2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionF2Phase1", aSkip).apply(); }

    /**
     * Read independently of phase 1, so both can be false, both true, or either one alone.
     */
    public boolean getInstructionsF2ViewedPhase2() { return sp.getBoolean("prefInstructionF2Phase2", false); }

    public void setInstructionsF2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionF2Phase2", aSkip).apply(); }

    /**
     * A single-phase code: one key with no Phase suffix.
     */
    public boolean getInstructionsF3Viewed() { return sp.getBoolean("prefInstructionF3", false); }

    public void setInstructionsF3Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionF3", aSkip).apply(); }

    /**
     * F4 follows F2's two-phase layout, with two keys and two independent flags.
     */
    public boolean getInstructionsF4ViewedPhase1() { return sp.getBoolean("prefInstructionF4Phase1", false); }

    public void setInstructionsF4ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionF4Phase1", aSkip).apply(); }

    public boolean getInstructionsF4ViewedPhase2() { return sp.getBoolean("prefInstructionF4Phase2", false); }

    public void setInstructionsF4ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionF4Phase2", aSkip).apply(); }

    /**
     * F5 phase flags. Each reads false before its first write, like every instruction flag.
     */
    public boolean getInstructionsF5ViewedPhase1() { return sp.getBoolean("prefInstructionF5Phase1", false); }

    public void setInstructionsF5ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionF5Phase1", aSkip).apply(); }

    public boolean getInstructionsF5ViewedPhase2() { return sp.getBoolean("prefInstructionF5Phase2", false); }

    public void setInstructionsF5ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionF5Phase2", aSkip).apply(); }

    /**
     * L-series flags mirror the F series key for key, with L in place of F. L1 and F1 are
     * unrelated entries in the file.
     */
    public boolean getInstructionsL1Viewed() { return sp.getBoolean("prefInstructionL1", false); }

    public void setInstructionsL1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionL1", aSkip).apply(); }

    /**
     * Two-phase flag. Storing true for phase 1 leaves getInstructionsL2ViewedPhase2() at false
     * until its own setter runs.
     */
    public boolean getInstructionsL2ViewedPhase1() { return sp.getBoolean("prefInstructionL2Phase1", false); }

    public void setInstructionsL2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionL2Phase1", aSkip).apply(); }

    public boolean getInstructionsL2ViewedPhase2() { return sp.getBoolean("prefInstructionL2Phase2", false); }

    public void setInstructionsL2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionL2Phase2", aSkip).apply(); }

    public boolean getInstructionsL3Viewed() { return sp.getBoolean("prefInstructionL3", false); }

    public void setInstructionsL3Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionL3", aSkip).apply(); }

    /**
     * L4 and L5 each have two phase keys, matching F4 and F5.
     */
    public boolean getInstructionsL4ViewedPhase1() { return sp.getBoolean("prefInstructionL4Phase1", false); }

    public void setInstructionsL4ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionL4Phase1", aSkip).apply(); }

    public boolean getInstructionsL4ViewedPhase2() { return sp.getBoolean("prefInstructionL4Phase2", false); }

    public void setInstructionsL4ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionL4Phase2", aSkip).apply(); }

    public boolean getInstructionsL5ViewedPhase1() { return sp.getBoolean("prefInstructionL5Phase1", false); }

    public void setInstructionsL5ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionL5Phase1", aSkip).apply(); }

    public boolean getInstructionsL5ViewedPhase2() { return sp.getBoolean("prefInstructionL5Phase2", false); }

    public void setInstructionsL5ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionL5Phase2", aSkip).apply(); }

    /**
     * D-series flags: D1 uses a single key, while D2 and D3 each have two phase keys.
     */
    public boolean getInstructionsD1Viewed() { return sp.getBoolean("prefInstructionD1", false); }

    public void setInstructionsD1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionD1", aSkip).apply(); }

    public boolean getInstructionsD2ViewedPhase1() { return sp.getBoolean("prefInstructionD2Phase1", false); }

    public void setInstructionsD2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionD2Phase1", aSkip).apply(); }

    public boolean getInstructionsD2ViewedPhase2() { return sp.getBoolean("prefInstructionD2Phase2", false); }

    public void setInstructionsD2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionD2Phase2", aSkip).apply(); }

    /**
     * D3 is stored per phase, unlike D1.
     */
    public boolean getInstructionsD3ViewedPhase1() { return sp.getBoolean("prefInstructionD3Phase1", false); }

    public void setInstructionsD3ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionD3Phase1", aSkip).apply(); }

    public boolean getInstructionsD3ViewedPhase2() { return sp.getBoolean("prefInstructionD3Phase2", false); }

    public void setInstructionsD3ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionD3Phase2", aSkip).apply(); }

    /**
     * O1 uses a single key. O2 and O3 below each have two phase keys.
     */
    public boolean getInstructionsO1Viewed() { return sp.getBoolean("prefInstructionO1", false); }

    public void setInstructionsO1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionO1", aSkip).apply(); }

    public boolean getInstructionsO2ViewedPhase1() { return sp.getBoolean("prefInstructionO2Phase1", false); }

    public void setInstructionsO2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionO2Phase1", aSkip).apply(); }

    public boolean getInstructionsO2ViewedPhase2() { return sp.getBoolean("prefInstructionO2Phase2", false); }

    public void setInstructionsO2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionO2Phase2", aSkip).apply(); }

    public boolean getInstructionsO3ViewedPhase1() { return sp.getBoolean("prefInstructionO3Phase1", false); }

    public void setInstructionsO3ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionO3Phase1", aSkip).apply(); }

    public boolean getInstructionsO3ViewedPhase2() { return sp.getBoolean("prefInstructionO3Phase2", false); }

    public void setInstructionsO3ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionO3Phase2", aSkip).apply(); }

    /**
     * H-series flags: H1 and H4 use one key each, while H2, H3 and H5 have two.
     */
    public boolean getInstructionsH1Viewed() { return sp.getBoolean("prefInstructionH1", false); }

    public void setInstructionsH1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionH1", aSkip).apply(); }

    public boolean getInstructionsH2ViewedPhase1() { return sp.getBoolean("prefInstructionH2Phase1", false); }

    public void setInstructionsH2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionH2Phase1", aSkip).apply(); }

    public boolean getInstructionsH2ViewedPhase2() { return sp.getBoolean("prefInstructionH2Phase2", false); }

    public void setInstructionsH2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionH2Phase2", aSkip).apply(); }

    public boolean getInstructionsH3ViewedPhase1() { return sp.getBoolean("prefInstructionH3Phase1", false); }

    public void setInstructionsH3ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionH3Phase1", aSkip).apply(); }

    public boolean getInstructionsH3ViewedPhase2() { return sp.getBoolean("prefInstructionH3Phase2", false); }

    public void setInstructionsH3ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionH3Phase2", aSkip).apply(); }

    /**
     * Single-key flag between two-phase neighbours, with no phase suffix in its key.
     */
    public boolean getInstructionsH4Viewed() { return sp.getBoolean("prefInstructionH4", false); }

    public void setInstructionsH4Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionH4", aSkip).apply(); }

    public boolean getInstructionsH5ViewedPhase1() { return sp.getBoolean("prefInstructionH5Phase1", false); }

    public void setInstructionsH5ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionH5Phase1", aSkip).apply(); }

    public boolean getInstructionsH5ViewedPhase2() { return sp.getBoolean("prefInstructionH5Phase2", false); }

    public void setInstructionsH5ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionH5Phase2", aSkip).apply(); }

    /**
     * B-series flags: all four codes are stored per phase, and none uses a single key.
     */
    public boolean getInstructionsB1ViewedPhase1() { return sp.getBoolean("prefInstructionB1Phase1", false); }

    public void setInstructionsB1ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionB1Phase1", aSkip).apply(); }

    public boolean getInstructionsB1ViewedPhase2() { return sp.getBoolean("prefInstructionB1Phase2", false); }

    public void setInstructionsB1ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionB1Phase2", aSkip).apply(); }

    public boolean getInstructionsB2ViewedPhase1() { return sp.getBoolean("prefInstructionB2Phase1", false); }

    public void setInstructionsB2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionB2Phase1", aSkip).apply(); }

    public boolean getInstructionsB2ViewedPhase2() { return sp.getBoolean("prefInstructionB2Phase2", false); }

    public void setInstructionsB2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionB2Phase2", aSkip).apply(); }

    public boolean getInstructionsB3ViewedPhase1() { return sp.getBoolean("prefInstructionB3Phase1", false); }

    public void setInstructionsB3ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionB3Phase1", aSkip).apply(); }

    public boolean getInstructionsB3ViewedPhase2() { return sp.getBoolean("prefInstructionB3Phase2", false); }

    public void setInstructionsB3ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionB3Phase2", aSkip).apply(); }

    public boolean getInstructionsB4ViewedPhase1() { return sp.getBoolean("prefInstructionB4Phase1", false); }

    public void setInstructionsB4ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionB4Phase1", aSkip).apply(); }

    public boolean getInstructionsB4ViewedPhase2() { return sp.getBoolean("prefInstructionB4Phase2", false); }

    public void setInstructionsB4ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionB4Phase2", aSkip).apply(); }

    /**
     * S1 uses a single key. S2 and S3 are split by phase.
     */
    public boolean getInstructionsS1Viewed() { return sp.getBoolean("prefInstructionS1", false); }

    public void setInstructionsS1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionS1", aSkip).apply(); }

    public boolean getInstructionsS2ViewedPhase1() { return sp.getBoolean("prefInstructionS2Phase1", false); }

    public void setInstructionsS2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionS2Phase1", aSkip).apply(); }

    public boolean getInstructionsS2ViewedPhase2() { return sp.getBoolean("prefInstructionS2Phase2", false); }

    public void setInstructionsS2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionS2Phase2", aSkip).apply(); }

    public boolean getInstructionsS3ViewedPhase1() { return sp.getBoolean("prefInstructionS3Phase1", false); }

    public void setInstructionsS3ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionS3Phase1", aSkip).apply(); }

    public boolean getInstructionsS3ViewedPhase2() { return sp.getBoolean("prefInstructionS3Phase2", false); }

    public void setInstructionsS3ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionS3Phase2", aSkip).apply(); }

    /**
     * FTS setters name their argument aViewed. The passed boolean is stored as is, exactly as with
     * the aSkip setters above.
     */
    public boolean getInstructionsFTS1Viewed() { return sp.getBoolean("prefInstructionFTS1", false); }

    public void setInstructionsFTS1Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS1", aViewed).apply(); }

    public boolean getInstructionsFTS2Viewed() { return sp.getBoolean("prefInstructionFTS2", false); }

    public void setInstructionsFTS2Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS2", aViewed).apply(); }

    /**
     * The code FTS3A keeps its trailing A in the key (prefInstructionFTS3A). Any code that reads
     * or writes this flag directly must use that exact text.
     */
    public boolean getInstructionsFTS3AViewed() { return sp.getBoolean("prefInstructionFTS3A", false); }

    public void setInstructionsFTS3AViewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS3A", aViewed).apply(); }

    /**
     * Setter placed before its getter. Order within the class has no effect; only the shared key
     * matters.
     */
    public void setInstructionsFTS4Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS4", aViewed).apply(); }

    public boolean getInstructionsFTS4Viewed() { return sp.getBoolean("prefInstructionFTS4", false); }

    /**
     * Same reversed order as FTS4. Getter and setter still share one key.
     */
    public void setInstructionsFTS5Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS5", aViewed).apply(); }

    public boolean getInstructionsFTS5Viewed() { return sp.getBoolean("prefInstructionFTS5", false); }

    /**
     * FTA flags follow the FTS layout with FTA in the key, and FTA3A keeps its trailing A as well.
     */
    public boolean getInstructionsFTA1Viewed() { return sp.getBoolean("prefInstructionFTA1", false); }

    public void setInstructionsFTA1Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA1", aViewed).apply(); }

    public boolean getInstructionsFTA2Viewed() { return sp.getBoolean("prefInstructionFTA2", false); }

    public void setInstructionsFTA2Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA2", aViewed).apply(); }

    /**
     * Reads false until setInstructionsFTA3AViewed(true) has run.
     */
    public boolean getInstructionsFTA3AViewed() { return sp.getBoolean("prefInstructionFTA3A", false); }

    public void setInstructionsFTA3AViewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA3A", aViewed).apply(); }

    public boolean getInstructionsFTA4Viewed() { return sp.getBoolean("prefInstructionFTA4", false); }

    public void setInstructionsFTA4Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA4", aViewed).apply(); }

    public boolean getInstructionsFTA5Viewed() { return sp.getBoolean("prefInstructionFTA5", false); }

    public void setInstructionsFTA5Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA5", aViewed).apply(); }

    /******************************
     * SHARE PREF: TOL            *
     ******************************/

    // TOL: Check if the instruction has been shown to the user.
    public boolean getInstructionsToLViewed() {
        return sp.getBoolean("prefInstructionToL", false);
    }
    /**
     * Storing true here is what makes the getter above return true. The change is visible in
     * memory at once and reaches disk asynchronously.
     */
    public void setInstructionsToLViewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionToL", viewed).apply();
    }

    /*********************************
     * SHARE PREF: C2                *
     *********************************/

    // C2: Check if the instruction of phase 1 has been shown to the user.
    public boolean getInstructionsC2ViewedPhase1() {
        return sp.getBoolean("prefInstructionC2Phase1", false);
    }
    /**
     * Phase setters write only their own key. Marking phase 1 viewed leaves phase 2 at false.
     */
    public void setInstructionsC2ViewedPhase1(boolean viewed) {
        sp.edit().putBoolean("prefInstructionC2Phase1", viewed).apply();
    }
    // C2: Check if the instruction of phase 2 has been shown to the user.
    public boolean getInstructionsC2ViewedPhase2() {
        return sp.getBoolean("prefInstructionC2Phase2", false);
    }
    /**
     * Phase-2 setter, independent of the phase-1 key above.
     */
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
    /**
     * Single-key flag: one boolean covers C3, with no phase split.
     */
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
    /**
     * C4 follows C2's two-key layout.
     */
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
    /**
     * Single key, false until this setter stores true.
     */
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
    /**
     * Same single-key pattern as C5.
     */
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
    /**
     * C7 returns to the two-phase layout. Each phase flag is written separately.
     */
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
    /**
     * SG flags use one key per code with no phase split. SG1 through SG5 are independent of one
     * another.
     */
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
    /**
     * Writing SG2 never changes SG1 or SG3.
     */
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
    /**
     * Stores the SG4 viewed flag under its own key.
     */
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
    /**
     * Last flag in the instruction group. Like the others it stays false until written.
     */
    public void setInstructionsSG5Viewed(boolean viewed) {
        sp.edit().putBoolean("prefInstructionSG5", viewed).apply();
    }

    /******************************
     * SHARE PREF: F1             *
     ******************************/

    // F1: Check the last result of hits.
    public int getLastCorrectResultF1() {
        // Results start here. For each code, separate keys hold the last hits, errors and time.
        // Hits fall back to 0 while unset, so a never-played F1 reads 0 hits.
        return sp.getInt("prefLastResultCorrectsF1", 0);
    }
    /**
     * Overwrites the previous value unconditionally. Only the latest value is kept, with no
     * history.
     */
    public void setLastCorrectResultF1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsF1", hit).apply();
    }

    // F1: Check the last result of misses.
    public int getLastErrorsResultF1() {
        // Errors fall back to 1000 while unset, unlike the 0 fallback for hits. Read together
        // before any play, F1 gives 0 hits and 1000 errors.
        return sp.getInt("prefLastResultErrorsF1", 1000);
    }
    /**
     * The argument replaces the stored count as is. No range check is made, so 0 and negative
     * numbers are stored unchanged.
     */
    public void setLastErrorsResultF1(int miss) {
        sp.edit().putInt("prefLastResultErrorsF1", miss).apply();
    }

    // F1: Check the MRT of the last result.
    public float getLastMRTResultF1() {
        // Time is stored as a float, with 1000000.0f as the fallback while unset. The cast turns
        // the double literal into a float, and one million is exactly representable, so the
        // fallback compares equal to 1000000f.
        return sp.getFloat("prefLastResultTimeF1", (float) 1000000.0);
    }
    /**
     * A float keeps about seven significant digits, so 1234.5678f is held only to roughly
     * 1234.568. Callers already pass a float, so any rounding from double happened before this
     * call.
     */
    public void setLastMRTResultF1(float time) {
        sp.edit().putFloat("prefLastResultTimeF1", time).apply();
    }

    /************************************
     * SHARE PREF: F2                   *
     ************************************/

    // F2: Check the last result of hits of phase 1.
    public int getLastCorrectResultF2Phase1() {
        // F2 splits every result by phase, giving six keys for last hits, errors and time.
        return sp.getInt("prefLastResultCorrectsF2Phase1", 0);
    }
    /**
     * Writes only the phase-1 hits key. After setLastCorrectResultF2Phase1(14), phase 1 reads 14
     * while phase 2 still reads 0 if never written.
     */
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
        // Same 1000 fallback as F1 errors, kept per phase.
        return sp.getInt("prefLastResultErrorsF2Phase1", 1000);
    }
    public void setLastErrorsResultF2Phase1(int miss) {
        sp.edit().putInt("prefLastResultErrorsF2Phase1", miss).apply();
    }
    // F2: Check the last result of misses of phase 2.
    public int getLastErrorsResultF2Phase2() {
        // Phase-2 errors read 1000 until written, whatever phase 1 holds.
        return sp.getInt("prefLastResultErrorsF2Phase2", 1000);
    }
    public void setLastErrorsResultF2Phase2(int miss) {
        sp.edit().putInt("prefLastResultErrorsF2Phase2", miss).apply();
    }

    // F2: Check the MRT of the last result of phase 1.
    public float getLastMRTResultF2Phase1() {
        // Phase-1 time key. Writing it leaves phase 2 at its previous value or at the 1000000
        // fallback.
        return sp.getFloat("prefLastResultTimeF2Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultF2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeF2Phase1", time).apply();
    }
    // F2: Check the MRT of the last result of phase 2.
    public float getLastMRTResultF2Phase2() {
        // Phase-2 time, read with the same one-million fallback.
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
        // F3 is single-phase: three keys in total, as for F1.
        return sp.getInt("prefLastResultCorrectsF3", 0);
    }
    public void setLastCorrectResultF3(int hit) {
        sp.edit().putInt("prefLastResultCorrectsF3", hit).apply();
    }

    // F3: Check the last result of misses.
    public int getLastErrorsResultF3() {
        // Reads 1000 until the first F3 errors are stored.
        return sp.getInt("prefLastResultErrorsF3", 1000);
    }
    public void setLastErrorsResultF3(int miss) {
        sp.edit().putInt("prefLastResultErrorsF3", miss).apply();
    }

    // F3: Check the MRT of the last result.
    public float getLastMRTResultF3() {
        // Time fallback 1000000.0f while unset.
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
        // F4 uses the same six-key, two-phase layout as F2.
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
        // Phase-1 errors fall back to 1000.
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
        // Phase-1 time, independent of phase 2.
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
        // F5 splits by side as well as by phase: left hits, right hits, left time and right time
        // for each phase. That makes eight keys in total, none of them for errors.
        return sp.getInt("prefLastResultCorrectsLeftF5Phase1", 0);
    }
    /**
     * The setter name puts Left before F5 while the getter above puts F5 before Left. Both use the
     * same key, so the two still form one pair.
     */
    public void setLastCorrectResultLeftF5Phase1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsLeftF5Phase1", hit).apply();
    }
    // F5: Check the last result of left hits of phase 2.
    public int getLastCorrectResultLeftF5Phase2() {
        // Phase-2 left hits fall back to 0.
        return sp.getInt("prefLastResultCorrectsLeftF5Phase2", 0);
    }
    public void setLastCorrectResultLeftF5Phase2(int hit) {
        sp.edit().putInt("prefLastResultCorrectsLeftF5Phase2", hit).apply();
    }
    // F5: Check the last result of right hits of phase 1.
    public int getLastCorrectsResultRightF5Phase1() {
        // Right-hand counts fall back to 1000 rather than the 0 used for left-hand counts. An
        // unplayed F5 phase therefore reads 0 left hits and 1000 right hits.
        return sp.getInt("prefLastResultCorrectsRightF5Phase1", 1000);
    }
    /**
     * The argument is named miss but is stored as the right-hand count, under the same key the
     * getter above reads.
     */
    public void setLastCorrectsResultRightF5Phase1(int miss) {
        sp.edit().putInt("prefLastResultCorrectsRightF5Phase1", miss).apply();
    }
    // F5: Check the last result of right hits of phase 2.
    public int getLastCorrectsResultRightF5Phase2() {
        // Phase-2 right count, also falling back to 1000.
        return sp.getInt("prefLastResultCorrectsRightF5Phase2", 1000);
    }
    public void setLastCorrectsResultRightF5Phase2(int miss) {
        sp.edit().putInt("prefLastResultCorrectsRightF5Phase2", miss).apply();
    }

    // F5: Check the MRT of the left hits of the last result of phase 1.
    public float getLastMRTResultLeftF5Phase1() {
        // Left and right times are separate keys, each falling back to 1000000.0f.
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
        // Right-hand time for phase 1. It never shares a value with the left-hand time.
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
        // L1 results mirror the F1 layout: hits fall back to 0.
        return sp.getInt("prefLastResultCorrectsL1", 0);
    }
    public void setLastCorrectResultL1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsL1", hit).apply();
    }

    // L1: Check the last result of misses.
    public int getLastErrorsResultL1() {
        // Errors fall back to 1000 until written.
        return sp.getInt("prefLastResultErrorsL1", 1000);
    }
    public void setLastErrorsResultL1(int miss) {
        sp.edit().putInt("prefLastResultErrorsL1", miss).apply();
    }

    // L1: Check the MRT of the last result.
    public float getLastMRTResultL1() {
        // Time falls back to 1000000.0f.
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
        // L2 uses two phases and six keys, as F2 does.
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
        // Phase-1 errors read 1000 until stored.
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
        // Phase-1 time with the one-million fallback.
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
        // L3 is single-phase, like F3.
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
        // L4 follows the two-phase layout of F4.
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
        // Reads 1000 until the phase-1 errors are stored.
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
        // L5 mirrors F5: split by side and phase, with no error keys.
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
        // As in F5, the right-hand count falls back to 1000 while the left-hand count falls back
        // to 0.
        return sp.getInt("prefLastResultCorrectsRightL5Phase1", 1000);
    }
    /**
     * The argument named miss is stored as the right-hand count.
     */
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
        // Left time for phase 1, falling back to 1000000.0f.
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
        // Right time for phase 1, under a key separate from the left time.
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
        // D1 results: three keys, with hits falling back to 0.
        return sp.getInt("prefLastResultCorrectsD1", 0);
    }
    public void setLastCorrectResultD1(int hit) {
        sp.edit().putInt("prefLastResultCorrectsD1", hit).apply();
    }

    // D1: Check the last result of misses.
    public int getLastErrorsResultD1() {
        // Errors fall back to 1000.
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
        // D2 splits results by phase across six keys.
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
        // Phase-1 errors fall back to 1000.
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
        // Phase-1 time, independent of phase 2.
        return sp.getFloat("prefLastResultTimeD2Phase1", (float) 1000000.0);
    }
    public void setLastMRTResultD2Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeD2Phase1", time).apply();
    }
    // D2: Check the MRT of the last result of phase 2.
    public float getLastMRTResultD2Phase2() {
        return sp.getFloat("prefLastResultTimeD2Phase2", (float) 1000000.0);
    }

    public void setLastMRTResultD2Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeD2Phase2", time).apply();
    }

    /**
     * D3 results use two phases, with the same key layout as D2.
     */
    public int getLastCorrectResultD3Phase1() {
        return sp.getInt("prefLastResultCorrectsD3Phase1", 0);
    }

    /**
     * The argument is stored as given. A later call replaces it with no comparison against the
     * earlier value.
     */
    public void setLastCorrectResultD3Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsD3Phase1", correct).apply();
    }

    public int getLastCorrectResultD3Phase2() {
        return sp.getInt("prefLastResultCorrectsD3Phase2", 0);
    }

    public void setLastCorrectResultD3Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsD3Phase2", correct).apply();
    }

    /**
     * Phase-1 errors fall back to 1000.
     */
    public int getLastErrorsResultD3Phase1() {
        return sp.getInt("prefLastResultErrorsD3Phase1", 1000);
    }

    public void setLastErrorsResultD3Phase1(int errors) {

        sp.edit().putInt("prefLastResultErrorsD3Phase1", errors).apply();
    }

    public int getLastErrorsResultD3Phase2() {
        return sp.getInt("prefLastResultErrorsD3Phase2", 1000);
    }

    public void setLastErrorsResultD3Phase2(int errors) {

        sp.edit().putInt("prefLastResultErrorsD3Phase2", errors).apply();
    }

    public float getLastMRTResultD3Phase1() {
        // The int literal 1000000 is widened to float, which gives exactly 1.0E6, the same value
        // as the (float) 1000000.0 fallback used in earlier sections.
        return sp.getFloat("prefLastResultTimeD3Phase1", 1000000);
    }

    public void setLastMRTResultD3Phase1(float time) {
        sp.edit().putFloat("prefLastResultTimeD3Phase1", time).apply();
    }

    public float getLastMRTResultD3Phase2() {
        return sp.getFloat("prefLastResultTimeD3Phase2", 1000000);
    }

    public void setLastMRTResultD3Phase2(float time) {
        sp.edit().putFloat("prefLastResultTimeD3Phase2", time).apply();
    }

    //-- O1 --//
    public int getLastCorrectResultO1() {
        // O1 results: hits fall back to 0.
        return sp.getInt("prefLastResultCorrectsO1", 0);
    }

    /**
     * Overwrites the last O1 hits unconditionally.
     */
    public void setLastCorrectResultO1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO1", correct).apply();
    }

    public int getLastErrorsResultO1() {
        // Errors fall back to 1000.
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
        // O2 results are split by phase.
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
        // Phase-1 errors fall back to 1000.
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
        // Phase-1 time falls back to 1000000.0f.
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
        // O3 results, per phase, with hits falling back to 0.
        return sp.getInt("prefLastResultCorrectsO3Phase1", 0);
    }

    public void setLastCorrectResultO3Phase1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO3Phase1", correct).apply();
    }

    /**
     * The method name has the digit zero in '03', but the key uses the letter O and matches
     * setLastCorrectResultO3Phase2. Values written through that setter are read here.
     */
    public int getLastCorrectResult03Phase2() {
        return sp.getInt("prefLastResultCorrectsO3Phase2", 0);
    }

    public void setLastCorrectResultO3Phase2(int correct) {

        sp.edit().putInt("prefLastResultCorrectsO3Phase2", correct).apply();
    }

    public int getLastErrorsResultO3Phase1() {
        // Phase-1 errors fall back to 1000.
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
        // H1 results: a single phase, with hits falling back to 0.
        return sp.getInt("prefLastResultCorrectsH1", 0);
    }

    public void setLastCorrectResultH1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsH1", correct).apply();
    }

    public int getLastErrorsResultH1() {
        // Errors fall back to 1000.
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
        // H2 results are split by phase.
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
        // Phase-1 errors fall back to 1000.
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
        // H3 is split by side and phase like F5 and L5, with no error keys.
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

    /**
     * Right-hand counts fall back to 1000, left-hand counts to 0.
     */
    public int getLastCorrectsResultRightH3Phase1() {
        return sp.getInt("prefLastResultCorrectsRightH3Phase1", 1000);
    }

    /**
     * The argument named errors is stored as the right-hand count.
     */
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
        // Left time for phase 1, falling back to 1000000.0f.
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
        // H4 results: a single phase.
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
        // H5 results are split by phase.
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
        // Phase-1 errors fall back to 1000.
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
        // B1 results are split by phase.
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
        // Errors fall back to 1000.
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
        // B2 results, per phase.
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
        // B3 results, per phase.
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
        // B4 results, per phase.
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
        // G1 results: hits fall back to 0.
        return sp.getInt("prefLastResultCorrectsG1", 0);
    }

    public void setLastCorrectResultG1(int correct) {

        sp.edit().putInt("prefLastResultCorrectsG1", correct).apply();
    }

    public int getLastErrorsResultG1() {
        // Errors fall back to 1000.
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
        // G2 hits fall back to 0 while unset.
        return sp.getInt("prefLastResultCorrectsG2", 0);
    }

    public void setLastCorrectResultG2(int correct) { //Guardar preferencia de ultimo resultado de aciertos
        sp.edit().putInt("prefLastResultCorrectsG2", correct).apply();
    }

    public int getLastErrorsResultG2() { //Recoger preferencia de ultimo resultado de errores
        // A key separate from the hits key, falling back to 1000.
        return sp.getInt("prefLastResultErrorsG2", 1000);
    }

    public void setLastErrorsResultG2(int errors) { //Guardar preferencia de ultimo resultado de errores
        sp.edit().putInt("prefLastResultErrorsG2", errors).apply();
    }

    public float getLastMRTResultG2() { //Recoger preferencia de ultimo resultado de tiempo medio de reaccion
        return sp.getFloat("prefLastResultTimeG2", 1000000);
    }

    public void setLastMRTResultG2(float time) { //Guardar preferencia de ultimo resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefLastResultTimeG2", time).apply();
    }

    /** Métodos para S1 */

    public int getLastCorrectResultS1() { //Recoger preferencia de ultimo resultado de aciertos
        // S1 hits fall back to 0.
        return sp.getInt("prefLastResultCorrectsS1", 0);
    }

    public void setLastCorrectResultS1(int correct) { //Guardar preferencia de ultimo resultado de aciertos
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
        // S2 results are split by phase.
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
        // S3 results are split by phase.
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
        // Best values have keys of their own (prefBest rather than prefLast), so saving a last
        // result never updates a best one. Best hits read 0 until written.
        return sp.getInt("prefBestResultCorrectsF1", 0);
    }

    /**
     * Stores whatever value it is given, even one lower than the stored best. Any comparison with
     * the earlier best must happen before this call.
     */
    public void setBestCorrectResultF1(int correct) { //Guardar preferencia de mejor resultado de aciertos
        sp.edit().putInt("prefBestResultCorrectsF1", correct).apply();
    }

    public int getBestErrorsResultF1() { //Recoger preferencia de mejor resultado de errores
        // Best errors read 1000 until written.
        return sp.getInt("prefBestResultErrorsF1", 1000);
    }

    public void setBestErrorsResultF1(int errors) { //Guardar preferencia de mejor resultado de errores
        sp.edit().putInt("prefBestResultErrorsF1", errors).apply();
    }

    public float getBestMRTResultF1() { //Recoger preferencia de mejor resultado de tiempo medio de reaccion
        // Best time reads 1000000.0f until written. The int literal converts to float exactly.
        return sp.getFloat("prefBestResultTimeF1", 1000000);
    }

    public void setBestMRTResultF1(float time) { //Guardar preferencia de mejor resultado de tiempo medio de reaccion
        sp.edit().putFloat("prefBestResultTimeF1", time).apply();
    }

    /** Métodos para F2 */

    public int getBestCorrectResultF2Phase1() { //Recoger preferencia de mejor resultado de aciertos
        // F2 best values are stored per phase.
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
        // Phase-1 best errors fall back to 1000.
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
        // F3 best: three keys, single phase.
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
        // F4 best values, per phase.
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
        // F5 best values split by side and phase, like the last-result keys.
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

    /**
     * The best right-hand count falls back to 1000 while the left-hand count falls back to 0.
     */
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
        // L1 best values: hits fall back to 0.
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
        // L2 best values, per phase.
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
        // L3 best: single phase.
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
        // L4 best values, per phase.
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
        // L5 best values split by side and phase.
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

    /**
     * The best right-hand count falls back to 1000.
     */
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
        // D1 best values.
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
        // D2 best values, per phase.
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

    //D2
    public void setBestErrorsResultD2Phase1(int errors) {
        // Overwrites the best phase-1 errors unconditionally.
        sp.edit().putInt("prefBestResultErrorsD2Phase1", errors).apply();
    }

    public int getBestErrorsResultD2Phase2() {
        return sp.getInt("prefBestResultErrorsD2Phase2", 1000);
    }

    public void setBestErrorsResultD2Phase2(int errors) {
        sp.edit().putInt("prefBestResultErrorsD2Phase2", errors).apply();
    }

    public float getBestMRTResultD2Phase1() {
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
        // D3 best values, per phase.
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
        // O1 best values.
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
        // O2 best values, per phase.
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
        // O3 best values, per phase.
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
        // The getter and setter both use the key prefBestResultErrorsO3OPhase2, and both must keep
        // that exact text for values to round-trip.
        return sp.getInt("prefBestResultErrorsO3OPhase2", 1000);
    }

    /**
     * Writes under the same key spelling the getter above reads.
     */
    public void setBestErrorsResultO3Phase2(int errors) {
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
        // H1 best values.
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
        // H2 best values, per phase.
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
        // H3 best values split by side and phase.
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

    /**
     * The best right-hand count falls back to 1000.
     */
    public int getBestCorrectsResultRightH3Phase1() {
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
        // H4 best values.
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
        // H5 best values, per phase.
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
        // B1 best values, per phase.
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
        // B2 best values, per phase.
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
        // B3 best values, per phase.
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
        // B4 best values, per phase.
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

    // Saving the best game G1 and G2 results

    public int getBestCorrectResultG1() {
        // G1 best hits fall back to 0.
        return sp.getInt("prefBestResultCorrectsG1", 0);
    }

    public void setBestCorrectResultG1(int correct) {
        sp.edit().putInt("prefBestResultCorrectsG1", correct).apply();
    }

    public int getBestErrorsResultG1() {
        return sp.getInt("prefBestResultErrorsG1", 1000);
    }

    public void setBestErrorsResultG1(int errors) {
        sp.edit().putInt("prefBestResultErrorsG1", errors).apply();
    }

    /**
     * The float literal fallback 1000000.0f equals the int-literal form used elsewhere.
     */
    public float getBestMRTResultG1() {
        return sp.getFloat("prefBestResultTimeG1", 1000000.0f);
    }

    public void setBestMRTResultG1(float mrt) {
        sp.edit().putFloat("prefBestResultTimeG1", mrt).apply();
    }

    /**
     * G2 best hits fall back to 0.
     */
    public int getBestCorrectResultG2() {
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
        // S1 best hits fall back to 0.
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
        // S2 best values, per phase.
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
        // S3 best values, per phase.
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
        // FTS1 last results hold hits and time per phase, with no error keys.
        return sp.getInt("prefLastResultCorrectsFTS1Phase1", 0);
    }

    public void setLastCorrectResultFTS1Phase1(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS1Phase1", correct).apply();
    }

    public int getLastCorrectResultFTS1Phase2() {
        return sp.getInt("prefLastResultCorrectsFTS1Phase2", 0);
    }

    public void setLastCorrectResultFTS1Phase2(int correct) {
        sp.edit().putInt("prefLastResultCorrectsFTS1Phase2", correct).apply();
    }

    /**
     * Phase-1 time falls back to 1000000.0f.
     */
    public float getLastMRTResultFTS1Phase1() {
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
        // FTS2 last results: hits and time per phase.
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

    /**
     * Phase-1 time is stored and returned as a float.
     */
    public float getLastMRTResultFTS2Phase1() {
        return sp.getFloat("prefLastResultTimeFTS2Phase1", 1000000.0f);
    }

    public void setLastMRTResultFTS2Phase1(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS2Phase1", mrt).apply();
    }

    // The value is stored as a float by the setter
    public int getLastMRTResultFTS2Phase2() {
        // The (int) cast drops the fraction toward zero: a stored 512.75f returns 512, and the
        // unset fallback returns 1000000.
        return (int) sp.getFloat("prefLastResultTimeFTS2Phase2", 1000000.0f);
    }

    /**
     * Stores a float. The getter returns only its whole part.
     */
    public void setLastMRTResultFTS2Phase2(float mrt) {
        sp.edit().putFloat("prefLastResultTimeFTS2Phase2", mrt).apply();
    }

    // Get/Set methods of FTS3A

    public int getLastCorrectResultFTS3APhase1() {
        // FTS3A last results include error keys, unlike FTS1 and FTS2.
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
     * Errors fall back to 1000.
     */
    public int getLastErrorsResultFTS3APhase1() {
        return sp.getInt("prefLastResultErrorsFTS3APhase1", 1000);
    }

    public void setLastErrorsResultFTS3APhase1(int errors) {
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
        // FTS4 last results, per phase.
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
        // FTS5 last results, per phase.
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
        // FTA1 last results, per phase.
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
        // FTA2 last results, per phase.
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
        // FTA3A last results, per phase.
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
        // FTA4 last results, per phase.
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
        return sp.getInt("prefLastResultCorrectsFTA5Phase1", 0);
    }

    // FTA5
    public void setLastCorrectResultFTA5Phase1(int lastResult){

        // Stores the given value as the last FTA5 phase-1 hits.
        sp.edit().putInt("prefLastResultCorrectsFTA5Phase1", lastResult).apply();
    }

    public int getLastCorrectResultFTA5Phase2(){

        return sp.getInt("prefLastResultCorrectsFTA5Phase2", 0);
    }

    public void setLastCorrectResultFTA5Phase2(int lastResult){

        sp.edit().putInt("prefLastResultCorrectsFTA5Phase2", lastResult).apply();
    }

    public int getLastErrorsResultFTA5Phase1(){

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

    /**
     * Time falls back to 1000000.0f.
     */
    public float getLastMRTResultFTA5Phase1(){

        return sp.getFloat("prefLastResultTimeFTA5Phase1", 1000000);
    }

    public void setLastMRTResultFTA5Phase1(float lastResult){

        sp.edit().putFloat("prefLastResultTimeFTA5Phase1", lastResult).apply();
    }

    public float getLastMRTResultFTA5Phase2(){

        return sp.getFloat("prefLastResultTimeFTA5Phase2", 1000000);
    }

    public void setLastMRTResultFTA5Phase2(float lastResult){

        sp.edit().putFloat("prefLastResultTimeFTA5Phase2", lastResult).apply();
    }

    /**
     * FTS1 best values hold hits and time, with no error keys.
     */
    public int getBestCorrectResultFTS1Phase1(){

        return sp.getInt("prefBestResultCorrectsFTS1Phase1", 0);
    }

    public void setBestCorrectResultFTS1Phase1(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS1Phase1", bestResult).apply();
    }

    public int getBestCorrectResultFTS1Phase2(){

        return sp.getInt("prefBestResultCorrectsFTS1Phase2", 0);
    }

    public void setBestCorrectResultFTS1Phase2(int bestResult){

        sp.edit().putInt("prefBestResultCorrectsFTS1Phase2", bestResult).apply();
    }


    /**
     * Best phase-1 time falls back to 1000000.0f.
     */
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

    /**
     * FTS2 best values.
     */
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
     * Returns the stored float truncated to an int: 512.75f becomes 512.
     */
    public int getBestMRTResultFTS2Phase2(){

        // stored as a float by the setter
        return (int) sp.getFloat("prefBestResultTimeFTS2Phase2", 1000000);
    }

    /**
     * Stores the float that the getter above truncates.
     */
    public void setBestMRTResultFTS2Phase2(float bestResult){

        sp.edit().putFloat("prefBestResultTimeFTS2Phase2", bestResult).apply();
    }

    /**
     * FTS3A best values include errors.
     */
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

    /**
     * Best errors fall back to 1000.
     */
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

    /**
     * FTS4 best values, per phase.
     */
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

    /**
     * FTS5 best values, per phase.
     */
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

    /**
     * FTA1 best values, per phase.
     */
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

    /**
     * FTA2 best values, per phase.
     */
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

    /**
     * FTA3A best values, per phase.
     */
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

    /**
     * FTA4 best values, per phase.
     */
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

    /**
     * FTA5 best values, per phase.
     */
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
     * ToL last results: a single phase.
     */
    public int getLastCorrectResultToL(){

        return sp.getInt("prefLastResultCorrectsToL", 0);
    }

    public void setLastCorrectResultToL(int lastResult){

        sp.edit().putInt("prefLastResultCorrectsToL", lastResult).apply();
    }

    /**
     * Errors fall back to 1000.
     */
    public int getLastErrorsResultToL(){

        return sp.getInt("prefLastResultErrorsToL", 1000);
    }

    public void setLastErrorsResultToL(int lastResult){

        sp.edit().putInt("prefLastResultErrorsToL", lastResult).apply();
    }

    /**
     * Time falls back to 1000000.0f.
     */
    public float getLastMRTResultToL(){

        return sp.getFloat("prefLastResultTimeToL", 1000000);
    }

    public void setLastMRTResultToL(float lastResult){

        sp.edit().putFloat("prefLastResultTimeToL", lastResult).apply();
    }

    /**
     * C2 last results, per phase.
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

    /**
     * Phase-1 time falls back to 1000000.0f.
     */
    public float getLastMRTResultC2Phase1(){

        return sp.getFloat("prefLastResultTimeC2Phase1", 1000000);
    }

    public void setLastMRTResultC2Phase1(float lastResult){

        sp.edit().putFloat("prefLastResultTimeC2Phase1", lastResult).apply();
    }

    public float getLastMRTResultC2Phase2(){

        return sp.getFloat("prefLastResultTimeC2Phase2", 1000000);
    }

    public void setLastMRTResultC2Phase2(float mrt) { sp.edit().putFloat("prefLastResultTimeC2Phase2", mrt).apply(); }

    /**
     * C3 last results: a single phase.
     */
    public int getLastCorrectResultC3() { return sp.getInt("prefLastResultCorrectsC3", 0); }

    public void setLastCorrectResultC3(int correct) { sp.edit().putInt("prefLastResultCorrectsC3", correct).apply(); }

    public int getLastErrorsResultC3() { return sp.getInt("prefLastResultErrorsC3", 1000); }

    public void setLastErrorsResultC3(int errors) { sp.edit().putInt("prefLastResultErrorsC3", errors).apply(); }

    public float getLastMRTResultC3() { return sp.getFloat("prefLastResultTimeC3", 1000000); }

    public void setLastMRTResultC3(float mrt) { sp.edit().putFloat("prefLastResultTimeC3", mrt).apply(); }

    /**
     * C4 last results, per phase.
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

    /**
     * C5 last results.
     */
    public int getLastCorrectResultC5() { return sp.getInt("prefLastResultCorrectsC5", 0); }

    public void setLastCorrectResultC5(int correct) { sp.edit().putInt("prefLastResultCorrectsC5", correct).apply(); }

    public int getLastErrorsResultC5() { return sp.getInt("prefLastResultErrorsC5", 1000); }

    public void setLastErrorsResultC5(int errors) { sp.edit().putInt("prefLastResultErrorsC5", errors).apply(); }

    public float getLastMRTResultC5() { return sp.getFloat("prefLastResultTimeC5", 1000000); }

    public void setLastMRTResultC5(float mrt) { sp.edit().putFloat("prefLastResultTimeC5", mrt).apply(); }

    /**
     * C6 last results.
     */
    public int getLastCorrectResultC6() { return sp.getInt("prefLastResultCorrectsC6", 0); }

    public void setLastCorrectResultC6(int correct) { sp.edit().putInt("prefLastResultCorrectsC6", correct).apply(); }

    public int getLastErrorsResultC6() { return sp.getInt("prefLastResultErrorsC6", 1000); }

    public void setLastErrorsResultC6(int errors) { sp.edit().putInt("prefLastResultErrorsC6", errors).apply(); }

    public float getLastMRTResultC6() { return sp.getFloat("prefLastResultTimeC6", 1000000); }

    public void setLastMRTResultC6(float mrt) { sp.edit().putFloat("prefLastResultTimeC6", mrt).apply(); }

    /**
     * C7 last results, per phase.
     */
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
     * SG results record moves and time for each of five levels. Both are floats falling back to
     * 1000000.0f, so a stored move count of 12 reads back as 12.0f.
     */
    public float getLastMoveResultSG1Level1() { return sp.getFloat("prefLastResultMovesSG1Level1", 1000000); }

    /**
     * Whole numbers up to 16777216 are exact in float, so move counts round-trip unchanged.
     */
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

    /**
     * SG2 level results.
     */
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

    /**
     * SG3 level results.
     */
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

    /**
     * SG4 level results.
     */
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

    /**
     * SG5 level results.
     */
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
     * ToL best values.
     */
    public int getBestCorrectResultToL() { return sp.getInt("prefBestResultCorrectsToL", 0); }

    public void setBestCorrectResultToL(int correct) { sp.edit().putInt("prefBestResultCorrectsToL", correct).apply(); }

    public int getBestErrorsResultToL() { return sp.getInt("prefBestResultErrorsToL", 1000); }

    public void setBestErrorsResultToL(int errors) { sp.edit().putInt("prefBestResultErrorsToL", errors).apply(); }

    public float getBestMRTResultToL() { return sp.getFloat("prefBestResultTimeToL", 1000000); }

    public void setBestMRTResultToL(float mrt) { sp.edit().putFloat("prefBestResultTimeToL", mrt).apply(); }

    /**
     * C2 best values, per phase.
     */
    public int getBestCorrectResultC2Phase1() { return sp.getInt("prefBestResultCorrectsC2Phase1", 0); }

    public void setBestCorrectResultC2Phase1(int correct) { sp.edit().putInt("prefBestResultCorrectsC2Phase1", correct).apply(); }

    public int getBestCorrectResultC2Phase2() { return sp.getInt("prefBestResultCorrectsC2Phase2", 0); }

    /**
     * The argument named bestResultkey is the stored value, not a key.
     */
    public void setBestCorrectResultC2Phase2(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC2Phase2", bestResultkey).apply();
    }

    public int getBestErrorsResultC2Phase1() {
        return sp.getInt("prefBestResultErrorsC2Phase1", 1000);
    }

    public void setBestErrorsResultC2Phase1(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC2Phase1", bestResultkey).apply();
    }

    public int getBestErrorsResultC2Phase2() {
        return sp.getInt("prefBestResultErrorsC2Phase2", 1000);
    }

    public void setBestErrorsResultC2Phase2(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC2Phase2", bestResultkey).apply();
    }

    public float getBestMRTResultC2Phase1() {
        return sp.getFloat("prefBestResultTimeC2Phase1", 1000000);
    }

    public void setBestMRTResultC2Phase1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC2Phase1", bestResultkey).apply();
    }

    public float getBestMRTResultC2Phase2() {
        return sp.getFloat("prefBestResultTimeC2Phase2", 1000000);
    }

    public void setBestMRTResultC2Phase2(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC2Phase2", bestResultkey).apply();
    }

    //Getter best correct C3
    public int getBestCorrectResultC3() {
        // C3 best hits fall back to 0.
        return sp.getInt("prefBestResultCorrectsC3", 0);
    }

    //Setter best correct C3
    public void setBestCorrectResultC3(int bestResultkey) {
        sp.edit().putInt("prefBestResultCorrectsC3", bestResultkey).apply();
    }

    //Getter best errors C3
    public int getBestErrorsResultC3() {
        return sp.getInt("prefBestResultErrorsC3", 1000);
    }

    //Setter best errors C3
    public void setBestErrorsResultC3(int bestResultkey) {
        sp.edit().putInt("prefBestResultErrorsC3", bestResultkey).apply();
    }

    //Getter best time C3
    public float getBestMRTResultC3() {
        return sp.getFloat("prefBestResultTimeC3", 1000000);
    }

    //Setter best time C3
    public void setBestMRTResultC3(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeC3", bestResultkey).apply();
    }

    //Getter best correct C4 fase 1
    public int getBestCorrectResultC4Phase1() {
        // C4 best values, per phase.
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
        // C5 best values.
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
        // C6 best values.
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
        // C7 best values, per phase.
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
        // SG1 best moves per level fall back to 1000000.0f.
        return sp.getFloat("prefBestResultMovesSG1Level1", 1000000);
    }

    //Setter best moves Minigame SG1 Level1
    public void setBestMoveResultSG1Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG1Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG1 Level1
    public float getBestTimeResultSG1Level1() {
        return sp.getFloat("prefBestResultTimeSG1Level1", 1000000);
    }

    //Setter best time minigame SG1 Level1
    public void setBestTimeResultSG1Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultTimeSG1Level1", bestResultkey).apply();
    }

    //Getter best moves Minigame SG1 Level 2
    public float getBestMoveResultSG1Level2() {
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
        // SG2 best values per level.
        return sp.getFloat("prefBestResultMovesSG2Level1", 1000000);
    }

    //Setter best moves Minigame SG2 Level1
    public void setBestMoveResultSG2Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG2Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG2 Level1
    public float getBestTimeResultSG2Level1() {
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
        // SG3 best values per level.
        return sp.getFloat("prefBestResultMovesSG3Level1", 1000000);
    }

    //Setter best moves Minigame SG3 Level1
    public void setBestMoveResultSG3Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG3Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG3 Level1
    public float getBestTimeResultSG3Level1() {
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
        // SG4 best values per level.
        return sp.getFloat("prefBestResultMovesSG4Level1", 1000000);
    }

    //Setter best moves Minigame SG4 Level1
    public void setBestMoveResultSG4Level1(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG4Level1", bestResultkey).apply();
    }

    //Getter best time minigame SG4 Level1
    public float getBestTimeResultSG4Level1() {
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
        // SG5 best values per level.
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
        return sp.getFloat("prefBestResultMovesSG5Level5", 1000000);
    }

    //Setter best moves Minigame SG5 Level 5
    public void setBestMoveResultSG5Level5(float bestResultkey) {
        sp.edit().putFloat("prefBestResultMovesSG5Level5", bestResultkey).apply();
    }

    //Getter best time minigame SG5 Level5
    public float getBestTimeResultSG5Level5() {
        return sp.getFloat("prefBestResultTimeSG5Level5", 1000000);
    }

    //Setter best time minigame SG5 Level5
    public void setBestTimeResultSG5Level5(float bestResultkey) {
        // Last setter. Like all the others, it overwrites the stored value unconditionally.
        sp.edit().putFloat("prefBestResultTimeSG5Level5", bestResultkey).apply();
    }
}
