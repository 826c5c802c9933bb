package hoop.hooppremium.motor.lowerlimbs;

import android.Manifest;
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
* Activity to perform the Strengthening Exercise S3 - Sequential rhythm (one leg at a time)
 **/

public class StrengtheningExerciseS3 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    private String LOGGER_TAG = "LOGGER_TAG StrengtheningExerciseS3:";

    // Object responsible to handle sensors data
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Both listeners are kept in fields so the previous instance can be removed from the shared
     * event generator before a new one is added, and so onDestroy can remove both.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Assigned only in initService, which runs only when sensors are in use; most calls on it sit
     * behind the same useSensors check.
     */
    private BleServiceManager mServiceManager;

    // Algorithms objects
    private Algorithms algorithm;

    //boolean variables used to control completion of phases and exercise
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * Read from the "isScheduled" intent extra; when true the customization screen is skipped and
     * duration and bpm come from the intent instead of the user.
     */
    private boolean isScheduled = false;

    //String that store the filename of the motor test.
    private String test = "StrengthenYourLegsSequentially.csv";

    //Variables intended for CSV generation
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left" +
            " correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time," +
            " right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms)," +
            " left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";

    /**
     * Zero-based: phase 0 is the first leg order and phase 1 the swapped order; with maxPhase 2
     * exactly two phases run before finishTest.
     */
    private int phase = 0;
    private int maxPhase = 2;

    // Variables used to show statistics
    private int leftMovementsInTime, leftMovementsOutOfTime, rightMovementsInTime, rightMovementsOutOfTime;
    /**
     * Per-leg movement and error counts for the current phase, incremented once per beat in
     * updateStatistics and cleared by restartStatistics; they are not cleared between rhythm
     * segments, so each CSV row carries totals since the phase began.
     */
    private int leftErrorsInTime, leftErrorsOutOfTime, rightErrorsInTime, rightErrorsOutOfTime;

    /**
     * rhythm is the spinner position (0, 1, 2 fixed tempo, 3 random per minute); duration is the
     * whole phase length in milliseconds; the last positions are the per-leg values from the
     * previous beat, used to detect a change.
     */
    private int rhythm,duration,lastLeftPosition,lastRightPosition;

    /**
     * Wall-clock milliseconds of each leg's last position change, used as the start of the next
     * interval recorded in updateStatistics.
     */
    private double lastLeftTimestamp,lastRightTimestamp;

    /**
     * Despite the names, leftBPM and rightBPM hold the milliseconds between successive position
     * changes of each leg; getTestResult writes their means as the "mean bpm (ms)" columns.
     */
    private ArrayList<Double> leftBPM, rightBPM, totalLeftTimes, totalRightTimes;

    /**
     * Filled in by getFeedbackMessage and getFeedbackImage and then read by updateLastResults, so
     * the end screens must compute feedback before storing last results.
     */
    private int totalLeftMovements,totalRightMovements;

    //  Text Views
    private TextView tvTimer, feedback, timeFeedback, tvSeconds, tvMinutes, tvDots;

    // Buttons
    private Button buttonBack, buttonStart, buttonRepeat, buttonNextPage, buttonLastPage, buttonPreferences, playButton;

    /**
     * Shows the current move picture; the beat handler replaces its background with
     * moveInstruction[counter] on every beat.
     */
    private ImageView images;

    private MediaPlayer mediaPlayer;

    /**
     * One song resource name per one-minute segment, indexed by the same index as metronomes and
     * exercisesBPM.
     */
    private ArrayList<String> songs;

    // TIME MILLIS
    public int DURATION_TEST_MILLISECONDS = 60000;

    /**
     * Tick interval of the exercise countdown, which both refreshes the mm:ss text and increments
     * enableCounter.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;

    /**
     * Compared against enableCounter, which grows by one per timer tick, so with one-second ticks
     * the stop button unlocks after five ticks.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;

    /**
     * Delay between picking a metronome and launching its background task, used both at start and
     * at every segment switch.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    private int nbeats = 0;

    /**
     * True from startExercise until the user stops; the beat handler only counts, updates images
     * and tallies statistics while it is set, and the play button uses it to choose start or
     * finish.
     */
    private boolean isPlay = false;

    private CountDownTimer timer = null;

    /**
     * counter indexes moveInstruction and cycles 1..nMovements; counterAux feeds it; timerCounter
     * counts beats since the last segment switch; enableCounter counts timer ticks; nChanges is
     * the number of one-minute segments.
     */
    private int counter = 0, timerCounter, enableCounter,counterAux = 0, nChanges = 1;

    private int currentInstructionPosition = 0;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private Preferences preferences;

    private ArrayList<Fragment> fragments;
    /**
     * index selects the current segment in exercisesBPM, metronomes and songs; bpm is that
     * segment's tempo; nMovements is set to 4 by setMoves.
     */
    private int index = 0, nMovements = 3, bpm = 40, moveInstruction[], exercisesBPM[];

    /**
     * Metronome currently playing, taken from metronomes; the launch task sets it to null when its
     * play() returns, and onCompletion relies on that.
     */
    private Metronome metronome = null;

    private Handler beepHandler = new Handler();

    /**
     * Cleared when a beat message arrives and set again half a beat later by a delayed runnable.
     */
    private Boolean beep = false;

    private launchMetronome l;

    /**
     * One metronome per segment, built in exercisesBPM order so metronomes.get(index) matches bpm
     * = exercisesBPM[index].
     */
    private ArrayList<Metronome> metronomes;

    /**
     * Lets only the first streamed frame store its timestamp as the shared start timestamp; later
     * frames skip that step.
     */
    private boolean isFirstTimestampCollected = false;

    /**
     * Toggles the run: a first press starts it, a second finishes it; with sensors in use a start
     * press does nothing until isSensorsStreaming has been set by the streaming listener.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            speak.silence();
            if(!isPlay){
                if(Constants.SensorInfo.useSensors == "Yes"){
                    mSensorEventGenerator.getState().toString();
                    if(Constants.SensorInfo.isSensorsStreaming){
                        startExercise();
                    }
                }else {
                    // Sensors are not used
                    startExercise();
                }
            }else {
                finishExercise();
            }
        }
    };

    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        // Keeps the dots, spoken text and arrow buttons in step with the page; the arrows hide at
        // the first and last page so navigation never leaves 0..size-1.
        @Override
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);

            currentInstructionPosition = position;

            if(position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);
            if(position == fragments.size()-1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);

            // The first time the user reaches the last page in a phase, that phase's viewed flag
            // is stored and the start button is enabled; each phase has its own flag, so phase 1
            // instructions must also be paged to the end once.
            if(phase == 0 && !preferences.getInstructionsS3ViewedPhase1()){
                // Enable preferences button
                if(position == fragments.size()-1){
                    preferences.setInstructionsS3ViewedPhase1(true);
                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }
            if(phase == 1 && !preferences.getInstructionsS3ViewedPhase2()){
                // Enable preferences button
                if(position == fragments.size()-1){
                    preferences.setInstructionsS3ViewedPhase2(true);
                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }
        }
    };

    /****
     * CALLBACKS METHODS
     ****/

    @Override
    public void onAllSensorsDisconnected() {
        // Both offsets go back to zero so the next streaming start records a fresh start time and
        // no pause total.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0L;
        pauseOffset = 0L;
    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Sensor-side logging follows the shared write flag each time all sensors connect.
        if(Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else mServiceManager.disableLogging();
    }

    @Override
    public void onAllSensorsStreaming() {
        if(offset == 0L)
            offset = System.currentTimeMillis();
        // pauseOffset holds the stop time while paused and becomes the running pause total on
        // resume: stopped at 10000 ms with 2000 ms already paused, resumed at 13000 ms gives 13000
        // - 10000 + 2000 = 5000 ms.
        if(pauseOffset != 0L)
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean success) {
        if(success) {
            // A failed scan disconnects the sensors instead of moving to CONNECTING.
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        }
        else {
            mServiceManager.disconnectSensors();
        }
    }

    /**
     * Stream timing shared by the streaming callbacks: offset is the first streaming time,
     * pauseOffset and oldPauseOffset accumulate paused time across stop/resume pairs.
     */
    private long offset = 0;
    private long pauseOffset = 0;
    private long oldPauseOffset = 0;

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the running total in oldPauseOffset and stores the stop time, so
        // onAllSensorsStreaming can add the new gap to the total.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... params) {
        // Only battery-level messages are forwarded to the generator's listeners; other messages
        // and non-message first parameters are ignored, and the call expects at least one
        // parameter.
        if(params[0] instanceof SensorMessage)
            switch ((SensorMessage) params[0]) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor,SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result for request code 47789 is handled: OK sets the shared permission flag,
        // cancel shows a toast, other codes do nothing.
        if(requestCode == 47789) {
            switch (resultCode) {
                case RESULT_OK: {
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                }
                    case RESULT_CANCELED: {
                    Toast.makeText(StrengtheningExerciseS3.this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked; an empty array means the request was interrupted
        // and only a toast is shown, and a denial shows a message only when the first permission
        // is a location one.
        if(requestCode == 61453) {
            if(grantResults.length == 0)
                Toast.makeText(StrengtheningExerciseS3.this, "Permissions required!", Toast.LENGTH_SHORT).show();
            else {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Constants.SensorInfo.isBlePermission = true;
                }
                else {
                    String msg = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])
                            || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])){
                        msg = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }
                    if(!msg.equals(""))
                        Toast.makeText(StrengtheningExerciseS3.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        // Marks the shared state as CONNECTION_LOST before disconnecting, which lets the listener
        // added in startExercise clear the sensor names.
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame data) {

        // Frames are dropped unless sensors are in use and the shared state is STREAMING, so
        // nothing reaches the classifier while paused or connecting.
        if (Constants.SensorInfo.useSensors != "Yes") return;
        if (mSensorEventGenerator.getState() != SensorState.STREAMING) return;

        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = data.getTimestamp();
            isFirstTimestampCollected = true;
        }
        // Classifier input: timestamp, then gyro and accel triples with X and Y swapped and the
        // new second axis negated, scaled by fixed factors (0.0625 for gyro, 0.0005 for accel).
        float[] features = {
                (float) data.getTimestamp(),
                (float) data.getGyroY() * 0.0625f,
                (float) -data.getGyroX() * 0.0625f,
                (float) data.getGyroZ() * 0.0625f,
                (float) data.getAccelY() * 0.0005f,
                (float) -data.getAccelX() * 0.0005f,
                (float) data.getAccelZ() * 0.0005f};
        // The side is found by comparing the text before the first colon of the sensor's string
        // form with the stored left sensor name; any other sensor counts as right.
        boolean isLeft = Objects.equals(data.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);
        String strOutput = algorithm.classify(features, isLeft);
        // Results go to shared static fields per side; this class does not read them back, and the
        // beat handler reads its positions from Constants.Statistics instead.
        if (isLeft) Constants.Algorithms.outputL = strOutput;
        else Constants.Algorithms.outputR = strOutput;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Initialize all objects related to test execution
     */
    private void infoTest() {
        // Rebuilds the instruction screen for the current phase: it is called from onCreate, from
        // the customization screen's back button, and after phase 0 to show the swapped leg order.
        // Any exception is logged and swallowed, leaving the screen as far as it got.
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

            // Finishes this screen if it was reached with the EXIT extra set.
            if(getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }
            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager)findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<Fragment>();
            // Needs the list created just above and the current phase, because the second and
            // fourth pages depend on phase.
            setInstructions();

            //voice message initstretchTest
            speak.speakFlush(getResources().getString(R.string.strengthening_initial));

            // Check use sensors
            if(Constants.SensorInfo.useSensors == "Yes"){
                initService();
            }else{
                // Sensors are not used
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();

            // The adapter is set only after setInstructions has filled the list, and setDots(0)
            // needs both the list and tvDots.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            setDots(0);
            currentInstructionPosition = 0;
            // Picks the move-image order for this phase and resets maxPhase to 2.
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Moves back one page; onPageSelected then updates currentInstructionPosition,
                    // dots and voice.
                    if(currentInstructionPosition > 0){
                        if(speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition-1);
                        mPager.setCurrentItem(currentInstructionPosition-1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Moves forward one page while not on the last page.
                    if(currentInstructionPosition < fragments.size()-1){
                        if(speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition+1);
                        mPager.setCurrentItem(currentInstructionPosition+1);
                    }
                }
            });

            // The layout's start button; it stays disabled until the current phase's instruction
            // pages have been viewed to the end once.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);
            // Change preferences button if instructions were not viewed
            if(phase == 0 && !preferences.getInstructionsS3ViewedPhase1()){
                // Disable preferences button
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }else if(phase == 1 && !preferences.getInstructionsS3ViewedPhase2()){
                // Disable preferences button
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }else{
                // Enable preferences button
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scheduled runs skip customization and use the intent's duration and bpm
                    // directly.
                    if(!isScheduled){
                        selectPreferences();
                    }else{
                        initParameters();
                        start();
                    }
                }
            });
        }
        catch (Exception e) {
            Log.v(LOGGER_TAG,"Exception: "+e.toString());
        }
    }

    /**
     * Verify if Exercise is scheduled
     */
    private void checkIsScheduled(){
        // Expects an "isScheduled" extra; scheduled runs also need "duration" in seconds (90
        // becomes 90000 ms) and later "bpm", and they force both metronome and music on.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if(isScheduled){
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Allow user to select preferences of test (music, rhythm, duration)
     */
    private void selectPreferences() {
        // Customization screen: the metronome and music switches, a rhythm spinner and a duration
        // stepper feed the fields that initParameters reads when Start is pressed.
        setContentView(R.layout.customize_motor_exercise);
        if(speak != null)
            speak.silence();
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Stops voice, metronomes, tones, music and streaming, moves raw sensor files and
                // returns to the instruction pager without storing a result row.
                if(speak != null)
                    speak.shutdown();
                if (metronome != null) {
                    for (Metronome m : metronomes) {
                        m.pause();
                    }
                }
                if(tones != null)tones.stopTone();
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                isExerciseCompleted = false;
                if(Constants.SensorInfo.useSensors == "Yes"){
                    mServiceManager.stopStreaming();
                }
                if(Constants.SensorInfo.useSensors == "Yes"){
                    moveSensorsFiles();
                }

                infoTest();
            }
        });

        final Switch switchMetronome = (Switch) findViewById(R.id.swMetronome);
        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

        final Switch switchMusic = (Switch) findViewById(R.id.swMusic);
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        //set the spinner for tempos
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        ArrayAdapter adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton buttonLess = (ImageButton) findViewById(R.id.ibLess);

        buttonLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer value = getCurrentDuration();
                // Steps down by 5 s only from 35 s up, so the shortest duration is 30 s: 00:35
                // becomes 00:30, and 00:30 stays 00:30.
                if(value >= 35){
                    value -= 5;
                }
                // Splits total seconds into zero-padded minutes and seconds, e.g. 95 s shows as 01
                // and 35.
                Integer minutes = value/60;
                Integer seconds = value - (minutes*60);
                String textMinutes = (minutes < 10? "0" + minutes : String.valueOf(minutes));
                String textSeconds = (seconds < 10? "0" + seconds : String.valueOf(seconds));
                tvMinutes.setText(textMinutes);
                tvSeconds.setText(textSeconds);
            }
        });

        ImageButton buttonMore = (ImageButton) findViewById(R.id.ibMore);

        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer value = getCurrentDuration();
                // Steps up by 5 s only up to 595 s, so the longest duration is 10:00: 09:55
                // becomes 10:00, which then stays.
                if(value <= 595){
                    value += 5;
                }
                Integer minutes = value/60;
                Integer seconds = value - (minutes*60);
                String textMinutes = (minutes < 10? "0" + minutes : String.valueOf(minutes));
                String textSeconds = (seconds < 10? "0" + seconds : String.valueOf(seconds));
                tvMinutes.setText(textMinutes);
                tvSeconds.setText(textSeconds);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                speak.silence();
                if(switchMetronome.isChecked())
                    isMetronome = true;
                else
                    isMetronome = false;
                if(switchMusic.isChecked())
                    isMusic = true;
                else
                    isMusic = false;

                // Spinner position 0, 1 or 2 picks a fixed tempo and 3 picks a random tempo per
                // minute in setExerciseRhythms.
                rhythm = spinner.getSelectedItemPosition();
                // Milliseconds from the displayed fields, e.g. 01 and 30 give (60 + 30) * 1000 =
                // 90000.
                duration = (Integer.valueOf(tvMinutes.getText().toString())*60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                initParameters();

                start();
            }
        });
    }

    /**
     * Initialize main parameters of exercise
     */
    private void initParameters(){
        // Set rhythms
        setRhythms();

        counter = 0;
        enableCounter = 0;
        timerCounter = 0;

        isExerciseCompleted = false;
        isResultSaved = false;

        restartAlgorithmParameters();

        restartStatistics();
    }

    /**
     * Get current duration defined by user
     */
    private int getCurrentDuration(){
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString())*60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Splits the phase into one-minute segments, rounding up. Scheduled 150000 ms gives 150000 /
     * 60000 = 2 with 30 s left over, so 3 segments; unscheduled 02:30 gives 2 plus 1 because the
     * seconds are not "00", also 3.
     */
    private void setRhythms(){
        // Define number of rhythms
        Integer rhythmDuration;
        if(isScheduled){
            int durationSeconds = (duration/1000);
            rhythmDuration = duration/60000;
            // Verify if is necessary to use an extra minute
            if(durationSeconds - (rhythmDuration*60) != 0){
                rhythmDuration += 1;
            }
        }else{
            rhythmDuration = Integer.parseInt(tvMinutes.getText().toString());
            if (!"00".equals(tvSeconds.getText().toString())) {
                rhythmDuration += 1;
            }
        }

        exercisesBPM = new int[rhythmDuration];

        // Also bounds the beat handler, which only switches segments while index < nChanges - 1.
        nChanges = rhythmDuration;

        setExerciseRhythms();

        setSongs();

        setMetronomes();
    }
    /**
     * Scheduled runs use the "bpm" extra for every segment; rhythm 3 draws 30, 40 or 50
     * independently per segment; 0, 1 and 2 give 30, 40 and 50 for all segments, and any other
     * value falls back to 40.
     */
    private void setExerciseRhythms(){
        if(isScheduled){
            // Set scheduled rhythm
            int bpmScheduled = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for(int i=0;i<exercisesBPM.length;i++){
                exercisesBPM[i] = bpmScheduled;
            }
        }else{
            if(rhythm == 3){
                for(int i=0;i<exercisesBPM.length;i++){
                    int next = new Random().nextInt(3);
                    int bpm = 0;
                    if(next == 0){
                        bpm = 30;
                    }else if(next == 1){
                        bpm = 40;
                    }else{
                        bpm = 50;
                    }
                    exercisesBPM[i] = bpm;
                }
            }else{
                int bpm = 40;
                if(rhythm == 0){
                    bpm = 30;
                }else if(rhythm == 1){
                    bpm = 40;
                }else if(rhythm == 2){
                    bpm = 50;
                }
                for(int i=0;i<exercisesBPM.length;i++){
                    exercisesBPM[i] = bpm;
                }
            }
        }

        // Set first rhythm of algorithm (left leg bpm and right leg bpm)
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }
    /**
     * Draws one song per segment independently, so the same song can repeat; the local array
     * shadows the field, which is reached through this.songs.
     */
    private void setSongs(){
        songs = new ArrayList<String>();
        int randomNumber;
        String randomSong;
        String[] songs = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            randomNumber = new Random().nextInt(songs.length);
            randomSong = songs[randomNumber];
            this.songs.add(randomSong);
        }
    }
    private void setMetronomes(){

        // Built fresh for each run in exercisesBPM order, so the segment index selects the
        // matching metronome.
        metronomes = new ArrayList<>();

        for(int bepm:exercisesBPM) {
            createNewMetronome(bepm);
        }
    }

    private boolean isMetronome, isMusic;

    /**
     * Reuses the manager and generator kept in Constants, routes their callbacks to this screen,
     * and replaces the streaming listener, whose only job is to raise isSensorsStreaming once the
     * shared state reaches STREAMING, which unlocks the play button.
     */
    private void initService() {

        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(StrengtheningExerciseS3.this);

        mServiceManager.setAllSensorCallback(this);

        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                if(mSensorEventGenerator.getState() == SensorState.STREAMING)
                    Constants.SensorInfo.isSensorsStreaming = true;
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
            }
        });
    }

    private void initAlgorithm(){
        // Zeroes the shared start timestamp before creating the classifier with this exercise's
        // key and the shared window size.
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(this.getApplicationContext(), "StrengthenS3", Constants.Algorithms.winSize);
    }

    /**
     * Defines the folder where the file will be saved.
     */
    private void setPath(){
        // Results go to a per-user subfolder when a current user is set, otherwise straight into
        // the strengthen folder.
        if(Constants.Files.current_user != "" && Constants.Files.current_user != null){
            Constants.Files.filepath = "HOOP"+"/motor/lowerlimbs/" + "strengthen/" + Constants.Files.current_user;
        }else{
            Constants.Files.filepath = "HOOP"+"/motor/lowerlimbs/" + "strengthen";
        }
    }

    /**
     * Define parameters for the algorithm
     */
    private void setParameters(){
        Constants.Algorithms.exerciseType = "StrengthenS3";
    }

    /**
     * Set the Instructions of this strengthening test
     */
    private void setInstructions(){

        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.st3_instructions);
        bundle.putInt("instruction", R.string.strengthening_initial);
        bundle.putInt("image", R.drawable.stretchinstruction1);
        MotorTrainingInstruction frag = new MotorTrainingInstruction();
        frag.setArguments(bundle);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.st3_instructions);
        if(phase == 0){
            bundle2.putInt("instruction", R.string.strengthening_right_leg);
            bundle2.putInt("image", R.drawable.stretchinstruction3);
        }else{
            bundle2.putInt("instruction", R.string.strengthening_left_leg);
            bundle2.putInt("image", R.drawable.stretchinstruction4);
        }
        MotorTrainingInstruction frag2 = new MotorTrainingInstruction();
        frag2.setArguments(bundle2);

        Bundle bundle8 = new Bundle();
        bundle8.putInt("title", R.string.st3_instructions);
        bundle8.putInt("instruction", R.string.strengthening_neutral_simple);
        bundle8.putInt("image", R.drawable.stretchinstruction1);
        MotorTrainingInstruction frag8 = new MotorTrainingInstruction();
        frag8.setArguments(bundle8);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("title", R.string.st3_instructions);
        if(phase == 0){
            bundle3.putInt("instruction", R.string.strengthening_left_leg);
            bundle3.putInt("image", R.drawable.stretchinstruction4);
        }else{
            bundle3.putInt("instruction", R.string.strengthening_right_leg);
            bundle3.putInt("image", R.drawable.stretchinstruction3);
        }
        MotorTrainingInstruction frag3 = new MotorTrainingInstruction();
        frag3.setArguments(bundle3);

        Bundle bundle9 = new Bundle();
        bundle9.putInt("title", R.string.st3_instructions);
        bundle9.putInt("instruction", R.string.strengthening_neutral_simple);
        bundle9.putInt("image", R.drawable.stretchinstruction1);
        MotorTrainingInstruction frag9 = new MotorTrainingInstruction();
        frag9.setArguments(bundle8);

        fragments.add(frag);
        fragments.add(frag2);
        fragments.add(frag8);
        fragments.add(frag3);
        fragments.add(frag9);
    }

    /**
     * Start the execution of this test
     */
    private void start() {
        try {
            // Builds the exercise screen only; nothing is timed until the play button calls
            // startExercise.
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

            buttonBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Leaving mid-run stops all audio and streaming, stores a row if statistics
                    // lists exist, writes the file when storage is enabled, moves raw sensor files
                    // and returns to the schedule or menu screen with CLEAR_TOP and the EXIT
                    // extra.
                    if(speak != null)
                        speak.shutdown();

                    if (metronome != null) {
                        for (Metronome m : metronomes) {
                            m.pause();
                        }
                    }
                    if(tones != null)tones.stopTone();
                    if(mediaPlayer != null)
                        mediaPlayer.stop();
                    isExerciseCompleted = false;
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        mServiceManager.stopStreaming();
                    }
                    if(leftBPM != null && rightBPM != null){
                        getTestResult();
                    }

                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
                    }
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        moveSensorsFiles();
                    }

                    Intent intent;
                    if(isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }else{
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
            // Shows frame 0, the neutral picture, until the first beat moves counter to 1.
            if(nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);
        }catch (Exception e) {
            Log.v(LOGGER_TAG,"Exception: "+e.toString());
        }
    }

    /**
     * Start the exercise
     */
    private void startExercise(){
        // The stop button is disabled until enableCounter reaches DISABLE_TIME_MILLISECONDS ticks,
        // so a run cannot be stopped in its first seconds.
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        restart();
        isPlay = true;
        // Exercise started
        Constants.Algorithms.isExerciseStarted = true;
        // Interval measurement for both legs starts from the press, so the first recorded interval
        // runs from here to the first position change.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;
        if(Constants.SensorInfo.useSensors == "Yes"){
            // Each start replaces the previous listener. It clears the sensor names on connection loss so
            // that later result rows report those sensors as not connected.
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                    if(mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {}
            });
        }
        // Counts down the whole phase; e.g. 75000 ms left gives 75 s, 1 minute and 15 s, shown as
        // "01:15".
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            // Called every refresh interval to update the remaining time
            public void onTick(long millisUntilFinished) {
                String timerText = "";
                int time = (int) (millisUntilFinished / 1000);
                int minutes = time / 60;
                if (minutes > 9)
                    timerText += String.valueOf(minutes);
                else
                    timerText += "0" + String.valueOf(minutes);
                timerText += ":";
                int seconds = time - (minutes * 60);
                if (seconds > 9)
                    timerText += String.valueOf(seconds);
                else
                    timerText += "0" + String.valueOf(seconds);
                tvTimer.setText(timerText);
                enableCounter++;
                if(enableCounter == DISABLE_TIME_MILLISECONDS){
                    playButton.setEnabled(true);
                }
            }

            // A run that reaches zero marks itself completed before its row is built. With
            // maxPhase 2, phase 0 goes to finishPhase and phase 1 stops streaming, writes the
            // file, moves raw files and shows finishTest.
            public void onFinish() {
                // Exercise finished
                for(Metronome m:metronomes){
                    m.pause();
                }
                if(mediaPlayer!=null){
                    mediaPlayer.stop();
                }
                if(metronome != null){
                    metronome.pause();
                }
                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;
                if(phase < maxPhase-1){
                    finishPhase();
                }else {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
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
     * Set the movements of this test
     */
    private void setMoves(){
        // Five frames where index 0 is the neutral picture shown before the first beat; the beat
        // handler cycles counter 1..4, so phase 0 shows move3, move1, move4, move1 and repeats,
        // and phase 1 swaps move3 and move4.
        maxPhase = 2;

        nMovements = 4;

        if (phase == 0){
            moveInstruction = new int[] {
                    R.drawable.stretchmove1,
                    R.drawable.stretchmove3,
                    R.drawable.stretchmove1,
                    R.drawable.stretchmove4,
                    R.drawable.stretchmove1};
        }else {
            moveInstruction = new int[] {
                    R.drawable.stretchmove1,
                    R.drawable.stretchmove4,
                    R.drawable.stretchmove1,
                    R.drawable.stretchmove3,
                    R.drawable.stretchmove1};
        }
    }
    /**
     * Restart the exercises
     */
    private void restart() {

        // Cancels any earlier countdown, starts the first segment's song, selects the metronome
        // for the current index and launches it after the fixed delay.
        init();

        if(isMusic)
            playSong();

        metronome = metronomes.get(index);

        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                l.execute();
            }
        }.start();
    }
    /**
     * Init objects
     */
    private void init() {
        if(timer != null)
            timer.cancel();
    }
    /**
     * Finish the movement execution
     */
    private void finishExercise(){
        // A user stop: metronomes, timer and music halt and the row is marked not completed; it
        // then follows the same phase-end path as the timer's onFinish.
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for(Metronome m:metronomes){
            m.pause();
        }
        if(timer != null)
            timer.cancel();
        if(mediaPlayer!=null){
            mediaPlayer.stop();
        }
        isPlay = false;
        isExerciseCompleted = false;
        // Exercise finished
        Constants.Algorithms.isExerciseStarted = false;
        getTestResult();
        if(phase < maxPhase-1){
            finishPhase();
        }else {
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }
            if(preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
            }

            if(Constants.SensorInfo.useSensors == "Yes"){
                moveSensorsFiles();

                // Hands the manager and generator back to the shared fields and clears the
                // streaming flag, so the play button waits again for streaming next time.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }
    /**
     * Length of the current segment: a full 60000 ms unless the phase ends inside it. With
     * duration 150000, index 1 gives 60000 and index 2 gives 150000 - 120000 = 30000.
     */
    private int getDurationChange(){
        int durationRhythm = 0;
        if(duration - ((index + 1)*60000) < 0){
            durationRhythm = duration - (index * 60000);
        }else{
            durationRhythm = 60000;
        }
        return durationRhythm;
    }

    /**
     * Calculate means to write in the file
     */
    private void getTestResult() {

        // Make left calculations
        double[] leftBpmValues = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++)
            leftBpmValues[i] = leftBPM.get(i);
        Statistics leftStats = new Statistics(leftBpmValues);

        // English locale keeps the decimal point, so the two-decimal mean never adds a comma
        // inside a comma-separated row.
        String leftMeanString = String.format(Locale.ENGLISH, "%.2f",leftStats.getMean());

        // Make right calculations
        double[] rightBpmValues = new double[rightBPM.size()];
        for (int i = 0; i< rightBPM.size(); i++)
            rightBpmValues[i] = rightBPM.get(i);
        Statistics rightStats = new Statistics(rightBpmValues);

        String rightMeanString = String.format(Locale.ENGLISH, "%.2f", rightStats.getMean());

        StringBuilder lastResultOfTestAux = new StringBuilder();

        // Row time with milliseconds and zone offset.
        String timeStamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")).format(Calendar.getInstance().getTime());

        boolean leftSensorConnected;
        boolean rightSensorConnected;
        // A sensor counts as connected when its stored name is non-null and not the literal empty
        // string; names cleared on connection loss or when sensors are off read as false.
        if(Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null){
            leftSensorConnected = true;
        }else{
            leftSensorConnected = false;
        }
        if(Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null){
            rightSensorConnected = true;
        }else{
            rightSensorConnected = false;
        }

        lastResultOfTestAux.append(timeStamp+ ", ");
        lastResultOfTestAux.append(Integer.toString(phase)+ ", ");
        lastResultOfTestAux.append(bpm+ ", ");
        lastResultOfTestAux.append(String.valueOf(getDurationChange())+ ", ");
        lastResultOfTestAux.append(Boolean.toString(isMetronome)+ ", ");
        lastResultOfTestAux.append(Boolean.toString(isMusic)+ ", ");
        lastResultOfTestAux.append(String.valueOf(leftMovementsInTime)+ ", ");
        lastResultOfTestAux.append(String.valueOf(leftMovementsOutOfTime)+ ", ");
        lastResultOfTestAux.append(String.valueOf(leftErrorsInTime)+ ", ");
        lastResultOfTestAux.append(String.valueOf(leftErrorsOutOfTime)+ ", ");
        lastResultOfTestAux.append(String.valueOf(rightMovementsInTime)+ ", ");
        lastResultOfTestAux.append(String.valueOf(rightMovementsOutOfTime)+ ", ");
        lastResultOfTestAux.append(String.valueOf(rightErrorsInTime)+ ", ");
        lastResultOfTestAux.append(String.valueOf(rightErrorsOutOfTime)+ ", ");
        lastResultOfTestAux.append(leftMeanString+ ", ");
        lastResultOfTestAux.append(rightMeanString+ ", ");
        lastResultOfTestAux.append(Boolean.toString(leftSensorConnected)+ ", ");
        lastResultOfTestAux.append(Boolean.toString(rightSensorConnected)+ ", ");
        lastResultOfTestAux.append(Boolean.toString(isExerciseCompleted)+ ", ");
        lastResultOfTestAux.append(Boolean.toString(isScheduled)+ "\r\n");

        results.add(String.valueOf(lastResultOfTestAux));
    }

    /**
     * Create the file name of the exercise results
     */
    private String getFilenameExercise(){
        // Second-resolution timestamp between the "S3" prefix and the fixed test name.
        SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String hour = hourFormat.format(Calendar.getInstance().getTime());
        return "S3" + "_" + hour + "_" + test;
    }

    /**
     * Get the feedback message
     */
    private String getFeedbackMessage() {
        // Without sensors the generic end message is returned. With sensors later checks override
        // earlier ones, so a new best outranks an improvement on last time; the >= tests also
        // store the current totals as the new bests, which is why getFeedbackImage must run first.
        String message = getResources().getString(R.string.endTestMessage);
        if(Constants.SensorInfo.useSensors == "Yes"){
            // Make left calculations
            double[] leftBpmValues = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++)
                leftBpmValues[i] = leftBPM.get(i);
            Statistics leftStats = new Statistics(leftBpmValues);

            double leftMean = leftStats.getMean();

            // Make right calculations
            double[] rightBpmValues = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++)
                rightBpmValues[i] = rightBPM.get(i);
            Statistics rightStats = new Statistics(rightBpmValues);

            double rightMean = rightStats.getMean();

            // Totals are stored in fields because updateLastResults reads them afterwards.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            int leftTotalErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int rightTotalErrors = rightErrorsInTime + rightErrorsOutOfTime;

            if(phase == 0){
                if( totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultS3Phase1() ||
                        leftTotalErrors + rightTotalErrors < preferences.getLastErrorsResultS3Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultS3Phase1() ){
                    message = getResources().getString(R.string.feedback_newBestResult);
                }
                if( totalRightMovements + totalLeftMovements >= preferences.getBestCorrectResultS3Phase1() ){
                    preferences.setBestCorrectResultS3Phase1(totalRightMovements + totalLeftMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if( rightMovementsInTime + leftMovementsInTime >= preferences.getBestMRTResultS3Phase1() ){
                    preferences.setBestMRTResultS3Phase1(rightMovementsInTime + leftMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }else{
                if( totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultS3Phase2() ||
                        leftTotalErrors + rightTotalErrors < preferences.getLastErrorsResultS3Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultS3Phase2() ){
                    message = getResources().getString(R.string.feedback_newBestResult);
                }
                if( totalLeftMovements + totalRightMovements >= preferences.getBestCorrectResultS3Phase2() ){
                    preferences.setBestCorrectResultS3Phase2(totalLeftMovements + totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if( leftMovementsInTime + rightMovementsInTime >= preferences.getBestMRTResultS3Phase2() ){
                    preferences.setBestMRTResultS3Phase2(leftMovementsInTime + rightMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return message;
    }
    /**
     * Get the feedback image
     */
    private int getFeedbackImage(){
        // Uses strict comparisons against last and best stored values; a new best gives the award
        // image, beating only the last result gives the diploma, otherwise the clap image. It must
        // be called before getFeedbackMessage, which overwrites the stored bests.
        Integer image = R.drawable.clap;
        if(Constants.SensorInfo.useSensors == "Yes"){
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if(phase == 0){
                if( totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultS3Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultS3Phase1() ){
                    image = R.drawable.icon_diploma;
                }
                if( totalRightMovements + totalLeftMovements > preferences.getBestCorrectResultS3Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getBestMRTResultS3Phase1() ){
                    image = R.drawable.icon_award;
                }
            }else{
                if( totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultS3Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultS3Phase2() ){
                    image = R.drawable.icon_diploma;
                }
                if( totalLeftMovements + totalRightMovements > preferences.getBestCorrectResultS3Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getBestMRTResultS3Phase2() ){
                    image = R.drawable.icon_award;
                }
            }
        }
        return image;
    }
    /**
     * Update preferences
     */
    private void updateLastResults() {
        // Stores this run's totals per phase as the "last" results that the next run's feedback
        // compares against; it relies on totals already computed by the feedback methods.
        if(phase == 0){
            // Update "Last" preferences
            preferences.setLastCorrectResultS3Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultS3Phase1(leftMovementsInTime + rightMovementsInTime );
        }else{
            // Update "Last" preferences
            preferences.setLastCorrectResultS3Phase2(totalLeftMovements + totalRightMovements );
            preferences.setLastMRTResultS3Phase2(leftMovementsInTime + rightMovementsInTime );
        }
    }
    /**
     * Move sensors files into the exercise folder
     */
    private void moveSensorsFiles() {
        // Moves the two raw sensor files from the motor root folder into the exercise folder with
        // a side prefix: if the first file's name before its first underscore equals the left
        // sensor name it is marked Left and the second Right, otherwise the reverse. Missing files
        // are skipped.
        String root_folder = Environment.getExternalStorageDirectory() + "/" + "HOOP" + "/motor/";
        String file_storage = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File fis1 = new File(root_folder, Constants.Files.filename1);
        File fis2 = new File(root_folder, Constants.Files.filename2);

        String f1_name = Constants.Files.filename1.split("_")[0];
        String f2_name = Constants.Files.filename2.split("_")[0];

        String f1_newname = "";
        String f2_newname = "";
        if (Constants.SensorInfo.nameLeftSensor.equals(f1_name)) {
            f1_newname = "S3_Left_" + Constants.Files.filename1;
            f2_newname = "S3_Right_" + Constants.Files.filename2;
        } else {
            f1_newname = "S3_Right_" + Constants.Files.filename1;
            f2_newname = "S3_Left_" + Constants.Files.filename2;
        }
        File fol1 = new File(file_storage, f1_newname);
        File fol2 = new File(file_storage, f2_newname);

        if (fis1.exists()) {
            fis1.renameTo(fol1);
        }

        if (fis2.exists()) {
            fis2.renameTo(fol2);
        }
    }
    /**
     * Restart algorithms parameters when beginning an repetition
     */
    private void restartAlgorithmParameters(){
        // Resets the shared algorithm state before a run: feedback texts, first-sample flags,
        // timing marks, counters and the fixed reaction-time bounds; hasNext is true only in phase
        // 0.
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

        Constants.Algorithms.min_reaction_time = 225;
        Constants.Algorithms.max_reaction_time = 1400;

        if(phase == 0){
            Constants.Algorithms.hasNext = true;
        }else{
            Constants.Algorithms.hasNext = false;
        }
    }
    /**
     * Restart statistics parameters when beginning an repetition
     */
    private void restartStatistics(){
        // Restart left leg statistics
        Constants.Algorithms.countOfMovementsL = 0;
        Constants.Statistics.nLeftCorrectOutOfTime = 0;
        Constants.Statistics.nLeftErrorsInTime = 0;
        Constants.Statistics.nLeftErrorsOutOfTime = 0;

        // Restart right leg statistics
        Constants.Algorithms.countOfMovementsR = 0;
        Constants.Statistics.nRightCorrectOutOfTime = 0;
        Constants.Statistics.nRightErrorsInTime = 0;
        Constants.Statistics.nRightErrorsOutOfTime = 0;

        // Restart baseline BPM
        Constants.Statistics.leftBPM = new ArrayList<>();
        Constants.Statistics.rightBPM = new ArrayList<>();

        // Wrong movement counters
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

        totalRightMovements=0;
        totalLeftMovements=0;
    }

    private void restartExercise(){
        // Repeats the whole exercise from phase 0: re-reads scheduling extras, restores phase
        // settings and path, restarts streaming, resets state, then shows customization or, when
        // scheduled, starts directly.
        checkIsScheduled();

        phase = 0;

        setMoves();
        setPath();
        setParameters();
        isPlay = false;
        if(Constants.SensorInfo.useSensors == "Yes"){
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;

        restartAlgorithmParameters();

        restartStatistics();

        if(!isScheduled){
            selectPreferences();
        }else{
            initParameters();
            start();
        }
    }
    /**
     * Updates counters considering the current position
     */
    private void updateStatistics(){

        // Runs once per beat. Phase 1 swaps the shared left and right positions before counting.
        // Per leg, -1 or an unchanged position counts as an error and any other change as a
        // movement, in the in-time or out-of-time bucket chosen by isMovementInTime, so each leg
        // gets exactly one count per beat.
        int currentLeftPosition = 0, currentRightPosition = 0;

        if(phase == 0){
            currentLeftPosition = Constants.Statistics.leftPosition;
            currentRightPosition = Constants.Statistics.rightPosition;
        }else{
            currentLeftPosition = Constants.Statistics.rightPosition;
            currentRightPosition = Constants.Statistics.leftPosition;
        }

        if(Constants.Statistics.isMovementInTime){

            if(currentLeftPosition!=-1 && currentLeftPosition!=lastLeftPosition){
                leftMovementsInTime++;
            }
            if(currentLeftPosition==-1 || currentLeftPosition==lastLeftPosition){
                leftErrorsInTime++;
            }
            if(currentRightPosition!=-1 && currentRightPosition!=lastRightPosition){
                rightMovementsInTime++;
            }
            if(currentRightPosition==-1 || currentRightPosition==lastRightPosition){
                rightErrorsInTime++;
            }
        }else{

            if(currentLeftPosition!=-1 && currentLeftPosition!=lastLeftPosition){
                leftMovementsOutOfTime++;
            }
            if(currentLeftPosition==-1 || currentLeftPosition==lastLeftPosition){
                leftErrorsOutOfTime++;
            }
            if(currentRightPosition!=-1 && currentRightPosition!=lastRightPosition){
                rightMovementsOutOfTime++;
            }
            if(currentRightPosition==-1 || currentRightPosition==lastRightPosition){
                rightErrorsOutOfTime++;
            }
        }

        // Calculate left movement BPM
        if(currentLeftPosition != lastLeftPosition){
            double timestampLeft = System.currentTimeMillis();
            double bpmLeft = timestampLeft - lastLeftTimestamp;
            leftBPM.add(bpmLeft);
            lastLeftTimestamp = timestampLeft;
        }
        // Calculate right movement BPM
        if(currentRightPosition != lastRightPosition){
            double timestampRight = System.currentTimeMillis();
            double bpmRight = timestampRight - lastRightTimestamp;
            rightBPM.add(bpmRight);
            lastRightTimestamp = timestampRight;
        }

        // Stored after counting, so the next beat compares against this beat's positions.
        lastLeftPosition = currentLeftPosition;
        lastRightPosition = currentRightPosition;
    }

    /**
     * Finish a phase of the test
     */
    private void finishPhase(){
        // Result screen between phases; the image is computed before the message because the
        // message updates the stored bests. Only the exit button is active, and it advances phase
        // and returns to infoTest for the swapped instructions.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        ImageView images = (ImageView) findViewById(R.id.imgInstruction);
        Integer imageID = getFeedbackImage();
        images.setBackgroundResource(imageID);

        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        //Update results
        if(Constants.SensorInfo.useSensors == "Yes"){
            updateLastResults();
        }

        //create button to verify last result
        Button buttonNewOrNext = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNext.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNext, "Montserrat-Light.ttf", this);

        buttonNewOrNext.setVisibility(View.INVISIBLE);

        //create button to end the activity
        Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next phase
                phase++;

                // index goes back to the first segment so the next phase starts its rhythms, songs
                // and metronomes from the beginning.
                isPlay = false;

                index = 0;

                if(phase >= maxPhase){
                    finishTest();
                }else {
                    infoTest();
                }
            }
        });
    }
    /**
     * Finish the test
     */
    private void finishTest(){

        // Final result screen: repeat calls restartExercise, and exit clears the shared sensor
        // names and flags and opens the schedule or exercises screen. Any exception here is
        // swallowed without logging.
        try {
            isResultSaved = true;

            setContentView(R.layout.activity_end_test);

            ImageView images = (ImageView) findViewById(R.id.imgInstruction);
            Integer imageID = getFeedbackImage();
            images.setBackgroundResource(imageID);

            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            //Update results
            if(Constants.SensorInfo.useSensors == "Yes"){
                updateLastResults();
            }

            //create button to verify last result
            Button buttonNewOrNext = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNext.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNext, "Montserrat-Light.ttf", this);
            buttonNewOrNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            //create button to end the activity
            Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent mIntent;
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    if(isScheduled){
                        mIntent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }else{
                        mIntent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(mIntent);
                    finish();
                }
            });
        }
        catch (Exception e) {
        }
    }
    /**
     * Show the page indicator dots
     */
    private void setDots(int position){
        // Filled circle for the current page and hollow for the rest, e.g. position 1 of 5 pages
        // gives " ○  ●  ○  ○  ○ ".
        String text = "";
        for(int i=0;i<fragments.size();i++) {
            if (i == position)
                text += " \u25CF ";
            else
                text += " \u25CB ";
        }
        tvDots.setText(text);
    }
    /**
     * Set voice instructions
     */
    private void setVoiceInstructions(int position){
        // Speaks the text for the page at this position in the same order setInstructions builds
        // the pages; positions 1 and 3 swap legs with the phase.
        if(position == 0){
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_initial));
        }
        if(position == 1){
            speak.silence();
            if(phase == 0){
                speak.speakFlush(getResources().getString(R.string.strengthening_right_leg));
            }else{
                speak.speakFlush(getResources().getString(R.string.strengthening_left_leg));
            }
        }
        if(position == 2){
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_neutral_simple));
        }
        if(position == 3){
            speak.silence();
            if(phase == 0){
                speak.speakFlush(getResources().getString(R.string.strengthening_left_leg));
            }else{
                speak.speakFlush(getResources().getString(R.string.strengthening_right_leg));
            }
        }
        if(position == 4){
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_neutral_simple));
        }
    }

    /**
     * Each metronome gets its own beat Handler; the sound level is 500 when isMetronome is set and
     * 0 otherwise, so a muted metronome still drives the beat handler.
     */
    private void createNewMetronome(int bepm) {
        Metronome metronome = new Metronome(50, bepm);
        metronome.setmHandler(getHandler());
        if (isMetronome) {
            metronome.setBeatSound(500);
            metronome.setSound(500);
        } else {
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }
        metronomes.add(metronome);
    }

    /**
     * On a separate thread, pauses the current metronome, waits until the launch task has set the
     * field to null, then installs a silent metronome at the current bpm.
     */
    public void onCompletion(MediaPlayer paramMediaPlayer) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null){}
                }

                // Silent metronome
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());

                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        });
        th.start();

    }

    /**
     * A new Handler per metronome, created on the calling thread, so when built from setMetronomes
     * its messages run on the UI thread and can touch views.
     */
    private Handler getHandler(){
        return new Handler(){
            @Override
            public void handleMessage(Message msg){
                Log.e("BEEP", "BEEP");
                beep = false;
                if(isPlay){
                    counterAux++;
                    if(counterAux == 1){
                        counter++;
                        counterAux = 0;
                    }
                    // counter cycles 1..nMovements, so frame 0 is shown only before the first
                    // beat.
                    if(counter > nMovements){
                        counter = 1;
                    }
                    if(nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);
                    timerCounter++;
                    // After bpm beats, about one minute at bpm beats per minute (40 beats at 40
                    // bpm), the run moves to the next segment; the last segment never switches
                    // because index stays at nChanges - 1.
                    if (timerCounter == bpm) {
                        if(isPlay){
                            if(index < nChanges -1){
                                update();
                            }
                        }
                    }
                    updateStatistics();
                }
                // Enables beep
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        beep = true;
                    }
                }, (60000/ bpm)/2);
            }
        };
    }

    private void playSong(){
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer ();
        }
        // Releases the previous player before creating one for this segment's song, at half
        // volume; no default type is passed to getIdentifier, so the stored names must include
        // their resource type.
        String song = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, .5f);
        mediaPlayer.start();
    }
    /**
     * Update values considering an exercise repetition
     */
    private void update(){

        // Stores the finished segment's row before index moves on, so its bpm and duration are
        // those of the segment just played, marked completed.
        isExerciseCompleted = true;
        getTestResult();

        if(metronome != null)
            metronome.pause();
        // The task's own no-argument cancel stops the current metronome and sets the field to
        // null; the background task itself is not cancelled.
        if(l != null)
            l.cancel();
        index++;
        if(mediaPlayer != null)
            mediaPlayer.stop();
        if(isMusic)
            playSong();

        // The next segment's tempo goes to both the field and the shared bpm read by the sensor
        // side.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;

        metronome = metronomes.get(index);

        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                l.execute();
            }
        }.start();
        // Restarts the beat count so the next switch happens after bpm beats of the new tempo.
        timerCounter = 0;
    }

    /**
     * After play() returns, the metronome is stopped and the field is set to null, unless the
     * field already holds another metronome. onCompletion waits for that null.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Reads the field once so the null check and play() act on the same metronome even if
            // update swaps the field meanwhile.
            Metronome current = metronome;
            if(current == null)
                return null;
            int beats = current.play();
            nbeats = beats-2;
            if(metronome == current)
                cancel();
            return null;
        }

        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Serves pages from the shared fragments list; infoTest creates a new adapter each time the
     * list is rebuilt for a phase.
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
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The scheduling extras are read first because the instruction screen's start button
        // depends on isScheduled; the classifier is created only when sensors are in use.
        super.onCreate(savedInstanceState);
        try {

            // Verify if scheduled
            checkIsScheduled();

            if(Constants.SensorInfo.useSensors == "Yes")
                initAlgorithm();

            infoTest();
        }
        catch (Exception e) {
            Log.v(LOGGER_TAG,"Exception: "+e.toString());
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
    protected void onDestroy(){
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        // Voice, countdown, metronomes and the media player are stopped, and the player is
        // released so it holds no audio resources after this screen.
        if(speak != null)
            speak.shutdown();
        if(timer != null)
            timer.cancel();
        if (metronome != null) {
            for(Metronome m:metronomes){
                m.pause();
            }
        }
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Applies the asset font to each spinner row and dropdown entry, creating the typeface on
     * every call.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int textViewRes) {
            super(context, textViewRes);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView tv = (TextView) view;
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            tv.setTypeface(font);
            return tv;
        }

        @Override
        public TextView getDropDownView(int position, View convertView,ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView tv = (TextView) view;
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            tv.setTypeface(font);
            return tv;
        }
    }

    @Override
    public void onBackPressed(){
        // Stops voice, metronomes, tones, music and streaming, stores a row unless an end screen
        // already did, writes the file, moves raw sensor files and opens the schedule or menu
        // screen with CLEAR_TOP and the EXIT extra.
        super.onBackPressed();

        if(speak != null)
            speak.shutdown();

        if (metronome != null) {
            for (Metronome m : metronomes) {
                m.pause();
            }
        }
        if(tones != null)tones.stopTone();
        if(mediaPlayer != null)
            mediaPlayer.stop();
        isExerciseCompleted = false;
        if(Constants.SensorInfo.useSensors == "Yes"){
            mServiceManager.stopStreaming();
        }
        if(leftBPM != null && rightBPM != null && !isResultSaved){
            getTestResult();
        }

        if(preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
        }
        if(Constants.SensorInfo.useSensors == "Yes"){
            moveSensorsFiles();
        }

        Intent intent;
        if(isScheduled){
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }else{
            intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
