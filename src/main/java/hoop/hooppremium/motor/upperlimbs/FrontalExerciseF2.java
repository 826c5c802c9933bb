/*
 * Runs a two-phase frontal arm-raise exercise: instruction slides, then a settings screen (or
 * values taken from the launching intent when scheduled), then a timed session. During the
 * session, metronome beats change the shown image and count movements, with optional music and
 * streamed data from the wearable sensors. Sensor frames go through an Algorithms classifier whose
 * output lands in static Constants fields. The beat handler reads those fields in
 * updateStatistics, so the screen and the classifier share state only through Constants. The flow
 * is infoTest, then selectPreferences or initParameters plus start, then startExercise, and
 * finally the timer's end or finishExercise. That leads to getTestResult and then finishPhase
 * after phase 0, or a CSV write and finishTest after the last phase. Result rows pile up in the
 * inherited results list until writeFile stores them under the path chosen by setPath.
 */
package hoop.hooppremium.motor.upperlimbs;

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
 * Registers itself as both sensor callbacks on the shared BleServiceManager in initService, so
 * connection changes and data frames for every sensor arrive here; the empty onClick at the bottom
 * only satisfies View.OnClickListener.
 */
public class FrontalExerciseF2 extends SoundFeedbackActivity implements SensorCallback, AllSensorCallback, View.OnClickListener {

    private String LOGGER_TAG = "LOGGER_TAG FrontalExerciseF2:";

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private TextView tvTimer, feedback, timeFeedback, tvDots, tvMinutes, tvSeconds;
    private Button buttonStart, buttonLastPage, buttonNextPage, buttonPreferences, buttonBack, buttonRepeat, playButton;
    private ImageView images;
    private ArrayList<Fragment> fragments;
    /**
     * Fixed suffix of every CSV name built by getFilenameExercise, so each saved file ends in this
     * name after the F2 prefix and a second-resolution timestamp.
     */
    private String test = "LiftUpYourArm.csv";
    private boolean isMetronome, isMusic;
    /**
     * Twenty comma-separated column names whose order must match the twenty values getTestResult
     * appends per row; adding or moving a value there means changing this line the same way.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    private Preferences preferences;
    private int nbeats = 0;
    /**
     * Per-side lists of the milliseconds between two consecutive position changes, filled beat by
     * beat in updateStatistics and averaged into the mean columns of each row.
     */
    private ArrayList<Double> rightBPM, leftBPM;
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * Movement and error counters for the running segment, zeroed by restartStatistics and raised
     * by updateStatistics; duration holds the whole session length in milliseconds, not seconds.
     */
    private int rightErrorsOutOfTime, leftErrorsOutOfTime, rightMovementsOutOfTime, leftMovementsOutOfTime, totalLeftMovements, totalRightMovements, leftMovementsInTime, rightMovementsInTime, rightErrorsInTime, leftErrorsInTime, duration;
    /**
     * Wall-clock milliseconds of each side's last position change, the start of the next interval
     * appended to leftBPM or rightBPM.
     */
    private double lastLeftTimestamp, lastRightTimestamp;
    private boolean isScheduled = false;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * The countdown ticks every 1000 ms and enableCounter counts those ticks, so the value 5
     * re-enables the stop button after five ticks; the metronome task starts 1500 ms after a
     * segment begins.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000, DISABLE_TIME_MILLISECONDS = 5, DELAY_TIME_START_METRONOME = 1500;
    private boolean isPlay = false;
    private boolean isConnectionLostListenerAdded = false;
    private CountDownTimer timer = null;
    /**
     * counter is the index into moveInstruction shown on each beat; nChanges is the number of
     * one-minute rhythm segments and index the segment now playing, which also selects the
     * metronome, song and bpm.
     */
    private int currentInstructionPosition = 0, phase = 0, maxPhase = 2, nMovements = 2, counter = 0, counterAux = 0, rhythm, nChanges = 1, index = 0;
    private Metronome metronome = null;
    /**
     * timerCounter counts beats inside the current segment and is compared with bpm to detect one
     * minute; enableCounter counts countdown ticks since the start.
     */
    private int bpm = 40, timerCounter, enableCounter;
    private Handler beepHandler = new Handler();
    private launchMetronome l;
    private Boolean beep = false;
    private MediaPlayer mediaPlayer;
    /**
     * Drawable ids for the exercise image: entry 0 is shown before the first beat and the beat
     * handler then alternates entries 1 and 2.
     */
    private int[] moveInstruction;
    private SensorFoundCallback mSensorFoundCallback;
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;
    private boolean isFirstTimestampCollected = false;
    /**
     * offset marks the first streaming start after a disconnect; pauseOffset and oldPauseOffset
     * add up the time streaming was stopped, see onAllSensorsStreaming.
     */
    private long offset, pauseOffset, oldPauseOffset;
    private ArrayList<Double> totalLeftTimes, totalRightTimes;
    private ArrayList<Metronome> metronomes;
    private int[] exercisesBPM;
    private ArrayList<String> songs;
    private Algorithms algorithm;
    /**
     * Positions seen at the previous beat; a beat counts as a movement on the active arm only when
     * the new position differs from these.
     */
    private int lastRightPosition = 0, lastLeftPosition = 0;
    /**
     * A single button starts the session when idle and stops it while playing; isPlay decides
     * which.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();
            if (!isPlay) {
                // With sensors in use, a tap starts the session only once the streaming listener
                // has set isSensorsStreaming; before that the tap does nothing.
                if(Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                }
                else
                {
                    startExercise();
                }
            } else {
                // Stopping by hand goes through finishExercise, which stores the row as not
                // completed.
                finishExercise();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Check if the exercise is scheduled
            checkIsScheduled();

            // We create the welcome view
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
        if (speak != null) this.speak.shutdown();
        if (this.timer != null) this.timer.cancel();
        // The segment metronomes are paused only when a current metronome is set; the media player
        // is released and cleared so no audio resource outlives the screen.
        if (this.metronome != null) for (Metronome i : this.metronomes) i.pause();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

    }

    /**
     * When back button is pressed
     */
    @Override
    public void onBackPressed() {
        // Leaving by back still stores the results gathered so far, marked as not completed (not
        // again on a phase or end screen, which stored them already), then returns to the
        // recommendations when scheduled or to the upper-limbs menu otherwise.
        super.onBackPressed();
        //kill voice instructions, but save info
        if (speak != null) this.speak.shutdown();
        if (this.metronome != null) for (Metronome i : this.metronomes) i.pause();
        if (tones != null) tones.stopTone();
        if (this.mediaPlayer != null) this.mediaPlayer.stop();
        isExerciseCompleted = false;

        // Streaming is stopped before the rows are built so no further frames update the shared
        // classifier state.
        if (Constants.SensorInfo.useSensors == "Yes") mServiceManager.stopStreaming();

        if (leftBPM != null && rightBPM != null && !isResultSaved) getTestResult();

        if (this.preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
        }

        if (Constants.SensorInfo.useSensors == "Yes") {
            moveSensorsFiles();
        }
        // FLAG_ACTIVITY_CLEAR_TOP removes the screens above the target, and EXIT is the same extra
        // infoTest checks to finish at once when a screen of this class receives it.
        Intent i;
        if (isScheduled) i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }

    @Override
    public void onAllSensorsDisconnected() {
        // Zeroing both offsets makes the next onAllSensorsStreaming stamp a fresh start time and
        // begin pause tracking anew.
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
        // Keeps the first streaming start until a disconnect resets offset. If streaming was
        // stopped, pauseOffset holds the stop time and becomes the length of this pause plus the
        // earlier total. Example: a stop at 10000, earlier total 0 and a resume at 13000 give
        // 3000. A later stop at 20000 and a resume at 21000 give 1000 + 3000 = 4000.
        if (offset == 0) offset = System.currentTimeMillis();
        if (pauseOffset != 0)
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean success) {

        // A successful scan only moves the generator to CONNECTING; a failed one disconnects every
        // sensor rather than retrying.
        if (success) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the running pause total in oldPauseOffset and stores the stop moment in
        // pauseOffset for the next resume to subtract.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... objects) {
        // Only battery-level changes are passed on to the generator's listeners; every other
        // message, or a first argument that is no SensorMessage, is dropped.
        if (objects[0] instanceof SensorMessage) {
            switch ((SensorMessage) objects[0]) {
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

        // Forwards each single connection as a state event so listeners such as streamingListener
        // can react to it.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        // CONNECTION_LOST is the state connectionLostListener checks to clear both sensor names,
        // which getTestResult later reports as not connected.
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {
        // Frames are dropped unless sensors are enabled and the generator is STREAMING, so nothing
        // is classified while connecting or paused.
        if (Constants.SensorInfo.useSensors != "Yes") {
            return;
        }

        if (mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        // The first accepted frame's timestamp becomes the shared start time; the flag is only
        // ever set here, so this happens once per screen instance.
        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = hoopDataFrame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // Layout passed to the classifier: timestamp, then gyro Y, negated gyro X and gyro Z, then
        // accel Y, negated accel X and accel Z. The X and Y axes swap and X changes sign, and raw
        // counts are scaled by 0.0625 for gyro and 0.0005 for accel.
        float[] data = new float[7];

        data[0] =  (float) hoopDataFrame.getTimestamp();
        data[1] = ((float) hoopDataFrame.getGyroY()) * 0.0625f; // *0.0625 to have deg/s
        data[2] = ((float) -hoopDataFrame.getGyroX()) * 0.0625f;
        data[3] = ((float) hoopDataFrame.getGyroZ()) * 0.0625f;
        data[4] = ((float) hoopDataFrame.getAccelY()) * 0.0005f;
        data[5] = ((float) -hoopDataFrame.getAccelX())* 0.0005f;
        data[6] = ((float) hoopDataFrame.getAccelZ())* 0.0005f;

        // The side is found by comparing the part of the sensor's string form before its first
        // colon with the stored left sensor name; any other sensor is treated as the right one.
        boolean isLeft = Objects.equals(hoopDataFrame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);

        String output = algorithm.classify(data, isLeft);

        // The classifier's answer is kept in the static output field of its side for the algorithm
        // code that reads it.
        if(isLeft) Constants.Algorithms.outputL = output;
        else Constants.Algorithms.outputR = output;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case 47789:
                // Only the result of this one request code is handled: OK records that Bluetooth
                // is allowed, cancel shows a hint, and other codes or results change nothing.
                switch (resultCode) {
                    case RESULT_OK:
                        Constants.SensorInfo.isBlePermission = true;
                        break;
                    case RESULT_CANCELED:
                        Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                        break;
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 61453) {
            // An empty result array means the request was interrupted, so only a generic toast is
            // shown and the permission flag stays unchanged.
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();

            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // User has denied a permission!
                String message = "";
                // Only the first permission of the request is inspected, and a message is shown
                // only when that one is a location permission.
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    message = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }

                if (!message.equals("")) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            } else {

                // Any granted first permission marks BLE as allowed for the rest of the app
                // through the static flag.
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    /**
     * Checks if the exercise is scheduled, we make it simple by setting
     * the Metronome always on and the Music on. As well we set the
     * duration that the patient sets on the recommendation
     */
    private void checkIsScheduled() {
        // Requires an isScheduled extra on the launching intent, read through toString; without it
        // the call throws, and onCreate only logs the exception.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            // The scheduled duration extra is in seconds and is turned into milliseconds, e.g. 90
            // becomes 90000.
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Information screen of the test, we set the movements to be
     * made and the feedback has to be given after it
     */
    private void infoTest() {
        try {
            // Loading the view
            setContentView(R.layout.instructions_body_movements);

            // Setting the repeat button
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // Set up intent
            if (getIntent().getBooleanExtra("EXIT", false))
                finish();

            // Setting the dots
            tvDots = (TextView) findViewById(R.id.tvDots);

            // Setting the pager where the instructions will pass
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            // Fragments instruction list
            fragments = new ArrayList<Fragment>();

            // Load the instructions
            setInstructions();
            // Start voice instructions
            speak.speakFlush(getResources().getString(R.string.frontal_initial));

            // Init sensor service
            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
            } else {
                // Without sensors the names are emptied so every stored row reports both sensors
                // as not connected.
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            // Preparing the path where to store the information
            setPath();

            // Set parameters for algorithm
            setParameters();

            // Create adapter
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());

            // Set adapter
            mPager.setAdapter(mPagerAdapter);

            // Set the dots at the beginning
            setDots(0);
            // Kept in step with the pager by onPageSelected; the repeat and arrow buttons read it
            // to replay or move one slide.
            currentInstructionPosition = 0;

            // Set body movements for exercise
            setMoves();

            // Previous page button
            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The arrows are bounded to 0 and the last slide so setCurrentItem never gets
                    // an index outside the three instruction fragments.
                    if (currentInstructionPosition > 0) {
                        if (speak != null) speak.silence();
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
                        if (speak != null) speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // Preparing start button
            buttonPreferences = (Button) findViewById(R.id.buttonStart);

            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            // Created here and later read by onPageSelected, getFeedbackMessage, getFeedbackImage
            // and updateLastResults, so those need infoTest to have run first.
            this.preferences = new Preferences(this);

            // The start button stays grey and disabled until the user has once reached the last
            // slide of this phase; the stored flags make that a one-time rule per phase.
            if (phase == 0 && !preferences.getInstructionsF2ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsF2ViewedPhase2()) {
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

                    // Scheduled sessions skip the settings screen because checkIsScheduled already
                    // fixed metronome, music and duration, and the bpm comes from the intent.
                    if (!isScheduled) selectPreferences();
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
     * Algorithm init
     */
    private void initAlgorithm() {
        // Resets the shared start timestamp and builds a classifier for the FrontalF2 type with
        // the shared window size; onDataReceived uses the field this sets.
        Constants.Portabiles.startTimestamp = 0.0;
        algorithm = new Algorithms(getApplicationContext(), "FrontalF2", Constants.Algorithms.winSize);
    }

    // Sets the exercise type (used in algorithms)
    private void setParameters() {
        // Written into Constants so the algorithm code can tell which exercise is running.
        Constants.Algorithms.exerciseType = "FrontalF2";
    }

    // Sets the correct path depending if the user is connected or not
    private void setPath() {
        // Preparing the path where to store the information
        if (Constants.Files.current_user == "" || Constants.Files.current_user == null) {
            // Files go under a per-user subfolder only when a current user name is set; otherwise
            // all go to the common frontal folder.
            Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal";
        } else {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal/" + Constants.Files.current_user;
        }
    }

    /**
     * Init sensor service
     */
    private void initService() {
        // Uses the manager and generator held in Constants instead of new ones, so the connections
        // made on earlier screens stay in use.
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        // Removing the earlier listener before adding a new one keeps repeated infoTest calls from
        // stacking listeners on the shared generator.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                // Sets the streaming flag on any state change while the generator reports
                // STREAMING; nothing here clears it again, only finishExercise and the end
                // screen's exit do.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING)
                    Constants.SensorInfo.isSensorsStreaming = true;
            }

            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {

            }
        });

    }

    /**
     * Preferences
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);

        // Silences the slide narration so it does not play over the settings screen.
        if (speak != null) speak.silence();

        // Button to go back to instructions
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back from settings stops all sound and streaming and moves any sensor
                // files, then rebuilds the instruction slides for the current phase.
                if (speak != null) speak.shutdown();
                if (metronome != null) for (Metronome i : metronomes) i.pause();
                if (tones != null) tones.stopTone();
                if (mediaPlayer != null) mediaPlayer.stop();
                isExerciseCompleted = false;
                if (Constants.SensorInfo.useSensors == "Yes") mServiceManager.stopStreaming();
                if (Constants.SensorInfo.useSensors == "Yes") moveSensorsFiles();
                infoTest();
            }
        });

        // Load switches
        // Metronome
        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        // Music
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        // Rhythm
        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // The rhythm choices come from the exercisesRhythm array; their positions 0 to 3 are the
        // codes that setExerciseRhythms turns into beat rates.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        // Duration
        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // The duration picker starts at 01:00 each time the settings screen opens.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        // Seconds minus
        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer durationTotal = getCurrentDuration();
                //  Minimum duration is 30 seconds
                if (durationTotal >= 35) {
                    durationTotal = durationTotal - 5;
                }
                // Splits the seconds back into two-digit text, e.g. 125 becomes 02 and 05.
                Integer minutes = durationTotal / 60;
                Integer seconds = durationTotal - (minutes * 60);
                String sMinutes = minutes < 10 ? ("0" + minutes) : String.valueOf(minutes);
                String sSeconds = seconds < 10 ? ("0" + seconds) : String.valueOf(seconds);
                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);

            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer durationTotal = getCurrentDuration();
                // Maximum duration is 10 minutes
                if (durationTotal <= 595) {
                    durationTotal = durationTotal + 5;
                }
                Integer minutes = durationTotal / 60;
                Integer seconds = durationTotal - (minutes * 60);
                String sMinutes = minutes < 10 ? ("0" + minutes) : String.valueOf(minutes);
                String sSeconds = seconds < 10 ? ("0" + seconds) : String.valueOf(seconds);
                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);
            }
        });

        // Start button
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Stop voice instructions
                speak.silence();
                // Prepare metronome
                if (metronomeSwitch.isChecked()) isMetronome = true;
                else isMetronome = false;
                // Prepare music
                if (musicSwitch.isChecked()) isMusic = true;
                else isMusic = false;
                // Prepare speed
                rhythm = spinner.getSelectedItemPosition();
                // Prepare duration
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                // Set rhythms
                initParameters();

                // Start exercise
                start();
            }
        });

    }

    /**
     * Init parameters for rhythms of test
     */
    private void initParameters() {
        // Set rhythms
        setRhythms();
        // Reset
        counter = 0;
        // counter at 0 keeps the first image until the first beat, which moves it to 1.
        timerCounter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        // Clearing this makes a back press during the new run store its results again.
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * Get duration in seconds from the options and put the correct format
     */
    private int getCurrentDuration() {
        // Get duration from minutes and seconds
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Depending on the duration and the type of rhythm, we set the changes that can be made
     */
    private void setRhythms() {
        Integer max;
        if (isScheduled) {
            // Scheduled example: 150000 ms gives 2 whole minutes and 30 seconds left over, so 3
            // segments. Exactly 120000 ms gives 2.
            Integer min = duration / 60000;
            Integer seconds = ((duration / 1000) - (min * 60));
            max = seconds == 0 ? min : min + 1;
        } else {
            // Settings example: 02:00 gives 2 segments, and 02:05 gives 3 because the seconds are
            // not 00.
            max = Integer.parseInt(tvMinutes.getText().toString());
            max = "00".equals(tvSeconds.getText().toString()) ? max : max + 1;
        }
        // The bpm array, the song list and the metronome list all get exactly nChanges entries, so
        // one index selects the matching bpm, song and metronome.
        exercisesBPM = new int[max];
        nChanges = max;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Choose a random speed chooser for the exercise correctly
     */
    private void setExerciseRhythms() {
        if (isScheduled) {
            // A scheduled session uses the intent's bpm extra for every segment; the extra is read
            // through toString and must be present.
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < this.exercisesBPM.length; i++) {
                this.exercisesBPM[i] = bpm;
            }
        } else {
            // Code 3 draws 30, 40 or 50 independently for each segment, so two minutes can share a
            // rate.
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    int num = new Random().nextInt(3);
                    int aux = 40;
                    if (num == 0)
                        aux = 30;
                    else if (num == 1)
                        aux = 40;
                    else
                        aux = 50;
                    exercisesBPM[i] = aux;
                }
            } else {
                // Codes 0, 1 and 2 map to 30, 40 and 50 beats per minute; any other code falls
                // back to 40.
                int aux = 40;
                if (rhythm == 0)
                    aux = 30;
                else if (rhythm == 1)
                    aux = 40;
                else if (rhythm == 2)
                    aux = 50;
                for (int i = 0; i < exercisesBPM.length; i++)
                    exercisesBPM[i] = aux;
            }
        }
        // The first segment's rate becomes current and is copied to Constants for the algorithm
        // code.
        bpm = this.exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Choose randomly a list of songs for the exercise
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String[] array = Constants.Music.music;
        for (int i = 0; i < nChanges; i++) {
            // Songs are drawn with replacement, so a title can repeat; each entry is a resource
            // name resolved in playSong.
            int indexSong = new Random().nextInt(array.length);
            songs.add(array[indexSong]);
        }
    }

    private void setMetronomes() {
        this.metronomes = new ArrayList<>();
        // One metronome per segment in segment order; update switches to the next one by index.
        for (int i : exercisesBPM) createNewMetronome(i);
    }

    /**
     * Set rhythms and instructions
     */
    private void setInstructions() {
        Bundle parameters;

        parameters = new Bundle();
        // Three slides per phase, and only the arm changes: phase 0 narrates the right arm and
        // phase 1 the left.
        if (phase == 0) {
            parameters.putInt("title", R.string.ft2_instructions_firstPhase);
        } else {
            parameters.putInt("title", R.string.ft2_instructions_secondPhase);
        }
        parameters.putInt("instruction", R.string.frontal_initial);
        parameters.putInt("image", R.drawable.frontalinstruction1);
        MotorTrainingInstruction instruction1 = new MotorTrainingInstruction();
        instruction1.setArguments(parameters);

        parameters = new Bundle();
        if (phase == 0) {
            parameters.putInt("title", R.string.ft2_instructions_firstPhase);
            parameters.putInt("instruction", R.string.frontal_raise_right_arm_first);
            parameters.putInt("image", R.drawable.frontalinstruction3);
        } else {
            parameters.putInt("title", R.string.ft2_instructions_secondPhase);
            parameters.putInt("instruction", R.string.frontal_raise_left_arm_first);
            parameters.putInt("image", R.drawable.frontalinstruction4);
        }
        MotorTrainingInstruction instruction2 = new MotorTrainingInstruction();
        instruction2.setArguments(parameters);

        parameters = new Bundle();
        if (phase == 0) {
            parameters.putInt("title", R.string.ft2_instructions_firstPhase);
            parameters.putInt("instruction", R.string.frontal_lower_right_arm);
            parameters.putInt("image", R.drawable.frontalinstruction1);
        } else {
            parameters.putInt("title", R.string.ft2_instructions_secondPhase);
            parameters.putInt("instruction", R.string.frontal_lower_left_arm);
            parameters.putInt("image", R.drawable.frontalinstruction1);
        }
        MotorTrainingInstruction instruction3 = new MotorTrainingInstruction();
        instruction3.setArguments(parameters);

        // Appends to the list, so the caller must hand in a fresh list, or the slides of the
        // earlier phase would stay in front.
        fragments.add(instruction1);
        fragments.add(instruction2);
        fragments.add(instruction3);
    }

    /**
     * Exercise screen, the metronome and the music starts
     */
    private void start() {
        try {
            // Set the view
            setContentView(R.layout.body_movement_exercise);

            // Set up back button
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // This back button always stores the current row and writes the file when motor
            // storage is on; unlike onBackPressed it does not check isResultSaved, and it pauses
            // only the current metronome.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (speak != null) speak.shutdown();
                    if (metronome != null) metronome.pause();
                    if (tones != null) tones.stopTone();
                    if (mediaPlayer != null) mediaPlayer.stop();
                    isExerciseCompleted = false;
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();
                    if (leftBPM != null && rightBPM != null)
                        getTestResult();

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
                    }
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    Intent i;
                    if (isScheduled)
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("EXIT", true);
                    startActivity(i);
                    finish();
                }
            });

            // Set feedback view
            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);

            // Set the timer view
            this.tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(this.tvTimer, "Montserrat-Light.ttf", this);

            // Set the Play button
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            // The shared listener decides start or stop from isPlay, so a new exercise screen
            // starts idle until isPlay is set.
            playButton.setOnClickListener(playButtonListener);


            // Set the images that will be shown depending on the movement that
            // is showed
            images = (ImageView) findViewById(R.id.imgInstructions);
            // Shows the starting pose before any beat arrives; the handler then takes over the
            // image.
            if (nMovements != 0) images.setBackgroundResource(moveInstruction[0]);
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Start the exercise, we execute the chosen metronome and start counter for the duration selected
     */
    private void startExercise() {

        // player button
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        // The button turns into a stop button but stays disabled until enough countdown ticks have
        // passed, so a second tap right after starting is not taken as a stop.
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // Cancels any running countdown and queues the first metronome; isPlay is set only
        // afterwards, and the beat handler does nothing while it is false.
        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted =  true;
        // Both sides measure their first interval from the moment the session starts.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // The connection-loss listener is added at most once per screen instance; later starts
        // reuse it.
        if (Constants.SensorInfo.useSensors == "Yes" && !isConnectionLostListenerAdded) {
            isConnectionLostListenerAdded = true;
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
        }

        // A single countdown covers the whole session across all segments; the segment switches
        // happen in the beat handler, not here.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {

            public void onTick(long millisUntilFinished) {

                // Example: 125000 ms left gives 125 s, then minutes 2 and seconds 5, shown as
                // 02:05.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;

                String minutes_string;
                if (minutes > 9) minutes_string = String.valueOf(minutes);
                else minutes_string = "0" + String.valueOf(minutes);

                seconds = seconds - (minutes * 60);
                String seconds_string;
                if (seconds > 9) seconds_string = String.valueOf(seconds);
                else seconds_string = "0" + String.valueOf(seconds);

                tvTimer.setText(minutes_string + ":" + seconds_string);

                enableCounter++;

                // With 1000 ms ticks this makes the stop button usable after five ticks.
                if (enableCounter == DISABLE_TIME_MILLISECONDS)
                    playButton.setEnabled(true);
            }

            public void onFinish() {

                for (Metronome i : metronomes) i.pause();
                if (mediaPlayer != null) mediaPlayer.stop();
                if (metronome != null) metronome.pause();

                // Reaching the end of the countdown is the only path here that stores a row marked
                // completed for the last segment.
                isExerciseCompleted = true;
                getTestResult();

                // Resetting the counter
                enableCounter = 0;

                // With maxPhase 2, only phase 0 goes to the between-phase screen; phase 1 writes
                // the file, moves sensor files and shows the end screen.
                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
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
     * Restarts the exercise (restart all the metronome and music information)
     */
    private void restart() {
        init();
        // The song starts at once, while the metronome begins only after the 1500 ms delay below.
        if (isMusic) playSong();
        // Start the beat of the music
        metronome = metronomes.get(index);
        // A fresh task each time, because an AsyncTask can be executed only once; its blocking
        // play call runs off the main thread.
        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    /**
     * Stops the counter
     */
    private void init() {
        if (timer != null) timer.cancel();

    }

    /**
     * Sets the movements that need to be executed for the patient, and
     * the image shown for each of them
     */
    private void setMoves() {
        // Both phases use two moves; only the raised-arm image differs between phase 0 and phase
        // 1.
        maxPhase = 2;
        nMovements = 2;
        if (phase == 0)
            moveInstruction = new int[]{R.drawable.frontalmove1, R.drawable.frontalmove3, R.drawable.frontalmove1};
        else
            moveInstruction = new int[]{R.drawable.frontalmove1, R.drawable.frontalmove4, R.drawable.frontalmove1};
    }

    /**
     * Stops the exercise
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        // Every segment metronome is paused, not only the current one, so no later segment keeps
        // sending beats.
        for (Metronome i : metronomes) i.pause();

        if (timer != null) timer.cancel();

        if (mediaPlayer != null) mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        // The row for a stop by hand is stored with completed false, using the segment index and
        // bpm in force at that moment.
        getTestResult();

        if (phase < maxPhase - 1) {
            finishPhase();
        } else {
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();

            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                // Hands the manager and generator back to Constants and clears the streaming flag,
                // so the next screen starts with a shared state that is not streaming.
                Constants.Portabiles.mServiceManager = this.mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = this.mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    /**
     * Get the result of the exercise, calculating the correct, the errors and
     * the mean time between movements
     */
    private void getTestResult() {
        double[] values = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++) values[i] = leftBPM.get(i);
        Statistics stat = new Statistics(values);
        double mean = stat.getMean();
        // Means are formatted with a dot decimal and two places; the English locale keeps a
        // decimal comma from splitting a column of the comma-separated row.
        String mean_left = String.format(Locale.ENGLISH, "%.2f", mean);

        values = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++) values[i] = rightBPM.get(i);
        stat = new Statistics(values);
        mean = stat.getMean();
        String mean_right = String.format(Locale.ENGLISH, "%.2f", mean);

        StringBuilder sb = new StringBuilder();
        // Row timestamp to the millisecond with the zone offset; it is separate from the file
        // name's timestamp.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());

        boolean isSensorLeftConnected;
        // A side counts as connected exactly when its stored sensor name is not empty; the names
        // are cleared when sensors are off or a connection is lost.
        if (Constants.SensorInfo.nameLeftSensor == "" || Constants.SensorInfo.nameLeftSensor == null)
            isSensorLeftConnected = false;
        else isSensorLeftConnected = true;

        boolean isSensorRightConnected;
        if (Constants.SensorInfo.nameRightSensor == "" || Constants.SensorInfo.nameRightSensor == null)
            isSensorRightConnected = false;
        else isSensorRightConnected = true;

        sb.append(timestamp + ", ");
        sb.append(Integer.toString(phase) + ", ");
        sb.append(bpm + ", ");
        // Duration column of the current segment, see getDurationChange, so a row describes one
        // segment and not the whole session.
        sb.append(String.valueOf(getDurationChange()) + ", ");
        sb.append(Boolean.toString(isMetronome) + ", ");
        sb.append(Boolean.toString(isMusic) + ",");
        sb.append(String.valueOf(leftMovementsInTime) + ", ");
        sb.append(String.valueOf(leftMovementsOutOfTime) + ", ");
        sb.append(String.valueOf(leftErrorsInTime) + ", ");
        sb.append(String.valueOf(leftErrorsOutOfTime) + ", ");
        sb.append(String.valueOf(rightMovementsInTime) + ", ");
        sb.append(String.valueOf(rightMovementsOutOfTime) + ", ");
        sb.append(String.valueOf(rightErrorsInTime) + ", ");
        sb.append(String.valueOf(rightErrorsOutOfTime) + ", ");
        sb.append(mean_left + ", ");
        sb.append(mean_right + ", ");
        sb.append(Boolean.toString(isSensorLeftConnected) + ", ");
        sb.append(Boolean.toString(isSensorRightConnected) + ", ");
        sb.append(Boolean.toString(isExerciseCompleted) + ", ");
        sb.append(Boolean.toString(isScheduled) + "\r\n");

        // Only adds the row to the inherited results list; nothing reaches storage until writeFile
        // is called.
        results.add(String.valueOf(sb));
    }

    /**
     * Gets the filename to be stored for the information of the exercise
     *
     * @return filename
     */
    private String getFilenameExercise() {
        // Name built at each write, e.g. F2_ then the year, month, day, hour, minute and second
        // joined by underscores, then _LiftUpYourArm.csv; two writes in the same second give the
        // same name.
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        return "F2_" + timeStamp + "_" + test;
    }

    private String getFeedbackMessage() {
        // Without sensors the generic end message is kept, because no movement counts exist.
        String message = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] values = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++) values[i] = leftBPM.get(i);
            Statistics stat = new Statistics(values);
            double mean = stat.getMean();

            values = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++) values[i] = rightBPM.get(i);
            stat = new Statistics(values);
            mean = stat.getMean();

            // Also stores the totals in fields, because updateLastResults saves them afterwards.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int totalLeftErrors = leftErrorsOutOfTime + leftErrorsInTime;
            int totalRightErrors = rightErrorsOutOfTime + rightErrorsInTime;

            // Phase 0 judges the right arm and phase 1 the left arm, the side raised in that
            // phase's instructions.
            if (phase == 0) {
                // Beating the last session on total, on errors or on in-time count picks the
                // better-result message. A record check below then overrides it.
                if (totalRightMovements > preferences.getLastCorrectResultF2Phase1() ||
                        totalRightErrors < preferences.getLastErrorsResultF2Phase1() ||
                        rightMovementsInTime > preferences.getLastMRTResultF2Phase1()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }
                // The >= makes a tie with the best total count as a record and store it again; a
                // first session beats any stored best that is still zero.
                if (totalRightMovements >= preferences.getBestCorrectResultF2Phase1()) {
                    preferences.setBestCorrectResultF2Phase1(totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if (rightMovementsInTime >= preferences.getBestMRTResultF2Phase1()) {
                    preferences.setBestMRTResultF2Phase1(rightMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (totalLeftMovements > preferences.getLastCorrectResultF2Phase2() ||
                        totalLeftErrors < preferences.getLastErrorsResultF2Phase2() ||
                        leftMovementsInTime > preferences.getLastMRTResultF2Phase2()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalLeftMovements >= preferences.getBestCorrectResultF2Phase2()) {
                    preferences.setBestCorrectResultF2Phase2(totalLeftMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if (leftMovementsInTime >= preferences.getBestMRTResultF2Phase2()) {
                    preferences.setBestMRTResultF2Phase2(leftMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }

        return message;
    }

    private int getFeedbackImage() {
        // Without sensors the clap image is the default and stays.
        Integer image = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0) {
                // Unlike the message, errors are not considered here, and strict > means a tie
                // with the last session earns no diploma.
                if (totalRightMovements > preferences.getLastCorrectResultF2Phase1() || rightMovementsInTime > preferences.getLastMRTResultF2Phase1()) {
                    image = R.drawable.icon_diploma;
                }
                // finishPhase and finishTest call this before getFeedbackMessage, so it still
                // compares with the old bests. Strict > means a session that only ties the best
                // shows no award, though the message calls it a record.
                if (totalRightMovements > preferences.getBestCorrectResultF2Phase1() || rightMovementsInTime > preferences.getBestMRTResultF2Phase1()) {
                    image = R.drawable.icon_award;
                }
            } else {
                if (totalLeftMovements > preferences.getLastCorrectResultF2Phase2() || leftMovementsInTime > preferences.getLastMRTResultF2Phase2()) {
                    image = R.drawable.icon_diploma;
                }
                if (totalLeftMovements > preferences.getBestCorrectResultF2Phase2() || leftMovementsInTime > preferences.getBestMRTResultF2Phase2()) {
                    image = R.drawable.icon_award;
                }
            }
        }

        return image;
    }

    private void updateLastResults() {
        // Stores the totals computed by getFeedbackImage and getFeedbackMessage, so it must run
        // after them; only correct and in-time counts for the active arm are saved.
        if (phase == 0) {
            preferences.setLastCorrectResultF2Phase1(totalRightMovements);
            preferences.setLastMRTResultF2Phase1(rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultF2Phase2(totalLeftMovements);
            preferences.setLastMRTResultF2Phase2(leftMovementsInTime);
        }
    }

    /**
     * Gets the duration of the current rhythm segment, shorter for the last one
     *
     * @return duration in milliseconds
     */
    private int getDurationChange() {
        // Example with a 150000 ms session: segments 0 and 1 have a full minute left, so each
        // reports 60000. Segment 2 has 150000 - 180000 < 0, so it reports 150000 - 120000 = 30000.
        return ((duration - ((index + 1) * 60000)) < 0) ? duration - index * 60000 : 60000;
    }

    /**
     * Once the exercises are done, we move the files to the storage
     */
    private void moveSensorsFiles() {
        // Sensor logs are read from the common motor folder and moved into the exercise folder
        // chosen by setPath.
        String baseDir = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String destinyDir = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File file1 = new File(baseDir, Constants.Files.filename1);
        File file2 = new File(baseDir, Constants.Files.filename2);

        // The file-name part before the first underscore is matched with the left sensor name to
        // label the files, e.g. a first file starting with that name becomes F2_Left_ and the
        // other F2_Right_.
        String[] name1 = Constants.Files.filename1.split("_");
        String nName1 = name1[0];

        String[] name2 = Constants.Files.filename2.split("_");
        String nName2 = name2[0];

        String fName1, fName2;
        if (Constants.SensorInfo.nameLeftSensor.equals(nName1)) {
            fName1 = "F2_Left_" + Constants.Files.filename1;
            fName2 = "F2_Right_" + Constants.Files.filename2;
        } else {
            fName1 = "F2_Right_" + Constants.Files.filename1;
            fName2 = "F2_Left_" + Constants.Files.filename2;
        }

        // Files that do not exist are skipped, so moving with no log written leaves nothing to do.
        if (file1.exists()) file1.renameTo(new File(destinyDir, fName1));
        if (file2.exists()) file2.renameTo(new File(destinyDir, fName2));
    }

    private void restartAlgorithmParameters() {
        // Clears the static algorithm state so a new segment run does not reuse the timing or
        // counters of the last one.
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
        // define min reaction time and max reaction time from information obtained
        Constants.Algorithms.min_reaction_time = 280;
        Constants.Algorithms.max_reaction_time = 1200;

        // The flag is set by phase: true only in phase 0.
        if(phase == 0){
            Constants.Algorithms.hasNext = true;
        }
        else{
            Constants.Algorithms.hasNext = false;
        }
    }

    private void restartStatistics() {
        // Zeroes the static counters the algorithm fills, and then the screen's own counters,
        // lists and last positions, so every run starts from an empty row.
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
        lastLeftTimestamp = 0.0;
        lastRightTimestamp = 0.0;
        leftMovementsInTime = 0;
        leftMovementsOutOfTime = 0;

        rightMovementsInTime = 0;
        rightMovementsOutOfTime = 0;
        leftErrorsInTime = 0;
        leftErrorsOutOfTime = 0;
        rightErrorsInTime = 0;
        rightErrorsOutOfTime = 0;
        // New lists rather than cleared ones, so a row built earlier keeps no link to the lists of
        // the new run.
        leftBPM = new ArrayList<>();
        rightBPM = new ArrayList<>();
        totalLeftTimes = new ArrayList<>();
        totalRightTimes = new ArrayList<>();
        totalRightMovements = 0;
        totalLeftMovements = 0;
    }

    /**
     * Restart exercise
     */
    private void restartExercise() {
        // Repeating from the end screen reads the intent again, goes back to phase 0 and restarts
        // streaming, but shows no instruction slides before settings or the scheduled start.
        checkIsScheduled();

        phase = 0;
        setMoves();
        // Preparing the path where to store the information
        setPath();

        // Set parameters for algorithm
        setParameters();

        isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        // index must be 0 before initParameters so the first song, metronome and bpm are used
        // again.
        index = 0;

        restartAlgorithmParameters();
        restartStatistics();

        if (!isScheduled) selectPreferences();
        else {
            initParameters();
            start();
        }
    }

    /**
     * Runs once per beat while playing and turns the positions the algorithm left in Constants
     * into movement and error counts.
     */
    private void updateStatistics() {
        int left = 0;
        int right = 0;
        // In phase 1 the two stored positions swap roles: the local left takes rightPosition and
        // right takes leftPosition.
        if (phase == 0) {
            left = Constants.Statistics.leftPosition;
            right = Constants.Statistics.rightPosition;
        } else {
            left = Constants.Statistics.rightPosition;
            right = Constants.Statistics.leftPosition;
        }


        // In phase 0 the right arm is active: each beat counts exactly one of a movement or an
        // error for it, since the two conditions are exact opposites. The left arm only gets an
        // error when its position is -1 or 1. isMovementInTime picks the in-time or out-of-time
        // counters.
        if (phase == 0) {
            if (Constants.Statistics.isMovementInTime) {
                if (left == -1 || left == 1) {
                    leftErrorsInTime = leftErrorsInTime + 1;
                }
                // Example: lastRightPosition 0 and right 1 count a movement; if the next beat
                // reports 1 again, it counts an error because nothing changed.
                if (right != -1 && right != lastRightPosition) {
                    rightMovementsInTime = rightMovementsInTime + 1;
                }
                if (right == -1 || right == lastRightPosition) {
                    rightErrorsInTime = rightErrorsInTime + 1;
                }
            } else {
                if (left == -1 || left == 1) {
                    leftErrorsOutOfTime = leftErrorsOutOfTime + 1;
                }
                if (right != -1 && right != lastRightPosition) {
                    rightMovementsOutOfTime = rightMovementsOutOfTime + 1;
                }
                if (right == -1 || right == lastRightPosition) {
                    rightErrorsOutOfTime = rightErrorsOutOfTime + 1;
                }
            }
        } else {
            // Phase 1 mirrors phase 0: the left variable is active, with the same movement and
            // error rules, and the right one only collects errors at -1 or 1.
            if (Constants.Statistics.isMovementInTime) {
                if (left != -1 && left != lastLeftPosition) {
                    leftMovementsInTime = leftMovementsInTime + 1;
                }
                if (left == -1 || left == lastLeftPosition) {
                    leftErrorsInTime = leftErrorsInTime + 1;
                }
                if (right == -1 || right == 1) {
                    rightErrorsInTime = rightErrorsInTime + 1;
                }
            } else {
                if (left != -1 && left != lastLeftPosition) {
                    leftMovementsOutOfTime = leftMovementsOutOfTime + 1;
                }
                if (left == -1 || left == lastLeftPosition) {
                    leftErrorsOutOfTime = leftErrorsOutOfTime + 1;
                }
                if (right == -1 || right == 1) {
                    rightErrorsOutOfTime = rightErrorsOutOfTime + 1;
                }
            }
        }

        // A change in position closes an interval: the milliseconds since the last change are
        // appended and the clock restarts, e.g. changes at 2000 and 3500 ms after start add 2000
        // then 1500.
        if (left != lastLeftPosition) {
            double current = System.currentTimeMillis();
            leftBPM.add(current - lastLeftTimestamp);
            lastLeftTimestamp = current;
        }
        if (right != lastRightPosition) {
            double current = System.currentTimeMillis();
            rightBPM.add(current - lastRightTimestamp);
            lastRightTimestamp = current;
        }
        lastLeftPosition = left;
        lastRightPosition = right;
    }

    /**
     * Phase finished for the exercise
     */
    private void finishPhase() {
        // Marks the row as stored so a back press on this screen adds no second row.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        ImageView img = (ImageView) findViewById(R.id.imgInstruction);
        img.setBackgroundResource(getFeedbackImage());

        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes") updateLastResults();

        Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        // The next-phase button is hidden; the exit button below takes its role and advances the
        // phase.
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advancing to phase 1 reruns infoTest, which rebuilds the slides and moves for
                // the new phase; reaching maxPhase goes to the end screen instead.
                phase = phase + 1;
                isPlay = false;
                index = 0;
                if (phase >= maxPhase) finishTest();
                else infoTest();
            }
        });
    }

    /**
     * Finish the whole exercise
     */
    private void finishTest() {
        try {
            // Set before building the screen, so onBackPressed from here skips a second row.
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            ImageView img = (ImageView) findViewById(R.id.imgInstruction);
            img.setBackgroundResource(getFeedbackImage());

            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes") updateLastResults();

            Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
            // Repeat starts over at phase 0 on the same screen instance and keeps the sensor
            // connection.
            buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restartExercise();
                }
            });

            Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If exercise is not scheduled we go back to exercise menu
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        // Leaving hands the sensor objects back to Constants and clears the names
                        // and flags, so the next screen sees the sensors as not connected and not
                        // streaming.
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    // Scheduled sessions return to the recommendations, others to the exercise
                    // list rather than the upper-limbs menu the back buttons use.
                    Intent intent = isScheduled ? new Intent(getApplicationContext(), RecommendationsActivity.class) : new Intent(getApplicationContext(), ExercisesActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Sets the correct dot in the slider from 0 to total of slides -1
     *
     * @param index position of the selected slide
     */
    private void setDots(int index) {
        String text = "";
        // One filled dot at index and hollow ones elsewhere, e.g. three slides and index 1 give "
        // ○  ●  ○ ".
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                text += " ● ";
            } else {
                text += " ○ ";
            }
        }
        tvDots.setText(text);
    }

    /**
     * When a new slider slide is selected, this method runs the new voice instruction
     *
     * @param index position of the selected slide
     */
    private void setVoiceInstructions(int index) {
        // Each index flushes earlier speech first; indices outside 0 to 2 say nothing.
        if (index == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_initial));
        }
        if (index == 1) {
            speak.silence();
            if (phase == 0) speak.speakFlush(getResources().getString(R.string.frontal_raise_right_arm_first));
            else speak.speakFlush(getResources().getString(R.string.frontal_raise_left_arm_first));
        }
        if (index == 2) {
            speak.silence();
            if (phase == 0) speak.speakFlush(getResources().getString(R.string.frontal_lower_right_arm));
            else speak.speakFlush(getResources().getString(R.string.frontal_lower_left_arm));
        }
    }

    /**
     * Creates a new metronome
     */
    private void createNewMetronome(int bpm) {
        // Every metronome gets its own beat handler, which drives images, statistics and segment
        // switches.
        Metronome m = new Metronome(50, bpm);

        m.setmHandler(getHandler());

        // With the metronome switched off the beat still exists and keeps its handler; only its
        // sound values are zero.
        if (isMetronome) {
            m.setBeatSound(500.0);
            m.setSound(500.0);
        } else {
            m.setBeatSound(0.0);
            m.setSound(0.0);
        }
        this.metronomes.add(m);
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Pauses the current metronome, waits until the background task has cleared the field, and
        // then puts a new metronome with zero sound at the current rate in its place, all on a
        // separate thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null) {
                    }
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0.0);
                metronome.setSound(0.0);
            }
        });
        thread.start();
    }

    private Handler getHandler() {
        // Handles each beat on the thread that created the handler. Beats that arrive while not
        // playing only rearm the half-beat flag.
        return new Handler() {
            public void handleMessage(Message msg) {

                // Get the values from the beep
                Log.e("BEEP", "BEEP");
                beep = false;
                if(isPlay){
                    // counterAux goes back to 0 in the same beat, so counter advances by one on
                    // every beat.
                    counterAux++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    // Wraps after nMovements, so with two moves the image alternates between
                    // entries 1 and 2 and entry 0 shows only before the first beat.
                    if (counter > nMovements) {
                        counter = 1;
                    }

                    // Since the first image always has to stay like this
                    if (nMovements != 0) images.setBackgroundResource(moveInstruction[counter]);

                    // Copies the feedback texts the algorithm last wrote into Constants onto the
                    // screen once per beat.
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;

                    // Move to the next metronome after 1 minute
                    if (timerCounter == bpm) {
                        if (isPlay && index < nChanges - 1) {
                            update();
                        }
                    }
                    updateStatistics();
                }

                // In order to force the right time in the algorithm, we need to check
                // the divisions of the beeps that occur
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        beep = true;
                    }
                }, (60000 / bpm) / 2);
            }
        };
    }

    /**
     * Starts the song if activated on the exercises
     */
    private void playSong() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // Plays the song of the current segment; setSongs must have run first.
        String title = songs.get(index);

        mediaPlayer.release();
        // getIdentifier gets no default type, so each song string must carry its resource type in
        // the name.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(title, null, getPackageName()));
        mediaPlayer.setVolume((float) 0.5, (float) 0.5);
        mediaPlayer.start();
    }

    /**
     * Updates the metronome and song
     */
    private void update() {
        // Get results
        isExerciseCompleted = true;
        // The row is stored before index advances, so its bpm and duration columns describe the
        // minute that just ended, and it is marked completed.
        getTestResult();
        // Stop metronome
        if (metronome != null) metronome.pause();
        // This is the task's own no-argument cancel, which stops and clears the current metronome;
        // the background task itself is not interrupted.
        if (l != null) l.cancel();

        index++;
        // Stop music
        if (mediaPlayer != null) mediaPlayer.stop();
        // Start the beat of the music
        if (isMusic) playSong();

        // New metronome
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        // Locked on the activity like the background task's checks, so the task sees either the
        // old metronome or the new one.
        synchronized (this) {
            metronome = metronomes.get(index);
        }
        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();
        // Beats are counted from zero again so the next switch comes a full minute later at the
        // new rate.
        timerCounter = 0;

    }

    /**
     * Simulates the beep of the rhythm that is being used determined by the speed
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // play runs on the background thread. Once it returns, that metronome is stopped and
            // the field cleared, unless the field already holds another one. nbeats keeps the
            // returned beat count minus 2.
            Metronome m = metronome;
            if (m != null) {
                int beats = m.play();
                nbeats = beats - 2;
                synchronized (FrontalExerciseF2.this) {
                    if (metronome == m) cancel();
                }
            }
            return null;
        }

        /**
         * Stops and clears whatever metronome the field holds at the moment of the call, under the
         * same lock update uses.
         */
        private void cancel() {
            synchronized (FrontalExerciseF2.this) {
                if (metronome != null) {
                    metronome.stop();
                    metronome = null;
                }
            }
        }
    }

    /**
     * Spinner adapter that gives each row the Montserrat Light typeface, loading it from assets on
     * every call.
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(@NonNull Context context, int textViewResourceId) {
            super(context, textViewResourceId);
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

    // Slides adapter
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
     * Listener for the slider, when the slider slide changes then the voice
     * instructions has to change
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            setDots(i);
            setVoiceInstructions(i);
            currentInstructionPosition = i;

            // The arrows hide at the ends, matching the bounds their click handlers check.
            if (i == 0) buttonLastPage.setVisibility(View.INVISIBLE);
            else buttonLastPage.setVisibility(View.VISIBLE);

            if (i == fragments.size() - 1) buttonNextPage.setVisibility(View.INVISIBLE);
            else buttonNextPage.setVisibility(View.VISIBLE);

            // Reaching the last slide of the current phase for the first time stores the viewed
            // flag and unlocks the start button for this and every later visit.
            if (phase == 0 && !preferences.getInstructionsF2ViewedPhase1() && i == fragments.size() - 1) {
                preferences.setInstructionsF2ViewedPhase1(true);

                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }

            if (phase == 1 && !preferences.getInstructionsF2ViewedPhase2() && i == fragments.size() - 1) {
                preferences.setInstructionsF2ViewedPhase2(true);

                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    public void onClick(View view) {

    }
}
