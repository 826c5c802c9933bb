/*
 * Runs a timed walking exercise in which the user steps to metronome beats, with optional
 * background music, and can read wearable sensor frames that are passed to a step classifier.
 * onCreate reads the launch extras. infoTest then shows the instructions. A non-scheduled run next
 * goes through selectPreferences, and start then builds the exercise screen. The play button
 * starts a CountDownTimer and a background metronome task. Each beat message moves the instruction
 * image and the feedback, and after one minute of beats it switches to the next rhythm segment.
 * When the exercise ends, one CSV row per segment is added to the inherited results, written out,
 * and the user is taken to an end screen. Much of the state lives in static Constants fields that
 * the classifier and other screens also read and write.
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
 * Acts as the screen and as the sensor callback target at the same time. The fields speak, tones
 * and results and the method writeFile are not declared here, so they come from
 * SoundFeedbackActivity.
 */
public class GaitExerciseG2 extends SoundFeedbackActivity  implements SensorCallback, AllSensorCallback {

    /**
     * Tag used for every Log.v call that records an exception caught in this screen.
     */
    private String LOGGER_TAG = "LOGGER_TAG GaitExerciseG2:";

    private TextView tvMinutes, tvSeconds;
    private Button buttonBack, buttonStart, buttonPreferences;
    private TextView feedback, timeFeedback, tvTimer;
    private Button playButton;
    private MediaPlayer mediaPlayer;
    private Button buttonRepeat;
    private Algorithms algorithm;

    /**
     * Suffix of the exercise CSV name, so getFilenameExercise returns names of the form
     * G2_<date>_WalkingFast.csv.
     */
    private String test = "WalkingFast.csv";
    /**
     * Sixteen column names, in the same order as the values that getTestResult joins into each
     * row.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, detected bpm, cadence," +
            " cv, mean stride, right step detected, left step detected, left sensor connected, right sensor connected, " +
            "exercise completed, is scheduled\r\n";

    private boolean isMetronome, isMusic;
    /**
     * rhythm is the selected spinner position (0 to 3), duration is in milliseconds, and nbeats is
     * written by launchMetronome from the metronome's play result.
     */
    private int rhythm, duration, nbeats = 0;
    /**
     * Counts timer ticks since the exercise started; the play button is enabled again when this
     * reaches DISABLE_TIME_MILLISECONDS.
     */
    private int enableCounter;
    private boolean isExerciseCompleted = false, isScheduled = false;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * The timer ticks every 1000 ms. DISABLE_TIME_MILLISECONDS is compared with the tick count,
     * not with a time, so 5 re-enables the finish button on the fifth one-second tick.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000, DISABLE_TIME_MILLISECONDS = 5;

    private boolean isPlay = false;
    private CountDownTimer timer = null;
    /**
     * With maxPhase 1, the test phase < maxPhase - 1 is 0 < 0, which is false, so finishing always
     * goes to finishTest instead of finishPhase. nMovements 2 makes the beat counter cycle over
     * images 1 and 2.
     */
    private int phase = 0, maxPhase = 1, nMovements = 2;
    /**
     * counter indexes moveInstruction. counterTime counts beats and triggers the praise text every
     * 15 beats.
     */
    private int counter = 0, counterAux = 0, counterTime = 0;
    /**
     * nChanges is the number of one-minute rhythm segments, and index is the segment now playing;
     * both index exercisesBPM, songs and metronomes.
     */
    private int nChanges = 1, index = 0;
    private Metronome metronome = null;
    /**
     * bpm is the tempo of the current segment and also the beat count that ends a segment in the
     * handler. The step counts are taken from the classifier's peak arrays.
     */
    private int bpm = 100, nStepsRight = 0, nStepsLeft;
    /**
     * One tempo per minute of the exercise, filled by setExerciseRhythms.
     */
    private int[] exercisesBPM;
    private ArrayList<String> songs;
    private ArrayList<Metronome> metronomes;
    private ImageView images;
    /**
     * Three instruction drawables. Entry 0 is shown before any beat; after that the beats
     * alternate between entries 1 and 2.
     */
    private int[] moveInstruction;
    private Handler beepHandler = new Handler();
    private Boolean beep = false;
    /**
     * Background task that runs the current segment's metronome; update replaces it when the
     * segment changes.
     */
    private launchMetronome metronomeLauncher;

    private Preferences preferences;
    private SoundPlayer sp;
    /**
     * Beats heard in the current segment, reset by update and by initParameters.
     */
    private int timerCounter;

    private BleServiceManager mServiceManager;
    /**
     * Replaced in initService by the shared generator from Constants.Portabiles when sensors are
     * used.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private SensorFoundCallback mSensorFoundCallback;

    /**
     * Instance flag that nothing in this class resets, so only the first streaming frame after the
     * activity is created sets Constants.Portabiles.startTimestamp.
     */
    private boolean isFirstTimestampCollected = false;


    /**
     * checkIsScheduled has to run before infoTest, because the instructions button chooses its
     * path from isScheduled. If the launch intent has no extras or no isScheduled key, the
     * exception is logged and infoTest never runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            checkIsScheduled();
            infoTest();
        } catch (Exception e) {
            Log.v(LOGGER_TAG,"Exception: "+e.toString());
        }
    }

    @Override
    public void onResume() {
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

        // Cancel talking
        if (speak != null)
            speak.shutdown();
        // Stop timer
        if (timer != null)
            timer.cancel();
        // Stop music
        if (metronome != null) {
            // All segment metronomes are paused, but only while a current metronome is set;
            // launchMetronome clears that field once a metronome finishes playing.
            for (Metronome met: metronomes)
                met.pause();
        }
        // The player is released and the field cleared, so nothing later in this screen reuses a
        // released player.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the instruction screen. It is also reached again from the preferences back button and
     * from finishPhase, so the sensor service and the classifier are set up again each time it
     * runs.
     */
    private void infoTest(){

        try {
            setContentView(R.layout.instructions_gait);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", GaitExerciseG2.this);

            buttonRepeat.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    speak.speakFlush( getResources().getString(R.string.g2_instructions) );
                }
            });

            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            TextView text = (TextView) findViewById(R.id.textInstructions);
            ImageView img = (ImageView) findViewById(R.id.imgInstruction);
            img.setBackgroundResource(R.drawable.walkingman);
            textTitle.setText(R.string.gaitTraining2);
            text.setText(R.string.g2_instructions);

            speak.speakFlush(getResources().getString(R.string.g2_instructions));

            // With sensors off, both sensor names are emptied. getTestResult then reports each
            // sensor as not connected.
            if(Constants.SensorInfo.useSensors=="Yes")
            {
                initService();
                initAlgorithm();
            }
            else
            {
                Constants.SensorInfo.nameLeftSensor="";
                Constants.SensorInfo.nameRightSensor="";
            }

            preferences = new Preferences(this);
            // The shared file path and exercise type must be set before any CSV or sensor file is
            // written.
            setPath();
            setParameters();

            Utilities.setFont(textTitle, "Montserrat-Light.ttf", GaitExerciseG2.this);
            Utilities.setFont(text, "Montserrat-Light.ttf", GaitExerciseG2.this);

            moveInstruction = new int[]{R.drawable.walkingman1, R.drawable.walkingman1,R.drawable.walkingman2};

            // The button that opens the preferences or starts the exercise is looked up by the id
            // buttonstart.
            buttonPreferences = (Button) findViewById(R.id.buttonstart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", GaitExerciseG2.this);

            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // A scheduled run already has its duration and bpm from the intent extras, so
                    // it skips the preferences screen.
                    if (!isScheduled){
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }
                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG,"Exception: "+e.toString());
        }
    }

    /**
     * Each extra is read through toString, and Boolean.valueOf returns true only for the text
     * "true" in any case. duration arrives in seconds and is stored in milliseconds, so "90" gives
     * 90000. Outside a schedule, the metronome and music flags stay as they were until the
     * switches set them.
     */
    private void checkIsScheduled(){
        isScheduled = Boolean.valueOf( getIntent().getExtras().get("isScheduled").toString() );
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf( getIntent().getExtras().get("duration").toString() ) * 1000;
        }
    }

    /**
     * Preferences screen. The Start button copies the switches, the spinner position and the mm:ss
     * duration into fields, and then calls initParameters and start.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);

        if (speak != null) {
            speak.silence();
        }

        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is hidden (GONE), so its listener below only runs if the button is made
        // visible again.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", GaitExerciseG2.this);

        // Stops speech, metronomes, tones and music, and stops streaming and moves the sensor
        // files when sensors are used, then shows the instructions again.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Cancel talking
                if (speak != null)
                    speak.shutdown();
                // Stop music
                if (metronome != null) {
                    for (Metronome met: metronomes)
                        met.pause();
                }
                if (tones != null) {
                    tones.stopTone();
                }
                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isExerciseCompleted = false;

                if(Constants.SensorInfo.useSensors=="Yes"){
                    mServiceManager.stopStreaming();
                }
                if(Constants.SensorInfo.useSensors=="Yes"){
                    moveSensorsFiles();
                }
                infoTest();
            }
        });

        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", GaitExerciseG2.this);

        final Switch swMetronome = (Switch) findViewById(R.id.swMetronome);

        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", GaitExerciseG2.this);

        final Switch swMusic = (Switch) findViewById(R.id.swMusic);

        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", GaitExerciseG2.this);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // The adapter applies the screen's font to each spinner row. The selected position is
        // mapped to a tempo in setExerciseRhythms.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(GaitExerciseG2.this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", GaitExerciseG2.this);

        // The default duration is 01:00, which is 60 seconds.
        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", GaitExerciseG2.this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", GaitExerciseG2.this);

        ImageButton ibLess =  (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The duration only goes down while it is at least 65 seconds, so 60 seconds is
                // the floor: 65 becomes 60, and 60 stays 60.
                Integer totalDuration = getCurrentDuration();
                if (totalDuration >= 65)
                    totalDuration -= 5;

                Integer durationMinutes = totalDuration / 60;
                Integer durationSeconds = totalDuration - durationMinutes * 60;

                // Zero-pads both fields. For example, 125 seconds gives 2 minutes and 5 seconds,
                // shown as "02" and "05".
                String strMinutes = (durationMinutes < 10)? "0"+durationMinutes : String.valueOf(durationMinutes);
                String strSeconds = (durationSeconds < 10)? "0"+durationSeconds : String.valueOf(durationSeconds);

                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });

        ImageButton ibMore =  (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer totalDuration = getCurrentDuration();
                // The duration only goes up while it is at most 595 seconds, so 600 seconds
                // (10:00) is the ceiling: 595 becomes 600, and 600 stays 600.
                if (totalDuration <= 595)
                    totalDuration += 5;

                Integer durationMinutes = totalDuration / 60;
                Integer durationSeconds = totalDuration - durationMinutes * 60;

                String strMinutes = (durationMinutes < 10)? "0"+durationMinutes : String.valueOf(durationMinutes);
                String strSeconds = (durationSeconds < 10)? "0"+durationSeconds : String.valueOf(durationSeconds);

                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", GaitExerciseG2.this);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speak.silence();

                if (swMetronome.isChecked())
                    isMetronome = true;
                else
                    isMetronome = false;
                if (swMusic.isChecked())
                    isMusic = true;
                else
                    isMusic = false;

                rhythm = spinner.getSelectedItemPosition();

                int minutes = Integer.valueOf(tvMinutes.getText().toString());
                int seconds = Integer.valueOf(tvSeconds.getText().toString());

                // Converts mm:ss to milliseconds. For example, 02:30 gives (2*60+30)*1000 =
                // 150000.
                duration = (minutes * 60 + seconds) * 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Must run before start and before the play button. It builds exercisesBPM, songs and
     * metronomes through setRhythms, which restart and the handler read, and it resets the beat
     * counters and the shared classifier and statistics state.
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
     * Total seconds shown in the two text fields. For example, "01" and "05" give 65.
     */
    private int getCurrentDuration()
    {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * One segment per started minute, with the minutes rounded up. A duration of at least one
     * second is needed so that exercisesBPM has an element 0 for setExerciseRhythms to read.
     */
    private void setRhythms() {
        Integer num = 0;

        // test duration
        if (isScheduled) {
            // Scheduled case: 90000 ms gives 1 minute and 30 seconds, and the nonzero seconds
            // raise num to 2.
            int minutes = duration / (1000 * 60);
            int seconds = duration / 1000 - minutes * 60;

            num = minutes;
            if (seconds != 0) {
                num++;
            }
        } else {
            // Preferences case: "02" and "30" give 2, and the seconds other than "00" raise it to
            // 3.
            num = Integer.parseInt(tvMinutes.getText().toString());
            if(!tvSeconds.getText().toString().equals("00")) {
                num++;
            }
        }

        // Order matters here. The array is sized first, setExerciseRhythms fills it, setSongs uses
        // nChanges, and setMetronomes builds one metronome per filled entry.
        exercisesBPM = new int[num];
        nChanges = num;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Chooses the tempo for each minute. A scheduled run uses the bpm extra for every minute.
     * Position 3 picks 30, 40 or 50 at random for each minute. Positions 0, 1 and 2 give 30, 40
     * and 50, and any other position gives 40.
     */
    private void setExerciseRhythms() {
        if (isScheduled) {

            int bpm = Integer.valueOf( getIntent().getExtras().get("bpm").toString() );
            int i;

            for (i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = bpm;
            }

        } else if(this.rhythm == 3)
         {
            int i;
            int speed;
            Random rand;

            // random
            for (i = 0; i < exercisesBPM.length; i++) {
                // The draw is made again for each minute, so for example a 3-minute run can come
                // out as 40, 30, 40.
                rand = new Random();
                int randInt = rand.nextInt(3);
                if (randInt == 0)
                    speed = 30;
                else if (randInt == 1)
                    speed = 40;
                else
                    speed = 50;

                exercisesBPM[i] = speed;
            }

        } else {
            int speed;
            int i;

            if (this.rhythm == 0)
                speed = 30;
            else if (this.rhythm == 1)
                speed = 40;
            else if (this.rhythm == 2)
                speed = 50;
            else
                speed = 40;

            for (i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = speed;
            }
        }

        // The first segment's tempo becomes the current bpm and is also published to
        // Constants.SensorInfo.bpm for code that reads it there.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm=bpm;
    }

    /**
     * Picks one song per segment at random from the shared list, and the same song can be picked
     * more than once. playSong resolves each name with getIdentifier and passes no default type,
     * so each entry must name its resource type.
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String[] totalSongs = Constants.Music.gait2Music;
        int i, index;
        Random rand;
        for (i = 0; i < nChanges; i++) {
            rand = new Random();
            index = rand.nextInt(totalSongs.length);
            songs.add(totalSongs[index]);
        }
    }

    /**
     * The metronomes are added in the same order as exercisesBPM, so metronomes.get(index) always
     * matches exercisesBPM[index].
     */
    private void setMetronomes() {
        metronomes = new ArrayList<>();
        for (int rhythm: exercisesBPM) {
            createNewMetronome(rhythm);
        }
    }

    /**
     * Takes the shared service manager and event generator, and routes the sensor callbacks to
     * this activity.
     */
    private void initService()
    {
        mServiceManager=Constants.Portabiles.mServiceManager;
        mSensorEventGenerator=Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        // The previous listener is removed before a new one is added, so calling infoTest again
        // does not stack streaming listeners on the shared generator.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Sets the shared streaming flag once the generator reports STREAMING. The play
                // button only starts a sensor run after that flag is set.
                if(mSensorEventGenerator.getState()==SensorState.STREAMING)
                {
                    Constants.SensorInfo.isSensorsStreaming=true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

            }
        });
    }

    /**
     * Clears the shared start timestamp and creates the classifier for this exercise type with the
     * configured window size.
     */
    private void initAlgorithm() {
        Constants.Portabiles.startTimestamp=0;
        algorithm = new Algorithms(getApplicationContext(),"GaitG2", Constants.Algorithms.winSize);
    }

    /**
     * Files are stored in a subfolder named after the current user when one is set, and in the
     * gait folder itself otherwise.
     */
    private void setPath(){
        Constants.Files.filepath=(Constants.Files.current_user!="" && Constants.Files.current_user!=null)?"HOOP/motor/lowerlimbs/gait/" + Constants.Files.current_user :
                "HOOP/motor/lowerlimbs/gait";
    }

    private void setParameters(){
        Constants.Algorithms.exerciseType="GaitG2";
    }


    /**
     * Builds the exercise screen and clears the shared buffers the classifier fills. The exercise
     * itself only begins when the play button is pressed.
     */
    private void start() {

        try{

            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", GaitExerciseG2.this);

            // Leaving mid-run records a row with isExerciseCompleted false. It then writes the CSV
            // if motor storage is enabled and returns to the recommendations screen (scheduled) or
            // the lower-limb menu, clearing the activities above it.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancel talking
                    if (speak != null)
                        speak.shutdown();

                    // Stop music
                    if (metronome != null) {
                        for (Metronome met: metronomes)
                            met.pause();
                    }
                    if (tones != null) {
                        tones.stopTone();
                    }
                    if (mediaPlayer != null)
                        mediaPlayer.stop();

                    isExerciseCompleted = false;

                    if(Constants.SensorInfo.useSensors=="Yes"){
                        mServiceManager.stopStreaming();
                    }
                    // Streaming is stopped first, so the row reflects the peaks gathered up to
                    // this point.
                    getTestResult();

                    // Write CSV
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait");

                    if(Constants.SensorInfo.useSensors=="Yes"){
                        moveSensorsFiles();
                    }

                    Intent i;
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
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
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", GaitExerciseG2.this);

            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", GaitExerciseG2.this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            // Instructions images
            images = (ImageView) findViewById(R.id.imgInstructions);
            if (nMovements != 0){
                images.setBackgroundResource(moveInstruction[0]);
            }

            // Fresh buffers and empty peak arrays mean that steps from an earlier run are not
            // counted. getTestResult reports 0 steps until the classifier fills the arrays again.
            Constants.Algorithms.rasGyrZLeft=new ArrayList<>();
            Constants.Algorithms.rasGyrZRight=new ArrayList<>();
            Constants.Algorithms.rasIndexLeft=new ArrayList<>();
            Constants.Algorithms.rasIndexRight=new ArrayList<>();
            Constants.Algorithms.peaks_left=new int[]{};
            Constants.Algorithms.peaks_right=new int[]{};
            Constants.SensorInfo.duration=duration;

        } catch(Exception e) {
            Log.v(LOGGER_TAG,"Exception: "+e.toString());
        }


    }

    // listeners
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        // Toggles between starting and finishing. With sensors on, a press before the shared
        // streaming flag is set does nothing. While the exercise is playing, the button stays
        // disabled for its first five ticks.
        public void onClick(View v) {
            speak.silence();

            if (!isPlay) {
                if (!isPlay) {
                    if(Constants.SensorInfo.useSensors=="Yes")
                    {
                        String s=mSensorEventGenerator.getState().toString();
                        if(Constants.SensorInfo.isSensorsStreaming)
                        {
                            startExercise();
                        }
                    }else{
                        startExercise();
                    }
                }
            } else {
                finishExercise();
            }
        }
    };

    /**
     * Starts a run. The button becomes a disabled finish button. Then restart starts the music and
     * metronome, the shared started flag is raised, and a CountDownTimer for the whole duration
     * drives the display and the end of the run.
     */
    private void startExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted=true;

        if(Constants.SensorInfo.useSensors=="Yes"){
            // This method will be called when a SensorEvent is raised by one of the sensors
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener()
            {
                // This method will be called when a SensorState event is raised by one of the sensors
                public void onSensorStateChange(AbstractSensor sensor, SensorState state)
                {
                    if(mSensorEventGenerator.getState()==SensorState.CONNECTION_LOST){
                        Constants.SensorInfo.nameLeftSensor="";
                        Constants.SensorInfo.nameRightSensor="";
                    }
                }
                // This method will be called when a SensorMessage event is raised by one of the sensors
                public void onSensorMessage(AbstractSensor sensor, SensorMessage message)
                {

                }
            });
        }


        // Exercise timer
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            // Shows the remaining time as mm:ss. For example, 125400 ms left gives 125 seconds,
            // which is shown as "02:05".
            public void onTick(long millisUntilFinished) {
                int leftTime = (int) (millisUntilFinished/1000);
                String min, sec;
                int m = leftTime / 60;
                if (m > 9)
                    min = String.valueOf(m);
                else
                    min = "0" + String.valueOf(m);
                int s = leftTime - m * 60;
                if (s > 9)
                    sec = String.valueOf(s);
                else
                    sec = "0" + String.valueOf(s);
                String time = min + ":" + sec;
                tvTimer.setText(time);

                // The button is enabled again when the count reaches five ticks. initParameters
                // and onFinish set the count back to 0.
                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            // Fires when the whole duration has elapsed. It stops all audio, records a completed
            // row and then, since maxPhase is 1, stops streaming, writes the CSV, moves the sensor
            // files and shows the end screen.
            public void onFinish() {
                for (Metronome met : metronomes)
                    met.pause();

                if (mediaPlayer != null)
                    mediaPlayer.stop();

                if (metronome != null)
                    metronome.pause();

                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;

                if (phase < maxPhase - 1){
                    finishPhase();
                } else {

                    if(Constants.SensorInfo.useSensors=="Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // Write CSV
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait");

                    if(Constants.SensorInfo.useSensors=="Yes") {
                        moveSensorsFiles();
                    }

                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Cancels any running timer. It then starts the current segment's song when music is on and
     * launches that segment's metronome in a background task.
     */
    private void restart(){
        init();
        if (isMusic)
            playSong();
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        metronomeLauncher.execute();

    }

    private void init(){
        if (timer != null)
            timer.cancel();
    }

    /**
     * Called when the user presses finish during a run. The row is recorded with
     * isExerciseCompleted false. Unlike onFinish, it also hands the manager and generator back to
     * Constants and clears the streaming flag, so the next run waits for streaming again.
     */
    private void finishExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome met: metronomes)
            met.pause();
        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted=false;

        getTestResult();

        if (phase < maxPhase - 1){
            finishPhase();
        } else {

            if(Constants.SensorInfo.useSensors=="Yes") {
                mServiceManager.stopStreaming();
            }

            // Write CSV
            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait");

            if(Constants.SensorInfo.useSensors=="Yes") {
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager=mServiceManager;
                Constants.Portabiles.mSensorEventGenerator=mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming=false;
            }

            finishTest();
        }
    }

    /**
     * Appends one comma-separated row to the inherited results list. A null peak array counts as 0
     * steps. The classifier lists print with ", " between items, so their commas become ";" to
     * keep each list in one column; for example [100, 102] becomes [100; 102]. A sensor counts as
     * connected only when its name is set.
     */
    private void getTestResult(){
        nStepsRight = Constants.Algorithms.peaks_right == null ? 0 : Constants.Algorithms.peaks_right.length;
        nStepsLeft = Constants.Algorithms.peaks_left == null ? 0 : Constants.Algorithms.peaks_left.length;

        String result =
                (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").
                        format(Calendar.getInstance().getTime())) + ", ";

        result +=
                String.valueOf(phase) + ", " +
                        bpm + ", " +
                        getDurationChange() + ", " +
                        Boolean.toString(isMetronome) + ", " +
                        Boolean.toString(isMusic) + ", " +
                        String.valueOf(Constants.Algorithms.bpm).replace(",", ";") + ", " +
                        String.valueOf(Constants.Algorithms.cadence).replace(",", ";") + ", " +
                        String.valueOf(Constants.Algorithms.CV).replace(",", ";") + ", " +
                        String.valueOf(Constants.Algorithms.meanStrideTime).replace(",", ";") + ", " +
                        String.valueOf(nStepsRight) + ", " +
                        String.valueOf(nStepsLeft) + ", " +
                        Boolean.toString(Constants.SensorInfo.nameLeftSensor==""?false:Constants.SensorInfo.nameLeftSensor==null?false:true) + ", " +
                        Boolean.toString(Constants.SensorInfo.nameRightSensor==""?false:Constants.SensorInfo.nameRightSensor==null?false:true) + ", " +
                        Boolean.toString(isExerciseCompleted) + ", " +
                        Boolean.toString(isScheduled) + "\r\n";

        results.add(result);
    }

    /**
     * The time format uses underscores, so the name contains no spaces or colons. An example is
     * G2_<yyyy_MM_dd_HH_mm_ss>_WalkingFast.csv.
     */
    private String getFilenameExercise(){
        String date =
                (new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance()
                        .getTime()));
        return "G2_"+date+"_"+test;
    }

    /**
     * Length of the current segment in milliseconds. Every segment lasts 60000 ms except the last,
     * which gets the remainder. With duration 150000: at index 0, 150000-60000 is not negative, so
     * it returns 60000; at index 2, 150000-180000 is negative, so it returns 150000-120000 =
     * 30000.
     */
    private int getDurationChange() {
        if ((duration - (index+1)*60000) < 0) {
            return duration - index*60000;
        } else {
            return 60000;
        }
    }

    /**
     * Moves the two sensor recordings from the motor folder into this exercise's folder and labels
     * them left or right. The file whose name, before its first underscore, equals the left sensor
     * name gets G2_Left_; for example, with left name AB, AB_x.csv becomes G2_Left_AB_x.csv. The
     * other file gets G2_Right_. A missing source file is skipped, and the result of renameTo is
     * not checked.
     */
    private void moveSensorsFiles() {

        String filepathSensors = Environment.getExternalStorageDirectory() + "/HOOP/motor/";

        String filepathHOOPtest =
                Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File fileInput1 = new File(filepathSensors, Constants.Files.filename1);
        File fileInput2 = new File(filepathSensors, Constants.Files.filename2);

        String str1 = Constants.Files.filename1.split("_")[0];
        String str2 = Constants.Files.filename2.split("_")[0];

        File fileOutput1;
        File fileOutput2;
        if (Constants.SensorInfo.nameLeftSensor.equals(str1)) {
            fileOutput1 = new File(filepathHOOPtest, "G2_Left_" + Constants.Files.filename1);
            fileOutput2 = new File(filepathHOOPtest, "G2_Right_" + Constants.Files.filename2);
        } else {
            fileOutput1 = new File(filepathHOOPtest, "G2_Right_" + Constants.Files.filename1);
            fileOutput2 = new File(filepathHOOPtest, "G2_Left_" +  Constants.Files.filename2);
        }


        if (fileInput1.exists()) {
            fileInput1.renameTo(fileOutput1);
        }
        if (fileInput2.exists()) {
            fileInput2.renameTo(fileOutput2);
        }

    }

    /**
     * Resets every shared classifier field and list that a new run reads, so results from a
     * previous run do not leak into the next one.
     */
    private void restartAlgorithmParameters(){
        Constants.Algorithms.isFirstTimestampCollected=false;
        Constants.Algorithms.textView_exercise_feedback="";
        Constants.Algorithms.textView_time_feedback="";
        Constants.SensorData.flag_first_left=true;
        Constants.SensorData.flag_first_right=true;
        Constants.Algorithms.last_beep_time=0;
        Constants.Algorithms.last_movementOK_time=0;
        Constants.Algorithms.last_tts=0;
        Constants.Algorithms.movement_ask=0;
        Constants.Algorithms.max_reaction_time=0;
        Constants.Algorithms.min_reaction_time=0;
        Constants.Algorithms.missed_beeps_counter=0;
        Constants.Algorithms.ok_movements_counter=0;
        Constants.Algorithms.wrong_movements_counter=0;
        Constants.Algorithms.isAlgorithmInit=false;
        Constants.Algorithms.wrong_movements_counter=0;
        Constants.Algorithms.isAlgorithmInit=false;
        Constants.Algorithms.cadence=new ArrayList<>();
        Constants.Algorithms.bpm=new ArrayList<>();
        Constants.Algorithms.meanStrideTime=new ArrayList<>();
        Constants.Algorithms.CV=new ArrayList<>();
        Constants.Algorithms.rasIndexRight=new ArrayList<>();
        Constants.Algorithms.rasIndexLeft=new ArrayList<>();
        Constants.Algorithms.rasGyrZRight=new ArrayList<>();
        Constants.Algorithms.rasGyrZLeft=new ArrayList<>();
        nStepsLeft = 0;
        nStepsRight = 0;
    }

    /**
     * Resets the shared left and right movement counters and tempo lists kept for statistics.
     */
    private void restartStatistics(){
        Constants.Algorithms.countOfMovementsL = 0;
        Constants.Statistics.nLeftCorrectOutOfTime=0;
        Constants.Statistics.nLeftErrorsInTime=0;
        Constants.Statistics.nLeftErrorsOutOfTime=0;
        Constants.Algorithms.countOfMovementsR=0;
        Constants.Statistics.nRightCorrectOutOfTime=0;
        Constants.Statistics.nRightErrorsInTime=0;
        Constants.Statistics.nRightErrorsOutOfTime=0;
        Constants.Statistics.leftBPM=new ArrayList<>();
        Constants.Statistics.rightBPM=new ArrayList<>();
        Constants.Statistics.nRightWrongMovementCounter=0;
        Constants.Statistics.nLeftWrongMovementCounter=0;
    }

    /**
     * Started by the repeat button. It reads the intent extras again, resets the phase and segment
     * index, and restarts streaming, marking it as streaming right away so the play button accepts
     * the next start.
     */
    private void restartExercise() {
        checkIsScheduled();
        setPath();
        setParameters();
        phase = 0;
        isPlay = false;
        if(Constants.SensorInfo.useSensors=="Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming=true;
        }
        index = 0;
        restartAlgorithmParameters();

        // Returns to the preferences screen, or goes straight to a new exercise screen for a
        // scheduled run.
        if (!isScheduled) {
            selectPreferences();
        } else {
            initParameters();
            start();
        }
    }

    /**
     * Screen shown between phases. The new-test button is hidden, and the exit button is
     * relabelled to move to the next phase.
     */
    private void finishPhase(){

        setContentView(R.layout.activity_end_test);

        TextView text = (TextView) findViewById(R.id.tvFinalMessage);
        text.setText(R.string.endPhaseMessage);
        Utilities.setFont(text, "Montserrat-Light.ttf", GaitExerciseG2.this);

        ImageView img = (ImageView) findViewById(R.id.imgInstruction);
        img.setBackgroundResource(R.drawable.clap);

        Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", GaitExerciseG2.this);
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", GaitExerciseG2.this);

        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves to the next phase and resets the segment index, then shows the
                // instructions again, or the final screen once every phase has been done.
                phase++;
                isPlay = false;
                index = 0;
                Constants.Algorithms.isFirstTimestampCollected=false;

                if (phase >= maxPhase) {
                    finishTest();
                }

                else infoTest();
            }
        });
    }

    /**
     * Final screen. Repeat runs the exercise again. Exit hands the sensor objects back to
     * Constants, clears the sensor names and flags, and opens the recommendations screen
     * (scheduled) or the exercise list. Exceptions here are caught and ignored.
     */
    private void finishTest(){
        try{
            setContentView(R.layout.activity_end_test);

            TextView text = (TextView) findViewById(R.id.tvFinalMessage);
            text.setText(R.string.endTestMessage);
            Utilities.setFont(text, "Montserrat-Light.ttf", GaitExerciseG2.this);

            ImageView img = (ImageView) findViewById(R.id.imgInstruction);
            img.setBackgroundResource(R.drawable.clap);

            Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", GaitExerciseG2.this);
            buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restartExercise();
                }
            });

            Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", GaitExerciseG2.this);

            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i;

                    if(Constants.SensorInfo.useSensors=="Yes") {
                        Constants.Portabiles.mServiceManager=mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator=mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    startActivity(i);
                    finish();
                }
            });
        } catch (Exception e){
        }
    }

    /**
     * Each metronome gets its own handler from getHandler, and that handler advances the images,
     * the feedback and the segment changes. So one metronome is created per segment whether or not
     * the metronome switch is on; only the sound values differ, 500 when the switch is on and 0
     * when it is off.
     */
    private void createNewMetronome(int bpm) {
        Metronome metronome = new Metronome(50, bpm);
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
     * Called when a song finishes playing. On a separate thread it pauses the current metronome,
     * waits until the metronome field is cleared (launchMetronome's cancel does this), and then
     * stores a new metronome at the current bpm with both sound values set to 0.
     */
    public void onCompletion(MediaPlayer mp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null) {}
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        }).start();
    }

    /**
     * Each message counts as one beat. Beats only change the screen while an exercise is playing.
     * The half-beat delay at the end is integer division: at 40 bpm it is 60000/40/2 = 750 ms.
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

                    // counterAux is set back to 0 right after reaching 1, so counter goes up on
                    // every beat.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    // With nMovements 2, counter runs 1, 2, 1, 2 and so on, so the images
                    // alternate between walkingman1 and walkingman2.
                    if (counter > nMovements)
                        counter = 1;

                    if (nMovements != 0){
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    // Every 15th beat shows the praise text, and every other beat clears it. For
                    // example, at 30 bpm the praise appears about every 30 seconds.
                    if (counterTime == 15) {
                        Constants.Algorithms.textView_exercise_feedback = getResources().getString(R.string.tts_great);
                        counterTime = 0;

                    } else {
                        Constants.Algorithms.textView_exercise_feedback ="";
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    // After bpm beats (one minute), switch to the next rhythm
                    timerCounter++;
                    // bpm beats take one minute at that tempo; for example, 40 beats at 40 bpm
                    // take 60 s. The index < nChanges - 1 check stops update from going past the
                    // last segment; in the last segment the count keeps rising and the
                    // CountDownTimer ends the run.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1) {
                        update();
                    }
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, 60000 / bpm / 2);

            }
        };
    }

    /**
     * Plays the current segment's song at half volume, releasing any previous player first. If no
     * player exists yet, a blank one is created only so that the release call has a player to act
     * on.
     */
    private void playSong() {
        String song;
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        song = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(GaitExerciseG2.this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Called from the beat handler when a segment's minute is over. The row is recorded before
     * index moves on, so it still carries the finished segment's bpm and duration.
     */
    private void update() {
        isExerciseCompleted = true;
        getTestResult();
        if (metronome != null) {
            metronome.pause();
        }
        // This calls launchMetronome's own no-argument cancel, not AsyncTask.cancel(boolean). It
        // stops the current metronome and clears the field before the next one is chosen.
        if (metronomeLauncher != null)
            metronomeLauncher.cancel();
        index++;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // Publishes the next segment's tempo, then starts that segment's metronome and song.
        // Resetting timerCounter starts the next one-minute count.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm=bpm;

        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        metronomeLauncher.execute();

        if (isMusic)
            playSong();

        timerCounter = 0;
    }


    /**
     * Spinner adapter that loads the screen's font from assets for each row view and each dropdown
     * view.
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context,textViewResourceId);
        }
        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return view;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view =(TextView) super.getView(position, convertView, parent);
            view.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return view;
        }
    }

    /**
     * Runs the current metronome's play call off the main thread and stores its result, minus 2,
     * in nbeats.
     */
    class launchMetronome extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The metronome is captured at the start, so the check below only stops it if update
            // has not already replaced the field with the next segment's metronome.
            Metronome current = metronome;
            if (current != null) {
                int readBeats = current.play();
                // discard first beats
                nbeats = readBeats - 2;
                // Cancel task
                if (metronome == current)
                    cancel();
            }
            return null;
        }

        /**
         * Stops the current metronome and clears the field. update and onCompletion depend on the
         * field being cleared.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Does the same as the exercise screen's back button. It stops audio and streaming, records an
     * incomplete row, writes the CSV if storage is enabled, moves the sensor files and returns to
     * the recommendations screen or the lower-limb menu.
     */
    @Override
    public void onBackPressed() {
            super.onBackPressed();

            // Cancel talking
            if (speak != null)
                speak.shutdown();

            // Stop music
            if (metronome != null) {
                for (Metronome met: metronomes)
                    met.pause();
            }
            if (tones != null) {
                tones.stopTone();
            }
            if (mediaPlayer != null)
                mediaPlayer.stop();

            isExerciseCompleted = false;

            if(Constants.SensorInfo.useSensors=="Yes"){
                mServiceManager.stopStreaming();
            }
            getTestResult();

            // Write CSV
            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header,"motor","lowerlimbs","gait");

            if(Constants.SensorInfo.useSensors=="Yes"){
                moveSensorsFiles();
            }

            Intent i;
            if (isScheduled) {
                i = new Intent(getApplicationContext(), RecommendationsActivity.class);
            } else {
                i = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
            }
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("EXIT", true);
            startActivity(i);
            finish();

    }


    /**
     * Resets both offsets, so the next time streaming starts, onAllSensorsStreaming takes a new
     * start time.
     */
    @Override
    public void onAllSensorsDisconnected()
    {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);

        offset=0;
        pauseOffset=0;
    }

    /**
     * offset is the time streaming first started. pauseOffset holds either the moment streaming
     * stopped or, after streaming resumes, the total paused time; oldPauseOffset keeps that total
     * across a stop.
     */
    private long offset;
    private long pauseOffset;
    private long oldPauseOffset;

    /**
     * When all sensors connect, logging is switched on or off to match the shared setting.
     */
    @Override
    public void onAllSensorsConnected()
    {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Make sure logging enabled/disabled according to app settings
        if(Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();


    }

    /**
     * Worked example: a stop at 10000 with a total of 0 stores 10000, and resuming at 13000 gives
     * 13000-10000+0 = 3000. A second stop at 20000 keeps 3000 as the old total, and resuming at
     * 21000 gives 1000+3000 = 4000.
     */
    @Override
    public void onAllSensorsStreaming()
    {
        if(offset==0)
            offset=System.currentTimeMillis();

        if(pauseOffset!=0){
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);

    }

    /**
     * While a scan runs, the generator shows CONNECTING. When the scan ends, the sensors are
     * disconnected.
     */
    @Override
    public void onScanResult(boolean isScanning)
    {
        if (isScanning)
        {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        }
        else
        {
            mServiceManager.disconnectSensors();
        }
    }


    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    /**
     * Passes the connection on to every listener of the shared generator.
     */
    @Override
    public void onSensorConnected(AbstractSensor abstractSensor) {
        mSensorEventGenerator.broadcastStateEvent(abstractSensor, SensorState.CONNECTED);
    }

    @Override
    public void onStartStreaming(AbstractSensor abstractSensor) {

    }

    /**
     * The generator goes back to CONNECTED, the accumulated pause total is kept, and the stop time
     * is recorded for the next resume.
     */
    @Override
    public void onStopStreaming(AbstractSensor abstractSensor) {

        mSensorEventGenerator.setState(SensorState.CONNECTED);

        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only the first object is checked, and only battery level changes are passed on to the
     * generator's listeners.
     */
    @Override
    public void onMessageReceived(AbstractSensor abstractSensor, Object ... objects) {
        if (objects[0] instanceof SensorMessage)
        {
            SensorMessage message = (SensorMessage) objects[0];
            switch (message)
            {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(abstractSensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }




    /**
     * Handles request code 47789 only. A result of OK marks BLE permission as granted, and a
     * cancelled result shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 47789)
        {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Handles request code 61453 and looks only at the first result. A denied location permission
     * shows a toast, other denied permissions show nothing, and a grant sets the BLE permission
     * flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == 61453)
        {
            if (grantResults.length == 0)
            {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            }
            else if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                String errorMessage = "";
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]))
                    errorMessage = "Android versions >= 6.0 need location access for scanning for BLE devices!";

                if (!errorMessage.equals(""))
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    /**
     * Setting CONNECTION_LOST triggers the listener registered in startExercise, which empties the
     * sensor names, before the sensors are disconnected.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor abstractSensor) {


        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();

        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);

        mServiceManager.disconnectSensors();
    }

    /**
     * Sends each streaming frame to the classifier. Frames are ignored unless sensors are on and
     * the generator is streaming.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {

        if(Constants.SensorInfo.useSensors!="Yes")
        {
            return;
        }

        if(mSensorEventGenerator.getState()!=SensorState.STREAMING){
            return;
        }

        if(!isFirstTimestampCollected){
            Constants.Portabiles.startTimestamp=hoopDataFrame.getTimestamp();
            isFirstTimestampCollected=true;
        }

        // Scale factors for the raw gyroscope and accelerometer values
        float higherGame = 0.0625f;
        float higherAcc = 0.0005f;

        // The array order is timestamp, then Y, -X and Z for the gyroscope, then Y, -X and Z for
        // the accelerometer. For example, a raw gyroscope Y of 160 becomes 160*0.0625 = 10.0, and
        // a raw accelerometer Y of 2000 becomes 1.0.
        float [] dataRawDPS= {(float)hoopDataFrame.getTimestamp(), (float)hoopDataFrame.getGyroY() * higherGame,
                (float)-hoopDataFrame.getGyroX() * higherGame, (float)hoopDataFrame.getGyroZ() * higherGame,
                (float)hoopDataFrame.getAccelY() * higherAcc, (float)-hoopDataFrame.getAccelX() * higherAcc,
                (float)hoopDataFrame.getAccelZ() * higherAcc };


        // The part of the sensor's identity string before its first colon is compared with the
        // left sensor name. A match means the frame is from the left sensor; anything else is
        // treated as the right sensor.
        boolean flag=Objects.equals(hoopDataFrame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);

        String o= algorithm.classify(dataRawDPS, flag);

        // The classifier's output is stored per side in the shared fields, for other code to read.
        if(flag){
            Constants.Algorithms.outputL=o;
        }else{
            Constants.Algorithms.outputR=o;
        }



    }

}
