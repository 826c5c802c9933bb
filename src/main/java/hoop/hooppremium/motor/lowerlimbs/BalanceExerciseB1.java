/*
 * Runs a two-phase frontal balance exercise: one leg moves in time with a metronome while the
 * other holds still, and the moves are then scored and the results stored. Control goes from paged
 * spoken instructions to a settings screen, or straight to the exercise screen for scheduled
 * sessions. A countdown bounds each phase, and each metronome beat calls a handler that advances
 * the pictured move, shows feedback and scores leg positions read from shared statistics
 * constants. The phase is cut into segments of about a minute, each with its own rhythm, song and
 * metronome, and a CSV row is appended per segment or stop. Much of the state lives in static
 * Constants fields shared with the sensor service and classifier, and it is reset before each
 * phase.
 */
package hoop.hooppremium.motor.lowerlimbs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.fragments.MotorTrainingInstruction;
import hoop.hooppremium.motor.Algorithms;
import hoop.hooppremium.motor.LowerLimbsTrainingMenu;
import hoop.hooppremium.musicStimulation.Metronome;
import hoop.hooppremium.portabiles.AllSensorCallback;
import hoop.hooppremium.portabiles.BleServiceManager;
import hoop.hooppremium.portabiles.SensorCallback;
import hoop.hooppremium.portabiles.SensorEventGenerator;
import hoop.hooppremium.portabiles.SensorEventListener;
import hoop.hooppremium.portabiles.SensorFoundCallback;
import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.enums.SensorState;
import hoop.hooppremium.portabiles.sensors.AbstractSensor;
import hoop.hooppremium.portabiles.sensors.HoopSensor;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Implements both sensor callback interfaces, so the shared BLE service manager reports scan,
 * connection, streaming and data events straight to this screen. The View.OnClickListener method
 * is empty because every button gets its own listener.
 */
public class BalanceExerciseB1 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    private String LOGGER_TAG = "LOGGER_TAG BalanceExerciseB1:";

    //Layout Objects
    private Button buttonRepeat, buttonNextPage, buttonLastPage, buttonPreferences, buttonBack, buttonStart;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    private TextView tvDots;
    private TextView tvTimer, feedback, timeFeedback;
    private TextView tvMinutes, tvSeconds;
    private Button playButton;
    private ImageView images;
    private Preferences preferences;
    private MediaPlayer mediaPlayer;

    //Sensors Objects
    private BleServiceManager mServiceManager;
    /**
     * Classifier created in initAlgorithm, and only when sensors are in use.
     */
    private Algorithms algorithm;
    /**
     * A local generator until initService swaps in the shared one. Without sensors this local one
     * stays, so listener removal and state calls still have a target.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept so that each listener can be removed before its replacement is added, and again in
     * onDestroy.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Set by the first streaming frame, whose timestamp becomes the shared start timestamp.
     * Nothing in this class sets it back to false.
     */
    private boolean isFirstTimestampCollected = false;
    /**
     * Wall-clock times in milliseconds of the last position change on each side. They are seeded
     * in startExercise and used to measure the intervals stored in leftBPM and rightBPM.
     */
    private double lastLeftTimestamp, lastRightTimestamp;
    /**
     * Position seen on the previous beat for each side. updateStatistics compares it with the
     * current one to detect moves, unchanged positions and interval boundaries.
     */
    private int lastRightPosition = 0, lastLeftPosition;
    /**
     * Correct moves per side, split by whether the shared in-time flag was set on that beat. They
     * add up across segments and are reset only in restartStatistics.
     */
    private int leftMovementsInTime, rightMovementsInTime, leftMovementsOutOfTime, rightMovementsOutOfTime;
    /**
     * Errors per side, split the same way as the correct moves and reset at the same time.
     */
    private int leftErrorsInTime, rightErrorsInTime, leftErrorsOutOfTime, rightErrorsOutOfTime;
    /**
     * Sums of in-time and out-of-time moves. getFeedbackImage and getFeedbackMessage fill them,
     * and updateLastResults reads them afterwards.
     */
    private int totalLeftMovements, totalRightMovements;
    /**
     * leftBPM and rightBPM hold the milliseconds between successive position changes, not beats
     * per minute. Their means go into the CSV row.
     */
    private ArrayList<Double> leftBPM, rightBPM, totalLeftTimes, totalRightTimes;

    //Test
    private String test = "FrontalBalance.csv";
    /**
     * The column order here must match the order in which getTestResult appends the fields of each
     * row. Each row also ends with CRLF.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    /**
     * Set to the count returned by the metronome's play() minus two, when a metronome run ends.
     */
    private int nbeats = 0;
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * True when the launching intent marks the session as scheduled. Rhythm, duration and both
     * sound options then come from the intent, and the settings screen is skipped.
     */
    private boolean isScheduled = false;

    //Parameters
    public int DURATION_TEST_MILLISECONDS = 60000; //Minute
    /**
     * Tick interval of the exercise countdown, so the clock text and enableCounter change once per
     * second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which counts countdown ticks, so the finish button unlocks on
     * the fifth tick, about five seconds in.
     */
    private int DISABLE_TIME_MILLISECONDS = 5; //Seconds
    /**
     * Delay in milliseconds between starting a segment and launching its metronome task.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    /**
     * Copied from the switches, or forced on for scheduled sessions. isMetronome picks the
     * metronome sound settings and isMusic decides whether songs play.
     */
    private boolean isMetronome, isMusic;
    /**
     * rhythm is the settings spinner position (0 to 3), enableCounter counts countdown ticks, and
     * duration is the whole phase length in milliseconds.
     */
    private int rhythm, enableCounter, duration;
    /**
     * Set in startExercise and cleared by finishExercise, the next-phase button and
     * restartExercise. The beat handler scores beats only while it is true.
     */
    private boolean isPlay = false;
    /**
     * The running countdown, cancelled in restart, finishExercise and onDestroy.
     */
    private CountDownTimer timer = null;
    /**
     * Images shown per beat. Slot 0 shows before the first beat, and the handler then cycles
     * through slots 1 to nMovements.
     */
    private int[] moveInstruction;
    /**
     * counter picks the moveInstruction slot, currentInstructionPosition tracks the instruction
     * page, and timerCounter counts beats within the current segment. setMoves overwrites maxPhase
     * and nMovements.
     */
    private int phase = 0, maxPhase = 2, nMovements = 3, counter = 0, counterAux = 0, currentInstructionPosition = 0, timerCounter;
    /**
     * One metronome per segment, in the same order as exercisesBPM.
     */
    private ArrayList<Metronome> metronomes;
    /**
     * Metronome of the running segment. Both the UI thread and the background launchMetronome task
     * read and clear it.
     */
    private Metronome metronome = null;
    /**
     * One song resource name per segment, picked at random in setSongs.
     */
    private ArrayList<String> songs;
    /**
     * Rhythm of the running segment in beats per minute. It is also the number of beats after
     * which the handler moves to the next segment.
     */
    private int bpm = 40;
    /**
     * nChanges is the segment count and index the running segment; both are bounded by the length
     * of exercisesBPM.
     */
    private int nChanges = 1, index = 0;
    private Handler beepHandler = new Handler();
    /**
     * Set false on each beat message and set true again half a beat later.
     */
    private Boolean beep = false;
    /**
     * Beats per minute for each segment, one entry per started minute of the duration.
     */
    private int[] exercisesBPM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // Runs first because it fills isScheduled and, for scheduled sessions, the duration
            // and sound flags that the later screens use.
            checkIsScheduled();

            // The classifier is created only when sensors are in use; onDataReceived makes the
            // same check before using it.
            if (Constants.SensorInfo.useSensors == "Yes")
                initAlgorithm();

            infoTest();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        // Stops speech, the countdown and the media player so that none of them outlive the
        // screen.
        if (speak != null)
            speak.shutdown();
        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The null check reads the field. The loop variable then shadows it and pauses every
        // segment metronome, and the same pattern recurs in the other exit paths.
        if (metronome != null)
            for (Metronome metronome: metronomes)
                metronome.pause();
    }

    /**
     * Builds the instruction screen for the current phase; onCreate, the settings back button and
     * the next-phase button call it. It rebuilds the pages, reconnects the sensor listener and
     * sets the storage path and move images. It also enables the start button only if this phase's
     * pages were paged through before.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_body_movements);

            //Repeat Instructions
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            // Replays the spoken text for the page now shown.
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            //Check 'Exit' Activity
            if (getIntent().getBooleanExtra("EXIT", false))
                finish();

            tvDots = (TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            // A fresh list on each call, so the second phase does not append its pages after the
            // first phase's five.
            fragments = new ArrayList<Fragment>();
            setInstructions();
            // The first page is spoken at once, because the pager listener only fires on page
            // changes.
            speak.speakFlush(getResources().getString(R.string.balance_initial));

            // Without sensors the side names are blanked, which makes both "sensor connected"
            // columns of the CSV false.
            if (Constants.SensorInfo.useSensors == "Yes")
                initService();
            else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();

            // The adapter is set only after the fragments exist, because getCount reads the list
            // size.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;

            // Runs after the phase is known, so the exercise screen gets the move images for that
            // phase.
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Moving the pager fires onPageSelected, which updates the stored position,
                    // the arrow visibility and the speech.
                    if (currentInstructionPosition > 0) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);

            // The start button stays grey and disabled until this phase's pages have been viewed
            // to the end once. The flag is kept in preferences, so later visits enable the button
            // straight away.
            if (phase == 0 && !preferences.getInstructionsB1ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsB1ViewedPhase2()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Scheduled sessions skip the settings screen, because checkIsScheduled has
                    // already supplied the duration and sound flags and the rhythm comes from the
                    // intent.
                    if (!isScheduled)
                        selectPreferences();
                    else {
                        initParameters();
                        start();
                    }
                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Reads the schedule flag from the launching intent by its string value. For scheduled
     * sessions both sound options are forced on, and the duration extra, given in seconds, becomes
     * milliseconds: 90 gives 90000.
     */
    private void checkIsScheduled() {

        isScheduled = Boolean.valueOf((getIntent().getExtras().get("isScheduled").toString()));

        if (isScheduled) {
            isMetronome = true;
            isMusic = true;

            duration = (Integer.valueOf(getIntent().getExtras().get("duration").toString())) * 1000;
        }
    }

    /**
     * Shows the settings screen: metronome and music switches, a rhythm spinner and a duration
     * stepper that starts at 01:00. Start copies the choices into fields and opens the exercise
     * screen.
     */
    private void selectPreferences() {

        setContentView(R.layout.customize_motor_exercise);

        if (speak != null)
            speak.silence();

        // The back button is hidden here but keeps a handler. It stops all playback and streaming,
        // moves the sensor logs and returns to the instructions.
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (speak != null)
                    speak.shutdown();
                if (metronome != null)
                    for (Metronome metronome: metronomes)
                        metronome.pause();
                if (tones != null)
                    tones.stopTone();
                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isExerciseCompleted = false;
                if (Constants.SensorInfo.useSensors == "Yes")
                    mServiceManager.stopStreaming();
                if (Constants.SensorInfo.useSensors == "Yes")
                    moveSensorsFiles();

                infoTest();
            }
        });

        //Metronome
        final TextView tv_metronome = (TextView) findViewById(R.id.tvMetronome);
        tv_metronome.setText(R.string.isMetronome);
        Utilities.setFont(tv_metronome, "Montserrat-Light.ttf", this);
        final Switch sw_metronome = (Switch) findViewById(R.id.swMetronome);
        //Music
        final TextView tv_music = (TextView) findViewById(R.id.tvMusic);
        tv_music.setText(R.string.isMusic);
        Utilities.setFont(tv_music, "Montserrat-Light.ttf", this);
        final Switch sw_music = (Switch) findViewById(R.id.swMusic);

        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // The custom adapter only changes the font of the spinner rows. The entries come from the
        // exercisesRhythm array, whose positions setExerciseRhythms maps to rhythms.
        ArrayAdapter<CharSequence> spinnerAdapter = new MyArrayAdapter(this, R.layout.spinner);
        spinnerAdapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(spinnerAdapter);

        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ((ImageButton) findViewById(R.id.ibLess)).setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Integer changeSeconds = getCurrentDuration();

                // Steps down by five seconds but not below 30: 00:35 becomes 00:30, and at 00:30
                // nothing changes.
                if (changeSeconds >= 35)
                    changeSeconds -= 5;

                // Splits the total seconds back into zero-padded minutes and seconds; 95 gives
                // 01:35.
                Integer minutes = changeSeconds / 60;
                Integer seconds = changeSeconds - minutes * 60;

                String sminutes = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
                String sseconds = (seconds < 10) ? "0" + seconds : String.valueOf(seconds);

                tvMinutes.setText(sminutes);
                tvSeconds.setText(sseconds);
            }
        });

        ((ImageButton) findViewById(R.id.ibMore)).setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
                Integer changeSeconds = getCurrentDuration();

                // Steps up by five seconds up to 600: 09:55 becomes 10:00, and at 10:00 nothing
                // changes.
                if (changeSeconds <= 595) {
                    changeSeconds += 5;
                }

                Integer minutes = changeSeconds / 60;
                Integer seconds = changeSeconds - minutes * 60;

                String sminutes = (minutes < 10) ? "0" + minutes : String.valueOf(minutes);
                String sseconds = (seconds < 10) ? "0" + seconds : String.valueOf(seconds);

                tvMinutes.setText(sminutes);
                tvSeconds.setText(sseconds);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //Stop Speaker
                speak.silence();

                if (sw_metronome.isChecked()) {
                    isMetronome = true;
                } else {
                    isMetronome = false;
                }

                if (sw_music.isChecked()) {
                    isMusic = true;
                } else {
                    isMusic = false;
                }

                // Positions 0, 1 and 2 select a fixed rhythm, and 3 selects a random rhythm per
                // segment (see setExerciseRhythms).
                rhythm = spinner.getSelectedItemPosition();

                // Duration in milliseconds from the two text fields: 01:30 gives (60 + 30) * 1000
                // = 90000.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares one phase run. It builds the segment rhythms, songs and metronomes, zeroes the beat
     * and tick counters, clears the saved-result flag and resets the shared algorithm and
     * statistics state. It runs before start() on both the settings path and the scheduled path.
     */
    private void initParameters() {

        setRhythms();

        // Reset Counter variable
        counter = 0;
        timerCounter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;

        restartAlgorithmParameters();

        // Restart Statistics
        restartStatistics();
    }

    /**
     * Total seconds shown by the duration stepper.
     */
    private int getCurrentDuration() {

        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Sets the segment count to the duration's minutes rounded up. It then sizes exercisesBPM and
     * builds rhythms, songs and metronomes for that many segments.
     */
    private void setRhythms() {

        // Number of rhythm changes according to test duration
        Integer aux;

        if (isScheduled) {
            // Scheduled sessions count from milliseconds: 90000 gives one whole minute plus 30
            // seconds, so 2 segments, while 120000 gives exactly 2.
            int temp = duration / (60 * 1000);
            int seconds =  duration / 1000 - temp * 60;

            aux = temp;

            if (seconds != 0) aux++;
        } else {
            // The settings path counts from the text fields: 01:30 gives 2 segments, 00:30 gives 1
            // and 10:00 gives 10.
            aux = Integer.parseInt(tvMinutes.getText().toString());

            if (!"00".equals(tvSeconds.getText().toString())) aux++;
        }

        exercisesBPM = new int[aux];
        nChanges = aux;

        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Gives every segment a rhythm. Scheduled sessions use the intent's bpm; otherwise the spinner
     * picks 30, 40 or 50, or position 3 draws one of these per segment. The local bpm variables
     * shadow the field inside the branches, so the last assignment sets the field and the shared
     * constant to the first segment's rhythm.
     */
    private void setExerciseRhythms() {

        if (isScheduled) {
            int bpm = Integer.valueOf((getIntent().getExtras().get("bpm").toString()));

            for (int i = 0; i < exercisesBPM.length; i++)
                exercisesBPM[i] = bpm;
        } else {
            // Rhythms
            int bpm = 40;
            // For the random choice each segment draws 0, 1 or 2 and maps it to 30, 40 or 50, so
            // neighbouring segments can repeat a rhythm.
            if (rhythm == 3) {
                // If rhythm is random
                for (int i = 0; i < exercisesBPM.length; i++) {
                    Random r = new Random();
                    int Low = 0;
                    int High = 3;
                    int Result = r.nextInt(High - Low);

                    if (Result == 0)
                        bpm = 30;
                    else if (Result == 1)
                        bpm = 40;
                    else
                        bpm = 50;

                    exercisesBPM[i] = bpm;
                }
            } else {
                // If Selected Rhythm
                if (rhythm == 0)
                    bpm = 30;
                else if (rhythm == 1)
                    bpm = 40;
                else if (rhythm == 2)
                    bpm = 50;

                // The same fixed rhythm fills every segment; a position outside 0 to 2 keeps the
                // default of 40.
                for (int i = 0; i < exercisesBPM.length; i++)
                    exercisesBPM[i] = bpm;
            }
        }

        // Set Metronome
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Draws one song per segment, uniformly and with replacement, so the same song can appear in
     * several segments.
     */
    private void setSongs() {

        songs = new ArrayList<String>();
        String[] allSongs = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            Random r = new Random();
            int Low = 0;
            int High = allSongs.length;
            int Result = r.nextInt(High - Low);

            String song = allSongs[Result];
            songs.add(song);
        }
    }

    /**
     * Creates the metronomes in segment order, so metronomes.get(index) matches
     * exercisesBPM[index].
     */
    private void setMetronomes() {
        metronomes = new ArrayList<Metronome>();

        for (int rhythm : exercisesBPM)
            createNewMetronome(rhythm);
    }

    /**
     * Takes the shared service manager and event generator, registers this screen for their
     * callbacks and replaces its streaming listener. Removing the old listener first stops
     * repeated calls from infoTest from stacking listeners.
     */
    private void initService() {
        //Get Bluetooth Service and set the callback
        mServiceManager = Constants.Portabiles.mServiceManager;

        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sender, SensorState newState) {

                // Any state change while the generator is streaming sets the shared streaming
                // flag, which the play button checks before starting.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING)
                    Constants.SensorInfo.isSensorsStreaming = true;
            }

            @Override
            public void onSensorMessage(AbstractSensor mAbstractSensor, SensorMessage mSensorMessage) {

            }
        });
    }

    /**
     * Clears the shared start timestamp and creates the classifier used by onDataReceived, tagged
     * with this exercise type and the shared window size.
     */
    private void initAlgorithm() {
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "BalanceB1", Constants.Algorithms.winSize);
    }

    /**
     * Stores the directory, relative to external storage, where moveSensorsFiles puts the sensor
     * logs. A per-user subfolder is used when a current user is set.
     */
    private void setPath() {

        if (Constants.Files.current_user != "" && Constants.Files.current_user != null)
            Constants.Files.filepath = "HOOP/motor/lowerlimbs/balance/" + Constants.Files.current_user;
        else
            Constants.Files.filepath = "HOOP/motor/lowerlimbs/balance";
    }

    /**
     * Tells the shared algorithm state which exercise is running.
     */
    private void setParameters() {

        Constants.Algorithms.exerciseType = "BalanceB1";
    }

    /**
     * Builds five instruction pages for the current phase: start stance, first move, neutral,
     * second move, neutral. Phase 0 uses the texts and images named for the right leg, and any
     * other phase the left-leg ones. setVoiceInstructions speaks the same texts by page index, so
     * the two must stay in the same order.
     */
    private void setInstructions() {
        //Fragment with the first instruction of the test
        Bundle args0 = new Bundle();
        if (phase == 0)
            args0.putInt("title", R.string.bt1_instructions_firstPhase);
        else
            args0.putInt("title", R.string.bt1_instructions_secondPhase);
        args0.putInt("instruction", R.string.balance_initial);
        args0.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction firstFragment = new MotorTrainingInstruction();
        firstFragment.setArguments(args0);

        //Fragment with the second instruction of the test
        Bundle args1 = new Bundle();
        if (phase == 0) {
            args1.putInt("title", R.string.bt1_instructions_firstPhase);
            args1.putInt("instruction", R.string.frontal_balance_forward_right_leg);
            args1.putInt("image", R.drawable.balancefrontalinstruction2);
        } else {
            args1.putInt("title", R.string.bt1_instructions_secondPhase);
            args1.putInt("instruction", R.string.frontal_balance_forward_left_leg);
            args1.putInt("image", R.drawable.balancefrontalinstruction4);
        }

        MotorTrainingInstruction secondFragment = new MotorTrainingInstruction();
        secondFragment.setArguments(args1);

        //Fragment with the third instruction of the test
        Bundle args2 = new Bundle();
        if (phase == 0)
            args2.putInt("title", R.string.bt1_instructions_firstPhase);
        else
            args2.putInt("title", R.string.bt1_instructions_secondPhase);
        args2.putInt("instruction", R.string.balance_neutral);
        args2.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction thirdFragment = new MotorTrainingInstruction();
        thirdFragment.setArguments(args2);

        //Fragment with the forth instruction of the test
        Bundle args3 = new Bundle();
        if (phase == 0) {
            args3.putInt("title", R.string.bt1_instructions_firstPhase);
            args3.putInt("instruction", R.string.frontal_balance_backward_right_leg);
            args3.putInt("image", R.drawable.balancefrontalinstruction3);
        } else {
            args3.putInt("title", R.string.bt1_instructions_secondPhase);
            args3.putInt("instruction", R.string.frontal_balance_backward_left_leg);
            args3.putInt("image", R.drawable.balancefrontalinstruction5);
        }

        MotorTrainingInstruction forthFragment = new MotorTrainingInstruction();
        forthFragment.setArguments(args3);

        //Fragment with the fifth instruction of the test
        Bundle args4 = new Bundle();
        if (phase == 0)
            args4.putInt("title", R.string.bt1_instructions_firstPhase);
        else
            args4.putInt("title", R.string.bt1_instructions_secondPhase);
        args4.putInt("instruction", R.string.balance_neutral);
        args4.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction fifthFragment = new MotorTrainingInstruction();
        fifthFragment.setArguments(args4);

        fragments.add(firstFragment);
        fragments.add(secondFragment);
        fragments.add(thirdFragment);
        fragments.add(forthFragment);
        fragments.add(fifthFragment);
    }

    /**
     * Shows the exercise screen with its clock, feedback texts and play button, but starts
     * nothing; the play button listener calls startExercise.
     */
    private void start() {

        try {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Leaves mid-exercise. It stops sound and streaming, appends a row for the partial
            // run, and writes the file when storage is enabled. Then it moves the sensor logs and
            // returns to the scheduled list or the lower-limb menu.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (speak != null)
                        speak.shutdown();
                    if (metronome != null)
                        for (Metronome metronome: metronomes)
                            metronome.pause();
                    if (tones != null)
                        tones.stopTone();
                    if (mediaPlayer != null)
                        mediaPlayer.stop();

                    // The row is marked as not completed before it is built.
                    isExerciseCompleted = false;
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();
                    // The interval lists exist once initParameters has run, so a row is built only
                    // after a run has been prepared.
                    if (leftBPM != null && rightBPM != null)
                        getTestResult();
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");
                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    Intent intent;

                    if (isScheduled)
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class); //return to Menu
                    // CLEAR_TOP with the EXIT extra brings back the existing menu and drops the
                    // screens above it in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);

            //Start and Play buttons
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            images = (ImageView) findViewById(R.id.imgInstructions);
            // With no moves defined no image is shown; setMoves sets four.
            if (nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Starts one phase: it launches the song and metronome, seeds the interval timestamps and
     * starts the countdown. The countdown's onFinish ends the phase the same way finishExercise
     * does, except that the row is marked completed.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);

        //Disable the button in the first five seconds
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        //Reset the timer and start music and metronome
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Both sides measure their first interval from this moment.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // Replaced rather than added, so restarting a phase leaves a single connection-lost
        // listener. That listener blanks the side names, which turns the connected columns of
        // later rows false.
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        if (Constants.SensorInfo.useSensors == "Yes")
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sender, SensorState newState) {

                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor mAbstractSensor, SensorMessage mSensorMessage) {

                }
            });

        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {

            public void onTick(long millisUntilFinished) {
                // Whole seconds left, split into zero-padded minutes and seconds: 89500 ms left
                // shows 01:29.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                String minutesStr = "";
                if (minutes > 9)
                    minutesStr = String.valueOf(minutes);
                else
                    minutesStr = "0" + String.valueOf(minutes);

                seconds = seconds - (minutes * 60);
                String secondsStr = "";
                if (seconds > 9)
                    secondsStr = String.valueOf(seconds);
                else
                    secondsStr = "0" + String.valueOf(seconds);
                String timerText = minutesStr+ ":" + secondsStr;
                tvTimer.setText(timerText);

                enableCounter++;

                //Enable the button to finish the exercise
                if (enableCounter == DISABLE_TIME_MILLISECONDS)
                    playButton.setEnabled(true);
            }

            public void onFinish() {
                for (Metronome metronome: metronomes)
                    metronome.pause();
                if (mediaPlayer != null)
                    mediaPlayer.stop();
                if (metronome != null)
                    metronome.pause();

                // The countdown ran out, so this row counts as completed.
                isExerciseCompleted = true;
                getTestResult();

                enableCounter = 0;

                // With maxPhase at 2, phase 0 goes to the between-phase screen, and phase 1 stores
                // the results and shows the final screen.
                if (phase < maxPhase - 1)
                    finishPhase();
                else {
                    // Stop Streaming
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    // The file is written only after the last phase, not between phases.
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    finishTest();
                }
            }
        }.start();
    }

    //Restart the exercise
    private void restart() {

        // Cancels any previous countdown, then starts the segment's song and, after the fixed
        // delay, its metronome on a background task.
        init();

        if (isMusic)
            playSong();

        metronome = metronomes.get(index);
        l = new launchMetronome();

        // A timer whose interval equals its length serves only as a delay. onFinish runs on the UI
        // thread, where the task is started.
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    //Cancel the running timer, if any
    private void init() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Fixes two phases and four moves per cycle and picks the images for the phase. Slot 0 is the
     * neutral stance and slots 1 to 4 form the cycle shown on successive beats. In phase 0 the
     * cycle is move2, neutral, move3, neutral; in phase 1 it is move4, neutral, move5, neutral.
     */
    private void setMoves() {

        maxPhase = 2;
        nMovements = 4;

        if (phase == 0) {
            moveInstruction = new int[]{
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove2,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove3,
                    R.drawable.balancefrontalmove1};
        } else {
            moveInstruction = new int[]{
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove4,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove5,
                    R.drawable.balancefrontalmove1
            };
        }
    }

    /**
     * Handles the finish button. It stops sound and the countdown and records a row marked not
     * completed. It then opens the between-phase screen, or after the last phase it stops
     * streaming, writes the file, moves the logs and shows the final screen.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome metronome: metronomes)
            metronome.pause();
        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;

        getTestResult();

        if (phase < maxPhase - 1)
            finishPhase();
        else {
            // Stop Streaming
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();

            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();

                // Hands the manager and generator back to the shared constants and clears the
                // streaming flag. The play button then will not start a run until a streaming
                // event sets the flag again.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Builds one CSV row for the current segment and appends it to results. Counts add up over the
     * whole phase, because restartStatistics runs only before a phase, so a later row of the same
     * phase includes the moves of earlier segments. The mean intervals use two decimals in an
     * English locale, so the decimal point never clashes with the comma separators.
     */
    private void getTestResult() {

        // Left Sensor
        double[] leftBPMStats = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++)
            leftBPMStats[i] = leftBPM.get(i);

        Statistics leftBPMStatistics = new Statistics(leftBPMStats);
        double leftMeanBPM = leftBPMStatistics.getMean();
        String sleftMeanBPM = String.format(Locale.ENGLISH, "%.2f", leftMeanBPM);

        // Right Sensor
        double[] rightBPMStats = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++)
            rightBPMStats[i] = rightBPM.get(i);

        Statistics rightBPMStatistics = new Statistics(rightBPMStats);
        double rightMeanBPM = rightBPMStatistics.getMean();
        String srightMeanBPM =  String.format(Locale.ENGLISH, "%.2f",rightMeanBPM);


        StringBuilder current = new StringBuilder();
        // Row timestamp with milliseconds and zone offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String currentTimestamp = sdf.format(Calendar.getInstance().getTime());
        String scurrentPhase = Integer.toString(phase);
        // Each field carries its own trailing separator, except the phase, which gets its
        // separator when appended.
        String scurrentBPM = bpm + ", ";
        // Length of this segment, not of the whole phase; see getDurationChange.
        String sduration = getDurationChange() + ", ";
        String isMetronome1 = isMetronome + ", ";
        String isMusic1 = isMusic + ", ";
        String sleftMovementsInTime = leftMovementsInTime + ", ";
        String sleftMovementsOutOfTime = leftMovementsOutOfTime + ", ";
        String sleftErrorsInTime = leftErrorsInTime + ", ";
        String sleftErrorsOutOfTime = leftErrorsOutOfTime + ", ";
        String srightMovementsInTime = rightMovementsInTime + ", ";
        String srightMovementsOutOfTime = rightMovementsOutOfTime + ", ";
        String srightErrorsInTime = rightErrorsInTime + ", ";
        String srightErrorsOutOfTime = rightErrorsOutOfTime + ", ";
        String sleftB = sleftMeanBPM + ", ";
        String srightB = srightMeanBPM + ", ";
        // A side counts as connected while its name is set; the connection-lost listener and the
        // no-sensor path blank it.
        String left_sensor_connected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null ? "true, " : "false, ";
        String right_sensor_connected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null ? "true, " : "false, ";
        String eCompleted = Boolean.toString(isExerciseCompleted) + ", ";
        // The last column ends the row with CRLF, matching the header.
        String sis_scheduled = Boolean.toString(isScheduled) + "\r\n";

        current.append(currentTimestamp + ", ").append(scurrentPhase  + ", ").append(scurrentBPM)
                .append(sduration).append(isMetronome1).append(isMusic1).append(sleftMovementsInTime)
                .append(sleftMovementsOutOfTime).append(sleftErrorsInTime).append(sleftErrorsOutOfTime)
                .append(srightMovementsInTime).append(srightMovementsOutOfTime).append(srightErrorsInTime)
                .append(srightErrorsOutOfTime).append(sleftB).append(srightB).append(left_sensor_connected)
                .append(right_sensor_connected).append(eCompleted).append(sis_scheduled);

        results.add(String.valueOf(current));
    }

    /**
     * Builds the name from a prefix, the current time to the second and the test name, so names
     * differ whenever writes fall in different seconds.
     */
    private String getFilenameExercise() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String currentTimestamp = sdf.format(Calendar.getInstance().getTime());
        String result = "B1_" + currentTimestamp + "_" + test;

        return result;
    }

    /**
     * Picks the end-screen message and, with sensors, updates the stored best results. Any gain
     * over the previous run (more moves, fewer errors or more in-time moves) gives the improvement
     * message. Reaching or passing a best total or best in-time count stores the new best and
     * gives the record message, which wins over the first. Without sensors the plain end message
     * is returned.
     */
    private String getFeedbackMessage() {

        String message = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {

            double[] leftBPMStats = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++)
                leftBPMStats[i] = leftBPM.get(i);

            Statistics leftBPMStatistics = new Statistics(leftBPMStats);
            double leftMeanBPM = leftBPMStatistics.getMean();

            double[] rightBPMStats = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++)
                rightBPMStats[i] = rightBPM.get(i);

            Statistics rightBPMStatistics = new Statistics(rightBPMStats);
            double rightMeanBPM = rightBPMStatistics.getMean();

            // Sets the total fields that updateLastResults stores afterwards.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            int totalLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int totalRightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            if (phase == 0) {

                // Example: the last run had 10 moves and the best is 12. Eleven moves now gives
                // the improvement message, while 12 ties the best, stores it again and gives the
                // record message.
                if (totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultB1Phase1() ||
                        totalRightErrors + totalLeftErrors < preferences.getLastErrorsResultB1Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultB1Phase1())
                    message = getResources().getString(R.string.feedback_newBestResult);
                if (totalRightMovements + totalLeftMovements >= preferences.getBestCorrectResultB1Phase1()) {
                    preferences.setBestCorrectResultB1Phase1(totalRightMovements + totalLeftMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if (rightMovementsInTime + leftMovementsInTime >= preferences.getBestMRTResultB1Phase1()) {
                    preferences.setBestMRTResultB1Phase1(rightMovementsInTime + leftMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultB1Phase2() ||
                        totalLeftErrors + totalRightErrors < preferences.getLastErrorsResultB1Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultB1Phase2())
                    message = getResources().getString(R.string.feedback_newBestResult);

                if (totalLeftMovements + totalRightMovements >= preferences.getBestCorrectResultB1Phase2()) {
                    preferences.setBestCorrectResultB1Phase2(totalLeftMovements + totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if (leftMovementsInTime + rightMovementsInTime >= preferences.getBestMRTResultB1Phase2()) {
                    preferences.setBestMRTResultB1Phase2(leftMovementsInTime + rightMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }

        return message;
    }

    /**
     * Picks the end-screen picture from the same comparisons, but counts only strict gains.
     * Beating the last run gives the diploma, beating the best gives the award, and otherwise the
     * clap shows. The callers run it before getFeedbackMessage, which may overwrite the best
     * values it compares against.
     */
    private int getFeedbackImage() {

        Integer image = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {

            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            if (phase == 0) {
                if (totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultB1Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultB1Phase1())
                    image = R.drawable.icon_diploma;
                // Checked second, so the award replaces the diploma: with a last of 10 and a best
                // of 15, 12 moves shows the diploma and 16 shows the award.
                if (totalRightMovements + totalLeftMovements > preferences.getBestCorrectResultB1Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getBestMRTResultB1Phase1())
                    image = R.drawable.icon_award;
            } else {
                if (totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultB1Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultB1Phase2())
                    image = R.drawable.icon_diploma;
                if (totalLeftMovements + totalRightMovements > preferences.getBestCorrectResultB1Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getBestMRTResultB1Phase2())
                    image = R.drawable.icon_award;
            }
        }

        return image;
    }

    /**
     * Stores this run's totals as the previous run for the next comparison. The totals come from
     * getFeedbackImage and getFeedbackMessage, so it runs after both.
     */
    private void updateLastResults() {

        if (phase == 0) {
            preferences.setLastCorrectResultB1Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultB1Phase1(leftMovementsInTime + rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultB1Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultB1Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Length in milliseconds of the segment at index: a full minute, or the remainder for a last
     * partial minute. For 90000 ms, segment 0 gives 60000 and segment 1 gives 30000.
     */
    private int getDurationChange() {

        if (duration - (index + 1) * 60000 < 0)
            return (duration - index * 60000);
        else
            return 60000;
    }

    /**
     * Moves the two raw sensor logs from the shared motor folder into this exercise's folder,
     * prefixing each with its side. If the left sensor's name equals the first
     * underscore-separated part of the first log's name, that log is the left one; otherwise the
     * prefixes are swapped. With left name A and logs A_x.csv and B_y.csv, the results are
     * B1_Left_A_x.csv and B1_Right_B_y.csv.
     */
    private void moveSensorsFiles() {

        String tempFilepathname = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String filepathname = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File leftFile = new File(tempFilepathname, Constants.Files.filename1);
        File rightFile = new File(tempFilepathname, Constants.Files.filename2);

        String [] names1 = Constants.Files.filename1.split("_");
        String [] names2 = Constants.Files.filename2.split("_");

        String newLeftFilename = "", newRightFilename = "";

        if (Constants.SensorInfo.nameLeftSensor.equals(names1[0])) {
            newLeftFilename = "B1_Left_" + Constants.Files.filename1;
            newRightFilename = "B1_Right_" + Constants.Files.filename2;
        } else {
            newLeftFilename = "B1_Right_" + Constants.Files.filename1;
            newRightFilename = "B1_Left_" + Constants.Files.filename2;
        }

        // A log that is not there is skipped.
        if (leftFile.exists())
            leftFile.renameTo(new File(filepathname, newLeftFilename));

        if (rightFile.exists())
            rightFile.renameTo(new File(filepathname, newRightFilename));
    }

    /**
     * Resets the shared algorithm state before a run. That covers the feedback texts, first-sample
     * flags, beep and movement timers and counters, and the reaction-time bounds of 200 and 1480.
     * It also sets hasNext, which is true only in phase 0.
     */
    private void restartAlgorithmParameters() {

        Constants.Algorithms.isFirstTimestampCollected = false;

        //Set Parameters
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";

        // Restart Algorithm variables
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;
        Constants.Algorithms.last_beep_time = 0 ;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = (long) 0;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.isAlgorithmInit = false;
        Constants.Algorithms.min_reaction_time = 200;
        Constants.Algorithms.max_reaction_time = 1480;

        if (phase == 0)
            Constants.Algorithms.hasNext = true;
        else
            Constants.Algorithms.hasNext = false;
    }

    /**
     * Zeroes the shared per-side counters and lists, and this screen's position, timestamp, count
     * and interval fields.
     */
    private void restartStatistics() {
        Constants.Algorithms.countOfMovementsL = 0;
        Constants.Statistics.nLeftCorrectOutOfTime = 0;
        Constants.Statistics.nLeftErrorsInTime = 0;
        Constants.Statistics.nLeftErrorsOutOfTime = 0;
        Constants.Algorithms.countOfMovementsR = 0;
        Constants.Statistics.nRightCorrectOutOfTime = 0;
        Constants.Statistics.nRightErrorsInTime = 0;
        Constants.Statistics.nRightErrorsOutOfTime = 0;
        Constants.Statistics.leftBPM = new ArrayList<Double>();
        Constants.Statistics.rightBPM = new ArrayList<Double>();
        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;

        // Both sides start from position 0, so the first beat that reads a non-zero position
        // counts as a change.
        lastLeftPosition = 0;
        lastRightPosition = 0;
        lastLeftTimestamp = 0;
        lastRightTimestamp = 0;
        leftMovementsInTime = 0;
        leftMovementsOutOfTime = 0;
        rightMovementsInTime = 0;
        rightMovementsOutOfTime = 0;
        leftErrorsInTime = 0;
        leftErrorsOutOfTime = 0;
        rightErrorsInTime = 0;
        rightErrorsOutOfTime = 0;
        leftBPM = new ArrayList<Double>();
        rightBPM = new ArrayList<Double>();
        totalLeftTimes = new ArrayList<Double>();
        totalRightTimes = new ArrayList<Double>();
        totalRightMovements = 0;
        totalLeftMovements = 0;
    }

    /**
     * Repeats the whole exercise from the final screen. It goes back to phase 0 with its move
     * images, restarts streaming when sensors are used and resets the segment index and shared
     * state. Then it opens the settings screen, or the exercise screen directly for scheduled
     * sessions. The instruction pages are not shown again.
     */
    private void restartExercise() {

        // Re-reads the intent so the scheduled duration and sound flags are set again.
        checkIsScheduled();
        phase = 0;
        setMoves();
        setPath();
        setParameters();

        phase = 0;
        isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;

        restartAlgorithmParameters();
        restartStatistics();

        if (!isScheduled)
            selectPreferences();
        else {
            initParameters();
            start();
        }
    }

    /**
     * Scores one beat from the two positions read from shared statistics. In phase 0 the right
     * side must move: changes 0 to 2, 2 to 0, 0 to 5 and 5 to 0 count as moves, and an unchanged
     * or -1 reading is an error. The left side is an error whenever it reads anything but 0. Phase
     * 1 swaps the two shared positions first and applies the same rules with the sides exchanged.
     * The shared in-time flag decides which set of counters each result goes to.
     */
    private void updateStatistics() {

        int positionLeft = 0, positionRight = 0;

        if (phase == 0) {
            positionLeft = Constants.Statistics.leftPosition;
            positionRight = Constants.Statistics.rightPosition;
        } else {
            positionLeft = Constants.Statistics.rightPosition;
            positionRight = Constants.Statistics.leftPosition;
        }

        if (Constants.Statistics.isMovementInTime) {
            if (phase == 0) {
                // Example for phase 0: last right 0 and now 2 counts one move, and if the next
                // beat still reads 2 it counts an error instead. A jump such as 2 to 5 is neither
                // a move nor an error.
                if ((positionRight != -1 && positionRight == 0 && lastRightPosition == 2) ||
                        (positionRight == 0 && lastRightPosition == 5) ||
                        (positionRight == 5 && lastRightPosition == 0) ||
                        (positionRight == 2 && lastRightPosition == 0))
                    rightMovementsInTime++;

                if (positionRight == -1 || positionRight == lastRightPosition)
                    rightErrorsInTime++;

                // The standing side must stay at 0 on every beat; any other value, -1 included, is
                // an error.
                if (positionLeft == -1 || positionLeft != 0)
                    leftErrorsInTime++;
            } else {
                if (positionRight == -1 || positionRight != 0)
                    rightErrorsInTime++;

                if ((positionLeft != -1 && positionLeft == 0 && lastLeftPosition == 2) ||
                        (positionLeft == 0 && lastLeftPosition == 5) ||
                        (positionLeft == 5 && lastLeftPosition == 0) ||
                        (positionLeft == 2 && lastLeftPosition == 0))
                    leftMovementsInTime++;

                if (positionLeft == -1 || positionLeft == lastLeftPosition)
                    leftErrorsInTime++;
            }
        } else {
            if (phase == 0) {
                if ((positionRight != -1 && positionRight == 0 && lastRightPosition == 2) ||
                        (positionRight == 0 && lastRightPosition == 5) ||
                        (positionRight == 5 && lastRightPosition == 0) ||
                        (positionRight == 2 && lastRightPosition == 0))
                    rightMovementsOutOfTime++;

                if (positionRight == -1 || positionRight == lastRightPosition)
                    rightErrorsOutOfTime++;

                if (positionLeft == -1 || positionLeft != 0)
                    leftErrorsOutOfTime++;
            } else {
                if (positionRight == -1 || positionRight != 0)
                    rightErrorsOutOfTime++;

                if ((positionLeft != -1 && positionLeft == 0 && lastLeftPosition == 2) ||
                        (positionLeft == 0 && lastLeftPosition == 5) ||
                        (positionLeft == 5 && lastLeftPosition == 0) ||
                        (positionLeft == 2 && lastLeftPosition == 0))  {
                    leftMovementsOutOfTime++;
                }

                if (positionLeft == -1 || positionLeft == lastLeftPosition)
                    leftErrorsOutOfTime++;
            }
        }

        // Only a change of position adds an entry. The reference time is seeded in startExercise,
        // so the first entry is measured from the start of the exercise.
        if (positionLeft != lastLeftPosition) {
            // Example: a change 1500 ms after the previous one adds 1500.0 to leftBPM.
            double currentTimestamp = System.currentTimeMillis();
            double bpm = currentTimestamp - lastLeftTimestamp;
            leftBPM.add(bpm);
            lastLeftTimestamp = currentTimestamp;
        }

        if (positionRight != lastRightPosition) {
            double currentTimestamp = System.currentTimeMillis();
            double bpm = currentTimestamp - lastRightTimestamp;
            rightBPM.add(bpm);
            lastRightTimestamp = currentTimestamp;
        }

        // Stored for the next beat even when -1 was read. A change to -1 still records an
        // interval, and two -1 readings in a row count two errors and no interval.
        lastLeftPosition = positionLeft;
        lastRightPosition = positionRight;
    }

    /**
     * Shows the between-phase screen with the feedback for the phase just run and turns the exit
     * button into a next-phase button. It is reached only while phase is below maxPhase - 1, so
     * with two phases the click always takes the infoTest branch for phase 1.
     */
    private void finishPhase() {

        // This phase's row is already in results, so going back from this screen does not add it
        // again.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        //Set the feedback image
        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        // The image comes before the message, because getFeedbackMessage may store new bests that
        // getFeedbackImage compares against.
        image.setBackgroundResource(getFeedbackImage());

        TextView finalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        finalMessage.setText(getFeedbackMessage());
        Utilities.setFont(finalMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes")
            updateLastResults();

        Button buttonRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonRepeatTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonRepeatTest, "Montserrat-Light.ttf", this);
        // The repeat button is hidden here; only the next-phase button is offered.
        buttonRepeatTest.setVisibility(View.INVISIBLE);

        Button buttonNewTest = (Button) findViewById(R.id.buttonEndExit);
        buttonNewTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
        buttonNewTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The phase must advance before infoTest, which builds the pages, the move images
                // and the start-button check for the new phase.
                phase++;
                index = 0;
                isPlay = false;

                //If Phase < MaxPhase go to next Phase - instructions
                if (phase >= maxPhase) { //If persist last phase then finish exercise
                    finishTest();
                } else {
                    infoTest();
                }
            }
        });
    }

    /**
     * Shows the final screen with the feedback for the last phase. Repeat restarts from phase 0,
     * and the other button releases the sensor state and opens the scheduled list or the exercise
     * list.
     */
    private void finishTest() {

        try {
            // Marks the last row as stored, so going back from here adds no further row.
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            //Set the feedback image
            ImageView image =(ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            //Set the final message according to the score obtained in the test
            TextView finalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            finalMessage.setText(getFeedbackMessage());
            Utilities.setFont(finalMessage, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes")
                updateLastResults();

            Button buttonRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeatTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeatTest, "Montserrat-Light.ttf", this);
            buttonRepeatTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button buttonNewTest = (Button) findViewById(R.id.buttonEndExit);
            buttonNewTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Hands the service back to the shared constants and clears the side names and
                    // connection flags.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent = null;

                    if (isScheduled)
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);

                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) { }
    }

    //OnPageChangeListener
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        // Keeps the dots, speech, current position and arrow buttons in step with the pager, and
        // unlocks the start button the first time the last page of a phase is reached.
        @Override
        public void onPageSelected(int position) {
            // Check what fragment is shown, change selected dot
            setDots(position);

            setVoiceInstructions( position );

            currentInstructionPosition = position;

            if (position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility((View.VISIBLE));

            if (position == fragments.size() - 1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility((View.VISIBLE));

            // The viewed flag is saved, so this unlock happens only once per phase across visits.
            if (phase == 0 && !preferences.getInstructionsB1ViewedPhase1() && position == fragments.size() - 1) {
                preferences.setInstructionsB1ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }

            if (phase == 1 && !preferences.getInstructionsB1ViewedPhase2() && position == fragments.size() - 1) {
                preferences.setInstructionsB1ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Serves pages from the fragments list, so the list must be filled before the adapter is set.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Draws one filled circle for the selected page and a hollow one for each other page; with
     * five pages and page 1 selected, the second of the five symbols is filled.
     */
    private void setDots(int selectedPosition) {

        String dotsText = "";

        for (int i = 0; i < fragments.size(); i++)
            if (i == selectedPosition)
                dotsText += " \u25cf ";
            else
                dotsText += " \u25cb ";

        tvDots.setText(dotsText);
    }

    /**
     * Speaks the text of the page at the given index, cutting off any speech in progress. The
     * texts and the phase choice mirror setInstructions, and indexes outside 0 to 4 say nothing.
     */
    private void setVoiceInstructions(int currentIndex) {

        if (currentIndex == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_initial));
        }

        if (currentIndex == 1) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.frontal_balance_forward_right_leg));
            else
                speak.speakFlush(getResources().getString(R.string.frontal_balance_forward_left_leg));
        }

        if (currentIndex == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }

        if (currentIndex == 3) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.frontal_balance_backward_right_leg));
            else
                speak.speakFlush(getResources().getString(R.string.frontal_balance_backward_left_leg));
        }

        if (currentIndex == 4) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }
    }

    /**
     * Applies the app font to the spinner's closed view and its drop-down rows, loading the font
     * from assets on each call.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(font);

            return view;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(font);

            return view;
        }
    }

    /* Listener for StartStop Button */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            speak.silence();

            // Toggles the run: when idle it starts a phase, and when running it finishes it. With
            // sensors, a start is refused without notice until the streaming flag is set.
            if (!isPlay) {

                if (Constants.SensorInfo.useSensors == "Yes") {

                    mSensorEventGenerator.getState().toString();

                    if (Constants.SensorInfo.isSensorsStreaming)
                        startExercise();
                } else {
                    startExercise();
                }
            } else {
                finishExercise();
            }
        }
    };

    /**
     * Creates a segment metronome at the given rhythm, with a beat handler from getHandler. The
     * switch changes only the two sound settings, 500 when on and 0 when off; the handler is
     * attached in both cases.
     */
    private void createNewMetronome(int rhythm) {

        Metronome m = new Metronome(50, rhythm);
        m.setmHandler(getHandler());

        if (isMetronome) {
            m.setBeatSound(500);
            m.setSound(500);
        } else {
            m.setBeatSound(0);
            m.setSound(0);
        }

        metronomes.add(m);
    }

    /**
     * On a separate thread, swaps in a new silent metronome at the current rhythm. It pauses the
     * current one and waits until the field becomes null, which the launchMetronome task's cancel
     * does, before creating the replacement.
     */
    public void onCompletion(MediaPlayer mp) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();

                    while (metronome != null);
                }

                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        });
        t.start();
    }

    /**
     * Returns a new handler bound to the looper of the thread that calls this. Each message is one
     * beat. While a phase runs, it advances the move image, copies the shared feedback texts to
     * the screen, counts the beat toward the segment change and scores the beat with
     * updateStatistics.
     */
    private Handler getHandler() {

        return new Handler() {
            public void handleMessage(Message msg) {

                Log.e("BEEP","BEEP");
                beep = false;

                if (isPlay) {

                    counterAux++;

                    // counterAux goes back to 0 at once, so counter advances by one on every beat.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    // With four moves the cycle is 1, 2, 3, 4, 1, and slot 0 is not shown again
                    // after the first beat.
                    if (counter > nMovements)
                        counter = 1;

                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    // Update TextView algorithm feedback
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);

                    // Update TextView time feedback
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // bpm beats take about one minute at that rhythm, so at 40 bpm the 40th beat
                    // switches to the next segment. The last segment runs until the countdown
                    // ends.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1)
                        update();

                    updateStatistics();
                }

                // Half a beat later the beep flag is set again: (60000 / 40) / 2 = 750 ms at 40
                // bpm.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        beep = true;
                    }
                }, (60000 / bpm) / 2);
            }
        };
    }

    /**
     * Starts the current segment's song at half volume, with a new player replacing the released
     * old one. The name is looked up with no default type, so each entry in the music list must
     * include its resource type.
     */
    private void playSong() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        String song = songs.get(index);

        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Moves to the next segment. It records a completed row for the segment just ended, stops its
     * metronome and advances index. It then switches song, rhythm and metronome and relaunches the
     * metronome after the fixed delay.
     */
    private void update() {

        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null)
            metronome.pause();
        // This calls the task's own no-argument cancel, which stops the metronome and clears the
        // field; it is not the AsyncTask cancel.
        if (l != null)
            l.cancel();

        index++;

        if (mediaPlayer != null)
            mediaPlayer.stop();

        if (isMusic)
            playSong();

        // The handler checks index against nChanges - 1 before calling, so the new index stays
        // inside exercisesBPM and metronomes.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);

        l = new launchMetronome();

        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                l.execute();
            }
        }.start();
        // Restarts the beat count so the next change comes after bpm beats at the new rhythm.
        timerCounter = 0;
    }

    /* LAUNCH METRONOME IN A SEPARATE THREAD */
    private launchMetronome l;

    /**
     * Runs the metronome off the UI thread. When play() returns, the metronome is stopped and the
     * shared field is cleared, unless the field already holds another metronome.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Captures the field so that a swap during play() can be detected afterwards.
            Metronome current = metronome;
            if (current != null) {
                int num = 0;
                num = current.play();
                nbeats = num - 2;
                if (metronome == current)
                    cancel();
            }

            return (null);
        }

        private void cancel() {

            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Same exit path as the in-exercise back button: saves the partial row unless a phase end
     * screen has stored it already, writes the file if storage is enabled and rows are not yet
     * written, moves the sensor logs and returns to the menu.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (speak != null)
            speak.shutdown();
        if (metronome != null)
            for (Metronome metronome: metronomes)
                metronome.pause();
        if (tones != null)
            tones.stopTone();
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isExerciseCompleted = false;
        if (Constants.SensorInfo.useSensors == "Yes")
            mServiceManager.stopStreaming();
        if (leftBPM != null && rightBPM != null && !isResultSaved)
            getTestResult();
        // With a row already stored and results empty, nothing is written. With rows left, such as
        // the phase-0 row on the between-phase screen, the file is written.
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty()))
            writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");
        if (Constants.SensorInfo.useSensors == "Yes")
            mServiceManager.stopStreaming();
        moveSensorsFiles();

        Intent intent;
        if (isScheduled)
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else
            intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    /**
     * Marks the generator disconnected and clears both offsets, so the next streaming start sets
     * offset afresh.
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);

        offset = 0;
        pauseOffset = 0;
    }

    /**
     * Marks the generator connected and turns the service's file logging on or off from the shared
     * flag.
     */
    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        if (Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();
    }

    /**
     * offset holds the time of the first streaming start. pauseOffset holds the stop time while
     * streaming is stopped, and the total paused milliseconds after resuming; oldPauseOffset keeps
     * the previous total.
     */
    private long pauseOffset; private long offset;

    private long oldPauseOffset;

    @Override
    public void onAllSensorsStreaming() {

        if (offset == 0)
            offset = System.currentTimeMillis();

        // Example: streaming stopped at 10000 with no earlier pause and resumed at 13000, which
        // gives 3000. It stopped again at 20000 and resumed at 22000, which gives 2000 + 3000 =
        // 5000.
        if (pauseOffset != 0)
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    /**
     * A successful scan moves the generator to connecting; a failed one disconnects the sensors.
     */
    @Override
    public void onScanResult(boolean success) {

        if (success)
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        else
            mServiceManager.disconnectSensors();
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    /**
     * Goes back to connected. The stop time replaces pauseOffset, while the old total is kept for
     * onAllSensorsStreaming.
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only a battery-level message in the first argument is passed on to the generator's
     * listeners; other data is ignored.
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... data) {

        if (data[0] instanceof SensorMessage) {
            SensorMessage message = (SensorMessage) data[0];
            switch (message) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tells the generator's listeners that this sensor connected.
     */
    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the Bluetooth enable request
        if (requestCode == 47789) {
            // Sets the permission flag only on success; a refusal shows a reminder, and other
            // request codes fall through untouched.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;

                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Result of the location permission request
        if (requestCode == 61453) {
            // Only the first permission result is checked. Granted sets the shared permission
            // flag, a refused location permission shows why it is needed, and an empty result asks
            // for permissions.
            if (grantResults.length == 0)
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            else {

                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String message = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) ||
                            Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]))
                        message = "Android versions >= 6.0 need location access for scanning for BLE devices!";

                    if (!message.equals(""))
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                } else
                    Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    /**
     * Shows a notice, marks the connection as lost and disconnects the sensors.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {

        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();

        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * Turns each streamed frame into a seven-value sample and classifies it; frames that arrive
     * while the generator is not streaming are dropped.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {

        if (Constants.SensorInfo.useSensors == "Yes") {

            if (mSensorEventGenerator.getState() != SensorState.STREAMING)
                return;

            // The first frame after the screen is created sets the shared start timestamp.
            if (!isFirstTimestampCollected) {
                Constants.Portabiles.startTimestamp = frame.getTimestamp();
                isFirstTimestampCollected = true;
            }

            // Slot 0 is the timestamp, slots 1 to 3 the gyro axes and slots 4 to 6 the
            // accelerometer axes. Each triple is ordered Y, negated X, Z and scaled by a fixed
            // factor.
            float[] values = new float[7];
            //Timestamp and gyro all axis
            values[0] = (float) frame.getTimestamp();
            values[1] = (float) frame.getGyroY() * 0.0625f;
            values[2] = (float) -frame.getGyroX() * 0.0625f;
            values[3] = (float) frame.getGyroZ() * 0.0625f;
            //Acc all axis
            values[4] = (float) frame.getAccelY() * 0.0005f;
            values[5] = (float) -frame.getAccelX() * 0.0005f;
            values[6] = (float) frame.getAccelZ() * 0.0005f;

            // The part of the sensor's string form before the first colon is matched with the left
            // sensor's name; any other sensor counts as right.
            boolean isLeft = Objects.equals(frame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);

            String curClass = algorithm.classify(values, isLeft);

            // Each side keeps its latest class in the shared output.
            if (isLeft)
                Constants.Algorithms.outputL = curClass;
            else
                Constants.Algorithms.outputR = curClass;
        }
    }
}
