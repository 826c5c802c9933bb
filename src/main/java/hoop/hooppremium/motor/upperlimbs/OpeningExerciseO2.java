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
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/***
 * Description: This class implements the OpenYourArm exercise.
 * The exercise consists of two phases:
 * - Open and close the right arm
 * - Open and close the left arm
 */

public class OpeningExerciseO2 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {
    /**
     * test is the fixed suffix of the result file name built by getFilenameExercise; LOGGER_TAG
     * prefixes every log line of this screen.
     */
    private String LOGGER_TAG = "LOGGER_TAG OpeningExerciseO2:", test = "OpenYourArm.csv";
    /**
     * Column header of the result file. Its 20 columns are in the same order as the values
     * getTestResult appends to each row, so adding a column means changing both places.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, " +
            "left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, " +
            "right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled" + "\r\n";
    /**
     * exercisesBPM holds one beat rate per started minute, filled by setExerciseRhythms.
     * moveInstruction holds three drawables: index 0 is the starting pose, and indexes 1 to
     * nMovements are cycled by the beat handler.
     */
    private int[] exercisesBPM, moveInstruction;
    private ImageView images;
    private MediaPlayer mediaPlayer;
    /**
     * Instruction pages for the pager. They are rebuilt each time infoTest runs, so they always
     * match the current phase.
     */
    private ArrayList<Fragment> fragments;
    /**
     * songs and metronomes run parallel to exercisesBPM: entry i is used during minute segment i
     * and is selected through index.
     */
    private ArrayList<String> songs;
    private ArrayList<Metronome> metronomes;
    private SensorFoundCallback mSensorFoundCallback;
    private ViewPager mPager;
    private Preferences preferences;
    /**
     * nbeats is derived from the metronome's play() result when it returns. The six in-time and
     * out-of-time counters are filled by updateStatistics and reset by restartStatistics. The
     * totals are computed by the feedback methods.
     */
    private int nbeats = 0, totalLeftMovements, totalRightMovements, leftErrorsInTime, leftErrorsOutOfTime, rightErrorsInTime, rightErrorsOutOfTime;
    /**
     * isExerciseCompleted is written into each result row. It is true when a segment or the
     * countdown ran out, and false when the user stopped or left early.
     */
    private boolean isExerciseCompleted = false, isMetronome, isMusic;
    /**
     * Set once an end screen has recorded the phase row, so onBackPressed does not append that row
     * a second time.
     */
    private boolean isResultSaved = false;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * REFRESH_TIMER_MILLISECONDS is the countdown tick. DISABLE_TIME_MILLISECONDS is compared with
     * enableCounter, which counts those ticks, so the stop button returns after five ticks, about
     * five seconds. rhythm is the spinner position from 0 to 3, and duration is the whole exercise
     * length in milliseconds.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000, rhythm, DISABLE_TIME_MILLISECONDS = 5, duration,
            lastLeftPosition, lastRightPosition, leftMovementsInTime, leftMovementsOutOfTime, rightMovementsInTime, rightMovementsOutOfTime, enableCounter;
    /**
     * Wait, in milliseconds, between starting the song and launching the metronome, used by both
     * restart and update.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    /**
     * isPlay is true while the countdown runs; the beat handler only counts and refreshes the
     * screen while it is set. isScheduled comes from the intent and makes the run skip the
     * customization form.
     */
    private boolean isPlay = false, isScheduled = false;
    private PagerAdapter mPagerAdapter;
    /**
     * Countdown of the whole exercise. It is kept so that init, finishExercise and onDestroy can
     * cancel it.
     */
    private CountDownTimer timer = null;
    private Button playButton, buttonStart, buttonBack, buttonPreferences, buttonLastPage, buttonNextPage, buttonRepeat;
    /**
     * Phase 0 trains the right arm and phase 1 the left; maxPhase is the number of phases. counter
     * is the current moveInstruction index and cycles from 1 to nMovements, with counterAux as its
     * per-beat step.
     */
    private int currentInstructionPosition, phase = 0, maxPhase = 2, nMovements = 2, counter = 0, counterAux = 0; //nMovements = 0 -> do not move
    /**
     * leftBPM and rightBPM collect the milliseconds between successive position changes of each
     * arm. Their means go into columns 14 and 15 of the result row.
     */
    private ArrayList<Double> leftBPM, rightBPM, totalLeftTimes, totalRightTimes;
    private TextView feedback, timeFeedback, tvTimer, tvDots, tvMinutes, tvSeconds;
    /**
     * nChanges is the number of minute segments (the length of exercisesBPM), index is the segment
     * now playing, and timerCounter counts the beats heard in that segment.
     */
    private int nChanges = 1, index = 0, timerCounter;
    private Metronome metronome = null;
    /**
     * Beat rate of the segment now playing. It is also mirrored into Constants.SensorInfo.bpm for
     * the shared algorithm code.
     */
    private int bpm = 40;
    private Handler beepHandler = new Handler();
    /**
     * Cleared on every beat message and set again half a beat later by the beat handler.
     */
    private Boolean beep = false;
    /**
     * The service manager and event generator are taken from Constants.Portabiles in initService
     * and handed back there when the exercise finishes.
     */
    private BleServiceManager mServiceManager;
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * The listener objects are kept so they can be removed before being re-added, and again in
     * onDestroy.
     */
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Wall-clock times, in milliseconds, of the last position change of each arm; the next
     * interval for that arm is measured from them.
     */
    private double lastLeftTimestamp, lastRightTimestamp;
    /**
     * offset is the time streaming first started. pauseOffset and oldPauseOffset build the total
     * time streaming was stopped; see onStopStreaming and onAllSensorsStreaming.
     */
    private long offset, pauseOffset, oldPauseOffset;
    /**
     * A new launcher is created for each segment, because an AsyncTask instance can be executed
     * only once.
     */
    private launchMetronome metronomeLauncher;
    private Algorithms algorithm;
    /**
     * Marks that the first streamed frame's timestamp has already been stored in
     * Constants.Portabiles.startTimestamp.
     */
    private boolean isFirstTimestampCollected = false;

    /**
     * Sets the view with the explanation of the exercise.
     */
    private void infoTest() {
        // Every step below runs inside one try block. An exception stops building the screen at
        // that point and is only logged.
        try {
            this.setContentView(R.layout.instructions_body_movements);
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            // Repeat speaks the text of the page currently shown once more.
            buttonRepeat.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            setVoiceInstructions(currentInstructionPosition);
                        }
                    }
            );

            // A relaunch of this screen with the EXIT extra set asks the activity to close.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            // The fragment list must be filled before the adapter and setDots read its size.
            fragments = new ArrayList<>();
            setInstructions();
            // The first page is spoken here; later pages are spoken by onPageSelected as the
            // patient swipes.
            speak.speakFlush(getResources().getString(R.string.opening_initial));
            // Start the sensor services
            if (Constants.SensorInfo.useSensors == "Yes") {
                // Registers this screen as the callback of the shared sensor service and adds the
                // streaming listener.
                initService();
            }
            else {
                // Without sensors, the blank names make getTestResult report both sensors as not
                // connected.
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }
            // The shared output folder and exercise type must be set before any results or sensor
            // files are handled.
            setPath();
            setParameters();
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Highlights the first of the three page dots.
            setDots(0);
            // Tracks the page shown. onPageSelected updates it, and the arrows and the repeat
            // button read it.
            currentInstructionPosition = 0;
            // Chooses the movement images for the current phase before start() shows the first
            // one.
            setMoves();
            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            // Hidden on the first page; onPageSelected shows or hides both arrows as the page
            // changes.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Moves back only when a previous page exists. Speech is silenced
                            // first so the new page's text is not mixed with the old one.
                            if(currentInstructionPosition > 0)
                            {
                                if(speak != null)
                                    speak.silence();
                                setDots(currentInstructionPosition-1);
                                mPager.setCurrentItem(currentInstructionPosition-1);
                            }
                        }
                    }
            );
            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v) {
                            // Moves forward only up to the last page, also silencing the old
                            // page's speech first.
                            if(currentInstructionPosition < fragments.size()-1)
                            {
                                if(speak != null)
                                    speak.silence();
                                setDots(currentInstructionPosition+1);
                                mPager.setCurrentItem(currentInstructionPosition+1);
                            }
                        }
                    }
            );
            // In this layout the start button has the id buttonStart. It is held as
            // buttonPreferences because, for unscheduled runs, it leads to the customization form.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);
            // The start button stays disabled and grey until the patient has reached the last
            // instruction page of this phase once. That flag is kept in Preferences, so later runs
            // enable the button straight away; opcl enables it when the last page is selected.
            if(phase == 0 && !preferences.getInstructionsO2ViewedPhase1()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else if(phase == 1 && !preferences.getInstructionsO2ViewedPhase2()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            buttonPreferences.setOnClickListener(
                    new Button.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // If not custom schedule, then it can be customized
                            if(!isScheduled)
                                selectPreferences();
                            else {
                                // A scheduled run takes its settings from the intent, so it goes
                                // directly to the exercise screen.
                                initParameters();
                                start();
                            }
                        }
                    }
            );
        }
        catch(Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Checks if exercise is programed according to user schedule
     */
    private void checkIsScheduled() {
        // The intent must carry an isScheduled extra. If the extras or that key are missing,
        // toString throws; onCreate catches and logs this before infoTest runs.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        // A scheduled run always uses both metronome and music. Its duration extra is in seconds,
        // so 90 becomes 90000 ms.
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Sets the view in which the patient can customize the parameters of the exercise.
     */
    private void selectPreferences() {
        // Replaces the instruction screen with the customization form and silences the instruction
        // speech.
        this.setContentView(R.layout.customize_motor_exercise);
        if (speak != null)
            speak.silence();

        buttonBack = (Button)findViewById(R.id.buttonBack);
        // The back button is hidden on this form, but its listener still stops audio and
        // streaming, moves the sensor files and returns to the instructions.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(
                new Button.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (speak != null)
                            speak.shutdown();
                        // All metronomes are paused only when a current one exists.
                        if (metronome != null){
                            for(Metronome metronome : metronomes)
                                metronome.pause();
                        }
                        if(tones!=null)
                            tones.stopTone();
                        if(mediaPlayer != null)
                            mediaPlayer.stop();
                        isExerciseCompleted = false;

                        // Stop streaming
                        if (Constants.SensorInfo.useSensors == "Yes") {
                            mServiceManager.stopStreaming();
                        }

                        if (Constants.SensorInfo.useSensors == "Yes")
                            moveSensorsFiles();

                        infoTest();
                    }
                }
        );
        TextView tvMetronome = (TextView)findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = (Switch)findViewById(R.id.swMetronome);
        TextView tvMusic = (TextView)findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch)findViewById(R.id.swMusic);
        TextView tvSpeed = (TextView)findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner)findViewById(R.id.spinner);
        // The rhythm spinner lists R.array.exercisesRhythm. Its position is later read as rhythm:
        // 0, 1 and 2 give 30, 40 and 50 BPM, and 3 gives a random mix (see setExerciseRhythms).
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);
        TextView tvDuration = (TextView)findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);
        tvMinutes = (TextView)findViewById(R.id.tvMinutes);
        // The duration starts at 01:00; the two buttons below change it in 5-second steps.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView)findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);
        ImageButton bLess = (ImageButton)findViewById(R.id.ibLess);
        bLess.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Integer currentDuration = getCurrentDuration();
                        // Lowering stops at 30 seconds: 35 becomes 30, but 30 stays 30. The total
                        // is then split back into zero-padded minutes and seconds, so 95 s shows
                        // as 01 and 35.
                        if (currentDuration >= 35)
                            currentDuration = (currentDuration - 5);
                        Integer currentMinutes = currentDuration / 60;
                        Integer currentSeconds = currentDuration - (currentMinutes * 60);
                        String newMinutes;
                        String newSeconds;
                        if (currentMinutes < 10)
                            newMinutes = "0" + currentMinutes;
                        else
                            newMinutes = String.valueOf(currentMinutes);
                        if (currentSeconds < 10)
                            newSeconds = "0" + currentSeconds;
                        else
                            newSeconds = String.valueOf(currentSeconds);
                        tvMinutes.setText(newMinutes);
                        tvSeconds.setText(newSeconds);
                    }
                }
        );
        ImageButton bMore = (ImageButton)findViewById(R.id.ibMore);
        bMore.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Integer currentDuration = getCurrentDuration();
                        // Raising stops at 600 seconds: 595 becomes 600, and 600 stays 600, shown
                        // as 10:00.
                        if (currentDuration <= 595)
                            currentDuration = currentDuration + 5;
                        Integer currentMinutes = currentDuration / 60;
                        Integer currentSeconds = currentDuration - (currentMinutes * 60);
                        String newMinutes;
                        String newSeconds;
                        if (currentMinutes < 10)
                            newMinutes = "0" + currentMinutes;
                        else
                            newMinutes = String.valueOf(currentMinutes);
                        if (currentSeconds < 10)
                            newSeconds = "0" + currentSeconds;
                        else
                            newSeconds = String.valueOf(currentSeconds);
                        tvMinutes.setText(newMinutes);
                        tvSeconds.setText(newSeconds);
                    }
                }
        );
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        speak.silence();
                        // The switch states decide whether createNewMetronome gives the metronomes
                        // sound and whether restart plays music.
                        if(metronomeSwitch.isChecked())
                            isMetronome = true;
                        else
                            isMetronome = false;
                        if(musicSwitch.isChecked())
                            isMusic = true;
                        else
                            isMusic = false;
                        // The duration is converted to milliseconds, so 01:30 gives (1*60+30)*1000
                        // = 90000.
                        rhythm = spinner.getSelectedItemPosition();
                        duration = ((Integer.valueOf(tvMinutes.getText().toString()) * 60) + Integer.valueOf(tvSeconds.getText().toString())) * 1000;
                        initParameters();
                        start();
                    }
                }
        );
    }

    /**
     * Initializes parameters
     */
    private void initParameters() {
        // setRhythms must run first, because it reads duration, rhythm and the duration fields to
        // size exercisesBPM, songs and metronomes. The counters and the shared algorithm and
        // statistics state are then reset, so a new run starts from zero.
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
     * Calculates exercise duration in seconds
     * @return - an Integer representing the exercise duration in seconds
     */
    private int getCurrentDuration() {
        // Reads the two text fields as minutes and seconds: 01 and 30 give 90.
        int result;
        result = Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
        return Integer.valueOf(result);
    }

    /**
     * Sets the different rhythms of the exercise
     */
    private void setRhythms() {
        int nDuration, aux;

        // If scheduled, the duration is different
        if (isScheduled) {
            // Scheduled runs never show the form, so the minute count comes from duration. For
            // 90000 ms that is 1 whole minute plus 30 leftover seconds, giving 2 segments.
            nDuration = duration / 60000;
            aux = (duration / 1000) - (nDuration * 60);
            if (aux != 0)
                nDuration++;
        } else {
            // From the form, any seconds other than 00 add a started minute: 01:30 gives 2
            // segments and 01:00 gives 1. The form fields exist only after selectPreferences.
            nDuration = Integer.parseInt(tvMinutes.getText().toString());
            if (!"00".equals(tvSeconds.getText().toString()))
                nDuration++;
        }

        // One rhythm for each started minute of the exercise
        exercisesBPM = new int[nDuration];
        // nChanges must equal the array length. setSongs loops over it, and the beat handler uses
        // it to stop advancing after the last segment.
        nChanges = nDuration;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Sets the exercises values according the user preferences
     */
    private void setExerciseRhythms() {
        int minBpm, j;

        // 40 is kept when rhythm is outside 0 to 3.
        minBpm = 40;

        // Assign a cadence to each minute for the exercise
        if (isScheduled) {
            // Scheduled runs use the intent's bpm extra for every minute.
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (j = 0; j < exercisesBPM.length; j++)
                exercisesBPM[j] = bpm;
        }
        else {
            if (rhythm == 3) {
                for (j = 0; j < exercisesBPM.length; j++) {
                    // Random mode draws 30, 40 or 50 BPM independently for each minute, so
                    // neighbouring minutes may share the same rate.
                    int random = new Random().nextInt(3);
                    int bpm = 0;
                    if (random == 0) {
                        bpm = 30;
                    } else if (random == 1) {
                        bpm = 40;
                    } else {
                        bpm = 50;
                    }
                    exercisesBPM[j] = bpm;
                }
            } else {
                // Spinner positions 0, 1 and 2 select a constant 30, 40 or 50 BPM for every
                // minute.
                if (rhythm == 0)
                    minBpm = 30;
                else if (rhythm == 1)
                    minBpm = 40;
                else if (rhythm == 2)
                    minBpm = 50;
                for (j = 0; j < exercisesBPM.length; j++) {
                    exercisesBPM[j] = minBpm;
                }
            }
        }

        // The exercise starts with the first rhythm
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Sets the songs of the exercise
     */
    private void setSongs() {
        String[] music = Constants.Music.music;
        String selectedSong;
        int i, random;

        // Picks one random entry of Constants.Music.music per minute segment, and the same song
        // may be picked more than once. An empty music list would make nextInt throw.
        songs = new ArrayList<>();
        for(i = 0; i < nChanges; i++) {
            random = new Random().nextInt(music.length);
            selectedSong = music[random];
            songs.add(selectedSong);
        }
    }

    /**
     * Sets the metronome of the exercise
     */
    private void setMetronomes() {
        // One metronome per segment, in the same order as exercisesBPM, so metronomes.get(index)
        // matches exercisesBPM[index]. isMetronome must already be set, because it decides each
        // metronome's sound values at creation.
        metronomes = new ArrayList<>();
        for(int bpm : exercisesBPM)
            createNewMetronome(bpm);
    }

    /**
     * Starts the service of the plugged sensors.
     */
    private void initService(){
        // Reuses the service manager and event generator shared through Constants.Portabiles, so
        // connections made on an earlier screen carry over.
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        // Removing the previous listener first keeps repeated calls, since infoTest runs once per
        // phase, from registering several streaming listeners.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener =
                new SensorEventListener()
                {
                    @Override
                    public void onSensorStateChange(AbstractSensor sensor, SensorState state)
                    {
                        // The flag is set from the generator's overall state, not from the sensor
                        // passed in. playButtonListener starts the exercise only once the flag is
                        // set.
                        if(mSensorEventGenerator.getState() == SensorState.STREAMING)
                            Constants.SensorInfo.isSensorsStreaming = true;
                    }
                    @Override
                    public void onSensorMessage(AbstractSensor sensor, SensorMessage message)  {
                    }
                }
        );
    }

    private void initAlgorithm() {
        // Clears the shared start timestamp, then creates the classifier for this exercise type
        // with the shared window size. onDataReceived feeds every streamed frame to it.
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(this.getApplicationContext(),"OpeningO2",Constants.Algorithms.winSize);
    }


    /**
     * Sets the filepath in which the result of this exercise will be saved.
     */
    private void setPath() {
        // Relative folder under external storage; a non-empty current user adds a subfolder.
        // moveSensorsFiles moves the sensor recordings into this folder.
        Constants.Files.filepath = "HOOP/motor/upperlimbs/opening";
        if (Constants.Files.current_user != null && Constants.Files.current_user != "")
            Constants.Files.filepath += "/" + Constants.Files.current_user;
    }

    /**
     * Sets the parameters needed in order to calculate the statistics
     */
    private void setParameters() {
        // Tells the shared algorithm code which exercise is running.
        Constants.Algorithms.exerciseType = "OpeningO2";
    }

    /**
     * Loads the instructions of this exercise.
     */
    private void setInstructions(){
        // Builds three pages: introduction, open the arm and close the arm. The phase picks
        // right-arm texts and images for phase 0 and left-arm ones otherwise. Each bundle holds
        // string and drawable ids for MotorTrainingInstruction.
        Bundle instruction1 = new Bundle();
        if(phase == 0)
            instruction1.putInt("title", R.string.ot2_instructions_firstPhase);
        else
            instruction1.putInt("title", R.string.ot2_instructions_secondPhase);
        instruction1.putInt("instruction", R.string.opening_initial);
        instruction1.putInt("image", R.drawable.openinginstruction1);
        MotorTrainingInstruction mti1 = new MotorTrainingInstruction();
        mti1.setArguments(instruction1);
        Bundle instruction2 = new Bundle();
        if(phase == 0) {
            instruction2.putInt("title", R.string.ot2_instructions_firstPhase);
            instruction2.putInt("instruction", R.string.opening_open_right_arm);
            instruction2.putInt("image", R.drawable.openinginstruction3);
        }
        else {
            instruction2.putInt("title", R.string.ot2_instructions_secondPhase);
            instruction2.putInt("instruction", R.string.opening_open_left_arm);
            instruction2.putInt("image", R.drawable.openinginstruction4);
        }
        MotorTrainingInstruction mti2 = new MotorTrainingInstruction();
        mti2.setArguments(instruction2);
        Bundle instruction3 = new Bundle();
        if(phase == 0) {
            instruction3.putInt("title", R.string.ot2_instructions_firstPhase);
            instruction3.putInt("instruction", R.string.opening_close_right_arm);
            instruction3.putInt("image", R.drawable.openinginstruction1);
        }
        else {
            instruction3.putInt("title", R.string.ot2_instructions_secondPhase);
            instruction3.putInt("instruction", R.string.opening_close_left_arm);
            instruction3.putInt("image", R.drawable.openinginstruction1);
        }
        MotorTrainingInstruction mti3 = new MotorTrainingInstruction();
        mti3.setArguments(instruction3);
        // The order added here is the page order. setVoiceInstructions speaks by the same
        // positions 0, 1 and 2.
        fragments.add(mti1);
        fragments.add(mti2);
        fragments.add(mti3);
    }

    /**
     * Sets the view in which the patient can play/stop the exercise. Also, sets the different buttons/texts to be shown.
     */
    private void start() {
        try {
            // Shows the exercise screen with the play button idle. Nothing plays until
            // playButtonListener calls startExercise.
            this.setContentView(R.layout.body_movement_exercise);
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(
                    new Button.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Back leaves the exercise: audio and streaming stop, the pending
                            // phase row is added, the file is written when storage is enabled, and
                            // the menu the run came from is opened.
                            if (speak != null)
                                speak.shutdown();
                            if (metronome != null) {
                                metronome.pause();
                            }
                            if (tones != null)
                                tones.stopTone();
                            if (mediaPlayer != null)
                                mediaPlayer.stop();
                            isExerciseCompleted = false;

                            // Stop streaming
                            if (Constants.SensorInfo.useSensors == "Yes")
                                mServiceManager.stopStreaming();
                            // leftBPM and rightBPM are null only before restartStatistics has run,
                            // that is, before any exercise was prepared.
                            if ((leftBPM != null) && (rightBPM != null))
                                getTestResult();
                            if (preferences.getMotorStorage())
                                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");
                            if (Constants.SensorInfo.useSensors == "Yes")
                                moveSensorsFiles();
                            Intent intent;
                            // Scheduled runs return to the recommendations screen; others return
                            // to the upper-limb menu.
                            if (isScheduled)
                                intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                            else
                                intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                            // CLEAR_TOP removes activities above the menu if it is already in the
                            // task; EXIT is the extra that infoTest checks.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                            finish();
                        }
                    }
            );
            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            images = (ImageView) findViewById(R.id.imgInstructions);
            // Shows the starting pose; when nMovements is 0, no images are used.
            if (nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Begins the exercise
     */
    private void startExercise() {
        // The stop button starts disabled and is re-enabled after a few countdown ticks, so a
        // quick second tap cannot end the run at once.
        this.playButton.setBackgroundResource(R.drawable.button_round_stop);
        this.playButton.setEnabled(false);
        this.playButton.setText(R.string.finish);
        // restart cancels any previous countdown, starts the music and schedules the metronome.
        this.restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Overrides the zeros set by restartStatistics. Without this, the first interval of each
        // arm would be the whole epoch time in milliseconds.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes") {
            // A fresh connection-lost listener replaces any from an earlier run. When the
            // generator reports CONNECTION_LOST, both sensor names are blanked, so the result row
            // records the sensors as not connected.
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener =
                    new SensorEventListener()
                    {
                        @Override
                        public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                            if((mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST)) {
                                Constants.SensorInfo.nameLeftSensor = "";
                                Constants.SensorInfo.nameRightSensor = "";
                            }
                        }
                        @Override
                        public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
                        }
                    }
            );
        }

        // Counts down the whole exercise, not one minute segment; segment changes come from the
        // beat handler.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secondsUntilFinished, minutesUntilFinished;
                String minutesUntilFinishedString, secondsUntilFinishedString;
                // Formats the remaining time as mm:ss: 89500 ms gives 89 s, which is 1 minute and
                // 29 seconds, shown as 01:29.
                secondsUntilFinished = (int) (millisUntilFinished / 1000);
                minutesUntilFinished = secondsUntilFinished / 60;
                minutesUntilFinishedString = (minutesUntilFinished > 9 ? String.valueOf(minutesUntilFinished) : "0" + String.valueOf(minutesUntilFinished));
                secondsUntilFinished = (int) (secondsUntilFinished - (minutesUntilFinished * 60));
                secondsUntilFinishedString = (secondsUntilFinished > 9 ? String.valueOf(secondsUntilFinished) : "0" + String.valueOf(secondsUntilFinished));
                tvTimer.setText(minutesUntilFinishedString + ":" + secondsUntilFinishedString);

                // We wait some seconds before enabling the play button again
                enableCounter++;
                // With 1000 ms ticks, the fifth tick comes about five seconds in. enableCounter is
                // reset only by initParameters and onFinish.
                if (enableCounter == DISABLE_TIME_MILLISECONDS)
                    playButton.setEnabled(true);
            }

            @Override
            public void onFinish() {

                // Pauses every metronome, including the current one. isExerciseCompleted is true,
                // so the row marks a run that reached its full time.
                for(Metronome metronome : metronomes)
                    metronome.pause();
                if(mediaPlayer != null)
                   mediaPlayer.stop();
                if(metronome != null)
                metronome.pause();
                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;
                // After phase 0 the between-phase screen is shown. The last phase also stops
                // streaming, writes the file when storage is on, moves the sensor files and shows
                // the final screen.
                if(phase < (maxPhase - 1))
                    finishPhase();
                else {
                    if (Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();
                    if (preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");
                    if (Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();
                    finishTest();
                }
            }
        }.start();
    }

    /**
     * Initializes the exercise
     */
    private void restart() {
        // Cancels the old countdown before startExercise creates a new one.
        init();
        if(isMusic)
            playSong();
        // index selects the segment. It is 0 here because the next-phase button and
        // restartExercise reset it.
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        // A one-shot timer delays the metronome by DELAY_TIME_START_METRONOME (1500 ms) after the
        // song starts, then the launcher runs play() in the background.
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME)
        {
            public void onFinish()
            {
                metronomeLauncher.execute();
            }
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Cancels the timer if it was previously initialized.
     */
    private void init(){
        if(timer != null)
            timer.cancel();
    }

    private void setMoves() {
        // Phase 0 shows the right-arm open image at index 1, and phase 1 shows the left-arm one.
        // Indexes 0 and 2 are the same closed pose, so as counter goes 1, 2, 1, 2 the screen
        // alternates between open and closed.
        maxPhase = 2;
        nMovements = 2; // nMovements = 0 -> do not move (only sound)
        if(phase == 0)
            moveInstruction = new int[]{R.drawable.openingmove1, R.drawable.openingmove3, R.drawable.openingmove1};
        else
            moveInstruction = new int[]{R.drawable.openingmove1, R.drawable.openingmove4, R.drawable.openingmove1};
    }

    /**
     * Finishes the exercise when the user stops it.
     */
    private void finishExercise() {
        // A user stop records the row with isExerciseCompleted false. In the last phase, the
        // service and generator are also handed back to Constants and the streaming flag is
        // cleared, so the next screen finds them idle.
        this.playButton.setBackgroundResource(R.drawable.button_round_play);
        for(Metronome metronome : metronomes)
            metronome.pause();

        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null)
            mediaPlayer.stop();
        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        getTestResult();
        if(phase < (maxPhase - 1))
            finishPhase();
        else {
            if (Constants.SensorInfo.useSensors == "Yes")
                mServiceManager.stopStreaming();
            if (preferences.getMotorStorage())
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");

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
     * Gets the results of the test.
     */
    private void getTestResult() {
        // Copies each arm's interval list into an array for Statistics. The mean is formatted with
        // two decimals in the English locale, so the CSV always uses a dot as decimal separator.
        double[] leftData = new double[leftBPM.size()];
        for(int i = 0; i < leftBPM.size(); i++)
            leftData[i] = Double.valueOf(leftBPM.get(i).doubleValue());
        Statistics leftTimes = new Statistics(leftData);
        String leftTimesString = String.format(Locale.ENGLISH, "%.2f", leftTimes.getMean());

        double[] rightData = new double[rightBPM.size()];
        for(int i = 0; i < rightBPM.size(); i++)
            rightData[i] = Double.valueOf(rightBPM.get(i).doubleValue());
        Statistics rightTimes = new Statistics(rightData);
        String rightTimesString = String.format(Locale.ENGLISH, "%.2f", rightTimes.getMean());

        StringBuilder result = new StringBuilder();
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A sensor counts as connected when its shared name is neither blank nor null. The names
        // are blanked when sensors are not used or the connection was lost.
        boolean isLeftSensorConnected = (Constants.SensorInfo.nameLeftSensor != "") && (Constants.SensorInfo.nameLeftSensor != null);
        boolean isRightSensorConnected = (Constants.SensorInfo.nameRightSensor != "") && (Constants.SensorInfo.nameRightSensor != null);
        // Values are appended in the header's column order. bpm is the current segment's rate, and
        // getDurationChange gives that segment's length in ms.
        result.append(currentDate + ", "). //0
                append(String.valueOf(phase) + ", "). //1
                append(bpm + ", "). //2
                append(String.valueOf(getDurationChange()) + ", "). //3
                append(Boolean.toString(isMetronome) + ", "). //4
                append(Boolean.toString(isMusic) + ", "). //5
                append(String.valueOf(leftMovementsInTime) + ", "). //6
                append(String.valueOf(leftMovementsOutOfTime) + ", "). //7
                append(String.valueOf(leftErrorsInTime) + ", "). //8
                append(String.valueOf(leftErrorsOutOfTime) + ", "). //9
                append(String.valueOf(rightMovementsInTime) + ", "). //10
                append(String.valueOf(rightMovementsOutOfTime) + ", "). //11
                append(String.valueOf(rightErrorsInTime) + ", "). //12
                append(String.valueOf(rightErrorsOutOfTime) + ", "). //13
                append(leftTimesString +  ", "). //14
                append(rightTimesString +  ", "). //15
                append(Boolean.toString(isLeftSensorConnected) + ", "). //16
                append(Boolean.toString(isRightSensorConnected) + ", "). //17
                append(Boolean.toString(isExerciseCompleted) + ", "). //18
                append(Boolean.toString(isScheduled) + "\r\n"); //19
        // Rows collect in the inherited results list across segments and phases.
        this.results.add(String.valueOf(result));
    }

    /**
     * Gets the name of the resulting file in which the exercise results are saved.
     * @return a String with the filename.
     */
    private String getFilenameExercise() {
        // The name is O2_, then the current time as yyyy_MM_dd_HH_mm_ss, then the suffix held in
        // test, so each write gets a name from its own moment.
        return "O2_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + test;
    }

    /**
     * Gets the feedback message of the results of the test.
     * @return a String with the feedback message.
     */
    private String getFeedbackMessage() {
        // Without sensors, the generic end message is always returned.
        String message = getResources().getString(R.string.endTestMessage);
        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] leftData = new double[leftBPM.size()];
            for(int i = 0; i < leftBPM.size(); i++)
                leftData[i] = Double.valueOf(leftBPM.get(i).doubleValue());
            Statistics leftTimes = new Statistics(leftData);
            leftTimes.getMean();

            double[] rightData = new double[rightBPM.size()];
            for(int i = 0; i < rightBPM.size(); i++)
                rightData[i] = Double.valueOf(rightBPM.get(i).doubleValue());
            Statistics rightTimes = new Statistics(rightData);
            rightTimes.getMean();

            // The totals are also stored in the fields, because updateLastResults saves them
            // afterwards.
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int leftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int rightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            // Phase 0 is judged on the right arm and phase 1 on the left. Beating the last run in
            // moves, errors or in-time moves gives the best-result message. Reaching or passing a
            // stored best switches to the record message and saves the new best. For example, with
            // last 10, best 12 and 12 moves now, the result is the record message with best kept
            // at 12.
            if (this.phase == 0) {
                if (totalRightMovements > preferences.getLastCorrectResultO2Phase1() || rightErrors < preferences.getLastErrorsResultO2Phase1() || rightMovementsInTime > preferences.getLastMRTResultO2Phase1())
                    message = getResources().getString(R.string.feedback_newBestResult);
                if (totalRightMovements >= preferences.getBestCorrectResultO2Phase1()) {
                    preferences.setBestCorrectResultO2Phase1(totalRightMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if (rightMovementsInTime >= preferences.getBestMRTResultO2Phase1()) {
                    preferences.setBestMRTResultO2Phase1(rightMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (totalLeftMovements > preferences.getLastCorrectResultO2Phase2() || leftErrors < preferences.getLastErrorsResultO2Phase2() || leftMovementsInTime > preferences.getLastMRTResultO2Phase2())
                    message = getResources().getString(R.string.feedback_newBestResult);
                if (totalLeftMovements >= preferences.getBestCorrectResultO2Phase2()) {
                    preferences.setBestCorrectResultO2Phase2(totalLeftMovements);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                if(leftMovementsInTime >= preferences.getBestMRTResultO2Phase2()) {
                    preferences.setBestMRTResultO2Phase2(leftMovementsInTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return message;
    }

    /**
     * Gets the feedback image of the results of the test.
     * @return a resource with the feedback image.
     */
    private int getFeedbackImage() {
        // The clap image is the default and the only one without sensors. Beating the last results
        // gives the diploma, and strictly beating the stored best gives the award. The end screens
        // call this before getFeedbackMessage, so it still compares with the best from before this
        // run: with best 12 and 13 moves now, the award shows and only then is 13 saved.
        Integer image = R.drawable.clap;
        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (this.phase == 0) {
                if (totalRightMovements > preferences.getLastCorrectResultO2Phase1() || rightMovementsInTime > preferences.getLastMRTResultO2Phase1())
                    image = R.drawable.icon_diploma;
                if (totalRightMovements > preferences.getBestCorrectResultO2Phase1() || rightMovementsInTime > preferences.getBestMRTResultO2Phase1())
                    image = R.drawable.icon_award;
            } else {
                if (totalLeftMovements > preferences.getLastCorrectResultO2Phase2() || leftMovementsInTime > preferences.getLastMRTResultO2Phase2())
                    image = R.drawable.icon_diploma;
                if (totalLeftMovements > preferences.getBestCorrectResultO2Phase2() || leftMovementsInTime > preferences.getBestMRTResultO2Phase2())
                    image = R.drawable.icon_award;
            }
        }
        return image;
    }

    private void updateLastResults() {
        // Stores this phase's totals as the last results the next run is compared with. It is
        // called after the feedback methods, which compute totalRightMovements and
        // totalLeftMovements. Error counts are not stored here.
        if(this.phase == 0) {
            preferences.setLastCorrectResultO2Phase1(totalRightMovements);
            preferences.setLastMRTResultO2Phase1(rightMovementsInTime);
        }
        else {
            preferences.setLastCorrectResultO2Phase2(totalLeftMovements);
            preferences.setLastMRTResultO2Phase2(leftMovementsInTime);
        }
    }

    private int getDurationChange() {
        // Length in ms of the segment at index: full segments are 60000, and the last one gets
        // what remains. With duration 90000, index 0 gives 60000 and index 1 gives 90000 - 60000 =
        // 30000.
        int durationChange;
        if (duration - ((index + 1) * 60000) < 0)
            durationChange = duration - (index * 60000);
        else
            durationChange = 60000;
        return durationChange;
    }

    /**
     * Moves the plugged sensor files (if so) to the corresponding place, renaming it
     */
    private void moveSensorsFiles() {
        // Sensor files are taken from the motor folder under external storage and moved into the
        // exercise folder set by setPath.
        String path1 = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String path2 = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;
        String name1, name2;
        File f1 = new File(path1, Constants.Files.filename1);
        File f2 = new File(path1, Constants.Files.filename2);
        // The part of each file name before the first underscore is compared with the left
        // sensor's name to tell which file came from the left arm. The files are then renamed with
        // O2_Left_ or O2_Right_ in front.
        String fn1 = Constants.Files.filename1.split("_")[0];
        String fn2 = Constants.Files.filename2.split("_")[0];

        if (Constants.SensorInfo.nameLeftSensor.equals(fn1)) {
            name1 = "O2_Left_" + Constants.Files.filename1;
            name2 = "O2_Right_" + Constants.Files.filename2;
        } else {
            name1 = "O2_Right_" + Constants.Files.filename1;
            name2 = "O2_Left_" + Constants.Files.filename2;
        }

        // A file that does not exist is skipped.
        if (f1.exists())
            f1.renameTo(new File(path2, name1));
        if (f2.exists())
            f2.renameTo(new File(path2, name2));
    }

    private void restartAlgorithmParameters() {
        // Resets the classifier's shared state in Constants so nothing carries over from a
        // previous run: feedback texts, first-sample flags, beat and movement times and counters.
        // The reaction window is set to 70 to 1480 ms, and hasNext is true only in phase 0.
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
        Constants.Algorithms.min_reaction_time = 70; //ms
        Constants.Algorithms.max_reaction_time = 1480; //ms
        if(phase == 0)
            Constants.Algorithms.hasNext = true;
        else
            Constants.Algorithms.hasNext = false;
    }

    private void restartStatistics() {
        // Clears both the shared statistics in Constants and this screen's own counters, interval
        // lists and last positions, so a new phase or run starts from zero. getTestResult relies
        // on the fresh lists being non-null.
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
     * Restarts the exercise when the test ended
     */
    private void restartExercise() {
        // Repeats the whole exercise from phase 0. It re-reads the schedule extras, restores
        // moves, path and type, restarts streaming when sensors are used, and resets index and all
        // counters. It then shows the form or, for a scheduled run, the exercise screen, without
        // returning to the instruction pager.
        checkIsScheduled();
        phase = 0;
        setMoves();
        setPath();
        setParameters();
        isPlay = false;
        if (Constants.SensorInfo.useSensors == "Yes") {
            // Streaming was stopped when the last phase ended, so it is started again here, and
            // the flag that playButtonListener checks is set.
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        index = 0;
        restartAlgorithmParameters();
        restartStatistics();
        if(!isScheduled)
            selectPreferences();
        else {
            initParameters();
            start();
        }
    }

    private void updateStatistics() {
        // Called on every beat while playing. Constants.Statistics.rightPosition is read as the
        // trained arm in both phases: phase 0 counts it as right, and phase 1 swaps the two
        // positions so it counts as left.
        int leftPosition, rightPosition;
        if(phase == 0) {
            leftPosition = Constants.Statistics.leftPosition;
            rightPosition = Constants.Statistics.rightPosition;
        }
        else {
            leftPosition = Constants.Statistics.rightPosition;
            rightPosition = Constants.Statistics.leftPosition;
        }
        if(phase == 0) {
            // For the trained arm, a position that is not -1 and differs from the last one is a
            // movement, and -1 or no change is an error. For the other arm, -1 or 1 is an error.
            // isMovementInTime splits every count into in-time and out-of-time; for example, last
            // right 0 and now 1 in time adds one to rightMovementsInTime.
            if (Constants.Statistics.isMovementInTime) {
                if ((leftPosition == -1) || (leftPosition == 1))
                    leftErrorsInTime++;
                if ((rightPosition != -1) && (rightPosition != lastRightPosition))
                    rightMovementsInTime++;
                if ((rightPosition == -1) || (rightPosition == lastRightPosition))
                    rightErrorsInTime++;
            } else {
                if ((leftPosition == -1) || (leftPosition == 1))
                    leftErrorsOutOfTime++;
                if ((rightPosition != -1) && (rightPosition != lastRightPosition))
                    rightMovementsOutOfTime++;
                if ((rightPosition == -1) || (rightPosition == lastRightPosition))
                    rightErrorsOutOfTime++;
            }
        }
        else {
            if (Constants.Statistics.isMovementInTime) {
                if ((leftPosition != -1) && (leftPosition != lastLeftPosition))
                    leftMovementsInTime++;
                if ((leftPosition == -1) || (leftPosition == lastLeftPosition))
                    leftErrorsInTime++;
                if ((rightPosition == -1) || (rightPosition == 1))
                    rightErrorsInTime++;
            } else {
                if ((leftPosition != -1) && (leftPosition != lastLeftPosition))
                    leftMovementsOutOfTime++;
                if ((leftPosition == -1) || (leftPosition == lastLeftPosition))
                    leftErrorsOutOfTime++;
                if ((rightPosition == -1) || (rightPosition == 1))
                    rightErrorsOutOfTime++;
            }
        }
        // An entry is added, and the reference stamp moves, only when the position changes. The
        // first change is measured from the start of the exercise.
        if(leftPosition != lastLeftPosition) {
            double currentTimestamp = System.currentTimeMillis();
            double difference = currentTimestamp - lastLeftTimestamp;
            leftBPM.add(difference);
            lastLeftTimestamp = currentTimestamp;
        }
        if(rightPosition != lastRightPosition) {
            double currentTimestamp = System.currentTimeMillis();
            double difference = currentTimestamp - lastRightTimestamp;
            rightBPM.add(difference);
            lastRightTimestamp = currentTimestamp;
        }
        // The current positions become the reference for the next beat.
        lastLeftPosition = leftPosition;
        lastRightPosition = rightPosition;
    }

    private void finishPhase() {
        // Marks the phase row as recorded, so onBackPressed does not add it again.
        this.isResultSaved = true;
        this.setContentView(R.layout.activity_end_test);
        ImageView imgResult = (ImageView) findViewById(R.id.imgInstruction);
        // The image is computed before the message, so it compares with best values the message
        // may then overwrite. Last results are saved only after both.
        imgResult.setBackgroundResource(Integer.valueOf(this.getFeedbackImage()));
        TextView resultMessage = (TextView) findViewById(R.id.tvFinalMessage);
        resultMessage.setText(this.getFeedbackMessage());
        Utilities.setFont(resultMessage, "Montserrat-Light.ttf", this);
        if (Constants.SensorInfo.useSensors == "Yes")
            updateLastResults();

        Button button = (Button) findViewById(R.id.buttonNewOrNextTest);
        button.setText(R.string.buttonNextPhase);
        Utilities.setFont(button, "Montserrat-Light.ttf", this);
        // Only one button is used between phases; the other is hidden.
        button.setVisibility(View.INVISIBLE);

        button = (Button) findViewById(R.id.buttonEndExit);
        button.setText(R.string.buttonNextPhase);
        Utilities.setFont(button, "Montserrat-Light.ttf", this);
        button.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) {
                        // Next phase: index goes back to the first segment, and infoTest rebuilds
                        // the pager, moves and start button for the new phase. The parameters are
                        // prepared again when the patient starts it.
                        phase++;
                        isPlay = false;
                        index = 0;
                        if(phase >= maxPhase)
                            finishTest();
                        else
                            infoTest();
                    }
                }
        );
    }

    private void finishTest() {
        try {
            // Same result steps as finishPhase, but with repeat and exit buttons. All steps sit in
            // a try block whose catch is empty, so a failure leaves the screen as far as it got.
            this.isResultSaved = true;
            this.setContentView(R.layout.activity_end_test);
            ImageView imgResult = (ImageView) findViewById(R.id.imgInstruction);
            imgResult.setBackgroundResource(Integer.valueOf(this.getFeedbackImage()));
            TextView resultMessage = (TextView) findViewById(R.id.tvFinalMessage);
            resultMessage.setText(this.getFeedbackMessage());
            Utilities.setFont(resultMessage, "Montserrat-Light.ttf", this);
            if (Constants.SensorInfo.useSensors == "Yes")
                updateLastResults();
            Button button = (Button) findViewById(R.id.buttonNewOrNextTest);
            button.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(button, "Montserrat-Light.ttf", this);
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Repeat runs restartExercise, which starts again from phase 0.
                            restartExercise();
                        }
                    }
            );
            button = (Button) findViewById(R.id.buttonEndExit);
            button.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(button, "Montserrat-Light.ttf", this);
            button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Exit hands the sensor service back to Constants and clears the
                            // sensor names and flags. It then opens the recommendations for a
                            // scheduled run, or the exercise list otherwise.
                            if (Constants.SensorInfo.useSensors == "Yes") {
                                Constants.Portabiles.mServiceManager = mServiceManager;
                                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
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
                    }
            );
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Sets the dots below the view pager to understand the number of instructions.
     * @param position
     */
    private void setDots(int position)
    {
        // Builds one symbol per page, filled for the given position and hollow otherwise: position
        // 1 of 3 gives hollow, filled, hollow.
        String dots ="";
        for(int i = 0; i < fragments.size(); i++)
        {
            if(i == position)
                dots += " \u25CF ";
            else
                dots += " \u25CB ";
        }
        tvDots.setText(dots);
    }

    private void setVoiceInstructions(int position)
    {
        // Speaks the text of the page at position after silencing earlier speech; the phase picks
        // the right-arm or left-arm text. Positions other than 0, 1 and 2 say nothing.
        if(position == 0)
        {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.opening_initial));
        }
        if(position == 1)
        {
            speak.silence();
            if(phase == 0)
                speak.speakFlush(getResources().getString(R.string.opening_open_right_arm));
            else
                speak.speakFlush(getResources().getString(R.string.opening_open_left_arm));
        }
        if(position == 2)
        {
            speak.silence();
            if(phase == 0)
                speak.speakFlush(getResources().getString(R.string.opening_close_right_arm));
            else
                speak.speakFlush(getResources().getString(R.string.opening_close_left_arm));
        }
    }

    private void createNewMetronome(int bpm) {
        // Each metronome reports its beats to its own handler from getHandler. With isMetronome
        // false, its beat and sound values are 0, but it still drives the beat handler that counts
        // and scores beats.
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if(isMetronome) {
            metronome.setBeatSound(500);
            metronome.setSound(500);
        }
        else {
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }
        metronomes.add(metronome);
    }

    /**************************************************
     *                   LISTENERS                    *
     **************************************************/

    /**
     * Click listener of the play button. Starts or stops the exercise.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Toggles the run. When idle, it starts only if sensors are not used or the shared
            // streaming flag is set, so a tap before streaming begins does nothing. When playing,
            // it stops through finishExercise.
            speak.silence();
            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming)
                        startExercise();
                } else
                    startExercise();
            } else
                finishExercise();
        }
    };

    /**
     * Listener that implements the changes in the exercise instructions (in a view pager).
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            // Keeps the dots, speech, stored position and arrow visibility in step with the page
            // just selected.
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;
            if(position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);
            if(position == fragments.size()-1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);
            // Reaching the last page unlocks the start button for this phase and saves that in
            // Preferences, so infoTest enables the button at once next time.
            if(phase == 0 && preferences.getInstructionsO2ViewedPhase1() == false && position == fragments.size()-1) {
                preferences.setInstructionsO2ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if(phase == 1 && preferences.getInstructionsO2ViewedPhase2() == false && position == fragments.size()-1) {
                preferences.setInstructionsO2ViewedPhase2(true);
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

    @Override
    public void onClick(View v) {
    }

    /***************************************************
     *                    ADAPTER                      *
     ***************************************************/

    /**
     * Adapter for the view pager in which the user can navigate through the instructions of the task.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }
        /**
         * Hands the pager the fragments built by setInstructions; the page count is the list size.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            // Loads the font asset on each call and applies it to the spinner's item views.
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v =(TextView) super.getView(position, convertView, parent);
            Typeface externalFont=Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }
    }

    /*******************************************
     *          AUDIO SYNCHRONIZATION          *
     *******************************************/

    class launchMetronome extends AsyncTask<Void, Void, Void> {
        /**
         * Runs the current metronome's play() on a background thread. restart and update each
         * create and execute a new instance.
         */
        @Override
        protected Void doInBackground(Void... params) {
            if(metronome != null)
            {
                // play() returns a counter, from which nbeats is derived; the metronome is then
                // stopped and the field is cleared if it still holds the metronome that played.
                Metronome playing = metronome;
                int finalCounter = playing.play();
                nbeats = finalCounter - 2;
                if (metronome == playing)
                    cancel();
            }
            return null;
        }

        /**
         * Stops and clears whichever metronome the field holds. update calls this to drop the old
         * segment's metronome before assigning the next one. It is this class's own no-argument
         * method, not AsyncTask's cancel(boolean).
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Works on a new thread so the UI thread does not wait. It pauses the current metronome,
        // then replaces the field with a silent metronome at the current bpm once the field has
        // been cleared.
        Thread t = new Thread(new Runnable() {
            public void run() {
                if(metronome != null)
                {
                    metronome.pause();
                    // Wait until the running metronome has been released
                    while(metronome != null);
                }
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        });
        t.start();
    }
    private Handler getHandler(){
        // Each message is one metronome beat, delivered to the thread that created the handler.
        // While playing, the counter moves the image on one step, the classifier's feedback texts
        // are shown, timerCounter counts beats toward a segment change, and updateStatistics
        // scores the beat.
        Handler h = new Handler(){
            public void handleMessage(Message message){
                Log.e("BEEP", "BEEP");
                beep = false;
                if(isPlay) {
                    // counterAux reaches 1 on every message and is reset at once, so counter
                    // advances by one each beat and wraps from nMovements+1 back to 1; with 2
                    // moves it goes 1, 2, 1, 2.
                    counterAux++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    if (counter > nMovements) {
                        counter = 1;
                    }
                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);
                    timerCounter++;
                    // After bpm beats, which is about one minute at that rate (40 beats at 40
                    // BPM), the next segment starts unless this is the last one. update resets
                    // timerCounter.
                    if ((timerCounter == bpm) && (isPlay) && (index < (nChanges - 1)))
                        update();
                    updateStatistics();
                }
                // beep is set again half a beat later: at 40 BPM a beat lasts 60000/40 = 1500 ms,
                // so the delay is 750 ms.
                new Handler().postDelayed(
                    new java.lang.Runnable() {
                        @Override
                        public void run() {
                            beep = true;
                        }
                    }, (60000 / bpm) / 2);
            }
        };
        return h;
    }
    private void playSong() {
        // The previous player is released before a new one is created for the song of segment
        // index.
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        String song = songs.get(index);
        mediaPlayer.release();
        // With a null type argument, getIdentifier needs the song string to include its resource
        // type, as in type/name.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        // Plays at half volume on both channels.
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }
    private void update(){
        // Closes the finished segment. Its row is recorded as completed with that segment's
        // duration, because index still holds the old value. Counters are not reset, so later rows
        // carry totals since the start. The old metronome and song then stop, index moves on, and
        // the next segment's song, rate and metronome start after the same 1500 ms delay.
        isExerciseCompleted = true;
        getTestResult();
        if(metronome != null) metronome.pause();
        if(metronomeLauncher != null) metronomeLauncher.cancel();
        index++;
        if(mediaPlayer != null) mediaPlayer.stop();
        if(isMusic)
            playSong();
        bpm = exercisesBPM[index];
        // Shared copy of the rate for the algorithm code.
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME)
        {
            public void onFinish()
            {
                metronomeLauncher.execute();
            }
            public void onTick(long millisUntilFinished) {
            }
        }.start();
        timerCounter = 0;
    }

    /**************************************************
     *                 ACTIVITY INIT                  *
     **************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            // Reads the schedule extras first, because infoTest and the later setup depend on
            // isScheduled. The classifier is created only when sensors are in use.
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
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
    }

    /**************************************************
     *                   DESTROY                      *
     **************************************************/

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);

        // Stops speech, the countdown, the metronomes and the media player, releasing the player's
        // resources.
        if (speak != null)
            speak.shutdown();
        if (timer != null)
            timer.cancel();
        if(this.metronome != null) {
            for(Metronome metronome : metronomes)
                metronome.pause();
        }
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /************************************************
     *                   PORTABILES                 *
     ************************************************/

    @Override
    public void onAllSensorsDisconnected() {
        // Resets the streaming start and pause times, so the next streaming start begins a new
        // count.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = pauseOffset = 0;
    }
    @Override
    public void onAllSensorsConnected() {
        // Logging on the service follows Constants.Portabiles.mEnableWriting.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else
            mServiceManager.disableLogging();
    }
    @Override
    public void onAllSensorsStreaming() {
        // offset keeps the first streaming start. After a stop, pauseOffset holds the stop time,
        // and here it becomes the length of this pause plus earlier pauses. Stopped at 10000 and
        // resumed at 13000 with 0 before gives 3000; a later stop at 20000 and resume at 21000
        // gives 1000 + 3000 = 4000.
        if(offset == 0)
            offset = System.currentTimeMillis();
        if(pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean found) {
        // A found sensor moves the generator to CONNECTING; otherwise the sensors are
        // disconnected.
        if (found) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        // Saves the pause total so far and records the stop time, which onAllSensorsStreaming
        // turns into a duration.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }
    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... what) {
        // Only the first argument is examined, and only battery level changes are passed on to the
        // generator's listeners.
        if (what[0] instanceof SensorMessage) {
            SensorMessage msg = (SensorMessage) what[0];
            switch (msg) {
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
        // Passes the connection on to the generator's listeners.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 47789, OK records the BLE permission in the shared flag and cancel
        // shows a toast; other result codes and request codes are ignored.
        if (requestCode == 47789) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 61453) {
            // With no results a toast asks for permissions. Otherwise only the first permission's
            // result decides, and denying a location permission shows why it is needed.
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Constants.SensorInfo.isBlePermission = true;
            } else {
                String errorText = "";

                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
                    errorText = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    errorText = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }

                if (!errorText.equals(""))
                    Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // Sets CONNECTION_LOST, which the listener added in startExercise turns into blank sensor
        // names, then disconnects the sensors.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame dataFrame) {
        // Frames are dropped unless sensors are in use and the generator is streaming.
        if (Constants.SensorInfo.useSensors != "Yes")
            return;

        if (mSensorEventGenerator.getState() != SensorState.STREAMING)
            return;

        // The first frame this activity instance receives sets the shared start timestamp.
        if(!isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = dataFrame.getTimestamp();
            isFirstTimestampCollected = true;
        }

        float[] frameData = new float[7]; // timestamp, gx, gy, gz, ax, ay, az
        double dtimestamp =  dataFrame.getTimestamp();
        frameData[0] = (float) dtimestamp;

        // Calculate the gyroscope and accelerometer values
        float gx, gy, gz, ax, ay, az;

        // Raw gyroscope and accelerometer values are scaled by fixed factors. X and Y are swapped,
        // with the original X negated, before the frame goes to the classifier.
        gx = (float) dataFrame.getGyroY() * 0.0625f;
        gy = (float) -dataFrame.getGyroX() * 0.0625f;
        gz = (float)dataFrame.getGyroZ() * 0.0625f;

        ax = (float) dataFrame.getAccelY() * 0.0005f;
        ay = (float) -dataFrame.getAccelX() * 0.0005f;
        az = (float) dataFrame.getAccelZ() * 0.0005f;

        // gx
        frameData[1] = gx;
        // gy
        frameData[2] = gy;
        // gz
        frameData[3] = gz;
        //ax
        frameData[4] = ax;
        //ay
        frameData[5] = ay;
        //az
        frameData[6] = az;

        // The sensor's text form is split on colons, and its first part is compared with the left
        // sensor's name; any other sensor is treated as the right one.
        String[] sensorID = dataFrame.getOriginatingSensor().toString().split(":");
        boolean isLeftSensor = Objects.equals(sensorID[0], Constants.SensorInfo.nameLeftSensor);
        // The classifier's output is stored per arm in the shared Constants fields.
        String result = algorithm.classify(frameData, isLeftSensor);
        if(isLeftSensor)
            Constants.Algorithms.outputL = result;
        else
            Constants.Algorithms.outputR = result;
    }

    @Override
    public void onBackPressed() {
        // The system back handling runs first. Then audio and streaming stop, pending results are
        // saved, sensor files are moved and the menu is opened with CLEAR_TOP and EXIT, as the
        // exercise screen's back button does.
        super.onBackPressed();
        if (speak != null)
            speak.shutdown();
        if (metronome != null){
            for(Metronome metronome : metronomes)
                metronome.pause();
        }
        if(tones!=null)
            tones.stopTone();
        if(mediaPlayer != null)
            mediaPlayer.stop();
        isExerciseCompleted = false;

        // Stop streaming
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }
        // A finished phase's row is stored once; the file is written only while it holds rows
        // not yet written (between phases).
        if ((leftBPM != null) && (rightBPM != null) && !isResultSaved)
            getTestResult();
        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty()))
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");

        if (Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();
        Intent intent;
        if (isScheduled)
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else
            intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
