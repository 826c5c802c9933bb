/*
 * Runs an upper-limb exercise in which the user opens and closes both arms in time with a
 * metronome, optionally with music and with two BLE sensors, one per side. Control moves from the
 * instruction pager (infoTest) to the preference screen (selectPreferences), which is skipped when
 * the intent marks the exercise as scheduled, and then to the exercise screen (start). There the
 * play button starts one CountDownTimer for the whole duration and launches one Metronome per
 * one-minute segment. Each metronome beat reaches the handler built by getHandler, which switches
 * the instruction image, counts movements and errors from positions published in the static
 * Constants classes, and moves to the next segment after a minute of beats. Sensor frames arrive
 * in onDataReceived and go to an Algorithms classifier whose outputs are also stored in Constants.
 * Each finished segment or stop adds a CSV row through getTestResult, and the end screens compare
 * the totals with the stored last and best results.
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
 * Implements SensorCallback and AllSensorCallback so the shared BleServiceManager can deliver
 * per-sensor and all-sensor events here once initService has registered this activity. The
 * View.OnClickListener onClick at the end of the class is empty, because every button gets its own
 * listener.
 */
public class OpeningExerciseO1 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    /* Portability Info */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * These are kept in fields so each one can be removed before a new one is added, and again in
     * onDestroy. Otherwise repeated visits to the instruction or exercise screen would stack
     * duplicate listeners on the shared generator.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;
    private SensorFoundCallback mSensorFoundCallback;
    private String LOGGER_TAG = "LOGGER_TAG OpeningExerciseO1:";

    private Button playButton;
    private TextView tvTimer, tvDots;
    private ImageView images;
    private TextView tvSeconds, tvMinutes, feedback, timeFeedback;
    /**
     * Holds one resource name per one-minute segment, filled by setSongs and read by playSong at
     * the current index.
     */
    private ArrayList<String> songs;
    private boolean isMusic, isMetronome;
    /**
     * rhythm is the spinner position from 0 to 3, mapped to tempos in setExerciseRhythms. duration
     * is the total exercise time in milliseconds.
     */
    private int rhythm, duration;
    private Button buttonNextPage, buttonBack, buttonRepeat, buttonStart, buttonLastPage, buttonPreferences;
    /**
     * These are the instruction pages served by ScreenSlidePagerAdapter. Their order must match
     * the positions handled by setVoiceInstructions.
     */
    private ArrayList<Fragment> fragments;
    private Preferences preferences;

    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;

    /**
     * Recomputed from the in-time and out-of-time counters inside the feedback methods just before
     * they are compared and stored.
     */
    private int totalLeftMovements;
    private int totalRightMovements;

    /**
     * The per-side counters are split by Constants.Statistics.isMovementInTime at each beat. A
     * movement is a change to a new position other than -1; anything else counts as an error (see
     * updateStatistics).
     */
    private int leftMovementsOutOfTime;
    private int leftErrorsOutOfTime;

    private int rightMovementsOutOfTime;
    private int rightErrorsOutOfTime;

    private int leftMovementsInTime;
    private int leftErrorsInTime;

    private int rightMovementsInTime;
    private int rightErrorsInTime;

    /**
     * These hold the baseline for change detection in updateStatistics: the position seen at the
     * previous beat and the wall-clock time of the last position change.
     */
    private int lastLeftPosition, lastRightPosition;
    private double lastLeftTimestamp, lastRightTimestamp;

    /**
     * Despite the name, these hold intervals in milliseconds between position changes on each
     * side. Their mean fills the "mean bpm (ms)" CSV columns.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;

    /** Variables */
    private String test = "OpenYourBothArms.csv";
    /**
     * The 20 column names must stay in the same order as the 20 values appended in getTestResult.
     * Adding a column means changing both places.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed,is scheduled\r\n";
    /**
     * Set from the value returned by Metronome.play, minus 2, when a segment's metronome finishes
     * playing.
     */
    private int nbeats = 0;
    /**
     * Set to true when a segment or the whole timer runs out, and to false when the user stops or
     * leaves. It is written into each CSV row.
     */
    private boolean isExerciseCompleted = false;
    /**
     * finishTest sets this to true so that onBackPressed does not append and write the same
     * results a second time.
     */
    private boolean isResultSaved = false;
    private boolean isScheduled = false;
    /**
     * Holds one tempo per one-minute segment. It is sized in setRhythms and filled in
     * setExerciseRhythms.
     */
    private int[] exercisesBPM;
    /**
     * Drawable per value of counter: entry 0 is shown before the first beat, and the beat handler
     * cycles through entries 1 and 2.
     */
    private int[] moveInstruction;
    private boolean isPlay = false;
    private long pauseOffset, oldPauseOffset, offset;
    private CountDownTimer timer = null;
    /**
     * phase selects the exercise phase and maxPhase is reset to 1 by setMoves, so phase 0 is the
     * last phase. currentInstructionPosition follows the selected pager page.
     */
    private int currentInstructionPosition = 0, phase = 0, maxPhase = 1;
    /**
     * counter walks 1..nMovements on beats. nChanges is the number of one-minute segments, and
     * index is the segment currently playing.
     */
    private int nMovements = 2, counter = 0, counterAux = 0, nChanges = 1, index = 0;
    /**
     * This is the metronome of the current segment. It is read and cleared both by the
     * launchMetronome background thread and by UI-thread code such as update.
     */
    private Metronome metronome = null;
    private launchMetronome launcher;
    private int bpm = 40;
    /**
     * Counts beats in the current segment. At bpm beats per minute, reaching bpm beats means one
     * minute has passed, which triggers update.
     */
    private int timerCounter;
    private Handler beepHandler = new Handler();
    /**
     * Set to false on every beat and back to true half a beat interval later by a delayed runnable
     * in the beat handler.
     */
    private Boolean beep = false;
    private ArrayList<Metronome> metronomes;

    public int DURATION_TEST_MILLISECONDS = 60000;   // 1 minute (default)
    private int REFRESH_TIMER_MILLISECONDS = 1000;   // 1 second
    /**
     * Despite the name, this is compared with the number of onTick calls, which come
     * REFRESH_TIMER_MILLISECONDS apart. So the stop button is re-enabled after about 5 seconds.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;

    private MediaPlayer mediaPlayer;

    private int enableCounter;

    /**
     * Delay in milliseconds between starting a segment (timer and music) and launching its
     * metronome.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    /**
     * checkIsScheduled must run before infoTest so that isScheduled is known when the preferences
     * button is clicked. An exception in either step is only logged, and the steps after it are
     * skipped.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            /** To check if the exercise is scheduled */
            checkIsScheduled();

            /** To show the animations and instructions */
            infoTest();


        } catch (Exception exception) {
            Log.v(LOGGER_TAG, "Exception: " + exception.toString());
        }
    }

    /**
     * Runs the blocking Metronome.play on a background thread. Each instance can be executed only
     * once, which is why restart and update create a new launcher for every segment.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... urls) {
            // Takes a snapshot of the field so that, when play returns, this task clears the
            // metronome only if update has not already installed the next segment's metronome.
            Metronome current = metronome;
            if (current != null) {
                int i = current.play();
                nbeats  = i - 2;

                // Only clears the field if no later segment has swapped in its own metronome.
                if (metronome == current) {
                    // This is the class's own no-argument cancel, not AsyncTask.cancel(boolean).
                    // It stops and clears the current metronome rather than interrupting the task.
                    // update calls it for the same effect.
                    this.cancel();
                }
            }
            return null;
        }

        private void cancel(){
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }

    }


    /** 0. Initial screen
     * To show the initial animations and instructions */
    private void infoTest() {
        // Builds the instruction screen. It is entered from onCreate and again from the preference
        // screen's back button and from finishPhase. The fragments list must exist before
        // setInstructions fills it and before setDots counts it.
        try {
            /** 0.1. Set the content of the activity to instructions_body_movements */
            setContentView(R.layout.instructions_body_movements);

            /** 0.2. Button repeat instructions */
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            /** 0.3. Exit from the activity */
            // Check if we want to exit so then finish this Activity
            Boolean isExit = this.getIntent().getBooleanExtra("EXIT", false);
            // finish() does not return from this method, so the rest of the screen setup still
            // runs after it.
            if (isExit) {
                this.finish();
            }

            /** 0.4. To show the instruction images */
            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);

            // The listener keeps the dots, spoken instruction, navigation buttons and
            // currentInstructionPosition in step with swipes as well as with button presses.
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<Fragment>();

            /** 0.5. Set the instructions */
            setInstructions();

            /** 0.6. Get the current page */
            int currentPageViewPager = mPager.getCurrentItem();

            /** 0.7. Speak the initial instruction */
            speak.speakFlush(getResources().getString(R.string.opening_initial));

            /** 0.8. Initiate the service */
            if (Constants.SensorInfo.useSensors == "Yes") {
                // Without sensors, both names are cleared so that getTestResult reports both sides
                // as not connected.
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            /** 0.9. Set the path */
            setPath();
            /** 0.10. Set the parameters */
            setParameters();

            /** 0.11. Instantiate a ViewPager and a PagerAdapter */
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            // The adapter starts on page 0, so the first dot is filled to match it.
            setDots(0);

            /** 0.12. Set moves */
            setMoves();

            /** 0.13. Go back to an instruction */
            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            // Hidden on the first page; opcl shows or hides it as pages change.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentInstructionPosition > 0){
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition -1);
                        mPager.setCurrentItem(currentInstructionPosition -1);
                    }
                }
            });

            /** 0.14. Go forward to an instruction */
            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentInstructionPosition < fragments.size() - 1){
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition +1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            /** 0.15. Go to customize preferences */
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            /** 0.16. Unlock preferences */
            preferences = new Preferences(this);
            // The button stays disabled until the last instruction page has been reached once.
            // opcl persists that fact in Preferences, so later visits start with it enabled.
            if (!preferences.getInstructionsO1Viewed()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            /** 0.17. Go to next phase if already used preferences */
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scheduled exercises skip the preference screen. They use the duration read
                    // in checkIsScheduled and the tempo from the intent's "bpm" extra.
                    if (!isScheduled) {
                        selectPreferences();
                    } else {
                        initParameters();

                        start();
                    }
                }
            });

        } catch (Exception exception) {
            Log.v(LOGGER_TAG, "Exception: " + exception.toString());

        }
    }

    /** To check if the exercise is scheduled */
    private void checkIsScheduled() {
        // Requires an "isScheduled" extra; its toString() goes through Boolean.valueOf, so only a
        // case-insensitive "true" counts as scheduled. The "duration" extra is in seconds, so 90
        // becomes 90000 ms. When not scheduled, the switches and duration keep whatever values an
        // earlier run left.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /** 1. Preferences (only if not is scheduled)
     * To customize preferences for the sonification and set total duration time */
    private void selectPreferences() {
        /** 1.1. Set the content of the activity to customize_motor_exercise */
        setContentView(R.layout.customize_motor_exercise);

        // Shows the preference screen. Its back handler stops all audio and streaming, moves the
        // sensor files and rebuilds the instruction screen.
        if (speak != null) {
            speak.silence();
        }

        /** 1.2. Go back button */
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (speak != null) {
                    speak.shutdown();
                }
                // The list is paused only when a segment metronome is currently set. Before the
                // first start, metronome is null and nothing is paused.
                if(metronome!=null){
                    for(Metronome metronome: metronomes){
                        metronome.pause();
                    }
                }
                if (tones != null) {
                    tones.stopTone();
                }

                if(mediaPlayer != null)
                    mediaPlayer.stop();
                isExerciseCompleted = false;

                if (Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }

                // Move the sensors files (rename and move)
                if (Constants.SensorInfo.useSensors == "Yes") {
                    moveSensorsFiles();
                }
                infoTest();
            }
        });

        /** 1.3. Text view and switch metronome */
        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        /** 1.4. Text view and switch song */
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        /** 1.5. Text view and spinner to select rhythm */
        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        // The spinner's positions become rhythm when Start is pressed. setExerciseRhythms maps
        // positions 0, 1 and 2 to fixed tempos and position 3 to a random tempo per segment.
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        /** 1.6. Text view to select the total duration of the test in minutes:seconds */
        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        /** 1.7. Set the initial minutes and seconds */
        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // The default duration is 01:00, that is 60 seconds.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);


        /** 1.8. Image button to remove 5 seconds from the test (minimum 30 seconds) */
        ImageButton minus = (ImageButton) findViewById(R.id.ibLess);
        minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer second = getCurrentDuration();

                // The lower bound is 30 seconds: 35 becomes 30, and 30 stays 30. For example,
                // 01:00 (60 s) becomes 55 s, shown as "00" and "55".
                if (second >= 35)
                    second = second - 5;

                Integer minutes = second / 60;
                Integer seconds = second - (minutes * 60);

                // minutes_seconds have two digits
                String minutes_seconds = String.valueOf(minutes);
                String seconds_seconds = String.valueOf(seconds);
                // Values are padded to two digits so that getCurrentDuration and setRhythms can
                // parse and compare the text fields, for example the check against "00".
                minutes_seconds = (minutes < 10)
                        ? "0" + minutes_seconds
                        : minutes_seconds;
                seconds_seconds = (seconds < 10)
                        ? "0" + seconds_seconds
                        : seconds_seconds;


                tvMinutes.setText(minutes_seconds);   // Set minutes
                tvSeconds.setText(seconds_seconds);   // Set seconds

            }
        });

        /** 1.9. Image button to add 5 seconds to the test (maximum 10 minutes) */
        ImageButton plus = (ImageButton) findViewById(R.id.ibMore);
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer second = getCurrentDuration();

                // The upper bound is 600 seconds: 09:55 (595 s) becomes 600 s, shown as "10":"00",
                // and 600 stays 600.
                if (second <= 595)
                    second = second + 5;


                Integer minutes = second / 60;
                Integer seconds = second - (minutes * 60);

                // minutes_seconds have two digits
                String minutes_seconds = String.valueOf(minutes);
                String seconds_seconds = String.valueOf(seconds);
                minutes_seconds = (minutes < 10)
                        ? "0" + minutes_seconds
                        : minutes_seconds;
                seconds_seconds = (seconds < 10)
                        ? "0" + seconds_seconds
                        : seconds_seconds;


                tvMinutes.setText(minutes_seconds);   // Set minutes
                tvSeconds.setText(seconds_seconds);   // Set seconds

            }
        });

        /** 1.10. Check the preferences of hoop to sonification and start the test whit this customization */
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speak.silence();

                // The switch states must be read before initParameters, because createNewMetronome
                // sets each metronome's sound from isMetronome when it is built.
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

                rhythm = spinner.getSelectedItemPosition();

                // Converts the text fields to milliseconds: "02":"30" gives (2*60+30)*1000 =
                // 150000.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()))*1000;

                initParameters();

                start();
            }
        });
    }

    /**
     * setRhythms must come first because it builds exercisesBPM, songs and metronomes for the new
     * duration. The resets then clear both the shared Constants state and this activity's
     * counters, so a repeated run starts from zero.
     */
    private void initParameters() {
        setRhythms();
        counter = 0;
        timerCounter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * Returns the duration currently shown, in seconds, by parsing the two text fields.
     */
    private int getCurrentDuration() {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 +
                Integer.valueOf(tvSeconds.getText().toString()));
    }

    /** 1.11. Set the selected rhythm of the exercise */
    private void setRhythms() {

        int seconds_selected = 0;
        // This local shadows the field and is copied into it once the count is known.
        int nChanges = 0;

        if(isScheduled){
            seconds_selected = duration / (60*1000);
            // Seconds for the last exercise
            seconds_selected = (duration/1000) - (seconds_selected * 60) != 0
                    ? seconds_selected+1
                    : seconds_selected;
            nChanges = seconds_selected;
        }else {

            nChanges = Integer.parseInt(tvMinutes.getText().toString());

            //Extra exercise for the seconds is not 00
            nChanges = !tvSeconds.getText().toString().equals("00")
                    ? nChanges + 1
                    : nChanges;
        }
        exercisesBPM = new int[nChanges];
        this.nChanges = nChanges;
        /** 1.11.1. Generate the array of rhythms for the exercises */
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }


    private void setExerciseRhythms() {

        // Scheduled runs use the intent's "bpm" extra for every segment, so no tempo change
        // happens between segments.
        if(isScheduled){
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < this.exercisesBPM.length; i++) {
                this.exercisesBPM[i] = bpm;
            }
        }else {
            // Rhythm 3 draws each segment's tempo independently from 30, 40 and 50, so
            // neighbouring segments may share a tempo.
            if (rhythm == 3) {      // Each minute have a fixed random tempo
                for (int i = 0; i < this.exercisesBPM.length; i++) {
                    int random = new Random().nextInt(3);
                    if (random == 0) {
                        exercisesBPM[i] = 30;
                    } else if (random == 1) {
                        exercisesBPM[i] = 40;
                    } else {
                        exercisesBPM[i] = 50;
                    }
                }
            } else {
                int slow = 40;

                if (rhythm == 0) {
                    slow = 30;
                } else if (rhythm == 1) {
                    slow = 40;
                } else if (rhythm == 2) {
                    slow = 50;
                }

                for (int i = 0; i < this.exercisesBPM.length; i++) {
                    this.exercisesBPM[i] = slow;
                }
            }
        }
        // Starts at the first segment's tempo and publishes it to the shared
        // Constants.SensorInfo.bpm; update does the same on each segment change.
        this.bpm = this.exercisesBPM[0];
        Constants.SensorInfo.bpm = this.bpm;
    }

    /**
     * Picks one song per segment at random, with repeats possible. An empty Constants.Music.music
     * would make nextInt throw.
     */
    private void setSongs() {
        this.songs = new ArrayList<>();
        String[] musicArray = Constants.Music.music;
        for(int i = 0; i < nChanges ; i++) {
            int random = new Random().nextInt(musicArray.length);
            this.songs.add(musicArray[random]);
        }
    }
    /**
     * Builds one metronome per segment in the same order as exercisesBPM, so metronomes.get(index)
     * plays exercisesBPM[index].
     */
    private void setMetronomes(){
        metronomes = new ArrayList<>();
        for(int bpm: this.exercisesBPM){
            createNewMetronome(bpm);
        }
    }


    /** Initiate the BLE sensor service */
    private void initService() {
        // Get copies from the singleton
        this.mServiceManager = Constants.Portabiles.mServiceManager;
        this.mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        // Register callback receivers
        this.mServiceManager.setSensorCallback(this);
        this.mServiceManager.setAllSensorCallback(this);

        // Add internal state listener
        this.mSensorEventGenerator.removeSensorEventListener(streamingListener);
        this.mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Checks the generator's overall state rather than the state argument. The flag it
                // sets is what the play button waits for before starting.
                if (OpeningExerciseO1.this.mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

            }

        });

    }



    /** 2. Initiate the algorithm in OpeningO1 */
    private void initAlgorithm() {
        // Set start timestamp="0"
        Constants.Portabiles.startTimestamp = 0;

        algorithm = new Algorithms(this.getApplicationContext(), "OpeningO1", Constants.Algorithms.winSize);
    }

    /** 3. Set the path to save the file */
    private void setPath() {
        // With a current user, the sensor files go to a per-user subfolder. The path is relative
        // and moveSensorsFiles prefixes it with external storage.
        if (Constants.Files.current_user != "" && Constants.Files.current_user != null) {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/opening/" + Constants.Files.current_user;
        } else {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/opening";
        }
    }

    /** 3. Set the parameters for the algorithm */
    private void setParameters() {
        /** 3.1. exerciseType = "OpeningO1" */
        Constants.Algorithms.exerciseType = "OpeningO1";
    }

    /** 4. Set the instruction pages */
    private void setInstructions() {
        // New fragment to add to the list
        Bundle args = new Bundle();
        args.putInt("title", R.string.ot1_instructions);
        args.putInt("instruction", R.string.opening_initial);
        args.putInt("image", R.drawable.openinginstruction1);

        MotorTrainingInstruction newFragment = new MotorTrainingInstruction();
        newFragment.setArguments(args);

        args = new Bundle();
        args.putInt("title", R.string.ot1_instructions);
        args.putInt("instruction", R.string.opening_open_both_arms);
        args.putInt("image", R.drawable.openinginstruction2);

        MotorTrainingInstruction newFragment1 = new MotorTrainingInstruction();
        newFragment1.setArguments(args);

        args = new Bundle();
        args.putInt("title", R.string.ot1_instructions);
        args.putInt("instruction", R.string.opening_close_both_arms);
        args.putInt("image", R.drawable.openinginstruction1);

        MotorTrainingInstruction newFragment2 = new MotorTrainingInstruction();
        newFragment2.setArguments(args);

        fragments.add(newFragment);
        fragments.add(newFragment1);
        fragments.add(newFragment2);

    }

    /** start */
    private void start() {
        try {
            /** 5.1. Get the preferences of this exercise (in case they has been modified) */
            boolean music = isMusic;
            boolean isMetronome = this.isMetronome;

            int duration = this.duration;

            int selectedRhythm = rhythm;

            setContentView(R.layout.body_movement_exercise);

            /** 5.2. Go back button to training menu */
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

            // Leaving mid-exercise records a row with isExerciseCompleted false, writes the file
            // when motor storage is enabled, and goes back with CLEAR_TOP and the EXIT extra.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speak != null) {
                        speak.shutdown();
                    }
                    if(metronome!=null){
                        for(Metronome metronome: metronomes){
                            metronome.pause();
                        }
                    }
                    if (tones != null) {
                        tones.stopTone();
                    }
                    if(mediaPlayer != null)
                        mediaPlayer.stop();
                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // Get results of last phase
                    if(leftBPM != null && rightBPM != null)
                        getTestResult();

                    // Store storage results of last phase
                    if(preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header ,"motor", "upperlimbs", "opening");

                    // Move the sensors files (rename and move)
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    // Go back to the menu
                    Intent intent;
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            /** 5.3. Set feedback */
            // View feedback
            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);


            /** 5.4. Timer text */
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            /** 5.5. Button to start and stop the exercise */
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            images = (ImageView) findViewById(R.id.imgInstructions);
            // Shows the starting pose before the first beat changes the image.
            if(nMovements!=0)
                images.setBackgroundResource(moveInstruction[0]);

        } catch (Exception exception) {
            Log.v(LOGGER_TAG, "Exception: " + exception.toString());
        }
    }

    /** Execute the exercise */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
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

    /** Start the exercise using the parameters selected in preferences */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setText(R.string.finish);

        playButton.setEnabled(false);

        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // While the exercise runs, a lost connection clears both sensor names, so later CSV rows
        // report the sensors as not connected.
        if (Constants.SensorInfo.useSensors == "Yes") {
            // Set the exercise state
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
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
        }

        // A single timer covers the whole duration and ticks once a second. Segment changes are
        // driven by the beat handler, not by this timer.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {

                // For example, 125000 ms left gives 125 s, which is 2 minutes and 5 seconds, shown
                // as "02:05".
                int minutes = (int) (millisUntilFinished / 1000) / 60;
                String minutes_seconds;
                String seconds_seconds;
                    minutes_seconds = (minutes > 9) ? String.valueOf(minutes) : "0" + String.valueOf(minutes);

                int seconds = ((int) (millisUntilFinished / 1000)) - (minutes * 60);
                seconds_seconds = (seconds > 9 ) ? String.valueOf(seconds) : "0" + String.valueOf(seconds);
                tvTimer.setText(minutes_seconds + ":" + seconds_seconds);
                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS)        // 5 sec disabled after pushing start button
                    playButton.setEnabled(true);
            }

            @Override
            public void onFinish() {
                // Finish exercise (standard)
                for(Metronome metronome: metronomes){
                    metronome.pause();
                }
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                if(metronome !=null)
                    metronome.pause();

                isExerciseCompleted = true;
                enableCounter = 0;
                // Get results of last phase
                getTestResult();

                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    // Save data in CSV file
                    if(preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header ,"motor", "upperlimbs", "opening");

                    // Move the sensors files (rename and move)
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    finishTest();
                }
            }
        };
        // Start the timer
        timer.start();
    }

    /** Start and restart the timer and the music */
    private void restart() {
        init();

        if (isMusic) {
            playSong();
        }
        metronome = metronomes.get(index)   ;
        launcher = new launchMetronome();

        CountDownTimer timer1 = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                launcher.execute();
            }
        };
        timer1.start();
    }

    /** Stop timer */
    private void init() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * One phase and two alternating poses: the image array's first entry is the starting pose, and
     * the beat handler alternates between the last two entries.
     */
    private void setMoves() {
        /* Opening Exercise Moves */
        this.maxPhase = 1;

        this.nMovements = 2;

        this.moveInstruction = new int[] {R.drawable.openingmove1, R.drawable.openingmove2, R.drawable.openingmove1};
    }

    /** Stop the exercise using the parameters selected in preferences */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for(Metronome metronome: metronomes){
            metronome.pause();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;

        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;

        // Get results of last phase
        getTestResult();


        if (phase < maxPhase - 1) {
            finishPhase();
        } else {
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }
            // Save data in CSV file
            if(preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header , "motor", "upperlimbs", "opening");

            // Move the sensors files (rename and move)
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
     * Appends one CSV row to the inherited results list. The means of the interval lists are
     * formatted with Locale.ENGLISH so the decimal separator is a dot, not a comma that would
     * split the column.
     */
    private void getTestResult(){
        double[] leftBPMArray = new double[leftBPM.size()];
        for(int i = 0; i < leftBPM.size(); i++){
            leftBPMArray[i] = leftBPM.get(i);
        }
        Statistics statisticsLeftBPM = new Statistics(leftBPMArray);
        String meanLeftTime = String.format(Locale.ENGLISH, "%.2f", statisticsLeftBPM.getMean());

        double[] rightBPMArray = new double[rightBPM.size()];
        for(int i = 0; i < rightBPM.size(); i++){
            rightBPMArray[i] = rightBPM.get(i);
        }
        Statistics statisticsRightBPM = new Statistics(rightBPMArray);
        String meanRightTime = String.format(Locale.ENGLISH, "%.2f", statisticsRightBPM.getMean());


        /** 2. Get the Exercise (String) */
        StringBuilder line = new StringBuilder();

        /** 3. Get the current timestamp */
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        Calendar c = Calendar.getInstance();
        String infoTime = dateFormat.format(c.getTime());

        /** 4. Is the sensor connected? */
        boolean isLeftSensorConnected;
        // A side counts as connected when its sensor name is neither empty nor null. The names are
        // cleared when sensors are off or the connection is lost.
        isLeftSensorConnected = (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null);
        boolean isRightSensorConnected;
        isRightSensorConnected = (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null);

        // The duration column is the length of the current segment from getDurationChange, not the
        // total duration.
        line.append(infoTime + ", ")
                .append(String.valueOf(phase) + ", ")
                .append(bpm + ", ")
                .append(getDurationChange() + ", ")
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
                .append(meanLeftTime + ", ")
                .append(meanRightTime + ", ")
                .append(Boolean.toString(isLeftSensorConnected) + ", ")
                .append(Boolean.toString(isRightSensorConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");


        /** Add exercise results to the list */
        this.results.add(String.valueOf(line));


    }

    /** Get filename for this exercise from the current date and time */
    private String getFilenameExercise() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Calendar c = Calendar.getInstance();
        String exerciseDirInit = df.format(c.getTime());

        return "O1_" + exerciseDirInit + "_" + this.test;
    }

    /** Get the correct message to make the feedback message */
    private String getFeedbackMessage() {
        String msg = getResources().getString(R.string.endTestMessage);

        /** Compare the results with the last and best stored results */
        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] leftBPMArray = new double[leftBPM.size()];
            for(int i = 0; i < leftBPM.size(); i++){
                leftBPMArray[i] = leftBPM.get(i);
            }
            Statistics statisticsLeftBPM = new Statistics(leftBPMArray);
            double avgBLeft = statisticsLeftBPM.getMean();

            double[] rightBPMArray = new double[rightBPM.size()];
            for(int i = 0; i < rightBPM.size(); i++){
                rightBPMArray[i] = rightBPM.get(i);
            }
            Statistics statisticsRightBPM = new Statistics(rightBPMArray);
            double avgBRight = statisticsRightBPM.getMean();


            totalLeftMovements = this.leftMovementsInTime + this.leftMovementsOutOfTime;
            totalRightMovements = this.rightMovementsInTime + this.rightMovementsOutOfTime;
            // These hold total error counts per side, in-time plus out-of-time, and the lower of
            // the two is compared.
            int leftErrorRate = (leftErrorsInTime + leftErrorsOutOfTime) ;
            int rightErrorRate = (rightErrorsInTime + rightErrorsOutOfTime);

            // If belongs to the best results, will get a better feedback message
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultO1() ||
                    Math.min(leftErrorRate, rightErrorRate) < preferences.getLastErrorsResultO1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultO1()
                    ){

                msg = getResources().getString(R.string.feedback_newBestResult);
            }

            // Is a new record!!
            if (Math.max(totalLeftMovements, totalRightMovements) >= preferences.getBestCorrectResultO1()) {
                preferences.setBestCorrectResultO1(Math.max(totalLeftMovements, totalRightMovements));
                msg = getResources().getString(R.string.feedback_newRecord);
            }
            if (Math.max(leftMovementsInTime, rightMovementsInTime) >= preferences.getBestMRTResultO1()) {
                preferences.setBestMRTResultO1(Math.max(leftMovementsInTime, rightMovementsInTime));
                msg = getResources().getString(R.string.feedback_newRecord);
            }
        }

        return msg;
    }

    /** Get the correct image to make the feedback image */
    private int getFeedbackImage() {
        Integer img = R.drawable.clap;
        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = this.leftMovementsInTime + this.leftMovementsOutOfTime;
            totalRightMovements = this.rightMovementsInTime + this.rightMovementsOutOfTime;
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultO1() ||
                Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultO1()
            ){
                img = R.drawable.icon_diploma;
            }
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getBestCorrectResultO1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getBestMRTResultO1()
            ){
                img = R.drawable.icon_award;
            }
        }

        return img;
    }

    /**
     * Stores this run's totals as the "last" results. It runs after the feedback methods, so those
     * compare against the previous run.
     */
    private void updateLastResults(){
        preferences.setLastCorrectResultO1(Math.max(totalLeftMovements, totalRightMovements));
        preferences.setLastMRTResultO1(Math.max(leftMovementsInTime, rightMovementsInTime));
    }

    /**
     * Returns the length in milliseconds of the segment at index: 60000 unless it is the final
     * partial minute. For duration 150000: index 0 gives 150000-60000 ≥ 0, so 60000; index 2 gives
     * 150000-180000 < 0, so 150000-120000 = 30000. An exact 120000 at index 1 gives 0, which is
     * not below zero, so 60000.
     */
    private int getDurationChange(){
        int msToMin = index + 1;
        return duration - msToMin * 60000 < 0
                ? duration - index * 60000
                : 60000;
    }

    /** Move the sensors files (rename and move) */
    private void moveSensorsFiles() {

        String root = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String root2 = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        // Get both files
        File sdCardFile1 = new File(root, Constants.Files.filename1);
        File sdCardFile2 = new File(root, Constants.Files.filename2);

        String sensor1, sensor2;
        sensor1 = Constants.Files.filename1.split("_")[0];
        sensor2 = Constants.Files.filename2.split("_")[0];

        String left, right;
        if (Constants.SensorInfo.nameLeftSensor.equals(sensor1)) {
            left = "O1_Left_" + Constants.Files.filename1;
            right = "O1_Right_" + Constants.Files.filename2;
        } else {
            right = "O1_Right_" + Constants.Files.filename1;
            left = "O1_Left_" + Constants.Files.filename2;
        }

        if (sdCardFile1.exists()) {
            sdCardFile1.renameTo(new File(root2, left));
        }
        if (sdCardFile2.exists()) {
            sdCardFile2.renameTo(new File(root2, right));
        }
    }

    /** Reset the parameters of the algorithm after each repetition */
    private void restartAlgorithmParameters() {
        // Set first timestamp not collected (false)
        Constants.Algorithms.isFirstTimestampCollected = false;

        // Set to empty the textView Feedback Exercises
        Constants.Algorithms.textView_exercise_feedback = "";

        // Set to empty the textView Feedback Time
        Constants.Algorithms.textView_time_feedback = "";

        // Initialize variables flag_first_left and flag_first_right to true
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;

        // Initialize all timers
        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;

        // Reset the requested movement and the counters
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;       // Count how many fine movements there are
        Constants.Algorithms.wrong_movements_counter = 0;    // Count how many wrong movements there are
        Constants.Algorithms.isAlgorithmInit = false;

        // Values related to algorithm of the OpeningO1
        Constants.Algorithms.min_reaction_time = 70;
        Constants.Algorithms.max_reaction_time = 1480;
        Constants.Algorithms.hasNext = false;
    }

    /**
     * Clears both the shared Constants.Statistics counters and this activity's own counters. It
     * also creates new interval lists, so rows of a new run never include earlier intervals.
     */
    private void restartStatistics() {

        // Restart last movements
        Constants.Algorithms.countOfMovementsL = 0;
        Constants.Statistics.nLeftCorrectOutOfTime = 0;
        Constants.Statistics.nLeftErrorsInTime = 0;
        Constants.Statistics.nLeftErrorsOutOfTime = 0;

        Constants.Algorithms.countOfMovementsR = 0;
        Constants.Statistics.nRightCorrectOutOfTime = 0;
        Constants.Statistics.nRightErrorsInTime = 0;
        Constants.Statistics.nRightErrorsOutOfTime = 0;

        // Restart timestamps BPMs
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

    /** Finish the phase and do next if it is possible */
    private void finishPhase() {
        setContentView(R.layout.activity_end_test);

        /** 1. Select the right image for the final feedback */
        ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
        imgInstruction.setBackgroundResource(getFeedbackImage());

        /** 2. Set text with information in order to continue with next phase */
        TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

        /** 2.1. Update last results */
        if (Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }

        /** 3. Button to press in order to next phase */
        Button nextPhaseBtn = (Button) findViewById(R.id.buttonNewOrNextTest);
        nextPhaseBtn.setText(R.string.buttonNextPhase);
        Utilities.setFont(nextPhaseBtn, "Montserrat-Light.ttf", this);
        nextPhaseBtn.setVisibility(View.INVISIBLE);


        /** 4. Button to go to the next phase, or to finish the test after the last one */
        Button goTestButton = (Button) findViewById(R.id.buttonEndExit);
        goTestButton.setText(R.string.buttonNextPhase);
        Utilities.setFont(goTestButton, "Montserrat-Light.ttf", this);
        goTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

    /** To finish all the test, show the final information */
    private void finishTest() {
        try {
            isResultSaved = true;
            /** 1. Set the content of the activity to activity_end_test */
            setContentView(R.layout.activity_end_test);

            /** 2. Select the right image for the final feedback */
            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            imgInstruction.setBackgroundResource(getFeedbackImage());

            /** 3. Set text with information in order to continue with next phase */
            TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

            /** 3.1. Update last results */

            if (Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            /** 4. Button to repeat the same test */
            Button repeatTestButton = (Button) findViewById(R.id.buttonNewOrNextTest);
            repeatTestButton.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(repeatTestButton, "Montserrat-Light.ttf", this);
            repeatTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeat keeps the activity and resets state through restartExercise, instead
                    // of starting a new activity.
                    restartExercise();
                }
            });

            /** 5. Button to go to the exercises list in order to make a new test */
            Button newTestButton = (Button) findViewById(R.id.buttonEndExit);
            newTestButton.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(newTestButton, "Montserrat-Light.ttf", this);
            newTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the service objects back to Constants and clears the connection flags
                    // and names before going to the exercise list, or to the recommendations when
                    // scheduled.
                    if (Constants.SensorInfo.useSensors == "Yes") {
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
        } catch (Exception exception) {

        }
    }
    /**
     * Re-reads the intent extras and resets phase, index and all counters. With sensors, it
     * restarts streaming and sets the streaming flag directly, so the play button works without
     * waiting for the callback.
     */
    private void restartExercise(){
        checkIsScheduled();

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

        if (!isScheduled) {
            selectPreferences();
        } else {
            initParameters();

            start();
        }
    }

    /** Update statistics */
    private void updateStatistics() {
        int actualLeftPosition, actualRightPosition;
        if(phase == 0){
            actualLeftPosition = Constants.Statistics.leftPosition;
            actualRightPosition = Constants.Statistics.rightPosition;
        }else{
            actualLeftPosition = Constants.Statistics.rightPosition;
            actualRightPosition = Constants.Statistics.leftPosition;
        }

        /** 1. Update the movements and error counters, and BPM information */
        if (Constants.Statistics.isMovementInTime) {
            //Movements
            if(actualLeftPosition != -1 && actualLeftPosition != lastLeftPosition){
                leftMovementsInTime++;
            }
            //Errors
            if(actualLeftPosition == -1 || actualLeftPosition == lastLeftPosition){
                leftErrorsInTime++;
            }

            //Movements
            if(actualRightPosition != -1 && actualRightPosition != lastRightPosition){
                rightMovementsInTime++;
            }
            //Errors
            if(actualRightPosition == -1 || actualRightPosition == lastRightPosition){
                rightErrorsInTime++;
            }

        } else {
            //Movements
            if(actualLeftPosition != -1 && actualLeftPosition != lastLeftPosition){
                leftMovementsOutOfTime++;
            }
            //Errors
            if(actualLeftPosition == -1 || actualLeftPosition == lastLeftPosition){
                leftErrorsOutOfTime++;
            }
            //Movements
            if(actualRightPosition != -1 && actualRightPosition != lastRightPosition){
                rightMovementsOutOfTime++;
            }
            //Errors
            if(actualRightPosition == -1 || actualRightPosition == lastRightPosition){
                rightErrorsOutOfTime++;
            }
        }
        // An interval is logged on any position change, including a change to -1. For example, a
        // change 2000 ms after the previous one adds 2000 to that side's list.
        if(actualLeftPosition != lastLeftPosition){
            double currentTimestampLeft = System.currentTimeMillis();
            leftBPM.add(currentTimestampLeft - lastLeftTimestamp);
            lastLeftTimestamp = currentTimestampLeft;
        }
        if(actualRightPosition != lastRightPosition){
            double currentTimestampRight = System.currentTimeMillis();
            rightBPM.add(currentTimestampRight - lastRightTimestamp);
            lastRightTimestamp = currentTimestampRight;
        }

        // The new positions become the baseline for the next beat's comparison.
        lastLeftPosition = actualLeftPosition;
        lastRightPosition = actualRightPosition;
    }


    /** To show dots for the number of insctructions */
    private void setDots(int leftOrRight) {
        String dotsLeft = "";

        for (int i = 0; i < fragments.size() ; i++) {
            if (i == leftOrRight) {
                dotsLeft += " " + "\u25CF"+ " ";
            } else {
                dotsLeft += " "+ "\u25CB"+ " ";
            }
        }

        tvDots.setText(dotsLeft);
    }

    /** To set the voice instructions */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.opening_initial));
        }
        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.opening_open_both_arms));
        }
        if (position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.opening_close_both_arms));
        }
    }

    /**
     * Each metronome gets its own beat handler, so a silent metronome (sound 0 when isMetronome is
     * false) still drives images, statistics and segment changes.
     */
    private void createNewMetronome(int bpm){
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if(isMetronome) {
            metronome.setBeatSound(500);
            metronome.setSound(500);
        }else{
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }
        metronomes.add(metronome);
    }

    /**
     * On a background thread, pauses the current metronome and waits until another thread clears
     * the field, as launchMetronome does after play returns. It then installs a silent metronome
     * at the current tempo without starting it.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {

        Thread t1 = new Thread(new Runnable() {
            public void run() {
                if(metronome!=null){
                    metronome.pause();
                    while (metronome != null){

                    }
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        });

        t1.start();

    }


    /**
     * Each message from a metronome counts as one beat. counterAux is reset as soon as it reaches
     * 1, so counter advances on every beat and wraps from 3 to 1, alternating images 1 and 2. At
     * 40 bpm, 40 beats take 60 s; then timerCounter equals bpm and update moves on, unless this is
     * the last segment.
     */
    private Handler getHandler() {
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP","BEEP");
                beep = false;
                if(isPlay) {
                    counterAux++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    if (counter > nMovements)
                        counter = 1;

                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);
                    timerCounter++;

                    if (timerCounter == bpm && isPlay) {
                        if(index < nChanges - 1){
                            update();
                        }
                    }

                    // Update statistics
                    updateStatistics();
                }

                // With integer division, at 40 bpm the delay is 60000/40/2 = 750 ms, half of one
                // beat interval.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, 60000/bpm/2);
            }
        };
    }

    /**
     * Releases the previous player before creating one for the current segment's song. Since
     * getIdentifier is called with no default type, each song entry must carry its resource type
     * in the name.
     */
    private void playSong(){
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        String song = this.songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f,0.5f);
        mediaPlayer.start();
    }

    /**
     * Closes the current segment and opens the next. The row is recorded before index moves on, so
     * it carries the old tempo and segment length. Counters are not reset here, so each row holds
     * totals since the exercise started. The caller must ensure index < nChanges - 1.
     */
    private void update(){
        isExerciseCompleted = true;
        getTestResult();

        if(metronome != null)
            metronome.pause();

        if(launcher != null)
            launcher.cancel();

        index++;
        if(mediaPlayer !=null)
            mediaPlayer.stop();
        if(isMusic)
            playSong();

        bpm = this.exercisesBPM[index];
        Constants.SensorInfo.bpm = this.bpm;
        // The next metronome is launched after the same start delay as the first one, and
        // timerCounter restarts so the new segment also lasts bpm beats.
        metronome = metronomes.get(index);

        launcher = new launchMetronome();
        CountDownTimer timer1 = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                launcher.execute();
            }
        };
        timer1.start();

        timerCounter = 0;
    }

    /************************************************************************************
     *                        Adapter for the viewpager using FragmentStatePagerAdapter
     ************************************************************************************/

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Serves the prebuilt instruction fragments by position from the fragments list.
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

    /** On Page Change Listener (instruction pages) */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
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

            if (!preferences.getInstructionsO1Viewed() && position == (fragments.size() -1)) {
                preferences.setInstructionsO1Viewed(true);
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


    /**
     * Clears the streaming time offsets, so a later streaming session starts timing from scratch.
     */
    @Override
    public void onAllSensorsDisconnected() {

        this.mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        this.offset = 0;
        this.pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        this.mSensorEventGenerator.setState(SensorState.CONNECTED);


        if(Constants.Portabiles.mEnableWriting) {
            this.mServiceManager.enableLogging();
        } else {
            this.mServiceManager.disableLogging();
        }

    }

    @Override
    public void onAllSensorsStreaming() {

        if(this.offset == 0) {
            this.offset = System.currentTimeMillis();
        }

        if(this.pauseOffset != 0) {
            this.pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        this.mSensorEventGenerator.setState(SensorState.STREAMING);


    }

    @Override
    public void onScanResult(boolean flag) {
        if(flag){
            this.mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            this.mServiceManager.disconnectSensors();
        }
    }

    /**
     * Saves the accumulated pause and records the stop time, so onAllSensorsStreaming can add this
     * pause when streaming resumes.
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        this.mSensorEventGenerator.setState(SensorState.CONNECTED);

        this.oldPauseOffset = this.pauseOffset;
        this.pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only battery-level changes are forwarded to the generator's listeners; other messages and
     * non-message extras are ignored.
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... extra) {
        if (extra[0] instanceof SensorMessage) {
            SensorMessage message = (SensorMessage) extra[0];
            switch (message) {
                case BATTERY_LEVEL_CHANGED:
                    this.mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
            }
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        this.mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    /**
     * Only results for the Bluetooth-enable request code are handled. Success records the BLE
     * permission flag, and a cancel shows a toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Bluetooth enable request
        if (requestCode == 47789) {
            switch (resultCode) {
                case RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case RESULT_CANCELED:
                    // Cancelled by the user, implies bluetooth is not enabled
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    /**
     * Only the first permission in the result is checked. An empty result array, as Android
     * returns for an interrupted request, is treated as not granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Scanning permissions request
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    // Indicate permission missing
                    String missingPermission = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
                        missingPermission = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                        missingPermission = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }
                    if (!missingPermission.equals("")) {
                        Toast.makeText(this, missingPermission, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Constants.SensorInfo.isBlePermission = true;
                }
            }
        }
    }

    @Override
    public void onSensorConnectionLost(final AbstractSensor connectedSensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        this.mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        this.mServiceManager.disconnectSensors();

    }

    /**
     * Created in initAlgorithm and used by onDataReceived to classify each sensor frame.
     */
    private Algorithms algorithm;
    /**
     * Set once, on the first streamed frame, and not reset within this activity. It is separate
     * from Constants.Algorithms.isFirstTimestampCollected, which restartAlgorithmParameters
     * resets.
     */
    private boolean isFirstTimestampCollected = false;

    /**
     * Frames are used only while the overall state is STREAMING. The first such frame's timestamp
     * becomes the shared start timestamp.
     */
    @Override
    public void onDataReceived(final HoopSensor.HoopDataFrame data) {

        if (Constants.SensorInfo.useSensors == "Yes") {
            /** 1. Check if state is "STREAMING" */
            if (this.mSensorEventGenerator.getState() == SensorState.STREAMING) {
                /** 1.1. Check if it is the first time it is entering */
                if (this.isFirstTimestampCollected == false) {
                    Constants.Portabiles.startTimestamp = data.getTimestamp();
                    this.isFirstTimestampCollected = true;
                }

                /** 2. Get directly data to algorithm */
                // Scale gyroscope and acceleration values; the X and Y axes are swapped
                // and the original X axis is negated
                float[] data_sensor = new float[]{
                        (float) data.getTimestamp(),
                        (float) data.getGyroY() * 0.0625F,
                        -(float) data.getGyroX() * 0.0625F,
                        (float) data.getGyroZ() * 0.0625F,
                        (float) data.getAccelY() * 0.0005F,
                        -(float) data.getAccelX() * 0.0005F,
                        (float) data.getAccelZ() * 0.0005F

                };

                // Check if it is the left side or right side
                // name[0] is the sensor name
                String[] name = data.getOriginatingSensor().toString().split(":");
                // The part of the sensor's toString() before the first colon is compared with the
                // left name. Any frame that does not match, including when the left name has been
                // cleared, is classified as right.
                boolean isLeft = false;
                if (Objects.equals(name[0], Constants.SensorInfo.nameLeftSensor)) {
                    isLeft = true;
                }
                // Each side's latest classification is stored in the shared Constants fields for
                // the rest of the exercise code to read.
                String output = algorithm.classify(data_sensor, isLeft);
                if (isLeft) {
                    Constants.Algorithms.outputL = output;
                } else {
                    Constants.Algorithms.outputR = output;
                }
            }
        }
    }

    /** On Back Pressed Action */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        if (speak != null) {
            speak.shutdown();
        }
        if(metronome!=null){
            for(Metronome metronome: metronomes){
                metronome.pause();
            }
        }
        if (tones != null) {
            tones.stopTone();
        }
        if(mediaPlayer != null)
            mediaPlayer.stop();
        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        // Get results of last phase, unless the end screen has already stored them
        if(leftBPM != null && rightBPM != null && !isResultSaved)
            getTestResult();

        // Store storage results of last phase
        if(preferences.getMotorStorage() && !isResultSaved)

            writeFile(getFilenameExercise(), header ,"motor", "upperlimbs", "opening");

        // Move the sensors files (rename and move)
        if (Constants.SensorInfo.useSensors == "Yes") {
            moveSensorsFiles();
        }

        // Go back to the menu
        Intent intent;
        if (isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    /** Spinner adapter using the Montserrat font */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(myTypeface);
            return view;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(myTypeface);
            return view;
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Removes this screen's listeners from the generator, which can outlive the activity, and
     * stops the timer, metronomes and media player so nothing keeps playing or ticking after the
     * screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        if (speak != null) {
            speak.shutdown();
        }
        if(timer != null){
            timer.cancel();
        }
        if(this.metronome != null){
            for(Metronome metronome: metronomes){
                metronome.pause();
            }
        }
        if(mediaPlayer !=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
