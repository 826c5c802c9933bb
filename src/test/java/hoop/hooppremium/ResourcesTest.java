/*
 * Checks the app's resources against what the code expects from them. Compact text tables
 * (LAYOUTS, HIDDEN, SCREENS) are expanded by ids, which turns ranges such as "x1-4" into separate
 * names, and by kind, which maps short type codes to class names; res then resolves names to R
 * constants by reflection. assertViews walks an inflated layout or an activity's window and
 * requires each listed id to be present and of the listed class. One test inflates every layout on
 * its own, one opens every manifest activity with the extras its callers pass and compares the
 * opened set with the manifest, and one loads animations, puzzle bitmaps, sounds, the font and the
 * state labels.
 */
package hoop.hooppremium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The resources hold what the code reads: each layout has each id the code looks up in it, as the
 * class the code casts it to, each activity opens as its callers start it and shows those views, and
 * the drawables, sounds and font the code casts or decodes exist.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * One row per layout: "name[/VG|/TV] K:id,id ...". /VG: a fragment casts the root to ViewGroup;
     * /TV: an ArrayAdapter item, the root is the TextView. K is a class (see kind()); "x1-4" is x1..x4.
     */
    static final String[] LAYOUTS = {
            "activity_end_cognitive B:buttonEndExit,buttonNewOrNextTest I:imgInstruction T:tvFinalMessage",
            "activity_end_test B:buttonEndExit,buttonNewOrNextTest I:imgInstruction T:tvFinalMessage",
            "arms_sensor_location_fragment/VG I:imgArms T:tvInstructions",
            "ble_connection_fragment/VG B:buttonCheck I:result T:tvInstructions1,tvInstructions2",
            "body_movement_exercise B:buttonBack,buttonPlayStop I:imgInstructions T:tvFeedback,tvTimeFeedback,tvTimer",
            "cognitive_test_2_h B:buttonBack I:imageCenter,imgTarget,ivFeedback IB:buttonLeft,buttonRight,buttonSpeaker T:textLevelUpper,tvTarget",
            "cognitive_test_2_v B:buttonBack I:imageCenter,imgTarget,ivFeedback IB:buttonLeft,buttonRight,buttonSpeaker T:textLevelUpper,tvTarget",
            "cognitive_test_3_2options_h B:buttonBack,buttonC3Option1,buttonC3Option2 I:imageC3Serie1-4,ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_3_2options_v B:buttonBack,buttonC3Option1,buttonC3Option2 I:imageC3Serie1-4,ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_3_4options_h B:buttonBack,buttonC3Option1-4 I:imageC3Serie1-4,ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_3_4options_v B:buttonBack,buttonC3Option1-4 I:imageC3Serie1-4,ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_4_h B:buttonBack,buttonLeft,buttonRight I:ivFeedback IB:buttonSpeaker T:textCenter,textLevelUpper",
            "cognitive_test_4_v B:buttonBack,buttonLeft,buttonRight I:ivFeedback IB:buttonSpeaker T:textCenter,textLevelUpper",
            "cognitive_test_5_h B:buttonBack,buttonC5Option1-4 I:imageC5,ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_5_v B:buttonBack,buttonC5Option1-4 I:imageC5,ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_6_h B:buttonBack,buttonC6Element1-5 I:ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_6_v B:buttonBack,buttonC6Element1-5 I:ivFeedback IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_7_h B:buttonBack,buttonLeft,buttonRight I:ivFeedback,leftImage,rightImage IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_7_v B:buttonBack,buttonLeft,buttonRight I:ivFeedback,leftImage,rightImage IB:buttonSpeaker T:textLevelUpper",
            "cognitive_test_tol I:imageC1Ball11-13,imageC1Ball21,imageC1Ball22,imageC1Ball31,imageC1Goal11-13,imageC1Goal21,imageC1Goal22,imageC1Goal31,ivFeedback IB:buttonSpeaker T:textLevelUpper,tvMoves V:buttonC1Peg1-3",
            "customize_cognitive B:buttonBack,buttonStart IB:ibLess,ibMore LL:lltiles SP:spinner SW:swMusic,swTime T:tvDifficulty,tvMusic,tvNTiles,tvTiles,tvTime",
            "customize_motor_exercise B:buttonBack,buttonStart IB:ibLess,ibMore LL:llmetronome,llrhythm SP:spinner SW:swMetronome,swMusic T:tvDuration,tvMetronome,tvMinutes,tvMusic,tvSeconds,tvSpeed",
            "drum_training B:buttonBack,buttonDrumTap T:tvMoves,tvNMoves,tvTime,tvTimer",
            "drum_training2 B:buttonBack,buttonFinish,click1-3 T:tvMoves,tvNMoves,tvTime,tvTimer",
            "feet_sensor_location_fragment/VG I:imgLeftFoot,imgRightFoot T:tvInstructions,tvLeftFoot,tvRightFoot",
            "finger_tapping_alternate_test B:buttonBack,click1,click2 PB:progressBar2 T:fingerTappingNumberOfTaps,fingerTappingTime",
            "finger_tapping_alternate_test_3 B:buttonBack,buttonFTALeft,buttonFTARight",
            "finger_tapping_alternate_test_4 B:buttonBack,buttonFTATap1a,buttonFTATap1b,buttonFTATap2a,buttonFTATap2b,buttonFTATap3a,buttonFTATap3b,buttonFTATap4a,buttonFTATap4b PB:progressBar T:fingerTappingNumberOfTaps,fingerTappingTime",
            "finger_tapping_alternate_test_5 B:buttonBack,buttonFTATap1-6 PB:progressBar T:fingerTappingNumberOfTaps,fingerTappingTime",
            "finger_tapping_simple_test B:buttonBack,buttonFTSTap PB:progressBar1 T:fingerTappingNumberOfTaps,fingerTappingTime",
            "finger_tapping_simple_test_3 B:buttonBack,buttonFTSTap1-4",
            "finger_tapping_simple_test_4 B:buttonBack,buttonFTSTap1-6 PB:progressBar1 T:fingerTappingNumberOfTaps,fingerTappingTime",
            "finger_tapping_simple_test_5 B:buttonBack,buttonFTSTap1-6,buttonFTSTap8 PB:progressBar1 T:fingerTappingNumberOfTaps,fingerTappingTime",
            "hand_movement_exercise B:buttonBack,buttonPlayStop I:imgInstructions1,imgInstructions2 T:tvFeedback,tvTimeFeedback,tvTimer",
            "init_message_1/VG T:textInit1,textWelcome",
            "init_message_2/VG T:textInit2_part1,textInit2_part2",
            "init_message_3/VG T:textInit3_message1-4",
            "instruction_fragment/VG T:tvInstruction1",
            "instructions_body_movements B:buttonLastPage,buttonNextPage,buttonRepeat,buttonStart T:tvDots VP:pager",
            "instructions_body_movements_fragments/VG I:imgInstructions T:tvInstructions,tvTitle",
            "instructions_cognitive B:buttonLastPage,buttonNextPage,buttonRepeat,buttonStart T:tvDots VP:pager",
            "instructions_cognitive_1_fragment/VG I:imgInstructions T:tvInstructions,tvTitle",
            "instructions_cognitive_2_fragment/VG I:imgInstructions1,imgInstructions2 T:tvInstructions,tvTitle",
            "instructions_cognitive_3_fragment/VG I:imgInstructions1,imgInstructions2 T:tvInstructions1,tvInstructions2,tvTitle",
            "instructions_cognitive_4_fragment/VG I:imgInstructions T:tvInstructions,tvTitle",
            "instructions_cognitive_5_fragment/VG I:imgInstructions T:tvInstructions1,tvInstructions2,tvTitle",
            "instructions_drums B:buttonRepeat,buttonstart I:imgInstruction T:textInstructions,textTitle",
            "instructions_fingertapping_1 B:buttonRepeat,buttonstart I:imgInstruction T:textInstructions,textTitle",
            "instructions_fingertapping_2 B:buttonRepeat,buttonStart I:imgInstruction1-3 T:textInstructions,textTitle",
            "instructions_fingertapping_2_fragment/VG I:imgInstructions T:tvInstructions",
            "instructions_fingertapping_3 B:buttonRepeat,buttonStart I:imgInstruction1-4 T:textInstructions,textNote,textTitle",
            "instructions_fingertapping_fragment/VG I:imgInstructions T:tvInstructions,tvTitle",
            "instructions_gait B:buttonRepeat,buttonstart I:imgInstruction T:textInstructions,textTitle",
            "instructions_hands_movements_fragments/VG I:imgInstructions1,imgInstructions2 T:tvInstructions,tvTitle",
            "login B:buttonLogin,buttonPrivacyPolicy ET:etPassword,etUsername T:tvPassword,tvUsername",
            "main_menu B:buttonLastPage,buttonMenuExercises,buttonNextPage T:tvDots VP:pager",
            "manage_data B:buttonBack IB:btnAccount,btnCognitive,btnFingertapping,btnMotor T:tvDelete,tvDeleteAccount,tvDeleteCognitive,tvDeleteFingertappping,tvDeleteMotor",
            "medication B:buttonBack,buttonDuodopaInfo,buttonPillsInfo,buttonSave CB:cbApomorphine,cbDBS,cbDuodopa,cbOthers,cbPills ET:etOtherMedication LL:llOtherMedication",
            "options_menu B:buttonBack,buttonLogOut,buttonMenu1-7 IB:buttonLogo",
            "personal_info B:buttonBack,buttonSave ET:etAlias T:tvAlias",
            "send_query B:buttonBack,buttonSend ET:etContent,etSubject T:tvContent,tvSubject",
            "sensor_connection_fragment/VG B:buttonConnect I:imgConnectResult T:tvInstruction",
            "sensor_synchronization B:buttonRepeat,buttonStart I:animation,result PB:progressBar T:tvInstructions",
            "sensors_instructions B:buttonLastPage,buttonNextPage,buttonRepeat,buttonStart T:tvDots VP:pager",
            "simple_spinner_dropdown/TV",
            "smart_game_mastermind B:buttonBack I:ivOption11-16,ivOption21-26,ivOption31-36,ivOption41-46,ivOption51-56,ivResult11-16,ivResult21-26,ivResult31-36,ivResult41-46,ivResult51-56,ivSolution1-6 IB:btnCheck,btnDelete,ibColor1-8 T:tvMoves,tvNMoves,tvTime,tvTimer",
            "smart_game_pairs B:buttonBack IB:ibImage1-24 T:tvMoves,tvNMoves,tvTime,tvTimer",
            "smart_game_puzzle B:buttonBack,buttonView RL:puzzle_container T:tvMoves,tvNMoves,tvTime,tvTimer",
            "smart_game_sudoku B:buttonBack SUDOKU:sudoku_board T:tvTime,tvTimer V:b0-9,bNext,lControls,vBottom",
            "smart_game_wordsearch B:buttonBack T:tvTime,tvTimer,tvWords WORDS:gv",
            "spinner/TV",
            "storage_data B:buttonBack SW:swCognitive,swFingertapping,swMotor T:tvCognitive,tvFingertappping,tvMotor,tvStorage",
            "syncronization_result_fragment/VG I:imgArms T:tvInstructions",
            "therapist B:buttonAddTherapist,buttonBack,buttonSendQuery,buttonUnlink ET:etTherapist LL:lNewTherapist,lTherapistInfo T:tvNotTherapist,tvTherapist",
            "trainings_menu B:buttonB1-4,buttonBack,buttonC1-7,buttonD1-3,buttonF1-5,buttonFTA1-5,buttonFTS1-5,buttonG1,buttonG2,buttonH1-5,buttonL1-5,buttonO1-3,buttonS1-3,buttonSG1-5 LL:llalternate,llbalance,llcognitive,lldiagonal,llfrontal,llgait,llhands,lllateral,llopenings,llsimple,llsmartgames,llstrenghten T:tvalternate,tvbalance,tvcognitive,tvdiagonal,tvfrontal,tvgait,tvhands,tvlateral,tvopenings,tvsimple,tvsmartgames,tvstrenghten",
            "update_medication_info B:buttonBack,buttonSave IB:ibLess1-5,ibMore1-5 LL:llDosesNumber,llMedicationSetting1-5,llReminders SP:spinner SW:swReminders T:tvDoseNumber,tvHours1-5,tvMinutes1-5,tvReminder,tvTimeSetting1-5"
    };

    /** Views the code only ever shows, so the layout declares them hidden. */
    static final String[] HIDDEN = {"finger_tapping_simple_test_3 buttonFTSTap1-4", "smart_game_pairs ibImage1-24"};

    /**
     * Maps a short type code from a LAYOUTS row to a class name that Class.forName can load; an
     * unknown code throws, so a typo in a table fails the test instead of being skipped.
     */
    static String kind(String k) {
        switch (k) {
            case "B": return "android.widget.Button";
            case "T": return "android.widget.TextView";
            case "I": return "android.widget.ImageView";
            case "IB": return "android.widget.ImageButton";
            case "LL": return "android.widget.LinearLayout";
            case "RL": return "android.widget.RelativeLayout";
            case "V": return "android.view.View";
            case "SW": return "android.widget.Switch";
            case "PB": return "android.widget.ProgressBar";
            case "ET": return "android.widget.EditText";
            case "CB": return "android.widget.CheckBox";
            case "SP": return "android.widget.Spinner";
            // The pager is the support library ViewPager, so layouts that use another pager class
            // fail the instance check.
            case "VP": return "android.support.v4.view.ViewPager";
            // Two app views are checked by their own classes, so the layout must declare these
            // exact views or subclasses of them.
            case "SUDOKU": return "hoop.hooppremium.smartgames.sudoku.SudokuBoardView";
            case "WORDS": return "hoop.hooppremium.smartgames.wordsearch.WordSearchView";
            default: throw new IllegalArgumentException(k);
        }
    }

    /** "ivOption11-16,tvTime" -> ivOption11 .. ivOption16, tvTime. */
    static List<String> ids(String list) {
        // Keeps the order of the input, and a range expands in increasing order, so ids("b0-2,x")
        // gives b0, b1, b2, x.
        List<String> ids = new ArrayList<>();
        for (String part : list.split(",")) {
            // The lazy prefix with full matching makes the last "digits-digits" part the range:
            // "ivOption11-16" gives prefix "ivOption", 11 to 16, and "textInit3_message1-4" gives
            // prefix "textInit3_message", 1 to 4. Parts without a dash, such as "buttonFTATap1a"
            // or "g2_100_bpm", do not match and are kept as they are.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.*?)(\\d+)-(\\d+)").matcher(part);
            if (!m.matches()) {
                ids.add(part);
                continue;
            }
            // Both ends are inclusive, and a start above the end adds nothing; "gait3-5" yields
            // gait3, gait4, gait5.
            for (int n = Integer.parseInt(m.group(2)); n <= Integer.parseInt(m.group(3)); n++) ids.add(m.group(1) + n);
        }
        return ids;
    }

    /**
     * Reads the static int field of the nested R class for the type, for example R$id.buttonBack;
     * a missing name throws NoSuchFieldException, which fails the test with that name.
     */
    static int res(String type, String name) throws Exception {
        return Class.forName("hoop.hooppremium.R$" + type).getField(name).getInt(null);
    }

    /** Checks that root (an inflated layout, or an activity's content) holds the row's views. */
    static void assertViews(View root, String row) throws Exception {
        // A row is split on spaces into the name with its optional /VG or /TV suffix and then one
        // "K:ids" group per view class.
        String[] parts = row.split(" ");
        String name = parts[0].split("/")[0];
        // These root checks stand for code that casts the inflated root: fragments cast it to
        // ViewGroup, and adapter rows use the root itself as the TextView.
        if (parts[0].endsWith("/VG")) assertTrue(name, root instanceof ViewGroup);
        if (parts[0].endsWith("/TV")) assertTrue(name, root instanceof TextView);
        for (int p = 1; p < parts.length; p++) {
            // kv[0] is the type code and kv[1] the comma list of ids, which may contain ranges.
            String[] kv = parts[p].split(":");
            Class<?> cls = Class.forName(kind(kv[0]));
            for (String id : ids(kv[1])) {
                // findViewById searches the root and all its descendants, so a view nested
                // anywhere in the tree is found.
                View v = root.findViewById(res("id", id));
                assertNotNull(name + " " + id, v);
                // isInstance accepts subclasses, so a Button passes a T (TextView) check; the
                // message names the actual class when the check fails.
                assertTrue(name + " " + id + " is " + v.getClass().getName(), cls.isInstance(v));
            }
        }
    }

    /**
     * Finds a LAYOUTS row by the part of its first token before a space or slash, so "spinner"
     * matches "spinner/TV" and not "simple_spinner_dropdown/TV".
     */
    static String row(String layout) {
        for (String row : LAYOUTS) {
            if (row.split("[ /]")[0].equals(layout)) return row;
        }
        // Throws when SCREENS names a layout that has no row, so the two tables cannot drift apart
        // silently.
        throw new IllegalArgumentException(layout);
    }

    /**
     * Inflates each listed layout on its own, apart from any activity, then checks the views that
     * must start out invisible.
     */
    @Test
    public void layoutsHoldTheViewsTheCodeLooksUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (String row : LAYOUTS) {
            // With a null parent the inflated view is the layout's own root, which is what the /VG
            // and /TV root checks need.
            assertViews(inflater.inflate(res("layout", row.split("[ /]")[0]), null), row);
        }
        for (String row : HIDDEN) {
            String[] parts = row.split(" ");
            View root = inflater.inflate(res("layout", parts[0]), null);
            for (String id : ids(parts[1])) {
                // The check is for INVISIBLE exactly, so a view declared GONE or VISIBLE fails
                // even though it is hidden or shown.
                assertEquals(parts[0] + " " + id, View.INVISIBLE, root.findViewById(res("id", id)).getVisibility());
            }
        }
    }

    /**
     * Each activity of the manifest as its callers start it: "extras layouts classes". Extras: "-" none,
     * F isScheduled=false (the menus), S isScheduled=true with int bpm and duration (RecommendationsActivity),
     * k=v a string; "|" separates callers. Layouts: the content view, then the first slide's fragment.
     */
    static final String[] SCREENS = {
            "- login LoginActivity",
            "- main_menu,init_message_1 MainActivity",
            "- options_menu DrumTrainingMenu,ExercisesActivity,ManageDataActivity,MenuActivity,SettingsActivity,"
                    + "cognitive.CognitiveMenu,fingertapping.FingerTappingAlternateMenu,fingertapping.FingerTappingSimpleMenu,"
                    + "motor.BodyMovementsMenu,motor.lowerlimbs.BalanceTrainingMenu,motor.lowerlimbs.GaitTrainingMenu,"
                    + "motor.lowerlimbs.StrengtheningTrainingMenu,motor.upperlimbs.DiagonalTrainingMenu,"
                    + "motor.upperlimbs.FrontalTrainingMenu,motor.upperlimbs.HandsTrainingMenu,motor.upperlimbs.LateralTrainingMenu,"
                    + "motor.upperlimbs.OpeningTrainingMenu,smartgames.SmartGamesMenu",
            "- trainings_menu GamesMenu,RecommendationsActivity,fingertapping.FingerTappingMenu",
            "TYPE=lower trainings_menu motor.LowerLimbsTrainingMenu",
            "TYPE=upper trainings_menu motor.UpperLimbsTrainingMenu",
            "TYPE=upper sensors_instructions,arms_sensor_location_fragment motor.SensorConnection",
            "TYPE=lower sensors_instructions,feet_sensor_location_fragment motor.SensorConnection",
            "- personal_info EnterUsername,PersonalInfoActivity",
            "- therapist TherapistActivity",
            "type=new|type=link send_query SendQueryActivity",
            "- medication MedicationActivity",
            "medicationType=pills|medicationType=dopamine update_medication_info MedicationInfoActivity",
            "- storage_data StorageDataActivity",
            "- manage_data DeletionDataActivity",
            "F instructions_drums drumsTraining.DoYourOwnMusic,drumsTraining.FollowTheRhythm",
            "F instructions_cognitive,instructions_cognitive_1_fragment smartgames.SudokuActivity",
            "F|S instructions_cognitive,instructions_cognitive_1_fragment cognitive.FindTheCoupleTest,"
                    + "cognitive.LookForTheDifferentTest,cognitive.TowersOfLondonTest,smartgames.MastermindGame,"
                    + "smartgames.PairsGame,smartgames.WordSearchGame,smartgames.puzzle.PuzzleActivity",
            "F|S instructions_cognitive,instructions_cognitive_3_fragment cognitive.RotatedDrumTest",
            "F|S instructions_cognitive,instructions_cognitive_4_fragment cognitive.CompleteTheSerieTest,"
                    + "cognitive.FollowTheHandTest,cognitive.GuessTheColourTest",
            "F|S instructions_cognitive,instructions_fingertapping_fragment fingertapping.TapOnTheDrumAsPattern,"
                    + "fingertapping.TapOnTheDrumClockwise,fingertapping.TapOnTheDrumsGoingUpAndDown,"
                    + "fingertapping.TapOnTheDrumsOpeningAndClosing",
            "F|S instructions_fingertapping_1 fingertapping.TapOnTheDrum,fingertapping.TapOnTheDrums",
            "F|S instructions_fingertapping_2 fingertapping.TapOnTheDrumToTheRhythm,fingertapping.TapOnTheDrumsOrNot,"
                    + "fingertapping.TapOnTheDrumsToTheRhythm",
            "F|S instructions_fingertapping_3 fingertapping.FollowTheDrum",
            "F|S instructions_gait motor.lowerlimbs.GaitExerciseG1-2",
            "F|S instructions_body_movements,instructions_body_movements_fragments motor.lowerlimbs.BalanceExerciseB1-4,"
                    + "motor.lowerlimbs.StrengtheningExerciseS1-3,motor.upperlimbs.DiagonalExerciseD1-3,"
                    + "motor.upperlimbs.FrontalExerciseF1-5,motor.upperlimbs.LateralExerciseL1-5,motor.upperlimbs.OpeningExerciseO1-3",
            "F|S instructions_body_movements,instructions_hands_movements_fragments motor.upperlimbs.HandsExerciseH1-5"
    };

    /**
     * Opens each activity once for each caller variant listed in SCREENS, checks its window and
     * log, and then requires the set of opened activities to equal the manifest's activities.
     */
    @Test
    public void eachActivityOpensWithTheViewsTheCodeLooksUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The same media provider NavigationTest installs, since many exercise screens set up
        // sounds while they build.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        HashSet<String> opened = new HashSet<>();
        for (String screen : SCREENS) {
            String[] parts = screen.split(" ");
            // parts[2] lists class names relative to the package; ranges expand, so
            // "motor.upperlimbs.FrontalExerciseF1-5" opens five classes.
            for (String name : ids(parts[2])) {
                Class<? extends Activity> cls = Class.forName("hoop.hooppremium." + name).asSubclass(Activity.class);
                // "|" separates the ways the screen is started: "F|S" builds the screen twice,
                // once unscheduled and once scheduled, and "-" builds it once with no extras.
                for (String extras : parts[0].split("\\|")) {
                    Intent intent = new Intent(context, cls);
                    // "F" puts isScheduled=false and "S" isScheduled=true; the S variant also gets
                    // bpm 40 and duration 60 as ints.
                    if (extras.matches("[FS]")) intent.putExtra("isScheduled", extras.equals("S"));
                    if (extras.equals("S")) intent.putExtra("bpm", 40).putExtra("duration", 60);
                    // "k=v" becomes a string extra, for example TYPE=upper or
                    // medicationType=pills.
                    if (extras.contains("=")) intent.putExtra(extras.split("=")[0], extras.split("=")[1]);
                    // Clears the log so the scan below sees only what this one build logged.
                    ShadowLog.reset();
                    Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                    String what = name + " " + extras + ": ";
                    // A screen that finishes itself during setup, for example because it lacks an
                    // extra, fails here before its views are checked.
                    assertFalse(what + "finishing", activity.isFinishing());
                    try {
                        // Every layout named for the screen, the content view and then the first
                        // slide's fragment, is checked against the same window tree, so the
                        // fragment must already be attached once setup returns.
                        for (String layout : parts[1].split(",")) assertViews(activity.getWindow().getDecorView(), row(layout));
                    } catch (AssertionError e) {
                        // Rethrows with the class and extras variant prefixed, because the same
                        // layout is checked for many screens.
                        throw new AssertionError(what + e.getMessage());
                    }
                    // The screens catch and log what fails while they build; nothing may.
                    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                        // Fails on any logged RuntimeException, or on a message that names a
                        // java.lang or android exception; (?s) lets the match run across the lines
                        // of a logged stack trace.
                        assertFalse(what + item.msg + " " + item.throwable, item.throwable instanceof RuntimeException
                                || String.valueOf(item.msg).matches("(?s).*Exception: (java\\.lang|android)\\..*"));
                    }
                    // Builds the fully qualified name the way the package manager reports it; a
                    // class listed twice, as SensorConnection is, counts once in the set.
                    opened.add(context.getPackageName() + "." + name);
                }
            }
        }
        HashSet<String> declared = new HashSet<>();
        // Collects the activity names declared in the manifest from the package info.
        for (ActivityInfo info : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            declared.add(info.name);
        }
        // Set equality checks both directions: a manifest activity missing from SCREENS fails, and
        // so does a SCREENS entry the manifest does not declare.
        assertEquals(declared, opened);
    }

    /**
     * Loads each resource the way the code uses it: casts animations, decodes puzzle images, opens
     * sounds by name, loads the font and compares labels.
     */
    @Test
    public void drawablesSoundsAndFontLoadAsTheCodeUsesThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources r = context.getResources();
        // Cast to AnimationDrawable by SensorConnection and FingertappingAnimation.
        for (String n : ids("connect_left_arm_sensor,connect_left_foot_sensor,connect_right_arm_sensor,"
                + "connect_right_foot_sensor,instructions_fta4_left,instructions_fta4_right,instructions_fta5_left,"
                + "instructions_fta5_right,instructions_fts4_left,instructions_fts4_right,instructions_fts5_left,"
                + "instructions_fts5_right")) {
            // A null theme is passed; a drawable that is not an animation-list would load as
            // another Drawable class and fail the instanceof.
            assertTrue(n, r.getDrawable(res("drawable", n), null) instanceof AnimationDrawable);
        }
        // Decoded and cut into square tiles by the puzzle.
        for (String n : ids("alhambra,arco_triunfo,eiffel,loira,louvre,mosque,notre_dame,palacio_real,sacre_coeur,"
                + "sagrada_familia,santiago,telecomunicaciones")) {
            // Each name gets a "_puzzle" suffix; decodeResource returns null when the resource
            // cannot be decoded, which the next line reports by name.
            Bitmap b = BitmapFactory.decodeResource(r, res("drawable", n + "_puzzle"));
            assertNotNull(n, b);
            // Height at least width, so a square cut from the full width fits inside the image; a
            // 400x300 image would fail.
            assertTrue(n, b.getHeight() >= b.getWidth());
        }
        // Played through R.raw and through getIdentifier("raw/<name>", null, package).
        for (String n : ids("claves,conga,cork,drum,cognitive1-5,drums,drums2,fingertapping1-4,g2_100_bpm,gait1,"
                + "gait2,gait2_1,gait2_2,gait3-5,music1,music2")) {
            // getIdentifier returns 0 when no raw resource has that name, which is the case this
            // assertion catches.
            int id = r.getIdentifier("raw/" + n, null, context.getPackageName());
            assertTrue(n, id != 0);
            java.io.InputStream in = r.openRawResource(id);
            byte[] head = new byte[4];
            // read must fill all four bytes; a shorter file returns fewer and fails.
            assertEquals(n, 4, in.read(head));
            in.close();
            // Every sound must start with the RIFF container header, which WAV files carry.
            assertEquals(n, "RIFF", new String(head, "US-ASCII"));
        }
        // Loads the font by its asset path, the way the screens do.
        assertNotNull(Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Light.ttf"));
        // Button labels that SensorConnection, SendQueryActivity and PuzzleActivity use as state.
        HashSet<String> labels = new HashSet<>();
        for (String n : ids("connect,connecting,exercises,reply,smart_game1_solve,smart_game1_view,start,tryAgain,"
                + "synchronizeLeftArm,synchronizeLeftLeg,synchronizeRightArm,synchronizeRightLeg")) {
            labels.add(r.getString(res("string", n)));
        }
        // The set collapses equal strings, so 12 entries from 12 names means every label differs;
        // if "connect" and "connecting" had the same text the size would be 11, and code that
        // tells states apart by button label could not distinguish them.
        assertEquals(12, labels.size());
    }
}
