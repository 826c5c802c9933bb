/*
 * Runs a timed, metronome-paced exercise in which the user raises the arms alternately, optionally
 * reading left and right motion sensors over Bluetooth LE, and collects one CSV result row at each
 * tempo change and at the end. The activity moves between screens by swapping content views:
 * infoTest shows paged spoken instructions, selectPreferences collects metronome, music, tempo and
 * duration choices, start shows the exercise view, and finishTest shows the feedback. setRhythms
 * builds the per-minute tempos, songs and Metronome objects up front. startExercise then runs a
 * CountDownTimer while each metronome handler message advances the image, copies the feedback
 * texts, counts movements through updateStatistics and, after bpm messages, switches to the next
 * minute through update. Sensor frames are classified by Algorithms into shared Constants fields,
 * and much other state is shared through static Constants fields, so the reset methods must run
 * before every attempt.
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
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class LateralExerciseL3 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback
{
    private String LOGGER_TAG = "LOGGER_TAG LateralExerciseL3:";
    /**
     * Appended after an L3_ prefix and a second-resolution timestamp by getFilenameExercise to
     * build the result file name.
     */
    private String test = "LiftUpYourBothArmsOneByOne.csv"; //used in the results file name
    private Button buttonBack, buttonRepeat, buttonStart, buttonPreferences, buttonLastPage, buttonNextPage;
    private Button playButton;
    private Preferences preferences;
    /**
     * Drawable ids of the movement images: index 0 is the starting pose shown before play, and the
     * handler then cycles through indices 1 to nMovements.
     */
    private int[] moveInstruction;
    private ImageView images;
    private TextView feedback;
    private TextView timeFeedback;

    /**
     * Per-arm tallies filled by updateStatistics. On each beat, each arm adds one to either its
     * correct counter or its error counter, in the in-time or the out-of-time set. Only
     * restartStatistics clears them, so every CSV row carries totals counted since the start.
     */
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    private int leftMovementsInTime;
    private int leftMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;

    /**
     * Correct movements on and out of time for each arm, computed by the feedback methods and then
     * saved by updateLastResults.
     */
    private int totalRightMovements;
    private int totalLeftMovements;

    /**
     * Position of each arm at the previous beat, compared with the new one to decide whether the
     * arm moved; restartStatistics sets both to 0.
     */
    private int lastRightPosition;
    private int lastLeftPosition;
    /**
     * Wall-clock times in ms of each arm's last position change. startExercise seeds both with the
     * start time, so the first interval is measured from the press of play.
     */
    private double lastRightTimestamp;
    private double lastLeftTimestamp;

    /**
     * These hold intervals in milliseconds between successive position changes of each arm, not
     * tempos; getTestResult averages them into the two mean columns.
     */
    private ArrayList<Double> rightBPM;
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;

    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Tick period of the countdown, so the on-screen clock and enableCounter advance once per
     * second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with a count of countdown ticks, not with milliseconds: the finish button is
     * re-enabled on the fifth tick.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Delay in ms between play or a tempo change and the launch of the metronome task.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    /**
     * Set to the value returned by Metronome.play minus 2 when a launchMetronome task returns.
     */
    private int nbeats = 0;

    //exercise state
    private boolean isPlay = false;
    private CountDownTimer timer = null;
    /**
     * setMoves fixes maxPhase at 1, so with phase 0 the checks phase < maxPhase - 1 lead straight
     * to the final stop, write and finishTest path.
     */
    private int phase = 0;
    private int maxPhase = 1;
    /**
     * Number of movement images cycled after the starting pose. counter runs from 1 to nMovements,
     * so moveInstruction needs at least nMovements + 1 entries.
     */
    private int nMovements = 2; 				//number of movements to be done
    /**
     * counterAux goes back to 0 as soon as it reaches 1, so counter advances on every handler
     * message.
     */
    private int counter = 0;
    private int counterAux = 0;

    /**
     * Index of the instruction page now shown. opcl keeps it in step, and the arrow and repeat
     * buttons read it.
     */
    private int currentInstructionPosition = 0;

    //instructions pager
    private TextView tvDots;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    /**
     * isExerciseCompleted fills the completed column of the next row. finishTest sets
     * isResultSaved so that onBackPressed does not add or write the results a second time.
     */
    private boolean isExerciseCompleted = false;
    private boolean isResultSaved = false;
    private MediaPlayer mediaPlayer;
    /**
     * Only isScheduled is given a value here; isMetronome and isMusic stay false until the
     * switches or a scheduled start set them.
     */
    private boolean isMetronome, isMusic, isScheduled = false;
    /**
     * Spinner position: 0, 1 and 2 pick 30, 40 and 50 bpm, 3 draws one of these at random for each
     * minute, and any other value gives 40.
     */
    private int rhythm;

    //variables to write timestamps (in milliseconds)
    private long offset, pauseOffset, oldPauseOffset;
    /**
     * Countdown ticks since the start, compared with DISABLE_TIME_MILLISECONDS.
     */
    private int enableCounter;

    //variables to write results
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time," +
            " right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, " +
            "right sensor connected, exercise completed, is scheduled\r\n";

    //track duration and rhythm changes
    private int timerCounter;
    /**
     * Number of one-minute intervals, equal to the lengths of exercisesBPM, metronomes and songs
     * once setRhythms has run. timerCounter counts handler messages in the current interval and
     * triggers update when it reaches bpm.
     */
    private int nChanges = 1;
    /**
     * Current interval, used to pick the metronome, song and tempo. restartExercise and
     * finishPhase set it back to 0.
     */
    private int index = 0;
    /**
     * Parallel per-minute lists built by setRhythms: entry i holds the metronome, the song
     * resource name and the tempo for minute i.
     */
    private ArrayList<Metronome> metronomes;
    private ArrayList<String> songs;
    private int[] exercisesBPM;
    /**
     * The metronome that now drives the handler. launchMetronome.cancel sets it to null once its
     * play call returns, unless update has already put another one here.
     */
    private Metronome metronome = null;
    /**
     * Task that runs the current metronome; update calls its cancel before switching to the next
     * interval.
     */
    private launchMetronome l;
    /**
     * Tempo of the current interval, which is also the number of handler messages that make up one
     * interval.
     */
    private int bpm = 40;
    /**
     * Exercise length in milliseconds, taken from the duration extra when scheduled or from the
     * minute and second fields otherwise.
     */
    private int duration;

    // Beeps
    private Handler beepHandler = new Handler();
    /**
     * Set to false on each handler message and back to true half a beat later by a delayed
     * runnable.
     */
    private Boolean beep = false;

    private TextView tvTimer;
    private TextView tvMinutes, tvSeconds;

    // Hook Sensors
    private BleServiceManager mServiceManager;
    /**
     * initService replaces this with the shared generator from Constants.Portabiles, so sensor
     * state carries across screens.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept so the same listener instance can be removed before it is added again and in onDestroy,
     * which keeps one registration of each on the shared generator.
     */
    private SensorEventListener streamingListener, connectionLostListener;

    //Sensors Algorithm
    private boolean isFirstTimestampCollected = false;
    /**
     * Created in initAlgorithm; onDataReceived feeds it the converted frames.
     */
    private Algorithms algorithm;

    private SensorFoundCallback mSensorFoundCallback;

    /**
     * Starts the exercise when it is not playing, otherwise finishes it.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            speak.silence();

            // One button toggles play and finish. With sensors in use, a press to start is ignored
            // until the streaming listener from initService has set isSensorsStreaming.
            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();

                    //only starts when the sensors are streaming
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
     * Show the instructions to start the exercise.
     */
    private void infoTest()
    {
        try
        {
            // Each screen of this activity is a separate layout set through setContentView, so
            // every view reference must be looked up again after the call.
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);

            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);

            // Reads the instructions again
            buttonRepeat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // An EXIT extra closes this screen at once. The back paths of this activity put the
            // same extra in the intents they start.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);

            mPager.addOnPageChangeListener(opcl);

            //set fragments in array which have the instructions
            fragments = new ArrayList<Fragment>();
            // setInstructions must fill fragments before the adapter, setDots and the arrow
            // buttons read its size.
            setInstructions();

            //voice instructions
            speak.speakFlush(getResources().getString(R.string.lateral_initial));

            //Start Hook Sensors
            if(Constants.SensorInfo.useSensors=="Yes")
            {
                // Attaches this activity to the shared service manager and generator and creates
                // the classifier.
                initService();
            }
            else
            {
                // Empty names make getTestResult report both sensors as not connected.
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            //set directory path
            setPath();

            //set parameters for fragment sending data to DB
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());

            mPager.setAdapter(mPagerAdapter);

            setDots(0);

            // setMoves must run before start, which reads moveInstruction[0].
            setMoves();// configura máximo movement de fases e configura frase

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            // Hidden on the first page; opcl toggles both arrows as the pages change.
            buttonLastPage.setVisibility(View.INVISIBLE);

            buttonLastPage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The arrows move the pager by one page. The page-change listener then speaks
                    // the new page and updates currentInstructionPosition.
                    if (currentInstructionPosition > 0) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            //get next instruction button
            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);

            buttonNextPage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // The start button of this layout is held as buttonPreferences because it leads to the
            // customisation screen unless the exercise is scheduled.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);

            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);

            //enable start button only when the user listens to all the instructions
            if (!preferences.getInstructionsL3Viewed()) {
                // Disabled until the user has once reached the last instruction page. opcl saves
                // that in preferences, so later visits start with the button enabled.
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
                    // Scheduled runs skip the customisation screen and use the metronome, music,
                    // tempo and duration that come from the launching intent.
                    if (!isScheduled) {
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }
                }
            });
        }
        catch(Exception e)
        {
            // Any exception while building the screen is only logged, which leaves whatever part
            // of the layout was already set up.
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Checks if the exercise is scheduled or not.
     */
    private void checkIsScheduled()
    {
        Intent exerciseData = getIntent();
        Bundle extras = exerciseData.getExtras();
        // The launching intent must carry an isScheduled extra. Its string form is parsed, so both
        // a Boolean and the text true are accepted.
        isScheduled = Boolean.valueOf(extras.get("isScheduled").toString());

        if (isScheduled)
        {
            isMetronome = true;
            isMusic = true;
            // The duration extra is in seconds and is converted to ms; for example 90 gives 90000.
            duration = Integer.valueOf(extras.get("duration").toString())*1000;
        }
    }

    /**
     * Customize exercises.
     */
    private void selectPreferences()
    {
        setContentView(R.layout.customize_motor_exercise);

        //stop reading the instructions
        if (speak != null)
            speak.silence();

        //button to back on instructions
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // Hidden on this screen. Its handler would stop sound and streaming and move the sensor
        // files before going back to the instructions.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        //back to instructions
        buttonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (speak != null) {
                    speak.shutdown();
                }

                // The null check is on the current metronome, but every metronome in the list is
                // paused.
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

                // Stop streaming if using Hook sensors
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }

                // Move Sensors files
                if(Constants.SensorInfo.useSensors=="Yes")
                {
                    moveSensorsFiles();//Final Position
                }

                infoTest();
            }
        });

        //metronome
        TextView tv1 = (TextView) findViewById(R.id.tvMetronome);
        tv1.setText(R.string.isMetronome);
        Utilities.setFont(tv1, "Montserrat-Light.ttf", this);

        Switch sw1 = (Switch) findViewById(R.id.swMetronome);

        //music
        TextView tv2 = (TextView) findViewById(R.id.tvMusic);
        tv2.setText(R.string.isMusic);
        Utilities.setFont(tv2, "Montserrat-Light.ttf", this);

        Switch sw2 = (Switch) findViewById(R.id.swMusic);

        //speed
        TextView tv3 = (TextView) findViewById(R.id.tvSpeed);
        tv3.setText(R.string.rhythm);
        Utilities.setFont(tv3, "Montserrat-Light.ttf", this);

        Spinner s = (Spinner) findViewById(R.id.spinner);

        // MyArrayAdapter applies the app font to the spinner rows.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        s.setAdapter(adapter);

        //duration
        TextView tv4 = (TextView) findViewById(R.id.tvDuration);

        tv4.setText(R.string.duration);

        Utilities.setFont(tv4, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // The duration shown by default is one minute.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);

        ibLess.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Integer duration = getCurrentDuration();

                // Steps of 5 s with a floor: from 35 s upward it subtracts 5, so the shortest
                // choice is 30 s, and at 30 a press changes nothing.
                if (duration >= 35) {
                    duration = duration - 5;
                }

                // Splits seconds into zero-padded fields; for example 65 gives minutes 1 and
                // seconds 5, shown as 01 and 05.
                Integer minutes = duration/60;
                Integer seconds = duration - (minutes*60);

                String m, s;

                if (minutes < 10)
                    m = "0"+minutes;
                else
                    m = String.valueOf(minutes);

                if (seconds < 10)
                    s = "0"+seconds;
                else
                    s = String.valueOf(seconds);

                tvMinutes.setText(m);
                tvSeconds.setText(s);
            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);

        ibMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Integer duration = getCurrentDuration();

                // Adds only while at 595 s or less, so the longest choice is 600 s, shown as
                // 10:00.
                if (duration <= 595) {
                    duration = duration + 5;
                }

                Integer minutes = duration/60;
                Integer seconds = duration - (minutes*60);

                String m, s;

                if (minutes < 10)
                    m = "0"+minutes;
                else
                    m = String.valueOf(minutes);

                if (seconds < 10)
                    s = "0"+seconds;
                else
                    s = String.valueOf(seconds);

                tvMinutes.setText(m);
                tvSeconds.setText(s);
            }
        });

        //start button
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //stop instructions reading
                speak.silence();

                if (sw1.isChecked())
                    isMetronome = true;
                else
                    isMetronome = false;

                if (sw2.isChecked())
                    isMusic = true;
                else
                    isMusic = false;

                //get selected tempo
                rhythm = s.getSelectedItemPosition();

                //get duration
                duration = (Integer.valueOf(tvMinutes.getText().toString())*60 + Integer.valueOf(tvSeconds.getText().toString()))*1000;

                // duration is now in ms from the two fields, so 02:30 gives 150000. initParameters
                // builds the per-minute lists from the fields, and start then shows the exercise
                // screen.
                initParameters();

                start();
            }
        });
    }

    /**
     * Initialize parameters before exercise starts !!
     */
    private void initParameters(){
        // setRhythms runs first because it reads the duration. Counters and the shared algorithm
        // and statistics state are then cleared, so a new attempt does not inherit old values.
        setRhythms();

        counter = 0;
        enableCounter = 0;
        timerCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;

        restartAlgorithmParameters();
        restartStatistics();
    }

    private int getCurrentDuration()
    {
        // Total seconds shown in the two fields; for example 01 and 05 give 65.
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString())*60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Set the duration and number of changes, related with the rhythm.
     */
    private void setRhythms()
    {
        Integer duration;

        // Counts started minutes, so any leftover seconds add one interval. For a scheduled 150000
        // ms this gives 2 minutes and 30 seconds, so 3 intervals.
        if (isScheduled)
        {
            Integer minutes = this.duration/60000;
            Integer seconds = this.duration/1000 - minutes*60;

            if (seconds == 0)
                duration = minutes;
            else
                duration = minutes + 1;
        }
        else
        {
            //number of minutes with the exercise duration
            duration = Integer.parseInt(tvMinutes.getText().toString());

            //if it has more seconds then it lasts one more minute
            if (tvSeconds.getText().toString().equals("00"))
                duration = duration;
            else
                duration = duration + 1;
        }

        // One tempo slot per interval; the song and metronome lists are built to the same length.
        exercisesBPM = new int[duration];

        nChanges = duration;

        // Sets the bpm for each minute
        setExerciseRhythms();

        // Sets the songs for each minute
        setSongs();

        // Set metronomes 
        setMetronomes();
    }

    /**
     * Set the tempo for each change, related with the rhythm.
     */
    private void setExerciseRhythms()
    {
        Random random = null;
        int nextInt, bpm;

        if (isScheduled)
        {
            Intent exerciseData = getIntent();
            Bundle extras = exerciseData.getExtras();
            // All intervals of a scheduled run share the single bpm extra from the intent.
            bpm = Integer.valueOf(extras.get("bpm").toString());

            for(int i = 0; i < exercisesBPM.length; i++)
                exercisesBPM[i] = bpm;
        }
        else
        {
            if (rhythm == 3)
            {
                for(int i = 0; i < exercisesBPM.length; i++)
                {
                    // A new draw for each interval, so each minute gets 30, 40 or 50 bpm
                    // independently.
                    random = new Random();
                    nextInt = random.nextInt(3);

                    if (nextInt == 0)
                        bpm = 30;
                    else if (nextInt == 1)
                        bpm = 40;
                    else
                        bpm = 50;

                    exercisesBPM[i] = bpm;
                }
            }
            else
            {
                // A position outside 0 to 3 falls back to 40.
                if (rhythm == 0)
                    bpm = 30;
                else if (rhythm == 1)
                    bpm = 40;
                else if (rhythm == 2)
                    bpm = 50;
                else
                    bpm = 40;

                for(int i = 0; i < exercisesBPM.length; i++)
                    exercisesBPM[i] = bpm;
            }
        }

        // The first interval's tempo becomes the current one and is also copied to
        // Constants.SensorInfo.bpm.
        this.bpm = exercisesBPM[0];

        // update Constants BPM
        Constants.SensorInfo.bpm = this.bpm;
    }

    /**
     * Set the songs for each change of the exercise.
     */
    private void setSongs()
    {
        songs = new ArrayList<String>();

        String[] music = Constants.Music.music;

        for(int i = 0; i < nChanges; i++)
        {
            // Songs are drawn with replacement, so the same song can repeat across minutes.
            Random random = new Random();
            int nextInt = random.nextInt(music.length);
            songs.add(music[nextInt]);
        }
    }

    /**
     * Set metronomes for each change of the exercise.
     */
    private void setMetronomes()
    {
        metronomes = new ArrayList<Metronome>();
        // Built in tempo order, so metronomes.get(i) uses exercisesBPM[i].
        for(int bpm: exercisesBPM)
        {
            createNewMetronome(bpm);
        }
    }

    /**
     * Init the services to connect with Hook's sensors.
     */
    private void initService()
    {
        // Uses the manager and generator stored in Constants.Portabiles. This activity then
        // receives both the per-sensor and the all-sensor callbacks.
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        initAlgorithm();

        //Sensors New Listener
        SensorEventListener listener = new SensorEventListener() {

            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState sensorState) {

                // The flag is set on any state change once the generator reports STREAMING; a
                // press of play waits for it.
                if(mSensorEventGenerator.getState()== SensorState.STREAMING)
                {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage sensorMessage) {}
        };
        // Removing the previous listener first keeps a single streaming listener from this
        // activity on the shared generator.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = listener);
    }

    /**
     * Init algorithm to estimate movements.
     */
    private void initAlgorithm()
    {
        // Clears the shared start timestamp before a fresh classifier is made for this exercise
        // type with the shared window size.
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "LateralL3", Constants.Algorithms.winSize);
    }

    /**
     * This path is used to create the directory and save the results.
     */
    private void setPath()
    {
        // Relative to external storage; moveSensorsFiles moves the sensor logs into this folder.
        // The current user is added as a subfolder when one is set.
        Constants.Files.filepath = "HOOP/motor/upperlimbs/lateral";

        if (Constants.Files.current_user != "" && Constants.Files.current_user != null) {
            Constants.Files.filepath = Constants.Files.filepath + "/" + Constants.Files.current_user;
        }
    }

    /**
     * This parameter is used to identify the exercise and save the results in cloud.
     */
    private void setParameters()
    {
        Constants.Algorithms.exerciseType = "LateralL3";
    }

    /**
     * Set information to show in text view and to read.
     */
    private void setInstructions()
    {
        // Each page gets a title, text and image as resource ids. The text ids must match the ones
        // setVoiceInstructions speaks for the same page index.
        Bundle info = new Bundle();
        info.putInt("title", R.string.lt3_instructions);
        info.putInt("instruction", R.string.lateral_initial);
        info.putInt("image", R.drawable.lateralinstruction1);

        MotorTrainingInstruction mti1 = new MotorTrainingInstruction();
        mti1.setArguments(info);

        Bundle info2 = new Bundle();
        info2.putInt("title", R.string.lt3_instructions);
        info2.putInt("instruction", R.string.lateral_raise_right_arm_first);
        info2.putInt("image", R.drawable.lateralinstruction3);

        MotorTrainingInstruction mti2 = new MotorTrainingInstruction();
        mti2.setArguments(info2);

        Bundle info3 = new Bundle();
        info3.putInt("title", R.string.lt3_instructions);
        info3.putInt("instruction", R.string.lateral_raise_left_arm_alternate);
        info3.putInt("image", R.drawable.lateralinstruction4);

        MotorTrainingInstruction mti3 = new MotorTrainingInstruction();
        mti3.setArguments(info3);

        Bundle info4 = new Bundle();
        info4.putInt("title", R.string.lt3_instructions);
        info4.putInt("instruction", R.string.lateral_raise_right_arm_alternate);
        info4.putInt("image", R.drawable.lateralinstruction3);

        MotorTrainingInstruction mti4 = new MotorTrainingInstruction();
        mti4.setArguments(info4);

        fragments.add(mti1);
        fragments.add(mti2);
        fragments.add(mti3);
        fragments.add(mti4);
    }

    /**
     * Set the exercise view
     */
    private void start()
    {
        try
        {
            setContentView(R.layout.body_movement_exercise);

            //button to go back to the menu
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

            //it stops the metronome, saves the results and goes back to the menu
            buttonBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Leaving in the middle: the results so far are added and written before
                    // returning, and the completed column stays false for that row.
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

                    // Stop streaming if using Hook sensors
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // The lists exist once restartStatistics has run.
                    if (leftBPM != null && rightBPM != null)
                        getTestResult();

                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");

                    // Move Sensors files
                    if(Constants.SensorInfo.useSensors=="Yes")
                    {
                        moveSensorsFiles();
                    }

                    Intent intent;

                    // Scheduled runs return to the recommendations screen and the others to the
                    // upper-limbs menu. CLEAR_TOP removes the activities above the target in the
                    // task.
                    if (isScheduled)
                    {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);

                        finish();
                    }
                    else
                    {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);//returns to the menu
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);

                        finish();
                    }
                }
            });

            //movement feedback
            feedback = (TextView) findViewById(R.id.tvFeedback);

            //time feedback
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);

            //timer
            tvTimer = (TextView) findViewById(R.id.tvTimer);

            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            //play button and stop button
            playButton = (Button) findViewById(R.id.buttonPlayStop);

            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);

            playButton.setText(R.string.start);

            playButton.setOnClickListener(playButtonListener);

            //image of the exercise
            images = (ImageView) findViewById(R.id.imgInstructions);

            // Shows the starting pose; the handler later moves through indices 1 to nMovements.
            if (nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]);
            }
        }
        catch(Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Start the exercise.
     */
    private void startExercise()
    {
        // The button stays disabled for the first ticks, so a second press cannot finish the
        // exercise right after it starts.
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // restart cancels any old countdown and schedules the first metronome 1.5 s later. isPlay
        // must be true for handler messages to count.
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // Listener to clear the sensor names if the sensor connection was lost
        if(Constants.SensorInfo.useSensors=="Yes")
        {
            //Sensors New Listener
            SensorEventListener listener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState sensorState) {
                    // Clearing the names marks both sensors as not connected in all later result
                    // rows.
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage sensorMessage) {
                }
            };
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = listener);
        }

        // One tick per second over the whole duration, and the first tick arrives at once.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {

            @Override
            public void onTick(long millis) {

                String time = "";
                // Formats the remaining time as mm:ss; for example 125000 ms gives 125 s, which is
                // 2 minutes and 5 seconds, shown as 02:05.
                int totalSecs = (int) (millis/1000);
                int mns = totalSecs/60;

                if (mns > 9) {
                    time = String.valueOf(mns);
                }
                else {
                    time = "0" + String.valueOf(mns);
                }

                int sec = totalSecs - (mns*60);
                time = time + ":";

                if (sec > 9)
                    time = time + String.valueOf(sec);
                else
                    time = time + "0" +  String.valueOf(sec);

                tvTimer.setText(time);

                enableCounter++;

                // This counts ticks, not ms, so the fifth tick re-enables the finish button.
                if(enableCounter == DISABLE_TIME_MILLISECONDS)
                {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {

                // pauses all metronomes
                for (Metronome metronome : metronomes) {
                    metronome.pause();
                }

                // stops music
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }

                // pauses last metronome
                if (metronome != null) {
                    // The current metronome is paused as well, in case it is not one from the
                    // list, since onCompletion can create its own.
                    metronome.pause();
                }

                // The timer ran out, so this final row is marked completed, unlike rows from
                // finishExercise or the back paths.
                isExerciseCompleted = true;

                getTestResult();

                enableCounter = 0;

                // With maxPhase 1 this test is false, so a timed finish stops streaming, writes
                // the results, moves the sensor files and shows finishTest.
                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    // Stop streaming if using Hook sensors
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");

                    // Move Sensors files
                    if(Constants.SensorInfo.useSensors=="Yes")
                    {
                        moveSensorsFiles();//FinalPosition
                    }

                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Set parameters to start the exercise and plays the first metronome with the first tempo
     */
    private void restart()
    {
        // Cancels the previous countdown before startExercise makes a new one.
        init();

        if (isMusic)
            playSong(); //song

        //start first metronome
        metronome = metronomes.get(index);//start metronome

        // A fresh task each time, since an AsyncTask instance can be executed only once.
        l = new launchMetronome();

        // sets the delay to start metronome, music and timer
        CountDownTimer timer = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            // A single tick at the end. onFinish starts the task after DELAY_TIME_START_METRONOME,
            // using whatever task l holds at that moment.
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                // start local metronome and launch music
                l.execute();
            }
        }.start();
    }

    /**
     * Cancels the running countdown, if any; restart and onDestroy call it.
     */
    private void init()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }

    /**
     * Fixes one phase and two alternating movement images after the starting pose. The three
     * entries make indices 0 to 2 valid.
     */
    private void setMoves()
    {
        maxPhase = 1;
        nMovements = 2;
        moveInstruction = new int[]{R.drawable.lateralmove1, R.drawable.lateralmove3, R.drawable.lateralmove4};
    }

    /**
     * Manual finish: stops the sound and the countdown, and adds a row marked not completed. With
     * one phase it then goes to finishTest.
     */
    private void finishExercise()
    {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        //stop metronomes
        for (Metronome metronome : metronomes){
            metronome.pause();
        }

        //stop timer
        if (timer != null)
            timer.cancel();

        //stop song
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        getTestResult();

        if (phase < maxPhase - 1) {
            finishPhase();
        } else {
            // Stop streaming if using Hook sensors
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }

            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");

            // Move Sensors files
            if(Constants.SensorInfo.useSensors=="Yes")
            {
                moveSensorsFiles();

                // Hands the manager and generator back to Constants.Portabiles so later screens
                // keep the sensor link. It also clears the streaming flag, so a new start waits
                // for streaming again.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Appends one CSV row to results. Its 20 values follow the order of header exactly, so a
     * change to one needs the same change to the other.
     */
    private void getTestResult()
    {
        double[] d = new double[leftBPM.size()];

        for (int k = 0; k < leftBPM.size(); k++)
            d[k] = leftBPM.get(k);

        Statistics s = new Statistics(d);
        // Locale.ENGLISH keeps a dot as the decimal separator, so commas remain field separators;
        // for example a mean of 1500.333 is written as 1500.33.
        String leftMeanBPM = String.format(Locale.ENGLISH, "%.2f", s.getMean());

        d = new double[rightBPM.size()];

        for (int k = 0; k < rightBPM.size(); k++)
                d[k] = rightBPM.get(k);

        s = new Statistics(d);
        String rightMeanBPM = String.format(Locale.ENGLISH, "%.2f", s.getMean());

        StringBuilder result = new StringBuilder();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String timestamp = dateFormat.format(Calendar.getInstance().getTime());
        // A sensor counts as connected when its stored name is neither empty nor null. The
        // connection-lost listener clears both names.
        boolean isLeftConnected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRightConnected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        result.append(timestamp + ", ");
        result.append(Integer.toString(phase) + ", ");
        result.append(bpm + ", ");
        // This column holds the length of the current interval, not of the whole exercise.
        result.append(String.valueOf(getDurationChange()) + ", ");
        result.append(Boolean.toString(isMetronome) + ", ");
        result.append(Boolean.toString(isMusic) + ", ");
        result.append(String.valueOf(leftMovementsInTime) + ", ");
        result.append(String.valueOf(leftMovementsOutOfTime) + ", ");
        result.append(String.valueOf(leftErrorsInTime) + ", ");
        result.append(String.valueOf(leftErrorsOutOfTime) + ", ");
        result.append(String.valueOf(rightMovementsInTime) + ", ");
        result.append(String.valueOf(rightMovementsOutOfTime) + ", ");
        result.append(String.valueOf(rightErrorsInTime) + ", ");
        result.append(String.valueOf(rightErrorsOutOfTime) + ", ");
        result.append(leftMeanBPM + ", ");
        result.append(rightMeanBPM + ", ");
        result.append(Boolean.toString(isLeftConnected) + ", ");
        result.append(Boolean.toString(isRightConnected) + ", ");
        result.append(Boolean.toString(isExerciseCompleted) + ", ");
        result.append(Boolean.toString(isScheduled) + "\r\n");

        String temp = String.valueOf(result);

        results.add(temp);
    }

    private String getFilenameExercise()
    {
        // The timestamp has second resolution, so the name has the form L3_ plus
        // yyyy_MM_dd_HH_mm_ss plus an underscore and test, and two calls in the same second give
        // the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String time = dateFormat.format(Calendar.getInstance().getTime());

        return "L3_" + time + "_" + test;
    }

    /**
     * Shows a final message with some results
     *
     * @return the final message
     */
    private String getFeedbackMessage()
    {
        // Without sensors the generic end text is returned.
        String feedbackMessage = this.getResources().getString(R.string.endTestMessage);

        if(Constants.SensorInfo.useSensors=="Yes")
        {
            //Left BPM
            double[] d = new double[leftBPM.size()];

            for (int k = 0; k < leftBPM.size(); k++){
                d[k] = leftBPM.get(k);
            }

            new Statistics(d).getMean();

            //Right BPM
            d = new double[rightBPM.size()];

            for (int k = 0; k < rightBPM.size(); k++){
                d[k] = rightBPM.get(k);
            }

            new Statistics(d).getMean();

            // Totals count only correct movements, both on and out of time; errors are compared
            // separately.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;


            // Totals of correct movements and errors, on and out of time
            int totalMovements = totalLeftMovements + totalRightMovements;
            int totalErrors = leftErrorsInTime + leftErrorsOutOfTime + rightErrorsInTime + rightErrorsOutOfTime;

            //****feedback to send to the user, comparing the current results with the last and best results*****
            if(totalMovements > preferences.getLastCorrectResultL3() ||
                    totalErrors < preferences.getLastErrorsResultL3() ||
                    (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultL3()){
                // Beating the last result on any of the three measures gives the best-result text;
                // the record checks below can then replace it.
                feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
            }

            // Reaching or matching the best count saves it as the new best at once. This is why
            // finishTest calls getFeedbackImage first, which compares strictly against the stored
            // bests.
            if(totalMovements >= preferences.getBestCorrectResultL3()){
                preferences.setBestCorrectResultL3(totalMovements);
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
            }

            // The same rule applies to in-time correct movements, with its own stored best.
            if((leftMovementsInTime + rightMovementsInTime) >= preferences.getBestMRTResultL3()){
                preferences.setBestMRTResultL3(leftMovementsInTime + rightMovementsInTime);
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
            }
        }

        return feedbackMessage;
    }

    /**
     * Set a feedback image
     *
     * @return the drawable of the feedback image
     */
    private int getFeedbackImage() {

        // Clap by default, a diploma when a last result is beaten, an award when a best is beaten.
        // For example, with last 10, best 15 and 12 correct this run, the image is the diploma.
        Integer image = R.drawable.clap;

        if(Constants.SensorInfo.useSensors=="Yes")
        {
            // These totals are also the values updateLastResults saves.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;

            //****feedback to send to the user, comparing the current results with the last and best results*****
            if((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResultL3() ||
                    (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultL3()){
                image = R.drawable.icon_diploma;
            }

            if((totalLeftMovements + totalRightMovements) > preferences.getBestCorrectResultL3() ||
                    (leftMovementsInTime + rightMovementsInTime) > preferences.getBestMRTResultL3()){
                image = R.drawable.icon_award;
            }
        }

        return image;
    }

    /**
     * Must run after both feedback methods, which compare against the previous last values and
     * fill the totals saved here.
     */
    private void updateLastResults() {
        // update result
        preferences.setLastCorrectResultL3((totalLeftMovements + totalRightMovements));
        preferences.setLastMRTResultL3((leftMovementsInTime + rightMovementsInTime));
    }

    /**
     * Get the duration of the last interval.
     * @return duration in ms
     */
    private int getDurationChange()
    {
        // Length in ms of interval index: a full minute, except for a final partial minute. For
        // duration 150000, index 0 gives 60000 and index 2 gives 150000 - 120000 = 30000. For
        // 120000, index 1 still gives 60000.
        if ((duration - ((index + 1) * 60*1000)) < 0)
        {
            return duration - (index * 60*1000);
        }

        return 60*1000;
    }

    private void moveSensorsFiles()
    {
        // The sensor logs are looked for in the HOOP/motor folder of external storage, under the
        // two names in Constants.Files, and moved into the exercise folder.
        String commonPath = Environment.getExternalStorageDirectory() + "/HOOP/" + "motor/";

        String oldPath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File file1 = new File(commonPath, Constants.Files.filename1);
        File file2 = new File(commonPath, Constants.Files.filename2);

        String[] parts_name1 = Constants.Files.filename1.split("_");
        String[] parts_name2 = Constants.Files.filename2.split("_");

        // The text before the first underscore of filename1 is matched against the left sensor
        // name to tell the sides apart. For example, with left sensor S1, S1_a.csv becomes
        // L3_Left_S1_a.csv and the second file gets the L3_Right prefix.
        boolean flag = Constants.SensorInfo.nameLeftSensor.equals(parts_name1[0]);

        String new_filename1, new_filename2;

        if(flag)
        {
            new_filename1 = "L3_Left" + "_" + Constants.Files.filename1;
            new_filename2 = "L3_Right" + "_" + Constants.Files.filename2;
        }
        else
        {
            new_filename1 = "L3_Right" + "_" + Constants.Files.filename1;
            new_filename2 = "L3_Left" + "_" + Constants.Files.filename2;
        }

        boolean mExists1 = file1.exists();

        // Each file is moved only if it exists.
        if(mExists1) {
            file1.renameTo(new File(oldPath, new_filename1));
        }

        boolean mExists2 = file2.exists();

        if(mExists2) {
            file2.renameTo(new File(oldPath, new_filename2));
        }
    }

    /**
     * Restart algorithm parameters
     */
    private void restartAlgorithmParameters()
    {
        // Clears the shared state kept between beats: the first-timestamp flag, feedback texts,
        // per-side first flags, timing marks and counters.
        Constants.Algorithms.isFirstTimestampCollected = false;//flag para análise do timestamp inicial (obter o tempo em que começou)

        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";

        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;

        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;
        Constants.Algorithms.movement_ask = 0 ;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;

        Constants.Algorithms.isAlgorithmInit = false;

        // Sets the reaction-time bounds back to their starting values.
        Constants.Algorithms.min_reaction_time = 250;
        Constants.Algorithms.max_reaction_time = 1200;

        Constants.Algorithms.hasNext = false;
    }

    /**
     * Reinitialize the paramenters related with the algorithm
     */
    private void restartStatistics()
    {
        // Both the shared counters and BPM lists in Constants and this activity's own tallies are
        // reset; updateStatistics and the result rows use the local ones.
        Constants.Algorithms.countOfMovementsL = 0;//Statistics
        Constants.Statistics.nLeftCorrectOutOfTime = 0;
        Constants.Statistics.nLeftErrorsInTime = 0;
        Constants.Statistics.nLeftErrorsOutOfTime = 0;

        Constants.Algorithms.countOfMovementsR = 0;//Statistics
        Constants.Statistics.nRightCorrectOutOfTime = 0;
        Constants.Statistics.nRightErrorsInTime = 0;
        Constants.Statistics.nRightErrorsOutOfTime = 0;

        Constants.Statistics.leftBPM = new ArrayList<>();
        Constants.Statistics.rightBPM = new ArrayList<>();

        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;

        lastRightPosition = 0;
        lastLeftPosition = 0;
        lastRightTimestamp = 0;
        lastLeftTimestamp = 0;

        rightMovementsInTime = 0;
        rightMovementsOutOfTime = 0;
        leftMovementsInTime = 0;
        leftMovementsOutOfTime = 0;

        rightErrorsInTime = 0;
        rightErrorsOutOfTime = 0;
        leftErrorsInTime = 0;
        leftErrorsOutOfTime = 0;

        leftBPM = new ArrayList<>();
        rightBPM = new ArrayList<>();

        totalLeftTimes = new ArrayList<>();
        totalRightTimes = new ArrayList<>();

        totalLeftMovements = 0;
        totalRightMovements = 0;
    }

    /**
     * Restart all the created elements.
     */
    private void restartExercise()
    {
        // Repeat path: re-reads the schedule extras, rebuilds moves, path and parameters, and
        // resets phase, interval and statistics before the customisation or exercise screen.
        checkIsScheduled();

        setMoves();

        setPath();
        setParameters();

        phase = 0;
        isPlay = false;

        if(Constants.SensorInfo.useSensors=="Yes")
        {
            mServiceManager.startStreaming();
            // The flag is set right after streaming is requested, without waiting for the
            // STREAMING state.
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
     * Update statistics with algorithm output
     */
    private void updateStatistics()
    {
        int left, right;

        // Phase 0 takes the sides as reported; any later phase swaps them.
        if(phase == 0)
        {
            left = Constants.Statistics.leftPosition;
            right = Constants.Statistics.rightPosition;
        }
        else
        {
            right = Constants.Statistics.leftPosition;
            left = Constants.Statistics.rightPosition;
        }

        // counts movements and errors
        if(Constants.Statistics.isMovementInTime)
        {
            //Correct Movements and Errors
            if(left != -1 && left != lastLeftPosition)
                leftMovementsInTime++;

            // The correct and error conditions are exact opposites, so each arm gets one count per
            // beat, and -1 or an unchanged position counts as an error. For example, last 0 and
            // now 1 is correct, while a second 1 on the next beat is an error.
            if(left == -1 || left == lastLeftPosition)
                leftErrorsInTime++;

            if(right != -1 && right != lastRightPosition)
                rightMovementsInTime++;

            if(right == -1 || right == lastRightPosition)
                rightErrorsInTime++;
        }
        else
        {
            //Correct Movements and Errors
            if(left != -1 && left != lastLeftPosition)
                leftMovementsOutOfTime++;

            if(left == -1 || left == lastLeftPosition)
                leftErrorsOutOfTime++;

            if(right != -1 && right != lastRightPosition)
                rightMovementsOutOfTime++;

            if(right == -1 || right == lastRightPosition)
                rightErrorsOutOfTime++;
        }

        // calculates bpm
        if(left != lastLeftPosition)
        {
            //set timestamp in ms
            double timestamp = System.currentTimeMillis();
            // Any change, including a change to -1, records the ms since the previous change; a
            // change 1500 ms after the last one adds 1500.
            leftBPM.add(timestamp - lastLeftTimestamp);
            lastLeftTimestamp = timestamp;
        }

        if(right != lastRightPosition)
        {
            double timestamp = System.currentTimeMillis();
            rightBPM.add(timestamp - lastRightTimestamp);
            lastRightTimestamp = timestamp;
        }

        // update last movements
        lastLeftPosition = left;
        lastRightPosition = right;
    }

    /**
     * When the exercise is completed, it shows the next test phase.
     */
    private void finishPhase()
    {
        // Screen between phases: shows the feedback, saves last results when sensors are in use,
        // and offers only the continue button.
        setContentView(R.layout.activity_end_test);

        ImageView image = (ImageView) findViewById(R.id.imgInstruction);

        image.setBackgroundResource(getFeedbackImage());

        //Final message
        TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvMessage.setText(getFeedbackMessage());

        Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

        if(Constants.SensorInfo.useSensors=="Yes")
        {
            updateLastResults();
        }

        //next test
        Button buttonNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNextTest, "Montserrat-Light.ttf", this);
        // The second button is hidden, and buttonEndExit carries the next-phase text.
        buttonNextTest.setVisibility(View.INVISIBLE);

        //end test
        Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);

        buttonEndExit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Advances the phase and resets the interval. The last phase goes to finishTest
                // and the others go back to the instructions.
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
     * When the exercise is completed, it shows a final message, feedback image and two buttons.
     */
    private void finishTest()
    {
        try {
            // Set before anything else so that onBackPressed from this screen neither adds nor
            // writes the results again.
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            // The image is chosen before the message because getFeedbackMessage can raise the
            // stored bests that getFeedbackImage compares against.
            image.setBackgroundResource(getFeedbackImage());

            //Final message
            TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

            // Last results are saved only after both feedback methods have compared against the
            // old ones.
            if (Constants.SensorInfo.useSensors == "Yes")
                updateLastResults();

            //repeat test
            Button buttonRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeatTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeatTest, "Montserrat-Light.ttf", this);

            buttonRepeatTest.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Repeating reuses this same activity and its shared sensor objects.
                    restartExercise();
                }
            });

            //end test
            Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);

            buttonEndExit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Names and flags are cleared so the next screen pairs sensors again, while
                    // the service objects stay in Constants.Portabiles.
                    if(Constants.SensorInfo.useSensors=="Yes")
                    {
                        // Keep Services and add another bluetooth sensor again
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

                        // Restart some parameters
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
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
        }
        catch(Exception e){}
    }

    /**
     * Required by View.OnClickListener; clicks are handled by the per-button listeners.
     */
    @Override
    public void onClick(View v)
    {
    }

    /**
     * Set the information to the dot indicators
     *
     * @param page
     */
    private void setDots(int page)
    {
        // A filled circle for the selected page and open circles for the rest; page 1 of 4 gives ○
        // ● ○ ○ with spaces around each.
        String dots = "";

        for (int i=0; i<fragments.size(); i++){
            if (i == page){
                dots += " \u25CF ";
            }
            else{
                dots += " \u25CB ";
            }
        }

        tvDots.setText(dots);
    }

    /**
     * Verify the current page of the pager and verify if the user has already ended to listen all the pages.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position)
        {
            //set dots for page control
            setDots(position);

            // Each selected page is spoken aloud.
            setVoiceInstructions(position);

            currentInstructionPosition =  position;

            if (position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);

            if (position == (fragments.size() - 1))
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);

            //enable start button if the user has read the instructions
            if (!preferences.getInstructionsL3Viewed())
            {
                // Reaching the last page once saves the viewed flag and enables the start button
                // for this visit and later ones.
                if (position == fragments.size() - 1)
                {
                    //set ended reading instructions
                    preferences.setInstructionsL3Viewed(true);

                    //enable button start
                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Set voice indicators according to the page of the pager.
     *
     * @param page
     */
    private void setVoiceInstructions(int page)
    {
        // Page indices follow the order of setInstructions; any other value speaks nothing.
        if (page == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_initial));
        }

        if (page == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_raise_right_arm_first));
        }

        if (page == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_raise_left_arm_alternate));
        }

        if (page == 3) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_raise_right_arm_alternate));
        }
    }

    /**
     * Local metronome that reproduces a beep each beat.
     */
    class launchMetronome extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // Runs off the UI thread. m keeps the metronome this task started, so if update has
            // already put a new one in the field, the new one is left running.
            if (metronome != null) {
                Metronome m = metronome;
                int b = m.play();
                nbeats = b-2;//configura o número de movimentos por minuto (beats)
                if (metronome == m)
                    cancel();
            }

            return null;
        }

        /**
         * Stops and clears the current metronome. This is the task's own method, separate from
         * AsyncTask.cancel(boolean), and update calls it to end the running interval.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Create new metronome for each change of the exercise.
     *
     * @param b
     */
    private void createNewMetronome(int b)
    {
        // Every metronome gets a handler from getHandler whatever the metronome switch says; only
        // the sound values depend on it.
        Metronome metronome = new Metronome(50, b);

        metronome.setmHandler(getHandler());

        if(isMetronome)
        {
            metronome.setBeatSound(500);
            metronome.setSound(500);
        }
        else
        {
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }

        metronomes.add(metronome);
    }

    public void onCompletion(MediaPlayer mp)
    {
        //create new metronome
        new Thread(new Runnable() {

            @Override
            public void run() {

                //destroy previous metronome
                if (metronome != null){
                    metronome.pause();
                    while (metronome != null) {}
                }

                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());

                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        }).start();
    }

    /**
     * Handler to update the views of movement and time at the same time.
     *
     * @return handler
     */
    private Handler getHandler()
    {
        // Each message counts as one beat. While playing, it advances the movement image, copies
        // the feedback texts, counts toward the interval switch and updates the statistics.
        return new Handler() {

            @Override
            public void handleMessage(Message msg) {

                Log.e("BEEP", "BEEP");

                beep = false;

                if (isPlay)
                {
                    counterAux++;

                    // With counterAux reset at 1, counter rises on every message and wraps from
                    // nMovements + 1 back to 1, so with 2 movements the images go 1, 2, 1, 2.
                    if(counterAux == 1)
                    {
                        counter++;
                        counterAux = 0;
                    }

                    if(counter > nMovements)//configura os movements se acabaram
                    {
                        counter = 1;
                    }

                    if (nMovements != 0)
                    {
                        images.setBackgroundResource(moveInstruction[counter]);//modifica a imagem do exercícios
                    }

                    //****update views****
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText((Constants.Algorithms.textView_time_feedback));

                    timerCounter++;

                    // After bpm messages the next interval starts, but only while later intervals
                    // remain; at 40 bpm the switch happens on the 40th message.
                    if(timerCounter == bpm && isPlay && index < nChanges-1)
                    {
                        update();
                    }

                    //Call function to update statistics
                    updateStatistics();
                }

                // Half a beat in ms with integer division: 40 bpm gives 1500 / 2 = 750 ms, and 30
                // bpm gives 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, (60000/bpm)/2);
            }
        };
    }

    private void playSong()
    {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        // Song of the current interval. getIdentifier is called without a default type, so each
        // entry must include its resource type.
        String path = songs.get(index);

        // The previous player is released before a new one is created from the resource.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(path, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }


    /**
     * Change metronome for each change of rhythm
     */
    private void update()
    {
        // Closes the finished interval with its own row marked completed. It then stops that
        // interval's metronome and song, moves index on, and starts the next song and metronome
        // after the usual delay.
        isExerciseCompleted = true;
        getTestResult();

        //destroy previous metronome
        if (metronome != null) {
            metronome.pause();
        }

        // launchMetronome's own cancel, which stops and clears the metronome field.
        if (l != null)
            l.cancel();

        index++;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        //refresh song
        if (isMusic)
            playSong();

        // index stays in range because the handler calls update only while index < nChanges - 1.
        bpm = exercisesBPM[index];

        // update Constants BPM
        Constants.SensorInfo.bpm = this.bpm;

        //create new metronome
        metronome = metronomes.get(index);

        l = new launchMetronome();

        // set delay to change new metronome, music and timer
        CountDownTimer timer = new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {

            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                // start local metronome and launch music
                l.execute();
            }
        }.start();

        // Beat counting for the new interval starts from zero.
        timerCounter = 0;
    }

    /**
     * Class to define all pages of the pager
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages are the prebuilt fragments from setInstructions.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // checkIsScheduled must come first, because the start button from infoTest branches on
            // isScheduled.
            checkIsScheduled();
            infoTest();
        }
        catch(Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        if (speak != null)
            speak.shutdown();

        // Cancels the countdown so its onFinish does not run for a destroyed screen.
        init();

        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // The player is released and cleared because the activity is going away.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // This gets called when all sensors get disconnected.
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        // Clearing the offsets lets the next streaming start record a new first time.
        offset = 0;
        pauseOffset = 0;
    }

    // This gets called when all sensors are connected.
    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Logging on the manager follows the shared write flag.
        if(Constants.Portabiles.mEnableWriting)
        {
            mServiceManager.enableLogging();
        }
        else
        {
            mServiceManager.disableLogging();
        }
    }

    // This gets called when all sensors start streaming.
    @Override
    public void onAllSensorsStreaming() {
        // offset keeps the first streaming time until a full disconnect resets it.
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            // After a stop, pauseOffset holds the stop time and becomes the total paused ms. With
            // a previous total of 2000, a stop at 10000 and a restart at 13000, the result is
            // 13000 - 10000 + 2000 = 5000.
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    // Callback method for BLE scanning.
    @Override
    public void onScanResult(boolean deviceFound) {
        if (deviceFound) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        }
        else {
            // If no device was found, the manager disconnects the sensors.
            mServiceManager.disconnectSensors();
        }
    }

    // This gets called when some sensor stops streaming.
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Saves the total so far and marks the stop time for onAllSensorsStreaming.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    // This callback method is needed if the sensors send messages to the device.
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... message) {
        // Only battery level changes are passed on to the generator's listeners; other messages
        // are dropped.
        if (message[0] instanceof SensorMessage) {
            switch ((SensorMessage) message[0]) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default: break;
            }
        }
    }

    // This gets called if some sensor gets connected.
    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    // Auxiliary function needed for BLE initialization.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled: a cancel shows a hint, and OK records that Bluetooth
        // was enabled.
        if (requestCode == 47789) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;//This means that user has enabled BLE
                    break;
                default: break;
            }
        }
    }

    // Auxiliary function needed for BLE initialization.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 61453) {
            // An empty result array means the request was interrupted before the user answered.
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            }
            else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String message = "";
                // Only the first permission is checked, and a message is shown only when that one
                // is a location permission.
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    message = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }
                if (!message.equals("")) {
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Constants.SensorInfo.isBlePermission = true;//This means that user has granted the permission
            }
        }
    }

    // This is called when the connection to a sensor gets lost.
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        // The CONNECTION_LOST state reaches the listener added by startExercise, if one is
        // registered, which clears the sensor names.
        this.mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    // This is called when data is received from the sensors.
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {
        // Frames are ignored unless sensors are in use and the generator is streaming.
        if(Constants.SensorInfo.useSensors!="Yes")
        { return; }

        if(mSensorEventGenerator.getState() != SensorState.STREAMING)
        {return;}

        if(!isFirstTimestampCollected)
        {
            // Stored once per activity instance; see isFirstTimestampCollected.
            Constants.Portabiles.startTimestamp = hoopDataFrame.getTimestamp();//save initial timestamp
            isFirstTimestampCollected = true;//Flag
        }

        // gyroscope and accelerometer values converted to physical units
        float[] in = {
                (float) hoopDataFrame.getTimestamp(),
                (float) hoopDataFrame.getGyroY() * 0.0625F,
                -(float) hoopDataFrame.getGyroX() * 0.0625F,
                (float) hoopDataFrame.getGyroZ() * 0.0625F,
                (float) hoopDataFrame.getAccelY() * 0.0005F,
                -(float) hoopDataFrame.getAccelX() * 0.0005F,
                (float) hoopDataFrame.getAccelZ() * 0.0005F,
        };

        // The values in in are the timestamp, then three gyroscope values, then three
        // accelerometer values, each set with X and Y swapped and the new second axis negated. The
        // sensor name is the text before the first colon, and any frame whose name does not match
        // the left name is treated as right.
        String[] sensorName = hoopDataFrame.getOriginatingSensor().toString().split(":");
        boolean isLeft = Objects.equals(sensorName[0], Constants.SensorInfo.nameLeftSensor);
        // The classifier's output for that side goes to outputL or outputR.
        String result = this.algorithm.classify(in,isLeft);

        if(isLeft)
        {
            Constants.Algorithms.outputL = result;
        }
        else
        {
            Constants.Algorithms.outputR = result;
        }
    }

    // This gets called on Back button click; it stops the exercise, saves the results and returns to the menu.
    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, then the same cleanup as the back button. isResultSaved
        // keeps a finished test from being added or written twice.
        super.onBackPressed();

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

        // Stop streaming if using Hook sensors
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        if (leftBPM != null && rightBPM != null && !isResultSaved)
            getTestResult();

        if (preferences.getMotorStorage() && !isResultSaved)
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");

        // Move Sensors files

        if(Constants.SensorInfo.useSensors=="Yes")
        {
            moveSensorsFiles();
        }

        Intent intent;

        // Scheduled runs return to the recommendations screen and the others to the upper-limbs
        // menu, both with CLEAR_TOP and the EXIT extra.
        if (isScheduled)
        {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);

            finish();
        }
        else
        {
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);//returns to the menu
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXIT", true);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Call-back method of the sensor interface.
     * @param sensor Sensor that got disconnected.
     */
    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {/*Do nothing*/}

    /**
     * Call-back method of the sensor interface.
     * @param sensor Sensor that has started streaming.
     */
    @Override
    public void onStartStreaming(AbstractSensor sensor) {/*Do nothing*/}

    /**
     * Local class to define a new ArrayAdapter with fonts
     */
    private class MyArrayAdapter extends ArrayAdapter
    {
        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            // Loads the font from assets for each row view.
            TextView tv = (TextView) super.getView(position, convertView, parent);
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return tv;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return tv;
        }
    }
}
