package hoop.hooppremium.motor.lowerlimbs;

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
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/**
 * Screen activity that also receives the BLE service callbacks (SensorCallback, AllSensorCallback)
 * once initService registers it; result rows and file writing go through members inherited from
 * SoundFeedbackActivity.
 */
public class StrengtheningExerciseS1 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback {

    private String LOGGER_TAG = "LOGGER_TAG StrengtheningExerciseS1:";

    /**
     * Suffix shared by every results file name; getFilenameExercise puts "S1", an underscore and a
     * timestamp in front of it.
     */
    private String test = "StrenghtenYourLegs.csv";
    /**
     * Twenty comma-separated column names, in the same order in which getTestResult appends the
     * values of each row; adding or moving a column means changing both places. Like each row, it
     * ends in CRLF.
     */
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    private int nbeats = 0;
    /**
     * Written into the "exercise completed" column. It is true when the countdown runs out or a
     * minute segment ends through update(), and false after a stop from the play button, the back
     * button or back navigation.
     */
    private boolean isExerciseCompleted = false;
    /**
     * Set only by finishTest, so that pressing back on the end screen neither appends another row
     * nor writes a second file for a run that is already stored.
     */
    private boolean isResultSaved = false;

    /* Precondition initial test */
    private Switch metronomeSwitch, musicSwitch;
    private Spinner spinner;
    private TextView tvMinutes, tvSeconds;
    /**
     * Session length in milliseconds: the "duration" extra times 1000 when scheduled, otherwise
     * the minute and second fields. It sets the countdown length, the number of segments and the
     * last segment's length in getDurationChange.
     */
    private int duration;
    /**
     * Spinner position. Positions 0, 1 and 2 select a fixed 30, 40 or 50 bpm for every segment;
     * position 3 draws one of these three at random for each segment.
     */
    private int rhythm;
    private boolean isMetronome;
    private boolean isMusic;
    private Button buttonStart;
    /**
     * Read from the launching intent by checkIsScheduled. When true, the settings screen is
     * skipped and navigation returns to RecommendationsActivity instead of the training menus.
     */
    private boolean isScheduled = false;

    /* Timer initial test*/
    public int DURATION_TEST_MILLISECONDS = (60 * 1000);
    /**
     * Countdown tick interval. Each tick redraws the remaining time and adds one to enableCounter.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    /**
     * Compared with enableCounter, which counts timer ticks and not milliseconds. With one tick
     * per 1000 ms, the stop button is enabled again after five ticks, about five seconds into a
     * run.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;
    /**
     * Wait in milliseconds between starting a segment (the countdown or a later segment in update)
     * and starting that segment's metronome task.
     */
    private int DELAY_TIME_START_METRONOME = 1500;


    /* Body movement exercises */
    private TextView tvTimer, feedback, timeFeedback;
    private Button playButton;
    /**
     * True from startExercise until finishExercise. The beat handler advances moves, segments and
     * statistics only while it is set, and the play button uses it to choose between start and
     * stop.
     */
    private boolean isPlay = false;
    private CountDownTimer timer = null;
    private Preferences preferences;

    /**
     * Phase 0 keeps the sensors' left and right as reported; any other phase swaps them in
     * updateStatistics. Each result row records it.
     */
    private int phase = 0;
    /**
     * setMoves sets this to 1 before any run, so with phase 0 the end-of-run test phase < maxPhase
     * - 1 (0 < 0) is false and the run goes to finishTest.
     */
    private int maxPhase = 2;

    /* Preliminar instructions slider */
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Instruction pages in display order. Their count bounds the next and previous buttons and the
     * dots, the last one unlocks the start button, and positions 0 to 2 must match the texts
     * spoken by setVoiceInstructions.
     */
    private ArrayList<Fragment> fragments;
    private TextView tvDots;
    private Button buttonRepeat;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonPreferences;

    /**
     * Classifier fed by onDataReceived. It is created in initAlgorithm, which runs only when
     * sensors are in use.
     */
    private Algorithms algorithm;

    /**
     * Movement totals per leg (in time plus out of time), recomputed by getFeedbackMessage and
     * getFeedbackImage and then saved as "last" results by updateLastResults.
     */
    private int totalRightMovements, totalLeftMovements;
    private ArrayList<Double> totalRightTimes, totalLeftTimes;


    /**
     * Builds the instruction slider and its buttons. onCreate, the settings back button and the
     * phase-end button all call it, so every step here must cope with running again on the same
     * activity.
     */
    private void infoTest() {
        try {
            /******** Instructions slider *********/
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Speaks the text of the page currently shown again, using the position kept
                    // up to date by onPageSelected.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            Intent intent = getIntent();
            // An intent carrying EXIT true finishes the activity; finish() does not return early,
            // so the rest of the setup still runs in this call.
            boolean exit = intent.getBooleanExtra("EXIT", false);
            if (exit) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            // A fresh list on every call, so coming back here does not add a second set of pages
            // to the pager.
            fragments = new ArrayList<Fragment>();
            setInstructions();

            // Speaks page 0's text directly, since the pager opens on that page.
            speak.speakFlush(getResources().getString(R.string.strengthening_initial));

            // With sensors in use, the shared BLE service is connected here. Otherwise both sensor
            // names are cleared, so every result row reports both sensors as not connected.
            if (Constants.SensorInfo.useSensors == "Yes") {
                initService();
            } else {
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            // Sets the output folder and the shared exercise type before any run; moveSensorsFiles
            // and the classifier setup read them.
            setPath();
            setParameters();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            setDots(0);
            // setMoves also resets maxPhase and nMovements, which the end-of-run branch and the
            // beat handler read.
            setMoves();

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Moves back one page, silencing speech first so the new page's text is not
                    // queued behind the old one.
                    if (currentInstructionPosition > 0) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Moves forward one page unless the last page (index size - 1) is already
                    // shown.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // The start control of this layout has the id buttonStart; it is kept in
            // buttonPreferences so onPageSelected can enable it later.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);

            // On first use the start control stays disabled and grey until onPageSelected sees the
            // last page and stores that the instructions were viewed.
            if (!preferences.getInstructionsS1Viewed()) {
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
                    // Unscheduled sessions go to the settings screen; scheduled ones already hold
                    // duration and switches from checkIsScheduled, so they build parameters and
                    // open the exercise screen directly.
                    if (isScheduled == false) {
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }
                }
            });

            /*******************************/

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }


    /**
     * Reads the "isScheduled" extra through toString, so the launching intent must carry it;
     * without extras the call throws and onCreate only logs the exception. When it is true, the
     * intent also needs "duration" in seconds (90 gives 90000 ms) and later "bpm" for
     * setExerciseRhythms, and both metronome and music are forced on.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if (isScheduled == true) {
            isMetronome = true;
            isMusic = true;
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }


    /**
     * Shows the settings screen: metronome and music switches, rhythm spinner and a duration field
     * in five-second steps. Its start control copies these into fields, calls initParameters, then
     * opens the exercise screen.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_motor_exercise);

        if (speak != null)
            speak.silence();

        // Hidden with GONE, but wired: it stops speech, metronomes, tones, music and streaming,
        // moves the sensor files and returns to the instructions without writing a results row.
        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* If the execution is stopped */
                if (speak != null)
                    speak.shutdown();

                if (metronome != null) {
                    for (Metronome metronome : metronomes) {
                        metronome.pause();
                    }
                }
                if (tones != null)
                    tones.stopTone();
                if ((mediaPlayer != null))
                    mediaPlayer.stop();

                isExerciseCompleted = false;

                if (Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }

                if (Constants.SensorInfo.useSensors == "Yes") {
                    moveSensorsFiles();
                }

                infoTest();
            }
        });

        /* Metronome preferences */
        TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);
        metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        /* Music preferences */
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        musicSwitch = (Switch) findViewById(R.id.swMusic);

        /* Rhythm preferences */
        TextView speedTv = (TextView) findViewById(R.id.tvSpeed);
        speedTv.setText(R.string.rhythm);
        Utilities.setFont(speedTv, "Montserrat-Light.ttf", this);
        spinner = (Spinner) findViewById(R.id.spinner);

        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        /* Duration preferences */
        TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

        // The duration field starts at 01:00, so an untouched field gives 60000 ms and a single
        // segment.
        tvMinutes = (TextView) findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

        tvSeconds = (TextView) findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps down by 5 seconds but never below 30: from 35 it goes to 30, and at 30 it
                // stays. Example: 65 s becomes 60, shown as "01" and "00".
                Integer durationExercise = getCurrentDuration();
                if (durationExercise >= 35)
                    durationExercise -= 5;
                Integer minutes = durationExercise / 60;
                Integer seconds = durationExercise - (minutes * 60);

                String minutesString = "", secondsString = "";

                if (minutes < 10)
                    minutesString = "0" + minutes;
                else
                    minutesString = String.valueOf(minutes);
                if (seconds < 10)
                    secondsString = "0" + seconds;
                else
                    secondsString = String.valueOf(seconds);

                tvMinutes.setText(minutesString);
                tvSeconds.setText(secondsString);
            }
        });

        ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer durationExercise = getCurrentDuration();
                // Steps up by 5 seconds to at most 600: 595 becomes 600, shown as "10" and "00";
                // above 595 the value stays.
                if (durationExercise <= 595)
                    durationExercise += 5;
                Integer minutes = durationExercise / 60;
                Integer seconds = durationExercise - (minutes * 60);
                String minutesString = "", secondsString = "";
                if (minutes < 10)
                    minutesString = "0" + minutes;
                else
                    minutesString = String.valueOf(minutes);
                if (seconds < 10)
                    secondsString = "0" + seconds;
                else
                    secondsString = String.valueOf(seconds);
                tvMinutes.setText(minutesString);
                tvSeconds.setText(secondsString);
            }
        });

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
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
                // Example: fields "02" and "30" give (2 * 60 + 30) * 1000 = 150000 ms.
                rhythm = spinner.getSelectedItemPosition();
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 +
                        Integer.valueOf(tvSeconds.getText().toString())) * 1000;
                initParameters();
                start();
            }
        });
    }

    /**
     * Builds per-minute bpm values, songs and metronomes, then zeroes the beat counters,
     * completion flags and the shared algorithm and statistics state, so each run starts from
     * blank counts. It must run before startExercise, which takes metronomes.get(index).
     */
    private void initParameters() {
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
     * Reads the duration shown in the two text fields as whole seconds, for example "01" and "05"
     * give 65.
     */
    private int getCurrentDuration() {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 +
                Integer.valueOf(tvSeconds.getText().toString()));
    }

    /**
     * One bpm per segment of up to one minute; update() moves through it with index.
     */
    private int[] exercisesBPM;

    /**
     * Counts segments as the duration rounded up to whole minutes, then sizes the bpm array and
     * builds one song and one metronome per segment. setSongs and setMetronomes rely on nChanges
     * and exercisesBPM set here first.
     */
    private void setRhythms() {
        Integer nexercises;
        if (isScheduled == true) {
            // Scheduled example: 150000 ms is 150 s, 150 / 60 = 2 whole minutes and a remainder of
            // 30 s, so there are 3 segments.
            nexercises = duration / 1000 / 60;
            int piece = (duration / 1000) - (nexercises * 60);
            if (piece != 0) {
                nexercises++;
            }
        } else {
            // Unscheduled example: "02" and "30" give 2 minutes, and the non-"00" seconds add one,
            // so there are 3 segments; "00" and "30" give 1.
            nexercises = Integer.parseInt(tvMinutes.getText().toString());
            if (!"00".equals(tvSeconds.getText().toString())) {
                nexercises++;
            }
        }
        exercisesBPM = new int[nexercises];
        // nChanges bounds segment switching in the beat handler and the number of songs drawn.
        nChanges = nexercises;
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    private void setExerciseRhythms() {
        /* Each minute the rhythms are changed */
        if (isScheduled == true) {
            // Every segment of a scheduled session uses the single "bpm" extra.
            int bpmSchedule = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i = 0; i < exercisesBPM.length; i++) {
                exercisesBPM[i] = bpmSchedule;
            }
        } else {
            /* Metronome frequencies slow = 30bpm - 1 beat each 2 seconds, medium = 40bpm - 1beat each 1.5 seconds, fast = 50bpm - 1 beat each 1.2 seconds */
            if (rhythm == 3) {
                // Random beats between 30 and 50
                for (int i = 0; i < exercisesBPM.length; i++) {
                    int aux = 0, bpmNumber = 0;
                    // Drawn separately for each segment, so neighbouring minutes can share a bpm
                    // or differ.
                    Random r = new Random();

                    aux = r.nextInt(3);

                    if (aux == 0) bpmNumber = 30;
                    else if (aux == 1) bpmNumber = 40;
                    else bpmNumber = 50;

                    exercisesBPM[i] = bpmNumber;
                }
            } else {
                // Any position other than 0 to 3 keeps the default of 40.
                int bpm = 40;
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
        // The run starts at segment 0's bpm; the shared copy is updated again by update() at each
        // segment change.
        bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Song resource names, one per segment in segment order; playSong uses the entry at index.
     */
    private ArrayList<String> songs;

    private void setSongs() {
        songs = new ArrayList<String>();
        /* Choose song randomly */
        String[] songList = Constants.Music.music;
        for (int i = 0; i < nChanges; i++) {
            // Drawn independently for each segment, so the same song can repeat.
            int rand = new Random().nextInt(songList.length);
            songs.add(songList[rand]);
        }
    }

    /**
     * One metronome per segment, in the same order as exercisesBPM; restart and update select the
     * one at index.
     */
    private ArrayList<Metronome> metronomes;

    private void setMetronomes() {
        metronomes = new ArrayList<Metronome>();
        for (int bpm : exercisesBPM) {
            createNewMetronome(bpm);
        }
    }

    private SensorFoundCallback mSensorFoundCallback;
    private BleServiceManager mServiceManager;
    /**
     * Replaced by the shared generator in initService. The default instance keeps onDestroy and
     * the callbacks working on a non-null object when sensors are not used.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Per-instance flag for recording the first frame's timestamp. restartAlgorithmParameters
     * resets a shared flag of the same name, not this one.
     */
    private boolean isFirstTimestampCollected = false;

    /**
     * Takes the shared service manager and event generator from Constants.Portabiles, registers
     * this activity for their callbacks and creates the classifier. Its listener sets the
     * streaming flag that the play button requires before a run can start.
     */
    private void initService() {
        /* Initializes bluetooth service */
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        initAlgorithm();
        // Removing the previous listener before adding a new one keeps a single streaming listener
        // when infoTest runs more than once.
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Checks the generator's overall state, not the state passed for the single
                // sensor.
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
            }
        });
    }

    private void initAlgorithm() {
        // Clears the shared start timestamp and builds a new classifier labelled for this
        // exercise, with the shared window size.
        Constants.Portabiles.startTimestamp = 0;
        algorithm = new Algorithms(getApplicationContext(), "StrengthenS1", Constants.Algorithms.winSize);
    }


    private void setPath() {
        // The path is relative; moveSensorsFiles puts it under external storage as the folder for
        // renamed sensor files, and the user's name adds a subfolder when set.
        if (Constants.Files.current_user != "" && Constants.Files.current_user != null)
            Constants.Files.filepath = "HOOP/motor/lowerlimbs/strengthen/" + Constants.Files.current_user;
        else
            Constants.Files.filepath = "HOOP/motor/lowerlimbs/strengthen";
    }

    private void setParameters() {
        // Stored in shared state so the classification code can tell which exercise is running.
        Constants.Algorithms.exerciseType = "StrengthenS1";
    }

    private void setInstructions() {
        // Builds three instruction pages from a title, text and image per page. The text resources
        // match the ones setVoiceInstructions speaks for positions 0, 1 and 2.
        Bundle args = new Bundle();
        args.putInt("title", R.string.st1_instructions);
        args.putInt("instruction", R.string.strengthening_initial);
        args.putInt("image", R.drawable.stretchinstruction1);
        MotorTrainingInstruction f = new MotorTrainingInstruction();
        f.setArguments(args);

        Bundle args1 = new Bundle();
        args1.putInt("title", R.string.st1_instructions);
        args1.putInt("instruction", R.string.strengthening_both_legs);
        args1.putInt("image", R.drawable.stretchinstruction2);
        MotorTrainingInstruction f1 = new MotorTrainingInstruction();
        f1.setArguments(args1);

        Bundle args2 = new Bundle();
        args2.putInt("title", R.string.st1_instructions);
        args2.putInt("instruction", R.string.strengthening_neutral_both);
        args2.putInt("image", R.drawable.stretchinstruction1);
        MotorTrainingInstruction f2 = new MotorTrainingInstruction();
        f2.setArguments(args2);

        fragments.add(f);
        fragments.add(f1);
        fragments.add(f2);
    }

    private ImageView images;
    private Button buttonBack;
    /**
     * Starts at 3 but is set to 2 by setMoves before any run; the beat handler cycles the move
     * images through 1..nMovements.
     */
    private int nMovements = 3;

    /**
     * Shows the exercise screen with timer, feedback texts, play/stop button and move image. It
     * only wires views; the countdown and metronome start when startExercise runs.
     */
    private void start() {
        try {
            setContentView(R.layout.body_movement_exercise);

            // Abandons the run: stops sound and streaming, appends a row marked not completed,
            // writes the file if storage is on, moves the sensor files and returns to the matching
            // menu.
            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    /* If the execution is stopped */
                    if (speak != null)
                        speak.shutdown();

                    if (metronome != null) {
                        for (Metronome metronome : metronomes) {
                            metronome.pause();
                        }
                    }
                    if (tones != null)
                        tones.stopTone();
                    if ((mediaPlayer != null))
                        mediaPlayer.stop();

                    isExerciseCompleted = false;

                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // Both lists are built by restartStatistics, and initParameters runs before
                    // start, so a row is added here whenever the screen came through the normal
                    // path.
                    if (leftBPM != null && rightBPM != null) {
                        getTestResult();
                    }

                    if (preferences.getMotorStorage()) {
                        String filename = getFilenameExercise();
                        writeFile(filename, header, "motor", "lowerlimbs", "strengthen");
                    }

                    // Move the sensors files to the directory of the exercise.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    Intent intent;
                    if (isScheduled == true) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
                    }
                    // CLEAR_TOP removes the screens above the target from the back stack; the EXIT
                    // extra travels with the intent to the target.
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
            playButton.setOnClickListener( playButtonListener);

            images = (ImageView) findViewById(R.id.imgInstructions);

            // Index 0 is the starting pose shown before play; during the run the beat handler
            // picks entries 1 and 2 only.
            if (nMovements != 0)
                images.setBackgroundResource(moveInstruction[0]);

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Starts a run when none is active and stops the current one otherwise.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();
            if (isPlay == false) {
                // With sensors in use, a tap starts only after the streaming listener has set
                // isSensorsStreaming; before that the tap does nothing.
                if (Constants.SensorInfo.useSensors == "Yes") {
                    String state = mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming == true) {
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

    private int enableCounter;

    /**
     * Starts one run: locks the stop button for five ticks, starts music and the first metronome,
     * resets the last-change timestamps to now, and runs a countdown of duration ms that ends the
     * run in onFinish.
     */
    private void startExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // Cancels any previous countdown, starts segment 0's song and schedules its metronome
        // before the new countdown is created below.
        restart();

        isPlay = true;
        Constants.Algorithms.isExerciseStarted = true;
        // Both legs' first interval in leftBPM and rightBPM is measured from this moment instead
        // of from zero.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        if (Constants.SensorInfo.useSensors == "Yes") {
            // Replaces any earlier connection-lost listener. When the generator reports
            // CONNECTION_LOST it clears both sensor names, so later result rows show the sensors
            // as not connected.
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

        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            @Override
            public void onTick(long millisUntilFinished) {
                String secondsRemaining = "";
                // Example: 125400 ms left gives 125 s, so 125 / 60 = 2 minutes "02" and 125 - 120
                // = 5 seconds "05", shown as "02:05".
                int seconds_aux = (int) (millisUntilFinished / 1000);
                String minutes = (seconds_aux / 60) > 9 ? String.valueOf(seconds_aux / 60) : "0" + String.valueOf(seconds_aux / 60);
                String seconds = ((seconds_aux - (Integer.valueOf(minutes) * 60)) > 9) ? String.valueOf(seconds_aux - (Integer.valueOf(minutes) * 60)) : "0" + String.valueOf(seconds_aux - (Integer.valueOf(minutes) * 60));
                secondsRemaining = minutes + ":" + seconds;
                tvTimer.setText(secondsRemaining);
                enableCounter += 1;
                // enableCounter is reset to 0 by initParameters and onFinish, so each run locks
                // the stop button for its first five ticks only.
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            @Override
            public void onFinish() {
                // Pauses every segment's metronome, not only the current one, since the handler of
                // a segment just switched may still be running.
                for (Metronome metronome : metronomes) {
                    metronome.pause();
                }
                if (mediaPlayer != null)
                    mediaPlayer.stop();
                if (metronome != null)
                    metronome.pause();

                // A countdown that runs out counts as a completed run; the row appended next
                // records true.
                isExerciseCompleted = true;
                getTestResult();
                enableCounter = 0;

                // With maxPhase 1 this is 0 < 0, false, so streaming stops, the file is written if
                // storage is on, the sensor files are moved and the end screen opens.
                if (phase < maxPhase - 1) {
                    finishPhase();
                } else {
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if (preferences.getMotorStorage()) {
                        String filename = getFilenameExercise();
                        writeFile(filename, header, "motor", "lowerlimbs", "strengthen");
                    }

                    // Move the sensors files to the directory of the exercise.
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }
                    finishTest();
                }
            }
        };
        timer.start();
    }

    /**
     * Move images by beat: entry 0 is the pose before start, entries 1 and 2 alternate during the
     * run.
     */
    private int[] moveInstruction;

    private void setMoves() {

        // Sets the single phase and the two alternating moves; reset here on each infoTest and
        // restartExercise call.
        maxPhase = 1;
        nMovements = 2; //number of different moves

        moveInstruction = new int[]{R.drawable.stretchmove1, R.drawable.stretchmove2, R.drawable.stretchmove1};
    }

    private int nChanges = 1;
    /**
     * Current segment. It indexes exercisesBPM, songs and metronomes, and is reset to 0 by
     * restartExercise and the phase-end button.
     */
    private int index = 0;
    /**
     * Metronome of the current segment. It is set to null when its task's play() returns or when
     * update cancels it.
     */
    private Metronome metronome = null;
    private int bpm = 40;

    /**
     * Starts segment index: plays its song if music is on, then runs its metronome task after the
     * start delay. A new launchMetronome is needed each time because an AsyncTask instance can be
     * executed only once.
     */
    private void restart() {
        init();
        if (isMusic)
            playSong();

        metronome = metronomes.get(index);
        launcher = new launchMetronome();
        // Starts the metronome with a delay of 1,5 to wait for the user.
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                launcher.execute();
            }
        }.start();
    }

    private Handler beepHandler = new Handler();
    private Boolean beep = false;

    private void init() {
        // Cancels a countdown left over from an earlier run so two timers never tick at once.
        if (timer != null)
            timer.cancel();
    }

    /**
     * Stops a run from the stop button. It pauses all metronomes, cancels the countdown and music,
     * records a row marked not completed, then ends the session the same way onFinish does, also
     * handing the BLE objects back to Constants.Portabiles.
     */
    private void finishExercise() {
        playButton.setBackgroundResource(R.drawable.button_round_play);

        for (Metronome metronome : metronomes) {
            metronome.pause();
        }
        if (timer != null) {
            timer.cancel();
        }

        if (mediaPlayer != null)
            mediaPlayer.stop();

        isPlay = false;
        isExerciseCompleted = false;
        // Clearing the shared flag tells the classification code that no exercise is running.
        Constants.Algorithms.isExerciseStarted = false;

        getTestResult();

        if (phase < maxPhase - 1) {
            finishPhase();
        } else {
            if (Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }
            if (preferences.getMotorStorage()) {
                String filename = getFilenameExercise();
                writeFile(filename, header, "motor", "lowerlimbs", "strengthen");
            }

            // Move the sensors files to the directory of the exercise.
            if (Constants.SensorInfo.useSensors == "Yes") {
                moveSensorsFiles();

                // Save items in Portabiles
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }

            finishTest();
        }
    }

    /**
     * Appends one CSV row to the inherited results list. Columns follow the header: time, phase,
     * current bpm, segment length, switches, the eight per-leg counters, mean interval per leg,
     * sensor connection and completion flags. Counters are never reset between segments, so each
     * row holds totals since initParameters.
     */
    private void getTestResult() {
        double[] leftarray = new double[leftBPM.size()];
        for (int i = 0; i < leftBPM.size(); i++) {
            leftarray[i] = leftBPM.get(i);
        }
        Statistics ls = new Statistics(leftarray);
        double left_bpm_mean = ls.getMean();
        // Locale.ENGLISH keeps a dot as the decimal mark, so commas in the row only separate
        // columns; 1234.5 becomes "1234.50".
        String left_bpm_mean_str = String.format(Locale.ENGLISH, "%.2f", left_bpm_mean);

        double[] rightarray = new double[rightBPM.size()];
        for (int i = 0; i < rightBPM.size(); i++) {
            rightarray[i] = rightBPM.get(i);
        }
        Statistics rs = new Statistics(rightarray);
        double right_bpm_mean = rs.getMean();
        String right_bpm_mean_str = String.format(Locale.ENGLISH, "%.2f", right_bpm_mean);


        StringBuilder sb = new StringBuilder();
        String row;

        // Milliseconds and the zone offset keep rows written close together distinguishable and
        // comparable across zones.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String timestamp = df.format(Calendar.getInstance().getTime());
        boolean leftSensorIsConnected = false;
        // A sensor counts as connected when its stored name is set; the no-sensor path and the
        // connection-lost listener clear the names, which makes this false.
        if ((Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null))
            leftSensorIsConnected = true;
        boolean rightSensorIsConnected = false;
        if ((Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null))
            rightSensorIsConnected = true;


        sb.append(timestamp + ", ");
        sb.append(String.valueOf(phase) + ", ");
        sb.append(bpm + ", ");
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
        sb.append(left_bpm_mean_str + ", ");
        sb.append(right_bpm_mean_str + ", ");
        sb.append(Boolean.toString(leftSensorIsConnected) + ", ");
        sb.append(Boolean.toString(rightSensorIsConnected) + ", ");
        sb.append(Boolean.toString(isExerciseCompleted) + ", ");
        sb.append(Boolean.toString(isScheduled) + "\r\n");
        row = String.valueOf(sb);
        results.add(row);
    }

    /**
     * Builds "S1_" plus a timestamp to the second plus the suffix, so two writes within the same
     * second produce the same name.
     */
    private String getFilenameExercise() {
        /* Extracting Filename*/
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String currentTimestamp = df.format(Calendar.getInstance().getTime());
        String filename = "S1" + "_" + currentTimestamp + "_" + test;
        return filename;
    }

    /* Summary results message */
    private String getFeedbackMessage() {
        String message = getResources().getString(R.string.endTestMessage);
        if (Constants.SensorInfo.useSensors == "Yes") {
            double[] leftarray = new double[leftBPM.size()];
            for (int i = 0; i < leftBPM.size(); i++) {
                leftarray[i] = leftBPM.get(i);
            }
            Statistics ls = new Statistics(leftarray);
            double left_bpm_mean = ls.getMean();

            double[] rightarray = new double[rightBPM.size()];
            for (int i = 0; i < rightBPM.size(); i++) {
                rightarray[i] = rightBPM.get(i);
            }
            Statistics rs = new Statistics(rightarray);
            double right_bpm_mean = rs.getMean();

            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            int leftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int rightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            // Each comparison takes the better leg (largest count, fewest errors), so one good leg
            // is enough for the "new best" message.
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultS1() ||
                    Math.min(leftErrors, rightErrors) < preferences.getLastErrorsResultS1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultS1()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }
            // Saving the new best here means callers must compute the feedback image before this
            // message, as finishPhase and finishTest do.
            if (Math.max(totalLeftMovements, totalRightMovements) >= preferences.getBestCorrectResultS1()) {
                preferences.setBestCorrectResultS1(Math.max(totalLeftMovements, totalRightMovements));
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if (Math.max(leftMovementsInTime, rightMovementsInTime) >= preferences.getBestMRTResultS1()) {
                preferences.setBestMRTResultS1(Math.max(leftMovementsInTime, rightMovementsInTime));
                message = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return message;
    }

    /* Summary results image: clapping, diploma or award */
    private int getFeedbackImage() {
        Integer imageId = R.drawable.clap;
        if (Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime + leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime + rightMovementsOutOfTime;
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getLastCorrectResultS1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getLastMRTResultS1()) {
                imageId = R.drawable.icon_diploma;
            }
            if (Math.max(totalLeftMovements, totalRightMovements) > preferences.getBestCorrectResultS1() ||
                    Math.max(leftMovementsInTime, rightMovementsInTime) > preferences.getBestMRTResultS1()) {
                imageId = R.drawable.icon_award;
            }
        }
        return imageId;
    }

    /**
     * Saves this run's better-leg totals as the "last" results; callers do this after the message
     * and image, which compare against the previous values.
     */
    private void updateLastResults() {
        preferences.setLastCorrectResultS1(Math.max(totalLeftMovements, totalRightMovements));
        preferences.setLastMRTResultS1(Math.max(leftMovementsInTime, rightMovementsInTime));
    }

    /**
     * Length of the current segment in ms: a full minute, except for a shorter last segment.
     * Example with duration 150000: index 0 gives 150000 - 60000 > 0, so 60000; index 2 gives
     * 150000 - 180000 < 0, so 150000 - 120000 = 30000. For exactly 120000 at index 1 the
     * difference is 0 and the result is 60000.
     */
    private int getDurationChange() {
        int diff = duration - ((index + 1) * (60 * 1000));
        if (diff < 0)
            return (duration - (index * (60 * 1000)));
        return (1 * (60 * 1000));
    }

    /**
     * Moves the two sensor log files from the motor folder to the exercise folder set by setPath,
     * adding a prefix of "S1" and a leg label. Constants.Files.filename1 and filename2 must be
     * set, since both are split here.
     */
    private void moveSensorsFiles() {
        // Move the sensors files to the directory of the exercise.
        String initialDirectory = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
        String finalDirectory = Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath;

        File file_sensor1 = new File(initialDirectory, Constants.Files.filename1);
        File file_sensor2 = new File(initialDirectory, Constants.Files.filename2);

        String[] f1SplittedName = Constants.Files.filename1.split("_");
        // The part of each file name before the first underscore is compared with the left
        // sensor's stored name.
        String mac1 = f1SplittedName[0];

        String[] f2SplittedName = Constants.Files.filename2.split("_");
        String mac2 = f2SplittedName[0];

        String leftSensorFileName_final, rightSensorFileName_final;
        // If file 1 belongs to the left sensor it is labelled Left and file 2 Right; otherwise
        // file 1 is labelled Right and file 2 Left.
        if (Constants.SensorInfo.nameLeftSensor.equals(mac1)) {
            leftSensorFileName_final = "S1" + "_Left_" + Constants.Files.filename1;
            rightSensorFileName_final = "S1" + "_Right_" + Constants.Files.filename2;
        } else {
            leftSensorFileName_final = "S1" + "_Right_" + Constants.Files.filename1;
            rightSensorFileName_final = "S1" + "_Left_" + Constants.Files.filename2;
        }

        // A missing file is skipped; the result of renameTo is not checked, so a failed move
        // leaves the file where it was with no message.
        if (file_sensor1.exists())
            file_sensor1.renameTo(new File(finalDirectory, leftSensorFileName_final));
        if (file_sensor2.exists())
            file_sensor2.renameTo(new File(finalDirectory, rightSensorFileName_final));
    }

    /**
     * Resets the shared classification state (feedback texts, beep and movement times, counters,
     * reaction window bounds and init flags) so the next run does not start from the previous
     * run's values.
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
        Constants.Algorithms.min_reaction_time = 270;
        Constants.Algorithms.max_reaction_time = 1250;
        Constants.Algorithms.hasNext = false;
    }

    private void restartStatistics() {
        /* Result*/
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
        // The timestamps are set to 0 here but startExercise sets both to the current time before
        // the first beat.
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
     * Runs from the end screen's repeat button: re-reads the intent, restores moves, path and
     * type, sets phase and segment to 0, restarts streaming and marks it active, clears shared
     * state, then opens the settings or, when scheduled, the exercise screen.
     */
    private void restartExercise() {
        checkIsScheduled();

        setMoves();
        setPath();
        setParameters();
        phase = 0;
        isPlay = false;

        //Restart bluetooth streaming
        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.startStreaming();
            // Set directly here so the play button works without waiting for a new streaming
            // event.
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        index = 0;

        restartAlgorithmParameters();
        restartStatistics();

        if (isScheduled == false) {
            selectPreferences();
        } else {
            initParameters();
            start();
        }
    }

    /*************** RESULTS ***************/
    private int lastLeftPosition = 0, lastRightPosition = 0;
    private int leftMovementsInTime = 0, leftMovementsOutOfTime = 0, rightMovementsInTime = 0, rightMovementsOutOfTime = 0;
    private int leftErrorsInTime = 0, leftErrorsOutOfTime = 0, rightErrorsInTime = 0, rightErrorsOutOfTime= 0;
    private ArrayList<Double> leftBPM, rightBPM;
    private double lastLeftTimestamp = 0, lastRightTimestamp = 0;

    /**
     * Runs once per metronome beat while playing. For each leg, it counts a movement when the
     * position is valid and differs from the previous beat, otherwise an error, in the in-time or
     * out-of-time counters chosen by the shared flag. It also records the time between position
     * changes.
     */
    private void updateStatistics() {
        int left, right;
        // Outside phase 0 the sensor legs are swapped, so counters stay tied to the leg being
        // exercised.
        if (phase == 0) {
            left = Constants.Statistics.leftPosition;
            right = Constants.Statistics.rightPosition;
        } else {
            left = Constants.Statistics.rightPosition;
            right = Constants.Statistics.leftPosition;
        }

        /* Calculate number of movements; -1 marks an unrecognised position */
        if (Constants.Statistics.isMovementInTime) {
            // Example: last left position 1, now 2 and in time, so leftMovementsInTime rises; on
            // the next beat still 2, so leftErrorsInTime rises instead.
            if (left != -1 && left != lastLeftPosition)
                leftMovementsInTime++;
            if (left == -1 || left == lastLeftPosition)
                leftErrorsInTime++;
            if (right != -1 && right != lastRightPosition)
                rightMovementsInTime++;
            if (right == -1 || right == lastRightPosition)
                rightErrorsInTime++;
        } else {
            if (left != -1 && left != lastLeftPosition)
                leftMovementsOutOfTime++;
            if (left == -1 || left == lastLeftPosition)
                leftErrorsOutOfTime++;
            if (right != -1 && right != lastRightPosition)
                rightMovementsOutOfTime++;
            if (right == -1 || right == lastRightPosition)
                rightErrorsOutOfTime++;
        }
        /*Calculate mean Frequency = time between two movements*/
        if (left != lastLeftPosition) {
            // Any change of position, including a change to or from -1, adds one entry. The entry
            // holds the current time minus the previous change's timestamp.
            double nowMillis = System.currentTimeMillis();
            // Example: last change at 1000 ms and this change at 3500 ms, so 2500 is added and
            // 3500 becomes the new reference.
            leftBPM.add(nowMillis - lastLeftTimestamp);
            lastLeftTimestamp = nowMillis;
        }
        if (right != lastRightPosition) {
            double nowMillis = System.currentTimeMillis();
            rightBPM.add(nowMillis - lastRightTimestamp);
            lastRightTimestamp = nowMillis;
        }

        // Stored after both checks so the comparisons above use the previous beat's values.
        lastLeftPosition = left;
        lastRightPosition = right;
    }

    /**
     * Intermediate screen between phases: image, message and stored last results as in finishTest,
     * but only a "next phase" control that raises the phase and returns to the instructions, or
     * ends the session when no phase is left.
     */
    private void finishPhase() {
        setContentView(R.layout.activity_end_test);
        ImageView ivEndTestFeedback = (ImageView) findViewById(R.id.imgInstruction);
        ivEndTestFeedback.setBackgroundResource(Integer.valueOf(getFeedbackImage()));
        TextView resultInstruction = (TextView) findViewById(R.id.tvFinalMessage);
        resultInstruction.setText(getFeedbackMessage());
        Utilities.setFont(resultInstruction, "Montserrat-Light.ttf", this);

        if (Constants.SensorInfo.useSensors == "Yes")
            updateLastResults();

        Button newOrRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        newOrRepeatTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(newOrRepeatTest, "Montserrat-Light.ttf", this);
        newOrRepeatTest.setVisibility(View.INVISIBLE);

        Button endOrExitTest = (Button) findViewById(R.id.buttonEndExit);
        endOrExitTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(endOrExitTest, "Montserrat-Light.ttf", this);

        endOrExitTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phase += 1;
                // The next phase starts from segment 0 again.
                index = 0;
                isPlay = false;

                if (phase >= maxPhase) {
                    finishTest();
                } else {
                    infoTest();
                }
            }
        });
    }


    /* Summary results */
    private void finishTest() {
        try {
            // Set before building the screen, so a back press from here does not append another
            // row or write the file again.
            isResultSaved = true;
            setContentView(R.layout.activity_end_test);
            // The image is chosen before getFeedbackMessage runs, because the message saves new
            // bests that the image compares against.
            ImageView ivEndTestFeedback = (ImageView) findViewById(R.id.imgInstruction);
            ivEndTestFeedback.setBackgroundResource(Integer.valueOf(getFeedbackImage()));
            TextView resultInstructionsTv = (TextView) findViewById(R.id.tvFinalMessage);
            resultInstructionsTv.setText(getFeedbackMessage());
            Utilities.setFont(resultInstructionsTv, "Montserrat-Light.ttf", this);

            if (Constants.SensorInfo.useSensors == "Yes")
                updateLastResults();

            Button tvNewOrRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            tvNewOrRepeatTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(tvNewOrRepeatTest, "Montserrat-Light.ttf", this);
            tvNewOrRepeatTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button tvEndOrExitTest = (Button) findViewById(R.id.buttonEndExit);
            tvEndOrExitTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(tvEndOrExitTest, "Montserrat-Light.ttf", this);

            tvEndOrExitTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        // Returns the BLE objects to Constants.Portabiles and clears sensor names
                        // and flags before leaving the exercise.
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    if (isScheduled == true) {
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


    /* ===========================================================
	 *                     FRAGMENT ADAPTER
	 * ===========================================================
	 */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from the shared fragments list built by setInstructions.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Draws one dot per page, filled for the given position; for position 1 of 3 the text is " ○
     * ●  ○ ".
     */
    private void setDots(int position) {
        String dots = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                dots += " \u25CF ";
            } else {
                dots += " \u25CB ";
            }
        }
        tvDots.setText(dots);
    }

    /* Page change listener */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int a, float b, int c) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageSelected(int position) {
            // Updates dots and speech, then records the position used by the navigation and repeat
            // buttons.
            setDots(position);
            setVoiceInstructions(position);

            currentInstructionPosition = position;
            if (position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);

            if (position == fragments.size() - 1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);

            // Reaching the last page the first time stores that the instructions were viewed and
            // enables the start control, which infoTest left disabled.
            if (preferences.getInstructionsS1Viewed() == false && position == fragments.size() - 1) {
                preferences.setInstructionsS1Viewed(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Speaks the text of page 0, 1 or 2 after silencing any speech still playing; other positions
     * say nothing.
     */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_initial));
        }
        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_both_legs));
        }
        if (position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.strengthening_neutral_both));
        }
    }

    /* Music and metronome */
    private launchMetronome launcher;

    /**
     * Plays the current metronome on a background thread. Once play() returns, the task stops the
     * metronome and sets metronome to null, unless a later segment has already replaced it. Its
     * cancel() is this class's own no-argument method,
     * not AsyncTask.cancel(boolean); update() calls it to stop the current metronome.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... unused) {
            // Works on a local copy because update() can replace or null the field while play()
            // runs on the background thread.
            Metronome current = metronome;
            if(current!=null) {
                int beats = current.play();
                nbeats = beats - 2;
                // Stops and clears only if this task's metronome is still current; if update()
                // already switched segments, the new metronome is left running.
                if (metronome == current)
                    cancel();
            }
            return null;
        }

        private void cancel(){
            if(metronome!=null) {
                metronome.stop();
                metronome = null;
            }
        }
    }

    /**
     * Creates one segment's metronome at the given bpm and attaches a new beat handler from
     * getHandler. With the metronome switched off, both sound values are set to 0; the handler is
     * attached either way.
     */
    private void createNewMetronome(int bpm) {
        Metronome m = new Metronome(50, bpm);
        m.setmHandler(getHandler());
        if (isMetronome) {
            m.setBeatSound(500);
            m.setSound(500);
        } else {
            m.setBeatSound(0);
            m.setSound(0);
        }
        metronomes.add(m);
    }

    private MediaPlayer mediaPlayer;

    /**
     * On a new thread it pauses the current metronome, waits until the metronome field becomes
     * null (the task's cancel does this), then builds a new metronome at the current bpm with
     * sound 0 and a beat handler.
     */
    public void onCompletion(MediaPlayer mp) {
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
     * Index into moveInstruction for the next beat; it runs 1, 2, 1, 2 during a run.
     */
    private int counter = 0;
    private int counterAux = 0;
    private int currentInstructionPosition = 0;

    /**
     * Builds the handler that the metronomes call on each beat. While playing it advances the move
     * image, shows the shared feedback texts, counts beats in the segment, switches segments and
     * updates statistics. It then sets the beep flag again after half a beat.
     */
    private Handler getHandler() {
        Handler h = new Handler() {
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay) {
                    counterAux++;
                    // counterAux reaches 1 on every beat and is reset at once, so counter advances
                    // by one per beat.
                    if (counterAux == 1) {
                        counter++;
                        counterAux = 0;
                    }
                    // With nMovements 2, a value of 3 wraps back to 1, so image 0 (the starting
                    // pose) is not shown again during the run.
                    if (counter > nMovements)
                        counter = 1;

                    /* Change the movement */
                    if (nMovements != 0)
                        images.setBackgroundResource(moveInstruction[counter]);

                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // A segment ends after as many beats as its bpm, which is one minute of beats:
                    // at 40 bpm, 40 beats of 1.5 s give 60 s. The last segment is not switched and
                    // runs until the countdown ends.
                    if (timerCounter == bpm) {
                        if (isPlay) {
                            if (index < nChanges - 1) {
                                update();
                            }
                        }
                    }
                    updateStatistics();
                }
                /* Flag the beep again after one half of beat */
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Half a beat in ms with integer division: 60000 / 40 / 2 = 750, and at 50
                        // bpm 60000 / 50 = 1200, halved to 600.
                        beep = true;
                    }
                }, ((1 * 60000) / (bpm) / 2));
            }
        };

        return h;
    }

    private int timerCounter = 0;

    /**
     * Replaces any player with one created for the current segment's song at half volume. The name
     * is resolved with a null type, so each entry must carry its resource type.
     */
    private void playSong() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        String songName = songs.get(index);
        // The old player is released before a new one is created, so at most one song plays.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songName, null, getPackageName()));
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Ends the current segment and starts the next one. It appends a row marked completed, stops
     * the old metronome through the task's cancel, advances index, switches the song, updates bpm
     * in the field and in shared state, and schedules the new metronome. The handler only calls it
     * while index < nChanges - 1, which keeps index inside the arrays.
     */
    private void update() {
        isExerciseCompleted = true;
        getTestResult();

        if (metronome != null)
            metronome.pause();
        if (launcher != null) {
            launcher.cancel();
        }
        index++;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (isMusic)
            playSong();
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome = metronomes.get(index);
        launcher = new launchMetronome();
        // Starts the metronome with a delay of 1,5 to wait for the user.
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                launcher.execute();
            }
        }.start();
        // Reset so the new segment again counts bpm beats before the next switch.
        timerCounter = 0;
    }


    /**
     * Spinner adapter that applies the app font to the selected item and the drop-down rows; the
     * typeface is loaded from assets on each call.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);

            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);

            return v;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before infoTest, whose start control branches on isScheduled; if the extras
            // are missing the exception is logged and no screen is set.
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
        if (speak != null)
            speak.shutdown();
        if (timer != null)
            timer.cancel();
        // Pauses all segment metronomes, and releases the music player so its resources do not
        // outlive the screen.
        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
        if ((mediaPlayer != null)) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View view) {

    }

    /* ===========================================================
     *                       BLE CALLBACKS
     * ===========================================================
     */
    @Override
    public void onAllSensorsDisconnected() {
        // Clears the streaming start and pause offsets so the next streaming session measures from
        // scratch.
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Sensor logging follows the shared mEnableWriting setting each time all sensors connect.
        if (Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();
    }

    @Override
    public void onAllSensorsStreaming() {
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }

        // pauseOffset becomes the total paused time. Example: a first stop at 10000 leaves old 0
        // and pause 10000; resuming at 13000 gives 3000. A second stop at 20000 leaves old 3000;
        // resuming at 21000 gives 1000 + 3000 = 4000.
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean result) {
        // A successful scan moves to CONNECTING; a failed one disconnects the sensors.
        if (result == true) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {
    }

    @Override
    public void onStartStreaming(AbstractSensor sensor) {
    }

    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        // Keeps the accumulated pause time in oldPauseOffset and records the stop time, for
        // onAllSensorsStreaming to add up on resume.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... obj) {
        // Only BATTERY_LEVEL_CHANGED is forwarded to the generator's listeners; other messages and
        // non-message payloads are ignored. The payload must have at least one element.
        if (obj[0] instanceof SensorMessage) {
            SensorMessage msg = (SensorMessage) obj[0];
            switch (msg) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the Bluetooth enable request sent with this code: OK records permission, a
        // cancel shows a toast asking to enable Bluetooth.
        if (requestCode == 47789) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;

                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first permission's result is checked; a denial of either location permission
        // shows a toast, and a grant records BLE permission.
        if (requestCode == 61453) {

            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String toastMessage = "";
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])) {
                        toastMessage = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }

                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                        toastMessage = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                    }

                    if (!toastMessage.equals("")) {
                        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Constants.SensorInfo.isBlePermission = true;
                }
            }
        }
    }


    /* ===========================================================
     *                      SENSOR CALLBACKS
     * ===========================================================
     */
    private long oldPauseOffset, offset, pauseOffset;

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        // Moves the generator to CONNECTION_LOST and disconnects all sensors after the toast.
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {
        // Frames are ignored when sensors are off or the generator is not streaming, so nothing is
        // classified before streaming starts or after it stops.
        if (Constants.SensorInfo.useSensors != "Yes")
            return;

        // Ignore frame if we're not streaming
        if (mSensorEventGenerator.getState() != SensorState.STREAMING)
            return;

        //Set timestamp of first incoming frame
        if (!this.isFirstTimestampCollected) {
            // The first frame's timestamp is stored once per activity instance as the shared start
            // time.
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            this.isFirstTimestampCollected = true;
        }


        // Build array from data frame
        float timestamp = (float) frame.getTimestamp();
        float x_gyr = (float) frame.getGyroX();
        float y_gyr = (float) frame.getGyroY();
        float z_gyr = (float) frame.getGyroZ();
        float x_acc = (float) frame.getAccelX();
        float y_acc = (float) frame.getAccelY();
        float z_acc = (float) frame.getAccelZ();

        // Order passed to the classifier: timestamp, three gyro values, then three accelerometer
        // values. X and Y are swapped with the new Y negated, and each group is scaled by its
        // fixed factor.
        float[] data = new float[]{timestamp, y_gyr * 0.0625f, -x_gyr * 0.0625f, z_gyr * 0.0625f,
                y_acc * 0.0005f, -x_acc * 0.0005f, z_acc * 0.0005f};

        // Get naming of sensor that sent data
        String[] names = frame.getOriginatingSensor().toString().split(":");
        // The sensor's name is the text before the first colon of its string form. Any name not
        // equal to the stored left name, including when that name is empty, is treated as the
        // right sensor.
        boolean isLeft = Objects.equals(names[0], Constants.SensorInfo.nameLeftSensor);

        // Add data to algorithm
        String result = algorithm.classify(data, isLeft);

        // Store the classification result for the matching leg
        if (isLeft)
            Constants.Algorithms.outputL = result;

        else
            Constants.Algorithms.outputR = result;
    }


    /**
     * Same cleanup as the exercise back button, but the row and file are skipped when finishTest
     * already stored them, and the row also needs both interval lists to exist.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (speak != null)
            speak.shutdown();

        if (metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
        if (tones != null)
            tones.stopTone();
        if ((mediaPlayer != null))
            mediaPlayer.stop();

        isExerciseCompleted = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        // leftBPM and rightBPM are null until restartStatistics first runs, so a back press from
        // the instructions or settings adds no row.
        if (leftBPM != null && rightBPM != null && !isResultSaved) {
            getTestResult();
        }

        if (preferences.getMotorStorage() && !isResultSaved) {
            String filename = getFilenameExercise();
            writeFile(filename, header, "motor", "lowerlimbs", "strengthen");
        }


        // Move the sensors files to the directory of the exercise.
        if (Constants.SensorInfo.useSensors == "Yes") {
            moveSensorsFiles();
        }

        Intent intent;
        if (isScheduled == true) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), LowerLimbsTrainingMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();

    }
}
