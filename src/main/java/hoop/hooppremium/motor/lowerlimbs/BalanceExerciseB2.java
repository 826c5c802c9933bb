/*
 * Runs a two-phase lower-limb balance exercise as a sequence of screens: instruction pages, a
 * settings screen that scheduled sessions skip, a timed run paced by metronome beats, and an end
 * screen after each phase. A session is cut into one-minute blocks, and each block has its own
 * tempo, metronome and optional song. Beat messages from the current block's metronome drive the
 * move image, the feedback texts, the block switches and the per-leg scoring, which reads leg
 * positions from shared Constants fields. When sensors are in use, incoming frames are scaled,
 * classified and stored per side in shared fields. Each finished block, phase or stop appends a
 * CSV row to the inherited results list, which is written at the end or on back navigation, and
 * the raw sensor files are then moved into the exercise folder. checkIsScheduled must run before
 * infoTest, and initParameters must run before start, because the block arrays and counters are
 * built there.
 */
package hoop.hooppremium.motor.lowerlimbs;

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

public class BalanceExerciseB2 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    /**
     * Tag passed to Log.v when the setup methods of this screen catch an exception.
     */
    private String LOGGER_TAG = "LOGGER_TAG BalanceExerciseB2:";
    /**
     * Suffix of every result file name; getFilenameExercise puts "B2_" and a time stamp in front
     * of it.
     */
    private String test = "FrontalSequentialBalance.csv";

    /**
     * CSV header with twenty columns; getTestResult builds each row by hand in this same order, so
     * a column added here must be appended there in the same place.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled \r\n";

    private Preferences preferences;

    /**
     * Holds the value returned by the metronome's play() minus two; the background task sets it
     * each time a metronome finishes playing.
     */
    private int nbeats = 0;
    /**
     * True only in rows written after a block switch or a timer finish; a stop by the user, a back
     * press and initParameters set it to false.
     */
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;
    /**
     * Read from the intent extras; when true, the settings screen is skipped and tempo, duration,
     * metronome and music come from the intent.
     */
    private boolean isScheduled = false;

    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Tick interval of the exercise countdown, so the mm:ss display refreshes once per second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with a count of countdown ticks, not with milliseconds: at one tick per second the
     * stop button unlocks about five seconds after the run starts.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Delay in milliseconds between starting a block's song, in restart or update, and launching
     * that block's metronome.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    /**
     * True from startExercise until a stop; the beat handler moves images and scores legs only
     * while it is set, and the play button uses it to choose between start and finish.
     */
    private boolean isPlay = false;
    private CountDownTimer timer = null;
    /**
     * Total run length in milliseconds, taken from the duration picker or from the scheduled
     * intent value in seconds times 1000.
     */
    private int duration;

    /**
     * Zero-based phase; phase 0 uses the right-leg texts first and phase 1 mirrors every
     * instruction, image and sensor role.
     */
    private int phase = 0;
    /**
     * Number of phases; setMoves sets it to 2, so phases 0 and 1 run and only phase 1 writes the
     * file.
     */
    private int maxPhase = 2;

    /**
     * Highest image index the beat counter reaches; setMoves sets it to 8 for the nine-entry image
     * arrays.
     */
    private int nMovements = 7;
    /**
     * Index into moveInstruction of the image for the current beat; it cycles from 1 to
     * nMovements, so index 0 is shown only before the first beat.
     */
    private int counter = 0;
    /**
     * Incremented and reset on the same beat, so counter advances exactly once per beat.
     */
    private int counterAux = 0;

    private TextView timeFeedback;

    //movement instructions
    private Button buttonLastPage;
    private Button buttonNextPage;
    private PagerAdapter mPagerAdapter;
    private ViewPager mPager;
    private TextView tvDots;
    private ArrayList<Fragment> fragments;
    private Button playButton;
    private int timerCounter;
    private TextView feedback;
    private TextView tvTimer;
    private ImageView images;
    private Button buttonPreferences;
    /**
     * Move images of the current phase in beat order, chosen by setMoves and indexed by counter.
     */
    private int[] moveInstruction;
    //Metronome settings
    private Button buttonStart;
    private Button buttonBack;
    private TextView tvMinutes;
    private TextView tvSeconds;

    /**
     * Pager page now shown; the repeat button speaks this page and the arrow buttons step from it.
     */
    private int currentInstructionPosition = 0;

    //Metronome
    private int nChanges = 1;
    /**
     * Block now playing; it selects the tempo, metronome and song, and is set back to zero before
     * each phase and each repeat.
     */
    private int index = 0;
    /**
     * Metronome of the block now playing; the background task can set it to null when playback
     * ends, so every use checks it for null first.
     */
    private Metronome metronome = null;
    private ArrayList<Metronome> metronomes;
    /**
     * Tempo of the current block in beats per minute; it also sets how many beats make up one
     * block and the half-beat delay in the beat handler.
     */
    private int bpm = 40;

    //music player
    private ArrayList<String> songs;
    /**
     * Player for the current block's song; playSong replaces it at each block and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer;

    //Rhythm
    private int rhythm;
    private Button buttonRepeat;
    /**
     * Set by the settings switch or forced true for scheduled sessions; it decides the sound
     * values each block's metronome is created with.
     */
    private boolean isMetronome;
    /**
     * When true, each block starts its own song before its metronome is launched.
     */
    private boolean isMusic;

    private Handler beepHandler = new Handler();
    /**
     * Background task that plays the current block's metronome; a new one is made for every block.
     */
    private launchMetronome l;
    /**
     * Cleared when a beat message arrives and set again half a beat later by the beat handler.
     */
    private Boolean beep = false;

    /**
     * One tempo per one-minute block, filled by setExerciseRhythms; index selects the current
     * entry.
     */
    private int[] exercisesBPM;

    /**
     * Replaced by the shared generator from Constants.Portabiles in initService whenever sensors
     * are used.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept in fields so each listener can be removed before it is added again, and once more in
     * onDestroy.
     */
    private SensorEventListener streamingListener, connectionLostListener;

    /**
     * Set by the first streaming frame, so Constants.Portabiles.startTimestamp is stored only once
     * per activity instance; nothing in this screen clears it.
     */
    private boolean isFirstTimestampCollected = false;

    /* Sensor Connection Components */
    private SensorFoundCallback mSensorFoundCallback;
    private BleServiceManager mServiceManager;

    /* Timestamps to calculate the sensors */
    private long offset;
    /**
     * Holds the stop time while streaming is stopped, and the total paused time in milliseconds
     * once streaming resumes.
     */
    private long pauseOffset;
    /**
     * Paused total saved when streaming stops and added back when it resumes.
     */
    private long oldPauseOffset;

    //statistics variables for each leg (right sensor & left sensor)
    private int lastLeftPosition = 0;
    /**
     * Time in milliseconds of the last left position change; each new change adds the difference
     * to leftBPM.
     */
    private double lastLeftTimestamp;
    private int leftMovementsInTime;
    private int leftMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    /**
     * Millisecond intervals between left position changes; their mean fills the "left mean bpm
     * (ms)" column, and rightBPM below fills the right one.
     */
    private ArrayList<Double> leftBPM;

    private int lastRightPosition = 0;
    private double lastRightTimestamp;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    private ArrayList<Double> rightBPM;

    /**
     * Correct movements per leg, in and out of time, summed by getFeedbackImage and
     * getFeedbackMessage and then stored by updateLastResults.
     */
    private int totalLeftMovements;
    private int totalRightMovements;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;

    /* Algorithm */
    private Algorithms algorithm;

    /**
     * Shows the instruction pages of the current phase and wires the screen. It runs at start-up
     * and again before phase 1, so the page list and the listeners are rebuilt each time. With
     * sensors it reattaches the shared service; without them it clears the sensor names, so result
     * rows record both sensors as not connected. The continue button leads to the settings screen,
     * or straight into the run for scheduled sessions.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) this.findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    setVoiceInstructions(currentInstructionPosition);
                                                }
                                            }
            );

            //exit exercise
            if (this.getIntent().getBooleanExtra("EXIT", false)) {
                // finish() does not return, so the rest of the method still runs before the
                // activity goes away.
                this.finish();
            }

            tvDots = (TextView) this.findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            // A new list on every call, so the second pass for phase 1 does not append to the nine
            // pages of phase 0.
            fragments = new ArrayList<Fragment>();

            setInstructions();

            speak.speakFlush(getResources().getString(R.string.balance_initial));

            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();

            // Built only after setInstructions has filled the list, because the adapter serves
            // pages straight from it.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;

            // Loads the move images of the current phase; start reads the first of them.
            setMoves();

            buttonLastPage = (Button) this.findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentInstructionPosition > 0) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition - 1);
                        // Setting the pager item fires onPageSelected, which speaks the new page
                        // and moves currentInstructionPosition.
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) this.findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops at the last of the nine pages.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // In this layout the continue button carries the buttonStart id.
            buttonPreferences = (Button) this.findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);

            //disable the next button until the personalize button is visible for the first time
            if (phase == 0 && !preferences.getInstructionsB2ViewedPhase1()) {
                // The viewed flag is stored per phase once the last page is reached, so only the
                // first visit of each phase starts with the button locked.
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if (phase == 1 && !preferences.getInstructionsB2ViewedPhase2()) {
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
                    // Scheduled sessions take their values from the intent and build the blocks at
                    // once.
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
     * Reads the isScheduled extra through toString, so a Boolean or a String value both work, but
     * the extra must be present. For scheduled sessions, metronome and music are forced on and the
     * duration extra, given in seconds, becomes milliseconds: 90 turns into 90000.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    //BPM and rhythm selection
    private void selectPreferences() {
        // Shows the settings screen with metronome and music switches, a rhythm spinner and a
        // duration picker that starts at 01:00. Start copies the choices into fields and then runs
        // initParameters before start, which needs the blocks and counters it builds.
        setContentView(R.layout.customize_motor_exercise);

        if (speak != null) {
            speak.silence();
        }

        buttonBack = (Button) this.findViewById(R.id.buttonBack);
        // The back button is hidden here, though its listener still stops playback and returns to
        // the instruction pages.
        buttonBack.setVisibility(View.GONE);

        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speak != null) {
                    speak.shutdown();
                }
                if (metronome != null) {
                    for (Metronome m : metronomes) {
                        m.pause();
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

        //Metronome
        TextView tvMetronome = (TextView) this.findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

        final Switch swMetronome = (Switch) this.findViewById(R.id.swMetronome);

        //Music
        TextView tvMusic = (TextView) this.findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch swMusic = (Switch) this.findViewById(R.id.swMusic);

        //Rhythm
        TextView tvSpeed = (TextView) this.findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) this.findViewById(R.id.spinner);

        // Spinner positions 0 to 3 become rhythm; setExerciseRhythms maps 0, 1 and 2 to fixed
        // tempos and 3 to a random tempo per block.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.exercisesRhythm, R.layout.spinner);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        //Duration
        TextView duration = (TextView) this.findViewById(R.id.tvDuration);
        duration.setText(R.string.duration);
        Utilities.setFont(duration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) this.findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) this.findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) this.findViewById(R.id.ibLess);
        ImageButton ibMore = (ImageButton) this.findViewById(R.id.ibMore);

        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer timer = getCurrentDuration();

                // Lower bound of 30 seconds: from 35 upward the value drops by five, so 01:00
                // becomes 00:55, while 30 stays 30.
                if (timer >= 35)
                    timer = timer - 5;

                // Splits the seconds into zero-padded minutes and seconds: 125 gives 02 and 05.
                Integer mins = timer / 60;
                Integer segs = (timer - mins * 60);

                String sMinutes = (mins < 10) ? "0" + mins : String.valueOf(mins);
                String sSeconds = (segs < 10) ? "0" + segs : String.valueOf(segs);

                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);
            }
        });

        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer timer = getCurrentDuration();

                // Upper bound of ten minutes: up to 595 the value grows by five, so 595 becomes
                // 600, shown as 10:00, and 600 stays.
                if (timer <= 595)
                    timer = timer + 5;

                Integer mins = timer / 60;
                Integer segs = (timer - mins * 60);

                String sMinutes = (mins < 10) ? "0" + mins : String.valueOf(mins);
                String sSeconds = (segs < 10) ? "0" + segs : String.valueOf(segs);

                tvMinutes.setText(sMinutes);
                tvSeconds.setText(sSeconds);
            }
        });

        buttonStart = (Button) this.findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               speak.silence();

                                               if (swMetronome.isChecked()) {
                                                   isMetronome = true;
                                               } else {
                                                   isMetronome = false;
                                               }

                                               if (swMusic.isChecked()) {
                                                   isMusic = true;
                                               } else {
                                                   isMusic = false;
                                               }

                                               // Spinner position; setExerciseRhythms turns it into
                                               // tempos.
                                               rhythm = spinner.getSelectedItemPosition();

                                               // Picker value in milliseconds: 02:30 gives (2 * 60
                                               // + 30) * 1000 = 150000.
                                               BalanceExerciseB2.this.duration = (((Integer.valueOf(tvMinutes.getText().toString()) * 60) + Integer.valueOf(tvSeconds.getText().toString())) * 1000);

                                               initParameters();
                                               start();
                                           }
                                       }
        );
    }

    /**
     * Prepares a run. It builds the block tempos, songs and metronomes, then zeroes the beat
     * counters, the completion and saved flags, the shared algorithm state and the local
     * statistics. It must run before start, because the beat handler and the countdown read what
     * it builds.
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
     * Picker value in seconds: 01 and 05 give 65.
     */
    private int getCurrentDuration() {
        return Integer.valueOf((Integer.valueOf(tvMinutes.getText().toString()) * 60) + Integer.valueOf(tvSeconds.getText().toString()));
    }

    //one rhythm change per started minute
    private void setRhythms() {
        // Rounding up to started minutes: a scheduled 90000 ms is 1 minute and 30 seconds, so two
        // blocks; a picker value of 00:30 gives one block and 10:00 gives ten. The three lists
        // built next all get this length.
        Integer size;

        if (isScheduled) {
            int minutes = duration / 60000;
            int seconds = (duration / 1000) - (minutes * 60);

            size = minutes;
            size = (seconds != 0) ? size + 1 : size;
        } else {
            size = Integer.parseInt(tvMinutes.getText().toString());
            size = (!tvSeconds.getText().toString().equals("00")) ? size + 1 : size;
        }

        exercisesBPM = new int[size];
        nChanges = size;

        // The tempo array must be filled before setMetronomes builds one metronome per entry.
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Fills one tempo per block. Scheduled sessions use the intent's bpm for every block.
     * Otherwise spinner position 0, 1 or 2 gives 30, 40 or 50 for all blocks, position 3 draws 30,
     * 40 or 50 at random for each block, and any other value falls back to 40.
     */
    private void setExerciseRhythms() {


        if (isScheduled) {
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());

            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = bpm;
            }

        } else {
            //generate random bpms
            if (rhythm == 3) {

                for (int i = 0; i < exercisesBPM.length; i++) {
                    // Each draw is independent, so neighbouring blocks may get the same tempo.
                    int r = new Random().nextInt(3);

                    int newBpm = (r == 0) ? 30 : (r == 1) ? 40 : 50;
                    exercisesBPM[i] = newBpm;
                }
            } else {

                int newBpm;
                if (rhythm == 0) {
                    newBpm = 30;
                } else if (rhythm == 1) {
                    newBpm = 40;
                } else if (rhythm == 2) {
                    newBpm = 50;
                } else {
                    newBpm = 40;
                }

                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = newBpm;
                }
            }
        }

        // Needs at least one block; the first tempo becomes the current one and is also published
        // in Constants.SensorInfo.bpm for code outside this screen.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Picks one song name per block at random from Constants.Music.music; the same song can be
     * picked for several blocks.
     */
    private void setSongs() {
        songs = new ArrayList<>();

        String[] music = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            int r = new Random().nextInt(music.length);
            String song = music[r];
            songs.add(song);
        }
    }

    /**
     * Builds the metronomes in block order, so metronomes.get(index) plays at exercisesBPM[index].
     */
    private void setMetronomes() {
        metronomes = new ArrayList<>();
        for (int b : exercisesBPM) {
            createNewMetronome(b);
        }
    }

    /**
     * Attaches this screen to the shared BLE service manager and event generator kept in
     * Constants.Portabiles, so sensor callbacks arrive here. The old streaming listener is removed
     * before a new one is added, because infoTest, and so this method, runs again for every phase.
     */
    private void initService() {
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Tests the generator's overall state rather than the state passed in, and only
                // ever sets the flag; finishExercise and finishTest clear it.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage msg) {
            }
        });
    }

    /**
     * Resets the shared start timestamp, which the first streaming frame sets again, and creates
     * the classifier that onDataReceived uses; onCreate calls this only when sensors are in use.
     */
    private void initAlgorithm() {
        Constants.Portabiles.startTimestamp = 0.0;
        algorithm = new Algorithms(getApplicationContext(), "BalanceB2", Constants.Algorithms.winSize);
    }

    /**
     * Result folder relative to external storage, with a sub-folder for the current user when one
     * is set; moveSensorsFiles moves files into it.
     */
    private void setPath() {
        Constants.Files.filepath = (Constants.Files.current_user != "" && Constants.Files.current_user != null) ? ("HOOP/motor/lowerlimbs/balance/" + Constants.Files.current_user) : ("HOOP/motor/lowerlimbs/balance");
    }

    /**
     * Marks the shared exercise type with the same name that initAlgorithm passes to the
     * classifier.
     */
    private void setParameters() {
        Constants.Algorithms.exerciseType = "BalanceB2";
    }

    /**
     * Builds the nine instruction pages: the balance_neutral text at every even index from 2 on,
     * and a leg move at indexes 1, 3, 5 and 7. Phase 0 orders the moves right forward, right
     * backward, left forward, left backward, and phase 1 swaps the legs. setVoiceInstructions
     * speaks the same texts by index, so the two must change together.
     */
    private void setInstructions() {
        Bundle instruction1 = new Bundle();
        instruction1.putInt("title", R.string.bt2_instructions);
        instruction1.putInt("instruction", R.string.balance_initial);
        instruction1.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction i1 = new MotorTrainingInstruction();
        i1.setArguments(instruction1);

        Bundle instruction2 = new Bundle();
        instruction2.putInt("title", R.string.bt2_instructions);

        if (phase == 0) {
            instruction2.putInt("instruction", R.string.frontal_balance_forward_right_leg);
            instruction2.putInt("image", R.drawable.balancefrontalinstruction2);
        } else {
            instruction2.putInt("instruction", R.string.frontal_balance_forward_left_leg);
            instruction2.putInt("image", R.drawable.balancefrontalinstruction4);
        }

        MotorTrainingInstruction i2 = new MotorTrainingInstruction();
        i2.setArguments(instruction2);

        Bundle instruction3 = new Bundle();
        instruction3.putInt("title", R.string.bt2_instructions);
        instruction3.putInt("instruction", R.string.balance_neutral);
        instruction3.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction i3 = new MotorTrainingInstruction();
        i3.setArguments(instruction3);

        Bundle instruction4 = new Bundle();
        instruction4.putInt("title", R.string.bt2_instructions);

        if (phase == 0) {
            instruction4.putInt("instruction", R.string.frontal_balance_backward_right_leg);
            instruction4.putInt("image", R.drawable.balancefrontalinstruction3);
        } else {
            instruction4.putInt("instruction", R.string.frontal_balance_backward_left_leg);
            instruction4.putInt("image", R.drawable.balancefrontalinstruction5);
        }

        MotorTrainingInstruction i4 = new MotorTrainingInstruction();
        i4.setArguments(instruction4);

        Bundle instruction5 = new Bundle();
        instruction5.putInt("title", R.string.bt2_instructions);
        instruction5.putInt("instruction", R.string.balance_neutral);
        instruction5.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction i5 = new MotorTrainingInstruction();
        i5.setArguments(instruction5);

        Bundle instruction6 = new Bundle();
        instruction6.putInt("title", R.string.bt2_instructions);

        if (phase == 0) {
            instruction6.putInt("instruction", R.string.frontal_balance_forward_left_leg);
            instruction6.putInt("image", R.drawable.balancefrontalinstruction4);
        } else {
            instruction6.putInt("instruction", R.string.frontal_balance_forward_right_leg);
            instruction6.putInt("image", R.drawable.balancefrontalinstruction2);
        }

        MotorTrainingInstruction i6 = new MotorTrainingInstruction();
        i6.setArguments(instruction6);

        Bundle instruction7 = new Bundle();
        instruction7.putInt("title", R.string.bt2_instructions);
        instruction7.putInt("instruction", R.string.balance_neutral);
        instruction7.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction i7 = new MotorTrainingInstruction();
        i7.setArguments(instruction7);

        Bundle instruction8 = new Bundle();
        instruction8.putInt("title", R.string.bt2_instructions);

        if (phase == 0) {
            instruction8.putInt("instruction", R.string.frontal_balance_backward_left_leg);
            instruction8.putInt("image", R.drawable.balancefrontalinstruction5);
        } else {
            instruction8.putInt("instruction", R.string.frontal_balance_backward_right_leg);
            instruction8.putInt("image", R.drawable.balancefrontalinstruction3);
        }

        MotorTrainingInstruction i8 = new MotorTrainingInstruction();
        i8.setArguments(instruction8);

        Bundle instruction9 = new Bundle();
        instruction9.putInt("title", R.string.bt2_instructions);
        instruction9.putInt("instruction", R.string.balance_neutral);
        instruction9.putInt("image", R.drawable.balancefrontalinstruction1);

        MotorTrainingInstruction i9 = new MotorTrainingInstruction();
        i9.setArguments(instruction9);

        // The order of this list is the order that the pager, the dots and the spoken instructions
        // all use.
        fragments.add(i1);
        fragments.add(i2);
        fragments.add(i3);
        fragments.add(i4);
        fragments.add(i5);
        fragments.add(i6);
        fragments.add(i7);
        fragments.add(i8);
        fragments.add(i9);
    }


    /*
        Start Exercise
     */
    private void start() {
        // Shows the run screen with a start button; nothing plays until it is pressed. Its back
        // button ends the session at once: it stops sound and streaming, stores a row if
        // statistics exist, writes the file if motor storage is on, moves the sensor files and
        // opens the menu that fits the session.
        try {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) this.findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speak != null) {
                        speak.shutdown();
                    }
                    if (metronome != null) {
                        for (Metronome m : metronomes) {
                            m.pause();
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

                    // The lists are null only until the first initParameters, so a row is stored
                    // whenever a run was prepared.
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    Intent intent;

                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
                    }

                    // CLEAR_TOP closes any screens stacked above the target when the target is
                    // already in the task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            feedback = (TextView) this.findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) this.findViewById((R.id.tvTimeFeedback));
            tvTimer = (TextView) this.findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            playButton = (Button) this.findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            images = (ImageView) this.findViewById(R.id.imgInstructions);

            // Shows index 0 of the phase's image array until the first beat moves the counter on.
            if (nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]);
            }

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * With sensors in use, a press starts the run only once the streaming flag is set, so earlier
     * presses do nothing; without sensors it starts at once. While a run is playing, the same
     * button finishes it.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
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

    /**
     * Countdown ticks since the run started; initParameters and the countdown's finish set it back
     * to zero.
     */
    private int enableCounter;

    /**
     * Starts a run. The stop button stays locked for the first ticks, music and the first
     * metronome start, both legs' timestamps are seeded with the current time, and a countdown
     * over the full duration updates the mm:ss display. When the countdown ends, the run is
     * recorded as completed and the screen moves to the next phase or, after the last phase,
     * stores the results and shows the final screen.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);

        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // Cancels any earlier countdown before the new one is created below.
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            // On a lost connection both sensor names are cleared, so later result rows record both
            // sensors as not connected.
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor abstractSensor, SensorState state) {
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

        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            public void onTick(long millisecToEnd) {
                // With 83000 ms left this gives 83 s, that is minute 1 and second 23, shown as
                // 01:23.
                int seconds = (int) (millisecToEnd / 1000);
                int minutes = seconds / 60;
                String m = minutes > 9 ? String.valueOf(minutes) : "0" + String.valueOf(minutes);
                seconds = seconds - (minutes * 60);
                String s = seconds > 9 ? String.valueOf(seconds) : "0" + String.valueOf(seconds);
                tvTimer.setText(m + ":" + s);
                enableCounter++;

                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            public void onFinish() {
                //Finish metronome
                for (Metronome m : metronomes) {
                    m.pause();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                if (metronome != null) {
                    metronome.pause();
                }
                // A countdown that runs out counts as a completed run in the row stored next.
                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;

                // phase < maxPhase - 1 holds only in phase 0 of two, which leads to the phase end
                // screen; only the last phase stops streaming, writes the file and moves the
                // sensor files.
                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");
                    }
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    finishTest();

                }
            }
        };
        timer.start();
    }

    //starts the music and launches the metronome after a delay
    private void restart() {
        // index must already point at the block to play; it is zero here, because initParameters
        // follows a reset of index in restartExercise and finishPhase.
        init();

        //music
        if (isMusic) {
            playSong();
        }

        metronome = metronomes.get(index);
        l = new launchMetronome();

        // onFinish fires once after DELAY_TIME_START_METRONOME and executes the task from the
        // thread that created the countdown.
        CountDownTimer t = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    /**
     * Only cancels the running countdown, if there is one.
     */
    private void init() {
        if (timer != null) {
            timer.cancel();
        }

    }

    /**
     * Sets two phases and eight moves and picks the image order for the current phase; phase 1
     * uses the same images with the legs swapped, matching setInstructions. Each array has nine
     * entries, so the start index 0 and the beat counter's range of 1 to 8 stay in bounds.
     */
    private void setMoves() {
        maxPhase = 2;
        nMovements = 8;

        if (phase == 0) {
            moveInstruction = new int[]{R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove2,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove3,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove4,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove5,
                    R.drawable.balancefrontalmove1
            };
        } else {
            moveInstruction = new int[]{R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove4,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove5,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove2,
                    R.drawable.balancefrontalmove1,
                    R.drawable.balancefrontalmove3,
                    R.drawable.balancefrontalmove1
            };
        }
    }

    /**
     * Stops a run when the user presses finish. Sound and countdown stop, the row is recorded as
     * not completed, and the screen moves on as after a timer finish. After the last phase it also
     * hands the service manager and the generator back to Constants.Portabiles and clears the
     * streaming flag before the final screen.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome m : metronomes) {
            m.pause();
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
                writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");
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
     * Appends one CSV row for the current block to the inherited results list, in header order.
     * Each leg's mean interval comes from Statistics over the stored millisecond intervals and is
     * printed with two decimals in an English locale, so the decimal point stays a dot and does
     * not add a column. Only initParameters and restartExercise reset the counters, so the rows of
     * later blocks in a phase carry totals since the phase began.
     */
    private void getTestResult() {
        double[] l = new double[leftBPM.size()];

        for (int i = 0; i < leftBPM.size(); i++) {
            l[i] = leftBPM.get(i);
        }

        Statistics statsL = new Statistics(l);
        String ml = String.format(Locale.ENGLISH, "%.2f", statsL.getMean());

        double[] r = new double[rightBPM.size()];

        for (int i = 0; i < rightBPM.size(); i++) {
            r[i] = rightBPM.get(i);
        }

        Statistics statsR = new Statistics(r);
        String mr = String.format(Locale.ENGLISH, "%.2f", statsR.getMean());

        StringBuilder result = new StringBuilder();
        Calendar c = Calendar.getInstance();
        // Time stamp with milliseconds and zone offset, used as the first column.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String formattedDate = df.format(c.getTime());

        // A sensor counts as connected while its name is not empty; the connection-lost listener
        // and the setup without sensors clear the names.
        boolean isSensorLeftConnected = (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null) ? true : false;
        boolean isSensorRightConnected = (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null) ? true : false;

        // Phase is written zero-based, and the duration column is the planned length of the
        // current block from getDurationChange, not the time actually played.
        result.append(formattedDate + ", ")
                .append(Integer.toString(phase) + ", ")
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
                .append(ml + ", ")
                .append(mr + ", ")
                .append(Boolean.toString(isSensorLeftConnected) + ", ")
                .append(Boolean.toString(isSensorRightConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(result));
    }

    /**
     * Builds "B2_", then the local date and time to the second, then the test suffix; two saves in
     * the same second get the same name.
     */
    private String getFilenameExercise() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String stringDate = "B2_" + sdf.format(cal.getTime()) + "_" + test;
        return stringDate;
    }

    /**
     * Picks the end-screen text and, with sensors, updates the best records. Later checks override
     * earlier ones: the default end text, then feedback_newBestResult when any figure beats the
     * last stored run, then feedback_newRecord when the correct or in-time total reaches the
     * stored best, which is saved at once. Ties with the best count, so a run equal to the record
     * still shows the record text. It also sets totalLeftMovements and totalRightMovements for
     * updateLastResults.
     */
    private String getFeedbackMessage() {
        String msg = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {

            double[] l = new double[leftBPM.size()];

            for (int i = 0; i < leftBPM.size(); i++) {
                l[i] = leftBPM.get(i);
            }

            Statistics statsL = new Statistics(l);
            double mlBPM = statsL.getMean();

            double[] r = new double[rightBPM.size()];

            for (int i = 0; i < rightBPM.size(); i++) {
                r[i] = rightBPM.get(i);
            }

            Statistics statsR = new Statistics(r);
            double mrBPM = statsR.getMean();

            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            int leftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int rightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            // Phase 0 reads and writes the Phase1 preference keys and phase 1 the Phase2 keys.
            if (phase == 0) {
                // With 10 correct movements in the last stored run and 12 now, the text becomes
                // feedback_newBestResult unless a record check below replaces it.
                if (totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultB2Phase1() || rightErrors + leftErrors < preferences.getLastErrorsResultB2Phase1() || rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultB2Phase1()) {
                    msg = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalRightMovements + totalLeftMovements >= preferences.getBestCorrectResultB2Phase1()) {
                    preferences.setBestCorrectResultB2Phase1(totalRightMovements + totalLeftMovements);
                    msg = getResources().getString(R.string.feedback_newRecord);
                }
                if (rightMovementsInTime + leftMovementsInTime >= preferences.getBestMRTResultB2Phase1()) {
                    preferences.setBestMRTResultB2Phase1(rightMovementsInTime + leftMovementsInTime);
                    msg = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultB2Phase2() || leftErrors + rightErrors < preferences.getLastErrorsResultB2Phase2() || leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultB2Phase2()) {
                    msg = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalLeftMovements + totalRightMovements >= preferences.getBestCorrectResultB2Phase2()) {
                    preferences.setBestCorrectResultB2Phase2(totalLeftMovements + totalRightMovements);
                    msg = getResources().getString(R.string.feedback_newRecord);
                }
                if (leftMovementsInTime + rightMovementsInTime >= preferences.getBestMRTResultB2Phase2()) {
                    preferences.setBestMRTResultB2Phase2(leftMovementsInTime + rightMovementsInTime);
                    msg = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return msg;
    }

    /**
     * Picks clap by default; with sensors, a diploma when a total beats the last stored run and an
     * award when it strictly beats the best record. It must run before getFeedbackMessage, as
     * finishPhase and finishTest do, because that method raises the stored best to the current
     * total; called after it, the strict test could never pass.
     */
    private int getFeedbackImage() {
        Integer img = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            if (phase == 0) {
                if (totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultB2Phase1() || rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultB2Phase1()) {
                    img = (R.drawable.icon_diploma);
                }
                if (totalRightMovements + totalLeftMovements > preferences.getBestCorrectResultB2Phase1() || rightMovementsInTime + leftMovementsInTime > preferences.getBestMRTResultB2Phase1()) {
                    img = (R.drawable.icon_award);
                }
            } else {
                if (totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultB2Phase2() || leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultB2Phase2()) {
                    img = (R.drawable.icon_diploma);
                }
                if (totalLeftMovements + totalRightMovements > preferences.getBestCorrectResultB2Phase2() || leftMovementsInTime + rightMovementsInTime > preferences.getBestMRTResultB2Phase2()) {
                    img = (R.drawable.icon_award);
                }
            }
        }
        return img;
    }

    /**
     * Stores this run's totals as the last result of the phase. It runs after the feedback
     * methods, which compare against the previous run and compute the totals used here.
     */
    private void updateLastResults() {
        if (phase == 0) {
            preferences.setLastCorrectResultB2Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultB2Phase1(leftMovementsInTime + rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultB2Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultB2Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Planned length of the current block: a full 60000 ms unless the block would run past the end
     * of the session, and then the remainder. With a duration of 90000, index 0 gives 60000 and
     * index 1 gives 90000 - 60000 = 30000.
     */
    private int getDurationChange() {
        int duration_change = (duration - (60000 * (index + 1)) < 0) ? (duration - (60000 * (index))) : 60000;
        return duration_change;
    }

    /**
     * Moves the two raw sensor files from the HOOP/motor folder into the exercise folder and adds
     * B2 side labels to their names. The text before the first underscore of filename1 is taken as
     * that file's sensor name: if it matches the left sensor, filename1 is labelled Left and
     * filename2 Right; otherwise the labels swap. Only files that exist are moved.
     */
    private void moveSensorsFiles() {
        String sensorspath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String destinationpath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File sensorsfile1 = new File(sensorspath, Constants.Files.filename1);
        File sensorsfile2 = new File(sensorspath, Constants.Files.filename2);
        File destinationFile1 = null;
        File destinationFile2 = null;
        String addLeft = "B2_Left_";
        String addRight = "B2_Right_";
        String[] left = Constants.Files.filename1.split("_");
        String[] right = Constants.Files.filename2.split("_");
        String leftsensor = left[0];
        String rightsensor = right[0];

        if (Constants.SensorInfo.nameLeftSensor.equals(leftsensor)) {
            addLeft = "B2_Left_" + Constants.Files.filename1;
            addRight = "B2_Right_" + Constants.Files.filename2;
        } else {
            addLeft = "B2_Right_" + Constants.Files.filename1;
            addRight = "B2_Left_" + Constants.Files.filename2;
        }
        if (sensorsfile1.exists()) {
            destinationFile1 = new File(destinationpath, addLeft);
            sensorsfile1.renameTo(destinationFile1);
        }
        if (sensorsfile2.exists()) {
            destinationFile2 = new File(destinationpath, addRight);
            sensorsfile2.renameTo(destinationFile2);
        }
    }

    /**
     * Resets the shared algorithm state that other code reads: counters, last event times,
     * feedback texts and the init flag, with min_reaction_time and max_reaction_time set to 200
     * and 1480. hasNext is true only in phase 0, the phase that has another one after it.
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
        Constants.Algorithms.min_reaction_time = 200;
        Constants.Algorithms.max_reaction_time = 1480;

        if (phase == 0) {
            Constants.Algorithms.hasNext = true;
        } else {
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Zeroes the shared per-leg counters in Constants and this screen's own per-leg counters,
     * positions, timestamps and interval lists; new lists are created rather than cleared.
     */
    private void restartStatistics() {
        //algorithm statistics variables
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

        //personal statistics variables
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
     * Repeats the whole exercise from the final screen. It rereads the schedule, returns to phase
     * 0, restarts sensor streaming and resets the block index and the statistics. Unscheduled
     * sessions go to the settings screen, skipping the instruction pages; scheduled ones start at
     * once with the intent's values.
     */
    private void restartExercise() {
        checkIsScheduled();
        setPath();
        setParameters();

        phase = 0;
        setMoves();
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
     * Runs once per beat while a run is playing and scores both legs from the positions the shared
     * Constants.Statistics fields hold at that moment. A change between 0 and 2 or between 0 and
     * 5, in either direction, counts as a correct movement; -1 or an unchanged position counts as
     * an error; any other change counts as neither. Constants.Statistics.isMovementInTime decides
     * whether the in-time or the out-of-time counters grow.
     */
    private void updateStatistics() {
        int left;
        int right;

        // In phase 1 the left counters are fed from the right position and the right counters from
        // the left one, matching the mirrored instructions.
        if (phase == 0) {
            left = Constants.Statistics.leftPosition;
            right = Constants.Statistics.rightPosition;
        } else {
            left = Constants.Statistics.rightPosition;
            right = Constants.Statistics.leftPosition;
        }
        if (Constants.Statistics.isMovementInTime) {
            // A last right position of 0 and a new one of 2 adds a correct movement; a last
            // position of 2 and a new one of 2 adds an error instead.
            if ((right != -1 && right == 0 && lastRightPosition == 2) || (right == 0 && lastRightPosition == 5) || (right == 5 && lastRightPosition == 0) || (right == 2 && lastRightPosition == 0)) {
                rightMovementsInTime++;
            }
            if (right == -1 || right == lastRightPosition) {
                rightErrorsInTime++;
            }
            if ((left != -1 && left == 0 && lastLeftPosition == 2) || (left == 0 && lastLeftPosition == 5) || (left == 5 && lastLeftPosition == 0) || (left == 2 && lastLeftPosition == 0)) {
                leftMovementsInTime++;
            }
            if (left == -1 || left == lastLeftPosition) {
                leftErrorsInTime++;
            }
        } else {
            if ((right != -1 && right == 0 && lastRightPosition == 2) || (right == 0 && lastRightPosition == 5) || (right == 5 && lastRightPosition == 0) || (right == 2 && lastRightPosition == 0)) {
                rightMovementsOutOfTime++;
            }
            if (right == -1 || right == lastRightPosition) {
                rightErrorsOutOfTime++;
            }
            if ((left != -1 && left == 0 && lastLeftPosition == 2) || (left == 0 && lastLeftPosition == 5) || (left == 5 && lastLeftPosition == 0) || (left == 2 && lastLeftPosition == 0)) {
                leftMovementsOutOfTime++;
            }
            if (left == -1 || left == lastLeftPosition) {
                leftErrorsOutOfTime++;
            }
        }

        // An interval entry is added only when the position changed since the last beat. The first
        // entry is measured from the start of the exercise, seeded in startExercise.
        if (left != lastLeftPosition) {
            double timestamp = System.currentTimeMillis();
            leftBPM.add(timestamp - lastLeftTimestamp);
            lastLeftTimestamp = timestamp;
        }
        if (right != lastRightPosition) {
            double timestamp = System.currentTimeMillis();
            rightBPM.add(timestamp - lastRightTimestamp);
            lastRightTimestamp = timestamp;
        }

        // Saved after scoring, so the next beat compares with this one.
        lastLeftPosition = left;
        lastRightPosition = right;
    }

    /**
     * Shows the end screen between phases with the phase's feedback; the caller has already stored
     * the phase's row, and the rows stay in results until the last phase writes the file. Its only
     * visible button raises phase, clears the block index and reopens the instruction pages for
     * the new phase, or shows the final screen when no phase is left.
     */
    private void finishPhase() {
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);
        ImageView img = (ImageView) this.findViewById(R.id.imgInstruction);
        // The image is chosen before the message; getFeedbackImage explains why this order is
        // required.
        img.setBackgroundResource(getFeedbackImage());

        TextView result = (TextView) this.findViewById(R.id.tvFinalMessage);
        result.setText(getFeedbackMessage());
        Utilities.setFont(result, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }

        //repeat
        Button buttonRepeat = (Button) this.findViewById(R.id.buttonNewOrNextTest);
        buttonRepeat.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
        // The repeat button is hidden, so the next-phase button is the only way on.
        buttonRepeat.setVisibility(View.INVISIBLE);

        //end&exit
        Button buttonEndExit = (Button) this.findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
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

    /**
     * Shows the final end screen with the feedback for the last phase. Repeat starts again from
     * phase 0 through restartExercise. The other button hands the sensor objects back to
     * Constants.Portabiles, clears the sensor names and flags, and opens the recommendations
     * screen for scheduled sessions or the exercises list otherwise. An exception while the screen
     * is being built is caught and not logged.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            ImageView img = (ImageView) this.findViewById(R.id.imgInstruction);
            img.setBackgroundResource(getFeedbackImage());

            TextView result = (TextView) this.findViewById(R.id.tvFinalMessage);
            result.setText(getFeedbackMessage());
            Utilities.setFont(result, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            //repeat
            Button buttonRepeat = (Button) this.findViewById(R.id.buttonNewOrNextTest);
            buttonRepeat.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            //end&exit
            Button buttonEndExit = (Button) this.findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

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
        } catch (Exception e) {

        }
    }

    //dots for the page indicator
    private void setDots(int position) {
        // One filled circle at position and a hollow one for every other page: position 1 of nine
        // pages gives one hollow, one filled, then seven hollow.
        String dots = "";

        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                dots = dots + " \u25CF ";
            } else {
                dots = dots + " \u25CB ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the page at pos in the order setInstructions uses, with the legs swapped
     * in phase 1. Each branch silences speech first; a pos outside 0 to 8 does nothing.
     */
    private void setVoiceInstructions(int pos) {
        if (pos == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_initial));
        }

        if (pos == 1) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_forward_right_leg));
            } else {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_forward_left_leg));
            }
        }

        if (pos == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }

        if (pos == 3) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_backward_right_leg));
            } else {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_backward_left_leg));
            }
        }

        if (pos == 4) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }

        if (pos == 5) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_forward_left_leg));
            } else {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_forward_right_leg));
            }
        }

        if (pos == 6) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }

        if (pos == 7) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_backward_left_leg));
            } else {
                speak.speakFlush(getResources().getString(R.string.frontal_balance_backward_right_leg));
            }
        }

        if (pos == 8) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.balance_neutral));
        }
    }


    /**
     * Creates one block's metronome with its own beat handler. The metronome is created and later
     * launched whether or not the switch is on, so its beats still drive the run; isMetronome only
     * picks the values passed to setBeatSound and setSound.
     */
    private void createNewMetronome(int bpm) {
        Metronome metronome;

        metronome = new Metronome(50, bpm);
        Handler mHandler = getHandler();
        metronome.setmHandler(mHandler);

        if (isMetronome) {
            metronome.setBeatSound(500.0);
            metronome.setSound(500.0);
        } else {
            metronome.setBeatSound(0.0);
            metronome.setSound(0.0);
        }
        metronomes.add(metronome);
    }

    /**
     * Pauses the current metronome on a new thread, then loops until another thread sets the
     * shared field to null, as the background task's cancel does, and finally stores a new
     * Metronome with zero sound values in the shared field.
     */
    public void onCompletion(MediaPlayer mp) {

        new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();

                    while (metronome != null) {
                    }
                }

                metronome = new Metronome(440, bpm);
                Handler mHandler = getHandler();
                metronome.setmHandler(mHandler);
                metronome.setBeatSound(0.0);
                metronome.setSound(0.0);
            }
        }).start();

    }

    /**
     * Creates the handler that a metronome posts its beat messages to. The Handler binds to the
     * thread that calls this method, which is the main thread for every block metronome, so
     * handleMessage can update views even though play() runs in a background task.
     */
    private Handler getHandler() {
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message mesg) {
                Log.e("BEEP", "BEEP");
                beep = false;

                // On each beat while playing: advance the move image, copy the shared feedback
                // texts, count the beat, switch block when one is due, then score the legs.
                if (isPlay) {
                    counterAux++;

                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    // With nMovements at 8 the counter runs 1, 2, and so on up to 8, then back to
                    // 1.
                    if (counter > nMovements) {
                        counter = 1;
                    }

                    if (nMovements != 0) {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);

                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;

                    // A block lasts bpm beats, which is one minute at its tempo, for example 40
                    // beats of 1500 ms at 40 bpm; the last block is never switched and runs until
                    // the countdown ends.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1) {
                        update();
                    }
                    updateStatistics();
                }
                // Sets beep again half a beat after this message: at 40 bpm, 60000 / 40 / 2 = 750
                // ms.
                Handler newHandler = new Handler();
                newHandler.postDelayed(new Runnable() {
                    public void run() {
                        beep = true;
                    }
                }, (60000 / bpm) / 2);
            }
        };

        return handler;
    }

    /**
     * Replaces the player with one for the current block's song. getIdentifier is called with no
     * default type or package, so each entry of Constants.Music.music must carry its resource type
     * in the name. A player is created first when none exists, so release can always be called.
     * Volume is set to half on both channels.
     */
    private void playSong() {

        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String songName = songs.get(index);

        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songName, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Switches to the next block. The finished block's row is stored as completed before index
     * moves, so its tempo and duration are those of that block. Then the old metronome and its
     * task stop, the next song starts, the next metronome launches after the usual delay, and the
     * beat count restarts.
     */
    private void update() {
        isExerciseCompleted = true;
        getTestResult();
        if (metronome != null) {
            metronome.pause();
        }
        if (l != null) {
            // Calls the task's own cancel(), which stops and clears the shared metronome, not
            // AsyncTask.cancel(boolean).
            l.cancel();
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

        // The new metronome goes into the shared field only after the cancel above has cleared the
        // old one.
        metronome = metronomes.get(index);
        l = new launchMetronome();

        CountDownTimer t = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();
        timerCounter = 0;
    }

    /**
     * Adapter that sets a font loaded from assets on both the shown item and the drop-down rows;
     * both methods use super.getView, so drop-down rows share the item layout.
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }
    }

    /**
     * Runs the shared metronome's play() off the main thread, capturing the metronome first so
     * that a block switch which replaces the field in the meantime can be detected.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            Metronome playing = metronome;
            if (playing != null) {
                int tmpBeats = playing.play();
                nbeats = tmpBeats - 2;
                // Once play() returns, the metronome is stopped and the shared field is cleared,
                // unless the field already holds the next block's metronome.
                // This is why other paths test metronome for null before using it.
                if (metronome == playing) {
                    cancel();
                }
            }

            return null;
        }

        /**
         * Stops and clears whatever metronome the shared field holds when it is called; update()
         * in the outer class calls this method directly.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Serves the instruction pages straight from fragments, so the list must be filled before
     * setAdapter.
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

    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Runs for arrow presses and swipes alike: it updates the dots, speaks the page, records
        // the position, and shows each arrow only where a page lies beyond it. The first time the
        // last page is reached in a phase, it stores the viewed flag and unlocks the continue
        // button.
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

            if (phase == 0) {
                if (!preferences.getInstructionsB2ViewedPhase1() && position == fragments.size() - 1) {
                    preferences.setInstructionsB2ViewedPhase1(true);

                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", BalanceExerciseB2.this.getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            } else if (phase == 1) {
                if (!preferences.getInstructionsB2ViewedPhase2() && position == fragments.size() - 1) {
                    preferences.setInstructionsB2ViewedPhase2(true);

                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", BalanceExerciseB2.this.getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
    }

    /**
     * checkIsScheduled runs first because infoTest's continue button and the block setup depend on
     * isScheduled; the classifier is created only when sensors are in use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            checkIsScheduled();
            if (Constants.SensorInfo.useSensors == "Yes") {
                initAlgorithm();
            }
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
     * Stops speech, the countdown and the song, releases the player, and pauses every block
     * metronome; that loop runs only while the shared metronome field is set.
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
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (metronome != null) {
            for (Metronome m : metronomes) {
                m.pause();
            }
        }
    }

    /**
     * Callback to be invoked when all sensor are disconnected.
     */
    @Override
    public void onAllSensorsDisconnected() {
        // Clears both streaming offsets, so the next streaming start takes a fresh start time.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }


    /**
     * Callback to be invoked when all sensor are connected.
     */
    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Sensor logging follows the shared Constants.Portabiles.mEnableWriting switch each time
        // all sensors connect.
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }


    /**
     * Callback to be invoked when all sensors are streaming.
     */
    @Override
    public void onAllSensorsStreaming() {
        // offset keeps the time of the first streaming start and is cleared only on a full
        // disconnect.
        if (offset == 0) offset = System.currentTimeMillis();

        if (pauseOffset != 0) {
            // After a pause, pauseOffset turns from the stop time into the total paused time:
            // stopped at 50000 with 2000 already paused and resumed at 53000, it becomes 53000 -
            // 50000 + 2000 = 5000.
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }


    /**
     * Callback to be invoked after every BLE scan.
     *
     * @param devicesAvailable Whether there is at least 1 BLE device available
     */
    @Override
    public void onScanResult(boolean devicesAvailable) {
        // Found devices move the state to CONNECTING; an empty scan disconnects the sensors.
        if (devicesAvailable) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);

        } else {
            mServiceManager.disconnectSensors();
        }
    }


    /**
     * Callback to be invoked when a sensor stops streaming.
     *
     * @param sensor fired when the sensor stopped to stream
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the paused total so far and marks when this stop began; onAllSensorsStreaming
        // combines the two.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }


    /* ---------------------------------------------------------------------*
     * Sensor callbacks
     * ---------------------------------------------------------------------*/

    /**
     * Callback to be invoked when information has been received from underlying sensor.
     * Only battery level changes are forwarded.
     *
     * @param sensor Who is calling this callback
     * @param args   The arguments passed by the sensor
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... args) {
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

    /**
     * Callback to be invoked once when the device has connected to a remote sensor.
     *
     * @param sensor The newly connected sensor
     */
    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        // Rebroadcasts each connection to the listeners of the shared generator.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    /**
     * Callback to be invoked once when the device has disconnected from a remote sensor.
     *
     * @param sensor The disconnected sensor
     */
    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }



    /* ---------------------------------------------------------------------*
     * Callback fired from Activity
     * ---------------------------------------------------------------------*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK (-1) records the Bluetooth permission and RESULT_CANCELED (0) shows a hint;
        // other results and request codes do nothing.
        switch (requestCode) {
            case 47789:
                switch (resultCode) {
                    case -1:
                        Constants.SensorInfo.isBlePermission = true;
                        break;
                    case 0:
                        Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                        break;
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Only the first permission of the result is checked. An empty result shows a general
        // hint, a denied location permission shows a specific one, and any other denied permission
        // shows nothing.
        if (requestCode == 61453) {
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

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // Sets CONNECTION_LOST, the state that the listener added in startExercise tests, and then
        // disconnects all sensors.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }


    /* ---------------------------------------------------------------------*
     * Frame Parsing
     * ---------------------------------------------------------------------*/

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {
        // Frames are used only with sensors on and the generator streaming; the first accepted
        // frame sets the shared start timestamp.
        if (Constants.SensorInfo.useSensors != "Yes") return;

        if (mSensorEventGenerator.getState() != SensorState.STREAMING) return;

        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // Reorders and scales the axes before classification: gyro values are multiplied by
        // 500/8000 and accel values by 4/8000, with Y first and negated X second; a raw gyro Y of
        // 1600 becomes 100.
        float[] values = new float[]{
                (float) frame.getTimestamp(),
                ((float) frame.getGyroY()) * (500f / 8000f),
                ((float) -frame.getGyroX()) * (500f / 8000f),
                ((float) frame.getGyroZ()) * (500f / 8000f),
                ((float) frame.getAccelY()) * (4f / 8000f),
                ((float) -frame.getAccelX()) * (4f / 8000f),
                ((float) frame.getAccelZ()) * (4f / 8000f)
        };

        // The side comes from comparing the part of the sensor's text before the first colon with
        // the left sensor name; anything else counts as the right side.
        boolean isLeftSide = Objects.equals(frame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);

        // Only the newest label per side is kept; each frame overwrites the previous one.
        String result = algorithm.classify(values, isLeftSide);

        if (isLeftSide) {
            Constants.Algorithms.outputL = result;
        } else {
            Constants.Algorithms.outputR = result;
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the session from any screen: sound and streaming stop, results are stored
        // under the isResultSaved rules, sensor files are moved, and the recommendations screen or
        // the lower-limb training menu opens with EXIT set.
        super.onBackPressed();
        if (speak != null) {
            speak.shutdown();
        }
        if (metronome != null) {
            for (Metronome m : metronomes) {
                m.pause();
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

        // leftBPM and rightBPM stay null until the first run is prepared, so a back press on the
        // first instruction pages stores no row.
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }

        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "balance");
        }

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        moveSensorsFiles();

        Intent intent;

        if (isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

}
