/*
 * Robolectric tests that walk a patient through the settings screens by clicking, then check the
 * Preferences values each screen saved and which views it shows. Each screen is started from the
 * intent its caller actually fired, through open, so extras such as the query type or medication
 * type arrive as they would in the app. The test and every screen it opens use one Preferences
 * object on the application context: values set before a screen opens are what it reads, and
 * values read after clicks are what it wrote. click idles the main looper after its taps so
 * dialogs and posted work run before any assertion.
 */
package hoop.hooppremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import hoop.hooppremium.fingertapping.FingerTappingMenu;
import hoop.hooppremium.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screens, reached from the settings menu as a patient reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * The test reads back what the screens saved through this object; JUnit makes a new test
     * instance, and so a new object, for each test method.
     */
    private final Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());

    // Clicks the caller's button and starts the screen with the intent the caller built
    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
        // performClick fires a listener on a hidden view too, so visibility is checked first to
        // catch a button the user could not reach.
        assertEquals(View.VISIBLE, from.findViewById(button).getVisibility());
        from.findViewById(button).performClick();
        // Takes the intent the click recorded; if the click started nothing this is null and the
        // next line fails with a NullPointerException.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from that intent keeps its extras, and setup runs the create, start and resume
        // callbacks so the returned screen is ready to click.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private Activity settings() {
        // The patient flag is set before the activity is built, so anything the screen reads while
        // it is created already sees it.
        prefs.setIsPatient(true);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Taps run in the given order and the looper is idled once after all of them, so posted work
     * from every tap runs only at the end of the batch.
     */
    private static void click(Activity screen, int... buttons) {
        for (int b : buttons) screen.findViewById(b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Returns the ids whose views are visible together with all their parents, in the order
     * passed, so list comparisons depend on argument order; an id missing from the layout throws a
     * NullPointerException.
     */
    private static List<Integer> shown(Activity screen, int... ids) {
        List<Integer> shown = new ArrayList<>();
        for (int id : ids) if (screen.findViewById(id).isShown()) shown.add(id);
        return shown;
    }

    @Test
    public void aliasIsSavedAsTypedEvenEmpty() {
        prefs.setAlias("ana");
        Activity info = open(settings(), R.id.buttonMenu1, PersonalInfoActivity.class);
        EditText alias = info.findViewById(R.id.etAlias);
        // The field opens filled with the stored alias, and Save stores whatever is typed.
        assertEquals("ana", alias.getText().toString());
        alias.setText("Ana M");
        click(info, R.id.buttonSave);
        assertEquals("Ana M", prefs.getAlias());
        // Clearing the field and saving stores the empty string instead of keeping "Ana M".
        alias.setText("");
        click(info, R.id.buttonSave);
        assertEquals("", prefs.getAlias());
    }

    @Test
    public void therapistScreenShowsTheLinkOrHowToAddOne() {
        prefs.setHasTherapist(true);
        Activity linked = open(settings(), R.id.buttonMenu2, TherapistActivity.class);
        // A linked patient sees Unlink and Send query but not Add therapist.
        assertEquals(Arrays.asList(R.id.buttonUnlink, R.id.buttonSendQuery),
                shown(linked, R.id.buttonUnlink, R.id.buttonSendQuery, R.id.buttonAddTherapist));
        // Unlinking asks first, and either answer leaves the link
        click(linked, R.id.buttonUnlink);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(linked.getString(R.string.unlinked_confirmation), shadowOf(dialog).getMessage().toString());
        // The dialog is answered with its positive button; once the looper runs it has closed and
        // the therapist flag is still true.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(prefs.getHasTherapist());

        prefs.setHasTherapist(false);
        // A fresh settings screen is opened so that the therapist screen is built again and reads
        // the cleared flag.
        Activity alone = open(settings(), R.id.buttonMenu2, TherapistActivity.class);
        assertEquals(Arrays.asList(R.id.buttonAddTherapist),
                shown(alone, R.id.buttonUnlink, R.id.buttonSendQuery, R.id.buttonAddTherapist));
    }

    @Test
    public void queryAndLinkRequestFormsAndReply() {
        prefs.setHasTherapist(true);
        Activity query = open(open(settings(), R.id.buttonMenu2, TherapistActivity.class),
                R.id.buttonSendQuery, SendQueryActivity.class);
        // The type extra selects the form: "new" while linked, "link" further down when not.
        assertEquals("new", query.getIntent().getStringExtra("type"));
        assertEquals(Arrays.asList(query.getString(R.string.subject), query.getString(R.string.content),
                query.getString(R.string.send)), Arrays.asList(text(query, R.id.tvSubject),
                text(query, R.id.tvContent), text(query, R.id.buttonSend)));
        // Sending the untouched form starts no other screen.
        click(query, R.id.buttonSend);
        assertNull(shadowOf(query).getNextStartedActivity());

        prefs.setHasTherapist(false);
        Activity link = open(open(settings(), R.id.buttonMenu2, TherapistActivity.class),
                R.id.buttonAddTherapist, SendQueryActivity.class);
        assertEquals("link", link.getIntent().getStringExtra("type"));
        assertEquals(Arrays.asList(link.getString(R.string.enter_therapist_email), link.getString(R.string.extra_info),
                link.getString(R.string.link)), Arrays.asList(text(link, R.id.tvSubject),
                text(link, R.id.tvContent), text(link, R.id.buttonSend)));
        // Sending the untouched link form starts nothing either.
        click(link, R.id.buttonSend);
        assertNull(shadowOf(link).getNextStartedActivity());

        // Any other type is a reply, which opens a new query
        Activity reply = Robolectric.buildActivity(SendQueryActivity.class,
                new Intent().putExtra("type", "reply")).setup().get();
        // Built directly with type "reply", the screen labels its button Reply, and Send then
        // opens a new SendQueryActivity whose type is "new".
        assertEquals(reply.getString(R.string.reply), text(reply, R.id.buttonSend));
        click(reply, R.id.buttonSend);
        Intent next = shadowOf(reply).getNextStartedActivity();
        assertEquals(SendQueryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("new", next.getStringExtra("type"));
    }

    @Test
    public void medicationChoicesAreSaved() {
        Activity medication = open(settings(), R.id.buttonMenu3, MedicationActivity.class);
        int[] shows = {R.id.buttonPillsInfo, R.id.buttonDuodopaInfo, R.id.llOtherMedication};
        // Apomorphine, DBS and others start ticked, so only the other-medication field shows
        assertEquals(Arrays.asList(R.id.llOtherMedication), shown(medication, shows));
        // Each click toggles a box, so pills and Duodopa become ticked and apomorphine and DBS
        // unticked, while others stays ticked.
        click(medication, R.id.cbPills, R.id.cbDuodopa, R.id.cbApomorphine, R.id.cbDBS);
        ((EditText) medication.findViewById(R.id.etOtherMedication)).setText("Levodopa");
        click(medication, R.id.buttonSave);
        // Read back in this order: pills, Duodopa, apomorphine, DBS, others, and the
        // other-medication text.
        assertEquals(Arrays.asList(true, true, false, false, true, "Levodopa"),
                Arrays.asList(prefs.getMedicationPills(), prefs.getMedicationDuodopa(), prefs.getMedicationApomorphine(),
                        prefs.getMedicationDBS(), prefs.getMedicationOthers(), prefs.getMedicationOthersInfo()));
        // With pills, Duodopa and others ticked, both info buttons and the other-medication field
        // show; unticking pills and others leaves only the Duodopa info button.
        assertEquals(3, shown(medication, shows).size());
        click(medication, R.id.cbPills, R.id.cbOthers);
        assertEquals(Arrays.asList(R.id.buttonDuodopaInfo), shown(medication, shows));
    }

    @Test
    public void doseAndPumpTimesStepFiveMinutesAroundMidnight() {
        // Both flags are set first so the medication screen shows both info buttons that this test
        // clicks.
        prefs.setMedicationPills(true);
        prefs.setMedicationDuodopa(true);
        Activity medication = open(settings(), R.id.buttonMenu3, MedicationActivity.class);
        Activity pills = open(medication, R.id.buttonPillsInfo, MedicationInfoActivity.class);
        int[] rows = {R.id.llMedicationSetting1, R.id.llMedicationSetting2, R.id.llMedicationSetting3,
                R.id.llMedicationSetting4, R.id.llMedicationSetting5};
        // One dose row shows at first; the spinner offers five counts, and selecting position 2
        // shows three rows.
        assertEquals(1, shown(pills, rows).size());
        Spinner spinner = pills.findViewById(R.id.spinner);
        assertEquals(5, spinner.getCount());
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shown(pills, rows).size());
        // 00:00 back to 23:55; 23:55 on to 00:00 and 00:05
        click(pills, R.id.ibLess1, R.id.ibLess2, R.id.ibMore2, R.id.ibMore2, R.id.ibMore3, R.id.swReminders,
                R.id.buttonSave);
        // Dose 1 moves one step back, dose 2 one back and two on, dose 3 one on; rows 4 and 5 were
        // never changed and are saved empty, and the single Reminders click turns reminders on.
        assertEquals(Arrays.asList("23:55", "00:05", "00:05", "", "", true),
                Arrays.asList(prefs.getMedicationPillsDose1(), prefs.getMedicationPillsDose2(), prefs.getMedicationPillsDose3(),
                        prefs.getMedicationPillsDose4(), prefs.getMedicationPillsDose5(), prefs.getMedicationPillsReminders()));

        // The pump has a start and an end, and no dose count or reminder
        Activity pump = open(medication, R.id.buttonDuodopaInfo, MedicationInfoActivity.class);
        // The Duodopa button opens the same activity with medicationType "dopamine", which shows
        // two rows and hides the dose-count and reminder rows.
        assertEquals("dopamine", pump.getIntent().getStringExtra("medicationType"));
        assertEquals(2, shown(pump, rows).size());
        assertEquals(Arrays.asList(), shown(pump, R.id.llDosesNumber, R.id.llReminders));
        click(pump, R.id.ibMore1, R.id.ibLess2, R.id.buttonSave);
        // Start steps up from 00:00 to 00:05 and end wraps down from 00:00 to 23:55; pills dose 1
        // keeps its 23:55, so the pump's Save leaves the pill times alone.
        assertEquals(Arrays.asList("00:05", "23:55", "23:55"), Arrays.asList(prefs.getMedicationDuodopaStart(),
                prefs.getMedicationDuodopaEnd(), prefs.getMedicationPillsDose1()));
        // 00:05 back to 00:00
        click(pump, R.id.ibLess1, R.id.buttonSave);
        assertEquals("00:00", prefs.getMedicationDuodopaStart());
    }

    @Test
    public void backButtonsReturnToTheScreenBelowAndCloseTheirOwn() {
        // The therapist flag makes Send query visible, which the table below clicks.
        prefs.setHasTherapist(true);
        Activity settings = settings();
        Activity therapist = open(settings, R.id.buttonMenu2, TherapistActivity.class);
        Activity manage = open(settings, R.id.buttonMenu4, ManageDataActivity.class);
        // Each pair is a screen and the activity its Back must start; every screen is opened
        // before any Back is clicked, so parents are still open when their children go back.
        Object[][] screens = {{open(settings, R.id.buttonMenu1, PersonalInfoActivity.class), SettingsActivity.class},
                {open(settings, R.id.buttonMenu3, MedicationActivity.class), SettingsActivity.class},
                {open(therapist, R.id.buttonSendQuery, SendQueryActivity.class), TherapistActivity.class},
                {open(manage, R.id.buttonMenu1, StorageDataActivity.class), ManageDataActivity.class},
                {open(manage, R.id.buttonMenu2, DeletionDataActivity.class), ManageDataActivity.class},
                {therapist, SettingsActivity.class}, {manage, SettingsActivity.class}, {settings, MenuActivity.class}};
        for (Object[] s : screens) {
            Activity screen = (Activity) s[0];
            String name = screen.getClass().getSimpleName();
            click(screen, R.id.buttonBack);
            Intent back = shadowOf(screen).getNextStartedActivity();
            // The screen's name in each message tells which row failed; Back must start the screen
            // below with FLAG_ACTIVITY_CLEAR_TOP and finish the screen itself.
            assertEquals(name, ((Class<?>) s[1]).getName(), back.getComponent().getClassName());
            assertTrue(name, (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(name, screen.isFinishing());
        }
    }

    @Test
    public void storageSwitchesAreSavedAtOnce() {
        Activity manage = open(settings(), R.id.buttonMenu4, ManageDataActivity.class);
        int[] switches = {R.id.swMotor, R.id.swFingertapping, R.id.swCognitive};
        Activity storage = open(manage, R.id.buttonMenu1, StorageDataActivity.class);
        // All three switches start checked.
        for (int s : switches) assertTrue(((CompoundButton) storage.findViewById(s)).isChecked());
        // There is no Save click: toggling motor and cognitive writes to preferences at once,
        // leaving fingertapping on.
        click(storage, R.id.swMotor, R.id.swCognitive);
        assertEquals(Arrays.asList(false, true, false),
                Arrays.asList(prefs.getMotorStorage(), prefs.getFingertappingStorage(), prefs.getCognitiveStorage()));
        // A newly opened storage screen reads the saved values, so cognitive shows unchecked.
        Activity again = open(manage, R.id.buttonMenu1, StorageDataActivity.class);
        assertFalse(((CompoundButton) again.findViewById(R.id.swCognitive)).isChecked());
        click(again, R.id.swCognitive, R.id.swFingertapping);
        // Cognitive is back on and fingertapping off, with motor still off from before.
        assertEquals(Arrays.asList(false, false, true),
                Arrays.asList(prefs.getMotorStorage(), prefs.getFingertappingStorage(), prefs.getCognitiveStorage()));
    }

    @Test
    public void deletionDialogsAskAndDeleteNothing() throws Exception {
        // A motor file and an auth token are put in place so the test can see they outlive every
        // dialog; createNewFile returns false, failing the test, if the file is already there.
        File saved = new File(Environment.getExternalStorageDirectory(), "HOOP/motor/F1.csv");
        saved.getParentFile().mkdirs();
        assertTrue(saved.createNewFile());
        prefs.setAuthToken("Bearer t");
        Activity deletion = open(open(settings(), R.id.buttonMenu4, ManageDataActivity.class),
                R.id.buttonMenu2, DeletionDataActivity.class);
        // Each pair is a delete button and the message its dialog must show.
        int[][] asks = {{R.id.btnMotor, R.string.delete_motor}, {R.id.btnFingertapping, R.string.delete_fingertapping},
                {R.id.btnCognitive, R.string.delete_cognitive}, {R.id.btnAccount, R.string.delete_account}};
        for (int[] ask : asks) {
            click(deletion, ask[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(deletion.getString(ask[1]), shadowOf(dialog).getMessage().toString());
            // No dialog can be cancelled; motor is answered with the negative button and the other
            // three with the positive one, and each dialog closes once the looper runs.
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.getButton(ask[0] == R.id.btnMotor ? DialogInterface.BUTTON_NEGATIVE
                    : DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // After all four answers the motor file still exists and the token is unchanged.
        assertTrue(saved.exists());
        assertEquals("Bearer t", prefs.getAuthToken());
    }

    // Views that the code only ever shows, and menu sections other menus show
    static final String[] STARTS_GONE = {
            "login buttonLogin buttonPrivacyPolicy", "manage_data buttonBack",
            "medication buttonPillsInfo buttonDuodopaInfo llOtherMedication buttonSave buttonBack",
            "options_menu buttonLogOut buttonMenu1 buttonMenu3 buttonMenu4 buttonMenu5 buttonMenu6 buttonMenu7",
            "personal_info buttonSave buttonBack", "send_query buttonSend buttonBack",
            "sensors_instructions buttonRepeat", "storage_data buttonBack",
            "therapist buttonUnlink buttonSendQuery buttonAddTherapist buttonBack",
            "update_medication_info llMedicationSetting1 buttonSave buttonBack",
            "trainings_menu tvsimple llsimple tvalternate llalternate tvbalance llbalance tvgait llgait tvstrenghten "
                    + "llstrenghten tvdiagonal lldiagonal tvfrontal llfrontal tvhands llhands tvlateral lllateral "
                    + "tvopenings llopenings tvcognitive llcognitive tvsmartgames llsmartgames"};

    @Test
    public void screensShowOnlyTheViewsTheCodeShows() {
        Context context = RuntimeEnvironment.getApplication();
        // Each row is a layout name followed by ids the inflated layout must mark GONE;
        // getIdentifier returns 0 for an unknown name, so a misspelled entry throws instead of
        // being skipped.
        for (String row : STARTS_GONE) {
            String[] ids = row.split(" ");
            View root = LayoutInflater.from(context).inflate(
                    context.getResources().getIdentifier(ids[0], "layout", context.getPackageName()), null);
            for (int i = 1; i < ids.length; i++) {
                View v = root.findViewById(context.getResources().getIdentifier(ids[i], "id", context.getPackageName()));
                // The message carries the row and id, so a failure names the layout and the view.
                assertEquals(row + ": " + ids[i], View.GONE, v.getVisibility());
            }
        }
        // As a user sees it: the app's name as title, the data menu with its two options, each
        // training menu with its own sections
        assertEquals(context.getString(R.string.app_name), settings().getTitle().toString());
        int[] options = {R.id.buttonLogOut, R.id.buttonMenu1, R.id.buttonMenu2, R.id.buttonMenu3, R.id.buttonMenu4,
                R.id.buttonMenu5, R.id.buttonMenu6, R.id.buttonMenu7};
        // Of the eight option ids, the data menu shows only options 1 and 2.
        assertEquals(Arrays.asList(R.id.buttonMenu1, R.id.buttonMenu2),
                shown(open(settings(), R.id.buttonMenu4, ManageDataActivity.class), options));
        int[] sections = {R.id.llsimple, R.id.llalternate, R.id.llbalance, R.id.llgait, R.id.llstrenghten,
                R.id.lldiagonal, R.id.llfrontal, R.id.llhands, R.id.lllateral, R.id.llopenings, R.id.llcognitive,
                R.id.llsmartgames};
        // The exercises screen is built on its own; the finger-tapping menu shows only the simple
        // and alternate sections, and the games menu only cognitive and smart games.
        Activity exercises = Robolectric.buildActivity(ExercisesActivity.class).setup().get();
        assertEquals(Arrays.asList(R.id.llsimple, R.id.llalternate),
                shown(open(exercises, R.id.buttonMenu2, FingerTappingMenu.class), sections));
        assertEquals(Arrays.asList(R.id.llcognitive, R.id.llsmartgames),
                shown(open(exercises, R.id.buttonMenu3, GamesMenu.class), sections));
    }
}
