/*
 * Runs a two-phase timed arm-raise exercise: the right arm in phase 0 and the left arm in phase 1,
 * judging by the instruction texts and by updateTotalResults. The flow is an instruction pager,
 * then a settings screen (skipped for scheduled sessions), then a countdown screen where metronome
 * beat messages step the pose images and switch tempo, song and metronome once per minute segment.
 * When sensors are enabled, frames are scaled and passed to the Algorithms classifier, whose
 * feedback texts and counters live in static Constants fields that the beat handler and
 * getTestResult read back. Each finished segment or phase appends one CSV row to the inherited
 * results list, and the file is written when the last phase ends or the user leaves. Because so
 * much state is static, initParameters must run before start(), and the phase counter only moves
 * forward through finishPhase.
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
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class FrontalExerciseF5 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback{

    /**
     * Tag used when logging exceptions caught during screen setup.
     */
    private String LOGGER_TAG = "LOGGER_TAG FrontalExerciseF5:";
    /**
     * Suffix of every result file name; getFilenameExercise puts a timestamp in front of it.
     */
    private String test="LiftUpYourArmFast.csv";
    /**
     * Column names for the CSV written by writeFile. Its 20 columns match the 20 values that
     * getTestResult appends, in the same order, so adding a column means changing both.
     */
    private String header="Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, " +
            "right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
    private TextView tvTimer;
    private ImageView images;
    private Button buttonBack;
    private Button buttonRepeat;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private TextView timeFeedback;
    private TextView tvMinutes;
    private TextView tvSeconds;
    private Preferences preferences;
    private boolean isMusic;
    private boolean isMetronome;
    /**
     * Read from the launching intent by checkIsScheduled. When true, the settings screen is
     * skipped and the tempo and duration come from intent extras.
     */
    private boolean isScheduled=false;
    /**
     * Tempo of the current minute segment. The beat handler compares its beat count with it to end
     * a segment and divides a minute by it to get the half-beat delay.
     */
    private int bpm = 40;
    /**
     * Spinner position from the settings screen. setExerciseRhythms maps 0, 1 and 2 to 30, 40 and
     * 50 bpm, and 3 to a random one of these for each segment.
     */
    private int rhythm;
    /**
     * Total exercise length in milliseconds. The countdown timer uses it, and so do setRhythms and
     * getDurationChange.
     */
    private int duration;
    /**
     * Number of countdown ticks seen so far. The stop button is re-enabled on the tick where it
     * reaches DISABLE_TIME_MILLISECONDS.
     */
    private int enableCounter;
    /**
     * Filled by updateTotalResults from the counters of the arm trained in this phase, and
     * compared with stored last and best results on the end screens.
     */
    private int totalMovements;
    private ArrayList<Double> totalTimes;
    private Algorithms algorithm;
    private Button buttonStart;
    private Button buttonPreferences;
    private Button playButton;
    /**
     * 0 for the first phase and 1 for the second. It selects the images, the texts, which arm is
     * scored and which preference keys are used.
     */
    private int phase = 0;
    private int maxPhase = 2;
    /**
     * Index of the instruction page on screen, kept current by onPageSelected. The arrow buttons
     * and the repeat-voice button read it.
     */
    private int currentInstructionPosition = 0;
    private TextView tvDots;
    private ViewPager mPager;                            //ViewPager widget
    private ArrayList<Fragment> fragments;               //List of all fragments(Instructions)
    private PagerAdapter mPagerAdapter;
    /**
     * One metronome per minute segment, in the same order as exercisesBPM and songs.
     */
    private ArrayList<Metronome> metronomes;
    /**
     * The metronome of the current segment. A launchMetronome task reads it on a background thread
     * and may set it to null when its play call returns.
     */
    private Metronome metronome = null;
    /**
     * Indexes moveInstruction. counterAux goes back to 0 on every beat, so counter advances by one
     * per beat.
     */
    private int counter = 0;
    private int counterAux = 0;
    /**
     * Highest image index before counter wraps back to 1. With three images this makes the pose
     * alternate between indexes 1 and 2 after the first beat.
     */
    private int nMovements = 2;
    /**
     * Tempo for each minute segment. Its length is the number of segments, as computed in
     * setRhythms.
     */
    private int[] exercisesBPM;
    /**
     * Beats counted in the current segment. It is reset to 0 by update and by initParameters.
     */
    private int timerCounter;
    private MediaPlayer mediaPlayer;
    /**
     * Number of minute segments. The beat handler moves to the next segment only while index is
     * below nChanges - 1.
     */
    private int nChanges = 1;
    /**
     * Song resource name for each segment, picked by setSongs.
     */
    private ArrayList<String> songs;
    private TextView feedback;
    /**
     * Pose images: index 0 is the start pose, and 1 and 2 alternate while beats arrive.
     */
    private int[] moveInstruction;
    /**
     * Index of the current minute segment in exercisesBPM, songs and metronomes.
     */
    private int index = 0;
    /**
     * Taken from Constants.Portabiles in initService, which runs only when sensors are enabled.
     * For that reason every use is guarded by the useSensors check.
     */
    private BleServiceManager mServiceManager;
    public int DURATION_TEST_MILLISECONDS = 60000;
    /**
     * Interval between countdown ticks, used when the timer is built.
     */
    private int REFRESH_TIMER_MILLISECONDS = 1000;
    private int DISABLE_TIME_MILLISECONDS = 5; //Este tiempo se traduce a 5 segundos donde el boton de Start estara deshabilitado
    /**
     * Delay in milliseconds between choosing a segment's metronome and launching its play task.
     */
    private int DELAY_TIME_START_METRONOME = 1500;
    private boolean isPlay = false;
    /**
     * Makes sure the connection-lost listener is added to the shared generator only once per
     * activity, even across repeated runs.
     */
    private boolean isConnectionLostListenerAdded = false;
    private CountDownTimer timer = null;
    /**
     * Written into each CSV row. It is true when a segment change or the timer ended the part, and
     * false when the user stopped or left early.
     */
    private boolean isExerciseCompleted=false;
    // Set once the between-phase or end screen has stored its phase's row: back there stores it
    // no second time and writes the file only while it holds rows not yet written
    private boolean isResultSaved=false;
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Starts as a private instance, but initService replaces it with the shared generator when
     * sensors are used. onDestroy removes both listeners from whichever generator is held at that
     * time.
     */
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    /**
     * Beat count returned by the last finished play call, minus 2.
     */
    private int nbeats = 0;
    private launchMetronome launcher;

    /* Parsing Bluetooth data */
    private long offset;
    /**
     * Milliseconds of streaming pause: the stop time while paused, and the summed pause length
     * after resuming (see onAllSensorsStreaming).
     */
    private long pauseOffset;
    /**
     * Makes onDataReceived record the first frame's timestamp only once per activity instance.
     * restartAlgorithmParameters resets the Constants flag of the same name, not this field.
     */
    private boolean isFirstTimestampCollected = false;
    private long oldPauseOffset;

    /**
     * Builds the instruction screen for the current phase. It runs at creation, again when phase 1
     * begins, and when the user goes back from the settings screen, so its listeners and fragments
     * are created anew each time.
     */
    private void infoTest(){

        try {
            setContentView(R.layout.instructions_body_movements);

            buttonRepeat = (Button)findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat,"Montserrat-Light.ttf",this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Speaks again the text of the page currently on screen.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // Finishes when the launching intent carries EXIT true, the same extra this screen
            // sends when it returns to a menu.
            if(getIntent().getBooleanExtra("EXIT",false)){
                 finish();
            }

            tvDots=(TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);              //Instantiate ViewPager
            mPager.addOnPageChangeListener(opcl);
            // A new fragment list is built on each call, so the pager shows the texts of the phase
            // that is current now.
            fragments=new ArrayList<>();
            setInstructions();                                          //Add Fragment(Instructions)
            speak.speakFlush(getResources().getString(R.string.frontal_initial));

            // Sensor work happens only when the shared setting is "Yes". Otherwise the sensor
            // names are blanked, which makes getTestResult report both sensors as not connected.
            if(Constants.SensorInfo.useSensors == "Yes") {
                initService();                                             //Service

            }else{
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }

            this.setPath();                                             //Set Path
            this.setParameters();                                       //Established algorithm parameters

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());         //Set Adapter
            mPager.setAdapter(mPagerAdapter);                           //Instantiate a ViewPager and Adapter
            setDots(0);                                                 //Set Dots
            currentInstructionPosition = 0;
            // Selects the pose images for the current phase. The exercise screen reads them later.
            this.setMoves();

            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            // Moving the pager fires onPageSelected, which updates currentInstructionPosition, the
            // arrows and the spoken text.
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(currentInstructionPosition>0){
                        if(speak!=null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition -1);
                        mPager.setCurrentItem(currentInstructionPosition -1);
                    }
                }
            });

            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(currentInstructionPosition<fragments.size()-1){
                        if(speak!=null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition +1);
                        mPager.setCurrentItem(currentInstructionPosition +1);
                    }
                }
            });


            // In this layout the start button is the one that opens the settings. It stays grey
            // and disabled until the user has reached the last page of this phase once;
            // onPageSelected stores that in preferences and enables it.
            buttonPreferences=(Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",this);
            preferences=new Preferences(this);
            if(phase==0 && !preferences.getInstructionsF5ViewedPhase1()){
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",this);
            } else if(phase==1 && !preferences.getInstructionsF5ViewedPhase2()){
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",this);
            }else{
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",this);
            }

            // Scheduled sessions go straight to the exercise, because checkIsScheduled has already
            // set the duration and flags and setExerciseRhythms reads the bpm extra.
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isScheduled){
                        selectPreferences();
                    }else{
                        initParameters();
                        start();
                    }
                }
            });

        }catch (Exception e){
            // Exceptions are only logged, so the screen may be left partly built.
            Log.v(LOGGER_TAG, "Exception: "+e.toString());
        }
    }

    /**
     * Callers must put an isScheduled extra in the intent. Without it the toString call throws,
     * and onCreate's catch then skips infoTest as well.
     */
    private void checkIsScheduled() {
        isScheduled=Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if(isScheduled){
            isMetronome=true;
            isMusic=true;
            // The scheduled duration extra is in seconds. For example, "90" becomes 90000 ms,
            // which setRhythms turns into two segments.
            duration=Integer.valueOf(getIntent().getExtras().get("duration").toString())*1000;
        }
    }

    /**
     * Settings screen for a non-scheduled run: metronome and music switches, rhythm spinner and
     * duration. Its start button copies these into fields, then runs initParameters and start().
     */
    private void selectPreferences(){

        setContentView(R.layout.customize_motor_exercise);
        if(speak!=null) {
            speak.silence();
        }

        buttonBack = (Button)findViewById(R.id.buttonBack);
        // The back button is hidden here. Its listener would stop all sound and streaming and
        // return to the instruction pager.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack,"Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(speak!=null){
                    speak.shutdown();
                }
                // All metronomes are paused, but only when a current metronome is held.
                if(metronome!=null) {
                    for(Metronome metronome:metronomes){
                        metronome.pause();
                    }
                }
                if (tones != null) {
                    tones.stopTone();
                }
                if(mediaPlayer!=null) {
                    mediaPlayer.stop();
                }
                isExerciseCompleted=false;

                if(Constants.SensorInfo.useSensors == "Yes") {
                    mServiceManager.stopStreaming();
                }

                if (Constants.SensorInfo.useSensors == "Yes") {
                    moveSensorsFiles();
                }
                infoTest();
            }
        });

        // The metronome and rhythm rows are hidden, so the switch and spinner keep their initial
        // state unless the layout shows them elsewhere.
        LinearLayout llmetronome=(LinearLayout)findViewById(R.id.llmetronome);
        llmetronome.setVisibility(View.GONE);

        LinearLayout llrhythm=(LinearLayout)findViewById(R.id.llrhythm);
        llrhythm.setVisibility(View.GONE);

        final TextView tvMetronome=(TextView)findViewById(R.id.tvMetronome);
        tvMetronome.setText(R.string.isMetronome);
        tvMetronome.setTextColor(getResources().getColor(R.color.Grey));
        Utilities.setFont(tvMetronome,"Montserrat-Light.ttf", this);

        final Switch swMetronome=(Switch)findViewById(R.id.swMetronome);
        swMetronome.setChecked(false);
        swMetronome.setEnabled(true);
        swMetronome.setTextColor(getResources().getColor(R.color.Grey));

        TextView tvMusic=(TextView)findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch swMusic=(Switch)findViewById(R.id.swMusic);

        TextView tvSpeed=(TextView)findViewById(R.id.tvSpeed);
        tvSpeed.setText(R.string.rhythm);
        Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);

        final Spinner spinner=(Spinner)findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> arrayAdapter=new MyArrayAdapter(this, R.layout.spinner);
        arrayAdapter.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(arrayAdapter);

        TextView tvDuration=(TextView)findViewById(R.id.tvDuration);
        tvDuration.setText(R.string.duration);
        Utilities.setFont(tvDuration, "Montserrat-Light.ttf",this);

        tvMinutes=(TextView)findViewById(R.id.tvMinutes);
        tvMinutes.setText("00");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf",this);

        tvSeconds=(TextView)findViewById(R.id.tvSeconds);
        // The default duration is 15 seconds, which is also the lower bound kept by the minus
        // button.
        tvSeconds.setText("15");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf",this);

        ImageButton ibLess=(ImageButton)findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentDuration=getCurrentDuration();
                // The duration steps down by 5 s only from 20 s upward, so it never goes below 15.
                // For example, 20 goes to 15, and 15 stays at 15.
                if(currentDuration>=20){
                    currentDuration=currentDuration-5;
                }
                Integer minutes=currentDuration/60;
                Integer seconds=(currentDuration-minutes*60);
                String strMinutes=(minutes<10)?("0"+minutes):String.valueOf(minutes);
                String strSeconds=(seconds<10)?("0"+seconds):String.valueOf(seconds);
                tvMinutes.setText(strMinutes);
                tvSeconds.setText(strSeconds);
            }
        });

        ImageButton ibMore=(ImageButton)findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentduration=getCurrentDuration();
                // The duration steps up by 5 s only up to 55, so the maximum is 60. For example,
                // 55 goes to 60, which is shown as "01" and "00".
                if(currentduration<=55){
                    currentduration=currentduration+5;
                }
                Integer minute=currentduration/60;
                Integer second=(currentduration-minute*60);
                String strMinute =(minute<10)?("0"+minute):String.valueOf(minute);
                String strSecond =(second<10)?("0"+second):String.valueOf(second);
                tvMinutes.setText(strMinute);
                tvSeconds.setText(strSecond);
            }
        });

        buttonStart = (Button)findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart,"Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                speak.silence();
                if(swMetronome.isChecked()){
                    isMetronome=true;
                }else{
                    isMetronome=false;
                }
                if(swMusic.isChecked()){
                    isMusic=true;
                }else{
                    isMusic=false;
                }

                rhythm = spinner.getSelectedItemPosition();
                // Converts the minutes and seconds shown on screen to milliseconds. For example,
                // "00" and "45" give 45000.
                duration=(((Integer.valueOf(tvMinutes.getText().toString())*60)+Integer.valueOf(tvSeconds.getText().toString()))*1000);

                // initParameters builds the segment tempos, songs and metronomes that
                // startExercise uses. start() only builds the exercise screen.
                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares one run: segment plan, counters, and the shared algorithm and statistic state.
     * index is not reset here; finishPhase and restartExercise set it to 0.
     */
    private void initParameters(){
        this.setRhythms(); //Set Coreography
        counter = 0;
        timerCounter = 0;
        enableCounter=0;
        isExerciseCompleted=false;
        isResultSaved=false;
        restartAlgorithmParameters(); //Algorithm parameters
        restartStatistics();
    }

    /**
     * Reads the duration shown on the settings screen, in seconds.
     */
    private int getCurrentDuration(){
        Integer currentDuration = Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString())*60+Integer.valueOf(tvSeconds.getText().toString()));
        return currentDuration;
    }

    /**
     * Splits the duration into one-minute segments and rounds up. Scheduled: 90000 ms gives 1
     * whole minute with 30 s left over, so 2 segments. Settings screen: "00:15" gives 0 minutes
     * plus 1 for the non-zero seconds, so 1 segment.
     */
    private void setRhythms() {

        Integer totalNChanges;
        if(isScheduled) {
            int scheduledNChanges = duration/60000;
            int leftDuration=(duration/1000)-(scheduledNChanges*60);
            if(leftDuration!=0){
                scheduledNChanges++;
            }
            totalNChanges=scheduledNChanges;
        }else {
            totalNChanges = Integer.parseInt(tvMinutes.getText().toString());
            if (!"00".equals(tvSeconds.getText().toString())) {
                totalNChanges++;
            }
        }

        // Tempos must be filled before setMetronomes, which builds one metronome per entry.
        // setSongs uses nChanges.
        exercisesBPM = new int[totalNChanges];                      //Coreography of musical rhythms
        nChanges = totalNChanges;
        this.setExerciseRhythms();
        this.setSongs();                                            //Set Songs
        this.setMetronomes();                                       //Set Metronomes
    }

    /**
     * Fills every segment with a tempo: the scheduled bpm extra, one fixed tempo from the spinner,
     * or a random choice per segment for position 3.
     */
    private void setExerciseRhythms(){
        if(isScheduled)
        {
            // This local bpm hides the field. The field is set from exercisesBPM[0] at the end of
            // the method.
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for(int i = 0; i < exercisesBPM.length; i++){
                exercisesBPM[i] = bpm;
            }
        }
        else {
            // Spinner position 3 chooses for each segment among 30, 40 and 50, for example [50,
            // 30, 30] for three segments.
            if (rhythm == 3) {
                for (int i = 0; i < exercisesBPM.length; i++) {
                    Random rand = new Random();
                    int n = rand.nextInt(3);
                    int value = 40;
                    if (n == 0) {
                        value = 30;
                    } else if (n == 1) {
                        value = 40;
                    } else value = 50;
                    exercisesBPM[i] = value;
                }
            } else {
                int value = 40;
                if (rhythm == 0) {
                    value = 30;
                } else if (rhythm == 1) {
                    value = 40;
                } else if (rhythm == 2) {
                    value = 50;
                }
                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = value;
                }
            }
        }

        // The first segment's tempo becomes current and is also published in
        // Constants.SensorInfo.bpm for code outside this class.
        bpm=exercisesBPM[0];
        Constants.SensorInfo.bpm = bpm;
    }

    /**
     * Picks one song per segment at random with replacement, so the same song can occur in more
     * than one segment.
     */
    private void setSongs(){
        songs=new ArrayList<String>();
        String songsId[]= Constants.Music.music;
        for(int i=0;i<nChanges;i++){
            Random rand = new Random();
            int n = rand.nextInt(songsId.length);
            songs.add(songsId[n]);
        }
    }

    /**
     * Builds one metronome per segment, in order, so metronomes.get(index) matches
     * exercisesBPM[index].
     */
    private void setMetronomes(){
        metronomes=new ArrayList<Metronome>();
        for(int BPM: exercisesBPM){
            createNewMetronome(BPM);
        }
    }

    /**
     * Runs Metronome.play off the UI thread. When play returns, the beat count minus 2 is kept in
     * nbeats, and the metronome is stopped and the shared field cleared if it still holds it.
     */
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... urls) {
            // The field is copied first because update and onCompletion replace it during a
            // segment. Comparing after play returns keeps this task from stopping a metronome it
            // did not start.
            Metronome current=metronome;
            if(current!=null) {
                int beat=current.play();
                nbeats=beat-2;
                if(metronome==current) cancel();
            }
            return null;
        }

        /**
         * Stops and clears whichever metronome the field holds at call time. update calls it on
         * the UI thread before it assigns the next segment's metronome.
         */
        private void cancel() {
            if(metronome!=null){
                metronome.stop();
                metronome=null;
            }
        }
    }

    /**
     * Reuses the service manager and event generator kept in Constants.Portabiles and registers
     * this activity for their callbacks. The classifier is created only once.
     */
    private void initService(){
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        if(algorithm==null){ initAlgorithm(); }

        this.mServiceManager.setSensorCallback(this);
        this.mServiceManager.setAllSensorCallback(this);
        // infoTest can run several times, so the previous streaming listener is removed before a
        // new one is added; otherwise the generator would hold duplicates.
        this.mSensorEventGenerator.removeSensorEventListener(streamingListener);
        this.mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
                // Sets the shared streaming flag that the play button checks before it starts an
                // exercise.
                if(mSensorEventGenerator.getState() == SensorState.STREAMING){
                    Constants.SensorInfo.isSensorsStreaming=true;
                }

            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
            }
        });
    }

    /**
     * Resets the shared start timestamp and creates the classifier for this exercise type with the
     * shared window size.
     */
    private void initAlgorithm(){
        Constants.Portabiles.startTimestamp = 0.0;
        this.algorithm = new Algorithms(getApplicationContext(), "FrontalF5", Constants.Algorithms.winSize);

    }

    /**
     * Sets the folder for result and sensor files: the base frontal folder, or a subfolder named
     * after the current user when one is set.
     */
    private void setPath() {
        if(Constants.Files.current_user == "" || Constants.Files.current_user == null){
            Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal";
        }else{
            Constants.Files.filepath = "HOOP/motor/upperlimbs/frontal/" + Constants.Files.current_user;
        }
    }

    private void setParameters() {
        //Algorithm Parameters
        Constants.Algorithms.exerciseType="FrontalF5";
    }

    /**
     * Three pose images per phase: the start pose, the phase's raised-arm pose, and the start pose
     * again. nMovements 2 is the top index the beat handler uses.
     */
    private void setMoves(){
        this.maxPhase = 2;
        this.nMovements=2;
        if(phase==0){
            this.moveInstruction = new int[]{
                    R.drawable.frontalmove1,
                    R.drawable.frontalmove3,
                    R.drawable.frontalmove1
            };
        }else{
            this.moveInstruction = new int[]{
                    R.drawable.frontalmove1,
                    R.drawable.frontalmove4,
                    R.drawable.frontalmove1
            };
        }
    }

    /**
     * Builds three instruction pages. The first uses the shared intro text, and the second and
     * third use the right-arm text in phase 0 and the left-arm text in phase 1.
     */
    private void setInstructions(){
        Bundle arguments=new Bundle();
        if(phase==0){
            arguments.putInt("title", R.string.ft5_instructions_firstPhase);
        }else{
            arguments.putInt("title",R.string.ft5_instructions_secondPhase);
        }
        arguments.putInt("instruction", R.string.frontal_initial);
        arguments.putInt("image", R.drawable.frontalinstruction1);
        MotorTrainingInstruction mti=new MotorTrainingInstruction();
        mti.setArguments(arguments);

        Bundle arguments2=new Bundle();
        if(phase==0){
            arguments2.putInt("title",R.string.ft5_instructions_firstPhase);
            arguments2.putInt("instruction", R.string.frontal_raise_lower_fast_right_arm);
            arguments2.putInt("image", R.drawable.frontalinstruction3);
        }else{
            arguments2.putInt("title",R.string.ft5_instructions_secondPhase);
            arguments2.putInt("instruction",R.string.frontal_raise_lower_fast_left_arm);
            arguments2.putInt("image", R.drawable.frontalinstruction4);
        }
        MotorTrainingInstruction mti2=new MotorTrainingInstruction();
        mti2.setArguments(arguments2);


        Bundle arguments3=new Bundle();
        if(phase==0){
            arguments3.putInt("title",R.string.ft5_instructions_firstPhase);
            arguments3.putInt("instruction",R.string.frontal_raise_lower_fast_right_arm);
            arguments3.putInt("image", R.drawable.frontalinstruction1);
        }else{
            arguments3.putInt("title",R.string.ft5_instructions_secondPhase);
            arguments3.putInt("instruction",R.string.frontal_raise_lower_fast_left_arm);
            arguments3.putInt("image", R.drawable.frontalinstruction1);
        }
        MotorTrainingInstruction mti3=new MotorTrainingInstruction();
        mti3.setArguments(arguments3);



        fragments.add(mti);
        fragments.add(mti2);
        fragments.add(mti3);
    }

    /**
     * Builds the exercise screen. The exercise itself starts only when the play button is pressed.
     */
    private void start() {

        try {
            setContentView(R.layout.body_movement_exercise);
            buttonBack = (Button)findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack,"Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Leaving from the exercise screen stops speech and sound, saves the current
                    // row when both BPM lists exist, optionally writes the file, moves sensor logs
                    // and returns to the menu.
                    if(speak!=null){
                        speak.shutdown();
                    }
                    if(metronome!=null) {
                        metronome.pause();
                    }
                    if (tones != null) {
                        tones.stopTone();
                    }
                    if(mediaPlayer!=null) {
                        mediaPlayer.stop();
                    }
                    isExerciseCompleted=false;

                    if(Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }

                    // getTestResult reads the sizes of both shared BPM lists, so a row is only
                    // built once restartStatistics has created them.
                    if(Constants.Statistics.leftBPM!=null && Constants.Statistics.rightBPM!=null){
                        getTestResult();
                    }

                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
                    }
                    if (Constants.SensorInfo.useSensors == "Yes") {
                        moveSensorsFiles();
                    }

                    Intent intent=null;
                    if(isScheduled){
                        intent=new Intent(getApplicationContext(),RecommendationsActivity.class);
                    }else{
                        intent=new Intent(getApplicationContext(),UpperLimbsTrainingMenu.class);
                    }
                    // CLEAR_TOP together with the EXIT extra brings back the menu activity and
                    // lets it close itself through its own EXIT handling.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT",true);
                    startActivity(intent);
                    finish();
                }
            });

            feedback = (TextView)findViewById(R.id.tvFeedback);
            timeFeedback = (TextView)findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView)findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer,"Montserrat-Light.ttf", this);
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton,"Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);
            playButton.setOnClickListener(playButtonListener);
            images = (ImageView)findViewById(R.id.imgInstructions);
            // Shows the start pose before the first beat.
            if(nMovements!=0) {
                images.setBackgroundResource(moveInstruction[0]);
            }
        }catch (Exception e){
            Log.v(LOGGER_TAG, "Exception: "+e.toString());
        }
    }

    /**
     * Starts the countdown, music and metronome for a run. The stop button stays disabled until
     * the fifth tick re-enables it.
     */
    private void startExercise(){

        playButton.setBackgroundResource(R.drawable.button_round_stop);
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        // Cancels any earlier timer, then starts the song and the delayed metronome for the
        // current segment.
        this.restart();

        isPlay = true;
        // Shared flag read outside this class to know that an exercise is running.
        Constants.Algorithms.isExerciseStarted = true;

        // The listener is added once per activity. On CONNECTION_LOST it blanks both sensor names,
        // so later rows report the sensors as not connected.
        if (Constants.SensorInfo.useSensors == "Yes" && !isConnectionLostListenerAdded) {
            isConnectionLostListenerAdded = true;
            this.mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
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

        // One tick per second for the whole duration. onFinish runs once at the end unless
        // finishExercise, init or onDestroy cancels the timer first.
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {

            public void onTick(long millisUntilFinished) {//Cada segundo se actualiza el tiempo
                // Formats the time left as mm:ss. For example, 74500 ms left is 74 s, so 1 minute
                // and 14 seconds, shown as "01:14".
                int timer = (int) (millisUntilFinished/1000);
                int minutos;
                int segundos;
                minutos=timer/60;
                String resultMin;
                resultMin=(minutos>9)?String.valueOf(minutos):("0"+String.valueOf(minutos));
                segundos=timer-minutos*60;
                String resultSeg;
                resultSeg=(segundos>9)?String.valueOf(segundos):("0"+String.valueOf(segundos));
                String time=resultMin+":"+resultSeg;
                tvTimer.setText(time);
                enableCounter++;
                // After five ticks the stop button becomes usable.
                if (enableCounter == DISABLE_TIME_MILLISECONDS) {
                    playButton.setEnabled(true);
                }
            }

            public void onFinish() {

            for(Metronome metronome:metronomes){
                metronome.pause();
            }
                if(mediaPlayer!=null) {
                    mediaPlayer.stop();
                }
                if(metronome!=null) {
                    metronome.pause();
                }
                // The timer ran out, so the row is marked as completed.
                isExerciseCompleted=true;
                // Adds the last segment's row. Earlier segments added theirs in update.
                getTestResult();
                enableCounter=0;
                //Mostrar que terminó el test
                if(phase<maxPhase-1){
                    // With maxPhase 2, phase 0 goes to the between-phase screen and keeps its rows
                    // in results. Phase 1 stops streaming, writes all rows, moves the sensor logs
                    // and shows the final screen.
                    finishPhase();
                }else {
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        mServiceManager.stopStreaming();
                    }
                    if(preferences.getMotorStorage()) {
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
                    }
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
     * Starts audio for the segment at index. The metronome starts after a 1500 ms one-shot timer,
     * which then runs its blocking play call in a launchMetronome task.
     */
    private void restart() {
        this.init();
        //Check if music or metronome or both will be played
        if(isMusic){
            playSong();
        }

        metronome=metronomes.get(index);
        launcher=new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                launcher.execute();
            }
        }.start();
    }

    /**
     * Cancels a running countdown so two timers never drive the screen at once.
     */
    private void init() {
        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     * Builds the page indicator, with a filled dot at the given position. For example, three pages
     * at position 1 give " ○  ●  ○ ".
     */
    private void setDots(int position){
        String dots = "";
        for(int i = 0; i < fragments.size(); i++){
            if(i == position){
                dots=dots+" \u25CF ";
            }else{
                dots=dots+" \u25CB ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the given page. Pages 1 and 2 speak the same arm instruction for the
     * phase.
     */
    private void setVoiceInstructions(int position){

        if(position==0){
                speak.silence();
            speak.speakFlush(getResources().getString(R.string.frontal_initial));
        }
        if(position==1){
                speak.silence();
            if(phase==0){
                speak.speakFlush(getResources().getString(R.string.frontal_raise_lower_fast_right_arm));
            }else{
                speak.speakFlush(getResources().getString(R.string.frontal_raise_lower_fast_left_arm));
            }
        }
        if(position==2){
                speak.silence();
            if(phase==0){
                speak.speakFlush(getResources().getString(R.string.frontal_raise_lower_fast_right_arm));
            }else{
                speak.speakFlush(getResources().getString(R.string.frontal_raise_lower_fast_left_arm));
            }
        }
    }

    /**
     * Required by View.OnClickListener. The buttons use their own listeners.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * Pauses the current metronome on a new thread and spins until a launchMetronome task clears
     * the field. It then installs a metronome at the current bpm with both sounds set to 0, the
     * setting createNewMetronome uses when the metronome option is off.
     */
    public void onCompletion(MediaPlayer mp) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(metronome!=null) {
                    metronome.pause();
                    while (metronome!=null){}
                }
                metronome = new Metronome(440,bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);
                metronome.setSound(0);
            }
        }).start();
    }
    /**
     * beep becomes false on each beat message and true half a beat later.
     */
    private Handler beepHandler = new Handler();
    private Boolean beep = false;

    /**
     * Each metronome gets its own handler for beat messages. Its sounds are 500 when the metronome
     * option is on and 0 when it is off.
     */
    private void createNewMetronome(int bpm) {
        Metronome metronome=new Metronome(50,bpm);
        metronome.setmHandler(getHandler());
        if(isMetronome){
            metronome.setBeatSound(500);
            metronome.setSound(500);
        }else{
            metronome.setBeatSound(0);
            metronome.setSound(0);
        }
        metronomes.add(metronome);
    }

    /**
     * The first press starts the exercise, but when sensors are enabled only once the shared
     * streaming flag is set; before that, the press does nothing. A later press stops the
     * exercise.
     */
    private View.OnClickListener playButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            speak.silence();
            if(!isPlay){
                if(Constants.SensorInfo.useSensors == "Yes") {
                    mSensorEventGenerator.getState().toString();
                    if(Constants.SensorInfo.isSensorsStreaming){
                        startExercise();
                    }
                }
                else {
                    startExercise();
                }
            }else{
                finishExercise();
            }
        }
    };

    /**
     * Beat handler. It is created on the thread that calls this method, which is the UI thread for
     * the handlers made in setMetronomes. Each beat advances the pose, copies the classifier's
     * feedback texts to the screen, and counts beats toward the next segment.
     */
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                beep = false;
                if (isPlay) {
                    counterAux++;
                    // counterAux is reset at once, so counter rises by one per beat: 1, 2, then
                    // wraps to 1, showing the two poses in turn.
                    if(counterAux == 1){
                        counter ++;
                        counterAux = 0;
                    }
                    if(counter>nMovements){
                        counter=1;
                    }
                    if(nMovements!=0) {
                        images.setBackgroundResource(moveInstruction[counter]);
                    }

                    // The classifier writes these shared texts. Here they are only shown.
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    timerCounter++;
                    // After bpm beats, which is about one minute at that tempo, the next segment
                    // starts. The last segment does not change; the countdown ends it.
                    if(timerCounter==bpm && isPlay){
                        if(index<(nChanges-1)){
                            update();
                        }
                    }

                }

                // Half a beat later beep becomes true again. At 40 bpm that is (60000 / 40) / 2 =
                // 750 ms.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                beep = true;
                            }
                        }, (60000 / bpm)/2);
            }
        };
    }

    /**
     * Plays the song for the current segment at half volume. The name is resolved with
     * getIdentifier and no default type, so each entry must include its resource type.
     */
    private void playSong(){
        if(mediaPlayer==null){
            // On the first call a player is created only so that release below has something to
            // release.
            mediaPlayer=new MediaPlayer();
        }
        String song=songs.get(index);
        mediaPlayer.release();
        mediaPlayer=MediaPlayer.create(this,getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setVolume(0.5f,0.5f);
        mediaPlayer.start();
    }

    /**
     * Ends a minute segment. It saves that segment's row while bpm and index still describe it,
     * stops its metronome and song, then starts the next segment's tempo, song and delayed
     * metronome and resets the beat count.
     */
    private void update() {
        isExerciseCompleted=true;
        getTestResult();

        if(metronome!=null) metronome.pause();
        // Calls the task's own cancel method, not AsyncTask.cancel. It stops the old metronome,
        // and the old task then finds the field changed and leaves the new metronome alone.
        if (launcher != null) launcher.cancel();
        index=index+1;
        if(mediaPlayer!=null){
            mediaPlayer.stop();
        }
        if(isMusic){
            playSong();
        }
        bpm=exercisesBPM[index];
        Constants.SensorInfo.bpm = bpm;
        metronome=metronomes.get(index);

        launcher = new launchMetronome();
        new CountDownTimer(DELAY_TIME_START_METRONOME, DELAY_TIME_START_METRONOME) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                launcher.execute();
            }
        }.start();
        timerCounter=0;

    }

    private ViewPager.OnPageChangeListener opcl= new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // Updates the dots and spoken text, then the arrows: the back arrow is hidden on the
            // first page and the forward arrow on the last.
            setDots(position);
            setVoiceInstructions(position);
            currentInstructionPosition = position;
            if(position==0){
                buttonLastPage.setVisibility(View.INVISIBLE);
            }else{
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            if(position==fragments.size()-1){
                buttonNextPage.setVisibility(View.INVISIBLE);
            }else{
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            // Reaching the last page for the first time in a phase stores that in preferences and
            // enables the settings button, which infoTest disabled.
            if(phase==0 && !preferences.getInstructionsF5ViewedPhase1() && position==fragments.size()-1) {
                preferences.setInstructionsF5ViewedPhase1(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
            if(phase==1 && !preferences.getInstructionsF5ViewedPhase2() && position==fragments.size()-1) {
                preferences.setInstructionsF5ViewedPhase2(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences,"Montserrat-Light.ttf",getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
        }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Serves the pages from the fragments list built by setInstructions.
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
     * Builds one CSV row for the current segment and appends it to the inherited results list,
     * which writeFile saves. Means come from the shared left and right BPM lists through
     * Statistics.
     */
    private void getTestResult(){

        //Calculate Statistics and Save
        this.updateTotalResults();
        // updateTotalResults runs first so that the end screens compare this phase's arm.
        double[] leftValues = new double[Constants.Statistics.leftBPM.size()];
        for(int i = 0; i < Constants.Statistics.leftBPM.size(); i++){
            leftValues[i] = Constants.Statistics.leftBPM.get(i);
        }
        Statistics myLeftStatistics = new Statistics(leftValues);
        // Locale.ENGLISH keeps a decimal point, so the value cannot add a comma inside this
        // comma-separated row. For example, 812.3456 becomes "812.35".
        String strLeftMean = String.format(Locale.ENGLISH,"%.2f", myLeftStatistics.getMean());

        double[] rightValues = new double[Constants.Statistics.rightBPM.size()];
        for(int i = 0; i < Constants.Statistics.rightBPM.size(); i++){
            rightValues[i] = Constants.Statistics.rightBPM.get(i);
        }
        Statistics myRightStatistics = new Statistics(rightValues);
        String strRightMean = String.format(Locale.ENGLISH, "%.2f",myRightStatistics.getMean());

        StringBuilder line = new StringBuilder();
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A side counts as connected when its sensor name is not blank. Names are blanked when
        // sensors are off or after a connection loss.
        boolean isLeft = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRight = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        line.append(timestamp + ", ");
        line.append(Integer.toString(phase) + ", ");
        line.append(bpm + ", ");
        // Length of this segment from getDurationChange: a full minute, or what is left in the
        // last segment.
        line.append(String.valueOf(getDurationChange()) + ", ");
        line.append(Boolean.toString(isMetronome) + ", ");
        line.append(Boolean.toString(isMusic) + ", ");
        line.append(String.valueOf(Constants.Algorithms.countOfMovementsL) + ", ");
        line.append(String.valueOf(Constants.Statistics.nLeftCorrectOutOfTime) + ", ");
        // The "errors on time" columns are filled from the wrong-movement counters.
        line.append(String.valueOf(Constants.Statistics.nLeftWrongMovementCounter) + ", ");
        line.append(String.valueOf(Constants.Statistics.nLeftErrorsOutOfTime) + ", ");
        line.append(String.valueOf(Constants.Algorithms.countOfMovementsR) + ", ");
        line.append(String.valueOf(Constants.Statistics.nRightCorrectOutOfTime) + ", ");
        line.append(String.valueOf(Constants.Statistics.nRightWrongMovementCounter) + ", ");
        line.append(String.valueOf(Constants.Statistics.nRightErrorsOutOfTime) + ", ");
        line.append(strLeftMean + ", ");
        line.append(strRightMean + ", ");
        line.append(Boolean.toString(isLeft) + ", ");
        line.append(Boolean.toString(isRight) + ", ");
        line.append(Boolean.toString(isExerciseCompleted) + ", ");
        line.append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(line));
    }

    /**
     * For example "F5_" + timestamp + "_LiftUpYourArmFast.csv". The timestamp goes down to the
     * second, so each write makes a new file.
     */
    private String getFilenameExercise(){
        String filename = "F5_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + this.test;
        return filename;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calls share one try. If checkIsScheduled throws, infoTest never runs and no layout
        // is set.
        try{
            this.checkIsScheduled();
            this.infoTest();
        }catch(Exception e){
            Log.v(LOGGER_TAG, "Exception: "+e.toString());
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
    protected void onDestroy(){
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        // Cancelling the timer keeps onFinish from running on a destroyed activity. The player is
        // released so its resources are freed.
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);

        if(speak!=null){
            speak.shutdown();
        }
        if (timer != null) {
            timer.cancel();
        }
        if(this.metronome!=null) {
            for(Metronome metronome:metronomes){
                metronome.pause();
            }
        }
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Picks the end-screen text by comparing this phase's movement count and mean time with the
     * stored last and best results. Later checks replace earlier ones, so a record beats a
     * better-than-last result. As a side effect it stores new bests, so getFeedbackImage must run
     * before it.
     */
    private String getFeedbackMessage(){
        String feedback;
        feedback=getResources().getString(R.string.endTestMessage);

        if(Constants.SensorInfo.useSensors == "Yes") {
            double[] values = new double[totalTimes.size()];
            for (int i = 0; i < totalTimes.size(); i++) {
                values[i] = totalTimes.get(i);
            }

            Statistics statisticCalculator = new Statistics(values);
            float meanTime = (float) statisticCalculator.getMean();

            if (phase == 0) {
                if (totalMovements > preferences.getLastCorrectsResultRightF5Phase1() || meanTime < preferences.getLastMRTResultRightF5Phase1()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                // Ties count as records. For example, 12 movements with a stored best of 12 shows
                // the record message and stores 12 again.
                if (totalMovements >= preferences.getBestCorrectsResultRightF5Phase1()) {
                    preferences.setBestCorrectsResultRightF5Phase1(totalMovements);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
                if (meanTime <= preferences.getBestMRTResultRightF5Phase1()) {
                    preferences.setBestMRTResultRightF5Phase1(meanTime);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
            } else {
                if (totalMovements > preferences.getLastCorrectResultLeftF5Phase2() || meanTime < preferences.getLastMRTResultLeftF5Phase2()) {
                    feedback = getResources().getString(R.string.feedback_newBestResult);
                }
                if (totalMovements >= preferences.getBestCorrectResultLeftF5Phase2()) {
                    preferences.setBestCorrectResultLeftF5Phase2(totalMovements);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
                if (meanTime <= preferences.getBestMRTResultLeftF5Phase2()) {
                    preferences.setBestMRTResultLeftF5Phase2(meanTime);
                    feedback = getResources().getString(R.string.feedback_newRecord);
                }
            }
        }
        return feedback;
    }

    /**
     * Picks the end-screen image: clap by default, diploma when this run beats the last run, award
     * when it beats the stored best. Unlike getFeedbackMessage, all comparisons are strict and
     * nothing is stored.
     */
    private int getFeedbackImage(){
        int identifier=R.drawable.clap;
        if(Constants.SensorInfo.useSensors == "Yes") {
            double[] values = new double[totalTimes.size()];
            for (int i = 0; i < totalTimes.size(); i++) {
                values[i] = totalTimes.get(i);
            }

            Statistics statisticCalculator = new Statistics(values);
            float meanTime = (float) statisticCalculator.getMean();

            if (phase == 0) {
                if (totalMovements > preferences.getLastCorrectsResultRightF5Phase1() || meanTime < preferences.getLastMRTResultRightF5Phase1()) {
                    identifier = R.drawable.icon_diploma;
                }
                if (totalMovements > preferences.getBestCorrectsResultRightF5Phase1() || meanTime < preferences.getBestMRTResultRightF5Phase1()) {
                    identifier = R.drawable.icon_award;
                }
            } else {
                if (totalMovements > preferences.getLastCorrectResultLeftF5Phase2() || meanTime < preferences.getLastMRTResultLeftF5Phase2()) {
                    identifier = R.drawable.icon_diploma;
                }
                if (totalMovements > preferences.getBestCorrectResultLeftF5Phase2() || meanTime < preferences.getBestMRTResultLeftF5Phase2()) {
                    identifier = R.drawable.icon_award;
                }
            }
        }
        return identifier;
    }

    /**
     * Phase 0 scores the right-arm counters and phase 1 the left-arm ones. totalTimes refers to
     * the shared list object itself.
     */
    private void updateTotalResults(){
        if(phase==0) {
            totalMovements = Constants.Algorithms.countOfMovementsR;
            totalTimes = Constants.Statistics.rightBPM;
        }else{
            totalMovements = Constants.Algorithms.countOfMovementsL;
            totalTimes = Constants.Statistics.leftBPM;
        }
    }

    /**
     * Stores this run as the new "last" result of the phase. The end screens call it after both
     * feedback methods, so those compare with the previous run.
     */
    private void updateLastResults(){

        if(phase == 0){
            preferences.setLastCorrectsResultRightF5Phase1(totalMovements);
        }else{
            preferences.setLastCorrectResultLeftF5Phase2(totalMovements);
        }

        double[] times = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            times[i] = totalTimes.get(i);
        }

        Statistics statisticCalculator = new Statistics(times);

        if(phase == 0){
            preferences.setLastMRTResultRightF5Phase1((float) statisticCalculator.getMean());
        }else{
            preferences.setLastMRTResultLeftF5Phase2((float) statisticCalculator.getMean());
        }
    }

    /**
     * Length in milliseconds of the segment at index. With 90000 ms, index 0 gives 60000, and
     * index 1 gives 90000 - 60000 = 30000, because 90000 - 120000 is negative.
     */
    private int getDurationChange(){
        if(duration-(index+1)*60000<0){
            return duration-index*60000;
        }else{
            int timeBpm60=60000;
            return timeBpm60;
        }
    }

    /**
     * Moves the two sensor log files from the common motor folder into this exercise's folder and
     * adds a side prefix to each name.
     */
    private void moveSensorsFiles() {
        String pathFile = (Environment.getExternalStorageDirectory() + "/HOOP/motor/");
        String pathNewFile = (Environment.getExternalStorageDirectory() + "/" + Constants.Files.filepath);
        File currentFile1 = new File(pathFile, Constants.Files.filename1);
        File currentFile2 = new File(pathFile, Constants.Files.filename2);
        String newFileName1 = "";
        String newFileName2 = "";

        String mac1 = Constants.Files.filename1.split("_")[0];
        String mac2 = Constants.Files.filename2.split("_")[0];

        // If the left sensor name equals the part of the first file name before the first
        // underscore, that file is marked Left and the other Right. Otherwise, including when the
        // names are blank, the first file is marked Right.
        if(Constants.SensorInfo.nameLeftSensor.equals(mac1)) {
            newFileName1 = "F5_Left_" + Constants.Files.filename1;
            newFileName2 = "F5_Right_" + Constants.Files.filename2;
        }
        else{
            newFileName1 = "F5_Right_" + Constants.Files.filename1;
            newFileName2 = "F5_Left_" + Constants.Files.filename2;
        }

        //Mover Archivos Sensor 1
        if(currentFile1.exists()) {
            currentFile1.renameTo(new File(pathNewFile,newFileName1));
        }
        //Mover Archivos Sensor 2
        if(currentFile2.exists()) {
            currentFile2.renameTo(new File(pathNewFile,newFileName2));
        }
    }

    /**
     * Resets the shared state the classifier reads. It must run before each run, because the
     * Constants fields outlive this activity.
     */
    private void restartAlgorithmParameters(){
        //Parameters to set algorithm media validator
        Constants.Algorithms.isFirstTimestampCollected = false;

        Constants.Algorithms.textView_exercise_feedback =  "";
        Constants.Algorithms.textView_time_feedback =  "";

         //Flag que ayuda a ver que es el primer registro de la lectura de los sensores
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;
        Constants.Algorithms.last_beep_time = 0;
        Constants.Algorithms.last_movementOK_time = 0;
        Constants.Algorithms.last_tts = 0;
        //Defecto Inicial del siguiente movimiento
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;

        Constants.Algorithms.isAlgorithmInit = false;
        Constants.Algorithms.min_reaction_time = 1;
        Constants.Algorithms.max_reaction_time = 15;

        if(phase==0){
            // hasNext is true in phase 0 and false in phase 1. Code outside this class reads it.
            Constants.Algorithms.hasNext = true;
        }else{
            Constants.Algorithms.hasNext = false;
        }
        Constants.Algorithms.countOfMovementsR = 0;
        Constants.Algorithms.countOfMovementsL = 0;
    }

    /**
     * Zeroes the shared counters and replaces both BPM lists with new, empty ones, so rows of the
     * new run do not include earlier counts.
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

        Constants.Statistics.leftBPM = new ArrayList<>();
        Constants.Statistics.rightBPM = new ArrayList<>();
        //Statistics
        Constants.Statistics.nRightWrongMovementCounter = 0;
        Constants.Statistics.nLeftWrongMovementCounter = 0;

        totalTimes = new ArrayList<Double>();
        totalMovements = 0;
    }

    /**
     * Repeats the whole test from phase 0. It restarts streaming, resets the shared state, and
     * opens the settings screen, or for scheduled sessions goes straight to the exercise without
     * instructions.
     */
    private void restartExercise(){
        this.checkIsScheduled();
        this.phase = 0;
        this.setMoves();
        this.setPath();
        this.setParameters();

        this.isPlay = false;

        if (Constants.SensorInfo.useSensors == "Yes") {
            // The streaming flag is set at once, so the play button accepts a press without
            // waiting for the streaming callback.
            this.mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        this.index = 0;

        this.restartAlgorithmParameters();
        this.restartStatistics();

        if(!isScheduled) {
            this.selectPreferences();
        }else{
            this.initParameters();
            this.start();
        }
    }

    /**
     * Between-phase screen. It shows feedback for phase 0 and offers one button, which moves to
     * phase 1's instructions. The file is not written here; the rows stay in results until the
     * test ends.
     */
    private void finishPhase(){
        // Marks this phase's row as saved, so onBackPressed on later screens does not add it
        // again.
        isResultSaved=true;
        setContentView(R.layout.activity_end_test);

        ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
        //Set Final Feedback
        imgInstruction.setBackgroundResource(getFeedbackImage());

        // The image above must be set before this text, because getFeedbackMessage stores new
        // bests that getFeedbackImage compares against.
        TextView tvFinalMessage=(TextView)findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage,"Montserrat-Light.ttf", this);

        //Update the last results
        if(Constants.SensorInfo.useSensors == "Yes") {
            updateLastResults();
        }

        final Button buttonNewOrNextTest=(Button)findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest,"Montserrat-Light.ttf", this);
        // Only the exit button is used on this screen, and it is relabelled as the next-phase
        // button.
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndExit=(Button)findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit,"Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index goes back to 0 so the next phase starts from its first segment. isPlay is
                // cleared so the play button starts again.
                phase++;
                isPlay = false;
                index=0;

                if (phase >= maxPhase){
                    finishTest();
                }
                else{
                    infoTest();
                }

            }
        });
    }

    /**
     * Final screen. It shows feedback for the last phase and offers repeat (restartExercise) or
     * exit. Exceptions are swallowed, so a failure leaves whatever layout was set.
     */
    private void finishTest(){

        try {
            isResultSaved=true;
            setContentView(R.layout.activity_end_test);

            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            //Set Final Feedback
            imgInstruction.setBackgroundResource(getFeedbackImage());

            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            //Update the last results
            if(Constants.SensorInfo.useSensors == "Yes") {
                updateLastResults();
            }

            Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);

            buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restartExercise();
                }
            });

            Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);

            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(Constants.SensorInfo.useSensors == "Yes") {
                        // Hands the sensor objects back to Constants and clears the shared sensor
                        // names and flags before the next screen opens.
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
        }
        catch (Exception e){

        }
    }

    /**
     * User stop: the same path as the timer's end, but the row is marked not completed. When the
     * test ends this way, the shared sensor objects are also handed back.
     */
    private void finishExercise(){
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for(Metronome metronome:metronomes){
            metronome.pause();
        }
        if (timer != null) {
            timer.cancel();
        }
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
        }

        isPlay = false;
        isExerciseCompleted=false;
        Constants.Algorithms.isExerciseStarted = false;

        getTestResult();

        if(phase<maxPhase-1){
            finishPhase();
        }else {

            if(Constants.SensorInfo.useSensors == "Yes") {
                mServiceManager.stopStreaming();
            }

            if(preferences.getMotorStorage()) {
                writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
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

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the cleanup below still runs in the same
        // call.
        super.onBackPressed();

        if(speak!=null){
            speak.shutdown();
        }
        if(metronome!=null) {
            for(Metronome metronome:metronomes){
                metronome.pause();
            }
        }
        if (tones != null) {
            tones.stopTone();
        }
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
        }
        isExerciseCompleted=false;

        if(Constants.SensorInfo.useSensors == "Yes") {
            mServiceManager.stopStreaming();
        }

        // The row is added only when the current phase's row has not already been saved by an end
        // screen.
        if(Constants.Statistics.leftBPM!=null && Constants.Statistics.rightBPM!=null && !isResultSaved){
            getTestResult();
        }

        if(preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
            writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "frontal");
        }
        if (Constants.SensorInfo.useSensors == "Yes") {
            moveSensorsFiles();
        }

        Intent intent=null;
        if(isScheduled){
            intent=new Intent(getApplicationContext(),RecommendationsActivity.class);
        }else{
            intent=new Intent(getApplicationContext(),UpperLimbsTrainingMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT",true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        // Clears both offsets, so the next streaming start sets a new base time.
        offset = 0L;
        pauseOffset = 0L;
    }

    @Override
    public void onAllSensorsConnected() {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // The shared flag decides whether the service writes sensor logs. moveSensorsFiles later
        // moves these logs.
        if(Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        }
        else{
            mServiceManager.disableLogging();
        }
    }

    @Override
    public void onAllSensorsStreaming() {
        if(offset == 0L) {
            // offset keeps the time of the first streaming start since the last disconnect.
            offset = System.currentTimeMillis();
        }
        if(pauseOffset != 0L) {
            // Turns the stored stop time into the total pause length. Stop at 10000 and resume at
            // 13000 gives 3000; stop again at 20000 and resume at 22000 gives 22000 - 20000 + 3000
            // = 5000.
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }

        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean done) {
        // A finished scan moves the generator to CONNECTING. Otherwise the sensors are
        // disconnected.
        if (done) {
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
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the pause total so far and records when this pause began.
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... messages) {
        // Only messages whose first element is a SensorMessage are handled. Of these, only
        // battery-level changes are passed on to the generator's listeners.
        if (!(messages[0] instanceof SensorMessage))
            return;

        SensorMessage msg = (SensorMessage) messages[0];

        switch (msg) {
            case BATTERY_LEVEL_CHANGED:
                mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the result for request code 47789. A cancel shows a toast, and OK sets the
        // shared permission flag.
        if (requestCode == 47789) {
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                case Activity.RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 61453) {
            // An empty result array shows the generic toast. Otherwise only the first permission
            // is checked, and a refused location permission gets its own message.
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            }
            else {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    String message = "";
                    if (android.Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) ||
                            android.Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0]))
                        message = "Android versions >= 6.0 need location access for scanning for BLE devices!";

                    if (!message.equals(""))
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
                else {
                    Constants.SensorInfo.isBlePermission = true;
                }
            }
        }
    }

    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        // Moving to CONNECTION_LOST lets the listener added in startExercise blank the sensor
        // names before the sensors are disconnected.
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        mServiceManager.disconnectSensors();
    }

    /* Parsing Bluetooth data */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame frame) {

        // Frames are ignored unless sensors are enabled and the shared generator is streaming.
        if(Constants.SensorInfo.useSensors != "Yes"){ return; }

        if (mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        // The first frame's timestamp becomes the shared start time.
        if (!this.isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            this.isFirstTimestampCollected = true;
        }
        // Builds timestamp, three gyro values and three accelerometer values. In each group the
        // first two axes are swapped with the new second one negated, and the values are scaled by
        // fixed factors before classification.
        float [] myData = new float[]{(float)frame.getTimestamp(),
                (float)frame.getGyroY()   * 0.0625f,
                (float)-frame.getGyroX()  * 0.0625f,
                (float)frame.getGyroZ()   * 0.0625f,
                (float)frame.getAccelY()  * 0.0005f,
                (float)-frame.getAccelX() * 0.0005f,
                (float)frame.getAccelZ()  * 0.0005f
        };


        // A frame is left when its sensor's text before the first ':' equals the left sensor name.
        // Any other frame, including all frames once the names are blanked, counts as right.
        boolean isLeft = Objects.equals(frame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);
        String out = algorithm.classify(myData, isLeft);
        if (isLeft) {
            Constants.Algorithms.outputL = out;
        } else {
            Constants.Algorithms.outputR = out;
        }

    }

    /**
     * Spinner adapter that applies the shared font to each row it returns, loading the typeface on
     * every call.
     */
    private class MyArrayAdapter extends android.widget.ArrayAdapter{

        public MyArrayAdapter (Context context, int viewID){
            super(context,viewID);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont=Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(externalFont);
            return view;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont=Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
            view.setTypeface(externalFont);
            return view;
        }
    }

}
