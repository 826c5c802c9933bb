/*
 * Runs a two-phase lateral arm raise exercise, right arm in phase 0 and left arm in phase 1. Each
 * phase goes from an instruction pager, through a settings screen that scheduled runs skip, to a
 * timed run paced by metronomes, then to an end screen. The run is split into one-minute segments,
 * each with its own metronome, tempo and optional song, selected by index. Sensor frames reach
 * onDataReceived, are scaled and classified per side by Algorithms, and the counts land in shared
 * Constants fields. getTestResult turns those fields into CSV rows that writeFile stores;
 * setRhythms must run before start, because the run reads the metronome list it builds.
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
import android.widget.LinearLayout;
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
 * Activity corresponding to the lateral arm raise exercise. The patient must raise and lower the arm by extending
 * it to the side, rotating from the shoulder. In the first phase the right arm is trained, in the second phase
 * the left arm.
 */
public class LateralExerciseL5 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    /**
     * Movement count for the arm trained in the current phase, copied from Constants by
     * updateTotalResults and compared with stored last and best results on the end screens.
     */
    private int totalMovements;
    /**
     * Per-movement values for the current arm. updateTotalResults assigns it the same list object
     * as Constants.Statistics.rightBPM in phase 0 or leftBPM in phase 1, not a copy; its mean is
     * the time compared in the feedback methods.
     */
    private ArrayList<Double> totalTimes;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    private TextView tvDots;
    private Button playButton, buttonBack, buttonRepeat, buttonLastPage, buttonNextPage, buttonPreferences, buttonStart;
    /**
     * Wall-clock time of the first streaming notification, set only while it is zero and cleared
     * when all sensors disconnect.
     */
    private long offset;
    /**
     * Holds the stop time while streaming is paused, then the total paused time after it resumes;
     * onStopStreaming and onAllSensorsStreaming trade values through oldPauseOffset.
     */
    private long pauseOffset;
    private long oldPauseOffset;
    private TextView feedback;
    private TextView timeFeedback;
    private String LOGGER_TAG ="LOGGER_TAG LateralExerciseL5:";
    /**
     * Suffix of every CSV name built by getFilenameExercise.
     */
    private String test = "LiftUpYourArmFast.csv";
    /**
     * Column order must match the append order in getTestResult: both have 20 fields, from
     * timestamp to the scheduled flag, so adding a column means changing both places.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    private int nbeats = 0;
    private Preferences preferences;
    /**
     * Goes into each CSV row. It is true for rows written at the end of the timer or at a minute
     * change, and false for rows from a manual stop or a back press.
     */
    private boolean isExerciseCompleted = false, isScheduled = false;
    /**
     * Set once an end screen has shown, so onBackPressed does not add a second row for a phase
     * already recorded; initParameters clears it for a new run.
     */
    private boolean isResultSaved = false;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Tick interval of the countdown timer, which also paces the play button re-enable count.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000; //1 second

    // time to avoid accidentally clicking the play button
    private int DISABLE_TIME_MILLISECONDS = 5; //5 timer ticks

    //wait to launch metronome 1.5 seconds
    private int DELAY_TIME_START_METRONOME = 1500;
    /**
     * True from startExercise until a manual stop or the end of the phase. The beat handler only
     * advances images and segments while it is set, and the play button uses it to choose between
     * start and finish.
     */
    private boolean isPlay = false;
    private CountDownTimer timer = null;
    /**
     * phase picks the arm, the instruction texts and the result fields, where 0 is the right arm.
     * nMovements is the highest index the beat handler uses in moveInstruction.
     */
    private int phase = 0, maxPhase = 2, nMovements = 2;
    /**
     * counter is the image index the beat handler shows (1 to nMovements), nChanges is the number
     * of one-minute segments, and index is the segment now playing, which selects entries in
     * metronomes, songs and exercisesBPM.
     */
    private int counter = 0, counterAux = 0, currentInstructionPosition = 0, nChanges = 1, index = 0;
    /**
     * Three drawables per phase: entry 0 is shown before the first beat, and the beats then
     * alternate between entries 1 and 2.
     */
    private int[] moveInstruction;
    private ImageView images;
    private SensorFoundCallback mSensorFoundCallback;
    private Metronome metronome = null;
    private launchMetronome metronomeLauncher;
    /**
     * One metronome per segment, in the same order as exercisesBPM, so metronomes.get(index)
     * always matches exercisesBPM[index].
     */
    private ArrayList<Metronome> metronomes;
    /**
     * Tempo of the current segment. It also sets when the segment ends (after bpm beats, about one
     * minute) and the half-beat delay in the beat handler.
     */
    private int bpm = 40;
    private Handler beepHandler = new Handler();
    private Boolean beep = false;
    private Algorithms algorithm;
    /**
     * initService replaces this instance with the shared generator in Constants.Portabiles; the
     * local one remains only when sensors are not used.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;
    /**
     * Makes sure only the first frame this activity receives sets
     * Constants.Portabiles.startTimestamp.
     */
    private boolean isFirstTimestampCollected = false;
    /**
     * duration is in milliseconds and covers every segment of a phase. exercisesBPM has one tempo
     * per segment. rhythm is the spinner position, from 0 to 3.
     */
    private int duration, exercisesBPM[], rhythm;
    private ArrayList<String> songs;
    private boolean isMetronome, isMusic;
    private TextView tvMinutes, tvSeconds, tvTimer;
    /**
     * Counts timer ticks since the run started; the play button is enabled again when it reaches
     * DISABLE_TIME_MILLISECONDS.
     */
    private int enableCounter;
    private MediaPlayer mediaPlayer;
    /**
     * Beats played in the current segment, reset by update when the next segment starts.
     */
    private int timerCounter;


    /**
     * Shows the exercise instructions and prepares the start button.
     */
    private void infoTest() {
        // Rebuilds the instruction screen from scratch. It runs at creation and again for each
        // later phase, so the fragment list, the adapter, the sensor listener and the path are all
        // recreated for the current phase.
        try {
            setContentView(R.layout.instructions_body_movements);
            buttonRepeat = findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });
            // An EXIT extra closes the activity. finish only schedules that, so the rest of the
            // setup below still runs.
            if(getIntent().getBooleanExtra("EXIT", false)){
                finish();
            }

            tvDots = findViewById(R.id.tvDots);
            mPager = findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            // The list must exist before setInstructions fills it and before the adapter and
            // setDots read its size.
            fragments = new ArrayList<>();
            setInstructions();
            speak.speakFlush(getResources().getString(R.string.lateral_initial));
            // Without sensors both side names are cleared, so every CSV row reports both sensors
            // as not connected.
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
            // A new adapter always shows page 0, so the dots and the tracked position are reset to
            // match it.
            setDots(0);
            currentInstructionPosition = 0;
            setMoves();

            buttonLastPage = findViewById(R.id.buttonLastPage);
            // The previous-page button starts hidden because the pager opens on page 0;
            // onPageSelected shows or hides both arrows as the page changes.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only moves while a previous page exists. The pager's page listener then
                    // updates the voice prompt and the position, and setDots is also called here.
                    if (currentInstructionPosition > 0){
                        if(speak != null){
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
                    // Stops at the last page, index fragments.size() - 1, which is 2 for the three
                    // instruction pages.
                    if (currentInstructionPosition < fragments.size() - 1){
                        if(speak != null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // On this layout the buttonStart view is the button that leads on. It stays disabled
            // until this phase's instructions have been paged to the end once, a flag kept in
            // Preferences and set by onPageSelected.
            buttonPreferences = findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);
            if ((phase == 0) && (preferences.getInstructionsL5ViewedPhase1() == false)) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else if ((phase == 1) && (preferences.getInstructionsL5ViewedPhase2() == false)) {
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
                    // A scheduled run skips the settings screen because its duration and tempo
                    // come from the intent; checkIsScheduled already set metronome and music on.
                    if( !isScheduled ){
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }
                }
            });

        }
        catch(Exception e){
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Reads from the intent whether the exercise is scheduled. A scheduled exercise uses metronome and music
     * and takes its duration from the intent.
     */
    private void checkIsScheduled() {
        // Both extras are read through toString, so the intent must carry isScheduled, and also
        // duration when isScheduled is true. The value is parsed from text, so "true" in any
        // letter case gives true.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            // The duration extra is in seconds: for example "90" gives 90000 ms, which setRhythms
            // splits into two segments.
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Customize the patient exercise. Options: metronome; music; rhythm; duration.
     */
    private void selectPreferences() {
        // Shows the settings screen used by runs that are not scheduled. Its start button copies
        // the choices into isMetronome, isMusic, rhythm and duration, then runs initParameters and
        // start.
        setContentView(R.layout.customize_motor_exercise);
        if(speak != null){
            speak.silence();
        }
        buttonBack = findViewById(R.id.buttonBack);
        // The back button is hidden here, but its listener is still set. It stops audio and
        // streaming, moves the sensor files and returns to the instruction screen.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speak != null) {
                    speak.shutdown();
                }
                // Every metronome in the list is paused, but only when a current metronome is set.
                if (metronome != null) {
                    Iterator<Metronome> iterator = metronomes.iterator();
                    while(iterator.hasNext()){
                        Metronome metronome = iterator.next();
                        metronome.pause();
                    }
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

        //Hide metronome menu
        LinearLayout llmetronome = findViewById(R.id.llmetronome);
        // The metronome and rhythm rows are hidden, and the metronome switch below starts
        // unchecked.
        llmetronome.setVisibility(View.GONE);
        LinearLayout llrhythm = findViewById(R.id.llrhythm);
        llrhythm.setVisibility(View.GONE);

        //Metronome options
        TextView tvMetronome = findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        tvMetronome.setTextColor(getResources().getColor(R.color.Grey));
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        final Switch swMetronome = findViewById(R.id.swMetronome);
        swMetronome.setChecked(false);
        swMetronome.setEnabled(true);
        swMetronome.setTextColor(getResources().getColor(R.color.Grey));

        //Activate song option
        TextView tvMusic = findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch swMusic = findViewById(R.id.swMusic);

        //Activate rhythm option
        TextView tvSpeed = findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = findViewById(R.id.spinner);

        // MyArrayAdapter applies the app font to each item. The position the user picks becomes
        // rhythm, which setExerciseRhythms maps as 0 to 30 bpm, 1 to 40, 2 to 50 and 3 to a random
        // mix.
        ArrayAdapter<CharSequence> adapterSpeed = new MyArrayAdapter(this, R.layout.spinner);
        adapterSpeed.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapterSpeed.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapterSpeed);


        //Activate duration option
        TextView tvDuration = findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);
        tvMinutes = findViewById(R.id.tvMinutes);
        // Default duration is 00:15, the lowest value the minus button allows.
        tvMinutes.setText("00");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = findViewById(R.id.tvSeconds);
        tvSeconds.setText("15");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);
        ImageButton ibLess = findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes 5 s off only when the duration is at least 20 s, so 15 s is the floor: 20
                // becomes 15, and 15 stays 15. The result is then split into zero-padded minute
                // and second fields.
                Integer duration = getCurrentDuration();
                //if the minutes and seconds are at least 20 s
                if (duration >= 20) {
                    //Less 5 seconds
                    duration = (duration - 5);
                }
                Integer minutes = (duration / 60);
                Integer seconds = duration - (minutes * 60);
                String textTvSeconds;
                String textTvMinutes;
                if (minutes < 10) {
                    textTvMinutes = "0" + minutes;
                } else {
                    textTvMinutes = String.valueOf(minutes);
                }
                if (seconds < 10) {
                    textTvSeconds = "0" + seconds;
                } else {
                    textTvSeconds = String.valueOf(seconds);
                }
                tvMinutes.setText(textTvMinutes);
                tvSeconds.setText(textTvSeconds);
            }
        });
        ImageButton ibMore = findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds 5 s only when the duration is at most 55 s, so 60 s is the ceiling: 55
                // becomes 60, shown as "01" and "00", and 60 stays 60. This keeps a manual run to
                // a single segment.
                Integer duration = getCurrentDuration();
                //if the minutes and seconds are at most 55 s
                if (duration <= 55) {
                    //More 5 seconds
                    duration = (duration + 5);
                }
                Integer minutes = (duration / 60);
                Integer seconds = duration - (minutes * 60);
                String textTvSeconds;
                String textTvMinutes;
                if (minutes < 10) {
                    textTvMinutes = "0" + minutes;
                } else {
                    textTvMinutes = String.valueOf(minutes);
                }
                if (seconds < 10) {
                    textTvSeconds = "0" + seconds;
                } else {
                    textTvSeconds = String.valueOf(seconds);
                }
                tvMinutes.setText(textTvMinutes);
                tvSeconds.setText(textTvSeconds);
            }
        });

        buttonStart = findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak.silence();
                if (swMetronome.isChecked())
                    isMetronome = true;
                else
                    isMetronome = false;
                if (swMusic.isChecked())
                    isMusic = true;
                else
                    isMusic = false;
                // Spinner position, mapped to a tempo in setExerciseRhythms.
                rhythm = spinner.getSelectedItemPosition();

                // Converts both fields to milliseconds: "00" and "45" give 45000.
                duration = ((Integer.valueOf(tvMinutes.getText().toString()) * 60) +
                        Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                // initParameters must run before start, because the run reads the metronomes,
                // songs and tempos built by setRhythms.
                initParameters();
                start();
            }
        });
    }

    /**
     * initialize exercise and test parameters
     */
    private void initParameters(){
        // setRhythms builds the segment tempos, songs and metronomes. The counters, algorithm
        // state and statistics are then reset so a repeated run starts from zero.
        setRhythms();
        counter = 0;
        timerCounter = 0;
        enableCounter=0;
        isExerciseCompleted = false;
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * get the current duration of the exercise by minute and seconds
     */
    private int getCurrentDuration(){
        // Total seconds shown on screen: "01" and "00" give 60, the value the plus and minus
        // buttons check.
        return Integer.valueOf((Integer.valueOf(tvMinutes.getText().toString()) * 60) +
                Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Counts one segment for each started minute. A scheduled 150000 ms run gives 2 whole minutes
     * plus a 30 s remainder, so 3 segments. A manual 00:15 gives 0 + 1 = 1 segment.
     */
    private void setRhythms() {
        Integer nChanges;
        if (isScheduled) {
            int id = Integer.valueOf(duration / 60000); // rounded minutes
            int is = Integer.valueOf(duration / 1000);
            is = is - (id * 60); // round seconds
            nChanges = id;
            if (is != 0)
                nChanges++;
        }
        else{
            nChanges = Integer.parseInt(tvMinutes.getText().toString());
            if(!tvSeconds.getText().toString().equals("00")){
                nChanges++;
            }
        }
        // The array must be sized before setExerciseRhythms fills it. setSongs reads the nChanges
        // field and setMetronomes walks this array, so the three calls below rely on this order.
        exercisesBPM = new int[nChanges];
        this.nChanges = nChanges;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * set all bpm to each exercise
     */
    private void setExerciseRhythms(){
        // A scheduled run uses the intent's bpm for every segment.
        if(isScheduled){
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for(int i = 0; i< exercisesBPM.length; i++){
                exercisesBPM[i] = bpm;
            }
        }
        else{
            // Mixed rhythm draws each segment's tempo on its own from 30, 40 and 50, so a
            // three-segment run could be 40, 30, 40.
            if (rhythm == 3) { //mixed
                int randomNumbers[] = new int[3];
                randomNumbers[0] = 0;
                randomNumbers[1] = 1;
                randomNumbers[2] = 2;
                //set exercises bpm
                for(int i = 0; i< exercisesBPM.length; i++){
                    int rn = new Random().nextInt(randomNumbers.length);
                    int selectedRhythm = randomNumbers[rn];
                    int bpm;
                    switch (selectedRhythm){
                        case 0:
                            bpm = 30;
                            break;
                        case 1:
                            bpm = 40;
                            break;
                        default:
                            bpm = 50;
                            break;
                    }
                    exercisesBPM[i] = bpm;
                }
            } else {
                int bpm;
                if (rhythm == 0) {
                    bpm = 30;
                } else if (rhythm == 1) {
                    bpm = 40;
                }
                else if (rhythm == 2) {
                    bpm = 50;
                } else {
                    // Any position other than 0 to 3 falls back to 40 bpm.
                    bpm = 40;
                }

                //set exercises bpm
                for(int i = 0; i< exercisesBPM.length; i++){
                    exercisesBPM[i] = bpm;
                }
            }
        }

        // The first segment's tempo becomes current and is published to Constants.SensorInfo.bpm;
        // update does the same at each segment change.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * get randomly pre defined songs
     */
    private void setSongs(){
        // One song per segment, drawn with replacement, so the same track can play in more than
        // one segment.
        songs = new ArrayList<>();
        String[] tracks = Constants.Music.music;

        for(int i=0;i<nChanges;i++){
            int rn = new Random().nextInt(tracks.length);
            songs.add(tracks[rn]);
        }
    }

    /**
     * set metronomes with differents bpm
     */
    private void setMetronomes(){
        // Rebuilds the list on every call, so a repeated run never reuses metronomes from the last
        // run.
        metronomes = new ArrayList<>();
        for (int bpm: exercisesBPM) {
            createNewMetronome(bpm);
        }
    }

    /**
     * Initialize the service to read the sensors data.
     */
    private void initService(){
        // Uses the service manager and event generator already kept in Constants.Portabiles. It
        // registers this activity for sensor callbacks and replaces the earlier streaming
        // listener, so calling it again for a later phase does not stack listeners.
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        initAlgorithm();
        // Set callbacks, so callback objects can be notified when certain events happen
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Checks the generator's overall state, not the per-sensor state passed in. Once
                // streaming, it sets the flag the play button needs before a run can start.
                if(mSensorEventGenerator.getState() == SensorState.STREAMING){
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {

            }
        });

    }

    /**
     * Initialize algorithm to classify the movements
     */
    private void initAlgorithm(){
        // Clears the shared start timestamp and builds a classifier for the "LateralL5" exercise
        // with the shared window size.
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "LateralL5", Constants.Algorithms.winSize);
    }


    /**
     * Always resets to the base folder first, so calling it once per phase does not append the
     * user twice. For a user "u1" the path becomes HOOP/motor/upperlimbs/lateral/u1.
     */
    private void setPath(){
        Constants.Files.filepath = "HOOP/motor/upperlimbs/lateral";
        if (Constants.Files.current_user == "" || Constants.Files.current_user == null)
            Constants.Files.filepath = "HOOP/motor/upperlimbs/lateral";
        else
            Constants.Files.filepath += "/" + Constants.Files.current_user;
    }

    private void setParameters(){
        Constants.Algorithms.exerciseType = "LateralL5";
    }

    /**
     * Builds the three instruction pages for the current phase. Page 1 is the general
     * introduction, and pages 2 and 3 repeat the arm instruction, right arm in phase 0 and left
     * arm otherwise.
     */
    private void setInstructions(){
        Bundle bundle1 = new Bundle();
        if(phase == 0) {
            bundle1.putInt("title", R.string.lt5_instructions_firstPhase);
        } else {
            bundle1.putInt("title",R.string.lt5_instructions_secondPhase);
        }
        bundle1.putInt("instruction",R.string.lateral_initial);
        bundle1.putInt("image", R.drawable.lateralinstruction1);
        MotorTrainingInstruction fragment1 = new MotorTrainingInstruction();
        fragment1.setArguments(bundle1);


        Bundle bundle2 = new Bundle();
        if(phase == 0) {
            bundle2.putInt("title",R.string.lt5_instructions_firstPhase);
            bundle2.putInt("instruction",R.string.lateral_raise_lower_fast_right_arm);
            bundle2.putInt("image", R.drawable.lateralinstruction3);
        } else {
            bundle2.putInt("title",R.string.lt5_instructions_secondPhase);
            bundle2.putInt("instruction",R.string.lateral_raise_lower_fast_left_arm);
            bundle2.putInt("image", R.drawable.lateralinstruction4);
        }
        MotorTrainingInstruction fragment2 = new MotorTrainingInstruction();
        fragment2.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        if(phase == 0) {
            bundle3.putInt("title",R.string.lt5_instructions_firstPhase);
            bundle3.putInt("instruction",R.string.lateral_raise_lower_fast_right_arm);
            bundle3.putInt("image", R.drawable.lateralinstruction1);
        } else {
            bundle3.putInt("title",R.string.lt5_instructions_secondPhase);
            bundle3.putInt("instruction",R.string.lateral_raise_lower_fast_left_arm);
            bundle3.putInt("image", R.drawable.lateralinstruction1);
        }
        MotorTrainingInstruction fragment3 = new MotorTrainingInstruction();
        fragment3.setArguments(bundle3);

        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
    }

    /**
     * Shows the exercise screen with the timer, feedback texts, the movement image and the play
     * button. The run itself starts only when the play button is pressed.
     */
    private void start(){
        try{
            setContentView(R.layout.body_movement_exercise);
            buttonBack = findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving mid-run stops all sound and streaming, records a not-completed row,
                    // writes the file if motor storage is on, moves the sensor files, and returns
                    // to the menu with EXIT set.
                    if(speak != null){
                        speak.shutdown();
                    }
                    if (metronome != null) {
                        Iterator<Metronome> iterator = metronomes.iterator();
                        while(iterator.hasNext()){
                            Metronome metronome = iterator.next();
                            metronome.pause();
                        }
                    }
                    if (tones != null)
                        tones.stopTone();
                    if (mediaPlayer != null)
                        mediaPlayer.stop();
                    isExerciseCompleted = false;
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    // getTestResult iterates both lists, so it is only called once both exist.
                    if (Constants.Statistics.leftBPM != null && Constants.Statistics.rightBPM != null) {
                        getTestResult();
                    }
                    if (preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
                    }
                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    Intent intent;
                    if(isScheduled){
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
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

            images = (ImageView) findViewById(R.id.imgInstructions);
            // Shows the starting pose, entry 0, until the first beat.
            if (nMovements != 0) {
                images.setBackgroundResource(moveInstruction[0]);
            }
        }
        catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Toggles between starting and finishing. With sensors on, a start tap does nothing until the
     * streaming listener has set isSensorsStreaming.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();
            if ( !isPlay ) {
                if (Constants.SensorInfo.useSensors == "Yes") {
                    String state = mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming) {
                        startExercise();
                    }
                }
                else {
                    startExercise();
                }
            }
            else {
                finishExercise();
            }
        }
    };

    //Method to perform the exercise
    private void startExercise(){
        // The button becomes the stop button but stays disabled until the countdown has ticked
        // DISABLE_TIME_MILLISECONDS times.
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        // Starts music and the current segment's metronome before the countdown begins.
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;

        //Set states of sensors for the callbacks
        if (Constants.SensorInfo.useSensors == "Yes") {
            // Each run replaces the connection-lost listener. On loss, the side names are cleared,
            // so later rows report the sensors as not connected and onDataReceived treats every
            // frame as right-side.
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

        // One countdown covers the whole phase duration, across all segments; segment changes come
        // from the beat handler, not from this timer.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Used for formatting digit to be in 2 digits only
                int secondsCount = (int) (millisUntilFinished / 1000);
                // Formats the remaining time as mm:ss: 75000 ms gives 75 s, which is 1 min and 15
                // s, so "01:15".
                int minutesCount = secondsCount / 60;
                String mins;
                if (minutesCount > 9) {
                    mins = String.valueOf(minutesCount);
                }
                else {
                    mins = "0" + String.valueOf(minutesCount);
                }
                secondsCount = secondsCount - (minutesCount * 60);
                String secs;
                if (secondsCount > 9) {
                    secs = String.valueOf(secondsCount);
                }
                else {
                    secs = "0" + String.valueOf(secondsCount);
                }
                tvTimer.setText(mins+":"+secs);
                enableCounter++;
                if (enableCounter==DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {
                // At the natural end, all metronomes and the song stop and a completed row is
                // recorded. Phase 0 then moves to the phase-end screen; the last phase stops
                // streaming, writes the file, moves the sensor files and shows the final screen.
                Iterator<Metronome> iterator = metronomes.iterator();
                while(iterator.hasNext()){
                    Metronome metronome = iterator.next();
                    metronome.pause();
                }
                if (mediaPlayer != null)
                    mediaPlayer.stop();
                if (metronome != null) {
                    metronome.pause();
                }
                isExerciseCompleted = true;
                getTestResult();
                enableCounter=0;
                if (phase < (maxPhase-1)) {
                    finishPhase();
                }
                else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();

                    if (preferences.getMotorStorage()){
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    finishTest();
                }
            }
        }.start();
    }

    //Method to start metronome
    private void restart() {
        // The old countdown is cancelled first so two timers never drive the screen. A new
        // launcher is made each time because an AsyncTask can be executed only once.
        init();
        if(isMusic)
            playSong();
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        //Launch the metronome after a short delay
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME)
        {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
    }

    //Method to cancel the exercise timer
    private void init() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void setMoves(){
        // Both phases start and end on the same neutral image; only the raised-arm image differs
        // by side.
        maxPhase = 2; //Two phases
        nMovements = 2; //Raise and low arm
        if(phase == 0) {
            moveInstruction = new int[]{R.drawable.lateralmove1,
                    R.drawable.lateralmove3,
                    R.drawable.lateralmove1};
        } else {
           moveInstruction = new int[]{R.drawable.lateralmove1,
                    R.drawable.lateralmove4,
                    R.drawable.lateralmove1};
        }
    }

    private void updateTotalResults(){
        // Phase 0 reads the right-arm results and phase 1 the left-arm results, matching the arm
        // the instructions name.
        if(phase == 0) {
            totalMovements = Constants.Algorithms.countOfMovementsR;

            totalTimes = Constants.Statistics.rightBPM;
        } else {
            totalMovements = Constants.Algorithms.countOfMovementsL;
            totalTimes = Constants.Statistics.leftBPM;
        }
    }

    /**
     * Manual stop: all metronomes, the timer and the song stop, and the row is marked not
     * completed. In the last phase the service manager and generator are stored back in Constants,
     * and the streaming flag is cleared so the next start waits for streaming again.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);
        Iterator<Metronome> iterator = metronomes.iterator();
        while(iterator.hasNext()){
            Metronome metronome = iterator.next();
            metronome.pause();
        }

        if (timer != null) {
            timer.cancel();
        }
        if (mediaPlayer != null)
            mediaPlayer.stop();
        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        getTestResult();
        if (phase < (maxPhase-1)) {
            finishPhase();
        }
        else{
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();
            if (preferences.getMotorStorage()){
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "lateral");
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
     * Builds one CSV row from the shared statistics and adds it to results. Each side's values are
     * averaged and formatted in English locale, so [1.2, 1.4] gives "1.30" with a point, not a
     * comma, and the comma-separated columns stay aligned.
     */
    private void getTestResult() {
        updateTotalResults();
        //Left
        double[] lb = new double[Constants.Statistics.leftBPM.size()];
        for (int i=0; i<Constants.Statistics.leftBPM.size(); i++)
            lb[i] = Constants.Statistics.leftBPM.get(i);
        Statistics statisticsL = new Statistics(lb);
        String leftMeanBpm = String.format(Locale.ENGLISH, "%.2f", statisticsL.getMean());
        //Right
        double[] rb = new double[Constants.Statistics.rightBPM.size()];
        for (int i=0; i<Constants.Statistics.rightBPM.size(); i++)
            rb[i] = Constants.Statistics.rightBPM.get(i);
        Statistics statisticsR = new Statistics(rb);
        String rightMeanBpm = String.format(Locale.ENGLISH, "%.2f", statisticsR.getMean());
        StringBuilder temp = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String time = sdf.format(Calendar.getInstance().getTime());
        // A sensor counts as connected only when its side name is neither null nor cleared.
        boolean isLeftSensor = ((Constants.SensorInfo.nameLeftSensor != "") && (Constants.SensorInfo.nameLeftSensor != null));
        boolean isRightSensor = ((Constants.SensorInfo.nameRightSensor != "") && (Constants.SensorInfo.nameRightSensor != null));

        temp.append(time + ", ")
                .append(Integer.toString(phase)+ ", ")
                .append(bpm+ ", ")
                .append(String.valueOf(getDurationChange())+ ", ")
                .append(Boolean.toString(isMetronome)+ ", ")
                .append(Boolean.toString(isMusic)+ ", ")
                .append(String.valueOf(Constants.Algorithms.countOfMovementsL)+ ", ")
                .append(String.valueOf(Constants.Statistics.nLeftCorrectOutOfTime)+ ", ")
                .append(String.valueOf(Constants.Statistics.nLeftWrongMovementCounter)+ ", ")
                .append(String.valueOf(Constants.Statistics.nLeftErrorsOutOfTime)+ ", ")
                .append(String.valueOf(Constants.Algorithms.countOfMovementsR)+ ", ")
                .append(String.valueOf(Constants.Statistics.nRightCorrectOutOfTime)+ ", ")
                .append(String.valueOf(Constants.Statistics.nRightWrongMovementCounter)+ ", ")
                .append(String.valueOf(Constants.Statistics.nRightErrorsOutOfTime)+ ", ")
                .append(leftMeanBpm + ", ")
                .append(rightMeanBpm + ", ")
                .append(Boolean.toString(isLeftSensor)+ ", ")
                .append(Boolean.toString(isRightSensor)+ ", ")
                .append(Boolean.toString(isExerciseCompleted)+ ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");
        results.add(String.valueOf(temp));
    }

    /**
     * Builds a new name from the current time to the second, in the form
     * L5_yyyy_MM_dd_HH_mm_ss_LiftUpYourArmFast.csv.
     */
    private String getFilenameExercise(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String time = sdf.format(Calendar.getInstance().getTime());
        String filename = "L5_" + time + "_" + test;
        return filename;
    }

    /**
     * get feedback message by comparing the patients best and last results
     */
    private String getFeedbackMessage(){
        // The default message stays unless sensors are used. Later checks override earlier ones,
        // so a record beats a plain improvement. This method also stores new bests: a count at
        // least equal to the best, or a mean time at most equal to it, since a lower mean time is
        // better.
        String stringMessage = getResources().getString(R.string.endTestMessage);
        //Get lastBest;
        if(Constants.SensorInfo.useSensors == "Yes"){
            double[] practiceBPMSum = new double[totalTimes.size()];
            for (int i=0; i<totalTimes.size(); i++){
                practiceBPMSum[i] = totalTimes.get(i);
            }
            Statistics stat = new Statistics(practiceBPMSum);
            float meanTime = (float)stat.getMean();
            if(phase == 0) {
                if (totalMovements > preferences.getLastCorrectsResultRightL5Phase1() ||
                        (meanTime) < preferences.getLastMRTResultRightL5Phase1()) {
                    stringMessage = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalMovements >= preferences.getBestCorrectsResultRightL5Phase1() ) {
                    preferences.setBestCorrectsResultRightL5Phase1(totalMovements);
                    stringMessage = getResources().getString(R.string.feedback_newRecord);
                }
                if((meanTime) <= preferences.getBestMRTResultRightL5Phase1()){
                    preferences.setBestMRTResultRightL5Phase1(meanTime);
                    stringMessage = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (totalMovements > preferences.getLastCorrectResultLeftL5Phase2() ||
                        (meanTime) < preferences.getLastMRTResultLeftL5Phase2()) {
                    stringMessage = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalMovements >= preferences.getBestCorrectResultLeftL5Phase2() ) {
                    preferences.setBestCorrectResultLeftL5Phase2(totalMovements);
                    stringMessage = getResources().getString(R.string.feedback_newRecord);
                }
                if((meanTime) <= preferences.getBestMRTResultLeftL5Phase2()){
                    preferences.setBestMRTResultLeftL5Phase2(meanTime);
                    stringMessage = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return stringMessage;
    }

    /**
     * get feedback image by comparing the patients best and last results
     */
    private int getFeedbackImage(){
        // Shows a clap by default, a diploma when the count or mean time beats the last run, and
        // an award when either strictly beats the best. The end screens call this before
        // getFeedbackMessage, so it compares against the bests as they stood before this run.
        Integer drawable = R.drawable.clap;
        if((Constants.SensorInfo.useSensors == "Yes")){
            //Get lastBest;
            double[] practiceBPMSum = new double[totalTimes.size()];
            for (int i=0; i<totalTimes.size(); i++){
                practiceBPMSum[i] = totalTimes.get(i);
            }
            Statistics stat = new Statistics(practiceBPMSum);
            float meanTime = (float)stat.getMean();
            if(phase == 0) {
                if (totalMovements > preferences.getLastCorrectsResultRightL5Phase1() ||
                        (meanTime) < preferences.getLastMRTResultRightL5Phase1()) {
                    drawable = R.drawable.icon_diploma;
                }
                if (totalMovements > preferences.getBestCorrectsResultRightL5Phase1() ||
                        (meanTime) < preferences.getBestMRTResultRightL5Phase1()) {
                    drawable = R.drawable.icon_award;
                }
            } else {
                if (totalMovements > preferences.getLastCorrectResultLeftL5Phase2() ||
                        (meanTime) < preferences.getLastMRTResultLeftL5Phase2()) {
                    drawable = R.drawable.icon_diploma;
                }
                if (totalMovements > preferences.getBestCorrectResultLeftL5Phase2() ||
                        (meanTime) < preferences.getBestMRTResultLeftL5Phase2()) {
                    drawable = R.drawable.icon_award;
                }
            }
        }
        return drawable;
    }

    /**
     * save patients last result
     */
    private void updateLastResults(){
        //Update last values
        if(phase == 0) {
            // Runs after both feedback methods, so the "last" values they compare against are
            // those of the previous run.
            preferences.setLastCorrectsResultRightL5Phase1(totalMovements);
        } else {
            preferences.setLastCorrectResultLeftL5Phase2(totalMovements);
        }
        double[] practiceBPMSum = new double[totalTimes.size()];
        for (int i=0; i<totalTimes.size(); i++){
            practiceBPMSum[i] = totalTimes.get(i);
        }
        Statistics statistics = new Statistics(practiceBPMSum);
        if(phase == 0) {
            preferences.setLastMRTResultRightL5Phase1((float)statistics.getMean());
        } else {
            preferences.setLastMRTResultLeftL5Phase2((float)statistics.getMean());
        }
    }

    /**
     * get the regular duration of each exercise or the remaining
     */
    private int getDurationChange(){
        // Gives the length of the current segment: a full 60000 ms, or what remains for the last
        // one. For 150000 ms at index 2, 150000 - 180000 is negative, so 150000 - 120000 = 30000;
        // a manual 15000 ms run at index 0 gives 15000.
        if(duration-((index+1)*60000)<0){
            return (duration-((index)*60000));
        }
        return 60000;
    }

    /**
     * To move the sensors CSV files from the HOOP motor folder to the exercise path folder.
     * It is needed when an exercise with streaming is stopped.
     */
    private void moveSensorsFiles() {

        // Sensor files are written under HOOP/motor/ and moved into this exercise's folder with a
        // side prefix. Only files that exist are moved, and the result of renameTo is not checked.
        String path1 = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String path2 = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        File file1 = new File(path1, Constants.Files.filename1);
        File file2 = new File(path1, Constants.Files.filename2);

        // Get Ids of each sensors
        String sensorLeftId = Constants.Files.filename1.split("_")[0];
        String sensorRightId = Constants.Files.filename2.split("_")[0];

        String filename1 = null;
        String filename2 = null;

        // Put in the name the side of each sensor
        if (Constants.SensorInfo.nameLeftSensor.equals(sensorLeftId)){
            filename1 = "L5_Left_"+Constants.Files.filename1;
            filename2 = "L5_Right_"+Constants.Files.filename2;
        }
        else {
            filename1 = "L5_Right_"+Constants.Files.filename1;
            filename2 = "L5_Left_"+Constants.Files.filename2;
        }

        if (file1.exists()){
            File from = new File(path1,Constants.Files.filename1);
            File to = new File(path2,filename1);
            from.renameTo(to);
        }
        if (file2.exists()){
            File from = new File(path1,Constants.Files.filename2);
            File to = new File(path2,filename2);
            from.renameTo(to);
        }
    }

    private void restartAlgorithmParameters(){
        // Resets the shared classifier state before each run. The reaction-time range is set to 1
        // to 15, and hasNext is true only in phase 0.
        Constants.Algorithms.isFirstTimestampCollected = false;
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;
        Constants.Algorithms.last_beep_time = 0; //0 seconds
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.isAlgorithmInit = false;
        Constants.Algorithms.min_reaction_time = 1; //During exercise
        Constants.Algorithms.max_reaction_time = 15;//During exercise
        if(phase == 0)
        {
            Constants.Algorithms.hasNext = true;
        } else {
            Constants.Algorithms.hasNext = false;
        }
    }

    private void restartStatistics(){
        // Fresh lists are created instead of clearing the old ones, so any list totalTimes still
        // refers to is left unchanged.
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
        totalMovements = 0;
        totalTimes = new ArrayList<Double>();
    }

    private void restartExercise() {
        // Re-reads the intent so a repeat keeps the same scheduled settings.
        checkIsScheduled();
        // A repeat always restarts from the right-arm phase and the first segment.
        phase = 0;
        setMoves();
        setPath();
        setParameters();
        // Streaming was stopped at the end of the last phase, so it is started again here.
        isPlay = false;
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        // Segment 0 supplies the first song, metronome and tempo again.
        index = 0;
        restartAlgorithmParameters();
        restartStatistics();

        if( !isScheduled ){
            selectPreferences();
        } else {
            initParameters();
            start();
        }

    }

    //BEGIN: PHASES...
    private void finishPhase(){
        // Marks the row as stored, then shows the feedback for the arm just trained.
        // updateLastResults runs after the feedback, so the comparisons use the previous run.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);
        ImageView image = findViewById(R.id.imgInstruction);
        image.setBackgroundResource(getFeedbackImage());
        TextView tvFinalMessage = findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        if ((Constants.SensorInfo.useSensors == "Yes"))
            updateLastResults();
        Button buttonNewOrNextTest = findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        // Only one button is used between phases; the repeat button is hidden.
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);
        Button buttonEndExit = findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving to phase 1 rebuilds the instructions for the left arm through infoTest.
                // With only two phases, the finishTest branch is taken only if this runs again
                // after the last phase.
                phase++;
                isPlay = false;
                index = 0;
                if (phase < maxPhase) {
                    infoTest();
                }
                else {
                    finishTest();
                }
            }
        });
    }

    private void finishTest() {
        // Final screen with feedback for the last arm. Repeat restarts from phase 0 through
        // restartExercise. Exit clears the shared sensor flags and goes to the recommendations or
        // exercises screen.
        try{
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            ImageView image = findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());
            TextView tvFinalMessage = findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            if ((Constants.SensorInfo.useSensors == "Yes"))
                updateLastResults();
            Button buttonNewOrNextTest = findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
            buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });
            Button buttonEndExit = findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    //Go to initial menu;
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
        } catch (Exception e){

        }
    }

    //...END:PHASES...
    //BEGIN:PAGER...
    private void setDots(int position) {
        // Draws one filled dot for the current page and hollow dots for the others: position 1 of
        // 3 gives " ○  ●  ○ ".
        String dots = "";
        for (int j = 0; j < fragments.size(); j++) {
            if (j == position) {
                dots += " \u25CF ";
            }
            else {
                dots += " \u25CB ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the page shown. Pages 1 and 2 say the same arm instruction, chosen by
     * phase.
     */
    private void setVoiceInstructions(int position) {
        if(position==0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_initial));
        }
        if(position==1) {
            speak.silence();
            if(phase == 0) {
                speak.speakFlush(getResources().getString(R.string.lateral_raise_lower_fast_right_arm));

            } else {
                speak.speakFlush(getResources().getString(R.string.lateral_raise_lower_fast_left_arm));
            }
        }
        if(position==2) {
            speak.silence();
            if(phase == 0) {
                speak.speakFlush(getResources().getString(R.string.lateral_raise_lower_fast_right_arm));
            } else {
                speak.speakFlush(getResources().getString(R.string.lateral_raise_lower_fast_left_arm));
            }
        }
    }

    /**
     * Serves the pages from the fragments list. infoTest builds a new adapter for each phase, so
     * the pages always match the current phase.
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

    //Page change listener (listen which page is opened)
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        // Keeps the dots, voice prompt, arrows and tracked position in step with the page. The
        // first time this phase's last page is reached, the flag is stored and the start button is
        // enabled.
        @Override
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;
            if(position == 0) { //If first page hide previous page button
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            if(position == fragments.size()-1) { //if last page hide next page button
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            if( phase == 0 && (preferences.getInstructionsL5ViewedPhase1() == false)
                    && position == (fragments.size()-1) ) { //If the last page is reached activate start button
                preferences.setInstructionsL5ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if( phase == 1 && (preferences.getInstructionsL5ViewedPhase2() == false)
                    && position == (fragments.size()-1) ) { //If the last page is reached activate start button
                preferences.setInstructionsL5ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
        @Override
        public void onPageScrolled(int i, float v, int i1) { }
        @Override
        public void onPageScrollStateChanged(int i) { }
    };
    //...END:PAGER...BEGIN: ACTIVITY LIFECYCLE...

    /**
     * Create the activity and show the instructions
     * @param savedInstanceState the activity saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the schedule flags before infoTest, since infoTest decides between the settings
        // screen and a direct start from isScheduled.
        super.onCreate(savedInstanceState);
        try {
            checkIsScheduled();
            infoTest();
        }
        catch(Exception e){
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Called whenever the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called whenever the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called whenever the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancels the timer, pauses the metronomes and releases the media player so nothing keeps
        // playing once the activity is gone.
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
        if (metronome != null) {
            Iterator<Metronome> iterator = metronomes.iterator();
            while(iterator.hasNext()){
                Metronome metronome = iterator.next();
                metronome.pause();
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onAllSensorsDisconnected() {
        // Clears both timing offsets so the next streaming session starts timing from zero.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        // Turns sensor logging on or off according to the shared write flag.
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        if(Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onAllSensorsStreaming() {
        // After a pause, the stored stop time becomes the total paused time. For a stop at 10000
        // and a resume at 13000 with nothing paused before, pauseOffset becomes 3000; a later
        // pause adds its length to that.
        if(offset == 0) {
            offset = System.currentTimeMillis();
        }
        if(pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean moreThanOnePair) {
        // Moves to connecting only when more than one sensor pair was found; otherwise the sensors
        // are disconnected.
        if (moreThanOnePair) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        }
        else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        // Keeps the previous total in oldPauseOffset and records the stop time for
        // onAllSensorsStreaming to turn into a duration.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... message) {
        // Only battery level changes are forwarded to listeners; other messages are ignored.
        if(message[0] instanceof SensorMessage) {
            switch ((SensorMessage) message[0]) {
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
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    /**
     * Method called when the connection to a sensor has been lost.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // Marks the connection as lost, which triggers the run's connection-lost listener, and
        // disconnects all sensors.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /**
     * To read the sensors signal and classify the movement of the left or right arm.
     */
    @Override
    public void onDataReceived(final HoopSensor.HoopDataFrame frame) {
        // Frames are dropped unless sensors are in use and the generator is streaming.
        if(Constants.SensorInfo.useSensors != "Yes")
            return;
        if(mSensorEventGenerator.getState() != SensorState.STREAMING)
            return;
        if(!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }
        // Builds the sample as timestamp, three gyroscope values and three accelerometer values. Y
        // comes first and X is negated in second place, and the raw values are multiplied by the
        // fixed factors shown: a raw gyroY of 160 becomes 10.0.
        float[] sensorEvent = {(float)frame.getTimestamp(),
                (float)frame.getGyroY()* 0.0625F,
                (float)-frame.getGyroX()* 0.0625F,
                (float)frame.getGyroZ()* 0.0625F,
                (float)frame.getAccelY()* 0.0005F,
                (float)-frame.getAccelX()* 0.0005F,
                (float)frame.getAccelZ()* 0.0005F};
        //Determine left / right
        boolean isLeft = Objects.equals(frame.getOriginatingSensor().toString().split(":")[0],
                Constants.SensorInfo.nameLeftSensor);
        // Each side's latest classifier output is published separately in Constants.
        String out = algorithm.classify(sensorEvent, isLeft);
        if (isLeft)
            Constants.Algorithms.outputL = out;
        else
            Constants.Algorithms.outputR = out;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 47789, approval marks Bluetooth permission as granted, and cancelling
        // shows a toast.
        if (requestCode == 47789) {
            switch (resultCode) {
                case RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For request code 61453, an empty result or a denied location permission only shows a
        // toast. Only the first result is checked, and a grant marks BLE permission as available.
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            }
            else {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String message = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])
                            || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                        message = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }

                    if(!"".equals(message)) {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Constants.SensorInfo.isBlePermission = true;
                }
            }
        }
    }

    /**
     * Applies the Montserrat font from assets to the spinner's selected view and to its dropdown
     * rows.
     */
    private class MyArrayAdapter extends ArrayAdapter<CharSequence> {

        public MyArrayAdapter(Context ctx, int txtViewResourceId) {
            super(ctx, txtViewResourceId);
        }

        @Override
        public TextView getView(int position, View cnvtView, ViewGroup prnt) {
            TextView textView = (TextView) super.getView(position, cnvtView, prnt);
            textView.setTypeface(Typeface.createFromAsset(getAssets(),
                    "fonts/Montserrat-Light.ttf"));
            return textView;
        }

        @Override
        public TextView getDropDownView(int position, View cnvtView, @NonNull ViewGroup prnt) {
            TextView textView = (TextView) super.getView(position, cnvtView, prnt);
            textView.setTypeface(Typeface.createFromAsset(getAssets(),
                    "fonts/Montserrat-Light.ttf"));
            return textView;
        }
    }

    /**
     * Create a new metronome object with the correspondent bpm
     * @param speed bpm
     */
    private void createNewMetronome(int speed){
        // Every metronome is built even when the metronome option is off, because its handler
        // drives the image changes and segment switches; only its sound values are set to 0.
        Metronome metronome = new Metronome(50, speed);
        metronome.setmHandler(getHandler());
        if (isMetronome) {
            metronome.setBeatSound(500.0);
            metronome.setSound(500.0);
        }
        else {
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }
        metronomes.add(metronome);
    }

    /**
     * launch the metronome
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        /**
         * Runs play on a background thread. When it returns, the metronome is stopped and cleared
         * only if the field still holds the same object, so a newer metronome set by update is not
         * cleared.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Metronome playing = metronome;
            if (playing != null) {
                int limit = playing.play();
                nbeats = (limit - 2);
                if (metronome == playing) {
                    cancel();
                }
            }
            return null;
        }
        /**
         * Also called directly by update on the main thread to stop and clear the current
         * metronome before the next segment starts.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * when a song ends, wait for the current metronome to stop and create a silent one
     */
    public void onCompletion(MediaPlayer mp) {
        // On a background thread, pauses the current metronome, waits until the launcher has
        // cleared the field, then installs a silent metronome at the current tempo.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (metronome != null) {
                    metronome.pause();
                    while(metronome != null) {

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
     * get handler to represent the messages and operations during the metronome.
     * @return the handler called on each beat
     */
    private Handler getHandler(){
        // Each handler counts the beats of one metronome. A beat advances the image through
        // entries 1 and 2, refreshes the feedback texts, and after bpm beats (about one minute)
        // calls update, unless the run is in its last segment.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if  (isPlay) {
                    counterAux++;
                    // counterAux reaches 1 on every beat, so counter advances once per beat and
                    // wraps from nMovements + 1 back to 1, which keeps entry 0 for the rest pose.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if (counter > nMovements){
                        counter = 1;
                    }
                    if (nMovements != 0) {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    if((timerCounter==bpm)&&(isPlay)) {
                        if(index<(nChanges-1)){
                            update();
                        }
                    }
                }
                // Half a beat in milliseconds: at 40 bpm, 60000 / 40 / 2 = 750 ms.
                Handler handler = new Handler();
                // re-enable the beep after half a beat
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                }, (60000/bpm/2));
            }
        };
    }

    /**
     * Method to play pre defined songs
     */
    private void playSong(){
        // The player is released and replaced on every call. The song string is resolved with no
        // default type, so it must name its resource type as well as the entry.
        if ( mediaPlayer == null )
            mediaPlayer = new MediaPlayer();

        String song = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(
                this,
                getResources().getIdentifier(
                        song,
                        null,
                        getPackageName()
                ));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * update patients results and the metronome index
     */
    private void update() {
        // Records the finished segment as completed before index moves, so getDurationChange
        // reports that segment's length. Statistics are not reset here, so each later row carries
        // counts gathered since the phase began.
        isExerciseCompleted = true;
        getTestResult();
        if ( metronome != null ) {
            metronome.pause();
        }
        if ( metronomeLauncher != null ) {
            metronomeLauncher.cancel();
        }
        index++;

        if(mediaPlayer!=null) {
            mediaPlayer.stop();
        }

        if(isMusic) {
            playSong();
        }

        // The next segment's tempo, song and metronome are all chosen by the new index. The
        // metronome starts after the same delay as at the start of the run.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);

        metronomeLauncher = new launchMetronome();

        //Launch the next metronome after a short delay
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME){
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
        // Clears the beat count so the new segment again runs for bpm beats.
        timerCounter = 0;
    }

    /**
     * To close all opened threads and stops the streaming.
     */
    @Override
    public void onBackPressed() {
        // Leaves the exercise from any screen: stops sound and streaming, records and writes any
        // results not yet stored, moves the sensor files, and returns to the menu with EXIT set
        // and the activities above it cleared.
        super.onBackPressed();
        if(speak != null){
            speak.shutdown();
        }
        if (metronome != null) {
            Iterator<Metronome> iterator = metronomes.iterator();
            while(iterator.hasNext()){
                Metronome metronome = iterator.next();
                metronome.pause();
            }
        }
        if (tones != null)
            tones.stopTone();
        if (mediaPlayer != null)
            mediaPlayer.stop();
        // As with the back button during a run, the row is marked not completed and the file is
        // written before returning to the menu. A finished phase's row is not stored again, and
        // the file is written only while it holds rows not yet written (between phases).
        isExerciseCompleted = false;
        if (Constants.SensorInfo.useSensors == "Yes")
            mServiceManager.stopStreaming();

        // Adds a row only if no end screen has already recorded this phase.
        if (Constants.Statistics.leftBPM != null && Constants.Statistics.rightBPM != null && !isResultSaved) {
            getTestResult();
        }
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs","lateral");
        }
        if (Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();

        Intent intent;
        if(isScheduled){
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
