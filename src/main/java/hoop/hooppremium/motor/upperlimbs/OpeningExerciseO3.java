/*
 * Runs a two-phase arm-opening exercise: paged instruction cards, a settings screen that is
 * skipped when the launching intent marks the session as scheduled, then a timed session with one
 * metronome, and optionally one song, for each started minute. Each metronome beat reaches the
 * Handler from getHandler, which advances the movement image, copies the feedback text from shared
 * Constants fields and scores arm positions in updateStatistics. Sensor frames are scaled in
 * onDataReceived and classified by Algorithms into outputL and outputR. Calls run
 * checkIsScheduled, infoTest, selectPreferences or initParameters, start, then startExercise, and
 * a phase ends when the timer runs out or the play button is pressed again. Rows built by
 * getTestResult collect in results and are written after the last phase or when the user leaves;
 * phase 1 swaps which arm leads.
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
import android.view.View.OnClickListener;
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

/**
 * Receives BLE sensor callbacks through SensorCallback and AllSensorCallback, which initService
 * registers with the shared service manager. Its own onClick is empty, because every button is
 * given its own listener.
 */
public class OpeningExerciseO3 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback
{
    private Button buttonBack;
    private Button buttonNextPage;
    private Button buttonStart;
    private Button buttonRepeat;
    private Button buttonLastPage;
    private Button buttonPreferences;
    private Button playButton;


    private TextView tvMinutes;
    private TextView tvSeconds;
    private TextView tvDots;
    private TextView feedback;
    private TextView timeFeedback;
    private TextView tvTimer;

    private ImageView images;

    private CountDownTimer timer;

    private SensorFoundCallback mSensorFoundCallback;
    private BleServiceManager mServiceManager;
    private Algorithms algorithm;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    private ArrayList<Metronome> metronomes;

    private ArrayList<String> songs;

    /**
     * Background task that plays the current block's metronome. restart and update create a new
     * one each time, because an AsyncTask can be executed only once.
     */
    private launchMetronome l;

    private String LOGGER_TAG = "LOGGER_TAG OpeningExerciseO3:";

    /**
     * File name suffix; getFilenameExercise puts "O3_" and a timestamp in front of it.
     */
    private String test = "OpenyourArmsSequentially.csv";
    /**
     * CSV column names. getTestResult appends its values in exactly this order, so the two must
     * change together.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";

    private Preferences preferences;
    private MediaPlayer mediaPlayer;

    /**
     * Drawable for each beat position. Entry 0 is the image shown before the first beat, and
     * entries 1 to 4 are cycled by the beat handler; setMoves fills it for the current phase.
     */
    private int[] moveInstruction;
    /**
     * Beats per minute for each one-minute block of the session; its length equals nChanges.
     */
    private int[] exercisesBPM;

    /**
     * Beat count returned by the last finished Metronome.play() call, minus two.
     */
    private int nbeats = 0;
    /**
     * Streaming pause bookkeeping: onStopStreaming records when a stop began, and
     * onAllSensorsStreaming turns that into total paused time.
     */
    private long pauseOffset;
    private long oldPauseOffset;
    /**
     * Wall-clock time of the first streaming callback; it goes back to 0 when all sensors
     * disconnect.
     */
    private long offset;
    /**
     * Session length in milliseconds, taken from the settings screen or from the scheduled
     * "duration" extra.
     */
    private int duration;
    /**
     * Spinner position: 0 gives 30 bpm, 2 gives 50, 3 draws a random bpm per block, and any other
     * value gives 40.
     */
    private int rhythm;
    /**
     * Positions seen at the previous beat; 0 means none yet. A reading of -1 is always scored as
     * an error.
     */
    private int lastLeftPosition, lastRightPosition;
    private int totalRightMovements, totalLeftMovements;

    private boolean isMetronome, isMusic;
    private boolean isExerciseCompleted = false;
    /**
     * Set once an end screen is built, so that onBackPressed does not add another row for the same
     * phase.
     */
    private boolean isResultSaved = false;
    private boolean isScheduled = false;

    public int DURATION_TEST_MILLISECONDS = 60 * 1000;
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which rises by one on each timer tick, so the play button
     * unlocks on the fifth onTick call.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Delay between starting a block's song and launching its metronome task.
     */
    private int DELAY_TIME_START_METRONOME = 1500;

    private boolean isPlay = false;
    private int currentInstructionPosition = 0;

    /**
     * Phase 0 leads with the right arm and phase 1 with the left; setMoves resets maxPhase to 2.
     */
    private int phase = 0;
    private int maxPhase = 2;
    /**
     * Number of one-minute blocks; update advances index only while index is below nChanges - 1.
     */
    private int nChanges = 1;

    /**
     * enableCounter counts timer ticks since the press; timerCounter counts beats in the current
     * block and is compared with bpm.
     */
    private int enableCounter;
    private int timerCounter;
    /**
     * Per-arm beat scores, split by the shared isMovementInTime flag at each beat. They add up
     * across a whole phase and are not reset between blocks.
     */
    private int rightErrorsOutOfTime, leftErrorsOutOfTime, rightMovementsOutOfTime, leftMovementsOutOfTime;
    private int rightErrorsInTime, leftErrorsInTime, rightMovementsInTime, leftMovementsInTime;

    private ArrayList<Double> totalLeftTimes;
    private ArrayList<Double> totalRightTimes;
    /**
     * Milliseconds between successive position changes of each arm; getTestResult reports the mean
     * of each list.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;
    private double lastRightTimestamp, lastLeftTimestamp;

    /**
     * Number of cycled images after the first one. setMoves sets it to 4, and a value of 0 would
     * stop the images from changing.
     */
    private int nMovements = 2;
    /**
     * counter is the moveInstruction entry for the current beat, and counterAux resets each time
     * it is raised. index is the current block in exercisesBPM, songs and metronomes.
     */
    private int counter = 0;
    private int counterAux = 0;
    private int index = 0;

    /**
     * Metronome of the current block. The launchMetronome background thread and the onCompletion
     * thread read it, and launchMetronome.cancel sets it to null.
     */
    private Metronome metronome = null;
    private int bpm = 40;

    private Handler beepHandler = new Handler();
    /**
     * The handler sets this to false on each beat and back to true half a beat later.
     */
    private Boolean beep = false;

    /**
     * When sensors are used, initService replaces this with the shared generator from
     * Constants.Portabiles.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Set by the first streamed frame and never reset in this class, so a single Algorithms
     * instance serves every phase of this activity.
     */
    private boolean isFirstTimestampCollected = false;

    /**
     * Builds the instruction pager for the current phase; onCreate calls it first and finishPhase
     * calls it again for phase 1. Each call makes a new fragments list and a new adapter, so the
     * pager starts again at card 0 with the cards for the new lead arm.
     */
    private void infoTest()
    {
        try
        {
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);

            buttonRepeat.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Repeats the speech for the card in currentInstructionPosition, which opcl
                    // keeps in step with the pager.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // finish() does not return early, so the rest of this setup still runs before the
            // activity closes.
            if (getIntent().getBooleanExtra("EXIT", false))
            {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<>();

            setInstructions();
            speak.speakFlush(getResources().getString(R.string.opening_initial));

            // Without sensors both names are cleared, so getTestResult writes false in both sensor
            // columns.
            if (Constants.SensorInfo.useSensors == "Yes") //using sensors
            {
                initService();
            } else
            {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            setPath();
            setParameters();

            // Must come after setInstructions, because the adapter serves the fragments list that
            // setInstructions fills.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;

            // start() reads moveInstruction[0] for its first image, so the moves have to be set
            // before the exercise screen is built.
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The arrow buttons only move the pager; opcl then updates
                    // currentInstructionPosition, the dots and the speech.
                    if (currentInstructionPosition > 0)
                    {
                        if (speak != null)
                        {
                            speak.silence();
                        }

                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The upper bound is the last of the five cards.
                    if (currentInstructionPosition < fragments.size() - 1)
                    {
                        if (speak != null)
                        {
                            speak.silence();
                        }

                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // The proceed button reuses the buttonStart id of this layout.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", OpeningExerciseO3.this);

            preferences = new Preferences(OpeningExerciseO3.this);

            // Proceeding stays disabled until the user has reached the last card of this phase
            // once. opcl stores that in Preferences and enables the button, so later visits start
            // with it enabled.
            if (phase == 0 && !preferences.getInstructionsO3ViewedPhase1())
            {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", OpeningExerciseO3.this);
            }
            else if (phase == 1 && !preferences.getInstructionsO3ViewedPhase2())
            {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", OpeningExerciseO3.this);
            }
            else
            {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", OpeningExerciseO3.this);
            }

            buttonPreferences.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A scheduled session skips the settings screen, because checkIsScheduled has
                    // already set isMetronome, isMusic and duration from the intent.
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
        }
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    private void checkIsScheduled()
    {
        // The extra is read as text, so only a string equal to "true", ignoring case, turns
        // scheduling on. A missing extra throws NullPointerException, which onCreate catches and
        // logs.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled)
        {
            isMetronome = true;
            isMusic = true;
            // The scheduled duration is given in seconds: an extra of 90 becomes 90000 ms.
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Shows the settings screen for metronome, music, rhythm and duration. Its Start button stores
     * the choices and then runs initParameters and start, both of which depend on them.
     */
    private void selectPreferences()
    {
        setContentView(R.layout.customize_motor_exercise);
        if (speak != null)
        {
            speak.silence();
        }

        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is hidden on this screen. Its listener stops sound and streaming and
        // then goes back to the instructions.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (speak != null)
                {
                    speak.shutdown();
                }

                // The loop pauses every block's metronome, but it runs only when a current
                // metronome is set.
                if (metronome != null)
                {
                    Iterator itr = metronomes.iterator();
                    while (itr.hasNext())
                    {
                        Metronome m = (Metronome) itr.next();
                        m.pause();
                    }
                }
                if (tones != null)
                {
                    tones.stopTone();
                }
                if (mediaPlayer != null)
                {
                    mediaPlayer.stop();
                }
                isExerciseCompleted = false;

                if (Constants.SensorInfo.useSensors == "Yes")
                {
                    mServiceManager.stopStreaming();
                }

                if (Constants.SensorInfo.useSensors == "Yes")
                {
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

        TextView tvRhythm = (TextView) findViewById(R.id.tvSpeed);
        tvRhythm.setText(R.string.rhythm);
        Utilities.setFont(tvRhythm, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvduration = (TextView) findViewById(R.id.tvDuration);
        tvduration.setText(R.string.duration);
        Utilities.setFont(tvduration, "Montserrat-Light.ttf", this);

        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        // The default shown is one minute; getCurrentDuration and the Start button parse these two
        // fields.
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int time = getCurrentDuration();

                // Lower limit of 30 seconds: 0:35 becomes 0:30, and 0:30 or less stays as it is.
                if (time >= 35)
                {
                    time -= 5;
                }

                // Splits the seconds back into zero-padded fields, so 65 becomes "01" and "05".
                Integer m = time / 60;
                Integer s = time - (m * 60);
                String minutes = m < 10 ? "0" + m : String.valueOf(m);
                String seconds = s < 10 ? "0" + s : String.valueOf(s);

                tvMinutes.setText(minutes);
                tvSeconds.setText(seconds);
            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                int time = getCurrentDuration();

                // Upper limit of 600 seconds: 9:55 becomes 10:00, and 10:00 stays; a minute value
                // of 10 prints without padding.
                if (time <= 595)
                {
                    time += 5;
                }

                Integer m = time / 60;
                Integer s = time - (m * 60);
                String minutes = m < 10 ? "0" + m : String.valueOf(m);
                String seconds = s < 10 ? "0" + s : String.valueOf(s);

                tvMinutes.setText(minutes);
                tvSeconds.setText(seconds);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

        buttonStart.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                speak.silence();

                if (metronomeSwitch.isChecked())
                {
                    isMetronome = true;
                } else
                {
                    isMetronome = false;
                }

                if (musicSwitch.isChecked())
                {
                    isMusic = true;
                }
                else
                {
                    isMusic = false;
                }

                rhythm = spinner.getSelectedItemPosition();
                // Example: "02" and "15" give (120 + 15) * 1000 = 135000 ms.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;

                initParameters();
                start();
            }
        });
    }

    /**
     * Spinner adapter that applies the bundled font to the closed item and to the drop-down rows,
     * loading the typeface from assets on every call.
     */
    private class MyArrayAdapter extends ArrayAdapter
    {

        public MyArrayAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent)
        {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(),
                    "fonts/Montserrat-Light.ttf");
            v.setTypeface(myTypeface);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent)
        {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(),
                    "fonts/Montserrat-Light.ttf");
            v.setTypeface(myTypeface);
            return v;
        }
    }

    /**
     * Prepares one run. It builds the block bpms, songs and metronomes first, then clears the beat
     * counters, the completion flags and both the shared and the local statistics. It must run
     * before start and startExercise, because the beat handler and getTestResult use these lists.
     */
    private void initParameters()
    {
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
        // Reads the shown duration in seconds, so "01" and "30" give 90.
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * Splits the session into one-minute blocks and rounds a partial minute up. 90000 ms gives 1
     * minute and 30 seconds, so 2 blocks, and "00":"30" gives 1 block. The settings limits
     * guarantee at least one block. A scheduled duration of 0 leaves the array empty, and
     * setExerciseRhythms then fails when it reads exercisesBPM[0].
     */
    private void setRhythms()
    {
        Integer minutes = 0;

        if (isScheduled)
        {
            minutes = duration / 60000;
            int seconds = duration / 1000 - (minutes * 60);
            if (seconds != 0)
            {
                minutes++;
            }
        }
        else
        {
            minutes = Integer.parseInt(tvMinutes.getText().toString());
            if (!tvSeconds.getText().toString().equals("00")) //round up 1 minute if incomplete
            {
                minutes++;
            }
        }

        exercisesBPM = new int[minutes];
        nChanges = minutes;

        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    private void setExerciseRhythms()
    {
        // Scheduled runs use the "bpm" extra for every block.
        if (isScheduled)
        {
            int rhythm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());

            for (int i = 0; i < exercisesBPM.length; i++)
            {
                exercisesBPM[i] = rhythm;
            }
        }
        else
        {
            // The random rhythm is drawn separately for each block, so three blocks might get 40,
            // 30 and 40.
            if (this.rhythm == 3)
            {
                for (int i = 0; i < exercisesBPM.length; i++)
                {
                    int n = new Random().nextInt(3);
                    int r;
                    if (n == 0)
                    {
                        r = 30;
                    }
                    else if (n == 1)
                    {
                        r = 40;
                    }
                    else
                    {
                        r = 50;
                    }

                    exercisesBPM[i] = r;
                }
            }
            else
            {
                int r;
                if (this.rhythm == 0) //Slow
                {
                    r = 30;
                }
                else if (this.rhythm == 2) //Fast
                {
                    r = 50;
                }
                else //Normal
                {
                    r = 40;
                }

                for (int i = 0; i < exercisesBPM.length; i++)
                {
                    exercisesBPM[i] = r;
                }
            }
        }

        // The first block's bpm is published to Constants.SensorInfo; update replaces it as later
        // blocks begin.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    private void setSongs()
    {
        // Picks one random song per block from Constants.Music.music, and repeats are allowed. An
        // empty list makes nextInt(0) throw IllegalArgumentException.
        songs = new ArrayList<>();

        String[] info = Constants.Music.music;
        for (int i = 0; i < nChanges; i++)
        {
            int n = new Random().nextInt(info.length);

            songs.add(info[n]);
        }
    }

    private void setMetronomes()
    {
        // Metronome i plays at exercisesBPM[i], so index selects both together.
        metronomes = new ArrayList<>();
        for (int rhythm : exercisesBPM)
        {
            createNewMetronome(rhythm);
        }
    }

    /**
     * Takes the shared manager and generator from Constants.Portabiles and registers this activity
     * for their callbacks. The previous streamingListener is removed first because infoTest runs
     * again for phase 1; without that step, listeners would pile up on the shared generator. The
     * listener checks the generator's overall state, not the state of the sensor that reported.
     */
    private void initService()
    {
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;

        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener()
        {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state)
            {
                if (mSensorEventGenerator.getState() == SensorState.STREAMING)
                {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage type)
            {

            }
        });
    }

    /**
     * Called on the first streamed frame. It clears the shared start timestamp before
     * onDataReceived sets it to that frame's timestamp, then builds the classifier for this
     * exercise type.
     */
    private void initAlgorithm()
    {
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "OpeningO3", Constants.Algorithms.winSize);
    }

    /**
     * Target folder, relative to external storage, for the CSV and the moved sensor files; with a
     * current user it adds that user's own subfolder.
     */
    private void setPath()
    {
        if (Constants.Files.current_user != "" && Constants.Files.current_user != null)
        {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/opening/" + Constants.Files.current_user;
        }
        else
        {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/opening";

        }
    }

    private void setParameters()
    {
        Constants.Algorithms.exerciseType = "OpeningO3";
    }

    /**
     * Fills fragments with five cards: introduction, open the first arm, close it, open the second
     * arm, close it. Phase 0 starts with the right arm and phase 1 with the left.
     * setVoiceInstructions follows the same order, so the two must change together.
     */
    private void setInstructions()
    {
        Bundle instruction1 = new Bundle();
        instruction1.putInt("title", R.string.ot3_instructions);
        instruction1.putInt("instruction", R.string.opening_initial);
        instruction1.putInt("image", R.drawable.openinginstruction1);

        MotorTrainingInstruction fragment1 = new MotorTrainingInstruction();
        fragment1.setArguments(instruction1);

        Bundle instruction2 = new Bundle();
        instruction2.putInt("title", R.string.ot3_instructions);
        if (phase == 0)
        {
            instruction2.putInt("instruction", R.string.opening_open_right_arm);
            instruction2.putInt("image", R.drawable.openinginstruction3);
        }
        else
        {
            instruction2.putInt("instruction", R.string.opening_open_left_arm);
            instruction2.putInt("image", R.drawable.openinginstruction4);
        }

        MotorTrainingInstruction fragment2 = new MotorTrainingInstruction();
        fragment2.setArguments(instruction2);

        Bundle instruction3 = new Bundle();
        instruction3.putInt("title", R.string.ot3_instructions);
        if (phase == 0)
        {
            instruction3.putInt("instruction", R.string.opening_close_right_arm);
        }
        else
        {
            instruction3.putInt("instruction", R.string.opening_close_left_arm);
        }
        instruction3.putInt("image", R.drawable.openinginstruction1);

        MotorTrainingInstruction fragment3 = new MotorTrainingInstruction();
        fragment3.setArguments(instruction3);

        Bundle instruction4 = new Bundle();
        instruction4.putInt("title", R.string.ot3_instructions);
        if (phase == 0)
        {
            instruction4.putInt("instruction", R.string.opening_open_left_arm);
            instruction4.putInt("image", R.drawable.openinginstruction4);
        }
        else
        {
            instruction4.putInt("instruction", R.string.opening_open_right_arm);
            instruction4.putInt("image", R.drawable.openinginstruction3);
        }

        MotorTrainingInstruction fragment4 = new MotorTrainingInstruction();
        fragment4.setArguments(instruction4);

        Bundle instruction5 = new Bundle();
        instruction5.putInt("title", R.string.ot3_instructions);
        if (phase == 0)
        {
            instruction5.putInt("instruction", R.string.opening_close_left_arm);
        }
        else
        {
            instruction5.putInt("instruction", R.string.opening_close_right_arm);
        }
        instruction5.putInt("image", R.drawable.openinginstruction1);

        MotorTrainingInstruction fragment5 = new MotorTrainingInstruction();
        fragment5.setArguments(instruction5);

        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
        fragments.add(fragment4);
        fragments.add(fragment5);
    }

    /**
     * Replaces the content with the exercise screen; the session itself begins only when the play
     * button is pressed.
     */
    private void start()
    {
        try
        {
            setContentView(R.layout.body_movement_exercise);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

            // Leaving during a session stops sound and streaming, and records a row if statistics
            // exist. It then writes the CSV when storage is enabled, moves the sensor files and
            // returns to the menu.
            buttonBack.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (speak != null)
                    {
                        speak.shutdown();
                    }

                    if (metronome != null)
                    {
                        Iterator itr = metronomes.iterator();
                        while (itr.hasNext())
                        {
                            Metronome m = (Metronome) itr.next();
                            m.pause();
                        }
                    }
                    if (tones != null)
                    {
                        tones.stopTone();
                    }
                    if (mediaPlayer != null)
                    {
                        mediaPlayer.stop();
                    }
                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors == "Yes")
                    {
                        mServiceManager.stopStreaming();
                    }

                    // The lists stay null until initParameters has run once.
                    if ((leftBPM != null) && (rightBPM != null)) // statistics have been initialised
                    {
                        getTestResult();
                    }

                    if (preferences.getMotorStorage())
                    {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes")
                    {
                        moveSensorsFiles();
                    }

                    Intent intent;
                    if (isScheduled)
                    {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else
                    {
                        intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    // CLEAR_TOP together with the EXIT extra brings the target forward. In this
                    // class, infoTest finishes when it is started with EXIT.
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
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);

            images = (ImageView) findViewById(R.id.imgInstructions);

            // Shows entry 0 before any beat arrives.
            if (nMovements != 0)
            {
                images.setBackgroundResource(moveInstruction[0]);
            }
        }
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * The first press starts the session and turns the button into a stop button; the second press
     * ends it. With sensors, a press does nothing until isSensorsStreaming is true, which the
     * streaming listener from initService sets.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            speak.silence();

            if (isPlay == false)
            {
                if (Constants.SensorInfo.useSensors == "Yes")
                {
                    SensorState state = mSensorEventGenerator.getState();
                    String stateAux = state.toString();
                    if (Constants.SensorInfo.isSensorsStreaming == true)
                    {
                        startExercise();
                    }
                }
                else //not using sensors
                {
                    startExercise();
                }
            }
            else
            {
                finishExercise();
            }

        }
    };

    /**
     * Starts a phase. It locks the button for the first ticks, starts the music and the delayed
     * metronome through restart, and runs a CountDownTimer over the whole duration. The interval
     * baselines are set to the press time, so each arm's first recorded interval counts from this
     * moment.
     */
    private void startExercise()
    {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);
        restart();
        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // Clearing both names when the connection is lost makes later rows report both sensors as
        // disconnected. The previous listener is removed before a new one is added on each start.
        if (Constants.SensorInfo.useSensors == "Yes") //change sensors name if they are turned off
        {
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener()
            {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState state)
                {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST)
                    {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage type)
                {

                }
            });
        }

        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS)
        {

            public void onTick(long millisUntilFinished)
            {
                // Example: 125000 ms left gives 125 s, which is 2 minutes and 5 seconds, shown as
                // "02:05".
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;

                String minutesStr = "";
                String secondsStr = "";

                if (minutes > 9)
                {
                    minutesStr = String.valueOf(minutes);
                }
                else
                {
                    minutesStr = "0" + String.valueOf(minutes);
                }

                seconds = seconds - (minutes * 60);

                if (seconds > 9)
                {
                    secondsStr = String.valueOf(seconds);
                }
                else
                {
                    secondsStr = "0" + String.valueOf(seconds);
                }

                tvTimer.setText(minutesStr + ":" + secondsStr);

                enableCounter++;
                if (enableCounter == DISABLE_TIME_MILLISECONDS)
                {
                    playButton.setEnabled(true);
                }
            }

            // Normal end of a phase: marks it as completed and records the final row. Phase 0
            // moves to the screen between phases; the last phase stops streaming, writes the CSV
            // and shows the end screen.
            public void onFinish()
            {
                Iterator itr = metronomes.iterator();
                while (itr.hasNext())
                {
                    Metronome m = (Metronome) itr.next();
                    m.pause();
                }
                if (mediaPlayer != null)
                {
                    mediaPlayer.stop();
                }
                if (metronome != null)
                {
                    metronome.pause();
                }

                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;

                // With maxPhase at 2, only phase 0 takes the first branch.
                if (phase < maxPhase - 1)
                {
                    finishPhase();
                }
                else
                {
                    if (Constants.SensorInfo.useSensors == "Yes")
                    {
                        mServiceManager.stopStreaming();
                    }

                    if (preferences.getMotorStorage())
                    {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");
                    }

                    if (Constants.SensorInfo.useSensors == "Yes")
                    {
                        moveSensorsFiles();
                    }

                    finishTest();
                }
            }

        }.start();
    }

    /**
     * Cancels the previous phase's timer and starts the current block's song. It then launches the
     * block's metronome 1500 ms later through a one-shot CountDownTimer on the main thread.
     */
    private void restart()
    {
        init();
        if(isMusic)
        {
            playSong();
        }
        // Set before the delay so that the task finds the right metronome when it runs.
        metronome = metronomes.get(index);

        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME)
        {

            public void onTick(long millisUntilFinished)
            {

            }

            public void onFinish()
            {
                l.execute();
            }
        }.start();
    }

    private void init()
    {
        if (timer != null)
        {
            timer.cancel();
        }
    }

    private void setMoves()
    {
        maxPhase = 2;
        nMovements = 4;

        // The handler cycles entries 1 to 4, so the beats show openingmove3, openingmove1,
        // openingmove4, openingmove1 and then start over; phase 1 swaps the two images that are
        // not openingmove1.
        if (phase == 0)
        {
            moveInstruction = new int[]{R.drawable.openingmove1, R.drawable.openingmove3, R.drawable.openingmove1, R.drawable.openingmove4, R.drawable.openingmove1};
        }
        else
        {
            moveInstruction = new int[]{R.drawable.openingmove1, R.drawable.openingmove4, R.drawable.openingmove1, R.drawable.openingmove3, R.drawable.openingmove1};
        }
    }

    /**
     * Manual stop. It follows the same closing path as the timer's onFinish, but records the phase
     * as not completed. On the last phase it also stores the manager and generator back in
     * Constants.Portabiles and clears the streaming flag.
     */
    private void finishExercise()
    {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        Iterator itr = metronomes.iterator();
        while (itr.hasNext())
        {
            Metronome m = (Metronome) itr.next();
            m.pause();
        }

        if (timer != null)
        {
            timer.cancel();
        }
        if (mediaPlayer != null)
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
            if (Constants.SensorInfo.useSensors == "Yes")
            {
                mServiceManager.stopStreaming();
            }

            if (preferences.getMotorStorage())
            {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");
            }

            if (Constants.SensorInfo.useSensors == "Yes")
            {
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Appends one CSV row to results in header order: time, phase, block bpm, block length, audio
     * flags, the eight arm counters, the two mean intervals, the sensor flags, completion and
     * scheduling. The counters are not reset between blocks, so each row holds totals since the
     * phase began.
     */
    private void getTestResult()
    {
        double leftAVG;
        double rightAVG;

        //Left sensor
        double[] t = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++)
        {
            t[i] = leftBPM.get(i);
        }
        Statistics statisticsLeft = new Statistics(t);
        leftAVG = statisticsLeft.getMean();
        // The ENGLISH locale keeps a dot as the decimal mark, so a mean never adds a comma to the
        // comma-separated row; 1500.0 becomes "1500.00".
        String leftMean = String.format(Locale.ENGLISH, "%.2f", leftAVG);

        //Right sensor
        double[] d = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++)
        {
            d[i] = rightBPM.get(i);
        }
        Statistics statisticsRight = new Statistics(d);
        rightAVG = statisticsRight.getMean();
        String rightMean = String.format(Locale.ENGLISH, "%.2f", rightAVG);

        StringBuilder res = new StringBuilder();

        String currentDateTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());

        boolean isLeftSensorStreaming = false;
        // A sensor counts as connected when its name is set. Names are cleared when sensors are
        // off or the connection is lost.
        if (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null)
        {
            isLeftSensorStreaming = true;
        }

        boolean isRightSensorStreaming = false;
        if (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null)
        {
            isRightSensorStreaming = true;
        }

        res.append(currentDateTimeString + ", ");
        res.append(String.valueOf(phase) + ", ");
        res.append(bpm + ", ");
        // Length of the current block in milliseconds, not of the whole session.
        res.append(getDurationChange() + ", ");
        res.append(Boolean.toString(isMetronome) + ", ");
        res.append(Boolean.toString(isMusic) + ", ");

        res.append(leftMovementsInTime + ", ");
        res.append(leftMovementsOutOfTime + ", ");
        res.append(leftErrorsInTime + ", ");
        res.append(leftErrorsOutOfTime + ", ");

        res.append(rightMovementsInTime + ", ");
        res.append(rightMovementsOutOfTime + ", ");
        res.append(rightErrorsInTime + ", ");
        res.append(rightErrorsOutOfTime + ", ");

        res.append(leftMean + ", ");
        res.append(rightMean + ", ");
        res.append(Boolean.toString(isLeftSensorStreaming) + ", ");
        res.append(Boolean.toString(isRightSensorStreaming) + ", ");
        res.append(Boolean.toString(isExerciseCompleted) + ", ");
        res.append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(res));
    }

    /**
     * Produces a name of the form O3_yyyy_MM_dd_HH_mm_ss_OpenyourArmsSequentially.csv, using the
     * time at which the file is written.
     */
    private String getFilenameExercise()
    {
        String currentDateAndTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        String buffer = "O3_" + currentDateAndTime + "_" + test;
        return buffer;
    }

    /**
     * Chooses the end-screen text; without sensors it is always the default message. With sensors
     * it compares this phase's totals with the stored last and best values. Later checks overwrite
     * earlier ones, so a record message wins over a new-best message. Best values are raised here
     * using >=, so matching a record also counts, and this must run after getFeedbackImage, which
     * compares with the best values before they are raised.
     */
    private String getFeedbackMessage()
    {
        String result = "";

        double leftMean = 0;
        double rightMean = 0;

        result = getResources().getString(R.string.endTestMessage);

        if (Constants.SensorInfo.useSensors == "Yes")
        {
            //Left sensor
            double[] l = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++)
            {
                l[i] = leftBPM.get(i);
            }
            Statistics statisticsLeft = new Statistics(l);
            leftMean = statisticsLeft.getMean();

            //Right sensor
            double[] d = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++)
            {
                d[i] = rightBPM.get(i);
            }
            Statistics statisticsRight = new Statistics(d);
            rightMean = statisticsRight.getMean();

            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int totalLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int totalRightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            if(phase == 0)
            {
                // Total movements count in-time and out-of-time ones together; the in-time sum is
                // compared with the stored MRT values.
                if ((totalRightMovements + totalLeftMovements) > preferences.getLastCorrectResultO3Phase1() ||
                        (totalRightErrors + totalLeftErrors) < preferences.getLastErrorsResultO3Phase1() ||
                        (rightMovementsInTime + leftMovementsInTime) > preferences.getLastMRTResultO3Phase1())
                {
                    result = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalRightMovements + totalLeftMovements >= preferences.getBestCorrectResultO3Phase1())
                {
                    preferences.setBestCorrectResultO3Phase1(totalRightMovements + totalLeftMovements);
                    result = getResources().getString(R.string.feedback_newRecord);
                }

                if (rightMovementsInTime + leftMovementsInTime >= preferences.getBestMRTResultO3Phase1())
                {
                    preferences.setBestMRTResultO3Phase1(rightMovementsInTime + leftMovementsInTime);
                    result = getResources().getString(R.string.feedback_newRecord);
                }
            }
            else
            {
                if ((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResult03Phase2() ||
                        (totalLeftErrors + totalRightErrors) < preferences.getLastErrorsResultO3Phase2() ||
                        (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultO3Phase2())
                {
                    result = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalLeftMovements + totalRightMovements >= preferences.getBestCorrectResultO3Phase2())
                {
                    preferences.setBestCorrectResultO3Phase2(totalLeftMovements + totalRightMovements);
                    result = getResources().getString(R.string.feedback_newRecord);
                }

                if (leftMovementsInTime + rightMovementsInTime >= preferences.getBestMRTResultO3Phase2())
                {
                    preferences.setBestMRTResultO3Phase2(leftMovementsInTime + rightMovementsInTime);
                    result = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return result;
    }

    /**
     * Uses the clap image by default. With sensors it shows the diploma when a last result is
     * beaten, and the award only when a stored best is strictly exceeded. Example: with a best of
     * 20 and 20 this phase there is no award here, yet getFeedbackMessage reports a record because
     * it uses >=.
     */
    private int getFeedbackImage()
    {
        Integer result = R.drawable.clap;

        if (Constants.SensorInfo.useSensors == "Yes")
        {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (phase == 0)
            {
                if ((totalRightMovements + totalLeftMovements) > preferences.getLastCorrectResultO3Phase1() ||
                        (rightMovementsInTime + leftMovementsInTime) > preferences.getLastMRTResultO3Phase1())
                {
                    result = R.drawable.icon_diploma;
                }
                if (totalRightMovements + totalLeftMovements > preferences.getBestCorrectResultO3Phase1() ||
                        (rightMovementsInTime + leftMovementsInTime) > preferences.getBestMRTResultO3Phase1())
                {
                    result = R.drawable.icon_award;
                }
            }
            else
            {
                if ((totalLeftMovements + totalRightMovements) > preferences.getLastCorrectResult03Phase2() ||
                        (leftMovementsInTime + rightMovementsInTime) > preferences.getLastMRTResultO3Phase2())
                {
                    result = R.drawable.icon_diploma;
                }
                if (totalLeftMovements + totalRightMovements > preferences.getBestCorrectResultO3Phase2() ||
                        (leftMovementsInTime + rightMovementsInTime) > preferences.getBestMRTResultO3Phase2())
                {
                    result = R.drawable.icon_award;
                }
            }
        }
        return result;
    }

    /**
     * Stores this phase's totals as the last values for the next comparison. It uses
     * totalLeftMovements and totalRightMovements as computed by the feedback methods, so it runs
     * after them.
     */
    private void updateLastResults()
    {
        if(phase == 0)
        {
            preferences.setLastCorrectResultO3Phase1(totalRightMovements + totalLeftMovements);
            preferences.setLastMRTResultO3Phase1(leftMovementsInTime + rightMovementsInTime);
        }
        else
        {
            preferences.setLastCorrectResultO3Phase2(totalLeftMovements + totalRightMovements);
            preferences.setLastMRTResultO3Phase2(leftMovementsInTime + rightMovementsInTime);
        }
    }

    /**
     * Length in ms of the current block: a full minute for every block except a shorter last one.
     * Example: with a duration of 150000 and index 2, 150000 - 180000 is below 0, so the result is
     * 150000 - 120000 = 30000; index 0 gives 60000.
     */
    private int getDurationChange()
    {
        int res = 0;

        if (duration - ((index + 1) * 60 * 1000) < 0) // check last change
        {
            res = duration - (index * 60 * 1000);
        }
        else
        {
            res = 60 * 1000;
        }

        return res;
    }

    /**
     * Moves the two raw sensor files from HOOP/motor into the exercise folder. The part of
     * filename1 before the first "_" is compared with the left sensor name. On a match, file 1
     * gets "O3_Left_" and file 2 "O3_Right_"; otherwise the labels are swapped. A file that does
     * not exist is skipped.
     */
    private void moveSensorsFiles()
    {
        String sourcePath = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String destinyPath = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File fleft = new File(sourcePath, Constants.Files.filename1);
        File fright = new File(sourcePath, Constants.Files.filename2);

        String mact1 = Constants.Files.filename1.split("_")[0];
        String mact2 = Constants.Files.filename2.split("_")[0];
        String left = "";
        String right = "";

        if (Constants.SensorInfo.nameLeftSensor.equals(mact1))
        {
            left = "O3_Left_" + Constants.Files.filename1;
            right = "O3_Right_" + Constants.Files.filename2;
        }
        else
        {
            left = "O3_Right_" + Constants.Files.filename1;
            right = "O3_Left_" + Constants.Files.filename2;
        }

        if (fleft.exists())
        {
            File to = new File(destinyPath, left);
            fleft.renameTo(to);
        }

        if (fright.exists())
        {
            File to = new File(destinyPath, right);
            fright.renameTo(to);
        }
    }

    /**
     * Clears the shared state read by the classifier and by the feedback text before a run. It
     * sets the reaction time limits to 70 and 1480, and sets hasNext to true only in phase 0.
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
        Constants.Algorithms.min_reaction_time = 70;
        Constants.Algorithms.max_reaction_time = 1480;
        if(phase == 0)
        {
            Constants.Algorithms.hasNext = true;
        }
        else
        {
            Constants.Algorithms.hasNext = false;
        }
    }

    /**
     * Zeroes the shared counters and BPM lists in Constants, plus the local scores, positions and
     * interval lists, so every run starts from empty totals.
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
        Constants.Statistics.leftBPM = new ArrayList<Double>();
        Constants.Statistics.rightBPM = new ArrayList<Double>();
        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;

        lastLeftPosition = 0; //no position
        lastRightPosition = 0; //no position
        // startExercise later replaces these zero timestamps with the press time.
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
     * Runs when the user chooses to repeat from the final screen. It goes back to phase 0, rereads
     * the schedule extras, restarts streaming and clears the statistics. Unscheduled runs go to
     * settings, whose Start rebuilds the blocks. The scheduled branch calls infoTest and then
     * start at once, so the instructions are replaced immediately and the previous run's blocks
     * and metronomes are used again.
     */
    private void restartExercise()
    {
        phase = 0;
        checkIsScheduled();
        setMoves();
        setPath();
        setParameters();

        isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes")
        {
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }

        index = 0;
        restartAlgorithmParameters();
        restartStatistics();

        if (!isScheduled)
        {
            selectPreferences();
        }
        else
        {
            isResultSaved = false;
            infoTest();
            start();
        }
    }

    /**
     * Scores one beat for each arm. A position that is not -1 and differs from the previous beat's
     * counts as a movement; -1 or an unchanged position counts as an error. The isMovementInTime
     * flag picks the in-time or out-of-time counters. In phase 1 the shared positions are swapped,
     * so the left-side counters hold the right arm's position.
     */
    private void updateStatistics()
    {
        int mleft;
        int mright;

        if(phase == 0)
        {
            mleft = Constants.Statistics.leftPosition;
            mright = Constants.Statistics.rightPosition;
        }
        else
        {
            mleft = Constants.Statistics.rightPosition;
            mright = Constants.Statistics.leftPosition;
        }

        boolean isTiming = Constants.Statistics.isMovementInTime;

        if(isTiming)
        {
            // Example: the last left position is 1. A beat that reads 2 in time raises
            // leftMovementsInTime; a next beat that reads 2 again raises leftErrorsInTime, and a
            // later -1 counts as another error.
            if(mleft != -1)
            {
                if(mleft != lastLeftPosition)
                {
                    leftMovementsInTime++;
                }
            }
            if(mleft == -1 || mleft == lastLeftPosition)
            {
                leftErrorsInTime++;
            }
            if(mright != -1)
            {
                if(mright != lastRightPosition)
                {
                    rightMovementsInTime++;
                }
            }
            if(mright == -1 || mright == lastRightPosition)
            {
                rightErrorsInTime++;
            }
        }
        else
        {
            if(mleft != -1)
            {
                if(mleft != lastLeftPosition)
                {
                    leftMovementsOutOfTime++;
                }
            }
            if(mleft == -1 || mleft == lastLeftPosition)
            {
                leftErrorsOutOfTime++;
            }
            if(mright != -1)
            {
                if(mright != lastRightPosition)
                {
                    rightMovementsOutOfTime++;
                }
            }
            if(mright == -1 || mright == lastRightPosition)
            {
                rightErrorsOutOfTime++;
            }
        }

        // Any change, including a change to -1, stores the milliseconds since the previous change.
        // Changes at 1000 ms and 2500 ms after the press store 1000 and 1500.
        if (mleft != lastLeftPosition)
        {
            double currentLeftTimestamp  = System.currentTimeMillis();
            double leftBPMvalue = currentLeftTimestamp - lastLeftTimestamp;
            leftBPM.add(leftBPMvalue);
            lastLeftTimestamp = currentLeftTimestamp;
        }
        if (mright != lastRightPosition)
        {
            double currentRightTimestamp  = System.currentTimeMillis();
            double rightBPMvalue = currentRightTimestamp - lastRightTimestamp;
            rightBPM.add(rightBPMvalue);
            lastRightTimestamp = currentRightTimestamp;
        }

        lastLeftPosition = mleft;
        lastRightPosition = mright;
    }

    /**
     * End screen shown between phases. Only the exit button is used, relabelled for the next
     * phase; its click raises phase and rebuilds the instructions through infoTest, or ends the
     * test once phase reaches maxPhase. Rows recorded so far stay in results until the last phase
     * writes the file.
     */
    private void finishPhase()
    {
        // Marks that this phase's row already exists, so that a back press does not record it
        // again.
        isResultSaved = true;
        setContentView(R.layout.activity_end_test);

        int icon = getFeedbackImage();
        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        image.setBackgroundResource(icon);

        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        String message = getFeedbackMessage();
        tvFinalMessage.setText(message);

        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes")
        {
            updateLastResults();
        }

        Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);

        buttonNewTest.setVisibility(View.INVISIBLE);

        Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
        buttonEndTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);

        buttonEndTest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                phase++;
                isPlay = false;
                index = 0;
                if (phase >= maxPhase)
                {
                    finishTest();
                }
                else
                {
                    infoTest();
                }
            }
        });
    }

    /**
     * Final screen. It builds the image before the message (see getFeedbackMessage) and stores the
     * last results when sensors are used. The repeat button restarts at phase 0. The other button
     * hands the sensor objects back to Constants.Portabiles, clears the sensor flags and opens the
     * next screen.
     */
    private void finishTest()
    {
        try
        {
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);

            int icon = getFeedbackImage();
            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(icon);

            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            String message = getFeedbackMessage();
            tvFinalMessage.setText(message);

            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes")
            {
                updateLastResults();
            }

            Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);

            buttonNewTest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    restartExercise();
                }
            });

            Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
            buttonEndTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);

            buttonEndTest.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (Constants.SensorInfo.useSensors == "Yes")
                    {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    Intent intent;
                    if (isScheduled)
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
        catch (Exception e)
        {

        }
    }

    /**
     * Example: index 1 of five cards gives ○ ● ○ ○ ○, with spaces around each mark.
     */
    private void setDots(int index)
    {
        String dots = "";

        for (int i = 0; i < fragments.size(); i++)
        {
            if (i == index)
            {
                dots += " \u25CF ";
            }
            else
            {
                dots += " \u25CB ";
            }
        }

        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the card at index, in the same phase-based arm order as setInstructions;
     * any other index speaks nothing.
     */
    private void setVoiceInstructions(int index)
    {
        if (index == 0)
        {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.opening_initial));
        }
        if (index == 1)
        {
            speak.silence();
            if (phase == 0)
            {
                speak.speakFlush(getResources().getString(R.string.opening_open_right_arm));
            }
            else
            {
                speak.speakFlush(getResources().getString(R.string.opening_open_left_arm));
            }

        }
        if (index == 2)
        {
            speak.silence();
            if (phase == 0)
            {
                speak.speakFlush(getResources().getString(R.string.opening_close_right_arm));
            }
            else
            {
                speak.speakFlush(getResources().getString(R.string.opening_close_left_arm));
            }
        }
        if (index == 3)
        {
            speak.silence();
            if (phase == 0)
            {
                speak.speakFlush(getResources().getString(R.string.opening_open_left_arm));
            }
            else
            {
                speak.speakFlush(getResources().getString(R.string.opening_open_right_arm));
            }
        }
        if (index == 4)
        {
            speak.silence();
            if (phase == 0)
            {
                speak.speakFlush(getResources().getString(R.string.opening_close_left_arm));
            }
            else
            {
                speak.speakFlush(getResources().getString(R.string.opening_close_right_arm));
            }
        }
    }

    /**
     * Builds the metronome for one block, with its own beat handler from getHandler. A metronome
     * is made even when isMetronome is off; only the sound values passed change, 500 or 0.
     */
    private void createNewMetronome(int bpm)
    {
        Metronome m = new Metronome(50, bpm);
        m.setmHandler(getHandler());

        if (isMetronome)
        {
            m.setBeatSound(500);
            m.setSound(500);
        }
        else
        {
            m.setBeatSound(0);
            m.setSound(0);
        }

        metronomes.add(m);
    }

    public void onClick(View v)
    {

    }

    /**
     * Runs the current metronome off the main thread. When play() returns and metronome still
     * holds it, cancel() stops it and sets metronome to null, and onCompletion waits for that null.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            // The local copy keeps play() and the later check on a single object, even if update
            // swaps metronome in the meantime.
            Metronome m = metronome;
            if (m != null)
            {
                nbeats = m.play();
                nbeats -= 2;
                // If update has already put the next block's metronome in place, that metronome is
                // left running.
                if (metronome == m)
                {
                    cancel();
                }
            }

            return null;
        }

        /**
         * update also calls this on the main thread to stop the old block before the next one is
         * set. It takes no arguments and is separate from AsyncTask.cancel(boolean).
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

    /**
     * Pauses the current metronome on a new thread and loops until launchMetronome.cancel sets it
     * to null. It then puts a new Metronome(440, bpm) with zero sound values in its place.
     */
    public void onCompletion(MediaPlayer mp)
    {
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                if (metronome != null)
                {
                    metronome.pause();
                    while (metronome != null)
                    {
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
     * Each message is one beat. During a run the handler advances the image, copies the shared
     * feedback strings, counts the beats in the block and scores the beat. Handler() binds to the
     * looper of the thread that creates it, which is the main thread when createNewMetronome calls
     * this.
     */
    private Handler getHandler()
    {
        return new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Log.e("BEEP", "BEEP");

                beep = false;

                if(isPlay)
                {
                    // counterAux goes back to 0 at once, so counter rises by one on every beat.
                    counterAux++;
                    if(counterAux == 1)
                    {
                        counter++;
                        counterAux = 0;
                    }
                    // After the last image it wraps to 1, so entry 0 is not shown again; the
                    // sequence runs 1, 2, 3, 4, 1, and so on.
                    if(counter > nMovements)
                    {
                        counter = 1;
                    }

                    if(nMovements != 0)
                    {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // bpm beats at bpm beats per minute make one minute, such as 40 beats at 40
                    // bpm. update then moves to the next block; in the last block timerCounter
                    // keeps growing until the CountDownTimer ends the phase.
                    if(timerCounter == bpm)
                    {
                        if (isPlay && index < nChanges - 1)
                        {
                            update();
                        }
                    }
                    updateStatistics();
                }

                // Half a beat later, which is 60000 / 40 / 2 = 750 ms at 40 bpm.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        beep = true;
                    }
                }, ((60000 / (bpm)) / 2));
            }
        };
    }

    /**
     * Replaces the player with one for the current block's song at half volume. getIdentifier gets
     * no resource type, so each name in Constants.Music.music must carry it in the form type/name.
     * An unknown name gives id 0, for which MediaPlayer.create returns null.
     */
    private void playSong()
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
        }

        // One song per block, chosen in setSongs.
        String name = songs.get(index);

        mediaPlayer.release();

        int id = OpeningExerciseO3.this.getResources().getIdentifier(name, null, getPackageName());
        mediaPlayer = MediaPlayer.create(OpeningExerciseO3.this, id);
        float volume = 0.5f;
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.start();
    }

    /**
     * Closes the finished block and starts the next one. It records the block's row with
     * isExerciseCompleted set to true, stops the old metronome, starts the next song and, after
     * the delay, the next metronome at the new bpm. Example: 150000 ms at 40 bpm gives 3 blocks;
     * update runs after 40 beats in each of the first two, and the timer's onFinish records the
     * final 30000 ms block.
     */
    private void update()
    {
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null)
        {
            metronome.pause();
        }
        if (l != null)
        {
            l.cancel();
        }

        index++;
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
        }
        if (isMusic)
        {
            playSong();
        }

        // Published so that the shared bpm follows the block being played.
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;

        metronome = metronomes.get(index);

        l = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME)
        {

            public void onTick(long millisUntilFinished)
            {

            }

            public void onFinish()
            {
                l.execute();
            }
        }.start();

        // Restarts the beat count for the new block, ready for the next comparison with bpm.
        timerCounter = 0;
    }

    /**
     * checkIsScheduled runs before infoTest, because the proceed button on the instruction screen
     * branches on isScheduled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            checkIsScheduled();
            infoTest();
        }
        catch (Exception e)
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
        {
            speak.shutdown();
        }

        if (timer != null)
        {
            timer.cancel();
        }
        // Pauses every block's metronome, but only when a current metronome is set.
        if (metronome != null)
        {
            Iterator itr = metronomes.iterator();
            while (itr.hasNext())
            {
                Metronome m = (Metronome) itr.next();
                m.pause();
            }
        }
        // Releasing the player here means it no longer holds its media resources once the activity
        // is gone.
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pager adapter over the fragments list; infoTest creates a new one each time it rebuilds that
     * list.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
        public ScreenSlidePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }
    }

    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        // Keeps the dots, the speech and currentInstructionPosition in step with swipes and arrow
        // presses, and hides the arrow at each end. The first time the last card of a phase is
        // reached, it stores that in Preferences and enables the proceed button.
        @Override
        public void onPageSelected(int index)
        {
            setDots(index);
            setVoiceInstructions(index);
            currentInstructionPosition = index;

            if (index == 0)
            {
                buttonLastPage.setVisibility(View.INVISIBLE);
            }
            else
            {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            if (index == fragments.size() - 1)
            {
                buttonNextPage.setVisibility(View.INVISIBLE);
            }
            else
            {
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            if(phase == 0 && !preferences.getInstructionsO3ViewedPhase1() && index == fragments.size() - 1)
            {
                preferences.setInstructionsO3ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", OpeningExerciseO3.this);
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if (phase == 1 && !preferences.getInstructionsO3ViewedPhase2() && index == fragments.size() - 1)
            {
                preferences.setInstructionsO3ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", OpeningExerciseO3.this);
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Resets the streaming time bookkeeping once every sensor has disconnected.
     */
    @Override
    public void onAllSensorsDisconnected()
    {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);

        this.offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected()
    {
        mSensorEventGenerator.setState(SensorState.CONNECTED);

        // Sensor logging follows the shared flag each time all sensors connect.
        if (Constants.Portabiles.mEnableWriting)
        {
            mServiceManager.enableLogging();
        }
        else
        {
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onAllSensorsStreaming()
    {
        // Keeps the first streaming time; later restarts of streaming do not move it.
        if (offset == 0)
        {
            offset = System.currentTimeMillis();
        }
        // Turns the stop time saved by onStopStreaming into total paused time. A stop at 10000
        // with no earlier pause and a resume at 13000 give 3000; a second stop at 20000 and resume
        // at 22000 give 2000 + 3000 = 5000.
        if (pauseOffset != 0)
        {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean sensorsFound)
    {
        if (sensorsFound)
        {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        }
        else
        {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor)
    {
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor)
    {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the paused total so far, then records when this stop began.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    /**
     * The connectionLostListener added in startExercise then clears both sensor names.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor)
    {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);

        mServiceManager.disconnectSensors();
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor)
    {
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... args)
    {
        // Only battery changes are passed on to the generator's listeners; args must hold at least
        // one element.
        if (args[0] instanceof SensorMessage)
        {
            SensorMessage message = (SensorMessage) args[0];
            switch (message)
            {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor)
    {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 47789 are handled here.
        if (requestCode == 47789)
        {
            switch (resultCode)
            {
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the first permission in the result is checked, and a denied location permission
        // gets an explanatory toast.
        if (requestCode == 61453)
        {
            if (grantResults.length == 0)
            {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            }
            else
            {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    String message = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]))
                    {
                        message = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }

                    if (!message.equals(""))
                    {
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Constants.SensorInfo.isBlePermission = true;
                }
            }
        }
    }

    /**
     * Entry point for every sensor frame. Frames are ignored unless sensors are used and the
     * generator is streaming; the first accepted frame builds the classifier and sets the shared
     * start timestamp.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame data)
    {
        if(Constants.SensorInfo.useSensors != "Yes")
        {
            return;
        }
        if (mSensorEventGenerator.getState() != SensorState.STREAMING)
        {
            return;
        }
        if (!isFirstTimestampCollected)
        {
            initAlgorithm();
            Constants.Portabiles.startTimestamp = data.getTimestamp();
            isFirstTimestampCollected = true;
        }

        // timestamp followed by the scaled gyroscope and accelerometer axes
        float[] sensorData = new float[7];
        // The axes are swapped and X is negated; a raw gyro Y of 160 becomes 160 * 0.0625 = 10.0
        // in slot 1.
        sensorData[0] = (float) data.getTimestamp();
        sensorData[1] = ((float) data.getGyroY() * 0.0625f);
        sensorData[2] = ((float) -data.getGyroX() * 0.0625f);
        sensorData[3] = ((float) data.getGyroZ() * 0.0625f);
        sensorData[4] = ((float) data.getAccelY() * 0.0005f);
        sensorData[5] = ((float) -data.getAccelX() * 0.0005f);
        sensorData[6] = ((float) data.getAccelZ() * 0.0005f);

        String left_ = Constants.SensorInfo.nameLeftSensor;
        // The text before the first ":" in the sensor's string form is compared with the left
        // sensor name. Every other sensor, and every frame when no left name is set, is classified
        // as right.
        String sourceSensorString = data.getOriginatingSensor().toString().split(":")[0];

        boolean isLeft = Objects.equals(sourceSensorString, left_);

        String out = algorithm.classify(sensorData, isLeft);
        if (isLeft)
        {
            Constants.Algorithms.outputL = out;
        }
        else
        {
            Constants.Algorithms.outputR = out;
        }
    }

    @Override
    public void onBackPressed()
    {
        // super.onBackPressed runs first, and the cleanup below still runs before finish().
        super.onBackPressed();
        if (speak != null)
        {
            speak.shutdown();
        }

        if (metronome != null)
        {
            Iterator itr = metronomes.iterator();
            while (itr.hasNext())
            {
                Metronome m = (Metronome) itr.next();
                m.pause();
            }
        }
        if (tones != null)
        {
            tones.stopTone();
        }
        if (mediaPlayer != null)
        {
            mediaPlayer.stop();
        }

        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes")
        {
            mServiceManager.stopStreaming();
        }

        // A finished phase's row is stored once; the file is written only while it holds rows
        // not yet written (between phases).
        if ((leftBPM != null) && (rightBPM != null) && !isResultSaved) // statistics have been initialised
        {
            getTestResult();
        }

        if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty()))
        {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "opening");
        }

        if (Constants.SensorInfo.useSensors == "Yes")
        {
            moveSensorsFiles();
        }

        Intent intent;
        if (isScheduled)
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
}
