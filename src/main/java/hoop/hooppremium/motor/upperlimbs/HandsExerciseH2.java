/*
 * Runs a timed, two-phase hand-turning exercise on one Android screen by switching layouts:
 * instruction pages, a settings form (skipped for scheduled runs), the exercise view and an end
 * screen. A run is split into segments of up to one minute, and each segment has its own beat
 * rate, metronome and song. A metronome handler fires once per beat: it advances the move images,
 * decides when to change segment and scores the left and right hand positions, while a
 * CountDownTimer shows the time left and ends the phase. When sensors are enabled, incoming frames
 * are scaled and classified, and shared fields in Constants carry settings, positions and feedback
 * between this screen and that code. Each segment or phase end appends a CSV row to results, which
 * is written on finishing or leaving, and per-phase best and last scores in Preferences pick the
 * end message and image.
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

/**
 * Implements both sensor callback interfaces itself, so initService registers this activity with
 * the shared service manager for connection, streaming and data events.
 */
public class HandsExerciseH2 extends SoundFeedbackActivity implements View.OnClickListener,SensorCallback,
        AllSensorCallback {
    private String LOGGER_TAG = "LOGGER_TAG HandsExerciseH2:";

    /**
     * Base name of the stored CSV; getFilenameExercise puts H2_ and a timestamp in front of it.
     */
    private String test = "SpinYourHandsPalmsOneByOne.csv";
    /**
     * Column names of the CSV, twenty in all; getTestResult appends values in exactly this order,
     * so a change here needs the same change there.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music," +
            " left correct on time, left correct out of time, left errors on time, left errors out of time," +
            " right correct on time, right correct out of time, right errors on time, right errors out of time," +
            " left mean bpm (ms), right mean bpm (ms)," +
            " left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";

    private int nbeats = 0;
    private boolean isExerciseCompleted = false;
    private boolean isResultSaved = false;

    private boolean isScheduled = false;

    public int DURATION_TEST_MILLISECONDS = 60000; //1min
    /**
     * Tick interval of the exercise countdown, so the mm:ss label and enableCounter both move once
     * per second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which counts one-second ticks, so the stop button stays
     * disabled until the fifth tick.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Delay in milliseconds between starting a segment's music and starting its metronome; restart
     * and update both use it.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    private boolean isPlay = false;

    /**
     * Countdown for the current phase, kept so init, finishExercise and onDestroy can cancel it.
     */
    private CountDownTimer timer = null;

    /**
     * 0 for the first phase and 1 for the second; the instruction order, move images, side mapping
     * in updateStatistics and the stored preference set all depend on it.
     */
    private int phase = 0;
    private int maxPhase = 2;

    /**
     * Highest move frame the beat handler cycles to; setMoves sets it to 4 for five-entry image
     * arrays whose frame 0 is shown only before the first beat.
     */
    private int nMovements = 3;
    private int counter = 0;
    private int counterAux = 0;
    private int currentInstructionPosition = 0;
    /**
     * Number of segments in the run, one per started minute, set by setRhythms.
     */
    private int nChanges = 1;
    /**
     * Current segment; selects the matching entries of exercisesBPM, songs and metronomes.
     */
    private int index = 0;
    /**
     * Countdown ticks since the phase started, used only to re-enable the stop button.
     */
    private int enableCounter;
    /**
     * Beats heard in the current segment; when it reaches bpm the beat handler switches segments.
     */
    private int timerCounter;

    /**
     * Total run length in milliseconds, taken from the form or from the scheduled extras.
     */
    private int duration;

    private boolean isMetronome;
    private boolean isMusic;

    private Metronome metronome = null;

    private launchMetronome l;
    private ArrayList<Metronome>metronomes;

    /**
     * Beat rate of the current segment, copied from exercisesBPM whenever the segment changes.
     */
    private int bpm = 40;
    private int rhythm;
    /**
     * One beat rate per segment, filled by setExerciseRhythms.
     */
    private int[] exercisesBPM;

    /**
     * Time of the first streaming callback since the last full disconnect; zero means it is not
     * set yet.
     */
    private long offset;
    private long oldPauseOffset;
    /**
     * While streaming is stopped, holds the stop time; after streaming resumes, holds the total
     * paused time (see onAllSensorsStreaming).
     */
    private long pauseOffset;

    private Handler beepHandler = new Handler();
    /**
     * Cleared on each beat and set again half a beat later by the handler from getHandler.
     */
    private Boolean beep = false;

    //UI
    private Button buttonBack;
    private Button playButton;
    private Button buttonRepeat;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonPreferences;
    private Button buttonStart;

    private TextView tvDots;
    private TextView tvMinutes;
    private TextView tvSeconds;

    private TextView feedback;
    private TextView timeFeedback;
    private TextView tvTimer;

    private ImageView imagesLeft;
    private ImageView imagesRight;

    private ArrayList<String>songs;

    private MediaPlayer mediaPlayer;
    private Preferences preferences;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    /**
     * Five image ids per hand, indexed by the beat handler's counter.
     */
    private int[] moveInstructionLeft;
    private int[] moveInstructionRight;

    /**
     * Replaced by the shared generator in initService when sensors are used.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept in fields so each listener can be removed before a new one is added, and again in
     * onDestroy.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    private SensorFoundCallback mSensorFoundCallback;
    private BleServiceManager mServiceManager;
    private boolean isFirstTimestampCollected = false;

    private Algorithms algorithm;

    //Movement statistics
    private int lastLeftPosition = 0;
    private int lastRightPosition = 0;
    private double lastLeftTimestamp;
    private double lastRightTimestamp;

    private int leftMovementsInTime;
    private int leftMovementsOutOfTime;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    /**
     * Intervals in milliseconds between consecutive position changes of each hand, averaged into
     * the two mean columns of the CSV.
     */
    private ArrayList<Double>leftBPM;
    private ArrayList<Double>rightBPM;
    private ArrayList<Double>totalLeftTimes;
    private ArrayList<Double>totalRightTimes;
    /**
     * Correct moves per hand (in time plus out of time), computed in getFeedbackImage and
     * getFeedbackMessage and then stored by updateLastResults.
     */
    private int totalLeftMovements;
    private int totalRightMovements;

    /**
     * Toggles the run. With sensors enabled, a start click does nothing until the streaming
     * listener has set isSensorsStreaming; a click while playing ends the phase early through
     * finishExercise.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();
            if (isPlay == false) {
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming == true) {
                        startExercise();
                    }
                }
                else
                    startExercise();
            }
            else {
                finishExercise();
            }
        }
    };

    /**
     * Keeps the dots, spoken text and arrow buttons in step with the page the user swiped to.
     */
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

            if (position == fragments.size()-1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // The first time the last page is reached in a phase, the viewed flag for that phase
            // is saved and the start button is enabled; later visits skip this because the flag is
            // already set.
            if (phase == 0 && (preferences.getInstructionsH2ViewedPhase1() == false) &&
                    position == fragments.size()-1) {
                preferences.setInstructionsH2ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }

            if (phase == 1 && (preferences.getInstructionsH2ViewedPhase2() == false) &&
                    position == fragments.size()-1) {
                preferences.setInstructionsH2ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Builds the instruction pager for the current phase and prepares the shared sensor and file
     * settings. It runs at creation and again before the second phase, so each call creates a
     * fresh fragment list and fresh move arrays for that phase.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_body_movements);

            //Buttons
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });
            Intent intent = getIntent();
            // Finishes at once when started with the EXIT extra, which the back paths of this
            // screen also send.
            if (intent.getBooleanExtra("EXIT", false)) {
                finish();
            }

            //Dots
            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<Fragment>();
            // Must run before the adapter is created, since the adapter and setDots both read
            // fragments.
            setInstructions();
            speak.speakFlush(getResources().getString(R.string.hands_initial));
            // Without sensors the stored sensor names are cleared, so both sensor-connected
            // columns of the CSV read false.
            if (Constants.SensorInfo.useSensors == "Yes")
                initService();
            else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }
            setPath();
            setParameters();
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;
            // Loads the move images for the current phase; start reads entry 0 of them.
            setMoves();
            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
                @Override
                public void onClick(View v) {
                    if (currentInstructionPosition < fragments.size()-1) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // In this layout the start button opens the settings form, or for scheduled runs goes
            // straight to the exercise with the scheduled values.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);

            // The button stays greyed and disabled until the current phase's instructions have
            // been paged to the end once.
            if (phase == 0 && (preferences.getInstructionsH2ViewedPhase1() == false)) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",this);
            }
            else if (phase == 1 && (preferences.getInstructionsH2ViewedPhase2() == false)) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",this);
            }
            else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // Scheduled runs skip the form; checkIsScheduled already set their metronome,
                // music and duration.
                if(isScheduled == false)
                    selectPreferences();
                else {
                    initParameters();
                    start();
                }
                }
            });
        }
        catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Reads the isScheduled extra, which must be present. A scheduled run forces metronome and
     * music on and takes its duration in seconds from the duration extra; for example, 90 becomes
     * 90000 ms.
     */
    private void checkIsScheduled(){        
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled == true) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Shows the form for metronome, music, rhythm and duration, then starts the exercise with the
     * chosen values.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);
        if (speak != null) {
            speak.silence();
        }

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speak != null) {
                    speak.shutdown();
                }
                if (metronome != null) {
                    for (Metronome metronome : metronomes) {
                        metronome.pause();
                    }
                }
                if (tones != null) {
                    tones.stopTone();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }

                isExerciseCompleted = false;

                if (Constants.SensorInfo.useSensors == "Yes")
                    mServiceManager.stopStreaming();

                if (Constants.SensorInfo.useSensors == "Yes")
                    moveSensorsFiles();

                infoTest();
            }
        });

        //Metronome
        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        //Music
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        //BPM
        TextView tvRhythm = (TextView) findViewById(R.id.tvSpeed);
        tvRhythm.setText(R.string.rhythm);
        Utilities.setFont(tvRhythm, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        // The spinner position is stored as rhythm; setExerciseRhythms maps 0, 1 and 2 to 30, 40
        // and 50 bpm, and 3 to a random mix.
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        //Duration
        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);
        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // The form starts at 01:00 each time it is shown.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);
        final ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentDuration = getCurrentDuration();
                // Steps down by 5 s only from 35 s or more, so the floor is 30 s: 01:00 becomes
                // 00:55, and 00:30 stays 00:30.
                if (currentDuration >= 35) {
                    currentDuration = currentDuration - 5;
                }
                // Splits the seconds into two-digit minutes and seconds; for example, 55 gives 0
                // and 55, shown as 00 and 55.
                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - (60 * minutes);
                String tMinutes;
                String tSeconds;
                if (minutes >= 10) {
                    tMinutes = String.valueOf(minutes);
                }
                else {
                    tMinutes = "0" + minutes;
                }
                if (seconds >= 10) {
                    tSeconds = String.valueOf(seconds);
                }
                else {
                    tSeconds = "0" + seconds;
                }
                tvMinutes.setText(tMinutes);
                tvSeconds.setText(tSeconds);
            }
        });
        final ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentDuration = getCurrentDuration();
                // Steps up by 5 s only up to 595 s, so the ceiling is 600 s, shown as 10:00.
                if (currentDuration <= 595) {
                    currentDuration = currentDuration + 5;
                }
                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - (60 * minutes);
                String tMinutes;
                String tSeconds;
                if (minutes >= 10) {
                    tMinutes = String.valueOf(minutes);
                }
                else {
                    tMinutes = "0" + minutes;
                }
                if (seconds >= 10) {
                    tSeconds = String.valueOf(seconds);
                }
                else {
                    tSeconds = "0" + seconds;
                }
                tvMinutes.setText(tMinutes);
                tvSeconds.setText(tSeconds);
            }
        });

        //Button start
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
                rhythm = spinner.getSelectedItemPosition();
                // Converts the shown mm:ss to milliseconds; for example, 01:30 gives (60 + 30) *
                // 1000 = 90000.
                duration = ((Integer.valueOf(tvMinutes.getText().toString()) * 60) +
                        Integer.valueOf(tvSeconds.getText().toString())) * 1000;
                // Segment arrays and counters must be ready before start builds the exercise
                // screen and the play click uses them.
                initParameters();
                start();
            }
        });

    }

    /**
     * Prepares a new run: first the per-segment rates, songs and metronomes, then zeroed counters
     * and flags, shared algorithm state and statistics.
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
     * Current form duration in seconds, parsed from the two-digit fields.
     */
    private int getCurrentDuration() {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 +
                Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Counts one segment per started minute. Scheduled runs use duration: 90000 ms gives q = 1 and
     * r = 30, so 2 segments. Form runs use the fields: 01:00 gives 1, 01:05 gives 2 and 00:30
     * gives 1.
     */
    private void setRhythms() {
        Integer nDurationCHanges;
        if (isScheduled == true) {
            int q = (duration /60000);
            int r = (duration / 1000) - (q*60);
            nDurationCHanges = q;
            if (r != 0)
                nDurationCHanges++;
        }
        else {
            nDurationCHanges = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00"))
                nDurationCHanges++;
        }
        // Order matters here: setExerciseRhythms fills this array, and setSongs and setMetronomes
        // build their lists from nChanges and this array.
        exercisesBPM = new int[nDurationCHanges];
        nChanges = nDurationCHanges;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Fills one beat rate per segment, makes the first one the current bpm, and publishes it to
     * Constants.SensorInfo.bpm for the shared code.
     */
    private void setExerciseRhythms() {
        if (isScheduled == true) {
            // Scheduled runs use the bpm extra for every segment.
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = bpm;
            }
        }
        else if (rhythm == 3) {
            for (int i = 0; i < exercisesBPM.length; i++) {
                int random = new Random().nextInt(3);
                int r = 30;
                if (random == 0)
                    r = 30;
                else if (random == 1)
                    r = 40;
                else
                    r = 50;
                exercisesBPM[i] = r;
            }
        } else {
            // Any rhythm value outside 0 to 3 keeps the default of 40.
            int r = 40;
            if (rhythm == 0)
                r = 30;
            else if (rhythm == 1)
                r = 40;
            else if (rhythm == 2)
                r = 50;
            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = r;
            }
        }

        bpm = exercisesBPM[0];

        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Picks one random song per segment, so the same song can be picked more than once.
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String[] music = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            int random = new Random().nextInt(music.length);
            songs.add(music[random]);
        }
    }

    /**
     * Builds the metronomes in the same order as exercisesBPM, so index selects the matching one.
     */
    private void setMetronomes() {
        metronomes = new ArrayList<>();
        for (int bpm : exercisesBPM) {
            createNewMetronome(bpm);
        }
    }

    /**
     * Attaches this screen to the shared service manager and event generator. Removing the old
     * streaming listener first stops repeated calls from stacking listeners.
     */
    private void initService(){
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Only the generator's overall state is checked, not the state of the reporting
                // sensor.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING)
                    Constants.SensorInfo.isSensorsStreaming = true;
            }
            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
            }
        });
    }

    /**
     * Resets the shared start timestamp and creates the classifier that onDataReceived calls for
     * every frame.
     */
    private void initAlgorithm() {
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "HandsH2", Constants.Algorithms.winSize);
    }

    /**
     * Stored files go under a per-user folder when a user name is set, and otherwise under the
     * shared hands folder.
     */
    private void setPath() {
        if (Constants.Files.current_user != "" && Constants.Files.current_user!= null)
            Constants.Files.filepath = "HOOP/motor" + "/" + "upperlimbs" + "/" + "hands" + "/" +
                    Constants.Files.current_user;
        else
            Constants.Files.filepath = "HOOP/motor" + "/" + "upperlimbs" + "/" + "hands";
    }

    private void setParameters() {
        Constants.Algorithms.exerciseType = "HandsH2";
    }

    /**
     * Builds five pages: an opening page, then the four turns in the order they are performed,
     * starting with the right hand in phase 0 and the left hand in phase 1. setVoiceInstructions
     * speaks the same texts by position, so the two must change together.
     */
    private void setInstructions() {
        Bundle args1 = new Bundle();
        args1.putInt("title", R.string.ht2_instructions);
        args1.putInt("instruction", R.string.hands_initial);
        args1.putInt("leftImage", R.drawable.lefthandinstruction1);
        args1.putInt("rightImage", R.drawable.righthandinstruction1);
        HandsTrainingInstruction hi1 = new HandsTrainingInstruction();
        hi1.setArguments(args1);

        Bundle args2 = new Bundle();
        args2.putInt("title", R.string.ht2_instructions);
        if (phase == 0) {
            args2.putInt("instruction", R.string.hands_faceup_right_hand);
            args2.putInt("leftImage", R.drawable.lefthandinstruction1);
            args2.putInt("rightImage", R.drawable.rightpalminstruction2);
        }
        else {
            args2.putInt("instruction", R.string.hands_faceup_left_hand);
            args2.putInt("leftImage", R.drawable.leftpalminstruction2);
            args2.putInt("rightImage", R.drawable.righthandinstruction1);
        }
        HandsTrainingInstruction hi2 = new HandsTrainingInstruction();
        hi2.setArguments(args2);

        Bundle args3 = new Bundle();
        args3.putInt("title", R.string.ht2_instructions);
        if (phase == 0) {
            args3.putInt("instruction", R.string.hands_faceup_left_hand);
            args3.putInt("leftImage", R.drawable.leftpalminstruction2);
            args3.putInt("rightImage", R.drawable.rightpalminstruction2);
        }
        else {
            args3.putInt("instruction", R.string.hands_faceup_right_hand);
            args3.putInt("leftImage", R.drawable.leftpalminstruction2);
            args3.putInt("rightImage", R.drawable.rightpalminstruction2);
        }
        HandsTrainingInstruction hi3 = new HandsTrainingInstruction();
        hi3.setArguments(args3);

        Bundle args4 = new Bundle();
        args4.putInt("title", R.string.ht2_instructions);
        if (phase == 0) {
            args4.putInt("instruction", R.string.hands_facedown_right_hand);
            args4.putInt("leftImage", R.drawable.leftpalminstruction2);
            args4.putInt("rightImage", R.drawable.righthandinstruction1);
        }
        else {
            args4.putInt("instruction", R.string.hands_facedown_left_hand);
            args4.putInt("leftImage", R.drawable.lefthandinstruction1);
            args4.putInt("rightImage", R.drawable.rightpalminstruction2);
        }
        HandsTrainingInstruction hi4 = new HandsTrainingInstruction();
        hi4.setArguments(args4);

        Bundle args5 = new Bundle();
        args5.putInt("title", R.string.ht2_instructions);
        if (phase == 0) {
            args5.putInt("instruction", R.string.hands_facedown_left_hand);
        }
        else {
            args5.putInt("instruction", R.string.hands_facedown_right_hand);
        }
        args5.putInt("leftImage", R.drawable.lefthandinstruction1);
        args5.putInt("rightImage", R.drawable.righthandinstruction1);
        HandsTrainingInstruction hi5 = new HandsTrainingInstruction();
        hi5.setArguments(args5);

        fragments.add(hi1);
        fragments.add(hi2);
        fragments.add(hi3);
        fragments.add(hi4);
        fragments.add(hi5);
    }

    /**
     * Switches to the exercise screen with a start button and the first move frame; the run itself
     * begins on the play click.
     */
    private void start() {
        try {
            setContentView(R.layout.hand_movement_exercise);

            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

            // Leaving mid-run stops audio and streaming, adds a row for the partial run, writes
            // the results if storage is on, moves the sensor logs and returns to the scheduled
            // screen or the menu.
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

                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    Intent intent;
                    if (isScheduled == true) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    // CLEAR_TOP removes activities above the target in the task; EXIT is the same
                    // extra that infoTest checks to finish at once.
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

            playButton.setOnClickListener(playButtonListener);

            imagesLeft = (ImageView) findViewById(R.id.imgInstructions1);
            imagesRight = (ImageView) findViewById(R.id.imgInstructions2);

            // Frame 0 is the resting image shown before the first beat.
            if (nMovements != 0) {
                imagesLeft.setBackgroundResource(moveInstructionLeft[0]);
                imagesRight.setBackgroundResource(moveInstructionRight[0]);
            }

        }
        catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Starts a phase: locks the stop button for five seconds, launches the music and the first
     * metronome, starts the countdown and, with sensors, watches for a lost connection.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);

        playButton.setText(R.string.finish);
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Starting both hand clocks now makes the first interval in leftBPM and rightBPM run from
        // the start of the phase.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            // Clearing the names on a lost connection makes the sensor-connected columns of later
            // rows read false.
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

        // Ticks every second for duration ms. millisUntilFinished is truncated to whole seconds,
        // so 59500 shows 00:59 and 75000 shows 01:15.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;

                String secondsText;
                String minutesText;

                if (minutes <= 9) {
                    minutesText = "0" + String.valueOf(minutes);
                }
                else {
                    minutesText = String.valueOf(minutes);
                }

                if (seconds <= 9) {
                    secondsText = "0" + String.valueOf(seconds);
                }
                else {
                    secondsText = String.valueOf(seconds);
                }

                tvTimer.setText(minutesText + ":" + secondsText);

                enableCounter++;
                // This matches only once per countdown, on the fifth tick, since enableCounter
                // only grows until onFinish or initParameters resets it.
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {
                // Pauses every segment's metronome, not only the current one.
                for (Metronome m: metronomes) {
                    m.pause();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                if (metronome != null) {
                    metronome.pause();
                }

                // Marks the row as a completed run, unlike finishExercise, which marks it not
                // completed.
                isExerciseCompleted = true;

                getTestResult();

                enableCounter = 0;
                // With maxPhase 2, only phase 0 goes to the between-phase screen. The last phase
                // stops streaming, calls writeFile when motor storage is on, moves the sensor logs
                // and shows the final screen.
                if (phase < maxPhase - 1) {
                    finishPhase();
                }
                else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    finishTest();
                }

            }
        }.start();
    }

    /**
     * Cancels any earlier countdown, starts the current segment's song and, after
     * DELAY_TIME_START_METRONOME, runs its metronome on a background task. The delay timer's
     * interval equals its length, so only onFinish acts.
     */
    private void restart(){
        init();
        if (isMusic == true)
            playSong();
        metronome = metronomes.get(index);
        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    /**
     * Cancels the previous countdown so it does not keep running alongside the new one.
     */
    private void init(){
        if(timer != null){
            timer.cancel();
        }
    }

    /**
     * Sets the phase and frame counts and the five images per hand. In phase 0 the right hand
     * turns at frame 1, the left at frame 2, the right turns back at frame 3 and the left at frame
     * 4; phase 1 mirrors this with the left hand leading.
     */
    private void setMoves() {
        maxPhase = 2;
        nMovements = 4;
        if (phase == 0) {
            moveInstructionLeft = new int[] {R.drawable.lefthandmove1, R.drawable.lefthandmove1,
                    R.drawable.leftpalmmove2, R.drawable.leftpalmmove2, R.drawable.lefthandmove1};
            moveInstructionRight = new int[] {R.drawable.righthandmove1, R.drawable.rightpalmmove2,
                    R.drawable.rightpalmmove2, R.drawable.righthandmove1, R.drawable.righthandmove1};
        }
        else {
            moveInstructionLeft = new int[] {R.drawable.lefthandmove1, R.drawable.leftpalmmove2,
                    R.drawable.leftpalmmove2, R.drawable.lefthandmove1, R.drawable.lefthandmove1};
            moveInstructionRight = new int[] {R.drawable.righthandmove1, R.drawable.righthandmove1,
                    R.drawable.rightpalmmove2, R.drawable.rightpalmmove2, R.drawable.righthandmove1};
        }
    }

    /**
     * Ends a phase on the stop click: silences audio, cancels the countdown and records a row
     * marked not completed. It then moves on to the next phase or, after the last one, stores the
     * results and hands the sensors back to Constants.
     */
    private void finishExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for(Metronome metronome : metronomes) {
            metronome.pause();
        }
        if(timer != null){
            timer.cancel();
        }
        if (mediaPlayer != null)
            mediaPlayer.stop();
        isPlay = false;

        isExerciseCompleted = false;

        Constants.Algorithms.isExerciseStarted = false;

        getTestResult();

        if(phase < maxPhase - 1) {
            finishPhase();
        }
        else {
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();

            if(preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
            }

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                // Puts the manager and generator back into the shared slots for the next screen.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    /**
     * Appends one CSV row for the current phase or segment to results. Counters are not reset
     * between segments, so a segment row holds totals since the phase began, while bpm and
     * duration describe the segment at index.
     */
    private void getTestResult() {
        String meanLeftBPM;
        double[] leftBPMArray = new double[leftBPM.size()];

        for (int i = 0; i < leftBPM.size(); i++)
            leftBPMArray[i] = leftBPM.get(i);

        Statistics statistics = new Statistics(leftBPMArray);
        double meanLeft = statistics.getMean();
        // The English locale keeps a dot as the decimal mark, so the number cannot add a comma to
        // the CSV row; for example, 1500 gives 1500.00.
        meanLeftBPM = String.format(Locale.ENGLISH, "%.2f", meanLeft);

        String meanRightBPM;
        double[] rightBPMArray = new double[rightBPM.size()];

        for (int i = 0; i < rightBPM.size(); i++)
            rightBPMArray[i] = rightBPM.get(i);

        statistics = new Statistics(rightBPMArray);
        double meanRight = statistics.getMean();
        meanRightBPM = String.format(Locale.ENGLISH, "%.2f", meanRight);

        StringBuilder sb = new StringBuilder();

        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());


        // A sensor counts as connected while its stored name is non-empty.
        boolean isLeftSensorConnected = Constants.SensorInfo.nameLeftSensor != "" &&
                Constants.SensorInfo.nameLeftSensor != null;
        boolean isRightSensorConnected = Constants.SensorInfo.nameRightSensor != "" &&
                Constants.SensorInfo.nameRightSensor != null;

        // Values follow the header order; the last two columns are joined with a bare comma
        // instead of a comma and space.
        sb.append(timestamp + ", ").append(Integer.toString(phase) + ", ").
                append(bpm + ", ").append(String.valueOf(getDurationChange()) + ", ").
                append(Boolean.toString(isMetronome) + ", ").append(Boolean.toString(isMusic) + ", ").
                append(String.valueOf(leftMovementsInTime) + ", ").
                append(String.valueOf(leftMovementsOutOfTime) + ", ").
                append(String.valueOf(leftErrorsInTime) + ", ").
                append(String.valueOf(leftErrorsOutOfTime) + ", ").
                append(String.valueOf(rightMovementsInTime) + ", ").
                append(String.valueOf(rightMovementsOutOfTime) + ", ").
                append(String.valueOf(rightErrorsInTime) +  ", ").
                append(String.valueOf(rightErrorsOutOfTime) + ", ").
                append(meanLeftBPM + ", ").
                append(meanRightBPM + ", ").
                append(Boolean.toString(isLeftSensorConnected) + ", ").
                append(Boolean.toString(isRightSensorConnected) + ", ").
                append(Boolean.toString(isExerciseCompleted) + ",").
                append(Boolean.toString(isScheduled) + "\r\n");
        results.add(String.valueOf(sb));
    }

    /**
     * Builds H2_, the date and time to the second, an underscore and the test name.
     */
    private String getFilenameExercise() {
        return "H2_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + test;
    }

    /**
     * Chooses the end message and, with sensors, saves new best results. Beating any last result
     * (more correct moves, fewer errors or more in-time moves) gives the best-result text;
     * reaching or tying a best value stores it and gives the record text, which wins. For example,
     * with last 20 and best 25, 22 correct moves gives best-result and 25 gives record.
     */
    private String getFeedbackMessage() {
        String message;

        message = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {

            //Check for new records
            double[] leftBPMArray = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++)
                leftBPMArray[i] = leftBPM.get(i);
            Statistics statistics = new Statistics(leftBPMArray);
            statistics.getMean();
            double[] rightBPMArray = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++)
                rightBPMArray[i] = rightBPM.get(i);
            statistics = new Statistics(rightBPMArray);
            statistics.getMean();

            // Correct moves count both in time and out of time; the MRT values below count in-time
            // moves only.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;


            int leftAndRightErrors = leftErrorsInTime + leftErrorsOutOfTime + rightErrorsInTime + rightErrorsOutOfTime;

            int leftMRT = leftMovementsInTime;
            int rightMRT = rightMovementsInTime;

            // Phase 0 uses the preference set named Phase1, and phase 1 the one named Phase2.
            if(phase == 0) {
                int lastTotalCorrectMovements = preferences.getLastCorrectResultH2Phase1();
                if ((totalLeftMovements + totalRightMovements) > lastTotalCorrectMovements ||
                        leftAndRightErrors < preferences.getLastErrorsResultH2Phase1() ||
                        (rightMRT + leftMRT) > preferences.getLastMRTResultH2Phase1()) {
                    //New best result
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                if ((totalLeftMovements + totalRightMovements) >= preferences.getBestCorrectResultH2Phase1()) {
                    //New record
                    preferences.setBestCorrectResultH2Phase1(totalLeftMovements + totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if ((leftMRT + rightMRT) >= preferences.getBestMRTResultH2Phase1()) {
                    //New record
                    preferences.setBestMRTResultH2Phase1(leftMRT + rightMRT);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
            else {
                int lastTotalCorrectMovements = preferences.getLastCorrectResultH2Phase2();
                if ((totalRightMovements + totalLeftMovements) > lastTotalCorrectMovements ||
                        leftAndRightErrors < preferences.getLastErrorsResultH2Phase2() ||
                        (leftMRT + rightMRT) > preferences.getLastMRTResultH2Phase2()) {
                    //New best result
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                if ((totalRightMovements + totalLeftMovements) >= preferences.getBestCorrectResultH2Phase2()) {
                    //New record
                    preferences.setBestCorrectResultH2Phase2(totalLeftMovements + totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if ((leftMRT + rightMRT) >= preferences.getBestMRTResultH2Phase2()) {
                    //New record
                    preferences.setBestMRTResultH2Phase2(leftMRT + rightMRT);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }

        }
        return  message;
    }

    /**
     * Picks the end image using strict comparisons with the stored values: beating a last result
     * gives the diploma and beating a best gives the award. It must run before getFeedbackMessage
     * and updateLastResults, which overwrite those values; otherwise it would compare against the
     * new ones.
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0) {
                if ((totalRightMovements + totalLeftMovements) > preferences.getLastCorrectResultH2Phase1() ||
                        (rightMovementsInTime + leftMovementsInTime) > preferences.getLastMRTResultH2Phase1()) {
                    image = R.drawable.icon_diploma;
                }

                if ((totalRightMovements + totalLeftMovements) > preferences.getBestCorrectResultH2Phase1() ||
                        (rightMovementsInTime + leftMovementsInTime) > preferences.getBestMRTResultH2Phase1()) {
                    image = R.drawable.icon_award;
                }
            }
            else {
                if ((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResultH2Phase2() ||
                        (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultH2Phase2()) {
                    image = R.drawable.icon_diploma;
                }

                if ((totalLeftMovements + totalRightMovements) > preferences.getBestCorrectResultH2Phase2() ||
                        (leftMovementsInTime + rightMovementsInTime) > preferences.getBestMRTResultH2Phase2()) {
                    image = R.drawable.icon_award;
                }
            }
        }

        return image;
    }

    /**
     * Stores this phase's totals as the last results. It uses the totals computed by
     * getFeedbackImage and getFeedbackMessage, so it must run after them.
     */
    private void updateLastResults() {
        if(phase == 0) {
            preferences.setLastCorrectResultH2Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultH2Phase1(leftMovementsInTime + rightMovementsInTime);
        }
        else {
            preferences.setLastCorrectResultH2Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultH2Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Length in ms of the segment at index: 60000, unless it is a shorter last segment. For 90000,
     * index 0 gives 60000 and index 1 gives 90000 - 60000 = 30000; for 120000, index 1 gives
     * 60000.
     */
    private int getDurationChange() {
        if (((duration - ((index + 1) * 60000))) < 0)
            return (duration - (index * 60000));
        else
            return 60000;
    }

    /**
     * Moves the two sensor logs from the motor folder into the exercise folder and names each by
     * hand. The text before the first underscore of filename1 is compared with the left sensor
     * name to decide which file is the left one; missing files are skipped.
     */
    private void moveSensorsFiles() {
        String inifilepath = Environment.getExternalStorageDirectory() + "/" + "HOOP/motor/";
        String finalfilepath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        String file1 = inifilepath + Constants.Files.filename1;
        String file2 = inifilepath + Constants.Files.filename2;

        File ifile1 = new File(file1);
        File ifile2 = new File(file2);

        String nlf = Constants.Files.filename1.split("_")[0];
        String nrf = Constants.Files.filename2.split("_")[0];
        String newFilename1;
        String newFilename2;

        if (Constants.SensorInfo.nameLeftSensor.equals(nlf)) {
            newFilename1 = "H2_Left_" + Constants.Files.filename1;
            newFilename2 = "H2_Right_" + Constants.Files.filename2;
        }
        else {
            newFilename1 = "H2_Right_" + Constants.Files.filename1;
            newFilename2 = "H2_Left_" + Constants.Files.filename2;
        }

        if (ifile1.exists()) {
            ifile1.renameTo(new File(finalfilepath, newFilename1));
        }
        if (ifile2.exists()) {
            ifile2.renameTo(new File(finalfilepath, newFilename2));
        }
    }

    /**
     * Resets the shared values read by the classifier code so each phase starts fresh; only phase
     * 0 sets hasNext.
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
        Constants.Algorithms.min_reaction_time = 400;
        Constants.Algorithms.max_reaction_time = 1400;
        if (phase == 0)
            Constants.Algorithms.hasNext = true;
        else
            Constants.Algorithms.hasNext = false;
    }

    /**
     * Zeros the shared and local counters and creates new lists; this is what makes leftBPM and
     * rightBPM non-null for the back handlers.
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
        leftBPM = new ArrayList<Double>();
        rightBPM = new ArrayList<Double>();
        totalLeftTimes = new ArrayList<Double>();
        totalRightTimes = new ArrayList<Double>();
        totalRightMovements = 0;
        totalLeftMovements = 0;
    }

    /**
     * Repeats the whole exercise from the final screen at phase 0 without the instruction pages.
     * It rereads the schedule extras, restarts streaming and shows the form, or the exercise
     * screen for scheduled runs.
     */
    private void restartExercise() {
        checkIsScheduled();
        phase = 0;
        setMoves();
        setPath();
        setParameters();
        isPlay = false;
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        index = 0;
        restartAlgorithmParameters();
        restartStatistics();
        if (isScheduled == false)
            selectPreferences();
        else{
            initParameters();
            start();
        }
    }

    /**
     * Scores one beat per hand from the shared positions. Each hand gets exactly one movement or
     * one error per beat: a valid position (not -1) that differs from the last one is a movement,
     * and anything else is an error, counted as in time or out of time by the shared flag. For
     * example, with last 0, positions 1, 1, 2 give movement, error, movement.
     */
    private void updateStatistics() {
        int leftPos;
        int rightPos;
        // Phase 1 swaps which shared position counts as left and which as right.
        if (phase == 0) {
            leftPos = Constants.Statistics.leftPosition;
            rightPos = Constants.Statistics.rightPosition;
        }
        else {
            leftPos = Constants.Statistics.rightPosition;
            rightPos = Constants.Statistics.leftPosition;
        }

        if(Constants.Statistics.isMovementInTime) {
            if (leftPos != -1) {
                if (leftPos != lastLeftPosition)
                    leftMovementsInTime = leftMovementsInTime + 1;
            }

            if (leftPos == -1 || leftPos == lastLeftPosition)
                leftErrorsInTime = leftErrorsInTime + 1;

            if (rightPos != -1) {
                if (rightPos != lastRightPosition)
                    rightMovementsInTime = rightMovementsInTime + 1;
            }

            if (rightPos == -1 || rightPos == lastRightPosition)
                rightErrorsInTime = rightErrorsInTime + 1;
        }
        else {
            if (leftPos != -1) {
                if (leftPos != lastLeftPosition)
                    leftMovementsOutOfTime = leftMovementsOutOfTime + 1;
            }

            if (leftPos == -1 || leftPos == lastLeftPosition)
                leftErrorsOutOfTime = leftErrorsOutOfTime + 1;

            if (rightPos != -1) {
                if (rightPos != lastRightPosition)
                    rightMovementsOutOfTime = rightMovementsOutOfTime + 1;
            }

            if (rightPos == -1 || rightPos == lastRightPosition)
                rightErrorsOutOfTime = rightErrorsOutOfTime + 1;
        }


        if (leftPos != lastLeftPosition) {
            double ts = (double) System.currentTimeMillis();
            // Stores now minus the previous change time. A change 1500 ms after the previous one
            // therefore adds 1500. An entry is added per change of position, not per beat.
            leftBPM.add(ts - lastLeftTimestamp);
            lastLeftTimestamp = ts;
        }

        if (rightPos != lastRightPosition) {
            double ts = (double) System.currentTimeMillis();
            rightBPM.add(ts - lastRightTimestamp);
            lastRightTimestamp = ts;
        }

        // Saved after scoring so the next beat compares with this one. -1 is saved too, so moving
        // back from -1 counts as a change.
        lastLeftPosition = leftPos;
        lastRightPosition = rightPos;
    }

    /**
     * Shows the between-phase screen with feedback for the phase just ended. isResultSaved is set
     * so onBackPressed does not add a second row for it; nothing is written here and the rows stay
     * in results.
     */
    private void finishPhase() {
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);
        ImageView feedbackImage = (ImageView) findViewById(R.id.imgInstruction);
        Integer image = getFeedbackImage();
        feedbackImage.setBackgroundResource(image);

        TextView tv = (TextView) findViewById(R.id.tvFinalMessage);
        String message = getFeedbackMessage();
        tv.setText(message);
        Utilities.setFont(tv, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes")
            updateLastResults();

        Button buttonNextNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNextNewTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNextNewTest, "Montserrat-Light.ttf", this);
        // Only the next-phase button is shown on this screen.
        buttonNextNewTest.setVisibility(View.INVISIBLE);

        Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
        buttonEndTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
        buttonEndTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to phase 1 goes back through infoTest, which rebuilds the pages, the move
                // images and the start button state for that phase.
                phase = phase + 1;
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
     * Shows the final screen with feedback and offers either a repeat through restartExercise or
     * leaving for the scheduled or exercise list screen.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            ImageView feedbackImage = (ImageView) findViewById(R.id.imgInstruction);
            Integer image = getFeedbackImage();
            feedbackImage.setBackgroundResource(image);

            TextView tv = (TextView) findViewById(R.id.tvFinalMessage);
            String message = getFeedbackMessage();
            tv.setText(message);
            Utilities.setFont(tv, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes")
                updateLastResults();

            final Button buttonNextNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNextNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNextNewTest, "Montserrat-Light.ttf", this);
            buttonNextNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
            buttonEndTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
            buttonEndTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving clears the shared sensor state, so the next screen sees no connected
                    // or streaming sensors.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent;
                    if (isScheduled == true)
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Draws a filled dot for the current page and hollow dots for the rest; with five pages, page
     * 1 gives hollow, filled, hollow, hollow, hollow.
     */
    private void setDots(int page) {
        String dots = "";
        for (int j=0;j<fragments.size();j++) {
            if(j == page) {
                dots += " \u25cf ";
            } else {
                dots += " \u25cb ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the page at position, in the same phase-dependent order as
     * setInstructions; positions past 4 stay silent.
     */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_initial));
        }

        if (position == 1) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.hands_faceup_right_hand));
            else
                speak.speakFlush(getResources().getString(R.string.hands_faceup_left_hand));
        }

        if (position == 2) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.hands_faceup_left_hand));
            else
                speak.speakFlush(getResources().getString(R.string.hands_faceup_right_hand));
        }

        if (position == 3) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.hands_facedown_right_hand));
            else
                speak.speakFlush(getResources().getString(R.string.hands_facedown_left_hand));
        }

        if (position == 4) {
            speak.silence();
            if (phase == 0)
                speak.speakFlush(getResources().getString(R.string.hands_facedown_left_hand));
            else
                speak.speakFlush(getResources().getString(R.string.hands_facedown_right_hand));
        }
    }

    /**
     * Creates one metronome per segment at that segment's bpm, each attached to its own beat
     * handler; the sound values are 500 when the metronome switch is on and 0 when it is off.
     */
    private void createNewMetronome(int bpm) {
        Metronome m = new Metronome(50, bpm);
        m.setmHandler(getHandler());

        if (isMetronome == true) {
            m.setBeatSound(500);
            m.setSound(500);
        }
        else {
            m.setBeatSound(0);
            m.setSound(0);
        }

        metronomes.add(m);
    }

    /**
     * Serves the prebuilt instruction fragments to the pager.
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
     * Spinner adapter that applies the form font to both the shown item and the drop-down items.
     */
    private class MyArrayAdapter extends ArrayAdapter{
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            // Cast the spinner collapsed item as text view
            TextView tv = (TextView) super.getView(position,convertView,parent);
            // Set the font of spinner item
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            tv.setTypeface(myTypeface);
            // Return the modified view
            return tv;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            // Cast the item as text view
            TextView tv = (TextView) super.getView(position,convertView,parent);
            // Set the font of drop down item
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            tv.setTypeface(myTypeface);
            // Return the modified view
            return tv;
        }
    }

    /**
     * On a separate thread, pauses the current metronome, waits until the field is cleared, then
     * puts a new silent metronome at the current bpm in its place.
     */
    public void onCompletion(MediaPlayer player) {
        Thread t = new Thread(new Runnable() {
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
        });
        t.start();
    }

    /**
     * Beat handler for one metronome; each message is one beat. While playing, it advances the
     * move frame, shows the shared feedback texts, may switch segments and scores the beat. It
     * always sets beep again half a beat later, e.g. 60000 / 40 / 2 = 750 ms at 40 bpm.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message m) {
                Log.e("BEEP", "BEEP");
                beep = false;

                if (isPlay) {

                    //Update movement images
                    counterAux++;
                    // counterAux is reset as soon as it reaches 1, so counter advances on every
                    // beat.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    // Wraps from frame 4 back to 1, so frames 1 to 4 repeat and frame 0 is not
                    // shown again.
                    if (counter > nMovements) {
                        counter = 1;
                    }

                    if (nMovements != 0) {
                        imagesLeft.setBackgroundResource(moveInstructionLeft[counter]);
                        imagesRight.setBackgroundResource(moveInstructionRight[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter = timerCounter + 1;
                    // After bpm beats, which is one minute at that rate (40 beats at 40 bpm), the
                    // next segment starts; the last segment never switches here and is ended by
                    // the countdown.
                    if (timerCounter == bpm) {
                        if (isPlay && index < (nChanges - 1)) {
                            update();
                        }
                    }

                    updateStatistics();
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

    class launchMetronome extends AsyncTask<Void, Void, Void> {

        /**
         * Plays the current metronome off the UI thread. When play returns, the metronome is
         * stopped and the field is cleared, unless the field already holds another metronome.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if(metronome != null) {
                Metronome played = metronome;
                int t = played.play();
                nbeats = t - 2;
                if (metronome == played)
                    cancel();
            }

            return null;
        }
        /**
         * Stops and clears the current metronome; update also calls it from the UI thread to end a
         * segment.
         */
        private void cancel() {
            if(metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Replaces the player with the song of the current segment at half volume. The name is
     * resolved with no default type, so each entry of Constants.Music.music must include its
     * resource type.
     */
    private void playSong() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        String nameSong = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(nameSong, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Switches to the next segment: records a row for the one ending, stops its metronome,
     * advances index, starts the next song and rate, and starts the next metronome after the same
     * delay as restart.
     */
    private void update() {
        isExerciseCompleted = true;
        // Runs before index++ so the row carries the bpm and duration of the segment that is
        // ending.
        getTestResult();
        if(metronome != null) {
            metronome.pause();
        }
        if(l != null) {
            l.cancel();
        }
        index++;
        if (mediaPlayer != null)
            mediaPlayer.stop();
        if (isMusic == true)
            playSong();
        bpm = exercisesBPM[index];

        Constants.SensorInfo.bpm = bpm;

        metronome = metronomes.get(index);

        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                l.execute();
            }
        }.start();
        // Restarts the beat count so the new segment also lasts bpm beats.
        timerCounter = 0;
    }

    /**
     * checkIsScheduled must run before infoTest, whose start button reads isScheduled; the
     * classifier is built only when sensors are used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            checkIsScheduled();

            if (Constants.SensorInfo.useSensors == "Yes")
                initAlgorithm();

            infoTest();
        }
        catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }

    }

    @Override
    public void onClick(View view) {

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
        if (speak != null) {
            speak.shutdown();
        }

        if(timer != null){
            timer.cancel();
        }

        if (this.metronome != null) {
            for (Metronome m : metronomes) {
                m.pause();
            }
        }

        // The player is released here, while the other exit paths only stop it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Resets the streaming and pause clocks so the next streaming start sets them fresh.
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    /**
     * Sensor logging follows the shared enable-writing flag.
     */
    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if (Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();
    }

    /**
     * offset keeps the first streaming time, and pauseOffset accumulates paused time. Stopped at
     * 10000 and resumed at 13000 gives 3000; stopping again at 20000 keeps 3000 as old, and
     * resuming at 22000 gives 2000 + 3000 = 5000.
     */
    @Override
    public void onAllSensorsStreaming() {
        if (offset == 0)
            offset = System.currentTimeMillis();
        if (pauseOffset != 0)
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    /**
     * A successful scan moves the generator to connecting; a failed one disconnects the sensors.
     */
    @Override
    public void onScanResult(boolean result) {
        if (result)
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        else
            mServiceManager.disconnectSensors();
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the total so far and marks when this pause began; onAllSensorsStreaming turns it
        // back into a total.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only battery level changes are forwarded to the generator's listeners; other messages are
     * ignored.
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... args) {
        if (args[0] instanceof SensorMessage) {
            switch ((SensorMessage) args[0]) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Bluetooth enable request
            case 47789:
                switch (resultCode) {
                    // Approval records the permission; a refusal only shows a toast.
                    case Activity.RESULT_OK:
                        Constants.SensorInfo.isBlePermission = true;
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(this, "Please enable Bluetooth for streaming!",
                                Toast.LENGTH_SHORT).show();
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked; a refused location permission gets an explanatory
        // toast, while other refusals get none.
        switch (requestCode) {
            // Location permission request
            case 61453:
                if (grantResults.length == 0)
                    Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
                else {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        String toastText = "";
                        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) ||
                                Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                            toastText = "Android versions >= 6.0 need location access for " +
                                    "scanning for BLE devices!";
                        }
                        if (!toastText.equals(""))
                            Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Constants.SensorInfo.isBlePermission = true;
                    }
                }
        }
    }

    /**
     * Marks the generator as lost and disconnects the sensors.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * Classifies each streamed frame for the hand it came from. Frames are dropped unless sensors
     * are used and the generator is streaming; the first accepted frame sets the shared start
     * timestamp.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame mData) {
        if (Constants.SensorInfo.useSensors != "Yes")
            return;

        if (mSensorEventGenerator.getState() == SensorState.STREAMING) {

            if (!isFirstTimestampCollected) {
                Constants.Portabiles.startTimestamp = mData.getTimestamp();
                isFirstTimestampCollected = true;
            }

            // Frame layout is the timestamp followed by three gyro and three accel values; each
            // triple takes the raw Y, the negated X and the Z in that order, scaled by the
            // constants shown.
            float[] array = new float[] {(float) mData.getTimestamp(),
                    (float) mData.getGyroY() * 0.0625F, (float) -mData.getGyroX() * 0.0625F, (float) mData.getGyroZ() * 0.0625F, //gyroX gyroY gyroZ
                    (float) mData.getAccelY() * 0.0005F, (float) -mData.getAccelX() * 0.0005F, (float) mData.getAccelZ() * 0.0005F}; //accelX accelY accelZ

            // A frame counts as left when its sensor's text before the first colon equals the
            // stored left name; all other frames are treated as right.
            boolean hand = Objects.equals(mData.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);
            String output;
            output = algorithm.classify(array, hand);
            if (hand)
                Constants.Algorithms.outputL = output;
            else
                Constants.Algorithms.outputR = output;
        }
    }

    @Override
    public void onBackPressed() {
        // Stops audio and streaming before saving, as the exercise screen's back button does.
        super.onBackPressed();
        if (speak != null) {
            speak.shutdown();
        }
        if (this.metronome != null) {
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

        if (Constants.SensorInfo.useSensors == "Yes")
            mServiceManager.stopStreaming();

        // Before the first run leftBPM is still null, so leaving from the instructions or the form
        // adds no row. A finished phase's row is not stored again, and the file is written only
        // while it holds rows not yet written (between phases).
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }

        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
        }

        if (Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();

        Intent intent;
        if (isScheduled == true) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        // The EXIT extra is the one infoTest checks to finish at once.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
