/*
 * Runs a two-phase rhythm tapping exercise, first for the right hand and then for the left, in
 * which the user taps a drum button while a metronome beats at bpm beats per minute. onCreate
 * shows spoken instructions through infoTest and reads the launch extras. The Begin button shows
 * the tapping screen, and the first tap starts the metronome on a background task and a countdown
 * timer. A Handler fed by the metronome toggles the shared beep flag that classes each tap as on
 * or out of time, while gaps between taps are collected for statistics. When the timer ends a CSV
 * row is added, feedback compares on-time taps with the stored last and best scores, and after the
 * last phase the rows may be written to a file.
 */
package hoop.hooppremium.fingertapping;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.musicStimulation.Metronome;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * This class implements the functionality of the extension of the new Finger tapping task.
 *
 */

public class TapOnTheDrumToTheRhythm
        extends SoundFeedbackActivity {

    private Preferences preferences;
    /**
     * True while taps count as on time: set by the delayed runnable in getHandler, cleared again
     * on the next metronome message, and reset to false by init.
     */
    private Boolean beep = false;

    private String LOGGER_TAG = "LOGGER_TAG FingerTappingTest2:";
    /**
     * Suffix of the CSV file name built by getFilenameExercise.
     */
    private String test = "TapOnTheDrumToTheRhythm.csv";
    /**
     * Column names of the CSV, in the same order as the values getTestResult appends to each row.
     */
    private String header = "Timestamp, phase, number of beeps, number of taps out of time, number of taps on time, " +
            "mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), " +
            "level completed, is scheduled\r\n";


    /**
     * Count returned by the metronome's play call minus two, set by the background task once play
     * returns.
     */
    private int nbeats = 0;

    /**
     * Public and not final because checkIsScheduled replaces it with the scheduled duration in
     * seconds times 1000; it is also the progress bar maximum.
     */
    public int DURATION_TEST_MILLISECONDS = 15 * 1000; // default duration of the test is 15 seconds
    /**
     * Tick period of the countdown, so the remaining time and the progress bar refresh ten times a
     * second.
     */
    public final int REFRESH_PERIOD_MILLISECONDS = 100;

    // var needed for metronome
    private launchMetronome metronomeLauncher;
    /**
     * Set by createNewMetronome and set back to null by launchMetronome once play returns;
     * onCompletion waits for that null.
     */
    private Metronome metronome = null;

    // Vars for tap counting
    private int numberOfTapsOnTime;
    private int numberOfTapsOutOfTime;

    // Vars for tap timing
    private double startTime;
    /**
     * Wall-clock milliseconds of the previous tap; 0 means no tap has been seen yet in this run.
     */
    private double timeLastTap;
    /**
     * Milliseconds between consecutive taps; created anew by the Begin button, so each phase is
     * analysed on its own.
     */
    private ArrayList<Double> timeBetweenTaps;

    // vars for GUI
    private ProgressBar mProgress;
    private TextView tvNumberTaps, tvTime = null;
    /**
     * Number of on-time windows opened by getHandler; reset only by the Begin button, not by init.
     */
    private int nbeeps = 0;

    // var for the type of test
    private int phase = 0;
    /**
     * Phase 0 is the right hand and phase 1 the left; reaching maxPhase ends the exercise.
     */
    private int maxPhase = 2;

    // Vars for test
    private boolean isLevelCompleted = false;
    /**
     * True while the next tap must start a new run; init sets it back to true, so clickButton
     * clears it only after calling restart.
     */
    private boolean isTest = true;
    /**
     * Countdown of the current run, kept so init and onDestroy can cancel it.
     */
    private CountDownTimer sdTimer = null;
    /**
     * True when launched from a schedule; it picks the exit destination and is written into every
     * row.
     */
    private boolean isScheduled = false;
    /**
     * Set once the final phase has handed its rows to writeFile, so onBackPressed does not write
     * them a second time.
     */
    private boolean resultsWritten = false;

    // Buttons
    private Button buttonRepeat, buttonBack;

    /**
     * Handles every drum tap: the first tap of a run starts it, and each tap after that is classed
     * by the beep flag and timed.
     */
    private View.OnClickListener clickButton = new View.OnClickListener() {
        public void onClick(View v) {

            // Stopping any TTS speaking activity
            speak.silence();

            // The first tap of a run resets counters and labels through restart, starts a new
            // metronome and launches the countdown.
            if (isTest) {
                startTime = System.currentTimeMillis();
                restart();
                isTest = false;
                sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS, REFRESH_PERIOD_MILLISECONDS) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Progress is the remaining time in ms against a maximum of the full
                        // duration, so the bar empties as time runs out.
                        mProgress.setProgress((int) millisUntilFinished);
                        tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(millisUntilFinished / (Double.valueOf(1000))) + " " + getResources().getString(R.string.fingertappingSeconds));
                        Utilities.setFont(tvTime, "Montserrat-Light.ttf", getAssets());
                    }

                    // Marking the run completed before its row is added makes the row record true
                    // and tells onBackPressed not to add another.
                    @Override
                    public void onFinish() {
                    /*Stop the metronome and report score*/
                        isLevelCompleted = true;
                        getTestResult();
                        if (metronome != null) {
                            metronome.pause();
                        }
                        // With maxPhase 2, phase 0 goes to the between-phase screen and phase 1 to
                        // the final screen; by then the rows of both phases are in results when
                        // writeFile is called, if storage is enabled.
                        if (phase < maxPhase-1) {
                            finishPhase();
                        } else {
                            //store results
                            if (preferences.getFingertappingStorage()) {
                                writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                                resultsWritten = true;
                            }
                            finishTest();
                        }
                    }
                }.start();
            }

            //do not count the first tap, because at this time the beeps have not started yet
            if (firstTime) {
                // The first tap only starts the run and is counted neither on time nor out of
                // time, so the tap label still shows 0.
                firstTime = false;
            } else {
                // beep is false for half a beat after each metronome message and true for the rest
                // of the beat; at 120 bpm a tap within 250 ms after a beep counts as out of time.
                if (beep) {
                    //The tap is on time
                    numberOfTapsOnTime++;
                    Log.e("YES", "" + numberOfTapsOnTime);
                } else {
                    //The tap is out of time
                    numberOfTapsOutOfTime++;
                    Log.e("NO", "" + numberOfTapsOutOfTime);
                }
            }
            // show updated data on views
            tvNumberTaps.setText(String.valueOf(numberOfTapsOnTime + numberOfTapsOutOfTime) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", getAssets());

            //get the time
            long stopTime = System.currentTimeMillis();
            // The first tap takes startTime, its own start moment, as reference; each later tap
            // adds its gap, e.g. taps at 1000 and 1600 ms add an interval of 600.
            if (timeLastTap == 0d) {
                timeLastTap = startTime;
            } else {
                //add timeBetweenTaps taps to timeBetweenTaps to analyse the data
                double interval = stopTime - timeLastTap;
                timeBetweenTaps.add(interval);
                timeLastTap = stopTime;
            }
        }
    };

    /**
     * At least two integer digits, one decimal and grouping: 15 s shows as 15.0 and 9.4 s as 09.4.
     */
    static final String DECIMAL_FORMAT_TIME = "#,#00.0";
    /**
     * Beats per minute for the metronome and for the on-time window; 120 unless a scheduled launch
     * supplies a nonzero bpm.
     */
    private int bpm = 120;
    private Handler beepHandler = new Handler();

    /**
     * Shows the instruction screen for the current phase, right hand for phase 0 and left hand
     * otherwise, speaks the instructions, and wires Begin to reset the per-phase state and open
     * the tapping screen.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_fingertapping_2);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Repeats the spoken instructions that match the current phase.
                    if (phase == 0) {
                        speak.speakFlush(getResources().getString(R.string.fingertappingSimple2_instructions_right));
                    } else {
                        speak.speakFlush(getResources().getString(R.string.fingertappingSimple2_instructions_left));
                    }
                }
            });

            // A launch intent with EXIT set to true closes this activity as soon as its screen is
            // built.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            TextView tvT = (TextView) findViewById(R.id.textTitle);
            tvT.setText(R.string.fingertappingSimpleTest2);
            Utilities.setFont(tvT, "Montserrat-Light.ttf", this);

            TextView tvI = (TextView) findViewById(R.id.textInstructions);

            ImageView imgI = (ImageView) findViewById(R.id.imgInstruction1);
            imgI.setBackgroundResource(R.drawable.beep);

            ImageView imgI2 = (ImageView) findViewById(R.id.imgInstruction2);
            if (phase == 0) {
                tvI.setText(getResources().getString(R.string.fingertappingSimple2_instructions_right));
                imgI2.setBackgroundResource(R.drawable.fingertappingrighthand);
                speak.speakFlush(getResources().getString(R.string.fingertappingSimple2_instructions_right));
            } else {
                tvI.setText(getResources().getString(R.string.fingertappingSimple2_instructions_left));
                imgI2.setBackgroundResource(R.drawable.fingertappinglefthand);
                speak.speakFlush(getResources().getString(R.string.fingertappingSimple2_instructions_left));
            }

            // Created on every call, so preferences exists only after the instruction screen has
            // been shown.
            preferences = new Preferences(this);

            Utilities.setFont(tvI, "Montserrat-Light.ttf", this);

            Button buttonBegin = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonBegin, "Montserrat-Light.ttf", this);
            buttonBegin.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Stopping any TTS speaking activity
                    speak.silence();

                    // Begin clears the per-phase counters and intervals, so the second phase
                    // starts from zero while phase and the rows in results carry over.
                    timeBetweenTaps = new ArrayList<>();
                    numberOfTapsOutOfTime = 0;
                    numberOfTapsOnTime = 0;
                    nbeeps = 0;
                    startTime = 0;
                    timeLastTap = 0;
                    isLevelCompleted = false;

                    // start new test
                    start();
                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    /**
     * Reads the launch extras, and get(...).toString() needs isScheduled to be present; without
     * extras the exception reaches onCreate. duration is in seconds and bpm in beats per minute,
     * and zero keeps the defaults, e.g. duration 30 gives 30000 ms. Unscheduled launches keep the
     * defaults even when both are passed.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled) {
            // set the default values
            int fS = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
            // if is fine, use it
            if (fS != 0) {
                DURATION_TEST_MILLISECONDS = fS;
            }
            // do the same with the bpm
            int b = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            // if data is fine, use it
            if (b != 0) {
                bpm = b;
            }
        }
    }

    /**
     * Shows the tapping screen sized to the current duration, resets the tap and time labels and
     * attaches clickButton to the drum button; nothing runs until the first tap.
     */
    private void start() {
        try {
            setContentView(R.layout.finger_tapping_simple_test);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            // The back button is hidden here, so its handler runs only if the view is made
            // visible; system back goes through onBackPressed.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Stopping any TTS speaking activity
                    if (speak != null) {
                        speak.shutdown();
                    }

                    // Stopping the metronome
                    if (metronome != null) {
                        metronome.pause();
                    }

                    // Stopping any tone
                    if (tones != null) {
                        tones.stopTone();
                    }

                    // The run is marked as not completed before its row is added, and a row is
                    // added only if intervals exist.
                    isLevelCompleted = false;

                    // get result
                    if (timeBetweenTaps != null) {
                        getTestResult();
                    }

                    //store results
                    if (preferences.getFingertappingStorage()) {
                        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    }

                    Intent i;
                    // finish current activity
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), FingerTappingMenu.class);
                    }
                    // CLEAR_TOP with the EXIT extra returns to the chosen screen; infoTest in this
                    // class finishes the activity when it sees EXIT.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("EXIT", true);
                    startActivity(i);
                    finish();
                }
            });

            mProgress = (ProgressBar) findViewById(R.id.progressBar1);
            // The maximum equals the duration in ms so onTick can pass the remaining time
            // directly.
            mProgress.setMax(DURATION_TEST_MILLISECONDS);
            int curr = DURATION_TEST_MILLISECONDS;
            mProgress.setProgress(curr);

            Button fingerTapSimpleTap = (Button) findViewById(R.id.buttonFTSTap);
            tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
            tvTime = (TextView) findViewById(R.id.fingerTappingTime);
            mProgress.setProgress(curr);
            tvNumberTaps.setText(String.valueOf(0) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
            // Integer division: 15000 / 1000 gives 15, shown as 15.0.
            tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000) + " " + getResources().getString(R.string.fingertappingSeconds));
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
            fingerTapSimpleTap.setOnClickListener(clickButton);
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * init must run before the metronome starts, since it clears beep and the counters that the
     * metronome's handler and the taps update; an exception is only logged and clickButton carries
     * on.
     */
    private void restart() {

        try {
            init();
            createNewMetronome();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception restarting: " + e.toString());
        }
    }

    /**
     * Resets one run: tap counters, firstTime and beep, progress and labels, cancels an earlier
     * countdown and sets isTest to true.
     */
    private void init() {
        //Reset
        numberOfTapsOnTime = 0;
        numberOfTapsOutOfTime = 0;
        // Each phase skips its first tap and is out of time until its own beeps start.
        firstTime = true;
        beep = false;
        int curr = DURATION_TEST_MILLISECONDS;
        mProgress.setProgress(curr);
        tvNumberTaps.setText(String.valueOf(0) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
        tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000) + " " + getResources().getString(R.string.fingertappingSeconds));
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
        // cancel countdown
        if (sdTimer != null) {
            // Cancelling keeps an earlier countdown from finishing over the new run.
            sdTimer.cancel();
        }
        isTest = true;
    }

    /**
     * Turns the collected intervals into one CSV row in header order and appends it to results;
     * with no intervals, that is fewer than two taps in the run, no row is added.
     */
    private void getTestResult() {
        double[] vector = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            vector[i] = timeBetweenTaps.get(i);
        }
        if (vector.length > 0) {
            //Creating a statistics variable for this array
            Statistics stats = new Statistics(vector);

            StringBuilder data = new StringBuilder();

            //get timestamp
            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
            //Locale.ENGLISH keeps Latin digits and a dot as decimal separator
            String mean = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
            String std = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
            String median = String.format(Locale.ENGLISH, "%.2f", stats.median());
            String max = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
            String min = String.format(Locale.ENGLISH, "%.2f", stats.getMin());


            // Values are joined by comma and space to match the header, e.g. phase 0, 20 beeps, 3
            // out of time and 17 on time give "timestamp, 0, 20, 3, 17, ...".
            data.append(timeStamp + ", ");
            data.append(Integer.toString(phase) + ", ");
            data.append(Integer.toString(nbeeps) + ", ");
            data.append(Integer.toString(numberOfTapsOutOfTime) + ", ");
            data.append(Integer.toString(numberOfTapsOnTime) + ", ");
            data.append(mean + ", ");
            data.append(std + ", ");
            data.append(median + ", ");
            data.append(max + ", ");
            data.append(min + ", ");
            data.append(Boolean.toString(isLevelCompleted) + ", ");
            data.append(Boolean.toString(isScheduled) + "\r\n");


            results.add(data.toString());
        }
    }

    /**
     * Builds FTS2_ plus the current time as yyyy_MM_dd_HH_mm_ss plus _TapOnTheDrumToTheRhythm.csv,
     * so names differ to the second.
     */
    private String getFilenameExercise() {
        // return filename
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        final String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
        return "FTS2" + "_" + currentDateAndTime + "_" + test;
    }

    /**
     * Picks the end message from on-time taps for the current phase: the default, new best when
     * above the stored last result, and new record when at least the stored best, which also saves
     * the new best. Because it writes the best, getFeedbackImage must run first and
     * updateLastResults after. With last 10 and best 15, 12 taps gives new best and 15 gives new
     * record.
     */
    private String getFeedbackMessage() {
        String result = getResources().getString(R.string.endTestMessage);

        double[] vector = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            vector[i] = timeBetweenTaps.get(i);
        }
        Statistics stats = new Statistics(vector);
        Double mean = stats.getMean();

        // check if result is better than last result
        if (phase == 0) {
            if (numberOfTapsOnTime > preferences.getLastCorrectResultFTS2Phase1()) {
                result = getResources().getString(R.string.feedback_newBestResult);
            }
        } else {
            if (numberOfTapsOnTime > preferences.getLastCorrectResultFTS2Phase2()) {
                result = getResources().getString(R.string.feedback_newBestResult);
            }
        }

        // check if with this number of taps, is possible to get a new record
        if (phase == 0) {
            if (numberOfTapsOnTime >= preferences.getBestCorrectResultFTS2Phase1()) {
                preferences.setBestCorrectResultFTS2Phase1(numberOfTapsOnTime);
                result = getResources().getString(R.string.feedback_newRecord);
            }
        } else {
            if (numberOfTapsOnTime >= preferences.getBestCorrectResultFTS2Phase2()) {
                preferences.setBestCorrectResultFTS2Phase2(numberOfTapsOnTime);
                result = getResources().getString(R.string.feedback_newRecord);
            }
        }

        return result;
    }

    /**
     * Same comparisons as getFeedbackMessage but read-only and strict for the record: clap,
     * diploma above the last result, award above the best. With last 10 and best 15, 15 taps shows
     * the diploma while the message reports a new record.
     */
    private int getFeedbackImage() {
        Integer result = R.drawable.clap;

        double[] vector = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            vector[i] = timeBetweenTaps.get(i);
        }
        Statistics stats = new Statistics(vector);
        Double mean = stats.getMean();

        // check if result is better than last result
        if (phase == 0) {
            if (numberOfTapsOnTime > preferences.getLastCorrectResultFTS2Phase1()) {
                result = R.drawable.icon_diploma;
            }
        } else {
            if (numberOfTapsOnTime > preferences.getLastCorrectResultFTS2Phase2()) {
                result = R.drawable.icon_diploma;
            }
        }

        // check if with this number of taps, is possible to get a new record
        if (phase == 0) {
            if (numberOfTapsOnTime > preferences.getBestCorrectResultFTS2Phase1()) {
                result = R.drawable.icon_award;
            }
        } else {
            if (numberOfTapsOnTime > preferences.getBestCorrectResultFTS2Phase2()) {
                result = R.drawable.icon_award;
            }
        }

        return result;
    }

    /**
     * Stores this phase's on-time taps and mean interval as the last results that later feedback
     * compares against; it runs after both feedback methods so they see the earlier values.
     */
    private void updateLastResults() {
        if (phase == 0) {
            preferences.setLastCorrectResultFTS2Phase1(numberOfTapsOnTime);
        } else {
            preferences.setLastCorrectResultFTS2Phase2(numberOfTapsOnTime);
        }

        double[] vector = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            vector[i] = timeBetweenTaps.get(i);
        }
        Statistics stats = new Statistics(vector);
        Double mean = stats.getMean();

        if (phase == 0) {
            preferences.setLastMRTResultFTS2Phase1(mean.floatValue());
        } else {
            preferences.setLastMRTResultFTS2Phase2(mean.floatValue());
        }
    }

    /**
     * Shows feedback for phase 0 with one button that moves on to the next phase; the repeat
     * button is hidden.
     */
    private void finishPhase() {
        setContentView(R.layout.activity_end_test);

        ImageView imgI = (ImageView) findViewById(R.id.imgInstruction);
        imgI.setBackgroundResource(getFeedbackImage());

        TextView tvInfoBlock = (TextView) findViewById(R.id.tvFinalMessage);
        tvInfoBlock.setText(getFeedbackMessage());
        Utilities.setFont(tvInfoBlock, "Montserrat-Light.ttf", this);

        updateLastResults();

        Button repeatButton = (Button) findViewById(R.id.buttonNewOrNextTest);
        repeatButton.setText(R.string.buttonNextPhase);
        Utilities.setFont(repeatButton, "Montserrat-Light.ttf", this);

        repeatButton.setVisibility(View.INVISIBLE);

        Button exitButton = (Button) findViewById(R.id.buttonEndExit);
        exitButton.setText(R.string.buttonNextPhase);
        Utilities.setFont(exitButton, "Montserrat-Light.ttf", this);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chose next phase
                phase++;
                //if phase = maxPhase, finish
                if (phase >= maxPhase) {
                    finishTest();
                } else {
                    // restart test
                    isTest = true;
                    // Shows the instructions for the new phase; isTest true lets its first tap
                    // start a new run.
                    infoTest();
                }
            }
        });
    }

    /**
     * Final feedback screen: repeat relaunches this activity with the current settings, and the
     * other button leaves for recommendations when scheduled or for the exercise list otherwise;
     * any exception here is ignored.
     */
    private void finishTest() {
        try {
            setContentView(R.layout.activity_end_test);

            ImageView imgI = (ImageView) findViewById(R.id.imgInstruction);
            imgI.setBackgroundResource(getFeedbackImage());

            TextView tvInfoBlock = (TextView) findViewById(R.id.tvFinalMessage);
            tvInfoBlock.setText(getFeedbackMessage());
            Utilities.setFont(tvInfoBlock, "Montserrat-Light.ttf", this);

            updateLastResults();

            Button repeatButton = (Button) findViewById(R.id.buttonNewOrNextTest);
            repeatButton.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(repeatButton, "Montserrat-Light.ttf", this);
            repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), TapOnTheDrumToTheRhythm.class);
                    // The restarted test gets isScheduled, the duration in seconds and the bpm.
                    i.putExtra("isScheduled", isScheduled);
                    // Dividing by 1000 undoes the multiplication in checkIsScheduled, so 15000 ms
                    // comes back as 15000.
                    i.putExtra("duration", DURATION_TEST_MILLISECONDS / 1000);
                    i.putExtra("bpm", bpm);
                    startActivity(i);
                    finish();
                }
            });

            Button exitButton = (Button) findViewById(R.id.buttonEndExit);
            exitButton.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(exitButton, "Montserrat-Light.ttf", this);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent i;
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(i);
                    finish();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Builds a metronome at the current bpm whose messages go to a handler from getHandler, then
     * runs it on launchMetronome so playing does not block the calling thread.
     */
    private void createNewMetronome() {
        metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        metronome.setBeatSound(400);
        metronomeLauncher = new launchMetronome();
        metronomeLauncher.execute();
    }

    /**
     * Runs metronome.play on a background thread; when play returns, the count is kept and the
     * metronome is stopped and released. Its cancel() takes no argument and is a separate method
     * from AsyncTask's cancel(boolean).
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int counter = metronome.play();
            // E.g. a count of 32 stores 30.
            nbeats = counter - 2;
            Log.e("Counter", "" + counter);
            cancel();
            return null;
        }

        private void cancel() {
            metronome.stop();
            // Setting the field to null is the signal onCompletion waits for.
            metronome = null;
        }
    }

    /**
     * MediaPlayer completion callback: on a new thread it pauses any running metronome, spins
     * until launchMetronome has released it, then starts a new one through createNewMetronome.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        Thread repeat = new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    // wait until the running metronome has been released
                    while (metronome != null) {

                    }
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(400);
                createNewMetronome();
            }
        });
        repeat.start();
    }

    private Boolean firstTime = true;

    /**
     * Returns a Handler on the calling thread's looper. Each metronome message counts as a beep
     * and closes the on-time window; a delayed runnable reopens it and adds one to nbeeps. The
     * delay uses integer division: 60000 / 120 / 2 = 250 ms, and at 7 bpm 8571 / 2 = 4285 ms.
     */
    private Handler getHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                // taps count as on time from half a beat after each beep until the next one
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                        nbeeps++;
                    }
                }, 60000 / bpm / (2));

            }
        };
    }

    /**
     * infoTest runs before checkIsScheduled, which works because duration and bpm are first used
     * after Begin and the first tap; an exception from either is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            infoTest();
            checkIsScheduled();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Releases the metronome, speech and countdown so no beats or ticks arrive after the activity
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping any metronome activity
        if (metronome != null) {
            metronome.pause();
        }
        // Stopping any TTS speaking activity
        if (speak != null) {
            speak.shutdown();
        }

        if (sdTimer != null) {
            sdTimer.cancel();
        }
    }

    /**
     * Stops speech, metronome and tones, saves a row for an unfinished run, writes the file unless
     * the final phase already did, and returns to recommendations when scheduled or to the finger
     * tapping menu otherwise.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Stopping any TTS speaking activity
        if (speak != null) {
            speak.shutdown();
        }

        // Stopping the metronome
        if (metronome != null) {
            metronome.pause();
        }

        // Stopping any tone
        if (tones != null) {
            tones.stopTone();
        }

        // A phase that ran out its time has already added its row.
        boolean isRowAdded = isLevelCompleted;
        // Cleared so that any row added next records the run as not completed.
        isLevelCompleted = false;

        // get result
        if (timeBetweenTaps != null && !isRowAdded) {
            getTestResult();
        }

        //store results
        if (preferences.getFingertappingStorage() && !resultsWritten) {
            writeFile(getFilenameExercise(), header, "fingertapping", "", "");
        }

        Intent i;
        // finish current activity
        if (isScheduled) {
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            i = new Intent(getApplicationContext(), FingerTappingMenu.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();

    }
}
