/*
 * Runs a timed two-arm movement exercise through an instruction pager, a settings screen (skipped
 * for scheduled sessions), an exercise screen with a countdown, and a result screen. The duration
 * is split into one-minute segments, each with its own tempo, song and prebuilt metronome.
 * Metronome beats reach a main-thread handler that advances pictures, shows feedback and updates
 * per-arm counts. With sensors on, streamed frames are scaled and classified, and outputs and
 * reset state sit in static Constants fields shared with that code. Segment changes, the timer's
 * end and stops each append a CSV row to results, which may then be written to a file.
 */
package hoop.hooppremium.motor.upperlimbs;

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

/**
 * Registers as SensorCallback and AllSensorCallback with the shared service manager in
 * initService, so connection, streaming and data events arrive here; the View.OnClickListener
 * method is empty and every button uses its own anonymous listener instead.
 */
public class LateralExerciseL1 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {
    /**
     * Tag for the Log.v calls that record exceptions caught in infoTest, start and onCreate.
     */
    private String LOGGER_TAG = "LOGGER_TAG LateralExerciseL1:";
    /**
     * Suffix that getFilenameExercise appends to each result file name.
     */
    private String test = "LiftUpYourBothArms.csv";
    /**
     * Twenty CSV columns in the same order as the values getTestResult appends to each row; adding
     * or moving a value in one place needs the same change in the other, and both end with CRLF.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, " +
            "right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), " +
            "left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    private Preferences preferences;
    /**
     * isMetronome and isMusic come from the settings switches, or are forced true in
     * checkIsScheduled; isExerciseCompleted is written into each row and is true only for rows
     * appended at a segment change or when the timer runs out.
     */
    private boolean isMetronome, isMusic, isExerciseCompleted = false, isScheduled = false;
    /**
     * Set by finishTest and cleared by initParameters; onBackPressed checks it so a run whose
     * result screen was already reached does not append or write its rows a second time.
     */
    private boolean isResultSaved = false;
    /**
     * Metronome of the segment now playing, taken from metronomes by index; launchMetronome.cancel
     * sets it to null after stopping it.
     */
    private Metronome metronome = null;
    /**
     * bpm is the tempo of the current segment, duration the total length in milliseconds, nChanges
     * the number of segments, rhythm the spinner position and phase the zero-based phase number
     * compared with maxPhase.
     */
    private int bpm = 40, duration, nChanges = 1, rhythm, phase = 0;
    private CountDownTimer timer = null;
    /**
     * counter picks the picture in moveInstruction for each beat; lastLeftPosition and
     * lastRightPosition hold the positions seen at the previous beat so updateStatistics can tell
     * a movement from a repeat; maxPhase and nMovements are overwritten by setMoves.
     */
    private int currentInstructionPosition = 0, counter = 0, counterAux = 0, lastLeftPosition, lastRightPosition = 0, totalRightMovements, totalLeftMovements,
            maxPhase = 1, nMovements = 2;
    /**
     * Wall-clock milliseconds of the last position change per arm; updateStatistics subtracts them
     * from the current time to fill leftBPM and rightBPM.
     */
    private double lastLeftTimestamp, lastRightTimestamp;

    public int DURATION_TEST_MILLISECONDS = 60 * 1000; // Default value is 1 minute
    /**
     * Countdown tick interval, so the on-screen timer and enableCounter change once per second.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which counts countdown ticks, so the stop button becomes usable
     * again on the fifth tick after start.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Delay in milliseconds between starting a segment's music and executing its metronome task,
     * used by both restart and update.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    private TextView tvTimer, tvMinutes, tvSeconds, feedback, timeFeedback, tvDots;
    private Button playButton, buttonBack, buttonStart, buttonPreferences, buttonLastPage, buttonNextPage, buttonRepeat;
    private ImageView images;
    /**
     * Zero-based segment number, kept within 0 to nChanges - 1, used as the shared index into
     * exercisesBPM, songs and metronomes.
     */
    private int index = 0;
    /**
     * Resource names of one randomly drawn song per segment.
     */
    private ArrayList<String> songs;
    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;
    /**
     * One metronome per segment, built before the exercise starts so update only has to switch to
     * the next one.
     */
    private ArrayList<Metronome> metronomes;
    /**
     * Beats counted in the current segment; when it reaches bpm, about one minute has passed at
     * that tempo and update moves on, for example 40 beats at 40 bpm take 40 × 1.5 s = 60 s.
     */
    private int timerCounter;
    /**
     * Task that plays the current metronome off the main thread; a new one is created for every
     * segment because an AsyncTask can be executed only once.
     */
    private launchMetronome metronomeLauncher;
    /**
     * Timing kept by the streaming callbacks: offset is the time streaming first began, while
     * pauseOffset and oldPauseOffset accumulate the time spent with streaming stopped.
     */
    private long pauseOffset, oldPauseOffset, offset;
    /**
     * Set true by startExercise and false by finishExercise, the next-phase button and
     * restartExercise; the beat handler counts beats, switches segments and updates statistics
     * only while it is true, and the play button uses it to choose between start and finish.
     */
    private boolean isPlay = false;
    /**
     * Classifier for sensor frames, created only in initAlgorithm when sensors are used;
     * onDataReceived relies on it being non-null.
     */
    private Algorithms algorithm;
    /**
     * exercisesBPM holds one tempo per segment; moveInstruction holds the pictures indexed by
     * counter.
     */
    private int[] exercisesBPM, moveInstruction;
    private MediaPlayer mediaPlayer;

    /**
     * Ticks since the countdown started, reset to zero by initParameters and by the timer's
     * onFinish.
     */
    private int enableCounter=0;

    private Handler beepHandler = new Handler();
    /**
     * Set false on every beat and back to true half a beat later by a delayed runnable in the beat
     * handler.
     */
    private Boolean beep = false;
    /**
     * Makes onDataReceived copy only the first streamed frame's timestamp into
     * Constants.Portabiles.startTimestamp during the life of this activity.
     */
    private boolean isFirstTimestampCollected = false;

    //---------------------------------------------------library-------------------------------------
    private ArrayList<Fragment> fragments;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;


    /**
     * Holds the value returned by the last Metronome.play call minus two, written on the
     * background thread.
     */
    private int nbeats = 0;

    //sensors
    private BleServiceManager mServiceManager;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Starts as a private generator so onDestroy can call it even when sensors are off;
     * initService replaces it with the shared one from Constants.Portabiles.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    /**
     * Kept as fields so each can be removed before a new one is added and again in onDestroy,
     * which stops listeners piling up on the shared generator when these screens are rebuilt.
     */
    private SensorEventListener streamingListener, connectionLostListener;

    /**
     * instructions test
     */
    private void infoTest() {
        // Builds the instruction screen from scratch on every call, from onCreate and from
        // finishPhase for a later phase, so the layout, fragment list, listeners and sensor wiring
        // are all recreated; any exception is only logged and leaves the screen partly built.
        try {
            setContentView(R.layout.instructions_body_movements);
            //****************************************************************Repeat instructions**********************************************************************

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            // Repeats the spoken text of the page currently shown, using the index onPageSelected
            // keeps.
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // An intent carrying EXIT set to true closes this screen; finish does not stop this
            // method, so the rest of the setup still runs first.
            if (getIntent().getBooleanExtra("EXIT", false)) finish();
            //-----------------------------------------------------------library-----------------------------------------
            tvDots = (TextView) findViewById(R.id.tvDots);
            //Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            // The listener keeps currentInstructionPosition, the dots, the arrows and the spoken
            // text in step with swipes.
            mPager.addOnPageChangeListener(pageChangeListener);
            // A new list on every call keeps the pages from being added twice when infoTest runs
            // again.
            fragments = new ArrayList<>();

            // Must run before the adapter is created and before setDots, which both read
            // fragments.size().
            setInstructions();

            // Speaks the first page's text at once, since onPageSelected fires only when the page
            // changes.
            speak.speakFlush(getResources().getString(R.string.lateral_initial));

            // With sensors, initService connects the callbacks and initAlgorithm creates the
            // classifier; without them the sensor names are cleared so each CSV row reports both
            // sensors as not connected.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
                initAlgorithm();
            }
            else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            // Sets the static output folder and exercise type that the writing and classification
            // code read.
            setPath();
            setParameters();
            //The pager adapter, which provides the pages to the view pager widget.
            mPagerAdapter= new LateralExerciseL1.ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            // Sets maxPhase to 1, nMovements to 2 and the move pictures that start and the beat
            // handler use.
            setMoves();

            //last button
            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            // Hidden on the first page; onPageSelected shows it once the user moves on.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The bound keeps the target page within 0 to size - 1; speech is silenced so
                    // the old page's text stops before onPageSelected speaks the new one.
                    if (currentInstructionPosition > 0) {
                        if (speak != null) speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            //next button
            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same bound at the upper end: nothing happens on the last page.
                    if (currentInstructionPosition < fragments.size()-1) {
                        if (speak != null) speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            //********************************************************************preferences****************************************************************************
            buttonPreferences = (Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            //verify if it is the first use
            preferences = new Preferences(this);
            // On first use the button stays disabled and grey until the last instruction page is
            // reached, where onPageSelected enables it and stores the flag, so later visits start
            // with it enabled.
            if (!preferences.getInstructionsL1Viewed())
            {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else
            {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            buttonPreferences.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // A scheduled session already has its duration, metronome and music from
                    // checkIsScheduled, so it skips the settings screen; its tempo is read from
                    // the intent in setExerciseRhythms.
                    if (isScheduled == false) {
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
     * verify if it is a scheduled test
     */
    private void checkIsScheduled(){
        // Reads isScheduled from the launching intent's extras; Boolean.valueOf gives true only
        // for the text true in any letter case, and without extras the call throws, which onCreate
        // catches and logs before any screen is built.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled) {
            isMetronome = true;
            isMusic = true;
            // The extra is in seconds; for example a duration of 90 becomes 90000 ms.
            duration = (Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000);
        }
    }

    /**
     * set preferences for the test
     */
    private void selectPreferences()
    {
        // Builds the settings screen; nothing is read from the controls until Start is pressed,
        // when switches, spinner and duration text are turned into fields.
        setContentView(R.layout.customize_motor_exercise);
        if (speak != null) speak.silence();
        //********************************************************back*********************************************************************************************************

        buttonBack = (Button)findViewById(R.id.buttonBack);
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
                if (tones != null) tones.stopTone();
                if (mediaPlayer != null) mediaPlayer.stop();
                isExerciseCompleted = false;
                if (Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }
                if(Constants.SensorInfo.useSensors == "Yes") {
                    moveSensorsFiles();
                }
                infoTest();
            }
        });

//*********************************************************metronome********************************************************************************************************

        //text
        TextView tvMetronome = (TextView)findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        //switch
        final Switch swMetronome = (Switch)findViewById(R.id.swMetronome);

//*******************************************************************music*********************************************************************************************

        //text
        TextView tvMusics = (TextView)findViewById(R.id.tvMusic);
        tvMusics.setText(R.string.isMusic);
        Utilities.setFont(tvMusics, "Montserrat-Light.ttf", this);
        //switch
        final Switch swMusic = (Switch)findViewById(R.id.swMusic);



//*************************************************************bpm*****************************************************************************************************************

        //text
        TextView tvSpeed = (TextView)findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);
        // Spinner element
        final Spinner mSpinner = (Spinner)findViewById(R.id.spinner);
        // The custom adapter applies the app font to the spinner rows.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        // Spinner adapter
        mSpinner.setAdapter(adapter);



//*********************************************************************duration****************************************************************************************************************

        //text
        TextView tvDurationT = (TextView)findViewById(R.id.tvDuration);
        tvDurationT.setText(R.string.duration);
        Utilities.setFont(tvDurationT, "Montserrat-Light.ttf", this);
        //text
        tvMinutes= (TextView)findViewById(R.id.tvMinutes);
        // Default duration 01:00; both step buttons and getCurrentDuration parse these two texts
        // as integers.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        //text
        tvSeconds = (TextView)findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        //image
        ImageButton ibLess = (ImageButton)findViewById(R.id.ibLess);

        ibLess.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Integer durationInSeconds = getCurrentDuration();

                // Minus 5 seconds
                if (durationInSeconds >= 6 * 5 + 5) {
                    durationInSeconds = durationInSeconds - 5;
                }

                // Splits seconds back into zero-padded minutes and seconds, for example 95 gives
                // 01 and 35.
                Integer minutes = durationInSeconds / 60;
                Integer seconds = durationInSeconds - (minutes * 60);

                String strMinutes = String.valueOf(minutes);
                String strSeconds = String.valueOf(seconds);
                if (minutes < 10) {
                    strMinutes = "0" + minutes;
                }
                if (seconds < 10) {
                    strSeconds = "0" + seconds;
                }

                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);

            }
        });

        //image
        ImageButton ibMore = (ImageButton)findViewById(R.id.ibMore);

        ibMore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                Integer durationInSeconds = getCurrentDuration();

                // Plus 5 seconds
                if (durationInSeconds <= 595) {
                    durationInSeconds = durationInSeconds + 5;
                }

                Integer minutes = durationInSeconds / 60;
                Integer seconds = durationInSeconds - (minutes * 60);

                String strMinutes = String.valueOf(minutes);
                String strSeconds = String.valueOf(seconds);
                if (minutes < 10) {
                    strMinutes = "0" + minutes;
                }
                if (seconds < 10) {
                    strSeconds = "0" + seconds;
                }

                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });



//***************************************************************start**********************************************************************************************************************

        buttonStart = (Button)findViewById(R.id.buttonStart);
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
                {
                    isMusic = true;
                }
                else {
                    isMusic = false;
                }

                // Positions 0, 1 and 2 later select 30, 40 and 50 bpm, and position 3 a random
                // tempo per minute, in setExerciseRhythms.
                rhythm = mSpinner.getSelectedItemPosition();
                Integer minutes = Integer.valueOf(tvMinutes.getText().toString());
                Integer seconds = Integer.valueOf(tvSeconds.getText().toString());
                // For example 01:30 gives (1 × 60 + 30) × 1000 = 90000 ms.
                duration = (minutes * 60 + seconds) * 1000;

                // initParameters must run before start, since it builds the tempos, songs and
                // metronomes that startExercise plays and resets the counts that rows report.
                initParameters();
                start();
            }
        });
    }


    /**
     * set parameters
     */
    private void initParameters(){
        // setRhythms comes first because it sizes every per-segment list; the remaining resets
        // give each run fresh counters, flags and static algorithm and statistics state.
        setRhythms();
        counter=0;
        timerCounter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * adapter to use rhythm spinner-customized
     */
    private class MyArrayAdapter extends ArrayAdapter
    {
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            // Cast the returned view
            TextView textView = (TextView) super.getView(position, convertView, parent);
            // A typeface is loaded from the font asset on each call and applied to the row.
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return textView;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) super.getView(position, convertView, parent);
            textView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return textView;
        }
    }

    /**
     * get duration value in seconds
     */
    private int getCurrentDuration() {
        // Assumes both texts hold only digits, which the default values and both step buttons keep
        // true.
        Integer minutes = Integer.valueOf(tvMinutes.getText().toString());
        Integer seconds = Integer.valueOf(tvSeconds.getText().toString());
        return Integer.valueOf(minutes * 60 + seconds);
    }

    /**
     * set rhythms value
     */
    private void setRhythms() {
        // One segment per started minute. Scheduled: from duration, e.g. 150000 ms gives 2 minutes
        // and 30 s, so 3 segments. Otherwise from the texts, e.g. 01:00 gives 1 and 00:30 gives 0
        // + 1 = 1; the 30 s minimum keeps it at least 1. A scheduled duration of zero gives a
        // length of zero, and reading exercisesBPM[0] later then throws.
        int arrayLenght = 0;
        if (isScheduled) {
            int minutes = (duration / 60000); // Elements minutes
            int seconds = (duration / 1000 - (minutes * 60)); // Reminder seconds
            arrayLenght = minutes;
            if (seconds != 0) arrayLenght++;
        } else {
            arrayLenght = Integer.parseInt( tvMinutes.getText().toString() );
            if (!tvSeconds.getText().toString().equals("00")) arrayLenght++;
        }

        exercisesBPM = new int[arrayLenght];
        // nChanges sets how many songs are drawn and the last index update may reach.
        nChanges = arrayLenght;
        // Order matters: setMetronomes iterates exercisesBPM and setSongs uses nChanges, so both
        // need the array sized and filled first.
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * set exercises rhythms value
     */
    private void setExerciseRhythms() {
        if (isScheduled) {
            // A scheduled session uses the intent's bpm for every segment.
            int userBpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[Integer.valueOf(i)] = userBpm;
            }
        } else {
            int newBPM = 40;

            //Random rhythm for each minute
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    int selectedValue = new Random().nextInt(3);

                    if (selectedValue == 0) {
                        newBPM = 30;
                    } else if (selectedValue == 1) {
                        newBPM = 40;
                    } else {
                        newBPM = 50;
                    }
                    exercisesBPM[i] = newBPM;
                }
            } else {
                // Fixed tempo for all segments; any position outside 0 to 3 keeps the default of
                // 40.
                if (rhythm == 0) {
                    newBPM = 30;
                } else if (rhythm == 1) {
                    newBPM = 40;
                } else if (rhythm == 2) {
                    newBPM = 50;
                }

                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = newBPM;
                }
            }
        }

        // The first segment's tempo becomes current and is copied into the static
        // Constants.SensorInfo.bpm shared with other code.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * set songs value
     */
    private void setSongs() {
        // Songs are drawn with replacement, so the same one may repeat; playSong later resolves
        // each name to a resource id.
        songs = new ArrayList<>();

        //Get Music names
        String [] songsArray = Constants.Music.music;

        for (int i = 0; i < nChanges; i++) {
            int selectedSong = new Random().nextInt(songsArray.length);
            songs.add(songsArray[selectedSong]);
        }
    }

    /**
     * set metronomes
     */
    private void setMetronomes() {
        // Built in the same order as exercisesBPM, so metronomes.get(index) matches
        // exercisesBPM[index]; createNewMetronome reads isMetronome, so the switches must be read
        // before this runs.
        metronomes = new ArrayList<Metronome>();

        for (int i: exercisesBPM) {
            createNewMetronome(i);
        }
    }

    /**
     * set sensor service
     */
    private void initService()
    {
        //services
        mServiceManager = Constants.Portabiles.mServiceManager;
        // Takes the manager and generator from Constants.Portabiles, which must already be set,
        // and makes this activity the receiver of their callbacks.
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);

        //register for sensor events
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        // Removing the previous listener first keeps only one streaming listener registered when
        // infoTest runs again.
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Any state change while the shared generator reports STREAMING sets the static
                // flag that the play button requires before starting.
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
     * initialize algorithm
     */
    private void initAlgorithm()
    {
        //initialise timestamp
        Constants.Portabiles.startTimestamp = 0;

        //initialize algorithms
        algorithm = new Algorithms(getApplicationContext(), "LateralL1", Constants.Algorithms.winSize);
    }


    private void setPath(){

        // Results go to a subfolder named after the current user when one is set, otherwise to the
        // lateral folder itself.
        Constants.Files.filepath = Constants.Files.current_user != "" && Constants.Files.current_user != null ?
                "HOOP/motor/upperlimbs/lateral/" + Constants.Files.current_user :
                "HOOP/motor/upperlimbs/lateral";
    }

    private void setParameters() {
        Constants.Algorithms.exerciseType = "LateralL1"; //Set exercise type
    }


    /**
     * Three pages in a fixed order; setVoiceInstructions speaks by the same indices 0 to 2, and
     * the third page reuses the first picture.
     */
    private void setInstructions()
    {
        //**************************primeiro*****************************************
        Bundle bundle1 = new Bundle();
        bundle1.putInt("title",R.string.lt1_instructions);
        bundle1.putInt("instruction",R.string.lateral_initial);
        bundle1.putInt("image",R.drawable.lateralinstruction1);
        MotorTrainingInstruction primeiro= new MotorTrainingInstruction();
        primeiro.setArguments(bundle1);
        //************************** segundo *****************************************
        Bundle bundle2 = new Bundle();
        bundle2.putInt("title",R.string.lt1_instructions);
        bundle2.putInt("instruction",R.string.lateral_raise_both_arms);
        bundle2.putInt("image",R.drawable.lateralinstruction2);
        MotorTrainingInstruction segundo= new MotorTrainingInstruction();
        segundo.setArguments(bundle2);
        //************************** terceiro*****************************************
        Bundle bundle3 = new Bundle();
        bundle3.putInt("title",R.string.lt1_instructions);
        bundle3.putInt("instruction",R.string.lateral_down_both_arms);
        bundle3.putInt("image",R.drawable.lateralinstruction1);
        MotorTrainingInstruction terceiro= new MotorTrainingInstruction();
        terceiro.setArguments(bundle3);

        //**********************************************************************
        //mete o textos numa arraylist

        fragments.add(primeiro);
        fragments.add(segundo);
        fragments.add(terceiro);


    }
    private void start()
    {
        try {
            // Builds the exercise screen; the timer and metronome do not start until the play
            // button is pressed.
            setContentView(R.layout.body_movement_exercise);

//****************************************************voltar**************************************************************************************
            buttonBack = (Button)findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving mid-exercise stops sound, speech and streaming, appends a row for
                    // the counts so far when the lists exist, writes the file if storage is on,
                    // relabels the sensor logs and returns to the menu.
                    if (speak != null) speak.shutdown();
                    if (metronome != null) {
                        for (Metronome metronome : metronomes) {
                            metronome.pause();
                        }
                    }
                    if (tones != null) tones.stopTone();
                    if (mediaPlayer != null) mediaPlayer.stop();
                    isExerciseCompleted = false;
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if (leftBPM != null && rightBPM != null) getTestResult();
                    if (preferences.getMotorStorage()) writeFile(getFilenameExercise(), header, "motor","upperlimbs","lateral");

                    if(Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    Intent intent;
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    // CLEAR_TOP removes the activities above the target if it is already in the
                    // stack; the EXIT extra travels with the intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });


//-------------------------------------------------------------------------------------------------------------------------------------------------------

            //texts
            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
            //play button
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf",this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);


            images = (ImageView)findViewById(R.id.imgInstructions);

            // Shows the first picture before any beat; nMovements is 2 from setMoves, so this
            // always runs.
            if (nMovements != 0) images.setBackgroundResource(moveInstruction[0]);
            } catch (Exception e) {
                Log.v(LOGGER_TAG, "Exception: " + e.toString());
            }
        }

   //**********************************************************************start button start moment********************************************************************************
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
     * starts the exercise
     */
    private void startExercise()
    {
        // The button turns into finish at once but stays disabled until the fifth tick, so a quick
        // second tap cannot stop the run it just started.
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // restart cancels any previous countdown, starts music and schedules the metronome 1.5 s
        // later, by which time isPlay is already true for the first beat.
        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Overwrites the zeros left by restartStatistics so the first interval per arm is measured
        // from the start of the exercise.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes") {
            // Clears the sensor names when the shared generator reaches CONNECTION_LOST, so later
            // rows report the sensors as not connected.
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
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


        // Countdown timer
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Convert miliseconds to mm:ss
                int convertCurrentTime = (int) (millisUntilFinished / 1000);
                int currentMinutes = convertCurrentTime / 60;
                String strMin = currentMinutes > 9 ? String.valueOf(currentMinutes) : "0"+String.valueOf(currentMinutes);
                int currentSeconds = convertCurrentTime - (currentMinutes*60);
                String strSec = currentSeconds > 9 ? String.valueOf(currentSeconds) : "0"+String.valueOf(currentSeconds);
                String formatTime=strMin+":"+strSec;
                tvTimer.setText(formatTime);

                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {
                // Pauses every segment's metronome, stops music and appends the final row marked
                // completed.
                for (Metronome metronome : metronomes) {
                    metronome.pause();
                }
                if (mediaPlayer != null) mediaPlayer.stop();
                if (metronome != null) metronome.pause();

                isExerciseCompleted = true;
                getTestResult();

                enableCounter = 0;

                // With maxPhase 1 from setMoves the test is phase < 0, which fails for any
                // non-negative phase, so the run takes this final branch: stop streaming, write,
                // move the logs and show the result.
                if (!(phase < maxPhase - 1)) {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    if (preferences.getMotorStorage()) writeFile(getFilenameExercise(), header, "motor","upperlimbs","lateral");

                    if(Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    finishTest();
                } else {
                    finishPhase();
                }
            }
        };
        timer.start();
    }


    /**
     * start the metronome&music tread
     */
    private void restart() {
        // Cancels any previous countdown; startExercise creates the new timer right after this
        // returns.
        init();

        if (isMusic) playSong();


        // Picks the current segment's metronome; the one-shot timer below delays executing the
        // task by DELAY_TIME_START_METRONOME.
        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();
    }

    /**
     * stop the countdown timer
     */
    private void init() {
        if (timer != null) timer.cancel();

    }


    /**
     * AsyncTask of metronome
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Metronome playing = metronome;
            if (playing != null) {
                // Runs the metronome on the background thread. cancel() afterwards stops the
                // shared metronome and clears the field, unless another metronome has taken its place.
                nbeats = playing.play();

                nbeats = nbeats - 2;

                if (metronome == playing) cancel();
            }
            return null;
        }

        /**
         * Takes no argument, so unlike AsyncTask.cancel(boolean) it does not touch the task; it
         * stops whatever metronome the field holds and clears it. update calls it on the main
         * thread, doInBackground on the background one.
         */
        private void cancel()
        {
            if (metronome != null)
            {
                metronome.stop();
                metronome = null;
            }

        }
    }

    private void setMoves()
    {
        // moveInstruction needs nMovements + 1 pictures because the beat handler reads indices 1
        // to nMovements and start shows index 0; with 2 moves the beats show lateralmove2,
        // lateralmove1, lateralmove2 and so on.
        maxPhase = 1;
        nMovements = 2;
        moveInstruction = new int[3];
        moveInstruction[0] = R.drawable.lateralmove1;
        moveInstruction[1] = R.drawable.lateralmove2;
        moveInstruction[2] = R.drawable.lateralmove1;

    }

    /**
     * finishes the exercise
     */
    private void finishExercise()
    {
        // Manual stop: pauses all metronomes, cancels the countdown and stops music before
        // appending a row marked not completed.
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for (Metronome metronome : metronomes) {
            metronome.pause();
        }
        if (timer != null) timer.cancel();
        if (mediaPlayer != null) mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false; //Forced to false because the user ended the exercise himself
        Constants.Algorithms.isExerciseStarted = false;


        //Gets left and right behavior average bpm
        getTestResult();

        // With maxPhase 1 this is phase < 0, so any non-negative phase takes the final branch.
        if (phase < (maxPhase -1)) {
            finishPhase();
        } else {
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }
            if (preferences.getMotorStorage()) writeFile(getFilenameExercise(), header, "motor","upperlimbs","lateral");

            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();
                // Hands the manager and generator back to Constants.Portabiles and clears the
                // streaming flag, so a new start needs streaming to be reported again.
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    /**
     * Getting statistics from the test
     */
    private void getTestResult()
    {
        //Initialize variables
        double meanLeftBPM, meanRightBPM;

        // Appends one CSV row to results from the counts and interval lists. It runs at each
        // segment change, at the timer's end, on a manual stop and on leaving; nothing resets the
        // counts between segments, so each row covers everything since initParameters. leftBPM and
        // rightBPM must be non-null, which restartStatistics ensures.
        double[] valuesLeftBPM = new double[leftBPM.size()];
        for (int i = 0; i< leftBPM.size(); i++) {
            valuesLeftBPM[i] = leftBPM.get(i);
        }
        Statistics statistics = new Statistics(valuesLeftBPM);
        meanLeftBPM = statistics.getMean();
        // Locale.ENGLISH gives a decimal point rather than a comma, so the value does not split
        // into two CSV fields; for example 1523.456 becomes 1523.46.
        String meanLBPM = String.format(Locale.ENGLISH, "%.2f", meanLeftBPM);

        double[] valuesRightBPM = new double[rightBPM.size()];
        for (int i = 0; i< rightBPM.size(); i++) {
            valuesRightBPM[i] = rightBPM.get(i);
        }
        Statistics statistics2 = new Statistics(valuesRightBPM);
        meanRightBPM = statistics2.getMean();
        String meanRBPM = String.format(Locale.ENGLISH, "%.2f", meanRightBPM);


        // Timestamp with milliseconds and zone offset, then the values in the header's order; the
        // duration column is the current segment's length from getDurationChange, not the total.
        String line = new StringBuilder()
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime()) + ", ")
                .append(String.valueOf(phase) + ", ")
                .append(String.valueOf(bpm) + ", ")
                .append(String.valueOf(getDurationChange()) + ", ")
                .append(Boolean.toString(isMetronome) + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(String.valueOf(leftMovementsInTime) + ", ")
                .append(String.valueOf(leftMovementsOutOfTime) + ", ")
                .append(String.valueOf(leftErrorsInTime) + ", ")
                .append(String.valueOf(leftErrorsOutOfTime) + ", ")
                .append(String.valueOf(rightMovementsInTime) + ", ")
                .append(String.valueOf(rightMovementsOutOfTime) + ", ")
                .append(String.valueOf(rightErrorsInTime) + ", ")
                .append(String.valueOf(rightErrorsOutOfTime) + ", ")
                .append(meanLBPM + ", ")
                .append(meanRBPM + ", ")
                .append(Boolean.toString(Constants.SensorInfo.nameLeftSensor!="" && Constants.SensorInfo.nameLeftSensor!=null) + ", ")
                .append(Boolean.toString(Constants.SensorInfo.nameRightSensor!="" && Constants.SensorInfo.nameRightSensor!=null) + ", ")
                .append(Boolean.toString(isExerciseCompleted) + ", ")
                .append(Boolean.toString(isScheduled)+"\r\n")
                .toString();

        results.add(String.valueOf(line));

    }

    /**
     * build the filename used to save the results
     */
    private String getFilenameExercise()
    {
        String fullPath;
        // A new time-stamped name on every call, prefixed with L1_ and ending in the test suffix,
        // so each write goes to a separate file.
        fullPath = "L1_"+new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) +"_"+test;
        return fullPath;
    }

    /**
     * set the final message
     */
    private String getFeedbackMessage() {
        // Without sensors the message is always the plain end text. With sensors it compares this
        // run with the last and best stored results, and a new record overrides a new best. It
        // also stores new bests in preferences, so both callers run getFeedbackImage before it;
        // reversed, the image's strict comparison with the just-raised best would fail.
        String message = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes") {

            double meanLeftBPM, meanRightBPM;

            double[] valuesLeftBPMTemp = new double[leftBPM.size()];
            for (int i = 0; i< leftBPM.size(); i++) {
                valuesLeftBPMTemp[i] = leftBPM.get(i);
            }
            Statistics statistics;
            statistics = new Statistics(valuesLeftBPMTemp);
            meanLeftBPM = statistics.getMean();

            double[] valuesRightBPMTemp = new double[rightBPM.size()];
            for (int i = 0; i< rightBPM.size(); i++) {
                valuesRightBPMTemp[i] = rightBPM.get(i);
            }
            statistics = new Statistics(valuesRightBPMTemp);
            meanRightBPM = statistics.getMean();

            totalLeftMovements = (leftMovementsInTime + leftMovementsOutOfTime);
            totalRightMovements = (rightMovementsInTime + rightMovementsOutOfTime);
            int totalLeftErrors = (leftErrorsInTime + leftErrorsOutOfTime);
            int totalRightErrors = (rightErrorsInTime + rightErrorsOutOfTime);

            // A new best when the better arm's total or in-time movements exceed the last stored
            // values, or the arm with fewer errors has fewer than the stored error count.
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultL1() ||
                    Math.min(totalLeftErrors, totalRightErrors) < preferences.getLastErrorsResultL1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultL1()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }
            // Ties count: a total equal to the stored best still gives the record message and
            // rewrites the best.
            if (Math.max(totalLeftMovements, totalRightMovements) >= preferences.getBestCorrectResultL1()) {
                preferences.setBestCorrectResultL1(Math.max(totalLeftMovements, totalRightMovements));
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if (Math.max(leftMovementsInTime, rightMovementsInTime) >= preferences.getBestMRTResultL1()) {
                preferences.setBestMRTResultL1(Math.max(leftMovementsInTime, rightMovementsInTime));
                message = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return message;
    }

    /**
     * set the final figure
     */
    private int getFeedbackImage() {
        // Defaults to clap; diploma when the better arm beats the last run, award when it beats
        // the best. The award check comes second, so it wins when both hold; strict comparisons
        // mean a tie with the best gives no award.
        Integer image = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = (leftMovementsInTime + leftMovementsOutOfTime);
            totalRightMovements = (rightMovementsInTime + rightMovementsOutOfTime);
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultL1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultL1()) image = R.drawable.icon_diploma;
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getBestCorrectResultL1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getBestMRTResultL1()) image = R.drawable.icon_award;
        }
        return image;
    }

    /**
     * save the results
     */
    private void updateLastResults(){
        // Stores this run's figures as the last results for the next run's comparison;
        // totalLeftMovements and totalRightMovements are filled by getFeedbackMessage and
        // getFeedbackImage, which run before it.
        preferences.setLastCorrectResultL1(Math.max(totalLeftMovements, totalRightMovements));
        preferences.setLastMRTResultL1(Math.max(leftMovementsInTime, rightMovementsInTime));
    }


    private int getDurationChange() {

        // Length in ms of the current segment: a full 60000 except for a shorter final one. For
        // duration 150000, index 0 gives 60000 and index 2 gives 150000 - 120000 = 30000; for
        // 120000 at index 1 the difference is 0, not negative, so 60000.
        return ((duration - ((index + 1) * 60000)) < 0) ? duration - (index * 60000) : 60000;
    }

    private void moveSensorsFiles(){
        // Moves the two sensor log files from /HOOP/motor/ into the result folder, prefixing each
        // with L1_Left_ or L1_Right_. The part of filename1 before its first underscore is
        // compared with the left sensor name; if it differs or the name was cleared, filename1 is
        // labelled right and filename2 left. Files that do not exist are skipped.
        String tmpFilepath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String newFilepath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File tmp_file1 = new File(tmpFilepath, Constants.Files.filename1);
        File tmp_file2 = new File(tmpFilepath, Constants.Files.filename2);
        String toParse1 = Constants.Files.filename1;
        String toParse2 = Constants.Files.filename2;

        String s1[] = toParse1.split("_");
        String s1Name = s1[0];
        String s2[] = toParse2.split("_");
        String s2Name = s2[0];

        String file1New_name;
        String file2New_name;

        if (Constants.SensorInfo.nameLeftSensor.equals(s1Name)) {
            file1New_name = "L1_Left_" + Constants.Files.filename1;
            file2New_name = "L1_Right_" + Constants.Files.filename2;
        } else {
            file1New_name = "L1_Right_" + Constants.Files.filename1;
            file2New_name = "L1_Left_" + Constants.Files.filename2;
        }

        if (tmp_file1.exists()) {
            File file1 = new File(newFilepath, file1New_name);
            tmp_file1.renameTo(file1);
        }

        if (tmp_file2.exists()) {
            File file2 = new File(newFilepath, file2New_name);
            tmp_file2.renameTo(file2);
        }
    }

    private void restartAlgorithmParameters() {

        //Reset variable
        Constants.Algorithms.isFirstTimestampCollected = false;

        Constants.Algorithms.textView_exercise_feedback="";
        Constants.Algorithms.textView_time_feedback="";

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
        Constants.Algorithms.min_reaction_time = 270;
        Constants.Algorithms.max_reaction_time = 1200;
        Constants.Algorithms.hasNext = false;

    }

    private void restartStatistics() {

        // Zeros both the shared static statistics and this activity's own counts, and gives both
        // sides new interval lists.
        Constants.Algorithms.countOfMovementsL = 0;

        //Statistics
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
     * Repeat from the result screen: rereads the intent, resets moves, path, phase and segment
     * index, restarts streaming and sets the streaming flag directly so play is allowed at once,
     * then opens settings or, when scheduled, starts straight away.
     */
    private void restartExercise(){
        checkIsScheduled();
        setMoves();
        setPath();
        setParameters();

        phase = 0;

        isPlay = false;


        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        //Reset algorithm parameters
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
     * Per-arm counts of movements and errors for the current run, each split by whether the shared
     * isMovementInTime flag was set at the beat; zeroed only by restartStatistics.
     */
    private int leftMovementsInTime;
    private int leftMovementsOutOfTime;
    private int rightMovementsInTime;
    private int rightMovementsOutOfTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    private ArrayList<Double> leftBPM; //Get milliseconds from the left sensor
    private ArrayList<Double> rightBPM;//Get milliseconds from the right sensor

    /**
     * Runs once per beat while playing. Each arm gets either a movement or an error per beat,
     * never both: a movement when its position is not -1 and differs from the previous beat's,
     * otherwise an error. For example, starting from 0, left positions 1 then 1 on two in-time
     * beats give one movement, then one error.
     */
    private void updateStatistics() {

        int leftPosition, rightPosition;

        // In any phase after 0 the sides swap, so the left counts take the right sensor's position
        // and the reverse.
        if (phase == 0) {
            leftPosition = Constants.Statistics.leftPosition;
            rightPosition = Constants.Statistics.rightPosition;
        } else {
            leftPosition = Constants.Statistics.rightPosition;
            rightPosition = Constants.Statistics.leftPosition;
        }

        // Count movements and errors, in time and out of time
        if (Constants.Statistics.isMovementInTime) {
            if (leftPosition != -1 && leftPosition != lastLeftPosition) {
                leftMovementsInTime++;
            }
            if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                leftErrorsInTime++;
            }

            if (rightPosition != -1 && rightPosition != lastRightPosition) {
                rightMovementsInTime++;
            }
            if (rightPosition == -1 || rightPosition == lastRightPosition) {
                rightErrorsInTime++;
            }

        } else {
            if (leftPosition != -1 && leftPosition != lastLeftPosition) {
                leftMovementsOutOfTime++;
            }
            if (leftPosition == -1 || leftPosition == lastLeftPosition) {
                leftErrorsOutOfTime++;
            }

            if (rightPosition != -1 && rightPosition != lastRightPosition) {
                rightMovementsOutOfTime++;
            }
            if (rightPosition == -1 || rightPosition == lastRightPosition) {
                rightErrorsOutOfTime++;
            }
        }


        // Store the time between position changes
        if (leftPosition != lastLeftPosition) {

            // Any change, including to -1, records the milliseconds since that arm's previous
            // change; for example a change 1500 ms after the last adds 1500. The lists therefore
            // hold intervals, not beats per minute.
            double timeNow = System.currentTimeMillis();

            leftBPM.add(timeNow - lastLeftTimestamp);
            lastLeftTimestamp = timeNow;
        }

        if (rightPosition != lastRightPosition) {

            double timeNow = System.currentTimeMillis();

            rightBPM.add(timeNow - lastRightTimestamp);
            lastRightTimestamp = timeNow;
        }

        // Stored last, after both counting and timing have compared against the previous beat.
        lastLeftPosition = leftPosition;
        lastRightPosition = rightPosition;
    }


    private void finishPhase() {
        // Shows the result for a phase with more to come. The image is set before the message
        // because getFeedbackMessage may raise the stored best values that getFeedbackImage
        // compares with.
        setContentView(R.layout.activity_end_test);
        ImageView end = (ImageView) findViewById(R.id.imgInstruction);
        end.setBackgroundResource(getFeedbackImage());

        //****************************msg final**********************************************************************************************************

        TextView tvFinalMessage = (TextView)findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes") {
            //Update last results
            updateLastResults();
        }
        //******************************************************************button 1 ************************************************************************************************
        Button bnext = (Button) findViewById(R.id.buttonNewOrNextTest);
        bnext.setText(R.string.buttonNextPhase);
        Utilities.setFont(bnext, "Montserrat-Light.ttf", this);
        // Only the second button is used here; it moves to the next phase, resets the segment
        // index and shows the instructions again, or finishes when no phases remain.
        bnext.setVisibility(View.INVISIBLE);


        //***********************************button 2************************************************************************************************************************
        Button bnext2 = (Button) findViewById(R.id.buttonEndExit);
        bnext2.setText(R.string.buttonNextPhase);
        Utilities.setFont(bnext2, "Montserrat-Light.ttf", this);
        bnext2.setOnClickListener(new View.OnClickListener() {
            @Override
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

    private void finishTest() {

        try {
            // Set first so a back press from the result screen does not append or write the rows
            // again.
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            //****************************************************************fim************************************************************
            ImageView end = (ImageView) findViewById(R.id.imgInstruction);
            // Image before message for the same reason as in finishPhase.
            end.setBackgroundResource(getFeedbackImage());

            //****************************msg final**********************************************************************************************************
            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);


            if (Constants.SensorInfo.useSensors == "Yes") {
                //Update last results
                updateLastResults();
            }

            //**************************button 1 **********************************************************************************************************
            Button bRepeate = (Button) findViewById(R.id.buttonNewOrNextTest);
            bRepeate.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(bRepeate, "Montserrat-Light.ttf", this);
            bRepeate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs the whole setup again for a new run with the same intent.
                    restartExercise();
                }
            });

            //**************button 2*****************************************************************************************************************************
            Button bNewTest = (Button) findViewById(R.id.buttonEndExit);
            bNewTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(bNewTest, "Montserrat-Light.ttf", this);
            bNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (Constants.SensorInfo.useSensors == "Yes")
                    {
                        // Returns the shared manager and generator to Constants.Portabiles and
                        // clears the sensor names and flags, so the next exercise must connect the
                        // sensors again.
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

    //---------------------------------------------------library-----------------------------------------
    /**
     * Pager adapter
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from fragments, so the list must be filled before the adapter is
            // set.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Set indicators in the initial instructions
     */
    private void setDots(int selected_tab) {
        // One filled circle for the selected page and hollow ones for the rest; with three pages
        // and page 1 selected the text is ○ ● ○ with spaces around each.
        String dot = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == selected_tab)
                dot += " \u25CF ";
            else
                dot += " \u25CB ";
        }
        tvDots.setText(dot);
    }

    /**
     * Set voice instructions in the library of the exercises according with the current instruction
     */
    private void setVoiceInstructions(int selected_tab){

        // Indices match the page order in setInstructions; any other index says nothing.
        if(selected_tab==0)
        {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_initial));

        }
        if(selected_tab==1)
        {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_raise_both_arms));
        }
        if(selected_tab==2)
        {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.lateral_down_both_arms));
        }


    }

    /**
     * update current instructions information
     */
    private  ViewPager.OnPageChangeListener pageChangeListener= new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Updates dots and speech first, then stores the position that the arrows and the
            // repeat button use.
            setDots(position);
            setVoiceInstructions(position);

            currentInstructionPosition = position;
            if(position==0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);
            if(position==fragments.size()-1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);

            // Reaching the last page on first use unlocks the start button and stores that the
            // instructions were seen.
            if(preferences.getInstructionsL1Viewed()==false && position==fragments.size()-1)
            {
                preferences.setInstructionsL1Viewed(true);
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
    //------------------------------------------------------------------------------------------------------


    /**
     * set metronome
     */
    private void createNewMetronome(int bpm)
    {
        // The beat handler is attached in both cases; only the sound values depend on isMetronome,
        // 500 when on and 0 when off.
        Metronome newMetronome = new Metronome(50, bpm);
        newMetronome.setmHandler(getHandler());

        if (isMetronome) {
            newMetronome.setBeatSound(500);
            newMetronome.setSound(500);
        } else {
            newMetronome.setBeatSound(0);
            newMetronome.setSound(0);
        }

        metronomes.add(newMetronome);
    }

    public void onCompletion(MediaPlayer mp) {
        // On a background thread, pauses the current metronome and spins until another thread
        // clears the field, as launchMetronome.cancel does, then installs a silent metronome at
        // the current bpm without playing it.
        Thread t = new Thread(new Runnable() {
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
        });
        t.start();
    }

    /**
     * metronome handler
     */
    private Handler getHandler() {

        // A new handler per metronome, bound to the calling thread; setMetronomes runs on the main
        // thread, so handleMessage can update views. Each message handled while playing advances
        // the picture, copies the feedback text, counts beats toward the next segment and updates
        // statistics.
        Handler mHandlerMetronome=new Handler() {

            @Override
            public void handleMessage(Message msg) {

                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay) {

                    // counterAux goes to 1 and straight back to 0, so counter advances on every
                    // beat and wraps from nMovements + 1 back to 1.
                    counterAux++;
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }

                    if (counter > nMovements) counter = 1;

                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    //Handle songs
                    timerCounter++;

                    // After bpm beats the segment switches; the last segment never switches
                    // because index must stay below nChanges - 1, so the countdown ends it
                    // instead.
                    if (timerCounter == bpm && isPlay && index < nChanges - 1) {
                        update();
                    }

                    updateStatistics();
                }
                Handler handler = new Handler();

                Runnable delayrunnable = new Runnable() {
                    @Override
                    public void run() {
                        beep = true;
                    }
                };

                // Half a beat in ms, for example (60000 / 40) / 2 = 750 at 40 bpm.
                handler.postDelayed(delayrunnable, (60000 / bpm) / 2);
            }
        };
        return mHandlerMetronome;
    }


    /**
     * Releases any earlier player before creating one for the current segment's song. No default
     * type is passed to getIdentifier, so each song name must carry its resource type itself.
     */
    private void playSong() {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        String song = songs.get(index);

        mediaPlayer.release();

        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));

        mediaPlayer.setVolume(0.5f, 0.5f);

        mediaPlayer.start();
    }

    /**
     * Moves to the next segment. The row is appended before index changes, so it reports the
     * finished segment's tempo and length; the old metronome is stopped and cleared before the new
     * one is chosen, the music changes, and the new metronome starts after the usual delay with
     * its beat count reset.
     */
    private void update()
    {
        isExerciseCompleted = true;
        getTestResult();


        if(metronome != null) metronome.pause();
        if(metronomeLauncher != null) metronomeLauncher.cancel();

        index++;

        if (mediaPlayer != null) mediaPlayer.stop();

        if (isMusic) playSong();



        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;

        metronome = metronomes.get(index);
        metronomeLauncher = new launchMetronome();

        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                metronomeLauncher.execute();
            }
        }.start();

        timerCounter = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // checkIsScheduled runs first so isScheduled and the scheduled duration are known
            // before any button handler reads them.
            checkIsScheduled();
            infoTest();

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        // Stops speech, the countdown, the metronomes and music, and releases the player.
        if (speak != null) speak.shutdown();
        if (timer != null) timer.cancel();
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

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        // Forwards the connection to the shared generator's listeners as a CONNECTED state event.
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth enable request
        if (requestCode == 47789) {
            // Result of the request the existing comment names: a cancel shows a toast, OK sets
            // the static permission flag.
            switch(resultCode) {
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                default:  break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Location permission request
        if (requestCode == 61453){
            // An empty result array shows a toast; otherwise only the first permission's result is
            // checked, and a refusal of either location permission explains why it is needed.
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else {
                int grantedResult = grantResults[0];
                if (grantedResult == PackageManager.PERMISSION_GRANTED) {
                    Constants.SensorInfo.isBlePermission = true;
                } else {
                    String grantStr = "";
                    if ("android.permission.ACCESS_COARSE_LOCATION".equals(permissions[0])) {
                        grantStr = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }
                    if ("android.permission.ACCESS_FINE_LOCATION".equals(permissions[0])) {
                        grantStr = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }
                    if (!grantStr.equals("")) {
                        Toast.makeText(this, grantStr, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        // Marks the shared generator CONNECTION_LOST and disconnects the sensors.
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame measurements) {
        if (Constants.SensorInfo.useSensors == "Yes") {
            float result[];
            String output;
            boolean isLeft;

            // Frames are dropped unless the shared generator is streaming.
            if (mSensorEventGenerator.getState() != SensorState.STREAMING) return;
            if (!isFirstTimestampCollected){
                Constants.Portabiles.startTimestamp = measurements.getTimestamp();
                isFirstTimestampCollected = true;
            }

            // Converts raw readings: gyroscope values are multiplied by 0.0625 and accelerometer
            // values by 0.0005, the first axis takes Y and the second takes minus X; for example a
            // raw gyro Y of 160 becomes 10.0 in slot 1.
            result = new float[]{
                    (float)measurements.getTimestamp(),
                    (float)measurements.getGyroY() * 0.0625f,
                    (float)-measurements.getGyroX() * 0.0625f,
                    (float)measurements.getGyroZ() * 0.0625f,
                    (float)measurements.getAccelY() * 0.0005f,
                    (float)-measurements.getAccelX() * 0.0005f,
                    (float)measurements.getAccelZ() * 0.0005f
            };

            // The text before the first colon of the sensor's string is compared with the left
            // sensor name; every other sensor counts as right.
            String name = measurements.getOriginatingSensor().toString().split(":")[0];
            isLeft = Objects.equals(name, Constants.SensorInfo.nameLeftSensor) ? true : false;

            // The classifier's output is stored in the static field for that side, where other
            // code reads it.
            output = algorithm.classify(result, isLeft);

            if (isLeft)
                Constants.Algorithms.outputL = output;
            else
                Constants.Algorithms.outputR = output;
        }
    }

    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        // Disconnection resets the streaming time offsets.
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Turns sensor-side logging on or off according to the shared flag.
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onAllSensorsStreaming() {
        // offset keeps the first streaming time; after a stop, pauseOffset becomes that stop's
        // length plus earlier pauses. Example: a stop at 10000 ms and resume at 13000 gives 3000;
        // a later stop at 20000 and resume at 21000 gives 1000 + 3000 = 4000.
        if (offset == 0) offset = System.currentTimeMillis();
        if (pauseOffset != 0) pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    public void onScanResult(boolean scanFound) {
        // A found sensor moves the generator to CONNECTING; none found disconnects.
        if (scanFound) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the pause time accumulated so far and records when this stop began.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... params) {
        // Only battery-level changes are forwarded to the generator's listeners; other messages
        // are ignored.
        if (params[0] instanceof SensorMessage) {
            SensorMessage message = (SensorMessage) params[0];
            switch (message) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // After the superclass handling, stops sound and streaming, appends and writes rows unless
        // finishTest already saved them, relabels the sensor logs and opens the menu.
        if (speak != null) speak.shutdown();
        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
        if (tones != null) tones.stopTone();
        if (mediaPlayer != null) mediaPlayer.stop();
        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }
        if (leftBPM != null && rightBPM != null && !isResultSaved) getTestResult();
        if (preferences.getMotorStorage() && !isResultSaved) writeFile(getFilenameExercise(), header, "motor","upperlimbs","lateral");

        if(Constants.SensorInfo.useSensors == "Yes") {
            moveSensorsFiles();
        }
        Intent intent;
        if (isScheduled) {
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
