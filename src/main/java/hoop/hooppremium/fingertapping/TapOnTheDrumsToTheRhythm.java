/*
 * Runs a timed two-phase alternate finger-tapping test: the user taps two buttons in turn while a
 * metronome beeps, and each correct alternation is counted and timed. infoTest shows the
 * instructions for the current phase, its Start button resets the counters and calls start to lay
 * out the tapping screen, and a click1 that finds isTest set starts a CountDownTimer and a
 * metronome task. A Handler from getHandler flips the shared beep flag on each beat, and in phase
 * 1 that flag splits taps and errors into on-time and out-of-time counts. When the countdown ends,
 * getTestResult appends a CSV row to results. After phase 0, finishPhase shows feedback and leads
 * back to infoTest; after the last phase the file is written and finishTest shows feedback and
 * exit choices. Feedback compares the counts with last and best values kept in Preferences, which
 * are then updated.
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
 * Uses speak, tones, results and writeFile, which are not declared here and so come from
 * SoundFeedbackActivity; getTestResult adds one CSV row per phase to results, and writeFile is
 * given header when the exercise file is saved.
 */
public class TapOnTheDrumsToTheRhythm extends SoundFeedbackActivity
{
    // Auxiliar Variables
    private String LOGGER_TAG = "LOGGER_TAG TapOnTheDrumsToTheRhythm:";

    // Test Data
    private String test = "TapOnTheDrumsToTheRhythm.csv";
    /**
     * The column order must match the append order in getTestResult, where the out-of-time count
     * comes before the on-time count for both taps and errors.
     */
    private String header = "Timestamp, phase, number of beeps, number of correct taps out of time, number of correct taps on time, number of errors out of time, number of errors on time, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled\r\n";

    // Music Therapy Variables
    private int nbeats = 0;
    /**
     * Length of each phase. A scheduled run may replace it with its duration in seconds times
     * 1000, so 20 becomes 20000.
     */
    public int DURATION_TEST_MILLISECONDS = 15000; // 15 seconds
    /**
     * Wall-clock milliseconds at which the timed run began, set by the starting click1; update
     * uses it as the reference for the first interval.
     */
    private double startTime;
    /**
     * Time of the previous counted tap in milliseconds; 0 means no counted tap yet in this run,
     * and only the Start button sets it back to 0.
     */
    private double timeLastTap;
    /**
     * Intervals between counted taps in milliseconds. It stays null until the Start button creates
     * it, so update, getTestResult and the feedback methods need Start to have run first.
     */
    private ArrayList<Double> timeBetweenTaps;
    /**
     * At least two integer digits and one decimal, so 7.3 seconds shows as 07.3.
     */
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";
    /**
     * Tick interval of the countdown; the progress bar and the time text refresh this often.
     */
    public final int REFRESH_PERIOD_MILLISECONDS = 100;
    /**
     * The button expected next: 0 expects click1 and 1 expects click2. Each correct tap flips it
     * and calls update, and a tap on the other button counts as an error.
     */
    private int condition = 0;
    private ProgressBar mProgress;
    private TextView tvNumberTaps;
    private TextView tvTime = null;
    /**
     * 0 for the first phase and 1 for the second; phase 0 reads and writes the Phase1 preference
     * values, and phase 1 the Phase2 ones.
     */
    private int phase = 0;
    /**
     * Number of phases; onFinish calls finishPhase while phase is below maxPhase - 1 and
     * finishTest otherwise.
     */
    private int maxPhase = 2;
    /**
     * True only after the countdown of the current phase has finished. It goes into the CSV row
     * and tells onBackPressed that the row for this phase was already added.
     */
    private boolean isLevelCompleted = false;
    /**
     * Set once the file is written at the end of the last phase, so that onBackPressed does not
     * write it a second time.
     */
    private boolean isFileWritten = false;

    // Preferences
    private Preferences preferences;

    // Finger tapping variables
    private int numberOfTapsOnTime = 0;
    /**
     * Used only in phase 1, for correct taps made while beep is false.
     */
    private int numberOfTapsOutOfTime = 0;
    /**
     * Beats counted by the delayed runnable in getHandler; the feedback checks use it as the upper
     * bound for taps.
     */
    private int nbeeps = 0;
    /**
     * Wrong-button taps. In phase 0 every one counts here; in phase 1 only those made while beep
     * is true, and the rest go to numberOfErrorsOutOfTime.
     */
    private int numberOfErrorsOnTime = 0;
    private int numberOfErrorsOutOfTime = 0;

    // Buttons
    private Button buttonBack;
    /**
     * The repeat button of the instruction screen; finishPhase and finishTest use local variables
     * of the same name for the end screen.
     */
    private Button buttonRepeat;
    private Button click1;
    private Button click2;

    // Logic Variables
    private boolean isTest = true;
    /**
     * Read from the launching intent. It changes the duration and bpm, where the back and end
     * buttons lead, and the last CSV column.
     */
    private boolean isScheduled = false;

    // Time Variables
    private CountDownTimer sdTimer = null;

    // Metronome
    private launchMetronome l;
    /**
     * The current metronome. The launchMetronome task sets it to null after stopping it, and
     * onCompletion waits for that.
     */
    private Metronome met = null;
    /**
     * Beats per minute, 120 unless a scheduled bpm is given. The beep window opens half a beat
     * after each metronome message: 60000 / 120 / 2 = 250 ms.
     */
    private int bpm = 120;

    private Handler beepHandler = new Handler();
    /**
     * False during the first half of each beat and true from then until the next metronome
     * message; phase 1 uses it to sort taps and errors into on-time and out-of-time.
     */
    private Boolean beep = false;
    /**
     * Makes the first phase 1 tap, right or wrong, go into no counter. Nothing here sets it back
     * to true, so this happens once per activity instance.
     */
    private Boolean firstTime = true;

    /**
     * Shows the instruction screen for the current phase. Phase 0 uses the _right string and image
     * and any other phase the _left ones, and the text is both displayed and spoken. Its Start
     * button clears the per-phase counters and creates a new interval list before start() builds
     * the tapping screen. Exceptions are only logged.
     */
    private void infoTest()
    {
        // Definir layout
        try
        {
            setContentView(R.layout.instructions_fingertapping_2);

            // Button repeat
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Speaks again the same instructions that infoTest displayed for the current
                    // phase.
                    if (phase == 0)
                    {
                        speak.speakFlush(getResources()
                                .getString(R.string.fingertappingAlternate2_instructions_right));
                    }
                    else
                    {
                        speak.speakFlush(getResources()
                                .getString(R.string.fingertappingAlternate2_instructions_left));
                    }
                } // onClick()
            }); // setOnClickListener()

            // Title
            TextView tv = (TextView) findViewById(R.id.textTitle);
            tv.setText(R.string.fingertappingAlternateTest2);
            Utilities.setFont(tv, "Montserrat-Light.ttf", this);

            // Instructions
            TextView instructions = (TextView) findViewById(R.id.textInstructions);

            // Images
            ImageView imgInstruction01 = (ImageView) findViewById(R.id.imgInstruction1);
            imgInstruction01.setBackgroundResource(R.drawable.beep);

            ImageView imgInstruction02 = (ImageView) findViewById(R.id.imgInstruction2);

            if (phase == 0)
            {
                instructions.setText(getResources()
                        .getString(R.string.fingertappingAlternate2_instructions_right));
                speak.speakFlush(getResources()
                        .getString(R.string.fingertappingAlternate2_instructions_right));

                imgInstruction02.setBackgroundResource(R.drawable.fingertappingalternaterighthand);
            }
            else
            {
                instructions.setText(getResources()
                        .getString(R.string.fingertappingAlternate2_instructions_left));
                speak.speakFlush(
                        getResources().getString(R.string.fingertappingAlternate2_instructions_left));

                imgInstruction02.setBackgroundResource(R.drawable.fingertappingalternatelefthand);
            } // else

            // Preferences
            this.preferences = new Preferences(this);

            Utilities.setFont(instructions, "Montserrat-Light.ttf", this);

            // Start
            Button buttonStart = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            buttonStart.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stops the spoken instructions before the tapping screen appears.
                    speak.silence();

                    timeBetweenTaps = new ArrayList<>();
                    numberOfTapsOutOfTime = 0;
                    numberOfTapsOnTime = 0;
                    numberOfErrorsOnTime = 0;
                    numberOfErrorsOutOfTime = 0;
                    nbeeps = 0;
                    // Zeroing timeLastTap makes update treat the next counted tap as the first
                    // one, which records no interval.
                    startTime = 0;
                    timeLastTap = 0;
                    isLevelCompleted = false;

                    // start() only lays out the screen; timing begins with the first valid click1.
                    start();
                } // onClick()
            }); // setOnClickListener()
        }
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        } // catch
    } // infoTest()

    /**
     * Reads the scheduling extras; Boolean.valueOf is true only for the text "true" in any case. A
     * scheduled run may override the phase length, given in seconds, and the bpm, and a value of 0
     * keeps the default. A missing key throws at toString and onCreate only logs it, so values
     * read before that point keep what they were given.
     */
    private void checkIsScheduled()
    {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if (isScheduled)
        {
            int duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;

            if (duration != 0)
            {
                DURATION_TEST_MILLISECONDS = duration;
            }

            int bpmExtra = Integer.valueOf(getIntent().getExtras().get("bpm").toString());

            if (bpmExtra != 0) { bpm = bpmExtra; }
        }
    }

    /**
     * Replaces the screen with the tapping layout, hooks up click1 and click2, and shows 0 taps
     * and the full time. init fills in the progress bar and time again once the timer starts.
     */
    private void start()
    {
        try
        {
            setContentView(R.layout.finger_tapping_alternate_test);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            // The back button is hidden on this screen, but its listener is still attached.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Leaving from the tapping screen stops speech, the metronome and the tone, and
            // records the current phase. It writes the file if storage is enabled, then returns to
            // the recommendations or the finger tapping menu, clearing the activities above it.
            buttonBack.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (speak != null)
                    {
                        speak.shutdown();
                    }

                    if (met != null)
                    {
                        met.pause();
                    }

                    if (tones != null)
                    {
                        tones.stopTone();
                    }

                    // Cleared first so that the row written for the interrupted phase marks it as
                    // not completed.
                    isLevelCompleted = false;

                    // Save data
                    if (timeBetweenTaps != null)
                    {
                        getTestResult();
                    }

                    if (preferences.getFingertappingStorage())
                    {
                        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    } // if

                    // Back to previous view
                    Intent i;

                    if (isScheduled)
                    {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else
                    {
                        i = new Intent(getApplicationContext(), FingerTappingMenu.class);
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("EXIT", true);
                    startActivity(i);

                    finish();
                }
            });

            mProgress = (ProgressBar) findViewById(R.id.progressBar2);
            click1 = (Button) findViewById(R.id.click1);
            click2 = (Button) findViewById(R.id.click2);

            tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
            tvTime = (TextView) findViewById(R.id.fingerTappingTime);

            mProgress.setProgress(DURATION_TEST_MILLISECONDS);
            tvNumberTaps.setText(String.valueOf(0) + " " +
                    getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);

            // Integer division drops the fraction: 15000 / 1000 gives 15, shown as 15.0, and 2500
            // would show as 02.0.
            tvTime.setText(
                    getResources().getString(R.string.fingertappingTime) + " : " +
                            new DecimalFormat(DECIMAL_FORMAT_TIME)
                                    .format(DURATION_TEST_MILLISECONDS / 1000) + " " +
                            getResources().getString(R.string.fingertappingSeconds));
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

            // Clicks
            click1.setOnClickListener(clickButton1);
            click2.setOnClickListener(clickButton2);
        } // try
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        } // catch
    } // start()

    /**
     * Resets the per-run counters and the expected button and sets the progress maximum to the
     * phase length. It redraws the taps and time and cancels any earlier countdown. It also sets
     * isTest to true, so a caller that starts a run must clear it afterwards.
     */
    private void init()
    {
        numberOfTapsOnTime = 0;
        numberOfTapsOutOfTime = 0;
        numberOfErrorsOnTime = 0;
        numberOfErrorsOutOfTime = 0;
        nbeeps = 0;
        condition = 0;

        // The maximum is set only when start() has already found the progress bar.
        if (mProgress != null)
        {
            mProgress = (ProgressBar) findViewById(R.id.progressBar2);
            mProgress.setMax(DURATION_TEST_MILLISECONDS);
            mProgress.setProgress(DURATION_TEST_MILLISECONDS);
        }

        tvNumberTaps.setText(String.valueOf(0) + " " +
                getResources().getString(R.string.fingertappingNumberOfTaps));
        Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);

        tvTime.setText(
                getResources().getString(R.string.fingertappingTime) + " : " +
                        new DecimalFormat(DECIMAL_FORMAT_TIME)
                                .format(DURATION_TEST_MILLISECONDS / 1000) + " " +
                        getResources().getString(R.string.fingertappingSeconds));
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

        if (sdTimer != null)
        {
            sdTimer.cancel();
        }

        isTest = true;
    }

    /**
     * Handles the first button. While click2 is expected it counts an error. While click1 is
     * expected the tap is correct, and if no run is active it first starts the timed run.
     */
    private View.OnClickListener clickButton1 = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            speak.silence();

            // Wrong button: in phase 1 the error is sorted by beep, except the very first
            // classified tap; in phase 0 every error counts as on time.
            if (condition == 1)
            {
                if (phase == 1)
                {
                    if (firstTime)
                    {
                        firstTime = false;
                    }
                    else if (beep)
                    {
                        numberOfErrorsOnTime++;
                        Log.e("YES error", "" + numberOfTapsOnTime);
                    }
                    else
                    {
                        numberOfErrorsOutOfTime++;
                        Log.e("NO error", "" + numberOfTapsOutOfTime);
                    }
                }
                else
                {
                    numberOfErrorsOnTime++;
                }
            } // if

            if (condition == 0)
            {
                if (isTest)
                {
                    // startTime has to be set before update runs below, because update copies it
                    // into timeLastTap on the first counted tap.
                    startTime = System.currentTimeMillis();
                    // restart calls init, which sets isTest to true, so isTest can only be cleared
                    // after this call.
                    restart();

                    isTest = false;

                    // CountDown of the test
                    sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS, REFRESH_PERIOD_MILLISECONDS)
                    {
                        public void onTick(long millisUntilFinished)
                        {
                            mProgress.setProgress((int) millisUntilFinished);
                            tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " +
                                    new DecimalFormat(DECIMAL_FORMAT_TIME).format(
                                            (double) millisUntilFinished / Double.valueOf(1000.0)) + " " +
                                    getResources().getString(R.string.fingertappingSeconds));
                            Utilities.setFont(tvTime, "Montserrat-Light.ttf", getAssets());
                        }

                        public void onFinish()
                        {
                            // Set before getTestResult so that the row records the phase as
                            // completed.
                            isLevelCompleted = true;

                            getTestResult();

                            if (met != null) { met.pause(); }

                            // With maxPhase 2, phase 0 goes to finishPhase, while phase 1 writes
                            // the file and ends the test.
                            if (phase < (maxPhase - 1))
                            {
                                finishPhase();
                            }
                            else
                            {
                                if (preferences.getFingertappingStorage())
                                {
                                    writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                                    // Keeps onBackPressed from writing the same results again.
                                    isFileWritten = true;
                                } // if

                                finishTest();
                            }
                        } // onFinish
                    }.start(); // CountDownTimer
                } // if

                // The tap that starts the run also counts as the first correct tap; after it,
                // click2 is expected.
                condition = 1;
                update();

            } // if
        }
    }; // clickButton1

    /**
     * Handles the second button as the mirror of clickButton1. A tap while click1 is expected is
     * an error, sorted the same way. A tap while click2 is expected is counted and makes click1
     * expected again. It never starts the timer, so a run has to begin with click1.
     */
    private View.OnClickListener clickButton2 = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            if (condition == 0)
            {
                if (phase == 1)
                {
                    if (firstTime)
                    {
                        firstTime = false;
                    }
                    else if (beep)
                    {
                        numberOfErrorsOnTime++;
                        Log.e("YES error", "" + numberOfTapsOnTime);
                    }
                    else
                    {
                        numberOfErrorsOutOfTime++;
                        Log.e("NO error", "" + numberOfTapsOutOfTime);
                    }
                }
                else
                {
                    numberOfErrorsOnTime++;
                }
            } // if

            if (condition == 1)
            {
                condition = 0;
                update();
            } // if
        } // onClick()
    }; // clickButton2

    /**
     * Records one correct tap: sorts it by phase and beep, shows the sum of on-time and
     * out-of-time taps, and appends the time since the previous counted tap to timeBetweenTaps.
     */
    private void update()
    {
        if (phase == 1)
        {
            if (firstTime)
            {
                firstTime = false;
            }
            else if (beep)
            {
                numberOfTapsOnTime++;
                Log.e("YES", "" + numberOfTapsOnTime);
            }
            else
            {
                numberOfTapsOutOfTime++;
                Log.e("NO", "" + numberOfTapsOutOfTime);
            }
        }
        else
        {
            numberOfTapsOnTime++;
        }

        // Display number of taps
        tvNumberTaps.setText(String.valueOf(numberOfTapsOnTime + numberOfTapsOutOfTime)
                + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
        Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);

        double current = System.currentTimeMillis();

        // The first counted tap of a run only sets the reference point. With startTime 1000, a
        // second tap at 1450 stores 450 ms and becomes the new reference.
        if (timeLastTap == 0)
        {
            timeLastTap = startTime;
        }
        else
        {
            double timeBetween = current - timeLastTap;
            timeBetweenTaps.add(timeBetween);

            timeLastTap = current;
        }
    } // update()

    /**
     * Runs before the new countdown is created, since init cancels whatever sdTimer still holds.
     */
    private void restart()
    {
        // Restart variables
        init();

        // Recreate Metronome
        createNewMetronome();
    }

    /**
     * Turns the current intervals into a CSV row in header order and adds it to results. Nothing
     * is added when no interval was recorded, as in a phase with fewer than two counted taps.
     */
    private void getTestResult()
    {
        // Create Stats
        double[] tapsIntervals = new double[timeBetweenTaps.size()];

        for (int i = 0; i < timeBetweenTaps.size(); i++)
        {
            tapsIntervals[i] = timeBetweenTaps.get(i).doubleValue();
        } // for

        if (tapsIntervals.length > 0)
        {
            Statistics stats = new Statistics(tapsIntervals);

            // Construct data
            StringBuilder sb = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
            String dateTime = sdf.format(Calendar.getInstance().getTime()); // Find todays date

            // Locale.ENGLISH forces a dot as the decimal separator, so a value such as 512.35 adds
            // no extra comma to the comma-separated row.
            String mean = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
            String std = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
            String median = String.format(Locale.ENGLISH, "%.2f", stats.median());
            String max = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
            String min = String.format(Locale.ENGLISH, "%.2f", stats.getMin());

            sb.append(dateTime + ", ")
                    .append(Integer.toString(phase) + ", ")
                    .append(Integer.toString(nbeeps) + ", ")
                    .append(Integer.toString(numberOfTapsOutOfTime) + ", ")
                    .append(Integer.toString(numberOfTapsOnTime) + ", ")
                    .append(Integer.toString(numberOfErrorsOutOfTime) + ", ")
                    .append(Integer.toString(numberOfErrorsOnTime) + ", ")
                    .append(mean + ", ")
                    .append(std + ", ")
                    .append(median + ", ")
                    .append(max + ", ")
                    .append(min + ", ")
                    .append(Boolean.toString(isLevelCompleted) + ", ")
                    .append(Boolean.toString(isScheduled) + "\r\n");

            this.results.add(String.valueOf(sb));
        }
    }

    /**
     * Builds the file name from FTA2_, the current time as yyyy_MM_dd_HH_mm_ss, an underscore, and
     * then test.
     */
    private String getFilenameExercise()
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String currentDate = df.format(Calendar.getInstance().getTime()); // Find todays date

        return "FTA2_" + currentDate + "_" + test;
    }

    /**
     * Picks the end message for the current phase and updates the stored best values. It starts
     * with the plain end message. It switches to the new-best message when on-time taps beat the
     * last result without exceeding nbeeps, or total errors fall below the last count. It switches
     * to the record message when a best value is matched or beaten, and stores that value. Because
     * it writes preferences, it runs once per phase end.
     */
    private String getFeedbackMessage()
    {
        // Message
        String endTest = getResources().getString(R.string.endTestMessage);
        double[] tapsIntervals = new double[timeBetweenTaps.size()];

        for (int i = 0; i < timeBetweenTaps.size(); i++)
        {
            tapsIntervals[i] = timeBetweenTaps.get(i).doubleValue();
        } // for

        (new Statistics(tapsIntervals)).getMean();

        // Check last results
        if (phase == 0)
        {
            // Example: with a last result of 20, 22 on-time taps and 30 beeps give the new-best
            // message; 22 taps with only 21 beeps fail this first test.
            if (((numberOfTapsOnTime > preferences.getLastCorrectResultFTA2Phase1())
                        && (numberOfTapsOnTime <= nbeeps))
                    || (numberOfErrorsOnTime + numberOfErrorsOutOfTime <
                        preferences.getLastErrorsResultFTA2Phase1()))
            {
                endTest = getResources().getString(R.string.feedback_newBestResult);
            }
        }
        else
        {
            if (((numberOfTapsOnTime > preferences.getLastCorrectResultFTA2Phase2())
                        && (numberOfTapsOnTime <= nbeeps))
                    || (numberOfErrorsOnTime + numberOfErrorsOutOfTime <
                    preferences.getLastErrorsResultFTA2Phase2()))
            {
                endTest = getResources().getString(R.string.feedback_newBestResult);
            }
        } // else

        // Check best results
        if (phase == 0)
        {
            // A tie counts as a record: with a stored best of 22 and 22 on-time taps, 22 is stored
            // again and the record message is shown.
            if ((numberOfTapsOnTime >= preferences.getBestCorrectResultFTA2Phase1()) && (numberOfTapsOnTime <= nbeeps))
            {
                preferences.setBestCorrectResultFTA2Phase1(numberOfTapsOnTime);
                endTest = getResources().getString(R.string.feedback_newRecord);
            } // if

            // Only the on-time errors are compared and stored here, while the checks above use the
            // sum of both error counts.
            if (numberOfErrorsOnTime <= preferences.getBestErrorsResultFTA2Phase1())
            {
                preferences.setBestErrorsResultFTA2Phase1(numberOfErrorsOnTime);
                endTest = getResources().getString(R.string.feedback_newRecord);
            } // if
        }
        else
        {
            if ((numberOfTapsOnTime >= preferences.getBestCorrectResultFTA2Phase2()) && (numberOfTapsOnTime <= nbeeps))
            {
                preferences.setBestCorrectResultFTA2Phase2(numberOfTapsOnTime);
                endTest = getResources().getString(R.string.feedback_newRecord);
            } // if

            if (numberOfErrorsOnTime <= preferences.getBestErrorsResultFTA2Phase2())
            {
                preferences.setBestErrorsResultFTA2Phase2(numberOfErrorsOnTime);
                endTest = getResources().getString(R.string.feedback_newRecord);
            } // if
        } // else

        return endTest;
    } // getFeedbackMessage()

    /**
     * Picks the end image: clap by default, diploma when the last stored result is beaten, and
     * award when the best is strictly beaten. Here the tap bound is the sum of on-time and
     * out-of-time taps against nbeeps. It must run before getFeedbackMessage, which may already
     * raise the best values to the current ones and make these strict tests fail.
     */
    private int getFeedbackImage()
    {
        // Image
        Integer imageSource = R.drawable.clap;
        double[] tapsIntervals = new double[timeBetweenTaps.size()];

        for (int i = 0; i < timeBetweenTaps.size(); i++)
        {
            tapsIntervals[i] = timeBetweenTaps.get(i).doubleValue();
        } // for

        (new Statistics(tapsIntervals)).getMean();

        // Check last results
        if (phase == 0)
        {
            if (((numberOfTapsOnTime > preferences.getLastCorrectResultFTA2Phase1())
                    && ((numberOfTapsOnTime + numberOfTapsOutOfTime <= nbeeps)))
                    || (numberOfErrorsOnTime + numberOfErrorsOutOfTime <
                        preferences.getLastErrorsResultFTA2Phase1()))
            {
                imageSource = R.drawable.icon_diploma;
            }
        }
        else
        {
            if (((numberOfTapsOnTime > preferences.getLastCorrectResultFTA2Phase2())
                    && ((numberOfTapsOnTime + numberOfTapsOutOfTime <= nbeeps)))
                    || (numberOfErrorsOnTime + numberOfErrorsOutOfTime <
                        preferences.getLastErrorsResultFTA2Phase2()))
            {
                imageSource = R.drawable.icon_diploma;
            }
        } // else

        // Check best result
        if (phase == 0)
        {
            // Example: with a best of 20, 21 on-time and 3 out-of-time taps against 30 beeps give
            // the award; against 19 beeps it needs fewer total errors than the stored best
            // instead.
            if (((numberOfTapsOnTime > preferences.getBestCorrectResultFTA2Phase1())
                    && ((numberOfTapsOnTime + numberOfTapsOutOfTime <= nbeeps)))
                    || (numberOfErrorsOnTime + numberOfErrorsOutOfTime <
                    preferences.getBestErrorsResultFTA2Phase1()))
            {
                imageSource = R.drawable.icon_award;
            } // if
        }
        else
        {
            if (((numberOfTapsOnTime > preferences.getBestCorrectResultFTA2Phase2())
                    && ((numberOfTapsOnTime + numberOfTapsOutOfTime <= nbeeps)))
                    || (numberOfErrorsOnTime + numberOfErrorsOutOfTime <
                    preferences.getBestErrorsResultFTA2Phase2()))
            {
                imageSource = R.drawable.icon_award;
            }
        } // else

        return imageSource;
    } // getFeedbackImage()

    /**
     * Stores this phase's on-time taps, total errors and mean interval as the last results the
     * next run is compared against. It runs after both feedback methods so that they still see the
     * previous values.
     */
    private void updateLastResults()
    {
        if (phase == 0)
        {
            preferences.setLastCorrectResultFTA2Phase1(numberOfTapsOnTime);
        }
        else
        {
            preferences.setLastCorrectResultFTA2Phase2(numberOfTapsOnTime);
        }

        if (phase == 0)
        {
            preferences.setLastErrorsResultFTA2Phase1(numberOfErrorsOnTime + numberOfErrorsOutOfTime);
        }
        else
        {
            preferences.setLastErrorsResultFTA2Phase2(numberOfErrorsOnTime + numberOfErrorsOutOfTime);
        }

        double[] tapsIntervals = new double[timeBetweenTaps.size()];

        for (int i = 0; i < timeBetweenTaps.size(); i++)
        {
            tapsIntervals[i] = timeBetweenTaps.get(i).doubleValue();
        } // for

        // The mean is narrowed to float for storage.
        float mean = (float) (new Statistics(tapsIntervals)).getMean();

        if (phase == 0)
        {
            preferences.setLastMRTResultFTA2Phase1(mean);
        }
        else
        {
            preferences.setLastMRTResultFTA2Phase2(mean);
        }
    }

    /**
     * Ends a phase that is not the last one: shows the feedback image and message, then stores the
     * last results. The repeat button is hidden. The end button moves on to the next phase and
     * shows its instructions, or ends the test if no phase remains.
     */
    private void finishPhase()
    {
        // Mostrar output
        setContentView(R.layout.activity_end_test);

        // Feedback icon
        ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
        imgInstruction.setBackgroundResource(getFeedbackImage());

        // Final Message
        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        updateLastResults();

        // BtnRepeat
        Button buttonRepeat = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonRepeat.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
        buttonRepeat.setVisibility(View.INVISIBLE);

        // BtnEnd
        Button buttonEnd = (Button) findViewById(R.id.buttonEndExit);
        buttonEnd.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
        buttonEnd.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Incremented first so that infoTest and every later phase check see the new
                // phase.
                phase++;

                if (phase >= maxPhase)
                {
                    finishTest();
                }
                else
                {
                    isTest = true;
                    infoTest();
                }
            }
        });
    }

    /**
     * Ends the test with the same feedback and result storage as finishPhase. Repeat restarts this
     * activity with the original extras and isScheduled. End goes to the recommendations when
     * scheduled, otherwise to the exercise list. Exceptions are swallowed without logging.
     */
    private void finishTest()
    {
        try
        {
            // Mostrar output
            setContentView(R.layout.activity_end_test);

            // Feedback icon
            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            imgInstruction.setBackgroundResource(getFeedbackImage());

            // Final Message
            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            updateLastResults();

            // BtnRepeat
            Button buttonRepeat = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeat.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener()
             {
                 @Override
                 public void onClick(View v)
                 {
                     Intent i = new Intent(getApplicationContext(), TapOnTheDrumsToTheRhythm.class);
                     // isScheduled is put again after the extras are copied, so the new instance
                     // takes this one's value.
                     i.putExtras(getIntent());
                     i.putExtra("isScheduled", isScheduled);
                     startActivity(i);
                     finish();
                 }
             });


            // BtnEnd
            Button buttonEnd = (Button) findViewById(R.id.buttonEndExit);
            buttonEnd.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
            buttonEnd.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Back to previous view
                    Intent i;

                    if (isScheduled)
                    {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else
                    {
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(i);
                    finish();
                }
            });
        } // try
        catch (Exception e) { }
    }

    /**
     * Runs the metronome off the UI thread. After met.play() returns, the returned value minus two
     * goes to nbeats, and the metronome is stopped and set to null.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // This local bpm hides the field of the same name.
            int bpm = met.play();
            nbeats = bpm - 2;
            cancel();

            return null;
        }

        private void cancel()
        {
            met.stop();
            // Clearing met is what ends the wait loop in onCompletion.
            met = null;

        }
    }


    /**
     * Creates a metronome at the current bpm that reports to a new handler from getHandler, then
     * starts it in a new launchMetronome task. Each call replaces met and l.
     */
    private void createNewMetronome()
    {
        met = new Metronome(50, bpm);
        met.setmHandler(getHandler());
        met.setBeatSound(400.0D);
        l = new launchMetronome();
        l.execute(new Void[0]);
    }


    /**
     * When a media player finishes, a worker thread pauses the running metronome and waits until
     * its task has cleared met. It then starts a new one through createNewMetronome, which assigns
     * met again.
     */
    public void onCompletion(MediaPlayer paramMediaPlayer)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                if (met != null)
                {
                    met.pause();
                    // Wait until the running metronome task clears it
                    while (met!= null){}
                }

                met = new Metronome(440, bpm);
                met.setmHandler(getHandler());
                met.setBeatSound(400.0D);
                createNewMetronome();

            }
        });

        thread.start();
    }

    /**
     * Each call makes a new handler. For every message it clears beep at once, then after half a
     * beat sets it and counts a beep. At 120 bpm, phase 1 taps within 250 ms of a message are
     * therefore out of time and later ones on time.
     */
    private Handler getHandler()
    {
        return new Handler()
        {
            public void handleMessage(Message message)
            {
                Log.e("BEEP","BEEP");
                beep = false;

                // Mark the beep window after half a beat
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        beep = true;
                        nbeeps++;
                    }
                }, 60000 / bpm / 2);
            }
        } ;
    }


    /***** Activity functions *****/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Instructions are shown before the extras are read; the duration and bpm from
            // checkIsScheduled are first used later by start() and the timer.
            infoTest();
            checkIsScheduled();
        } // try catch
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // Stops speech, the countdown and the metronome; cancelling the countdown keeps onTick and
        // onFinish from running after the screen is gone.
        super.onDestroy();

        if (speak != null) { speak.shutdown(); }
        if (sdTimer != null) { sdTimer.cancel(); }
        if (met != null) { met.pause(); }
    }

    /**
     * Leaving mid-test still saves the current phase as not completed when it has intervals. The
     * file is written when storage is enabled and it was not already written. Then it returns to the recommendations when
     * scheduled, otherwise to the menu, clearing activities above it.
     */
    @Override
    public void onBackPressed()
    {
        // The default back handling finishes the activity, but the rest of this method still runs,
        // so results are saved and the next screen is started afterwards.
        super.onBackPressed();

        if (speak != null) { speak.shutdown(); }
        if (met != null) { met.pause(); }
        if (tones != null) { tones.stopTone(); }

        // A phase that ran out its time has already added its row.
        boolean rowSaved = isLevelCompleted;
        isLevelCompleted = false;

        // Save data
        if (timeBetweenTaps != null && !rowSaved) { getTestResult(); }

        if (preferences.getFingertappingStorage() && !isFileWritten)
        {
            writeFile(getFilenameExercise(), header, "fingertapping", "", "");
        }

        // Back to previous view
        Intent i;

        if (isScheduled)
        {
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }
        else
        {
            i = new Intent(getApplicationContext(), FingerTappingMenu.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);

        finish();
    }
}
