/*
 * Runs a two-phase lateral balance exercise: a paged, spoken instruction screen, an optional
 * settings screen, then a timed session in which the metronome's handler messages advance the pose
 * images, switch one-minute rhythm segments and tally movements from the positions published in
 * shared Constants fields. Wearable sensor frames arrive through the sensor callbacks, are
 * rescaled and handed to an Algorithms classifier. Each segment change, phase end, early stop or
 * back press appends one CSV row to results, and the rows are written with the header when motor
 * storage is enabled. Much of the state lives in static Constants fields shared with other
 * screens, so the reset methods run before each session. The calls must come in order: infoTest,
 * then initParameters, then start, then the play button, because each step fills fields the next
 * one reads.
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
 * Implements both sensor callback interfaces so the shared service manager can deliver per-sensor
 * and all-sensor events to this screen; initService registers it, and onDataReceived is where raw
 * frames enter.
 */
public class BalanceExerciseB3 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback , AllSensorCallback {
    private String LOGGER_TAG = "LOGGER_TAG BalanceExerciseB3:";

    //Parameters
    private String test = "LateralBalance.csv";
    /**
     * Twenty comma-separated column names whose order must match the appends in getTestResult
     * exactly; a new column needs an append there in the same position, and the CRLF ending
     * matches the row ending.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed,is scheduled \r\n";
    private ArrayList<Double> totalRightTimes;
    private ArrayList<Double> totalLeftTimes;

    /**
     * Holds the value returned by the metronome's play call minus two, stored by the background
     * launch task when play returns.
     */
    private int nbeats = 0;

    //Metronome parameters
    private launchMetronome metronomeLauncher;

    /**
     * True only for rows recorded when the countdown ran out or when a rhythm segment ended on
     * schedule; an early stop or a back press records its row with false.
     */
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * Read from the launching intent; when true the settings screen is skipped, metronome and
     * music are forced on, and duration and bpm come from intent extras.
     */
    private boolean isScheduled = false;

    //-----------TEST PARAMETERS-----------
    public int DURATION_TEST_MILLISECONDS = 60000;

    //VISUAL PARAMETERS
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared against a count of countdown ticks, not milliseconds: with one tick per
     * REFRESH_TIMER_MILLISECONDS the finish button is re-enabled on the fifth tick, about four
     * seconds in, since CountDownTimer delivers its first tick right at start.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Milliseconds waited after a segment begins before its metronome is launched on a background
     * task, so the segment's song starts first and the beat follows 1.5 s later.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    private boolean isPlay = false;
    private CountDownTimer timer = null;
    /**
     * Phase 0 is the first leg and 1 the second; setMoves resets maxPhase to 2, and a phase below
     * maxPhase - 1 leads to the between-phase screen while the last phase ends the test.
     */
    private int phase = 0;
    private int maxPhase = 2;

    /**
     * Number of animated poses the beat cycles through after the first image; setMoves lowers it
     * to 2 so the handler alternates moveInstruction[1] and moveInstruction[2].
     */
    private int nMovements = 3;

    //-----------METRONOME PARAMETERS-----------
    private int counter = 0;
    /**
     * Reaches 1 on every handler message and is reset at once, so counter advances by one per
     * message.
     */
    private int counterAux = 0;
    /**
     * Index of the instruction page on screen; the repeat button and both arrow buttons read it,
     * and onPageSelected keeps it current.
     */
    private int currentInstructionPosition = 0;
    /**
     * Countdown ticks since the session started, used only to re-enable the finish button;
     * initParameters and onFinish set it back to 0.
     */
    private int enableCounter;
    /**
     * Handler messages received in the current rhythm segment; reaching bpm ends the segment
     * through update, which resets it to 0.
     */
    private int timerCounter;

    /**
     * Number of rhythm segments in a phase, one per started minute of duration, set by setRhythms;
     * index runs from 0 to nChanges - 1.
     */
    private int nChanges = 1;
    private int index = 0;

    /**
     * Metronome of the current segment; the launch task plays it and clears it when play returns,
     * and update replaces it with the next segment's metronome.
     */
    private Metronome metronome = null;
    /**
     * Beats per minute of the current segment, copied to Constants.SensorInfo.bpm whenever it
     * changes; it is also the number of handler messages a segment lasts.
     */
    private int bpm = 40;

    //-----------MULTIMEDIA INSTRUCTIONS-----------
    private ImageView images;
    /**
     * Three pose images for the current phase; entry 0 is shown before play and entries 1 and 2
     * alternate with the beat.
     */
    private int[] moveInstruction;

    //-----------HANDLER-----------
    private Handler beepHandler = new Handler();
    /**
     * Cleared on every handler message and set again half a beat later by a delayed runnable.
     */
    private Boolean beep = false;

    //UI
    private TextView feedback;
    /**
     * Show the feedback strings kept in Constants.Algorithms, refreshed on each handler message
     * while playing.
     */
    private TextView timeFeedback;

    /**
     * Replaced by the shared generator in initService when sensors are used; otherwise this local
     * instance stays in place.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Listeners this screen adds to the generator; each is removed before it is re-added and both
     * are removed in onDestroy, so repeated instruction screens or sessions leave at most one of
     * each.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;

    //Streaming offsets
    private long pauseOffset;
    private long oldPauseOffset;
    private long offset;
    private SensorFoundCallback mSensorFoundCallback;

    /**
     * ALGORITHM
     */
    private Algorithms algorithm;
    /**
     * Set by the first streamed frame, after which Constants.Portabiles.startTimestamp is no
     * longer overwritten by this screen.
     */
    private boolean isFirstTimestampCollected = false;

    //TEST PARAMETERS
    private int rhythm;
    /**
     * rhythm is the settings spinner position (0, 1 and 2 select 30, 40 and 50 bpm; 3 picks one of
     * these at random per segment); duration is the length of each phase in milliseconds.
     */
    private int duration;
    private int[] exercisesBPM;
    private ArrayList<String> songs;
    private ArrayList<Metronome> metronomes;

    /**
     * Chosen by the switches or forced on for scheduled sessions; isMetronome fixes each
     * metronome's sound values when it is created, and isMusic decides whether a song plays in
     * each segment.
     */
    private boolean isMetronome;
    private boolean isMusic;

    //MEDIA PLAYER HELPER
    private MediaPlayer mediaPlayer;

    //SHARED PREFERENCES
    private Preferences preferences;

    //STATISTICS
    private int lastLeftPosition;
    /**
     * Previous side positions and the wall-clock time of each side's last position change;
     * updateStatistics compares against them, and startExercise sets both timestamps to the
     * session start.
     */
    private int lastRightPosition = 0;
    private double lastLeftTimestamp;
    private double lastRightTimestamp;

    /**
     * Per-side tallies split by whether Constants.Statistics.isMovementInTime held when counted;
     * they accumulate from the last initParameters, so rows for later segments include the earlier
     * segments' counts.
     */
    private int leftMovementsInTime;
    private int leftMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;

    /**
     * Sums of in-time and out-of-time movements, computed by getFeedbackImage and
     * getFeedbackMessage and then stored by updateLastResults.
     */
    private int totalRightMovements;
    private int totalLeftMovements;

    /**
     * Milliseconds between successive position changes of each side; their means fill the two mean
     * columns of every row.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;



    //-----------INITIATE VIEW-----------
    private void infoTest() {
        // Builds the instruction pager for the current phase and runs again for phase 1 and from
        // the settings back button; each run recreates the fragment list, re-registers the
        // streaming listener through initService and re-reads whether this phase's instructions
        // were already viewed.
        try {
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // An intent carrying EXIT true finishes the screen; the rest of this method still runs
            // before the activity goes away.
            if (this.getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            //Dots
            tvDots = (TextView) findViewById(R.id.tvDots);

            //PagerView
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<Fragment>();
            setInstructions();

            speak.speakFlush(getResources().getString(R.string.balance_initial));

            // Without sensors both side names are blanked, so getTestResult reports both sensors
            // as disconnected.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            // Set game
            setPath();
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            // The first page is shown without a page-change event, so the dots and position are
            // set by hand here.
            setDots(0);
            currentInstructionPosition = 0;
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each arrow moves one page and does nothing at the ends; speech is silenced
                    // first, and onPageSelected then speaks the new page.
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
                @Override
                public void onClick(View view) {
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

            // The start button stays grey and disabled until the last instruction page of this
            // phase has been viewed once; the viewed flag is stored per phase, so later visits
            // start with it enabled.
            if (phase == 0 && !preferences.getInstructionsB3ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsB3ViewedPhase2()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }


            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scheduled sessions already have duration and bpm from the intent, so they go
                    // straight to the exercise screen.
                    if (!isScheduled) {
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }

                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    //Buttons
    private Button buttonRepeat;
    private Button buttonStart;
    private Button buttonPreferences;
    private Button buttonBack;
    private Button buttonLastPage;
    private Button buttonNextPage;
    /**
     * The extras must hold isScheduled; a scheduled intent must also hold duration in seconds,
     * converted here to milliseconds, e.g. 90 becomes 90000.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    //-----------CONFIGURE-----------
    private void selectPreferences() {
        // Nothing chosen here takes effect until Start, which reads the switches, spinner and
        // mm:ss fields into isMetronome, isMusic, rhythm and duration.
        setContentView(R.layout.customize_motor_exercise);

        //TTS
        if (speak != null)
            speak.silence();

        //back
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is hidden, but its handler is still wired to stop playback and return to
        // the instruction pager.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speak != null)
                    speak.shutdown();
                if (metronome != null) {
                    for (Metronome metronome : metronomes) {
                        metronome.pause();
                    }
                }
                if (tones != null)
                    tones.stopTone();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                isExerciseCompleted = false;
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }
                if (Constants.SensorInfo.useSensors == "Yes") {
                    moveSensorsFiles();
                }

                infoTest();
            }
        });

        //Metronome
        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        //Music
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        //Rhythm
        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        //Duration
        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // Duration starts at 01:00 and changes in 5 s steps.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton btnlessDuration = (ImageButton) findViewById(R.id.ibLess);
        btnlessDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer duration = getCurrentDuration();
                // Steps down only from 35 s or more, so the value stops at 30 s; e.g. 00:35
                // becomes 00:30, and 00:30 stays.
                if (duration >= 35)
                    duration = duration - 5;

                // Splits total seconds back into zero-padded fields, e.g. 125 s gives minutes 2
                // and seconds 5, shown as 02:05.
                Integer minutes = duration / 60;
                Integer seconds = duration - (minutes * 60);

                String strMinutes = minutes < 10 ? ("0" + minutes) : String.valueOf(minutes);
                String strSeconds = seconds < 10 ? ("0" + seconds) : String.valueOf(seconds);

                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });
        ImageButton btnmoreDuration = (ImageButton) findViewById(R.id.ibMore);
        btnmoreDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer duration = getCurrentDuration();
                // Steps up only from 595 s or less, capping the value at 600 s, shown as 10:00.
                if (duration <= 595)
                    duration = duration + 5;

                Integer minutes = duration / 60;
                Integer seconds = duration - (minutes * 60);

                String strMinutes = minutes < 10 ? ("0" + minutes) : String.valueOf(minutes);
                String strSeconds = seconds < 10 ? ("0" + seconds) : String.valueOf(seconds);

                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });

        //Start
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speak.silence();

                if (metronomeSwitch.isChecked())
                    isMetronome = true;
                else
                    isMetronome = false;

                if (musicSwitch.isChecked())
                    isMusic = true;
                else
                    isMusic = false;

                rhythm = spinner.getSelectedItemPosition();

                // Converts the mm:ss fields to milliseconds, e.g. 02:30 gives (2 * 60 + 30) * 1000
                // = 150000.
                duration = ((Integer.valueOf(tvMinutes.getText().toString()) * 60) + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Must run before start and the play button: it builds the per-segment rhythms, songs and
     * metronomes and zeroes the counters, flags and both shared and local statistics for a fresh
     * phase.
     */
    private void initParameters() {
        setRhythms();

        //Counters
        counter = 0;
        enableCounter = 0;
        timerCounter = 0;
        this.isExerciseCompleted = false;
        this.isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();


    }

    /**
     * Reads the duration fields as total seconds, e.g. 01:05 gives 65.
     */
    private int getCurrentDuration() {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Counts one segment per started minute: a scheduled 150000 ms is 2 minutes and 30 s, so 3
     * segments; fields reading 00:30 give 0 minutes plus a partial one, so 1.
     */
    private void setRhythms() {
        Integer changes;

        if (isScheduled) {
            int dur = this.duration;
            int minutes = dur / 60000;
            int seconds = dur / 1000 - (minutes * 60);
            changes = minutes;
            if (seconds != 0)
                changes++;
        }
        else{//otherwise take the duration selected in the view
            changes = Integer.parseInt(tvMinutes.getText().toString());
            if(!"00".equals(tvSeconds.getText().toString())){
                changes = changes+1;
            }
        }

        // The array is sized here and filled by the setters below; setSongs reads nChanges and
        // setMetronomes reads exercisesBPM, so the order must stay.
        exercisesBPM = new int[changes];
        nChanges = changes;

        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    private void setExerciseRhythms() {
        if (isScheduled) {
            // Scheduled sessions use the intent's bpm extra for every segment.
            int rhythm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++)
                exercisesBPM[i] = rhythm;
        } else {
            int bpm;
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    // Rhythm 3 draws 30, 40 or 50 separately for each segment, so consecutive
                    // minutes may keep or change pace.
                    int random = new Random().nextInt(3);
                    if (random == 0)
                        bpm = 30;
                    else if (random == 1)
                        bpm = 40;
                    else
                        bpm = 50;

                    exercisesBPM[i] = bpm;
                }
            } else {
                if (rhythm == 0)
                    bpm = 30;
                else if (rhythm == 1)
                    bpm = 40;
                else if (rhythm == 2)
                    bpm = 50;
                else
                    bpm = 40;               //por si acaso

                for (int i = 0; i < exercisesBPM.length; i++)
                    exercisesBPM[i] = bpm;
            }
        }

        // The first segment's bpm becomes current here, since restart does not set it before the
        // first metronome plays.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    private void setSongs() {
        songs = new ArrayList<String>();
        String[] songsArray = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            // Songs are drawn with replacement, so the same song can serve several segments.
            int randomIndex = new Random().nextInt(songsArray.length);
            songs.add(songsArray[randomIndex]);
        }
    }

    private void setMetronomes() {
        metronomes = new ArrayList<Metronome>();

        // One metronome per segment bpm, in segment order, so metronomes.get(index) matches
        // exercisesBPM[index].
        int[] rhythms = exercisesBPM;
        for (int rhythm : rhythms)
            createNewMetronome(rhythm);
    }

    //-----------INIT PORTABILES AND ALGORITHM-----------
    private void initService() {
        // Uses the service manager and event generator kept in Constants.Portabiles, so they must
        // be set before this runs; the generator created with the field is replaced.
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        //Add event listener
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        // Removing the previous listener first keeps a single streaming listener when infoTest
        // runs again for phase 1.
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                // Checks the generator's overall state rather than the reported one, and only ever
                // sets the streaming flag to true; in sensor mode the play button waits for this
                // flag.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {

            }
        });
    }

    /**
     * Resets the shared start timestamp and creates the classifier that onDataReceived uses, so it
     * has to exist before any frame is classified.
     */
    private void initAlgorithm() {
        Constants.Portabiles.startTimestamp = 0.0;
        algorithm = new Algorithms(getApplicationContext(), "BalanceB3", Constants.Algorithms.winSize);
    }

    //-----------SET PARAMETERS FOR EXERCISE-----------
    private void setPath() {
        // Sessions of a named user go to a per-user subfolder; an empty or missing user name uses
        // the balance folder itself.
        Constants.Files.filepath = (Constants.Files.current_user != "" && Constants.Files.current_user != null) ?
                "HOOP/motor/lowerlimbs/balance/" + Constants.Files.current_user : "HOOP/motor/lowerlimbs/balance";
    }

    private void setParameters() {

        Constants.Algorithms.exerciseType = "BalanceB3";
    }

    //Set instructions for balance test
    private void setInstructions() {
        // Init instructions
        Bundle args = new Bundle();
        // Builds three pages: a common opening, a leg page (right leg in phase 0, left leg in
        // phase 1) and a neutral-stance page; only the titles and the middle page differ by phase.
        if (phase == 0)
            args.putInt("title", R.string.bt3_instructions_firstPhase);
        else
            args.putInt("title", R.string.bt3_instructions_secondPhase);

        args.putInt("instruction", R.string.balance_initial);
        args.putInt("image", R.drawable.lateralbalanceinstruction1);
        MotorTrainingInstruction instruction1 = new MotorTrainingInstruction();
        instruction1.setArguments(args);

        // A fresh Bundle per page keeps each fragment's arguments separate.
        args = new Bundle();
        if (phase == 0) {
            args.putInt("title", R.string.bt3_instructions_firstPhase);
            args.putInt("instruction", R.string.lateral_balance_right_leg);
            args.putInt("image", R.drawable.lateralbalanceinstruction2);
        } else {
            args.putInt("title", R.string.bt3_instructions_secondPhase);
            args.putInt("instruction", R.string.lateral_balance_left_leg);
            args.putInt("image", R.drawable.lateralbalanceinstruction3);
        }
        MotorTrainingInstruction instruction2 = new MotorTrainingInstruction();
        instruction2.setArguments(args);


        args = new Bundle();
        if (phase == 0)
            args.putInt("title", R.string.bt3_instructions_firstPhase);
        else
            args.putInt("title", R.string.bt3_instructions_secondPhase);

        args.putInt("instruction", R.string.balance_neutral);
        args.putInt("image", R.drawable.lateralbalanceinstruction1);
        MotorTrainingInstruction instruction3 = new MotorTrainingInstruction();
        instruction3.setArguments(args);

        fragments.add(instruction1);
        fragments.add(instruction2);
        fragments.add(instruction3);
    }

    //-----------START EXERCISE-----------
    private void start() {
        // Shows the exercise screen without starting anything; the session begins from the play
        // button, and the first pose image is shown until then.
        try {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Leaving mid-exercise records the current tallies as an incomplete row once
            // statistics exist, writes all rows when storage is enabled, moves the sensor logs and
            // returns to the recommendations or training menu with CLEAR_TOP and EXIT.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (speak != null)
                        speak.shutdown();
                    // Guarded on the current metronome but pauses every segment's metronome.
                    if (metronome != null) {
                        for (Metronome metronome : metronomes) {
                            metronome.pause();
                        }
                    }
                    if (tones != null)
                        tones.stopTone();
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    isExerciseCompleted = false;
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    if (leftBPM != null && rightBPM != null)
                        getTestResult();

                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    Intent intent;
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            images = (ImageView) findViewById(R.id.imgInstructions);

            if (nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    //-----------PLAY BUTTON ACTIONS-----------
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        // Toggles the session: when idle it starts only if sensors are unused or already
        // streaming, and does nothing otherwise; while playing it ends the phase early.
        public void onClick(View v) {
            speak.silence();
            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                } else {
                    startExercise();
                }
            } else {
                finishExercise();
            }
        }
    };

    /**
     * Order matters: restart cancels any previous countdown and starts the music and the delayed
     * metronome, then isPlay lets the handler update images and statistics.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        // Disabled until the fifth countdown tick, so a session cannot be ended in its first
        // seconds.
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Interval timing starts now, so each side's first entry in leftBPM or rightBPM is the
        // time from session start to that side's first position change.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        // A lost connection blanks both side names, so later rows report the sensors as
        // disconnected and onDataReceived treats every further frame as right-side.
        if (Constants.SensorInfo.useSensors == "Yes")
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {
                }
            });

        // Counts down the phase duration with one tick per second; ticks drive the mm:ss display
        // and the finish-button unlock, while segment changes come from the metronome handler.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long l) {
                // E.g. l = 75000 gives 75 s, so minutes 1 and seconds 15, displayed as 01:15.
                int timeInSeconds = (int) (l / 1000);
                int minutes = timeInSeconds / 60;
                String formattedMinutes = minutes <= 9 ? "0" + String.valueOf(minutes) : String.valueOf(minutes);
                int seconds = timeInSeconds - (minutes * 60);
                String formattedSeconds = seconds <= 9 ? "0" + String.valueOf(seconds) : String.valueOf(seconds);

                tvTimer.setText(formattedMinutes + ":" + formattedSeconds);

                enableCounter = enableCounter + 1;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {
                //Stop metronome and song
                for (Metronome metronome : metronomes) {
                    metronome.pause();
                }
                if (mediaPlayer != null)
                    mediaPlayer.stop();
                if (metronome != null)
                    metronome.pause();

                // Song and every metronome are stopped before the final row of the phase is
                // recorded as completed.
                isExerciseCompleted = true;
                //Write results
                getTestResult();

                enableCounter = 0;
                // With maxPhase 2 only phase 0 goes to the between-phase screen; the last phase
                // stops streaming, writes the file, moves the sensor logs and ends the test.
                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Starts the segment at index: cancels the old countdown, starts its song, selects its
     * metronome and launches it 1500 ms later on an AsyncTask.
     */
    private void restart() {
        //Stop previous timer
        init();

        if (isMusic)
            playSong();

        metronome = metronomes.get(index);

        //Execute metronome process
        metronomeLauncher = new launchMetronome();
        // An AsyncTask instance can be executed only once, so a new launcher is made for every
        // segment.
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
    }

    private void init() {
        //Cancel timer
        if (timer != null)
            timer.cancel();
    }

    /**
     * Fixes two phases and two animated poses; phase 1 swaps the middle image for the other leg.
     */
    private void setMoves() {
        maxPhase = 2;
        nMovements = 2;
        if (phase == 0)
            moveInstruction = new int[]{R.drawable.lateralbalancemove1, R.drawable.lateralbalancemove2, R.drawable.lateralbalancemove1};
        else
            moveInstruction = new int[]{R.drawable.lateralbalancemove1, R.drawable.lateralbalancemove3, R.drawable.lateralbalancemove1};
    }

    /**
     * Early stop: the row is recorded as not completed, then the flow follows the countdown's end,
     * except that on the last phase the manager and generator are written back to Constants and
     * the streaming flag is cleared when sensors are used.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);
        //Stop all metronomes and song
        for (Metronome metronome : metronomes) {
            metronome.pause();
        }
        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.stop();

        // With isPlay false the handler stops changing images, segments and statistics for any
        // beats still arriving.
        isPlay = false;
        isExerciseCompleted = false;

        //Mark exercise as stopped
        Constants.Algorithms.isExerciseStarted = false;

        getTestResult();

        if (phase < maxPhase - 1) {
            finishPhase();
        } else {
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();

            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");

            if (Constants.SensorInfo.useSensors == "Yes") {
                //Move results files
                moveSensorsFiles();

                //Transfer connection
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    /**
     * Appends one row of the current tallies to results, in header order; leftBPM and rightBPM
     * must be set, which restartStatistics does.
     */
    private void getTestResult() {
        //Left mean bpm
        double[] left = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++)
            left[i] = leftBPM.get(i);
        Statistics statisticsLeft = new Statistics(left);
        // The mean is formatted with two decimals in the English locale, so the decimal point
        // never clashes with the comma separator.
        String strLeftMeanBPM = String.format(Locale.ENGLISH, "%.2f", statisticsLeft.getMean());

        //Right mean bpm
        double[] right = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++)
            right[i] = rightBPM.get(i);
        Statistics statisticsRight = new Statistics(right);
        String strRightMeanBPM = String.format(Locale.ENGLISH, "%.2f", statisticsRight.getMean());

        StringBuilder result = new StringBuilder();
        // Timestamp with milliseconds and zone offset, formatted in the device's default locale.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ"
        ).format(Calendar.getInstance().getTime());
        // A side counts as connected only while its name is set; names are cleared when sensors
        // are unused or the connection is lost.
        boolean isLeftSensorConnected = (Constants.SensorInfo.nameLeftSensor == "" || Constants.SensorInfo.nameLeftSensor == null) ? false : true;
        boolean isRightSensorConnected = (Constants.SensorInfo.nameRightSensor == "" || Constants.SensorInfo.nameRightSensor == null) ? false : true;

        result.append(timestamp + ", ");
        result.append(Integer.toString(phase) + ", ");

        result.append(bpm + ", ");
        // Segment length rather than phase length, so a partial last minute shows its true
        // duration.
        result.append(getDurationChange() + ", ");
        result.append(Boolean.toString(isMetronome) + ", ");
        result.append(Boolean.toString(isMusic) + ", ");

        result.append(leftMovementsInTime + ", ");
        result.append(leftMovementsOutOfTime + ", ");
        result.append(leftErrorsInTime + ", ");
        result.append(leftErrorsOutOfTime + ", ");

        result.append(rightMovementsInTime + ", ");
        result.append(rightMovementsOutOfTime + ", ");
        result.append(rightErrorsInTime + ", ");
        result.append(rightErrorsOutOfTime + ", ");

        result.append(strLeftMeanBPM + ", ");
        result.append(strRightMeanBPM + ", ");

        result.append(Boolean.toString(isLeftSensorConnected) + ", ");
        result.append(Boolean.toString(isRightSensorConnected) + ", ");

        result.append(Boolean.toString(this.isExerciseCompleted) + ", ");
        result.append(Boolean.toString(isScheduled) + "\r\n");

        results.add(result.toString());
    }

    /**
     * Timestamped to the second and ending in the fixed test suffix, giving names of the form
     * B3_yyyy_MM_dd_HH_mm_ss_LateralBalance.csv.
     */
    private String getFilenameExercise() {
        return "B3_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss"
        ).format(Calendar.getInstance().getTime()) + "_" + test;
    }

    /**
     * Picks the end-screen text and, as a side effect, raises the stored best results; phase 0
     * judges the right-side tallies and phase 1 the left ones, and without sensors the default end
     * message is kept.
     */
    private String getFeedbackMessage() {
        String feedback = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] left = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++)
                left[i] = leftBPM.get(i);
            Statistics statisticsLeft = new Statistics(left);
            double leftMeanBPM = statisticsLeft.getMean();

            double[] right = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++)
                right[i] = rightBPM.get(i);
            Statistics statisticsRight = new Statistics(right);
            double rightMeanBPM = statisticsRight.getMean();

            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int totalErrorsLeft = leftErrorsInTime + leftErrorsOutOfTime;
            int totalErrorsRight = rightErrorsInTime + rightErrorsOutOfTime;

            // Later checks override earlier ones: beating any last result gives the new-best text,
            // and matching or beating a stored best gives the record text and stores it; e.g. 12
            // right movements against a best of 10 stores 12.
            if (phase == 0) {
                if (totalRightMovements > preferences.getLastCorrectResultB3Phase1() ||
                        totalErrorsRight < preferences.getLastErrorsResultB3Phase1() ||
                        rightMovementsInTime > preferences.getLastMRTResultB3Phase1()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalRightMovements >= preferences.getBestCorrectResultB3Phase1()) {
                    feedback = getResources().getString(R.string.feedback_newRecord);
                    preferences.setBestCorrectResultB3Phase1(totalRightMovements);
                }
                if (rightMovementsInTime >= preferences.getBestMRTResultB3Phase1()) {
                    feedback = getResources().getString(R.string.feedback_newRecord);
                    preferences.setBestMRTResultB3Phase1(rightMovementsInTime);
                }

            } else {
                if (totalLeftMovements > preferences.getLastCorrectResultB3Phase2() ||
                        totalErrorsLeft < preferences.getLastErrorsResultB3Phase2() ||
                        leftMovementsInTime > preferences.getLastMRTResultB3Phase2()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalLeftMovements >= preferences.getBestCorrectResultB3Phase2()) {
                    feedback = getResources().getString(R.string.feedback_newRecord);
                    preferences.setBestCorrectResultB3Phase2(totalLeftMovements);
                }
                if (leftMovementsInTime >= preferences.getBestMRTResultB3Phase2()) {
                    feedback = getResources().getString(R.string.feedback_newRecord);
                    preferences.setBestMRTResultB3Phase2(leftMovementsInTime);
                }

            }
        }

        return feedback;
    }

    /**
     * Must be called before getFeedbackMessage: it compares against the stored bests with a strict
     * greater-than, and getFeedbackMessage may raise those bests to the current values, after
     * which the award image could not be chosen.
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0) {
                if (totalRightMovements > preferences.getLastCorrectResultB3Phase1() ||
                        rightMovementsInTime > preferences.getLastMRTResultB3Phase1()) {
                    image = R.drawable.icon_diploma;
                }
                // The award overrides the diploma when any best is beaten; without sensors the
                // clap image stays.
                if (totalRightMovements > preferences.getBestCorrectResultB3Phase1() ||
                        rightMovementsInTime > preferences.getBestMRTResultB3Phase1()) {
                    image = R.drawable.icon_award;
                }
            } else {
                if (totalLeftMovements > preferences.getLastCorrectResultB3Phase2() ||
                        leftMovementsInTime > preferences.getLastMRTResultB3Phase2()) {
                    image = R.drawable.icon_diploma;
                }
                if (totalLeftMovements > preferences.getBestCorrectResultB3Phase2() ||
                        leftMovementsInTime > preferences.getBestMRTResultB3Phase2()) {
                    image = R.drawable.icon_award;
                }

            }
        }
        return image;
    }

    /**
     * Runs after both feedback methods, so they compare with the previous session's values, and
     * stores the totals those methods computed.
     */
    private void updateLastResults() {
        // Update last results
        if (phase == 0) {
            preferences.setLastCorrectResultB3Phase1(totalRightMovements);
            preferences.setLastMRTResultB3Phase1(rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultB3Phase2(totalLeftMovements);
            preferences.setLastMRTResultB3Phase2(leftMovementsInTime);
        }
    }

    //Return the duration of each rhythm
    private int getDurationChange() {
        // Length of the current segment in ms: 60000 unless less than a minute remains after index
        // full minutes; e.g. duration 150000 gives 60000 at index 0 and 150000 - 120000 = 30000 at
        // index 2.
        int duration = this.duration;
        if (duration - ((index + 1) * 60000) < 0)
            return duration - (index * 60000);

        return 60000;
    }

    /**
     * Moves the two sensor log files from HOOP/motor into the exercise folder, prefixing each with
     * its side; a file that does not exist is skipped.
     */
    private void moveSensorsFiles() {
        String path = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String pathNew = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File from1 = new File(path, Constants.Files.filename1);
        File from2 = new File(path, Constants.Files.filename2);

        // The text before the first underscore of a log name is compared with the left sensor
        // name; any other value, including a name blanked after a lost connection, labels
        // filename1 as right and filename2 as left.
        String prefix1 = Constants.Files.filename1.split("_")[0];
        String prefix2 = Constants.Files.filename2.split("_")[0];

        String to1;
        String to2;

        if (Constants.SensorInfo.nameLeftSensor.equals(prefix1)) {
            to1 = "B3_Left_" + Constants.Files.filename1;
            to2 = "B3_Right_" + Constants.Files.filename2;
        } else {
            to1 = "B3_Right_" + Constants.Files.filename1;
            to2 = "B3_Left_" + Constants.Files.filename2;
        }

        if (from1.exists())
            from1.renameTo(new File(pathNew, to1));
        if (from2.exists())
            from2.renameTo(new File(pathNew, to2));
    }

    //Restart parameters for each exercise
    private void restartAlgorithmParameters() {
        //Restart algorithms constant parameters
        Constants.Algorithms.isFirstTimestampCollected = false;
        // Shared algorithm state lives in static Constants, so every phase and every repeat resets
        // it here; the reaction-time bounds go back to 280 and 1480, and hasNext is true only in
        // phase 0.
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;
        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.isAlgorithmInit = false;
        Constants.Algorithms.min_reaction_time = 280;
        Constants.Algorithms.max_reaction_time = 1480;
        if(phase == 0)
            Constants.Algorithms.hasNext=true;
        else
            Constants.Algorithms.hasNext=false;

    }

    //Restart statistics
    private void restartStatistics() {
        //Restart statistics parameters
        Constants.Algorithms.countOfMovementsL = 0;
        // Zeroes the shared per-side counters and the local tallies and gives each side fresh
        // interval lists, so counts from an earlier phase or session never reach the next row.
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

        // The local previous positions restart at 0, so a first reading of 0 counts as no change.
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

    //Restart exercise from the end screen
    private void restartExercise() {
        // Repeat from the end screen: back to phase 0 and segment 0, streaming restarted when
        // sensors are used, then the settings screen or, if scheduled, straight to the exercise
        // screen; the instruction pager is not shown again.
        checkIsScheduled();

        setPath();
        setParameters();

        phase = 0;
        setMoves();
        isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        this.index = 0;

        //Restart all algorithm configurations
        restartAlgorithmParameters();
        restartStatistics();

        if (!isScheduled) {
            selectPreferences();
        } else {
            initParameters();
            start();
        }
    }

    /**
     * Called once per handler message while playing; it reads the positions last published in
     * Constants.Statistics and counts one outcome for each side.
     */
    private void updateStatistics() {
        int leftPosition = 0;
        int rightPosition = 0;

        // Phase 1 swaps the sides, so the local left position reads
        // Constants.Statistics.rightPosition and the local right position reads leftPosition.
        if (phase == 0) {
            leftPosition = Constants.Statistics.leftPosition;
            rightPosition = Constants.Statistics.rightPosition;
        } else {
            leftPosition = Constants.Statistics.rightPosition;
            rightPosition = Constants.Statistics.leftPosition;
        }

        // Movements
        if (phase == 0) {
            // In phase 0 only the right side can score: a movement needs a position other than -1
            // that differs from the previous one, otherwise the beat is a right error; the left
            // side counts an error whenever it sits at -1 or 1. E.g. previous 0 and now 1 counts a
            // movement, then 1 again counts an error.
            if (Constants.Statistics.isMovementInTime) {
                if (leftPosition == -1 || leftPosition == 1)
                    leftErrorsInTime++;

                if (rightPosition != -1 && rightPosition != lastRightPosition) {
                    rightMovementsInTime++;
                }
                if (rightPosition == -1 || rightPosition == lastRightPosition) {
                    rightErrorsInTime++;
                }
            } else {
                if (leftPosition == -1 || leftPosition == 1)
                    leftErrorsOutOfTime++;

                if (rightPosition != -1 && rightPosition != lastRightPosition) {
                    rightMovementsOutOfTime++;
                }
                if (rightPosition == -1 || rightPosition == lastRightPosition) {
                    rightErrorsOutOfTime++;
                }
            }

        } else {
            // Phase 1 mirrors this: the left side scores, and any -1 or 1 on the right side is an
            // error.
            if (Constants.Statistics.isMovementInTime) {
                if (leftPosition != -1 && leftPosition != lastLeftPosition) {
                    leftMovementsInTime++;
                }
                if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                    leftErrorsInTime++;
                }
                if (rightPosition == -1 || rightPosition == 1)
                    rightErrorsInTime++;

            } else {
                if (leftPosition != -1 && leftPosition != lastLeftPosition) {
                    leftMovementsOutOfTime++;
                }
                if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                    leftErrorsOutOfTime++;
                }
                if (rightPosition == -1 || rightPosition == 1)
                    rightErrorsOutOfTime++;
            }
        }

        //BPM
        if (leftPosition != lastLeftPosition) {
            // An interval is recorded for each side whose position changed, measured from its
            // previous change; e.g. changes 1000 ms and 2500 ms after start add 1000 and then
            // 1500.
            double newDate = System.currentTimeMillis();
            leftBPM.add(newDate - lastLeftTimestamp);
            lastLeftTimestamp = newDate;
        }
        if (rightPosition != lastRightPosition) {
            double newDate = System.currentTimeMillis();
            rightBPM.add(newDate - lastRightTimestamp);
            lastRightTimestamp = newDate;
        }

        // Stored after counting, so the next beat compares against this one.
        lastLeftPosition = leftPosition;
        lastRightPosition = rightPosition;
    }

    //-----------FINISH EXERCISE-----------
    private void finishPhase() {
        // Between-phase screen: marks the row as stored so a back press does not add it again,
        // shows the feedback for the finished phase and offers only the next-phase button.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        // Change image
        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        image.setBackgroundResource(getFeedbackImage());

        // Change text
        TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }

        //Go new button
        Button newTestButton = (Button) findViewById(R.id.buttonNewOrNextTest);
        newTestButton.setText(R.string.buttonNextPhase);
        Utilities.setFont(newTestButton, "Montserrat-Light.ttf", this);
        // The new-test button is hidden; the exit button, relabelled, is the way on to the next
        // phase.
        newTestButton.setVisibility(View.INVISIBLE);

        //Exit button
        Button exitButton = (Button) findViewById(R.id.buttonEndExit);
        exitButton.setText(R.string.buttonNextPhase);
        Utilities.setFont(exitButton, "Montserrat-Light.ttf", this);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances the phase and resets the segment index; infoTest then rebuilds the
                // pager for the new phase, whose start button goes through initParameters again.
                phase = phase + 1;
                isPlay = false;
                index = 0;
                if (phase >= maxPhase)
                    finishTest();
                else
                    infoTest();
            }
        });
    }

    /**
     * Final screen after the last phase, offering repeat and exit; it is also reached from
     * finishPhase once phase reaches maxPhase, and any exception while building it is ignored.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            // Change image
            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            // Change text
            TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            //Go new button
            Button newTestButton = (Button) findViewById(R.id.buttonNewOrNextTest);
            newTestButton.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(newTestButton, "Montserrat-Light.ttf", this);
            newTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Restart test
                    restartExercise();
                }
            });

            //Exit button
            Button exitButton = (Button) findViewById(R.id.buttonEndExit);
            exitButton.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(exitButton, "Montserrat-Light.ttf", this);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Exit writes the sensor objects back to Constants and clears the names and
                    // flags, leaving the shared state disconnected and not streaming for the next
                    // screen.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        // Transfer connection
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    Intent intent;
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) {
        }
    }

    //-----------DOTS AND INSTRUCTIONS-----------
    private void setDots(int position) {
        // One filled circle at position and hollow ones elsewhere; e.g. three pages at position 1
        // give a hollow, a filled and a hollow circle, each padded by spaces.
        String aux = "";

        for (int i = 0; i < fragments.size(); i++) {
            if (i == position)
                aux += " \u25CF ";//filled
            else
                aux += " \u25CB ";          //empty
        }

        tvDots.setText(aux);
    }

    /**
     * Speaks the text of the given page after silencing current speech; page 1 names the right leg
     * in phase 0 and the left leg in phase 1, and other positions say nothing.
     */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_initial));
        }
        if (position == 1) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.lateral_balance_right_leg));
            else
                speak.speakFlush(getResources().getString(R.string.lateral_balance_left_leg));

        }
        if (position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }
    }

    //-----------METRONOME-----------
    private void createNewMetronome(int rhythm) {
        // Every segment gets a metronome even with the metronome switch off, because its handler
        // messages drive pose changes, segment switches and statistics; the switch only chooses
        // sound values of 500.0 or 0.0.
        int accentedVolume = 50;
        Metronome metronome = new Metronome(accentedVolume, rhythm);
        // getHandler runs here on the calling thread, the main thread during initParameters, so
        // handleMessage can update views.
        metronome.setmHandler(getHandler());

        //Beat sound
        if (isMetronome) {
            metronome.setBeatSound(500.0);
            metronome.setSound(500.0);
        } else {
            metronome.setBeatSound(0.0);
            metronome.setSound(0.0);
        }

        metronomes.add(metronome);
    }

    //-----------MUSIC---------------
    //Media player
    public void onCompletion(MediaPlayer mp) {
        // On a new thread, pauses the current metronome and waits until another thread clears the
        // field, then builds a silent metronome at the current bpm in its place; nothing here
        // starts it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null){}
                }

                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());

                //Beat sound
                metronome.setBeatSound(0.0);
                metronome.setSound(0.0);
            }
        }).start();
    }

    /**
     * Each call returns a new Handler whose handleMessage runs the per-beat logic for the
     * metronome it is given to.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;

                // Messages outside a session still clear and re-arm the beep flag but change
                // nothing else.
                if (isPlay) {
                    counterAux++;

                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    // counter cycles 1..nMovements, so with nMovements 2 the image alternates
                    // moveInstruction[1] and moveInstruction[2].
                    if (counter > nMovements)
                        counter = 1;

                    //Change image
                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // bpm messages make one minute when one arrives per beat, e.g. 40 messages at
                    // 40 bpm; the last segment never switches and runs until the countdown ends.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1) {
                        update();
                    }

                    updateStatistics();
                }

                // Set the beep flag again at the middle of the beat
                Handler handler = new Handler();

                // Half a beat in milliseconds, e.g. 60000 / 40 / 2 = 750 at 40 bpm; integer
                // division truncates, so 50 bpm gives 600.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        beep = true;
                    }
                }, 60000 / bpm / 2);
            }

        };
    }


    //-------------UTILS------------------------
    // Changes the typeface of the text
    private class MyArrayAdapter extends ArrayAdapter {
        /**
         * Applies the Montserrat Light asset font to the spinner's selected item and dropdown
         * rows.
         */
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(externalFont);
            return textView;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(externalFont);
            return textView;
        }
    }

    //-----------CONTROLLERS-----------
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The field is read once into current because update may replace it while play is
            // still running.
            Metronome current = metronome;
            if (current != null) {
                // play() runs on the AsyncTask worker thread. Only after it returns does cancel()
                // stop this metronome and clear the field, unless the field already holds the
                // next segment's metronome.
                int i = current.play();       //beats
                nbeats = i - 2;
                if (metronome == current)
                    cancel();
            }

            return null;
        }

        /**
         * Also called directly by update through metronomeLauncher.cancel(), stopping and clearing
         * whichever metronome the field holds at that moment.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }


    //********************FRAGMENTS SLIDER********************
    private ArrayList<Fragment> fragments;
    private PagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private TextView tvDots;
    private TextView tvMinutes;
    private TextView tvSeconds;
    private TextView tvTimer;
    private Button playButton;

    //-----------ON CLICK-----------
    @Override
    public void onClick(View v) {

    }

    //-----------VIEW PAGER-----------
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Updates the dots, speaks the page and records the position; reaching the last page
            // for the first time in a phase stores the viewed flag and unlocks the start button.
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;

            // The back arrow is hidden on the first page and the forward arrow on the last.
            if (position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            if (position == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            if (phase == 0 && !preferences.getInstructionsB3ViewedPhase1() && position == fragments.size() - 1) {
                preferences.setInstructionsB3ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if (phase == 1 && !preferences.getInstructionsB3ViewedPhase2() && position == fragments.size() - 1) {
                preferences.setInstructionsB3ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    //-----------ADAPTER-----------
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Serves the fragment list built by setInstructions; infoTest creates a new adapter
            // each time it replaces the list.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    //song
    private void playSong() {
        // Plays the song of the current segment at half volume on both channels.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String songName = songs.get(index);
        // No default resource type is passed, so each song name must carry its type to resolve.
        int resId = getResources().getIdentifier(songName, null, getPackageName());

        // The previous player is released before a new one is created from the resource.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, resId);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Ends one rhythm segment and starts the next: records a completed row for the finished
     * segment, stops its metronome, advances index, changes song and bpm, launches the next
     * metronome after the same delay and restarts timerCounter at 0.
     */
    private void update() {
        this.isExerciseCompleted = true;

        //Get test result
        getTestResult();

        //Pause metronome
        if (metronome != null)
            metronome.pause();
        // Calls the task's own no-argument cancel, which stops and clears the field at once, so
        // the still-running task later finds a different metronome and leaves it alone.
        if (metronomeLauncher != null)
            metronomeLauncher.cancel();
        //Increase index
        index += 1;
        //Restart metronome with new rhythm
        if (mediaPlayer != null)
            mediaPlayer.stop();
        if (isMusic)
            playSong();

        // The handler only calls this while index < nChanges - 1, so the new index stays within
        // exercisesBPM and metronomes.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);

        //Execute metronome process
        metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
        timerCounter = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: checkIsScheduled sets isScheduled and duration before infoTest reads
        // them, and the classifier is created afterwards; any exception here is only logged.
        super.onCreate(savedInstanceState);
        try {
            checkIsScheduled();
            infoTest();
            initAlgorithm();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        // Stops speech, the countdown, the player and the metronomes when the screen is destroyed;
        // the player is also released and nulled.
        if (speak != null)
            speak.shutdown();
        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
    }


    //----------------------------PORTABILES INTERFACES--------------------------------
    @Override
    public void onAllSensorsDisconnected() {
        // Both streaming offsets are cleared, so the next streaming start records a fresh offset.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);

        //Clear offset
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        // Both sensors have connected
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Sensor logging follows the shared mEnableWriting flag each time both sensors connect.
        if (Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();
    }

    @Override
    public void onAllSensorsStreaming() {
        //Both sensors were set to streaming mode

        if (offset == 0) {
            // offset keeps the first streaming start; after a pause pauseOffset becomes the total
            // paused time, e.g. a pause from 10000 to 13000 with 2000 already paused gives 5000.
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // One lost sensor disconnects both and sets CONNECTION_LOST; once a session has started,
        // the listener added in startExercise reacts by blanking the side names.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();

        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }


    @Override
    public void onScanResult(boolean found) {
        // A failed scan disconnects the sensors instead of moving on to connecting.
        if (found) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Saves the paused total so far and stamps the start of this pause, both read back by
        // onAllSensorsStreaming.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... messages) {
        // Only battery-level changes are forwarded to the generator's listeners; other messages
        // are dropped.
        if (messages[0] instanceof SensorMessage) {
            switch ((SensorMessage) messages[0]) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled; other results end after the superclass call.
        if (requestCode == 47789) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Bluetooth is now enabled
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case Activity.RESULT_CANCELED:
                    // Bluetooth was not enabled
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission's result is checked; a denied location permission shows a
        // specific message, and other denials show nothing.
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String message = "";

                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) ||
                        Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    message = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }

                if (!message.equals("")) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Permission has been granted
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }


    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame data) {
        // Frames are dropped unless sensors are enabled and the generator is streaming, so nothing
        // is classified while connecting or paused.
        if(Constants.SensorInfo.useSensors != "Yes")
            return;

        if(mSensorEventGenerator.getState() != SensorState.STREAMING)
            return;

        //Initialize start timestamp
        if(!isFirstTimestampCollected){
            Constants.Portabiles.startTimestamp = data.getTimestamp();
            isFirstTimestampCollected = true;
        }

        float[] pack_values = new float[7];
        // Seven values in the order the classifier receives them: the timestamp, then gyro and
        // acceleration remapped to device Y, negated X and Z.
        pack_values[0] = (float) data.getTimestamp();

        //Scale gyro values by 0.0625
        pack_values[1] = (float) data.getGyroY() * 0.0625f;
        pack_values[2] = (float) -data.getGyroX() * 0.0625f;
        pack_values[3] = (float) data.getGyroZ() * 0.0625f;
        //Divide acceleration values by 2000
        pack_values[4] = (float) data.getAccelY() * 0.0005f;
        pack_values[5] = (float) -data.getAccelX() * 0.0005f;
        pack_values[6] = (float) data.getAccelZ() * 0.0005f;

        // The sensor identity before the first colon is matched against the left sensor name; any
        // other sensor is treated as the right one.
        String originatingSensor = data.getOriginatingSensor().toString().split(":")[0];
        boolean isLeft = (Objects.equals(originatingSensor, Constants.SensorInfo.nameLeftSensor)) ? true : false;

        //Run classifier
        String output = algorithm.classify(pack_values, isLeft);
        // The latest classifier output is kept per side in shared Constants.
        if(isLeft){
            Constants.Algorithms.outputL = output;
        } else {
            Constants.Algorithms.outputR = output;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any screen stops playback and streaming, records an incomplete row unless an
        // end screen already stored one, writes the rows if storage allows, moves the sensor logs
        // and reopens the menu with CLEAR_TOP and EXIT.
        super.onBackPressed();
        if (speak != null)
            speak.shutdown();
        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
        if (tones != null)
            tones.stopTone();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        isExerciseCompleted = false;
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        // leftBPM and rightBPM stay null until the first initParameters, so backing out of the
        // instruction pager records no row.
        if (leftBPM != null && rightBPM != null && !isResultSaved)
            getTestResult();

        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty()))
            writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }
        moveSensorsFiles();


        Intent intent;
        if (isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
