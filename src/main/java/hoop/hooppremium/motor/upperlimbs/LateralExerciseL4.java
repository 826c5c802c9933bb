/*
 * Runs a two-phase lateral arm-raise exercise paced by metronome beats, with optional music and
 * optional wearable sensors, and stores one CSV row per finished rhythm segment or phase. onCreate
 * reads the scheduling extras and shows a five-page instruction pager. The start button then leads
 * to a preferences screen, or straight to the exercise screen when the run is scheduled, and the
 * play button starts a countdown plus a delayed metronome. Each metronome message reaches the
 * handler from getHandler, which advances the move image, counts correct and wrong moves, and
 * switches to the next one-minute rhythm segment after bpm beats. When the countdown ends or the
 * user stops, getTestResult adds a row and finishPhase or finishTest shows feedback. Sensor frames
 * are classified in onDataReceived. Much of the state, such as sensor names, algorithm counters
 * and the shared service manager, lives in static Constants fields read by other screens.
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

public class LateralExerciseL4 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    private String LOGGER_TAG = "LOGGER_TAG LateralExerciseL4:";
    /**
     * Suffix of every results file name; getFilenameExercise puts "L4_" and a timestamp in front
     * of it.
     */
    private String test = "LiftUpYourArmsSequentially.csv";
    /**
     * Column names for the rows built in getTestResult; the twenty appends there follow this
     * order, so a new column needs a matching append in the same position.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";

    /**
     * Set from the value Metronome.play returns, minus two, each time a launchMetronome task
     * finishes playing.
     */
    private int nbeats = 0;
    /**
     * True when the countdown ran out or a rhythm segment ended, false after a user stop; it fills
     * the "exercise completed" column.
     */
    private boolean isExerciseCompleted = false;
    /**
     * Set by finishPhase and finishTest and cleared by initParameters; onBackPressed reads it so
     * it does not add a second row for a phase that already has one.
     */
    private boolean isResultSaved = false;
    /**
     * Read from the "isScheduled" intent extra; when true, duration and bpm come from the intent
     * and the preferences screen is skipped.
     */
    private boolean isScheduled = false;
    public  int DURATION_TEST_MILLISECONDS = 60*1000;
    /**
     * Tick interval of the exercise countdown, so the on-screen clock changes once per second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1*1000;

    /**
     * Compared with enableCounter, which grows by one per one-second tick, so the stop button is
     * enabled on the fifth tick rather than after five milliseconds.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;

    /**
     * Gap between pressing play (or a rhythm change) and the metronome starting, applied by a
     * one-shot CountDownTimer.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    private boolean isPlay = false;
    private CountDownTimer timer = null;

    /**
     * Current phase, 0 then 1. In phase 0 the right arm leads and in phase 1 the left arm leads;
     * instructions, images and side mapping all branch on it.
     */
    private int phase = 0;
    /**
     * Number of phases; setMoves sets it to 2, and a phase below maxPhase - 1 ends with
     * finishPhase instead of finishTest.
     */
    private int maxPhase = 2;

    /**
     * Number of move images cycled during play; counter runs from 1 to this value and indexes
     * moveInstruction, whose entry 0 is shown only before the first beat.
     */
    private int nMovements = 2;
    /**
     * Index into moveInstruction for the current beat. counterAux goes to 1 and is reset on the
     * same beat, so counter advances once per metronome message.
     */
    private int counter = 0;
    private int counterAux = 0;
    private int currentInstructionPosition = 0;
    /**
     * Exercise length in milliseconds, from the intent (seconds times 1000) or from the minutes
     * and seconds fields.
     */
    private int duration;
    /**
     * Spinner position: 0, 1 and 2 map to 30, 40 and 50 bpm, and 3 picks one of these at random
     * for each segment.
     */
    private int rhythm;
    private boolean isMusic;
    private boolean isMetronome;

    /**
     * Number of rhythm segments, one per started minute of duration; exercisesBPM, songs and
     * metronomes all hold this many entries and index selects the current one.
     */
    private int nChanges = 1;
    private int[] exercisesBPM;
    private int index = 0;
    private ArrayList<String> songs;

    private MediaPlayer mediaPlayer;
    /**
     * Metronome of the current segment. launchMetronome sets it to null once its play call
     * returns, and update replaces it at each segment change.
     */
    private Metronome metronome = null;
    /**
     * Task that plays the current metronome; update keeps this reference so it can cancel the
     * previous task before starting the next.
     */
    private launchMetronome l;
    /**
     * One metronome per segment, in the same order as exercisesBPM, so metronomes.get(index)
     * always plays at exercisesBPM[index].
     */
    private ArrayList<Metronome> metronomes;

    /**
     * Tempo of the current segment. It is also the number of beats a segment lasts, because the
     * beat handler changes segment when timerCounter reaches bpm: 40 beats at 40 bpm take one
     * minute.
     */
    private int bpm = 40;
    private Handler beepHandler = new Handler();
    /**
     * Cleared on each metronome message and set again half a beat interval later by a delayed
     * Runnable in getHandler.
     */
    private Boolean beep = false;

    private Preferences preferences;

    /**
     * Local generator used until initService, when sensors are on, replaces it with the one stored
     * in Constants.Portabiles.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;
    /**
     * Ensures only the first streamed frame sets Constants.Portabiles.startTimestamp during this
     * activity's life.
     */
    private boolean isFirstTimestampCollected = false;
    private Algorithms algorithm;
    private SensorFoundCallback mSensorFoundCallback;

    private Button buttonBack;
    private Button buttonRepeat;
    private Button buttonNextPage;
    private Button buttonLastPage;
    private Button buttonStart;
    private Button buttonPreferences;
    private Button playButton;
    private TextView tvSeconds;
    private TextView tvMinutes;
    private TextView tvTimer;
    private TextView tvDots;
    private TextView feedback;
    private TextView timeFeedback;

    private ImageView images;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    /**
     * Image resources for the move sequence of the current phase, filled by setMoves.
     */
    private int[] moveInstruction;

    /**
     * Last position read for each side on a beat; a change from these values counts as a correct
     * move and records an interval.
     */
    private int lastLeftPosition = 0;
    private int lastRightPosition = 0;
    /**
     * Wall-clock milliseconds of the last position change per side; startExercise sets both to the
     * play time so the first interval is measured from play.
     */
    private double lastLeftTimestamp;
    private double lastRightTimestamp;

    /**
     * Per-side correct and wrong move counts, split by whether Constants.Statistics flagged the
     * beat as in time; they fill eight CSV columns and feed the feedback screen.
     */
    private int leftMovementsInTime;
    private int leftMovementsOutOfTime;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    /**
     * Milliseconds between consecutive position changes per side; getTestResult writes their means
     * to the CSV.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;

    /**
     * Sums of in-time and out-of-time correct moves, recomputed in getFeedbackMessage and
     * getFeedbackImage and then stored by updateLastResults.
     */
    private int totalRightMovements;
    private int totalLeftMovements;

    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;


    /**
     * Streaming times: offset is when streaming first started, pauseOffset alternates between a
     * stop time and the total paused time, and oldPauseOffset keeps the previous total across a
     * stop.
     */
    private long offset;
    private long pauseOffset;
    private long oldPauseOffset;

    /**
     * Beats counted in the current segment; update resets it when a new segment starts.
     */
    private int timerCounter;
    /**
     * Countdown ticks since play was pressed, used to re-enable the stop button; the timer's
     * onFinish resets it.
     */
    private int enableCounter;

    /**
     * Play toggles between starting and stopping. With sensors on, a tap starts the exercise only
     * once the streaming listener has set isSensorsStreaming, otherwise the tap does nothing.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops any instruction speech still playing before the exercise starts or stops.
            LateralExerciseL4.this.speak.silence();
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
     * Keeps the dots, voice prompt and arrow buttons in step with the pager, and unlocks the start
     * button the first time the last page of a phase is reached.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            LateralExerciseL4.this.setDots(position);
            LateralExerciseL4.this.setVoiceInstructions(position);
            currentInstructionPosition = position;
            if (position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            // Hides the forward arrow on the last page and the back arrow on the first, so the
            // arrow handlers never go out of range.
            if (position == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            // The viewed flag is stored per phase, so phase 1 instructions must also be read to
            // the end once before its start button unlocks; afterwards the button starts enabled.
            if (phase==0 && !preferences.getInstructionsL4ViewedPhase1()){
                if (position == fragments.size() - 1) {
                    preferences.setInstructionsL4ViewedPhase1(true);
                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }
            if (phase==1 && !preferences.getInstructionsL4ViewedPhase2()){
                if (position == fragments.size() - 1) {
                    preferences.setInstructionsL4ViewedPhase2(true);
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

        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * checkIsScheduled runs first because it sets duration and the audio flags a scheduled run
     * needs. Any exception, such as a missing "isScheduled" extra, is only logged, and infoTest is
     * then skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.checkIsScheduled();
            this.infoTest();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    @Override
    public void onClick(View v) {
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
     * Stops everything this screen may have running: speech, the countdown, all segment metronomes
     * and the music player, which is also released.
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
        if (this.timer != null) {
            this.timer.cancel();
        }
        // All metronomes are paused, not only the current one, since each segment owns its own
        // instance.
        if (this.metronome != null) {
            for (Metronome m : metronomes) {
                m.pause();
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the instruction screen for the current phase. It runs from onCreate, between phases
     * from finishPhase, and from the preferences back button, and each call rebuilds the page list
     * for the phase and re-reads whether the phase's pages were viewed.
     */
    private void infoTest() {
        try {
            this.setContentView(R.layout.instructions_body_movements);
            this.buttonRepeat = findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            this.buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    LateralExerciseL4.this.setVoiceInstructions(currentInstructionPosition);
                }
            });

            // A caller that sets the "EXIT" extra closes this screen at once; the back paths of
            // this activity send the same extra to the menu they open.
            Intent intent = getIntent();
            if(intent.getBooleanExtra("EXIT", false))
                finish();

            tvDots = findViewById(R.id.tvDots);
            mPager = findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            // A new list is needed on each call because setInstructions only appends pages.
            fragments = new ArrayList<Fragment>();
            setInstructions();

            this.speak.speakFlush(getResources().getString(R.string.lateral_initial));

            // With sensors on, hook this activity onto the shared sensor service; otherwise clear
            // the sensor names so the CSV sensor columns read false.
            if (Constants.SensorInfo.useSensors == "Yes") {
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

            buttonLastPage = findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (currentInstructionPosition > 0) {
                        if(speak != null) {
                            speak.silence();
                        }

                        LateralExerciseL4.this.setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);

                    }
                }
            });

            buttonNextPage = findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if(speak != null) {
                            speak.silence();
                        }
                        LateralExerciseL4.this.setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // The layout's start button is used to proceed to the exercise. It stays grey and
            // disabled until the pages of the current phase have been seen once.
            buttonPreferences = findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf" ,this);
            preferences = new Preferences(this);
            if (phase==0 && !preferences.getInstructionsL4ViewedPhase1()){
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else if (phase==1 && !preferences.getInstructionsL4ViewedPhase2()){
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            // Scheduled runs already have duration and tempo from the intent, so they go straight
            // to the exercise screen.
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(!isScheduled){
                        selectPreferences();
                    } else{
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
     * Reads the extras through toString, so Boolean or String values both parse. A scheduled run
     * always uses metronome and music, and its "duration" extra is in seconds: 90 becomes 90000
     * ms.
     */
    private void checkIsScheduled(){
        this.isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if(this.isScheduled){
            this.isMetronome = true;
            this.isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString())*1000;
        }
    }

    /**
     * Screen for choosing metronome, music, rhythm and duration before an unscheduled run; its
     * start button stores the choices and calls initParameters and start in that order.
     */
    private void selectPreferences() {
        this.setContentView(R.layout.customize_motor_exercise);

        if(speak != null){
            speak.silence();
        }

        buttonBack = findViewById(R.id.buttonBack);
        // The back button is hidden on this screen, but its handler is kept: it stops audio and
        // streaming and returns to the instructions.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack,"Montserrat-Light.ttf" ,this);
        buttonBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                if(speak != null){
                    speak.shutdown();
                }

                if(metronome != null){
                    for (Metronome m : metronomes) {
                        m.pause();
                    }
                }

                if(tones!= null){
                    tones.stopTone();
                }

                if(mediaPlayer != null){
                    mediaPlayer.stop();
                }

                isExerciseCompleted = false;
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }
                if(Constants.SensorInfo.useSensors == "Yes"){
                    moveSensorsFiles();
                }
                infoTest();
            }
        });

        TextView tvMetronome = findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome,"Montserrat-Light.ttf" ,this);
        final Switch metronomeSwitch = findViewById(R.id.swMetronome);

        TextView tvMusic = findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic,"Montserrat-Light.ttf" ,this);
        final Switch musicSwitch = findViewById(R.id.swMusic);

        TextView tvRhythm = findViewById(R.id.tvSpeed);
        tvRhythm.setText(R.string.rhythm);
        Utilities.setFont(tvRhythm,"Montserrat-Light.ttf" ,this);
        final Spinner spinner = findViewById(R.id.spinner);
        // Items come from the exercisesRhythm array, and their positions become the rhythm values
        // that setExerciseRhythms maps to tempos.
        final ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvDuration = findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration,"Montserrat-Light.ttf" ,this);
        this.tvMinutes = findViewById(R.id.tvMinutes);
        // Duration defaults to one minute; the two buttons below change it in five-second steps.
        this.tvMinutes.setText("01");
        Utilities.setFont(tvMinutes,"Montserrat-Light.ttf" ,this);
        this.tvSeconds = findViewById(R.id.tvSeconds);
        this.tvSeconds.setText("00");
        Utilities.setFont(tvSeconds,"Montserrat-Light.ttf" ,this);

        // Lowers the duration by five seconds only from 35 seconds up, so 30 seconds is the floor:
        // 00:35 becomes 00:30, and 00:30 stays.
        ImageButton ibLess = findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Integer newDuration = getCurrentDuration();

                if (newDuration >= 35){
                    newDuration-=5;
                }
                Integer minutes =  newDuration / 60;
                Integer seconds = newDuration- minutes*60;

                // Pads to two digits so setRhythms and the start button can parse the fields back,
                // and setRhythms can compare seconds with "00".
                String minutesText = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                String secondsText = seconds < 10 ? "0" + seconds : String.valueOf(seconds);

                tvMinutes.setText(minutesText);
                tvSeconds.setText(secondsText);
            }
        });

        // Raises the duration by five seconds only up to 595 seconds, so ten minutes is the
        // ceiling: 09:55 becomes 10:00, and 10:00 stays.
        ImageButton ibMore = findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Integer newDuration = getCurrentDuration();
                if (newDuration <= 595){
                    newDuration+=5;
                }
                Integer minutes =  newDuration / 60;
                Integer seconds = newDuration- minutes*60;

                String minutesText = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
                String secondsText = seconds < 10 ? "0" + seconds : String.valueOf(seconds);

                tvMinutes.setText(minutesText);
                tvSeconds.setText(secondsText);
            }
        });

        buttonStart = findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart,"Montserrat-Light.ttf" ,this);
        // Copies the switches, spinner and time fields into fields before initParameters, which
        // builds the segments from them.
        buttonStart.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                LateralExerciseL4.this.speak.silence();

                if(metronomeSwitch.isChecked()){
                    isMetronome = true;
                } else {
                    isMetronome = false;
                }

                if(musicSwitch.isChecked()){
                    isMusic = true;
                } else {
                    isMusic = false;
                }

               rhythm = spinner.getSelectedItemPosition();

                Integer minutes = Integer.valueOf(tvMinutes.getText().toString());
                Integer seconds = Integer.valueOf(tvSeconds.getText().toString());
                // Minutes and seconds as shown: 01:30 gives 90000 ms.
                duration = (minutes*60 + seconds)*1000;

                initParameters();

                start();
            }
        });
    }

    /**
     * Prepares a fresh run of the current phase: builds rhythm segments, songs and metronomes,
     * then clears beat counters, completion flags, shared algorithm state and all statistics.
     * setRhythms must run first, since it reads duration or the time fields.
     */
    private void initParameters(){
        setRhythms();
        counter = 0;
        enableCounter = 0;
        timerCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * Total seconds shown in the minutes and seconds fields, e.g. "01" and "30" give 90.
     */
    private int getCurrentDuration(){
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString())*60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * One segment per started minute. Scheduled, 90000 ms gives m = 1 and s = 30, so two segments;
     * unscheduled, the fields "01" and "30" give the same two. An exact number of minutes adds no
     * extra segment.
     */
    private void setRhythms(){
        Integer nrhythms;


        if(isScheduled){
            int m = duration / 60000;
            int s = (duration/1000) - m * 60;

            nrhythms = m;
            if(s != 0){
                nrhythms += 1;
            }
        } else {
            nrhythms = Integer.parseInt(tvMinutes.getText().toString());
            if(!"00".equals(tvSeconds.getText().toString())){
                nrhythms += 1;
            }
        }

        // Arrays and lists sized by nChanges are built in this order because setMetronomes reads
        // exercisesBPM, which setExerciseRhythms fills.
        exercisesBPM =  new int[nrhythms];
        nChanges  = nrhythms;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Fills exercisesBPM: scheduled runs repeat the intent's "bpm" in every segment; rhythm 3
     * draws 30, 40 or 50 at random per segment; 0, 1 and 2 give 30, 40 and 50 throughout. Any
     * other rhythm leaves 40.
     */
    private void setExerciseRhythms(){
        int newBeat = 40;

        if(isScheduled){
            newBeat = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for(int i = 0; i< exercisesBPM.length; i++){
                exercisesBPM[i] = newBeat;
            }
        } else {
            if(this.rhythm == 3){
                for(int i = 0; i< exercisesBPM.length; i++){
                    int rand = new Random().nextInt(3);
                    if(rand == 0){
                        newBeat = 30;
                    } else if (rand == 1) {
                        newBeat = 40;
                    } else {
                        newBeat = 50;
                    }
                    exercisesBPM[i] = newBeat;
                }
            } else {
                if(this.rhythm == 0){
                    newBeat = 30;
                } else if(this.rhythm == 1){
                    newBeat = 40;
                } else if(this.rhythm == 2){
                    newBeat = 50;
                }
                for(int i = 0; i< exercisesBPM.length; i++){
                    exercisesBPM[i] = newBeat;
                }
            }
        }
        // The first segment's tempo becomes current here and is also published to
        // Constants.SensorInfo for code outside this class.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Picks one track per segment at random, with repeats allowed, from Constants.Music.music.
     */
    private void setSongs(){
        songs = new ArrayList<>();
        String[] music = Constants.Music.music;

        for(int i = 0; i< nChanges; i++){
            int rand = new Random().nextInt(music.length);
            songs.add(music[rand]);
        }
    }

    private void setMetronomes(){
        metronomes = new ArrayList<>();

        for(int beats : exercisesBPM){
            createNewMetronome(beats);
        }
    }

    /**
     * Adopts the service manager and event generator kept in Constants.Portabiles and registers
     * this activity for their callbacks. The previous streaming listener is removed before a new
     * one is added, so repeated infoTest calls do not stack listeners.
     */
    private void initService(){
        mServiceManager = Constants.Portabiles.mServiceManager;
        this.mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        this.mSensorEventGenerator.removeSensorEventListener(streamingListener);
        // This listener sets the flag the play button checks, once the generator reports
        // STREAMING.
        this.mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                SensorState s = mSensorEventGenerator.getState();
                if(s == SensorState.STREAMING){
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {

            }
        });
    }

    /**
     * Called lazily from the first streaming frame; it resets the shared start timestamp so
     * onDataReceived can set it from that frame.
     */
    private void initAlgorithm(){
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "LateralL4", Constants.Algorithms.winSize);
    }

    /**
     * Folder, relative to external storage, that moveSensorsFiles moves sensor logs into; a
     * signed-in user gets a subfolder.
     */
    private void setPath(){
        if(Constants.Files.current_user == "" || Constants.Files.current_user == null){
            Constants.Files.filepath = "HOOP/motor/upperlimbs/lateral";
        } else{
            Constants.Files.filepath = "HOOP/motor/upperlimbs/lateral" + "/" + Constants.Files.current_user ;
        }
    }

    private void setParameters(){
        Constants.Algorithms.exerciseType = "LateralL4";
    }

    /**
     * Builds five pages in the same order that setVoiceInstructions speaks positions 0 to 4, so
     * page and voice must be changed together. Phase swaps which arm leads and which arm is
     * lowered first.
     */
    private void setInstructions(){
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.lt4_instructions);
        bundle.putInt("instruction", R.string.lateral_initial);
        bundle.putInt("image", R.drawable.lateralinstruction1);
        Fragment frag = new MotorTrainingInstruction();
        frag.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.lt4_instructions);
        if(phase == 0){
            bundle.putInt("instruction", R.string.lateral_raise_right_arm_first);
            bundle.putInt("image", R.drawable.lateralinstruction3);
        } else {
            bundle.putInt("instruction", R.string.lateral_raise_left_arm_first);
            bundle.putInt("image", R.drawable.lateralinstruction4);
        }
        Fragment f1 = new MotorTrainingInstruction();
        f1.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.lt4_instructions);
        if(phase == 0){
            bundle.putInt("instruction", R.string.lateral_raise_left_arm);
        } else {
            bundle.putInt("instruction", R.string.lateral_raise_right_arm);
        }
        bundle.putInt("image", R.drawable.lateralinstruction2);
        Fragment f2 = new MotorTrainingInstruction();
        f2.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.lt4_instructions);
        if(phase == 0){
            bundle.putInt("instruction", R.string.lateral_lower_right_arm);
            bundle.putInt("image", R.drawable.lateralinstruction4);
        } else {
            bundle.putInt("instruction", R.string.lateral_lower_left_arm);
            bundle.putInt("image", R.drawable.lateralinstruction3);
        }
        Fragment f3 = new MotorTrainingInstruction();
        f3.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.lt4_instructions);
        if(phase == 0){
            bundle.putInt("instruction", R.string.lateral_lower_left_arm);
        } else {
            bundle.putInt("instruction", R.string.lateral_lower_right_arm);
        }
        bundle.putInt("image", R.drawable.lateralinstruction1);
        Fragment f4 = new MotorTrainingInstruction();
        f4.setArguments(bundle);

        fragments.add(frag);
        fragments.add(f1);
        fragments.add(f2);
        fragments.add(f3);
        fragments.add(f4);
    }

    /**
     * Shows the exercise screen with the play button and the first move image. Its back button
     * stops audio and streaming, stores what has been measured, moves sensor logs and returns to
     * the menu or to recommendations.
     */
    private void start() {
        try {
            this.setContentView(R.layout.body_movement_exercise);

            buttonBack = findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack,"Montserrat-Light.ttf" ,this);
            buttonBack.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    if(speak != null){
                        speak.shutdown();
                    }

                    if(metronome != null){
                        for (Metronome m : metronomes) {
                            m.pause();
                        }
                    }

                    if(tones!= null){
                        tones.stopTone();
                    }

                    if(mediaPlayer != null){
                        mediaPlayer.stop();
                    }

                    isExerciseCompleted = false;
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // The interval lists exist only after initParameters has run; getTestResult
                    // reads them.
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }

                    // Results are written only when the motor storage preference is on; the header
                    // and folder parts go to the inherited writeFile.
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
                    }

                    if(Constants.SensorInfo.useSensors == "Yes"){
                        moveSensorsFiles();
                    }

                    Intent intent;
                    if(isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    // clears activities loaded in memory in order to
                    // return to the activity of the main menu.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            feedback = this.findViewById(R.id.tvFeedback);
            timeFeedback = findViewById(R.id.tvTimeFeedback);
            tvTimer = findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            playButton = findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            images = findViewById(R.id.imgInstructions);

            if(nMovements != 0){
                this.images.setBackgroundResource(moveInstruction[0]);
            }

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Starts one phase: the stop button is disabled until the fifth countdown tick, music and the
     * delayed metronome start through restart, and a countdown of duration ends the phase.
     */
    private void startExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // restart cancels any earlier countdown before a new one is created below.
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes") {
            this.mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            // When the connection is lost during the run, the sensor names are cleared, so later
            // rows mark both sensors as not connected.
            this.mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                    SensorState s = mSensorEventGenerator.getState();
                    if(s == SensorState.CONNECTION_LOST){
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
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining time as mm:ss, e.g. 89999 ms gives 89 s, shown as "01:29".
                int finalTime = (int) (millisUntilFinished / 1000);
                int minutes = finalTime / 60;
                int seconds = finalTime - minutes * 60;

                String minutesText = minutes > 9 ? String.valueOf(minutes) : "0" + String.valueOf(minutes);
                String secondsText = seconds > 9 ? String.valueOf(seconds) : "0" + String.valueOf(seconds);
                tvTimer.setText(minutesText + ":" + secondsText);
                enableCounter++;

                if (enableCounter == DISABLE_TIME_MILLISECONDS){
                    playButton.setEnabled(true);
                }

            }

            @Override
            public void onFinish() {
                for (Metronome m : metronomes) {
                    m.pause();
                }
                if(mediaPlayer != null){
                    mediaPlayer.stop();
                }
                if(metronome != null){
                    metronome.pause();
                }
                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;

                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
                    }
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        moveSensorsFiles();
                    }
                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Starts music for the current segment and, after DELAY_TIME_START_METRONOME, its metronome on
     * a background task. index is 0 here for a new phase, because finishPhase and restartExercise
     * reset it.
     */
    private void restart() {
        init();
        if(isMusic){
            playSong();
        }

        metronome = metronomes.get(index);
        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                l.execute();
            }
        }.start();
    }

    private void init(){
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Each phase cycles four move images after a starting pose at entry 0; phase 1 uses the two
     * middle raise images in the opposite order to phase 0.
     */
    private void setMoves(){
        maxPhase = 2;
        nMovements = 4;

        if(phase == 0){
            moveInstruction = new int[] {R.drawable.lateralmove1, R.drawable.lateralmove3, R.drawable.lateralmove2, R.drawable.lateralmove4, R.drawable.lateralmove1};
        } else {
            moveInstruction = new int[] {R.drawable.lateralmove1, R.drawable.lateralmove4, R.drawable.lateralmove2, R.drawable.lateralmove3, R.drawable.lateralmove1};
        }
    }

    /**
     * User stop: everything is halted and the row is marked not completed. The phase then ends the
     * same way as when time runs out, and on the last phase the sensor objects are handed back to
     * Constants.Portabiles with streaming marked off.
     */
    private void finishExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for (Metronome m : metronomes) {
            m.pause();
        }

        if (timer != null) {
            timer.cancel();
        }

        if(mediaPlayer != null){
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
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
            }
            if(Constants.SensorInfo.useSensors == "Yes"){
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    /**
     * Adds one CSV row to the inherited results list. Counters are not reset between segments, so
     * each row holds totals since the phase began, while bpm and the duration column describe the
     * segment just ended, since update calls this before moving index.
     */
    private void getTestResult(){
        double[] leftBPMstats = new double[this.leftBPM.size()];

        for(int i = 0; i< this.leftBPM.size(); i++ ){
            leftBPMstats[i] = this.leftBPM.get(i);
        }
        Statistics bpmLeft = new Statistics(leftBPMstats);
        String leftTime = String.format(Locale.ENGLISH, "%.2f", bpmLeft.getMean());

        double[] rightBPMstats = new double[this.rightBPM.size()];
        for(int i = 0; i< this.rightBPM.size(); i++ ){
            rightBPMstats[i] = this.rightBPM.get(i);
        }
        Statistics bpmRight = new Statistics(rightBPMstats);
        String rightTime = String.format(Locale.ENGLISH, "%.2f", bpmRight.getMean());

        StringBuilder builder = new StringBuilder();
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A side counts as connected when its sensor name is set; it is cleared when sensors are
        // off or the connection was lost.
        boolean isLeft = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRight = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;
        String output = builder.append(timestamp + ", ").append(Integer.toString(phase) + ", ").
                append(bpm + ", ").append(this.getDurationChange() + ", ").
                append(Boolean.toString(isMetronome) + ", ").append(Boolean.toString(isMusic) + ", ").
                append(leftMovementsInTime + ", ").append(leftMovementsOutOfTime + ", ").append(leftErrorsInTime + ", ").append(leftErrorsOutOfTime + ", ").
                append(rightMovementsInTime + ", ").append(rightMovementsOutOfTime + ", ").append(rightErrorsInTime + ", ").append(rightErrorsOutOfTime + ", ").
                append(leftTime + ", ").append(rightTime + ", ").
                append(Boolean.toString(isLeft) + ", ").
                append(Boolean.toString(isRight) + ", ").
                append(Boolean.toString(this.isExerciseCompleted) + ", ").append(Boolean.toString(isScheduled) + "\r\n").toString();
        results.add(output);
    }

    /**
     * Name pattern "L4_" + yyyy_MM_dd_HH_mm_ss + "_" + test, so each write gets a new file name to
     * the second.
     */
    private String getFilenameExercise() {
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        return "L4_" + timestamp + "_" + this.test;
    }

    /**
     * Without sensors the message is always the plain end text. With sensors, beating any last
     * result gives the new-best text, and reaching or tying a stored best gives the record text
     * and stores the new best. It runs after getFeedbackImage, which compares with the bests
     * before they are raised here.
     */
    private String getFeedbackMessage(){
        String message = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] bpmLStats = new double[this.leftBPM.size()];
            for(int i = 0; i< this.leftBPM.size(); i++ ){
                bpmLStats[i] = this.leftBPM.get(i);
            }
            Statistics leftStatistics = new Statistics(bpmLStats);
            double leftTime = leftStatistics.getMean();

            double[] bpmRStats = new double[this.rightBPM.size()];
            for(int i = 0; i< this.rightBPM.size(); i++ ){
                bpmRStats[i] = this.rightBPM.get(i);
            }
            Statistics rightStatistics = new Statistics(bpmRStats);
            double rightTime  = rightStatistics.getMean();

            // Correct moves count both in and out of time; mrtResult counts only in-time ones.
            // These totals are also what updateLastResults stores.
            this.totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            this.totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int correctResult = totalLeftMovements + totalRightMovements;
            int errorsResult = leftErrorsInTime + leftErrorsOutOfTime + rightErrorsInTime + rightErrorsOutOfTime;
            int mrtResult = leftMovementsInTime + rightMovementsInTime;
            if (phase == 0) {
                if (correctResult > preferences.getLastCorrectResultL4Phase1() || errorsResult < preferences.getLastErrorsResultL4Phase1() ||
                        mrtResult > preferences.getLastMRTResultL4Phase1()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                // The record checks come after the new-best check, so a record message overrides
                // it; with a best of 20 and a result of 20 the record text is shown.
                if (correctResult >= preferences.getBestCorrectResultL4Phase1()) {
                    preferences.setBestCorrectResultL4Phase1(correctResult);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if (mrtResult >= preferences.getBestMRTResultL4Phase1()) {
                    preferences.setBestMRTResultL4Phase1(mrtResult);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (correctResult > preferences.getLastCorrectResultL4Phase2() || errorsResult < preferences.getLastErrorsResultL4Phase2() ||
                        mrtResult > preferences.getLastMRTResultL4Phase2()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                if (correctResult >= preferences.getBestCorrectResultL4Phase2()) {
                    preferences.setBestCorrectResultL4Phase2(correctResult);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if (mrtResult >= preferences.getBestMRTResultL4Phase2()) {
                    preferences.setBestMRTResultL4Phase2(mrtResult);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return message;
    }

    /**
     * Chooses the end image: clap by default, diploma when a total beats the last stored result,
     * award when it strictly beats the stored best. The award check runs second, so it wins when
     * both hold.
     */
    private int getFeedbackImage(){
        Integer resource = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            this.totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            this.totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0) {
                if (totalRightMovements + totalLeftMovements > preferences.getLastCorrectResultL4Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getLastMRTResultL4Phase1()) {
                    resource = R.drawable.icon_diploma;
                }
                if (totalRightMovements + totalLeftMovements > preferences.getBestCorrectResultL4Phase1() ||
                        rightMovementsInTime + leftMovementsInTime > preferences.getBestMRTResultL4Phase1()) {
                    resource = R.drawable.icon_award;
                }
            } else {
                if (totalLeftMovements + totalRightMovements > preferences.getLastCorrectResultL4Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getLastMRTResultL4Phase2()) {
                    resource = R.drawable.icon_diploma;
                }
                if (totalLeftMovements + totalRightMovements > preferences.getBestCorrectResultL4Phase2() ||
                        leftMovementsInTime + rightMovementsInTime > preferences.getBestMRTResultL4Phase2()) {
                    resource = R.drawable.icon_award;
                }
            }
        }
        return resource;
    }

    /**
     * Stores this phase's correct and in-time totals as the "last" results that the next run's
     * feedback compares with; it relies on the totals set in getFeedbackMessage or
     * getFeedbackImage.
     */
    private void updateLastResults(){
        if (phase == 0) {
            preferences.setLastCorrectResultL4Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultL4Phase1(leftMovementsInTime + rightMovementsInTime);
        } else {
            preferences.setLastCorrectResultL4Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultL4Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Length in ms of the segment at index: a full minute, except a shorter last segment. With
     * duration 90000, index 0 gives rest 30000 and so 60000, while index 1 gives rest -30000 and
     * so 90000 - 60000 = 30000.
     */
    private int getDurationChange(){
        int duration = 60000;
        int rest = this.duration - ((index+1) * 60000);
        if(rest < 0){
            duration = this.duration - (index * 60000);
        }
        return duration;
    }

    /**
     * Moves the two sensor log files from HOOP/motor into the exercise folder. Each name gets an
     * "L4_Left_" or "L4_Right_" prefix, chosen by whether the text before the first "_" in
     * filename1 equals the left sensor's name.
     */
    private void moveSensorsFiles(){
        String filepath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String finalDirectory = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File extDir1 = new File(filepath, Constants.Files.filename1);
        File extDir2 = new File(filepath, Constants.Files.filename2);

        String[] filename1set = Constants.Files.filename1.split("_");
        String[] filename2set = Constants.Files.filename2.split("_");
        String filename1;
        String filename2;

        if(Constants.SensorInfo.nameLeftSensor.equals(filename1set[0])){
            filename1 = "L4_Left_" + Constants.Files.filename1;
            filename2 = "L4_Right_" + Constants.Files.filename2;
        } else {
            filename1 = "L4_Right_" + Constants.Files.filename1;
            filename2 = "L4_Left_" + Constants.Files.filename2;
        }

        // Files that were not created are skipped.
        if(extDir1.exists()) {
            extDir1.renameTo(new File(finalDirectory,filename1));
        }

        if(extDir2.exists()) {
            extDir2.renameTo(new File(finalDirectory,filename2));
        }
    }

    /**
     * Resets the shared algorithm state before a run: feedback texts, first-frame flags, timing
     * marks, counters and the reaction-time bounds. hasNext is true only in phase 0.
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
        Constants.Algorithms.max_reaction_time = 1200;
        if(phase == 0){
            Constants.Algorithms.hasNext = true;
        } else {
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Clears both the shared counters in Constants and this screen's counters, and replaces the
     * interval lists so a new phase's means start from no data.
     */
    private void restartStatistics() {
        Constants.Algorithms.countOfMovementsL = 0;
        Constants.Statistics.nLeftCorrectOutOfTime = 0;
        Constants.Statistics.nLeftErrorsInTime = 0;
        Constants.Statistics.nLeftErrorsOutOfTime = 0;
        Constants.Algorithms.countOfMovementsR  = 0;
        Constants.Statistics.nRightCorrectOutOfTime  = 0;
        Constants.Statistics.nRightErrorsInTime  = 0;
        Constants.Statistics.nRightErrorsOutOfTime  = 0;
        Constants.Statistics.leftBPM  = new ArrayList<>();
        Constants.Statistics.rightBPM  = new ArrayList<>();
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
     * Repeat from the final screen: back to phase 0 with the first segment, streaming restarted
     * when sensors are on, then the preferences screen or, when scheduled, the exercise screen at
     * once. The instruction pages are not shown again.
     */
    private void restartExercise(){
        checkIsScheduled();
        setPath();
        setParameters();

        phase = 0;
        setMoves();
        this.isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;
        restartAlgorithmParameters();
        restartStatistics();

        if(!isScheduled){
            this.selectPreferences();
        } else {
            this.initParameters();
            this.start();
        }
    }

    /**
     * Runs once per beat. A side whose position is -1 or unchanged adds an error, and a changed
     * position other than -1 adds a correct move, each in the in-time or out-of-time count. In
     * phase 1 the left counters read the right position and the other way round.
     */
    private void updateStatistics(){
        int moveL = 0;
        int moveR = 0;
        if(phase == 0){
            moveL = Constants.Statistics.leftPosition;
            moveR = Constants.Statistics.rightPosition;
        } else {
            moveL = Constants.Statistics.rightPosition;
            moveR = Constants.Statistics.leftPosition;
        }

        if (Constants.Statistics.isMovementInTime) {
            // Example: last left 2 and now 3 on an in-time beat adds one to leftMovementsInTime;
            // another 3 on the next beat adds one to leftErrorsInTime instead.
            if (moveL != -1 && moveL != lastLeftPosition) {
                this.leftMovementsInTime++;
            }
            if (moveL == -1 || moveL == lastLeftPosition) {
                this.leftErrorsInTime++;
            }
            if (moveR != -1 && moveR != lastRightPosition) {
                this.rightMovementsInTime++;
            }
            if (moveR == -1 || moveR == lastRightPosition) {
                this.rightErrorsInTime++;
            }
        } else {
            if (moveL != -1 && moveL != lastLeftPosition) {
                this.leftMovementsOutOfTime++;
            }
            if (moveL == -1 || moveL == lastLeftPosition) {
                this.leftErrorsOutOfTime++;
            }
            if (moveR != -1 && moveR != lastRightPosition) {
                this.rightMovementsOutOfTime++;
            }
            if (moveR == -1 || moveR == lastRightPosition) {
                this.rightErrorsOutOfTime++;
            }
        }
        // Any change of position, including to -1, records the milliseconds since the previous
        // change and moves the timestamp forward.
        if (moveL != lastLeftPosition) {
            double currentTime = System.currentTimeMillis();
            this.leftBPM.add(currentTime - this.lastLeftTimestamp);
            this.lastLeftTimestamp = currentTime;
        }
        if (moveR != lastRightPosition) {
            double currentTime = System.currentTimeMillis();
            this.rightBPM.add(currentTime - this.lastRightTimestamp);
            this.lastRightTimestamp = currentTime;
        }
        this.lastLeftPosition = moveL;
        this.lastRightPosition = moveR;
    }

    /**
     * End screen between phases. It shows the feedback image and message, stores last results when
     * sensors are on, and offers only a next-phase button. That button raises phase, resets index
     * and rebuilds the instructions for the new phase; streaming is not stopped here.
     */
    private void finishPhase() {
        this.isResultSaved = true;
        this.setContentView(R.layout.activity_end_test);

        final ImageView imgFeedback = findViewById(R.id.imgInstruction);
        imgFeedback.setBackgroundResource(getFeedbackImage());

        TextView tvFinalMessage = findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(this.getFeedbackMessage());
        Utilities.setFont(tvFinalMessage,"Montserrat-Light.ttf" ,this);

        if (Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }

        Button buttonNew = findViewById(R.id.buttonNewOrNextTest);
        buttonNew.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNew,"Montserrat-Light.ttf" ,this);
        buttonNew.setVisibility(View.INVISIBLE);

        Button buttonExit = findViewById(R.id.buttonEndExit);
        buttonExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonExit,"Montserrat-Light.ttf" ,this);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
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
     * Final screen after the last phase: feedback, last results, a repeat button that calls
     * restartExercise, and an exit button. Any exception while building it is dropped without a
     * log.
     */
    private void finishTest() {
        try {
            this.isResultSaved = true;
            this.setContentView(R.layout.activity_end_test);

            final ImageView imgFeedback = findViewById(R.id.imgInstruction);
            imgFeedback.setBackgroundResource(getFeedbackImage());

            final TextView tvFinalMessage = findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(this.getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            Button buttonNew = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNew.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNew, "Montserrat-Light.ttf", this);
            buttonNew.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    restartExercise();
                }
            });

            Button buttonExit = findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                // On exit with sensors, the service objects go back to Constants.Portabiles and
                // the names and connection flags are cleared before leaving.
                public void onClick(View view) {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }

                    Intent intent;
                    if(isScheduled){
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

    /**
     * One filled circle for the page at pos and an empty one for each other page; with five pages
     * and pos 1 the second mark is filled.
     */
    private void setDots(int pos) {
        String message = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == pos) {
                message += " \u25CF ";
            } else {
                message += " \u25CB ";
            }
        }
        tvDots.setText(message);
    }

    /**
     * Speaks the same string resources as the pages from setInstructions, after silencing any
     * earlier speech; positions outside 0 to 4 say nothing.
     */
    private void setVoiceInstructions(int pos) {
        if (pos == 0) {
            this.speak.silence();
            this.speak.speakFlush(getResources().getString(R.string.lateral_initial));
        }
        if (pos == 1) {
            this.speak.silence();
            if(phase == 0){
                this.speak.speakFlush(getResources().getString(R.string.lateral_raise_right_arm_first));
            } else {
                this.speak.speakFlush(getResources().getString(R.string.lateral_raise_left_arm_first));
            }
        }
        if (pos == 2) {
            this.speak.silence();
            if(phase == 0){
                this.speak.speakFlush(getResources().getString(R.string.lateral_raise_left_arm));
            } else {
                this.speak.speakFlush(getResources().getString(R.string.lateral_raise_right_arm));
            }
        }
        if (pos == 3) {
            this.speak.silence();
            if(phase == 0){
                this.speak.speakFlush(getResources().getString(R.string.lateral_lower_right_arm));
            } else {
                this.speak.speakFlush(getResources().getString(R.string.lateral_lower_left_arm));
            }
        }
        if (pos == 4) {
            this.speak.silence();
            if(phase == 0){
                this.speak.speakFlush(getResources().getString(R.string.lateral_lower_left_arm));
            } else {
                this.speak.speakFlush(getResources().getString(R.string.lateral_lower_right_arm));
            }
        }
    }

    /**
     * Builds a metronome for one segment with 50 and bpm. Both sound calls get 500 when the
     * metronome switch was on and 0 when it was off; the beat handler is attached either way, so
     * the beat handling in getHandler still runs.
     */
    private void createNewMetronome(int bpm) {
        Metronome newMetronome = new Metronome(50, bpm);
        newMetronome.setmHandler(getHandler());
        if (this.isMetronome) {
            newMetronome.setBeatSound(500);
            newMetronome.setSound(500);
        } else {
            newMetronome.setBeatSound(0);
            newMetronome.setSound(0);
        }
        this.metronomes.add(newMetronome);
    }

    /**
     * Replaces the current metronome on a new thread. The empty loop waits until another thread
     * sets metronome to null, which launchMetronome does once play returns, before a new instance
     * at the current bpm is built.
     */
    public void onCompletion(MediaPlayer mPlayer) {
        new Thread(new Runnable() {
            public void run() {
                if (metronome != null) {
                    metronome.pause();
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
     * Builds the handler every metronome posts to; each message is treated as one beat. While
     * playing, a beat advances the move image, shows the shared feedback texts, counts the beat
     * for the segment and updates statistics. After bpm beats, with segments left, update starts
     * the next segment.
     */
    private android.os.Handler getHandler(){
        return new android.os.Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay) {
                    counterAux++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    // counter cycles 1, 2, 3, 4, 1, …, so moveInstruction[0] is shown only before
                    // the first beat.
                    if (counter > nMovements) {
                        counter = 1;
                    }
                    if(nMovements != 0){
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // At 40 bpm this fires on the 40th beat, one minute into the segment; in the
                    // last segment timerCounter keeps growing and no change happens.
                    if (timerCounter == bpm) {
                        if (isPlay ) {
                            if (index < nChanges - 1) {
                                update();
                            }
                        }
                    }
                    updateStatistics();
                }

                // Half a beat interval in integer ms: 60000 / 40 = 1500, so 750 ms at 40 bpm and
                // 600 ms at 50 bpm.
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        beep = true;
                    }
                }, (60000 / bpm)/2);
            }
        };
    }

    /**
     * Plays the track chosen for the current segment at half volume. The old player is released
     * before a new one is created from the resource; no default type is passed to getIdentifier,
     * so each name in Constants.Music.music must include its resource type.
     */
    private void playSong() {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }

        String song = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Runs the blocking Metronome.play off the main thread. It keeps the metronome it started
     * with, so if update has already swapped in the next segment's metronome, that new one is not
     * stopped when this run ends.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Metronome m = metronome;
            if (m != null) {
                int beats = m.play();
                nbeats = beats - 2;
                if (metronome == m) {
                    cancel();
                }
            }
            return null;
        }

        /**
         * Stops and clears whichever metronome is current; update also calls it directly on the
         * main thread before moving to the next segment.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Ends one segment and starts the next: a completed row for the ended segment, current
     * metronome paused and cancelled, index raised, next track, new tempo published, the next
     * metronome after the usual delay, and the beat count reset. The beat handler calls it only
     * while index < nChanges - 1, so index stays in range.
     */
    private void update(){
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null) {
            metronome.pause();
        }
        if(l!=null){
            l.cancel();
        }

        index++;

        if(mediaPlayer != null){
            mediaPlayer.stop();
        }

        if(isMusic){
            playSong();
        }

        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);
        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                l.execute();
            }
        }.start();

        timerCounter = 0;
    }

    /**
     * Spinner adapter that sets the Montserrat-Light font on each shown and drop-down row, loading
     * the typeface from assets on every call.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(typeFace);
            return view;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(typeFace);
            return view;
        }
    }

    /**
     * Serves the instruction pages straight from fragments, so the pager follows whatever
     * setInstructions built for the phase.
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
     * All sensors gone: the generator state follows, and both offsets are cleared so the next
     * streaming start records a fresh offset.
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

        // Sensor data logging follows the shared mEnableWriting flag each time all sensors
        // connect.
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    /**
     * offset is set only on the first streaming start. After a stop, pauseOffset holds the stop
     * time and becomes total paused time: stop at 10000 and resume at 13000 give 3000; a later
     * stop at 20000 and resume at 21000 give 1000 + 3000 = 4000.
     */
    @Override
    public void onAllSensorsStreaming() {
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    /**
     * A found device moves the generator to CONNECTING; otherwise the sensors are disconnected.
     */
    @Override
    public void onScanResult(boolean deviceFound) {
        if (deviceFound) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor arg0) {

    }

    /**
     * Stores the running pause total and the stop time that onAllSensorsStreaming needs to add the
     * next pause.
     */
    @Override
    public void onStopStreaming(AbstractSensor arg0) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * Only battery level changes are passed on to the generator's listeners; other messages and
     * non-message objects are ignored.
     */
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... objects) {
        Object o = objects[0];
        if (o instanceof SensorMessage) {
            SensorMessage msg = (SensorMessage) objects[0];
            switch (msg) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor abstractSensor) {
        mSensorEventGenerator.broadcastStateEvent(abstractSensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor abstractSensor) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the Bluetooth enable request: success records that BLE is allowed, and a
        // cancel shows a toast asking for Bluetooth.
        if (requestCode == 47789) {
            switch (resultCode) {
                case RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case RESULT_CANCELED:
                    //  bluetooth was not enabled, permission not granted
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else {
                // only the first result is checked
                String s = "";
                int result = grantResults[0];
                if (PackageManager.PERMISSION_GRANTED != result) {
                    // A refused location permission gets a specific message, since BLE scanning
                    // needs it; other refused permissions show nothing.
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                        s = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }
                    if (!s.equals("")) {
                        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Constants.SensorInfo.isBlePermission = true;
                }
            }
        }
    }

    /**
     * Reports the loss, sets CONNECTION_LOST so the listener added in startExercise clears the
     * sensor names, then disconnects all sensors.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * Classifies each frame while sensors are on and the generator is STREAMING; frames arriving
     * at other times are dropped. The result goes to Constants.Algorithms as the output label for
     * the frame's side.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame hoopDataFrame) {
        if (Constants.SensorInfo.useSensors != "Yes") {
            return;
        }
        SensorState s = this.mSensorEventGenerator.getState();
        if (s != SensorState.STREAMING) {
            return;
        }

        if (algorithm == null) {
            initAlgorithm();
        }

        // The first frame's timestamp is stored in Constants.Portabiles as the start of this
        // session.
        if(isFirstTimestampCollected == false){
            Constants.Portabiles.startTimestamp = hoopDataFrame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // Feature order is timestamp, three gyroscope then three accelerometer values; in both,
        // the sensor's Y axis comes first, X is negated and placed second, and each value is
        // scaled by a fixed factor.
        float[] features = {(float)hoopDataFrame.getTimestamp(), (float)hoopDataFrame.getGyroY()*0.0625f,
                (float)-hoopDataFrame.getGyroX()*0.0625f, (float)hoopDataFrame.getGyroZ()*0.0625f, (float)hoopDataFrame.getAccelY()*0.0005f,
                (float)-hoopDataFrame.getAccelX()*0.0005f, (float)hoopDataFrame.getAccelZ()*0.0005f};

        // The frame's side comes from the text before the first ":" of the originating sensor's
        // string, compared with the stored left sensor name; anything else is treated as right.
        boolean isLeft =  Objects.equals(hoopDataFrame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);

        String label = algorithm.classify(features, isLeft);
        if(isLeft){
            Constants.Algorithms.outputL = label;
        }
        else{
            Constants.Algorithms.outputR = label;
        }
    }

    /**
     * Leaves to the menu or to recommendations after stopping speech, metronomes, tones, music and
     * streaming, storing any unsaved phase row and moving sensor logs. super.onBackPressed runs
     * first, so this cleanup and navigation happen while the activity is already finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(speak != null){
            speak.shutdown();
        }

        if(metronome != null){
            for (Metronome m : metronomes) {
                m.pause();
            }
        }

        if(tones!= null){
            tones.stopTone();
        }

        if(mediaPlayer != null){
            mediaPlayer.stop();
        }

        isExerciseCompleted = false;
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        // A finished phase's row is stored once; its file is written again only while it holds
        // rows not yet written (between phases).
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }

        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
        }

        if(Constants.SensorInfo.useSensors == "Yes"){
            moveSensorsFiles();
        }


        Intent intent;
        if(isScheduled){
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        // clears activities loaded in memory in order to
        // return to the activity of the main menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
