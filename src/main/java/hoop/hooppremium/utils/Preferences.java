package hoop.hooppremium.utils;

import android.content.Context;
import android.content.SharedPreferences;

// Shared preferences handle with getters and setters for stored user settings,
// the linked therapist, medication and instruction flags.
public class Preferences {
    private SharedPreferences sp;

    public Preferences(Context context) {
        // Android returns one shared SharedPreferences instance per file name within a process.
        // Every Preferences object therefore reads and writes the same "HOOPPreferences" file, and
        // a value set through one instance is visible through all the others. MODE_PRIVATE limits
        // the file to this app.
        sp = context.getSharedPreferences("HOOPPreferences", Context.MODE_PRIVATE);
    }

    public String getAuthToken() {
        // This returns "" rather than null when no token has been stored. Callers must test for an
        // empty string to detect that nobody is signed in.
        return sp.getString("prefAuthToken", "");
    }

    public void setAuthToken(String aToken) {
        // apply() updates the in-memory copy at once and writes to disk in the background. A
        // following getAuthToken sees the new value immediately, but no write error is reported to
        // the caller. Passing null removes the key, after which the getter returns "" again.
        sp.edit().putString("prefAuthToken", aToken).apply();
    }

    public boolean getIsPatient() {
        return sp.getBoolean("prefIsPatient", false);
    }

    /**
     * The parameter is a boxed Boolean, so passing null fails with a NullPointerException when it
     * is unboxed for putBoolean. Nothing is written in that case.
     */
    public void setIsPatient(Boolean aIsPatient) {
        sp.edit().putBoolean("prefIsPatient", aIsPatient).apply();
    }

    public boolean getHasTherapist() {
        return sp.getBoolean("prefHasTherapist", false);
    }

    /**
     * Same boxed Boolean parameter as setIsPatient. A null argument throws before anything is
     * stored.
     */
    public void setHasTherapist(Boolean aHasTherapist) {
        sp.edit().putBoolean("prefHasTherapist", aHasTherapist).apply();
    }

    public String getLinkedTherapist() {
        // An unset therapist reads as "". This value is stored separately from prefHasTherapist,
        // and neither setter updates the other, so the two can disagree.
        return sp.getString("prefTherapist", "");
    }

    public void setLinkedTherapist(String aTherapist) {
        sp.edit().putString("prefTherapist", aTherapist).apply();
    }

    public String getAlias() {
        return sp.getString("prefAlias", "");
    }

    public void setAlias(String aAlias) {
        sp.edit().putString("prefAlias", aAlias).apply();
    }

    /**
     * The three storage flags default to true. Motor, finger-tapping and cognitive results count
     * as enabled for storage until the user turns them off.
     */
    public boolean getMotorStorage() {
        return sp.getBoolean("prefStorageMotor", true);
    }

    public void setMotorStorage(boolean aDefault) {
        sp.edit().putBoolean("prefStorageMotor", aDefault).apply();
    }

    public boolean getFingertappingStorage() {
        return sp.getBoolean("prefStorageFingertapping", true);
    }

    public void setFingertappingStorage(boolean aDefault) {
        sp.edit().putBoolean("prefStorageFingertapping", aDefault).apply();
    }

    public boolean getCognitiveStorage() {
        return sp.getBoolean("prefStorageCognitive", true);
    }

    public void setCognitiveStorage(boolean aDefault) {
        sp.edit().putBoolean("prefStorageCognitive", aDefault).apply();
    }

    // Medication
    public boolean getMedicationPills() { return sp.getBoolean("prefMedicationPills", false); }

    public void setMedicationPills(boolean aTaking) { sp.edit().putBoolean("prefMedicationPills", aTaking).apply();}

    /**
     * Dose times are stored verbatim as strings with no format check. Unset doses read as "", so
     * callers must treat an empty string as "no dose at this slot".
     */
    public String getMedicationPillsDose1() { return sp.getString("prefMedicationPillsDose1", "");}

    public void setMedicationPillsDose1(String aTime) { sp.edit().putString("prefMedicationPillsDose1", aTime).apply();}

    public String getMedicationPillsDose2() { return sp.getString("prefMedicationPillsDose2", "");}

    public void setMedicationPillsDose2(String aTime) { sp.edit().putString("prefMedicationPillsDose2", aTime).apply();}

    /**
     * Keys are case-sensitive, and dose 3 is stored under "prefMedicationPillsdose3" with a
     * lowercase "dose", unlike doses 1, 2 and 5. The getter and setter must keep exactly this
     * spelling, or values already saved on devices stop being found.
     */
    public String getMedicationPillsDose3() { return sp.getString("prefMedicationPillsdose3", "");}

    public void setMedicationPillsDose3(String aTime) { sp.edit().putString("prefMedicationPillsdose3", aTime).apply();}

    /**
     * Dose 4 also uses the lowercase "dose" key. Changing it to match the other doses would make
     * getMedicationPillsDose4 return "" for previously saved times.
     */
    public String getMedicationPillsDose4() { return sp.getString("prefMedicationPillsdose4", "");}

    public void setMedicationPillsDose4(String aTime) { sp.edit().putString("prefMedicationPillsdose4", aTime).apply();}

    public String getMedicationPillsDose5() { return sp.getString("prefMedicationPillsDose5", "");}

    public void setMedicationPillsDose5(String aTime) { sp.edit().putString("prefMedicationPillsDose5", aTime).apply();}

    public boolean getMedicationPillsReminders() { return sp.getBoolean("prefMedicationPillsReminders", false);}

    public void setMedicationPillsReminders(boolean aReminder) { sp.edit().putBoolean("prefMedicationPillsReminders", aReminder).apply();}

    public boolean getMedicationDuodopa() { return sp.getBoolean("prefMedicationDuodopa", false); }

    public void setMedicationDuodopa(boolean aTaking) { sp.edit().putBoolean("prefMedicationDuodopa", aTaking).apply();}

    /**
     * The Duodopa start and end times are independent strings. Nothing here checks that the end
     * comes after the start, or that either is set when getMedicationDuodopa is true.
     */
    public String getMedicationDuodopaStart() { return sp.getString("prefMedicationDuodopaStart", "");}

    public void setMedicationDuodopaStart(String aTime) { sp.edit().putString("prefMedicationDuodopaStart", aTime).apply();}

    public String getMedicationDuodopaEnd() { return sp.getString("prefMedicationDuodopaEnd", "");}

    public void setMedicationDuodopaEnd(String aTime) { sp.edit().putString("prefMedicationDuodopaEnd", aTime).apply();}

    /**
     * Apomorphine, DBS and other medication all default to true when never set. Pills and Duodopa
     * default to false. A fresh install therefore reports these three as taken until the user
     * saves a value.
     */
    public boolean getMedicationApomorphine() { return sp.getBoolean("prefMedicationApomorphine", true);}

    public void setMedicationApomorphine(boolean aTaking) { sp.edit().putBoolean("prefMedicationApomorphine", aTaking).apply();}

    public boolean getMedicationDBS() { return sp.getBoolean("prefMedicationDBS", true);}

    public void setMedicationDBS(boolean aHave) { sp.edit().putBoolean("prefMedicationDBS", aHave).apply();}

    public boolean getMedicationOthers() { return sp.getBoolean("prefMedicationOthers", true);}

    public void setMedicationOthers(boolean aHave) { sp.edit().putBoolean("prefMedicationOthers", aHave).apply();}

    /**
     * The free-text details for other medication are stored as given. An unset value reads as "",
     * whatever getMedicationOthers returns.
     */
    public String getMedicationOthersInfo() { return sp.getString("prefMedicationOthersInfo", "");}

    public void setMedicationOthersInfo(String aInfo) { sp.edit().putString("prefMedicationOthersInfo", aInfo).apply();}

    /**
     * This flag's key is "HOOPPreferences", the same text as the file name, but it is still an
     * ordinary boolean entry inside that file. Renaming the key would make every existing install
     * show the initial message again, because the lookup would then fall back to false.
     */
    public boolean getInitMessageViewed() { return sp.getBoolean("HOOPPreferences", false); }

    public void setInitMessageViewed(boolean aMsgViewed) { sp.edit().putBoolean("HOOPPreferences", aMsgViewed).apply(); }

    /**
     * Each instruction screen has its own boolean key that defaults to false, so every instruction
     * shows until its setter stores true. The parameter is named aSkip, but the value is stored
     * and read back as the "viewed" flag.
     */
    public boolean getInstructionsF1Viewed() { return sp.getBoolean("prefInstructionF1", false); }

    public void setInstructionsF1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionF1", aSkip).apply(); }

    /**
     * Two-phase screens keep Phase1 and Phase2 under separate keys. Marking one phase as viewed
     * leaves the other still false.
     */
    public boolean getInstructionsF2ViewedPhase1() { return sp.getBoolean("prefInstructionF2Phase1", false); }

    public void setInstructionsF2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionF2Phase1", aSkip).apply(); }

    public boolean getInstructionsF2ViewedPhase2() { return sp.getBoolean("prefInstructionF2Phase2", false); }

    public void setInstructionsF2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionF2Phase2", aSkip).apply(); }

    public boolean getInstructionsF3Viewed() { return sp.getBoolean("prefInstructionF3", false); }

    public void setInstructionsF3Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionF3", aSkip).apply(); }

    public boolean getInstructionsF4ViewedPhase1() { return sp.getBoolean("prefInstructionF4Phase1", false); }

    public void setInstructionsF4ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionF4Phase1", aSkip).apply(); }

    public boolean getInstructionsF4ViewedPhase2() { return sp.getBoolean("prefInstructionF4Phase2", false); }

    public void setInstructionsF4ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionF4Phase2", aSkip).apply(); }

    public boolean getInstructionsF5ViewedPhase1() { return sp.getBoolean("prefInstructionF5Phase1", false); }

    public void setInstructionsF5ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionF5Phase1", aSkip).apply(); }

    public boolean getInstructionsF5ViewedPhase2() { return sp.getBoolean("prefInstructionF5Phase2", false); }

    public void setInstructionsF5ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionF5Phase2", aSkip).apply(); }

    public boolean getInstructionsL1Viewed() { return sp.getBoolean("prefInstructionL1", false); }

    public void setInstructionsL1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionL1", aSkip).apply(); }

    public boolean getInstructionsL2ViewedPhase1() { return sp.getBoolean("prefInstructionL2Phase1", false); }

    public void setInstructionsL2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionL2Phase1", aSkip).apply(); }

    public boolean getInstructionsL2ViewedPhase2() { return sp.getBoolean("prefInstructionL2Phase2", false); }

    public void setInstructionsL2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionL2Phase2", aSkip).apply(); }

    public boolean getInstructionsL3Viewed() { return sp.getBoolean("prefInstructionL3", false); }

    public void setInstructionsL3Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionL3", aSkip).apply(); }

    public boolean getInstructionsL4ViewedPhase1() { return sp.getBoolean("prefInstructionL4Phase1", false); }

    public void setInstructionsL4ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionL4Phase1", aSkip).apply(); }

    public boolean getInstructionsL4ViewedPhase2() { return sp.getBoolean("prefInstructionL4Phase2", false); }

    public void setInstructionsL4ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionL4Phase2", aSkip).apply(); }

    public boolean getInstructionsL5ViewedPhase1() { return sp.getBoolean("prefInstructionL5Phase1", false); }

    public void setInstructionsL5ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionL5Phase1", aSkip).apply(); }

    public boolean getInstructionsL5ViewedPhase2() { return sp.getBoolean("prefInstructionL5Phase2", false); }

    public void setInstructionsL5ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionL5Phase2", aSkip).apply(); }

    public boolean getInstructionsD1Viewed() { return sp.getBoolean("prefInstructionD1", false); }

    public void setInstructionsD1Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionD1", aSkip).apply(); }

    public boolean getInstructionsD2ViewedPhase1() { return sp.getBoolean("prefInstructionD2Phase1", false); }

    public void setInstructionsD2ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionD2Phase1", aSkip).apply(); }

    public boolean getInstructionsD2ViewedPhase2() { return sp.getBoolean("prefInstructionD2Phase2", false); }

    public void setInstructionsD2ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionD2Phase2", aSkip).apply(); }

    public boolean getInstructionsD3ViewedPhase1() { return sp.getBoolean("prefInstructionD3Phase1", false); }

    public void setInstructionsD3ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionD3Phase1", aSkip).apply(); }

    public boolean getInstructionsD3ViewedPhase2() { return sp.getBoolean("prefInstructionD3Phase2", false); }

    public void setInstructionsD3ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionD3Phase2", aSkip).apply(); }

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

    public boolean getInstructionsH4Viewed() { return sp.getBoolean("prefInstructionH4", false); }

    public void setInstructionsH4Viewed(boolean aSkip) { sp.edit().putBoolean("prefInstructionH4", aSkip).apply(); }

    public boolean getInstructionsH5ViewedPhase1() { return sp.getBoolean("prefInstructionH5Phase1", false); }

    public void setInstructionsH5ViewedPhase1(boolean aSkip) { sp.edit().putBoolean("prefInstructionH5Phase1", aSkip).apply(); }

    public boolean getInstructionsH5ViewedPhase2() { return sp.getBoolean("prefInstructionH5Phase2", false); }

    public void setInstructionsH5ViewedPhase2(boolean aSkip) { sp.edit().putBoolean("prefInstructionH5Phase2", aSkip).apply(); }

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
     * The FTS and FTA families have their own keys, separate from the S- and F-prefixed
     * instruction flags. Setting one family never affects the other.
     */
    public boolean getInstructionsFTS1Viewed() { return sp.getBoolean("prefInstructionFTS1", false); }

    public void setInstructionsFTS1Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS1", aViewed).apply(); }

    public boolean getInstructionsFTS2Viewed() { return sp.getBoolean("prefInstructionFTS2", false); }

    public void setInstructionsFTS2Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS2", aViewed).apply(); }

    /**
     * The key ends in "FTS3A", and no plain "FTS3" key exists in this class. Any caller checking
     * step 3 must use this accessor.
     */
    public boolean getInstructionsFTS3AViewed() { return sp.getBoolean("prefInstructionFTS3A", false); }

    public void setInstructionsFTS3AViewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS3A", aViewed).apply(); }

    /**
     * In this family the setter is declared before the getter, unlike the other pairs. Both use
     * the same "prefInstructionFTS4" key.
     */
    public void setInstructionsFTS4Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS4", aViewed).apply(); }

    public boolean getInstructionsFTS4Viewed() { return sp.getBoolean("prefInstructionFTS4", false); }

    public void setInstructionsFTS5Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTS5", aViewed).apply(); }

    public boolean getInstructionsFTS5Viewed() { return sp.getBoolean("prefInstructionFTS5", false); }

    public boolean getInstructionsFTA1Viewed() { return sp.getBoolean("prefInstructionFTA1", false); }

    public void setInstructionsFTA1Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA1", aViewed).apply(); }

    public boolean getInstructionsFTA2Viewed() { return sp.getBoolean("prefInstructionFTA2", false); }

    public void setInstructionsFTA2Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA2", aViewed).apply(); }

    /**
     * The key ends in "FTA3A", matching the FTS3A naming, and no plain "FTA3" key exists here.
     */
    public boolean getInstructionsFTA3AViewed() { return sp.getBoolean("prefInstructionFTA3A", false); }

    public void setInstructionsFTA3AViewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA3A", aViewed).apply(); }

    public boolean getInstructionsFTA4Viewed() { return sp.getBoolean("prefInstructionFTA4", false); }

    public void setInstructionsFTA4Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA4", aViewed).apply(); }

    public boolean getInstructionsFTA5Viewed() { return sp.getBoolean("prefInstructionFTA5", false); }

    public void setInstructionsFTA5Viewed(boolean aViewed) { sp.edit().putBoolean("prefInstructionFTA5", aViewed).apply(); }
}
