/*
 * Runs one upper-limb movement exercise as a series of screens: a paged set of instructions with
 * spoken text, then a settings screen for metronome sound, music, rhythm and duration (unless the
 * launch intent marks the run as scheduled), then an exercise screen with a play/stop button and a
 * countdown. The chosen duration is cut into one-minute blocks, each with its own bpm, Metronome
 * and randomly picked song. Each message that reaches the Handler built in getHandler counts as
 * one beat: it advances the movement picture, refreshes the feedback text, updates the movement
 * and error counters and, after bpm beats, moves on to the next block. When sensors are in use,
 * each streamed frame is rescaled and passed to Algorithms.classify, and updateStatistics reads
 * positions and timing flags from shared Constants fields. getTestResult adds one CSV row to the
 * inherited results list at each block end or stop, and writeFile saves those rows under header
 * when motor storage is on.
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
 * Implements SensorCallback and AllSensorCallback so that the shared BleServiceManager reports
 * frames and connection events here once initService has registered this activity. The
 * View.OnClickListener method is empty, because every button gets its own listener instead.
 */
public class FrontalExerciseF3 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback{

    private String LOGGER_TAG = "LOGGER_TAG FrontalExerciseF3:";

    /**
     * Created in infoTest and read by the start, finish and back paths, so infoTest has to run
     * before any of them.
     */
    private Preferences preferences;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Instruction pages in display order. Their count drives the dot row, the arrow visibility and
     * the check for the last page that unlocks the start button.
     */
    private ArrayList<Fragment> fragments;

    // Header file
    private String test="LiftUpYourBothArmsOneByOne.csv";
    /**
     * Twenty columns, in the same order that getTestResult appends its values. Any change to one
     * has to be made in the other, or the rows will no longer line up with the header.
     */
    private String header="Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";

    private Button buttonRepeat;

    // Button
    private Button buttonBack;
    private Button buttonNextPage;
    private Button buttonLastPage;
    private Button buttonPreferences;
    private Button buttonStart;

    private Button playButton;
    private ImageView images;
    private TextView feedback;
    private TextView timeFeedback;

    private int nbeats = 0;

    public int DURATION_TEST_MILLISECONDS = 60000;
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which goes up once per onTick, so this value counts ticks of
     * REFRESH_TIMER_MILLISECONDS each, not milliseconds.
     */
    private int DISABLE_TIME_MILLISECONDS = 5; // After 5 seconds button is enabled to stop exercise
    /**
     * Delay between restart or update and the execute call on launchMetronome, so the first beat
     * of a block comes 1500 ms after that call.
     */
    private int DELAY_TIME_START_METRONOME = 1500; // After click start button

        /**
         * Beats handled in the current block. It is reset to 0 by restart and by update, and
         * reaching bpm triggers the switch to the next block.
         */
        private int timerCounter;
        private TextView tvMinutes; // Time in minutes
        private TextView tvSeconds; // Time in seconds

    private int bpm = 40; // Beats per minute
    /**
     * One entry per started minute of the duration. Index i gives the bpm of block i, and
     * metronomes and songs are filled in the same order.
     */
    private int exercisesBPM[]; // BPM associated for each part of the exercise
    /**
     * Held in milliseconds after the start button or checkIsScheduled has set it, since both paths
     * multiply by 1000.
     */
    private int duration; // Duration set by user
    private boolean isMetronome;
    private boolean isMusic;
    private MediaPlayer mediaPlayer;

    /**
     * Milliseconds between successive position changes on each side, added by updateStatistics and
     * averaged in getTestResult and getFeedbackMessage.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;

    private ArrayList<Double> totalLeftTimes = null;
    private ArrayList<Double> totalRightTimes = null;

    /**
     * Cumulative counters for the whole run. restartStatistics zeroes them, updateStatistics
     * increments them once per beat, and update does not clear them, so each block's row holds
     * running totals.
     */
    private int leftMovementsOutOfTime;
    private int rightMovementsOutOfTime;
    private int leftMovementsInTime;
    private int rightMovementsInTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;

    private CountDownTimer timer = null;

    private Algorithms algorithm;
    private int enableCounter;

    // For instructions

    private int[] moveInstruction;

    private int currentInstructionPosition = 0;

    // For customation of exercise

    private int phase = 0; // If exercise is bilateral -> start with left (phase = 0), then go to right (phase = 1)
    /**
     * setMoves sets this to 1, so the test phase < maxPhase - 1 compares 0 with 0 and is false.
     * Timer end and manual stop therefore go straight to the final save and end screen.
     */
    private int maxPhase = 1; // Number of phases to do the exercise
    private TextView tvDots;
    /**
     * Spinner position. Positions 0, 1 and 2 map to 30, 40 and 50 bpm for every block, and
     * position 3 picks one of those three at random for each block.
     */
    private int rhythm;

    /**
     * Time of the last position change on each side. startExercise seeds both with the start time,
     * so the first interval is measured from the press of play.
     */
    private double lastLeftTimestamp; // To calculate BPMs
    private double lastRightTimestamp; // To calculate BPMs

    // Variables for launch metronome

    private int counter = 0;
    /**
     * Incremented on each beat and reset as soon as it reaches 1, so counter advances by one on
     * every beat.
     */
    private int counterAux = 0;
    /**
     * Number of movement pictures after the starting one in moveInstruction. counter cycles from 1
     * to this value, so it must equal moveInstruction.length - 1.
     */
    private int nMovements = 2;
    /**
     * Number of one-minute blocks. index is only advanced while it is below nChanges - 1.
     */
    private int nChanges = 1;
    /**
     * Current block. It selects the entry of exercisesBPM, metronomes and songs in use, and
     * getDurationChange uses it to size the block's row.
     */
    private int index = 0;
    private ArrayList<Metronome> metronomes;
    private ArrayList<String> songs;
    /**
     * The Metronome playing now. launchMetronome sets it to null when play returns, and update
     * replaces it with the next block's instance.
     */
    private Metronome metronome = null;
    private Handler beepHandler = new Handler();
    /**
     * Cleared on each handled beat and set again half a beat later by a delayed Runnable posted in
     * getHandler.
     */
    private Boolean beep = false;

    /* Portabiles */
    private BleServiceManager mServiceManager;
    /**
     * Starts as a local instance. initService replaces it with the shared generator, and onDestroy
     * and the play listener use whichever one is held.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;

    /**
     * Lets only the first streaming frame of this activity instance set
     * Constants.Portabiles.startTimestamp.
     */
    private boolean isFirstTimestampCollected = false;

    /* Handler for typical or special scheduled exercises */

    private boolean isExerciseCompleted = false;
    /**
     * Set by finishTest and cleared by initParameters. onBackPressed checks it so that a run
     * already closed on the end screen is not logged and written a second time.
     */
    private boolean isResultSaved = false;
    private boolean isScheduled = false;

    /**
     * Position seen on the previous beat. updateStatistics compares against it to tell a new
     * movement from a repeated or undefined one.
     */
    private int lastLeftPosition;
    private int lastRightPosition = 0;

    private SensorFoundCallback mSensorFoundCallback;

    /**
     * The launching intent must carry an isScheduled extra, because its string form is read
     * without a null check. Boolean.valueOf gives true only for the text "true", ignoring case. A
     * scheduled run forces metronome and music on and takes its length from the duration extra,
     * given in seconds: 90 becomes 90000 ms.
     */
    private void checkIsScheduled()
    {
        Boolean flag;

        flag= Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        isScheduled = flag;
        if(isScheduled)
        {
            isMetronome = true;
            isMusic = true;

            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString());
            duration = duration*1000;
        }
    }

    /**
     * Builds the instruction screen. It is called from onCreate, from the hidden back button on
     * the settings screen and from finishPhase. Every step sits inside one try, so any exception
     * is only logged and leaves the screen as far as it got.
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

            // finish() does not return from this method, so the setup below still runs before the
            // activity closes.
            if (getIntent().getBooleanExtra("EXIT", false))
            {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);

            // Registered before the adapter is set, so page changes from the arrow buttons and
            // from swipes both pass through opcl.
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<>();
            // fragments must be filled before the adapter is created and before setDots, since
            // both read its size.
            setInstructions();

            // Speaks the first page's text at once. Later pages are spoken from onPageSelected,
            // and the repeat button speaks whichever page is current.
            speak.speakFlush(getResources().getString(R.string.frontal_initial));

            // Initialize sensors

            if(Constants.SensorInfo.useSensors == "Yes")
            {
                initService();
            }
            else // Set them as ""
            {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            // Writes the shared file path and exercise type into Constants before any file is
            // written or any sensor frame is classified.
            setPath();
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);

            // Fills moveInstruction, which start reads for the first picture.
            setMoves();

            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Does nothing on the first page. setCurrentItem causes onPageSelected, which
                    // updates currentInstructionPosition and speaks the new page after the current
                    // speech has been silenced here.
                    if (currentInstructionPosition > 0 ) {
                        if (speak!= null)
                        {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentInstructionPosition < fragments.size() - 1 ) {
                        if (speak!= null)
                        {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // In this layout the start control carries the id buttonStart. It stays grey and
            // disabled until the instructions have been read through once, which onPageSelected
            // records in preferences when the last page is reached.
            buttonPreferences = (Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);

            if(!preferences.getInstructionsF3Viewed()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A scheduled run skips the settings screen, because checkIsScheduled has
                    // already fixed duration, metronome and music. rhythm is not used in that
                    // case, since setExerciseRhythms takes the bpm from the intent.
                    if (!isScheduled)
                    {
                        selectPreferences();
                    }
                    else
                    {
                        initParameters();
                        start();
                    }
                }
            });
        } catch (Exception ex) {
            Log.v(LOGGER_TAG, "Exception: " + ex.toString());
        }
    }


    /**
     * Shows the settings screen. Its start button copies the switches, spinner and time fields
     * into the fields, then calls initParameters and start in that order, because start and the
     * later restart need the metronome list that initParameters builds.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);

        if (speak != null)
        {
            speak.silence();
        }

        buttonBack = (Button)findViewById(R.id.buttonBack);
        // Hidden, but its listener stays set. If triggered, it stops all sound and streaming and
        // rebuilds the instruction screen through infoTest.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speak!= null)
                {
                    speak.shutdown();
                }

                // The field is only used as a guard here. The loop variable shadows it and pauses
                // the Metronome of every block, not only the current one.
                if(metronome != null)
                {
                    for(Metronome metronome : metronomes)
                    {
                        metronome.pause();
                    }
                }
                if(tones != null)
                {
                    tones.stopTone();
                }
                if(mediaPlayer != null)
                {
                    mediaPlayer.stop();
                }
                isExerciseCompleted = false;

                if(Constants.SensorInfo.useSensors == "Yes") // only stops if it was asked at the beginning of app
                {
                    mServiceManager.stopStreaming();
                }

                if(Constants.SensorInfo.useSensors == "Yes") {
                    moveSensorsFiles();
                }

                infoTest();
            }});

        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

        // This local Switch shadows the metronome field inside this method, so the start button
        // below reads the switch state and not the playing Metronome.
        Switch metronome = (Switch)findViewById(R.id.swMetronome);

        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        Switch music = (Switch)findViewById(R.id.swMusic);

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
        // Initial duration of 01:00, which is 60 seconds.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        // Lowers the duration by 5 s only while it is at least 35 s, so 30 s is the floor. For
        // example, 0:35 becomes 0:30, and at 0:30 nothing changes.
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer currentDuration = getCurrentDuration();
                if (currentDuration >= 35) {
                    currentDuration = currentDuration - 5;
                }
                // Splits the seconds back into two-digit fields. For example, 95 gives 1 minute
                // and 35 seconds, shown as "01" and "35".
                Integer auxMinutes = currentDuration / 60;
                Integer auxSeconds = currentDuration - (60 * auxMinutes);
                String s_auxMinutes = String.valueOf(auxMinutes);
                String s_auxSeconds = String.valueOf(auxSeconds);
                if (auxMinutes < 10) {
                    s_auxMinutes = "0" + String.valueOf(auxMinutes);
                }
                if (auxSeconds < 10) {
                    s_auxSeconds = "0" + String.valueOf(auxSeconds);
                }
                tvMinutes.setText(s_auxMinutes);
                tvSeconds.setText(s_auxSeconds);
            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer currentDuration = getCurrentDuration();
                // Raises the duration by 5 s only while it is at most 595 s, so the ceiling is 600
                // s. For example, 9:55 becomes 10:00, and at 10:00 nothing changes.
                if(currentDuration <= 595)
                {
                    currentDuration = currentDuration + 5;
                }
                Integer auxMinutes = currentDuration/60;
                Integer auxSeconds = currentDuration - 60*auxMinutes;
                String s_auxMinutes = String.valueOf(auxMinutes);
                String s_auxSeconds = String.valueOf(auxSeconds);
                if(auxMinutes < 10)
                {
                    s_auxMinutes = "0" + String.valueOf(auxMinutes);
                }
                if(auxSeconds <10)
                {
                    s_auxSeconds = "0" + String.valueOf(auxSeconds);
                }
                tvMinutes.setText(s_auxMinutes);
                tvSeconds.setText(s_auxSeconds);
            }
        });

        buttonStart = (Button)findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speak.silence();

                if (metronome.isChecked()) {
                    isMetronome = true;
                } else {
                    isMetronome = false;
                }

                if (music.isChecked()) {
                    isMusic = true;
                } else {
                    isMusic = false;
                }

                // The spinner position is stored as is. setExerciseRhythms turns it into bpm, so
                // the order of the rhythm array has to stay slow, medium, fast, random.
                rhythm = spinner.getSelectedItemPosition();

                // Converts the displayed time to milliseconds. For example, "02" and "30" give 150
                // s, then 150000 ms.
                duration = Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString());
                duration = duration * 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares one run: block rhythms, songs and metronomes, counters and completion flags, and
     * the shared algorithm and statistics state. It must run after isMetronome, isMusic, rhythm
     * and duration are final.
     */
    private void initParameters()
    {

        setRhythms();

        counter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;

        restartAlgorithmParameters();

        restartStatistics();
    }

    /**
     * Reads the two time fields as a total number of seconds. Both fields always hold digits,
     * because the buttons above only write zero-padded numbers.
     */
    private int getCurrentDuration()
    {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString())*60+Integer.valueOf(tvSeconds.getText().toString()));
    }



    /**
     * Counts the started minutes, giving one block per minute. From the fields, 02:30 becomes 3
     * blocks. When scheduled, 90000 ms gives 1 full minute plus 30 s, so 2 blocks. At least one
     * block is needed, since setExerciseRhythms reads exercisesBPM[0].
     */
    private void setRhythms()
    {
        Integer duration_minutes;
        Integer duration_seconds;

        if(!isScheduled)
        {
            duration_minutes = Integer.parseInt(tvMinutes.getText().toString());
            if (!"00".equals(tvSeconds.getText().toString())) {
                duration_minutes += 1;
            }
        }
        else
        {
            duration_minutes = duration/60000;
            duration_seconds = duration/1000 - duration_minutes*60;

            if(duration_seconds != 0)
            {
                duration_minutes+= 1;
            }
        }

        // One rhythm, song and metronome per started minute
        exercisesBPM = new int[duration_minutes];
        // Songs and metronomes are created after exercisesBPM is filled, because setMetronomes
        // uses each entry and setSongs uses nChanges.
        nChanges = duration_minutes;

        setExerciseRhythms();

        setSongs();
        setMetronomes();
    }

    /**
     * Fills every block's bpm, then makes block 0 current. A scheduled run takes one bpm from the
     * bpm extra for all blocks. Otherwise rhythm 0, 1 and 2 give 30, 40 and 50 for every block,
     * rhythm 3 draws each block on its own, and any other value leaves 40.
     */
    private void setExerciseRhythms()
    {
        if(isScheduled)
        {
            int auxBpm;

            auxBpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for(int i=0;i<exercisesBPM.length;i++)
            {
                exercisesBPM[i] = auxBpm;
            }
        }
        else
        {
            int selectedBpm = 40;

            // BPM (all exercise have the same) only depends on the bpm setting that user chooses
            if (rhythm == 3) // Random metronome rhythms.
            {
                for (int i = 0; i < exercisesBPM.length; i++)
                {
                    Random rand = new Random();
                    int auxRhythm = rand.nextInt(3);

                    if (auxRhythm == 0)
                    {
                        selectedBpm = 30; // slow
                    }
                    else if (auxRhythm == 1)
                    {
                        selectedBpm = 40; // medium
                    }
                    else
                    {
                        selectedBpm = 50; // fast
                    }

                    exercisesBPM[i] = selectedBpm;
                }
            } else {
                if (rhythm == 0) // slow
                {
                    selectedBpm = 30;
                } else if (rhythm == 1) // medium
                {
                    selectedBpm = 40;
                } else if (rhythm == 2) // fast
                {
                    selectedBpm = 50;
                }

                for (int i = 0; i < exercisesBPM.length; i++)
                {
                    exercisesBPM[i] = selectedBpm;
                }
            }

        }
        // Block 0 is current at the start. update moves bpm and the shared copy forward at each
        // block switch.
        bpm = exercisesBPM[0];
        // Published for code outside this class that reads the current tempo from Constants.
        Constants.SensorInfo.bpm = bpm;
    }

    // Get songs and set metronomes:
    private void setSongs()
    {
        songs = new ArrayList<>();
        String[] names = Constants.Music.music;
        for(int i=0; i < nChanges; i++)
        {
            Random rand = new Random();
            int index = rand.nextInt(names.length);
            songs.add(names[index]);
        }
    }

    /**
     * Creates one Metronome per block in exercisesBPM order, so metronomes.get(index) always plays
     * exercisesBPM[index]. isMetronome must already be set, because createNewMetronome reads it.
     */
    private void setMetronomes()
    {
        metronomes = new ArrayList<>();
        for (int i : exercisesBPM) {
            createNewMetronome(i);
        }
    }

    /**
     * Uses the service manager and event generator held in Constants.Portabiles, which must have
     * been set before sensors are used here, and registers this activity for their callbacks.
     */
    private void initService()
    {
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator=Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        // The listener is removed before a new one is added, so running infoTest again does not
        // leave several streaming listeners on the shared generator.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {

                // The play button only starts a sensor run once this flag is true, which happens
                // the first time the generator reports STREAMING.
                if(mSensorEventGenerator.getState() == SensorState.STREAMING)
                {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
            }
        });
    }

    /**
     * Clears the shared start timestamp and creates a fresh Algorithms instance for this exercise
     * type and window size.
     */
    private void initAlgorithm()
    {
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "FrontalF3",Constants.Algorithms.winSize);
    }

    /**
     * Relative folder under external storage for this exercise, with the current user's name
     * appended when one is set. moveSensorsFiles moves the raw sensor files into this folder.
     */
    private void setPath()
    {
        Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal";
        if((Constants.Files.current_user != "") && ((Constants.Files.current_user != null)))
        {
            Constants.Files.filepath = Constants.Files.filepath + "/" + Constants.Files.current_user;
        }
    }

    private void setParameters()
    {
        Constants.Algorithms.exerciseType = "FrontalF3";
    }

    /**
     * Four pages, each with the same title and its own text and picture. Pages 2 and 4 share a
     * picture. The order must match the positions in setVoiceInstructions, which speaks the same
     * strings.
     */
    private void setInstructions()
    {
        Bundle b1 = new Bundle();
        b1.putInt("title", R.string.ft3_instructions);
        b1.putInt("instruction", R.string.frontal_initial);
        b1.putInt("image",R.drawable.frontalinstruction1);

        MotorTrainingInstruction f = new MotorTrainingInstruction();
        f.setArguments(b1);

        Bundle b2 = new Bundle();
        b2.putInt("title", R.string.ft3_instructions);
        b2.putInt("instruction", R.string.frontal_raise_right_arm_first);
        b2.putInt("image",R.drawable.frontalinstruction3);

        MotorTrainingInstruction f2 = new MotorTrainingInstruction();
        f2.setArguments(b2);

        Bundle b3 = new Bundle();
        b3.putInt("title", R.string.ft3_instructions);
        b3.putInt("instruction", R.string.frontal_raise_left_arm_alternate);
        b3.putInt("image",R.drawable.frontalinstruction4);

        MotorTrainingInstruction f3 = new MotorTrainingInstruction();
        f3.setArguments(b3);

        Bundle b4 = new Bundle();
        b4.putInt("title", R.string.ft3_instructions);
        b4.putInt("instruction", R.string.frontal_raise_right_arm_alternate);
        b4.putInt("image",R.drawable.frontalinstruction3);

        MotorTrainingInstruction f4 = new MotorTrainingInstruction();
        f4.setArguments(b4);

        fragments.add(f);
        fragments.add(f2);
        fragments.add(f3);
        fragments.add(f4);
    }

    /**
     * Shows the exercise screen with the play button still idle. The countdown, music and
     * metronome only start when play is pressed.
     */
    private void start()
    {
        try {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Leaves a run at any point: it stops speech, all metronomes, tones, music and
            // streaming, logs a row if statistics exist, writes the file when storage is on, moves
            // the sensor files, and returns to the calling menu with CLEAR_TOP and an EXIT extra.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (speak!= null)
                    {
                        speak.shutdown();
                    }

                    if(metronome != null)
                    {
                        for(Metronome metronome : metronomes)
                        {
                            metronome.pause();
                        }
                    }
                    if(tones != null)
                    {
                        tones.stopTone();
                    }

                    if(mediaPlayer != null)
                    {
                        mediaPlayer.stop();
                    }

                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors== "Yes") // only stops if it was asked at the beginning of app
                    {
                        mServiceManager.stopStreaming();
                    }

                    // Both lists are null until restartStatistics has run once, and getTestResult
                    // reads their sizes.
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }

                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
                    }

                    if (Constants.SensorInfo.useSensors== "Yes") {
                        moveSensorsFiles();
                    }
                    Intent intent;
                    if(isScheduled)
                    {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else
                    {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }});

            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            images = (ImageView) findViewById(R.id.imgInstructions);
            // Shows the starting pose, moveInstruction[0]. The beat handler shows only indices 1
            // to nMovements after that.
            if (nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]); // First phase considered
            }

        } catch (Exception ex) {
            Log.v(LOGGER_TAG, "Exception: " + ex.toString());
        }
    }

    /**
     * A single button starts and stops the run. With sensors in use, a start press does nothing
     * until the streaming flag has been set.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            speak.silence();

            if (!isPlay) {
                if (Constants.SensorInfo.useSensors== "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                }
                else {
                    startExercise();
                }
            } else {
                finishExercise();
            }
        }
    };

    private boolean isPlay = false;
    private boolean isConnectionLostListenerAdded = false;
    private TextView tvTimer;

    /**
     * Begins a run. The button changes to finish but stays disabled until the timer's fifth tick,
     * restart starts music and the first block's metronome, and the countdown covers the whole
     * duration.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Both sides start measuring from the same moment, so the first recorded interval on each
        // side is the time from this press to the first change.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // Added at most once per activity instance. It blanks both sensor names when the generator
        // reports CONNECTION_LOST, which makes later rows report the sensors as not connected.
        if (Constants.SensorInfo.useSensors== "Yes" && !isConnectionLostListenerAdded) {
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
                public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
                }
            });
        }

        // Handle of timer: launch when an exercise is started
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Formats the remaining time as mm:ss. For example, 83500 ms gives 83 s, which is
                // 1 minute and 23 seconds, shown as "01:23".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;

                String strMinutes = String.valueOf(minutes);
                if (minutes < 10)
                {
                    strMinutes = "0" + String.valueOf(minutes);
                }
                String strSeconds = String.valueOf(seconds - minutes*60);
                if (seconds - minutes*60 < 10)
                {
                    strSeconds = "0" + String.valueOf(seconds - minutes*60);
                }

                tvTimer.setText(strMinutes + ":" + strSeconds);

                // enableCounter reaches 5 on the fifth tick, about five seconds in, and only then
                // can the run be stopped early.
                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {
                    // Shutdown metronome and music
                    for(Metronome m : metronomes)
                    {
                        m.pause();
                    }
                    if(mediaPlayer != null)
                    {
                        mediaPlayer.stop();
                    }
                    if(metronome != null)
                    {
                        metronome.pause();
                    }

                    // The last block ran to its end, so its row is flagged as completed before it
                    // is recorded.
                    isExerciseCompleted = true;
                    getTestResult();

                    enableCounter = 0;

                    // Is next step? (phase 0 to 1, for example)

                    if (phase < maxPhase - 1)
                    {
                        finishPhase();
                    }
                    else
                    {
                        // With maxPhase at 1 this branch always runs: stop streaming, write all
                        // rows collected in this run, move the raw sensor files, and show the end
                        // screen.
                        if (Constants.SensorInfo.useSensors== "Yes") // only stops if it was asked at the beginning of app
                        {
                            mServiceManager.stopStreaming(); // Stops csv writing also
                        }

                        if(preferences.getMotorStorage()) {
                            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
                        }

                        if (Constants.SensorInfo.useSensors== "Yes") {
                            moveSensorsFiles();
                        }

                        finishTest(); // exercise not repeated
                    }
            }

        }.start();
    }

    /**
     * Runs metronome.play() in the background, then stops the metronome and clears the field if
     * it still holds it. cancel() is also called from update() to end a block early.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // The field is copied into a local first, because update can put another block's
            // Metronome into the field while play is still running.
            Metronome current = metronome;
            if(current != null) {
                int i =current.play();
                // Stores the value returned by play, less two, in nbeats.
                nbeats=i-2;
                // Stops and clears the field only if it still holds the Metronome that just
                // played, so the next block's Metronome set by update is left alone.
                if(metronome == current) {
                    cancel();
                }
            }
            return null;
        }
        /**
         * A private method with no argument, separate from AsyncTask.cancel(boolean). update calls
         * it to stop and clear the current Metronome before moving to the next block.
         */
        private void cancel() {
            if(metronome != null) {
                metronome.stop();
                metronome=null;
            }
        }
    }

    /**
     * Each Metronome gets its own Handler from this method, and each message it receives counts as
     * one beat. Created on the main thread, so it can update the views directly.
     */
    private Handler getHandler(){
        return new Handler() {
            @Override
            public void handleMessage(Message msg){
                Log.e("BEEP", "BEEP");
                beep = false;
                if(isPlay) {
                    counterAux++;
                    // Because counterAux is reset as soon as it reaches 1, counter goes up on
                    // every beat and wraps from nMovements back to 1. With nMovements 2 the
                    // pictures alternate between moveInstruction[1] and [2].
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if (counter > nMovements) {
                        counter = 1;
                    }

                    if(nMovements != 0) {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    // Shows the latest text that other code has placed in the shared feedback
                    // fields.
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;

                    // After one minute of beats, switch to the next rhythm
                    if (timerCounter == bpm) {
                        if (isPlay) {
                            // The last block has no successor. The countdown's onFinish ends the
                            // run instead.
                            if (index < nChanges - 1) {
                                update();
                            }
                        }
                    }

                    updateStatistics();
                }

                // Sets the beep flag again after half a beat interval. At 40 bpm that is 60000 /
                // 40 / 2 = 750 ms.
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        beep = true;
                    }
                },(60000/bpm)/2);
            }
        };
    }

    /**
     * Plays the current block's song at half volume. The previous player is released first, and a
     * new one is created from the resource name.
     */
    private void playSong(){

        // A first call has no player yet, so an empty one is made to keep the release call below
        // uniform.
        if(mediaPlayer==null) {
            mediaPlayer = new MediaPlayer();
        }
        String sound=songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(sound, null, getPackageName()));
        mediaPlayer.setVolume((float) 0.5, (float) 0.5);
        mediaPlayer.start();
    }

    /**
     * AsyncTask instances can execute only once, so restart and update each create a new one for
     * every block.
     */
    private launchMetronome l;

    /**
     * On a new thread, it pauses the current Metronome, loops until launchMetronome clears the
     * field, then creates a silent Metronome at the current bpm with a beat handler.
     */
    public void onCompletion(MediaPlayer mp) {
        new Thread(new Runnable() {
            public void run() {
                    if(metronome != null) {
                        metronome.pause();
                        while(metronome != null)
                        {
                        }
                    }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0.0);
            }
        }).start();
    }

    /**
     * Cancels any earlier countdown, resets the beat count, starts the song for the current index
     * when music is on, and schedules the current block's Metronome after the start delay. index
     * is not reset here; restartExercise and finishPhase reset it.
     */
    private void restart()
    {
        init();
        timerCounter = 0;
        if(isMusic) {
            playSong();
        }

        metronome=metronomes.get(index);
        l = new launchMetronome();
        //start a timer that executes the rhythm
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long f) {
            }
            // The tick interval equals the total time, so only onFinish matters, and it runs once,
            // 1500 ms after start.
            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    private void init()
    {
        if(timer != null)
        {
            timer.cancel();
        }
    }

    /**
     * Three pictures: a starting pose, then two poses that alternate on each beat. nMovements has
     * to stay at the number of pictures minus one, or the beat handler indexes past the array.
     */
    private void setMoves()
    {
        maxPhase = 1;
        nMovements = 2;
        moveInstruction = new int[]{R.drawable.frontalmove1, R.drawable.frontalmove3, R.drawable.frontalmove4};
    }

    /**
     * Stops the run early: the button changes back, every Metronome is paused, the countdown and
     * music stop, and the row is recorded as not completed. The shared sensor objects are handed
     * back and the streaming flag is cleared so that the next start waits for streaming again.
     */
    private void finishExercise()
    {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for(Metronome m : metronomes)
        {
            m.pause();
        }

        if(timer != null)
        {
            timer.cancel();
        }

        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
        }

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        getTestResult();

        if (phase < maxPhase - 1)
        {
            finishPhase();
        }
        else
        {
            if (Constants.SensorInfo.useSensors== "Yes") // only stops if it was asked at the beginning of app
            {
                mServiceManager.stopStreaming(); // Stops csv writing also
            }

            if(preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
            }

            if (Constants.SensorInfo.useSensors== "Yes") {
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Ends the current block and starts the next one. The finished block's row is flagged as
     * completed, its Metronome and music stop, then bpm, song and Metronome move to index + 1
     * after the usual start delay. The caller only calls this while index < nChanges - 1, so the
     * new index is in range.
     */
    private void update() {

        isExerciseCompleted = true;
        getTestResult();

        if(metronome!=null) {
            metronome.pause();
        }
        // Runs the launchMetronome helper's no-argument cancel, which stops the current Metronome
        // and clears the field before it is replaced below.
        if(l!=null) {
            l.cancel();
        }
        index = index + 1;

        // stop media player
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        if (isMusic) {
            playSong();
        }

        bpm=exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;

        metronome=metronomes.get(index);

        l = new launchMetronome();

        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long f) {
            }
            public void onFinish() {
                l.execute();
            }
        }.start();

        timerCounter = 0;

    }

    /**
     * Builds one comma-separated row in header order and adds it to the inherited results list.
     * Both BPM lists must be non-null. Counters are cumulative, so a later row includes everything
     * counted in earlier blocks.
     */
    private void getTestResult()
    {
        double[] value = new double[leftBPM.size()];
        for (int i=0;i < leftBPM.size(); i++) {
            value[i] = leftBPM.get(i);
        }

        Statistics statLeft=new Statistics(value);
        // The value from Statistics.getMean over the left intervals, written with two decimals and
        // an English locale so the decimal point is always a dot and does not clash with the comma
        // separators.
        String HRLeftMean =String.format(Locale.ENGLISH,"%.2f",statLeft.getMean()); // get mean

        value = new double[rightBPM.size()];
        for (int i=0;i < rightBPM.size(); i++) {
            value[i] = rightBPM.get(i);
        }

        Statistics statRight=new Statistics(value);
        String HRRightMean =String.format(Locale.ENGLISH,"%.2f",statRight.getMean()); // get mean

        StringBuilder stringBuilder = new StringBuilder();
        String s;

        String patternWithMilliseconds = "yyyy-MM-dd HH:mm:ss.SSSZ";
        // The timestamp column holds date, time with milliseconds and the zone offset, in the
        // device's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat(patternWithMilliseconds);
        String currentDate = formatter.format(Calendar.getInstance().getTime());

        // Current time
        s = currentDate + ", ";
        stringBuilder.append(s);

        // Phase of exercise
        s = Integer.toString(phase) + ", ";
        stringBuilder.append(s);

        // Current BPM
        s = String.valueOf(bpm) + ", ";
        stringBuilder.append(s);

        // Current duration
        int changeDuration = getDurationChange();
        s = String.valueOf(changeDuration) +", ";
        stringBuilder.append(s);

        // Is metronome
        s = Boolean.toString(isMetronome) +", ";
        stringBuilder.append(s);

        // Is music
        s = Boolean.toString(isMusic) +", ";
        stringBuilder.append(s);

        // Left Correct In Time
        s = String.valueOf(leftMovementsInTime) +", ";
        stringBuilder.append(s);

        // Left Correct out of time
        s = String.valueOf(leftMovementsOutOfTime) +", ";
        stringBuilder.append(s);

        // Left Errors in Time
        s = String.valueOf(leftErrorsInTime) +", ";
        stringBuilder.append(s);

        // Left Errors Out of Time
        s = String.valueOf(leftErrorsOutOfTime) +", ";
        stringBuilder.append(s);

        // Right Correct In Time
        s = String.valueOf(rightMovementsInTime) +", ";
        stringBuilder.append(s);

        // Right Correct out of time
        s = String.valueOf(rightMovementsOutOfTime) +", ";
        stringBuilder.append(s);

        // Right Errors In Time
        s = String.valueOf(rightErrorsInTime) +", ";
        stringBuilder.append(s);

        // Right Errors Out of Time
        s = String.valueOf(rightErrorsOutOfTime) +", ";
        stringBuilder.append(s);

        // Left Mean BPM
        s = HRLeftMean +", ";
        stringBuilder.append(s);

        // Right Mean BPM
        s = HRRightMean +", ";
        stringBuilder.append(s);

        // Flag to show if left sensor is connected
        boolean isLeftConnected = true;
        // A side counts as connected unless its name is empty or null. Sensors off and a lost
        // connection both blank the names.
        if ((Constants.SensorInfo.nameLeftSensor == "") || (Constants.SensorInfo.nameLeftSensor == null)) {
            isLeftConnected = false;
        }

        s = Boolean.toString(isLeftConnected) +", ";
        stringBuilder.append(s);

        // Flag to show if right sensor is connected
        boolean isRightConnected = true;
        if ((Constants.SensorInfo.nameRightSensor == "") || (Constants.SensorInfo.nameRightSensor == null)) {
            isRightConnected = false;
        }

        s = Boolean.toString(isRightConnected) + ", ";
        stringBuilder.append(s);

        // Flag to show if it was completed
        s = Boolean.toString(isExerciseCompleted) + ", ";
        stringBuilder.append(s);

        // Line for "is scheduled" flag
        s = Boolean.toString(isScheduled) + "\r\n"; // End of exercise example
        stringBuilder.append(s);

        s = stringBuilder.toString();

        results.add(s);
    }

    /**
     * Builds the file name as "F3_", then the current date and time to the second joined by
     * underscores, then "_" and the value of test.
     */
    private String getFilenameExercise() {
        String s;

        StringBuilder stringBuilder = new StringBuilder();
        SimpleDateFormat df;

        // File header

        df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

        s = "F3_";
        stringBuilder.append(s);

        s = df.format(Calendar.getInstance().getTime());
        stringBuilder.append(s);

        s = "_";
        stringBuilder.append(s);
        s = test;
        stringBuilder.append(s);

        s = stringBuilder.toString();

        return s;
    }

    /**
     * Set by getFeedbackMessage and getFeedbackImage, then stored by updateLastResults. The end
     * screens call the two getters before updateLastResults for that reason.
     */
    private int totalLeftMovements;
    private int totalRightMovements;

    /**
     * Starts from the plain end message. With sensors, beating the last run (more total movements,
     * fewer total errors or more in-time movements) gives the new-best message. Reaching or
     * passing a stored best gives the record message and saves the new best. For example, with
     * last 10 and best 15, a result of 12 gives new best, and 15 gives record.
     */
    private String getFeedbackMessage()
    {
        String feedbackMessage;
        feedbackMessage = getResources().getString(R.string.endTestMessage);

        if(Constants.SensorInfo.useSensors== "Yes") {

            double HRLeftMean;
            double HRRightMean;

            double[] value = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++) {
                value[i] = leftBPM.get(i);
            }
            Statistics statLeft = new Statistics(value);
            HRLeftMean = statLeft.getMean(); // get mean

            value = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++) {
                value[i] = rightBPM.get(i);
            }
            Statistics statRight = new Statistics(value);
            HRRightMean = statRight.getMean(); // get mean

            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            int totalLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int totalRightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            if(((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResultF3())
                    || ((totalLeftErrors + totalRightErrors) < preferences.getLastErrorsResultF3())
                    || (leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultF3()))
            {
                feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
            }

            if((totalLeftMovements + totalRightMovements) >= preferences.getBestCorrectResultF3())
            {
                preferences.setBestCorrectResultF3(totalLeftMovements + totalRightMovements);
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
            }

            if((leftMovementsInTime + rightMovementsInTime) >= preferences.getBestMRTResultF3())
            {
                preferences.setBestMRTResultF3(leftMovementsInTime + rightMovementsInTime);
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return feedbackMessage;
    }

    /**
     * Chooses the end picture: clap by default, diploma when this run beats the last one, and
     * award when it strictly beats a stored best. The end screens call this before
     * getFeedbackMessage, so it compares against the bests that held before this run.
     */
    private int getFeedbackImage()
    {
        Integer b = R.drawable.clap;

        if (Constants.SensorInfo.useSensors== "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            if((totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultF3())
                    || (leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultF3()))
            {
                b = R.drawable.icon_diploma;
            }

            if((totalLeftMovements + totalRightMovements > preferences.getBestCorrectResultF3())
                    || (leftMovementsInTime + rightMovementsInTime > preferences.getBestMRTResultF3()))
            {
                b = R.drawable.icon_award;
            }
        }
        return b;
    }

    /**
     * Saves this run's correct and in-time totals as the "last" values that the next run's
     * feedback compares against.
     */
    private void updateLastResults()
    {
        preferences.setLastCorrectResultF3(totalLeftMovements + totalRightMovements);
        preferences.setLastMRTResultF3(leftMovementsInTime + rightMovementsInTime);
    }

    /**
     * Returns the current block's length in ms. With duration 150000, index 1 gives 60000, and
     * index 2 gives 150000 - 120000 = 30000, because 150000 - 180000 is negative.
     */
    private int getDurationChange()
    {
        if((duration - (index + 1)*60000) < 0)
        {
            return duration - index*60000; // get change duration
        }
        else
        {
            return 60000; // 1 minute
        }
    }

    /**
     * Moves the two raw sensor files from the shared motor folder into this exercise's folder,
     * adding side labels to their names. A file that does not exist is skipped, and the result of
     * renameTo is not checked.
     */
    private void moveSensorsFiles()
    {
        String filepath_sensors = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        File file_sensors_left = new File(filepath_sensors, Constants.Files.filename1);
        File file_sensors_right = new File(filepath_sensors, Constants.Files.filename2);

        String leftMACAddress;
        String rightMACAddress;

        leftMACAddress = Constants.Files.filename1.split("_")[0];
        rightMACAddress = Constants.Files.filename2.split("_")[0];

        String leftFileName = "F3_Left_" + Constants.Files.filename1;
        String rightFileName = "F3_Right_" + Constants.Files.filename2;

        // The text before the first "_" in filename1 is compared with the left sensor's name. If
        // they differ, filename1 came from the right sensor, so the two labels are swapped.
        if(!Constants.SensorInfo.nameLeftSensor.equals(leftMACAddress)) // Changes files in this condition
        {
            leftFileName = "F3_Right_" + Constants.Files.filename1;
            rightFileName = "F3_Left_" + Constants.Files.filename2;
        }

        String filepath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        if (file_sensors_left.exists ( )) {file_sensors_left.renameTo(new File(filepath, leftFileName));}
        if (file_sensors_right.exists ( )) {file_sensors_right.renameTo(new File(filepath, rightFileName));}
    }

    /**
     * Resets the shared algorithm state so that nothing from an earlier run, or from another
     * exercise using the same Constants, affects this one. This includes the first-timestamp flag,
     * the feedback texts and the movement counters, and it restores the reaction-time window of
     * 270 to 1200 ms.
     */
    private void restartAlgorithmParameters()
    {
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

        Constants.Algorithms.min_reaction_time = 270; // 270 ms
        Constants.Algorithms.max_reaction_time = 1200; // 1200 ms
        Constants.Algorithms.hasNext = false;
    }

    /**
     * Zeroes the shared and local movement, error and position state, and gives every list a fresh
     * instance, so rows and feedback only reflect the run that follows.
     */
    private void restartStatistics()
    {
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
     * Runs again from the end screen with the same scheduled flag. Streaming is restarted because
     * the previous run stopped it, and phase and index go back to 0 before the settings screen, or
     * the exercise screen when scheduled.
     */
    private void restartExercise()
    {
        checkIsScheduled();
        setMoves();
        setPath();
        setParameters();

        phase = 0;
        isPlay = false;


        if (Constants.SensorInfo.useSensors== "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;

        restartAlgorithmParameters();

        restartStatistics();

        if(!isScheduled)
        {
            selectPreferences();
        }
        else
        {
            initParameters();
            start();
        }
    }

    /**
     * Called once per beat while playing. In phase 0 the shared left and right positions are used
     * as they are, and in any later phase the two sides are swapped.
     */
    private void updateStatistics() {

        int leftPosition = Constants.Statistics.leftPosition;
        int rightPosition = Constants.Statistics.rightPosition;

        if (phase == 0) {
            leftPosition = Constants.Statistics.leftPosition;
            rightPosition = Constants.Statistics.rightPosition;
        }
        else {
            leftPosition = Constants.Statistics.rightPosition;
            rightPosition = Constants.Statistics.leftPosition;
        }

        // A side counts as a correct movement when its position is defined (not -1) and differs
        // from the last beat, and as an error otherwise. For example, last position 1 and now 2 is
        // correct, while now 1 again or -1 is an error. The shared timing flag decides whether the
        // in-time or out-of-time counter is used.
        if (Constants.Statistics.isMovementInTime) {
            if ((leftPosition != -1) && (leftPosition != lastLeftPosition))
            {
                leftMovementsInTime++; // is "coming up" or "down"
            }
            if ((leftPosition == -1) || (leftPosition == lastLeftPosition))
            {
                leftErrorsInTime++; // is in a same position as the last or the movement is not defined
            }

            if ((rightPosition != -1) && (rightPosition != lastRightPosition))
            {
                rightMovementsInTime++; // is "coming up" or "down"
            }
            if ((rightPosition == -1) || (rightPosition == lastRightPosition))
            {
                rightErrorsInTime++; // is in a same position as the last or the movement is not defined
            }
        }
        else {
            if ((leftPosition != -1) && (leftPosition != lastLeftPosition))
            {
                leftMovementsOutOfTime++; // is "coming up" or "down"
            }
            if ((leftPosition == -1) || (leftPosition == lastLeftPosition))
            {
                leftErrorsOutOfTime++; // is in a same position as the last or the movement is not defined
            }

            if ((rightPosition != -1) && (rightPosition != lastRightPosition))
            {
                rightMovementsOutOfTime++; // is "coming up" or "down"
            }
            if ((rightPosition == -1) || (rightPosition == lastRightPosition))
            {
                rightErrorsOutOfTime++; // is in a same position as the last or the movement is not defined
            }
        }

        double auxTimestamp;
        // An interval is recorded on every change of position, including a change to -1. For
        // example, a change 1500 ms after the previous one adds 1500.0.
        if (leftPosition != lastLeftPosition)
        {
            auxTimestamp = System.currentTimeMillis();
            leftBPM.add(auxTimestamp - lastLeftTimestamp);
            lastLeftTimestamp = auxTimestamp;
        }
        if (rightPosition != lastRightPosition)
        {
            auxTimestamp = System.currentTimeMillis();
            rightBPM.add(auxTimestamp - lastRightTimestamp);
            lastRightTimestamp = auxTimestamp;
        }

        lastLeftPosition = leftPosition;
        lastRightPosition = rightPosition;
    }

    /**
     * Intermediate end screen between phases. It shows feedback and saves the last results, and
     * its only visible button moves to the next phase, resetting index and either ending the test
     * or going back to the instructions.
     */
    private void finishPhase()
    {
        setContentView(R.layout.activity_end_test);
        ImageView imgFeedback = (ImageView) findViewById(R.id.imgInstruction);
        imgFeedback.setBackgroundResource(getFeedbackImage());

        TextView tvFeedbackMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFeedbackMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFeedbackMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors== "Yes") {
            updateLastResults();
        }

        Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
        buttonNewTest.setVisibility(View.INVISIBLE);

        Button buttonEnd = (Button) findViewById(R.id.buttonEndExit);
        buttonEnd.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
        buttonEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phase ++;
                isPlay = false;

                index = 0;

                if (phase >= maxPhase) {
                    finishTest();
                }
                else {
                    infoTest();
                }
            }
        });
    }

    /**
     * Final end screen. It marks the result as saved so onBackPressed will not log it again, shows
     * feedback and saves the last results. Repeat runs restartExercise, and the other button
     * clears the shared sensor state and opens the recommendations screen for scheduled runs or
     * the exercises menu otherwise.
     */
    private void finishTest()
    {
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            ImageView imgFeedback = (ImageView) findViewById(R.id.imgInstruction);
            imgFeedback.setBackgroundResource(getFeedbackImage());

            TextView tvFeedbackMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFeedbackMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFeedbackMessage, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors== "Yes") {
                updateLastResults();
            }

            Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restartExercise();
                }
            });

            Button buttonEnd = (Button) findViewById(R.id.buttonEndExit);
            buttonEnd.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
            buttonEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Hand the sensors back to the shared state and go back to the exercises menu
                    if (Constants.SensorInfo.useSensors== "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";

                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent;
                    if(isScheduled)
                    {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else
                    {
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });
        }
        catch(Exception e)
        {
            // Do nothing
        }
    }

    /**
     * Keeps the pager controls in step with the page shown: dots, spoken text, arrow visibility
     * and currentInstructionPosition.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;

            if (position == 0)
            {
                buttonLastPage.setVisibility(View.INVISIBLE);
            }
            else
            {
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            if (position == fragments.size() - 1)
            {
                buttonNextPage.setVisibility(View.INVISIBLE);
            }
            else
            {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // Reaching the last page for the first time is stored in preferences, and the start
            // button is unlocked right away instead of waiting for the next visit.
            if(!preferences.getInstructionsF3Viewed() && (position == fragments.size() - 1)) {
                preferences.setInstructionsF3Viewed(true);

                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", FrontalExerciseF3.this.getAssets());

                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Builds one symbol per page, filled at position and empty elsewhere. With 4 pages and
     * position 1, it shows an empty, a filled, then two empty circles.
     */
    private void setDots(int position) {
        String dots = "";
        for(int i=0;i<fragments.size();i++) {
            if(i==position) {
                dots += " \u25CF "; // Filled
            }
            else {
                dots += " \u25CB "; // Empty
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Positions 0 to 3 speak the same strings as the pages made in setInstructions. Each one
     * silences the speech in progress before speaking.
     */
    private void setVoiceInstructions(int position) {

        if(position==0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_initial));
        }

        if(position==1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_raise_right_arm_first));
        }

        if(position==2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_raise_left_arm_alternate));
        }

        if(position==3) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_raise_right_arm_alternate));
        }
    }

    /**
     * Every block gets a Metronome with a beat handler, even with sound off. The silent one still
     * produces the messages that count beats, so block switching and statistics work either way.
     */
    private void createNewMetronome(int selectedBpm)
    {
        Metronome metr = new Metronome(50, selectedBpm); // beeps used for counter

        metr.setmHandler(getHandler());
        if(isMetronome) // sound on
        {
            metr.setBeatSound(500);
            metr.setSound(500);
        }
        else // sound off
        {
            metr.setBeatSound(0);
            metr.setSound(0.0);
        }
        metronomes.add(metr);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The scheduled flag must be known before infoTest, because the start button's branch
            // and the duration depend on it.
            checkIsScheduled();
            infoTest();
        } catch (Exception ex) {
            Log.v(LOGGER_TAG, "Exception: " + ex.toString());
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Serves the pages that setInstructions has already built, instead of creating new fragments
     * for each position.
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

        if(speak!= null) {
            speak.shutdown();
        }

        if(timer != null)
        {
            timer.cancel();
        }

        if(metronome != null)
        {
            for(Metronome metronome : metronomes)
            {
                metronome.pause();
            }
        }

        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onAllSensorsDisconnected() {
        // Marks the shared generator as disconnected and clears both streaming offsets, so the
        // next stream starts measuring from zero.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {

        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // The Constants flag decides whether raw sensor data is logged while streaming.
        if (Constants.Portabiles.mEnableWriting) { // begin writing raw data at the streaming
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    private long offset;
    private long pauseOffset;
    private long oldPauseOffset;

    @Override
    public void onAllSensorsStreaming() {
        // offset holds the time of the first stream start. After a stop, pauseOffset becomes total
        // paused time: a stop at 10000 ms, a resume at 13000 ms and 2000 ms from earlier pauses
        // give 5000.
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean devFound) {

        // if a device found and state is scanning
        if (devFound) {
            // A found device moves the generator to CONNECTING, and a failed scan disconnects the
            // sensors.
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else { //error
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        // Remembers the pause total so far and the stop time, which onAllSensorsStreaming uses to
        // extend the pause total when streaming resumes.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... objects) {

        // Only battery-level messages are passed on to the generator's listeners; every other
        // message is ignored.
        if (objects[0] instanceof SensorMessage) {
            switch ((SensorMessage) objects[0]) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For this request code, a result of -1 (Activity.RESULT_OK) records Bluetooth permission,
        // and 0 (RESULT_CANCELED) shows a toast asking the user to enable Bluetooth.
        if (requestCode == 47789) {

            switch (resultCode) {

                case -1:
                    Constants.SensorInfo.isBlePermission = true;
                    break;

                case 0:
                    Toast.makeText(FrontalExerciseF3.this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){

        if(requestCode == 61453){
            // An empty result array shows a generic toast. Otherwise only the first permission is
            // checked, with a location-specific message when it was denied.
            if(grantResults.length == 0){
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();

            } else {

                if(grantResults[0] != PackageManager.PERMISSION_GRANTED){

                    String permission = "";

                    if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])){
                        permission = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }else if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])){
                        permission = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }

                    if(!permission.equals("")) Toast.makeText(this, permission, Toast.LENGTH_SHORT).show();

                } else {
                    //Ble Permission Granted!
                    Constants.SensorInfo.isBlePermission = true;
                }

            }
        }
    }

    // onBackPressed
    @Override
    public void onBackPressed() {
        // Same teardown as the back button on the exercise screen: stop sound and streaming, log a
        // row if statistics exist and save (unless the end screen already did), move sensor files
        // and return to the menu.
        super.onBackPressed();

        if (speak!= null) {
            speak.shutdown();
        }

        if(metronome != null)
        {
            for(Metronome metronome : metronomes)
            {
                metronome.pause();
            }
        }
        if(tones != null)
        {
            tones.stopTone();
        }
        if(mediaPlayer != null)
        {
            mediaPlayer.stop();
        }

        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors== "Yes") // only stops if it was asked at the beginning of app
        {
            mServiceManager.stopStreaming(); // Stops csv writing also
        }

        // Skipped when finishTest has already run, because a run saved by the timer or the finish
        // button would otherwise be logged and written twice.
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }

        if(preferences.getMotorStorage() && !isResultSaved) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
        }

        if (Constants.SensorInfo.useSensors== "Yes") {
            moveSensorsFiles();
        }

        Intent intent;
        if(isScheduled)
        {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }
        else
        {
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    @Override
    public void onSensorConnectionLost(AbstractSensor abstractSensor) {

        // Shows a toast, moves the generator to CONNECTION_LOST and disconnects the sensors.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    // OnDataReceived: when a sensor (a task of sensor) sends the message
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {

        // Frames are dropped unless sensors were enabled and the shared generator is streaming.
        if (Constants.SensorInfo.useSensors!= "Yes") { // only can be filled if it was asked at the beginning of app
            return;
        }

        if(mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        // The timestamp of the first frame handled by this activity becomes the shared start
        // timestamp.
        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = hoopDataFrame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // Seven values in order: the frame timestamp, three gyroscope axes, then three
        // accelerometer axes. For each sensor, X and Y are swapped and the new second axis is
        // negated, and the readings are scaled by fixed factors.
        float[] sensorValues = new float[7]; // timestamp, gyroscope and accelerometer values

        boolean isLeft;
        isLeft = false;

        sensorValues[0] = (float) (hoopDataFrame.getTimestamp());
        sensorValues[1] = (float) hoopDataFrame.getGyroY() * 0.0625F;
        sensorValues[2] = (float) -hoopDataFrame.getGyroX() * 0.0625F;
        sensorValues[3] = (float) hoopDataFrame.getGyroZ() * 0.0625F;
        sensorValues[4] = (float) hoopDataFrame.getAccelY() * 0.0005F;
        sensorValues[5] = (float) -hoopDataFrame.getAccelX() * 0.0005F;
        sensorValues[6] = (float) hoopDataFrame.getAccelZ() * 0.0005F;

        // The part of the originating sensor's text before the first ":" is compared with the left
        // sensor's name. Anything else, including a blank name, is treated as the right side.
        if (Objects.equals(hoopDataFrame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor)) {
            isLeft = true;
        }

        if (isLeft) {
            // The classification for each side is stored in a separate shared output for other
            // code to read.
            String a = algorithm.classify(sensorValues, true);
            Constants.Algorithms.outputL = a;
        } else {
            String a = algorithm.classify(sensorValues, false);
            Constants.Algorithms.outputR = a;
        }
    }

    /**
     * Spinner adapter that applies the light font from assets to both the selected item and the
     * dropdown rows.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int resource){
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent){
            TextView tv =(TextView)  super.getView(position, convertView, parent);
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return tv;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent){
            TextView tv =(TextView)  super.getView(position, convertView, parent);
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return tv;
        }
    }
}
