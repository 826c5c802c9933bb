/*
 * Lists the exercises scheduled for the signed-in user and starts the one the user picks. On
 * creation every exercise button and category header is hidden, and a background task fetches the
 * schedules with a GET request. Each schedule's bpm and duration are stored in two 52-entry arrays
 * at the exercise's index, and once the task ends only the entries holding values get a visible
 * button, a visible header and a click listener. A click starts the matching exercise activity
 * with isScheduled, bpm and duration extras. Motor exercises first ask through a yes/no dialog
 * whether sensors are used, keeping the answer in the static Constants.SensorInfo.useSensors,
 * which leaving the screen resets.
 */
package hoop.hooppremium;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import hoop.hooppremium.cognitive.CompleteTheSerieTest;
import hoop.hooppremium.cognitive.FindTheCoupleTest;
import hoop.hooppremium.cognitive.FollowTheHandTest;
import hoop.hooppremium.cognitive.GuessTheColourTest;
import hoop.hooppremium.cognitive.LookForTheDifferentTest;
import hoop.hooppremium.cognitive.RotatedDrumTest;
import hoop.hooppremium.cognitive.TowersOfLondonTest;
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
import hoop.hooppremium.smartgames.WordSearchGame;
import hoop.hooppremium.smartgames.puzzle.PuzzleActivity;
import hoop.hooppremium.smartgames.SudokuActivity;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click listener of every button it enables, so all taps go through
 * onClick, which tells them apart by view id.
 */
public class RecommendationsActivity extends SoundFeedbackActivity implements View.OnClickListener{

    /**
     * Created in onCreate before the schedule task starts; the task reads the auth token from it
     * on its worker thread, so it must never be null by then.
     */
    private Preferences preferences;
    /**
     * The 52 exercise buttons share one index order, used by getIndex, bpm, duration, setHeaders,
     * setVisibility, setListeners, onClick and the array in setRandomRecommendations: F 0-4, L
     * 5-9, D 10-12, O 13-15, H 16-20, G 21-22, B 23-26, S 27-29, FTS 30-34, FTA 35-39, C 40-46, SG
     * 47-51.
     */
    private Button buttonFT1;
    private Button buttonFT2;
    private Button buttonFT3;
    private Button buttonFT4;
    private Button buttonFT5;
    private Button buttonLT1;
    private Button buttonLT2;
    private Button buttonLT3;
    private Button buttonLT4;
    private Button buttonLT5;
    private Button buttonDT1;
    private Button buttonDT2;
    private Button buttonDT3;
    private Button buttonOT1;
    private Button buttonOT2;
    private Button buttonOT3;

    /**
     * Declared here, but in the index order these come after the balance buttons, at indexes 27 to
     * 29.
     */
    private Button buttonS1;
    private Button buttonS2;
    private Button buttonS3;

    /**
     * Hands buttons, indexes 16 to 20.
     */
    private Button buttonH1;
    private Button buttonH2;
    private Button buttonH3;
    private Button buttonH4;
    private Button buttonH5;

    /**
     * Finger tapping buttons of the simple group, indexes 30 to 34; their clicks start the
     * activity at once, without the sensor dialog.
     */
    private Button buttonFTS1;
    private Button buttonFTS2;
    private Button buttonFTS3;
    private Button buttonFTS4;
    private Button buttonFTS5;

    /**
     * Finger tapping buttons of the alternate group, indexes 35 to 39.
     */
    private Button buttonFTA1;
    private Button buttonFTA2;
    private Button buttonFTA3;
    private Button buttonFTA4;
    private Button buttonFTA5;

    /**
     * Cognitive test buttons, indexes 40 to 46, the only group with seven entries.
     */
    private Button buttonC1;
    private Button buttonC2;
    private Button buttonC3;
    private Button buttonC4;
    private Button buttonC5;
    private Button buttonC6;
    private Button buttonC7;

    /**
     * Smart game buttons, indexes 47 to 51, the last group; setHeaders sends every index from 47
     * up to the smart games header.
     */
    private Button buttonSG1;
    private Button buttonSG2;
    private Button buttonSG3;
    private Button buttonSG4;
    private Button buttonSG5;

    /**
     * Gait buttons, indexes 21 and 22.
     */
    private Button buttonG1;
    private Button buttonG2;

    /**
     * Balance buttons, indexes 23 to 26.
     */
    private Button buttonB1;
    private Button buttonB2;
    private Button buttonB3;
    private Button buttonB4;

    /**
     * The only button made visible and given a listener in onCreate; every other button waits for
     * the schedule task.
     */
    private Button buttonBack;
    /**
     * Each category header is paired with the layout of the same suffix below; both start hidden
     * and setHeaders shows the pair together.
     */
    private TextView tvfrontal;
    private TextView tvlateral;
    private TextView tvdiagonal;
    private TextView tvopenings;
    private TextView tvbalance;
    private TextView tvgait;
    private TextView tvstrenghten;
    private TextView tvhands;
    private TextView tvsimple;
    private TextView tvalternate;
    private TextView tvcognitive;
    private TextView tvsmartgames;

    /**
     * Category containers; initElements hides all twelve so that a category with no scheduled
     * exercise takes no space on screen.
     */
    private LinearLayout llfrontal;
    private LinearLayout lllateral;
    private LinearLayout lldiagonal;
    private LinearLayout llopenings;
    private LinearLayout llbalance;
    private LinearLayout llgait;
    private LinearLayout llstrenghten;
    private LinearLayout llhands;
    private LinearLayout llsimple;
    private LinearLayout llalternate;
    private LinearLayout llcognitive;
    private LinearLayout llsmartgames;

    /**
     * The last schedule task started; a new instance is made on each call because an AsyncTask can
     * be executed only once.
     */
    private getRecommendations recs;
    /**
     * The last dialog task started, replaced on every click that needs the sensor question.
     */
    private showDialog dialog;
    /**
     * Exercise waiting for the sensor answer. The motor-exercise clicks store it, and the dialog
     * buttons or onClick, once the answer is known, start it, so it always holds the most recently
     * clicked one.
     */
    private Intent intent;
    /**
     * Tag used by every Log.v call in the catch blocks.
     */
    private String LOGGER_TAG = "HOOP Recommendations:";
    /**
     * Beats per minute per exercise index, 52 entries; -1 means no schedule was received for that
     * index. The worker thread writes it, then setElements and onClick read it on the UI thread.
     */
    private int[] bpm;
    /**
     * Duration per exercise index, taken from each schedule's duration field; -1 has the same
     * meaning as in bpm, and both must differ from -1 for an exercise to be shown.
     */
    private int[] duration;
    /**
     * Request code passed to checkPermissions for the storage permissions; checkPermissions
     * returns it when it issues a request.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 79;

    /*
     * management of the logic of the different click buttons
     */
    @Override
    public void onClick(View view){

        // Stays null for ids that match no case, so the start check after the switch does nothing
        // for them.
        Intent reads = null;

        // Each exercise case reads bpm and duration at the index getIndex gives its code, for
        // example buttonL3 reads index 7, so a change to the index order must be made here too.
        switch (view.getId()) {

            // Clearing the sensor answer makes the next visit ask again. This path starts the menu
            // without finishing this activity, unlike onBackPressed. Because reads is a new intent
            // that is not the stored one, the check after the switch does not start it a second
            // time.
            case R.id.buttonBack:
                Constants.SensorInfo.useSensors = "";
                reads = new Intent(RecommendationsActivity.this, MenuActivity.class);
                startActivity(reads);
                break;


            // freehand and paced training exercises:
            case R.id.buttonF1:
                // Motor exercises (F, O, D, H, L, S, G, B) keep the intent in the field. While
                // useSensors is still empty, a button of the sensor dialog starts it. Otherwise it
                // starts after the switch.
                reads = new Intent(RecommendationsActivity.this, FrontalExerciseF1.class);
                // Every launch from this screen passes isScheduled true, together with the bpm and
                // duration held at the exercise's index.
                reads.putExtra("isScheduled", true);
                // Index 0 belongs to FT1; setElements only attaches this listener when bpm[0] and
                // duration[0] both hold values other than -1.
                reads.putExtra("bpm", bpm[0]);
                reads.putExtra("duration", duration[0]);
                // Stored in the field so the dialog buttons, which run later, and the identity
                // check after the switch both see this exact intent.
                intent = reads;
                // setDialog shows the dialog before it returns, yet useSensors stays empty until a
                // dialog button is pressed, so the check after the switch skips the start and the
                // dialog button does it instead.
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Same pattern as F1 with index 1; each frontal case only shifts the index by one.
            case R.id.buttonF2:
                reads = new Intent(RecommendationsActivity.this, FrontalExerciseF2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[1]);
                reads.putExtra("duration", duration[1]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonF3:
                reads = new Intent(RecommendationsActivity.this, FrontalExerciseF3.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[2]);
                reads.putExtra("duration", duration[2]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonF4:
                reads = new Intent(RecommendationsActivity.this, FrontalExerciseF4.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[3]);
                reads.putExtra("duration", duration[3]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonF5:
                reads = new Intent(RecommendationsActivity.this, FrontalExerciseF5.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[4]);
                reads.putExtra("duration", duration[4]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Opening exercises use indexes 13 to 15, after the diagonal ones, although their
            // cases come first here; only the index matters, not the order of the cases.
            case R.id.buttonO1:
                reads = new Intent(RecommendationsActivity.this, OpeningExerciseO1.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[13]);
                reads.putExtra("duration", duration[13]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Index 14, the second opening exercise.
            case R.id.buttonO2:
                reads = new Intent(RecommendationsActivity.this, OpeningExerciseO2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[14]);
                reads.putExtra("duration", duration[14]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonO3:
                reads = new Intent(RecommendationsActivity.this, OpeningExerciseO3.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[15]);
                reads.putExtra("duration", duration[15]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Diagonal exercises use indexes 10 to 12.
            case R.id.buttonD1:
                reads = new Intent(RecommendationsActivity.this, DiagonalExerciseD1.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[10]);
                reads.putExtra("duration", duration[10]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Index 11, the second diagonal exercise.
            case R.id.buttonD2:
                reads = new Intent(RecommendationsActivity.this, DiagonalExerciseD2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[11]);
                reads.putExtra("duration", duration[11]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonD3:
                reads = new Intent(RecommendationsActivity.this, DiagonalExerciseD3.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[12]);
                reads.putExtra("duration", duration[12]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Hands exercises use indexes 16 to 20; the schedule codes for them are HT1 to HT5.
            case R.id.buttonH1:
                reads = new Intent(RecommendationsActivity.this, HandsExerciseH1.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[16]);
                reads.putExtra("duration", duration[16]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Index 17, read from the schedule code HT2.
            case R.id.buttonH2:
                reads = new Intent(RecommendationsActivity.this, HandsExerciseH2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[17]);
                reads.putExtra("duration", duration[17]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonH3:
                reads = new Intent(RecommendationsActivity.this, HandsExerciseH3.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[18]);
                reads.putExtra("duration", duration[18]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonH4:
                reads = new Intent(RecommendationsActivity.this, HandsExerciseH4.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[19]);
                reads.putExtra("duration", duration[19]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonH5:
                reads = new Intent(RecommendationsActivity.this, HandsExerciseH5.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[20]);
                reads.putExtra("duration", duration[20]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Lateral exercises use indexes 5 to 9, following the five frontal ones.
            case R.id.buttonL1:
                reads = new Intent(RecommendationsActivity.this, LateralExerciseL1.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[5]);
                reads.putExtra("duration", duration[5]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Index 6, read from the schedule code LT2.
            case R.id.buttonL2:
                reads = new Intent(RecommendationsActivity.this, LateralExerciseL2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[6]);
                reads.putExtra("duration", duration[6]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonL3:
                reads = new Intent(RecommendationsActivity.this, LateralExerciseL3.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[7]);
                reads.putExtra("duration", duration[7]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){
                    setDialog();
                }
                break;

            case R.id.buttonL4:
                reads = new Intent(RecommendationsActivity.this, LateralExerciseL4.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[8]);
                reads.putExtra("duration", duration[8]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonL5:
                reads = new Intent(RecommendationsActivity.this, LateralExerciseL5.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[9]);
                reads.putExtra("duration", duration[9]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Strengthening exercises use indexes 27 to 29, from the schedule codes ST1 to ST3.
            case R.id.buttonS1:
                reads = new Intent(RecommendationsActivity.this, StrengtheningExerciseS1.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[27]);
                reads.putExtra("duration", duration[27]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonS2:
                reads = new Intent(RecommendationsActivity.this, StrengtheningExerciseS2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[28]);
                reads.putExtra("duration", duration[28]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;
                
            case R.id.buttonS3:
                reads = new Intent(RecommendationsActivity.this, StrengtheningExerciseS3.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[29]);
                reads.putExtra("duration", duration[29]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Gait exercises use indexes 21 and 22, from the codes GT1 and GT2.
            case R.id.buttonG1:
                reads = new Intent(RecommendationsActivity.this, GaitExerciseG1.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[21]);
                reads.putExtra("duration", duration[21]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonG2:
                reads = new Intent(RecommendationsActivity.this, GaitExerciseG2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[22]);
                reads.putExtra("duration", duration[22]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            // Balance exercises use indexes 23 to 26, from the codes BT1 to BT4.
            case R.id.buttonB1:
                reads = new Intent(RecommendationsActivity.this, BalanceExerciseB1.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[23]);
                reads.putExtra("duration", duration[23]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;

            case R.id.buttonB2:
                reads = new Intent(RecommendationsActivity.this, BalanceExerciseB2.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[24]);
                reads.putExtra("duration", duration[24]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;
                
            case R.id.buttonB3:
                reads = new Intent(RecommendationsActivity.this, BalanceExerciseB3.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[25]);
                reads.putExtra("duration", duration[25]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;
            case R.id.buttonB4:
                reads = new Intent(RecommendationsActivity.this, BalanceExerciseB4.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[26]);
                reads.putExtra("duration", duration[26]);
                intent = reads;
                if (Constants.SensorInfo.useSensors == ""){ setDialog(); }
                break;


            // listeners finger tapping training:
            case R.id.buttonFTS1:
                // From here on each case starts its activity at once and does not touch the intent
                // field, so the check after the switch fails on reads == intent and nothing starts
                // twice.
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrum.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[30]);
                reads.putExtra("duration", duration[30]);
                startActivity(reads);
                break;

            case R.id.buttonFTS2:
                // Index 31, the second finger tapping exercise of the simple group.
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrumToTheRhythm.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[31]);
                reads.putExtra("duration", duration[31]);
                startActivity(reads);
                break;

            case R.id.buttonFTS3:
                reads = new Intent(RecommendationsActivity.this, FollowTheDrum.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[32]);
                reads.putExtra("duration", duration[32]);
                startActivity(reads);
                break;

            case R.id.buttonFTS4:
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrumClockwise.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[33]);
                reads.putExtra("duration", duration[33]);
                startActivity(reads);
                break;

            case R.id.buttonFTS5:
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrumAsPattern.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[34]);
                reads.putExtra("duration", duration[34]);
                startActivity(reads);
                break;


            // listeners finger tapping alternate:
            case R.id.buttonFTA1:
                // Alternate finger tapping uses indexes 35 to 39.
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrums.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[35]);
                reads.putExtra("duration", duration[35]);
                startActivity(reads);
                break;

            case R.id.buttonFTA2:
                // Index 36, from the schedule code FTA2.
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrumsToTheRhythm.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[36]);
                reads.putExtra("duration", duration[36]);
                startActivity(reads);
                break;

            case R.id.buttonFTA3:
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrumsOrNot.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[37]);
                reads.putExtra("duration", duration[37]);
                startActivity(reads);
                break;

            case R.id.buttonFTA4:
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrumsGoingUpAndDown.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[38]);
                reads.putExtra("duration", duration[38]);
                startActivity(reads);
                break;

            case R.id.buttonFTA5:
                reads = new Intent(RecommendationsActivity.this, TapOnTheDrumsOpeningAndClosing.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[39]);
                reads.putExtra("duration", duration[39]);
                startActivity(reads);
                break;


            // cognitive tests listeners:
            case R.id.buttonC1:
                // Cognitive tests use indexes 40 to 46 and get the same bpm and duration extras as
                // the exercises do.
                reads = new Intent(RecommendationsActivity.this, TowersOfLondonTest.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[40]);
                reads.putExtra("duration", duration[40]);
                startActivity(reads);
                break;

            case R.id.buttonC2:
                // Index 41, from the schedule code C2.
                reads = new Intent(RecommendationsActivity.this, RotatedDrumTest.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[41]);
                reads.putExtra("duration", duration[41]);
                startActivity(reads);
                break;

            case R.id.buttonC3:
                reads = new Intent(RecommendationsActivity.this, CompleteTheSerieTest.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[42]);
                reads.putExtra("duration", duration[42]);
                startActivity(reads);
                break;

            case R.id.buttonC4:
                reads = new Intent(RecommendationsActivity.this, GuessTheColourTest.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[43]);
                reads.putExtra("duration", duration[43]);
                startActivity(reads);
                break;

            case R.id.buttonC5:
                reads = new Intent(RecommendationsActivity.this, FindTheCoupleTest.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[44]);
                reads.putExtra("duration", duration[44]);
                startActivity(reads);
                break;

            case R.id.buttonC6:
                reads = new Intent(RecommendationsActivity.this, LookForTheDifferentTest.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[45]);
                reads.putExtra("duration", duration[45]);
                startActivity(reads);
                break;

            case R.id.buttonC7:
                reads = new Intent(RecommendationsActivity.this, FollowTheHandTest.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[46]);
                reads.putExtra("duration", duration[46]);
                startActivity(reads);
                break;


            // smart games listeners:
            case R.id.buttonSG1:
                // Smart games use indexes 47 to 51, the last entries of both arrays.
                reads = new Intent(RecommendationsActivity.this, PuzzleActivity.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[47]);
                reads.putExtra("duration", duration[47]);
                startActivity(reads);
                break;

            case R.id.buttonSG2:
                // Index 48, from the schedule code SG2.
                reads = new Intent(RecommendationsActivity.this, SudokuActivity.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[48]);
                reads.putExtra("duration", duration[48]);
                startActivity(reads);
                break;

            case R.id.buttonSG3:
                reads = new Intent(RecommendationsActivity.this, WordSearchGame.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[49]);
                reads.putExtra("duration", duration[49]);
                startActivity(reads);
                break;

            case R.id.buttonSG4:
                reads = new Intent(RecommendationsActivity.this, PairsGame.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[50]);
                reads.putExtra("duration", duration[50]);
                startActivity(reads);
                break;

            case R.id.buttonSG5:
                reads = new Intent(RecommendationsActivity.this, MastermindGame.class);
                reads.putExtra("isScheduled", true);
                reads.putExtra("bpm", bpm[51]);
                reads.putExtra("duration", duration[51]);
                startActivity(reads);
                break;


            // Any other id, such as a view that was given this listener elsewhere, falls through
            // with reads still null.
            default: break;

        }

        // A motor exercise clicked after the sensor answer is known starts here.
        if (reads != null && reads == intent && Constants.SensorInfo.useSensors != ""){ startActivity(intent); }

    }


    /*
     * function to launch the GET request to obtain the schedules in JSON format
     */
    private void getRecommendations(){

        // Starts the schedule task; execute returns at once and the page is filled later in
        // onPostExecute.
        try {

            // A fresh task per call, since reusing a task that has already run makes execute throw
            // IllegalStateException.
            recs = new getRecommendations();
            recs.execute();

        } catch (Exception e) {

            // If starting the task fails, nothing calls setElements, so only the back button is
            // ever shown.
            Log.v(LOGGER_TAG, "Exception: " +  e.toString());

        }

    }


    /*
     * function to show the sensor dialogue on the app
     */
    private void setDialog(){

        // Shows the sensor dialog by starting a showDialog task, whose onPreExecute runs on this
        // thread before execute returns.
        try {

            // Replaces any earlier dialog task; each click that needs the question starts a new
            // one.
            dialog = new showDialog();
            dialog.execute();

        } catch (Exception e) {

            Log.v(LOGGER_TAG, "Exception: " +  e.toString());

        }

    }


    /*
     * function to initialize all the training exercise buttons
     */
    private void initButtons(){

        // Finds each of the 52 exercise buttons, hides it with GONE and sets its font; setElements
        // later reveals only the scheduled ones. Every button must be found here, because
        // setVisibility and setListeners call methods on these fields and would throw on a null
        // one.
        buttonFT1 = (Button) findViewById(R.id.buttonF1);
        buttonFT1.setVisibility(View.GONE);
        Utilities.setFont(buttonFT1, "Montserrat-Light.ttf", this);

        buttonFT2 = (Button) findViewById(R.id.buttonF2);
        buttonFT2.setVisibility(View.GONE);
        Utilities.setFont(buttonFT2, "Montserrat-Light.ttf", this);

        buttonFT3 = (Button) findViewById(R.id.buttonF3);
        buttonFT3.setVisibility(View.GONE);
        Utilities.setFont(buttonFT3, "Montserrat-Light.ttf", this);

        buttonFT4 = (Button) findViewById(R.id.buttonF4);
        buttonFT4.setVisibility(View.GONE);
        Utilities.setFont(buttonFT4, "Montserrat-Light.ttf", this);

        buttonFT5 = (Button) findViewById(R.id.buttonF5);
        buttonFT5.setVisibility(View.GONE);
        Utilities.setFont(buttonFT5, "Montserrat-Light.ttf", this);

        buttonLT1 = (Button) findViewById(R.id.buttonL1);
        buttonLT1.setVisibility(View.GONE);
        // Only this button gets its text set in code; the rest keep the text given in the layout.
        buttonLT1.setText(R.string.lateralTraining1);
        Utilities.setFont(buttonLT1, "Montserrat-Light.ttf", this);

        buttonLT2 = (Button) findViewById(R.id.buttonL2);
        buttonLT2.setVisibility(View.GONE);
        Utilities.setFont(buttonLT2, "Montserrat-Light.ttf", this);

        buttonLT3 = (Button) findViewById(R.id.buttonL3);
        buttonLT3.setVisibility(View.GONE);
        Utilities.setFont(buttonLT3, "Montserrat-Light.ttf", this);

        buttonLT4 = (Button) findViewById(R.id.buttonL4);
        buttonLT4.setVisibility(View.GONE);
        Utilities.setFont(buttonLT4, "Montserrat-Light.ttf", this);

        buttonLT5 = (Button) findViewById(R.id.buttonL5);
        buttonLT5.setVisibility(View.GONE);
        Utilities.setFont(buttonLT5, "Montserrat-Light.ttf", this);

        buttonDT1 = (Button) findViewById(R.id.buttonD1);
        buttonDT1.setVisibility(View.GONE);
        Utilities.setFont(buttonDT1, "Montserrat-Light.ttf", this);

        buttonDT2 = (Button) findViewById(R.id.buttonD2);
        buttonDT2.setVisibility(View.GONE);
        Utilities.setFont(buttonDT2, "Montserrat-Light.ttf", this);

        buttonDT3 = (Button) findViewById(R.id.buttonD3);
        buttonDT3.setVisibility(View.GONE);
        Utilities.setFont(buttonDT3, "Montserrat-Light.ttf", this);

        buttonOT1 = (Button) findViewById(R.id.buttonO1);
        buttonOT1.setVisibility(View.GONE);
        Utilities.setFont(buttonOT1, "Montserrat-Light.ttf", this);

        buttonOT2 = (Button) findViewById(R.id.buttonO2);
        buttonOT2.setVisibility(View.GONE);
        Utilities.setFont(buttonOT2, "Montserrat-Light.ttf", this);

        buttonOT3 = (Button) findViewById(R.id.buttonO3);
        buttonOT3.setVisibility(View.GONE);
        Utilities.setFont(buttonOT3, "Montserrat-Light.ttf", this);

        buttonH1 = (Button) findViewById(R.id.buttonH1);
        buttonH1.setVisibility(View.GONE);
        Utilities.setFont(buttonH1, "Montserrat-Light.ttf", this);

        buttonH2 = (Button) findViewById(R.id.buttonH2);
        buttonH2.setVisibility(View.GONE);
        Utilities.setFont(buttonH2, "Montserrat-Light.ttf", this);

        buttonH3 = (Button) findViewById(R.id.buttonH3);
        buttonH3.setVisibility(View.GONE);
        Utilities.setFont(buttonH3, "Montserrat-Light.ttf", this);

        buttonH4 = (Button) findViewById(R.id.buttonH4);
        buttonH4.setVisibility(View.GONE);
        Utilities.setFont(buttonH4, "Montserrat-Light.ttf", this);

        buttonH5 = (Button) findViewById(R.id.buttonH5);
        buttonH5.setVisibility(View.GONE);
        Utilities.setFont(buttonH5, "Montserrat-Light.ttf", this);

        buttonG1 = (Button) findViewById(R.id.buttonG1);
        buttonG1.setVisibility(View.GONE);
        Utilities.setFont(buttonG1, "Montserrat-Light.ttf", this);

        buttonG2 = (Button) findViewById(R.id.buttonG2);
        buttonG2.setVisibility(View.GONE);
        Utilities.setFont(buttonG2, "Montserrat-Light.ttf", this);

        buttonB1 = (Button) findViewById(R.id.buttonB1);
        buttonB1.setVisibility(View.GONE);
        Utilities.setFont(buttonB1, "Montserrat-Light.ttf", this);

        buttonB2 = (Button) findViewById(R.id.buttonB2);
        buttonB2.setVisibility(View.GONE);
        Utilities.setFont(buttonB2, "Montserrat-Light.ttf", this);

        buttonB3 = (Button) findViewById(R.id.buttonB3);
        buttonB3.setVisibility(View.GONE);
        Utilities.setFont(buttonB3, "Montserrat-Light.ttf", this);

        buttonB4 = (Button) findViewById(R.id.buttonB4);
        buttonB4.setVisibility(View.GONE);
        Utilities.setFont(buttonB4, "Montserrat-Light.ttf", this);

        buttonS1 = (Button) findViewById(R.id.buttonS1);
        buttonS1.setVisibility(View.GONE);
        Utilities.setFont(buttonS1, "Montserrat-Light.ttf", this);

        buttonS2 = (Button) findViewById(R.id.buttonS2);
        buttonS2.setVisibility(View.GONE);
        Utilities.setFont(buttonS2, "Montserrat-Light.ttf", this);

        buttonS3 = (Button) findViewById(R.id.buttonS3);
        buttonS3.setVisibility(View.GONE);
        Utilities.setFont(buttonS3, "Montserrat-Light.ttf", this);

        buttonFTS1 = (Button) findViewById(R.id.buttonFTS1);
        buttonFTS1.setVisibility(View.GONE);
        Utilities.setFont(buttonFTS1, "Montserrat-Light.ttf", this);

        buttonFTS2 = (Button) findViewById(R.id.buttonFTS2);
        buttonFTS2.setVisibility(View.GONE);
        Utilities.setFont(buttonFTS2, "Montserrat-Light.ttf", this);

        buttonFTS3 = (Button) findViewById(R.id.buttonFTS3);
        buttonFTS3.setVisibility(View.GONE);
        Utilities.setFont(buttonFTS3, "Montserrat-Light.ttf", this);

        buttonFTS4 = (Button) findViewById(R.id.buttonFTS4);
        buttonFTS4.setVisibility(View.GONE);
        Utilities.setFont(buttonFTS4, "Montserrat-Light.ttf", this);

        buttonFTS5 = (Button) findViewById(R.id.buttonFTS5);
        buttonFTS5.setVisibility(View.GONE);
        Utilities.setFont(buttonFTS5, "Montserrat-Light.ttf", this);

        buttonFTA1 = (Button) findViewById(R.id.buttonFTA1);
        buttonFTA1.setVisibility(View.GONE);
        Utilities.setFont(buttonFTA1, "Montserrat-Light.ttf", this);

        buttonFTA2 = (Button) findViewById(R.id.buttonFTA2);
        buttonFTA2.setVisibility(View.GONE);
        Utilities.setFont(buttonFTA2, "Montserrat-Light.ttf", this);

        buttonFTA3 = (Button) findViewById(R.id.buttonFTA3);
        buttonFTA3.setVisibility(View.GONE);
        Utilities.setFont(buttonFTA3, "Montserrat-Light.ttf", this);

        buttonFTA4 = (Button) findViewById(R.id.buttonFTA4);
        buttonFTA4.setVisibility(View.GONE);
        Utilities.setFont(buttonFTA4, "Montserrat-Light.ttf", this);

        buttonFTA5 = (Button) findViewById(R.id.buttonFTA5);
        buttonFTA5.setVisibility(View.GONE);
        Utilities.setFont(buttonFTA5, "Montserrat-Light.ttf", this);

        buttonC1 = (Button) findViewById(R.id.buttonC1);
        buttonC1.setVisibility(View.GONE);
        Utilities.setFont(buttonC1, "Montserrat-Light.ttf", this);

        buttonC2 = (Button) findViewById(R.id.buttonC2);
        buttonC2.setVisibility(View.GONE);
        Utilities.setFont(buttonC2, "Montserrat-Light.ttf", this);

        buttonC3 = (Button) findViewById(R.id.buttonC3);
        buttonC3.setVisibility(View.GONE);
        Utilities.setFont(buttonC3, "Montserrat-Light.ttf", this);

        buttonC4 = (Button) findViewById(R.id.buttonC4);
        buttonC4.setVisibility(View.GONE);
        Utilities.setFont(buttonC4, "Montserrat-Light.ttf", this);

        buttonC5 = (Button) findViewById(R.id.buttonC5);
        buttonC5.setVisibility(View.GONE);
        Utilities.setFont(buttonC5, "Montserrat-Light.ttf", this);

        buttonC6 = (Button) findViewById(R.id.buttonC6);
        buttonC6.setVisibility(View.GONE);
        Utilities.setFont(buttonC6, "Montserrat-Light.ttf", this);

        buttonC7 = (Button) findViewById(R.id.buttonC7);
        buttonC7.setVisibility(View.GONE);
        Utilities.setFont(buttonC7, "Montserrat-Light.ttf", this);

        buttonSG1 = (Button) findViewById(R.id.buttonSG1);
        buttonSG1.setVisibility(View.GONE);
        Utilities.setFont(buttonSG1, "Montserrat-Light.ttf", this);

        buttonSG2 = (Button) findViewById(R.id.buttonSG2);
        buttonSG2.setVisibility(View.GONE);
        Utilities.setFont(buttonSG2, "Montserrat-Light.ttf", this);

        buttonSG3 = (Button) findViewById(R.id.buttonSG3);
        buttonSG3.setVisibility(View.GONE);
        Utilities.setFont(buttonSG3, "Montserrat-Light.ttf", this);

        buttonSG4 = (Button) findViewById(R.id.buttonSG4);
        buttonSG4.setVisibility(View.GONE);
        Utilities.setFont(buttonSG4, "Montserrat-Light.ttf", this);

        buttonSG5 = (Button) findViewById(R.id.buttonSG5);
        buttonSG5.setVisibility(View.GONE);
        Utilities.setFont(buttonSG5, "Montserrat-Light.ttf", this);

    }


    /*
     * function to initialize all page elements except training exercise buttons
     */
    private void initElements(){

        // Hides each category's layout and header together; setHeaders makes a pair visible again
        // as soon as one exercise in that category is shown.
        llfrontal = (LinearLayout)findViewById(R.id.llfrontal);
        llfrontal.setVisibility(View.GONE);
        tvfrontal = (TextView)findViewById(R.id.tvfrontal);
        tvfrontal.setVisibility(View.GONE);
        Utilities.setFont(tvfrontal, "Montserrat-Light.ttf", this);

        lllateral = (LinearLayout)findViewById(R.id.lllateral);
        lllateral.setVisibility(View.GONE);
        tvlateral = (TextView)findViewById(R.id.tvlateral);
        tvlateral.setVisibility(View.GONE);
        Utilities.setFont(tvlateral, "Montserrat-Light.ttf", this);

        lldiagonal = (LinearLayout)findViewById(R.id.lldiagonal);
        lldiagonal.setVisibility(View.GONE);
        tvdiagonal = (TextView)findViewById(R.id.tvdiagonal);
        tvdiagonal.setVisibility(View.GONE);
        Utilities.setFont(tvdiagonal, "Montserrat-Light.ttf", this);

        llopenings = (LinearLayout)findViewById(R.id.llopenings);
        llopenings.setVisibility(View.GONE);
        tvopenings = (TextView)findViewById(R.id.tvopenings);
        tvopenings.setVisibility(View.GONE);
        Utilities.setFont(tvopenings, "Montserrat-Light.ttf", this);

        llhands = (LinearLayout)findViewById(R.id.llhands);
        llhands.setVisibility(View.GONE);
        tvhands = (TextView)findViewById(R.id.tvhands);
        tvhands.setVisibility(View.GONE);
        Utilities.setFont(tvhands, "Montserrat-Light.ttf", this);

        llgait = (LinearLayout)findViewById(R.id.llgait);
        llgait.setVisibility(View.GONE);
        tvgait = (TextView)findViewById(R.id.tvgait);
        tvgait.setVisibility(View.GONE);
        Utilities.setFont(tvgait, "Montserrat-Light.ttf", this);

        llbalance = (LinearLayout)findViewById(R.id.llbalance);
        llbalance.setVisibility(View.GONE);
        tvbalance = (TextView)findViewById(R.id.tvbalance);
        tvbalance.setVisibility(View.GONE);
        Utilities.setFont(tvbalance, "Montserrat-Light.ttf", this);

        llstrenghten = (LinearLayout)findViewById(R.id.llstrenghten);
        llstrenghten.setVisibility(View.GONE);
        tvstrenghten = (TextView)findViewById(R.id.tvstrenghten);
        tvstrenghten.setVisibility(View.GONE);
        Utilities.setFont(tvstrenghten, "Montserrat-Light.ttf", this);

        llsimple = (LinearLayout)findViewById(R.id.llsimple);
        llsimple.setVisibility(View.GONE);
        tvsimple = (TextView)findViewById(R.id.tvsimple);
        tvsimple.setVisibility(View.GONE);
        Utilities.setFont(tvsimple, "Montserrat-Light.ttf", this);

        llalternate = (LinearLayout)findViewById(R.id.llalternate);
        llalternate.setVisibility(View.GONE);
        tvalternate = (TextView)findViewById(R.id.tvalternate);
        tvalternate.setVisibility(View.GONE);
        Utilities.setFont(tvalternate, "Montserrat-Light.ttf", this);

        llcognitive = (LinearLayout)findViewById(R.id.llcognitive);
        llcognitive.setVisibility(View.GONE);
        tvcognitive = (TextView)findViewById(R.id.tvcognitive);
        tvcognitive.setVisibility(View.GONE);
        Utilities.setFont(tvcognitive, "Montserrat-Light.ttf", this);

        llsmartgames = (LinearLayout)findViewById(R.id.llsmartgames);
        llsmartgames.setVisibility(View.GONE);
        tvsmartgames = (TextView)findViewById(R.id.tvsmartgames);
        tvsmartgames.setVisibility(View.GONE);
        Utilities.setFont(tvsmartgames, "Montserrat-Light.ttf", this);

    }


    /*
     * function to generate recommendations randomly, selects between one and five of the exercises
     */
    private void setRandomRecommendations(){

        // The order here must follow the index order exactly, so that r[i], buttons[i] and
        // setHeaders(i) refer to the same exercise.
        Button[] buttons = { buttonFT1, buttonFT2, buttonFT3, buttonFT4, buttonFT5, buttonLT1, buttonLT2, buttonLT3,
                buttonLT4, buttonLT5, buttonDT1, buttonDT2, buttonDT3, buttonOT1, buttonOT2, buttonOT3, buttonH1, buttonH2,
                buttonH3, buttonH4, buttonH5, buttonG1, buttonG2, buttonB1, buttonB2, buttonB3, buttonB4, buttonS1, buttonS2, buttonS3,
                buttonFTS1, buttonFTS2, buttonFTS3, buttonFTS4, buttonFTS5, buttonFTA1, buttonFTA2, buttonFTA3, buttonFTA4, buttonFTA5,
                buttonC1, buttonC2, buttonC3, buttonC4, buttonC5, buttonC6, buttonC7, buttonSG1, buttonSG2, buttonSG3, buttonSG4, buttonSG5};
        Random rand = new Random();
        // nextInt(5) gives 0 to 4, and the loop below marks rs + 1 entries, so between one and
        // five exercises are picked.
        int rs = rand.nextInt(5);
        int[] r = new int[buttons.length];

        // For example rs = 2 sets r[0], r[1] and r[2] to 1 and the other 49 entries to 0, so three
        // exercises get picked.
        for (int i = 0; i < buttons.length; i++){
            if (i <= rs){
                r[i] = 1;
            } else { r[i] = 0; }
        }

        // Moves the marked entries to random positions while keeping how many there are.
        shuffleArray(r);

        for (int i = 0; i < buttons.length; i++){
            if (r[i] == 1){
                // Shows the picked button and its category header; several picks in one category
                // just set the same header visible again.
                buttons[i].setVisibility(View.VISIBLE);
                setHeaders(i);
            } else {
                // Explicitly hides the buttons not picked, which also undoes an earlier pick if
                // this runs more than once.
                buttons[i].setVisibility(View.GONE);
            }
        }

        // Listeners go on all 52 buttons plus back; a button set to GONE cannot be tapped, so only
        // the picked ones respond.
        buttonBack.setOnClickListener(this);
        for (Button b : buttons){
            b.setOnClickListener(this);
        }

    }


    /*
     * function to set the category headers for which there are schedule exercises
     */
    private void setHeaders(int a){

        // Picks the category from the index range, for example a = 25 falls in 23 to 26 and shows
        // the balance pair. The final else takes every index from 47 up.
        if (a >= 0 && a < 5){ llfrontal.setVisibility(View.VISIBLE); tvfrontal.setVisibility(View.VISIBLE); }
        else if (a >=5 && a < 10){ lllateral.setVisibility(View.VISIBLE); tvlateral.setVisibility(View.VISIBLE); }
        else if (a >= 10 && a < 13){ lldiagonal.setVisibility(View.VISIBLE); tvdiagonal.setVisibility(View.VISIBLE); }
        else if (a >= 13 && a < 16){ llopenings.setVisibility(View.VISIBLE); tvopenings.setVisibility(View.VISIBLE); }
        else if (a >= 16 && a < 21){ llhands.setVisibility(View.VISIBLE); tvhands.setVisibility(View.VISIBLE); }
        else if (a >= 21 && a < 23){ llgait.setVisibility(View.VISIBLE); tvgait.setVisibility(View.VISIBLE); }
        else if (a >= 23 && a < 27){ llbalance.setVisibility(View.VISIBLE); tvbalance.setVisibility(View.VISIBLE); }
        else if (a >= 27 && a < 30){ llstrenghten.setVisibility(View.VISIBLE); tvstrenghten.setVisibility(View.VISIBLE); }
        else if (a >= 30 && a < 35){ llsimple.setVisibility(View.VISIBLE); tvsimple.setVisibility(View.VISIBLE); }
        else if (a >= 35 && a < 40){ llalternate.setVisibility(View.VISIBLE); tvalternate.setVisibility(View.VISIBLE); }
        else if (a >= 40 && a < 47){ llcognitive.setVisibility(View.VISIBLE); tvcognitive.setVisibility(View.VISIBLE); }
        else { llsmartgames.setVisibility(View.VISIBLE); tvsmartgames.setVisibility(View.VISIBLE); }

    }


    /*
     * function to set the visibility of the buttons of the recommended training exercises,
     * based on the object of the schedule read from the json
     */
    private void setVisibility(int a){

        // Turns the index into its button; an index outside 0 to 51 reaches the default and
        // changes nothing.
        switch (a){

            case 0: buttonFT1.setVisibility(View.VISIBLE); break;
            case 1: buttonFT2.setVisibility(View.VISIBLE);break;
            case 2: buttonFT3.setVisibility(View.VISIBLE); break;
            case 3: buttonFT4.setVisibility(View.VISIBLE);break;
            case 4: buttonFT5.setVisibility(View.VISIBLE);break;

            case 5: buttonLT1.setVisibility(View.VISIBLE); break;
            case 6: buttonLT2.setVisibility(View.VISIBLE); break;
            case 7: buttonLT3.setVisibility(View.VISIBLE);break;
            case 8: buttonLT4.setVisibility(View.VISIBLE); break;
            case 9: buttonLT5.setVisibility(View.VISIBLE); break;

            case 10: buttonDT1.setVisibility(View.VISIBLE);break;
            case 11: buttonDT2.setVisibility(View.VISIBLE);break;
            case 12: buttonDT3.setVisibility(View.VISIBLE);break;

            case 13: buttonOT1.setVisibility(View.VISIBLE);break;
            case 14: buttonOT2.setVisibility(View.VISIBLE);break;
            case 15: buttonOT3.setVisibility(View.VISIBLE); break;

            case 16: buttonH1.setVisibility(View.VISIBLE); break;
            case 17: buttonH2.setVisibility(View.VISIBLE);break;
            case 18: buttonH3.setVisibility(View.VISIBLE); break;
            case 19: buttonH4.setVisibility(View.VISIBLE); break;
            case 20: buttonH5.setVisibility(View.VISIBLE); break;

            case 21: buttonG1.setVisibility(View.VISIBLE);break;
            case 22: buttonG2.setVisibility(View.VISIBLE); break;

            case 23: buttonB1.setVisibility(View.VISIBLE); break;
            case 24: buttonB2.setVisibility(View.VISIBLE); break;
            case 25: buttonB3.setVisibility(View.VISIBLE);break;
            case 26: buttonB4.setVisibility(View.VISIBLE); break;

            case 27: buttonS1.setVisibility(View.VISIBLE); break;
            case 28: buttonS2.setVisibility(View.VISIBLE); break;
            case 29: buttonS3.setVisibility(View.VISIBLE); break;

            case 30: buttonFTS1.setVisibility(View.VISIBLE); break;
            case 31: buttonFTS2.setVisibility(View.VISIBLE); break;
            case 32: buttonFTS3.setVisibility(View.VISIBLE); break;
            case 33: buttonFTS4.setVisibility(View.VISIBLE); break;
            case 34: buttonFTS5.setVisibility(View.VISIBLE); break;

            case 35: buttonFTA1.setVisibility(View.VISIBLE); break;
            case 36: buttonFTA2.setVisibility(View.VISIBLE); break;
            case 37: buttonFTA3.setVisibility(View.VISIBLE); break;
            case 38: buttonFTA4.setVisibility(View.VISIBLE); break;
            case 39: buttonFTA5.setVisibility(View.VISIBLE); break;

            case 40: buttonC1.setVisibility(View.VISIBLE); break;
            case 41: buttonC2.setVisibility(View.VISIBLE); break;
            case 42: buttonC3.setVisibility(View.VISIBLE); break;
            case 43: buttonC4.setVisibility(View.VISIBLE); break;
            case 44: buttonC5.setVisibility(View.VISIBLE); break;
            case 45: buttonC6.setVisibility(View.VISIBLE);break;
            case 46: buttonC7.setVisibility(View.VISIBLE); break;

            case 47: buttonSG1.setVisibility(View.VISIBLE); break;
            case 48: buttonSG2.setVisibility(View.VISIBLE); break;
            case 49: buttonSG3.setVisibility(View.VISIBLE); break;
            case 50: buttonSG4.setVisibility(View.VISIBLE); break;
            case 51: buttonSG5.setVisibility(View.VISIBLE); break;

            default: break;


        }

    }

    /*
     * function to set the listeners of the buttons of the recommended training exercises
     */
    private void setListeners(int a){
        // Attaches this activity as listener to the button of the given index, with the same
        // mapping as setVisibility; unlisted indexes are ignored.
        switch (a){

            case 0: buttonFT1.setOnClickListener(this); break;
            case 1: buttonFT2.setOnClickListener(this);break;
            case 2: buttonFT3.setOnClickListener(this); break;
            case 3: buttonFT4.setOnClickListener(this);break;
            case 4: buttonFT5.setOnClickListener(this);break;

            case 5: buttonLT1.setOnClickListener(this); break;
            case 6: buttonLT2.setOnClickListener(this); break;
            case 7: buttonLT3.setOnClickListener(this);break;
            case 8: buttonLT4.setOnClickListener(this); break;
            case 9: buttonLT5.setOnClickListener(this); break;

            case 10: buttonDT1.setOnClickListener(this);break;
            case 11: buttonDT2.setOnClickListener(this);break;
            case 12: buttonDT3.setOnClickListener(this);break;

            case 13: buttonOT1.setOnClickListener(this);break;
            case 14: buttonOT2.setOnClickListener(this);break;
            case 15: buttonOT3.setOnClickListener(this); break;

            case 16: buttonH1.setOnClickListener(this); break;
            case 17: buttonH2.setOnClickListener(this);break;
            case 18: buttonH3.setOnClickListener(this); break;
            case 19: buttonH4.setOnClickListener(this); break;
            case 20: buttonH5.setOnClickListener(this); break;

            case 21: buttonG1.setOnClickListener(this);break;
            case 22: buttonG2.setOnClickListener(this); break;

            case 23: buttonB1.setOnClickListener(this); break;
            case 24: buttonB2.setOnClickListener(this); break;
            case 25: buttonB3.setOnClickListener(this);break;
            case 26: buttonB4.setOnClickListener(this); break;

            case 27: buttonS1.setOnClickListener(this); break;
            case 28: buttonS2.setOnClickListener(this); break;
            case 29: buttonS3.setOnClickListener(this); break;

            case 30: buttonFTS1.setOnClickListener(this); break;
            case 31: buttonFTS2.setOnClickListener(this); break;
            case 32: buttonFTS3.setOnClickListener(this); break;
            case 33: buttonFTS4.setOnClickListener(this); break;
            case 34: buttonFTS5.setOnClickListener(this); break;

            case 35: buttonFTA1.setOnClickListener(this); break;
            case 36: buttonFTA2.setOnClickListener(this); break;
            case 37: buttonFTA3.setOnClickListener(this); break;
            case 38: buttonFTA4.setOnClickListener(this); break;
            case 39: buttonFTA5.setOnClickListener(this); break;

            case 40: buttonC1.setOnClickListener(this); break;
            case 41: buttonC2.setOnClickListener(this); break;
            case 42: buttonC3.setOnClickListener(this); break;
            case 43: buttonC4.setOnClickListener(this); break;
            case 44: buttonC5.setOnClickListener(this); break;
            case 45: buttonC6.setOnClickListener(this);break;
            case 46: buttonC7.setOnClickListener(this); break;

            case 47: buttonSG1.setOnClickListener(this); break;
            case 48: buttonSG2.setOnClickListener(this); break;
            case 49: buttonSG3.setOnClickListener(this); break;
            case 50: buttonSG4.setOnClickListener(this); break;
            case 51: buttonSG5.setOnClickListener(this); break;

            default: break;


        }
    }

    /*
     * function to return the index associated to each exercise
     */
    private int getIndex(String exercise){

        // Maps a schedule code to its index. Codes are matched exactly and with case, and hands,
        // gait, balance and strengthening use HT, GT, BT and ST, unlike their button ids. Any
        // unknown code, the empty string included, returns -1.
        switch (exercise){

            case "FT1": return 0;
            case "FT2": return 1;
            case "FT3": return 2;
            case "FT4": return 3;
            case "FT5": return 4;

            case "LT1": return 5;
            case "LT2": return 6;
            case "LT3": return 7;
            case "LT4": return 8;
            case "LT5": return 9;

            case "DT1": return 10;
            case "DT2": return 11;
            case "DT3": return 12;

            case "OT1": return 13;
            case "OT2": return 14;
            case "OT3": return 15;

            case "HT1": return 16;
            case "HT2": return 17;
            case "HT3": return 18;
            case "HT4": return 19;
            case "HT5": return 20;

            case "GT1": return 21;
            case "GT2": return 22;

            case "BT1": return 23;
            case "BT2": return 24;
            case "BT3": return 25;
            case "BT4": return 26;

            case "ST1": return 27;
            case "ST2": return 28;
            case "ST3": return 29;

            case "FTS1": return 30;
            case "FTS2": return 31;
            case "FTS3": return 32;
            case "FTS4": return 33;
            case "FTS5": return 34;

            case "FTA1": return 35;
            case "FTA2": return 36;
            case "FTA3": return 37;
            case "FTA4": return 38;
            case "FTA5": return 39;

            case "C1": return 40;
            case "C2": return 41;
            case "C3": return 42;
            case "C4": return 43;
            case "C5": return 44;
            case "C6": return 45;
            case "C7": return 46;

            case "SG1": return 47;
            case "SG2": return 48;
            case "SG3": return 49;
            case "SG4": return 50;
            case "SG5": return 51;

            default: return -1;
        }


    }

    /*
     * function to update the arrays of duration and bmp (beats per minute) after querying the schedules server
     */
    private void updateArrays(int index, int beats, int time){
        // Has no bounds check; the only caller passes indexes from getIndex after ruling out -1. A
        // code that appears twice in the schedules keeps the values of its last entry.
        bpm[index] = beats;
        duration[index] = time;
    }


    /*
     * recommendation generation function according to querying the response to the schedules server
     */
    private void setElements(){

        // Shows an exercise only when both its bpm and its duration were received. For example a
        // schedule of LT3 with bpm 60 and duration 120 sets index 7, so the lateral header,
        // buttonLT3 and its listener are enabled, and a tap passes 60 and 120 as extras.
        for (int a = 0; a < bpm.length; a++){
            if (bpm[a] != -1 && duration[a] != -1){
                setHeaders(a);
                setVisibility(a);
                setListeners(a);
            }
        }
    }

    /*
     * message box management function for the user to select if they want the sensors attached or not
     */
    public void showDialog() {

        // Builds the sensor question; setCancelable(false) means the dialog closes only through
        // one of its two buttons, so one of them always starts the stored exercise.
        AlertDialog.Builder builder = new AlertDialog.Builder(RecommendationsActivity.this);
        builder
                .setMessage(getResources().getString(R.string.popupMessage_text))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.popupMessage_yes),
                        new DialogInterface.OnClickListener() {
                            // The answer is written before startActivity so that the started
                            // exercise, and later clicks on this screen, find useSensors already
                            // set.
                            public void onClick(DialogInterface dialog, int id) {
                                Constants.SensorInfo.useSensors = "Yes";
                                dialog.cancel();
                                // Starts whatever the intent field holds at that moment, the last
                                // motor exercise clicked.
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.popupMessage_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A No answer is stored as well; any non-empty value means later motor
                        // clicks on this screen start without asking again.
                        Constants.SensorInfo.useSensors = "No";
                        dialog.cancel();
                        startActivity(intent);
                    }
                });

        // The dialog must be created and shown before it can be styled, since its message view and
        // buttons are only built by then; calling findViewById or getButton earlier would return
        // null.
        AlertDialog alert = builder.create();
        alert.show();

        // android.R.id.message is the platform id of the text view that holds the dialog message.
        TextView alertText = (TextView)alert.findViewById(android.R.id.message);
        alertText.setTextSize(this.getResources().getDimension(R.dimen.alert_text_size));
        Button alertPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        Button alertNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Both dialog buttons get the same colour and text size, taken from resources.
        alertPositive.setTextColor(getResources().getColor(R.color.hoop));
        alertNegative.setTextColor(getResources().getColor(R.color.hoop));
        alertPositive.setTextSize(this.getResources().getDimension(R.dimen.alert_buttons_text_size));
        alertNegative.setTextSize(this.getResources().getDimension(R.dimen.alert_buttons_text_size));

        // Applies the same font as the rest of the screen to the message and both buttons.
        Utilities.setFont(alertText, "Montserrat-Light.ttf", this);
        Utilities.setFont(alertPositive, "Montserrat-Light.ttf", this);
        Utilities.setFont(alertNegative, "Montserrat-Light.ttf", this);

    }


    /*
     * function to randomly sort a list of exercises
     */
    private void shuffleArray(int[] ar)
    {
        // Shuffles in place with the Fisher-Yates method: at step i it swaps ar[i] with a random
        // entry at i or later. For example with n = 52 and i = 50, Math.random() * 2 lies in [0,
        // 2), so k is 50 or 51. An empty array is left unchanged.
        int n = ar.length;
        for (int i = 0; i < n; i++)
        {
            int k = (int) (Math.random() * (n - i)) + i;
            int temp = ar[k];
            ar[k] = ar[i];
            ar[i] = temp;
        }
    }

    /*
     * function to initialize the arrays of duration and beats per minute
     */
    private void initArray(){
        // Sets every entry to -1 so exercises missing from the schedules stay hidden. Without this
        // step the arrays would hold Java's default 0, which passes the != -1 test, and all 52
        // exercises would show.
        for (int a = 0; a < bpm.length; a++){
            bpm[a] = -1;
            duration[a] = -1;
        }
    }

    /*
     * function to check the given permissions, requesting the first missing one if asked to
     */
    public static final int PERMISSIONS_GRANTED = 0;
    /**
     * Together with PERMISSIONS_GRANTED these are two of the three possible results; the third is
     * the caller's requestCode, so a caller can tell the results apart only if requestCode is
     * neither 0 nor -1.
     */
    public static final int PERMISSIONS_MISSING = -1;

    /**
     * Checks the permissions in order and stops at the first one that is not granted. It returns
     * PERMISSIONS_GRANTED only when every permission passes, which is also the case for an empty
     * array.
     */
    public static int checkPermissions(final Activity activity, final String[] permissions, boolean aquire, int requestCode)
    {
        for (String permission : permissions)
        {
            // ContextCompat lets the same check work on older platform versions, where permissions
            // are granted at install time.
            boolean granted = ( ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED );
            if (!granted)
            {
                if (aquire)
                {
                    // Asks for this one permission only, with the given request code. The request
                    // is answered asynchronously, so any permission after it in the list is left
                    // unchecked and unrequested by this call.
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[] { permission, },
                            requestCode);

                    // Returns at once after issuing the request, which does not mean the
                    // permission has been granted.
                    return requestCode;
                }
                else return PERMISSIONS_MISSING;
            }
        }

        // Reached only when no permission in the array was missing.
        return PERMISSIONS_GRANTED;
    }


    /*
     * task to query the schedules server using the GET method and then show the
     * recommended training exercises according to the schedules
     */
    class getRecommendations extends AsyncTask<Void, Void, Void>{

        /**
         * Runs on a worker thread because Android does not allow network calls on the main thread.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            // A client is created for each run of the task, and response stays null so that the
            // finally block only closes a body that exists.
            OkHttpClient client = new OkHttpClient();
            Response response = null;
            try{

                MediaType JSON = MediaType.parse("application/json");
                // The stored token is sent unchanged as the Authorization header value.
                String auth = preferences.getAuthToken();

                // The address is the schedules server base from Constants.Server.schedules()
                // followed by the fixed /app_api/schedules path.
                Request request = new Request.Builder()
                        .url(Constants.Server.schedules() + "/app_api/schedules")
                        .get()
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", auth)
                        .build();
                // execute blocks this worker thread until the server answers or the call fails; a
                // failure throws and lands in the catch below.
                response = client.newCall(request).execute();

                // Only code 200 is handled; any other status leaves every entry at -1, so
                // setElements shows no exercise.
                switch (response.code()) {

                    case 200: // schedules obtained

                        // Reads the whole body as one JSON object; the body can be read only once.
                        JSONObject retJSON4 = new JSONObject(response.body().string());
                        // The data field holds the list of schedules. optString returns the empty
                        // string when the field is missing, and new JSONArray("") then throws,
                        // which the catch handles.
                        String data = retJSON4.optString("data");
                        JSONArray array = new JSONArray(data);
                        int l = array.length();

                        // Each element is one schedule holding an exercise code, a bpm and a
                        // duration.
                        for (int a = 0; a < array.length(); a++){

                            JSONObject sch = array.getJSONObject(a);
                            // A missing exercise field gives the empty string, which getIndex maps
                            // to -1, so that entry is skipped.
                            String exordinal = sch.optString("exercise");
                            // getInt throws when bpm is missing or not a number, which ends the
                            // loop in the catch; entries stored before it keep their values.
                            // optInt gives 0 for a missing duration, so such an entry is still
                            // shown.
                            int beats = sch.getInt("bpm");
                            int seconds = sch.optInt("duration");

                            // An unknown code gives -1, which updateArrays cannot use as an index,
                            // so it is skipped.
                            int index = getIndex(exordinal);
                            if (index != -1){ updateArrays(index, beats, seconds); }

                        }

                        break;

                }

            } catch (Exception e){
                // The exception is only logged; doInBackground still returns normally, so
                // onPostExecute runs and shows whatever was stored before the failure.
                Log.v(LOGGER_TAG, "Exception: " + e.toString());
            } finally {
                // Closes the body on every path once a response exists, including after an
                // exception thrown while parsing it.
                if (response != null){
                    try { response.body().close(); } catch (Exception e){ Log.v(LOGGER_TAG, "Exception: " + e.toString()); }
                }
            }

            // The task has no result; its effect is the filled bpm and duration arrays.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask runs this on the UI thread after doInBackground has returned, so the
            // arrays are complete and the views can be changed here.
            super.onPostExecute(result);
            // The only place in the schedule flow that reveals buttons, headers and listeners.
            setElements();
        }

    }

    /*
     * asynctask class to display the sensor message dialog
     */
    class showDialog extends AsyncTask<Void, Void, Void>{

        /**
         * Does no background work; the task only serves to call showDialog from onPreExecute.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Inside this inner class the call resolves to the activity's own no-argument
            // showDialog method. onPreExecute runs on the thread that called execute, here the UI
            // thread, so the dialog is on screen before setDialog returns.
            showDialog();
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing follows the dialog; the dialog buttons start the exercise themselves.
            super.onPostExecute(result);

        }

    }

    /*
     * function to manage the activity when app is destroyed
     */
    @Override
    protected void onDestroy() {
        // Clearing the shared sensor answer means the next time this screen opens, the question is
        // asked again.
        super.onDestroy();
        Constants.SensorInfo.useSensors = "";
        // speak is a field from the superclass, used here in its shutdown step.
        speak.shutdown();
    }

    /*
     * function to manage the activity when app is resume
     */
    @Override
    public void onResume(){
        // Adds nothing to the superclass behaviour; the page is not refreshed on resume.
        super.onResume();

    }

    /*
     * function to manage the activity when app is pause
     */
    @Override
    public void onPause(){
        // Adds nothing to the superclass behaviour.
        super.onPause();

    }


    /*
     * function to set the standard behavior of a handset's Back button during the activities
     */
    @Override
    public void onBackPressed() { super.onBackPressed();
        // Runs after the default back handling, then resets the shared sensor answer as the back
        // button in onClick does.
        Constants.SensorInfo.useSensors = "";
        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
        // CLEAR_TOP brings an existing menu instance to the front and removes the activities above
        // it, and the EXIT extra is passed along to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        // Ends this screen explicitly, so it is not left on the back stack under the menu.
        finish();
    }

    /*
     * activity creation function
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The steps below must keep this order: layout, arrays, views, then the schedule task that
        // fills the arrays and later uses the views.
        super.onCreate(savedInstanceState);
        // Every findViewById call below depends on this layout being set first.
        setContentView(R.layout.trainings_menu);

        // The return value is ignored, and the screen loads the same way whether or not storage
        // access is granted.
        checkPermissions(
                this,
                new String[]
                        {
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                true,
                REQUEST_STORAGE_PERMISSIONS);

        // Must be created before getRecommendations, since the worker thread reads the auth token
        // from it.
        preferences = new Preferences(RecommendationsActivity.this);
        // 52 entries, one per index from 0 to 51 as mapped by getIndex.
        bpm = new int[52];
        duration = new int[52];
        // Sets every entry to -1 before the task can write any schedule into the arrays.
        initArray();

        // The back button is set up here on its own because it is shown whatever the schedules
        // hold.
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(this);

        // Headers and buttons are hidden before the task starts, so only the exercises that
        // setElements reveals ever appear.
        initElements();
        initButtons();
        // Started last, once the arrays and every view field exist for onPostExecute to use.
        getRecommendations();


    }


}
