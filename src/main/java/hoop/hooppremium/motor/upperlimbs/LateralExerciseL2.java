/*
 * Runs a two-phase lateral arm-raise exercise. Each phase shows an instruction pager, then a
 * settings screen for metronome, music, rhythm and duration, then a timed session paced by
 * metronome messages. The session is split into segments of up to one minute, and each segment has
 * its own tempo, song and Metronome. Every message that reaches a metronome's handler advances the
 * move image, copies feedback text from Constants.Algorithms and updates arm counters. With
 * sensors enabled, incoming frames are classified into Constants.Algorithms.outputL or outputR,
 * and shared static Constants state is reset before each run. Each segment end, phase end and exit
 * without a stored row adds a CSV row to results, and sensor logs are moved into the exercise
 * folder.
 */
package hoop.hooppremium.motor.upperlimbs;

import android.annotation.SuppressLint;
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
 * Implements both BLE callback interfaces itself; when sensors are enabled, initService points the
 * shared BleServiceManager at this instance, so connection, streaming and data events for the
 * whole activity arrive in the callback methods at the end of the class.
 */
public class LateralExerciseL2 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {
    private String LOGGER_TAG = "LOGGER_TAG LateralExerciseL2:";
    private String test = "LiftUpYourArm.csv";
    /**
     * Twenty column names; getTestResult appends its values in exactly this order, so adding or
     * moving a column here needs the same change there.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    private int nbeats = 0;
    /**
     * Written into each row's 'exercise completed' column: true when the timer ran out or a minute
     * segment ended, false when the user stopped or left early.
     */
    private boolean isExerciseCompleted = false;
    /**
     * Set once an end screen is shown; onBackPressed checks it so leaving from an end screen does
     * not add the phase row a second time.
     */
    private boolean isResultSaved = false;
    /**
     * Read from the launching intent; a scheduled run skips the settings screen and takes tempo
     * and duration from intent extras.
     */
    private boolean isScheduled = false;
    private boolean isMetronome, isMusic;

    public int  DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Tick interval of the session CountDownTimer; each tick redraws the mm:ss label and counts
     * toward re-enabling the stop button.
     */
    private int  REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Counted in timer ticks, not milliseconds: after this many ticks, about five seconds at the
     * 1000 ms refresh, the stop button is enabled again.
     */
    private int  DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Pause in ms between starting a segment and launching its metronome task.
     */
    private int  DELAY_TIME_START_METRONOME = 1500;

    //Activity
    private boolean  isPlay = false;
    private CountDownTimer timer = null;
    /**
     * 0 for the first phase, 1 for the second; it selects the instruction pages, move images,
     * which arm's counters are judged and which preference keys are read and written.
     */
    private int phase = 0;
    /**
     * Number of phases; setMoves sets it back to 2 each time it runs.
     */
    private int maxPhase = 2;
    /**
     * Number of move images cycled after the rest image, so moveInstruction must hold nMovements +
     * 1 entries.
     */
    private int nMovements = 2;
    /**
     * counter indexes moveInstruction from the beat handler; counterAux is reset on every message,
     * so counter moves each time.
     */
    private int counter = 0, counterAux = 0;
    private int currentInstructionPosition = 0;
    private Preferences preferences;

    //Metronome and songs
    private int bpm = 40, rhythm, duration, nChanges = 1;
    /**
     * Tempo per segment, one entry per started minute of duration.
     */
    private int[] exercisesBPM;
    /**
     * Current segment, used as the same index into exercisesBPM, songs and metronomes.
     */
    private int index = 0;
    private ArrayList<String> songs;
    private ArrayList<Metronome> metronomes;
    /**
     * Metronome of the current segment; launchMetronome plays it and clears the field when done,
     * and onCompletion waits for it to be cleared.
     */
    private Metronome metronome = null;
    private MediaPlayer mediaPlayer;
    private Handler beepHandler = new Handler();
    private Boolean beep =false;
    /**
     * A fresh task is created for every segment because an AsyncTask instance can only be executed
     * once.
     */
    private launchMetronome metronomeLauncher;

    //GUI
    private int[] moveInstruction;
    private TextView feedback, timeFeedback, tvTimer, tvDots, tvMinutes, tvSeconds;
    private Button buttonNextPage, buttonLastPage, buttonStart, buttonBack, buttonPreferences, buttonRepeat;
    private ImageView images;
    private Button playButton;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    //Filter
    private Algorithms algorithm;

    //Instructions
    private ArrayList<Fragment> fragments;

    //BLE
    private BleServiceManager mServiceManager;
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Paused-time bookkeeping kept by the streaming callbacks; see onAllSensorsStreaming for how
     * the values combine.
     */
    private long pauseOffset;
    private long oldPauseOffset;
    private long offset;
    /**
     * Set by the first streaming frame; only onDataReceived touches it, so later frames do not
     * overwrite Constants.Portabiles.startTimestamp.
     */
    private boolean isFirstTimestampCollected = false;

    //Statistics
    private int lastLeftPosition, lastRightPosition;
    /**
     * Wall-clock ms of the last position change per arm, seeded with the start time by
     * startExercise.
     */
    private double lastLeftTimestamp, lastRightTimestamp;
    private ArrayList<Double> totalLeftTimes, totalRightTimes;
    /**
     * Correct moves, split by whether Constants.Statistics.isMovementInTime was set on that
     * message.
     */
    private int rightMovementsInTime, rightMovementsOutOfTime, leftMovementsInTime, leftMovementsOutOfTime;
    private int rightErrorsInTime, rightErrorsOutOfTime,leftErrorsInTime, leftErrorsOutOfTime;
    /**
     * Milliseconds between successive position changes per arm, averaged into the 'mean bpm (ms)'
     * columns.
     */
    private ArrayList<Double> leftBPM, rightBPM;
    /**
     * Sums of in-time and out-of-time moves, filled by the feedback methods and then read by
     * updateLastResults.
     */
    private int totalLeftMovements, totalRightMovements;

    /**
     * Builds the instruction screen for the current phase. It runs at creation and again before
     * phase 1, so the fragments, adapter and listeners are all rebuilt from scratch each time. The
     * start button stays disabled until this phase's pages were paged to the end once, as recorded
     * in Preferences. After that it opens the settings screen, or goes straight to the exercise
     * for a scheduled run.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replays the speech for the page currently shown.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // An intent carrying EXIT ends this activity; finish() only schedules the close, so
            // the rest of the method still runs.
            if (getIntent().getBooleanExtra("EXIT", false))
                finish();

            tvDots = (TextView)findViewById(R.id.tvDots);
            mPager = (ViewPager)findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<>();
            // Must come before the adapter is created, because the adapter and setDots read
            // fragments.
            setInstructions();
            speak.speakFlush(getResources().getString(R.string.lateral_initial));

            // With sensors off both sensor names are cleared, so every result row reports them as
            // not connected.
            if(Constants.SensorInfo.useSensors == "Yes"){
                initService();
            } else{
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;

            // Sets the move images and phase count that the play screen and beat handler use.
            setMoves();

            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves back one page; onPageSelected then also updates speech, the stored
                    // position and the arrows.
                    if (currentInstructionPosition>0){
                        if(speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition-1);
                        mPager.setCurrentItem(currentInstructionPosition-1);
                    }
                }
            });

            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops at the last page; silencing first keeps the old page's speech from
                    // running over the next page's.
                    if (currentInstructionPosition<fragments.size()-1){
                        if(speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            buttonPreferences = (Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);


            preferences = new Preferences(this);

            // Disabled and greyed until this phase's instructions were viewed once; onPageSelected
            // enables it when the last page is reached.
            if (phase == 0 && !preferences.getInstructionsL2ViewedPhase1()){
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsL2ViewedPhase2()){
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
                    // Scheduled runs skip the settings screen; checkIsScheduled has already set
                    // duration, metronome and music.
                    if(!isScheduled){
                        selectPreferences();
                    }
                    else{
                        initParameters();
                        start();
                    }
                }
            });
        } catch (Exception exp) {
            Log.v(LOGGER_TAG, "Exception: " + exp.toString());
        }
    }

    /**
     * Reads the scheduling extras; getExtras() and its 'isScheduled' entry must exist or the call
     * throws. Boolean.valueOf gives true only for the text 'true' in any letter case. For a
     * scheduled run the 'duration' extra is read as seconds, so 90 becomes 90000 ms, and metronome
     * and music are both forced on.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Shows the settings screen and, when Start is pressed, turns the switches, spinner position
     * and mm:ss duration into fields; initParameters then builds the segment plan from them. The
     * duration starts at 01:00 and is read back from the two text views, so they must always hold
     * numbers.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);
        if(speak != null)
            speak.silence();

        buttonBack = (Button)findViewById(R.id.buttonBack);
        // Hidden on this screen; its listener stops sound and streaming and returns to the
        // instruction pager.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                if(speak != null)
                    speak.shutdown();
                if (metronome != null){
                    // The null check is on the current metronome, but every segment metronome is
                    // paused.
                    for (Metronome metronome: metronomes) {
                        metronome.pause();
                    }
                }

                if(tones!=null){
                    tones.stopTone();
                }

                if(mediaPlayer != null)
                    mediaPlayer.stop();
                isExerciseCompleted = false;

                if(Constants.SensorInfo.useSensors == "Yes")
                    mServiceManager.stopStreaming();

                if(Constants.SensorInfo.useSensors == "Yes")
                    moveSensorsFiles();

                infoTest();
            }
        });

        final TextView tvMetronome = (TextView)findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

        final Switch swMetronome = (Switch) findViewById(R.id.swMetronome);

        final TextView tvMusic = (TextView)findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch swMusic = (Switch) findViewById(R.id.swMusic);

        final TextView tvRhythm = (TextView)findViewById(R.id.tvSpeed);
        tvRhythm.setText(R.string.rhythm);
        Utilities.setFont(tvRhythm, "Montserrat-Light.ttf", this);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getStringArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        final TextView tvDuration = (TextView)findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        final ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers by 5 s but never below 30 s: 00:35 goes to 00:30, and 00:30 stays. The
                // total is split into zero-padded minutes and seconds, so 95 s shows as 01:35.
                Integer prevSeconds = getCurrentDuration();
                if (prevSeconds >= 35)
                    prevSeconds -= 5;
                Integer prevMinutes = prevSeconds / 60;
                String sMinutes = "";
                Integer secs = prevSeconds - prevMinutes * 60;
                String sSeconds = "";

                if (prevMinutes < 10)
                     sMinutes = "0" +  prevMinutes.toString();
                else
                    sMinutes = prevMinutes.toString();

                if (secs < 10)
                    sSeconds = "0" + secs.toString();
                else
                    sSeconds = secs.toString();

                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);
            }
        });

        final ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer newSeconds = getCurrentDuration();
                // Raises by 5 s up to 600 s: 09:55 becomes 10:00, and 10:00 stays.
                if (newSeconds <= 595)
                    newSeconds += 5;
                Integer newMinutes = newSeconds / 60;
                String sMinutes = "";
                Integer secs = newSeconds - newMinutes * 60;
                String sSeconds = "";

                if (newMinutes < 10)
                    sMinutes = "0" +  newMinutes.toString();
                else
                    sMinutes = newMinutes.toString();

                if (secs < 10)
                    sSeconds = "0" + secs.toString();
                else
                    sSeconds = secs.toString();

                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                speak.silence();

                if (swMetronome.isChecked())
                    isMetronome = true;
                else
                    isMetronome = false;

                if (swMusic.isChecked())
                    isMusic = true;
                else
                    isMusic = false;

                // Positions 0, 1 and 2 give 30, 40 and 50 bpm in setExerciseRhythms; position 3
                // picks one of those at random per segment.
                rhythm = spinner.getSelectedItemPosition();

                // Example: 02:30 gives (2 * 60 + 30) * 1000 = 150000 ms.
                duration = (Integer.valueOf(tvMinutes.getText().toString())*60 + (Integer.valueOf(tvSeconds.getText().toString())))* 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares a new run: the segment plan from setRhythms, the image and tick counters, the
     * completion flags, and both shared and local statistics. It must run before start(), since
     * startExercise and the beat handler index metronomes and exercisesBPM.
     */
    private void initParameters() {
        setRhythms();
        counter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * Total seconds shown in the minute and second views, e.g. 01:35 gives 95.
     */
    private int getCurrentDuration() {
        return (Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString())*60 + (Integer.valueOf(tvSeconds.getText().toString()))));
    }

    /**
     * Splits the duration into one-minute segments and counts a partial minute as one more.
     * Scheduled: 90000 ms is 1 full minute with 30 s left, so n = 2. Unscheduled: the minutes view
     * plus one if the seconds are not '00', so 00:30 gives 1 and 10:00 gives 10. The tempo, song
     * and metronome lists are then built with n entries each.
     */
    private void setRhythms() {
        Integer n = 0;
        if ( isScheduled) {
            int d = duration/1000/60;
            n = d;
            d = duration/ 1000 - n * 60;
            if (d != 0)
                n += 1;
        }
        else{
            // Duration
            n = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00"))
                n += 1;
        }

        exercisesBPM = new int[n];
        nChanges = n;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Fills exercisesBPM, then makes the first entry the current tempo and publishes it to
     * Constants.SensorInfo.bpm. A scheduled run uses its 'bpm' extra for every segment.
     */
    private void setExerciseRhythms() {
        if (isScheduled){
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i< exercisesBPM.length; i++){
                exercisesBPM[i] = bpm;
            }
        }
        else{
            // Random rhythm: each segment independently gets 30, 40 or 50 bpm, so neighbouring
            // segments may repeat.
            if (rhythm==3) {
                for (int i = 0; i< exercisesBPM.length; i++){
                    Random random = new Random();
                    int r = random.nextInt(3);
                    int bpm = 0;
                    if (r == 0)
                        bpm = 30;
                    else if (r == 1)
                        bpm = 40;
                    else
                        bpm = 50;
                    exercisesBPM[i] = bpm;
                }
            }
            else {
                // Any rhythm position outside 0 to 3 keeps 40 bpm.
                int bpm = 40;
                if (rhythm == 0)
                    bpm = 30;
                else if (rhythm == 1)
                    bpm = 40;
                else if (rhythm == 2)
                    bpm = 50;

                for (int i = 0; i< exercisesBPM.length; i++)
                    exercisesBPM[i] = bpm;
            }
        }
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * One random song per segment, drawn with replacement so a song can repeat;
     * Constants.Music.music must not be empty, since nextInt needs a positive bound.
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String [] array = Constants.Music.music;
        for (int i=0; i<nChanges; i++){
            int n = new Random().nextInt(array.length);
            songs.add(array[n]);
        }
    }

    /**
     * One Metronome per segment, in the same order as exercisesBPM, so index selects both.
     */
    private void setMetronomes(){
        metronomes = new ArrayList<Metronome>();

        for(int exerciseBPM: exercisesBPM){
            createNewMetronome(exerciseBPM);
        }
    }

    /**
     * Takes the shared BLE manager and event generator from Constants and points their callbacks
     * at this activity. The previous streamingListener is removed before a new one is added, so
     * calling this again for phase 1 does not stack listeners from this field. The listener sets
     * the shared streaming flag once the generator reports STREAMING, and the play button needs
     * that flag before it will start.
     */
    private void initService(){
        this.mServiceManager = Constants.Portabiles.mServiceManager;
        this.mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        this.mServiceManager.setSensorCallback(this);
        this.mServiceManager.setAllSensorCallback(this);

        this.mSensorEventGenerator.removeSensorEventListener(streamingListener);
        this.mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState newState) {
                if (mSensorEventGenerator.getState() == SensorState.STREAMING)
                    Constants.SensorInfo.isSensorsStreaming = true;
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

            }
        });
    }

    /**
     * Resets the shared start timestamp and creates the classifier for this exercise type with the
     * shared window size; onDataReceived passes every frame to it.
     */
    private void initAlgorithm(){
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "LateralL2", Constants.Algorithms.winSize);
    }

    /**
     * Sets the base output folder, plus a per-user subfolder when a current user is set;
     * moveSensorsFiles moves the logs into this folder.
     */
    private void setPath(){
        Constants.Files.filepath = "HOOP/motor/upperlimbs/lateral";
        if (Constants.Files.current_user != "" && Constants.Files.current_user != null)
            Constants.Files.filepath += "/" + Constants.Files.current_user;
    }

    /**
     * Publishes the exercise type to Constants.Algorithms for the shared algorithm code.
     */
    private void setParameters(){
        Constants.Algorithms.exerciseType = "LateralL2";
    }

    /**
     * Builds the three instruction pages in order: an introduction, raising the arm and lowering
     * it. Phase 0 uses the right-arm texts and phase 1 the left-arm ones. setVoiceInstructions
     * speaks the same texts by page index, so both must change together.
     */
    private void setInstructions(){
        // intro fragment
        Bundle args_introduction = new Bundle();
        if (phase == 0)
            args_introduction.putInt("title", R.string.lt2_instructions_firstPhase);
        else
            args_introduction.putInt("title", R.string.lt2_instructions_secondPhase);
        args_introduction.putInt("instruction", R.string.lateral_initial);
        args_introduction.putInt("image", R.drawable.lateralinstruction1);

        MotorTrainingInstruction motor_introduction = new MotorTrainingInstruction();
        motor_introduction.setArguments(args_introduction);

        Bundle args_move_1 = new Bundle();
        if (phase == 0) {
            args_move_1.putInt("title", R.string.lt2_instructions_firstPhase);
            args_move_1.putInt("instruction", R.string.lateral_raise_right_arm_first);
            args_move_1.putInt("image", R.drawable.lateralinstruction3);
        }
        else {
            args_move_1.putInt("title", R.string.lt2_instructions_secondPhase);
            args_move_1.putInt("instruction", R.string.lateral_raise_left_arm_first);
            args_move_1.putInt("image", R.drawable.lateralinstruction4);
        }

        MotorTrainingInstruction move_first = new MotorTrainingInstruction();
        move_first.setArguments(args_move_1);

        Bundle args_move_2 = new Bundle();
        if (phase == 0) {
            args_move_2.putInt("title", R.string.lt2_instructions_firstPhase);
            args_move_2.putInt("instruction", R.string.lateral_lower_right_arm);
            args_move_2.putInt("image", R.drawable.lateralinstruction1);
        }
        else {
            args_move_2.putInt("title", R.string.lt2_instructions_secondPhase);
            args_move_2.putInt("instruction", R.string.lateral_lower_left_arm);
            args_move_2.putInt("image", R.drawable.lateralinstruction1);
        }

        MotorTrainingInstruction move_second = new MotorTrainingInstruction();
        move_second.setArguments(args_move_2);

        fragments.add(motor_introduction);
        fragments.add(move_first);
        fragments.add(move_second);
    }

    /**
     * Shows the play screen with the timer, feedback texts and move image; nothing moves until the
     * play button is pressed. Its back button ends the whole exercise from here, and it records a
     * row only if the statistics lists exist.
     */
    private void start(){
        try {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button)findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    if(speak != null)
                        speak.shutdown();

                    if (metronome != null){
                        for (Metronome metronome: metronomes) {
                             metronome.pause();
                        }
                    }
                    if(tones!=null){
                        tones.stopTone();
                    }

                    if(mediaPlayer != null)
                        mediaPlayer.stop();

                    isExerciseCompleted = false;
                    if(Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    // get result
                    if (leftBPM != null && rightBPM != null){
                        getTestResult();
                    }

                    // write file
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    Intent intent;
                    if (isScheduled)
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);

                    // CLEAR_TOP removes activities above the target if the target is already in
                    // the stack; EXIT is the same extra that infoTest checks on its own intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            feedback = (TextView)findViewById(R.id.tvFeedback);
            timeFeedback = (TextView)findViewById(R.id.tvTimeFeedback);

            tvTimer = (TextView)findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            playButton = (Button)findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            images = (ImageView)findViewById(R.id.imgInstructions);
            // Shows the rest image before the first message.
            if(nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);

        } catch (Exception exp) {
            Log.v(LOGGER_TAG, "Exception: " + exp.toString());
        }
    }

    /**
     * Toggles the session. With sensors on, a press is ignored until streaming has been reported,
     * so the button does nothing while sensors are still connecting. A press while playing stops
     * the session early.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();

            if (!isPlay){
                // start exercise
                if(Constants.SensorInfo.useSensors == "Yes") {
                    String sensorState = mSensorEventGenerator.getState().toString();
                    if(Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                } else{
                    startExercise();
                }
            } else {
                // stop exercise
                finishExercise();
            }
        }
    };

    /**
     * Timer ticks since the session started; compared with DISABLE_TIME_MILLISECONDS to re-enable
     * the stop button.
     */
    private int enableCounter;
    /**
     * Starts the music, the first segment's metronome and a countdown for the full duration. The
     * stop button stays disabled until enableCounter reaches DISABLE_TIME_MILLISECONDS ticks. Both
     * last timestamps are seeded with the current time, so each arm's first interval is measured
     * from the start.
     */
    private void startExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted=true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if(Constants.SensorInfo.useSensors == "Yes") {
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            // When the shared generator reports a lost connection, both sensor names are cleared,
            // so later rows report the sensors as not connected.
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState newState) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

                }
            });
        }

        // Ticks once per second and runs for the whole duration while update() switches segments
        // underneath it.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            public void onTick(long millisUntilFinished) {
                // Example: 65400 ms left gives 65 s, which is 1 minute and 5 seconds, shown as
                // 01:05.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                String textMinutes = "";

                if (minutes > 9)
                    textMinutes += String.valueOf(minutes);
                else
                    textMinutes += "0" + String.valueOf(minutes);

                seconds -= minutes * 60;
                String textSeconds = "";
                if (seconds > 9)
                    textSeconds += String.valueOf(seconds);
                else
                    textSeconds += "0" + String.valueOf(seconds);

                tvTimer.setText(textMinutes + ":" + textSeconds);

                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS)
                    playButton.setEnabled(true);
            }

            // Natural end of the session, so the row is marked completed. After phase 0 the screen
            // between phases follows. After the last phase, streaming stops, the file is written
            // if storage is enabled, sensor logs are moved and the final screen is shown.
            public void onFinish() {
                for (Metronome metronome: metronomes) {
                    metronome.pause();
                }

                if(mediaPlayer != null)
                    mediaPlayer.stop();

                if(metronome != null)
                    metronome.pause();
                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;
                // With maxPhase 2, only phase 0 takes the path to the screen between phases.
                if (phase < maxPhase-1)
                    finishPhase();
                else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();
                    // write file
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Cancels any previous countdown, resets the per-segment message count, and starts the current
     * segment's song. After DELAY_TIME_START_METRONOME it runs the segment's metronome in a
     * background task.
     */
    private void restart(){
        init();
        timerCounter = 0;
        if(isMusic){
            playSong();
        }

        // index is 0 here on a fresh run, set by restartExercise or the phase change.
        metronome = metronomes.get(index);
        metronomeLauncher= new launchMetronome();
        CountDownTimer countDownBeginExercise = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
    }

    private void init(){
        if (timer != null)
            timer.cancel();
    }

    /**
     * Phase 0 and phase 1 differ only in the raised-arm image at index 1; entries 0 and 2 are the
     * same rest image.
     */
    private void setMoves(){
        maxPhase = 2;
        nMovements = 2;

        if (phase==0) {
            moveInstruction = new int[]{
                    R.drawable.lateralmove1,
                    R.drawable.lateralmove3,
                    R.drawable.lateralmove1,
            };
        }
        else{
            moveInstruction = new int[]{
                    R.drawable.lateralmove1,
                    R.drawable.lateralmove4,
                    R.drawable.lateralmove1,
            };
        }
    }

    /**
     * Early stop from the play button: the run is marked not completed, a row is recorded, and the
     * same phase branching as the timer's onFinish follows. After the last phase it also hands the
     * BLE manager and generator back to Constants and clears the streaming flag that the play
     * button checks.
     */
    private void finishExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for (Metronome metronome: metronomes) {
            metronome.pause();
        }
        if (timer != null)
            timer.cancel();
        if(mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted=false;

        getTestResult();

        if (phase < maxPhase-1)
            finishPhase();
        else {
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();

            // write file
            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");

            if(Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                // Save variables
                Constants.Portabiles.mServiceManager =  this.mServiceManager;
                Constants.Portabiles.mSensorEventGenerator =  this.mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    // results
    private void getTestResult() {
        // mean BPM
        double [] leftList = new double [leftBPM.size()];
        // Mean interval between position changes for each arm, in ms; the list is copied into a
        // primitive array for Statistics.
        for (int i=0; i<leftBPM.size(); i++)
            leftList[i] = leftBPM.get(i);
        // Locale.ENGLISH keeps a dot as the decimal separator, so the value cannot add a comma to
        // the CSV row; e.g. 1500.0 becomes 1500.00.
        String leftBPMMeanTime = String.format(Locale.ENGLISH, "%.2f",new Statistics(leftList).getMean());

        double [] rightList = new double [rightBPM.size()];
        for (int i=0; i<rightBPM.size(); i++)
            rightList[i] = rightBPM.get(i);
        String rightBPMMeanTime = String.format(Locale.ENGLISH, "%.2f",new Statistics(rightList).getMean());

        // save result
        StringBuilder info = new StringBuilder();
        // Adds one CSV row for the current phase and segment to the inherited results list, with
        // the same twenty columns as header.
        @SuppressLint("SimpleDateFormat") String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A sensor counts as connected only while its name is non-empty; the connection-lost
        // listener and the exit paths clear these names.
        boolean isLeftSensorConnected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRightSensorConnected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        // The duration column is the current segment's length from getDurationChange and bpm is
        // its tempo. The counts are cumulative since the last restartStatistics, because update()
        // does not reset them.
        info.append(timestamp + ", ")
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
                .append(leftBPMMeanTime + ", ")
                .append(rightBPMMeanTime + ", ")
                .append(Boolean.toString(isLeftSensorConnected) + ", ")
                .append(Boolean.toString(isRightSensorConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");
        results.add(String.valueOf(info));

    }

    /**
     * Builds L2_, then the date and time joined by underscores, then _ and the test name, so each
     * write gets a different name down to the second.
     */
    private String getFilenameExercise() {
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        return "L2_" + timestamp + "_" + test;
    }

    //Feedback methods
    private String getFeedbackMessage() {
        // Picks the spoken end text; without sensors it is always the end-of-test message. With
        // sensors, phase 0 judges the right counters and phase 1 the left ones. Beating any last
        // result gives the new-best text. Reaching or passing a best value stores it and gives the
        // record text, which wins because it is set later. Ties count as records because those
        // comparisons use >=.
        String toSpeak = getResources().getString(R.string.endTestMessage);
        if(Constants.SensorInfo.useSensors == "Yes") {
            double [] leftList = new double [leftBPM.size()];
            for (int i=0; i<leftBPM.size(); i++)
                leftList[i] = leftBPM.get(i);
            double leftMean = new Statistics(leftList).getMean();

            double [] rightList = new double [rightBPM.size()];
            for (int i=0; i<rightBPM.size(); i++)
                rightList[i] = rightBPM.get(i);
            double rightMean = new Statistics(rightList).getMean();

            // The totals are kept in fields because updateLastResults stores them after this
            // method runs.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int totalLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int totalRightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            if (phase == 0) {
                if (totalRightMovements > preferences.getLastCorrectResultL2Phase1() ||
                    totalRightErrors < preferences.getLastErrorsResultL2Phase1() ||
                    rightMovementsInTime > preferences.getLastMRTResultL2Phase1())
                    toSpeak = getResources().getString(R.string.feedback_newBestResult);
                // Best values are updated here, before updateLastResults, so getFeedbackImage must
                // run first to compare against the old best.
                if (totalRightMovements >= preferences.getBestCorrectResultL2Phase1()) {
                    preferences.setBestCorrectResultL2Phase1(totalRightMovements);
                    toSpeak = getResources().getString(R.string.feedback_newRecord);
                }
                if (rightMovementsInTime >= preferences.getBestMRTResultL2Phase1()) {
                    preferences.setBestMRTResultL2Phase1(rightMovementsInTime);
                    toSpeak = getResources().getString(R.string.feedback_newRecord);
                }
            }
            else {
                if (totalLeftMovements > preferences.getLastCorrectResultL2Phase2() ||
                    totalLeftErrors < preferences.getLastErrorsResultL2Phase2() ||
                    leftMovementsInTime > preferences.getLastMRTResultL2Phase2())
                    toSpeak = getResources().getString(R.string.feedback_newBestResult);
                if (totalLeftMovements >= preferences.getBestCorrectResultL2Phase2()) {
                    preferences.setBestCorrectResultL2Phase2(totalLeftMovements);
                    toSpeak = getResources().getString(R.string.feedback_newRecord);
                }
                if (leftMovementsInTime >= preferences.getBestMRTResultL2Phase2()) {
                    preferences.setBestMRTResultL2Phase2(leftMovementsInTime);
                    toSpeak = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }

        return toSpeak;
    }

    /**
     * Chooses the end image: a clap by default, a diploma when the judged arm's total or in-time
     * count beats the last result, and an award when either beats the stored best, which overrides
     * the diploma. Errors are not considered and the comparisons are strict, so equalling the best
     * gives no award.
     */
    private int getFeedbackImage() {
        Integer toShow = R.drawable.clap;
        if(Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0) {
                if (totalRightMovements > preferences.getLastCorrectResultL2Phase1() ||
                        rightMovementsInTime > preferences.getLastMRTResultL2Phase1()
                )
                    toShow = R.drawable.icon_diploma;
                if (totalRightMovements > preferences.getBestCorrectResultL2Phase1() ||
                        rightMovementsInTime > preferences.getBestMRTResultL2Phase1()
                )
                    toShow = R.drawable.icon_award;
            }
            else {
                if (totalLeftMovements > preferences.getLastCorrectResultL2Phase2() ||
                        leftMovementsInTime > preferences.getLastMRTResultL2Phase2()
                )
                    toShow = R.drawable.icon_diploma;
                if (totalLeftMovements > preferences.getBestCorrectResultL2Phase2() ||
                        leftMovementsInTime > preferences.getBestMRTResultL2Phase2()
                )
                    toShow = R.drawable.icon_award;
            }
        }
        return toShow;
    }

    /**
     * Stores this phase's totals as the last values the next run is compared with; it relies on
     * the totals the feedback methods computed just before.
     */
    private void updateLastResults() {
        if (phase == 0) {
            preferences.setLastCorrectResultL2Phase1(totalRightMovements);
            preferences.setLastMRTResultL2Phase1(rightMovementsInTime);
        }
        else {
            preferences.setLastCorrectResultL2Phase2(totalLeftMovements);
            preferences.setLastMRTResultL2Phase2(leftMovementsInTime);
        }
    }

    //Scheduling methods
    private int getDurationChange() {
        // Length in ms of the current segment: a full 60000 unless it is the last, partial minute.
        // For duration 90000, index 0 gives 60000. Index 1 gives 90000 - 120000 < 0, so it returns
        // 90000 - 60000 = 30000.
        int d = duration - (index+1)*60000;
        if (d<0)
            return duration - index*60000;
        else
            return 60000;
    }

    //Sensor methods
    private void moveSensorsFiles() {
        // Moves the two sensor log files from the shared motor folder into the exercise folder
        // chosen by setPath, prefixing each with the arm it belongs to. Files that do not exist
        // are skipped.
        @SuppressLint("SdCardPath") File sensors = new File(Environment.getExternalStorageDirectory() + "/HOOP/motor/");
        File targetLocation = new File(Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath);
        File file1 = new File(sensors, Constants.Files.filename1);
        File file2 = new File(sensors, Constants.Files.filename2);
        File dest;
        String sensorID1,sensorID2;
        String newName1, newName2;

        // The sensor ID is the part of the file name before the first underscore, e.g.
        // 'AB12_log.csv' gives 'AB12'.
        sensorID1 = Constants.Files.filename1.split("_")[0];
        sensorID2 = Constants.Files.filename2.split("_")[0];

        // If the left sensor's name matches file 1's ID, file 1 is left and file 2 right; any
        // other case, including an empty left name, labels them the other way round.
        if (Constants.SensorInfo.nameLeftSensor.equals(sensorID1)) {
            newName1 = "L2_Left_" + Constants.Files.filename1;
            newName2 = "L2_Right_" + Constants.Files.filename2;
        }
        else {
            newName1 = "L2_Right_" + Constants.Files.filename1;
            newName2 = "L2_Left_" + Constants.Files.filename2;
        }

        if (file1.exists()){
            dest = new File(targetLocation, newName1);
            file1.renameTo(dest);
        }
        if (file2.exists()){
            dest  = new File(targetLocation, newName2);
            file2.renameTo(dest);
        }
    }

    //Restart methods
    private void restartAlgorithmParameters(){
        // Resets the classifier's shared state in Constants.Algorithms and Constants.SensorData so
        // nothing from a previous phase or run carries over. This includes the per-side
        // first-sample flags and the reaction-time bounds, set to 270 and 1200.
        Constants.Algorithms.isFirstTimestampCollected = false;
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right= true;

        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.isAlgorithmInit =false;
        Constants.Algorithms.min_reaction_time = 270;
        Constants.Algorithms.max_reaction_time = 1200;

        // hasNext is true only for phase 0.
        if(phase == 0)
            Constants.Algorithms.hasNext = true;
        else
            Constants.Algorithms.hasNext = false;
    }

    /**
     * Zeroes the shared counters in Constants and every local counter, and replaces the interval
     * lists with new empty ones. getTestResult reads leftBPM and rightBPM without a null check, so
     * this must have run once before any row is recorded.
     */
    private void restartStatistics(){
        // General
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
     * Runs from the final screen's repeat button. It rereads scheduling, returns to phase 0 and
     * segment 0, restarts sensor streaming and marks it active, and resets all statistics. Then it
     * opens the settings screen, or the play screen directly for a scheduled run. The instruction
     * pager is not shown again.
     */
    private void restartExercise() {
        checkIsScheduled();
        phase = 0;
        setMoves();
        setPath();
        setParameters();
        isPlay =false;

        if(Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;

        restartAlgorithmParameters();
        restartStatistics();

        if (!isScheduled)
            selectPreferences();
        else{
            initParameters();
            start();
        }
    }

    // Statistics
    private void updateStatistics() {
        // Called on every handler message while playing. On the arm that should rest, position -1
        // or 1 counts as an error. On the moving arm, a change to any value other than -1 is a
        // correct move, and -1 or no change is an error. Example in phase 0, in time: right goes
        // from 0 to 1, so rightMovementsInTime rises. On the next message it is still 1, so
        // rightErrorsInTime rises.
        int currentLeftPosition, currentRightPosition;
        double currentLeftTimestamp, currentRightTimestamp;

        // Phase 1 swaps the sources: Constants rightPosition feeds the left counters and
        // leftPosition the right ones, so in both phases the judged arm reads rightPosition.
        if (phase == 0) {
            currentLeftPosition = Constants.Statistics.leftPosition;
            currentRightPosition = Constants.Statistics.rightPosition;
        }
        else {
            currentLeftPosition = Constants.Statistics.rightPosition;
            currentRightPosition = Constants.Statistics.leftPosition;
        }

        if (phase == 0) {
            // isMovementInTime is read as the shared algorithm has set it at the moment of this
            // message.
            if (Constants.Statistics.isMovementInTime) {
                if (currentLeftPosition == -1 || currentLeftPosition == 1)
                    leftErrorsInTime++;

                if (currentRightPosition != -1 && currentRightPosition != lastRightPosition)
                    rightMovementsInTime++;

                if (currentRightPosition == -1 || currentRightPosition == lastRightPosition)
                    rightErrorsInTime++;
            } else {
                if (currentLeftPosition == -1 || currentLeftPosition == 1)
                    leftErrorsOutOfTime++;

                if (currentRightPosition != -1 && currentRightPosition != lastRightPosition)
                    rightMovementsOutOfTime++;

                if (currentRightPosition == -1 || currentRightPosition == lastRightPosition)
                    rightErrorsOutOfTime++;
            }
        }
        else {
            if (Constants.Statistics.isMovementInTime) {
                if (currentLeftPosition != -1 && currentLeftPosition != lastLeftPosition)
                    leftMovementsInTime++;

                if (currentLeftPosition == -1 || currentLeftPosition == lastLeftPosition)
                    leftErrorsInTime++;

                if (currentRightPosition == -1 || currentRightPosition == 1)
                    rightErrorsInTime++;
            } else {
                if (currentLeftPosition != -1 && currentLeftPosition != lastLeftPosition)
                    leftMovementsOutOfTime++;

                if (currentLeftPosition == -1 || currentLeftPosition == lastLeftPosition)
                    leftErrorsOutOfTime++;

                if (currentRightPosition == -1 || currentRightPosition == 1)
                    rightErrorsOutOfTime++;
            }
        }

        // The intervals are recorded only when a position changes, and startExercise seeds both
        // last timestamps.
        if (currentLeftPosition != lastLeftPosition) {
            currentLeftTimestamp = System.currentTimeMillis();
            // Stored as current minus last: two changes 1500 ms apart add 1500.
            leftBPM.add(currentLeftTimestamp - lastLeftTimestamp);
            lastLeftTimestamp = currentLeftTimestamp;
        }
        if (currentRightPosition != lastRightPosition) {
            currentRightTimestamp = System.currentTimeMillis();
            rightBPM.add(currentRightTimestamp - lastRightTimestamp);
            lastRightTimestamp = currentRightTimestamp;
        }

        lastLeftPosition = currentLeftPosition;
        lastRightPosition = currentRightPosition;
    }

    // Finish

    private void finishPhase(){
        // Shows the end screen between phases. isResultSaved is set so that leaving with back here
        // does not add this phase's row again. No file is written here; writing happens on the
        // final-phase and exit paths.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        // Image before message: getFeedbackMessage raises the best values, and the image must
        // compare against the old ones.
        image.setBackgroundResource(getFeedbackImage());

        TextView finalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        finalMessage.setText(getFeedbackMessage());
        Utilities.setFont(finalMessage, "Montserrat-Light.ttf", this);

        // Last results are saved after both feedback calls, so both calls compare with the
        // previous run.
        if(Constants.SensorInfo.useSensors == "Yes")
            updateLastResults();

        Button newTest= (Button)findViewById(R.id.buttonNewOrNextTest);
        newTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(newTest, "Montserrat-Light.ttf", this);
        // Only one button is offered here, relabelled to lead to the next phase.
        newTest.setVisibility(View.INVISIBLE);

        Button exit = (Button)findViewById(R.id.buttonEndExit);
        exit.setText(R.string.buttonNextPhase);
        Utilities.setFont(exit, "Montserrat-Light.ttf", this);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next phase and resets the segment index. infoTest then rebuilds the
                // instructions, and the next start path reruns initParameters, which rebuilds the
                // segment plan.
                phase += 1;
                isPlay = false;
                index = 0;

                if(phase >= maxPhase){
                    finishTest();
                }
                else{
                    infoTest();
                }
            }
        });
    }

    /**
     * Shows the final screen after the last phase with the same image and message logic, then
     * offers to repeat (restartExercise) or to leave. Leaving hands the BLE objects back to
     * Constants and clears the sensor names and flags. It then opens the recommendations screen
     * for scheduled runs or the exercise list otherwise. Exceptions while building the screen are
     * ignored.
     */
    private void finishTest(){
        try{
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            TextView finalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            finalMessage.setText(getFeedbackMessage());
            Utilities.setFont(finalMessage, "Montserrat-Light.ttf", this);

            if(Constants.SensorInfo.useSensors == "Yes")
                updateLastResults();

            Button newTest= (Button)findViewById(R.id.buttonNewOrNextTest);
            newTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(newTest, "Montserrat-Light.ttf", this);
            newTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button exit = (Button)findViewById(R.id.buttonEndExit);
            exit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(exit, "Montserrat-Light.ttf", this);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        Constants.Portabiles.mServiceManager =  mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator =  mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent;
                    if (isScheduled)
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);

                    startActivity(intent);
                    finish();
                }
            });
        }
        catch(Exception exp) {

        }
    }

    //Slide view and Instructions methods
    private void setDots(int selectedPage){
        // One mark per page, filled for the selected page and hollow for the rest; with three
        // pages and page 1 selected the text is ' ○  ●  ○ '.
        String string = "";
        for (int i=0; i<fragments.size(); i++){
            if (i == selectedPage) string+= " \u25cf ";
            else string += " \u25cb ";
        }
        tvDots.setText(string);
    }

    /**
     * Speaks the text of the given page; pages 1 and 2 depend on the phase, and positions outside
     * 0 to 2 speak nothing.
     */
    private void setVoiceInstructions(int position){
        if (position == 0){
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_initial));
        }
        if (position == 1){
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.lateral_raise_right_arm_first));
            else
                speak.speakFlush(getResources().getString(R.string.lateral_raise_left_arm_first));
        }
        if (position == 2){
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.lateral_lower_right_arm));
            else
                speak.speakFlush(getResources().getString(R.string.lateral_lower_left_arm));
        }
    }

    /**
     * Keeps the pager controls in step with the visible page: dots, speech, stored position and
     * arrow visibility.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;

            if (position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);

            if (position == fragments.size()-1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);

            // Reaching the last page for the first time in a phase records it in Preferences and
            // enables the start button; later visits skip this because the flag is already set.
            if (phase == 0 && !preferences.getInstructionsL2ViewedPhase1() && position == fragments.size()-1){
                preferences.setInstructionsL2ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if (phase == 1 && !preferences.getInstructionsL2ViewedPhase2() && position == fragments.size()-1){
                preferences.setInstructionsL2ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    //Metronome methods
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        /**
         * Plays the current metronome off the main thread; the int play() returns is kept, minus
         * two, in nbeats. The field is read once into current, so a switch by update() does not
         * redirect this task. Afterwards the field is cleared only if it still holds the same
         * metronome, which leaves the next segment's metronome in place.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Metronome current = metronome;
            if (current != null) {
                int n = current.play();
                nbeats = n - 2;
                current.stop();
                if (metronome == current)
                    metronome = null;
            }
            return null;
        }

        /**
         * Works on the shared field, not on the task: it stops the current metronome and clears
         * the field. This method takes no arguments and is separate from
         * AsyncTask.cancel(boolean).
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * The handler is attached whether or not the metronome is audible; only the two sound settings
     * change, to 500 when the metronome switch is on and 0 otherwise.
     */
    private void createNewMetronome(int bpm){
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if (isMetronome){
            metronome.setBeatSound(500);
            metronome.setSound(500);
        }
        else{
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }
        metronomes.add(metronome);
    }

    /**
     * On song completion, pauses the current metronome and loops until another thread clears the
     * field, through launchMetronome or cancel. It then creates a replacement at the current tempo
     * with both sounds at 0. This runs on a new thread, so the waiting loop does not hold the
     * caller's thread.
     */
    public void onCompletion(MediaPlayer mpn) {
        new Thread(new Runnable() {
            public void run() {
                if (metronome!=null) {
                    metronome.pause();
                    while (metronome != null) {

                    }
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        }).start();
    }

    /**
     * Returns a new Handler, bound to the calling thread's looper, that runs once per message from
     * a metronome. While playing, it advances the move image, copies the shared feedback texts to
     * the screen, counts messages toward the segment switch and updates statistics.
     */
    private Handler getHandler() {
        return (new Handler() {
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay) {
                    counterAux++;
                    // counterAux is reset as soon as it reaches 1, so counter advances on every
                    // message and cycles 1, 2, 1, 2 once it passes nMovements.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if (counter > nMovements) counter = 1;

                    if(nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // If messages arrive once per beat, bpm of them take one minute, e.g. 40
                    // messages at 40 bpm. The switch happens only while segments remain, so the
                    // last segment runs until the timer ends.
                    if (timerCounter == bpm) {
                        if (isPlay && index < nChanges -1) {
                            update();
                        }
                    }
                    updateStatistics();
                }
                // beep becomes true half a beat later: 60000 / 40 / 2 = 750 ms at 40 bpm.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, 60000 / bpm / 2);
            }
        });
    }

    /**
     * Messages counted in the current segment; reset whenever a segment starts.
     */
    private int timerCounter;

    /**
     * Replaces the player with one for the current segment's song, at half volume. The name is
     * resolved by getIdentifier with no default type, so each entry in songs must include its
     * resource type, such as 'raw/name'.
     */
    private void playSong(){
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }
        String songName = songs.get(index);

        // The old player is released before create, and the field is then replaced, so the
        // released player is not used again.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songName, null, getPackageName()));

        mediaPlayer.setVolume(0.5f, 0.5f);

        mediaPlayer.start();
   }

    /**
     * Switches to the next minute segment. It records a completed row for the segment that ended,
     * stops its metronome and advances index. Then it restarts the music with the next song and
     * launches that segment's metronome after the usual delay. Statistics are not reset, so each
     * row's counts include earlier segments.
     */
    private void update(){
        isExerciseCompleted = true;
        getTestResult(); // write result

        if (metronome!=null) metronome.pause();
        if (metronomeLauncher!=null) metronomeLauncher.cancel();
        // index moves only after the row is recorded, so that row's duration and bpm still
        // describe the finished segment.
        index++;
        if(mediaPlayer!=null) mediaPlayer.stop();
        if(isMusic) playSong();
        // The beat handler calls update only while index < nChanges - 1, so the new index stays
        // inside exercisesBPM and metronomes.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        CountDownTimer countDownBeginExercise = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
        timerCounter = 0;
    }

    // GUI
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Serves pages straight from fragments; infoTest creates a new adapter each time it
         * rebuilds the list.
         */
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

    // Spinner
    private class MyArrayAdapter extends ArrayAdapter<String> {
        /**
         * Spinner adapter that applies the same font file to every row it builds, both in the
         * closed spinner and in the drop-down.
         */
        public MyArrayAdapter(Context context, int textViewResourceId){
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView (int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)super.getView(position, convertView, parent);
            // Loads the font from assets on each call.
            view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return view;
        }

        @Override
        public TextView getDropDownView (int position, View convertView, ViewGroup parent){
            TextView view = (TextView)super.getView(position, convertView, parent);
            view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return view;
        }
    }

    // Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: scheduling extras must be read before infoTest wires the start button,
        // and the classifier must exist before sensor frames arrive. Any exception is logged, and
        // the screen stays as far as it got.
        try{
            checkIsScheduled();
            initAlgorithm();
            infoTest();
        } catch (Exception exp) {
            Log.v(LOGGER_TAG, "Exception: " + exp.toString());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        // Stops speech, the countdown, every segment metronome and the music player, then releases
        // the player as the activity goes away.
        if(speak != null)
            speak.shutdown();

        if (timer != null)
            timer.cancel();

        if (metronome != null){
            for (Metronome metronome: metronomes) {
                metronome.pause();
            }
        }

        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {

    }

    // BLE
    @Override
    public void onAllSensorsDisconnected() {
        // With all sensors gone, the generator goes back to DISCONNECTED and both time offsets
        // restart from zero.
        this.mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        this.offset  = 0L;
        this.pauseOffset = 0L;
    }

    @Override
    public void onAllSensorsConnected() {
        this.mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Sensor logging follows the shared Constants.Portabiles.mEnableWriting flag each time all
        // sensors connect.
        if(Constants.Portabiles.mEnableWriting == true)
            this.mServiceManager.enableLogging();
        else
            this.mServiceManager.disableLogging();
    }

    @Override
    public void onAllSensorsStreaming() {

        // offset keeps the time streaming first began, and pauseOffset accumulates paused time. A
        // stop at 10000 with nothing paused before sets pauseOffset to 10000 and oldPauseOffset to
        // 0; resuming at 13000 gives 13000 - 10000 + 0 = 3000. A second stop at 20000 and resume
        // at 22000 gives 2000 + 3000 = 5000.
        if (this.offset  == 0L) {
            this.offset  = System.currentTimeMillis();
        }
        if (this.pauseOffset != 0L) {
            this.pauseOffset  = System.currentTimeMillis() - this.pauseOffset + this.oldPauseOffset;

        }

        this.mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean sensorsFound) {
        // Found sensors move the generator to CONNECTING; if none are found, the manager
        // disconnects.
        if(sensorsFound)
            this.mSensorEventGenerator.setState(SensorState.CONNECTING);
        else
            this.mServiceManager.disconnectSensors();
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        // Records the stop time for onAllSensorsStreaming and keeps the paused total so far in
        // oldPauseOffset.
        this.mSensorEventGenerator.setState(SensorState.CONNECTED);
        this.oldPauseOffset = this.pauseOffset;
        this.pauseOffset  = System.currentTimeMillis();

    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... args) {
        // Only battery level changes are forwarded to the generator's listeners; other messages
        // and non-message arguments are dropped. args must hold at least one element.
        if (args[0] instanceof SensorMessage) {
            SensorMessage message = (SensorMessage) args[0];
            switch (message) {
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
        // Connection of a single sensor is broadcast as a CONNECTED state event.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth enable request
        if (requestCode == 47789) {
            // Granting sets the shared permission flag; cancelling only shows a toast and leaves
            // the flag as it was.
            switch(resultCode) {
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
        // Location permission request needed for BLE scanning
        if (requestCode == 61453) {
            // Only the first permission's result is checked. An empty result shows a generic
            // toast. A denial shows a toast only for the two location permissions, and a grant
            // sets the shared permission flag.
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String errorMessage = "";
                if ("android.permission.ACCESS_COARSE_LOCATION".equals(permissions[0])) {
                    errorMessage += "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }
                else if ("android.permission.ACCESS_FINE_LOCATION".equals(permissions[0])) {
                    errorMessage += "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }
                if (!errorMessage.equals("")) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // Marks the generator CONNECTION_LOST, the state the listener from startExercise checks
        // before clearing the sensor names, then disconnects.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        this.mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        this.mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {
        // Frames are ignored unless sensors are enabled and the generator is STREAMING.
        if (Constants.SensorInfo.useSensors != "Yes") {
            return;
        }
        else {
            if (this.mSensorEventGenerator.getState() != SensorState.STREAMING)
                return;
            else {
                // Only the first streaming frame since creation sets the shared start timestamp,
                // as only this method sets the flag.
                if (!this.isFirstTimestampCollected) {
                    Constants.Portabiles.startTimestamp = hoopDataFrame.getTimestamp();
                    this.isFirstTimestampCollected = true;
                }

                // Axes remapped and scaled before classification
                float[] data = {
                        (float) hoopDataFrame.getTimestamp(),
                        (float) hoopDataFrame.getGyroY() * 0.0625F,
                        (float) -hoopDataFrame.getGyroX() * 0.0625F,
                        (float) hoopDataFrame.getGyroZ() * 0.0625F,
                        (float) hoopDataFrame.getAccelY() * 0.0005F,
                        (float) -hoopDataFrame.getAccelX() * 0.0005F,
                        (float) hoopDataFrame.getAccelZ() * 0.0005F
                };

                // A frame counts as the left sensor's when the text before the first ':' of its
                // originating sensor equals nameLeftSensor; every other frame, including any frame
                // while that name is empty, counts as right. The array holds the timestamp, then
                // gyroscope Y, negated X and Z, then accelerometer Y, negated X and Z, each
                // multiplied by its factor.
                boolean verify_left = Objects.equals(hoopDataFrame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);
                // The state string from the classifier is published to outputL or outputR for the
                // shared algorithm code.
                String state = algorithm.classify(data, verify_left);
                if (verify_left)
                    Constants.Algorithms.outputL = state;
                else
                    Constants.Algorithms.outputR = state;
            }
        }
    }

    @Override
    public void onBackPressed(){
        // The default back handling runs first and finishes the activity, but the cleanup below
        // still runs in this call. It stops speech, metronomes, tones, music and streaming, adds a
        // row only when no end screen has stored one, and writes the file when storage is on. Then
        // it moves the sensor logs and returns to the recommendations screen or the upper-limbs
        // menu.
        super.onBackPressed();

        if(speak != null)
            speak.shutdown();

        if (metronome != null){
            for (Metronome metronome: metronomes) {
                metronome.pause();
            }
        }

        if(tones!=null){
            tones.stopTone();
        }

        if(mediaPlayer != null)
            mediaPlayer.stop();

        isExerciseCompleted = false;

        if(Constants.SensorInfo.useSensors == "Yes")
            mServiceManager.stopStreaming();

        // get result, unless the phase's row is already stored
        if (leftBPM != null && rightBPM != null && !isResultSaved){
            getTestResult();
        }

        // write file, unless the stored rows are already written (on the end screen)
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty()))
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");

        if (Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();

        Intent intent;
        if (isScheduled)
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
