/*
 * Runs a timed walking exercise paced by metronome beats and optional music, and can also read two
 * wearable motion sensors. onCreate requests storage access, reads the scheduling extras and shows
 * the instruction screen. From there the user either picks settings or, when scheduled, goes
 * straight to the exercise screen, where the play button starts a CountDownTimer and the first of
 * several metronomes, one per started minute. The metronome handler animates the walking images
 * and, after a minute's worth of beats, switches to the next minute's tempo and song through
 * update. Each segment adds a CSV row to the inherited results list, and that list is written
 * together with the renamed sensor files when the session ends; much of the run state is shared
 * through static fields in Constants.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import hoop.hooppremium.tools.SoundPlayer;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

/**
 * Implements both sensor callback interfaces so that the shared service manager reports
 * connection, streaming, messages and data frames straight to this screen once initService has
 * registered it.
 */
public class GaitExerciseG1 extends SoundFeedbackActivity implements SensorCallback, AllSensorCallback {
    private String LOGGER_TAG = "LOGGER_TAG GaitExerciseG1:";

    /**
     * Request code for requesting permissions.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 79;
    /**
     * Constants for storage permission checking.
     */
    public static final int PERMISSIONS_GRANTED = 0;
    /**
     * checkPermissions returns this only when a permission is missing and no request is made in
     * that call.
     */
    public static final int PERMISSIONS_MISSING = -1;

    private int nbeats =0;
    /**
     * Written into each result row: true for rows logged at a tempo change or at the timer's
     * natural end, false when the user stops early or leaves the screen.
     */
    private boolean isExerciseCompleted = false;
    /**
     * Taken from the launching intent's isScheduled extra; when true, the settings screen is
     * skipped, tempo and duration come from the intent, and leaving goes to the recommendations
     * screen.
     */
    private boolean isScheduled = false;
    private boolean isPlay = false;
    /**
     * Holds the time streaming stopped, then, once streaming resumes, the accumulated paused
     * milliseconds; see onStopStreaming and onAllSensorsStreaming.
     */
    private long pauseOffset;
    /**
     * Wall-clock time of the first streaming start since the last full disconnect; zero means it
     * is not yet set.
     */
    private long offset;
    /**
     * Spinner position from the settings screen: 0, 1 and 2 map to 30, 40 and 50 bpm, 3 draws one
     * of these at random per minute, and any other position gives 40.
     */
    private int rhythm;
    private CountDownTimer timer = null;
    private TextView tvMinutes, tvSeconds;
    private TextView tvTimer;
    private boolean isMusic;
    private String test = "Walking.csv";
    /**
     * Exercise length in milliseconds, taken from the settings screen's mm:ss or from the intent's
     * duration extra in seconds times 1000.
     */
    private int duration;
    /**
     * Column order must match the row that getTestResult builds, field for field.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, detected bpm, cadence, cv, mean stride, right step detected, left step detected, left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    private SoundPlayer sp;
    private boolean isMetronome;
    private Button buttonStart;
    public int DURATION_TEST_MILLISECONDS = 60000;
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which grows by one per timer tick, so with a 1000 ms tick the
     * stop button is re-enabled on the fifth tick.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * enableCounter counts timer ticks since the run began; timerCounter counts metronome beats in
     * the current segment and triggers update when it reaches bpm.
     */
    private int enableCounter, timerCounter;
    private Preferences preferences;
    private TextView timeFeedback;
    private ImageView images;
    /**
     * Zero-based phase; finishPhase advances it.
     */
    private int phase = 0;
    /**
     * With maxPhase at 1, the check phase < maxPhase - 1 is false for phase 0, so both a timer end
     * and a stop press go straight to the final screen.
     */
    private int maxPhase = 1;
    /**
     * One tempo per started minute of the exercise, filled by setExerciseRhythms; index selects
     * the entry in use.
     */
    private int[] exercisesBPM;
    /**
     * Drawable ids for the walking animation: entry 0 is shown before the first beat and beats
     * then step through entries 1 and 2.
     */
    private int[] moveInstruction;
    /**
     * Highest moveInstruction index the beat handler uses; zero turns image updates off.
     */
    private int nMovements = 2;
    /**
     * counter is the image index; counterAux resets on the same beat it is raised, so counter
     * advances on every beat; counterTime counts beats toward the encouragement shown on every
     * fifteenth beat.
     */
    private int counter = 0, counterAux = 0, counterTime = 0;
    private Button playButton, buttonRepeat;
    private Button buttonBack;
    private Button buttonPreferences;
    /**
     * One metronome per exercisesBPM entry, in the same order, so metronomes.get(index) plays
     * exercisesBPM[index].
     */
    private ArrayList<Metronome> metronomes;
    /**
     * Number of one-minute segments; equals exercisesBPM.length and songs.size() after setRhythms.
     */
    private int nChanges = 1;
    /**
     * Segment in use; it selects tempo, metronome and song, advances in update and returns to 0 on
     * restart or a new phase.
     */
    private int index = 0;
    /**
     * Metronome currently being played; the background task clears it when its play() returns, and
     * update or cancel can clear it earlier.
     */
    private Metronome metronome = null;
    /**
     * Tempo of the current segment; it is also the beat count that makes up one minute for the
     * segment switch.
     */
    private int bpm = 80;
    private Handler beepHandler = new Handler();
    private ArrayList<String> songs;
    private launchMetronome metronomeTask;
    private MediaPlayer mediaPlayer;
    private TextView feedback;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Replaced by the shared generator in initService when sensors are on; otherwise this instance
     * stays, so listener calls in startExercise and onDestroy still have an object to act on.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;
    /**
     * Created only when sensors are on; onDataReceived returns before touching it otherwise.
     */
    private Algorithms algorithm;
    /**
     * Set on the first frame streamed while this screen is open, so the start timestamp is
     * recorded once; it is a different flag from the one of the same name in Constants.Algorithms.
     */
    private boolean isFirstTimestampCollected;
    private int nStepsLeft, nStepsRight;
    private long oldPauseOffset;

    /**
     * Shows the instruction screen, speaks the instructions and prepares sensors, storage path and
     * exercise type. It is the first screen after onCreate and the one finishPhase and the
     * settings back button return to. Its start button opens the settings, or, for scheduled
     * sessions, builds the tempo plan and opens the exercise screen directly.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_gait);
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat); // putting the buttons onto the screen
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {  // click listener for the repeat button
                @Override
                public void onClick(View v) {
                    speak.speakFlush(getResources().getString(R.string.g1_instructions)); // repeating the spoken instructions
                }
            });

            TextView textInfo = (TextView) findViewById(R.id.textTitle);
            TextView textExer = (TextView) findViewById(R.id.textInstructions);
            ImageView moveInstruction = (ImageView) findViewById(R.id.imgInstruction);
            moveInstruction.setBackgroundResource(R.drawable.walkingman); // setting the image

            textInfo.setText(R.string.gaitTraining1); //text instruction for the exercise appearing next to the image
            textExer.setText(R.string.g1_instructions);//instructions for the exercise appearing next to the text instruction
            speak.speakFlush(getResources().getString(R.string.g1_instructions)); //saying the instructions

            // Sensor setup runs again on every visit to this screen; without sensors, blank names
            // make every result row report both sensors disconnected.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initAlgorithm();
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }
            preferences = new Preferences(this);
            // The path must be set before any results are written or sensor files moved, since
            // both use Constants.Files.filepath.
            setPath();
            setParameters();

            Utilities.setFont(textInfo, "Montserrat-Light.ttf", this);//setting the font for the title
            Utilities.setFont(textExer, "Montserrat-Light.ttf", this);//setting the font for the instructions

            // Assigns the field, not the local ImageView of the same name above; this is the image
            // table the beat handler cycles through.
            this.moveInstruction = new int[]{R.drawable.walkingman1, R.drawable.walkingman1, R.drawable.walkingman2}; //image of instructions (movement animation)

            buttonPreferences = (Button) findViewById(R.id.buttonstart); // 'start' button of the instruction page
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);//setting the font for the button
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isScheduled)
                        selectPreferences();//not scheduled: let the user choose the settings, otherwise start right away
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
     * Reads the isScheduled extra as text; a launching intent without extras or without this key
     * throws inside onCreate's try, where it is logged. Scheduled sessions turn both sound cues on
     * and take the duration extra in seconds, e.g. 90 becomes 90000 ms.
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
     * Builds the settings screen: metronome and music switches, a tempo spinner, and a duration
     * shown as two-digit minutes and seconds that moves in five-second steps. Its start button
     * copies these choices into fields and then runs initParameters and start.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);
        if(speak != null)
            speak.silence();
        buttonBack = (Button) findViewById(R.id.buttonBack);

        buttonBack.setVisibility(View.GONE);

        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        // Stops speech, metronomes, tones and music, stops streaming and moves the sensor files
        // when sensors are on, then shows the instructions again.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(speak != null)
                    speak.shutdown();
                // The loop runs only while a metronome field is set, and then pauses every
                // segment's metronome, not just the current one.
                if(metronome!=null)
                    for(Metronome metronome: metronomes)
                        metronome.pause();
                if(tones !=null)
                    tones.stopTone();
                if(mediaPlayer != null)
                    mediaPlayer.stop();

                isExerciseCompleted = false;
                if (Constants.SensorInfo.useSensors == "Yes")
                    mServiceManager.stopStreaming();

                if (Constants.SensorInfo.useSensors == "Yes")
                    moveSensorsFiles();

                infoTest();
            }
        });

        final TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

        final Switch swMetronome = (Switch) findViewById(R.id.swMetronome);

        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch swMusic = (Switch) findViewById(R.id.swMusic);

        final TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);

        final Spinner spRhythms = (Spinner) findViewById(R.id.spinner);
        // Uses the inner adapter so the spinner text takes the app's asset font.
        ArrayAdapter<CharSequence> spRhythmsAdapter = new MyArrayAdapter(this, R.layout.spinner);
        spRhythmsAdapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        spRhythmsAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spRhythms.setAdapter(spRhythmsAdapter);

        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // Defaults to 01:00, which gives one segment.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);

        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer duration = getCurrentDuration();

                // Lower bound: 65 drops to 60, while anything from 60 to 64 is left as is, so
                // stepping from the 01:00 default never goes below 60 seconds.
                if (duration >= 65)
                    duration -= 5;

                // Splits total seconds back into fields, e.g. 125 gives min 2 and sec 5, shown as
                // 02 and 05.
                Integer min = duration / 60;
                Integer sec = duration - (min * 60);

                String result1 = min < 10 ? "0" + min: String.valueOf(min) ;
                String result2 = sec < 10 ? "0" + sec: String.valueOf(sec);

                tvMinutes.setText(result1);

                tvSeconds.setText(result2);

            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);

        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer duration = getCurrentDuration();

                // Upper bound: 595 rises to 600, which is 10:00; from 596 on nothing changes.
                if (duration <= 595)
                    duration += 5;

                Integer min = duration / 60;
                Integer sec = duration - (min * 60);

                String result1 = min < 10 ? "0" + min : String.valueOf(min) ;
                String result2 = sec < 10 ? "0" + sec: String.valueOf(sec);

                tvMinutes.setText(result1);
                tvSeconds.setText(result2);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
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

                // Only the spinner position is stored; setExerciseRhythms maps it to a tempo.
                rhythm = spRhythms.getSelectedItemPosition();
                // Converts the shown mm:ss to milliseconds, e.g. 02:30 gives (2 * 60 + 30) * 1000
                // = 150000.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Builds the tempo, song and metronome plan for the chosen duration and clears counters and
     * the shared algorithm and statistics state. It must run after duration, rhythm and the sound
     * switches are set and before start, since the plan depends on all of them.
     */
    private void initParameters() {
        setRhythms();
        counter = 0;
        enableCounter = 0;
        timerCounter = 0;
        isExerciseCompleted = false;

        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * Reads the shown mm:ss fields back as total seconds, e.g. 01:35 gives 95.
     */
    private int getCurrentDuration(){
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Counts one segment per started minute: 150000 ms gives 2 whole minutes plus 30 seconds, so 3
     * segments, while exactly 120000 ms gives 2. The unscheduled branch gets the same count from
     * the minutes field plus one when the seconds field is not 00. Tempos, songs and metronomes
     * are then built in that order, because songs need nChanges and metronomes need exercisesBPM.
     */
    private void setRhythms(){
        Integer changesCount;

        if(isScheduled) {
            int minutes = duration / (60 * 1000);
            int seconds = (duration / 1000) - (minutes * 60);

            changesCount = minutes;

            if(seconds != 0)
                changesCount++;
        } else {
            changesCount = Integer.parseInt(tvMinutes.getText().toString());

            if(!tvSeconds.getText().toString().equals("00"))
                changesCount++;
        }

        exercisesBPM = new int[changesCount];

        nChanges = changesCount;

        setExerciseRhythms();

        setSongs();

        setMetronomes();


    }

    /**
     * Scheduled sessions use the intent's bpm extra for every segment. Otherwise positions 0, 1
     * and 2 give 30, 40 and 50 for all segments, position 3 draws 30, 40 or 50 separately for each
     * segment, and any other position keeps 40. The first tempo becomes the starting bpm and is
     * also published in Constants.SensorInfo.bpm.
     */
    private void setExerciseRhythms(){
        if(isScheduled)
            {int i;
                int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());

                for (i = 0; i < exercisesBPM.length; i++)
                    this.exercisesBPM[i] = bpm;
            }
        else
            {int i;
                int rhythmBPM = 40;
                if (rhythm == 3)
                    for (i = 0; i < exercisesBPM.length; i++) {
                        // nextInt(3) yields 0, 1 or 2, each mapped to one of the three tempos, so
                        // a three-minute run might play 40, 30, 40.
                        int multiplier = new Random().nextInt(3);
                        int tempBPM;

                        if (multiplier == 0)
                            tempBPM = 30;
                        else if (multiplier == 1)
                            tempBPM = 40;
                        else
                            tempBPM = 50;

                        exercisesBPM[i] = tempBPM;
                    }
                else {
                    if (rhythm == 0)
                        rhythmBPM = 30;
                    else if (rhythm == 1)
                        rhythmBPM = 40;
                    else if (rhythm == 2)
                        rhythmBPM = 50;

                    for (i = 0; i < exercisesBPM.length; i++)
                        exercisesBPM[i] = rhythmBPM;
                }
            }

        // At least one segment is needed here, since this reads the first entry.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Picks one song name per segment at random from the gait list, with repeats allowed; playSong
     * resolves the name only when that segment starts.
     */
    private void setSongs(){
        String[] songsGait = Constants.Music.gaitMusic;

        this.songs = new ArrayList<String>();
        int i;

        for(i=0; i < this.nChanges; i++){
            String song;
            int multiplier = new Random().nextInt(songsGait.length);

            song = songsGait[multiplier];

            this.songs.add(song);
        }
    }

    /**
     * Rebuilds the list from scratch so positions line up with exercisesBPM; createNewMetronome
     * reads isMetronome, so the switch must be set before this runs.
     */
    private void setMetronomes(){
        this.metronomes = new ArrayList<Metronome>();
        for(int bpmm: exercisesBPM)
            createNewMetronome(bpmm);
    }

    /**
     * Adopts the service manager and event generator kept in Constants.Portabiles, points their
     * callbacks at this screen, and installs a listener that flags streaming in Constants once the
     * generator reaches STREAMING. Removing the previous listener first keeps repeat visits to the
     * instruction screen from stacking listeners on the shared generator.
     */
    private void initService(){
        this.mServiceManager = Constants.Portabiles.mServiceManager;
        this.mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        this.mServiceManager.setSensorCallback(this);
        this.mServiceManager.setAllSensorCallback(this);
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

    /**
     * Clears the shared start timestamp and creates a new classifier tagged GaitG1 with the shared
     * window size; onDataReceived feeds it frames.
     */
    private void initAlgorithm(){
        Constants.Portabiles.startTimestamp = 0;
        this.algorithm = new Algorithms(getApplicationContext(), "GaitG1", Constants.Algorithms.winSize);
    }

    /**
     * Chooses the folder for results and moved sensor files, with a subfolder per user when a
     * current user is set.
     */
    private void setPath(){
        Constants.Files.filepath = Constants.Files.current_user != "" && Constants.Files.current_user != null ?
                "HOOP/motor/lowerlimbs/gait/" + Constants.Files.current_user :
                "HOOP/motor/lowerlimbs/gait";
    }


    /**
     * Publishes the exercise type in Constants.Algorithms.
     */
    private void setParameters(){
        Constants.Algorithms.exerciseType = "GaitG1";
    }

    /**
     * Shows the exercise screen with timer, feedback texts, play button and the first walking
     * image, and clears the shared raw gyro and peak buffers. The run itself begins only when the
     * play button is pressed. Its back button stops sound and streaming, logs a row marked not
     * completed, writes the CSV if storage is enabled, moves sensor files and returns to the
     * previous menu.
     */
    private void start() {
        try {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);

            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(speak != null)
                        speak.shutdown();
                    if(metronome!=null)
                        for(Metronome metronome: metronomes)
                            metronome.pause();
                    if(tones !=null)
                        tones.stopTone();
                    if(mediaPlayer != null)
                        mediaPlayer.stop();

                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    // The row is logged before writing so the interrupted segment appears in the
                    // saved file.
                    getTestResult();

                    if(preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait" );

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    Intent i;
                    if(isScheduled)
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        i = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);


                    // CLEAR_TOP brings an existing instance of the target forward and closes the
                    // screens above it; the EXIT extra travels with the intent.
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
            if (nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);

            // Fresh buffers keep samples and peaks from an earlier run out of this one;
            // getTestResult reads the peak arrays' lengths as step counts.
            Constants.Algorithms.rasGyrZLeft = new ArrayList<>();
            Constants.Algorithms.rasGyrZRight = new ArrayList<>();
            Constants.Algorithms.rasIndexLeft = new ArrayList<>();
            Constants.Algorithms.rasIndexRight = new ArrayList<>();
            Constants.Algorithms.peaks_left = new int[0];
            Constants.Algorithms.peaks_right = new int[0];

            Constants.SensorInfo.duration = duration;
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Turns the play button into a disabled stop button, starts the first segment's music and
     * metronome, marks the exercise started and runs one countdown over the whole duration with a
     * tick each second.
     */
    private void startExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        // Disabled so an immediate second press cannot stop the run; onTick re-enables it after
        // five ticks.
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // restart cancels any earlier timer before this method creates a new one.
        restart();
        this.isPlay =true;
        Constants.Algorithms.isExerciseStarted = true;

        // Each start replaces its listener on the shared generator. On a lost connection the
        // sensor names are cleared, so later rows report disconnected.
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        if (Constants.SensorInfo.useSensors == "Yes")
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
                }
            });

        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Formats the remaining time as mm:ss, e.g. 125000 ms gives 2 minutes and 5
                // seconds, shown as 02:05.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                String min = minutes > 9 ? String.valueOf(minutes) : "0" + String.valueOf(minutes); // Conditional operator
                seconds = seconds - minutes * 60;
                // Adding the int 0 to the string gives the leading zero, the same as the minute
                // branch.
                String sec = seconds > 9 ? String.valueOf(seconds) : 0 + String.valueOf(seconds);

                String miliseconds = min + ":" + sec;

                tvTimer.setText(miliseconds);

                enableCounter++;

                if(enableCounter == DISABLE_TIME_MILLISECONDS)
                    playButton.setEnabled(true);
            }

            @Override
            public void onFinish() {
                // Natural end: every metronome and the music stop, the last row is logged as
                // completed, and with a single phase the session is saved and the final screen
                // shown.
                for(Metronome metronome: metronomes)
                    metronome.pause();
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                if(metronome != null)
                    metronome.pause();

                isExerciseCompleted = true;
                getTestResult();

                // Reset so the next run again waits five ticks before the stop button works.
                enableCounter = 0;

                if (phase < maxPhase - 1)
                    finishPhase();
                else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    if(preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait" );

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    finishTest();
                }
            }
        };

        timer.start();
    }

    /**
     * Cancels any running timer, starts the current segment's song when music is on, then plays
     * its metronome on a background task; index must already point at the segment to play.
     */
    private void restart(){
        init();

        if(isMusic)
            playSong();

        this.metronome = metronomes.get(index);
        metronomeTask = new launchMetronome();
        metronomeTask.execute();
    }

    private void init(){
        if(timer!= null)
            timer.cancel();
    }

    /**
     * Releases the previous player and creates a new one from the segment's resource name, playing
     * at half volume on both channels; getIdentifier resolves the name against this package.
     */
    private void playSong(){
        // Makes sure a player exists to release the first time through.
        if(mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        String song = songs.get(index);

        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);

        mediaPlayer.start();
    }

    /**
     * User stop: halts metronomes, timer and music, logs the row as not completed, then saves and
     * ends the session. The manager and generator are written back to Constants and streaming is
     * flagged off so another screen can take them over.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for(Metronome metronome: metronomes)
            metronome.pause();

        if(timer != null)
            timer.cancel();

        if(mediaPlayer != null)
            mediaPlayer.stop();

        this.isPlay = false;
        this.isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;

        getTestResult();

        if (phase < maxPhase - 1)
            finishPhase();
        else{
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();

            if(preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait" );

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Appends one CSV row to the inherited results list in header order: time, phase, target bpm,
     * segment length, sound switches, algorithm outputs, step counts, sensor flags, completion and
     * scheduling. A sensor counts as connected when its name is non-empty, and each step count is
     * the length of that side's shared peak array, zero when the array is null.
     */
    private void getTestResult() {
        StringBuilder sb = new StringBuilder();
        // The time includes milliseconds and the zone offset so rows logged close together stay in
        // order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
        boolean isLeftSensorConnected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null ? true : false;
        boolean isRightSensorConnected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null ? true : false;
        nStepsRight = Constants.Algorithms.peaks_right == null ? 0 : Constants.Algorithms.peaks_right.length;
        nStepsLeft = Constants.Algorithms.peaks_left == null ? 0 : Constants.Algorithms.peaks_left.length;


        // List values are written through String.valueOf, and commas inside them become semicolons
        // so each value stays in its own CSV column.
        sb.append(currentDateandTime + ", ")
                .append(String.valueOf(phase) + ", ")
                .append(bpm + ", ")
                .append(String.valueOf(getDurationChange()) + ", ")
                .append(Boolean.toString(isMetronome) + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(String.valueOf(Constants.Algorithms.bpm).replace(",", ";") + ", ")
                .append(String.valueOf(Constants.Algorithms.cadence).replace(",", ";") + ", ")
                .append(String.valueOf(Constants.Algorithms.CV).replace(",", ";") + ", ")
                .append(String.valueOf(Constants.Algorithms.meanStrideTime).replace(",", ";") + ", ")
                .append(String.valueOf(nStepsRight) + ", ")
                .append(String.valueOf(nStepsLeft) + ", ")
                .append(Boolean.toString(isLeftSensorConnected) + ", ")
                .append(Boolean.toString(isRightSensorConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(sb));
    }

    /**
     * Builds the results name from the G1 prefix, the current time to the second and the fixed
     * Walking.csv suffix, so saves made in different seconds go to different files.
     */
    private String getFilenameExercise() {
        String filename = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String currentDateandTime = sdf.format(Calendar.getInstance().getTime());

        filename = "G1" + "_" + currentDateandTime + "_" + test;

        return filename;
    }

    /**
     * Length of the current segment in ms: 60000 for each full minute and the remainder for a
     * partial last one. For duration 150000, index 0 and 1 give 60000, and index 2 gives 150000 -
     * 2 * 60000 = 30000.
     */
    private int getDurationChange(){
        int change = 60 * 1000;

        if((duration - ((index + 1)* 60 * 1000)) < 0)
            change = duration - (index * 60 * 1000);

        return change;
    }

    /**
     * Moves the two sensor recordings from HOOP/motor into the exercise folder from setPath,
     * prefixing each name with G1 and a side. The text before the first underscore of each name is
     * taken as its sensor id: when the first file's id equals the left sensor name, file 1 is
     * labelled Left and file 2 Right, otherwise the labels swap. A source file that does not exist
     * is skipped.
     */
    private void moveSensorsFiles(){
        String initialStringLeft ="";
        String initialStringRight ="";

        String sourcePath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String destinationPath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File from1 = new File(sourcePath, Constants.Files.filename1);
        File from2 = new File(sourcePath, Constants.Files.filename2);

        // For a name such as ABC_rest the id is ABC.
        String idSensor1 = Constants.Files.filename1.split("_")[0];
        String idSensor2 = Constants.Files.filename2.split("_")[0];

        if(Constants.SensorInfo.nameLeftSensor.equals(idSensor1)) {
            initialStringLeft = "G1_Left_" + Constants.Files.filename1;
            initialStringRight = "G1_Right_" + Constants.Files.filename2;
        } else {
            initialStringLeft = "G1_Right_" + Constants.Files.filename1;
            initialStringRight = "G1_Left_" + Constants.Files.filename2;
        }

        String auxFileName3 = initialStringLeft.split("_0.t")[0];
        String auxFileName4 =  initialStringRight.split("_0.t")[0];

        String finalFileName1 = auxFileName3 + "_" + String.valueOf(bpm) + ".txt";
        String finalFileName2 = auxFileName4 + "_" + String.valueOf(bpm) + ".txt";

        if (from1.exists()) {
            File to1 = new File(destinationPath, initialStringLeft);
            from1.renameTo(to1);
        }

        if (from2.exists()) {
            File to2 = new File(destinationPath, initialStringRight);
            from2.renameTo(to2);
        }
    }

    /**
     * Clears the shared timing, counter, feedback and per-run list state in Constants.Algorithms,
     * resets the first-sample flags for both sides and sets isAlgorithmInit to false, so results
     * from an earlier run are not carried over; the step counts of this screen are zeroed too.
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
        Constants.Algorithms.max_reaction_time = 0;
        Constants.Algorithms.min_reaction_time = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.isAlgorithmInit = false;
        Constants.Algorithms.cadence = new ArrayList<>();
        Constants.Algorithms.bpm = new ArrayList<>();
        Constants.Algorithms.meanStrideTime = new ArrayList<>();
        Constants.Algorithms.CV = new ArrayList<>();
        Constants.Algorithms.rasGyrZLeft = new ArrayList<>();
        Constants.Algorithms.rasGyrZRight = new ArrayList<>();
        Constants.Algorithms.rasIndexLeft = new ArrayList<>();
        Constants.Algorithms.rasIndexRight = new ArrayList<>();

        nStepsLeft = 0;
        nStepsRight = 0;
    }

    /**
     * Zeroes the shared per-side movement counts and error statistics and gives both sides new bpm
     * lists.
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
        Constants.Statistics.rightBPM= new ArrayList<>();
        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;
    }

    /**
     * Repeat from the final screen: re-reads the intent, resets phase, index and play state,
     * restarts streaming when sensors are on, clears algorithm state, then shows the settings or,
     * when scheduled, goes straight to the exercise screen. Streaming is started again here
     * because the session end stopped it.
     */
    private void restartExercise(){
        checkIsScheduled();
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

        if(!isScheduled)
            selectPreferences();
        else {
            initParameters();
            start();
        }

    }

    /**
     * End-of-phase screen with one visible button; pressing it advances phase, resets index, play
     * state and the shared timestamp flag, and then returns to the instructions, or to the final
     * screen once phase reaches maxPhase.
     */
    private void finishPhase() {
        setContentView(R.layout.activity_end_test);
        TextView textInfo = (TextView) findViewById(R.id.tvFinalMessage);
        textInfo.setText(R.string.endPhaseMessage);
        Utilities.setFont(textInfo, "Montserrat-Light.ttf", this);
        ImageView endInstruction = (ImageView) findViewById(R.id.imgInstruction);
        endInstruction.setBackgroundResource(R.drawable.clap);

        Button buttonNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNextTest, "Montserrat-Light.ttf", this);
        // The second button stays in the layout but hidden, so only the next-phase button can be
        // pressed.
        buttonNextTest.setVisibility(View.INVISIBLE);

        Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
        buttonExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phase++;
                index = 0;
                isPlay = false;

                Constants.Algorithms.isFirstTimestampCollected = false;

                if(phase >= maxPhase)
                    finishTest();
                else
                    infoTest();
            }
        });
    }

    /**
     * Final screen: one button repeats the exercise through restartExercise, the other hands the
     * sensor objects back to Constants, clears names and connection flags, and leaves for
     * recommendations when scheduled or the exercise list otherwise.
     */
    private void finishTest() {
        try {
            setContentView(R.layout.activity_end_test);
            TextView textInfo = (TextView) findViewById(R.id.tvFinalMessage);
            textInfo.setText(R.string.endTestMessage);
            Utilities.setFont(textInfo, "Montserrat-Light.ttf", this);
            ImageView endInstruction = (ImageView) findViewById(R.id.imgInstruction);
            endInstruction.setBackgroundResource(R.drawable.clap);

            Button buttonNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNextTest, "Montserrat-Light.ttf", this);
            buttonNextTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent i;
                    if(isScheduled)
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);

                    startActivity(i);
                    finish();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Creates a metronome at the given bpm whose beats are posted to a handler from getHandler.
     * With the metronome switch off both sounds are set to 0.0, so it still beats and drives the
     * images and segment switching, only without sound; with it on both use 500.0.
     */
    private void createNewMetronome(int bpm){
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if(isMetronome){
            double metronomeSound = 500.0;
            metronome.setBeatSound(metronomeSound);
            metronome.setSound(metronomeSound);
        }
        else {
            metronome.setBeatSound(0.0);
            metronome.setSound(0.0);
        }
        metronomes.add(metronome);
    }

    /**
     * On a background thread, pauses the current metronome, waits until the field has been set to
     * null, and then installs a silent metronome at the current bpm.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(metronome != null){
                    metronome.pause();
                    while (metronome !=null)
                    {
                    }
                }

                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0.0);
                metronome.setSound(0.0);
            }
        }).start();
    }

    /**
     * Returns a new handler for each metronome; each beat message, while a run is playing, steps
     * the walking image, shows an encouragement every fifteenth beat, mirrors the shared time
     * feedback and counts beats toward the segment switch. It also clears beep and sets it again
     * half a beat later, e.g. at 40 bpm after 60000 / 40 / 2 = 750 ms.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay) {
                    counterAux++;
                    counterTime++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    // counter runs 1, 2, 1, 2: it passes nMovements only on the beat after image 2
                    // and wraps to 1, so entry 0 is seen only before the first beat.
                    if (counter > nMovements)
                        counter = 1;

                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    if (counterTime == 15) {
                        Constants.Algorithms.textView_exercise_feedback = getResources().getString(R.string.tts_great);
                        counterTime = 0;
                    } else
                        Constants.Algorithms.textView_exercise_feedback = "";

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;

                    // bpm beats at bpm beats per minute make one minute, e.g. 40 beats at 40 bpm,
                    // so the next segment starts; the last segment never switches and runs until
                    // the timer ends.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1)
                        update();
                }
                // Half a beat after each beat, beep is set true again.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, 60000/bpm/2);


            }
        };
        }

    /**
     * Toggles the run: when idle it starts the exercise, but with sensors on only once the shared
     * streaming flag is set, so a press before then does nothing; when running it stops the run
     * through finishExercise.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();

            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming)
                        startExercise();
                } else
                    startExercise();
            } else {
                finishExercise(); //finish means to stop the session
            }
        }
    };

    /**
     * Cleared on each beat by getHandler and set again half a beat later.
     */
    private Boolean beep = false;

    /**
     * Moves to the next one-minute segment: logs the finished segment as completed, stops its
     * metronome and song, then loads the next tempo, metronome and song and zeroes the beat count.
     * Callers must keep index below nChanges - 1, as the beat handler does, or exercisesBPM[index]
     * would be out of range.
     */
    private void update(){
        isExerciseCompleted = true;
        // Logged before index advances so the row carries the finished segment's bpm and length.
        getTestResult();

        if(metronome != null)
            metronome.pause();
        // cancel stops the metronome still held in the field and clears it before the next one is
        // installed.
        if(metronomeTask!=null)
            metronomeTask.cancel();
        index++;
        if(mediaPlayer != null)
            mediaPlayer.stop();

        this.bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        this.metronome = metronomes.get(index);
        metronomeTask = new launchMetronome();
        metronomeTask.execute();

        if(isMusic)
            playSong();

        timerCounter = 0;
    }

    /**
     * Checks each permission in order and returns PERMISSIONS_GRANTED when all are held. At the
     * first missing one it either requests only that permission and returns the request code, or
     * returns PERMISSIONS_MISSING when requesting is off, so the later permissions are not checked
     * in that call.
     */
    public static int checkPermissions(final Activity activity, final String[] permissions, final boolean requestPermissions, final int permissionRequestCode) {
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);

            if (!hasPermission) {
                // the first missing permission is requested on its own
                if (requestPermissions) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionRequestCode);
                    return permissionRequestCode;
                }
                return PERMISSIONS_MISSING;
            }
        }

        return PERMISSIONS_GRANTED;
    }

    /**
     * Asks for storage access without waiting for the answer, then reads the scheduling extras and
     * shows the instruction screen; any exception is logged and the screen stays as it is.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // request permissions for storage access
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            checkPermissions(this, permissions, true, REQUEST_STORAGE_PERMISSIONS);

            // checkIsScheduled must run before infoTest, whose start button branches on
            // isScheduled.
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
        // Stops speech, timer and metronomes, and releases the player and sets it to null so no
        // later call reaches a released player.
        if (speak != null)
            speak.shutdown();

        if (timer != null)
            timer.cancel();

        if(this.metronome!=null)
            for(Metronome metronome: metronomes)
                metronome.pause();

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Marks the shared generator disconnected and clears both offsets, so the next streaming start
     * records a fresh offset.
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    /**
     * Turns sensor logging on or off according to Constants.Portabiles.mEnableWriting.
     */
    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        if (Constants.Portabiles.mEnableWriting){
            mServiceManager.enableLogging();
        }else{
            mServiceManager.disableLogging();
        }
    }

    /**
     * The first streaming start after a disconnect records offset. On a resume after
     * onStopStreaming, pauseOffset holds the stop time and becomes the pause length plus the
     * earlier total, e.g. stopped at 10000 and resumed at 13000 with 2000 before gives 5000.
     */
    @Override
    public void onAllSensorsStreaming() {
        if (offset == 0)
            offset = System.currentTimeMillis();

        if (pauseOffset != 0)
            pauseOffset = (System.currentTimeMillis() - pauseOffset) + oldPauseOffset;

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    /**
     * A successful scan moves the generator to CONNECTING; a failed scan disconnects the sensors.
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
     * Saves the running pause total and stores the stop time, which onAllSensorsStreaming turns
     * into a length on resume.
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only a battery-level message in the first argument is passed on to the generator's
     * listeners; other messages and argument types are ignored.
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... args) {
        if (args[0] instanceof SensorMessage) {
            SensorMessage msg = (SensorMessage) args[0];

            switch (msg) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    /**
     * Tells the generator's listeners that this sensor is now CONNECTED.
     */
    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    /**
     * Handles only the reply for request code 47789: a cancel shows a toast asking to enable
     * Bluetooth, while OK records in Constants that Bluetooth is allowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 47789:
                switch (resultCode){
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(this, "Please enable Bluetooth for streaming!",Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_OK:
                        Constants.SensorInfo.isBlePermission = true;
                        break;
                }
                break;
        }
    }

    /**
     * Handles only request code 61453 and reads only the first result: an empty result shows a
     * generic notice, a denied location permission shows why location is needed, and a grant sets
     * the shared BLE permission flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case 61453:
                if (grantResults.length == 0){
                    Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
                }else{
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
                        String missingPermission = "";
                        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])){
                            missingPermission = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                        }else if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])){
                            missingPermission = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                        }
                        if (!missingPermission.equals("")){
                            Toast.makeText(this, missingPermission, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Constants.SensorInfo.isBlePermission = true;
                    }
                }
                break;
        }
    }

    /**
     * Shows a notice, sets the generator to CONNECTION_LOST, which the listener added in
     * startExercise checks for to clear the sensor names, and then disconnects the sensors.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * Same teardown as the exercise screen's back button: stop sound and streaming, log a row
     * marked not completed, write the CSV if storage is enabled, move sensor files and open the
     * previous menu. super.onBackPressed runs first, and finish is still called after the new
     * activity starts.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (speak != null)
            speak.shutdown();

        if (this.metronome != null)
            for (Metronome metronome : metronomes)
                metronome.pause();
        if (tones != null)
            tones.stopTone();
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes")
            mServiceManager.stopStreaming();

        getTestResult();

        if (preferences.getMotorStorage())
            writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait");

        if (Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();

        Intent i;
        if(isScheduled)
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else
            i = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);


        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        i.putExtra("EXIT", true);

        startActivity(i);

        finish();
    }

    /**
     * Drops frames unless sensors are on and the generator is streaming; the first kept frame sets
     * the shared start timestamp. Each frame becomes timestamp, three gyro values and three accel
     * values, with X and Y swapped and the new Y negated, gyro scaled by 0.0625 and accel by
     * 0.0005. It is then classified for the side whose name matches the frame's sensor id, and any
     * other id counts as right.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {
        if (Constants.SensorInfo.useSensors != "Yes") {
            return;
        }

        if (mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        if (! isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        float[] data = new float[7];
        data[0] = (float) frame.getTimestamp();

        data[1] = ((float) frame.getGyroY()) * 0.0625f;
        data[2] = -((float) frame.getGyroX()) * 0.0625f;
        data[3] = ((float) frame.getGyroZ()) * 0.0625f;

        data[4] = ((float) frame.getAccelY()) * 0.0005f;
        data[5] = -((float) frame.getAccelX()) * 0.0005f;
        data[6] = ((float) frame.getAccelZ()) * 0.0005f;

        // The id is the text before the first colon of the sensor's string form.
        String idSensor = frame.getOriginatingSensor().toString().split(":")[0];
        boolean isLeft = Objects.equals(idSensor, Constants.SensorInfo.nameLeftSensor);

        String detection = this.algorithm.classify(data, isLeft);

        // Only the latest detection per side is kept, in Constants.Algorithms.
        if (isLeft) {
            Constants.Algorithms.outputL = detection;
        } else {
            Constants.Algorithms.outputR = detection;
        }
    }

    /**
     * Runs the current metronome's play() off the UI thread. Once play() returns, that metronome is
     * stopped and the shared field is set to null if it still holds that metronome.
     */
    class launchMetronome extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {int x;
            // Captures the metronome when the task starts, so update changing the field later does
            // not redirect this task.
            Metronome own = GaitExerciseG1.this.metronome;
            if(own!=null)
            {
                x = own.play();
                nbeats = x-2;
                own.stop();
                // The check stops a finishing old task from clearing a metronome that update has
                // already installed for the next segment.
                if (GaitExerciseG1.this.metronome == own)
                    GaitExerciseG1.this.metronome = null;
            }
            return null;
        }
        /**
         * Called from update; stops whatever metronome the field holds and clears the field.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome= null;
            }

        }
    }

    /**
     * Spinner adapter that sets the app's asset font on both the closed view and the drop-down
     * rows.
     */
    private class MyArrayAdapter extends ArrayAdapter
    {
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {

            TextView v = (TextView) super.getView(position, convertView, parent);
            // The typeface is loaded from assets again on each call.
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(myTypeface);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {

            // Drop-down rows are built with getView, so they use the closed view's layout rather
            // than the drop-down resource set on the adapter.
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(myTypeface);
            return v;
        }
    }

}
