package hoop.hooppremium.motor.upperlimbs;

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
 * Implements SensorCallback and AllSensorCallback so that initService can register this screen
 * with the shared service manager; the sensor callbacks below mostly move the shared generator
 * between states and hand frames to the classifier.
 */
public class DiagonalExerciseD2 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {
    /**
     * Var
     */
    private String LOGGER_TAG = "LOGGER_TAG DiagonalExerciseD2:";
    /**
     * buttonPreferences and buttonStart are both found by the view id buttonStart, but in
     * different layouts: the instruction screen and the settings screen.
     */
    private Button buttonBack, playButton, buttonRepeat, buttonLastPage, buttonNextPage, buttonPreferences, buttonStart;
    private TextView tvMinutes, tvSeconds, tvTimer, tvDots, feedback, timeFeedback;
    private ImageView images;
    /**
     * Suffix appended to every results file name by getFilenameExercise.
     */
    private String test = "LiftUpYourArm.csv";
    /**
     * Twenty comma-separated columns; getTestResult appends its twenty values in exactly this
     * order, so a column added or moved here must be added or moved there as well.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, " +
            "left errors out of time, right correct on time, right correct out of time, right errors on time, " +
            "right errors out of time, left mean bpm (ms), right mean bpm (ms), " +
            "left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    /**
     * duration is the whole session in ms, bpm the tempo of the block in play, rhythm the spinner
     * position chosen in the settings, enableCounter the timer ticks since play and timerCounter
     * the beats heard in the current block.
     */
    private int nbeats = 0, duration, bpm = 40, rhythm, enableCounter, timerCounter;
    /**
     * isPlay is true from startExercise until the session is stopped and gates the per-beat work
     * in the Handler; isExerciseCompleted goes into each row to tell a block or phase that ran to
     * its end from one stopped early.
     */
    private boolean isPlay = false, isMetronome, isMusic, isExerciseCompleted = false, isScheduled = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * Keeps connectionLostListener from being added again when startExercise runs for the second
     * phase or for a repeated test in the same screen instance.
     */
    private boolean isConnectionLostListenerAdded = false;
    /**
     * Instruction pages for the current phase, rebuilt by every infoTest call; the pager adapter,
     * the dots and the next-page limit all read its size.
     */
    private ArrayList<Fragment> fragments;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * The timer ticks every REFRESH_TIMER_MILLISECONDS; DISABLE_TIME_MILLISECONDS is used as a
     * count of those ticks, so the stop button comes back on the fifth tick, about five seconds
     * in; each metronome starts DELAY_TIME_START_METRONOME ms after its song.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000, DISABLE_TIME_MILLISECONDS = 5, DELAY_TIME_START_METRONOME = 1500;
    private CountDownTimer timer = null;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Index of the instruction page on screen; the page arrows and the repeat button read it, and
     * besides the reset in infoTest only onPageSelected changes it.
     */
    private int currentInstructionPosition = 0;
    /**
     * exercisesBPM holds one tempo per one-minute block; moveInstruction holds one image per step
     * of the movement cycle, chosen by counter in the Handler.
     */
    private int[] exercisesBPM, moveInstruction;
    /**
     * phase is zero-based, 0 for the right arm and 1 for the left; nChanges is the number of tempo
     * blocks and index the block in play, which also selects the song and the metronome.
     */
    private int phase = 0, maxPhase = 2, nMovements = 2, counter = 0, counterAux = 0, nChanges = 1, index = 0;
    /**
     * The metronome playing now; launchMetronome's cancel stops it and sets the field to null, and
     * restart and update point it at the next entry of metronomes.
     */
    private Metronome metronome = null;
    /**
     * Per-arm tallies for the current phase, split into movements and errors and into in time or
     * out of time; updateStatistics raises them, restartStatistics zeroes them and getTestResult
     * writes them.
     */
    private int rightErrorsOutOfTime, leftErrorsOutOfTime, rightErrorsInTime, leftErrorsInTime, rightMovementsOutOfTime,
            leftMovementsOutOfTime, rightMovementsInTime, leftMovementsInTime, totalRightMovements, totalLeftMovements, lastLeftPosition, lastRightPosition = 0;
    /**
     * leftBPM and rightBPM hold the ms between successive position changes of each side; their
     * means become the two mean columns of a row.
     */
    private ArrayList<Double> leftBPM, rightBPM, totalLeftTimes, totalRightTimes;
    /**
     * Time of the last position change per side, set to the current time in startExercise so the
     * first interval is measured from pressing play.
     */
    private double lastLeftTimestamp, lastRightTimestamp;

    /**
     * Persistent store for the instructions-viewed flags, the storage switch and the last and best
     * results per phase.
     */
    private Preferences preferences;
    private Handler beepHandler = new Handler();
    /**
     * Set to false on each beat and back to true half a beat later by the Handler from getHandler.
     */
    private Boolean beep = false;
    /**
     * Replaced by the shared generator from Constants.Portabiles in initService when sensors are
     * used; otherwise the instance made here stays.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept in fields so that initService, before registering again, and onDestroy can remove these
     * exact objects from the shared generator.
     */
    private SensorEventListener streamingListener, connectionLostListener;

    /**
     * offset keeps when streaming first began; pauseOffset holds a stop time while streaming is
     * stopped and the total paused ms once it resumes.
     */
    private long offset, pauseOffset;
    /**
     * Lets only the first streaming frame this screen accepts set
     * Constants.Portabiles.startTimestamp.
     */
    private boolean isFirstTimestampCollected = false;
    /**
     * Created once in onCreate and given every accepted frame by onDataReceived.
     */
    private Algorithms algorithm;
    /**
     * Pause total carried over from before the latest stop, added back in onAllSensorsStreaming.
     */
    private long oldPauseOffset;

    /**
     * Shared Bluetooth service set only in initService, so every call on it outside the sensor
     * callbacks first checks that sensors are in use.
     */
    private BleServiceManager mServiceManager;
    private SensorFoundCallback mSensorFoundCallback;

    /**
     * Start the test (first instruction screens)
     */
    private void infoTest() {
        // Any exception while building the instruction screen is logged and the rest of the setup
        // is skipped.
        try {
            setContentView(R.layout.instructions_body_movements);

            // Set the button repeat instructions
            buttonRepeat = findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            // Replays the spoken text of the page shown now.
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // A screen started with EXIT set calls finish here, though the rest of this setup
            // still runs in the same call.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            tvDots = findViewById(R.id.tvDots);

            mPager = findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            // A fresh list on each call, so returning here for phase 1 shows only that phase's
            // three pages.
            fragments = new ArrayList<>();
            setInstructions();
            // Speaks the first page up front; setVoiceInstructions otherwise speaks a page only
            // when it is selected or repeated.
            speak.speakFlush(getResources().getString(R.string.diagonal_initial));

            // With sensors the shared service is borrowed and callbacks registered; without them
            // both sensor names are cleared, so every row reports both sensors as not connected.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            // Both set shared Constants fields: the output folder that moveSensorsFiles uses and
            // the exercise type.
            setPath();
            setParameters();

            // The adapter serves pages from fragments through this screen's own fragment manager,
            // so fragments must already hold the pages.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;
            // Picks the movement images for the arm of the current phase; start shows the first of
            // them.
            setMoves();

            buttonLastPage = findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes one page back unless on the first, silencing speech first so the old
                    // text does not run on over the new page.
                    if (currentInstructionPosition > 0) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes one page on unless already on the last page, fragments.size() - 1.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // Set the configuration's button
            buttonPreferences = findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);

            // The start button stays grey and disabled until the last page of this phase's
            // instructions has been reached once; the flags are stored, so later visits find it
            // enabled.
            if (phase == 0 && !preferences.getInstructionsD2ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsD2ViewedPhase2()) {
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
                    // Unscheduled sessions go to the settings screen; scheduled ones call infoTest
                    // again and then initParameters and start, which replaces the layout with the
                    // exercise screen.
                    if (!isScheduled) {
                        selectPreferences();
                    } else {
                        infoTest();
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
     * Check if the test is being started from a recommendation
     */
    private void checkIsScheduled() {
        // The extra is read through toString and Boolean.valueOf, so only a case-insensitive
        // "true" gives true. If the extra is missing the call throws, and onCreate's catch then
        // skips initAlgorithm and infoTest.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if (isScheduled) {
            // Scheduled sessions always run with metronome and music on; their tempo is read later
            // in setExerciseRhythms.
            isMetronome = true;
            isMusic = true;
            // The duration extra is in seconds; 90 becomes 90000 ms.
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Set the test's customization (use music, metronome, bpm and duration)
     * Set the preference buttons
     * Select sound amd speed
     * Select duration
     * Start
     */
    private void selectPreferences() {
        // Replacing the whole screen means every view found below belongs to the settings layout.
        setContentView(R.layout.customize_motor_exercise);
        if (speak != null) {
            speak.silence();
        }

        buttonBack = findViewById(R.id.buttonBack);
        // The back button of this layout is hidden, so its listener can only run if its visibility
        // is changed.
        buttonBack.setVisibility(View.GONE);

        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops sound and streaming and moves the sensor logs, then returns to the
                // instruction pages without storing or writing any row.
                if (speak != null) {
                    speak.shutdown();
                }
                if (metronome != null) {
                    // Once a current metronome exists, every block's metronome is paused, not just
                    // the current one.
                    for (Metronome melem : metronomes)
                        melem.pause();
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

        TextView tvMetronome = findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = findViewById(R.id.swMetronome);

        TextView tvMusic = findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = findViewById(R.id.swMusic);

        TextView tvSpeed = findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = findViewById(R.id.spinner);
        // Spinner positions 0 to 3 become tempos in setExerciseRhythms, position 3 drawing a
        // random tempo for each block.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvDuration = findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = findViewById(R.id.tvMinutes);
        // The duration starts at 01:00; getCurrentDuration, setRhythms and the start button all
        // read it back from these two labels.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentDuration = getCurrentDuration();

                // Steps down 5 s only from 35 s or more, so the shortest setting is 30 s; pressing
                // at 00:30 leaves 00:30.
                if (currentDuration >= 35) {
                    currentDuration -= 5;
                }

                // Splits the seconds into a zero-padded pair, e.g. 85 s gives "01" and "25".
                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - (minutes * 60);

                String minutesString, secondsString;

                if (minutes < 10) {
                    minutesString = "0" + minutes;
                } else {
                    minutesString = String.valueOf(minutes);
                }
                if (seconds < 10) {
                    secondsString = "0" + seconds;
                } else {
                    secondsString = String.valueOf(seconds);
                }

                tvMinutes.setText(minutesString);
                tvSeconds.setText(secondsString);
            }
        });

        ImageButton ibMore = findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentDuration = getCurrentDuration();

                // Steps up 5 s only from 595 s or less, so the longest setting is 600 s, shown as
                // 10:00.
                if (currentDuration <= 595) {
                    currentDuration += 5;
                }

                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - (minutes * 60);

                String minutesString, secondsString;

                if (minutes < 10) {
                    minutesString = "0" + minutes;
                } else {
                    minutesString = String.valueOf(minutes);
                }
                if (seconds < 10) {
                    secondsString = "0" + seconds;
                } else {
                    secondsString = String.valueOf(seconds);
                }

                tvMinutes.setText(minutesString);
                tvSeconds.setText(secondsString);
            }
        });

        buttonStart = findViewById(R.id.buttonStart);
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

                // rhythm keeps the spinner position, not a tempo; setExerciseRhythms turns it into
                // tempos.
                rhythm = spinner.getSelectedItemPosition();
                // Total in ms from the labels, e.g. 01:30 gives (60 + 30) * 1000 = 90000.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                // initParameters must come before start so the tempo blocks, songs and metronomes
                // exist by the time play is pressed.
                initParameters();
                start();
            }
        });
    }

    /**
     * Initialize the algorithm parameters (metronomes, songs)
     * Selected by the user if not a scheduled test
     */
    private void initParameters() {
        // Blocks, songs and metronomes are built first; counters and the shared algorithm and
        // statistics fields are then reset so each phase counts from zero.
        setRhythms();
        counter = 0;
        timerCounter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        // Cleared so that a back press during the new phase stores its row again.
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * @return the duration currently shown by the labels, in seconds
     */
    private int getCurrentDuration() {
        // Reads both labels as integers; the buttons above only ever write zero-padded digits into
        // them.
        return (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Initialize the number of exercises rhythm (to be listened)
     * Initialize metronomes
     */
    private void setRhythms() {
        Integer paced = 1;
        // The block count is the session length in minutes rounded up: a scheduled 150000 ms is 2
        // minutes and 30 s, so 3 blocks, and an unscheduled 00:30 gives 0 + 1 = 1. The count must
        // be at least one, since setExerciseRhythms reads exercisesBPM[0].
        if (isScheduled) {
            int minutes = duration / 60000;
            int seconds = (duration / 1000) - (minutes * 60);
            paced = minutes;
            if (seconds != 0)
                paced = paced + 1;

        } else {
            paced = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00"))
                paced = paced + 1;
        }
        exercisesBPM = new int[paced];
        // nChanges sets how many songs setSongs draws and how far the Handler lets update advance
        // index.
        nChanges = paced;

        // Order matters: setSongs sizes its list from nChanges and setMetronomes reads
        // exercisesBPM, both set just above.
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Initialize the exercise's tempo for running a scheduled or customize test
     */
    private void setExerciseRhythms() {

        if (isScheduled) {
            // The bpm extra is read through toString and Integer.valueOf, so it must be present
            // and numeric; every block gets the same tempo.
            int ryhtm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; ++i) {
                exercisesBPM[i] = ryhtm;
            }
        } else {
            // Position 3 draws one of 30, 40 or 50 bpm for each block on its own, so the tempo can
            // change from one minute to the next.
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; ++i) {
                    Random dice = new Random();
                    int num = dice.nextInt(3);
                    int rhythm = (num == 0) ? 30 : (num == 1) ? 40 : 50;
                    exercisesBPM[i] = rhythm;
                }
            } else {
                // Position 0 gives 30 bpm, position 2 gives 50 and any other position 40.
                int rhythmBpm = (rhythm == 0) ? 30 : (rhythm == 2) ? 50 : 40;
                for (int i = 0; i < exercisesBPM.length; ++i) {
                    exercisesBPM[i] = rhythmBpm;
                }
            }
        }
        // The first block's tempo becomes current and is published in Constants.SensorInfo.bpm;
        // update republishes it at each block change.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Songs to play, one per rhythm change
     */
    private ArrayList<String> songs;

    /**
     * Set the songs together
     */
    private void setSongs() {
        // One song per block, drawn with repeats allowed; entries are resource names that playSong
        // resolves.
        songs = new ArrayList<>();
        String[] music = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            Random dice = new Random();
            int num = dice.nextInt(music.length);
            songs.add(music[num]);
        }
    }

    /**
     * Initialize metronomes
     */
    private ArrayList<Metronome> metronomes;

    private void setMetronomes() {
        // Built in exercisesBPM order, so index picks the matching tempo, song and metronome.
        metronomes = new ArrayList<>();
        for (Integer brpm : exercisesBPM)
            createNewMetronome(brpm);
    }

    /**
     * Take the shared bluetooth service and event generator
     * and register the sensor callbacks
     */
    private void initService() {
        // The manager and generator are shared through Constants.Portabiles and only borrowed
        // here; finishExercise and the exit button store them back.
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        // Removing the previous listener before adding a new one keeps a single streaming listener
        // on the shared generator when infoTest runs again for phase 1.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState newState) {
                // Any sensor state change checks the generator's overall state; once it is
                // STREAMING the flag lets the play button start the exercise.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage messageCode) {
            }
        });
    }

    /**
     * Initialize the Algorithm parameters
     */
    private void initAlgorithm() {
        // Cleared here so the start time is taken from the first frame onDataReceived accepts.
        Constants.Portabiles.startTimestamp = 0.0;
        // The exercise name and window size configure the classifier that onDataReceived calls for
        // each frame.
        algorithm = new Algorithms(getApplicationContext(), "DiagonalD2", Constants.Algorithms.winSize);
    }

    /**
     * Set up the file's path depending on the user
     */
    private void setPath() {
        // With a current user set, files go into that user's subfolder of the diagonal folder;
        // moveSensorsFiles resolves this path under external storage.
        Constants.Files.filepath = (Constants.Files.current_user != "" && Constants.Files.current_user != null) ? "HOOP/motor/upperlimbs/diagonal/" + Constants.Files.current_user : "HOOP/motor/upperlimbs/diagonal";
    }

    /**
     * Set up the exercise's parameters
     */
    private void setParameters() {
        // Shared exercise type, set again on every visit to the instructions and on a restart.
        Constants.Algorithms.exerciseType = "DiagonalD2";
    }

    /**
     * Set how many instructions screen there are depending on the phase of the test
     * <p>
     * Phase 1: right arm
     * Phase 2: left arm
     */
    private void setInstructions() {
        // Three pages in a fixed order, intro, raise and lower; setVoiceInstructions speaks by the
        // same positions 0, 1 and 2, so the two must change together.
        Bundle bundle = new Bundle();
        // On the intro page only the title depends on the phase.
        if (phase == 0) {
            bundle.putInt("title", R.string.dt2_instructions_firstPhase);
        } else {
            bundle.putInt("title", R.string.dt2_instructions_secondPhase);
        }

        bundle.putInt("instruction", R.string.diagonal_initial);
        bundle.putInt("image", R.drawable.diagonalinstruction1);

        MotorTrainingInstruction fragment = new MotorTrainingInstruction();
        fragment.setArguments(bundle);

        bundle = new Bundle();

        // Phase 0 shows the right arm, phase 1 the left.
        if (phase == 0) {
            bundle.putInt("title", R.string.dt2_instructions_firstPhase);
            bundle.putInt("instruction", R.string.diagonal_raise_right_arm);
            bundle.putInt("image", R.drawable.diagonalinstruction3);
        } else {
            bundle.putInt("title", R.string.dt2_instructions_secondPhase);
            bundle.putInt("instruction", R.string.diagonal_raise_left_arm);
            bundle.putInt("image", R.drawable.diagonalinstruction4);
        }

        MotorTrainingInstruction fragment2 = new MotorTrainingInstruction();
        fragment2.setArguments(bundle);

        bundle = new Bundle();

        if (phase == 0) {
            bundle.putInt("title", R.string.dt2_instructions_firstPhase);
            bundle.putInt("instruction", R.string.diagonal_lower_right_arm);
            bundle.putInt("image", R.drawable.diagonalinstruction1);
        } else {
            bundle.putInt("title", R.string.dt2_instructions_secondPhase);
            bundle.putInt("instruction", R.string.diagonal_lower_left_arm);
            bundle.putInt("image", R.drawable.diagonalinstruction1);
        }

        MotorTrainingInstruction fragment3 = new MotorTrainingInstruction();
        fragment3.setArguments(bundle);

        fragments.add(fragment);
        fragments.add(fragment2);
        fragments.add(fragment3);
    }

    /**
     * When the dots at the bottom to switch the instruction screens
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            // Dots, speech and the stored position all follow the selected page i.
            setDots(i);
            setVoiceInstructions(i);
            currentInstructionPosition = i;

            // The back arrow is hidden on the first page and the next arrow on the last.
            if (i == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            if (i == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // Reaching the last page the first time marks this phase's instructions as seen and
            // enables the start button; the flag is stored, so this happens only once per phase.
            if (phase == 0 && !preferences.getInstructionsD2ViewedPhase1()) {
                if (i == fragments.size() - 1) {
                    preferences.setInstructionsD2ViewedPhase1(true);
                    // Enable the configuration's button
                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }

            if (phase == 1 && !preferences.getInstructionsD2ViewedPhase2()) {
                if (i == fragments.size() - 1) {
                    preferences.setInstructionsD2ViewedPhase2(true);
                    // Enable the configuration's button
                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Switch between pages using the dots at the bottom
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from fragments, so the list must hold them before setAdapter is
            // called.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Start the test
     * Set the button, feedback, timer, moves, instruction image and parameters listeners
     */
    private void start() {
        try {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speak != null) {
                        speak.shutdown();
                    }
                    if (metronome != null) {
                        // Only the current metronome is paused on this path.
                        metronome.pause();
                    }
                    if (tones != null) {
                        tones.stopTone();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    isExerciseCompleted = false;

                    // Stop streaming
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // Collect latest results
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }

                    // Write a file
                    if (preferences.getMotorStorage()) {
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

                    // EXIT is put on the intent for the target screen to read; this screen reads
                    // the same extra at the top of infoTest.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            feedback = findViewById(R.id.tvFeedback);
            timeFeedback = findViewById(R.id.tvTimeFeedback);

            tvTimer = findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            playButton = findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            images = findViewById(R.id.imgInstructions);

            // nMovements is 2 after setMoves, so the resting image moveInstruction[0] is shown
            // until the first beat.
            if (nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]);
            }
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * When the exercise is not playing, start it (once the sensors stream, if they are used)
     * When the exercise is playing, finish it
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every press silences speech first.
            speak.silence();
            if (!isPlay) {
                // With sensors, a press does nothing until the streaming listener or
                // restartExercise has set isSensorsStreaming.
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                } else {
                    startExercise();
                }
            } else {
                // While playing, the same button ends the session early.
                finishExercise();
            }
        }
    };

    /**
     * When the 'play' button is pressed
     * Change the button from play to stop until it's disabled
     * Restart the counters
     * Initialize timer and start counting down
     * When it's 0
     * Pause and stop metronome and music
     * Save result
     * Write file
     * Call finishPhase or finishTest
     */
    private void startExercise() {
        // The button turns into a stop button that stays disabled until onTick enables it.
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        // restart cancels a leftover timer and starts the song and the delayed metronome before
        // isPlay is set.
        restart();
        isPlay = true;
        // Shared flag set for the length of a session; finishExercise clears it.
        Constants.Algorithms.isExerciseStarted = true;
        // Both sides measure their first interval from this moment.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // Added only once per screen instance; whenever a state change arrives while the shared
        // generator is in CONNECTION_LOST, the sensor names are cleared, so rows stored from then
        // on report the sensors as not connected.
        if (Constants.SensorInfo.useSensors == "Yes" && !isConnectionLostListenerAdded) {
            isConnectionLostListenerAdded = true;
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState newState) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage messageCode) {
                }
            });
        }

        // Counts down the whole session; tempo blocks are switched by beat count in the Handler,
        // not by this timer.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, split into mm:ss: 75400 ms gives 75 s, so "01:15".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                String minutesString, secondsString;

                if (minutes > 9) {
                    minutesString = String.valueOf(minutes);
                } else {
                    minutesString = "0" + String.valueOf(minutes);
                }

                seconds = seconds - (minutes * 60);

                if (seconds > 9) {
                    secondsString = String.valueOf(seconds);
                } else {
                    secondsString = "0" + String.valueOf(seconds);
                }

                tvTimer.setText(minutesString + ":" + secondsString);

                // Counts ticks since play; at the fifth tick the stop button becomes usable.
                enableCounter += 1;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {
                // Pauses every metronome, the current one included, and stops the song.
                for (Metronome melem : metronomes)
                    melem.pause();
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                if (metronome != null) {
                    metronome.pause();
                }

                // A session that ran to its end is saved as completed, unlike a stop from the
                // button.
                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;

                // With maxPhase 2, phase 0 goes to the between-phase screen; phase 1 stops
                // streaming, writes the results file, moves the sensor logs and ends the test.
                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    // Stop streaming
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // Write a file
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
     * Cancel the running timer, play the song and launch the metronome of the current rhythm
     */
    private void restart() {
        // init cancels any running timer; startExercise then creates a new one.
        init();
        // The song starts at once; the metronome follows after DELAY_TIME_START_METRONOME ms.
        if (isMusic) {
            playSong();
        }

        metronome = metronomes.get(index);

        // Stored in l so update can stop this block's metronome through l.cancel() when the block
        // changes.
        l = new launchMetronome();

        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) { //Start metronome after a short delay
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    /**
     * Cancel the timer
     */
    private void init() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Set the number of phases, movements and the movement images of the current phase
     */
    private void setMoves() {
        // Both phases use two movements; moveInstruction holds three images, index 0 the resting
        // pose shown before the first beat and 1 and 2 the steps the Handler cycles through.
        maxPhase = 2;
        nMovements = 2;
        // Phase 0 shows the right-arm raise image, phase 1 the left-arm one.
        if (phase == 0) {
            moveInstruction = new int[]{R.drawable.diagonalmove1, R.drawable.diagonalmove3, R.drawable.diagonalmove1};
        } else {
            moveInstruction = new int[]{R.drawable.diagonalmove1, R.drawable.diagonalmove4, R.drawable.diagonalmove1};
        }
    }

    /**
     * When the test is stopped
     * Stop the timer, the music and the metronomes and save the result
     * <p>
     * First phase: finishPhase
     * <p>
     * Last phase: write the file and finishTest
     */
    private void finishExercise() {
        // Reached only from the stop button; the timer's onFinish takes its own path with
        // isExerciseCompleted true.
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome melem : metronomes)
            melem.pause();

        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        isPlay = false;
        // A stopped session is saved as not completed.
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;

        // The row for the block in play is stored before the screen changes.
        getTestResult();

        if (phase < maxPhase - 1) {
            finishPhase();
        } else {
            // Stop streaming
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }

            // Write a file
            if (preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "diagonal");
            }

            // Handing the manager and generator back to Constants and clearing the streaming flag
            // means the next session must see streaming start again before play works.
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
     * The task running the current metronome, replaced at every block change.
     */
    private launchMetronome l;

    /**
     * Get the result of each turn taken by the user
     */
    private void getTestResult() {
        // Copies the interval lists into arrays for Statistics; the lists must not be null, which
        // restartStatistics ensures.
        double[] Left = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++) {
            Left[i] = leftBPM.get(i);
        }
        Statistics statsLeft = new Statistics(Left);
        // Locale.ENGLISH keeps a dot as the decimal mark, since a comma would split the value
        // across two CSV columns.
        String meanLeft = String.format(Locale.ENGLISH, "%.2f", statsLeft.getMean());

        double[] Right = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++) {
            Right[i] = rightBPM.get(i);
        }
        Statistics statsRight = new Statistics(Right);
        String meanRight = String.format(Locale.ENGLISH, "%.2f", statsRight.getMean());

        StringBuilder str = new StringBuilder();
        // The timestamp column carries milliseconds and a zone offset.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A side counts as connected only while its sensor name is set; infoTest clears the names
        // when sensors are off and the connection-lost listener clears them on loss.
        boolean isLeftSensorConnected = (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null);
        boolean isRightSensorConnected = (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null);

        // Values follow the header order: phase is zero-based, duration is the block length from
        // getDurationChange, then come the eight tallies, the two mean intervals and four flags.
        str.append(date + ", ")
                .append(phase + ", ")
                .append(bpm + ", ")
                .append(getDurationChange() + ", ")
                .append(Boolean.toString(isMetronome) + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(leftMovementsInTime + ", ")
                .append(leftMovementsOutOfTime + ", ")
                .append(leftErrorsInTime + ", ")
                .append(leftErrorsOutOfTime + ", ")
                .append(rightMovementsInTime + ", ")
                .append(rightMovementsOutOfTime + ", ")
                .append(rightErrorsInTime + ", ")
                .append(rightErrorsOutOfTime + ", ")
                .append(meanLeft + ", ")
                .append(meanRight + ", ")
                .append(Boolean.toString(isLeftSensorConnected) + ", ")
                .append(Boolean.toString(isRightSensorConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");
        // Appends to the results list inherited from the parent screen: one row per block change,
        // phase end or exit.
        results.add(str.toString());
    }

    /**
     * @return the name of the file written
     */
    private String getFilenameExercise() {
        String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        String filename = "D2_" + date + "_" + test;
        return filename;
    }

    /**
     * @return the message at the end of the test
     * <p>
     * Get the best entire test result
     */
    private String getFeedbackMessage() {
        // Without sensors the plain end message is returned and no stored result is touched.
        String feedback = getResources().getString(R.string.endTestMessage);
        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] Left = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++) {
                Left[i] = leftBPM.get(i);
            }
            Statistics statsLeft = new Statistics(Left);
            Double meanLeft = statsLeft.getMean();

            double[] Right = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++) {
                Right[i] = rightBPM.get(i);
            }
            Statistics statsRight = new Statistics(Right);
            Double meanRight = statsRight.getMean();

            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int totalLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int totalRightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            // Phase 0 is judged on the right arm, phase 1 on the left.
            if (phase == 0) {
                // Beating the previous attempt on total movements, on fewer errors or on in-time
                // movements gives the better-result message; e.g. last total 8 and now 10.
                if (totalRightMovements > preferences.getLastCorrectResultD2Phase1() ||
                        totalRightErrors < preferences.getLastErrorsResultD2Phase1() ||
                        rightMovementsInTime > preferences.getLastMRTResultD2Phase1()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                // Matching or beating a stored best stores the new value and gives the record
                // message, which replaces the one above; e.g. best 10 and now 10 counts. As this
                // raises the bests, getFeedbackImage must run before this method.
                if (totalRightMovements >= preferences.getBestCorrectResultD2Phase1()) {
                    preferences.setBestCorrectResultD2Phase1(totalRightMovements);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
                if (rightMovementsInTime >= preferences.getBestMRTResultD2Phase1()) {
                    preferences.setBestMRTResultD2Phase1(rightMovementsInTime);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }

            } else {
                if (totalLeftMovements > preferences.getLastCorrectResultD2Phase2() ||
                        totalLeftErrors < preferences.getLastErrorsResultD2Phase2() ||
                        leftMovementsInTime > preferences.getLastMRTResultD2Phase2()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalLeftMovements >= preferences.getBestCorrectResultD2Phase2()) {
                    preferences.setBestCorrectResultD2Phase2(totalLeftMovements);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
                if (leftMovementsInTime >= preferences.getBestMRTResultD2Phase2()) {
                    preferences.setBestMRTResultD2Phase2(leftMovementsInTime);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }

        return feedback;
    }

    /**
     * @return the image feedback depending on the latest best result (trophy, diploma...)
     */
    private int getFeedbackImage() {
        // Clap by default; diploma when the previous attempt is beaten on total or in-time
        // movements; award, checked last so it wins, when a stored best is beaten. The strict >
        // comparisons need bests not yet raised by getFeedbackMessage.
        Integer imageFeedback = R.drawable.clap;
        if (Constants.SensorInfo.useSensors == "Yes") {
            // Also sets the totals that updateLastResults stores.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0) {
                if ((totalRightMovements > preferences.getLastCorrectResultD2Phase1() || rightMovementsInTime > preferences.getLastMRTResultD2Phase1())) {
                    imageFeedback = R.drawable.icon_diploma;
                }
                if ((totalRightMovements > preferences.getBestCorrectResultD2Phase1() || rightMovementsInTime > preferences.getBestMRTResultD2Phase1())) {
                    imageFeedback = R.drawable.icon_award;
                }
            } else {
                if ((totalLeftMovements > preferences.getLastCorrectResultD2Phase2() || leftMovementsInTime > preferences.getLastMRTResultD2Phase2())) {
                    imageFeedback = R.drawable.icon_diploma;
                }
                if ((totalLeftMovements > preferences.getBestCorrectResultD2Phase2() || leftMovementsInTime > preferences.getBestMRTResultD2Phase2())) {
                    imageFeedback = R.drawable.icon_award;
                }
            }
        }
        return imageFeedback;
    }

    /**
     * Update last result stored
     */
    private void updateLastResults() {
        // Saves the totals computed by the feedback methods as the previous attempt that the next
        // session is compared with, so it must run after them.
        if (phase == 0) {
            preferences.setLastCorrectResultD2Phase1(totalRightMovements);
            preferences.setLastMRTResultD2Phase1(rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultD2Phase2(totalLeftMovements);
            preferences.setLastMRTResultD2Phase2(leftMovementsInTime);
        }
    }

    /**
     * @return the duration in ms of the current rhythm block (at most 60000 ms)
     */
    private int getDurationChange() {
        // Each block lasts 60000 ms except a shorter last one: with duration 150000, index 0 and 1
        // give 60000 and index 2 gives 150000 - 120000 = 30000.
        int reabingTime = 60000;
        if (duration - reabingTime * (index + 1) < 0) {
            reabingTime = duration - reabingTime * (index);
        }
        return reabingTime;
    }

    /**
     * At the end of the exercise
     * Move the left and right sensor logging files to the exercise directory and rename them
     */
    private void moveSensorsFiles() {
        // The raw sensor logs, named by Constants.Files, sit under the motor folder and are moved
        // into the exercise folder set by setPath.
        String path1 = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String path2 = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File file1 = new File(path1, Constants.Files.filename1);
        File file2 = new File(path1, Constants.Files.filename2);

        // The text before the first underscore of each log name is compared with the left sensor's
        // name to label the files.
        String leftSensorPrefix = Constants.Files.filename1.split("_")[0];
        String rightSensorPrefix = Constants.Files.filename2.split("_")[0];

        String leftSensorFilename, rightSensorFilename;

        // If the first log's prefix is the left sensor, the logs keep the Left and Right labels,
        // otherwise the labels swap; e.g. filename1 "S1_log.csv" with left sensor "S1" becomes
        // "D2_Left_S1_log.csv". nameLeftSensor must not be null here.
        if (Constants.SensorInfo.nameLeftSensor.equals(leftSensorPrefix)) {
            leftSensorFilename = "D2_Left_" + Constants.Files.filename1;
            rightSensorFilename = "D2_Right_" + Constants.Files.filename2;
        } else {
            leftSensorFilename = "D2_Right_" + Constants.Files.filename1;
            rightSensorFilename = "D2_Left_" + Constants.Files.filename2;
        }
        // A log that does not exist is skipped.
        if (file1.exists()) {
            file1.renameTo(new File(path2, leftSensorFilename));
        }
        if (file2.exists()) {
            file2.renameTo(new File(path2, rightSensorFilename));
        }
    }

    /**
     * Default Constants for the Algorithm class
     */
    private void restartAlgorithmParameters() {
        // Resets the shared state the classifier and feedback texts keep between sessions, so
        // nothing carries over from a previous phase.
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

        // Reaction time bounds in ms, set to 280 and 1480 at the start of each phase.
        Constants.Algorithms.min_reaction_time = 280;
        Constants.Algorithms.max_reaction_time = 1480;

        // hasNext is true only for phase 0, the phase that another one follows.
        if (phase == 0) {
            Constants.Algorithms.hasNext = true;
        } else {
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Default statistic parameters
     */
    private void restartStatistics() {
        // Clears the shared counters as well as this screen's own, so the new phase's rows and
        // feedback count from zero.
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
        // New lists rather than cleared ones; getTestResult works on whichever lists are current.
        leftBPM = new ArrayList<>();
        rightBPM = new ArrayList<>();

        totalLeftTimes = new ArrayList<>();
        totalRightTimes = new ArrayList<>();

        totalRightMovements = 0;
        totalLeftMovements = 0;

    }

    /**
     * Restart the exercise and parameters
     */
    private void restartExercise() {
        // Starts the whole test over from phase 0 after the end screen: the schedule is read
        // again, streaming restarted and counters reset; unscheduled runs go straight to the
        // settings screen, skipping the instruction pages.
        checkIsScheduled();
        phase = 0;
        setMoves();
        setPath();
        setParameters();
        phase = 0;
        isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            // Streaming is restarted and marked as running at once, so play works without waiting
            // for the streaming listener.
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        index = 0;
        restartAlgorithmParameters();
        restartStatistics();

        if (!isScheduled) {
            selectPreferences();
        } else {
            // Scheduled runs rebuild the session from the intent and go straight to the exercise
            // screen.
            initParameters();
            start();
        }
    }

    /**
     * Update the displayed statistic
     */
    private void updateStatistics() {
        // Runs once per beat while playing and reads the arm positions and the timing flag kept in
        // Constants.Statistics.
        int firstPosition, secondPosition;

        // In phase 0 firstPosition comes from leftPosition and secondPosition from rightPosition;
        // phase 1 swaps them, so there the rightPosition value drives the left counters and
        // leftPosition the right error counts.
        if (phase == 0) {
            firstPosition = Constants.Statistics.leftPosition;
            secondPosition = Constants.Statistics.rightPosition;
        } else {
            firstPosition = Constants.Statistics.rightPosition;
            secondPosition = Constants.Statistics.leftPosition;
        }

        // Phase 0: a first position of -1 or 1 is a left error; a second position that is not -1
        // and differs from the last one is a right movement, otherwise a right error.
        // isMovementInTime picks the in-time or out-of-time counters.
        if (phase == 0) {
            if (Constants.Statistics.isMovementInTime) {
                if (firstPosition == -1 || firstPosition == 1) {
                    leftErrorsInTime++;
                }
                if (secondPosition != -1 && secondPosition != lastRightPosition) {
                    rightMovementsInTime++;
                }
                if (secondPosition == -1 || secondPosition == lastRightPosition) {
                    rightErrorsInTime++;
                }
            } else {
                if (firstPosition == -1 || firstPosition == 1) {
                    leftErrorsOutOfTime++;
                }
                if (secondPosition != -1 && secondPosition != lastRightPosition) {
                    rightMovementsOutOfTime++;
                }
                if (secondPosition == -1 || secondPosition == lastRightPosition) {
                    rightErrorsOutOfTime++;
                }
            }
        } else {
            // Phase 1 mirrors this: a change of the first position to anything but -1 is a left
            // movement, no change or -1 a left error, and a second position of -1 or 1 a right
            // error.
            if (Constants.Statistics.isMovementInTime) {
                if (firstPosition != -1 && firstPosition != lastLeftPosition) {
                    leftMovementsInTime++;
                }
                if (firstPosition == -1 || firstPosition == lastLeftPosition) {
                    leftErrorsInTime++;
                }
                if (secondPosition == -1 || secondPosition == 1) {
                    rightErrorsInTime++;
                }
            } else {
                if (firstPosition != -1 && firstPosition != lastLeftPosition) {
                    leftMovementsOutOfTime++;
                }
                if (firstPosition == -1 || firstPosition == lastLeftPosition) {
                    leftErrorsOutOfTime++;
                }
                if (secondPosition == -1 || secondPosition == 1) {
                    rightErrorsOutOfTime++;
                }
            }
        }

        // Each change of a position appends the ms since that side's previous change; changes 1500
        // ms and 3000 ms after play give 1500 and 1500.
        if (firstPosition != lastLeftPosition) {
            double timestamp = System.currentTimeMillis();
            leftBPM.add(timestamp - lastLeftTimestamp);
            lastLeftTimestamp = timestamp;
        }

        if (secondPosition != lastRightPosition) {
            double timestamp = System.currentTimeMillis();
            rightBPM.add(timestamp - lastRightTimestamp);
            lastRightTimestamp = timestamp;
        }

        // Stored only after all the checks above, which compare against the previous beat's
        // values.
        lastLeftPosition = firstPosition;
        lastRightPosition = secondPosition;
    }

    /**
     * When the first phase is finished
     * display the feedback and the button to go to the next phase
     */
    private void finishPhase() {
        // Set first so a back press from this screen does not store this phase's row again.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        ImageView img = findViewById(R.id.imgInstruction);
        // getFeedbackImage must run before getFeedbackMessage, which raises the stored bests the
        // image compares with.
        img.setBackgroundResource(getFeedbackImage());

        TextView feedback = findViewById(R.id.tvFinalMessage);
        feedback.setText(getFeedbackMessage());
        Utilities.setFont(feedback, "Montserrat-Light.ttf", this);

        // Last results are stored only when sensors supplied real counts, and only after both
        // feedback calls have read the old values.
        if (Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }

        Button retryButton = findViewById(R.id.buttonNewOrNextTest);
        retryButton.setText(R.string.buttonNextPhase);
        Utilities.setFont(retryButton, "Montserrat-Light.ttf", this);
        // Between phases a single button is used; the retry button stays hidden.
        retryButton.setVisibility(View.INVISIBLE);

        Button endExitButton = findViewById(R.id.buttonEndExit);
        endExitButton.setText(R.string.buttonNextPhase);
        Utilities.setFont(endExitButton, "Montserrat-Light.ttf", this);
        endExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next phase; index 0 restarts the tempo blocks and infoTest shows
                // the instruction pages for the other arm.
                phase += 1;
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
     * When the test is finished
     * display the result feedback and the buttons to repeat the test or exit
     */
    private void finishTest() {
        try {
            // Set first, as in finishPhase, so a back press from the end screen does not store the
            // last phase's row again.
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            ImageView img = findViewById(R.id.imgInstruction);
            // Image before message for the same reason as in finishPhase.
            img.setBackgroundResource(getFeedbackImage());

            TextView feedback = findViewById(R.id.tvFinalMessage);
            feedback.setText(getFeedbackMessage());
            Utilities.setFont(feedback, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            Button retryButton = findViewById(R.id.buttonNewOrNextTest);
            retryButton.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(retryButton, "Montserrat-Light.ttf", this);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeating starts over from phase 0 through restartExercise.
                    restartExercise();
                }
            });

            Button endExitButton = findViewById(R.id.buttonEndExit);
            endExitButton.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(endExitButton, "Montserrat-Light.ttf", this);
            endExitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the shared service objects back to Constants and clears the sensor
                    // names and state flags, so the next screen must connect and stream again.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent;

                    // Scheduled runs return to the recommendations and others to the exercises
                    // list; unlike the back paths, no CLEAR_TOP or EXIT is set.
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Switch between pages at the bottom with the dots
     *
     * @param position the page number
     */
    private void setDots(int position) {
        // One symbol per page, filled for position and hollow for the rest; position 1 of 3 gives
        // " ○  ●  ○ ".
        String dots = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                dots += " ● ";
            } else {
                dots += " ○ ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Set up the exercise's text to speech
     *
     * @param position the instruction page shown
     */
    private void setVoiceInstructions(int position) {
        // Positions follow the page order of setInstructions, and any other position speaks
        // nothing; each branch silences speech before speaking.
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.diagonal_initial));
        }
        if (position == 1) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.diagonal_raise_right_arm));
            } else {
                speak.speakFlush(getResources().getString(R.string.diagonal_raise_left_arm));
            }
        }
        if (position == 2) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.diagonal_lower_right_arm));
            } else {
                speak.speakFlush(getResources().getString(R.string.diagonal_lower_left_arm));
            }
        }
    }

    /**
     * Create a metronome for the given tempo, silent unless the metronome is enabled
     *
     * @param bpm the tempo in beats per minute
     */
    private void createNewMetronome(int bpm) {
        Metronome metronome = new Metronome(50, bpm);
        // Every metronome gets its own Handler from getHandler whether or not it is enabled, so
        // the per-beat updates run in both modes.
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
     * At the end of the song
     *
     * @param mp the player that finished
     */
    public void onCompletion(MediaPlayer mp) {
        // Runs on a new thread because it waits: after pausing the current metronome it loops
        // until launchMetronome's cancel sets the field to null, then builds a metronome at the
        // current tempo with both sounds at 0, which is neither added to metronomes nor launched
        // here.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null) {
                    } // Wait for metronome to finish
                }

                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        });
        thread.start();
    }

    /**
     * @return a handler that updates the exercise on every metronome beat
     */
    private Handler getHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                // Each message is one beat; the work below runs only while isPlay is set.
                if (isPlay) {
                    // counterAux is reset as soon as it reaches 1, so counter advances on every
                    // beat and cycles 1, 2, 1, 2 with nMovements 2, picking the raise and lower
                    // images.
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

                    // Shows the latest feedback texts kept in Constants.Algorithms.
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;

                    // timerCounter counts beats in this block, so bpm beats make one minute, e.g.
                    // 40 beats at 40 bpm; update then switches to the next block unless this is
                    // the last one.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1) {
                        update();
                    }

                    // Tallied on every beat, after any block change.
                    updateStatistics();
                }

                // beep goes back to true half a beat after the message, in integer ms: 60000 / 40
                // / 2 = 750 at 40 bpm and 600 at 50 bpm.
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
     * Play the song of the current rhythm
     */
    private MediaPlayer mediaPlayer;

    private void playSong() {
        // A first call makes an empty player only so the release below always has one to free.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String name = songs.get(index);
        mediaPlayer.release();
        // getIdentifier is given no default type here, so each song name must include its resource
        // type.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(name, null, getPackageName()));
        // Half volume on both channels.
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Save the result and switch to the next rhythm (song and metronome)
     */
    private void update() {
        // The finished block is saved as completed before index moves on; the tallies are not
        // reset, so the next row continues from these totals.
        isExerciseCompleted = true;
        getTestResult();
        if (metronome != null) {
            metronome.pause();
        }
        // Stops the finished block's metronome and clears the field before it points at the next
        // one.
        if (l != null) {
            l.cancel();
        }
        // The Handler calls update only while index < nChanges - 1, so index stays inside
        // exercisesBPM, songs and metronomes.
        index = index + 1;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (isMusic) {
            playSong();
        }
        // The new tempo also sets how many beats the next block needs and the half-beat delay of
        // beep.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;

        metronome = metronomes.get(index);

        l = new launchMetronome();

        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) { //Start metronome after a short delay
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();
        // Reset last so the next block counts its beats from zero.
        timerCounter = 0;
    }

    /**
     * When the main activity is just created
     * Set up the instructions
     *
     * @param savedInstanceState the saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // checkIsScheduled runs first because infoTest's start button branches on isScheduled;
            // the classifier exists before any frame can arrive.
            checkIsScheduled();
            initAlgorithm();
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

    /**
     * When the main activity is destroyed
     * Shut down the tts engine and stop the timer, the metronomes and the music
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        // Both listener fields may be removed whether or not they were ever added.
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);

        if (speak != null) {
            speak.shutdown();
        }
        if (timer != null) {
            timer.cancel();
        }
        // Every block's metronome is paused once a current one exists.
        if (this.metronome != null) {
            for (Metronome melem : metronomes)
                melem.pause();
        }
        // Released and cleared here, where the other exit paths only stop it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * When the sensors are disconnected reset offset and pause offset
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        // Clearing both offsets lets the next streaming start record a fresh offset.
        offset = 0;
        pauseOffset = 0;
    }

    /**
     * When the sensors are connected check if logging is enabled
     */
    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    /**
     * When the sensors are streaming
     * update the offsets
     * set the state as streaming
     */
    @Override
    public void onAllSensorsStreaming() {
        // offset keeps when streaming first began. After a stop, pauseOffset holds the stop time
        // and becomes the pause length plus the earlier total: stop at 10000 and resume at 13000
        // gives 3000; a second stop at 20000 and resume at 22000 gives 2000 + 3000 = 5000.
        if (offset == 0)
            offset = System.currentTimeMillis();
        if (pauseOffset != 0)
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override

    public void onScanResult(boolean isScanning) {
        // A scan in progress marks the generator CONNECTING; the end of a scan disconnects the
        // sensors.
        if (isScanning) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    /**
     * When the data sent/received is stopped
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the pause total so far in oldPauseOffset and stores the stop time for
        // onAllSensorsStreaming.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Forward battery level changes
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... data) {
        // Only the first data item is inspected, so data must hold at least one; only
        // battery-level changes are passed on to the generator's listeners.
        if (data[0] instanceof SensorMessage) {
            SensorMessage message = (SensorMessage) data[0];

            switch (message) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When a sensor is connected
     */
    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        // Passes the connection on to the generator's listeners.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    /**
     * When the sensor is disconnected
     */
    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    /**
     * When the permission is allowed used for bluetooth features
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Bluetooth-enable request code is handled: OK records the permission in shared
        // state, cancel shows a hint and leaves it unset.
        switch (requestCode) {
            // Bluetooth enable request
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

    /**
     * For bluetooth features
     */
    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (code) {
            // Location permission request
            case 61453:
                // An empty result shows a generic hint; a denial is explained only when the first
                // permission is a location one; a grant records BLE permission. Only the first
                // entry of each array is read.
                if (grantResults.length == 0) {
                    Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String message = "";
                    if (android.Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) ||
                            android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {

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
     * When the connection with the sensors are losed
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // Marks the shared generator CONNECTION_LOST and drops the sensors.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * When data is received, classify it for the left or right sensor
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {
        // Frames are ignored unless sensors are in use and the shared generator is streaming.
        if (Constants.SensorInfo.useSensors != "Yes")
            return;
        if (mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }
        // The first accepted frame's timestamp becomes the shared start time, once per screen
        // instance.
        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // Seven floats: the timestamp, then gyro and accelerometer with X and Y swapped and the
        // new Y negated, each scaled by a fixed factor per sensor type.
        float[] data = {(float) frame.getTimestamp(),
                (float) (frame.getGyroY()) * 0.0625f,
                (float) (-frame.getGyroX()) * 0.0625f,
                (float) (frame.getGyroZ()) * 0.0625f,
                (float) (frame.getAccelY()) * 0.0005f,
                (float) (-frame.getAccelX()) * 0.0005f,
                (float) (frame.getAccelZ()) * 0.0005f
        };

        // The text before the first ':' of the sensor's string form is matched against the left
        // sensor name; a frame that does not match is taken as the right arm.
        String leftSensorPrefix = frame.getOriginatingSensor().toString().split(":")[0];
        boolean isLeftSensor = Objects.equals(leftSensorPrefix, Constants.SensorInfo.nameLeftSensor);
        // The label goes into that side's shared output field.
        String classification = algorithm.classify(data, isLeftSensor);

        if (isLeftSensor) {
            Constants.Algorithms.outputL = classification;
        } else {
            Constants.Algorithms.outputR = classification;
        }
    }

    /**
     * When pressing back button save the result and write a file
     * If it's a scheduled test displays the recommendations
     * Otherwise go back to the upper limbs training menu
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (speak != null) {
            speak.shutdown();
        }
        // All metronomes are paused as in onDestroy, but the player is only stopped here.
        if (this.metronome != null) {
            for (Metronome melem : metronomes)
                melem.pause();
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
        // The lists are null before any session was set up, so no row can be built then.
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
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
     * Required by View.OnClickListener; no view in this screen is given this object as its
     * listener.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Font set up
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            // Loads the typeface from assets on every row request and applies it to the row text.
            TextView textView = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(externalFont);
            return textView;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            // Builds drop-down rows through super.getView, so they use the same row layout as the
            // closed spinner and get the same typeface.
            TextView textView = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(externalFont);
            return textView;
        }
    }

    /**
     * Play the current metronome in the background and release it when it stops
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        /**
         * Runs the current metronome off the main thread. When play() returns and the field still
         * holds the metronome it played, cancel() stops it and sets metronome to null, which is
         * what the wait loop in onCompletion watches for. An
         * AsyncTask can be executed only once, so restart() and update() build a new
         * launchMetronome each time.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Metronome current = metronome;
            if (current != null) {
                int bpm_aux = current.play();
                nbeats = bpm_aux - 2;
                if (metronome == current) {
                    cancel();
                }
            }
            return null;
        }

        /**
         * Named like AsyncTask.cancel but takes no argument, so update's l.cancel() reaches this
         * method, which stops the metronome and clears the field rather than cancelling the task.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }
}
