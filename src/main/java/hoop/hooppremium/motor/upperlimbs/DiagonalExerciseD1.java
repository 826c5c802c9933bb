/*
 * Runs a timed two-arm movement exercise: a three-page spoken instruction pager, then a settings
 * screen (skipped for scheduled runs, whose duration and bpm come from the intent), then a
 * countdown screen. The duration is split into one-minute segments, each with its own bpm, song
 * and Metronome. Each metronome message reaches a Handler that swaps the movement picture, moves
 * to the next segment after bpm beats and tallies per-arm movements and errors. Sensor frames are
 * classified by Algorithms into shared Constants fields. Segment ends append CSV rows matching
 * header, and the run ends on a feedback screen.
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Acts as the sensor manager's SensorCallback and AllSensorCallback once initService registers it;
 * those callbacks move the shared SensorEventGenerator between CONNECTING, CONNECTED, STREAMING,
 * CONNECTION_LOST and DISCONNECTED, which the listeners and onDataReceived read. The
 * View.OnClickListener onClick is empty; each button gets its own listener.
 */
public class DiagonalExerciseD1 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    private String LOGGER_TAG = "LOGGER_TAG DiagonalExerciseD1:";

    private TextView expected_feedback, tvDots;
    private ImageView images;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    /**
     * test is the suffix of every result filename built by getFilenameExercise. header lists 20
     * columns in the same order getTestResult appends its 20 values, so adding or moving a value
     * there needs the same change here.
     */
    private String test = "LiftUpYourBothArms.csv", header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed,is scheduled\r\n";

    /**
     * Written by launchMetronome as two less than the count returned by Metronome.play().
     */
    private int nbeats = 0;
    /**
     * isExerciseCompleted is copied into each CSV row: true when a segment change or the timer end
     * produced the row, false on a manual finish or a back press. isResultSaved is set by
     * finishTest and stops onBackPressed from appending and writing the result a second time;
     * initParameters clears it for the next run.
     */
    private boolean isExerciseCompleted = false, isScheduled = false;
    private boolean isResultSaved = false;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * REFRESH_TIMER_MILLISECONDS is the countdown tick. DISABLE_TIME_MILLISECONDS is compared with
     * enableCounter, which counts ticks, so with 1000 ms ticks the Finish button is enabled again
     * about five seconds after start. DELAY_TIME_START_METRONOME delays launching each segment's
     * metronome by 1500 ms after its song starts.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000, DISABLE_TIME_MILLISECONDS = 5, DELAY_TIME_START_METRONOME = 1500;

    private Button playButton, buttonNextPage, buttonLastPage, buttonPreferences, buttonStart, buttonRepeat, buttonBack;
    /**
     * isPlay is true between startExercise and a finish or phase change; the beat Handler ignores
     * beats while it is false, and the play button uses it to choose between start and finish.
     */
    private boolean isPlay = false, isMetronome;
    /**
     * Keeps connectionLostListener from being added again when the exercise is repeated in the
     * same activity; it is removed only in onDestroy.
     */
    private boolean isConnectionLostListenerAdded = false;
    private boolean isMusic;
    private TextView timeFeedback, tvTimer, tvMinutes, tvSeconds;
    private CountDownTimer timer = null;
    /**
     * currentInstructionPosition follows the pager page so the arrow buttons and the repeat button
     * know where they are. enableCounter counts timer ticks since start.
     */
    private int currentInstructionPosition = 0, enableCounter;
    private Preferences preferences;
    private Algorithms algorithm;

    /**
     * phase selects the arm mapping in updateStatistics. setMoves fixes maxPhase at 1, so the test
     * ends after phase 0 and finishPhase is reached only if maxPhase is raised.
     */
    private int phase = 0, maxPhase = 1;
    /**
     * nMovements is the highest picture index the beat Handler cycles to; counter is the current
     * picture index; nChanges is the number of one-minute segments; index is the current segment
     * into exercisesBPM, songs and metronomes; timerCounter counts beats in the current segment.
     */
    private int nMovements = 2, counter = 0, counterAux = 0, nChanges = 1, index = 0, timerCounter;

    /**
     * One bpm per segment, filled by setExerciseRhythms; its length equals nChanges.
     */
    private int[] exercisesBPM;
    /**
     * Spinner position from the settings screen: 0, 1 and 2 map to 30, 40 and 50 bpm, and 3 to a
     * random one of these per segment.
     */
    private int rhythm;

    /**
     * Drawables shown in turn: entry 0 before the first beat, then entries 1 and 2 alternate.
     */
    private int[] moveInstruction;
    /**
     * metronome is the one currently playing; launchMetronome and onCompletion read, replace or
     * clear it from background threads. metronomeLauncher is the task for the current segment, and
     * each segment gets a fresh one because an AsyncTask can execute only once.
     */
    private Metronome metronome = null;
    private launchMetronome metronomeLauncher;
    /**
     * One metronome per segment, in the same order as exercisesBPM, so metronomes.get(index) plays
     * at exercisesBPM[index].
     */
    private ArrayList<Metronome> metronomes;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * One song per segment, chosen at random in setSongs and played by playSong for the current
     * index.
     */
    private ArrayList<String> songs;
    /**
     * bpm is the current segment's rate and is also the number of beats counted per segment.
     * duration is the total exercise length in milliseconds.
     */
    private int bpm = 40, duration;
    private Handler beepHandler = new Handler();
    /**
     * Set false on each beat and true half a beat later by the beat Handler.
     */
    private Boolean beep = false;
    private MediaPlayer mediaPlayer;
    private BleServiceManager mServiceManager;
    /**
     * Replaced by the shared generator in initService when sensors are used; otherwise this local
     * instance stays.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * streamingListener sets the shared streaming flag; connectionLostListener clears the sensor
     * names. Both are removed from the generator in onDestroy.
     */
    private SensorEventListener streamingListener, connectionLostListener;

    /**
     * Set to the current time the first time all sensors stream after a disconnect, and cleared by
     * onAllSensorsDisconnected.
     */
    private long offset;
    
    /**
     * Holds the stop time while streaming is paused and, after streaming resumes, the total paused
     * time. Example: a stop at 10000 and a resume at 13000 give 3000; a later stop at 20000 and a
     * resume at 22000 give 2000 + 3000 = 5000.
     */
    private long pauseOffset;
    
    /**
     * The previous pause total, saved by onStopStreaming so onAllSensorsStreaming can add the new
     * pause to it.
     */
    private long oldPauseOffset;

    /**
     * Makes onDataReceived take Constants.Portabiles.startTimestamp from the first streamed frame
     * only. This field is separate from Constants.Algorithms.isFirstTimestampCollected, and the
     * class never sets it back to false.
     */
    private boolean isFirstTimestampCollected = false;

    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;
    /**
     * These hold intervals in milliseconds between changes of each arm's state, which
     * getTestResult averages into the mean columns.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;
    /**
     * Totals of correct movements, recomputed from the in-time and out-of-time counts before the
     * feedback image and message are chosen.
     */
    private int totalLeftMovements, totalRightMovements;
    private int leftMovementsInTime, leftMovementsOutOfTime, rightMovementsInTime, rightMovementsOutOfTime;
    private int leftErrorsInTime, leftErrorsOutOfTime, rightErrorsInTime, rightErrorsOutOfTime;
    /**
     * Arm state seen on the previous beat and the time of its last change. updateStatistics
     * compares against them, and startExercise seeds the timestamps with the start time.
     */
    private int lastLeftPosition;
    private int lastRightPosition;
    private double lastLeftTimestamp;
    private double lastRightTimestamp;

    /**
     * Starts the exercise, or finishes it if it is already playing. With sensors in use, a start
     * press does nothing until the shared streaming flag is true; the streaming listener from
     * initService sets it, and restartExercise sets it directly.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            speak.silence();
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


    /**
     * Keeps the dots, the spoken instruction, the stored position and the arrow visibility in step
     * with the pager, whether the page changes by swipe or by the arrow buttons.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int arg0) {
            setDots(arg0);
            setVoiceInstructions(arg0);
            currentInstructionPosition = arg0;

            if (arg0 == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            if (arg0 == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // Reaching the last page once is recorded in Preferences, which enables the start
            // button now and on every later visit to this screen.
            if (!preferences.getInstructionsD1Viewed() && arg0 == fragments.size() - 1) {
                preferences.setInstructionsD1Viewed(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Builds the instruction screen. It is also the target of the settings screen's back button
     * and of the next-phase button, so it can run again within one activity. fragments must be
     * created and filled by setInstructions before the adapter is set, and setMoves must run
     * before start reads moveInstruction. Any exception is logged and leaves the rest of the
     * screen unbuilt.
     */
    private void infoTest() {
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

            // With the EXIT extra the activity is finishing, but the screen is still built.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<>();

            setInstructions();

            int position = mPager.getCurrentItem();
            speak.speakFlush(getResources().getString(R.string.diagonal_initial));
            // Without sensors the names are cleared, so the connected columns of each CSV row come
            // out false.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }
            // The file path and the shared exercise type are set here so the sensor files and
            // results of this exercise go to its own directory.
            setPath();
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            // setMoves also sets maxPhase and nMovements back to their single-phase values each
            // time the screen is built.
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    // The bound check keeps the page in range. setDots is also called here, and
                    // opcl calls it again when the page changes.
                    if (currentInstructionPosition > 0) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }

            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }

            });

            // The start button is looked up as buttonPreferences; it stays disabled and grey until
            // the last instruction page has been seen once.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);
            if (!preferences.getInstructionsD1Viewed()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            buttonPreferences.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    // Scheduled runs skip the settings screen: duration and bpm already come from
                    // the intent through checkIsScheduled and setExerciseRhythms.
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
     * Reads the launch extras. The isScheduled extra is required: if it is absent, get returns
     * null and toString throws, and onCreate catches and logs that before infoTest runs. Any text
     * other than true, in any letter case, gives false. Scheduled runs force both audio options
     * on, and their duration arrives in seconds, so 90 becomes 90000 ms.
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
     * Builds the settings screen that feeds isMetronome, isMusic, rhythm and duration. These must
     * be set before initParameters, because setMetronomes reads isMetronome when it creates the
     * metronomes.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);
        
        if (speak != null) {
            speak.silence();
        }
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is hidden here but keeps a listener that stops all audio and sensors and
        // returns to the instruction screen.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (speak != null) {
                    speak.shutdown();
                }

                // The current metronome serves as the check, but every segment's metronome is
                // paused.
                if (metronome != null) {
                    for (Metronome metro : metronomes) {
                        metro.pause();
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

        TextView tv = (TextView) findViewById(R.id.tvMetronome);
        tv.setText(R.string.isMetronome);
        Utilities.setFont(tv, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        tv = (TextView) findViewById(R.id.tvMusic);
        tv.setText(R.string.isMusic);
        Utilities.setFont(tv, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        tv = (TextView) findViewById(R.id.tvSpeed);
        tv.setText(R.string.rhythm);
        Utilities.setFont(tv, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        tv = (TextView) findViewById(R.id.tvDuration);
        tv.setText(R.string.duration);
        Utilities.setFont(tv, "Montserrat-Light.ttf", this);
        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // Duration starts at 01:00, and the two buttons step it in 5-second units.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);
        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Lowers the duration by 5 seconds with a floor of 30: 35 becomes 30, and 30
                // stays. Minutes and seconds are padded to two digits, so 95 seconds shows as 01
                // and 35.
                Integer duration = getCurrentDuration();
                if (duration >= 35) {
                    duration -= 5;
                }

                Integer minutes = duration / 60;
                Integer seconds = duration - minutes * 60;

                String minutesString = "";
                String secondsString = "";

                if (minutes < 10) {
                    minutesString += "0" + minutes;
                } else {
                    minutesString += String.valueOf(minutes);
                }

                if (seconds < 10) {
                    secondsString += "0" + seconds;
                } else {
                    secondsString += String.valueOf(seconds);
                }

                tvMinutes.setText(minutesString);
                tvSeconds.setText(secondsString);
            }
        });
        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Raises the duration by 5 seconds up to 600: 595 becomes 600 and shows as 10 and
                // 00, and 600 stays.
                Integer duration = getCurrentDuration();
                if (duration <= 595) {
                    duration += 5;
                }

                Integer minutes = duration / 60;
                Integer seconds = duration - minutes * 60;

                String minutesString = "";
                String secondsString = "";

                if (minutes < 10) {
                    minutesString += "0" + minutes;
                } else {
                    minutesString += String.valueOf(minutes);
                }

                if (seconds < 10) {
                    secondsString += "0" + seconds;
                } else {
                    secondsString += String.valueOf(seconds);
                }

                tvMinutes.setText(minutesString);
                tvSeconds.setText(secondsString);
            }
        });
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new View.OnClickListener() {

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

                // The duration in milliseconds comes from the two fields, so 01 and 30 give 90000.
                rhythm = spinner.getSelectedItemPosition();
                int minutes = Integer.valueOf(tvMinutes.getText().toString());
                int seconds = Integer.valueOf(tvSeconds.getText().toString());

                duration = (minutes * 60 + seconds) * 1000;

                initParameters();
                start();
            }
        });

    }

    /**
     * Prepares one run and must come before start. setRhythms builds the segment bpm values, songs
     * and metronomes that restart and update index by segment. The counters and the shared
     * algorithm and statistics state are reset so a repeat does not inherit the previous run.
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
     * Total seconds shown by the two fields, so 02 and 15 give 135.
     */
    private int getCurrentDuration() {
        return Integer.valueOf(Integer.valueOf((tvMinutes.getText().toString())) * 60 + Integer.valueOf((tvSeconds.getText().toString())));
    }

    /**
     * Splits the duration into one segment per started minute. Scheduled runs use duration, so
     * 90000 ms gives 1 minute and 30 seconds and therefore 2 segments, while 60000 gives 1. Other
     * runs read the fields and add one when the seconds are not 00, so 00:30 gives 1. At least one
     * segment is needed because setExerciseRhythms reads exercisesBPM[0]. exercisesBPM and
     * nChanges must be set before setSongs and setMetronomes, which size their lists from them.
     */
    private void setRhythms() {
        Integer exercises_N = 0;
        if (isScheduled) {
            int minutes = duration / 1000 / 60;
            int seconds = duration / 1000 - minutes * 60;
            exercises_N = minutes;
            if (seconds != 0) {
                exercises_N++;
            }
        } else {
            exercises_N = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00")) {
                exercises_N++;
            }
        }

        exercisesBPM = new int[exercises_N];
        nChanges = exercises_N;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Fills exercisesBPM and puts the first segment's bpm into the field and into the shared
     * Constants.SensorInfo.bpm. Scheduled runs use the intent's bpm extra for every segment.
     * Otherwise spinner positions 0, 1 and 2 give 30, 40 and 50 for every segment, position 3
     * draws one of these three for each segment, and any other position gives 40.
     */
    private void setExerciseRhythms() {
        if (isScheduled) {
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = bpm;
            }
        } else {
            // This local bpm shadows the field until the assignment after the branches.
            int bpm;
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    int r = new Random().nextInt(3);

                    if (r == 0) {
                        bpm = 30;
                    } else if (r == 1) {
                        bpm = 40;
                    } else {
                        bpm = 50;
                    }
                    exercisesBPM[i] = bpm;
                }
            } else {
                if (rhythm == 0) {
                    bpm = 30;
                } else if (rhythm == 1) {
                    bpm = 40;
                } else if (rhythm == 2) {
                    bpm = 50;
                } else {
                    bpm = 40;
                }
                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = bpm;
                }
            }
        }
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Picks a random entry of Constants.Music.music for each segment, so the same song can be
     * picked more than once.
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String[] music = Constants.Music.music;
        for (int i = 0; i < nChanges; i++) {
            int j = new Random().nextInt(music.length);
            songs.add(music[j]);
        }
    }

    /**
     * Creating every metronome up front lets update switch segments by index without building one
     * mid-exercise.
     */
    private void setMetronomes() {
        metronomes = new ArrayList<>();
        for (int rhythm : exercisesBPM) {
            createNewMetronome(rhythm);
        }
    }

    /**
     * Takes the shared service manager and event generator from Constants.Portabiles and registers
     * this activity for their callbacks. The old streaming listener is removed first because
     * infoTest can run this again, which would otherwise add a second listener. The listener only
     * ever sets the streaming flag; finishExercise and the exit button clear it.
     */
    private void initService() {
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        if (algorithm == null) {
            initAlgorithm();
        }

        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {

            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage sensorMessage) {}
        });
    }

    /**
     * Resets the shared start timestamp so onDataReceived records a new one, and creates the
     * classifier for the DiagonalD1 type with the shared window size. initService creates it only
     * when none exists.
     */
    private void initAlgorithm() {
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "DiagonalD1", Constants.Algorithms.winSize);
    }

    /**
     * Builds the directory, relative to external storage, where moveSensorsFiles puts the sensor
     * logs; when a user is set, the user gets a subdirectory.
     */
    private void setPath() {
        if (Constants.Files.current_user != ""  && Constants.Files.current_user != null) {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/diagonal/" + Constants.Files.current_user;
        } else {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/diagonal";
        }
    }

    private void setParameters() {
        Constants.Algorithms.exerciseType = "DiagonalD1";
    }

    /**
     * Creates the three instruction pages in the order setVoiceInstructions speaks them, positions
     * 0 to 2. The first and third pages share the same picture.
     */
    private void setInstructions() {
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.dt1_instructions);
        bundle.putInt("instruction", R.string.diagonal_initial);
        bundle.putInt("image", R.drawable.diagonalinstruction1);
        MotorTrainingInstruction instruction1 = new MotorTrainingInstruction();
        instruction1.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.dt1_instructions);
        bundle.putInt("instruction", R.string.diagonal_raise_both_arms);
        bundle.putInt("image", R.drawable.diagonalinstruction2);
        MotorTrainingInstruction instruction2 = new MotorTrainingInstruction();
        instruction2.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.dt1_instructions);
        bundle.putInt("instruction", R.string.diagonal_down_both_arms);
        bundle.putInt("image", R.drawable.diagonalinstruction1);
        MotorTrainingInstruction instruction3 = new MotorTrainingInstruction();
        instruction3.setArguments(bundle);

        fragments.add(instruction1);
        fragments.add(instruction2);
        fragments.add(instruction3);

    }

    /**
     * Builds the exercise screen. It only wires the views; the countdown, music and metronome
     * start when the play button calls startExercise. Exceptions are logged and leave the screen
     * partly built.
     */
    private void start() {
        try {
            boolean isMusic = this.isMusic;
            boolean isMetronome = this.isMetronome;
            int duration = this.duration;
            int rhythm = this.rhythm;

            setContentView(R.layout.body_movement_exercise);
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (speak != null) {
                        speak.shutdown();
                    }
                    if (metronome != null) {
                        for (Metronome metro : metronomes) {
                            metro.pause();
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
                    // The lists exist only after restartStatistics, so a back press before any run
                    // skips the result row.
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }

                    // Results are written to storage only when the motor storage preference is on.
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "diagonal");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    Intent intent;
                    // Scheduled runs return to the recommendations screen and others to the
                    // upper-limb training menu. FLAG_ACTIVITY_CLEAR_TOP removes the activities
                    // above the target if it is already in the task.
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
            expected_feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            images = (ImageView) findViewById(R.id.imgInstructions);
            if (nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]);
            }
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Starts one run. The Finish button stays disabled until the fifth tick, so the run cannot be
     * ended during its first ticks. restart starts the music and the first metronome, and the
     * shared started flag is set. Both arm timestamps are seeded with the start time, so the first
     * interval in leftBPM and rightBPM is measured from the start.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setText(R.string.finish);
        playButton.setEnabled(false);
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // The connection-lost listener is added once per activity. When the generator reports a
        // lost connection it clears both sensor names, so later rows show the sensors as
        // disconnected.
        if (Constants.SensorInfo.useSensors == "Yes" && !isConnectionLostListenerAdded) {
            isConnectionLostListenerAdded = true;
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {

                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage sensorMessage) {}
            });
        }

        // Counts down the whole duration in one-second ticks. Segment changes happen separately,
        // by beat count in the Handler.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            // At the end every metronome is paused and the row for the last segment is appended as
            // completed. With the single phase from setMoves, the run then stops streaming, saves
            // the results, moves the sensor files and shows the end screen.
            public void onFinish() {
                Iterator iterator;

                for (iterator = metronomes.iterator(); iterator.hasNext();) {
                    Metronome metro = (Metronome) iterator.next();
                    metro.pause();
                }

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }

                if (metronome != null) {
                    metronome.pause();
                }

                isExerciseCompleted = true;
                enableCounter = 0;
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
                    }
                    finishTest();
                }
            }

            // Shows the remaining time as mm:ss. With 89500 ms left the whole seconds are 89,
            // giving 01:29.
            public void onTick(long millisUntilFinished) {
                int minutes = (int) (millisUntilFinished / 1000) / 60;
                int seconds = (int) (millisUntilFinished / 1000) - minutes * 60;
                String minutes_formatted;
                String seconds_formatted;

                if (minutes > 9) {
                    minutes_formatted = String.valueOf(minutes);
                } else {
                    minutes_formatted = "0" + String.valueOf(minutes);
                }

                if (seconds > 9) {
                    seconds_formatted = String.valueOf(seconds);
                } else {
                    seconds_formatted = "0" + String.valueOf(seconds);
                }

                tvTimer.setText(minutes_formatted + ":" + seconds_formatted);
                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }
        }.start();
    }

    /**
     * Cancels any previous countdown, starts the segment's song if music is on, and starts the
     * current segment's metronome after a 1500 ms single-shot timer. metronomes and songs must
     * already be built by initParameters, and index is 0 for a new run.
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
                metronomeLauncher.execute();
            }

            public void onTick(long milliseconds) {}
        }.start();
    }

    private void init() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Three pictures for two movements: the Handler cycles counter through 1 and 2, so entry 0
     * shows only before the first beat.
     */
    private void setMoves() {
        maxPhase = 1;
        nMovements = 2;
        moveInstruction = new int[]{
                R.drawable.diagonalmove1,
                R.drawable.diagonalmove2,
                R.drawable.diagonalmove1
        };
    }

    /**
     * Ends the run early from the Finish button, and the row appended here is marked incomplete.
     * Besides saving and moving files as the timer end does, it hands the manager and generator
     * back to Constants.Portabiles and clears the streaming flag, so another start needs streaming
     * to be reported again.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome metro : metronomes) {
            metro.pause();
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
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    /**
     * Appends one CSV row to results in header order. The counts are totals since
     * restartStatistics, not per segment, so each later row includes the earlier segments. Means
     * are formatted with Locale.ENGLISH so the decimal separator is a dot and cannot be read as a
     * column comma. It runs at each segment change, at the timer end, at a manual finish and on
     * the back paths.
     */
    private void getTestResult() {
        double mean;
        String meanLeft;
        String meanRight;
        double[] left, right;
        Statistics stats;
        int i;

        left = new double[leftBPM.size()];
        for (i = 0; i < this.leftBPM.size(); i++) {
            left[i] = leftBPM.get(i);
        }
        stats = new Statistics(left);
        mean = stats.getMean();
        meanLeft = String.format(Locale.ENGLISH, "%.2f", mean);

        right = new double[rightBPM.size()];
        for (i = 0; i < rightBPM.size(); i++) {
            right[i] = rightBPM.get(i);
        }
        stats = new Statistics(right);
        mean = stats.getMean();
        meanRight = String.format(Locale.ENGLISH, "%.2f", mean);

        StringBuilder sbF = new StringBuilder();
        String timestamp;
        // A sensor counts as connected when its shared name is neither empty nor null; the
        // lost-connection listener and the no-sensor path clear the names.
        boolean isLeftSensorConnected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRightSensorConnected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        // The timestamp includes milliseconds and the zone offset.
        timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        sbF.append(timestamp + ", ")
                .append(String.valueOf(phase) + ", ")
                .append(String.valueOf(bpm) + ", ")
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
                .append(meanLeft + ", ")
                .append(meanRight + ", ")
                .append(Boolean.toString(isLeftSensorConnected) + ", ")
                .append(Boolean.toString(isRightSensorConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(sbF));
    }

    /**
     * Names the result file from D1_, the save time to the second joined by underscores, and test.
     * The name is built when the file is written, not when the run starts.
     */
    private String getFilenameExercise() {
        return "D1_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + test;
    }

    /**
     * Chooses the end message and updates the stored best results as a side effect. Without
     * sensors it is always endTestMessage. A record uses >=, so ties count, and it overrides the
     * best-result message. totalLeftMovements and totalRightMovements are recomputed here and in
     * finishTest; getFeedbackImage and updateLastResults read the fields as they stand.
     */
    private String getFeedbackMessage() {
        String result = getResources().getString(R.string.endTestMessage);
        double meanLeft, meanRight;

        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] left = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++) {
                left[i] = (double) leftBPM.get(i);
            }
            Statistics stats = new Statistics(left);
            meanLeft = stats.getMean();
            double[] right = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++) {
                right[i] = (double) rightBPM.get(i);
            }
            stats = new Statistics(right);
            meanRight = stats.getMean();

            // Example: 12 in time and 3 out of time on the left give 15, and 10 and 6 on the right
            // give 16, so 16 is compared with the stored correct results.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int totalWrongLeft = leftErrorsInTime + leftErrorsOutOfTime;
            int totalWrongRight = rightErrorsInTime + rightErrorsOutOfTime;

            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultD1() || Math.min(totalWrongLeft, totalWrongRight) < preferences.getLastErrorsResultD1() || Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultD1()) {
                result = getResources().getString(R.string.feedback_newBestResult);
            }

            // Because this writes a new best, getFeedbackImage must run before this method;
            // finishTest and finishPhase both call it first.
            if (Math.max(totalLeftMovements, totalRightMovements) >= preferences.getBestCorrectResultD1()) {
                preferences.setBestCorrectResultD1(Math.max(totalLeftMovements, totalRightMovements));
                result = getResources().getString(R.string.feedback_newRecord);
            }

            if (Math.max(leftMovementsInTime, rightMovementsInTime) >= preferences.getBestMRTResultD1()) {
                preferences.setBestMRTResultD1(Math.max(leftMovementsInTime, rightMovementsInTime));
                result = getResources().getString(R.string.feedback_newRecord);
            }

        }
        return result;
    }

    /**
     * Chooses clap, a diploma for beating the last session, or an award for beating the stored
     * best. It uses strict comparisons and reads the best values before getFeedbackMessage
     * overwrites them, which is why both end screens call it first. The movement totals must be
     * current; finishTest recomputes them just before.
     */
    private int getFeedbackImage() {
        Integer result = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultD1() || (Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultD1())) {
                result = R.drawable.icon_diploma;
            }

            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getBestCorrectResultD1() || Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getBestMRTResultD1()) {
                result = R.drawable.icon_award;
            }
        }
        return result;
    }

    /**
     * Stores this run's values as the last results for the next comparison. It runs after the
     * image and message are chosen, so those compare against the previous run.
     */
    private void updateLastResults() {
        preferences.setLastCorrectResultD1(Math.max(totalLeftMovements, totalRightMovements));
        preferences.setLastMRTResultD1(Math.max(leftMovementsInTime, rightMovementsInTime));
    }

    /**
     * Length of the current segment in milliseconds: full minutes are 60000 and the last segment
     * gets the remainder. With duration 90000, index 0 gives 60000 and index 1 gives 90000 - 60000
     * = 30000. With 60000, index 0 gives 60000 because the difference is 0, not negative.
     */
    private int getDurationChange() {
        if ((duration - ((index + 1) * 60000)) < 0) {
            return duration - index * 60000;
        } else {
            return 60000;
        }
    }

    /**
     * Moves the two sensor log files from HOOP/motor into the exercise directory and adds D1_Left_
     * or D1_Right_ to their names. The text before the first underscore of the first file's name
     * is compared with the left sensor name: on a match the first file is left, otherwise the
     * labels are swapped. A file that does not exist is skipped, and a failed rename leaves it
     * where it was.
     */
    private void moveSensorsFiles() {
        String sensorsPath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String directoryPath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File sourceFile, targetFile;
        String leftFileName, rightFileName, newLeftFileName, newRightFileName;

        leftFileName = Constants.Files.filename1;
        rightFileName = Constants.Files.filename2;
        sourceFile = new File(sensorsPath, Constants.Files.filename1);
        targetFile = new File(sensorsPath, Constants.Files.filename2);
        String[] fileNameArray1 = Constants.Files.filename1.split("_");
        String[] fileNameArray2 = Constants.Files.filename2.split("_");

        if (Constants.SensorInfo.nameLeftSensor.equals(fileNameArray1[0])) {
            newLeftFileName = "D1_Left_" + leftFileName;
            newRightFileName = "D1_Right_" + rightFileName;
        } else {
            newLeftFileName = "D1_Right_" + leftFileName;
            newRightFileName = "D1_Left_" + rightFileName;
        }

        if (sourceFile.exists()) {
            sourceFile.renameTo(new File(directoryPath, newLeftFileName));
        }

        if (targetFile.exists()) {
            targetFile.renameTo(new File(directoryPath, newRightFileName));
        }
    }

    /**
     * Clears the shared classifier and feedback state so a new run starts without earlier feedback
     * text, counters or first-sample flags. It also puts min_reaction_time and max_reaction_time
     * back to 280 and 1480.
     */
    private void restartAlgorithmParameters() {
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
        Constants.Algorithms.hasNext = false;
    }

    /**
     * Zeroes the shared and local movement counters and replaces every interval list, so counts
     * and means start empty for the run.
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
     * Repeats the test from the end screen. It re-reads the launch extras and resets phase and
     * segment. It restarts streaming, which the run's end stopped, and sets the streaming flag
     * directly so play works at once. It then goes through the settings screen or, for scheduled
     * runs, straight to the exercise screen.
     */
    private void restartExercise() {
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

    /**
     * Runs once per beat while playing. For each arm exactly one counter rises per beat: a
     * movement when the state differs from the previous beat and is not -1, otherwise an error.
     * The shared isMovementInTime flag decides whether it counts as in time or out of time.
     */
    private void updateStatistics() {
        int right_state, left_state;
        double timestamp;
        double time_value;

        // In later phases the arm roles are swapped
        if (phase == 0) {
            left_state = Constants.Statistics.leftPosition;
            right_state = Constants.Statistics.rightPosition;
        } else {
            left_state = Constants.Statistics.rightPosition;
            right_state = Constants.Statistics.leftPosition;
        }

        // Example, left arm starting from 0, with states 1, 1, -1, 0 over four beats: 1 differs, a
        // movement; 1 repeats, an error; -1, an error; 0 differs from -1, a movement. That makes
        // two movements and two errors.
        if (Constants.Statistics.isMovementInTime) {
            if (left_state != -1 && left_state != lastLeftPosition) {
                leftMovementsInTime++;
            }
            if (left_state == -1 || left_state == lastLeftPosition) {
                leftErrorsInTime++;
            }
            if (right_state != -1 && right_state != lastRightPosition) {
                rightMovementsInTime++;
            }
            if (right_state == -1 || right_state == lastRightPosition) {
                rightErrorsInTime++;
            }
        } else {
            if (left_state != -1 && left_state != lastLeftPosition) {
                leftMovementsOutOfTime++;
            }
            if (left_state == -1 || left_state == lastLeftPosition) {
                leftErrorsOutOfTime++;
            }
            if (right_state != -1 && right_state != lastRightPosition) {
                rightMovementsOutOfTime++;
            }
            if (right_state == -1 || right_state == lastRightPosition) {
                rightErrorsOutOfTime++;
            }
        }

        // A timing sample is added whenever the state changed, including a change to -1. The
        // sample is now minus the stored timestamp, in ms; startExercise seeds the stored
        // timestamp with the start time.
        if (left_state != lastLeftPosition) {
            timestamp = System.currentTimeMillis();
            time_value = timestamp - lastLeftTimestamp;
            leftBPM.add(time_value);
            lastLeftTimestamp = timestamp;
        }

        if (right_state != lastRightPosition) {
            timestamp = System.currentTimeMillis();
            time_value = timestamp - lastRightTimestamp;
            rightBPM.add(time_value);
            lastRightTimestamp = timestamp;
        }

        // Saved last, after both comparisons and both interval samples have used the previous
        // values.
        lastLeftPosition = left_state;
        lastRightPosition = right_state;
    }

    /**
     * Shows an intermediate result when more phases remain. Its button advances phase, which swaps
     * the arms in updateStatistics, and returns to the instructions. The repeat button is hidden
     * here.
     */
    private void finishPhase() {
        setContentView(R.layout.activity_end_test);
        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        image.setBackgroundResource(getFeedbackImage());
        TextView tv = (TextView) findViewById(R.id.tvFinalMessage);
        tv.setText(getFeedbackMessage());
        Utilities.setFont(tv, "Montserrat-Light.ttf", this);
        if (Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }
        Button buttonNext = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNext.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNext, "Montserrat-Light.ttf", this);
        buttonNext.setVisibility(View.INVISIBLE);

        Button buttonexit = (Button) findViewById(R.id.buttonEndExit);
        buttonexit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonexit, "Montserrat-Light.ttf", this);
        buttonexit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // index goes back to 0 so the next phase starts from the first segment; finishTest
                // runs once the phase count is reached.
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
     * Shows the final result. isResultSaved is set first so onBackPressed does not append or write
     * the result again. Totals are recomputed before getFeedbackImage, which reads them. Any
     * exception here is swallowed without a log.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());
            TextView tv = (TextView) findViewById(R.id.tvFinalMessage);
            tv.setText(getFeedbackMessage());
            Utilities.setFont(tv, "Montserrat-Light.ttf", this);
            if (Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }
            Button buttonNext = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNext.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNext, "Montserrat-Light.ttf", this);
            // Repeat runs the same test again in this activity through restartExercise.
            buttonNext.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    restartExercise();
                }
            });

            Button buttonexit = (Button) findViewById(R.id.buttonEndExit);
            buttonexit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonexit, "Montserrat-Light.ttf", this);
            buttonexit.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent;

                    // Leaving the test hands the manager and generator back to
                    // Constants.Portabiles and clears the shared sensor names and flags, so the
                    // next screen starts without connected sensors.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    DiagonalExerciseD1.this.startActivity(intent);
                    DiagonalExerciseD1.this.finish();
                }

            });
        } catch (Exception e) {
        }
    }

    /**
     * Builds the page indicator: a filled dot at position and hollow dots elsewhere, so position 1
     * of three pages gives " ○  ●  ○ ".
     */
    private void setDots(int position) {
        String text = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                text += " ● ";
            } else {
                text += " ○ ";
            }
        }

        tvDots.setText(text);
    }

    /**
     * Speaks the text of the page at position, in the order from setInstructions; any other
     * position stays silent.
     */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.diagonal_initial));
        }

        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.diagonal_raise_both_arms));
        }

        if (position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.diagonal_down_both_arms));
        }
    }

    /**
     * Serves the prebuilt fragments list. A new adapter and a new list are created each time
     * infoTest runs.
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

    /**
     * isMetronome only changes the values passed to setBeatSound and setSound. The metronome and
     * its Handler are created either way, so picture changes, segment changes and statistics
     * follow the beats in both cases. isMetronome must be set before this runs.
     */
    private void createNewMetronome(int bpm) {
        final Metronome metronome = new Metronome(50, bpm);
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
     * Each metronome gets its own Handler, created on the calling thread. For every message while
     * playing, it advances the picture, copies the shared feedback texts to the screen, moves to
     * the next segment after bpm beats and updates the statistics.
     */
    private Handler getHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay) {
                    // counterAux is reset at 1, so counter rises on every beat and wraps from
                    // nMovements + 1 back to 1. With 2 movements the pictures go 1, 2, 1, 2.
                    counterAux++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if (counter > nMovements) {
                        counter = 1;
                    }
                    if (nMovements != 0) {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    expected_feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);
                    timerCounter++;
                    // bpm beats at bpm beats per minute take one minute, so at 40 bpm the 40th
                    // beat ends the segment. update runs before updateStatistics, so the row it
                    // appends does not yet include this beat.
                    if (timerCounter == bpm) {
                        if (isPlay && index < nChanges - 1) {
                            update();
                        }
                    }
                    updateStatistics();
                }

                // Half a beat later beep is set back to true: 60000 / 40 / 2 = 750 ms at 40 bpm.
                new Handler().postDelayed(new Runnable() {

                    public void run() {
                        beep = true;
                    }
                }, 60000 / bpm / 2);
            }
        };
    }

    /**
     * Pauses the current metronome. On a new thread it waits until launchMetronome clears the
     * shared field, then stores a new Metronome(440, bpm) with zero sound values in it. The new
     * metronome is neither added to metronomes nor launched here.
     */
    public void onCompletion(MediaPlayer mp) {
        new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    // Wait until the launcher task releases the metronome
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
     * Plays the current metronome on a background thread. play() returns only when playback ends,
     * after which the task stops the metronome and clears the shared field if it still holds it.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void[] objects) {
            // The metronome is copied first because update may replace the field while play()
            // blocks. The later check then compares the field with this copy to see whether it
            // still holds this task's metronome.
            Metronome current = metronome;
            if (current != null) {
                int beats = current.play();
                beats--;

                nbeats = beats - 1;
                // Clearing only a matching field keeps a task that ends after a segment change
                // from stopping and clearing the next segment's metronome.
                if (metronome == current) {
                    cancel();
                }
            }

            return null;
        }


        /**
         * Also called directly from update on the UI thread, where it stops whatever metronome the
         * field holds and clears it.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Replaces the player with one for the current segment's song. The first call creates an empty
     * player only so that release can always be called. The song string is resolved by
     * getIdentifier without a default type, so it must name its own resource type. Volume is half
     * on both channels.
     */
    private void playSong() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        String song = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Switches to the next segment. It appends the finished segment's row as completed, stops its
     * metronome, advances index, changes the song and bpm, starts the next metronome after the
     * same 1500 ms delay, and resets the beat count. The Handler calls it only while index is
     * below nChanges - 1, so index + 1 stays in range.
     */
    private void update() {
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null) {
            metronome.pause();
        }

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
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onFinish() {
                metronomeLauncher.execute();
            }

            public void onTick(long milliseconds) {}
        }.start();

        timerCounter = 0;
    }

    /**
     * checkIsScheduled must run before infoTest because the instruction screen's start button and
     * the exit paths branch on isScheduled. A missing extra or any other exception is logged and
     * leaves the activity with no screen set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            checkIsScheduled();
            infoTest();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    public void onClick(View v) {}

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Cleans up what this activity started: the listeners on the shared generator, speech, the
     * countdown, the metronomes and the player, which is released and cleared.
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
        if (timer != null) {
            timer.cancel();
        }

        if (metronome != null) {
            for (Metronome metro : metronomes) {
                metro.pause();
            }
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A successful scan moves the shared state to CONNECTING; otherwise the sensors are
     * disconnected.
     */
    @Override
    public void onScanResult(boolean found) {
        if (found) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor,SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {}

    /**
     * Clears both offsets so the next streaming session records a new start and a new pause total.
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    /**
     * Sensor logging follows the shared mEnableWriting flag each time all sensors connect.
     */
    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if(Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        }
        else {
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {}

    /**
     * Marks the state as connected and records when streaming stopped; the previous pause total
     * moves to oldPauseOffset.
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Sets offset only once per connection, and turns a stored stop time into the total paused
     * time, as in the example at pauseOffset.
     */
    @Override
    public void onAllSensorsStreaming() {
        if(offset == 0){
            offset = System.currentTimeMillis();
        }
        
        if(pauseOffset != 0){
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    /**
     * Only battery level changes are forwarded to the generator's listeners; other messages are
     * dropped.
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... message) {
        if (message[0] instanceof SensorMessage) {
            SensorMessage sensorMessage = (SensorMessage) message[0];

            switch (sensorMessage) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;

            }
        }
    }

    /**
     * For request 47789, an OK result sets the shared Bluetooth permission flag and a cancel shows
     * a toast; other codes and results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 47789:
                switch (resultCode) {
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
     * For request 61453 only the first permission result is checked. No result shows a toast. A
     * denial shows an explanation only when the first permission is a location one. A grant sets
     * the shared permission flag.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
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
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    /**
     * Shows a toast, sets the shared state to CONNECTION_LOST and disconnects the sensors.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * Handles a sensor frame only while sensors are in use and the shared state is STREAMING. The
     * frame becomes a seven-value array: timestamp first, then three gyroscope and three
     * accelerometer values. The frame counts as left when the text of its originating sensor
     * before the first colon equals the left sensor name. Any other frame, including one seen
     * after the names were cleared, counts as right. The classifier output is stored per side in
     * Constants.Algorithms.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame data) {

        if (Constants.SensorInfo.useSensors == "Yes") {
            if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
    
                if(!isFirstTimestampCollected) {
                    Constants.Portabiles.startTimestamp = data.getTimestamp();
                    isFirstTimestampCollected = true;
                }

                // Scale raw gyroscope and accelerometer readings and swap the X/Y axes
                float[] values = {(float) data.getTimestamp(), 1F / 16.0F * (float) (data.getGyroY()), 1F / 16.0F * (float) (-data.getGyroX()), 1F / 16.0F * (float) (data.getGyroZ()), 1F / 2000.0F * (float) (data.getAccelY()), 1F / 2000.0F * (float) (-data.getAccelX()), 1F / 2000.0F * (float) (data.getAccelZ())};
                boolean left = Objects.equals(data
                        .getOriginatingSensor()
                        .toString()
                        .split(":")[0], Constants.SensorInfo
                        .nameLeftSensor);
    
                String output = algorithm.classify(values, left);

                if (left) {
                    Constants.Algorithms.outputL = output;
                } else {
                    Constants.Algorithms.outputR = output;
                }
            }
        }
    }

    /**
     * The base handling runs first, then the same cleanup as the exercise screen's back button.
     * The result row is skipped when finishTest already saved it or no run created the lists, and
     * the file is skipped when finishTest already saved it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (speak != null) {
            speak.shutdown();
        }
        if (metronome != null) {
            for (Metronome metro : metronomes) {
                metro.pause();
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
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }

        if (preferences.getMotorStorage() && !isResultSaved) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "diagonal");
        }

        if (Constants.SensorInfo.useSensors == "Yes") {
            moveSensorsFiles();
        }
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

    /**
     * Spinner adapter that applies the Montserrat-Light font to both the selected view and the
     * dropdown rows, loading the typeface from assets on every call.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(@NonNull Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @NonNull
        @Override
        public TextView getView(int position, View convertView, @NonNull ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);

            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            // Dropdown rows are built with getView, so they use the same layout as the closed
            // spinner.
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);

            return v;
        }
    }
}
