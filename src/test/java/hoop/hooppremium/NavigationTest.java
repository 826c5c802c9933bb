/*
 * Drives the app's screens under Robolectric, without a server, and checks which screen each click
 * or back press starts. Most tests build activities through the start helper, which clears the
 * intents a screen queued by itself, so a later getNextStartedActivity returns only what the next
 * click produced. clickThrough pairs view ids with the activity class each should open, and on the
 * training menus it also requires an isScheduled extra set to false. The launcher test reuses
 * AppStart to resolve the manifest's launcher activity. A media info provider installed before
 * each test lets screens that play sounds build.
 */
package hoop.hooppremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import hoop.hooppremium.cognitive.CompleteTheSerieTest;
import hoop.hooppremium.cognitive.FindTheCoupleTest;
import hoop.hooppremium.cognitive.FollowTheHandTest;
import hoop.hooppremium.cognitive.GuessTheColourTest;
import hoop.hooppremium.cognitive.LookForTheDifferentTest;
import hoop.hooppremium.cognitive.RotatedDrumTest;
import hoop.hooppremium.cognitive.TowersOfLondonTest;
import hoop.hooppremium.drumsTraining.DoYourOwnMusic;
import hoop.hooppremium.drumsTraining.FollowTheRhythm;
import hoop.hooppremium.fingertapping.FingerTappingMenu;
import hoop.hooppremium.fingertapping.FollowTheDrum;
import hoop.hooppremium.fingertapping.TapOnTheDrum;
import hoop.hooppremium.fingertapping.TapOnTheDrumAsPattern;
import hoop.hooppremium.fingertapping.TapOnTheDrumClockwise;
import hoop.hooppremium.fingertapping.TapOnTheDrumToTheRhythm;
import hoop.hooppremium.fingertapping.TapOnTheDrums;
import hoop.hooppremium.fingertapping.TapOnTheDrumsGoingUpAndDown;
import hoop.hooppremium.fingertapping.TapOnTheDrumsOpeningAndClosing;
import hoop.hooppremium.fingertapping.TapOnTheDrumsOrNot;
import hoop.hooppremium.fingertapping.TapOnTheDrumsToTheRhythm;
import hoop.hooppremium.motor.BodyMovementsMenu;
import hoop.hooppremium.motor.LowerLimbsTrainingMenu;
import hoop.hooppremium.motor.UpperLimbsTrainingMenu;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB1;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB2;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB3;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB4;
import hoop.hooppremium.motor.lowerlimbs.GaitExerciseG1;
import hoop.hooppremium.motor.lowerlimbs.GaitExerciseG2;
import hoop.hooppremium.motor.lowerlimbs.StrengtheningExerciseS1;
import hoop.hooppremium.motor.lowerlimbs.StrengtheningExerciseS2;
import hoop.hooppremium.motor.lowerlimbs.StrengtheningExerciseS3;
import hoop.hooppremium.motor.upperlimbs.DiagonalExerciseD1;
import hoop.hooppremium.motor.upperlimbs.DiagonalExerciseD2;
import hoop.hooppremium.motor.upperlimbs.DiagonalExerciseD3;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF1;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF2;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF3;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF4;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF5;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH1;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH2;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH3;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH4;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH5;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL1;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL2;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL3;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL4;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL5;
import hoop.hooppremium.motor.upperlimbs.OpeningExerciseO1;
import hoop.hooppremium.motor.upperlimbs.OpeningExerciseO2;
import hoop.hooppremium.motor.upperlimbs.OpeningExerciseO3;
import hoop.hooppremium.smartgames.MastermindGame;
import hoop.hooppremium.smartgames.PairsGame;
import hoop.hooppremium.smartgames.SudokuActivity;
import hoop.hooppremium.smartgames.WordSearchGame;
import hoop.hooppremium.smartgames.puzzle.PuzzleActivity;
import hoop.hooppremium.utils.Constants;

/**
 * Walks the navigation a user takes without a server, from the launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Runs before every test. The provider gives each media data source a 1000 ms duration and no
     * preparation delay, so any screen that sets up a MediaPlayer while it builds finds media info
     * for its source.
     */
    @Before
    public void sounds() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * setup() takes the activity through create, start and resume until it is visible, so clicks
     * act on a fully built screen; the intent is handed over as the screen's launch intent.
     */
    private static Activity start(Class<? extends Activity> screen, Intent intent) {
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Drop what the screen started by itself (permission requests)
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        return activity;
    }

    // Clicks each button of the screen and checks the screen it starts, with isScheduled=false
    // where the code passes it
    private static void clickThrough(Activity screen, Object[][] buttons, boolean scheduled) {
        // Each row is {view id as Integer, expected activity Class}; rows run in order on the same
        // screen, and each click's intent is read before the next click.
        for (Object[] b : buttons) {
            screen.findViewById((Integer) b[0]).performClick();
            // Because start emptied the queue, this is the oldest intent queued since then,
            // normally the one this click started.
            Intent next = shadowOf(screen).getNextStartedActivity();
            // A null here means the click started nothing; the message names the expected class so
            // the failing row can be found.
            assertNotNull("button " + b[1], next);
            assertEquals(((Class<?>) b[1]).getName(), next.getComponent().getClassName());
            if (scheduled) {
                // hasExtra is checked first because getBooleanExtra falls back to the default true
                // when the extra is missing, which would fail with a less clear message.
                assertTrue(next.hasExtra("isScheduled"));
                assertFalse(next.getBooleanExtra("isScheduled", true));
            }
        }
    }

    @Test
    public void loginScreenFromTheLauncher() throws Exception {
        // Resolves the MAIN/LAUNCHER activity from the manifest, so this checks that the manifest
        // makes the login screen the entry point.
        Activity login = AppStart.startLauncher();
        assertEquals(LoginActivity.class, login.getClass());
        // instanceof on null is false, so these lines fail both when the id is missing and when
        // the view has another type.
        assertTrue(login.findViewById(R.id.etUsername) instanceof EditText);
        assertTrue(login.findViewById(R.id.etPassword) instanceof EditText);
        // The button label is compared with the string resource, so a translation change to that
        // resource alone keeps this passing.
        assertEquals(login.getString(R.string.login),
                ((Button) login.findViewById(R.id.buttonLogin)).getText().toString());
        // The privacy button must open an outside viewer: an ACTION_VIEW intent whose data URI
        // uses https.
        login.findViewById(R.id.buttonPrivacyPolicy).performClick();
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());
    }

    @Test
    public void welcomePagesUnlockTheExercises() {
        // Starts MainActivity directly with an empty intent, skipping the login.
        Activity main = start(MainActivity.class, new Intent());
        Button exercises = main.findViewById(R.id.buttonMenuExercises);
        // The exercises button starts out disabled and has to be unlocked by paging.
        assertFalse(exercises.isEnabled());
        // Two Next clicks move the pager forward two pages from the first welcome page.
        main.findViewById(R.id.buttonNextPage).performClick();
        main.findViewById(R.id.buttonNextPage).performClick();
        // Runs every task queued on the main looper, so work posted by the page changes happens
        // before the enabled check.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        assertTrue(exercises.isEnabled());
        // Once enabled, the button must start ExercisesActivity.
        exercises.performClick();
        assertEquals(ExercisesActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menusStartTheirScreens() {
        // The exercise menu's buttons are checked with scheduled=false because the screens they
        // open are menus, not exercises, and carry no isScheduled extra.
        Activity exercises = start(ExercisesActivity.class, new Intent());
        clickThrough(exercises, new Object[][]{
                {R.id.buttonMenu1, BodyMovementsMenu.class}, {R.id.buttonMenu2, FingerTappingMenu.class},
                {R.id.buttonMenu3, GamesMenu.class}, {R.id.buttonLogo, EnterUsername.class},
                {R.id.buttonMenu4, DrumTrainingMenu.class}, {R.id.buttonBack, MenuActivity.class}}, false);

        // Answered "No", the body menu leads to the training menus, telling them the limb
        Activity body = start(BodyMovementsMenu.class, new Intent());
        // The body menu shows a dialog when it starts; its negative button is pressed, then the
        // looper is idled so the dialog's callbacks run before the menu buttons are clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        body.findViewById(R.id.buttonMenu1).performClick();
        Intent upper = shadowOf(body).getNextStartedActivity();
        assertEquals(UpperLimbsTrainingMenu.class.getName(), upper.getComponent().getClassName());
        // The TYPE extra tells the training menu which limb it serves: "upper" here and "lower"
        // for the second button.
        assertEquals("upper", upper.getStringExtra("TYPE"));
        body.findViewById(R.id.buttonMenu2).performClick();
        Intent lower = shadowOf(body).getNextStartedActivity();
        assertEquals(LowerLimbsTrainingMenu.class.getName(), lower.getComponent().getClassName());
        assertEquals("lower", lower.getStringExtra("TYPE"));

        // The intents captured from the body menu are reused, so each training menu starts with
        // the same TYPE extra it would get in the app.
        clickThrough(start(UpperLimbsTrainingMenu.class, upper), new Object[][]{
                {R.id.buttonF1, FrontalExerciseF1.class}, {R.id.buttonF2, FrontalExerciseF2.class},
                {R.id.buttonF3, FrontalExerciseF3.class}, {R.id.buttonF4, FrontalExerciseF4.class},
                {R.id.buttonF5, FrontalExerciseF5.class}, {R.id.buttonL1, LateralExerciseL1.class},
                {R.id.buttonL2, LateralExerciseL2.class}, {R.id.buttonL3, LateralExerciseL3.class},
                {R.id.buttonL4, LateralExerciseL4.class}, {R.id.buttonL5, LateralExerciseL5.class},
                {R.id.buttonD1, DiagonalExerciseD1.class}, {R.id.buttonD2, DiagonalExerciseD2.class},
                {R.id.buttonD3, DiagonalExerciseD3.class}, {R.id.buttonO1, OpeningExerciseO1.class},
                {R.id.buttonO2, OpeningExerciseO2.class}, {R.id.buttonO3, OpeningExerciseO3.class},
                {R.id.buttonH1, HandsExerciseH1.class}, {R.id.buttonH2, HandsExerciseH2.class},
                {R.id.buttonH3, HandsExerciseH3.class}, {R.id.buttonH4, HandsExerciseH4.class},
                {R.id.buttonH5, HandsExerciseH5.class}}, true);
        clickThrough(start(LowerLimbsTrainingMenu.class, lower), new Object[][]{
                {R.id.buttonG1, GaitExerciseG1.class}, {R.id.buttonG2, GaitExerciseG2.class},
                {R.id.buttonB1, BalanceExerciseB1.class}, {R.id.buttonB2, BalanceExerciseB2.class},
                {R.id.buttonB3, BalanceExerciseB3.class}, {R.id.buttonB4, BalanceExerciseB4.class},
                {R.id.buttonS1, StrengtheningExerciseS1.class}, {R.id.buttonS2, StrengtheningExerciseS2.class},
                {R.id.buttonS3, StrengtheningExerciseS3.class}}, true);
        // The finger tapping menu needs no extra; its ten buttons map to the simple (FTS) and
        // alternate (FTA) screens.
        clickThrough(start(FingerTappingMenu.class, new Intent()), new Object[][]{
                {R.id.buttonFTS1, TapOnTheDrum.class}, {R.id.buttonFTS2, TapOnTheDrumToTheRhythm.class},
                {R.id.buttonFTS3, FollowTheDrum.class}, {R.id.buttonFTS4, TapOnTheDrumClockwise.class},
                {R.id.buttonFTS5, TapOnTheDrumAsPattern.class}, {R.id.buttonFTA1, TapOnTheDrums.class},
                {R.id.buttonFTA2, TapOnTheDrumsToTheRhythm.class}, {R.id.buttonFTA3, TapOnTheDrumsOrNot.class},
                {R.id.buttonFTA4, TapOnTheDrumsGoingUpAndDown.class},
                {R.id.buttonFTA5, TapOnTheDrumsOpeningAndClosing.class}}, true);
        // C1 to C7 open the cognitive tests and SG1 to SG5 the smart games.
        clickThrough(start(GamesMenu.class, new Intent()), new Object[][]{
                {R.id.buttonC1, TowersOfLondonTest.class}, {R.id.buttonC2, RotatedDrumTest.class},
                {R.id.buttonC3, CompleteTheSerieTest.class}, {R.id.buttonC4, GuessTheColourTest.class},
                {R.id.buttonC5, FindTheCoupleTest.class}, {R.id.buttonC6, LookForTheDifferentTest.class},
                {R.id.buttonC7, FollowTheHandTest.class}, {R.id.buttonSG1, PuzzleActivity.class},
                {R.id.buttonSG2, SudokuActivity.class}, {R.id.buttonSG3, WordSearchGame.class},
                {R.id.buttonSG4, PairsGame.class}, {R.id.buttonSG5, MastermindGame.class}}, true);
        // The drum menu reuses buttonMenu1 and buttonMenu2, ids that also appear on other menus,
        // but here they lead to the two drum screens.
        clickThrough(start(DrumTrainingMenu.class, new Intent()), new Object[][]{
                {R.id.buttonMenu1, FollowTheRhythm.class}, {R.id.buttonMenu2, DoYourOwnMusic.class}}, true);
    }

    /**
     * The first half checks back navigation; the second checks the shared sensor setting after an
     * older menu instance is destroyed while a newer one is alive.
     */
    @Test
    public void backOnTheExercisesMenuLeavesItAndSensorsStayOffWhileAMenuIsShown() {
        // Back returns to the main menu, which started it
        ActivityController<ExercisesActivity> first = Robolectric.buildActivity(ExercisesActivity.class).setup();
        // Back must both queue MenuActivity and finish this instance; a screen that only finished
        // would fail the first assertion.
        first.get().onBackPressed();
        assertEquals(MenuActivity.class.getName(),
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        // isFinishing shows finish() was called, though the activity has not been destroyed yet.
        assertTrue(first.get().isFinishing());
        // A sub-menu's back brings a new exercise menu before the old one is destroyed
        ActivityController<ExercisesActivity> again = Robolectric.buildActivity(ExercisesActivity.class).setup();
        // The order matters: the second instance is built before the first is destroyed, so the
        // check reads the static Constants.SensorInfo.useSensors after an old instance's destroy
        // while a newer one is still alive.
        first.destroy();
        assertEquals("No", Constants.SensorInfo.useSensors);
        // Destroys the second controller too, so its lifecycle does not carry over into later
        // tests.
        again.destroy();
    }

    /**
     * Checks that choosing sudoku on the recommendations screen starts SudokuActivity as a
     * scheduled session.
     */
    @Test
    public void scheduledSudokuStartsTheSudokuScreen() {
        // Without the schedules server no button is wired, so the click goes to the handler
        Activity recommendations = start(RecommendationsActivity.class, new Intent());
        ((android.view.View.OnClickListener) recommendations)
                .onClick(recommendations.findViewById(R.id.buttonSG2));
        // The activity itself implements OnClickListener, so calling onClick with the SG2 view
        // runs the same handler a wired button would.
        Intent next = shadowOf(recommendations).getNextStartedActivity();
        assertEquals(SudokuActivity.class.getName(), next.getComponent().getClassName());
        // The default is false, so a missing extra fails here just like an explicit false.
        assertTrue(next.getBooleanExtra("isScheduled", false));
    }
}
