/*
 * Runs a timed exercise in which both hands follow a metronome, optionally with music and motion
 * sensors, and records one CSV row per tempo segment. After checkIsScheduled and the instruction
 * pager in infoTest, the duration and tempos come either from selectPreferences or, for scheduled
 * sessions, from the intent extras. start then shows the exercise screen, and its play button
 * calls startExercise. Each metronome beat reaches the handler from getHandler, which animates the
 * images, scores both hands in updateStatistics and, after bpm beats, calls update to move to the
 * next segment. Sensor frames are classified in onDataReceived into static Constants fields shared
 * with the algorithm and the sensor service.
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
import hoop.hooppremium.fragments.HandsTrainingInstruction;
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
 * Implements the sensor service callbacks, so the shared service manager reports connection,
 * streaming and data events to this activity. The View.OnClickListener method is empty because
 * each button gets its own listener.
 */
public class HandsExerciseH1 extends SoundFeedbackActivity implements View.OnClickListener, SensorCallback, AllSensorCallback{
    private String LOGGER_TAG = "LOGGER_TAG HandsExerciseH1:";
    private Button playButton;
    private Button buttonBack;
    private TextView feedback;
    private TextView timeFeedback;
    private TextView tvTimer;
    public int DURATION_TEST_MILLISECONDS = 60*1000;//Definir tiempo máximo del test
    private int REFRESH_TIMER_MILLISECONDS = 1*1000;//Definir tiempo de actualizacion del temporizador
    /**
     * Compared with enableCounter, which onTick raises once per REFRESH_TIMER_MILLISECONDS. The
     * finish button therefore becomes usable only on the fifth tick of the countdown.
     */
    private int DISABLE_TIME_MILLISECONDS = 5;//Ticks del temporizador tras los que se habilita el boton de parada
    private int DELAY_TIME_START_METRONOME = 1500;//Definir tiempo antes de iniciar el metrónomo
    private int enableCounter;
    private boolean isPlay = false;
    private CountDownTimer timer = null;
    /**
     * Zero-based phase index. In phase 1, updateStatistics swaps the left and right sensor
     * positions. setMoves lowers maxPhase to 1, so the check phase<maxPhase-1 in onFinish and
     * finishExercise is false and only one phase runs.
     */
    private int phase = 0;
    private int maxPhase = 2;//Indica las fases máximas que tendrá el ejercicio
    private int nMovements = 3;//Indica cuantos movimientos posibles hay
    /**
     * Index into moveInstructionLeft/Right, chosen on each beat. It cycles through 1..nMovements;
     * index 0 is shown only by start, before the first beat.
     */
    private int counter = 0;
    private int counterAux = 0;
    private String test = "SpinYourHandPalms.csv";//Indicar el nombre del fichero cvs
    private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, " +
            "left correct out of time, left errors on time, left errors out of time, " +
            "right correct on time, right correct out of time, right errors on time, right errors out of time, "
            +"left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, "
            +"exercise completed, " + "is scheduled" + "\r\n"; //Cabecera del fichero cvs
    private ImageView imagesLeft;//Imagen de instrucción 1
    private ImageView imagesRight;
    private ViewPager mPager;//Instanciar el ViewPager
    private PagerAdapter mPagerAdapter;//Instanciar el adaptador del ViewPager
    private ArrayList<Fragment> fragments;//Instanciar el array de fragmentos
    private TextView tvDots;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonPreferences;
    private Preferences preferences;
    private int[] moveInstructionLeft;//Array de instrucciones de movimientos
    private int[] moveInstructionRight;
    private int currentInstructionPosition = 0; //Posicion de la instruccion actual
    private Button buttonRepeat;
    private boolean isMetronome;
    private boolean isMusic;
    private int rhythm;
    private int duration;
    private Button buttonStart;
    private TextView tvMinutes;
    private TextView tvSeconds;
    /**
     * Tempo of the current segment, copied from exercisesBPM[index]. It also sets how many beats a
     * segment lasts and the half-beat delay in getHandler.
     */
    private int bpm=40;
    private Metronome metronome = null;
    private launchMetronome metronomeLauncher;
    private MediaPlayer mediaPlayer;
    private ArrayList<String> songs;
    /**
     * Current tempo segment. It selects the entries of songs, metronomes and exercisesBPM. update
     * raises it, and getDurationChange uses it to work out the segment's length.
     */
    private int index = 0;
    private ArrayList<Metronome> metronomes;
    private int[] exercisesBPM;
    /**
     * Number of tempo segments: one for each started minute of the chosen duration, as worked out
     * in setRhythms.
     */
    private int nChanges = 1;
    private Handler beepHandler = new Handler();
    /**
     * Cleared on every metronome beat by the handler from getHandler, and set again half a beat
     * later.
     */
    private Boolean beep = false;
    private boolean isExerciseCompleted = false;
    /**
     * Set by finishTest so that onBackPressed does not append and write the results a second time.
     */
    private boolean isResultSaved = false;
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private SensorEventListener streamingListener, connectionLostListener;
    private BleServiceManager mServiceManager;
    private Algorithms algorithm;
    private boolean isFirstTimestampCollected = false;
    /**
     * Beats counted in the current segment. When it reaches bpm, the handler calls update, so each
     * segment lasts bpm beats, which is about one minute.
     */
    private int timerCounter;
    private int nbeats = 0;
    private SensorFoundCallback mSensorFoundCallback;
    private int lastRightPosition = 0;
    private int lastLeftPosition = 0;
    private int leftMovementsOutOfTime;
    private int leftMovementsInTime;
    private int rightMovementsOutOfTime;
    private int rightMovementsInTime;
    private int leftErrorsInTime;
    private int leftErrorsOutOfTime;
    private int rightErrorsInTime;
    private int rightErrorsOutOfTime;
    /**
     * Despite the name, these hold the milliseconds between consecutive position changes of each
     * hand. getTestResult and getFeedbackMessage report their mean.
     */
    private ArrayList<Double> leftBPM;
    private ArrayList<Double> rightBPM;
    private ArrayList<Double> totalRightTimes;
    private ArrayList<Double> totalLeftTimes;
    private int totalRightMovements;
    private int totalLeftMovements;
    private double lastLeftTimestamp;
    private double lastRightTimestamp;
    /**
     * Streaming-time bookkeeping kept by the sensor callbacks. offset is the time streaming first
     * started. pauseOffset holds the stop time while paused and the total paused time after
     * resuming. oldPauseOffset keeps the total from before the latest pause.
     */
    private long offset;
    private long pauseOffset;
    private long oldPauseOffset;
    private boolean isScheduled = false;

    //Listener del botón play/pause
    private View.OnClickListener playButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            speak.silence();
            // The first press starts the exercise. With sensors enabled it does so only once the
            // global streaming flag is set; until then the press does nothing. Any press while
            // playing ends the exercise.
            if (!isPlay) {
                if (Constants.SensorInfo.useSensors == "Yes"){
                    mSensorEventGenerator.getState().toString();
                    if (Constants.SensorInfo.isSensorsStreaming)
                        startExercise();
                }
                else{
                    startExercise();
                }

            }else
                finishExercise();
        }
    };

    //Listener del cambio de página
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {}

        //Cada vez que se deslice
        @Override
        public void onPageSelected(int position) {
            //Cambiar los dots
            setDots(position);

            //Cambiar la instrucción de voz
            setVoiceInstructions(position);

            //Actualizar la instrucción actual a la posicion
            currentInstructionPosition = position;

            //Si es la primera instrucción, ocultar el botón Anterior
            if(position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);

            //Si es la última pantalla, ocultar el botón Siguiente
            if(position == fragments.size()-1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);

            //Cuando llegue al final Preferencias se marca como viewed
            if(!preferences.getInstructionsH1Viewed () && position == fragments.size()-1){
                // The viewed flag is persisted in Preferences, so the preferences button stays
                // enabled on later visits; infoTest reads the flag when it builds the screen.
                preferences.setInstructionsH1Viewed (true);

                //Activar el botón Preferencias
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Builds the instruction screen: a pager of three instruction fragments with voice prompts,
     * dot indicators and previous/next buttons. It also builds the button that leads to the
     * preferences or, for scheduled sessions, straight to the exercise. The preferences back
     * button and finishPhase call it again, so each call creates a fresh fragment list and
     * re-registers the sensor listener. Any exception is only logged.
     */
    private void infoTest() {
        try{

            setContentView(R.layout.instructions_body_movements);

            //Configurar botón repetir instrucción de voz
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Reiniciar la instrucción de voz que toque al pulsar
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            //Si se pulsa el boton de atrás en el menú, finalizar esta actividad
            if (getIntent().getBooleanExtra("EXIT", false)) {
                // finish() does not return, so the rest of this method still runs before the
                // activity closes.
                finish();
            }

            //Configurar campos texto del ViewPager
            tvDots = (TextView) findViewById(R.id.tvDots);

            //Instanciar el ViewPager
            mPager = (ViewPager) findViewById(R.id.pager);
            //Escuchador del cambio de página
            mPager.addOnPageChangeListener(opcl);
            //Instanciar el array de fragmentos
            fragments = new ArrayList<Fragment>();

            //Establecer instrucciones
            setInstructions();

            //Dar las instrucciones iniciales
            speak.speakFlush(getResources().getString(R.string.hands_initial));

            //Si se usan los sensores, iniciar el servicio; si no, borrar los nombres de los sensores
            if(Constants.SensorInfo.useSensors == "Yes"){
                // Rebinds this activity to the shared sensor service. Without sensors the names
                // are blanked, and getTestResult then reports both sensors as disconnected.
                initService();
            }else{
                Constants.SensorInfo.nameLeftSensor = "";
                Constants.SensorInfo.nameRightSensor = "";
            }
            //Establecer la ruta de los ficheros
            setPath();
            //Establecer parámetros del algoritmo
            setParameters();

            //Crear el adaptador del ViewPager
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            // The adapter reads fragments, so setInstructions must have filled the list before
            // this point. setDots(0) likewise needs both tvDots and the list.
            mPager.setAdapter(mPagerAdapter);

            //Posicionar dots
            setDots(0);

            //Establecer movimientos
            setMoves();

            //Configurar botón Anterior e Iniciar test
            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);//Al principio ocultarlo
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The explicit setDots call updates the indicator at once. onPageSelected sets
                    // currentInstructionPosition and the speech once the page actually changes.
                    if(currentInstructionPosition > 0){
                        if(speak != null) speak.silence();
                        setDots(currentInstructionPosition-1);//Seleccionar 1 posicion anterior
                        mPager.setCurrentItem(currentInstructionPosition-1);//Ir 1 posicion anterior
                    }
                }
            });
            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(currentInstructionPosition < fragments.size()-1){
                        if(speak != null) speak.silence();
                        setDots(currentInstructionPosition+1);//Seleccionar 1 posicion siguiente
                        mPager.setCurrentItem(currentInstructionPosition+1);//Ir 1 posicion siguiente

                    }
                }
            });

            // The layout's start button is the entry to the preferences. It stays disabled and
            // grey until the last instruction page has been seen once.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            preferences = new Preferences(this);
            if(!preferences.getInstructionsH1Viewed()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }else{//En este caso estaria activado
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Scheduled sessions skip the preference screen, because checkIsScheduled has
                    // already set metronome, music and duration from the intent.
                    if (!(isScheduled)) {
                        selectPreferences();
                    } else {
                        initParameters();
                        start();
                    }
                }
            });

        }catch(Exception exception){
            Log.v(LOGGER_TAG, "Exception: " + exception.toString());
        }
    }

    private void checkIsScheduled() {
        // Requires extras with an isScheduled entry. A missing bundle or key throws an exception,
        // which onCreate catches and logs before infoTest runs.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        if (isScheduled){
            isMetronome = true;
            isMusic =true;
            // The duration extra is in seconds; for example, 90 becomes 90000 ms. The bpm extra is
            // read later by setExerciseRhythms.
            duration = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
        }
    }

    /**
     * Shows the customization screen, where metronome, music, rhythm and duration are chosen. Its
     * start button stores the choices in fields, then calls initParameters and start in that
     * order.
     */
    private void selectPreferences(){
        setContentView(R.layout.customize_motor_exercise);

        if(speak != null) speak.silence();

        //Configurar botón Atrás
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is hidden here. It still keeps a handler that stops speech, audio and
        // streaming and returns to the instructions.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(speak != null) speak.shutdown();
                // The loop over all segment metronomes runs only when a current metronome exists.
                if(metronome != null) {
                    for (Metronome metronome : metronomes) {
                        metronome.pause();
                    }
                }
                if(tones != null) tones.stopTone();
                if(mediaPlayer != null) mediaPlayer.stop();
                isExerciseCompleted = false;
                if(Constants.SensorInfo.useSensors == "Yes"){
                    mServiceManager.stopStreaming();
                }
                if(Constants.SensorInfo.useSensors == "Yes")
                    moveSensorsFiles();
                infoTest();
            }
        });

        TextView metronomeLabel = (TextView)findViewById(R.id.tvMetronome);
        metronomeLabel.setText(R.string.isMetronome);
        Utilities.setFont(metronomeLabel, "Montserrat-Light.ttf", this);
        final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);

        // Opciones de música
        TextView musicLabel = (TextView)findViewById(R.id.tvMusic);
        musicLabel.setText(R.string.isMusic);
        Utilities.setFont(musicLabel, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

        // Opciones de ritmo
        TextView speedLabel = (TextView)findViewById(R.id.tvSpeed);
        speedLabel.setText(R.string.rhythm);
        Utilities.setFont(speedLabel, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter<CharSequence> adapter1 = new MyArrayAdapter(this, R.layout.spinner);
        adapter1.addAll(getResources().getTextArray(R.array.exercisesRhythm));
        adapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter1);

        //Configurar temporizador;
        TextView durationLabel = (TextView)findViewById(R.id.tvDuration);
        durationLabel.setText(R.string.duration);
        Utilities.setFont(durationLabel, "Montserrat-Light.ttf", this);
        tvMinutes = (TextView)findViewById(R.id.tvMinutes);
        tvMinutes.setText("01");
        Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);
        tvSeconds = (TextView)findViewById(R.id.tvSeconds);
        tvSeconds.setText("00");
        Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);
        ImageButton ibLess = (ImageButton)findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer current_time = getCurrentDuration();
                // Lower bound of 30 s: five seconds are subtracted only from 35 s up. For example,
                // 01:00 gives 60 s and then 00:55. Minutes and seconds are padded to two digits.
                if(current_time >= 35) current_time -= 5;
                Integer min = current_time / 60;
                Integer sec = current_time - min*60;

                String min_time = "0"+min;
                if(min >= 10)   min_time = String.valueOf(min);
                String sec_time = "0"+sec;
                if(sec >= 10)   sec_time = String.valueOf(sec);

                tvMinutes.setText(min_time);
                tvSeconds.setText(sec_time);
            }
        });
        ImageButton ibMore = (ImageButton)findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer current_time = getCurrentDuration();
                // Upper bound of 600 s (10:00): five seconds are added only up to 595 s.
                if(current_time <= 595) current_time += 5;
                Integer min = current_time / 60;
                Integer sec = current_time - min*60;

                String min_time = "0"+min;
                if(min >= 10)   min_time = String.valueOf(min);
                String sec_time = "0"+sec;
                if(sec >= 10)   sec_time = String.valueOf(sec);

                tvMinutes.setText(min_time);
                tvSeconds.setText(sec_time);
            }
        });

        //Configurar botón Iniciar test;
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak.silence();
                if (metronomeSwitch.isChecked()) {
                    isMetronome = true;
                } else {
                    isMetronome = false;
                }
                if (musicSwitch.isChecked()) {
                    isMusic = true;
                } else {
                    isMusic = false;
                }
                // The spinner position, not its text, selects the tempo in setExerciseRhythms.
                rhythm = spinner.getSelectedItemPosition();
                // Duration in milliseconds from the two fields. For example, 02 and 30 give
                // (2*60+30)*1000 = 150000.
                duration = (Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString())) * 1000;
                initParameters();
                start();
            }
        });
    }

    /**
     * Prepares a run. setRhythms must come first, because it reads duration or the time fields,
     * and isMetronome, to build the tempo, song and metronome lists. The counters, the shared
     * algorithm state and the statistics are reset after it.
     */
    private void initParameters() {
        setRhythms();
        counter = 0;
        enableCounter = 0;
        isExerciseCompleted = false;
        isResultSaved = false;
        restartAlgorithmParameters();
        restartStatistics();
    }

    /**
     * Returns the displayed duration in seconds; for example, 01:30 gives 90. The fields hold only
     * the padded numbers this screen writes.
     */
    private int getCurrentDuration() {
        return Integer.valueOf(Integer.valueOf(tvMinutes.getText().toString()) * 60 + Integer.valueOf(tvSeconds.getText().toString()));
    }


    /**
     * Splits the session into segments of at most one minute, with a partial minute counting as
     * one more. For example, 150000 ms is 2 minutes plus 30 seconds, so 3 segments; 01:00 gives 1.
     * A scheduled duration of zero would leave the tempo array empty, and setExerciseRhythms would
     * then fail on index 0.
     */
    private void setRhythms() {
        Integer numberChanges;
        if (isScheduled){
            int minutes = duration / (60*1000);
            int seconds = (duration/ 1000) - minutes*60;
            numberChanges = minutes;
            if (seconds != 0) numberChanges += 1;
        }
        else {
            numberChanges = Integer.parseInt(tvMinutes.getText().toString());
            if (!"00".equals(tvSeconds.getText().toString())) numberChanges += 1;
        }
        exercisesBPM = new int[numberChanges];
        nChanges = numberChanges;
        // Order matters: setExerciseRhythms fills exercisesBPM, which setMetronomes iterates, and
        // setSongs needs nChanges.
        setExerciseRhythms();
        setSongs();
        setMetronomes();
    }

    /**
     * Fills in one tempo per segment. A scheduled session uses the bpm extra for every segment.
     * Otherwise spinner positions 0, 1 and 2 give 30, 40 and 50 bpm, position 3 picks at random
     * among those three for each segment, and any other position gives 40. The first segment's
     * tempo becomes the current bpm and is published in Constants.SensorInfo.bpm.
     */
    private void setExerciseRhythms() {
        if (isScheduled){
            int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());
            for (int i=0; i<exercisesBPM.length; i++) {
                exercisesBPM[i] = bpm;
            }
        }
        else{
            if (rhythm == 3) {
                int nextInt;
                int currentBPM;
                Random randomGenerator = new Random();
                for(int i = 0; i<exercisesBPM.length; i++){
                    nextInt = randomGenerator.nextInt(3);
                    if(nextInt == 0) currentBPM = 30;
                    else if(nextInt == 1) currentBPM = 40;
                    else currentBPM = 50;
                    exercisesBPM[i] = currentBPM;
                }
            } else {
                int currentBPM;
                if (rhythm == 0) currentBPM = 30;
                else if (rhythm == 1) currentBPM = 40;
                else if (rhythm == 2) currentBPM = 50;
                else currentBPM = 40;
                for (int i = 0; i < exercisesBPM.length; i++) {
                    exercisesBPM[i] = currentBPM;
                }
            }
        }
        this.bpm = exercisesBPM[0];
        Constants.SensorInfo.bpm = this.bpm;
    }


    /**
     * Picks one song per segment at random, with repeats allowed. playSong later resolves each
     * name to a resource.
     */
    private void setSongs() {
        songs = new ArrayList<>();
        String[] defined_songs = Constants.Music.music;
        for(int i=0;i<nChanges;i++) {
            int nextInt = new Random().nextInt(defined_songs.length);
            songs.add(defined_songs[nextInt]);
        }
    }

    /**
     * Creates the metronomes in segment order, so that metronomes.get(index) matches
     * exercisesBPM[index]. createNewMetronome reads isMetronome, which must be set beforehand.
     */
    private void setMetronomes() {
        metronomes = new ArrayList<Metronome>();
        for (int bpm : exercisesBPM){
            createNewMetronome(bpm);
        }
    }

    /**
     * Takes the shared service manager and event generator from Constants.Portabiles and makes
     * this activity their callback target. The previous streaming listener is removed before a new
     * one is added, so repeated calls from infoTest keep only one. The listener checks the
     * generator's overall state, not the event argument, and raises the global streaming flag that
     * the play button waits for.
     */
    private void initService() {
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor sensor, SensorState event){
                if(mSensorEventGenerator.getState() == SensorState.STREAMING){
                   Constants.SensorInfo.isSensorsStreaming = true;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor sensor, SensorMessage event) {

            }
        });
    }

    /**
     * Called only when sensors are used. It resets the global start timestamp and creates the
     * classifier that onDataReceived feeds.
     */
    private void initAlgorithm() {
        //Start algorithm and timestamp variable
        Constants.Portabiles.startTimestamp = 0.0;
        this.algorithm = new Algorithms(this.getApplicationContext(), "HandsH1", Constants.Algorithms.winSize);
    }

    private void setPath() {
        // Files go to a per-user folder when a user is set, otherwise to the shared hands folder.
        // moveSensorsFiles uses this path as its destination.
        if(Constants.Files.current_user != "" && Constants.Files.current_user != null) {
            Constants.Files.filepath = "HOOP/motor/upperlimbs/hands/"+Constants.Files.current_user;
        }
        else Constants.Files.filepath = "HOOP/motor/upperlimbs/hands";
    }

    private void setParameters() {
        Constants.Algorithms.exerciseType = "HandsH1";//Indicar el nombre del algoritmo
    }


    /**
     * The three pages must stay in the order used by setVoiceInstructions, whose positions 0 to 2
     * speak the same texts. The third page reuses the first page's images.
     */
    private void setInstructions() {
        //Primera instrucción
        Bundle b1 = new Bundle();
        b1.putInt("title", R.string.ht1_instructions);
        b1.putInt("instruction", R.string.hands_initial);
        b1.putInt("leftImage", R.drawable.lefthandinstruction1);
        b1.putInt("rightImage", R.drawable.righthandinstruction1);

        HandsTrainingInstruction ht1 = new HandsTrainingInstruction();
        ht1.setArguments(b1);

        //Segunda instruccion
        Bundle b2 = new Bundle();
        b2.putInt("title", R.string.ht1_instructions);
        b2.putInt("instruction", R.string.hands_faceup_both_hands);
        b2.putInt("leftImage", R.drawable.leftpalminstruction2);
        b2.putInt("rightImage", R.drawable.rightpalminstruction2);

        HandsTrainingInstruction ht2 = new HandsTrainingInstruction();
        ht2.setArguments(b2);

        //Tercera instrucción
        Bundle b3 = new Bundle();
        b3.putInt("title", R.string.ht1_instructions);
        b3.putInt("instruction", R.string.hands_facedown_both_hands);
        b3.putInt("leftImage", R.drawable.lefthandinstruction1);
        b3.putInt("rightImage", R.drawable.righthandinstruction1);

        HandsTrainingInstruction ht3 = new HandsTrainingInstruction();
        ht3.setArguments(b3);

        //Añadir fragments
        fragments.add(ht1);
        fragments.add(ht2);
        fragments.add(ht3);
    }

    /**
     * Shows the exercise screen with its play, back, feedback and timer views and the first
     * instruction images. It runs after initParameters, so the statistics lists already exist for
     * the back button's result row.
     */
    private void start() {
        try{
            setContentView(R.layout.hand_movement_exercise);

            //Configure Play/Pause button
            playButton = (Button) findViewById(R.id.buttonPlayStop);
            Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
            playButton.setText(R.string.start);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(speak != null) speak.shutdown();
                    if(metronome != null) {
                        for (Metronome metronome : metronomes) {
                            metronome.pause();
                        }
                    }
                    if(tones != null) tones.stopTone();
                    if(mediaPlayer != null) mediaPlayer.stop();
                    isExerciseCompleted = false;
                    if(Constants.SensorInfo.useSensors == "Yes"){
                        mServiceManager.stopStreaming();
                    }
                    // Leaving early still saves a result row, marked not completed by the flag
                    // above, and the CSV file when storage is enabled.
                    if(leftBPM != null && rightBPM != null)
                        getTestResult();
                    if(preferences.getMotorStorage()) writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
                    if(Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();

                    Intent intentHipTraining;
                    if (isScheduled){
                        intentHipTraining = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else {
                        intentHipTraining = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                    }
                    // CLEAR_TOP removes the activities above the target screen when that screen is
                    // already in the task.
                    intentHipTraining.setFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
                    intentHipTraining.putExtra("EXIT", true);
                    startActivity(intentHipTraining);
                    finish();
                }
            });

            //Scores and time
            feedback = (TextView) findViewById(R.id.tvFeedback);
            timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

            //Establecer listener del botón Play/Pause
            playButton.setOnClickListener(playButtonListener);

            imagesLeft = (ImageView) findViewById(R.id.imgInstructions1);
            imagesRight = (ImageView) findViewById(R.id.imgInstructions2);
            // Index 0 of each image array is the starting image, shown until the first beat.
            if(nMovements != 0){
                imagesLeft.setBackgroundResource(moveInstructionLeft[0]);
                imagesRight.setBackgroundResource(moveInstructionRight[0]);
            }
        }catch (Exception exception){
            Log.v(LOGGER_TAG, "Exception: " + exception.toString());
        }

    }

    //Definir qué se hará al iniciar el ejercicio
    private void startExercise() {

        // Botón Start
        playButton.setBackgroundResource(R.drawable.button_round_stop);//Cambiar el estilo del botón a Stop
        // Starts a run. The stop button stays disabled for the first ticks so an early tap cannot
        // end the run at once. restart begins the segment's song and metronome, and a countdown
        // over the whole duration shows the remaining time and ends the run.
        playButton.setEnabled(false);
        playButton.setText(R.string.finish);

        //Get restart values
        restart();

        //Iniciar variables locales
        isPlay = true;
        // Global flag read outside this class; finishExercise clears it.
        Constants.Algorithms.isExerciseStarted = true;
        // restartStatistics left these timestamps at zero. Setting them to now makes each hand's
        // first recorded interval measure from the start of the exercise.
        lastRightTimestamp = System.currentTimeMillis();
        lastLeftTimestamp = lastRightTimestamp;

        // The connection-lost listener is replaced, not stacked, on each start. Losing the
        // connection blanks the sensor names, so the result rows then report the sensors as
        // disconnected.
        if(Constants.SensorInfo.useSensors == "Yes"){
            // Sensor status change listeners
            mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
            mSensorEventGenerator.addSensorEventListener(connectionLostListener = new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor sensor, SensorState event) {
                    if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.nameRightSensor = "";
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor sensor, SensorMessage event) {

                }
            });
        }


        //Iniciar el temporizador
        timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS) {
            //Cada cierto tiempo
            public void onTick(long millisUntilFinished) {
                String currentTime, minutes, seconds, separator=":";

                // Remaining time as mm:ss. For example, 125400 ms gives 125 s, which is 2 minutes
                // and 5 seconds, shown as 02:05.
                int timer_seconds = (int) (millisUntilFinished / 1000);
                //Calcular el tiempo restante
                int timer_minutes = timer_seconds / 60;
                if(timer_minutes > 9)   minutes = String.valueOf(timer_minutes);
                else                    minutes = "0"+String.valueOf(timer_minutes);
                timer_seconds = timer_seconds - timer_minutes*60;
                if(timer_seconds > 9)   seconds = String.valueOf(timer_seconds);
                else                    seconds = "0"+String.valueOf(timer_seconds);
                currentTime = minutes + separator + seconds;

                //Establecer el nuevo tiempo restante
                tvTimer.setText(currentTime);

                enableCounter++;
                if(enableCounter==DISABLE_TIME_MILLISECONDS) playButton.setEnabled(true);
            }
            //Cuando termine el tiempo
            public void onFinish() {
                //Stop exercise
                for (Metronome metronome : metronomes) {
                    metronome.pause();
                }
                if(mediaPlayer != null) mediaPlayer.stop();
                if(metronome != null) metronome.pause();
                // The countdown covers the whole duration, and segment changes inside it come from
                // update. The row added next therefore belongs to the last segment and is marked
                // completed.
                isExerciseCompleted = true;
                //Update results
                getTestResult();
                enableCounter=0;
                // With maxPhase set to 1 by setMoves, this takes the else branch: stop streaming,
                // write the file, move the sensor logs and show the end screen.
                if(phase<maxPhase-1) finishPhase();
                else{
                    if(Constants.SensorInfo.useSensors == "Yes")
                        mServiceManager.stopStreaming();
                    if(preferences.getMotorStorage())
                        writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
                    if(Constants.SensorInfo.useSensors == "Yes")
                        moveSensorsFiles();
                    finishTest();
                }
            }
        }.start();

    }

    /**
     * Starts the current segment. It cancels any earlier countdown through init, resets the beat
     * count, plays this segment's song and starts its metronome 1.5 s later. A new launchMetronome
     * is created each time because an AsyncTask can be executed only once.
     */
    private void restart() {
        init();
        timerCounter = 0;
        if (isMusic){
            playSong();
        }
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

    private void init() {
        if(timer != null) timer.cancel();
    }

    /**
     * Overrides the field defaults with a single phase and two movements, so the beat counter
     * alternates between images 1 and 2. Indexes 0 and 2 show the same drawable.
     */
    private void setMoves() {
        maxPhase = 1;//Indica las fases máximas que tendrá el ejercicio
        nMovements = 2;//Indica cuantos movimientos posibles hay
        moveInstructionLeft = new int[]{R.drawable.lefthandmove1, R.drawable.leftpalmmove2, R.drawable.lefthandmove1};
        moveInstructionRight = new int[]{R.drawable.righthandmove1, R.drawable.rightpalmmove2, R.drawable.righthandmove1};
    }

    //Definir qué se hará al finalizar el ejercicio
    private void finishExercise() {
        // Manual stop: silences all audio, cancels the countdown and adds a row marked not
        // completed. In the final branch, the service manager and event generator are handed back
        // to Constants.Portabiles and the streaming flag is cleared, so the next start waits for
        // streaming again.
        playButton.setBackgroundResource(R.drawable.button_round_play);
        for (Metronome metronome : metronomes) {
            metronome.pause();
        }
        if(timer != null) timer.cancel();
        if(mediaPlayer != null) mediaPlayer.stop();
        isPlay = false;
        isExerciseCompleted = false;
        Constants.Algorithms.isExerciseStarted = false;
        getTestResult();
        if(phase<maxPhase-1) finishPhase();
        else{
            if(Constants.SensorInfo.useSensors == "Yes") mServiceManager.stopStreaming();
            if(preferences.getMotorStorage()) writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
            if(Constants.SensorInfo.useSensors == "Yes"){
                moveSensorsFiles();
                Constants.Portabiles.mServiceManager = mServiceManager;
                Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                Constants.SensorInfo.isSensorsStreaming = false;
            }
            finishTest();
        }
    }

    private void getTestResult() {
        // Appends one CSV row to the inherited results list, in the column order of header. The
        // columns are: time stamp, phase, the segment's bpm and duration, the audio flags, eight
        // correct/error counters, the two mean intervals, the sensor connections, and the
        // completion and schedule flags. The counters are not reset between segments, so each row
        // holds totals since the start of the run.
        double[] leftBPMArray = new double[leftBPM.size()];
        double[] rightBPMArray = new double[rightBPM.size()];

        for(int i=0; i<leftBPM.size(); i++){
            leftBPMArray[i] = leftBPM.get(i);
        }

        Statistics LeftBPMStats = new Statistics(leftBPMArray);
        // Locale.ENGLISH keeps a decimal point; a decimal comma would split the value across two
        // CSV columns.
        String leftBPMMean = String.format(Locale.ENGLISH,"%.2f", LeftBPMStats.getMean());


        for(int i=0; i<rightBPM.size(); i++){
            rightBPMArray[i] = rightBPM.get(i);
        }

        Statistics RightBPMStats = new Statistics(rightBPMArray);
        String rightBPMMean = String.format(Locale.ENGLISH,"%.2f", RightBPMStats.getMean());

        //Actualizar el resultado con el número de movimientos de la fase
        StringBuilder writeF = new StringBuilder();//Test Results

        String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // A sensor counts as connected when its stored name is set. The names are blanked when
        // sensors are off or the connection is lost.
        boolean isLeftSensorConnected = Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null;
        boolean isRightSensorConnected = Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null;

        writeF.append((currentDateTime + ", ")).append(Integer.toString(phase) + ", ").append( bpm + ", ").
                append(String.valueOf(getDurationChange()) + ", ").append(Boolean.toString(isMetronome) + ", ").append(Boolean.toString(isMusic)+ ", ").
                append(String.valueOf(leftMovementsInTime) + ", ").append(String.valueOf(leftMovementsOutOfTime) + ", ").append(String.valueOf(leftErrorsInTime) + ", ").
                append(String.valueOf(leftErrorsOutOfTime) + ", ").append(String.valueOf(rightMovementsInTime) + ", ").append(String.valueOf(rightMovementsOutOfTime) + ", ").
                append(String.valueOf(rightErrorsInTime) + ", ").append(String.valueOf(rightErrorsOutOfTime) + ", ").
                append(leftBPMMean + ", ").append(rightBPMMean+ ", ").append(Boolean.toString(isLeftSensorConnected) +", ").
                append(Boolean.toString(isRightSensorConnected) + ", ").append(Boolean.toString(isExerciseCompleted) + ", ").
                append(Boolean.toString(isScheduled) + "\r\n");
        results.add(String.valueOf(writeF));
    }

    private String getFilenameExercise() {
        String currentDateTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        // Produces names such as H1_yyyy_MM_dd_HH_mm_ss_SpinYourHandPalms.csv.
        String filename = "H"+1+"_"+currentDateTime+"_"+test;//Add prefix
        return filename;
    }

    /**
     * Picks the end message and compares this run with stored results only when sensors are used.
     * More total movements on either hand, fewer errors, or more in-time movements than the last
     * run give the new-best text. Equalling or beating a stored best gives the record text and
     * stores the new best. For example, with a last correct result of 20 and totals of 18 and 22,
     * max 22 > 20 gives the new-best text.
     */
    private String getFeedbackMessage() {
        String message = getResources().getString(R.string.endTestMessage);
        if(Constants.SensorInfo.useSensors == "Yes"){
            double[] leftBPMArray = new double[leftBPM.size()];
            double[] rightBPMArray = new double[rightBPM.size()];

            for(int i=0; i<leftBPM.size(); i++){
                leftBPMArray[i] = leftBPM.get(i);
            }

            Statistics LeftBPMStats = new Statistics(leftBPMArray);
            double leftMean = LeftBPMStats.getMean();

            for(int i=0; i<rightBPM.size(); i++){
                rightBPMArray[i] = rightBPM.get(i);
            }

            Statistics RightBPMStats = new Statistics(rightBPMArray);
            double rightMean = RightBPMStats.getMean();

            // These totals are kept in fields because updateLastResults stores them after this
            // call.
            totalLeftMovements = leftMovementsInTime+leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime+rightMovementsOutOfTime;
            int totalLeftErrors = leftErrorsInTime + leftErrorsOutOfTime;
            int totalRightErrors = rightErrorsInTime + rightErrorsOutOfTime;

            if((Math.max(totalLeftMovements, totalRightMovements)> preferences.getLastCorrectResultH1())
                    || (Math.min(totalLeftErrors, totalRightErrors)< preferences.getLastErrorsResultH1())
                    || (Math.max(leftMovementsInTime, rightMovementsInTime)> preferences.getLastMRTResultH1()))
                message = getResources().getString(R.string.feedback_newBestResult);
            if(Math.max(totalLeftMovements, totalRightMovements)>=preferences.getBestCorrectResultH1()) {
                preferences.setBestCorrectResultH1(Math.max(totalLeftMovements, totalRightMovements));
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if(Math.max(leftMovementsInTime, rightMovementsInTime)>=preferences.getBestMRTResultH1()) {
                preferences.setBestMRTResultH1(Math.max(leftMovementsInTime, rightMovementsInTime));
                message = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return message;
    }

    /**
     * Chooses the end icon: clap by default, diploma when the run beats the last stored result,
     * and award when it beats the stored best. Because this uses > while getFeedbackMessage uses
     * >=, a tie with the best gives the record text but not the award.
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;
        if(Constants.SensorInfo.useSensors == "Yes") {
            totalLeftMovements = leftMovementsInTime+leftMovementsOutOfTime;
            totalRightMovements = rightMovementsInTime+rightMovementsOutOfTime;
            if((Math.max(totalLeftMovements, totalRightMovements)> preferences.getLastCorrectResultH1())
                    || (Math.max(leftMovementsInTime, rightMovementsInTime)> preferences.getLastMRTResultH1()))
                image=R.drawable.icon_diploma;
            if((Math.max(totalLeftMovements, totalRightMovements)> preferences.getBestCorrectResultH1())
                    || (Math.max(leftMovementsInTime, rightMovementsInTime)> preferences.getBestMRTResultH1()))
                image=R.drawable.icon_award;
        }
        return image;
    }

    /**
     * Saves this run's larger totals as the last result, which the next run's feedback is compared
     * with. It uses the totals computed by the feedback methods.
     */
    private void updateLastResults() {
        preferences.setLastCorrectResultH1(Math.max(totalLeftMovements, totalRightMovements));
        preferences.setLastMRTResultH1(Math.max(leftMovementsInTime, rightMovementsInTime));
    }

    //Duración en milisegundos del tramo actual (como máximo un minuto)
    private int getDurationChange() {
        // For example, with a duration of 150000 ms, segments 0 and 1 last 60000 ms. For index 2,
        // 150000-180000 is negative, so it returns 150000-120000 = 30000.
        if((duration-((index+1)*60*1000))<0){
            return duration-(index*60*1000);
        }else{
            return 60*1000;
        }

    }

    /**
     * Moves the two raw sensor logs from HOOP/motor/ to the session folder and labels each one
     * left or right. If the part of filename1 before the first underscore equals the left sensor's
     * name, filename1 is the left log; otherwise the labels are swapped. Logs that do not exist
     * are skipped.
     */
    private void moveSensorsFiles(){
        String origin = Environment.getExternalStorageDirectory()+"/"+"HOOP/motor/";
        String dest = Environment.getExternalStorageDirectory()+"/"+Constants.Files.filepath;
        File file_left = new File(origin, Constants.Files.filename1);
        File file_right = new File(origin, Constants.Files.filename2);
        String file_l = "";
        String file_r = "";
        if(Constants.SensorInfo.nameLeftSensor.equals(Constants.Files.filename1.split("_")[0])) {
            file_l = "H1_Left_" + Constants.Files.filename1;
            file_r = "H1_Right_" + Constants.Files.filename2;
        }
        else{
            file_l = "H1_Right_" + Constants.Files.filename1;
            file_r = "H1_Left_" + Constants.Files.filename2;
        }

        if(file_left.exists()){
            file_left.renameTo(new File(dest, file_l));
        }

        if(file_right.exists()){
            file_right.renameTo(new File(dest, file_r));
        }
    }

    /**
     * Resets the shared algorithm state in Constants.Algorithms and Constants.SensorData before a
     * run. The reaction-time bounds are set to 450 and 1400 each time.
     */
    private void restartAlgorithmParameters() {
        //Restart algorithm's variables
        Constants.Algorithms.isFirstTimestampCollected = false;
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";
        Constants.SensorData.flag_first_left = true;
        Constants.SensorData.flag_first_right = true;
        Constants.Algorithms.last_beep_time=0;
        Constants.Algorithms.last_movementOK_time=0;
        Constants.Algorithms.last_tts=0;
        Constants.Algorithms.movement_ask=0;
        Constants.Algorithms.missed_beeps_counter=0;
        Constants.Algorithms.ok_movements_counter=0;
        Constants.Algorithms.wrong_movements_counter=0;
        Constants.Algorithms.isAlgorithmInit=false;

        Constants.Algorithms.min_reaction_time = 450;
        Constants.Algorithms.max_reaction_time = 1400;
        Constants.Algorithms.hasNext = false;
    }

    /**
     * Clears the shared counters and this screen's counters, position history and interval lists.
     * initParameters and restartExercise call it before each run.
     */
    private void restartStatistics() {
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

        //Set to zero the last positions
        lastLeftPosition = 0;
        lastRightPosition = 0;

        //Set to zero the last timestamps
        lastLeftTimestamp = 0.0;
        lastRightTimestamp = 0.0;

        //Set to zero the results counters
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
        totalLeftTimes = new ArrayList<>();
        totalRightTimes = new ArrayList<>();
        totalRightMovements = 0;
        totalLeftMovements = 0;
    }

    /**
     * Used by the end screen's repeat button. It re-reads the schedule, resets phase and segment,
     * restarts sensor streaming and raises the streaming flag so the play button works. It then
     * returns to the preferences or, for scheduled sessions, goes straight to the exercise screen.
     */
    private void restartExercise(){
        checkIsScheduled();
        setMoves();
        setPath();
        setParameters();
        phase = 0;
        isPlay = false;
        if(Constants.SensorInfo.useSensors == "Yes"){
            mServiceManager.startStreaming();
            Constants.SensorInfo.isSensorsStreaming = true;
        }
        index=0;
        restartAlgorithmParameters();
        restartStatistics();
        //Se mostrarian las preferencias de nuevo
        if (!isScheduled){
            selectPreferences();
        }
        else{
            initParameters();
            start();
        }

    }

    /**
     * Scores one beat for each hand from the latest positions the algorithm stored. Exactly one
     * counter rises per hand per beat: a correct movement when the position is valid (not -1) and
     * differs from the previous beat, otherwise an error. Each goes into the in-time or
     * out-of-time bucket according to the shared flag. For example, starting from the reset value
     * 0, positions 1, 2, 2 on three beats give two correct movements and then an error.
     */
    private void updateStatistics(){

        int currentLeftPosition, currentRightPosition;

        //Get current positions for right and left sensors
        if(phase==0) {
            // In phase 1 the sides are swapped, so the left counters follow the right sensor.
            currentLeftPosition = Constants.Statistics.leftPosition;
            currentRightPosition = Constants.Statistics.rightPosition;
        }
        else{
            currentLeftPosition = Constants.Statistics.rightPosition;
            currentRightPosition = Constants.Statistics.leftPosition;
        }

        //Update results. Left sensor
        if(Constants.Statistics.isMovementInTime) {
            if(currentLeftPosition != -1)
                if(currentLeftPosition != lastLeftPosition){
                    leftMovementsInTime+=1;//Correct movements in time
                }
            if(currentLeftPosition == -1 || currentLeftPosition == lastLeftPosition)
                leftErrorsInTime+=1;//Incorrect movements in time

            //Update results. Right sensor
            if(currentRightPosition != -1)
                if(currentRightPosition != lastRightPosition){
                    rightMovementsInTime+=1;//Correct movements in time
                }
            if(currentRightPosition == -1 || currentRightPosition == lastRightPosition)
                rightErrorsInTime+=1;//Incorrect movements in time

        }
        else{
            if(currentLeftPosition != -1)
                if(currentLeftPosition != lastLeftPosition){
                    leftMovementsOutOfTime+=1;//Correct movements out of time
                }
            if(currentLeftPosition == -1 || currentLeftPosition == lastLeftPosition)
                leftErrorsOutOfTime+=1;//Incorrect movements out of time

            //Update results. Right sensors
            if(currentRightPosition != -1)
                if(currentRightPosition != lastRightPosition){
                    rightMovementsOutOfTime+=1;//Correct movements out of time
                }
            if(currentRightPosition == -1 || currentRightPosition == lastRightPosition)
                rightErrorsOutOfTime+=1;//Incorrect movements out of time

        }


        //Store the time between position changes
        if(currentLeftPosition != lastLeftPosition){

            // A change to or from -1 also records an interval here, even though it counted as an
            // error above. The first change is measured from the start of the exercise.
            double currentLeftTimestamp = System.currentTimeMillis();
            leftBPM.add(currentLeftTimestamp - lastLeftTimestamp);
            lastLeftTimestamp = currentLeftTimestamp;

        }

        //Store the time between position changes
        if(currentRightPosition != lastRightPosition){

            double currentRightTimestamp = System.currentTimeMillis();
            rightBPM.add(currentRightTimestamp-lastRightTimestamp);
            lastRightTimestamp = currentRightTimestamp;

        }

        // Stored after scoring so that the next beat compares against this beat's positions.
        lastLeftPosition = currentLeftPosition;
        lastRightPosition = currentRightPosition;
    }

    /**
     * Shows an intermediate result screen between phases, with a next-phase button; the repeat
     * button is hidden. The next-phase button raises phase and returns to the instructions, or
     * ends the test once phase reaches maxPhase.
     */
    private void finishPhase() {
        setContentView(R.layout.activity_end_test);

        //Set feedback instruction icon
        ImageView icon = (ImageView) findViewById(R.id.imgInstruction);
        // The icon is chosen before the message here and in finishTest, so the award check sees
        // the best values before getFeedbackMessage raises them.
        icon.setBackgroundResource(getFeedbackImage());

        //Get the feedback message to display
        TextView mesage = (TextView) findViewById(R.id.tvFinalMessage);
        String feedbackMessage = getFeedbackMessage();
        mesage.setText(feedbackMessage);
        Utilities.setFont(mesage, "Montserrat-Light.ttf", this);

        //We just update values for each phase if we use the sensors
        if(Constants.SensorInfo.useSensors == "Yes")
            updateLastResults();

        //Load repeat test button and config
        Button buttonRepeat = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonRepeat.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
        buttonRepeat.setVisibility(View.INVISIBLE);//Ocultar el botón


        //Load EXit button and config
        Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
        buttonExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is reset so the next phase starts again from the first segment.
                phase++;
                isPlay = false;
                index=0;
                if(phase>=maxPhase) finishTest();
                else infoTest();
            }
        });
    }

    /**
     * Shows the final result screen. isResultSaved is set first so that a later back press does
     * not save the results again. The repeat button restarts through restartExercise. The other
     * button hands the sensor objects back to Constants.Portabiles, clears the sensor names and
     * flags, and returns to the recommendations for scheduled sessions or to the exercise list
     * otherwise.
     */
    private void finishTest() {
        try{
            isResultSaved = true;
            //Cambiar layout
            setContentView(R.layout.activity_end_test);

            //Agregar imagen del feedback
            ImageView icon = (ImageView) findViewById(R.id.imgInstruction);
            icon.setBackgroundResource(getFeedbackImage());

            //Obtener el feedback y agregarlo
            TextView mesage = (TextView) findViewById(R.id.tvFinalMessage);
            String feedbackMessage = getFeedbackMessage();
            mesage.setText(feedbackMessage);
            Utilities.setFont(mesage, "Montserrat-Light.ttf", this);

            //Si usamos los sensores actualizar resultado
            if(Constants.SensorInfo.useSensors == "Yes") updateLastResults();

            //Cargar botón repetir test y su configuración
            Button buttonRepeat = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeat.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Empezar
                    restartExercise();
                }
            });

            //Cargar botón test nuevo y su configuración
            final Button buttonNewTest = (Button) findViewById(R.id.buttonEndExit);
            buttonNewTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Constants.SensorInfo.useSensors == "Yes") {
                        Constants.Portabiles.mServiceManager = mServiceManager;
                        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
                        Constants.SensorInfo.nameRightSensor = "";
                        Constants.SensorInfo.nameLeftSensor = "";
                        Constants.SensorInfo.isSensorsStreaming = false;
                        Constants.SensorInfo.isSensorsConnected = false;
                    }
                    //Volver a la pantalla correspondiente
                    if (isScheduled){
                        Intent intentExit = new Intent(getApplicationContext(), RecommendationsActivity.class);
                        startActivity(intentExit);
                    }
                    else {
                        Intent intentExit = new Intent(getApplicationContext(), ExercisesActivity.class);
                        startActivity(intentExit);
                    }
                    //Finalizar esta actividad
                    finish();
                }
            });
        }catch(Exception exception){

        }
    }

    @Override
    public void onClick(View v) {}

    /**
     * Builds one circle per page, filled at the current position. For example, three pages at
     * position 1 give hollow, filled, hollow.
     */
    private void setDots(int position) {
        String dots="";

        //Obtener los dots correspondientes
        for(int i=0;i<fragments.size();i++){
            //Dot hueco por defecto
            String dotType = " \u25CB ";
            //Si coincide con la posicion actual, dot sólido
            if(i==position) dotType = " \u25CF ";
            //Añadir el dot
            dots = dots + dotType;
        }

        //Mostrar los dots
        tvDots.setText(dots);
    }

    /**
     * Positions outside 0..2 leave the current speech playing.
     */
    private void setVoiceInstructions(int position) {

        //Primera instrucción
        if(position==0){
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_initial));
        }

        //Segunda instrucción
        if(position==1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_faceup_both_hands));
        }

        //Tercera instrucción
        if(position==2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.hands_facedown_both_hands));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The schedule must be read before infoTest, whose preferences button depends on it. The
        // classifier is created only when sensors are used.
        super.onCreate(savedInstanceState);
        try{
            checkIsScheduled();
            if(Constants.SensorInfo.useSensors == "Yes") initAlgorithm();
            infoTest();
        }catch(Exception exception){
            Log.v(LOGGER_TAG, "Exception: " + exception.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {super.onPause();}

    /**
     * Builds the metronome for one segment and attaches a new beat handler. The beat and tick
     * sounds are set to 500, or to 0 when the metronome switch is off.
     */
    private void createNewMetronome(int bpm){
        Metronome metronome = new Metronome(50, bpm);
        metronome.setmHandler(getHandler());
        if(isMetronome) {
            metronome.setBeatSound(500);//sonido de beat
            metronome.setSound(500);//sonido de pitido
        }
        else{//si es falso, que nunca pite
            metronome.setBeatSound(0);//sonido de beat
            metronome.setSound(0);//sonido de pitido
        }
        metronomes.add(metronome);
    }

    /**
     * On a background thread, pauses the current metronome and waits until its field has been
     * cleared (launchMetronome.cancel sets it to null). It then puts a silent metronome at the
     * current bpm in its place.
     */
    public void onCompletion(MediaPlayer mp) {
        new Thread(new Runnable() {
            public void run() {
                //Create metronome, without sound at the bpm preference value
                if(metronome!=null) {
                    metronome.pause();
                    while (metronome != null){}
                }
                //A4=440
                metronome = new Metronome(440, bpm);
                metronome.setmHandler(getHandler());
                metronome.setBeatSound(0);//sonido del primer beat, silenciado
                metronome.setSound(0);//sonido de pitido, siguientes beat
            }
        }).start();
    }

    /**
     * Handles each metronome beat on the thread that created the handler. While playing, the image
     * counter advances one step per beat, and the feedback texts copied from the shared algorithm
     * fields are shown. Once a segment has had bpm beats, update switches to the next one.
     */
    @NonNull
    private Handler getHandler() {
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.e("BEEP", "BEEP");
                //Block beep until half a beat has passed
                beep = false;

                //Update exercise according to metronome beats
                if(isPlay){

                    //Increase the general counter on each beat
                    counterAux++;
                    // counterAux resets at 1, so counter advances on every beat: 1, 2, 1, 2 with
                    // two movements.
                    if(counterAux == 1){
                        counter++;
                        counterAux = 0;
                    }

                    //If the general counter is completed return to the first movement position
                    if(counter > nMovements) counter = 1;

                    //Move the images of the instructions.
                    if(nMovements!=0) {
                        imagesLeft.setBackgroundResource(moveInstructionLeft[counter]);
                        imagesRight.setBackgroundResource(moveInstructionRight[counter]);
                    }

                    //Get score and time feedback from algorithms
                    feedback.setText(Constants.Algorithms.textView_exercise_feedback);
                    timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

                    //After bpm beats move on to the next rhythm
                    timerCounter++;
                    // At 40 bpm this fires after 40 beats, about one minute. The last segment
                    // never switches here; it ends with the countdown.
                    if(timerCounter == bpm && isPlay && index < nChanges-1) update();

                    //Allow to count the statistics and calculate bpm once again
                    updateStatistics();

                }
                //Wait until activate the beep
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs half a beat later: 60000/bpm/2 ms, for example 750 ms at 40 bpm.
                        beep = true;
                    }
                }, 60*1000/bpm/2);
            }
        };
    }

    /**
     * Starts this segment's song at half volume. getIdentifier is given no type, so each song name
     * must include its resource type. A player is created first only when none exists, so that
     * release() always has an object.
     */
    private void playSong(){
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        String name = songs.get(index);
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, this.getResources().getIdentifier(name, null, this.getPackageName()));

        //Lower volume, beep has to be listened
        mediaPlayer.setVolume(0.5f,0.5f);
        mediaPlayer.start();
    }

    /**
     * Ends the current segment and starts the next. The row is added before index rises, so it
     * carries the finished segment's bpm and length and is marked completed. The next segment's
     * metronome, tempo and song then take over, and its metronome starts 1.5 s later, as in
     * restart.
     */
    private void update(){
        //Update statistics
        isExerciseCompleted = true;
        getTestResult();
        if(metronome != null) metronome.pause();
        // This is launchMetronome's own no-argument cancel, which stops the running metronome and
        // clears the field; it is not AsyncTask.cancel(boolean).
        if(metronomeLauncher != null) metronomeLauncher.cancel();
        index++;
        if(mediaPlayer != null) mediaPlayer.stop();
        if (isMusic){
            playSong();
        }
        bpm = exercisesBPM[index];
        Constants.SensorInfo.bpm = this.bpm;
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

        // The beat count restarts so the new segment also lasts its own bpm beats.
        timerCounter = 0;

    }

    @Override
    public void onMessageReceived(AbstractSensor afe, Object... args) {

        // Only battery level changes are relayed to the generator's listeners; other messages are
        // ignored.
        if(args[0] instanceof SensorMessage){
            SensorMessage msg = (SensorMessage) args[0];
            switch(msg){
                case BATTERY_LEVEL_CHANGED:
                    this.mSensorEventGenerator.broadcastMessage(afe, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
            }
        }
    }

    @Override
    public void onAllSensorsConnected() {
        // Whether the service logs sensor data follows the global writing flag.
        this.mSensorEventGenerator.setState(SensorState.CONNECTED);
        if(Constants.Portabiles.mEnableWriting)
            mServiceManager.enableLogging();
        else
            mServiceManager.disableLogging();

    }

    @Override
    public void onAllSensorsDisconnected() {
        this.mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        // A full disconnect resets the streaming-time bookkeeping.
        this.offset = 0;
        this.pauseOffset = 0;
    }

    @Override
    public void onAllSensorsStreaming() {
        // offset is stamped only on the first streaming after a disconnect. After a stop,
        // pauseOffset holds the stop time; on resuming it becomes the paused span plus the earlier
        // pauses. For example, stopping at 10000 and resuming at 13000 gives 3000; stopping again
        // at 20000 and resuming at 22000 gives 2000+3000 = 5000.
        if(this.offset == 0){
            this.offset = System.currentTimeMillis();
        }
        if(this.pauseOffset != 0){
            this.pauseOffset = System.currentTimeMillis() - this.pauseOffset + oldPauseOffset;
        }
        this.mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean b) {
        // A successful scan moves to CONNECTING; a failed one disconnects the sensors.
        if(b){
            this.mSensorEventGenerator.setState(SensorState.CONNECTING);
        }else{
            mServiceManager.disconnectSensors();
        }

    }

    @Override
    public void onStartStreaming(AbstractSensor afe) {}

    @Override
    public void onStopStreaming(AbstractSensor afe) {
        this.mSensorEventGenerator.setState(SensorState.CONNECTED);
        // Keeps the paused total so far and stamps the stop time for onAllSensorsStreaming.
        this.oldPauseOffset = this.pauseOffset;
        this.pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onSensorConnected(AbstractSensor afe) {
        // Each single connection is broadcast to listeners; the overall CONNECTED state is set in
        // onAllSensorsConnected.
        this.mSensorEventGenerator.broadcastStateEvent(afe, SensorState.CONNECTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the Bluetooth enable request: cancelling shows a toast, and accepting records
        // the permission in the global flag.
        switch(requestCode){
            case 47789:
                switch(resultCode){
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(this,"Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_OK:
                        Constants.SensorInfo.isBlePermission = true;
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode){
            case 61453:
                // Only the first permission's result is checked. A denied location permission
                // shows why BLE scanning needs it, and an empty result array shows a generic
                // toast.
                if(grantResults.length == 0){
                    Toast.makeText(this,"Permissions required!", Toast.LENGTH_SHORT).show();
                }else{
                    if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
                        String message = "";
                        if(Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0])){
                            message = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                        }else if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])){
                            message = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                        }
                        if(!message.equals("")){
                            Toast.makeText(this,message, Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Constants.SensorInfo.isBlePermission = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onSensorDisconnected(AbstractSensor afe) {

    }

    @Override
    public void onSensorConnectionLost(AbstractSensor afe) {
        Toast.makeText(this,"Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        this.mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        this.mServiceManager.disconnectSensors();
    }

    @Override
    public void onDataReceived(final HoopSensor.HoopDataFrame frame) {
        // Frames are ignored unless sensors are used and the generator reports STREAMING.
        if (!(Constants.SensorInfo.useSensors == "Yes"))
            return;

        //Ignore frames unless the sensors are streaming
        if(mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }
        //Start timestamp of the application
        if(!isFirstTimestampCollected){
            // The first frame's timestamp is the session start for the algorithm. The flag is set
            // once per activity instance.
            Constants.Portabiles.startTimestamp = frame.getTimestamp();
            isFirstTimestampCollected = true;
        }
        // The axes are remapped, with Y first and X negated, and the raw values are scaled by
        // fixed factors before classification.
        float [] features = {
                (float) frame.getTimestamp(),
                (float) frame.getGyroY()  * 0.0625f,
                (float) -frame.getGyroX()  * 0.0625f,
                (float) frame.getGyroZ()  * 0.0625f,
                (float) frame.getAccelY() * 0.0005f,
                (float) -frame.getAccelX() * 0.0005f,
                (float) frame.getAccelZ() * 0.0005f
        };
        // The sensor's string form up to the first colon is compared with the left sensor's name;
        // every other frame is treated as the right hand.
        boolean isLeft = Objects.equals(frame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);
        String output = this.algorithm.classify(features, isLeft);
        // Store algorithm output in the global variables for the thread that checks for movements and updates results
        if(isLeft) Constants.Algorithms.outputL = output;
        else Constants.Algorithms.outputR = output;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared generator keeps no listener of this screen
        mSensorEventGenerator.removeSensorEventListener(streamingListener);
        mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
        // Stops speech, the countdown, every segment metronome and the music, and releases the
        // player so no audio continues after the screen closes.
        if(speak != null) speak.shutdown();
        if(timer != null) timer.cancel();
        if(metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Results and sensor files are still saved after the default back handling, before moving
        // to the menu, unless the end screen has already saved the results.
        super.onBackPressed();
        if(speak != null) speak.shutdown();
        if(metronome != null) {
            for (Metronome metronome : metronomes) {
                metronome.pause();
            }
        }
        if(tones != null) tones.stopTone();
        if(mediaPlayer != null) mediaPlayer.stop();
        isExerciseCompleted = false;
        if(Constants.SensorInfo.useSensors == "Yes"){
            mServiceManager.stopStreaming();
        }
        //Solo hay resultados si las listas se han creado
        if(leftBPM != null && rightBPM != null && !isResultSaved)
            getTestResult();
        // The file is written only when motor storage is enabled and finishTest has not already
        // saved this run.
        if(preferences.getMotorStorage() && !isResultSaved) writeFile(getFilenameExercise(), header, "motor", "upperlimbs", "hands");
        if(Constants.SensorInfo.useSensors == "Yes")
            moveSensorsFiles();


        // Returns to the recommendations for scheduled sessions, otherwise to the upper-limb menu.
        Intent intentHipTraining;
        if (isScheduled){
            intentHipTraining = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }
        else {
            intentHipTraining = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        }
        intentHipTraining.setFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
        intentHipTraining.putExtra("EXIT", true);
        startActivity(intentHipTraining);
        finish();
    }


    //Create custom Array Adapter
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        /**
         * Both the closed spinner and its drop-down rows get the custom font, loaded from assets
         * on each call.
         */
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return v;
        }
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return v;
        }
    }
    /**
     * Adapter for Screen Slide ViewPager.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from the fragment list built by setInstructions.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    //Reproduce el metrónomo actual en segundo plano
    class launchMetronome extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Plays, on a background thread, the metronome that was current when the task started;
            // nbeats receives the count returned by play minus two. The metronome is stopped and
            // cleared only if no segment change has replaced the field meanwhile, so the next
            // segment's metronome is left alone.
            Metronome played = metronome;
            if(played != null) {
                int t = played.play();
                nbeats = t - 2;
                if(metronome == played) cancel();
            }
            return null;
        }

        /**
         * Stops the current metronome and clears the metronome field, which is why the callers check it for null.
         */
        private void cancel() {
            if (metronome != null) {
                metronome.stop();
                metronome = null;
            }
        }
    }
}
