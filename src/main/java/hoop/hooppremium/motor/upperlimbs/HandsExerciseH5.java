/*
 * Runs a two-phase hand exercise in which the user closes and opens each hand in turn to a
 * metronome beat, optionally with music and with worn motion sensors. Control moves through
 * screens swapped with setContentView: instruction pages (infoTest), then a settings form
 * (selectPreferences, skipped when the launch intent marks the session as scheduled), then the
 * exercise screen (start, then startExercise on the play button), then end screens after each
 * phase (finishPhase, finishTest). The session is cut into one-minute segments, and each segment
 * has its own rate, song and Metronome. A per-beat handler advances the hand pictures and, after
 * bpm beats, calls update to switch to the next segment. Result rows go into the inherited results
 * list and are written on finishing or leaving, and much state is shared with other screens
 * through static fields of Constants.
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
 * Acts as its own sensor callback: BleServiceManager reports connection, streaming and data events
 * here, which are turned into SensorEventGenerator states and fed to the classifier.
 */
public class HandsExerciseH5 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    private String LOGGER_TAG = "LOGGER_TAG HandsExerciseH5:";
    /**
     * Suffix of the result file name; getFilenameExercise puts "H5_" and a timestamp in front of
     * it.
     */
    private String test = "FistYourHandsOneByOne.csv";

    /**
     * Picture per beat for each hand, indexed by counter; setMoves fills five entries, of which
     * entry 0 is shown only before the first beat and entries 1 to 4 repeat.
     */
    private int[] moveInstructionLeft;
    private int[] moveInstructionRight;
    private ImageView imagesLeft;
    private ImageView imagesRight;

    /**
     * Classifier for incoming sensor frames, created on the first frame received while streaming.
     */
    private Algorithms algorithm;

    // The columns of getTestResult's rows: H5 counts no movements of its own
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, "
            + "left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";

    /**
     * Beats reported by the last finished metronome run, less two; set in launchMetronome.
     */
    private int nbeats = 0;
    private boolean isMetronome;
    private boolean isMusic;
    private boolean isExerciseCompleted = false;
    /**
     * True once finishPhase or finishTest has run for the current run; initParameters clears it,
     * and onBackPressed uses it to avoid adding a second row for the same run.
     */
    private boolean isResultSaved = false;
    /**
     * Set from the launch intent; when true, the settings form is skipped, metronome and music are
     * on, and duration and rate come from the intent.
     */
    private boolean isScheduled = false;
    /**
     * Session length in milliseconds, e.g. 90000 for 01:30, set by the settings form or by
     * checkIsScheduled.
     */
    private int duration;

    public int DURATION_TEST_MILLISECONDS = 60000;
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Counted in timer ticks, not milliseconds: with one tick every REFRESH_TIMER_MILLISECONDS,
     * the play button comes back after about five seconds.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Wait in milliseconds between starting a segment and launching its metronome.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    private Button playButton;
    private boolean isPlay = false;

    private TextView tvMinutes;
    private TextView tvSeconds;
    private CountDownTimer timer = null;

    private TextView tvTimer;
    /**
     * Current phase, 0 or 1; it chooses which hand leads in the instructions, pictures and voice
     * prompts.
     */
    private int phase = 0;
    private int maxPhase = 2;
    /**
     * Number of distinct beat pictures; counter cycles 1..nMovements, so it must stay below the
     * length of the picture arrays.
     */
    private int nMovements = 3;
    /**
     * Picture index advanced on each beat; counterAux is reset straight after reaching 1, so
     * counter moves by exactly one per beat.
     */
    private int counter = 0;
    private int counterAux = 0;

    private TextView tvDots;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private ArrayList<Fragment> fragments;
    /**
     * Page shown in the instruction pager, kept so the arrow and repeat buttons know which page is
     * current.
     */
    private int currentInstructionPosition = 0;

    /**
     * Rate per one-minute segment; its length is nChanges.
     */
    private int[] exercisesBPM;
    private int nChanges = 1;

    /**
     * Segment being played, used as the index into exercisesBPM, songs and metronomes together.
     */
    private int index = 0;
    /**
     * Task that plays the current segment's metronome; a new one is made for each segment.
     */
    private launchMetronome launcher;

    private TextView feedback;
    private TextView timeFeedback;

    /**
     * Metronome of the running segment, shared with the launchMetronome task that plays it on a
     * background thread and clears it when done.
     */
    private Metronome metronome = null;
    private MediaPlayer mediaPlayer;
    /**
     * One metronome per segment, built by setMetronomes in segment order.
     */
    private ArrayList<Metronome> metronomes;
    private ArrayList<String> songs;

    /**
     * Rate of the running segment, also used as the beat count that ends a segment and to time the
     * beep flag.
     */
    private int bpm = 40;

    private Handler beepHandler = new Handler();
    /**
     * Cleared on each beat and set again half a beat later by getHandler.
     */
    private Boolean beep = false;

    private Button buttonPreferences;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonBack;
    private Button buttonStart;
    private Button buttonRepeat;

    /**
     * Default instance, replaced by the shared one from Constants.Portabiles in initService when
     * sensors are used, so onDestroy has a generator to remove listeners from.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private boolean isFirstTimestampCollected = false;
    private BleServiceManager mServiceManager;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Time of the first all-sensors streaming callback; pauseOffset and oldPauseOffset are used by
     * onStopStreaming and onAllSensorsStreaming to add up paused time.
     */
    private long offset;
    private long pauseOffset;
    private long oldPauseOffset;

    /**
     * timerCounter counts beats in the current segment for update; enableCounter counts timer
     * ticks for re-enabling the play button.
     */
    private int timerCounter;
    private int enableCounter;

    /**
     * Spinner position of the chosen rhythm: 0, 1 and 2 fix 30, 40 or 50 beats per minute, and 3
     * picks one of them at random per segment.
     */
    private int rhythm;
    private Preferences preferences;

    /**
     * Start/stop toggle of the exercise screen; speech is silenced first so prompts do not overlap
     * the beat. While not playing and sensors are in use, a tap starts the run only once
     * Constants.SensorInfo.isSensorsStreaming is true and is otherwise ignored; while playing, a
     * tap ends the run through finishExercise.
     */
    private Button.OnClickListener playButtonListener = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            speak.silence();

            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes"){
                    // sensors enabled
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                } else {
                    // sensors disabled
                    startExercise();
                }
            } else {
                finishExercise();
            }
        }
    };

    /**
     * The activity-level click handler does nothing; each button gets its own listener.
     */
    @Override
    public void onClick(View view) {

    }

    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // Keeps the dots, voice prompt and arrow buttons in step with the page: the back arrow is
        // hidden on page 0 and the next arrow on the last page. Reaching the last page for the
        // first time in a phase stores that in Preferences and unlocks the start button that
        // infoTest greyed out.
        @Override
        public void onPageSelected(int i) {
            setDots(i);
            setVoiceInstructions(i);
            currentInstructionPosition = i;
            if (i == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            if (i == (fragments.size() - 1)) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // For example, in phase 0 with five pages, arriving on page 4 unlocks the button;
            // later visits find the preference already set and skip this block.
            if ((phase == 0) && ((preferences.getInstructionsH5ViewedPhase1() == false)) && (i == fragments.size() - 1)) {
                preferences.setInstructionsH5ViewedPhase1(true);

                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }

            if ((phase == 1) && ((preferences.getInstructionsH5ViewedPhase2() == false)) && (i == fragments.size() - 1)) {
                preferences.setInstructionsH5ViewedPhase2(true);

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

    /**
     * Builds the instruction screen for the current phase; it runs again for phase 1 and from the
     * settings back button. It rebuilds the five instruction fragments, sets the file path and
     * exercise type, picks the beat pictures with setMoves and sets up the start button; any
     * exception is only logged.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // An intent carrying EXIT closes this screen at once.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            // A new list on each call, so the pager shows only the pages for the current phase.
            fragments = new ArrayList<Fragment>();
            setInstructions();

            speak.speakFlush(getResources().getString(R.string.hands_initial));

            // Without sensors the names are cleared, so result rows report both sensors as not
            // connected.
            if (Constants.SensorInfo.useSensors == "Yes"){
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;

            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

            // The instructions' start button; it stays disabled and grey until the pages of this
            // phase have been seen once.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);

            if ((phase == 0) && (preferences.getInstructionsH5ViewedPhase1() == false)) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if ((phase == 1) && (preferences.getInstructionsH5ViewedPhase2() == false)) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            // Scheduled sessions skip the settings form and go straight to the exercise with the
            // intent's values.
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isScheduled){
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
     * The intent must carry "isScheduled". When it is true, "duration" is read in seconds (for
     * example, 120 becomes 120000 ms) and metronome and music are turned on.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled){
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Shows the settings form for metronome, music, rhythm and duration, which starts at 01:00.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);
        if (speak != null) speak.silence();

        // Hidden on this form; its listener stops sound and sensor streaming and returns to the
        // instructions.
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speak != null) speak.shutdown();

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

                if (Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }

                // Move sensors files
                if (Constants.SensorInfo.useSensors == "Yes"){
                    moveSensorsFiles();
                }

                infoTest();
            }
        });

        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);

        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        // Steps the duration down by 5 s but not below 30 s: 35 becomes 30, and 30 stays 30. The
        // seconds are split back into zero-padded minutes and seconds, e.g. 65 s shows as 01:05.
        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer currentDuration = getCurrentDuration();

                if (currentDuration >= 35) {
                    currentDuration = currentDuration - 5;
                }

                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - minutes * 60;

                String textMinutes = (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
                String textSeconds = (seconds < 10 ? "0" + seconds : String.valueOf(seconds));

                tvMinutes.setText(textMinutes);
                tvSeconds.setText(textSeconds);
            }
        });

        // Steps the duration up by 5 s to at most 600 s (10:00): 595 becomes 600, and 600 stays.
        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer currentDuration = getCurrentDuration();

                if (currentDuration <= 595) {
                    currentDuration = currentDuration + 5;
                }

                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - minutes * 60;

                String textMinutes = (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
                String textSeconds = (seconds < 10 ? "0" + seconds : String.valueOf(seconds));

                tvMinutes.setText(textMinutes);
                tvSeconds.setText(textSeconds);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

                // Position 3 means random rates; see setExerciseRhythms.
                rhythm = spinner.getSelectedItemPosition();

                // For example, 01:30 gives (1*60 + 30) * 1000 = 90000 ms.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares a run: builds segments, rates, songs and metronomes, then zeroes the beat and tick
     * counters and resets the shared algorithm and statistics fields. It must run before start,
     * because startExercise reads metronomes and duration.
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
     * Reads the form's two fields as seconds, e.g. "02" and "15" give 135.
     */
    private int getCurrentDuration() {
        Integer seconds = Integer.valueOf(tvSeconds.getText().toString());
        Integer minutes = Integer.valueOf(tvMinutes.getText().toString());
        Integer currentDuration = (minutes * 60 + seconds);

        return currentDuration;
    }

    /**
     * Splits the session into one-minute segments, rounding a part minute up. Scheduled: 90000 ms
     * gives 90 s, which is 1 minute with 30 s left, so 2 segments. Form: 01:00 gives 1, 00:30
     * gives 1, 02:05 gives 3. The count sizes exercisesBPM, songs and metronomes, so the three
     * stay the same length; at least one segment is needed because setExerciseRhythms reads
     * element 0.
     */
    private void setRhythms() {
        Integer nRhythms;

        if (isScheduled){
            int seconds = duration/1000;
            int minutes = duration/60000;
            int extraSeconds = seconds - (minutes*60);
            nRhythms = minutes;

            if (extraSeconds != 0){
                nRhythms = nRhythms + 1;
            }

        } else {
            nRhythms = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00")) {
                nRhythms = nRhythms + 1;
            }
            
        }
        
        exercisesBPM = new int[nRhythms];
        nChanges = nRhythms.intValue();

        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Fills one rate per segment. Scheduled runs use the intent's "bpm" for every segment;
     * otherwise the spinner position maps 0 to 30, 1 to 40 and 2 to 50, and 3 draws 30, 40 or 50
     * separately for each segment, so a three-minute run might play 50, 30, 30. The first rate
     * becomes the running bpm and is published to Constants.SensorInfo.bpm.
     */
    private void setExerciseRhythms() {
        int initialBPM = 40;

        if (isScheduled){
            initialBPM = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = initialBPM;
            }
        } else {
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    Random random = new Random();
                    int n = random.nextInt(3);
                    int rhythm = 0;

                    if (n == 0) {
                        rhythm = 30;
                    } else if (n == 1) {
                        rhythm = 40;
                    } else {
                        rhythm = 50;
                    }

                    exercisesBPM[i] = rhythm;
                }
            } else {
                int value = 40;
                if (rhythm == 0) {
                    value = 30;
                } else if (rhythm == 1) {
                    value = 40;
                } else if (rhythm == 2) {
                    value = 50;
                }

                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = value;
                }
            }
        }

        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * One song name per segment, drawn at random from Constants.Music.music, with repeats allowed.
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String[] music = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            Random random = new Random();
            int n = random.nextInt(music.length);
            songs.add(music[n]);
        }
    }

    /**
     * One metronome per segment in the order of exercisesBPM, so metronomes.get(index) matches
     * exercisesBPM[index].
     */
    private void setMetronomes() {
        metronomes = new ArrayList<>();

        for (int rhythm : exercisesBPM) {
            createNewMetronome(rhythm);
        }
    }

    /**
     * Takes the shared service manager and event generator, routes sensor callbacks to this
     * activity, and replaces any earlier streaming listener. The new listener sets the shared
     * streaming flag once the generator reaches STREAMING, which the play button waits for.
     */
    private void initService() {
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {

            }

            @Override
            public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                if(mSensorEventGenerator.getState() == SensorState.STREAMING)
                    Constants.SensorInfo.isSensorsStreaming = true;
            }
        });

    }

    /**
     * Called on the first sensor frame received while streaming; clears the shared start timestamp
     * and builds the classifier with the "HandsH2" type and the shared window size.
     */
    private void initAlgorithm(){
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "HandsH2", Constants.Algorithms.winSize);
    
    }

    /**
     * Files go under HOOP/motor/upperlimbs/hands, in a subfolder named after the current user when
     * one is set.
     */
    private void setPath() {
        Constants.Files.filepath = Constants.Files.current_user != "" && Constants.Files.current_user != null ?
                "HOOP/motor/upperlimbs/hands/" + Constants.Files.current_user : "HOOP/motor/upperlimbs/hands";
    }

    private void setParameters() {
        Constants.Algorithms.exerciseType = "HandsH2";
    }

    /**
     * Builds the five instruction pages in the order of the beat cycle: open hands, first fist,
     * second fist, first hand opened, second hand opened. Phase 0 starts with the right hand and
     * phase 1 with the left, and each page's pictures show both hands in that state.
     */
    private void setInstructions() {

        Bundle bundle1 = new Bundle();
        bundle1.putInt("title", R.string.ht5_instructions);
        bundle1.putInt("instruction", R.string.hands_initial);
        bundle1.putInt("leftImage", R.drawable.lefthandinstruction1);
        bundle1.putInt("rightImage", R.drawable.righthandinstruction1);
        HandsTrainingInstruction f1 = new HandsTrainingInstruction();
        f1.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.ht5_instructions);
        if (phase == 0) {
            bundle2.putInt("instruction", R.string.hands_fist_right_hand);
            bundle2.putInt("leftImage", R.drawable.lefthandinstruction1);
            bundle2.putInt("rightImage", R.drawable.rightfistinstruction2);
        } else {
            bundle2.putInt("instruction", R.string.hands_fist_left_hand);
            bundle2.putInt("leftImage", R.drawable.leftfistinstruction2);
            bundle2.putInt("rightImage", R.drawable.righthandinstruction1);
        }
        HandsTrainingInstruction f2 = new HandsTrainingInstruction();
        f2.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("title", R.string.ht5_instructions);
        if (phase == 0) {
            bundle3.putInt("instruction", R.string.hands_fist_left_hand);
        } else {
            bundle3.putInt("instruction", R.string.hands_fist_right_hand);
        }
        bundle3.putInt("leftImage", R.drawable.leftfistinstruction2);
        bundle3.putInt("rightImage", R.drawable.rightfistinstruction2);
        HandsTrainingInstruction f3 = new HandsTrainingInstruction();
        f3.setArguments(bundle3);

        Bundle bundle4 = new Bundle();
        bundle4.putInt("title", R.string.ht5_instructions);
        if (phase == 0) {
            bundle4.putInt("instruction", R.string.hands_open_right_hand);
            bundle4.putInt("leftImage", R.drawable.leftfistinstruction2);
            bundle4.putInt("rightImage", R.drawable.righthandinstruction1);
        } else {
            bundle4.putInt("instruction", R.string.hands_open_left_hand);
            bundle4.putInt("leftImage", R.drawable.lefthandinstruction1);
            bundle4.putInt("rightImage", R.drawable.rightfistinstruction2);
        }
        HandsTrainingInstruction f4 = new HandsTrainingInstruction();
        f4.setArguments(bundle4);

        Bundle bundle5 = new Bundle();
        bundle5.putInt("title", R.string.ht5_instructions);
        if (phase == 0) {
            bundle5.putInt("instruction", R.string.hands_open_left_hand);
        } else {
            bundle5.putInt("instruction", R.string.hands_open_right_hand);
        }
        bundle5.putInt("leftImage", R.drawable.lefthandinstruction1);
        bundle5.putInt("rightImage", R.drawable.righthandinstruction1);
        HandsTrainingInstruction f5 = new HandsTrainingInstruction();
        f5.setArguments(bundle5);

        fragments.add(f1);
        fragments.add(f2);
        fragments.add(f3);
        fragments.add(f4);
        fragments.add(f5);
    }

    /**
     * Shows the exercise screen with its play button and the first beat pictures; nothing runs
     * until the play button is tapped. Exceptions are only logged.
     */
    private void start() {
        try {
            setContentView(R.layout.hand_movement_exercise);

            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Leaving in the middle of a run stops sound and streaming, records a not-completed
            // row, writes results if storage is enabled, and moves the sensor recordings. It then
            // returns to the calling menu with EXIT and the clear-top flag.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (speak != null) speak.shutdown();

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

                    getTestResult();
                    if (preferences.getMotorStorage()){
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
                    }
                    
                    if (Constants.SensorInfo.useSensors == "Yes"){
                        moveSensorsFiles();
                    }
                    Intent i;
                    if (isScheduled){
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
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
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            playButton.setOnClickListener(playButtonListener);

            imagesLeft = (ImageView) findViewById(R.id.imgInstructions1);
            imagesRight = (ImageView) findViewById(R.id.imgInstructions2);

            // After setMoves, nMovements is 4, so frame 0 shows both hands before the first beat.
            if (nMovements != 0) {
                imagesLeft.setBackgroundResource(moveInstructionLeft[0]);
                imagesRight.setBackgroundResource(moveInstructionRight[0]);
            }

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Starts a run. The play button becomes a stop button but is disabled for a few seconds, so a
     * double tap cannot end the run at once. restart launches the segment's music and metronome,
     * and a timer over the whole duration updates the clock each second and ends the phase when it
     * finishes.
     */
    private void startExercise() {

        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;

        // Any earlier connection-lost listener is removed first so only one stays attached; a lost
        // connection clears the sensor names, which makes later rows report both sensors as
        // disconnected.
        if (Constants.SensorInfo.useSensors == "Yes") {
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                    if(mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST){
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

                }
            });
        }

        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {

            @Override
            public void onTick(long l) {
                // Remaining time as mm:ss, e.g. l = 75000 gives 01:15.
                int seconds = (int) (l / 1000);
                int minutes = seconds / 60;
                String min = minutes > 9 ? String.valueOf(minutes) : "0" + String.valueOf(minutes);
                seconds = seconds - minutes * 60;
                String sec = seconds > 9 ? String.valueOf(seconds) : "0" + String.valueOf(seconds);
                String timeLeft = min + ":" + sec;
                tvTimer.setText(timeLeft);

                enableCounter++;

                if (enableCounter == DISABLE_TIME_MILLISECONDS){
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {

                for (Metronome metronome : metronomes) {
                    metronome.pause();
                }

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }

                if (metronome != null) {
                    metronome.pause();
                }

                // A run that reaches its full duration is marked completed before its row is
                // recorded.
                isExerciseCompleted = true;

                getTestResult();

                enableCounter = 0;

                // With maxPhase 2, phase 0 goes to the between-phases screen, and phase 1 ends the
                // test after saving.
                if (phase < (maxPhase - 1)) {
                    finishPhase();
                }

                else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        // Stop sensors streaming
                        mServiceManager.stopStreaming();

                    if (preferences.getMotorStorage()){
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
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
     * Cancels any earlier countdown, starts the segment's song, and launches its metronome after
     * DELAY_TIME_START_METRONOME. A new launchMetronome is made each time because an AsyncTask
     * instance can execute only once.
     */
    private void restart() {
        init();

        if (isMusic) {
            playSong();
        }

        // Reads metronomes.get(index), so index must be back at 0 before a new phase or repeat;
        // finishPhase and restartExercise reset it.
        metronome = metronomes.get(index);

        launcher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                launcher.execute();
            }
        }.start();
    }

    private void init() {

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Sets two phases and a cycle of four beat pictures. In phase 0, frames 1 to 4 are: right
     * fist, both fists, right opens, left opens; phase 1 swaps the hands. Frame 0 shows both hands
     * open.
     */
    private void setMoves() {
        maxPhase = 2;
        nMovements = 4;
        if (phase == 0) {
            moveInstructionLeft = new int[]{
                    R.drawable.lefthandmove1,
                    R.drawable.lefthandmove1,
                    R.drawable.leftfistmove2,
                    R.drawable.leftfistmove2,
                    R.drawable.lefthandmove1,
                };

            moveInstructionRight = new int[]{
                    R.drawable.righthandmove1,
                    R.drawable.rightfistmove2,
                    R.drawable.rightfistmove2,
                    R.drawable.righthandmove1,
                    R.drawable.righthandmove1,
                };
        } else {
            moveInstructionLeft = new int[]{
                    R.drawable.lefthandmove1,
                    R.drawable.leftfistmove2,
                    R.drawable.leftfistmove2,
                    R.drawable.lefthandmove1,
                    R.drawable.lefthandmove1,
                };

            moveInstructionRight = new int[]{
                    R.drawable.righthandmove1,
                    R.drawable.righthandmove1,
                    R.drawable.rightfistmove2,
                    R.drawable.rightfistmove2,
                    R.drawable.righthandmove1,
                };
        }
    }

    /**
     * Stops a run early from the play button. The row is recorded as not completed, then the phase
     * ends the same way as in the timer's onFinish. On the last phase the manager and generator
     * are stored back in Constants and the streaming flag is cleared, so the play button of a
     * repeated run waits for streaming again.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome metronome : metronomes) {
            metronome.pause();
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

        if (phase < (maxPhase - 1)) {
            finishPhase();
        }

        else {
            if (Constants.SensorInfo.useSensors == "Yes")
                // Stop sensors streaming
                mServiceManager.stopStreaming();

            if (preferences.getMotorStorage()){
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
            }

            // Move sensors files
            if (Constants.SensorInfo.useSensors == "Yes"){
                moveSensorsFiles();

                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Appends one row in the column order of header: time, phase, rate and length of the current
     * segment, the option flags, sensor connection, completion and schedule. A sensor counts as
     * connected while its name in Constants.SensorInfo is set.
     */
    private void getTestResult() {

        StringBuilder builder = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String currentDateTime = sdf.format(Calendar.getInstance().getTime());
        boolean leftConnected = (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null) ? true : false;
        boolean rightConnected = (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null) ? true : false;

        builder.append(currentDateTime + ", ")
                .append(Integer.toString(phase) + ", ")
                .append(bpm + ", ")
                .append(String.valueOf(getDurationChange()) + ", ")
                .append(Boolean.toString(isMetronome) + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(Boolean.toString(leftConnected) + ", ")
                .append(Boolean.toString(rightConnected) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(builder));
    }

    /**
     * Gives "H5_" + timestamp + "_FistYourHandsOneByOne.csv"; the timestamp to the second gives
     * each write its own name.
     */
    private String getFilenameExercise() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String currentDateTime = sdf.format(Calendar.getInstance().getTime());

        return "H5_" + currentDateTime + "_" + test;
    }

    /**
     * Length in ms of the current segment: full minutes give 60000, and the last part minute gives
     * the rest. With duration 90000, index 0 gives 60000 and index 1 gives 90000 - 60000 = 30000.
     */
    private int getDurationChange() {
        if (duration - (index + 1) * 60000 < 0) {
            return duration - index * 60000;
        } else {
            return 60000;
        }
    }

    /**
     * Moves the two sensor recordings from HOOP/motor into the exercise folder and names them by
     * hand. The part of each file name before the first "_" is matched to the left sensor name; if
     * the first file does not match, it is labelled right and the second file left. Missing files
     * are skipped.
     */
    private void moveSensorsFiles() {
        String baseDir = Environment.getExternalStorageDirectory()
                + "/HOOP/motor/";

        String appDir = Environment.getExternalStorageDirectory()
                + "/"+Constants.Files.filepath;

        File sensor1 = new File(baseDir, Constants.Files.filename1);
        File sensor2 = new File(baseDir, Constants.Files.filename2);


        String codeSensor1 = Constants.Files.filename1.split("_")[0];
        String codeSensor2 = Constants.Files.filename2.split("_")[0];


        String finalName1;
        String finalName2;

        if (Constants.SensorInfo.nameLeftSensor.equals(codeSensor1)) {
            finalName1 = "H5_Left_" + Constants.Files.filename1;
            finalName2 = "H5_Right_" + Constants.Files.filename2;
        } else {
            finalName1 = "H5_Right_" + Constants.Files.filename1;
            finalName2 = "H5_Left_" + Constants.Files.filename2;

        }

        if (sensor1.exists()) {

            sensor1.renameTo(new File(appDir, finalName1));
        }

        if (sensor2.exists()) {

            sensor2.renameTo(new File(appDir, finalName2));
        }
    }

    /**
     * Resets the shared algorithm state before each run, including the accepted reaction time
     * window of 400 to 1400 ms, and sets hasNext to true only in phase 0.
     */
    private void restartAlgorithmParameters() {
        // general parameters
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

        if(phase == 0){
            Constants.Algorithms.hasNext = true;
        }else{
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Zeroes the shared per-hand movement counters and gives each hand a new empty rate list.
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
        Constants.Statistics.rightBPM = new ArrayList<>();
        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;
    }

    /**
     * Repeats the test from the final screen: back to phase 0, streaming restarted when sensors
     * are used, then the settings form or, when scheduled, straight to the exercise. The
     * instruction pages are not shown again.
     */
    private void restartExercise() {
        checkIsScheduled();

        phase = 0;
        setMoves();

        setPath();
        setParameters();

        isPlay = false;

        if(Constants.SensorInfo.useSensors == "Yes") {
            // Streaming is started again here because finishing the last phase stopped it.
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;
        restartAlgorithmParameters();

        if (!isScheduled) {
            selectPreferences();
        } else {
            initParameters();
            start();
        }
    }

    /**
     * Between-phases screen. Its exit button is relabelled as next phase and advances phase; with
     * maxPhase 2 that leads to infoTest with the phase 1 pages. The other button is hidden.
     */
    private void finishPhase() {
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(R.string.endPhaseMessage);
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
        imgInstruction.setBackgroundResource(R.drawable.clap);

        Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
        buttonEndTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
        buttonEndTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phase = phase + 1;
                isPlay = false;
                index = 0;
                // index goes back to 0 so the next phase starts with the first segment's metronome
                // and song.
                if (phase >= maxPhase) {
                    finishTest();
                } else {
                    infoTest();
                }
            }
        });
    }

    /**
     * Final screen. One button repeats the whole test; the other hands the sensor objects back to
     * Constants, clears the sensor flags and names, and leaves for the recommendations or exercise
     * list. Exceptions are ignored.
     */
    private void finishTest() {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(R.string.endTestMessage);
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            imgInstruction.setBackgroundResource(R.drawable.clap);

            Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restartExercise();
                }
            });

            Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
            buttonEndTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
            buttonEndTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                        
                    Intent i;
                    if (isScheduled){
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(i);
                    finish();
                }
            });

        } catch (Exception e) {

        }
    }

    /**
     * One symbol per page, filled at the given index: index 1 of 5 gives hollow, filled, hollow,
     * hollow, hollow.
     */
    private void setDots(int index) {
        String dots = "";

        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                dots += " \u25CF ";
            } else {
                dots += " \u25CB ";
            }
        }

        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the given page, flushing earlier speech; the phase decides which hand is
     * named first, as in setInstructions.
     */
    private void setVoiceInstructions(int index) {
        if (index == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_initial));
        }

        if (index == 1) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.hands_fist_right_hand));
            } else {
                speak.speakFlush(getResources().getString(R.string.hands_fist_left_hand));
            }
        }

        if (index == 2) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.hands_fist_left_hand));
            } else {
                speak.speakFlush(getResources().getString(R.string.hands_fist_right_hand));
            }
        }

        if (index == 3) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.hands_open_right_hand));
            } else {
                speak.speakFlush(getResources().getString(R.string.hands_open_left_hand));
            }
        }

        if (index == 4) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.hands_open_left_hand));
            } else {
                speak.speakFlush(getResources().getString(R.string.hands_open_right_hand));
            }
        }
    }

    /**
     * Builds one segment's metronome with this screen's beat handler; the metronome switch only
     * changes the sound values passed, 500 when on and 0 when off.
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
     * On a new thread, pauses the running metronome, waits until the metronome field has been
     * cleared, then builds a silent metronome at the current rate.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null) {
                        ;
                    }
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }});
        t.start();
    }

    /**
     * Each metronome gets its own handler, but all of them share the fields below. On each message
     * while playing, the handler advances the picture cycle and shows the algorithm's feedback
     * texts. After bpm beats in a segment it calls update, unless the last segment is running.
     */
    private Handler getHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;

                if (isPlay) {
                    counterAux = counterAux + 1;

                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    // Wraps 5 back to 1, so frame 0 is not reused after the first beat: 1, 2, 3,
                    // 4, 1.
                    if (counter > nMovements) {
                        counter = 1;
                    }

                    if (nMovements != 0) {
                        imagesLeft.setBackgroundResource(moveInstructionLeft[counter]);
                        imagesRight.setBackgroundResource(moveInstructionRight[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // At bpm beats per minute, bpm beats last about one minute (for example, 40
                    // beats at 40 bpm); the last segment is ended by the countdown timer instead.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1) {
                        update();
                    }
                }

                // Half a beat later, in whole ms: 60 * 1000 / 40 / 2 = 750 at 40 bpm, 1000 at 30
                // and 600 at 50.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, 60 * 1000 / bpm / 2);
            }
        };
    }

    /**
     * Replaces the player with one for the segment's song, at half volume on both channels.
     * getIdentifier is called with no type, so each song name must include its resource type.
     */
    private void playSong() {
        // A player is made when none exists, so the release below has an object to act on.
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String song = songs.get(index);

        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Moves to the next segment. The row is recorded first, while bpm and index still describe the
     * segment that ended. The old metronome is then stopped, index advances, and the next song,
     * rate and metronome start after the usual delay. timerCounter is zeroed so the new segment
     * counts its own beats.
     */
    private void update() {
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null) {
            metronome.pause();
        }

        // launchMetronome.cancel stops and clears the shared metronome field; it is not
        // AsyncTask's cancel(boolean).
        if (launcher != null) {
            launcher.cancel();
        }

        index = index + 1;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (isMusic) {
            playSong();
        }

        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);
        launcher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                launcher.execute();
            }
        }.start();

        timerCounter = 0;
    }

    /**
     * Reads the schedule flags before building the instruction screen, because infoTest and the
     * settings flow depend on them.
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
        if (speak != null) speak.shutdown();
        if (timer != null) {
            timer.cancel();
        }
        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Also zeroes the timing offsets, so the next streaming session starts its own timing.
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    /**
     * Sensor logging follows the shared mEnableWriting flag.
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
     * offset is set on the first streaming callback only. After a stop, pauseOffset becomes the
     * total paused time: stopped at 20000 with 3000 paused earlier and resumed at 22000 gives
     * 22000 - 20000 + 3000 = 5000.
     */
    @Override
    public void onAllSensorsStreaming() {
        // Timing/pausing code
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    /**
     * When a scan ends, the sensors are disconnected.
     */
    @Override
    public void onScanResult(boolean isScanning) {
        if (isScanning)
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        else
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
     * Only battery-level changes are forwarded to the generator's listeners; value must hold at
     * least one element.
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... value) {
        if (value[0] instanceof SensorMessage) {
            SensorMessage message = (SensorMessage) value[0];

            switch (message) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    /**
     * Keeps the earlier paused total and records the stop time for onAllSensorsStreaming.
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Result of the request to turn on Bluetooth, matched by its request code; a refusal only
     * shows a message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 47789) {
            // Getting permission to use Bluetooth LE
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the first requested permission is checked; a refused location permission shows why
     * scanning needs it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!",
                        Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                String permissionText = "";
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])
                        || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    permissionText = "Android versions >= 6.0 need location access for scanning for "
                            + "BLE devices!";
                }
                if (!permissionText.equals("")) {
                    Toast.makeText(this, permissionText,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    /**
     * Marks the connection as lost, which the listener added in startExercise turns into cleared
     * sensor names, and disconnects the sensors.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {

        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * Turns one sensor frame into a seven-value sample for the classifier: the timestamp, three
     * gyro values and three accelerometer values, each scaled by the factor shown, with the device
     * Y axis first and the X axis second and negated. For example, raw gyroY 160 gives 10.0. The
     * sensor counts as left when the part of its name before ":" equals the left sensor name, and
     * any other sensor counts as right; the label goes to outputL or outputR.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame data) {
        // Do nothing if sensors are not used
        if (Constants.SensorInfo.useSensors != "Yes") {
            return;
        }
        // Do nothing if sensors are not streaming
        if(mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        if (algorithm == null) {
            initAlgorithm();
        }

        // Store the first timestamp
        if (!isFirstTimestampCollected) {
            // isFirstTimestampCollected is an activity field that restartAlgorithmParameters does
            // not touch, so only the first frame after the screen opens sets the shared start
            // timestamp.
            Constants.Portabiles.startTimestamp = data.getTimestamp();
            isFirstTimestampCollected = true;
        }

        float dataValues[] = new float[7];
        dataValues[0] = (float) data.getTimestamp();
        dataValues[1] = (float) data.getGyroY() * 0.0625f;
        dataValues[2] = (float) -data.getGyroX() * 0.0625f;
        dataValues[3] = (float) data.getGyroZ() * 0.0625f;
        dataValues[4] = (float) data.getAccelY() * 0.0005f;
        dataValues[5] = (float) -data.getAccelX() * 0.0005f;
        dataValues[6] = (float) data.getAccelZ() * 0.0005f;

        String currentSensorName = data.getOriginatingSensor().toString();
        currentSensorName = currentSensorName.split(":")[0];
        Boolean left_sensor = Objects.equals(currentSensorName, Constants.SensorInfo.nameLeftSensor);

        String output = algorithm.classify(dataValues, left_sensor);

        if (left_sensor) {
            Constants.Algorithms.outputL = output;
        } else {
            Constants.Algorithms.outputR = output;
        }
    }

    /**
     * Runs the segment's metronome off the UI thread. The beat count returned by play() is stored,
     * and then the metronome is stopped and the shared field cleared if it still holds it.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Reads the shared field once, so a later change by update does not swap the metronome
            // under this task. The field is cleared only if it is unchanged, which keeps the next
            // segment's metronome in place.
            Metronome current = metronome;
            if (current != null) {
                int beats = current.play();
                nbeats = (beats - 2);
                current.stop();
                if (metronome == current) {
                    metronome = null;
                }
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
     * super.onBackPressed runs first, then the cleanup: sound and streaming are stopped, results
     * and sensor files are saved, and the calling menu is reopened with EXIT.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (speak != null) speak.shutdown();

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
            // Stop sensors streaming
            mServiceManager.stopStreaming();

        // A finished phase's row is not stored again, and the file is written only while it
        // holds rows not yet written (between phases).
        if (!isResultSaved)
            getTestResult();

        // For example, backing out during a run leaves isResultSaved false, so a row is added
        // above and the file is written.
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())){
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
        }
        
        // Move sensors files

        if (Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();

        Intent i;
        if (isScheduled) {
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }

    /**
     * Serves the instruction fragments from the fragments list, which infoTest refills for each
     * phase.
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
     * Gives the spinner's shown item and its drop-down rows the light font from assets.
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(myTypeface);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(myTypeface);
            return v;
        }
    }
}
