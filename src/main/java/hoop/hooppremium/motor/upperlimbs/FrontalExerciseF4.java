/*
 * Runs a timed, two-phase arm-movement exercise paced by a metronome, with optional music and
 * optional left and right wearable sensors. onCreate reads the scheduling extras and shows the
 * instruction pager. Its start button leads to the settings screen, or straight on when scheduled,
 * and both paths run initParameters and then start. The play button calls startExercise, whose
 * countdown and per-beat handler advance movement images, switch one-minute blocks and tally each
 * side from positions held in shared Constants fields, while sensor frames are classified into
 * other shared fields. Each finished block or phase appends a CSV row to results, and the last
 * phase writes the file and shows the end screen.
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
 * Receives sensor callbacks because initService registers this activity with the shared
 * BleServiceManager as both its per-sensor and its all-sensor callback. The speak, tones, results
 * and writeFile members used throughout are not declared here and are inherited.
 */
public class FrontalExerciseF4 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {
    private String LOGGER_TAG = "LOGGER_TAG FrontalExerciseF4:";
    private BleServiceManager mServiceManager;

    private boolean isScheduled;
    private int duration;

    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Tick period of the exercise countdown, so onTick runs about once a second and refreshes the
     * mm:ss label.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Counted in countdown ticks, not milliseconds. startExercise disables the play/stop button
     * and re-enables it when enableCounter reaches this value, about five seconds after the start.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Milliseconds between selecting a block's metronome and executing its launcher, both at the
     * first start (restart) and at each block switch (update).
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    private TextView tvMinutes;
    private TextView tvSeconds;
    private TextView feedback;
    private TextView timeFeedback;
    private TextView tvTimer;
    private ImageView images;
    private Button playButton;

    private Preferences preferences;
    private Button buttonStart;
    private Button buttonBack;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private TextView tvDots;
    private ArrayList<Fragment> fragments;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonRepeat;
    private ArrayList<String> songs;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Launcher for the current block's metronome. A new instance is made for each block because an
     * AsyncTask can be executed only once, and update calls its no-argument cancel to stop the
     * running metronome.
     */
    private launchMetronome metronomeLauncher;
    private Button buttonPreferences;
    private CountDownTimer timer = null;
    private MediaPlayer mediaPlayer;

    // SENSORS
    private SensorEventGenerator mSensorEventGenerator;
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Positions seen at the previous beat. updateStatistics compares the new positions with these
     * to decide between correct and error, and whether an interval is recorded.
     */
    private int lastLeftPosition;
    private int lastRightPosition;
    /**
     * Wall-clock times in ms of the last position change on each side. startExercise seeds both
     * with the same start time, so the first interval counts from the start of play.
     */
    private double lastLeftTimestamp;
    private double lastRightTimestamp;
    private int leftMovementsInTime;
    private int leftMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    /**
     * Intervals in ms between successive position changes on each side, appended only by
     * updateStatistics. getTestResult and getFeedbackMessage reduce them to a mean.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;
    private String test = "LiftUpYourArmsSequentially.csv";
    /**
     * Twenty comma-separated column names, in the same order in which getTestResult appends its
     * values, so a change to either must be mirrored in the other.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, " + "is scheduled" + "\r\n";
    private int totalRightMovements;
    private int totalLeftMovements;

    /**
     * Set by the launcher to the beat count that play returned, minus two.
     */
    private int nbeats;
    private ArrayList<Metronome> metronomes;
    private boolean isExerciseCompleted;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved;
    private int currentInstructionPosition;
    /**
     * 0 for the first phase and 1 for the second. It picks the mirrored instructions, the movement
     * images, the left/right position mapping and the preference keys for last and best results.
     */
    private int phase;
    private int maxPhase;
    private int nMovements;
    private int[] moveInstruction;
    /**
     * Index into moveInstruction that is shown on each beat. It starts at 0 and then cycles from 1
     * to nMovements.
     */
    private int counter;
    private int counterAux;
    /**
     * Current one-minute block. It picks the block's bpm, metronome and song, and sets the
     * duration written in the block's row.
     */
    private int index;
    /**
     * Number of one-minute blocks, set by setRhythms. The beat handler switches blocks only while
     * index is below nChanges - 1.
     */
    private int nChanges;
    private Metronome metronome;
    private int bpm;
    private Handler beepHandler;
    private Boolean beep;
    /**
     * offset holds the time streaming first started. pauseOffset holds either the time of the last
     * stop or, once streaming resumes, the total paused time.
     */
    private long offset;
    private long pauseOffset;
    private long oldPauseOffset;
    /**
     * Local flag, separate from Constants.Algorithms.isFirstTimestampCollected. It is set once per
     * instance, so the shared start timestamp takes only the first streamed frame.
     */
    private boolean isFirstTimestampCollected = false;
    private boolean isMetronome;
    private boolean isMusic;
    private boolean isPlay;
    private boolean isConnectionLostListenerAdded = false;
    private int rhythm;
    /**
     * One bpm per one-minute block, filled by setExerciseRhythms. The metronomes and songs lists
     * hold one entry per block at the same indexes.
     */
    private int[] exercisesBPM;
    private Algorithms algorithm;

    /**
     * Sets defaults before onCreate. setMoves later sets maxPhase and nMovements again (two
     * phases, four movements), and setExerciseRhythms replaces bpm with the first block's value.
     */
    public FrontalExerciseF4() {
        this.nbeats = 0;
        this.isExerciseCompleted = false;
        this.isScheduled = false;
        this.isPlay = false;
        this.currentInstructionPosition = 0;
        this.phase = 0;
        this.maxPhase = 2;
        this.nMovements = 2;
        this.counter = 0;
        this.counterAux = 0;
        this.nChanges = 1;
        this.index = 0;
        this.metronome = null;
        this.bpm = 40;
        this.beepHandler = new Handler();
        this.beep = false;
        this.mSensorEventGenerator = new SensorEventGenerator();
        this.isFirstTimestampCollected = false;
        this.lastRightPosition = 0;
    }

    /**
     * Play/stop toggle. When not playing, it starts the exercise if sensors are off, or if they
     * are on and the shared streaming flag is set (by initService's listener or by
     * restartExercise). When playing, it ends the phase early.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();

            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes") {

                    if(mSensorEventGenerator.getState().toString() != null) {
                        if (Constants.SensorInfo.isSensorsStreaming) {
                            startExercise();
                        }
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
     * Builds the instruction screen for the current phase: a pager of five instruction fragments
     * with dots, previous and next buttons, voice playback, sensor service wiring, and a start
     * button that stays disabled until the phase's pages have been viewed once. onCreate calls it,
     * and so does the between-phase screen with phase 1. It rebuilds fragments each time, so the
     * mirrored texts take effect.
     */
    private void infoTest() {
        try {
            // 0
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // Ends this activity at once if it was itself launched with the EXIT extra, the same
            // extra this class sends to the menu it returns to.
            if (getIntent().getBooleanExtra("EXIT", false))
                finish();

            tvDots = (TextView) findViewById(R.id.tvDots);

            // 1
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            // 2
            fragments = new ArrayList<>();

            // 3
            setInstructions();
            speak.speakFlush(getResources().getString(R.string.frontal_initial));

            // 4
            if (Constants.SensorInfo.useSensors == "Yes") {
                // Without sensors, both sensor names are cleared, so every result row reports them
                // as not connected.
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }
            setPath();

            // 5
            setParameters();

            // 6
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;
            // Must run before the exercise screen is built, because start reads moveInstruction[0]
            // and the beat handler indexes moveInstruction by counter.
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(Button.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentInstructionPosition > 0) {
                        if (speak != null)
                            speak.silence();

                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null)
                            speak.silence();

                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // 7
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);
            // The viewed flags are stored in Preferences, so the gate applies only until the last
            // page of that phase has been reached once. onPageSelected then enables the button.
            if (phase == 0 && !preferences.getInstructionsF4ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsF4ViewedPhase2()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            // Unscheduled runs go to the settings screen. Scheduled runs already have duration,
            // bpm, metronome and music from the intent extras, so they go straight to the exercise
            // screen.
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!isScheduled) {
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }
                }
            });

        } catch (Exception exc) {
            Log.v(LOGGER_TAG, "Exception: " + exc.toString());
        }
    }

    private ViewPager.OnPageChangeListener opcl =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                // Keeps the dots, the spoken text and the current position in step with the page.
                // It hides the previous button on page 0 and the next button on the last page, and
                // on reaching the last page it records the phase's instructions as viewed.
                @Override
                public void onPageSelected(int position) {
                    setDots(position);
                    setVoiceInstructions(position);
                    currentInstructionPosition = position;

                    if(position == 0)
                        buttonLastPage.setVisibility(Button.INVISIBLE);
                    else
                        buttonLastPage.setVisibility(Button.VISIBLE);

                    if(position == fragments.size()-1)
                        buttonNextPage.setVisibility(Button.INVISIBLE);
                    else
                        buttonNextPage.setVisibility(Button.VISIBLE);

                    if (phase == 0 && !preferences.getInstructionsF4ViewedPhase1()) {
                        if (position == fragments.size() - 1) {
                            preferences.setInstructionsF4ViewedPhase1(true);
                            buttonPreferences.setEnabled(true);
                            buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                            buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                        }
                    }
                    if (phase == 1 && !preferences.getInstructionsF4ViewedPhase2()) {
                        if (position == fragments.size() - 1) {
                            preferences.setInstructionsF4ViewedPhase2(true);
                            buttonPreferences.setEnabled(true);
                            buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                            buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                        }
                    }
                }
            };

    /**
     * Requires the intent to carry "isScheduled", read through toString, so either a boolean or
     * the text "true" works. When scheduled, it also requires "duration" in seconds and turns
     * metronome and music on; setExerciseRhythms later reads "bpm".
     */
    private void checkIsScheduled() {
        // Check if is either scheduled or not
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;

            // Seconds to ms. For example, a duration extra of 90 gives 90000, which setRhythms
            // turns into two blocks.
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString())*1000;
        }
    }

    /**
     * Shows the settings screen: metronome and music switches, a rhythm spinner and a duration
     * picker starting at 01:00. Its start button copies these choices into fields, then runs
     * initParameters and start in that order, because start and startExercise rely on the
     * metronomes, songs and lists built there.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);

        if (speak != null)
            speak.silence();

        // ButtonBack
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // Hidden here. If shown, its handler stops speech, audio and streaming, moves the sensor
        // files and returns to the instruction screen.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (speak != null)
                    speak.shutdown();

                if (metronome != null) {
                    for (Metronome metronome : metronomes)
                        metronome.pause();
                }

                // Stop tones
                if (tones != null)
                    tones.stopTone();

                // Stop music
                if (mediaPlayer != null)
                    mediaPlayer.stop();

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
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        // Timer
        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        // ButtonLess
        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer totalSeconds = getCurrentDuration();

                // Lower bound: 35 becomes 30, and from 30 to 34 the value no longer drops, so 30 s
                // is the shortest duration.
                if (totalSeconds >= 35)
                    totalSeconds -= 5;

                Integer minutes = (totalSeconds / 60);
                Integer seconds = totalSeconds - minutes * 60;

                String minutes1 = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                String seconds1 = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                tvMinutes.setText(minutes1);
                tvSeconds.setText(seconds1);
            }
        });

        // ButtonMore
        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer totalSeconds = getCurrentDuration();

                // Upper bound: 595 becomes 600 (10:00), and above 595 the value stays put, so 600
                // s is the longest. For example, 01:55 is 115 s; adding 5 gives 120, shown as 02
                // and 00.
                if (totalSeconds <= 595)
                    totalSeconds += 5;

                Integer minutes = (totalSeconds / 60);
                Integer seconds = totalSeconds - minutes * 60;

                String minutes1 = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                String seconds1 = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
                tvMinutes.setText(minutes1);
                tvSeconds.setText(seconds1);
            }
        });

        // Start Button
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak.silence();

                if (metronomeSwitch.isChecked())
                    isMetronome = true;
                else
                    isMetronome = false;

                if (musicSwitch.isChecked())
                    isMusic = true;
                else
                    isMusic = false;

                // Spinner position: 0, 1 and 2 choose a fixed rhythm, and 3 chooses a random one
                // per block, as handled in setExerciseRhythms.
                rhythm = spinner.getSelectedItemPosition();

                // Duration in ms from the two labels. For example, 01 and 30 give (60 + 30) * 1000
                // = 90000.
                duration = (Integer.valueOf(tvMinutes.getText().toString())*60 + Integer.valueOf(tvSeconds.getText().toString()))*1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares a run. It builds the per-block bpm values, songs and metronomes, then zeroes the
     * beat and enable counters, the completed and saved flags, and the shared and local tallies.
     * Statistics are reset only here and in restartExercise, not at each block switch, so every
     * block row holds the tallies since the phase started.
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
     * Total seconds shown in the picker. For example, 02 and 05 give 125.
     */
    private int getCurrentDuration() {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString())*60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Counts one-minute blocks, rounding a partial minute up: 90000 ms is 1 whole minute plus 30
     * s, so 2 blocks, while 60000 ms gives exactly 1. The unscheduled branch reads the labels
     * instead: the minutes, plus one unless the seconds show "00".
     */
    private void setRhythms() {
        Integer time;

        if (isScheduled) {
            time = duration/(60*1000);
            if(duration/1000 - time*60 != 0)
                time += 1;
        } else {
            time = Integer.parseInt(tvMinutes.getText().toString());
            if(!"00".equals(tvSeconds.getText().toString()))
                time += 1;
        }

        // The array length sets nChanges, and therefore how many songs and metronomes setSongs and
        // setMetronomes create.
        exercisesBPM = new int[time];
        nChanges = time;

        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    private void setExerciseRhythms() {
        if (isScheduled) {
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString())  ;
            for(int i=0;i<exercisesBPM.length;i++)
                exercisesBPM[i] = bpm;
        } else {
            // Random rhythm: each block independently gets 30, 40 or 50 bpm, so neighbouring
            // blocks may repeat a value.
            if (rhythm == 3) {
                for(int i = 0; i < exercisesBPM.length; i++) {
                    Random random = new Random();
                    int index = random.nextInt(3);
                    int randomBPM;

                    if(index == 0)
                        randomBPM = 30;
                    else if(index == 1)
                        randomBPM = 40;
                    else
                        randomBPM = 50;

                    exercisesBPM[i] = randomBPM;
                }
            } else {
                // Predefined cases
                int bpm = 40;

                // Any other spinner position keeps the default of 40.
                if (rhythm == 0)
                    bpm = 30;
                else if (rhythm == 1)
                    bpm = 40;
                else if (rhythm == 2)
                    bpm = 50;

                // Fill all changes with the same frequency
                for (int i = 0; i < exercisesBPM.length; i++)
                    exercisesBPM[i] = bpm;
            }
        }
        // The first block's rate is published to Constants.SensorInfo.bpm so the shared algorithm
        // side sees it. update republishes it on each block switch.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = this.bpm;
    }

    /**
     * Picks one song per block from Constants.Music.music, at random and with repeats allowed.
     * playSong loads each one by name.
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String[] list = Constants.Music.music;

        for(int i = 0; i < nChanges; i++) {
            Random rand = new Random();
            int n = rand.nextInt(list.length);
            songs.add(list[n]);
        }
    }

    /**
     * One metronome per block, in block order, so metronomes.get(index) matches
     * exercisesBPM[index]. It reads isMetronome, so the settings must be set before this runs.
     */
    private void setMetronomes() {
        metronomes = new ArrayList<>();
        for(int bpm : exercisesBPM)
            createNewMetronome(bpm);
    }

    /**
     * Reuses the manager and generator kept in Constants, registers this activity for sensor
     * callbacks and creates the classifier only once. The old streaming listener is removed before
     * a new one is added, so re-entering the instruction screen for phase 1 does not stack
     * listeners. The listener sets the shared streaming flag once the generator reports STREAMING.
     */
    private void initService() {
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        if (algorithm == null)
            initAlgorithm();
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

    /**
     * Clears the shared start timestamp and creates the classifier used by onDataReceived, with
     * the "FrontalF4" label and the shared window size.
     */
    private void initAlgorithm() {
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "FrontalF4", Constants.Algorithms.winSize);
    }

    /**
     * Sets the folder, relative to external storage, into which moveSensorsFiles renames the
     * sensor files. A non-empty current user adds a subfolder named after that user.
     */
    private void setPath() {
        // Set the path to save test files
        Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal";
        if (Constants.Files.current_user != "" && Constants.Files.current_user != null) {
            Constants.Files.filepath = Constants.Files.filepath + "/" + Constants.Files.current_user;
        }
    }

    private void setParameters() {
        // Set the exercise type used by the algorithms
        Constants.Algorithms.exerciseType = "FrontalF4";
    }

    /**
     * Builds the five instruction pages in order: an introduction, then the first raise, the
     * second raise, the first lower and the second lower. Phase 0 gives right-then-left texts and
     * phase 1 swaps the sides and images, matching setVoiceInstructions page by page.
     */
    private void setInstructions() {
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.ft4_instructions);
        bundle.putInt("instruction", R.string.frontal_initial);
        bundle.putInt("image", R.drawable.frontalinstruction1);
        MotorTrainingInstruction fragment1 = new MotorTrainingInstruction();
        fragment1.setArguments(bundle);


        bundle = new Bundle();
        bundle.putInt("title", R.string.ft4_instructions);
        if (phase == 0) {
            bundle.putInt("instruction", R.string.frontal_raise_right_arm_first);
            bundle.putInt("image", R.drawable.frontalinstruction3);
        } else {
            bundle.putInt("instruction", R.string.frontal_raise_left_arm_first);
            bundle.putInt("image", R.drawable.frontalinstruction4);
        }
        MotorTrainingInstruction fragment2 = new MotorTrainingInstruction();
        fragment2.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.ft4_instructions);
        if (phase == 0)
            bundle.putInt("instruction", R.string.frontal_raise_left_arm);
        else
            bundle.putInt("instruction", R.string.frontal_raise_right_arm);
        bundle.putInt("image", R.drawable.frontalinstruction2);
        MotorTrainingInstruction fragment3 = new MotorTrainingInstruction();
        fragment3.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.ft4_instructions);
        if (phase == 0) {
            bundle.putInt("instruction", R.string.frontal_lower_right_arm);
            bundle.putInt("image", R.drawable.frontalinstruction4);
        } else {
            bundle.putInt("instruction", R.string.frontal_lower_left_arm);
            bundle.putInt("image", R.drawable.frontalinstruction3);
        }
        MotorTrainingInstruction fragment4 = new MotorTrainingInstruction();
        fragment4.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.ft4_instructions);
        if (phase == 0)
            bundle.putInt("instruction", R.string.frontal_lower_left_arm);
        else
            bundle.putInt("instruction", R.string.frontal_lower_right_arm);
        bundle.putInt("image", R.drawable.frontalinstruction1);
        MotorTrainingInstruction fragment5 = new MotorTrainingInstruction();
        fragment5.setArguments(bundle);

        // add all fragments to array
        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
        fragments.add(fragment4);
        fragments.add(fragment5);
    }

    /**
     * Shows the exercise screen with the back button, the play/stop button, the feedback labels,
     * the timer and the first movement image. Nothing starts until the play button is pressed.
     */
    private void start() {
        try {
            // 0
            setContentView(R.layout.body_movement_exercise);

            // 1
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Exit from the exercise screen. It stops speech, beats, tones, music and streaming,
            // stores a row marked not completed when the interval lists exist, and writes the file
            // if storage is enabled. It then moves the sensor files and returns to the
            // recommendations screen when scheduled, or to the upper-limbs menu otherwise.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (speak != null)
                        speak.shutdown();

                    if (metronome != null) {
                        for (Metronome metronome : metronomes)
                            metronome.pause();
                    }

                    // Stop tones
                    if (tones != null)
                        tones.stopTone();

                    // Stop music
                    if (mediaPlayer != null)
                        mediaPlayer.stop();

                    /* Write text files */
                    isExerciseCompleted = false;
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    // Exit back to menu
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

            // 2
            // UI EXERCISE
            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);

            // 3
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            // 4
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            // 5
            images = (ImageView) findViewById(R.id.imgInstructions);
            // moveInstruction[0] is the starting pose. The beat handler moves on to index 1 on the
            // first beat.
            if (nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);

        } catch (Exception exc) {
            Log.v(LOGGER_TAG, "Exception: " + exc.toString());
        }
    }

    private int enableCounter;
    /**
     * Starts a phase. It swaps the button to stop and disables it for five ticks, starts music and
     * the first block's metronome through restart, marks the exercise as started in Constants,
     * seeds both interval clocks and runs the countdown for the whole duration. Calling it again
     * cancels the previous countdown before starting a new one.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;
        if(Constants.SensorInfo.useSensors == "Yes" && !isConnectionLostListenerAdded) {
            isConnectionLostListenerAdded = true;
            // Adds the listener on the first run only. It clears the sensor names when the
            // connection is lost, and later result rows then show those sensors as not connected.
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

        // Remaining time shown as mm:ss. For example, 75000 ms left is 75 s, or 1 minute and 15
        // seconds, shown as 01:15.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            public void onTick(long millisUntilFinished) {
                int time = (int) (millisUntilFinished / 1000);

                int minutes = time / 60;
                String minutesString = minutes > 9 ? String.valueOf(minutes) : "0" + String.valueOf(minutes);
                int seconds = time - (minutes * 60);
                String secondsString = seconds > 9 ? String.valueOf(seconds) : "0" + String.valueOf(seconds);

                String currentTime = minutesString + ":" + secondsString;

                tvTimer.setText(currentTime);

                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS)
                    playButton.setEnabled(true);
            }

            // Timer end. It stores a row marked completed, then either opens the between-phase
            // screen after phase 0 or, after the last phase, stops streaming, writes the file,
            // moves the sensor files and shows the end screen. The row is stored first because
            // finishPhase and finishTest set isResultSaved, which makes onBackPressed skip storing
            // it.
            public void onFinish() {
                // Stop all metronomes
                for (Metronome metronome : metronomes)
                    metronome.pause();

                // Stop music
                if (mediaPlayer != null)
                    mediaPlayer.stop();

                if (metronome != null)
                    metronome.pause();

                isExerciseCompleted = true;

                getTestResult();
                enableCounter = 0;

                // Finish phase
                if (phase < maxPhase - 1)
                    finishPhase();
                else {
                    // Finish test
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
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
     * Starts audio for the current block. It cancels any old countdown, plays the block's song if
     * music is on, selects the block's metronome and launches it after DELAY_TIME_START_METRONOME
     * ms.
     */
    private void restart() {
        init();

        if (isMusic)
            playSong();

        metronome = metronomes.get(index);

        metronomeLauncher = new launchMetronome();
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

    private void init() {
        if (timer != null)
            timer.cancel();
    }

    // Set the movement images for each phase
    private void setMoves() {
        maxPhase = 2;
        nMovements = 4;

        // Five frames: index 0 is the rest pose shown before the first beat, and indexes 1 to 4
        // are cycled by the beat handler. Phase 1 swaps frames 1 and 3 relative to phase 0,
        // mirroring which arm moves first.
        if(phase == 0)
            moveInstruction = new int[]{R.drawable.frontalmove1, R.drawable.frontalmove3, R.drawable.frontalmove2, R.drawable.frontalmove4, R.drawable.frontalmove1};
        else
            moveInstruction = new int[]{R.drawable.frontalmove1, R.drawable.frontalmove4, R.drawable.frontalmove2, R.drawable.frontalmove3, R.drawable.frontalmove1};
    }

    /**
     * Stop pressed. It halts the beats, the countdown and the music, clears the playing and
     * started flags, stores a row marked not completed, and then follows the same phase or end
     * routing as the timer's onFinish.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for (Metronome metronome : metronomes)
            metronome.pause();

        if (timer != null)
            timer.cancel();

        // Stop music
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;


        getTestResult();
        // Finish phase
        if (this.phase < this.maxPhase - 1)
            finishPhase();
        else {
            // Finish test
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }
            if (preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
            }

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                // Hands the manager and generator back to Constants and clears the streaming flag,
                // so the play button needs that flag set again before the next run can start.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Appends one CSV row to the inherited results list, in header order: the time, the phase, the
     * current block's bpm and duration, the settings, the eight left/right tallies, the mean
     * interval per side in ms, the sensor connection flags, and the completed and scheduled flags.
     * Nothing is written to disk here; writeFile does that later.
     */
    private void getTestResult() {
        double[] values;

        values = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++) {
            values[i] = leftBPM.get(i);
        }
        Statistics stats = new Statistics(values);
        double leftMean = stats.getMean();
        String left = String.format(Locale.ENGLISH, "%.2f", leftMean);

        values = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++) {
            values[i] = rightBPM.get(i);
        }
        stats = new Statistics(values);
        double rightMean = stats.getMean();
        String right = String.format(Locale.ENGLISH, "%.2f", rightMean);

        StringBuilder result = new StringBuilder();
        String currentDateandTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A side counts as connected only when its sensor name is set. The connection-lost
        // listener and the no-sensor path both clear the names.
        boolean isLeftConnected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRightConnected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        result.append(currentDateandTime + ", ")
                .append(Integer.toString(phase) + ", ")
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
                .append(left + ", ")
                .append(right + ", ")
                .append(Boolean.toString(isLeftConnected) + ", ")
                .append(Boolean.toString(isRightConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(result));
    }

    /**
     * Builds "F4_", then the time to the second, then "_" and the test file name, so each write
     * gets a new name unless two writes fall within the same second.
     */
    private String getFilenameExercise() {
        String currentDateandTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        String filename = "F4_" + currentDateandTime + "_" + test;

        return filename;
    }

    /**
     * Picks the end-screen message and updates the stored bests. Without sensors it returns the
     * generic end message. With sensors, phase 0 uses the phase 1 keys and phase 1 the phase 2
     * keys. Beating any last result (more movements, fewer errors or more in-time movements) gives
     * the new-best message. Reaching or passing a stored best saves that best and gives the record
     * message, which wins when both apply.
     */
    private String getFeedbackMessage() {
        String message = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] values;

            values = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++) {
                values[i] = leftBPM.get(i);
            }
            Statistics stats = new Statistics(values);
            double leftMean = stats.getMean();

            values = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++) {
                values[i] = rightBPM.get(i);
            }
            stats = new Statistics(values);
            double rightMean = stats.getMean();
            // The totals are computed here as well as in getFeedbackImage. updateLastResults
            // stores these fields, so it has to run after one of these two methods.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int leftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int rightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            if (phase == 0) {
                if (totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultF4Phase1() || rightErrors + leftErrors < preferences.getLastErrorsResultF4Phase1() || rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultF4Phase1())
                    message = getResources().getString(R.string.feedback_newBestResult);
                // Uses >=, so a tie also rewrites the best and shows the record message.
                // getFeedbackImage must therefore run before this method, while the old best is
                // still stored; otherwise its strict award test would compare against the value
                // just saved.
                if (totalRightMovements + totalLeftMovements >= preferences.getBestCorrectResultF4Phase1()) {
                    preferences.setBestCorrectResultF4Phase1(totalRightMovements + totalLeftMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if (rightMovementsInTime + leftMovementsInTime >= preferences.getBestMRTResultF4Phase1()) {
                    preferences.setBestMRTResultF4Phase1(rightMovementsInTime + leftMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultF4Phase2() || leftErrors + rightErrors < preferences.getLastErrorsResultF4Phase2() || leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultF4Phase2())
                    message = getResources().getString(R.string.feedback_newBestResult);
                if (totalLeftMovements + totalRightMovements >= preferences.getBestCorrectResultF4Phase2()) {
                    preferences.setBestCorrectResultF4Phase2(totalLeftMovements + totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if (leftMovementsInTime + rightMovementsInTime >= preferences.getBestMRTResultF4Phase2()) {
                    preferences.setBestMRTResultF4Phase2(leftMovementsInTime + rightMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }

        return message;
    }

    /**
     * Award overrides diploma, and all comparisons are strict. The totals are set here from the
     * current tallies, as getFeedbackMessage does.
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;
        totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
        totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

        if (Constants.SensorInfo.useSensors == "Yes") {
            if (phase == 0) {
                if (totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultF4Phase1() || rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultF4Phase1())
                    image = R.drawable.icon_diploma;
                if (totalRightMovements + totalLeftMovements > preferences.getBestCorrectResultF4Phase1() || rightMovementsInTime + leftMovementsInTime > preferences.getBestMRTResultF4Phase1())
                    image = R.drawable.icon_award;
            } else {
                if (totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultF4Phase2() || leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultF4Phase2())
                    image = R.drawable.icon_diploma;
                if (totalLeftMovements + totalRightMovements > preferences.getBestCorrectResultF4Phase2() || leftMovementsInTime + rightMovementsInTime > preferences.getBestMRTResultF4Phase2())
                    image = R.drawable.icon_award;
            }
        }

        return image;
    }

    /**
     * Saves this phase's total movements and in-time movements as the last results that the next
     * run compares against. It reads totalLeftMovements and totalRightMovements, so
     * getFeedbackImage or getFeedbackMessage must set them first, as finishPhase and finishTest
     * do.
     */
    private void updateLastResults() {
        if (phase == 0) {
            preferences.setLastCorrectResultF4Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultF4Phase1(leftMovementsInTime + rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultF4Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultF4Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Length in ms of the current block: a full minute, or the remainder for a final partial
     * block. For example, with duration 90000 at index 1, 90000 - 120000 is negative, so the
     * result is 90000 - 60000 = 30000. At index 0 the result is 60000.
     */
    private int getDurationChange() {
        int time;

        if (duration - (index+1)*60*1000 < 0)
            time = duration - index*60*1000;
        else
            time = 60*1000;

        return time;
    }

    /**
     * Renames the two raw sensor files named in Constants.Files from HOOP/motor/ into the folder
     * chosen by setPath, adding "F4_" and a Left_ or Right_ tag. A file that does not exist is
     * skipped. The variable named dst holds the second source file.
     */
    private void moveSensorsFiles() {
        String srcDir = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String dstDir = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File src = new File(srcDir, Constants.Files.filename1);
        File dst = new File(srcDir, Constants.Files.filename2);

        // The part of each stored name before the first underscore is the sensor prefix, and only
        // filename1's prefix is compared with the left sensor name. On a match, filename1 is
        // tagged left and filename2 right; otherwise the tags swap. If the left name was cleared,
        // for example after a lost connection, filename1 is tagged right.
        String sensor = Constants.Files.filename1.split("_")[0];
        String sensor1 = Constants.Files.filename2.split("_")[0];

        String filename1 = "", filename2 = "";
        if (Constants.SensorInfo.nameLeftSensor.equals(sensor)) {
            filename1 = "F4_" + "Left_" + Constants.Files.filename1;
            filename2 = "F4_" + "Right_" + Constants.Files.filename2;
        } else {
            filename1 = "F4_" + "Right_" + Constants.Files.filename1;
            filename2 = "F4_" + "Left_" + Constants.Files.filename2;
        }

        if (src.exists()) {
            src.renameTo(new File(dstDir, filename1));
        }
        if (dst.exists()) {
            dst.renameTo(new File(dstDir, filename2));
        }
    }

    /**
     * Resets the shared classifier state before each run: the first-timestamp and first-frame
     * flags, the feedback texts, the timing values and counters, and min/max reaction times of 270
     * and 1200. hasNext is true for phase 0 and false for phase 1.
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
        Constants.Algorithms.min_reaction_time = 270;
        Constants.Algorithms.max_reaction_time = 1200;

        if (phase == 0) {
            Constants.Algorithms.hasNext = true;
        } else {
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Zeroes the shared per-side tallies and interval lists in Constants.Statistics and
     * Constants.Algorithms, then the local positions, timestamps, tallies, interval lists and
     * totals.
     */
    private void restartStatistics() {
        // Statistics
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

        // Statistics
        leftMovementsInTime = 0;
        leftMovementsOutOfTime = 0;
        rightMovementsInTime = 0;
        rightMovementsOutOfTime = 0;
        leftErrorsInTime = 0;
        leftErrorsOutOfTime = 0;
        rightErrorsInTime = 0;
        rightErrorsOutOfTime = 0;

        // Statistics
        leftBPM = new ArrayList<>();
        rightBPM = new ArrayList<>();
        totalLeftTimes = new ArrayList<>();
        totalRightTimes = new ArrayList<>();

        // Statistics
        totalRightMovements = 0;
        totalLeftMovements = 0;
    }

    /**
     * Repeat from the end screen. It re-reads the scheduling extras, returns to phase 0 and block
     * 0, restarts streaming when sensors are used and resets the state. It then shows the settings
     * screen or, when scheduled, goes straight to the exercise screen; the instruction pager is
     * not shown again.
     */
    private void restartExercise() {
        // Get whether is scheduled or not
        checkIsScheduled();

        // Parameters
        phase = 0;
        setMoves();
        setPath();
        setParameters();

        // Initialize Parameters
        phase = 0;
        isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            // Set here directly, so the play button's streaming check passes on the repeated run.
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;
        restartAlgorithmParameters();
        restartStatistics();
        if (!isScheduled)
            selectPreferences();
        else {
            initParameters();
            start();
        }
    }

    /**
     * Runs once per beat while playing. It classifies each side's current position as correct or
     * error, in time or out of time, and records an interval whenever a position has changed since
     * the previous beat.
     */
    private void updateStatistics() {
        int leftPosition;
        int rightPosition;

        // In phase 1, the right position feeds the left tallies and the left position feeds the
        // right ones, so this swap carries into the CSV columns and the stored results.
        if (phase == 0) {
            leftPosition = Constants.Statistics.leftPosition;
            rightPosition = Constants.Statistics.rightPosition;
        } else {
            leftPosition = Constants.Statistics.rightPosition;
            rightPosition = Constants.Statistics.leftPosition;
        }

        // Movements Correct In Time
        if (Constants.Statistics.isMovementInTime) {
            // The two tests per side are complementary, so each beat adds exactly one count per
            // side. A valid position that differs from the last one is correct, while -1 or an
            // unchanged position is an error. For example, last 1 and now 2 gives correct; 2 again
            // on the next beat gives an error.
            if (leftPosition != -1 && leftPosition != lastLeftPosition) {
                leftMovementsInTime++;
            }
            if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                leftErrorsInTime++;
            }

            if (rightPosition != -1 && rightPosition != lastRightPosition) {
                rightMovementsInTime++;
            }
            if (rightPosition == -1 || rightPosition == lastRightPosition) {
                rightErrorsInTime++;
            }
        } else {
            // Update Correct or Errors
            if (leftPosition != -1 && leftPosition != lastLeftPosition) {
                leftMovementsOutOfTime++;
            }
            if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                leftErrorsOutOfTime++;
            }

            if (rightPosition != -1 && rightPosition != lastRightPosition) {
                rightMovementsOutOfTime++;
            }
            if (rightPosition == -1 || rightPosition == lastRightPosition) {
                rightErrorsOutOfTime++;
            }
        }

        // Any change of position, including to or from -1, records an interval. The value is the
        // time since the previous change, in ms. The first entry is taken against the start time
        // seeded by startExercise.
        if (leftPosition != lastLeftPosition) {
            double timer = System.currentTimeMillis();
            leftBPM.add(timer - lastLeftTimestamp);
            lastLeftTimestamp = timer;
        }
        if (rightPosition != lastRightPosition) {
            double timer = System.currentTimeMillis();
            rightBPM.add(timer - lastRightTimestamp);
            lastRightTimestamp = timer;
        }

        // Stored after the comparisons, so a -1 also becomes the last position and the next valid
        // one then counts as a change.
        lastLeftPosition = leftPosition;
        lastRightPosition = rightPosition;
    }

    /**
     * Between-phase screen. It marks the stored row as saved, shows the image and message for this
     * phase, saves the last results when sensors are used, hides the repeat button and turns the
     * exit button into a next-phase button. No file is written here, so this phase's rows are
     * still in results when the last phase writes the file.
     */
    private void finishPhase() {
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        // Imagen
        ImageView imgTest = (ImageView) findViewById(R.id.imgInstruction);
        // The image is chosen before the message because getFeedbackImage must compare with the
        // stored bests before getFeedbackMessage may overwrite them. updateLastResults follows
        // both, so both comparisons use the previous run's last results.
        imgTest.setBackgroundResource(getFeedbackImage());

        // Mensaje
        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes")
            updateLastResults();

        // ButtonNextTest
        Button buttonNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNextTest, "Montserrat-Light.ttf", this);
        buttonNextTest.setVisibility(View.INVISIBLE);

        // ButtonNext
        Button buttonNext = (Button) findViewById(R.id.buttonEndExit);
        buttonNext.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNext, "Montserrat-Light.ttf", this);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Moves to phase 1 and block 0 and rebuilds the instruction screen. With maxPhase
                // 2 and the call only made from phase 0, the finishTest branch is not reached from
                // here.
                phase++;
                isPlay = false;
                index = 0;

                if (phase >= maxPhase)
                    finishTest();
                else
                    infoTest();
            }
        });
    }

    /**
     * End screen after the last phase. It uses the same image, message and last-result order as
     * finishPhase. Its repeat button calls restartExercise. Its exit button returns the shared
     * sensor objects to Constants, clears the names and flags, and opens the recommendations
     * screen when scheduled or the exercises screen otherwise.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            // 0
            setContentView(R.layout.activity_end_test);

            // 1
            // Imagen
            ImageView imgTest = (ImageView) findViewById(R.id.imgInstruction);
            imgTest.setBackgroundResource(getFeedbackImage());

            // Mensaje
            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes")
                updateLastResults();

            // 2
            // ButtonStart
            Button buttonStart = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonStart.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            buttonStart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    restartExercise();
                }
            });

            // 3
            // ButtonEnd
            Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
            buttonEndTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
            buttonEndTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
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
        } catch (Exception exc) {
        }
    }

    /**
     * Draws one dot per page, filled at the given position and hollow elsewhere. For example,
     * position 1 of 5 gives hollow, filled, hollow, hollow, hollow.
     */
    private void setDots(int position) {
        String text = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position)
                text += " \u25CF ";
            else
                text += " \u25CB ";
        }
        tvDots.setText(text);
    }

    /**
     * Silences current speech and speaks the text of the page at the given position. The texts
     * mirror by phase as in setInstructions, and positions above 4 say nothing.
     */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_initial));
        }
        if (position == 1) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.frontal_raise_right_arm_first));
            else
                speak.speakFlush(getResources().getString(R.string.frontal_raise_left_arm_first));
        }
        if (position == 2) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.frontal_raise_left_arm));
            else
                speak.speakFlush(getResources().getString(R.string.frontal_raise_right_arm));
        }
        if (position == 3) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.frontal_lower_right_arm));
            else
                speak.speakFlush(getResources().getString(R.string.frontal_lower_left_arm));
        }
        if (position == 4) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.frontal_lower_left_arm));
            else
                speak.speakFlush(getResources().getString(R.string.frontal_lower_right_arm));
        }
    }

    /**
     * Every block gets a metronome even when the metronome switch is off; only the value passed to
     * the two sound setters changes (500.0 or 0.0). Each metronome gets its own handler from
     * getHandler, which carries the per-beat logic.
     */
    private void createNewMetronome(int bpm) {
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if (isMetronome) {
            metronome.setBeatSound(500.0);
            metronome.setSound(500.0);
        } else {
            metronome.setBeatSound(0.0);
            metronome.setSound(0.0);
        }
        metronomes.add(metronome);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Serves the pages straight from fragments, so that list must be filled before the adapter is
     * set, as infoTest does.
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
     * Matches the media player completion callback. On a new thread it pauses the current
     * metronome, spins until the field becomes null (the launcher's cancel does that), then
     * creates a metronome with 440 and the current bpm, with both sounds at 0.0. It neither adds
     * this metronome to metronomes nor launches it.
     */
    public void onCompletion(MediaPlayer mp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while(metronome != null);
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0.0);
                metronome.setSound(0.0);

            }
        }).start();
    }

    /**
     * Returns a new handler for one metronome. Created on the UI thread in createNewMetronome, it
     * runs its messages there, where views may be changed. Each message is one beat.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message message) {
                Log.e("BEEP", "BEEP");
                beep = false;

                // Beat work happens only while playing: advancing the image, copying the feedback
                // texts, counting beats toward the block switch and updating the statistics.
                if (isPlay) {
                    counterAux++;

                    // counterAux reaches 1 and resets on every message, so counter advances by one
                    // per beat. With nMovements at 4, counter runs 1, 2, 3, 4, 1, and so on.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if (counter > nMovements)
                        counter = 1;

                    // Update image
                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    // Update exercise feedback
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    // Update timer
                    timerCounter++;
                    // bpm beats at bpm beats a minute make one minute, for example 40 beats at 40
                    // bpm, so the handler switches to the next block at that point. The last block
                    // has no successor and runs until the countdown ends.
                    if (timerCounter == bpm && isPlay) {
                        if (index < nChanges-1)
                            update();
                    }

                    // Update statistics
                    if(isPlay)
                        updateStatistics();
                }

                // Sets beep back to true half a beat later, using integer division: 60000 / bpm /
                // 2 ms, for example 750 ms at 40 bpm.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, 60000 / bpm / 2);
            }
        };
    }

    /**
     * Plays the current block's song at half volume, releasing the previous player first. The
     * resource is looked up by name with no default type, so each entry of Constants.Music.music
     * must carry its resource type in the name.
     */
    private void playSong() {
        if(mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        String song = songs.get(index);

        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    private int timerCounter;
    /**
     * Switches to the next one-minute block. It stores the finished block's row as completed,
     * stops its metronome, advances index, swaps the song, publishes the new bpm and launches the
     * next metronome after the start delay. timerCounter is reset last, so the new block counts
     * only its own beats.
     */
    private void update() {
        // Store the results of the finished change
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null)
            metronome.pause();

        // Calls the launcher's own no-argument cancel, which stops the current metronome and sets
        // the field to null.
        if(metronomeLauncher != null)
            metronomeLauncher.cancel();

        index++;

        if(mediaPlayer != null)
            mediaPlayer.stop();

        if(isMusic)
            playSong();

        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = this.bpm;

        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();

        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();

        // Reset timer counter
        timerCounter = 0;
    }

    /**
     * Runs the current metronome off the UI thread. When play() returns a beat count, nbeats keeps
     * that count minus 2, and if the field still holds that metronome it is stopped and set to null.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        /**
         * Reads the field once, so a block switch during play does not change which metronome this
         * task handles. If update has already replaced the field, the new metronome is left
         * running.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Metronome current = metronome;
            if (current != null) {
                int beats = current.play();
                nbeats = beats - 2;
                if (metronome == current)
                    cancel();
            }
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
     * Reads the scheduling extras before building the instruction screen. If the isScheduled extra
     * is missing, the resulting exception is caught and logged, and the instruction screen is not
     * built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Get whether is scheduled or not
            checkIsScheduled();

            // Show instructions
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
     * Also stops speech, the countdown, every metronome and the music, and releases the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        if (speak != null)
            speak.shutdown();

        if (timer != null)
            timer.cancel();

        if (this.metronome != null) {
            for (Metronome metronome : metronomes)
                metronome.pause();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * All sensors are gone: the generator is marked disconnected and both offsets are cleared, so
     * the next streaming start is treated as the first.
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if (Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();
    }

    /**
     * offset keeps the time of the first streaming start. After a stop, pauseOffset becomes the
     * total paused time: a stop at 10000 and a resume at 13000 give 3000. A second stop at 20000
     * keeps 3000 in oldPauseOffset, and a resume at 22000 gives 2000 + 3000 = 5000.
     */
    @Override
    public void onAllSensorsStreaming() {
        if(offset == 0)
            offset = System.currentTimeMillis();

        if(pauseOffset != 0)
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    /**
     * A successful scan moves the generator to CONNECTING; a failed scan disconnects the sensors.
     */
    @Override
    public void onScanResult(boolean scanSuccessful) {
        if (scanSuccessful)
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor parent) {

    }

    /**
     * Records the stop time and keeps the pause total so far, which onAllSensorsStreaming adds to
     * on resume.
     */
    @Override
    public void onStopStreaming(AbstractSensor parent) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only battery-level changes are forwarded to the generator's listeners; other messages are
     * dropped.
     */
    @Override
    public void onMessageReceived(AbstractSensor sender, Object... args) {
        if (args[0] instanceof SensorMessage) {
            SensorMessage state = (SensorMessage) args[0];
            switch (state) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sender, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows a toast, sets CONNECTION_LOST on the generator and disconnects the sensors.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    /**
     * Handles one sensor frame. Frames are ignored unless sensors are used and the generator is
     * streaming. Otherwise the frame becomes a seven-value sample, is classified, and the result
     * is stored in the shared left or right output for the algorithm side to read.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {
        if (Constants.SensorInfo.useSensors != "Yes")
            return;

        if (mSensorEventGenerator.getState() != SensorState.STREAMING)
            return;

        if(!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }
        float[] data = new float[7];

        // Layout: a timestamp, three gyroscope values and three accelerometer values. Both groups
        // take the sensor's Y, negated X and Z, in that order, each group scaled by its own
        // factor.
        data[0] = (float) frame.getTimestamp();
        data[1] = (float) frame.getGyroY() * 0.0625f;
        data[2] = (float) -frame.getGyroX() * 0.0625f;
        data[3] = (float) frame.getGyroZ() * 0.0625f;
        data[4] = (float) frame.getAccelY() * 0.0005f;
        data[5] = (float) -frame.getAccelX() * 0.0005f;
        data[6] = (float) frame.getAccelZ() * 0.0005f;

        // A frame is left when its sensor's text up to the first colon equals the left sensor
        // name. Every other frame, including any arriving after the names are cleared, is treated
        // as right.
        boolean isLeft = Objects.equals(frame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);
        String output = algorithm.classify(data, isLeft);

        if(isLeft) {
            Constants.Algorithms.outputL = output;
        } else {
            Constants.Algorithms.outputR = output;
        }
    }

    /**
     * System back. It stops speech, beats, tones, music and streaming, and stores a row marked not
     * completed unless a between-phase or end screen already did. It writes the file when storage
     * is on, moves the sensor files, and returns to the recommendations screen or the upper-limbs
     * menu, clearing the activities above it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (speak != null)
            speak.shutdown();

        if (metronome != null) {
            for (Metronome metronome : metronomes)
                metronome.pause();
        }

        // Stop tones
        if (tones != null)
            tones.stopTone();

        // Stop music
        if (mediaPlayer != null)
            mediaPlayer.stop();

        /* Write text files */
        isExerciseCompleted = false;
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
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

    /**
     * Reacts to the Bluetooth enable request: a refusal shows a toast, and approval sets the
     * shared permission flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Bluetooth enable request
        if (requestCode == 47789) {
            switch (resultCode) {
                case RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                case RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // BLE permissions request
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else {
                // Only the first permission's result is checked. A refusal shows a message only
                // when that permission is a location permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Constants.SensorInfo.isBlePermission = true;
                } else {
                    String permissionError = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                        permissionError = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }
                    if (!permissionError.equals("")) {
                        Toast.makeText(this, permissionError, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Spinner adapter that applies the Montserrat-Light font from assets to each row. Both methods
     * load the typeface again on every call, and both build their rows with the base getView.
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            Typeface myFont = Typeface.createFromAsset(FrontalExerciseF4.this.getAssets(), "fonts/Montserrat-Light.ttf");
            row.setTypeface(myFont);
            return row;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) super.getView(position, convertView, parent);
            Typeface myFont = Typeface.createFromAsset(FrontalExerciseF4.this.getAssets(), "fonts/Montserrat-Light.ttf");
            row.setTypeface(myFont);
            return row;
        }
    }
}
