/*
 * Runs a two-phase diagonal arm-raising exercise on one Android screen, which it redraws in
 * stages: instruction pages, an optional settings form, the timed exercise, and an end screen
 * after each phase. The phase time is cut into blocks of up to one minute, and each block has its
 * own pace, song and pre-built metronome. Metronome beats arrive through a Handler that changes
 * the movement image, switches blocks and scores the arm positions read from shared
 * Constants.Statistics fields. Sensor frames are scaled and passed to an Algorithms classifier,
 * whose output is stored back in Constants. Each finished block and each early stop adds one CSV
 * row to results, and the rows go to a file when the whole exercise ends or the user leaves.
 */
package hoop.hooppremium.motor.upperlimbs;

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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import hoop.hooppremium.motor.UpperLimbsTrainingMenu;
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
 * <h1>DiagonalExerciseD3</h1>
 * <p/>
 * This class implements the software associated with D3 training.<br>
 * States : 1) instruction screen, 2) initialisation of parameters and starting screen, 3) exercise and 4) final screen.
 */


public class DiagonalExerciseD3 extends SoundFeedbackActivity implements OnClickListener, SensorCallback, AllSensorCallback {
    /*
    ================================================================================
    variables
    --------------------------------------------------------------------------------
    */
    private Button buttonBack, buttonLastPage, buttonNextPage, buttonPreferences, buttonRepeat, buttonStart;
    private Button playButton;
    private TextView tvDots;
    /**
     * Tick interval of the phase CountDownTimer; each tick redraws the mm:ss label and adds one to
     * enableCounter.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which grows by one per timer tick; with 1000 ms ticks the stop
     * button is enabled again on the fifth tick, about five seconds after start.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Delay before a block's metronome starts playing, applied at phase start and at every block
     * switch; the block's song, when music is on, starts at once without this delay.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    /**
     * Timer ticks since the phase started, reset in initParameters and in the timer's onFinish so
     * the next phase disables the stop button again.
     */
    private int enableCounter;
    /**
     * Beats counted in the current block; when it reaches bpm, one minute of beats has passed at
     * that pace and the next block starts. Example: at 50 bpm the switch comes on the 50th beat.
     */
    private int timerCounter;
    /**
     * True while a phase is running: beat messages only move images, switch blocks and score
     * positions while it is set, and the play button starts or stops according to it.
     */
    private boolean isPlay = false;
    /**
     * Keeps the connection-lost listener from being added a second time when the exercise is
     * repeated on the same screen.
     */
    private boolean isConnectionLostListenerAdded = false;

    private CountDownTimer timer = null;

    /**
     * Instruction pages for the current phase; infoTest makes a new list each time, so the arm
     * order of phase 1 is rebuilt when that phase begins.
     */
    private ArrayList<Fragment> fragments;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Page shown in the pager, kept in step by onPageSelected and read by the arrow and repeat
     * buttons.
     */
    private int currentInstructionPosition = 0;


    /*
    ================================================================================
    variables associated with the execution state
    - phase : right / left
    - maxPhase : (right, left)
    - nMovements : number of movements in one cycle
    - counter : index of the current movement image
    - nChanges : number of one-minute blocks
    --------------------------------------------------------------------------------
    */
    private int[] moveInstruction;
    /**
     * 0 for the first phase and 1 for the second; maxPhase below is 2, so no third phase is
     * reached.
     */
    private int phase = 0;
    private int maxPhase = 2;
    /**
     * setMoves sets it to 4, so counter cycles 1 to 4 and moveInstruction needs five entries,
     * entry 0 being the start pose.
     */
    private int nMovements = 2;
    /**
     * Index into moveInstruction of the image shown now; it is 0 only before the first beat of a
     * phase.
     */
    private int counter = 0;
    /**
     * Increments and returns to 0 on the same beat, so counter advances exactly once per beat.
     */
    private int counterAux = 0;
    /**
     * Number of blocks in a phase, one per started minute of duration, as computed in setRhythms.
     */
    private int nChanges = 1;

    /*
    ================================================================================
    metronomes and music blocks variables
    - exercisesBPM: each block data
    - index : current block index
    - metronomes: block metronomes pre-loaded
    - metronome: current metronome
    --------------------------------------------------------------------------------
    */
    private int[] exercisesBPM;

    /**
     * Block index into exercisesBPM, songs and metronomes; all three have nChanges entries, and
     * index is set back to 0 before each phase.
     */
    private int index = 0;

    /**
     * One metronome per block, built before play starts so that a block switch only swaps
     * references.
     */
    private ArrayList<Metronome> metronomes;


    /**
     * Metronome of the running block; the background task can set it to null when its play() call
     * returns, so readers check for null.
     */
    private Metronome metronome = null;
    /**
     * Set from the count returned by play(), minus two, after a metronome stops.
     */
    private int nbeats = 0;
    /**
     * Resource name of one song per block, picked in setSongs.
     */
    private ArrayList<String> songs;


    private MediaPlayer mediaPlayer;

    /**
     * Task that plays the current metronome; a new one is created for each block because an
     * AsyncTask instance can be executed only once.
     */
    private launchMetronome metronomeLauncher;

    private Handler beepHandler = new Handler();
    /**
     * Set to false on each beat and back to true half a beat later by the beat handler.
     */
    private Boolean beep = false;

    /*
    ================================================================================
    files info variables (such as feedback, test and header)
    --------------------------------------------------------------------------------
    */
    private ImageView images;
    private TextView feedback, timeFeedback, tvTimer;
    /**
     * Suffix of the results filename; getFilenameExercise puts D3_ and a timestamp in front of it.
     */
    private String test = "LiftUpYourArmsSequentially.csv";
    /**
     * Column names of the results CSV; getTestResult appends its twenty values in this same order,
     * so a change to one must be matched in the other.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";


    /*
    ================================================================================
    set initial variable for screen
    - isScheduled : TRUE if the exercise was launched from the scheduled menu
    - DURATION_TEST : length of one block
    - bpm : metronome pace (beats per minute)
    - rhythm : 0 = 30 / 1 = 40 / 2 = 50 / 3 = random block
    - isMusic : play music (TRUE/FALSE)
    - isMetronome : play metronome (TRUE/FALSE)
    - tvMinutes : Minutes in String
    - TvSeconds : Seconds in String
    --------------------------------------------------------------------------------
    */
    private boolean isScheduled = false;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Length of each phase in milliseconds: the seconds from the form or from the scheduled extra,
     * times 1000.
     */
    private int duration;
    /**
     * Pace of the running block; set from exercisesBPM at setup and at each block switch, and
     * copied to Constants.SensorInfo.bpm at both points.
     */
    private int bpm = 40;
    private boolean isMetronome, isMusic;
    /**
     * Spinner position from the form: 0, 1 and 2 select fixed paces, and 3 selects a random pace
     * per block.
     */
    private int rhythm;
    private TextView tvMinutes;
    private TextView tvSeconds;


    /*
    ================================================================================
    set initial variable for device communication
    - SensorEventGenerator : Generate events when the sensors change state
    - isExerciseCompleted : check if exercise is finished
    - ServiceManager : Manage connection between sensors
    - isFirstTimeStamp : check timestamp first time
    --------------------------------------------------------------------------------
    */
    private Preferences preferences;
    /**
     * Written into each row: true when a block or the phase timer ran out, false when the user
     * stopped early or left.
     */
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * Taken from Constants.Portabiles in initService and stored back there when the exercise ends,
     * so the sensor connection outlives this screen.
     */
    private BleServiceManager mServiceManager;
    /**
     * Starts as a local generator and is replaced by the shared one in initService when sensors
     * are used; onDestroy removes this screen's listeners from whichever one it holds.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Set when the first streamed frame arrives and not cleared by this class; it is separate from
     * Constants.Algorithms.isFirstTimestampCollected, which restartAlgorithmParameters clears.
     */
    private boolean isFirstTimestampCollected = false;
    private Algorithms algorithm;


    /*
    ================================================================================
    set movements variables
    --------------------------------------------------------------------------------
    */
    private int lastLeftPosition = 0;
    private int lastRightPosition = 0;
    private double lastLeftTimestamp;
    private double lastRightTimestamp;
    private int leftMovementsInTime, leftMovementsOutOfTime;
    private int rightMovementsInTime, rightMovementsOutOfTime;
    private int leftErrorsInTime, leftErrorsOutOfTime;
    private int rightErrorsInTime, rightErrorsOutOfTime;
    /**
     * Milliseconds between successive position changes of each arm rather than beats per minute;
     * their mean fills the row's mean bpm (ms) columns.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;
    private int totalRightMovements, totalLeftMovements;

    /*
    ================================================================================
    Set library variables
    --------------------------------------------------------------------------------
    */
    private SensorFoundCallback mSensorFoundCallback;

    /*
    ================================================================================
    set log variables
    --------------------------------------------------------------------------------
    */
    private String LOGGER_TAG = "LOGGER_TAG DiagonalExerciseD3:";


    /**
     * <h1>infoTest</h1>
     * <p/>
     * This method is responsible to launch the instructions of the exercise.
     * States : 1) voice instruction, 2) starts sensor service, 3) sets parameters and paths, 4) plays button
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);

            buttonRepeat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // The EXIT extra is set on the intents that return to the menus; finish() only
            // schedules closing, so the rest of this method still runs.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);
            // Swipes and button moves both reach opcl, which updates dots, speech, arrows and the
            // start button.
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<>();
            setInstructions();

            String textToSpeech = getResources().getString(R.string.diagonal_initial);
            speak.speakFlush(textToSpeech);


            // Sensor setup runs on each visit to the instructions, including the one for phase 1;
            // without sensors both names are cleared, and getTestResult later records both sides
            // as not connected.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            // Both publish shared settings in Constants: the results folder and the exercise type.
            setPath();
            setParameters();

            // The adapter is created after setInstructions has filled fragments, because it serves
            // pages straight from that list.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            setDots(0);
            currentInstructionPosition = 0;
            // Builds the image sequence for the current phase before the exercise screen reads it.
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentInstructionPosition > 0) {
                        if (speak != null) {
                            speak.silence();
                        }

                        // Dots are set here and again by onPageSelected once the pager moves,
                        // giving the same result.
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The last page index is fragments.size() - 1, which is 4 for the five
                    // instruction pages.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null) {
                            speak.silence();
                        }

                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            // Preferences holds the per-phase viewed flags and the last and best results used on
            // the end screens.
            preferences = new Preferences(this);
            // Start stays disabled until this phase's last instruction page has been shown once;
            // onPageSelected saves that per phase, so later visits begin with Start enabled.
            if (phase == 0 && !preferences.getInstructionsD3ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsD3ViewedPhase2()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            buttonPreferences.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Scheduled runs skip the form, because checkIsScheduled already took the
                    // duration and turned the metronome and music on from the intent.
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

    /**
     * <h1>Check if is scheduled</h1>
     * <p/>
     * This method is responsible to check if the exercise is scheduled
     */
    private void checkIsScheduled() {
        // Reading the extra through toString accepts a boolean or the text true; the extras and
        // this key must be present. Scheduled runs always use metronome and music, and duration
        // arrives in seconds: 90 gives 90000 ms.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if(isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * <h1>Select preferences</h1>
     * <p/>
     * This method is responsible to select metronomes info
     */
    private void selectPreferences() {
        // Replaces the whole layout with the settings form, so views found for earlier layouts are
        // no longer on screen.
        setContentView(R.layout.customize_motor_exercise);

        if (speak != null) {
            speak.silence();
        }

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        buttonBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (speak != null) {
                    speak.shutdown();
                }

                if (metronome != null) {
                    for (Metronome metronome : metronomes) {
                        metronome.pause();
                    }
                }

                if (tones != null) {
                    tones.stopTone();
                }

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


        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        // The entries' order fixes the meaning of the selected position that becomes rhythm in the
        // start handler.
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // The form opens at 01:00, one block.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down by 5 s only from 35 s or more, so the form never goes below 30 s.
                // Example: 01:00 is 60 s, minus 5 gives 55 s, shown as 00 and 55.
                Integer duration = 0;

                duration = getCurrentDuration();
                if (duration >= 35) {
                    duration -= 5;
                }

                // Splits seconds into two-digit labels: 95 s gives 1 minute and 35 seconds, shown
                // as 01 and 35.
                Integer minutes = duration / 60;
                Integer seconds = duration - (minutes * 60);

                String strMinutes = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                String strSeconds = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer duration = 0;

                duration = getCurrentDuration();
                // Steps up by 5 s only while at 595 s or less, so 600 s, shown as 10:00, is the
                // highest value.
                if (duration <= 595) {
                    duration += 5;
                }

                Integer minutes = duration / 60;
                Integer seconds = duration - (minutes * 60);

                String strMinutes = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                String strSeconds = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                speak.silence();

                // The switches are read only at Start; createNewMetronome reads isMetronome while
                // it builds the metronomes.
                if (metronomeSwitch.isChecked()) {
                    isMetronome = true;
                } else {
                    isMetronome = false;
                }

                if (musicSwitch.isChecked()) {
                    isMusic = true;
                } else {
                    isMusic = false;
                }

                // Stored before initParameters, which reads it through setExerciseRhythms.
                rhythm = spinner.getSelectedItemPosition();
                // Read from the labels, which only the step buttons change: 02:30 gives 150 s and
                // then 150000 ms.
                duration = ((Integer.valueOf(tvMinutes.getText().toString())) * 60) + (Integer.valueOf(tvSeconds.getText().toString()));
                duration = duration * 1000;

                // initParameters must run before start, since it builds the blocks, songs and
                // metronomes that the play button uses.
                initParameters();
                start();
            }
        });
    }


    private void initParameters() {
        // setRhythms reads duration and, for runs that are not scheduled, the tvMinutes and
        // tvSeconds labels, so it needs both set first.
        setRhythms();
        counter = 0;
        enableCounter = 0;
        timerCounter = 0;

        isExerciseCompleted = false;
        // Cleared so that leaving during the new phase stores that phase's row.
        isResultSaved = false;

        restartAlgorithmParameters();
        restartStatistics();
    }


    /**
     * <h1>getCurrentDuration</h1>
     * <p/>
     * This method is responsible to get current duration of the exercise
     *
     * @return duration (in seconds)
     */
    private int getCurrentDuration() {
        // Both labels are kept as two-digit numbers by the step buttons; 01 and 30 give 90.
        return Integer.valueOf((Integer.valueOf(tvMinutes.getText().toString()) * 60) + (Integer.valueOf(tvSeconds.getText().toString())));
    }


    /**
     * <h1>Set rhythms</h1>
     * <p/>
     * This method is responsible to set the rhythm of each one-minute block within the exercise
     */
    private void setRhythms() {
        // One block per started minute: the full minutes plus one for any leftover seconds.
        Integer nTimeChanges = null;
        if (isScheduled) {
            // Example: 90000 ms gives 1 full minute with 30 s left, so 2 blocks; 120000 ms gives
            // exactly 2 blocks.
            nTimeChanges = duration / 60000;
            int seconds = (duration / 1000) - nTimeChanges * 60;
            if (seconds != 0) {
                nTimeChanges++;
            }
        } else {
            // From the form: 01:30 gives 1, then 2 because the seconds are not 00; 00:30 gives 0,
            // then 1.
            nTimeChanges = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00")) {
                nTimeChanges++;
            }
        }

        // Every per-block list is sized by this count, and setExerciseRhythms reads
        // exercisesBPM[0], so at least one block is needed.
        exercisesBPM = new int[nTimeChanges];
        nChanges = nTimeChanges;

        // Paces come first because setMetronomes builds one metronome for each entry of
        // exercisesBPM, and setSongs uses nChanges set just above.
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }



    /**
     * Fills one pace per block: scheduled runs use the intent's bpm for every block; otherwise
     * rhythm 0, 1 and 2 give 30, 40 and 50 for every block, 3 picks one of those three at random
     * for each block, and any other position gives 40.
     */
    private void setExerciseRhythms() {

        if (isScheduled) {
            // Local value that shadows the field; the field bpm is set only at the end, from the
            // first block.
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = bpm;
            }
        } else {
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    // Each block draws 0, 1 or 2 on its own, so with two blocks 30 then 50 is
                    // possible.
                    Random random = new Random();
                    int randNum = random.nextInt(3);

                    int bpm = 0;
                    if (randNum == 0) {
                        bpm = 30;
                    } else if (randNum == 1) {
                        bpm = 40;
                    } else {
                        bpm = 50;
                    }

                    exercisesBPM[i] = bpm;
                }
            } else {
                int bpm = 40;

                if (rhythm == 0) {
                    bpm = 30;
                } else if (rhythm == 1) {
                    bpm = 40;
                } else if (rhythm == 2) {
                    bpm = 50;
                }

                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = bpm;
                }
            }
        }
        // The phase starts at the first block's pace; update() moves to later entries as blocks
        // end.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }


    /**
     * Picks one song per block at random from Constants.Music.music, so the same song can appear
     * in several blocks; nextInt needs a positive bound, so that array must not be empty.
     */
    private void setSongs() {
        songs = new ArrayList<String>();

        String[] rhythmMusic = Constants.Music.music;

        Random rand = new Random();
        int generatedNumber;
        for (int i = 0; i < nChanges; i++) {
            generatedNumber = rand.nextInt(rhythmMusic.length);
            songs.add(rhythmMusic[generatedNumber]);
        }
    }


    /**
     * Builds metronomes in block order, so metronomes.get(index) plays exercisesBPM[index].
     */
    private void setMetronomes() {
        metronomes = new ArrayList<Metronome>();
        for (int i : exercisesBPM) {
            createNewMetronome(i);
        }
    }


    /**
     * <h1>initService</h1>
     * <p> Initialize sensor services </p>
     * The BleServiceManager is the class responsible to communicate with the sensors.
     */
    private void initService() {
        // Uses the shared manager and generator stored in Constants.Portabiles and registers this
        // screen for their callbacks.
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        // Removing the earlier listener first keeps repeated visits to the instructions from
        // stacking listeners on the shared generator.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor source,
                                            SensorState state) {
                // Reads the generator's overall state rather than the state passed in, and only
                // sets the streaming flag to true; finishExercise and the final exit clear it.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor source,
                                        SensorMessage message) {
            }
        });
        // The classifier is built once per screen; later phases and repeats reuse it.
        if (algorithm == null) {
            initAlgorithm();
        }
    }

    private void initAlgorithm(){
        // Resets the shared start timestamp, then creates the classifier for the DiagonalD3
        // exercise with the shared window size.
        Constants.Portabiles.startTimestamp = 0.0;
        algorithm = new Algorithms(getApplicationContext(), "DiagonalD3", Constants.Algorithms.winSize);
    }

    /**
     * <h1>setPath</h1>
     * <p/>
     * This method is responsible to set folder to save the results of the exercise
     */
    private void setPath() {
        // Results go to a subfolder named after the current user when one is set, otherwise to the
        // diagonal folder itself; moveSensorsFiles moves sensor files to the same path.
        if (Constants.Files.current_user == "" || Constants.Files.current_user == null) {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/diagonal";
        } else {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/diagonal" + "/" + Constants.Files.current_user;
        }
    }

    /**
     * <h1>setParameters</h1>
     * <p/>
     * This method is set the parameters.
     */
    private void setParameters() {
        // Publishes the exercise type in shared Constants.Algorithms alongside the other shared
        // settings.
        Constants.Algorithms.exerciseType = "DiagonalD3";
    }


    /**
     * <h1>Instructions</h1>
     * <p/>
     * This method sets each action in separated lines in the instructions
     */
    private void setInstructions() {
        // Five pages in order: the start pose, raise and lower the first arm, then raise and lower
        // the second. Phase 0 begins with the right arm and phase 1 with the left, and
        // setVoiceInstructions speaks the same text for each position.
        Bundle bundle1 = new Bundle();
        bundle1.putInt("title", R.string.dt3_instructions);
        bundle1.putInt("instruction", R.string.diagonal_initial);
        bundle1.putInt("image", R.drawable.diagonalinstruction1);
        Fragment frag1 = new MotorTrainingInstruction();
        frag1.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.dt3_instructions);
        if (phase == 0) {
            bundle2.putInt("instruction", R.string.diagonal_raise_right_arm);
            bundle2.putInt("image", R.drawable.diagonalinstruction3);
        } else {
            bundle2.putInt("instruction", R.string.diagonal_raise_left_arm);
            bundle2.putInt("image", R.drawable.diagonalinstruction4);
        }
        Fragment frag2 = new MotorTrainingInstruction();
        frag2.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("title", R.string.dt3_instructions);
        if (phase == 0) {
            bundle3.putInt("instruction", R.string.diagonal_lower_right_arm);
        } else {
            bundle3.putInt("instruction", R.string.diagonal_lower_left_arm);
        }
        bundle3.putInt("image", R.drawable.diagonalinstruction1);
        Fragment frag3 = new MotorTrainingInstruction();
        frag3.setArguments(bundle3);

        Bundle bundle4 = new Bundle();
        bundle4.putInt("title", R.string.dt3_instructions);
        if (phase == 0) {
            bundle4.putInt("instruction", R.string.diagonal_raise_left_arm);
            bundle4.putInt("image", R.drawable.diagonalinstruction4);
        } else {
            bundle4.putInt("instruction", R.string.diagonal_raise_right_arm);
            bundle4.putInt("image", R.drawable.diagonalinstruction3);
        }
        Fragment frag4 = new MotorTrainingInstruction();
        frag4.setArguments(bundle4);

        Bundle bundle5 = new Bundle();
        bundle5.putInt("title", R.string.dt3_instructions);
        if (phase == 0) {
            bundle5.putInt("instruction", R.string.diagonal_lower_left_arm);
        } else {
            bundle5.putInt("instruction", R.string.diagonal_lower_right_arm);
        }
        bundle5.putInt("image", R.drawable.diagonalinstruction1);
        Fragment frag5 = new MotorTrainingInstruction();
        frag5.setArguments(bundle5);

        fragments.add(frag1);
        fragments.add(frag2);
        fragments.add(frag3);
        fragments.add(frag4);
        fragments.add(frag5);
    }


    /**
     * <h1>start</h1>
     * <p> This method is responsible for the user interface.
     */
    private void start() {
        try {
            // Replaces the layout with the exercise view; the timer label, feedback labels and
            // movement image are found again here because the beat handler writes to them.
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Leaving mid-phase stops speech, metronomes, tones, music and streaming,
                    // stores the running phase's row when statistics exist, writes the rows if
                    // storage is on, then moves the sensor files.
                    if (speak != null) {
                        speak.shutdown();
                    }

                    if (metronome != null) {
                        for (Metronome metronome : metronomes) {
                            metronome.pause();
                        }
                    }

                    if (tones != null) {
                        tones.stopTone();
                    }

                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }

                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // The interval lists exist only after initParameters, so no row is stored
                    // before a phase has been set up.
                    if (leftBPM != null && rightBPM != null){
                        getTestResult();
                    }

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "diagonal");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    Intent i;
                    // Returns to the menu the run came from; CLEAR_TOP and the EXIT extra close
                    // the screens above it.
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(),RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(),UpperLimbsTrainingMenu.class);
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("EXIT", true);
                    startActivity(i);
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
            // Shows the start pose, entry 0, before the first beat; the beat handler then cycles
            // through entries 1 to 4.
            if (nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]);
            }
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }


    /**
     * One button both starts a phase and, once the phase runs, stops it early.
     */
    private OnClickListener playButtonListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            speak.silence();
            // With sensors in use, a start click is ignored until the shared streaming flag is
            // set; without sensors it starts at once.
            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes") {
                    String state = mSensorEventGenerator.getState().toString();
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


    private void startExercise() {
        // The button turns into the stop button but stays disabled until the timer has ticked
        // DISABLE_TIME_MILLISECONDS times.
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // Cancels any earlier timer and starts the first block's song and metronome.
        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Interval timing starts now for both arms, so the first stored interval per arm runs from
        // the start to that arm's first position change.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes" && !isConnectionLostListenerAdded) {
            isConnectionLostListenerAdded = true;
            // The listener is added on the first start only. It clears both sensor names when
            // the connection is lost.
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor source, SensorState state) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor source, SensorMessage message) {
                }
            });
        }

        // Runs for the whole phase rather than one block; block switches come from the beat
        // handler instead.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            public void onTick(long millisUntilFinished) {
                // Example: 89000 ms left gives 89 s, which is 1 minute and 29 s, shown as 01:29.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                String strMinutes = (minutes > 9 ? String.valueOf(minutes) : "0" + String.valueOf(minutes));
                seconds -= minutes * 60;
                String strSeconds = (seconds > 9 ? String.valueOf(seconds) : "0" + String.valueOf(seconds));

                String time = strMinutes + ":" + strSeconds;
                tvTimer.setText(time);

                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            // The full phase time has passed: all metronomes and music stop, the last block's row
            // is stored as completed, then comes the end screen of phase 0 or, after the last
            // phase, file output and the final screen.
            public void onFinish() {
                for (Metronome metronome : metronomes) {
                    metronome.pause();
                }

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }

                if (metronome != null) {
                    metronome.pause();
                }

                isExerciseCompleted = true;

                getTestResult();

                enableCounter = 0;

                // With maxPhase 2, only phase 0 goes to finishPhase; phase 1 ends the exercise.
                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "diagonal");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    finishTest();
                }
            }
        }.start();
    }


    /**
     * Starts the current block's sound: cancels any old timer, starts the song at once and the
     * metronome after DELAY_TIME_START_METRONOME.
     */
    private void restart() {
        init();

        if (isMusic) {
            playSong();
        }

        // index is 0 here, since every path into a new phase sets it back to 0.
        metronome = metronomes.get(index);

        metronomeLauncher = new launchMetronome();
        // A single-shot timer: its interval equals its length, so only onFinish does anything,
        // after 1500 ms.
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            //countdown 1500ms
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
    }


    /**
     * <h1>Init</h1>
     * <p>
     * This method cancels the running timer
     */
    private void init() {
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * <h1>setMoves</h1>
     * <p> This method set movements
     */
    private void setMoves() {
        // Entry 0 is the start pose; entries 1 to 4 form one cycle of raise one arm, rest, raise
        // the other arm, rest. Phase 0 shows diagonalmove3 first and phase 1 diagonalmove4 first,
        // in the same order as the instruction pages.
        maxPhase = 2;

        nMovements = 4;
        if (phase == 0) {
            moveInstruction = new int[]{
                    R.drawable.diagonalmove1,   //0
                    R.drawable.diagonalmove3,   //1
                    R.drawable.diagonalmove1,   //2
                    R.drawable.diagonalmove4,   //3
                    R.drawable.diagonalmove1    //4
            };
        } else {
            moveInstruction = new int[]{
                    R.drawable.diagonalmove1,   //0
                    R.drawable.diagonalmove4,   //1
                    R.drawable.diagonalmove1,   //2
                    R.drawable.diagonalmove3,   //3
                    R.drawable.diagonalmove1    //4
            };
        }
    }


    /**
     * Early stop by the user: the same branching as the timer's onFinish, but the row records
     * isExerciseCompleted as false.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome metronome : metronomes) {
            metronome.pause();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;


        getTestResult();

        if (phase < maxPhase - 1) {
            finishPhase();
        } else {
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }

            if (preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "diagonal");
            }

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();

                // After the last phase the manager and generator go back to Constants.Portabiles
                // and the streaming flag is cleared, so the next screen starts from a stopped
                // stream.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }


    /**
     * <h1>getTestResult</h1>
     * <p>
     * This method appends the statistics of the current block to the results
     */
    private void getTestResult() {
        // Copies the intervals into an array for Statistics; the mean of leftBPM is the average
        // time in ms between left position changes.
        double[] leftBpmArray = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++) {
            leftBpmArray[i] = leftBPM.get(i);
        }
        Statistics leftBpmStats = new Statistics(leftBpmArray);
        // Locale.ENGLISH gives a dot as the decimal sign, so the value adds no extra comma to the
        // comma-separated row.
        String leftMean = String.format(Locale.ENGLISH, "%.2f", leftBpmStats.getMean());

        double[] rightBpmArray = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++) {
            rightBpmArray[i] = rightBPM.get(i);
        }
        Statistics rightBpmStats = new Statistics(rightBpmArray);
        String rightMean = String.format(Locale.ENGLISH, "%.2f", rightBpmStats.getMean());

        StringBuilder stringBuilder = new StringBuilder();
        // Timestamp to the millisecond with the time-zone offset; the filename date is formatted
        // separately in getFilenameExercise.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A side counts as connected while its name is neither empty nor null; the connection-lost
        // listener and the exit paths clear the names.
        boolean leftSensorState = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean rightSensorState = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        // Values follow the header's column order. Counters are not reset between blocks, so each
        // block's row holds counts since the phase began.
        stringBuilder
                .append(date + ", ")
                .append(String.valueOf(phase) + ", ")
                .append(bpm + ", ")
                .append(String.valueOf(getDurationChange()) + ", ")
                .append(Boolean.toString(isMetronome) + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(String.valueOf(leftMovementsInTime) + ", ")
                .append(String.valueOf(leftMovementsOutOfTime) + ", ")
                .append(String.valueOf(leftErrorsInTime) + ", ")
                .append(String.valueOf(leftErrorsOutOfTime) + ", ")
                .append(String.valueOf(rightMovementsInTime) + ", ")
                .append(String.valueOf(rightMovementsOutOfTime) + ", ")
                .append(String.valueOf(rightErrorsInTime) + ", ")
                .append(String.valueOf(rightErrorsOutOfTime) + ", ")
                .append(leftMean + ", ")
                .append(rightMean + ", ")
                .append(Boolean.toString(leftSensorState) + ", ")
                .append(Boolean.toString(rightSensorState) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(stringBuilder));
    }


    private String getFilenameExercise() {
        // The date goes only to the second, so two saves in the same second get the same name.
        String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        String filename = "D3_" + date + "_" + test;

        return filename;
    }


    /**
     * Chooses the end-screen text: the default, replaced by the new-best text when the phase beats
     * its last stored result, then by the new-record text when it reaches the best, which is also
     * stored. Without sensors the default is always returned.
     */
    private String getFeedbackMessage() {
        String feedbackMessage = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {

            double[] leftBpmArray = new double[leftBPM.size()];

            for (int i = 0; i < leftBPM.size(); i++) {
                leftBpmArray[i] = leftBPM.get(i);
            }

            Statistics leftBpmStats = new Statistics(leftBpmArray);
            double leftMean = leftBpmStats.getMean();


            double[] rightBpmArray = new double[rightBPM.size()];

            for (int i = 0; i < rightBPM.size(); i++) {
                rightBpmArray[i] = rightBPM.get(i);
            }

            Statistics rightBpmStats = new Statistics(rightBpmArray);
            double rightMean = rightBpmStats.getMean();


            // The totals are computed here and in getFeedbackImage(). updateLastResults() reads
            // them, so it sees whatever was last stored.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            int nLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int nRightErrors = rightErrorsInTime + rightErrorsOutOfTime;


            if (phase == 0) {
                // Example: last correct 10 and now 12 gives the new-best text; with a best of 15
                // neither record test passes, so the best stays 15.
                if ((totalRightMovements + totalLeftMovements) > preferences.getLastCorrectResultD3Phase1()
                        || (nRightErrors + nLeftErrors) < preferences.getLastErrorsResultD3Phase1()
                        || (rightMovementsInTime + leftMovementsInTime) > preferences.getLastMRTResultD3Phase1()) {
                    feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
                }

                // Using >= means equalling the best also counts as a record and rewrites it with
                // the same value.
                if ((totalRightMovements + totalLeftMovements) >= preferences.getBestCorrectResultD3Phase1()) {
                    preferences.setBestCorrectResultD3Phase1(totalRightMovements + totalLeftMovements);
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }

                if ((rightMovementsInTime + leftMovementsInTime) >= preferences.getBestMRTResultD3Phase1()) {
                    preferences.setBestMRTResultD3Phase1(rightMovementsInTime + leftMovementsInTime);
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if ((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResultD3Phase2()
                        || (nLeftErrors + nRightErrors) < preferences.getLastErrorsResultD3Phase2()
                        || (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultD3Phase2()) {
                    feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
                }

                if ((totalLeftMovements + totalRightMovements) >= preferences.getBestCorrectResultD3Phase2()) {
                    preferences.setBestCorrectResultD3Phase2(totalLeftMovements + totalRightMovements);
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }

                if ((leftMovementsInTime + rightMovementsInTime) >= preferences.getBestMRTResultD3Phase2()) {
                    preferences.setBestMRTResultD3Phase2(leftMovementsInTime + rightMovementsInTime);
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }

        return feedbackMessage;
    }


    /**
     * Picks the end-screen icon with strict comparisons: diploma for beating the last result,
     * award for beating the best. Callers run it before getFeedbackMessage, which can raise the
     * stored best; in the other order the award could not appear, because the best would already
     * equal the current score.
     */
    private int getFeedbackImage() {
        Integer picture = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            if (phase == 0) {
                if ((totalRightMovements + totalLeftMovements) > preferences.getLastCorrectResultD3Phase1() || (rightMovementsInTime + leftMovementsInTime) > preferences.getLastMRTResultD3Phase1()) {
                    picture = R.drawable.icon_diploma;
                }

                if ((totalRightMovements + totalLeftMovements) > preferences.getBestCorrectResultD3Phase1() || (rightMovementsInTime + leftMovementsInTime) > preferences.getBestMRTResultD3Phase1()) {
                    picture = R.drawable.icon_award;
                }
            } else {
                if ((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResultD3Phase2() || (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultD3Phase2()) {
                    picture = R.drawable.icon_diploma;
                }

                if ((totalLeftMovements + totalRightMovements) > preferences.getBestCorrectResultD3Phase2() || (leftMovementsInTime + rightMovementsInTime) > preferences.getBestMRTResultD3Phase2()) {
                    picture = R.drawable.icon_award;
                }
            }
        }

        return picture;
    }

    /**
     * Stores this phase's totals as the last results for the next comparison; it uses the totals
     * that getFeedbackImage and getFeedbackMessage set on the same end screen.
     */
    private void updateLastResults() {
        if (phase == 0) {
            preferences.setLastCorrectResultD3Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultD3Phase1(leftMovementsInTime + rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultD3Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultD3Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Length in ms of the block at index: 60000 for full blocks, the remainder for a short last
     * block. Example: duration 90000 at index 1 gives 90000 - 120000 < 0, so 90000 - 60000 =
     * 30000; at index 0 it gives 60000.
     */
    private int getDurationChange() {
        if (duration - ((index + 1) * 60000) < 0) {
            return duration - (index * 60000);
        }
        return 60000;
    }


    /**
     * <h1>Move Sensors Files</h1>
     * <p>
     * This method is responsible to move sensors files
     */
    private void moveSensorsFiles() {
        // Sensor files are taken from HOOP/motor/ on external storage and moved to the path from
        // setPath; a file that does not exist is skipped.
        String oldFilePath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String newFilePath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File firstFileDirectory = new File(oldFilePath, Constants.Files.filename1);
        File secondFileDirectory = new File(oldFilePath, Constants.Files.filename2);

        // The first file's name up to its first underscore is compared with the left sensor's name
        // to tell which arm each file came from.
        String parts[] = Constants.Files.filename1.split("_");
        String evaluateName = parts[0];

        String filename1;
        String filename2;

        // Set file name and path
        if (Constants.SensorInfo.nameLeftSensor.equals(evaluateName)) {
            // The two files always get opposite side labels, so exactly one is marked Left and one
            // Right.
            filename1 = "D3_Left_" + Constants.Files.filename1;
            filename2 = "D3_Right_" + Constants.Files.filename2;
        } else {
            filename1 = "D3_Right_" + Constants.Files.filename1;
            filename2 = "D3_Left_" + Constants.Files.filename2;
        }

        // Update first file name and path
        if (firstFileDirectory.exists())
            firstFileDirectory.renameTo(new File(newFilePath, filename1));

        // Update second file name and path
        if (secondFileDirectory.exists())
            secondFileDirectory.renameTo(new File(newFilePath, filename2));
    }

    /**
     * Clears the shared classification state before each phase so nothing carries over from the
     * previous one; the reaction-time limits are set back to 280 and 1480.
     */
    private void restartAlgorithmParameters(){
        Constants.Algorithms.isFirstTimestampCollected = false;
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;
        Constants.Algorithms.last_beep_time = 0L;
        Constants.Algorithms.last_movementOK_time = 0L;
        Constants.Algorithms.last_tts = 0L;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;

        Constants.Algorithms.isAlgorithmInit = false;

        Constants.Algorithms.min_reaction_time = 280;
        Constants.Algorithms.max_reaction_time = 1480;

        // hasNext is true only in phase 0, the phase that has another phase after it.
        if (phase == 0) {
            Constants.Algorithms.hasNext = true;
        } else {
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Resets both the shared counters in Constants and this screen's own counters and interval
     * lists; it runs once per phase, not once per block.
     */
    private void restartStatistics(){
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
     * Starts over from phase 0 after the final screen: scheduling extras are read again, streaming
     * restarts, and the user goes to the form or, for scheduled runs, straight to the exercise
     * screen without the instruction pages.
     */
    private void restartExercise(){
        checkIsScheduled();

        phase = 0;
        setMoves();

        setPath();
        setParameters();

        phase = 0;
        isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            // The streaming flag is set here directly, so the play button accepts a start without
            // waiting for a streaming event.
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;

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
     * <h1>Update statistics</h1>
     * <p>
     * Verification of correct movements according to the left and right devices in phase 0 (right) and 1 (left)
     * If there are moves in time and out of time and error in time and out of time
     */
    private void updateStatistics() {
        int xLeft, xRight;

        // In phase 1 the sensor positions are swapped, so the left counters and intervals come
        // from Constants.Statistics.rightPosition and the right ones from leftPosition.
        if (phase == 0) {
            xLeft = Constants.Statistics.leftPosition;
            xRight = Constants.Statistics.rightPosition;
        } else {
            xLeft = Constants.Statistics.rightPosition;
            xRight = Constants.Statistics.leftPosition;
        }

        // Each beat adds exactly one to each side: a movement when the position is valid (not -1)
        // and differs from the last beat, an error otherwise; isMovementInTime picks the in-time
        // or out-of-time pair.
        if (Constants.Statistics.isMovementInTime) {  //in-time movements
            //compute correct left movements in time
            if (xLeft != -1 && xLeft != lastLeftPosition) {
                // Example: last left position 0 and now 2, in time, raises leftMovementsInTime; if
                // the next beat still reads 2, leftErrorsInTime rises instead.
                leftMovementsInTime = leftMovementsInTime + 1;
            }

            if (xLeft == -1 || xLeft == lastLeftPosition) {
                leftErrorsInTime = leftErrorsInTime + 1;
            }

            //compute correct right movements in time
            if (xRight != -1 && xRight != lastRightPosition) {
                rightMovementsInTime = rightMovementsInTime + 1;
            }

            if (xRight == -1 || xRight == lastRightPosition) {
                rightErrorsInTime = rightErrorsInTime + 1;
            }
        } else {  //out of time movements
            //compute correct left movements out of time
            if (xLeft != -1 && xLeft != lastLeftPosition) {
                leftMovementsOutOfTime = leftMovementsOutOfTime + 1;
            }
            if (xLeft == -1 || xLeft == lastLeftPosition) {
                leftErrorsOutOfTime = leftErrorsOutOfTime + 1;
            }

            //compute correct right movements out of time
            if (xRight != -1 && xRight != lastRightPosition) {
                rightMovementsOutOfTime = rightMovementsOutOfTime + 1;
            }
            if (xRight == -1 || xRight == lastRightPosition) {
                rightErrorsOutOfTime = rightErrorsOutOfTime + 1;
            }
        }

        // An interval is stored on every change, including a change to -1, and is measured in
        // wall-clock ms since the last change or since the phase start.
        if (xLeft != lastLeftPosition) {
            double currentTimeStamp = System.currentTimeMillis();
            leftBPM.add(currentTimeStamp - lastLeftTimestamp);
            lastLeftTimestamp = currentTimeStamp;
        }

        if (xRight != lastRightPosition) {
            double currentTimeStamp = System.currentTimeMillis();
            rightBPM.add(currentTimeStamp - lastRightTimestamp);
            lastRightTimestamp = currentTimeStamp;
        }

        // Stored after scoring, so the next beat is compared with this one.
        lastLeftPosition = xLeft;
        lastRightPosition = xRight;
    }

    /**
     * End screen after phase 0; the caller has already stored the phase's row, and isResultSaved
     * stops the back key from storing it again. Only the next-phase button acts, sending the user
     * to phase 1's instructions.
     */
    private void finishPhase() {
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        ImageView ivEnd = (ImageView) findViewById(R.id.imgInstruction);
        // The image is chosen before the message because getFeedbackMessage can raise the stored
        // best that the image compares against.
        Integer feedbackImage = getFeedbackImage();
        ivEnd.setBackgroundResource(feedbackImage);

        TextView tvEndMessage = (TextView) findViewById(R.id.tvFinalMessage);
        String feedback = getFeedbackMessage();
        tvEndMessage.setText(feedback);
        Utilities.setFont(tvEndMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes") {
            // Runs after both feedback calls, so those compared against the previous phase's
            // results and not against this one.
            updateLastResults();
        }

        Button buttonNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNextTest, "Montserrat-Light.ttf", this);
        // Hidden, leaving the other button as the only way on from this screen.
        buttonNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
        buttonEndTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
        buttonEndTest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // index goes back to 0 so phase 1 starts at its first block; infoTest rebuilds the
                // pages for the new phase, and the later start calls initParameters, which
                // rebuilds blocks and resets statistics.
                phase++;
                isPlay = false;

                index = 0;

                if (phase >= maxPhase) {
                    finishTest();
                } else {
                    infoTest();
                }
            }
        });
    }

    /**
     * Final screen after the last phase; the caller has already written the file. Repeat starts
     * again from phase 0 on this screen, while the other button returns the sensor objects to
     * Constants, clears the sensor names and flags, and opens the recommendations or the exercise
     * list.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            Integer feedbackImage;
            String feedback;

            ImageView ivEnd = (ImageView) findViewById(R.id.imgInstruction);
            feedbackImage = getFeedbackImage();
            ivEnd.setBackgroundResource(feedbackImage);

            TextView tvEndMessage = (TextView) findViewById(R.id.tvFinalMessage);
            feedback = getFeedbackMessage();
            tvEndMessage.setText(feedback);
            Utilities.setFont(tvEndMessage, "Montserrat-Light.ttf", this);


            if (Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            buttonNewTest.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
            buttonEndTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
            buttonEndTest.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";

                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    if(isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }else {
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception x) {
        }
    }


    /**
     * Example: position 1 of five pages gives ○ ● ○ ○ ○, each circle with a space on both sides.
     */
    private void setDots(int position) {
        String dots = "";

        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                dots += " \u25CF ";
            } else {
                dots += " \u25CB ";
            }
        }

        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the page at this position, with the arm order swapped in phase 1 as in
     * setInstructions; positions outside 0 to 4 say nothing.
     */
    private void setVoiceInstructions(int position) {

        if (position == 0) {
            speak.silence();
            String textToSpeech = getResources().getString(R.string.diagonal_initial);
            speak.speakFlush(textToSpeech);
        }

        if (position == 1) {
            speak.silence();
            String textToSpeech;
            if (phase == 0) {
                textToSpeech = getResources().getString(R.string.diagonal_raise_right_arm);
            } else {
                textToSpeech = getResources().getString(R.string.diagonal_raise_left_arm);
            }
            speak.speakFlush(textToSpeech);
        }

        if (position == 2) {
            speak.silence();
            String textToSpeech;
            if (phase == 0) {
                textToSpeech = getResources().getString(R.string.diagonal_lower_right_arm);
            } else {
                textToSpeech = getResources().getString(R.string.diagonal_lower_left_arm);
            }
            speak.speakFlush(textToSpeech);
        }

        if (position == 3) {
            speak.silence();
            String textToSpeech;
            if (phase == 0) {
                textToSpeech = getResources().getString(R.string.diagonal_raise_left_arm);
            } else {
                textToSpeech = getResources().getString(R.string.diagonal_raise_right_arm);
            }
            speak.speakFlush(textToSpeech);
        }

        if (position == 4) {
            speak.silence();
            String textToSpeech;
            if (phase == 0) {
                textToSpeech = getResources().getString(R.string.diagonal_lower_left_arm);
            } else {
                textToSpeech = getResources().getString(R.string.diagonal_lower_right_arm);
            }
            speak.speakFlush(textToSpeech);
        }
    }


    /**
     * <h1>createNewMetronome</h1>
     * <p>
     * This method initiate and create each metronome at time within the movements.
     *
     * @param bpm beats per minute of the metronome
     */
    private void createNewMetronome(int bpm) {
        // Every metronome gets its own beat handler from getHandler, so beats still move the
        // images, switch blocks and score positions when the metronome is turned off; only the
        // values passed to setBeatSound and setSound differ.
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if (isMetronome) {
            metronome.setBeatSound(500.0);
            metronome.setSound(500.0);
        } else {
            metronome.setBeatSound(0.0);
            metronome.setSound(0.0);
        }

        metronomes.add(metronome);
    }


    public void onCompletion(MediaPlayer mp) {

        new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null) ;
                }

                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0.0);
                metronome.setSound(0.0);
            }
        }).start();

    }

    /**
     * A Handler made without a Looper binds to the creating thread; the metronomes are built from
     * click handlers, so beat messages run on the UI thread and can update views.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;

                if (isPlay) {
                    counterAux++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    // wrap around to the first movement of the cycle
                    if (counter > nMovements) counter = 1;

                    if (nMovements != 0) {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    // after bpm beats (one minute) switch to the next block
                    timerCounter++;
                    // index < nChanges - 1 keeps the last block running until the phase timer
                    // ends. Example: with 2 blocks at 40 bpm, the 40th beat of block 0 switches to
                    // block 1, and block 1 never switches again.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1) {
                        update();
                    }

                    // Scoring runs after a possible block switch, so the beat that ends a block
                    // goes into the counters after that block's row has been stored.
                    updateStatistics();
                }

                // Half a beat at the current pace: at 40 bpm a beat is 60000 / 40 = 1500 ms, so
                // beep turns true 750 ms after the beat; at 30 bpm it takes 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, (60000 / bpm) / 2);
            }
        };
    }


    private void playSong() {
        // The first call creates a player only so that release() below has one to act on; each
        // call then builds a new player for the current block's song.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String selectedSong = songs.get(index);

        mediaPlayer.release();
        // With no default type or package passed to getIdentifier, the song name must carry its
        // resource type, as in type/name.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(selectedSong, null, getPackageName()));
        // Half volume on both channels, under the metronome.
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }


    /**
     * <h1>update</h1>
     * <p>
     * This method is responsible to switch to the next block (rhythm, song and metronome).
     */
    private void update() {
        // Closes the finished block before index moves on, so its row records that block's bpm and
        // the length returned by getDurationChange.
        isExerciseCompleted = true;

        getTestResult();

        if (metronome != null) {
            metronome.pause();
        }

        // This is the inner task's own no-argument cancel(), not AsyncTask.cancel(boolean): it
        // stops the current metronome and sets the shared field to null before the next one is
        // taken.
        if (metronomeLauncher != null) {
            metronomeLauncher.cancel();
        }

        index++;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (isMusic) {
            playSong();
        }

        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;

        // The new block's metronome starts after the same 1500 ms delay used at phase start.
        metronome = metronomes.get(index);

        metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            //countdown 1500ms
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();

        // Beat counting starts again, so the next switch comes after bpm beats at the new pace.
        timerCounter = 0;
    }

    /**
     * <h1>onCreate</h1>
     *
     * @param savedInstanceState : check the current state of the application
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // checkIsScheduled runs first because infoTest's start button reads isScheduled, and
            // scheduled runs also get their duration and sound flags there.
            checkIsScheduled();
            infoTest();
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

        if (speak != null) {
            speak.shutdown();
        }

        if (timer != null) {
            timer.cancel();
        }

        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }

        // The player is released and dropped only here; other stop paths keep it for reuse by
        // playSong.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() only schedules finishing, so the cleanup and file output below
        // still run.
        super.onBackPressed();

        if (speak != null) {
            speak.shutdown();
        }

        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }

        if (tones != null) {
            tones.stopTone();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        // The interval lists exist only after initParameters, so leaving from the instruction
        // pages before any phase stores no row.
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }

        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "diagonal");
        }

        if (Constants.SensorInfo.useSensors == "Yes") {
            moveSensorsFiles();
        }

        Intent i;
        if (isScheduled) {
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }


    @Override
    public void onClick(View arg0) {
    }


    /*
    ================================================================================
    Methods of Metronome class
    --------------------------------------------------------------------------------
    */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        /**
         * Runs off the UI thread; execute() is called from the one-shot timers in restart and
         * update.
         */
        protected Void doInBackground(Void... unused)
        {
            // When play() returns, the metronome is stopped and the shared field is set to null
            // if it still refers to it. Anything that reads metronome afterwards must allow for null.
            Metronome current = metronome;
            if (current != null) {
                int m = current.play();
                nbeats = m - 2;
                if (metronome == current) {
                    cancel();
                }
            }
            return null;
        }

        /**
         * Has the same name as AsyncTask.cancel but takes no arguments, so it is a separate
         * private method; update() calls it to stop the playing metronome.
         */
        private void cancel()
        {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }


    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            // The font is loaded from assets on every call; getDropDownView below builds its rows
            // with the same super.getView layout.
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(externalFont);
            return textView;
        }

        @Override
        public TextView getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(externalFont);
            return textView;
        }
    }


    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Serves the fragment already built in infoTest; each phase builds a new list and a
            // new adapter.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }


    private OnPageChangeListener opcl = new OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Page changes by swipe or by the arrow buttons both arrive here; dots, speech, arrow
            // visibility and the start-button unlock all follow the selected page.
            setDots(position);
            setVoiceInstructions(position);

            currentInstructionPosition = position;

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

            // Reaching the last page for the first time in a phase saves that it was viewed and
            // enables Start with white text and the button shape.
            if (phase == 0 && !preferences.getInstructionsD3ViewedPhase1() && position == fragments.size() - 1) {
                preferences.setInstructionsD3ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }

            if (phase == 1 && !preferences.getInstructionsD3ViewedPhase2() && position == fragments.size() - 1) {
                preferences.setInstructionsD3ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };


    /*
    ================================================================================
    Methods necessary for the sensors
    --------------------------------------------------------------------------------
    */
    @Override
    public void onAllSensorsDisconnected() {
        // Resets the streaming time offsets, so the next stream starts a new timeline.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);

        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Sensor logging follows the shared mEnableWriting flag each time all sensors connect.
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onAllSensorsStreaming() {
        // offset keeps the time streaming first began. Pause example: a stop at 10000 with
        // oldPauseOffset 0 sets pauseOffset to 10000; streaming again at 13000 gives 3000 ms
        // paused.
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            // Add the amount of time the app has spent in the paused state to the previous offset
            pauseOffset = (System.currentTimeMillis() - pauseOffset) + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onStartStreaming(AbstractSensor extraSensor) {
    }

    @Override
    public void onStopStreaming(AbstractSensor extraSensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Keeps the paused total so far in oldPauseOffset and records the stop time;
        // onAllSensorsStreaming turns the two back into a new total.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onScanResult(boolean status) {
        // A successful scan moves the generator to CONNECTING; a failed one disconnects the
        // sensors.
        if (status) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    /*
    ================================================================================
    Methods necessary for the sensors
    --------------------------------------------------------------------------------
    */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... packet) {
        // Only battery-level messages are forwarded to the generator's listeners; other messages
        // are dropped.
        if (packet[0] instanceof SensorMessage) {
            SensorMessage cmd = (SensorMessage) packet[0];
            switch (cmd) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onSensorDisconnected(AbstractSensor extraSensor) {
    }

    @Override
    public void onSensorConnected(AbstractSensor extraSensor) {
        // Forwards the connection of one sensor to the generator's listeners.
        mSensorEventGenerator.broadcastStateEvent(extraSensor, SensorState.CONNECTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code is handled: OK records the Bluetooth permission, cancel shows a
        // toast, and other result codes do nothing.
        if (requestCode == 47789) {
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                }
                case Activity.RESULT_CANCELED: {
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String error = "";
        if (requestCode == 61453) {

            // An empty result array means the request was interrupted; a denied location
            // permission gets an explaining toast, other denials none, and a granted first
            // permission records the BLE permission.
            if (grantResults.length == 0) {
                error = "Permissions required!";
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                error = "";
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])
                        || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    error = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }

                if (!error.equals(""))
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            } else {
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }


    @Override
    public void onSensorConnectionLost(AbstractSensor extraSensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        // Marks the shared generator as having lost the connection before disconnecting; the
        // listener added in startExercise checks for this state.
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }


    /**
     * Times in ms from System.currentTimeMillis: offset is when streaming first began, pauseOffset
     * the last stop time or, while streaming, the paused total, and oldPauseOffset the total
     * before the last stop.
     */
    private long offset, pauseOffset, oldPauseOffset;

    // Data received from sensor
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {
        // Frames are dropped unless sensors are in use and the generator is streaming.
        if (Constants.SensorInfo.useSensors != "Yes")
            return;
        if (mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        // The first streamed frame's timestamp becomes the shared start timestamp that
        // initAlgorithm had reset.
        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = hoopDataFrame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // Seven values: the timestamp, then the gyroscope and accelerometer axes, each scaled by a
        // fixed factor per sensor type, with X and Y swapped and the new second axis negated.
        float[] data = new float[7];
        data[0] = (float) hoopDataFrame.getTimestamp();
        data[1] = (float) hoopDataFrame.getGyroY() * 0.0625f;
        data[2] = -(float) hoopDataFrame.getGyroX() * 0.0625f;
        data[3] = (float) hoopDataFrame.getGyroZ() * 0.0625f;
        data[4] = (float) hoopDataFrame.getAccelY() * 0.0005f;
        data[5] = -(float) hoopDataFrame.getAccelX() * 0.0005f;
        data[6] = (float) hoopDataFrame.getAccelZ() * 0.0005f;

        boolean isLeftSensor;
        // The sensor's text form up to the first ':' is matched against the left sensor's name;
        // every frame that does not match is treated as right.
        isLeftSensor = Objects.equals(hoopDataFrame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);

        // The classifier gets both arms' frames in arrival order; its latest output per side is
        // left in Constants.Algorithms.
        String output = algorithm.classify(data, isLeftSensor);
        if (isLeftSensor)
            Constants.Algorithms.outputL = output;
        else
            Constants.Algorithms.outputR = output;
    }
}
