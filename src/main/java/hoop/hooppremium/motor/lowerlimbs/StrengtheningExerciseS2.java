/*
 * Runs a two-phase, one-leg strengthening exercise paced by metronome beats and optional music,
 * scoring leg positions read from Constants.Statistics and storing one CSV row per rhythm segment.
 * onCreate reads the launch extras and infoTest shows the instruction pager; its start button
 * opens the settings screen or, for scheduled runs, the exercise screen directly. Pressing play
 * starts a countdown and the first segment's metronome; getHandler's handler receives each beat,
 * advances the pictures, switches segments through update and scores the beat in updateStatistics.
 * Phase 0 scores the right leg and phase 1 the left, joined by finishPhase and closed by
 * finishTest.
 */
package hoop.hooppremium.motor.lowerlimbs;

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
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Serves as the per-sensor and all-sensor callback of the shared BLE service manager, registered
 * in initService; the class-level onClick is empty because every button gets its own listener.
 * results, speak and tones are inherited members.
 */
public class StrengtheningExerciseS2 extends SoundFeedbackActivity implements Button.OnClickListener, SensorCallback, AllSensorCallback {

    //region Constants
    private String LOGGER_TAG = "LOGGER_TAG StrengtheningExerciseS2:";
    /**
     * Suffix of the CSV file name; getFilenameExercise puts "S2_" and the time of writing in front
     * of it.
     */
    private String test = "StrengthenOneLeg.csv";
    /**
     * Column header of the results CSV: 20 comma-separated columns in exactly the order
     * getTestResult appends its values, ending in CR LF. Adding or moving a column means changing
     * both places together.
     */
    private String header = "Timestamp" + ", " + "phase" + ", " + "bpm" + ", " + "duration" + ", " + "is metronome"  + ", " + "is music" + ", "
            + "left correct on time" + ", " + "left correct out of time" + ", " + "left errors on time" + ", " + "left errors out of time" + ", "
            + "right correct on time" + ", " + "right correct out of time" + ", " + "right errors on time" + ", " + "right errors out of time" + ", "
            + "left mean bpm (ms)" + ", " + "right mean bpm (ms)" + ", "
            + "left sensor connected" + ", " + "right sensor connected"  + ", " + "exercise completed" + ", " + "is scheduled" + " \r\n" ;
    private int nbeats = 0;

    /**
     * Marks the row being stored as a full segment or phase (true, set by update and by the
     * countdown's onFinish) rather than one cut short by the stop button or by leaving the screen
     * (false).
     */
    private boolean isExerciseCompleted = false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved = false;

    //region Modifiable Constants
    private boolean isScheduled = false;
    /**
     * Chosen on the settings screen or forced on for scheduled runs by checkIsScheduled; duration
     * is held in milliseconds.
     */
    private boolean isMetronome;
    private boolean isMusic;
    private int duration;
    public int DURATION_TEST_MILLISECONDS = 60000 ;
    /**
     * Tick interval of the exercise countdown; the timer label and enableCounter advance once per
     * tick.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which counts countdown ticks: with 1000 ms ticks the stop
     * button is enabled again on the fifth tick, about five seconds into the run.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Wait in milliseconds between starting a segment's song and starting its metronome task;
     * restart and update both use it.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    //endregion

    private boolean isPlay = false;

    //region GUI
    private TextView tvTimer;

    /**
     * Duration labels on the settings screen; they hold the chosen duration until the start button
     * reads them, and setRhythms reads tvMinutes and tvSeconds again for unscheduled runs.
     */
    private TextView tvMinutes;
    private TextView tvSeconds;
    private TextView feedback;
    private TextView timeFeedback;

    private ImageView images;

    private Button buttonRepeat;
    private Button buttonBack;
    private Button buttonStart;
    private Button playButton;
    /**
     * Exercise countdown; init, finishExercise and onDestroy cancel it. The one-shot delay timers
     * in restart and update are locals and are never stored here.
     */
    private CountDownTimer timer = null;
    /**
     * timerCounter counts beats in the current segment and triggers update when it equals bpm;
     * enableCounter counts countdown ticks for re-enabling the stop button.
     */
    private int timerCounter;
    private int enableCounter;
    //endregion

    private int phase = 0;
    /**
     * phase 0 exercises the right leg and phase 1 the left; setMoves resets maxPhase and
     * nMovements for every phase.
     */
    private int maxPhase = 2;
    private int nMovements = 3;
    /**
     * counter selects the moveInstruction picture on each beat; counterAux goes back to 0 on every
     * beat, so counter rises by one per beat.
     */
    private int counter = 0;
    private int counterAux = 0;
    /**
     * Pictures for the exercise screen: entry 0 shows before play, then the beats alternate
     * between entries 1 and 2.
     */
    private int[] moveInstruction;
    private int currentInstructionPosition = 0;

    /**
     * Spinner position from the settings screen: 0, 1 and 2 select 30, 40 and 50 bpm, 3 draws one
     * of those at random per segment.
     */
    private int rhythm;
    /**
     * exercisesBPM, songs and metronomes are parallel per-segment lists, one entry per started
     * minute of the duration, all indexed by index.
     */
    private int[] exercisesBPM;
    private ArrayList<String> songs;
    private ArrayList<Metronome> metronomes;
    /**
     * Number of segments, set by setRhythms; the beat handler only calls update while index <
     * nChanges - 1.
     */
    private int nChanges = 1;
    /**
     * Current segment; update advances it, while finishPhase and restartExercise return it to 0.
     */
    private int index = 0;

    /**
     * Metronome of the running segment; launchMetronome plays it and onCompletion waits until this
     * field is cleared.
     */
    private Metronome metronome = null;

    private MediaPlayer mediaPlayer;

    /**
     * Task that plays the current metronome; a new one is made for each segment because an
     * AsyncTask can be executed only once.
     */
    private launchMetronome l;

    /**
     * Beats per minute of the running segment, copied to Constants.SensorInfo.bpm each time it
     * changes.
     */
    private int bpm = 40;

    //region Timestamps
    private long offset;
    /**
     * Streaming time bookkeeping: offset marks the first streaming start, while pauseOffset and
     * oldPauseOffset add up the time spent with streaming stopped, as traced in
     * onAllSensorsStreaming.
     */
    private long pauseOffset;
    private long oldPauseOffset;
    //endregion

    private Handler beepHandler = new Handler();

    /**
     * Set to false on each metronome beat and back to true half a beat later by the handler from
     * getHandler.
     */
    private Boolean beep = false;

    /**
     * Replaced in initService by the generator shared through Constants.Portabiles.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept so each listener can be removed before its replacement is added, which stops repeated
     * calls from stacking listeners on the shared generator.
     */
    private SensorEventListener streamingListener, connectionLostListener;

    //region Algorithm parameters
    private Algorithms algorithm;
    //endregion

    //region Algorithm variables
    private int lastLeftPosition;
    /**
     * Positions and change times from the previous beat; updateStatistics compares against them to
     * detect a movement and to measure the time between position changes.
     */
    private int lastRightPosition;
    private double lastLeftTimestamp;
    private double lastRightTimestamp;
    /**
     * Set by the first streaming frame, after which onDataReceived no longer recreates the
     * classifier or resets the start timestamp.
     */
    private boolean isFirstTimestampCollected = false;
    //endregion

    //region Statistics variables
    private int leftMovementsInTime;
    /**
     * Per-leg counters for the current phase, split by Constants.Statistics.isMovementInTime; they
     * are not reset between segments, so every row of a phase carries totals since the phase
     * began.
     */
    private int leftMovementsOutOfTime;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    /**
     * Milliseconds between successive position changes of each leg; getTestResult writes their
     * means.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;
    //endregion

    //region Last test results
    private int totalLeftMovements;
    /**
     * Correct movements per leg (in time plus out of time), computed by getFeedbackImage and
     * getFeedbackMessage and stored by updateLastResults.
     */
    private int totalRightMovements;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;
    //endregion

    //region ViewPager
    private TextView tvDots;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private Button buttonNextPage;
    private Button buttonLastPage;
    /**
     * Instruction pages for the current phase, rebuilt by setInstructions on every infoTest call;
     * the pager adapter, setDots and the page listener all read it.
     */
    private ArrayList<Fragment> fragments;
    //endregion

    private Preferences preferences;
    /**
     * Start button of the instruction screen (layout id buttonStart); it stays disabled until this
     * phase's instruction pages have been seen once.
     */
    private Button buttonPreferences;

    /**
     * Shared BLE service manager taken from Constants.Portabiles in initService and handed back to
     * Constants when the test ends.
     */
    private BleServiceManager mServiceManager;
    private SensorFoundCallback mSensorFoundCallback;

    /**
     * Builds the instruction screen for the current phase; it runs again for phase 1 and from the
     * settings screen's back handler. Order matters: setInstructions must fill fragments before
     * the adapter is created, and setMoves must pick this phase's pictures before start shows
     * them. Any exception is logged and leaves the screen partly built.
     */
    private void infoTest(){
        try {
            setContentView(R.layout.instructions_body_movements);

            this.buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            this.buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Repeats the spoken text of the page now shown.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // A launch carrying EXIT=true asks to close this activity straight away.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            this.tvDots = (TextView) findViewById(R.id.tvDots);
            this.mPager = (ViewPager) findViewById(R.id.pager);
            this.mPager.addOnPageChangeListener(this.opcl);
            this.fragments = new ArrayList<>();
            setInstructions();
            this.speak.speakFlush(this.getResources().getString(R.string.strengthening_initial));
            // With sensors, this screen attaches to the shared sensor service; without them both
            // sensor names are cleared, so every results row reports the sensors as not connected.
            if (Constants.SensorInfo.useSensors == "Yes"){
                initService();
            }
            else{
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }
            // Publishes to Constants the output folder that moveSensorsFiles uses and the exercise
            // type for this screen.
            setPath();
            setParameters();
            this.mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            this.mPager.setAdapter(this.mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;
            setMoves();

            this.buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            this.buttonLastPage.setVisibility(Button.INVISIBLE);
            this.buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Moves back one page; the pager's listener then updates the dots, the speech
                    // and the arrow buttons.
                    if(currentInstructionPosition > 0){
                        if(speak!=null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition-1);
                        mPager.setCurrentItem(currentInstructionPosition-1);
                    }
                }
            });
            this.buttonNextPage = (Button) findViewById(R.id.buttonNextPage);

            this.buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(currentInstructionPosition < fragments.size()-1 ){
                        if(speak!=null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition+1);
                        mPager.setCurrentItem(currentInstructionPosition+1);
                    }
                }
            });

            this.buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);

            // The start button stays grey and disabled until this phase's instructions have been
            // paged to the end once; opcl then enables it and stores the flag in Preferences.
            if(phase == 0 && preferences.getInstructionsS2ViewedPhase1() == false) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else if (phase == 1 && preferences.getInstructionsS2ViewedPhase2() == false){
                    buttonPreferences.setEnabled(false);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            this.buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scheduled runs skip the settings screen because checkIsScheduled has already
                    // fixed metronome, music and duration.
                    if(!isScheduled){
                        selectPreferences();
                    }else{
                        initParameters();

                        start();
                    }
                }
            });
        }catch(Exception e){
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * checkIsScheduled must run before infoTest because the screens and setRhythms depend on
     * isScheduled and duration. If the isScheduled extra is missing, the exception is logged and
     * no screen is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            checkIsScheduled();

            infoTest();
        }catch(Exception e){
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Reads the launch extras. isScheduled is true only when its text equals "true" ignoring case;
     * for scheduled runs duration arrives in seconds, so "90" becomes 90000 ms, and metronome and
     * music are both switched on.
     */
    private void checkIsScheduled(){
        this.isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if(this.isScheduled) {
            this.isMetronome = true;
            this.isMusic = true;
            this.duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Settings screen for an unscheduled run: switches for metronome and music, a rhythm spinner
     * and a duration from 00:30 to 10:00 in 5-second steps, starting at 01:00.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);

        if(speak!=null){
            speak.silence();
        }

        this.buttonBack = (Button) findViewById(R.id.buttonBack);
        // Hidden on this screen; its handler stops sound and streaming and returns to the
        // instructions.
        this.buttonBack.setVisibility(View.GONE);
        Utilities.setFont(this.buttonBack, "Montserrat-Light.ttf", this);
        this.buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(speak!=null){
                    speak.shutdown();
                }

                if(metronome!=null){
                    for(Metronome metronome:metronomes)
                    {
                        metronome.pause();
                    }
                }

                if(tones!=null){
                    tones.stopTone();
                }

                if(mediaPlayer!=null){
                    mediaPlayer.stop();
                }

                isExerciseCompleted = false;

                if (Constants.SensorInfo.useSensors == "Yes"){
                    mServiceManager.stopStreaming();
                }

                if (Constants.SensorInfo.useSensors == "Yes"){
                    moveSensorsFiles();
                }
                infoTest();
            }
        });

        TextView tvSelectMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvSelectMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvSelectMetronome, "Montserrat-Light.ttf", this);
        Switch metronomeSw = (Switch) findViewById(R.id.swMetronome);

        TextView tvSelectMusic = (TextView) findViewById(R.id.tvMusic);
        tvSelectMusic.setText(R.string.isMusic);
        Utilities.setFont(tvSelectMusic, "Montserrat-Light.ttf", this);
        Switch musicSw = (Switch) findViewById(R.id.swMusic);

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

        this.tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        this.tvMinutes.setText("01");
        Utilities.setFont(this.tvMinutes, "Montserrat-Light.ttf", this);
        this.tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        this.tvSeconds.setText("00");
        Utilities.setFont(this.tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Lower bound: only values of 35 s or more are lowered, so 35 becomes 30 and 30
                // stays 30. The result is split back into zero-padded labels, e.g. 95 s gives "01"
                // and "35".
                Integer currentDuration = getCurrentDuration();

                if (currentDuration >= 35) {
                    currentDuration -= 5;
                }

                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - minutes*60;

                String newMinutes;
                String newSeconds;

                if(minutes < 10) {
                    newMinutes = "0" + minutes;
                }else{
                    newMinutes = String.valueOf(minutes);
                }

                if(seconds < 10) {
                    newSeconds = "0" + seconds;
                }else{
                    newSeconds = String.valueOf(seconds);
                }

                tvMinutes.setText(newMinutes);
                tvSeconds.setText(newSeconds);
            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer currentDuration = getCurrentDuration();

                // Upper bound: 595 becomes 600, shown as 10:00, and 600 stays, so the minutes
                // label never needs more than two digits.
                if (currentDuration <= 595) {
                    currentDuration += 5;
                }

                Integer minutes = currentDuration / 60;
                Integer seconds = currentDuration - minutes*60;

                String newMinutes;
                String newSeconds;

                if(minutes < 10) {
                    newMinutes = "0" + minutes;
                }else{
                    newMinutes = String.valueOf(minutes);
                }

                if(seconds < 10) {
                    newSeconds = "0" + seconds;
                }else{
                    newSeconds = String.valueOf(seconds);
                }

                tvMinutes.setText(newMinutes);
                tvSeconds.setText(newSeconds);
            }
        });

        this.buttonStart = (Button) findViewById(R.id.buttonStart);
        this.buttonStart.setText(R.string.start);
        Utilities.setFont(this.buttonStart, "Montserrat-Light.ttf", this);
        this.buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speak.silence();
                // Settings are copied into fields before initParameters, which needs rhythm and
                // duration to size the segments.
                if(metronomeSw.isChecked()){
                    isMetronome = true;
                }else{
                    isMetronome = false;
                }
                if(musicSw.isChecked()){
                    isMusic = true;
                }else{
                    isMusic = false;
                }
                rhythm = spinner.getSelectedItemPosition();
                // Example: labels "02" and "30" give (2 × 60 + 30) × 1000 = 150000 ms.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()))*1000;

                initParameters();

                start();
            }
        });
    }

    /**
     * Spinner adapter that sets the Montserrat Light font from the app's assets on every row; the
     * typeface is loaded again on each call.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        // Affects default (closed) state of the spinner
        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(myFont);
            return view;
        }

        // Affects opened state of the spinner
        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface myFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(myFont);
            return view;
        }
    }

    /**
     * Prepares a fresh run and must come before start: setRhythms first builds the segment tables
     * from duration and rhythm, then the counters, the completed and saved flags and the shared
     * algorithm and statistics state are reset.
     */
    private void initParameters(){
        setRhythms();

        this.counter = 0;
        this.enableCounter = 0;
        this.timerCounter = 0;

        this.isExerciseCompleted = false;
        this.isResultSaved = false;

        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * Duration in seconds from the two labels, e.g. "01" and "35" give 95.
     */
    private int getCurrentDuration(){
        return Integer.valueOf(Integer.valueOf(this.tvMinutes.getText().toString())*60 + Integer.valueOf(this.tvSeconds.getText().toString()));
    }

    /**
     * One segment per started minute. Scheduled: 150000 ms gives 2 full minutes with 30 s left
     * over, so 3 segments; unscheduled, labels "02" and "30" give the same 3, while "02" and "00"
     * give 2.
     */
    private void setRhythms(){
        Integer nChanges = 0;

        if(isScheduled){
            nChanges = duration/ 60000;

            int endRhythmSeconds = (duration/ 1000)  - nChanges * 60;

            if(endRhythmSeconds != 0){
                nChanges++;
            }
        }
        else{
            nChanges = Integer.parseInt(tvMinutes.getText().toString());

            if(!tvSeconds.getText().toString().equals("00")){
                nChanges++;
            }
        }

        exercisesBPM = new int[nChanges];

        this.nChanges = nChanges;

        // Order matters: setExerciseRhythms fills exercisesBPM, setSongs reads the nChanges field
        // set just above, and setMetronomes makes one metronome per exercisesBPM entry.
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Scheduled runs use the bpm extra for every segment. Otherwise spinner positions 0, 1 and 2
     * map to 30, 40 and 50; position 3 draws each segment independently from those three, so rates
     * can repeat; any other value falls back to 40. The first segment's rate becomes the starting
     * bpm.
     */
    private void setExerciseRhythms(){
        if(isScheduled){
            int scheduledRhythm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());

            for (int i = 0; i < exercisesBPM.length; i++)
            {
                exercisesBPM[i] = scheduledRhythm;
            }
        }
        else {
            if (this.rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    Random rand = new Random();

                    int rhythm = rand.nextInt(3);

                    int result;

                    if (rhythm == 0) {
                        result = 30;
                    } else if (rhythm == 1) {
                        result = 40;
                    } else {
                        result = 50;
                    }

                    exercisesBPM[i] = result;
                }
            } else {
                int value;

                if (this.rhythm == 0) {
                    value = 30;
                } else if (this.rhythm == 1) {
                    value = 40;
                } else if(this.rhythm == 2){
                    value = 50;
                } else{
                    value = 40;
                }

                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = value;
                }
            }
        }

        this.bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Picks one song per segment with independent random draws, so the same song can come up more
     * than once.
     */
    private void setSongs(){
        this.songs = new ArrayList<String>();

        String[] music = Constants.Music.music;

        for (int i = 0; i < this.nChanges; i++)
        {
            Random rand = new Random();

            int value = rand.nextInt(music.length);

            this.songs.add(music[value]);
        }
    }

    /**
     * Keeps metronomes in segment order, so metronomes.get(index) runs at exercisesBPM[index].
     */
    private void setMetronomes(){
        this.metronomes = new ArrayList<Metronome>();

        for(int bpm:exercisesBPM) {

            createNewMetronome(bpm);
        }
    }

    /**
     * Adopts the service manager and event generator shared through Constants.Portabiles and
     * registers this activity for their callbacks. The streaming listener is removed before being
     * added again because infoTest runs more than once per activity.
     */
    private void initService(){
        this.mServiceManager = Constants.Portabiles.mServiceManager;

        this.mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        this.mServiceManager.setSensorCallback(this);
        this.mServiceManager.setAllSensorCallback(this);
        this.mSensorEventGenerator.removeSensorEventListener(streamingListener);
        this.mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Checks the generator's overall state rather than the state argument, and only
                // ever sets the flag to true; finishExercise and finishTest clear it.
                if(mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

            }
        });
    }

    /**
     * Creates a fresh classifier for this exercise with the shared window size; onDataReceived
     * calls it on the first streaming frame and then overwrites the startTimestamp zeroed here
     * with that frame's time.
     */
    private void initAlgorithm(){
        Constants.Portabiles.startTimestamp = 0.0;
        this.algorithm = new Algorithms(getApplicationContext(), "StrengthenS2", Constants.Algorithms.winSize);
    }

    /**
     * Output folder relative to external storage, with a subfolder for the current user when one
     * is set; moveSensorsFiles moves the raw sensor files there.
     */
    private void setPath(){
        Constants.Files.filepath = Constants.Files.current_user != "" && Constants.Files.current_user != null ? "HOOP/motor/lowerlimbs/strengthen" + "/" + Constants.Files.current_user : "HOOP/motor/lowerlimbs/strengthen";
    }

    private void setParameters(){
        Constants.Algorithms.exerciseType = "StrengthenS2";
    }

    /**
     * Builds the three instruction pages for the current phase: an introduction, the leg page
     * (right in phase 0, left in phase 1) and a neutral-position page. setVoiceInstructions speaks
     * the same strings by position, so both must change together.
     */
    private void setInstructions(){
        Bundle bundle = new Bundle();

        if (phase == 0) {
            bundle.putInt("title", R.string.st2_instructions_firstPhase);
        }
        else{
            bundle.putInt("title", R.string.st2_instructions_secondPhase);
        }

        bundle.putInt("instruction", R.string.strengthening_initial);
        bundle.putInt("image", R.drawable.stretchinstruction1);
        Fragment fragment = new MotorTrainingInstruction();
        fragment.setArguments(bundle);

        Bundle bundle2 = new Bundle();

        if (phase == 0) {
            bundle2.putInt("title", R.string.st2_instructions_firstPhase);
            bundle2.putInt("instruction", R.string.strengthening_right_leg);
            bundle2.putInt("image", R.drawable.stretchinstruction3);
        }
        else{
            bundle2.putInt("title", R.string.st2_instructions_secondPhase);
            bundle2.putInt("instruction", R.string.strengthening_left_leg);
            bundle2.putInt("image", R.drawable.stretchinstruction4);
        }

        Fragment fragment2 = new MotorTrainingInstruction();
        fragment2.setArguments(bundle2);

        Bundle bundle3 = new Bundle();

        if (phase == 0) {
            bundle3.putInt("title", R.string.st2_instructions_firstPhase);
        }
        else{
            bundle3.putInt("title", R.string.st2_instructions_secondPhase);
        }

        bundle3.putInt("instruction", R.string.strengthening_neutral_simple);
        bundle3.putInt("image", R.drawable.stretchinstruction1);
        Fragment fragment3 = new MotorTrainingInstruction();
        fragment3.setArguments(bundle3);

        this.fragments.add(fragment);
        this.fragments.add(fragment2);
        this.fragments.add(fragment3);
    }

    /**
     * Shows the exercise screen with the play button and the first move picture; nothing runs
     * until play is pressed. Its back button stores a row, writes the CSV when storage is enabled,
     * moves the sensor files and leaves to the menu, or to recommendations for scheduled runs.
     */
    private void start() {
        try {
            setContentView(R.layout.body_movement_exercise);

            this.buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(this.buttonBack, "Montserrat-Light.ttf", this);
            this.buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(speak!=null){
                        speak.shutdown();
                    }

                    if(metronome!=null){
                        for(Metronome metronome:metronomes)
                        {
                            metronome.pause();
                        }
                    }

                    if(tones!=null){
                        tones.stopTone();
                    }

                    if(mediaPlayer!=null){
                        mediaPlayer.stop();
                    }

                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors == "Yes"){
                        mServiceManager.stopStreaming();
                    }

                    if(leftBPM != null && rightBPM != null){
                        getTestResult();
                    }

                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes"){
                        moveSensorsFiles();
                    }

                    Intent intent = null;

                    if(isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else {
                        intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
                    }

                    // If the target activity is already in the task, CLEAR_TOP closes the
                    // activities above it; EXIT=true is passed along to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            this.feedback = (TextView) findViewById(R.id.tvFeedback);
            this.timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            this.tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(this.tvTimer, "Montserrat-Light.ttf", this);

            this.playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(this.playButton, "Montserrat-Light.ttf", this);
            this.playButton.setText(R.string.start);

            this.playButton.setOnClickListener(playButtonListener);
            this.images = (ImageView) findViewById(R.id.imgInstructions);
            if(this.nMovements != 0) {
                this.images.setBackgroundResource(this.moveInstruction[0]);
            }
        }catch(Exception e){
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Toggles the run. With sensors in use, play does nothing until
     * Constants.SensorInfo.isSensorsStreaming is true; a press while playing ends the run through
     * finishExercise.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            speak.silence();
            if(isPlay == false) {
                if (Constants.SensorInfo.useSensors == "Yes"){
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming)
                    {
                        startExercise();
                    }
                }
                else{
                    startExercise();
                }
            }else{
                finishExercise();
            }
        }
    };

    /**
     * Starts one phase: the play button becomes a disabled stop button, restart starts the song
     * and the delayed metronome, both last-change times are seeded with the current time, and the
     * countdown for the whole duration begins.
     */
    private void startExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes"){
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            // If the connection drops mid-run the sensor names are cleared, so later rows report
            // the sensors as not connected.
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                    if(mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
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
            public void onTick(long millisUntilFinished) {
                // Formats the remaining time, e.g. 95400 ms gives 95 s, that is 1 minute and 35
                // seconds, shown as 01:35.
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                String minutesString;
                if(minutes > 9){
                    minutesString = String.valueOf(minutes);
                }else{
                    minutesString = "0" + String.valueOf(minutes);
                }
                seconds = seconds - (minutes*60);
                String secondsString;
                if(seconds > 9){
                    secondsString = String.valueOf(seconds);
                }else{
                    secondsString = "0" + String.valueOf(seconds);
                }
                final String time = minutesString + ":" + secondsString;

                tvTimer.setText(time);

                enableCounter++;

                // Re-enables the stop button after DISABLE_TIME_MILLISECONDS ticks, so a run
                // cannot be stopped in its first few seconds.
                if(enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            // The countdown ended on its own: all sound stops and the last segment's row is stored
            // as completed. After phase 0 finishPhase follows; after phase 1 streaming stops, the
            // CSV is written when storage is enabled, the raw sensor files are moved and
            // finishTest shows the end screen.
            public void onFinish() {
                for(Metronome metronome:metronomes)
                {
                    metronome.pause();
                }

                if(mediaPlayer!=null){
                    mediaPlayer.stop();
                }

                if(metronome!=null){
                    metronome.pause();
                }

                isExerciseCompleted = true;
                getTestResult();

                enableCounter = 0;

                // With maxPhase 2 this holds only for phase 0.
                if(phase < maxPhase - 1){
                     finishPhase();
                }else {

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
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
     * Sets two phases and two alternating moves; each picture array holds three entries because
     * entry 0 is the starting picture and the beat handler shows entries 1 and 2. Only the middle
     * picture differs between phases.
     */
    private void setMoves(){
        this.maxPhase = 2;
        this.nMovements = 2;

        if(phase == 0) {
            this.moveInstruction = new int[]{R.drawable.stretchmove1, R.drawable.stretchmove3, R.drawable.stretchmove1};
        }
        else{
            this.moveInstruction = new int[]{R.drawable.stretchmove1, R.drawable.stretchmove4, R.drawable.stretchmove1};
        }
    }

    /**
     * Cancels any earlier countdown, starts the segment's song when music is on, and starts its
     * metronome DELAY_TIME_START_METRONOME ms later through a one-shot timer whose single tick
     * equals its length. That timer is a local, so finishExercise cannot cancel it.
     */
    private void restart(){
        this.init();
        if(isMusic){
            playSong();
        }
        metronome = this.metronomes.get(index);
        l = new launchMetronome();
        CountDownTimer timer = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
                l.execute();
            }
        };
        timer.start();
    }

    private void init(){
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Stop pressed: the row stored here is marked not completed, then the same phase or test
     * ending as the countdown's onFinish follows. After phase 1 the shared manager and generator
     * are also handed back to Constants and the streaming flag is cleared.
     */
    private void finishExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for(Metronome metronome:metronomes)
        {
            metronome.pause();
        }

        if (timer != null) {
            timer.cancel();
        }

        if(mediaPlayer!=null){
            mediaPlayer.stop();
        }

        this.isPlay = false;
        this.isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;

        getTestResult();

        if(phase < maxPhase - 1){
            finishPhase();
        }
        else {
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }

            if (preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
            }

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();

                Constants.Portabiles.mServiceManager = this.mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = this.mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Appends one CSV row to results for the segment just played, built from the current bpm and
     * index, so update must call it before advancing index. Means are formatted with
     * Locale.ENGLISH so the decimal separator is a point and never adds a comma to the row.
     */
    private void getTestResult(){
        //region Left BPM
        //Get mean BPM for left
        double[] leftBpmData = new double[this.leftBPM.size()];

        for(int i = 0; i < this.leftBPM.size(); i++){
            leftBpmData[i] = this.leftBPM.get(i);
        }

        Statistics leftSt = new Statistics(leftBpmData);
        String leftBPM = String.format(Locale.ENGLISH, "%.2f", leftSt.getMean());

        //endregion

        //region Right BPM
        //Get mean BPM for right
        double[] rightBpmData = new double[this.rightBPM.size()];

        for(int i = 0; i < this.rightBPM.size(); i++){
            rightBpmData[i] = this.rightBPM.get(i);
        }

        Statistics rightSt = new Statistics(rightBpmData);
        String rightBPM = String.format(Locale.ENGLISH, "%.2f", rightSt.getMean());

        //endregion

        StringBuilder join = new StringBuilder();

        // A side counts as connected while its sensor name is set; names are cleared when sensors
        // are unused, on connection loss and on leaving the end screen.
        boolean isLeftSensorFound = (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null);
        boolean isRightSensorFound = (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null);

        // Row timestamp with milliseconds and time-zone offset; the file name uses its own coarser
        // format.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());

        join.append(timestamp + ", ").append(Integer.toString(phase) + ", ")
                .append(this.bpm + ", ").append(String.valueOf(getDurationChange()) + ", ").append(Boolean.toString(isMetronome) + ", ").append(Boolean.toString(isMusic) + ", ")
                .append(String.valueOf(leftMovementsInTime) + ", ").append(String.valueOf(leftMovementsOutOfTime) + ", ").append(String.valueOf(leftErrorsInTime) + ", ")
                .append(String.valueOf(leftErrorsOutOfTime) + ", ").append(String.valueOf(rightMovementsInTime) + ", ").append(String.valueOf(rightMovementsOutOfTime) + ", ")
                .append(String.valueOf(rightErrorsInTime) + ", ").append(String.valueOf(rightErrorsOutOfTime) + ", ").append(leftBPM + ", ").append(rightBPM + ", ")
                .append(Boolean.toString(isLeftSensorFound) + ", ").append(Boolean.toString(isRightSensorFound) + ", ").append(Boolean.toString(isExerciseCompleted) + ", ").append(Boolean.toString(isScheduled) + "\r\n");

        this.results.add(String.valueOf(join));
    }

    /**
     * Names the file by the time of writing, so each write produces a new file of the form
     * S2_yyyy_MM_dd_HH_mm_ss_StrengthenOneLeg.csv.
     */
    private String getFilenameExercise() {
        Date today = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String folderName = "S2_" + formatter.format(today) + "_" + test;
        return folderName;
    }

    /**
     * Chooses the end-screen text. Without sensors it is the plain end message. With sensors only
     * the exercised leg counts: beating a stored last result gives the new-best text, and reaching
     * or equalling a stored best gives the record text, which wins because it is checked later.
     * Best values are saved here, so getFeedbackImage must run first to compare against the old
     * ones.
     */
    private String getFeedbackMessage(){
        String feedback = getResources().getString(R.string.endTestMessage);

        if(Constants.SensorInfo.useSensors == "Yes"){
            double[] leftBpmData = new double[this.leftBPM.size()];

            for(int i = 0; i < this.leftBPM.size(); i++){
                leftBpmData[i] = this.leftBPM.get(i);
            }

            Statistics leftSt = new Statistics(leftBpmData);
            double leftBpm = leftSt.getMean();

            double[] rightBpmData = new double[this.rightBPM.size()];

            for(int i = 0; i < this.rightBPM.size(); i++){
                rightBpmData[i] = this.rightBPM.get(i);
            }

            Statistics rightSt = new Statistics(rightBpmData);
            double rightBpm = rightSt.getMean();

            // Example: 12 correct movements in time plus 3 out of time give 15.
            this.totalLeftMovements = this.leftMovementsInTime + this.leftMovementsOutOfTime;
            this.totalRightMovements = this.rightMovementsInTime + this.rightMovementsOutOfTime;

            int totalLeftErrors = this.leftErrorsInTime + this.leftErrorsOutOfTime;
            int totalRightErrors = this.rightErrorsInTime + this.rightErrorsOutOfTime;

            if (phase == 0) {
                if (this.totalRightMovements > preferences.getLastCorrectResultS2Phase1() || totalRightErrors < preferences.getLastErrorsResultS2Phase1() || this.rightMovementsInTime > preferences.getLastMRTResultS2Phase1()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                if (this.totalRightMovements >= preferences.getBestCorrectResultS2Phase1()) {
                    preferences.setBestCorrectResultS2Phase1(this.totalRightMovements);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
                if (this.rightMovementsInTime >= preferences.getBestMRTResultS2Phase1()) {
                    preferences.setBestMRTResultS2Phase1(this.rightMovementsInTime);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
            }
            else{
                if (this.totalLeftMovements > preferences.getLastCorrectResultS2Phase2() || totalLeftErrors < preferences.getLastErrorsResultS2Phase2() || this.leftMovementsInTime > preferences.getLastMRTResultS2Phase2()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                if (this.totalLeftMovements >= preferences.getBestCorrectResultS2Phase2()) {
                    preferences.setBestCorrectResultS2Phase2(this.totalLeftMovements);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
                if (this.leftMovementsInTime >= preferences.getBestMRTResultS2Phase2()) {
                    preferences.setBestMRTResultS2Phase2(this.leftMovementsInTime);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }

        return feedback;
    }

    /**
     * Picks the end-screen picture: clap by default, diploma when the exercised leg beats the last
     * stored result, award when it strictly beats the stored best. E.g. 15 right-leg movements
     * against a last result of 14 and a best of 20 give the diploma.
     */
    private int getFeedbackImage(){
        Integer drawable = R.drawable.clap;

        if(Constants.SensorInfo.useSensors == "Yes"){
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0) {
                if (totalRightMovements > preferences.getLastCorrectResultS2Phase1() || rightMovementsInTime > preferences.getLastMRTResultS2Phase1()) {
                    drawable = R.drawable.icon_diploma;
                }

                if (totalRightMovements > preferences.getBestCorrectResultS2Phase1() || rightMovementsInTime > preferences.getBestMRTResultS2Phase1()) {
                    drawable = R.drawable.icon_award;
                }
            }
            else{
                if (totalLeftMovements > preferences.getLastCorrectResultS2Phase2() || leftMovementsInTime > preferences.getLastMRTResultS2Phase2()) {
                    drawable = R.drawable.icon_diploma;
                }

                if (totalLeftMovements > preferences.getBestCorrectResultS2Phase2() || leftMovementsInTime > preferences.getBestMRTResultS2Phase2()) {
                    drawable = R.drawable.icon_award;
                }
            }
        }

        return drawable;
    }

    /**
     * Stores this phase's totals as the new last results; it runs after the picture and text are
     * chosen so both compare with the previous session, and it relies on the totals computed in
     * getFeedbackImage.
     */
    private void updateLastResults(){
        if(phase == 0) {
            preferences.setLastCorrectResultS2Phase1(this.totalRightMovements);
            preferences.setLastMRTResultS2Phase1(this.rightMovementsInTime);
        }
        else{
            preferences.setLastCorrectResultS2Phase2(this.totalLeftMovements);
            preferences.setLastMRTResultS2Phase2(this.leftMovementsInTime);
        }
    }

    /**
     * Length in ms of the segment at index: 60000 except for a shorter last one. With duration
     * 150000, index 0 and 1 give 60000 and index 2 gives 150000 - 120000 = 30000.
     */
    private int getDurationChange(){
        int actualChange = 60000;

        if(this.duration - (this.index + 1) * 60000 < 0){
            actualChange = this.duration - this.index * 60000;
        }

        return actualChange;
    }

    /**
     * Moves the two raw sensor files from HOOP/motor into the exercise folder and labels them by
     * side. The first file is labelled left when the part of its name before the first "_" equals
     * the left sensor name; otherwise the labels are swapped. A missing file is skipped.
     */
    private void moveSensorsFiles() {
        String basePath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String newPath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File left = new File(basePath, Constants.Files.filename1);
        File right = new File(basePath, Constants.Files.filename2);

        String newLeft = null;
        String newRight = null;

        String nameSensor1 = Constants.Files.filename1.split("_")[0];
        String nameSensor2 = Constants.Files.filename2.split("_")[0];

        if (Constants.SensorInfo.nameLeftSensor.equals(nameSensor1)) {
            newLeft = "S2_Left_" + Constants.Files.filename1;
            newRight = "S2_Right_" + Constants.Files.filename2;
        }
        else {
            newLeft = "S2_Right_" + Constants.Files.filename1;
            newRight = "S2_Left_" + Constants.Files.filename2;
        }

        if(left.exists()) {
            left.renameTo(new File(newPath, newLeft));
        }

        if(right.exists()) {
            right.renameTo(new File(newPath, newRight));
        }
    }

    /**
     * Resets the algorithm state shared through Constants.Algorithms and Constants.SensorData
     * before a run; hasNext is true only in phase 0, which is followed by phase 1.
     */
    private void restartAlgorithmParameters(){
        Constants.Algorithms.isFirstTimestampCollected = false;
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;
        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.max_reaction_time = 0;
        Constants.Algorithms.min_reaction_time = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.isAlgorithmInit = false;
        Constants.Algorithms.min_reaction_time = 260;
        Constants.Algorithms.max_reaction_time = 1200;

        if (phase == 0) {
            Constants.Algorithms.hasNext = true;
        }
        else{
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Zeroes the shared statistics and this activity's counters and replaces the interval lists,
     * so nothing from an earlier run reaches the new rows.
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
        Constants.Statistics.leftBPM = new ArrayList<Double>();
        Constants.Statistics.rightBPM = new ArrayList<Double>();
        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;

        this.lastLeftPosition = 0;
        this.lastRightPosition = 0;
        this.lastLeftTimestamp = 0;
        this.lastRightTimestamp = 0;
        this.leftMovementsInTime = 0;
        this.leftMovementsOutOfTime = 0;
        this.rightMovementsInTime = 0;
        this.rightMovementsOutOfTime = 0;
        this.leftErrorsInTime = 0;
        this.leftErrorsOutOfTime = 0;
        this.rightErrorsInTime = 0;
        this.rightErrorsOutOfTime = 0;
        this.leftBPM = new ArrayList<Double>();
        this.rightBPM = new ArrayList<Double>();
        this.totalLeftTimes = new ArrayList<Double>();
        this.totalRightTimes = new ArrayList<Double>();
        this.totalRightMovements = 0;
        this.totalLeftMovements = 0;
    }

    /**
     * Repeat from the end screen: starts over at phase 0 with the launch settings read again,
     * restarts streaming when sensors are used, then opens the settings screen or, for scheduled
     * runs, the exercise screen. The instruction pages are not shown again.
     */
    private void restartExercise(){
        checkIsScheduled();

        phase = 0;

        setMoves();
        setPath();
        setParameters();

        isPlay = false;

        if(Constants.SensorInfo.useSensors == "Yes"){
            this.mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;

        restartAlgorithmParameters();
        restartStatistics();

        if(!isScheduled) {
            selectPreferences();
        }else{
            initParameters();

            start();
        }
    }

    /**
     * Runs on every beat. A movement of the exercised leg is a reading other than -1 that differs
     * from the previous beat's; a -1 or an unchanged reading counts as its error, and a -1 or 1 on
     * the other leg counts as that leg's error. Every count goes to the in-time or out-of-time
     * group by Constants.Statistics.isMovementInTime.
     */
    private void updateStatistics(){
        int leftPosition, rightPosition;

        if(phase == 0) {
            leftPosition = Constants.Statistics.leftPosition;
            rightPosition = Constants.Statistics.rightPosition;
        }
        else{
            // In phase 1 the two readings are swapped, so the left counters are fed from
            // Constants.Statistics.rightPosition and the right counters from leftPosition.
            leftPosition = Constants.Statistics.rightPosition;
            rightPosition = Constants.Statistics.leftPosition;
        }

        //Compute statistics
        if (phase == 0) {
            // Example, phase 0 in time: a right reading of 1 after 0 adds a right movement; the
            // same 1 on the next beat adds a right error instead; a left reading of 1 adds a left
            // error.
            if (Constants.Statistics.isMovementInTime) {
                if (leftPosition == -1 || leftPosition == 1) {
                    this.leftErrorsInTime++;
                }

                if(rightPosition != -1 && rightPosition != lastRightPosition){
                    this.rightMovementsInTime++;
                }

                if (rightPosition == -1 || rightPosition == lastRightPosition) {
                    this.rightErrorsInTime++;
                }
            } else {
                if (leftPosition == -1 || leftPosition == 1) {
                    this.leftErrorsOutOfTime++;
                }

                if(rightPosition != -1 && rightPosition != lastRightPosition){
                    this.rightMovementsOutOfTime++;
                }

                if (rightPosition == -1 || rightPosition == lastRightPosition) {
                    this.rightErrorsOutOfTime++;
                }
            }
        } else {
            if (Constants.Statistics.isMovementInTime) {
                if(leftPosition != -1 && leftPosition != lastLeftPosition){
                    this.leftMovementsInTime++;
                }

                if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                    this.leftErrorsInTime++;
                }

                if (rightPosition == -1 || rightPosition == 1) {
                    this.rightErrorsInTime++;
                }
            } else {
                if(leftPosition != -1 && leftPosition != lastLeftPosition){
                    this.leftMovementsOutOfTime++;
                }

                if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                    this.leftErrorsOutOfTime++;
                }

                if (rightPosition == -1 || rightPosition == 1) {
                    this.rightErrorsOutOfTime++;
                }
            }
        }

        //Compute time between movements

        if(leftPosition != lastLeftPosition)
        {
            // Runs only when the position changed. The first entry is measured from the start of
            // the exercise, seeded in startExercise.
            double currentTimestamp = System.currentTimeMillis();

            this.leftBPM.add(currentTimestamp - this.lastLeftTimestamp);
            this.lastLeftTimestamp = currentTimestamp;
        }

        if(rightPosition != lastRightPosition)
        {
            double currentTimestamp = System.currentTimeMillis();

            this.rightBPM.add(currentTimestamp - this.lastRightTimestamp);
            this.lastRightTimestamp = currentTimestamp;
        }

        // Stored after counting so the next beat compares against this one.
        this.lastLeftPosition = leftPosition;
        this.lastRightPosition = rightPosition;
    }

    /**
     * End screen between phases: shows phase 0's picture and text, stores its last results with
     * sensors, and offers only a next-phase button. Setting isResultSaved stops a later back press
     * from storing phase 0's row again; nothing is written here, so phase 0's rows stay in results
     * for the write after phase 1.
     */
    private void finishPhase(){
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        ImageView imgInstructions = (ImageView)findViewById(R.id.imgInstruction);
        imgInstructions.setBackgroundResource(getFeedbackImage());

        TextView tvFinalMessage = (TextView)findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        if(Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }

        Button buttonNewOrNextTest = (Button)findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndExit = (Button)findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going on to phase 1 rebuilds the instructions, pictures and listeners through
                // infoTest; index returns to 0 so the next run starts with the first segment.
                phase++;

                isPlay = false;

                index = 0;

                if(phase >= maxPhase){
                    finishTest();
                }
                else{
                    infoTest();
                }
            }
        });
    }

    /**
     * Final end screen: the same picture, text and stored results as finishPhase, plus a repeat
     * button leading to restartExercise and an exit button. An exception leaves the screen as far
     * as it got.
     */
    private void finishTest(){
        try {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            ImageView imgInstructions = (ImageView)findViewById(R.id.imgInstruction);
            imgInstructions.setBackgroundResource(getFeedbackImage());

            TextView tvFinalMessage = (TextView)findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            if(Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            Button buttonNewOrNextTest = (Button)findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
            buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button buttonEndExit = (Button)findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exiting hands the shared sensor objects back to Constants and clears the
                    // names and flags, so the next screen starts with no sensors marked as
                    // connected or streaming.
                    if (Constants.SensorInfo.useSensors == "Yes"){
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent = null;

                    if(isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else {
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    startActivity(intent);
                    finish();
                }
            });
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Page indicator: a filled circle for the current page and hollow ones for the rest, e.g. page
     * 1 of 3 gives " ○  ●  ○ ".
     */
    private void setDots(int index) {
        String text = "";
        for(int i = 0; i<this.fragments.size(); i ++){
            if(i == index){
                text = text + " \u25CF ";
            }
            else{
                text = text + " \u25CB ";
            }
        }
        this.tvDots.setText(text);
    }

    /**
     * Speaks the text of the given page; a position outside 0 to 2 says nothing.
     */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_initial));
        }

        if (position == 1) {
            speak.silence();
            if(phase == 0){
                speak.speakFlush(getResources().getString(R.string.strengthening_right_leg));
            }
            else {
                speak.speakFlush(getResources().getString(R.string.strengthening_left_leg));
            }
        }

        if (position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_neutral_simple));
        }
    }

    /**
     * On each page change it updates the dots, speaks the page, records the position and hides the
     * back or next arrow at either end. Reaching the last page for the first time in a phase
     * stores that in Preferences and enables the start button.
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
            if(arg0 == 0){
                buttonLastPage.setVisibility(Button.INVISIBLE);
            }
            else{
                buttonLastPage.setVisibility(Button.VISIBLE);
            }
            if(arg0 == fragments.size() - 1){
                buttonNextPage.setVisibility(Button.INVISIBLE);
            }
            else{
                buttonNextPage.setVisibility(Button.VISIBLE);
            }
            if(phase == 0 && preferences.getInstructionsS2ViewedPhase1() == false && arg0 == fragments.size() - 1) {
                preferences.setInstructionsS2ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if(phase == 1 && preferences.getInstructionsS2ViewedPhase2() == false && arg0 == fragments.size() - 1) {
                preferences.setInstructionsS2ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Serves pages straight from fragments, so the list must be complete before the adapter is set
     * on the pager.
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

    //region Metronome
    private void createNewMetronome(int beats)
    {
        // Each segment's metronome gets its own handler from getHandler; with the metronome
        // switched off it is built with sound values of 0 instead of 500 but keeps the same
        // handler.
        Metronome newMetronome = new Metronome(50, beats);
        newMetronome.setmHandler(getHandler());
        if(isMetronome)
        {
            newMetronome.setBeatSound(500);
            newMetronome.setSound(500);
        }
        else
        {
            newMetronome.setBeatSound(0);
            newMetronome.setSound(0);
        }
        metronomes.add(newMetronome);
    }

    /**
     * Plays the current metronome on a background thread. Once play() returns, the task stops the
     * metronome and clears the field, unless the field already holds the next segment's metronome.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            // The field is read once, so a segment switch during play() does not change which
            // metronome this task checks afterwards.
            Metronome current = metronome;
            if(current != null){
                int lastTimer = current.play();
                nbeats = lastTimer - 2;
                if(metronome == current)
                    cancel();
            }
            return null;
        }

        /**
         * This is the task's own method, not AsyncTask.cancel: it stops whatever metronome the
         * field holds and clears it, and update calls it on the old task before starting the next
         * segment.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * On a new thread, pauses the running metronome and waits until the field is null, then leaves
     * a silent metronome at the current bpm in the field.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {

        Thread t = new Thread(new Runnable() {
            public void run() {
                if(metronome != null){
                    metronome.pause();
                    while(metronome != null){}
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
     * Handler given to each metronome; each message is one beat. While playing it advances the
     * move picture, shows the algorithm's feedback strings, counts the beat, switches segment
     * after bpm beats while more remain, and scores the beat. Half a beat later beep becomes true:
     * at 40 bpm that is 60000 / 40 / 2 = 750 ms.
     */
    private Handler getHandler(){
        Handler h = new Handler(){
            @Override
            public void handleMessage(Message msg){
                Log.e("BEEP","BEEP");
                beep = false;

                if(isPlay){
                    counterAux++;
                    if(counterAux == 1){
                        counter++;
                        counterAux = 0;
                    }
                    // With nMovements 2, counter runs 1, 2, 1, 2, so entry 0 is shown only before
                    // the first beat.
                    if(counter > nMovements){
                        counter = 1;
                    }

                    if(nMovements != 0){
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);
                    timerCounter++;

                    // bpm beats at bpm beats per minute take one minute, e.g. the 40th beat at 40
                    // bpm; the last segment never switches and ends with the countdown.
                    if(timerCounter == bpm && isPlay == true && index < nChanges - 1){
                        update();
                    }

                    updateStatistics();
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                       beep = true;
                    }
                }, 60000/bpm/2);
            }
        };
        return h;
    }

    /**
     * Starts the current segment's song at half volume. The first call creates an empty player
     * only so the release below always has one to release. getIdentifier gets no resource type
     * here, so each name in Constants.Music.music must include it.
     */
    private void playSong(){
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }

        String songName = songs.get(index);

        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songName, null, getPackageName()));
        mediaPlayer.setVolume(0.5F, 0.5F);
        mediaPlayer.start();
    }

    /**
     * Switches to the next segment: stores the finished segment's row as completed while bpm and
     * index still describe it, stops its metronome and song, starts the next song and, after the
     * usual delay, the next metronome, and restarts the beat count.
     */
    private void update() {
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null) {
            metronome.pause();
        }

        if (l != null) {
            l.cancel();
        }

        index++;

        if(mediaPlayer!=null){
            mediaPlayer.stop();
        }

        if(this.isMusic){
            playSong();
        }

        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;

        metronome = this.metronomes.get(this.index);

        l = new launchMetronome();
        CountDownTimer timer = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        };
        timer.start();

        timerCounter = 0;
    }
    //endregion

    //region Auxiliar
    @Override
    public void onResume(){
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

        // Stops speech, the countdown, every metronome and the song, and releases the player so
        // its resources are freed.
        if(speak!=null){
            speak.shutdown();
        }

        if (timer != null) {
            timer.cancel();
        }

        if(metronome!=null){
            for(Metronome metronome:metronomes)
            {
                metronome.pause();
            }
        }

        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Resets the streaming time bookkeeping, so the next streaming start records a new offset.
     */
    @Override
    public void onAllSensorsDisconnected() {
        this.mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        this.offset = 0;
        this.pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected(){
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Sensor-side logging follows the shared mEnableWriting flag each time all sensors
        // connect.
        if(Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    /**
     * offset is set only at the first streaming start. After a stop, pauseOffset becomes total
     * paused time: a stop at 10000 and restart at 13000 give 3000; a second stop at 20000 and
     * restart at 21000 give 1000 + 3000 = 4000.
     */
    @Override
    public void onAllSensorsStreaming() {
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            pauseOffset = (System.currentTimeMillis() - pauseOffset) + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }


    /**
     * A successful scan moves the generator to CONNECTING; a failed one disconnects the sensors.
     */
    @Override
    public void onScanResult(boolean b) {
        if (b) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            this.mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    public void onStartStreaming(AbstractSensor sensor) {

    }

    /**
     * Records when streaming stopped and keeps the paused total so far in oldPauseOffset for
     * onAllSensorsStreaming.
     */
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only battery-level changes are passed on to the generator's listeners; every other message
     * is ignored.
     */
    public void onMessageReceived(AbstractSensor sensor, Object... objects) {
        if (objects[0] instanceof  SensorMessage) {
            SensorMessage message = (SensorMessage)objects[0];

            switch (message) {
                case BATTERY_LEVEL_CHANGED:
                    this.mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    public void onSensorConnected(AbstractSensor sensor) {

        // Passes one sensor's connection on to the generator's listeners.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the request to enable Bluetooth
        if (requestCode == 47789) {
            // Accepting sets the shared Bluetooth permission flag; cancelling only shows a toast.
            switch (resultCode) {
                case RESULT_OK:

                    Constants.SensorInfo.isBlePermission = true;

                    break;
                case RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // Shows a toast, marks the generator CONNECTION_LOST and disconnects all sensors.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        this.mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        this.mServiceManager.disconnectSensors();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Result of the location permission request
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.

                Toast.makeText(this,"Permissions required!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission denied.
                String permText = "";

                // Only the first requested permission is checked, and both location permissions
                // give the same message.
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
                    permText = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }
                else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    permText =  "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }

                if (!permText.equals("")) {
                    Toast.makeText(this, permText, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Granted: the shared flag allows BLE use.
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {
        // Frames are used only with sensors in use and the generator streaming; the first such
        // frame creates the classifier and sets the start timestamp.
        if (Constants.SensorInfo.useSensors != "Yes"){
            return;
        }

        if(this.mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        if (!isFirstTimestampCollected) {
            initAlgorithm();
            Constants.Portabiles.startTimestamp = hoopDataFrame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        float data[] = new float[7];

        // Builds the classifier input: timestamp, then gyroscope and accelerometer axes reordered
        // as Y, negated X, Z, each scaled by its fixed factor.
        data[0] = (float) hoopDataFrame.getTimestamp();
        data[1] = (float) hoopDataFrame.getGyroY() * 0.0625F;
        data[2] = (float) -hoopDataFrame.getGyroX() * 0.0625F;
        data[3] = (float) hoopDataFrame.getGyroZ() * 0.0625F;
        data[4] = (float) hoopDataFrame.getAccelY() * 0.0005F;
        data[5] = (float) -hoopDataFrame.getAccelX() * 0.0005F;
        data[6] = (float) hoopDataFrame.getAccelZ() * 0.0005F;

        // The side comes from comparing the sensor text before its first ":" with the left sensor
        // name; any other sensor is treated as right.
        String[] split = hoopDataFrame.getOriginatingSensor().toString().split(":");

        boolean isLeft = (Objects.equals(split[0], Constants.SensorInfo.nameLeftSensor));

        // The result is stored per side in Constants.Algorithms.outputL or outputR.
        String output = algorithm.classify(data, isLeft);

        if (isLeft) {
            Constants.Algorithms.outputL = output;
        } else {
            Constants.Algorithms.outputR = output;
        }
    }

    /**
     * Leaving mid-test stops sound and streaming, saves what no end screen has saved, moves the
     * sensor files and returns to the menu, or to recommendations for scheduled runs.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(speak!=null){
            speak.shutdown();
        }

        if(metronome!=null){
            for(Metronome metronome:metronomes)
            {
                metronome.pause();
            }
        }

        if(tones!=null){
            tones.stopTone();
        }

        if(mediaPlayer!=null){
            mediaPlayer.stop();
        }

        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes"){
            mServiceManager.stopStreaming();
        }

        // Stores the running phase's row only when no end screen has stored it already, so the row
        // is never added twice.
        if(leftBPM != null && rightBPM != null && !isResultSaved){
            getTestResult();
        }

        if(preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "lowerlimbs", "strengthen");
        }

        if (Constants.SensorInfo.useSensors == "Yes"){
            moveSensorsFiles();
        }

        Intent intent = null;

        if(isScheduled){
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }
        else {
            intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
    //endregion
}
