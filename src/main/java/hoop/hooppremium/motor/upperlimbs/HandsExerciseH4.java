/*
 * Runs a timed two-hand fist-and-open exercise. It shows swipeable spoken instructions, then takes
 * metronome, music, rhythm and duration settings from a screen, or from the launching intent when
 * the run is scheduled. Metronome beats drive the move images, and frames from the optional
 * sensors are classified by an Algorithms instance. Control passes from onCreate through infoTest
 * and selectPreferences (or initParameters) to start and the play button. From there,
 * startExercise's countdown and the beat handler's calls to update walk through one-minute rhythm
 * segments until finishExercise or the timer end leads to finishTest. Counters, sensor names and
 * algorithm flags are shared through static Constants fields, which are reset before each run.
 * Each segment end appends a CSV row, and the rows are written to a file when the run ends.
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
import hoop.hooppremium.fragments.HandsTrainingInstruction;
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

public class HandsExerciseH4 extends SoundFeedbackActivity implements View.OnClickListener,SensorCallback,AllSensorCallback
{
    /**
     * Prefix used by the Log.v calls in the catch blocks of infoTest, start and onCreate.
     */
    private String LOGGER_TAG = "LOGGER_TAG HandsExerciseH4:";

    //Test variables
    private String test = "FistYourHands.csv";
    //Header for the storage csv file
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled \r\n";
    /**
     * Written by launchMetronome as the value returned by play() minus two.
     */
    private int nbeats = 0;
    /**
     * Copied into each CSV row. It is set true when a segment ends by the timer or by a rhythm
     * change. It is set false when the user stops or leaves early.
     */
    private boolean isExerciseCompleted = false;
    /**
     * Set by finishTest. onBackPressed checks it so that a run already ended does not append a
     * second row or write a second file.
     */
    private boolean isResultSaved = false;
    /**
     * Read from the intent extra "isScheduled". When true, the preferences screen is skipped and
     * bpm and duration come from intent extras instead.
     */
    private boolean isScheduled = false;
    public int DURATION_TEST_MILLISECONDS = 60 * 1000;
    /**
     * Tick interval of the main countdown, so onTick redraws the mm:ss clock and raises
     * enableCounter once per second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which counts one-second ticks. The stop button therefore
     * becomes usable again on the fifth tick, about five seconds after start.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Delay in milliseconds between choosing a segment's metronome and executing launchMetronome,
     * used both by restart and by update.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    /**
     * True from startExercise until finishExercise or a phase change. It decides what the
     * play/stop button does, and the beat handler advances images and counts beats only while it
     * is true.
     */
    private boolean isPlay = false;
    /**
     * Main countdown for the whole run. It is cancelled by init, finishExercise and onDestroy.
     */
    private CountDownTimer timer = null;

    //instructions phase variables
    private int phase = 0;
    /**
     * Overwritten to 1 by setMoves. With phase 0, the check phase < maxPhase-1 fails, so a
     * finished run goes straight to file writing and finishTest.
     */
    private int maxPhase = 2;
    /**
     * Overwritten to 2 by setMoves. The beat handler cycles counter through 1..nMovements, which
     * indexes the three-entry move image arrays.
     */
    private int nMovements = 3;
    /**
     * Index of the move image shown. It starts at 0 and the beat handler advances it on every
     * beat.
     */
    private int counter = 0;
    /**
     * Incremented and reset to 0 on every beat, so counter moves one step per beat.
     */
    private int counterAux = 0;
    /**
     * Instruction page currently shown. The previous/next buttons and the repeat-speech button
     * read it, and opcl updates it.
     */
    private int currentInstructionPosition = 0;

    /**
     * Number of rhythm segments, equal to the length of exercisesBPM, songs and metronomes. The
     * beat handler compares index against it before calling update.
     */
    private int nChanges = 1;
    /**
     * Current rhythm segment. It selects the entry of exercisesBPM, songs and metronomes in use,
     * and getDurationChange uses it. It is reset to 0 on restart and on each phase change.
     */
    private int index = 0;
    /**
     * Created once in initService and reused for every frame handled by onDataReceived.
     */
    private Algorithms algorithm;
    /**
     * Metronome of the current segment. launchMetronome plays it, and its cancel() stops it and
     * sets this field to null.
     */
    private Metronome metronome = null;

    //exercise rhythm variables
    private int bpm = 40;
    /**
     * Spinner position from the preferences screen. Positions 0, 1 and 2 map to 30, 40 and 50 bpm;
     * position 3 picks one of these at random for each segment.
     */
    private int rhythm;
    private boolean isMetronome;
    private boolean isMusic;
    private int duration;
    /**
     * One bpm value per segment, filled by setExerciseRhythms. Entry i pairs with
     * metronomes.get(i) and songs.get(i).
     */
    private int[] exercisesBPM;
    /**
     * One Metronome per segment, built in exercisesBPM order by setMetronomes.
     */
    private ArrayList<Metronome> metronomes;
    private ArrayList<String> songs;

    //Synchronization between metronome and instructions
    private Handler beepHandler = new Handler();
    /**
     * Cleared by the beat handler on each beat and set true again half a beat later.
     */
    private Boolean beep = false;


    //Bluetooth connection and streaming part
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept as fields so each can be removed from the shared generator before it is re-added, and
     * again in onDestroy.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;
    private SensorFoundCallback mSensorFoundCallback;

    /**
     * Per-instance flag, so only the first streaming frame this screen sees sets
     * Constants.Portabiles.startTimestamp.
     */
    private boolean isFirstTimestampCollected = false;

    //Initial instructions variables
    private Preferences preferences;
    private Button buttonBack, buttonStart, buttonNextPage, buttonLastPage, buttonPreferences, buttonRepeat;
    private PagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private TextView tvDots;
    private ArrayList<Fragment> fragments;

    //exercise
    private ImageView imagesLeft;
    private ImageView imagesRight;
    private Button playButton;
    /**
     * Counts countdown ticks since start, for re-enabling the stop button.
     */
    private int enableCounter;
    private TextView feedback, timeFeedback, tvTimer;
    /**
     * Beats counted in the current segment. When it reaches bpm, one minute of beats at that tempo
     * has passed and the next segment begins.
     */
    private int timerCounter;
    /**
     * Drawables per move step: entry 0 is shown before the first beat, and entries 1..nMovements
     * are cycled by the beat handler.
     */
    private int[] moveInstructionLeft;
    private int[] moveInstructionRight;
    private launchMetronome metronomeLauncher;
    private TextView tvMinutes, tvSeconds;

    //music
    private MediaPlayer mediaPlayer;


    /**
     *Set the initial parameters of the exercise that are defined on the preferences screen
     */
    private void infoTest() {
        // Builds the instruction screen: pager pages, dots, speech, navigation buttons and the
        // start button. finishPhase and the preferences back button also reach this method, so
        // views and listeners are rebuilt on each call.
        try {
            setContentView(R.layout.instructions_body_movements);
            buttonRepeat = (Button)findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVoiceInstructions(currentInstructionPosition);

                }
            });
            // When the launching intent carries EXIT=true the activity finishes. The rest of this
            // setup still runs to the end of the call.
            if(getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }
            tvDots = (TextView)findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<>();
            // The fragments list must be filled before the adapter and setDots run, because both
            // read its size.
            this.setInstructions();
            speak.speakFlush(getResources().getString(R.string.hands_initial));

            // In sensor mode this screen hooks into the shared BLE service. Otherwise both sensor
            // names are blanked, so every CSV row reports both sides as not connected.
            if (Constants.SensorInfo.useSensors == "Yes"){
                initService();
            }else{
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();


            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            this.setDots(0);
            // setMoves runs again here, so maxPhase and nMovements hold their exercise values on
            // every return to this screen.
            setMoves();

            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guard stops paging before the first page. Speech is silenced first so
                    // the new page's instruction does not overlap it.
                    if(currentInstructionPosition > 0) {
                        if(speak!=null)
                            speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The guard stops paging past the last page.
                    if(currentInstructionPosition < fragments.size()-1) {
                        if(speak!=null)
                            speak.silence();
                        setDots(currentInstructionPosition +1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // This Start button stays greyed and disabled until the user has reached the last
            // instruction page once. opcl stores that in preferences and enables the button.
            buttonPreferences = (Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);
            if(!preferences.getInstructionsH4Viewed()) {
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
                    // Scheduled runs skip the settings screen, because checkIsScheduled already
                    // set metronome, music and duration.
                    if(!isScheduled){
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }
                }
            });
        } catch(Exception ex) {
            Log.v(LOGGER_TAG, "Exception: " + ex.toString());
        }
    }




    /**
     * Check if is scheduled or not
     */
    private void checkIsScheduled(){

        // The intent must carry an "isScheduled" extra. If it is missing, get returns null and the
        // toString call throws.
        this.isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if(this.isScheduled){
            this.isMetronome = true;
            this.isMusic = true;
            // The duration extra is read in seconds and stored in milliseconds, for example 90
            // becomes 90000.
            this.duration = Integer.valueOf(getIntent().getExtras().get("duration").toString())*1000;


        }
    }



    /**
     * Initialize the user interface to set preferences
     */
    private void selectPreferences(){

        // Swaps to the settings layout. The switches, spinner and duration buttons below are only
        // read when Start is pressed.
        setContentView(R.layout.customize_motor_exercise);

        if(speak!=null)
            speak.silence();

        buttonBack=(Button)findViewById(R.id.buttonBack);
        // The back button is hidden on this screen, but it still gets a handler. That handler
        // silences audio, stops streaming, renames the sensor files and returns to the
        // instructions without recording a result.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(speak!=null) {
                    speak.shutdown();
                }

                if(HandsExerciseH4.this.metronome != null) {
                    // All segment metronomes are paused, but only when a current metronome exists.
                    for (Metronome m : metronomes) {
                        m.pause();
                    }
                }

                if(HandsExerciseH4.this.tones != null) {
                    tones.stopTone();
                }

                if(mediaPlayer != null) {
                    mediaPlayer.stop();

                }

                HandsExerciseH4.this.isExerciseCompleted=false;

                if(Constants.SensorInfo.useSensors == "Yes"){
                    mServiceManager.stopStreaming();
                }

                if(Constants.SensorInfo.useSensors == "Yes"){
                    moveSensorsFiles();
                }


                infoTest();

            }
        });


        TextView tvM = (TextView)findViewById(R.id.tvMetronome);
        tvM.setText(R.string.isMetronome);
        Utilities.setFont(tvM, "Montserrat-Light.ttf", this);
        final Switch isMetronome = (Switch)findViewById(R.id.swMetronome);


        TextView tvMusic = (TextView)findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch isMusic = (Switch)findViewById(R.id.swMusic);


        TextView tvSpeed = (TextView)findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner)findViewById(R.id.spinner);
        // MyArrayAdapter applies the custom font to each spinner row.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvDuration = (TextView)findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);
        tvMinutes = (TextView)findViewById(R.id.tvMinutes);
        // The duration defaults to 01:00. getCurrentDuration reads these two text views back as
        // minutes and seconds.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView)findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);
        ImageButton buttonLess = (ImageButton)findViewById(R.id.ibLess);
        buttonLess.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps down by 5 seconds but never below 30. For example, 35 becomes 30, and 30
                // or 34 stays unchanged. The result is re-split and zero-padded, so 95 shows as
                // "01" and "35".
                Integer duration = getCurrentDuration();

                if(duration >= 35) {
                    duration = duration - 5;
                }

                Integer minutes = duration / 60;
                Integer seconds = duration - (minutes * 60);
                String sMinutes, sSeconds;

                if(minutes < 10) {
                    sMinutes = 0 + "" + minutes;
                } else {
                    sMinutes = "" + minutes;
                }

                if(seconds < 10) {
                    sSeconds = 0 + "" + seconds;
                } else {
                    sSeconds = "" + seconds;
                }

                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);
            }
        });

        ImageButton buttonMore = (ImageButton)findViewById(R.id.ibMore);
        buttonMore.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Integer duration = getCurrentDuration();

                // Steps up by 5 seconds, up to 600. For example, 595 becomes 600, shown as "10"
                // and "00"; at 600 or above the value stays.
                if(duration <= 595) {
                    duration = duration + 5;
                }

                Integer minutes = duration / 60;
                Integer seconds = duration - (minutes * 60);
                String sMinutes, sSeconds;

                if(minutes < 10) {
                    sMinutes = 0 + "" + minutes;
                } else {
                    sMinutes = "" + minutes;
                }

                if(seconds < 10) {
                    sSeconds = 0 + "" + seconds;
                } else {
                    sSeconds = "" + seconds;
                }

                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);
            }
        });

        buttonStart = (Button)findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speak.silence();
                if(isMetronome.isChecked()) {
                    HandsExerciseH4.this.isMetronome = true;
                } else {
                    HandsExerciseH4.this.isMetronome=false;
                }
                if(isMusic.isChecked()) {
                    HandsExerciseH4.this.isMusic = true;
                } else {
                    HandsExerciseH4.this.isMusic=false;
                }
                // The spinner position is stored as is and mapped to bpm later by
                // setExerciseRhythms.
                HandsExerciseH4.this.rhythm = spinner.getSelectedItemPosition();
                // Converts the chosen seconds to milliseconds for the countdown and
                // getDurationChange.
                HandsExerciseH4.this.duration = getCurrentDuration() * 1000;

                initParameters();
                start();
            }

        });


    }

    /**
     * Builds the segment plan and clears every counter and shared statistic. It must run before
     * start, because restart reads the metronomes and songs that setRhythms creates.
     */
    private void initParameters(){
        this.setRhythms();

        this.counter = 0;
        this.enableCounter = 0;
        this.timerCounter = 0;
        this.isExerciseCompleted = false;
        this.isResultSaved = false;

        //Restart the parameters of the algorithm
        this.restartAlgorithmParameters();

        //Restart the statistics of the algorithm
        this.restartStatistics();
    }

    /**
     * Parses the two-digit text views, for example "01" and "30" give 90 seconds.
     */
    private int getCurrentDuration() {
        int minutes = Integer.valueOf(tvMinutes.getText().toString());
        int seconds = Integer.valueOf(tvSeconds.getText().toString());

        return minutes*60 + seconds;
    }

    /**
     * Split the exercise into one rhythm change per started minute
     */
    private void setRhythms() {
        // Makes one segment per started minute. In the scheduled case a duration of 150000 ms
        // gives 2 minutes and 30 seconds, so 3 segments. In the other case "02":"00" gives 2
        // segments and "00":"30" gives 1.
        Integer nDivisions;
        if(isScheduled) {
            int minutes = duration/60000;
            int seconds = (duration/1000)-(minutes*60);
            nDivisions = Integer.valueOf(minutes);
            if(seconds != 0) {
                nDivisions = nDivisions +1;
            }
        } else {
            nDivisions = Integer.parseInt(tvMinutes.getText().toString());
            if(!tvSeconds.getText().toString().equals("00")) {
                nDivisions = nDivisions+1;
            }
        }

        // The array is sized first, because setExerciseRhythms fills it, setMetronomes iterates
        // it, and setSongs uses nChanges.
        this.exercisesBPM = new int[nDivisions];
        this.nChanges = nDivisions;

        this.setExerciseRhythms();

        //define the songs that are going to be played
        this.setSongs();

        //define the metronome parameters that could change during the exercises
        this.setMetronomes();
    }

    private void setExerciseRhythms() {
        if(isScheduled) {
            // A scheduled run uses the single "bpm" extra for every segment.
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());

            for (int i = 0; i < this.exercisesBPM.length; i++) {
                this.exercisesBPM[i] = bpm;
            }
        } else {
            if(this.rhythm == 3) {
                for(int i = 0; i < this.exercisesBPM.length; i++) {
                    // Each segment draws 30, 40 or 50 bpm independently, so neighbouring segments
                    // may share a tempo.
                    int aux = new Random().nextInt(3);
                    int bpm;
                    if(aux == 0) {
                        bpm = 30;
                    } else if(aux == 1) {
                        bpm = 40;
                    } else {
                        bpm = 50;
                    }
                    this.exercisesBPM[i] = bpm;
                }
            } else {
                // Any rhythm value other than 0, 1 or 2 (and other than 3, which is handled above)
                // falls back to 40 bpm.
                int bpm = 40;
                if(this.rhythm == 0)
                    bpm = 30;
                else if(this.rhythm == 1) {
                    bpm = 40;
                } else if(this.rhythm == 2) {
                    bpm = 50;
                }
                for(int i = 0; i < this.exercisesBPM.length; i++) {
                    this.exercisesBPM[i] = bpm;
                }
            }
        }
        //set the bpm that are used by all the game
        this.bpm = this.exercisesBPM[0];
        Constants.SensorInfo.bpm = this.bpm;

    }

    /**
     * Picks one random entry of Constants.Music.music per segment, so a song may repeat. playSong
     * later resolves each name to a resource id.
     */
    private void setSongs() {
        this.songs = new ArrayList<>();
        String[] music = Constants.Music.music;
        for(int i = 0; i < this.nChanges; i++) {
            int aux = new Random().nextInt(music.length);
            this.songs.add(music[aux]);
        }
    }

    /**
     * Builds the metronomes in segment order, so metronomes.get(index) plays exercisesBPM[index].
     * Each sound setting is fixed at creation from isMetronome, so that flag must be set before
     * this runs.
     */
    private void setMetronomes() {

        this.metronomes = new ArrayList<>();
        for(int bpm : this.exercisesBPM) {
            createNewMetronome(bpm);
        }

    }

    /**
     *Initialize the service to manage streaming of sensors
     */
    private void initService(){
        // Reuses the service manager and event generator stored in Constants.Portabiles, so the
        // connection itself is made elsewhere. This activity only registers itself for callbacks.
        this.mServiceManager = Constants.Portabiles.mServiceManager;
        this.mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        this.mServiceManager.setSensorCallback(this);
        this.mServiceManager.setAllSensorCallback(this);
        // The algorithm is created once per activity, even though infoTest can run this method
        // several times.
        if(this.algorithm == null) {
            this.initAlgorithm();
        }
        // The old streaming listener is removed before a new one is added, so repeated calls leave
        // exactly one listener from this screen.
        this.mSensorEventGenerator.removeSensorEventListener(streamingListener);
        this.mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                // This checks the generator's overall state, not the sensorState argument. It sets
                // the flag the play button waits for before starting in sensor mode.
                if (mSensorEventGenerator.getState()==SensorState.STREAMING){
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {

            }
        });
    }

    /**
     * Initialize Algorithm object with the 'HandsH3' tag to identify this exercise
     */
    private void initAlgorithm(){
        // Clears the shared start timestamp before building the classifier with the shared window
        // size.
        Constants.Portabiles.startTimestamp = 0;
        this.algorithm = new Algorithms(this.getApplicationContext(),"HandsH3", Constants.Algorithms.winSize);

    }

    /**
     *Define the directory where the storaged information of sensors is going to be saved.
     */
    private void setPath(){
        // The storage path is relative to external storage. When a user is set, it gets a
        // subfolder named after that user. moveSensorsFiles appends it to the storage root.
        Constants.Files.filepath = (Constants.Files.current_user == ("") || Constants.Files.current_user == (null) ?
                "HOOP/motor/upperlimbs/hands" : "HOOP/motor/upperlimbs/hands/"+ Constants.Files.current_user);
    }

    /**
     *Define the tag name for the exercise
     */
    private void setParameters(){

        // Shared exercise tag that other code reads from Constants.Algorithms.
        Constants.Algorithms.exerciseType = "HandsH3";
    }

    /**
     *Set the initial instructions for the exercise
     */
    private void setInstructions() {
        // Builds three instruction pages: start position, fist, open. setVoiceInstructions speaks
        // the matching text for positions 0, 1 and 2 in this same order.
        Bundle bundle1 = new Bundle();
        bundle1.putInt("title", R.string.ht4_instructions);
        bundle1.putInt("instruction", R.string.hands_initial);
        bundle1.putInt("leftImage", R.drawable.lefthandinstruction1);
        bundle1.putInt("rightImage", R.drawable.righthandinstruction1);
        Fragment frag01 = new HandsTrainingInstruction();
        frag01.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.ht4_instructions);
        bundle2.putInt("instruction", R.string.hands_fist_both_hands);
        bundle2.putInt("leftImage", R.drawable.leftfistinstruction2);
        bundle2.putInt("rightImage", R.drawable.rightfistinstruction2);
        Fragment frag02 = new HandsTrainingInstruction();
        frag02.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("title", R.string.ht4_instructions);
        bundle3.putInt("instruction", R.string.hands_open_both_hands);
        bundle3.putInt("leftImage", R.drawable.lefthandinstruction1);
        bundle3.putInt("rightImage", R.drawable.righthandinstruction1);
        Fragment frag03 = new HandsTrainingInstruction();
        frag03.setArguments(bundle3);

        fragments.add(frag01);
        fragments.add(frag02);
        fragments.add(frag03);
    }

    /**
     * Initialize the layout for the exercise screen
     */
    private void start(){
        // Shows the exercise screen with the play button in its start state and the first move
        // images.
        try {
            setContentView(R.layout.hand_movement_exercise);
            this.playButton = (Button)findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            this.playButton.setText(R.string.start);

            // The back button on this screen ends the run early. It silences sound and stops
            // streaming, then records one row with isExerciseCompleted false. It writes the file
            // when storage is enabled, renames the sensor files, and returns to the scheduled or
            // menu screen with EXIT set.
            buttonBack=(Button)findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(speak!=null) {
                        speak.shutdown();
                    }
                    if(HandsExerciseH4.this.metronome != null) {
                        for (Metronome m : metronomes) {
                            m.pause();
                        }
                    }
                    if(HandsExerciseH4.this.tones != null) {
                        tones.stopTone();
                    }

                    if(mediaPlayer != null) {
                        mediaPlayer.stop();
                    }

                    HandsExerciseH4.this.isExerciseCompleted=false;
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        mServiceManager.stopStreaming();
                    }

                    getTestResult();

                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
                    }

                    if(Constants.SensorInfo.useSensors == "Yes"){
                        moveSensorsFiles();
                    }

                    Intent intent;
                    if (isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else{
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();

                }
            });

            this.feedback = (TextView) findViewById(R.id.tvFeedback);
            this.timeFeedback = (TextView)findViewById(R.id.tvTimeFeedback);
            this.tvTimer = (TextView)findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            this.playButton.setOnClickListener(playButtonListener);
            this.imagesLeft = (ImageView)findViewById(R.id.imgInstructions1);
            this.imagesRight = (ImageView)findViewById(R.id.imgInstructions2);
            // Entry 0 of each move array is shown before the first beat.
            if(this.nMovements != 0) {
                this.imagesLeft.setBackgroundResource(this.moveInstructionLeft[0]);
                this.imagesRight.setBackgroundResource(this.moveInstructionRight[0]);
            }
        } catch(Exception ex) {
            Log.v(LOGGER_TAG, "Exception: " + ex.toString());
        }
    }

    /**
     * Set the button as a stop button to finish the exercise or as a play button to start the exercise
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            speak.silence();
            // In sensor mode a tap starts the run only once a streaming state has set
            // isSensorsStreaming. Until then the tap does nothing.
            if(!isPlay) {
                if(Constants.SensorInfo.useSensors == "Yes"){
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
     * Start the exercise with the countdown and create the sound information for the exercise
     */
    private void startExercise() {

        // The button turns into a disabled stop button. The countdown's fifth tick enables it
        // again, so a quick second tap cannot stop the run immediately.
        this.playButton.setBackgroundResource(R.drawable.button_round_stop);
        this.playButton.setEnabled(false);
        this.playButton.setText(R.string.finish);

        // restart must run before isPlay is set, so the first beats arrive only after the music
        // and metronome are queued.
        this.restart();

        this.isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;

        if(Constants.SensorInfo.useSensors == "Yes"){
            // When the connection drops during a run, both sensor names are blanked, so later rows
            // report the sensors as not connected.
            this.mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            this.mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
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

        // One countdown covers the whole duration. Segment changes come from the beat handler, not
        // from this timer.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            public void onTick(long millisUntilFinished) {
                // Remaining time is truncated to seconds and split into zero-padded parts, for
                // example 95000 ms shows 01:35.
                int seconds = (int) (millisUntilFinished / 1000);
                int min = seconds/60;
                String minutes;
                if (min>9){
                    minutes = String.valueOf(min);
                }
                else {
                    minutes = "0"+String.valueOf(min);
                }
                int sec = seconds-(min*60);
                String secon;
                if (sec>9){
                    secon = String.valueOf(sec);
                }
                else {
                    secon = "0"+String.valueOf(sec);
                }
                String time = minutes+":"+secon;
                tvTimer.setText(time);
                enableCounter++;
                if(enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            // When time runs out, all sound stops and a final row is recorded with
            // isExerciseCompleted true.
            public void onFinish() {
                for(Metronome m : metronomes) {
                    m.pause();
                }
                if(mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                if(HandsExerciseH4.this.metronome != null) {
                    HandsExerciseH4.this.metronome.pause();
                }

                HandsExerciseH4.this.isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;


                // With maxPhase set to 1, phase 0 takes the else branch: streaming stops, the file
                // is written, sensor files are renamed, and finishTest shows the end screen.
                if(phase < maxPhase-1) {
                    finishPhase();
                } else {
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        mServiceManager.stopStreaming();
                    }


                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
                    }

                    if(Constants.SensorInfo.useSensors == "Yes"){
                        moveSensorsFiles();
                    }

                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Initialize the metronome and the algorithm parameters
     */
    private void restart() {
        // Cancels any earlier countdown, starts the current segment's song if music is on, and
        // picks the segment's metronome. A new launchMetronome instance is needed each time,
        // because an AsyncTask can only be executed once.
        this.init();
        if(this.isMusic) {
            this.playSong();
        }

        this.metronome = this.metronomes.get(this.index);

        //wait to stop the music stops
        this.metronomeLauncher = new launchMetronome();
        // One-shot timer: it waits DELAY_TIME_START_METRONOME, then runs the launcher on a
        // background thread.
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
    }

    /**
     * Init the Timer
     */
    private void init(){
        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     * Sets a single phase and a two-step cycle. The beat handler alternates indices 1 and 2, the
     * fist image then the open hand. Index 0 is only the opening image.
     */
    private void setMoves() {
        this.maxPhase = 1;
        this.nMovements = 2;
        this.moveInstructionLeft = new int[]{
                R.drawable.lefthandmove1, R.drawable.leftfistmove2, R.drawable.lefthandmove1
        };
        this.moveInstructionRight = new int[]{
                R.drawable.righthandmove1, R.drawable.rightfistmove2, R.drawable.righthandmove1
        };
    }

    /**
     * Finish the exercise and request the media for the second test if is not the last phase
     */
    private void finishExercise() {
        // Stop pressed by the user: all sound and the countdown stop, and a row is recorded with
        // isExerciseCompleted false.
        this.playButton.setBackgroundResource(R.drawable.button_round_play);

        for(Metronome m : this.metronomes) {
            m.pause();
        }
        if(this.timer != null)
            this.timer.cancel();

        if(this.mediaPlayer != null)
            this.mediaPlayer.stop();

        this.isPlay = false;
        this.isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        getTestResult();
        if(phase < maxPhase-1) {
            finishPhase();
        } else {
            if(Constants.SensorInfo.useSensors == "Yes"){
                mServiceManager.stopStreaming();
            }

            if(preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
            }

            // Hands the service objects back to Constants and clears the streaming flag. The next
            // start therefore waits for a new STREAMING state.
            if(Constants.SensorInfo.useSensors == "Yes"){
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }



    /**
     * Store the result of the current exercise segment in the results list
     */
    private void getTestResult() {
        // Appends one CSV row in the column order of header, reading the shared counters that the
        // algorithm fills. It is called at each segment change, at timer end, on stop and on back.
        StringBuilder vals = new StringBuilder();

        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A side counts as connected while its stored name is set. This class blanks the names to
        // "" when sensors are off or the connection is lost.
        boolean isLearConnected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRearConnected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        // The movements and their mean times, counted by the HandsH3 evaluation as for H3
        double[] leftArr = new double[Constants.Statistics.leftBPM.size()];
        for (int i = 0; i < leftArr.length; i++) leftArr[i] = Constants.Statistics.leftBPM.get(i);
        double[] rightArr = new double[Constants.Statistics.rightBPM.size()];
        for (int i = 0; i < rightArr.length; i++) rightArr[i] = Constants.Statistics.rightBPM.get(i);

        vals.append(timestamp+", ").append(Integer.toString(this.phase)+", ").append(this.bpm+", ").
                append(this.getDurationChange() + ", ").append(Boolean.toString(this.isMetronome)+", ").append(Boolean.toString(this.isMusic) +", ").
                append(Constants.Algorithms.countOfMovementsL + ", ").append(Constants.Statistics.nLeftCorrectOutOfTime + ", ").
                append(Constants.Statistics.nLeftWrongMovementCounter + ", ").append(Constants.Statistics.nLeftErrorsOutOfTime + ", ").
                append(Constants.Algorithms.countOfMovementsR + ", ").append(Constants.Statistics.nRightCorrectOutOfTime + ", ").
                append(Constants.Statistics.nRightWrongMovementCounter + ", ").append(Constants.Statistics.nRightErrorsOutOfTime + ", ").
                append(String.format(Locale.ENGLISH, "%.2f", new Statistics(leftArr).getMean()) + ", ").
                append(String.format(Locale.ENGLISH, "%.2f", new Statistics(rightArr).getMean()) + ", ").
                append(Boolean.toString(isLearConnected)+", ").append(Boolean.toString(isRearConnected)+", ").append(Boolean.toString(this.isExerciseCompleted) +", ").
                append(Boolean.toString(this.isScheduled) + "\r\n");

        // Rows build up in results until writeFile stores them under the header.
        results.add(String.valueOf(vals));
    }

    /**
     * Generate the filename with the current date
     * @return time to name the test file
     */
    private String getFilenameExercise() {
        // Builds "H3_", then a second-resolution timestamp (year_month_day_hour_minute_second),
        // then the test file name.
        String filename = "H3_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + this.test;
        return filename;
    }

    /**
     * Get the duration of the current rhythm segment of the exercise
     * @return duration in milliseconds
     */
    private int getDurationChange() {
        // Returns the length of the current segment: 60000 ms for each full minute, or the
        // remainder for the last partial one. For example, with duration 150000, index 0 gives
        // 60000 and index 2 gives 150000-120000=30000. With duration 120000, index 1 gives 60000.
        if(duration-((this.index+1)*60000) < 0) {
            return duration - (this.index*60000);
        } else {
            return 60000;
        }
    }

    /**
     * Move the sensor files to the exercise directory, naming them after the left or right hand
     */
    private void moveSensorsFiles() {
        // Moves the two raw sensor files from HOOP/motor into the exercise directory. The text of
        // filename1 before its first underscore is compared with the left sensor name to decide
        // which file gets the Left prefix and which gets Right.
        String sd = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String dest = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File source1 = new File(sd, Constants.Files.filename1);
        File source2 = new File(sd, Constants.Files.filename2);

        String[] aux1 = Constants.Files.filename1.split("_");

        String[] aux2 = Constants.Files.filename2.split("_");

        String name1 = "";
        String name2 = "";
        if(Constants.SensorInfo.nameLeftSensor.equals(aux1[0])) {
            name1 = "H3_" + "Left_" + Constants.Files.filename1;
            name2 = "H3_" + "Right_" + Constants.Files.filename2;
        } else {
            name1 = "H3_" + "Right_" + Constants.Files.filename1;
            name2 = "H3_" + "Left_" + Constants.Files.filename2;
        }

        if (source1.exists()) {
            File rename1 = new File(dest, name1);
            source1.renameTo(rename1);
        }

        if (source2.exists()) {
            File rename2 = new File(dest, name2);
            source2.renameTo(rename2);
        }

    }

    /**
     * Restart the parameters used by the algorithm.
     */
    private void restartAlgorithmParameters() {
        // Resets the shared state the classifier reads between runs: first-sample flags, feedback
        // texts, timing marks and counters. It also restores the reaction-time bounds to 450 and
        // 1400.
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
        Constants.Algorithms.min_reaction_time = 450;
        Constants.Algorithms.max_reaction_time = 1400;
        Constants.Algorithms.hasNext = false;
    }

    /**
     * Zeroes every counter that getTestResult writes and replaces the bpm lists, so the means in
     * the next row cover only the new run.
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
        Constants.Statistics.leftBPM = new ArrayList<>();
        Constants.Statistics.rightBPM = new ArrayList<>();
        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;
    }

    /**
     * Restart all the parameters of the exercise and request the first media to the user
     */
    private void restartExercise() {

        // Repeat chosen on the end screen. It re-reads the schedule extras, resets phase, play
        // state and segment index, and restarts streaming, marking it active at once. Then it goes
        // to settings, or straight to the exercise when scheduled, without showing the
        // instructions again.
        checkIsScheduled();
        setMoves();
        setPath();
        setParameters();
        this.phase = 0;
        this.isPlay = false;

        if(Constants.SensorInfo.useSensors == "Yes"){
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        this.index = 0;
        //Restart the parameters of the algorithm
        this.restartAlgorithmParameters();

        if(!isScheduled){
            selectPreferences();
        }else{
            initParameters();
            start();
        }


    }

    /**
     * Initialize the User Interface to request the move for the second phase
     */
    private void finishPhase() {

        // End-of-phase screen. Only the end button is visible. It advances phase, then ends the
        // test once phase reaches maxPhase, or returns to the instructions otherwise.
        setContentView(R.layout.activity_end_test);
        TextView tvFinalMessage = (TextView)findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(R.string.endPhaseMessage);
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);
        ImageView newPhaseImg = (ImageView)findViewById(R.id.imgInstruction);
        newPhaseImg.setBackgroundResource(R.drawable.clap);
        Button buttonNewOrNext = (Button)findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNext.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNext, "Montserrat-Light.ttf", this);
        buttonNewOrNext.setVisibility(View.INVISIBLE);
        Button buttonEnd = (Button)findViewById(R.id.buttonEndExit);
        buttonEnd.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandsExerciseH4.this.phase++;
                HandsExerciseH4.this.isPlay = false;
                HandsExerciseH4.this.index = 0;
                if(HandsExerciseH4.this.phase >= HandsExerciseH4.this.maxPhase) {
                    HandsExerciseH4.this.finishTest();
                } else {
                    HandsExerciseH4.this.infoTest();
                }
            }
        });
    }

    /**
     * Initialize the User Interface to request the options for the next step
     */
    private void finishTest() {
        try {
            // Marked first, so a back press on this screen does not record or write the run again.
            this.isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            TextView tvFinalMessage = (TextView)findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(R.string.endTestMessage);
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);
            ImageView endImg = (ImageView)findViewById(R.id.imgInstruction);
            endImg.setBackgroundResource(R.drawable.clap);
            Button buttonNewOrNext = (Button)findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNext.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNext, "Montserrat-Light.ttf", this);
            // Repeat runs the exercise again in this same activity.
            buttonNewOrNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });
            Button buttonEnd = (Button)findViewById(R.id.buttonEndExit);
            buttonEnd.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
            buttonEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving returns the service objects to Constants and clears the sensor names
                    // and streaming and connection flags before the next screen starts.
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent;
                    if (isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else{
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });
        } catch(Exception ex) {

        }
    }

    /**
     *Initiate the behavior of the ViewPager that contains the instructions for the exercises and the changes of text on the
     * 'DOTS' component
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        // On each page change the dots and speech are updated first, then the stored position. The
        // arrow buttons hide at the first and last pages.
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;

            if(position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            if(position == fragments.size()-1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // Reaching the last page the first time marks the instructions as viewed and enables
            // the Start button for this and later visits.
            if(!preferences.getInstructionsH4Viewed() && position == fragments.size()-1) {
                preferences.setInstructionsH4Viewed(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
        public void onPageScrolled(int position, float v, int i2) {
        }
        public void onPageScrollStateChanged(int stages) {
        }
    };

    /**
     * Draws one filled circle for the selected page and hollow ones for the rest, for example
     * position 1 of 3 gives " ○  ●  ○ ".
     */
    private void setDots(int position) {
        String textDots = "";
        for(int i = 0; i < this.fragments.size(); i++) {
            if(i==position) {
                textDots = textDots+" \u25CF ";
            } else {
                textDots = textDots+" \u25CB ";
            }
        }
        this.tvDots.setText(textDots);
    }

    /**
     * Positions 0 to 2 match the page order built by setInstructions. Any other position says
     * nothing.
     */
    private void setVoiceInstructions(int position) {
        if(position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_initial));
        }
        if(position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_fist_both_hands));
        }
        if(position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_open_both_hands));
        }
    }


    /**
     *
     * Inner class that represents the behavior of text fonts
     */
    private class MyArrayAdapter extends ArrayAdapter {
        /**
         * Spinner adapter that loads the Montserrat-Light font from assets for each row it
         * returns, in both the closed and drop-down views.
         */
        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v =(TextView) super.getView(position, convertView, parent);

            Typeface externalFont=Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v =(TextView) super.getView(position, convertView, parent);

            Typeface externalFont=Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);

            return v;
        }
    }

    /**
     *Create a new Metronome with the rhythm established
     * @param bpm beats per minute to set
     */
    private void createNewMetronome(int bpm) {
        // Each segment's metronome gets its own beat handler. Its sound values are fixed here: 500
        // when the metronome switch was on, 0 otherwise.
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if (isMetronome) {
            metronome.setBeatSound(500);
            metronome.setSound(500);
        } else {
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }
        this.metronomes.add(metronome);
    }

    /**
     * On a background thread, pauses the current metronome and then loops until another thread
     * sets the field to null, for example launchMetronome.cancel. It then assigns a new metronome
     * at the current bpm with both sound values 0, without playing it.
     */
    public void onCompletion(MediaPlayer mp) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(HandsExerciseH4.this.metronome != null) {
                    HandsExerciseH4.this.metronome.pause();
                    while(HandsExerciseH4.this.metronome != null) {
                    }

                }
                HandsExerciseH4.this.metronome = new Metronome(440, bpm);
                HandsExerciseH4.this.metronome.setmHandler(getHandler());

                HandsExerciseH4.this.metronome.setBeatSound(0);
                HandsExerciseH4.this.metronome.setSound(0);
            }
        });

        thread.start();
    }

    /**
     * Beat handler. While the run is active, each message advances the move images and copies the
     * algorithm's feedback texts to the screen. After bpm beats it moves to the next segment,
     * unless this is the last one. For example, at 40 bpm the 40th beat calls update, about one
     * minute in.
     */
    private Handler getHandler() {

        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if(isPlay) {
                    counterAux++;
                    if(counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if(counter > nMovements) {
                        counter = 1;
                    }
                    if(nMovements != 0) {
                        imagesLeft.setBackgroundResource(moveInstructionLeft[counter]);
                        imagesRight.setBackgroundResource(moveInstructionRight[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    if(timerCounter == bpm && isPlay) {
                        if(index < nChanges-1) {
                            update();
                        }
                    }
                }

                // Marks beep true again half a beat after each beat, for example 60000/40/2 = 750
                // ms at 40 bpm.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                },60000/bpm/2);
            }
        };

    }

    /**
     *Play the musical corpus defined in the preferences
     */
    private void playSong(){
        // A placeholder player is created on first use, so the release call always has an object.
        // Each song is then loaded from songs.get(index) by resource name. The type argument is
        // null, so each name must include its resource type.
        if(this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }

        String songPlaying = this.songs.get(this.index);
        this.mediaPlayer.release();
        this.mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songPlaying, null, getPackageName()));
        this.mediaPlayer.setVolume(0.5f, 0.5f);
        this.mediaPlayer.start();
    }


    /**
     * Update the metronome speed after the time rhythm change
     */
    private void update() {
        // Closes the current segment and opens the next one. The row is recorded before index
        // advances, so it carries the old bpm and segment length. The private cancel of the old
        // launcher stops the metronome and clears the shared field. Then the next song, bpm and
        // metronome are chosen, a fresh launcher is scheduled after the delay, and the beat count
        // restarts.
        this.isExerciseCompleted = true;
        getTestResult();
        if(this.metronome != null) {
            this.metronome.pause();
        }

        if(this.metronomeLauncher != null) {
            this.metronomeLauncher.cancel();
        }

        this.index++;

        if(this.mediaPlayer != null) {
            this.mediaPlayer.stop();
        }
        if(this.isMusic) {
            this.playSong();

        }


        this.bpm = this.exercisesBPM[this.index];
        //save the number of beats per minute to identify them in the sensors files
        Constants.SensorInfo.bpm = this.bpm;

        this.metronome = this.metronomes.get(this.index);

        this.metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();

        timerCounter = 0;
    }

    /**
     * Plays the current metronome in the background and releases it when it ends
     */
    class launchMetronome extends AsyncTask<Void, Void, Void>
    {
        /**
         * Runs on a background thread, so a blocking play() does not hold the UI thread.
         */
        @Override
        protected Void doInBackground(Void... params)
        {
            if(metronome != null)
            {
                // Plays whatever metronome the shared field holds. Once play() returns, that field
                // is stopped and cleared if it still holds the metronome that played, so a new
                // metronome must be assigned before the next launch.
                Metronome playing = metronome;
                int i = playing.play();

                //This operation is to play one extra beat after pause the metronome
                nbeats = i - 2;
                if(metronome == playing) {
                    cancel();
                }
            }
            return null;
        }

        /**
         * This private no-argument method is separate from AsyncTask.cancel(boolean). It stops the
         * metronome in the shared field and sets the field to null. update calls it from the UI
         * thread, and doInBackground calls it after play returns.
         */
        private void cancel()
        {

            if(metronome != null)
            {
                metronome.stop();
                metronome = null;
            }

        }

    }

    //Class to manage the pages fragments viewer
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Pager adapter that serves the prebuilt instruction fragments in list order.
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // checkIsScheduled must run before infoTest, because the start button handler built
            // there branches on isScheduled.
            checkIsScheduled();

           infoTest();
        } catch(Exception ex) {
            Log.v(LOGGER_TAG, "Exception: " + ex.toString());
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
        if(this.speak != null) {
            this.speak.shutdown();
        }

        if(this.timer != null) {
            this.timer.cancel();
        }

        // All segment metronomes are paused only when a current one exists, as in the back
        // handlers.
        if(this.metronome != null) {
            for (Metronome m : metronomes) {
                m.pause();
            }
        }

        // Stopped and released here, and the field is cleared so no later call reaches the
        // released player.
        if(mediaPlayer != null) {
            this.mediaPlayer.stop();
            this.mediaPlayer.release();
            this.mediaPlayer = null;

        }

    }

    @Override
    public void onClick(View view) {}

    /**
     * Timing kept across streaming pauses. offset is the first streaming time since the last
     * disconnect. pauseOffset builds up the total paused time: a stop at 10000 and resume at 13000
     * give 3000, and a further stop at 20000 and resume at 22000 give 5000.
     */
    private long offset;
    private long pauseOffset;
    private long oldPauseOffset;




    /**
     * Returns the shared generator to DISCONNECTED and clears both offsets, so the next streaming
     * start sets a new offset.
     */
    @Override
    public void onAllSensorsDisconnected() {

        mSensorEventGenerator.setState(SensorState.DISCONNECTED);

        offset = 0L;
        pauseOffset = 0L;

    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Sensor logging follows the shared write flag each time all sensors connect.
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onAllSensorsStreaming() {
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }

        // After a stop, pauseOffset holds the stop time. The difference to now is added to the
        // earlier total, turning it back into accumulated pause length.
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);

    }

    @Override
    public void onScanResult(boolean devicesFound) {
        // When scan results were found, the state moves to CONNECTING. When none were found, the
        // manager disconnects.
        if (devicesFound) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);

        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        // Forwards the single sensor's connection to listeners on the shared generator.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);

    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        // Records the time streaming stopped, keeping the earlier total in oldPauseOffset for the
        // next resume.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... params) {

        // Only a battery-level change is forwarded to listeners. Other messages, and a first
        // parameter that is not a SensorMessage, are ignored.
        if (params[0] instanceof SensorMessage) {
            switch ((SensorMessage)params[0])
            {

                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor,SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled. OK sets the shared BLE permission flag, and cancel
        // shows a toast.
        if (requestCode == 47789) {
            switch(resultCode) {
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission=true;
                    break;
                case Activity.RESULT_CANCELED:

                    Toast.makeText(this, "Please enable Bluetooth for streaming!",
                            Toast.LENGTH_SHORT).show();
                    break;

            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. A denied location permission gets an explanatory
        // toast, and other denials show nothing.
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0]==PackageManager.PERMISSION_GRANTED){
                Constants.SensorInfo.isBlePermission=true;
            } else {
                String message="";
                if ( Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])
                        || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])){
                    message="Android versions >= 6.0 need location access for scanning for BLE devices!";
                }

                if (!message.equals(""))
                    Toast.makeText(this,message ,Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        // The generator goes to CONNECTION_LOST, which the listener added in startExercise uses to
        // blank the sensor names. Then all sensors are disconnected.
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * Calls each time new data is received over BLE
     *
     * @param dataFrame - DataFrame contains all measures
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame dataFrame) {

        // Frames are used only in sensor mode while the shared generator reports STREAMING.
        if (Constants.SensorInfo.useSensors == "Yes" && mSensorEventGenerator.getState() == (SensorState.STREAMING)) {

            if (!this.isFirstTimestampCollected) {

                Constants.Portabiles.startTimestamp = dataFrame.getTimestamp();
                this.isFirstTimestampCollected = true;
            }

            //Get sensor's values for each axis
            float mAccX = (float) dataFrame.getAccelX() * 0.0005F;
            float mAccY = (float) dataFrame.getAccelY() * 0.0005F;
            float mAccZ = (float) dataFrame.getAccelZ() * 0.0005F;

            float mGyroX = (float) dataFrame.getGyroX() * 0.0625F;
            float mGyroY = (float) dataFrame.getGyroY() * 0.0625F;
            float mGyroZ = (float) dataFrame.getGyroZ() * 0.0625F;

            // The classifier's input order is: timestamp, gyro Y, negated gyro X, gyro Z, accel Y,
            // negated accel X, accel Z.
            float[] dataSensor = new float[]{(float) dataFrame.getTimestamp(), mGyroY, -mGyroX, mGyroZ, mAccY, -mAccX, mAccZ};

            // The side is found by comparing the sensor's string form up to the first colon with
            // the stored left name. Any other sensor is treated as the right hand.
            boolean isLeftSensor = Objects.equals(dataFrame.getOriginatingSensor().toString().split(":")[0],Constants.SensorInfo.nameLeftSensor);

            // The latest classification for each side is kept in a shared Constants field for
            // other code to read.
            String output = this.algorithm.classify(dataSensor, isLeftSensor);

            if(isLeftSensor){
                Constants.Algorithms.outputL = output;

            }else{
                Constants.Algorithms.outputR = output;
            }
        }
    }

    //Stop the exercise, store its results and go back to the previous menu
    @Override
    public void onBackPressed() {
        // The default back action runs first. The cleanup below still runs in this call, then the
        // next screen starts and the activity finishes.
        super.onBackPressed();
        if(speak!=null) {
            speak.shutdown();
        }

        if(HandsExerciseH4.this.metronome != null) {
            for (Metronome m : metronomes) {
                m.pause();
            }
        }

        if(HandsExerciseH4.this.tones != null) {
            tones.stopTone();
        }

        if(mediaPlayer != null) {
            mediaPlayer.stop();

        }

        HandsExerciseH4.this.isExerciseCompleted=false;
        if(Constants.SensorInfo.useSensors == "Yes"){
            mServiceManager.stopStreaming();
        }

        // A row and file are produced only when finishTest has not already saved this run.
        if(!this.isResultSaved) {
            getTestResult();
        }

        if(preferences.getMotorStorage() && !this.isResultSaved) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
        }

        if(Constants.SensorInfo.useSensors == "Yes"){
            moveSensorsFiles();
        }


        Intent intent;
        if (isScheduled){
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }
        else{
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        // Clears the activities above the target and passes EXIT so a reached screen can finish
        // itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        HandsExerciseH4.this.startActivity(intent);
        HandsExerciseH4.this.finish();

    }



}
