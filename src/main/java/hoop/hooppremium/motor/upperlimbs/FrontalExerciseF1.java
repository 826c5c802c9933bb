/*
 * Runs a timed exercise where the user raises and lowers both arms to metronome beats, optionally
 * with music, while two streaming sensors are classified per side. onCreate reads scheduled-mode
 * extras and infoTest shows instructions. The start button then opens a settings form or, when
 * scheduled, the exercise screen, where play starts a countdown, a song and the first metronome.
 * Each beat reaches getHandler's Handler, which swaps images, tallies moves and, after a minute of
 * beats, calls update for the next rhythm block. Ending appends CSV rows, stores files and shows
 * scores; much state is shared through static Constants fields.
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
 * Acts as the callback target for the shared BLE service manager through SensorCallback and
 * AllSensorCallback, and inherits speech, tones, results and writeFile from SoundFeedbackActivity.
 * The onClick required by View.OnClickListener has an empty body, and every button here uses its
 * own listener.
 */
public class FrontalExerciseF1 extends SoundFeedbackActivity implements SensorCallback, AllSensorCallback, View.OnClickListener {
    private String LOGGER_TAG = "LOGGER_TAG FrontalExerciseF1" + ":";
    /**
     * Suffix for the results file name; getFilenameExercise puts F1_ and a timestamp in front of
     * it.
     */
    private String test = "LiftUpYourBothArms.csv";
    // Header for files
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed,is scheduled\r\n";

    /****** PARAMETERS ***********/
    // Algorithms
    private Algorithms algorithm;

    // Control variables
    private int nbeats = 0;
    /**
     * Written into each CSV row. It is true when the countdown ends or when update closes a rhythm
     * block, and false when the user stops early or leaves.
     */
    private boolean isExerciseCompleted = false;
    /**
     * Set by finishTest so that onBackPressed on the end screen does not add and write a second
     * copy of the results.
     */
    private boolean isResultSaved = false;
    /**
     * Taken from the intent by checkIsScheduled. When true, the settings form is skipped and
     * duration, bpm, metronome and music come from the intent instead.
     */
    private boolean isScheduled = false;

    // Rhythms
    private int rhythm;
    /**
     * One metronome per rhythm block, in the same order as exercisesBPM, so metronomes.get(index)
     * was built with exercisesBPM[index].
     */
    private ArrayList<Metronome> metronomes;
    /**
     * Tempo of the current block. The beat handler also uses it as a beat count: bpm beats at bpm
     * beats per minute make one minute, e.g. 40 beats at 40 bpm, after which the next block
     * starts.
     */
    private int bpm = 40;
    /**
     * One tempo per started minute of the exercise, sized in setRhythms; a 1:30 run gets two
     * entries.
     */
    private int[] exercisesBPM;

    // Difficulties
    private boolean isMetronome;
    private boolean isMusic;

    // Duration
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Tick interval of the countdown, so onTick updates the timer text and enableCounter once per
     * second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which rises once per one-second tick, so the stop button
     * becomes clickable about five seconds after play.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Pause in milliseconds between starting a block and launching its metronome task.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    /**
     * True between play and stop. The play button toggles on it, and the beat handler skips
     * movement, statistics and block changes while it is false.
     */
    private boolean isPlay = false;
    /**
     * Keeps startExercise from registering the connection-lost listener more than once per
     * activity.
     */
    private boolean isConnectionLostListenerAdded = false;
    private CountDownTimer timer = null;

    /**
     * When not 0, updateStatistics swaps the sides. With maxPhase 1, as set by setMoves, phase 0
     * is the only phase run, so the countdown end and the stop button go straight to finishTest.
     */
    private int phase = 0;
    private int maxPhase = 1;
    /**
     * Length of the movement image cycle; the beat handler runs counter through 1 to nMovements.
     */
    private int nMovements = 2;
    private int duration;
    /**
     * Index into moveInstruction for the image of the current beat.
     */
    private int counter = 0;
    private int counterAux = 0;
    /**
     * Number of rhythm blocks. The beat handler calls update only while index is below nChanges -
     * 1, so the last block runs until the countdown ends.
     */
    private int nChanges = 1;
    /**
     * Current rhythm block, used to pick the song, the metronome and the tempo; finishPhase and
     * restartExercise set it back to 0.
     */
    private int index = 0;

    // Music
    private ArrayList<String> songs;
    /**
     * Player for the current block's song; playSong releases it and replaces it at each block.
     */
    private MediaPlayer mediaPlayer;

    // Feedback
    private Metronome metronome = null;
    private Handler beepHandler = new Handler();
    /**
     * Cleared on each beat and set again half a beat later by the beat handler.
     */
    private Boolean beep = false;
    /**
     * Task that plays the current block's metronome. A new one is made per block because an
     * AsyncTask instance can execute only once.
     */
    private launchMetronome l;

    //Capture data from sensors
    private boolean isFirstTimestampCollected = false;

    // Sensor-related Components
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Replaced in initService by the shared generator from Constants.Portabiles, so listeners
     * added to it stay registered beyond this screen unless onDestroy removes them.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Shared service manager, assigned only in sensor mode; the stop and back paths call
     * stopStreaming on it only under the same useSensors check.
     */
    private BleServiceManager mServiceManager;

    // Streaming time offsets
    private long offset;
    /**
     * Wall-clock time of the first all-sensors streaming callback; it is reset to 0 when all
     * sensors disconnect.
     */
    private long pauseOffset;
    /**
     * Between onStopStreaming and the next onAllSensorsStreaming this holds the stop time;
     * afterwards it holds the total paused time, as computed in onAllSensorsStreaming.
     */
    private long oldPauseOffset;

    // Counters
    private int enableCounter;
    /**
     * Beats counted in the current rhythm block; update resets it to 0.
     */
    private int timerCounter;

    // Current instruction page
    private int currentInstructionPosition = 0;

    // Movements instructions display response
    private int[] moveInstruction;
    private ImageView images;
    private TextView tvDots;
    private TextView feedback;
    private TextView timeFeedback;
    private TextView tvTimer;

    // Buttons
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonPreferences;
    private Button buttonStart;
    private Button buttonBack;
    private Button buttonRepeat;
    private Preferences preferences;
    private Button playButton;

    // Select and change instructions
    private ArrayList<Fragment> fragments;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    // Select and change the preference view
    private TextView tvSeconds;
    private TextView tvMinutes;

    // Play/stop button
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        // Silences speech, then starts or finishes depending on isPlay. In sensor mode a start
        // happens only once isSensorsStreaming has been set by the streaming listener, so a tap
        // before streaming begins does nothing.
        @Override
        public void onClick(View v) {
            FrontalExerciseF1.this.speak.silence();
            if (!isPlay)
                if (Constants.SensorInfo.useSensors == "Yes") {
                    String sensorState = mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                } else
                    startExercise();
            else
                finishExercise();
        }
    };

    // Instruction page listener
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;
            // Hides the previous-page button on the first page and the next-page button on the
            // last one.
            if (position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);
            if (position == fragments.size() - 1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);
            // If it is the last page, the start button is enabled
            if (!preferences.getInstructionsF1Viewed() && position == fragments.size() - 1) {
                // Stored in Preferences, so the start button stays enabled on later visits;
                // infoTest reads the stored value when it builds the button.
                preferences.setInstructionsF1Viewed(true);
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

    /********* GUI ***************/
    // Initial Test Configuration
    private void infoTest(){
        // Builds the instruction screen and is reached from onCreate, from the form's back button
        // and from finishPhase. It loads the pager and speaks the first page. In sensor mode it
        // connects the algorithm and the sensors. It also sets file paths and images and wires the
        // navigation and start buttons. Any exception is logged and the rest of the setup is
        // skipped.
        try {
            setContentView(R.layout.instructions_body_movements);

            // Repeats the last description
            buttonRepeat = (Button)findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // Check activity finish
            Intent intent = getIntent();
            // finish only schedules the close, so the rest of this method still runs when EXIT is
            // set.
            Boolean exit = intent.getBooleanExtra("EXIT", false);
            if (exit)
                finish();

            // Assigns components
            tvDots = (TextView)findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<Fragment>();
            // Fills fragments before the adapter and setDots read its size.
            setInstructions();
            int c = mPager.getCurrentItem();

            // Tts instruction
            this.speak.speakFlush(getResources().getString(R.string.frontal_initial));
            // In sensor mode the algorithm has to exist before frames arrive through the callbacks
            // that initService registers. Without sensors the names are cleared so the rows report
            // both sensors as not connected.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initAlgorithm();
                initService(); // Init sensors
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            // Sets maxPhase, nMovements and moveInstruction, which start and the beat handler
            // read.
            setMoves();

            // Previous instruction
            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (currentInstructionPosition > 0){
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });


            // Next instruction
            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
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


            // The start button of this layout shares the buttonStart id; it stays disabled and
            // grey until the instructions have been seen once.
            buttonPreferences = (Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);
            if(!preferences.getInstructionsF1Viewed()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }


            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Manual mode opens the settings form; scheduled mode uses the intent's values
                    // and goes straight to the exercise screen.
                    if (!isScheduled)
                        selectPreferences();
                    else {
                        initParameters(); // initialize results and parameters for automatic mode
                        start();
                    }

                }
            });

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    // Read the scheduled mode settings from the intent
    private void checkIsScheduled() {
        // The starting intent must carry an isScheduled extra; if the extras or that key are
        // missing, the call throws and onCreate catches it before infoTest runs. Scheduled mode
        // forces metronome and music on and converts the duration extra from seconds to
        // milliseconds, e.g. 90 becomes 90000.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    // Select preferences: rhythm, difficulty and duration
    private void selectPreferences() {
        // Shows the settings form: metronome and music switches, a rhythm spinner and a duration
        // picker starting at 01:00. Its start button copies the choices into fields, then runs
        // initParameters and start in that order.
        setContentView(R.layout.customize_motor_exercise);

        if (speak != null)
            speak.silence();

        // GUI layout
        buttonBack = (Button)findViewById(R.id.buttonBack);
        // Hidden, although its listener below still stops audio and streaming, moves the sensor
        // files and returns to the instructions.
        buttonBack.setVisibility(View.GONE);

        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (speak != null)
                    speak.shutdown();

                if (metronome != null) {
                    for (Metronome m : metronomes)
                        m.pause();
                }

                if (tones != null)
                    tones.stopTone();

                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isExerciseCompleted = false;

                if (Constants.SensorInfo.useSensors == "Yes")
                    mServiceManager.stopStreaming();

                if (Constants.SensorInfo.useSensors == "Yes")
                    moveSensorsFiles();

                infoTest();
            }
        });

        TextView tvMetronome = (TextView)findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch  = (Switch) findViewById(R.id.swMetronome);

        TextView tvMusic = (TextView)findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch musicSwitch  = (Switch) findViewById(R.id.swMusic);

        // Rhythm selection: slow, mid, fast or mix
        TextView tvSpeed = (TextView)findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner)findViewById(R.id.spinner);
        final ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        // The selected position becomes rhythm; setExerciseRhythms maps 0, 1 and 2 to 30, 40 and
        // 50 bpm, and 3 to a random choice per minute.
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        // Duration selection
        TextView tvTime = (TextView)findViewById(R.id.tvDuration);
        tvTime.setText(R.string.duration);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
        tvMinutes = (TextView)findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView)findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton less = (ImageButton)findViewById(R.id.ibLess);
        less.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer duration = getCurrentDuration();

                // Lowers the time by 5 s only from 35 s upward, so the picker does not go below 30
                // s; at 0:30 a tap leaves it unchanged.
                if (duration >= 35)
                    duration -= 5;

                // Splits the seconds into two-digit minute and second texts, e.g. 95 becomes "01"
                // and "35".
                Integer min = duration / 60;
                Integer seg = duration - min * 60;
                // Min
                String min_string;
                if (min < 10) {
                    min_string = "0" + min; }
                else {
                    min_string = Integer.toString(min); }

                // Sec
                String seg_string;
                if (seg < 10) {
                    seg_string = "0" + seg;
                } else {
                    seg_string = Integer.toString(seg);
                }

                // Set text
                tvMinutes.setText(min_string);
                tvSeconds.setText(seg_string);
            }
        });

        ImageButton more = (ImageButton)findViewById(R.id.ibMore);
        more.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Integer duration = getCurrentDuration();

                // Raises the time by 5 s only up to 595 s, so the picker stops at 10:00; 9:55
                // becomes 600 s, shown as "10" and "00".
                if (duration <= 595)
                    duration += 5;

                Integer min = duration / 60;
                Integer seg = duration - min * 60;
                // Min
                String min_string;
                if (min < 10) {
                    min_string = "0" + min; }
                else {
                    min_string = Integer.toString(min); }

                // Sec
                String seg_string;
                if (seg < 10) {
                    seg_string = "0" + seg;
                } else {
                    seg_string = Integer.toString(seg);
                }

                // Set text
                tvMinutes.setText(min_string);
                tvSeconds.setText(seg_string);
            }
        });

        buttonStart = (Button)findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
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

                // Position 0 to 3, mapped to tempos in setExerciseRhythms.
                rhythm = (int)spinner.getSelectedItemPosition();

                // Milliseconds from the picker, e.g. "01" and "30" give 90000.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                // initParameters reads isMetronome, duration and the picker texts set just above,
                // so it must follow them and come before start.
                initParameters();
                start();
            }
        });
    }

    // Initialize results and parameters for manual and automatic modes
    private void initParameters() {
        // Builds the rhythm blocks, songs and metronomes, and zeroes the counters and the shared
        // algorithm and statistics state. startExercise depends on it through metronomes and
        // songs, so it has to run before play.
        setRhythms();
        counter = 0;
        enableCounter = 0;
        timerCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;

        restartAlgorithmParameters(); // avoid reference a previous position
        restartStatistics(); // reset the updateStatistics parameters
    }

    // Get duration
    private int getCurrentDuration() {
        // Total seconds shown in the picker, e.g. "02" and "05" give 125.
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    // Rhythms
    private void setRhythms() {
        // Counts started minutes to size the blocks, rounding a partial minute up. Scheduled:
        // 90000 ms is 1 minute and 30 s, so size is 2. Manual: the picker texts "01" and "30" also
        // give 2, while "00" and "30" give 1. A scheduled duration must be at least one second,
        // since size 0 leaves exercisesBPM empty for setExerciseRhythms.
        Integer size;

        if (isScheduled) {
            int duration_min = (int) (duration / 60000);
            int duration_seg = (int)(duration / 1000) - duration_min * 60;
            if (duration_seg != 0)
                size = duration_min + 1;
            else
                size = duration_min;

        // Compute size of the array's buffer (max = 10 minutes)
        } else {
            size = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00")) { size++; }
        }
        exercisesBPM = new int[size];

        // nChanges and exercisesBPM are set before songs and metronomes, because each later call
        // reads the earlier results.
        nChanges = size;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    // Exercise rhythms setup
    private void setExerciseRhythms() {
        // Fills exercisesBPM and takes the current tempo from the first block, also publishing it
        // in Constants.SensorInfo.bpm for the shared sensor code.
        int bpm = 40;

        if (isScheduled) {
            // In scheduled mode every block uses the intent's bpm extra.
            bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++){
                exercisesBPM[i] = bpm;
            }
        } else {
            // Mix mode draws 30, 40 or 50 bpm independently for each minute, so neighbouring
            // blocks may repeat a tempo.
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    int index = 0;
                    Random rand = new Random();
                    index = rand.nextInt(3);
                    if (index == 0) {
                        bpm = 30; }
                    else if (index == 1) {
                        bpm = 40; }
                    else {
                        bpm = 50; }
                    exercisesBPM[i] = bpm;
                }
            } else {
                // Any rhythm value outside 0 to 3 keeps the starting 40 bpm.
                if (rhythm == 0)
                    bpm = 30;
                else if (rhythm == 1)
                    bpm = 40;
                else if (rhythm == 2)
                    bpm = 50;
                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = bpm;
                }
            }
        }
        this.bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = this.bpm;
    }

    // Select a song
    private void setSongs() {
        // Draws one song name per block at random from Constants.Music.music, with repeats
        // allowed; playSong looks the name up as a resource.
        songs = new ArrayList<>();

        String[] names = Constants.Music.music;
        int index = 0;
        for (int i = 0; i < nChanges; i++) {
            Random rand = new Random();
            index = rand.nextInt(names.length);
            songs.add(names[index]);
        }
    }

    // Metronomes
    private void setMetronomes() {
        // Builds metronomes in exercisesBPM order, so the block index selects a matching tempo and
        // metronome.
        metronomes = new ArrayList<>();

        for (int bpm: exercisesBPM) {
            createNewMetronome(bpm);
        }
    }

    // AllBles
    private void initService() {
        // Init sensor service and BLE connection
        mServiceManager = Constants.Portabiles.mServiceManager;
        // Takes the manager and generator kept in Constants.Portabiles and registers this activity
        // for the sensor and all-sensor callbacks, which routes frames to onDataReceived.
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        // Removes the listener from an earlier call, so repeated infoTest runs leave a single
        // streaming listener registered.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // On any state event while the generator reports STREAMING, sets the shared
                // streaming flag that the play button waits for.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING)
                    Constants.SensorInfo.isSensorsStreaming = true;
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
            }
        });
    }

    // Algorithm
    private void initAlgorithm() {
        // Clears the shared start timestamp and creates the classifier that onDataReceived feeds;
        // its name, FrontalF1, matches the exercise type set in setParameters.
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "FrontalF1", Constants.Algorithms.winSize);
    }

    // Set paths for files
    private void setPath() {
        // Chooses the directory under external storage that moveSensorsFiles uses as its
        // destination; a non-empty current user adds a per-user subfolder.
        if (Constants.Files.current_user != "" && Constants.Files.current_user != null)
            Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal/" + Constants.Files.current_user;
        else
            Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal";
    }

    // Set parameters
    private void setParameters() {
        // Change Algorithm and exercise type
        Constants.Algorithms.exerciseType = "FrontalF1";
    }

    // Instructions
    private void setInstructions() {
        // Initial instructions
        Bundle args0 = new Bundle();
        // Three pages whose order and texts match positions 0 to 2 in setVoiceInstructions.
        args0.putInt("title", R.string.ft1_instructions);
        args0.putInt("instruction", R.string.frontal_initial);
        args0.putInt("image", R.drawable.frontalinstruction1);
        MotorTrainingInstruction fragment0 = new MotorTrainingInstruction();
        fragment0.setArguments(args0);

        // Raise both arms
        Bundle args1 = new Bundle();
        args1.putInt("title", R.string.ft1_instructions);
        args1.putInt("instruction", R.string.frontal_raise_both_arms);
        args1.putInt("image", R.drawable.frontalinstruction2);
        MotorTrainingInstruction fragment1 = new MotorTrainingInstruction();
        fragment1.setArguments(args1);

        // Down both arms
        Bundle args2 = new Bundle();
        args2.putInt("title", R.string.ft1_instructions);
        args2.putInt("instruction", R.string.frontal_down_both_arms);
        args2.putInt("image", R.drawable.frontalinstruction1);
        MotorTrainingInstruction fragment2 = new MotorTrainingInstruction();
        fragment2.setArguments(args2);

        fragments.add(fragment0);
        fragments.add(fragment1);
        fragments.add(fragment2);
    }

    // Initial test configuration
    private void start(){
        // Shows the exercise screen with the timer, feedback texts, play button and first movement
        // image. Its back button abandons the run. It stops audio and streaming, appends a row,
        // writes the file when motor storage is enabled, moves the sensor files and returns to the
        // menu.
        try {
            boolean isMusicAux = isMusic;
            boolean isMetronomeAux = isMetronome;
            int durationAux = duration;
            int rhythmAux = rhythm;

            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);

            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (speak != null)
                        speak.shutdown();

                    if (metronome != null) {
                        for (Metronome m : metronomes)
                            m.pause();
                    }

                    if (tones != null)
                        tones.stopTone();

                    if (mediaPlayer != null)
                        mediaPlayer.stop();

                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    // The lists are created by restartStatistics, so a row is added once
                    // initParameters has run.
                    if (leftBPM != null && rightBPM != null)
                        getTestResult();

                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    Intent intent;
                    if (isScheduled)
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);

                    // To clean up all activities
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Clears the activities above the target and passes EXIT, the extra that
                    // infoTest checks.
                    intent.putExtra("EXIT", true);

                    //Start Activity
                    startActivity(intent);

                    finish();
                }
            });

            // Feedback on screen
            feedback = (TextView)findViewById(R.id.tvFeedback);
            timeFeedback = (TextView)findViewById(R.id.tvTimeFeedback);

            // Time (remaining)
            tvTimer = (TextView)findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            // Button (play/stop)
            playButton = (Button)findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            // Instructions
            images = (ImageView)findViewById(R.id.imgInstructions);
            // moveInstruction comes from setMoves, which infoTest or restartExercise calls before
            // this.
            if (nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    // Button play
    private void startExercise() {
        // Starts the countdown for the whole exercise; rhythm changes during it come from the beat
        // handler, not from this timer. The button turns into a stop button that stays disabled
        // until the fifth tick.
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setText(R.string.finish);
        playButton.setEnabled(false);
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // restartStatistics zeroed these. Seeding them with the current time makes the first
        // interval in leftBPM and rightBPM count from play rather than from zero.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // Clear sensor names when the connection is lost
        if (Constants.SensorInfo.useSensors == "Yes" && !isConnectionLostListenerAdded) {
            // On CONNECTION_LOST the names are cleared, so later rows report the sensors as not
            // connected and moveSensorsFiles no longer matches the left name.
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

        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {

            public void onTick(long millis) {
                // Formats the remaining time, e.g. 95000 ms gives 95 s, 1 minute and "01:35".
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;

                String minutesText = (minutes > 9) ? String.valueOf(minutes) : "0" + String.valueOf(minutes);
                String secondsText = ((seconds - minutes * 60) > 9) ? String.valueOf(seconds - minutes * 60) : "0" + String.valueOf(seconds - minutes * 60);
                tvTimer.setText(minutesText + ":" + secondsText);
                enableCounter++;
                if (enableCounter==DISABLE_TIME_MILLISECONDS)
                    playButton.setEnabled(true);
            }

            // Stops all audio and appends the final row with isExerciseCompleted true. It then
            // either calls finishPhase or, with phase 0 of 1, stops streaming, writes the file,
            // moves the sensor files and shows the end screen.
            public void onFinish() {
                for (Metronome m : metronomes)
                    m.pause();

                if (mediaPlayer != null)
                    mediaPlayer.stop();

                if (metronome != null)
                    metronome.pause();

                isExerciseCompleted = true;
                enableCounter = 0;
                getTestResult();
                if (phase < maxPhase - 1)
                    finishPhase();

                else{
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    // Write test statistics
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
                    // Write within layer each phase
                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Cancels any old countdown and starts the block's song when music is on. It then points
     * metronome at the current block's metronome and launches the task after
     * DELAY_TIME_START_METRONOME.
     */
    private void restart() {
        init();

        if (isMusic)
            playSong();

        metronome = metronomes.get(index);

        l = new launchMetronome();

        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    // Kill timer
    private void init() {
        // Cancels the running countdown so that a second play does not leave two timers ticking.
        if (timer!=null)
            timer.cancel();
    }

    // Movement images
    private void setMoves() {
        // Positions 0 and 2 share one image and position 1 holds the other, so the handler's
        // counter cycling 1, 2, 1, 2 alternates the two poses; counter 0 becomes 1, then 2, then
        // 3, which resets to 1.
        maxPhase = 1;
        nMovements = 2;
        moveInstruction = new int[nMovements + 1];
        moveInstruction[0] = R.drawable.frontalmove1;
        moveInstruction[1] = R.drawable.frontalmove2;
        moveInstruction[2] = R.drawable.frontalmove1;

    }

    // Stop exercise
    private void finishExercise() {
        // Handles a user stop before the countdown ends: it pauses audio, appends a row marked
        // incomplete, then ends the same way the countdown end does.
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome m : metronomes)
            m.pause();

        if (timer != null)
            timer.cancel();

        if (mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        // Records the counts so far with isExerciseCompleted false.
        getTestResult();
        if (phase < maxPhase - 1)
            finishPhase();

        else {
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();

            // Write test statistics
            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");

            // Write within layer each phase
            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                // Hands the manager and generator back to Constants and clears the streaming flag,
                // so the next run's play button waits for fresh streaming.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /********** PLAY *********/
    /********* GET AND WRITE TEST RESULT **********/

    // Time and movements
    private int leftMovementsInTime;
    /**
     * Per-side counts from updateStatistics, split by whether the shared in-time flag was set on
     * that beat. They are not reset between blocks, so each row carries running totals.
     */
    private int leftMovementsOutOfTime;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    /**
     * Wall-clock milliseconds of the last position change on each side, used to measure intervals.
     */
    private double lastLeftTimestamp;
    private double lastRightTimestamp;
    /**
     * Side position at the previous beat; a beat with a new position other than -1 counts as a
     * correct move.
     */
    private int lastLeftPosition;

    /**
     * Milliseconds between successive position changes; their means fill the mean bpm (ms)
     * columns.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;

    private int lastRightPosition = 0;

    // Suma de los movimientos conseguidos
    private int totalLeftMovements;
    /**
     * Filled by getFeedbackMessage and getFeedbackImage and stored by updateLastResults.
     */
    private int totalRightMovements;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;

    /**
     * Builds one CSV row in the header's column order and adds it to results. It is called at each
     * block change in update, at the countdown end, and on stop or back. A 2:30 run that ends
     * normally therefore yields three rows, with cumulative counts and each block's own tempo and
     * length.
     */
    private void getTestResult() {
        double [] leftBpms = new double[leftBPM.size()];
        for (int i=0;i<leftBPM.size();i++) {
            leftBpms[i]=leftBPM.get(i);
        }
        Statistics leftStatistics = new Statistics(leftBpms);
        // Locale.ENGLISH keeps a dot as the decimal separator, so the value cannot put an extra
        // comma into the row.
        String meanLeftBPM=String.format(Locale.ENGLISH, "%.2f", leftStatistics.getMean());

        double[] rightBpms = new double[rightBPM.size()];
        for (int i=0;i<rightBPM.size();i++) {
            rightBpms[i]=rightBPM.get(i);
        }
        Statistics rightStatistics = new Statistics(rightBpms);
        String meanRightBPM=String.format(Locale.ENGLISH, "%.2f", rightStatistics.getMean());

        StringBuilder sb = new StringBuilder();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String currentDateTimeString = sdf.format(Calendar.getInstance().getTime());

        // A side counts as connected when its sensor name is non-empty.
        boolean isLeftSensorConnected = (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null);
        boolean isRightSensorConnected = (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null);
        sb.append(currentDateTimeString + ", ");
        sb.append(Integer.toString(phase) + ", ");
        sb.append(bpm + ", ");
        // Length of the current block. A row from update describes the block that is ending,
        // because index is raised only afterwards.
        sb.append(String.valueOf(getDurationChange()) + ", ");
        sb.append(Boolean.toString(isMetronome) + ", ");
        sb.append(Boolean.toString(isMusic) + ", ");

        sb.append(String.valueOf(leftMovementsInTime) + ", ");
        sb.append(String.valueOf(leftMovementsOutOfTime) + ", ");

        sb.append(String.valueOf(leftErrorsInTime) + ", ");
        sb.append(String.valueOf(leftErrorsOutOfTime) + ", ");

        sb.append(String.valueOf(rightMovementsInTime) + ", ");
        sb.append(String.valueOf(rightMovementsOutOfTime) + ", ");

        sb.append(String.valueOf(rightErrorsInTime) + ", ");
        sb.append(String.valueOf(rightErrorsOutOfTime) + ", ");
        sb.append(meanLeftBPM + ", ");
        sb.append(meanRightBPM + ", ");

        sb.append(Boolean.toString(isLeftSensorConnected) + ", ");
        sb.append(Boolean.toString(isRightSensorConnected) + ", ");
        sb.append(Boolean.toString(isExerciseCompleted) + ", ");
        sb.append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(sb));
    }

    // Name of file
    private String getFilenameExercise() {
        // File name:
        String filename = "F1_";
        // Uses a timestamp down to the second, joined by underscores, between F1_ and
        // _LiftUpYourBothArms.csv; two writes in the same second would get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String currentDateTimeString = sdf.format(Calendar.getInstance().getTime());

        filename = filename + currentDateTimeString + "_" + test;
        return filename;
    }   

    /**
     * Picks the end message. Without sensors it is the plain end text. With sensors, beating the
     * last run's correct or in-time count, or making fewer errors than last time, gives the
     * new-best text. Meeting or beating a stored best gives the record text instead and raises
     * that stored best.
     */
    private String getFeedbackMessage() {
        // Main text
        String text = getResources().getString(R.string.endTestMessage);
        if (Constants.SensorInfo.useSensors == "Yes") {
            // Extract the information
            double bpm = 0.0;
            double [] leftBpms = new double[leftBPM.size()];
            for (int i=0;i<leftBPM.size();i++) {
                leftBpms[i]=leftBPM.get(i);
            }
            Statistics leftStatistics = new Statistics(leftBpms);
            bpm=leftStatistics.getMean();

            double[] rightBpms = new double[rightBPM.size()];
            for (int i=0;i<rightBPM.size();i++) {
                rightBpms[i]=rightBPM.get(i);
            }
            Statistics rightStatistics = new Statistics(rightBpms);
            bpm=rightStatistics.getMean();

            int nLeftWrongOnTime = leftErrorsInTime;
            int nRightWrongOnTime = rightErrorsInTime;

            int nLeftCorrectOnTime = leftMovementsInTime;
            int nRightCorrectOnTime = rightMovementsInTime;

            int nLeftWrongOutTime = leftErrorsOutOfTime;
            int nRightWrongOutTime = rightErrorsOutOfTime;

            int nLeftCorrectOutTime = leftMovementsOutOfTime;
            int nRightCorrectOutTime = rightMovementsOutOfTime;

            // Sum
            totalLeftMovements = nLeftCorrectOnTime + nLeftCorrectOutTime;
            totalRightMovements = nRightCorrectOnTime + nRightCorrectOutTime;
            int nLeftWrong = nLeftWrongOnTime + nLeftWrongOutTime;
            int nRightWrong = nRightWrongOnTime + nRightWrongOutTime;

            // Maximum attempts
            if(Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultF1() ||
                    Math.min(nLeftWrong, nRightWrong) < preferences.getLastErrorsResultF1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultF1()) {
                // For example, with last correct 10, best 15, and this run left 12 and right 9:
                // the maximum 12 beats 10, so the text is new best, but 12 stays below 15, so
                // there is no record.
                text = getResources().getString(R.string.feedback_newBestResult);
            }

            // Maximum score
            if(Math.max(totalLeftMovements, totalRightMovements) >= preferences.getBestCorrectResultF1()) {
                // The check uses >=, so equalling the best also counts as a record and stores the
                // same value again.
                preferences.setBestCorrectResultF1(Math.max(totalLeftMovements, totalRightMovements));
                text = getResources().getString(R.string.feedback_newRecord);
            }

            if(Math.max(leftMovementsInTime, rightMovementsInTime) >= preferences.getBestMRTResultF1()) {
                preferences.setBestMRTResultF1(Math.max(leftMovementsInTime, rightMovementsInTime));
                text = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return text;
    }

    // Image result
    private int getFeedbackImage() {
        // Clap by default; a diploma when the run beats the last result, an award when it beats
        // the stored best. finishTest and finishPhase call this before getFeedbackMessage, so the
        // comparison uses the best from before getFeedbackMessage raises it.
        Integer photo = R.drawable.clap;
        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            // First level plattes
            if(Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultF1() || Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultF1())
                photo = R.drawable.icon_diploma;

            // Second level badges
            if(Math.max(totalLeftMovements, totalRightMovements) > preferences.getBestCorrectResultF1() || Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getBestMRTResultF1()) {
                // The comparison is strictly greater, so equalling the best, e.g. 15 against 15,
                // keeps the diploma or clap while the message still reports a record.
                photo = R.drawable.icon_award;
            }
        }
        return photo;
    }

    // Update scores
    private void updateLastResults() {
        // Runs after the image and message are chosen, so the next run is compared with this one.
        preferences.setLastCorrectResultF1(Math.max(totalLeftMovements, totalRightMovements));
        preferences.setLastMRTResultF1(Math.max(leftMovementsInTime, rightMovementsInTime));
    }

    /**
     * Returns the length in milliseconds of block index: a full minute unless this is the last,
     * partial block. For 90000 ms, index 0 gives 60000 and index 1 gives 90000 - 60000 = 30000.
     */
    private int getDurationChange() {
        // Calculo del índice
        if (duration - (index + 1) * 60000 < 0)
            return duration - index * 60000;
        else
            return 60000;
    }

    // Move and rename the sensor files to the exercise folder
    private void moveSensorsFiles() {
        // Moves the two raw sensor files from HOOP/motor to the exercise folder set by setPath,
        // adding F1_ and Left_ or Right_ to their names. File one is labelled left when the part
        // of its name before the first underscore equals the left sensor name; otherwise the
        // labels swap. Missing files are skipped.
        String path = Environment.getExternalStorageDirectory() + "/HOOP/" + "motor" + '/';
        String destination = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File ola_lateral = new File(path, Constants.Files.filename1);
        File ola_medial = new File(path, Constants.Files.filename2);

        String newNameSensor1;
        String newNameSensor2;

        String filename1 = Constants.Files.filename1.split("_")[0];
        String filename2 = Constants.Files.filename2.split("_")[0];

        //check which sensor is on which side
        if (Constants.SensorInfo.nameLeftSensor.equals(filename1)) {
            newNameSensor1 = "F1_"+"Left_" + Constants.Files.filename1;
            newNameSensor2 = "F1_"+"Right_" + Constants.Files.filename2;
        } else {
            newNameSensor1 = "F1_"+"Right_" + Constants.Files.filename1;
            newNameSensor2 = "F1_"+"Left_" + Constants.Files.filename2;
        }
        // If files exist, move and rename:
        if (ola_lateral.exists())
            ola_lateral.renameTo(new File(destination, newNameSensor1));
        if (ola_medial.exists())
            ola_medial.renameTo(new File(destination, newNameSensor2));
    }

    /********** NEXT PHASE AND RESTART *********/
    // Condiciones iniciales del algoritmo
    private void restartAlgorithmParameters(){
        // Simulator parameters
        Constants.Algorithms.isFirstTimestampCollected = false;
        // Clears the shared classifier state so a new run does not compare against a position or
        // time from the previous one.
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";

        // Sensor Data parameters
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;

        // Algorithm parameters
        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.isAlgorithmInit = false;
        Constants.Algorithms.min_reaction_time = 275;
        Constants.Algorithms.max_reaction_time = 1200;
        Constants.Algorithms.hasNext = false;
    }

    // Reset statistics
    private void restartStatistics(){
        // Statistics
        Constants.Algorithms.countOfMovementsL = 0;
        // Zeroes the shared and local counters and gives each side fresh lists, so getTestResult
        // averages only this run's intervals.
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

    private void restartExercise() {
        // Handles a repeat from the end screen. It rereads the scheduled mode, rebuilds images and
        // paths, and resets phase and block index. It restarts streaming and marks it as streaming
        // at once, then opens the form or, when scheduled, the exercise screen.
        checkIsScheduled();
        // Make conditions
        setMoves();
        setPath();
        setParameters();
        phase = 0;
        isPlay = false;

        // Restart streaming
        if (Constants.SensorInfo.useSensors == "Yes") {
            // Resumes the streaming that the end of the last run stopped.
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;
        restartAlgorithmParameters();
        restartStatistics();
        // Init activity
        if (!isScheduled)
            selectPreferences();
        else {
            // Prepare new test
            initParameters();
            start();
        }
    }

    /********** INTERNAL OPERATIONS *********/
    // Count movements and errors of each side on every beat
    private void updateStatistics() {
        // Runs on each beat while playing. A side whose position differs from the last beat and is
        // not -1 counts as correct; -1 or an unchanged position counts as an error. The shared
        // in-time flag picks which pair of counters grows. Example: last left 1 and current 2 is
        // correct; a next beat still at 2 is an error.
        int currentLeftPosition;
        int currentRightPosition;

        // From phase 1 on, the shared left and right positions are swapped.
        if (phase == 0) {
            currentLeftPosition = Constants.Statistics.leftPosition;
            currentRightPosition = Constants.Statistics.rightPosition;
        } else {
            currentLeftPosition = Constants.Statistics.rightPosition;
            currentRightPosition = Constants.Statistics.leftPosition;
        }

        // Have just the defined position to do the movail analysis
        if (Constants.Statistics.isMovementInTime) {
            if (currentLeftPosition != -1 && currentLeftPosition != lastLeftPosition)
                leftMovementsInTime++;
            if (currentLeftPosition == -1 || currentLeftPosition == lastLeftPosition)
                leftErrorsInTime++;

            if (currentRightPosition != -1 && currentRightPosition != lastRightPosition)
                rightMovementsInTime++;
            if (currentRightPosition == -1 || currentRightPosition == lastRightPosition)
                rightErrorsInTime++;
        } else {
            if (currentLeftPosition != -1 && currentLeftPosition != lastLeftPosition)
                leftMovementsOutOfTime++;
            if (currentLeftPosition == -1 || currentLeftPosition == lastLeftPosition)
                leftErrorsOutOfTime++;

            if (currentRightPosition != -1 && currentRightPosition != lastRightPosition)
                rightMovementsOutOfTime++;
            if (currentRightPosition == -1 || currentRightPosition == lastRightPosition)
                rightErrorsOutOfTime++;
        }


        // Any change, including a change to -1, appends an interval; a last change at 1000 ms and
        // a new one at 2500 ms add 1500.
        if(currentLeftPosition != lastLeftPosition) {
            double currentLeftTimestamp = System.currentTimeMillis();
            leftBPM.add(currentLeftTimestamp - lastLeftTimestamp);
            lastLeftTimestamp = currentLeftTimestamp;
        }

        if(currentRightPosition != lastRightPosition) {
            double currentRightTimestamp = System.currentTimeMillis();
            rightBPM.add(currentRightTimestamp - lastRightTimestamp);
            lastRightTimestamp = currentRightTimestamp;
        }

        // copy the current values as last values
        lastLeftPosition = currentLeftPosition;
        lastRightPosition = currentRightPosition;
    }

    /********* END OF TEST *********/
    private void finishPhase() {
        // Shows the end screen between phases. The next-phase button is hidden, and the exit
        // button, relabelled as next phase, raises phase and returns to the instructions. Once
        // phase reaches maxPhase, that button ends the test instead.
        setContentView(R.layout.activity_end_test);

        // Main image
        ImageView photo = (ImageView)findViewById(R.id.imgInstruction);
        photo.setBackgroundResource(getFeedbackImage());

        // Main text
        TextView message = (TextView)findViewById(R.id.tvFinalMessage);
        message.setText(getFeedbackMessage());
        Utilities.setFont(message, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes") {
            // Update last results
            updateLastResults();
        }

        // Button new test
        Button checkNextPhase = (Button)findViewById(R.id.buttonNewOrNextTest);
        checkNextPhase.setText(R.string.buttonNextPhase);
        Utilities.setFont(checkNextPhase, "Montserrat-Light.ttf", this);
        checkNextPhase.setVisibility(View.INVISIBLE);

        // Button finish end activity
        Button checkEndExit = (Button)findViewById(R.id.buttonEndExit);
        checkEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(checkEndExit, "Montserrat-Light.ttf", this);
        checkEndExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

    private void finishTest() {
        try {
            // Set first so that onBackPressed from this screen skips adding and writing the
            // results again.
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            // Main image
            ImageView photo = (ImageView) findViewById(R.id.imgInstruction);
            // The image is chosen before the message because getFeedbackMessage can raise the
            // stored best that getFeedbackImage compares with.
            photo.setBackgroundResource(getFeedbackImage());

            // Main text
            TextView message = (TextView) findViewById(R.id.tvFinalMessage);
            message.setText(getFeedbackMessage());
            Utilities.setFont(message, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes") {
                // Update last results
                updateLastResults();
            }

            // Button new test
            Button checkNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            checkNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(checkNewTest, "Montserrat-Light.ttf", this);
            // Repeat runs restartExercise in this same activity. Exit returns the sensors to the
            // shared state and opens the recommendations or exercises screen. Any exception while
            // building the screen is dropped without logging.
            checkNewTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    restartExercise();
                }
            });

            // Button finish end activity
            Button checkEndExit = (Button) findViewById(R.id.buttonEndExit);
            checkEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(checkEndExit, "Montserrat-Light.ttf", this);
            checkEndExit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Gives back the manager and generator and clears the names and flags, so the
                    // next screen starts with sensors marked as not streaming and not connected.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    // Return to the recommendations or exercises menu
                    Intent intent;
                    if (isScheduled)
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


    /********** TOOLS *********/
    // Dot detection of instructions
    private void setDots(int position) {
        // One filled dot for the given position and hollow dots for the other pages, e.g. position
        // 1 of 3 gives hollow, filled, hollow.
        String text = "";
        for(int i = 0; i < fragments.size(); i++)
            text += (i == position) ? (" \u25CF ") : (" \u25CB ");
        tvDots.setText(text);
    }

    // Voice instructions
    private void setVoiceInstructions(int position) {
        // Speaks the same text the page at that position shows; positions above 2 say nothing.
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_initial));
        }
        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_raise_both_arms));
        }
        if (position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_down_both_arms));
        }
    }

    /**
     * Spinner adapter that applies the Montserrat-Light font asset to the selected row and to the
     * drop-down rows.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int resource) {

            super(context, resource);
        }

        public TextView getView(int position, View convertView, ViewGroup parent) {

            TextView textView = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(FrontalExerciseF1.this.getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(myTypeface);

            return textView;
        }

        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView textView = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(FrontalExerciseF1.this.getAssets(), "fonts/Montserrat-Light.ttf");
            textView.setTypeface(myTypeface);

            return textView;
        }
    }

    /********** METRONOME *********/

    // Create new metronome
    private void createNewMetronome(int bpm) {
        // With the metronome switched off, the sound values are 0.0 instead of 500.0. The
        // metronome is still created and given the beat handler, so beats still drive images,
        // statistics and block changes.
        Metronome m = new Metronome(50, bpm);
        m.setmHandler(getHandler());
        if (isMetronome) {
            m.setBeatSound(500.0);
            m.setSound(500.0); }
        else {
            m.setBeatSound(0.0);
            m.setSound(0.0);
        }
        metronomes.add(m);
    }

    // Replace the metronome with a silent one when the song ends
    public void onCompletion(MediaPlayer mp) {
        // Runs off the UI thread. It pauses the current metronome and waits until another thread
        // sets the field to null. It then installs a new metronome at the current tempo with sound
        // values 0.0 and the beat handler.
        Thread playSong = new Thread(new Runnable() {
            @Override
            public void run() {

                if (metronome != null) {
                    metronome.pause();
                    while (metronome != null) {}
                }

                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());

                metronome.setBeatSound(0.0);
                metronome.setSound(0.0);
            }
        });

        playSong.start();
    }

    // Metronome Handler
    private Handler getHandler() {
        // Each call returns a fresh Handler, to which a metronome posts one message per beat.
        // While playing, it advances the image, shows the shared feedback texts, counts beats for
        // the block change and runs updateStatistics. In every case, beep is re-armed half a beat
        // later.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;

                if (isPlay) {
                    // Movements
                    counterAux++;
                    // counterAux reaches 1 on every beat, so counter advances once per beat.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if (counter > nMovements)
                        counter = 1;

                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    // Text
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    // Metronome
                    timerCounter++;
                    // After bpm beats, which is one minute at this tempo, the exercise moves to
                    // the next block; the last block has no successor and runs until the countdown
                    // ends.
                    if ((timerCounter == bpm) && isPlay && index < nChanges - 1)
                        update();

                    updateStatistics();
                }

                // Delay to enable beeps
                Handler beepHandler = new Handler();
                // Half a beat in milliseconds with integer division: 750 at 40 bpm, 1000 at 30 and
                // 600 at 50.
                beepHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, 60000 / bpm / 2);
            }
        };
    }

    // Mediaplayer
    private void playSong() {
        // Plays the song of block index at half volume. The name is resolved to a resource id in
        // this package, and the previous player is released before the new one is created.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        String name = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(name, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    // Switch to the next rhythm
    private void update() {
        // Closes one rhythm block and opens the next. The ending block's row is recorded before
        // index rises, so its tempo and length are the ending block's. The task's cancel stops and
        // clears the old metronome. Then song, tempo and metronome switch, a new task is scheduled
        // after the delay, and the beat count restarts.
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null)
            metronome.pause();

        // Calls launchMetronome's own no-argument cancel, not AsyncTask.cancel, so the old
        // metronome is stopped and the field cleared.
        if (l != null)
            l.cancel();

        index++;

        if (mediaPlayer != null)
            mediaPlayer.stop();

        if (isMusic)
            playSong();

        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        // Locks the activity as the task does, so the task sees either the old metronome or the
        // new one.
        synchronized (this) {
            metronome = metronomes.get(index);
        }

        // Metronome
        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                l.execute();
            }
        }.start();

        timerCounter = 0;
    }

    /********** LIFECYCLE METHODS *********/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // checkIsScheduled must run before infoTest, whose start button branches on isScheduled.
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
        // Stops speech, timer, metronomes and music and releases the player, so nothing keeps
        // playing after the screen is gone.
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        if (speak != null)
            speak.shutdown();

        if (timer!=null)
            timer.cancel();

        if (metronome != null) {
            for (Metronome m : metronomes)
                m.pause(); }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /********** SENSOR CALLBACK *********/
    @Override
    public void onAllSensorsDisconnected() {
        // Clears both offsets so the next streaming start counts from scratch.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        // Turns sensor logging on or off according to the shared writing flag.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if (Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();
    }

    @Override
    public void onAllSensorsStreaming() {
        // The first streaming after a reset sets offset. After a stop, pauseOffset holds the stop
        // time and becomes the paused total: stopped at 10000, resumed at 13000, with an earlier
        // total of 2000, gives 13000 - 10000 + 2000 = 5000.
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0)  {
            pauseOffset = System.currentTimeMillis() - pauseOffset+ oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        // Keeps the paused total in oldPauseOffset and records the stop time for the next resume.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onScanResult(boolean isDevicesFound) {
        // A scan that times out without finding devices disconnects the sensors.
        if (isDevicesFound) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else// if timed out
            mServiceManager.disconnectSensors();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... messages) {
        // Reads only the first message and forwards only battery changes to the generator's
        // listeners; messages must hold at least one entry.
        if (messages[0] instanceof SensorMessage) {
            SensorMessage msg = (SensorMessage) messages[0];

            switch(msg) {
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
        // Forwards the event to the generator's listeners, including the streaming listener added
        // in initService.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED: OK records the Bluetooth
        // permission, and cancel shows a toast.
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
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first permission and result are examined; a location denial gets a toast
        // explaining that scanning needs location access.
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
                String message = "";
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])
                        ||Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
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
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {

        // Frames count only in sensor mode while the generator reports STREAMING.
        if (Constants.SensorInfo.useSensors != "Yes")
            return;

        if (mSensorEventGenerator.getState() != SensorState.STREAMING)
            return;

        // Stored once per activity, since nothing in this class resets the flag.
        if (!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // Classifier input is the timestamp followed by three gyroscope and three accelerometer
        // values, each scaled by a fixed factor. The Y reading comes first and the negated X
        // reading second.
        float[] input = new float[7];

        input[0] = (float) frame.getTimestamp();
        input[1] = (float) frame.getGyroY() * 0.0625f;
        input[2] = (float) -frame.getGyroX() * 0.0625f;
        input[3] = (float) frame.getGyroZ() * 0.0625f;
        input[4] = (float) frame.getAccelY() * 0.0005f;
        input[5] = (float) -frame.getAccelX() * 0.0005f;
        input[6] = (float) frame.getAccelZ() * 0.0005f;

        // Which sensor?
        boolean leftSensor = Objects.equals(frame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);

        // feed the data to the Classification Algorithm, and realize the output
        String out = algorithm.classify(input, leftSensor);

        // The side is found by matching the sensor's text before the first colon against the left
        // sensor name, and anything else counts as right. The classifier output is kept per side
        // in Constants.Algorithms.
        if (leftSensor) {
            Constants.Algorithms.outputL = out;
        } else {
            Constants.Algorithms.outputR = out;
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes the activity, but the cleanup and result writing below
        // still run; the end screen has already stored the results. preferences must already be
        // set by infoTest.
        super.onBackPressed();

        if (speak != null)
            speak.shutdown();

        if (metronome != null) {
            for (Metronome m : metronomes)
                m.pause(); }

        if (tones != null)
            tones.stopTone();

        if (mediaPlayer != null)
            mediaPlayer.stop();

        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes")
            mServiceManager.stopStreaming();

        // isResultSaved skips the row and the file when finishTest has already run.
        if (leftBPM != null && rightBPM != null && !isResultSaved)
            getTestResult();

        if (preferences.getMotorStorage() && !isResultSaved)
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");

        if (Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();

        Intent intent;
        // Returns to the recommendations screen when scheduled, otherwise to the upper-limbs menu.
        if (isScheduled)
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);

        // To clean up all activities
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);

        //Start Activity
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
    }

    /********** ADAPTERS *********/
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Serves the prebuilt fragments list by position, with the page count taken from its size.
         */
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

    /********** ASYNCHRONOUS CLASS *********/
    // Metronome
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        /**
         * Metronome captured when the task runs, so cancel stops only the one this task played, or
         * whatever the field holds if the task has not run yet.
         */
        private Metronome current;

        @Override
        protected Void doInBackground(Void... voids) {
            // Works on whatever metronome the field holds when the task runs. nbeats is set from
            // play()'s return value minus 2, and the metronome is then stopped and cleared unless
            // the field already holds another one.
            synchronized (FrontalExerciseF1.this) {
                current = metronome;
            }
            if (current != null) {
                int beats = current.play();
                nbeats = beats - 2;
                cancel();
            }
            return null;
        }

        /**
         * Called from update on the UI thread and at the end of doInBackground. It stops and
         * clears the field only if it still holds this task's metronome or the task never captured
         * one, so a newer block's metronome is left alone.
         */
        private void cancel() {
            synchronized (FrontalExerciseF1.this) {
                if (metronome != null && (current == null || metronome == current)) {
                    metronome.stop();
                    metronome = null;
                }
            }
        }
    }
}
