/*
 * Runs a two-phase lateral balance exercise. The user sees an instruction pager, then a settings
 * screen (or the launch intent's values when scheduled), then a timed run. The run's total
 * duration is split into one-minute slots, each with its own tempo, metronome and optional song.
 * Each metronome beat reaches the Handler from getHandler. That handler advances the movement
 * picture, counts correct and wrong moves from side positions left in Constants.Statistics, and
 * switches slot after bpm beats, while sensor frames go through onDataReceived to an Algorithms
 * classifier. getTestResult appends a CSV row to results whenever a slot changes, a phase ends or
 * the user leaves, and after the last phase the file is written (when motor storage is on) and
 * sensor logs are renamed. Calls must follow onCreate, infoTest, initParameters, start and then
 * startExercise, because each uses state the previous one sets, and much of that state sits in
 * static Constants fields shared with other screens.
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

public class BalanceExerciseB4 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    private String LOGGER_TAG = "LOGGER_TAG BalanceExerciseB4:";

    // Params name
    private String test = "LateralSequentialBalance.csv";
    /**
     * Twenty columns; getTestResult appends its values in exactly this order, so a column added or
     * moved here must be matched there or every later value shifts under the wrong heading.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";

    // Set initial parameters
    private int bpm = 40;
    /**
     * Written by the metronome task as the count returned by Metronome.play minus 2.
     */
    private int nbeats = 0;
    private boolean isMetronome;
    private boolean isMusic;
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * Total run length in milliseconds, taken from the settings screen or from the scheduled
     * "duration" extra in seconds times 1000; it sets the CountDownTimer length, the number of
     * one-minute slots and the last slot's length in getDurationChange.
     */
    private int duration;
    public int DURATION_TEST_MILLISECONDS = 60000; //milliseconds
    /**
     * Tick interval of the run timer, so onTick fires about once a second and enableCounter
     * effectively counts seconds.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, a tick count: with 1000 ms ticks the stop button comes back on
     * the fifth tick, about five seconds into the run.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Wait before each slot's metronome task is launched, used both at run start and at every slot
     * change.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    /**
     * True from startExercise until the run is stopped or the next phase begins; the beat handler
     * counts and updates nothing while it is false, and the play button uses it to choose between
     * start and finish.
     */
    private boolean isPlay = false;
    private boolean isScheduled = false;

    /**
     * Beats counted in the current slot; when it reaches bpm, about one minute has passed at that
     * tempo (40 beats at 40 bpm is 60 s), and update moves to the next slot.
     */
    private int timerCounter;
    private int enableCounter;

    /**
     * One tempo per started minute of the run, filled by setExerciseRhythms; index selects the
     * current entry.
     */
    private int[] exercisesBPM;
    private CountDownTimer timer = null;
    private int rhythm;
    /**
     * 0 for the first leg order and 1 for the reversed one; it picks instruction pages, movement
     * pictures, speech, stored preference keys and whether updateStatistics swaps sides.
     */
    private int phase = 0;
    private int maxPhase = 2;
    private int nMovements = 9;
    /**
     * Index into moveInstruction for the picture shown on each beat; the handler keeps it within
     * 1..nMovements, so entry 0 only appears before the first beat.
     */
    private int counter = 0;
    private int counterAux = 0;
    private int currentInstructionPosition = 0;
    /**
     * Five drawable ids set by setMoves: entry 0 is shown when the run screen opens, entries 1 to
     * 4 cycle on beats.
     */
    private int[] moveInstruction;
    /**
     * Number of one-minute slots, equal to exercisesBPM.length; setSongs builds that many songs
     * and the handler stops changing slot at the last one.
     */
    private int nChanges = 1;
    /**
     * Current slot, shared as the position in exercisesBPM, metronomes and songs; it is reset to 0
     * on each new phase and on repeat.
     */
    private int index = 0;

    // UI
    private Button buttonStart;
    private Button buttonBack;
    private Button buttonRepeat;
    private Button playButton;
    // Button Intructions
    private Button buttonNextPage;
    private Button buttonLastPage;
    private Button buttonPreferences;
    //Timer UI
    private TextView tvTimer;
    //Movements Intructions UI
    private TextView feedback;
    private TextView timeFeedback;
    private TextView tvDots;
    private ImageView images;
    //Instructions
    private ArrayList<Fragment> fragments;
    //Algorithm
    private Algorithms algorithm;
    // Metronome
    private launchMetronome metronomeLauncher;
    /**
     * One metronome per slot, built by setMetronomes; metronome holds the one the current task
     * plays, and the task's cancel sets it to null.
     */
    private ArrayList<Metronome> metronomes;
    private Metronome metronome = null;
    private ArrayList<String> songs;
    //MediaPlayer
    private MediaPlayer mediaPlayer;
    //Preferences
    private Preferences preferences;
    //Select Duration UI
    private TextView tvMinutes;
    private TextView tvSeconds;


    private Handler beepHandler = new Handler(); // handler for beep
    /**
     * Set false on every beat and back to true half a beat later by the handler from getHandler.
     */
    private Boolean beep=false; // for beep

    // Sensor
    private SensorFoundCallback mSensorFoundCallback;
    private BleServiceManager mServiceManager;
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept so each can be removed before a new one is added, which stops listeners piling up on
     * the shared generator when the screen is rebuilt, and so onDestroy can detach them.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Guards the single store of the first frame's timestamp into
     * Constants.Portabiles.startTimestamp for this activity instance.
     */
    private boolean isFirstTimestampCollected = false;

    // Statistics
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;
    /**
     * Positions seen on the previous beat, and the time of each side's last position change;
     * startExercise sets both times to the run start so the first interval is measured from there.
     */
    private int lastLeftPosition, lastRightPosition;
    private double lastLeftTimestamp, lastRightTimestamp;
    /**
     * Per-phase counts, reset only by restartStatistics, so they keep growing across slot changes
     * within a phase.
     */
    private int leftMovementsInTime, leftMovementsOutOfTime, rightMovementsInTime, rightMovementsOutOfTime;
    private int leftErrorsInTime, leftErrorsOutOfTime, rightErrorsInTime, rightErrorsOutOfTime;
    private int totalLeftMovements, totalRightMovements;

    // Load Activity
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    /**
     * Streaming time bookkeeping kept by the sensor callbacks; see onAllSensorsStreaming and
     * onStopStreaming.
     */
    private long pauseOffset, offset, oldPauseOffset;

    // Play / stop button: starts the exercise (only once sensors stream, when sensors are used) or finishes it
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();
            if (!isPlay) {
                // With sensors, a tap is ignored until the streaming listener from initService (or
                // restartExercise) has set isSensorsStreaming; without sensors the run starts at
                // once.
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
     * Builds the instruction pager for the current phase; onCreate calls it, the hidden back
     * button of the settings screen calls it, and finishPhase calls it for the next phase, so
     * everything here must tolerate being run again.
     */
    private void infoTest(){
        try {
            setContentView(R.layout.instructions_body_movements);
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });
            // finish only schedules the close, so the rest of this setup still runs on this call.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }
            // Instruction
            tvDots = findViewById(R.id.tvDots);
            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(pageChangeListener);
            fragments = new ArrayList<>();
            // Must come before the adapter is created, since the adapter serves this list; it is
            // rebuilt on every call so phase 1 gets pages with the legs swapped.
            setInstructions();
            speak.speakFlush(getResources().getString(R.string.balance_initial));
            // With sensors the shared service and generator are attached to this screen; without
            // them the sensor names are set to empty, which getTestResult reports as no sensor
            // connected.
            if(Constants.SensorInfo.useSensors == "Yes") {
                initService();
                }
            else {
                Constants.SensorInfo.nameLeftSensor="";
                Constants.SensorInfo.nameRightSensor="";
            }
            setPath();
            setParameters();
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // The dots and currentInstructionPosition are set by hand here because the page-change
            // listener fires only when the page changes, not for the page shown first.
            setDots(0);
            currentInstructionPosition = 0;
            // Sets maxPhase, nMovements and the picture list for the current phase before the run
            // screen reads them.
            setMoves();
            buttonLastPage =  findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(currentInstructionPosition > 0){
                        if(speak!=null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition-1);
                        mPager.setCurrentItem(currentInstructionPosition-1);
                    }
                }
            });
            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bounded by the fragment count, so on the fifth page the tap does nothing;
                    // the listener then updates dots, speech and the position.
                    if(currentInstructionPosition < fragments.size()-1){
                        if(speak!=null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition+1);
                        mPager.setCurrentItem(currentInstructionPosition+1);
                    }
                }
            });
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);
            // Until the user has once reached the last instruction page of this phase, the start
            // button stays disabled and grey; onPageSelected enables it and stores the viewed
            // flag.
            if (phase == 0 && !preferences.getInstructionsB4ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsB4ViewedPhase2()) {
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
                public void onClick(View v) {
                    // Unscheduled runs go to the settings screen; scheduled runs already hold
                    // their values from the intent and go straight to the run screen.
                    if(!isScheduled){
                        selectPreferences();}
                    else{
                        initParameters();
                        start();}
                }
            });
        } catch (Exception e) {
            // Any failure while building the screen is only logged, which can leave the screen
            // partly built.
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Reads the extras as text, so the launch intent must carry isScheduled; scheduled runs also
     * need duration in seconds (for example 90 gives 90000 ms) and bpm, read later by
     * setExerciseRhythms, and both sound options are forced on.
     */
    private void checkIsScheduled(){
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if(isScheduled){
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString())*1000;
        }
    }

    /**
     * Settings screen for unscheduled runs: metronome and music switches, a rhythm spinner and a
     * duration picker starting at 01:00, all read only when Start is tapped.
     */
    private void selectPreferences(){
        setContentView(R.layout.customize_motor_exercise);
        if(speak!=null){
            speak.silence();
        }
        // Stop streaming
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is hidden, but its listener still stops audio and streaming and returns
        // to the instructions.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                isExerciseCompleted=false;
                if(Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }
                if(Constants.SensorInfo.useSensors == "Yes") {
                    moveSensorsFiles();
                }
                infoTest();
            }
        });
        //Metronome Switch
        final TextView metronome = (TextView) findViewById(R.id.tvMetronome);
        metronome.setText(R.string.isMetronome);
        Utilities.setFont(metronome, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        // Music Switch
        final TextView music = (TextView) findViewById(R.id.tvMusic);
        music.setText(R.string.isMusic);
        Utilities.setFont(music, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        // Rhythm Spinner
        final TextView speed = (TextView) findViewById(R.id.tvSpeed);
        speed.setText(R.string.rhythm);
        Utilities.setFont(speed, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        // Duration picker
        final TextView duration = (TextView) findViewById(R.id.tvDuration);
        duration.setText(R.string.duration);
        Utilities.setFont(duration, "Montserrat-Light.ttf", this);
        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);
        // Less Button
        final ImageButton less = (ImageButton) findViewById(R.id.ibLess);
        less.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer d = getCurrentDuration();
                // Lowers in 5-second steps only from 35 s up, so 30 s is the floor: 0:35 becomes
                // 0:30 and 0:30 stays.
                if (d >= 35) {
                    d = d - 5;
                }
                // Splits total seconds back into two-digit text, for example 95 gives m = 1 and s
                // = 35, shown as 01 and 35.
                Integer m = d / 60;
                Integer s = d - (m * 60);
                String mString = (m < 10) ? "0" + m : String.valueOf(m);
                String sString = (s < 10) ? "0" + s : String.valueOf(s);
                tvMinutes.setText(mString);
                tvSeconds.setText(sString);
            }
        });
        // More Button
        final ImageButton more = (ImageButton) findViewById(R.id.ibMore);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer d = getCurrentDuration();
                // Raises in 5-second steps only up to 595 s, so 10:00 is the ceiling: 9:55 becomes
                // 10:00 and 10:00 stays.
                if (d <= 595) {
                    d = d + 5;
                }
                Integer m = (d / 60);
                Integer s = d - (m * 60);
                String mString = (m < 10) ? "0" + m : String.valueOf(m);
                String sString = (s < 10) ? "0" + s : String.valueOf(s);
                tvMinutes.setText(mString);
                tvSeconds.setText(sString);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak.silence();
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
                // Spinner positions 0, 1 and 2 are fixed tempos; position 3 chooses a random tempo
                // per minute in setExerciseRhythms.
                rhythm = spinner.getSelectedItemPosition();
                Integer minutes = Integer.valueOf(tvMinutes.getText().toString()) * 60;
                Integer seconds = Integer.valueOf(tvSeconds.getText().toString());
                // For example 01 and 30 give (60 + 30) * 1000 = 90000 ms.
                Integer total = (minutes + seconds) * 1000;
                BalanceExerciseB4.this.duration = total;
                // Slots, metronomes and counters must exist before start, because start only
                // builds the screen and startExercise then uses them.
                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares one run of the current phase: builds the slots and their audio, clears beat
     * counters and the saved-row flag, and resets shared algorithm and statistics state.
     */
    private void initParameters(){
        setRhythms();
        counter = 0;
        timerCounter = 0;
        enableCounter = 0;
        isExerciseCompleted=false;
        isResultSaved=false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    private int getCurrentDuration() {
        Integer m = Integer.valueOf(tvMinutes.getText().toString()) * 60;
        Integer s = Integer.valueOf(tvSeconds.getText().toString());
        return (m + s);
    }

    /**
     * Makes one slot per started minute, rounding up any remainder. Scheduled 90000 ms gives
     * length 1 and sec 30, so 2 slots, and unscheduled 00:30 gives 0 and then 1. The unscheduled
     * branch reads the picker's text views, so it needs the settings screen to have run first.
     */
    private void setRhythms() {
        Integer length;
        if(isScheduled){
            length = duration/60000;
            Integer sec = duration/1000-length*60;
            if(sec!=0){
                length++;
            }
        }
        else{
            length = Integer.parseInt(tvMinutes.getText().toString());
            if(!tvSeconds.getText().toString().equals("00")){
                length++;
            }
        }
        exercisesBPM = new int[length];
        nChanges = length;
        // Order matters: tempos need the array just made, songs use nChanges, and metronomes are
        // built from the tempos with the chosen metronome setting.
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    private void setExerciseRhythms() {
        if(isScheduled){
            // Scheduled runs use the single bpm extra for every slot.
            int r= Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i=0; i<exercisesBPM.length; i++){
                exercisesBPM[i] = r;
            }
        }
        else {
            // Random mode picks 30, 40 or 50 with equal chance for each slot independently, so
            // neighbouring slots may repeat a tempo.
            if (rhythm == 3) {
                int r = 40;
                for (int i = 0; i < exercisesBPM.length; i++) {
                    Random rand = new Random();
                    int n = rand.nextInt(3);
                    if (n == 0) {
                        r = 30;
                    } else if (n == 1) {
                        r = 40;
                    } else {
                        r = 50;
                    }
                    exercisesBPM[i] = r;
                }
            } else {
                int r = 40;
                if (rhythm == 0) {
                    r = 30;
                } else if (rhythm == 1) {
                    r = 40;
                } else if (rhythm == 2) {
                    r = 50;
                }
                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = r;
                }
            }
        }
        // The first slot's tempo becomes the current one and is published in
        // Constants.SensorInfo.bpm for code outside this class; update does the same at every slot
        // change.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * One randomly chosen track name per slot, repeats allowed; playSong later resolves the name
     * as a resource identifier.
     */
    private void setSongs(){
        songs = new ArrayList<>();
        String[] music = Constants.Music.music;
        for(int i=0; i<nChanges; i++){
            Random r = new Random();
            int j = r.nextInt(music.length);
            songs.add(music[j]);
        }
    }

    /**
     * Rebuilt from scratch because createNewMetronome appends to the list, and the metronome
     * setting may have changed since the last run.
     */
    private void setMetronomes(){
        metronomes = new ArrayList<>();
        for(int i=0; i<exercisesBPM.length; i++){
            createNewMetronome(exercisesBPM[i]);
        }
    }

    /**
     * Takes over the application-wide service manager and event generator, makes this activity
     * their callback target, and swaps in a fresh streaming listener. That listener sets the
     * isSensorsStreaming flag the play button waits for, once the generator reports STREAMING.
     */
    private void initService(){
        // initialise Bluetooth Service
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

            }
        });
    }

    private void initAlgorithm(){
        Constants.Portabiles.startTimestamp = 0;
        // Clears the shared start timestamp and creates the classifier for this exercise with the
        // configured window size; onDataReceived feeds it every streamed frame.
        algorithm = new Algorithms(getApplicationContext(), "BalanceB4", Constants.Algorithms.winSize);
    }

    private void setPath(){
        // Frames go under a per-user subfolder whenever current_user is non-null and not the empty
        // literal; moveSensorsFiles and writeFile use the resulting path.
        Constants.Files.filepath=(Constants.Files.current_user != "" && Constants.Files.current_user != null) ? "HOOP/motor/lowerlimbs/balance/" + Constants.Files.current_user : "HOOP/motor/lowerlimbs/balance";
    }

    private void setParameters() {
        Constants.Algorithms.exerciseType = "BalanceB4";
    }

    /**
     * Builds the five instruction pages; pages two and four name the legs in the order of the
     * current phase, which setVoiceInstructions and setMoves repeat.
     */
    private void setInstructions(){
        // Set first Instruction
        Bundle bundleA = new Bundle();
        bundleA.putInt("title", R.string.bt4_instructions);
        bundleA.putInt("instruction", R.string.balance_initial);
        bundleA.putInt("image", R.drawable.lateralbalanceinstruction1);
        MotorTrainingInstruction instructionA = new MotorTrainingInstruction();
        instructionA.setArguments(bundleA);
        //Set Second Instruction
        Bundle bundleB = new Bundle();
        bundleB.putInt("title", R.string.bt4_instructions);
        if (phase == 0) {
            bundleB.putInt("instruction", R.string.lateral_balance_right_leg);
            bundleB.putInt("image", R.drawable.lateralbalanceinstruction2);
        } else {
            bundleB.putInt("instruction", R.string.lateral_balance_left_leg);
            bundleB.putInt("image", R.drawable.lateralbalanceinstruction3);
        }
        MotorTrainingInstruction instructionB = new MotorTrainingInstruction();
        instructionB.setArguments(bundleB);
        //Set Third Instruction
        Bundle bundleC = new Bundle();
        bundleC.putInt("title", R.string.bt4_instructions);
        bundleC.putInt("instruction", R.string.balance_neutral);
        bundleC.putInt("image", R.drawable.lateralbalanceinstruction1);
        MotorTrainingInstruction instructionC = new MotorTrainingInstruction();
        instructionC.setArguments(bundleC);
        //Set Fourth Instruction
        Bundle bundleD = new Bundle();
        bundleD.putInt("title", R.string.bt4_instructions);
        if (phase == 0) {
            bundleD.putInt("instruction", R.string.lateral_balance_left_leg);
            bundleD.putInt("image", R.drawable.lateralbalanceinstruction3);
        } else {
            bundleD.putInt("instruction", R.string.lateral_balance_right_leg);
            bundleD.putInt("image", R.drawable.lateralbalanceinstruction2);
        }
        MotorTrainingInstruction instructionD = new MotorTrainingInstruction();
        instructionD.setArguments(bundleD);
        // Set Fifth Instruction
        Bundle bundleE = new Bundle();
        bundleE.putInt("title", R.string.bt4_instructions);
        bundleE.putInt("instruction", R.string.balance_neutral);
        bundleE.putInt("image", R.drawable.balancefrontalinstruction1);
        MotorTrainingInstruction instructionE = new MotorTrainingInstruction();
        instructionE.setArguments(bundleC);
        // add the 5 instruction fragments
        fragments.add(instructionA);
        fragments.add(instructionB);
        fragments.add(instructionC);
        fragments.add(instructionD);
        fragments.add(instructionE);
    }

    /**
     * Builds the run screen and wires its buttons; the exercise itself only starts when the play
     * button calls startExercise.
     */
    private void start() {
        try {
            setContentView(R.layout.body_movement_exercise);
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Leaving mid-run stops audio and streaming, stores a row for the current state,
            // writes the file when storage is on, renames sensor logs and returns to the menu
            // (recommendations when scheduled).
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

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
                    isExerciseCompleted=false;
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();}
                    // initParameters always runs before start and creates both lists, so a row is
                    // stored here even when the run never began.
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header , "motor", "lowerlimbs", "balance");
                    }
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();}

                    moveSensorsFiles();

                    Intent intent = null;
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
            // Instruction
            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            images = (ImageView) findViewById(R.id.imgInstructions);
            // Shows the first (neutral) picture until the first beat replaces it.
            if(nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]);
            }
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Starts a run: disables the stop button for the first ticks, launches music and the slot's
     * metronome, and starts the countdown. The timer's onFinish closes the phase the same way a
     * manual stop does, but marks the row completed.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted =true;
        // Interval lists measure from the run start, so the first interval after a position change
        // is the time since play was tapped.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;
        if(Constants.SensorInfo.useSensors == "Yes") {
            // Replaced rather than added so phases and repeats do not stack listeners; when the
            // generator reports lost connection, both names are cleared so later rows report the
            // sensors as not connected.
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor="";
                        Constants.SensorInfo.nameRightSensor="";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

                }
            });}
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            public void onTick(long millis) {
                // Formats the remaining time: 75400 ms gives 75 s, 1 minute and 15 seconds, shown
                // as 01:15; two-digit values are shown unpadded.
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                String min;
                if(minutes > 9){
                    min = String.valueOf(minutes);
                }
                else {
                    min = "0"+ String.valueOf(minutes);
                }
                seconds = seconds - (minutes * 60);
                String sec;
                if(seconds > 9){
                    sec = String.valueOf(seconds);
                }
                else {
                    sec = "0"+ String.valueOf(seconds);
                }
                String time = min + ":" + sec;
                tvTimer.setText(time);
                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }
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
                // Marked completed before the row is built, unlike a manual stop in
                // finishExercise.
                getTestResult();
                enableCounter = 0;
                // With maxPhase 2 only phase 0 takes this branch to the between-phase screen; the
                // last phase stops streaming, writes the file and shows the final screen.
                if (phase < maxPhase -1) {
                    finishPhase();
                } else {
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header , "motor", "lowerlimbs", "balance");
                    }
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    finishTest();
                }
            }
        }.start();
    }


    /**
     * Cancels the previous phase's timer before startExercise assigns a new one, starts this
     * slot's song, and launches this slot's metronome task after the fixed delay.
     */
    private void restart() {
        init();

        if (isMusic) {
            playSong();
        }
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onFinish() {
                // When timer is finished
                // Execute metronome task
                metronomeLauncher.execute();
            }

            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    private void init() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * nMovements 4 with five pictures lets the handler cycle entries 1 to 4 while entry 0 stays
     * the opening neutral picture; phase 1 lists the two leg pictures in the opposite order.
     */
    private void setMoves() {
        //How much phases
        maxPhase = 2;
        //How many movements
        nMovements = 4;
        if (phase == 0) {
            moveInstruction = new int[]{R.drawable.lateralbalancemove1, R.drawable.lateralbalancemove2, R.drawable.lateralbalancemove1, R.drawable.lateralbalancemove3, R.drawable.lateralbalancemove1};
        } else {
            moveInstruction = new int[]{R.drawable.lateralbalancemove1, R.drawable.lateralbalancemove3, R.drawable.lateralbalancemove1, R.drawable.lateralbalancemove2, R.drawable.lateralbalancemove1};
        }
    }

    /**
     * Manual stop: halts audio and the timer, stores a row marked not completed, and then branches
     * like the timer's end. After the last phase it also hands the service objects back to
     * Constants and clears the streaming flag, so the next screen waits for streaming again.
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
        if (phase < maxPhase -1) {
            finishPhase();
        } else {
            if(Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }
            if (preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header , "motor", "lowerlimbs", "balance");
            }
            if(Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    /**
     * Builds one CSV row from the current phase's cumulative counts, the current slot's tempo and
     * length, and the mean of each side's intervals. Numbers are formatted with Locale.ENGLISH so
     * the decimal separator stays a point and cannot add commas to the row; intervals of 1500 and
     * 1520 ms would print as 1510.00.
     */
    private void getTestResult() {
        Statistics statisticsLeft;
        Statistics statisticsRight;
        //Compute results

        double[] leftResults = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++) {
            leftResults[i] = leftBPM.get(i);
        }
        statisticsLeft = new Statistics(leftResults);
        String leftMean = String.format(Locale.ENGLISH,"%.2f",statisticsLeft.getMean());

        double[] rightResults = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++) {
            rightResults[i] = rightBPM.get(i);
        }
        statisticsRight = new Statistics(rightResults);
        String rightMean = String.format(Locale.ENGLISH,"%.2f",statisticsRight.getMean());

        StringBuilder result = new StringBuilder();
        // Timestamp with milliseconds and zone offset, taken when the row is built, not when the
        // slot began.
        String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A side counts as connected only when its name is neither the empty literal nor null.
        boolean isLeftSensor = ((Constants.SensorInfo.nameLeftSensor != "") && (Constants.SensorInfo.nameLeftSensor != null)) ? true : false;
        boolean isRightSensor = ((Constants.SensorInfo.nameRightSensor != "") && (Constants.SensorInfo.nameRightSensor != null)) ? true : false;
        result.append(dateTime + ", ").append(Integer.toString(phase) + ", ").append(bpm + ", ").append(getDurationChange() + ", ").append(Boolean.toString(isMetronome) + ", ").append(Boolean.toString(isMusic) + ", ").append(leftMovementsInTime + ", ").append(leftMovementsOutOfTime + ", ").append(leftErrorsInTime + ", ").append(leftErrorsOutOfTime + ", ").append(rightMovementsInTime + ", ").append(rightMovementsOutOfTime + ", ").append(rightErrorsInTime + ", ").append(rightErrorsOutOfTime + ", ").append(leftMean + ", ").append(rightMean + ", ").append(Boolean.toString(isLeftSensor) + ", ").append(Boolean.toString(isRightSensor) + ", ").append(Boolean.toString(isExerciseCompleted) + ", ").append(Boolean.toString(isScheduled) + "\r\n");
        results.add(String.valueOf(result));
    }

    private String getFilenameExercise() {
        // Name pattern is B4_ plus a second-resolution timestamp plus _ and the test name, built
        // at write time, so each write goes to a differently named file unless two land in the
        // same second.
        return "B4_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + test;
    }

    /**
     * Picks the end message: the default text without sensors, otherwise newBestResult when any
     * figure beats the last stored run, overridden by newRecord when a total reaches the stored
     * best, which it also saves. Because best values are updated here, callers must call
     * getFeedbackImage first or its strict comparison against the best could never succeed.
     */
    private String getFeedbackMessage() {
        String message = getResources().getString(R.string.endTestMessage);
        if (Constants.SensorInfo.useSensors == "Yes" ) {
            Statistics statistics;
            double[] leftBNPM = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++) {
                leftBNPM[i] = leftBPM.get(i);
            }
            statistics = new Statistics(leftBNPM);
            statistics.getMean();

            double[] rightBNPM = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++) {
                rightBNPM[i] = rightBPM.get(i);
            }
            statistics = new Statistics(rightBNPM);
            statistics.getMean();

            // These totals stay in the fields because updateLastResults stores them right after.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int totalLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int totalRightErrors = rightErrorsInTime + rightErrorsOutOfTime;
            if (phase == 0) {
                if(((totalRightMovements+totalLeftMovements) > preferences.getLastCorrectResultB4Phase1()) || ((totalRightErrors+totalLeftErrors) < preferences.getLastErrorsResultB4Phase1()) || ((rightMovementsInTime + leftMovementsInTime) > preferences.getLastMRTResultB4Phase1())) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }
                if ((totalRightMovements+totalLeftMovements) >= preferences.getBestCorrectResultB4Phase1()){
                    preferences.setBestCorrectResultB4Phase1(totalRightMovements+totalLeftMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if((rightMovementsInTime + leftMovementsInTime) >= preferences.getBestMRTResultB4Phase1()){
                    preferences.setBestMRTResultB4Phase1((rightMovementsInTime + leftMovementsInTime));
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResultB4Phase2() || (totalLeftErrors + totalRightErrors) < preferences.getLastErrorsResultB4Phase2() || (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultB4Phase2()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }
                if ((totalLeftMovements + totalRightMovements) >= preferences.getBestCorrectResultB4Phase2()){
                    preferences.setBestCorrectResultB4Phase2(totalLeftMovements + totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if ((leftMovementsInTime + rightMovementsInTime) >= preferences.getBestMRTResultB4Phase2()){
                    preferences.setBestMRTResultB4Phase2((leftMovementsInTime + rightMovementsInTime));
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return message;
    }

    /**
     * Picks the end image: a clap without sensors, a diploma when the run beats the last stored
     * one, and an award when it strictly beats the stored best; it reads best values before
     * getFeedbackMessage overwrites them.
     */
    private int getFeedbackImage() {
        Integer imageFeedback = R.drawable.clap;
        if (Constants.SensorInfo.useSensors == "Yes" ) {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            if (phase == 0) {
                if (((totalRightMovements+totalLeftMovements) > preferences.getLastCorrectResultB4Phase1()) || ((rightMovementsInTime + leftMovementsInTime) > preferences.getLastMRTResultB4Phase1())) {
                    imageFeedback = R.drawable.icon_diploma;
                }
                if (((totalRightMovements + totalLeftMovements) > preferences.getBestCorrectResultB4Phase1()) || ((rightMovementsInTime + leftMovementsInTime) > preferences.getBestMRTResultB4Phase1())) {
                    imageFeedback = R.drawable.icon_award;
                }
            } else {
                if ((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResultB4Phase2() || (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultB4Phase2()) {
                    imageFeedback = R.drawable.icon_diploma;
                }
                if ((totalLeftMovements + totalRightMovements) > preferences.getBestCorrectResultB4Phase2() || (leftMovementsInTime + rightMovementsInTime) > preferences.getBestMRTResultB4Phase2()) {
                    imageFeedback = R.drawable.icon_award;
                }
            }
        }
        return imageFeedback;
    }

    /**
     * Stores this run as the last result of the phase; it runs after both feedback methods, so
     * their "last" comparisons still see the previous run, and only with sensors, when the totals
     * have been filled.
     */
    private void updateLastResults() {
        if (phase == 0) {
            preferences.setLastCorrectResultB4Phase1(totalRightMovements+totalLeftMovements);
            preferences.setLastMRTResultB4Phase1(leftMovementsInTime + rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultB4Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultB4Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Length of the current slot: a full 60000 ms except for a shorter final slot. With 90000 ms,
     * index 0 gives 60000 and index 1 gives 90000 - 60000 = 30000.
     */
    private int getDurationChange(){
        int duration = 60000;
        if(this.duration - (index+1) * 60000 < 0){
            duration = this.duration - (index * 60000);
        }
        return duration;
    }

    /**
     * Moves the two sensor log files from HOOP/motor into the exercise folder with a B4 side
     * prefix. If the text before the first underscore of filename1 equals the left sensor name,
     * the names keep their order; otherwise the files are labelled the other way round. Files that
     * do not exist are skipped.
     */
    private void moveSensorsFiles() {
        String inPath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String outPath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File fileLeft = new File(inPath,Constants.Files.filename1);
        File fileRight = new File(inPath,Constants.Files.filename2);
        String nameLeft = Constants.Files.filename1.split("_")[0];
        String nameRight = Constants.Files.filename2.split("_")[0];
        String newNameLeft;
        String newNameRight;
        if(Constants.SensorInfo.nameLeftSensor.equals(nameLeft)) {
            newNameLeft = "B4_Left_" + Constants.Files.filename1;
            newNameRight = "B4_Right_" + Constants.Files.filename2;
        }else{
            newNameLeft = "B4_Right_" + Constants.Files.filename1;
            newNameRight = "B4_Left_" + Constants.Files.filename2;
        }

        if(fileLeft.exists()) {
            File nF1 = new File(outPath,newNameLeft);
            fileLeft.renameTo(nF1);
        }
        if(fileRight.exists()) {
            File nF2 = new File(outPath,newNameRight);
            fileRight.renameTo(nF2);
        }
    }

    /**
     * Clears the shared classifier state in Constants so one run's counters, timings and feedback
     * text do not leak into the next; reaction limits are set to 280 and 1480 each time, and
     * hasNext is true only in phase 0.
     */
    private void restartAlgorithmParameters(){
        Constants.Algorithms.isFirstTimestampCollected = false;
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

        if(phase == 0){
            Constants.Algorithms.hasNext = true;
        }
        else{
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Clears both the shared counters the algorithm keeps in Constants and this screen's own
     * counts and interval lists, starting a phase's statistics from zero.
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
        Constants.Statistics.leftBPM = new ArrayList<>();
        Constants.Statistics.rightBPM = new ArrayList<>();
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
        leftBPM = new ArrayList<>();
        rightBPM = new ArrayList<>();
        totalLeftTimes = new ArrayList<>();
        totalRightTimes = new ArrayList<>();
        totalRightMovements = 0;
        totalLeftMovements = 0;
    }

    /**
     * Repeat from the final screen: returns to phase 0, restarts streaming and marks it streaming
     * at once so play is not blocked, and resets statistics. It then goes to the settings screen,
     * or straight to the run for scheduled runs, without showing the instructions again.
     */
    private void restartExercise() {
            checkIsScheduled();
            phase = 0;
            setMoves();
            setPath();
            setParameters();
            isPlay = false;
            if (Constants.SensorInfo.useSensors == "Yes") {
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
     * Runs on every beat while playing and compares each side's position, left in
     * Constants.Statistics, with the previous beat's. In phase 1 the two positions are swapped
     * before counting. Each side adds exactly one count per beat, in the in-time or out-of-time
     * group chosen by isMovementInTime: correct when the position is not -1 and has changed (0 to
     * 1), an error when it is -1 or unchanged (1 to 1).
     */
    private void updateStatistics(){
        int computeLeftPosition;
        int computeRightPosition;
        if(phase == 0) {
            computeLeftPosition = Constants.Statistics.leftPosition;
            computeRightPosition = Constants.Statistics.rightPosition;
        }
        else{
            computeLeftPosition = Constants.Statistics.rightPosition;
            computeRightPosition = Constants.Statistics.leftPosition;
        }
        if(Constants.Statistics.isMovementInTime){
            if(computeLeftPosition != -1 && computeLeftPosition != lastLeftPosition){
                leftMovementsInTime++;
            }
            if(computeLeftPosition == -1 || computeLeftPosition == lastLeftPosition){
                leftErrorsInTime++;
            }
            if(computeRightPosition != -1 && computeRightPosition != lastRightPosition){
                rightMovementsInTime++;
            }
            if(computeRightPosition == -1 || computeRightPosition == lastRightPosition){
                rightErrorsInTime++;
            }
        }
        else{
            if(computeLeftPosition != -1 && computeLeftPosition != lastLeftPosition){
                leftMovementsOutOfTime++;
            }
            if(computeLeftPosition == -1 || computeLeftPosition == lastLeftPosition){
                leftErrorsOutOfTime++;
            }
            if(computeRightPosition != -1 && computeRightPosition != lastRightPosition){
                rightMovementsOutOfTime++;
            }
            if(computeRightPosition == -1 || computeRightPosition == lastRightPosition){
                rightErrorsOutOfTime++;
            }
        }
        //Statistics
        if(computeLeftPosition != lastLeftPosition){
            double currentTime = System.currentTimeMillis();
            leftBPM.add(currentTime-lastLeftTimestamp);
            lastLeftTimestamp = currentTime;
        }
        if(computeRightPosition != lastRightPosition){
            double currentTime = System.currentTimeMillis();
            rightBPM.add(currentTime-lastRightTimestamp);
            lastRightTimestamp = currentTime;
        }
        lastLeftPosition = computeLeftPosition;
        lastRightPosition = computeRightPosition;
    }

    /**
     * Screen between phases. isResultSaved is set so back here adds no second row, the image is
     * computed before the message because the message updates stored bests, and last results are
     * stored only with sensors. The button raises phase and rebuilds the instructions for it.
     */
    private void finishPhase() {
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);
        ImageView instruction = (ImageView) findViewById(R.id.imgInstruction);
        instruction.setBackgroundResource(getFeedbackImage());
        TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);
        if(Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }
        Button buttonNew = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNew.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNew, "Montserrat-Light.ttf", this);
        buttonNew.setVisibility(View.INVISIBLE);
        Button buttonEnd = (Button) findViewById(R.id.buttonEndExit);
        buttonEnd.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                phase++;
                isPlay = false;
                index=0;
                if (phase >= maxPhase){
                    finishTest();
                }
                else{
                    infoTest();
                }
            }
        });
    }

    /**
     * Final screen, with the same ordering of image, message and stored results as finishPhase.
     * Repeat calls restartExercise. Exit clears the shared sensor state when sensors are used and
     * opens the exercise list, or recommendations for scheduled runs; failures here are caught
     * without logging.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            ImageView instruction = (ImageView) findViewById(R.id.imgInstruction);
            instruction.setBackgroundResource(getFeedbackImage());
            TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);
            if (Constants.SensorInfo.useSensors == "Yes" ) {
                updateLastResults();
            }
            Button buttonNew = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNew.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNew, "Montserrat-Light.ttf", this);
            buttonNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });
            Button buttonEnd = (Button) findViewById(R.id.buttonEndExit);
            buttonEnd.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
            buttonEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (Constants.SensorInfo.useSensors == "Yes" ) {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor ="";
                        Constants.SensorInfo.nameLeftSensor ="";
                        Constants.SensorInfo.isSensorsStreaming=false;
                        Constants.SensorInfo.isSensorsConnected=false;
                    }
                    Intent intent = null;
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

    /**
     * One filled dot at position and hollow ones elsewhere, so position 1 of five pages gives
     * hollow, filled, then three hollow.
     */
    private void setDots(int position) {
        String text = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position)
                text = text + " \u25CF ";
            else
                text = text + " \u25CB ";
        }
        tvDots.setText(text);
    }

    /**
     * Speaks the text of the given page, silencing any earlier speech first; pages 1 and 3 follow
     * the same phase-dependent leg order as setInstructions.
     */
    private void setVoiceInstructions(int position){
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_initial));
        }
        if (position == 1) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.lateral_balance_right_leg));
            } else {
                speak.speakFlush(getResources().getString(R.string.lateral_balance_left_leg));
            }
        }
        if (position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }
        if (position == 3) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.lateral_balance_left_leg));
            } else {
                speak.speakFlush(getResources().getString(R.string.lateral_balance_right_leg));
            }
        }
        if (position == 4) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }
    }

    //Manage Metronome
    //set metronome speed
    private void createNewMetronome(int bpm) {
        // The metronome is built and given the beat handler even when the metronome option is off;
        // only its sound values are set to 0, so its beats still drive counting and slot changes.
        Metronome b = new Metronome(50, bpm);
        b.setmHandler(getHandler());
        if (isMetronome == true) {
            b.setBeatSound(500);
            b.setSound(500);}
        else{
            b.setBeatSound(0);
            b.setSound(0);}
        metronomes.add(b);
    }

    // Metronome Launcher
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        /**
         * Runs Metronome.play off the UI thread. Once play returns, nbeats is set to the beat
         * count minus 2, and the metronome is stopped and the field cleared, unless the field
         * already holds the next slot's metronome.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Local copy, so play and the later check act on the same object even if update
            // installs the next slot's metronome while play is blocking.
            Metronome current = metronome;
            if (current != null) {
                int beats = current.play();
                nbeats = beats - 2;
                // stop metronome task
                if (metronome == current)
                    cancel();
            }

            return null;
        }

        // stop metronome task
        private void cancel() {
            // update also calls this from the UI thread after pausing the old metronome, so the
            // field still holds the old one and is cleared before the new one is assigned.
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * On a background thread, pauses the current metronome and waits until the metronome task
     * clears the field. It then puts a silent metronome at the current tempo with a beat handler
     * in its place, without starting it.
     */
    public void onCompletion(MediaPlayer p1) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null) {
                    }
                }
                int sound = 440;
                metronome = new Metronome(sound, bpm);
                metronome.setmHandler(getHandler());

                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        }).start();
    }

    /**
     * Each metronome gets its own Handler, and every message it receives is treated as one beat.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay){
                    // counterAux returns to 0 on every beat, so counter advances once per beat.
                    counterAux++;
                    if(counterAux == 1){
                        counter++;
                        counterAux=0;
                    }
                    // With nMovements 4 the sequence is 1, 2, 3, 4, 1 and so on, never back to the
                    // opening picture 0.
                    if (counter > nMovements) {
                        counter = 1;
                    }
                    if (nMovements != 0) {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);
                    timerCounter++;
                    // Changes slot after bpm beats, but never from the last slot: that one runs
                    // until the countdown ends.
                    if (timerCounter == bpm && isPlay && index < nChanges-1) {
                        update();}
                    updateStatistics();
                }
                // beep goes back to true half a beat later, for example 60000 / 40 / 2 = 750 ms at
                // 40 bpm.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        beep = true;
                    } }, 60000/bpm/2);
            }
        };
    }

    /**
     * Plays the current slot's song at half volume. A placeholder player is made first so release
     * always has an object, and then a new player is created from the song name resolved to a
     * resource id in this package.
     */
    private void playSong(){
        if (mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }
        String song = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);

        mediaPlayer.start();
    }

    /**
     * Slot change: stores a row for the finished slot marked completed, stops the old metronome
     * and its task, and moves index on. It then starts the next song and tempo, launches the new
     * metronome after the delay and restarts the beat count. The caller guarantees index + 1 is
     * still a valid slot.
     */
    private void update() {
        isExerciseCompleted = true;
        getTestResult();
        if(metronome != null){
        metronome.pause();}
        if(metronomeLauncher != null){
        metronomeLauncher.cancel();}
        index++;
        if(mediaPlayer != null){
        mediaPlayer.stop();}
        if (isMusic) {
            playSong();
        }
        bpm=exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onFinish() {
                // When timer is finished
                // Execute metronome task
                metronomeLauncher.execute();
            }

            public void onTick(long millisUntilFinished) {
            }
        }.start();
        timerCounter=0;
    }

    // On create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The scheduled check comes first because it sets duration and both sound options; the
        // classifier is only built when sensors are used, and any failure is only logged.
        super.onCreate(savedInstanceState);
        try {
            checkIsScheduled();
            if(Constants.SensorInfo.useSensors == "Yes") {
                initAlgorithm();
            }
            infoTest();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }
    @Override
    public void onClick(View view) {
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
        // The generator field starts as a new instance, so these removals also work when sensors
        // were never attached.
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        if(speak!=null){
            speak.shutdown();
        }
        if (timer!=null){
            timer.cancel();
        }
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(metronome != null){
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
    }

    /**
     * Serves the current fragments list; infoTest replaces both the list and the adapter, so a new
     * phase shows its own pages.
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

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        // Keeps dots, speech, the saved position and the arrow buttons in step with the visible
        // page. Reaching the last page of a phase for the first time stores the viewed flag and
        // enables the start button.
        @Override
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;
            if(position == 0){
                buttonLastPage.setVisibility(View.INVISIBLE);
            }else{
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            if(position == fragments.size()-1){
                buttonNextPage.setVisibility(View.INVISIBLE);
            }
            else{
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            if (phase == 0 && !preferences.getInstructionsB4ViewedPhase1() && position == fragments.size()-1) {
                preferences.setInstructionsB4ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if (phase == 1 && !preferences.getInstructionsB4ViewedPhase2() && position == fragments.size() -1) {
                preferences.setInstructionsB4ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Run before the cleanup below; the cleanup still runs because the superclass call only
        // starts the close.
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
        isExerciseCompleted=false;
        if(Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }
        // On the first instruction screen nothing has created leftBPM yet, so no row is built.
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header , "motor", "lowerlimbs", "balance");
        }
        if(Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();}

        // Runs whether or not sensors are used; missing log files are skipped inside.
        moveSensorsFiles();

        Intent intent = null;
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

    @Override
    public void onAllSensorsDisconnected() {
        // Losing all sensors clears both offsets, so the next streaming start records a fresh
        // offset.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onAllSensorsStreaming() {
        // offset records the first streaming start; after a stop, pauseOffset turns from the stop
        // time into total paused time. A stop at 10000 ms resumed at 13000 with 0 before gives
        // 3000.
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean scanning) {
        // A scan in progress shows as connecting; a finished scan disconnects the sensors.
        if (scanning) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... objects) {
        // Assumes at least one argument; only battery-level changes are passed on to the
        // generator's listeners, and anything else is ignored.
        Object message = objects[0];

        if (message instanceof SensorMessage) {
            SensorMessage sensorMessage = (SensorMessage) message;

            switch (sensorMessage) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 47789, approval records the Bluetooth permission flag and refusal shows
        // a toast; other results and codes are ignored.
        switch (requestCode) {
            case 47789:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Constants.SensorInfo.isBlePermission = true;
                        break;

                    case Activity.RESULT_CANCELED:
                        Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // we use request code to track what kind of request this is from the onRequestPermissionsResults
            case 61453:
                // pull out the result of permission (and just check the first one, since we are only ever going to have one request at a time)
                if (grantResults.length == 0) {
                    Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // default to an empty string just in case the Permission that doesn't make sense shows up
                    String permissionRecommendation = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                        permissionRecommendation = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }
                    // only show a toast making recommendations for the user if we have a recommendation to make
                    if (!permissionRecommendation.equals("")) {
                        Toast.makeText(this, permissionRecommendation, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Only the first result is read; granting it records the BLE permission flag.
                    Constants.SensorInfo.isBlePermission = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {
        // Function is called for each individual packet

        if(Constants.SensorInfo.useSensors != "Yes")
            return;

        // Frames count only while the generator is streaming, so frames arriving during connection
        // or after a stop are dropped.
        if(mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // timestamp, scaled gyroscope and accelerometer axes
        float[] info = new float[7];
        info[0] = (float) frame.getTimestamp();
        info[1] = (float) frame.getGyroY() * 0.0625F;
        info[2] = (float) -frame.getGyroX() * 0.0625F;
        info[3] = (float) frame.getGyroZ() * 0.0625F;
        info[4] = (float) frame.getAccelY() * 0.0005F;
        info[5] = (float) -frame.getAccelX() * 0.0005F;
        info[6] = (float) frame.getAccelZ() * 0.0005F;

        // The side is taken from the sensor's text before the first colon; anything not matching
        // the left sensor name is treated as the right side.
        String tag = frame.getOriginatingSensor().toString().split(":")[0];
        boolean isLeft = false;
        if (Objects.equals(tag, Constants.SensorInfo.nameLeftSensor)) {
            isLeft = true;
        }
        // Balance B4 algorithm
        String algorithmStatus = algorithm.classify(info, isLeft);
        if (isLeft) {
            Constants.Algorithms.outputL = algorithmStatus;
        }
        else{
            Constants.Algorithms.outputR = algorithmStatus;
        }
    }

    /**
     * Spinner adapter that applies the light font to each item view and to each drop-down view,
     * creating the Typeface from assets on every call.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return textView;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return textView;
        }
    }
}
