/*
 * Runs a timed two-phase hand exercise paced by a metronome, in which picture frames show one hand
 * moving on each beat: the right hand in phase 0 and the left in phase 1. Control passes from an
 * instruction pager (infoTest) to a settings screen (selectPreferences, skipped for scheduled
 * runs), then to the exercise screen (start, startExercise), and ends on a phase or test result
 * screen (finishPhase, finishTest). A run is cut into one-minute slots, each with its own tempo,
 * song and Metronome. Beat messages from the active Metronome move the pictures and switch to the
 * next slot once a minute of beats has passed. State is shared through static fields in Constants:
 * sensor frames go to Algorithms.classify, the counters and BPM lists there are reset here, and
 * getTestResult turns them into CSV rows that writeFile stores. initParameters must run before
 * start, because restart and update index into the tempo, song and metronome lists that it builds.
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
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class HandsExerciseH3 extends SoundFeedbackActivity implements OnClickListener, SensorCallback, AllSensorCallback {
	private String LOGGER_TAG= "LOGGER_TAG HandsExerciseH3:";
	/**
	 * Fixed suffix for every result file name built by getFilenameExercise.
	 */
	private String test = "SpinYourHandsPalmsFast.csv";
	/**
	 * Column names of the result CSV. getTestResult appends its values in this same order, so a
	 * change to the columns must be made in both places.
	 */
	private String header = "Timestamp, phase, bpm, duration, is metronome, is music, left correct on time, left correct out of time, left errors on time, left errors out of time, right correct on time, right correct out of time, right errors on time, right errors out of time, left mean bpm (ms), right mean bpm (ms), left sensor connected, right sensor connected, exercise completed, is scheduled\r\n";
	/**
	 * Beat count reported by the last finished metronome run, minus two. It is written on the
	 * launcher's background thread.
	 */
	private int nbeats = 0;
	/**
	 * True once the countdown ran out or update closed a one-minute slot. It fills the
	 * last-but-one CSV column and is cleared whenever the user stops early or leaves.
	 */
	private boolean isExerciseCompleted = false;
	/**
	 * Set when a phase or test result screen is shown, which means getTestResult has already
	 * recorded that run. onBackPressed checks it so the same row is not added twice.
	 */
	private boolean isResultSaved = false;
	/**
	 * Read from the launch intent. A scheduled run skips the settings screen, forces metronome and
	 * music on, and takes its duration and tempo from the intent.
	 */
	private boolean isScheduled = false;


	/* Classification */
	private Algorithms algorithm;

	/* Enable time */
	public int DURATION_TEST_MILLISECONDS = 60000;
	/**
	 * Tick interval of the exercise countdown: one update of the on-screen timer per second.
	 */
	private int REFRESH_TIMER_MILLISECONDS = 1000;
	/**
	 * Compared with enableCounter, which counts countdown ticks, so the stop button is enabled
	 * again after five one-second ticks.
	 */
	private int DISABLE_TIME_MILLISECONDS = 5;
	/**
	 * Wait between starting a slot and launching its metronome, used by both restart and update.
	 */
	private int DELAY_TIME_START_METRONOME=1500;
	/**
	 * enableCounter counts countdown ticks since the run started; timerCounter counts beats within
	 * the current one-minute slot.
	 */
	private int enableCounter,timerCounter;
	/**
	 * True between startExercise and finishExercise. The play button toggles on it, and beat
	 * messages only move the pictures while it is set.
	 */
	private boolean isPlay = false;

	/**
	 * Countdown for the whole run, kept so that init, finishExercise and onDestroy can cancel it.
	 */
	private CountDownTimer timer = null;
	/**
	 * 0 is the right-hand phase and 1 the left. The phase selects instruction texts, pictures, the
	 * stored best results, and which side's counters feed the result screen.
	 */
	private int phase = 0;
	/**
	 * setMoves resets this to 2, so phase 0 ends in finishPhase and phase 1 ends in finishTest.
	 */
	private int maxPhase = 2;
	/**
	 * setMoves sets this to 2: the number of moving pictures that the beat handler cycles through
	 * after the start picture.
	 */
	private int nMovements = 3;
	/**
	 * Picture index shown on each beat. It wraps from nMovements+1 back to 1, so index 0 is shown
	 * only as the starting pose.
	 */
	private int counter = 0;
	/**
	 * Helper that lets counter advance once per beat message; it is reset each time it reaches
	 * one.
	 */
	private int counterAux = 0;

	/* Instructions */
	ViewPager mPager;
	PagerAdapter mPagerAdapter;
	/**
	 * Instruction pages for the current phase, rebuilt by infoTest. The adapter, the dots and the
	 * next button all read its size.
	 */
	ArrayList<Fragment> fragments;

	/* Last page button */
	private Button buttonLastPage;
	private Button buttonNextPage;
	/**
	 * Replays the spoken text of the instruction page currently shown.
	 */
	private Button buttonRepeat;

	/* Preferences */
	private Preferences preferences;

	/* Text to speech */
	private int currentInstructionPosition = 0;

	/* Text */
	private TextView tvDots;

	/* Temp var */
	private int rhythm;
	/**
	 * Chosen on the settings screen, or forced on for scheduled runs. It decides whether newly
	 * built metronomes get an audible sound.
	 */
	private boolean isMetronome;
	/**
	 * When true, a song from songs plays during each slot.
	 */
	private boolean isMusic;
	/**
	 * Total run length in milliseconds. The countdown, the slot count and the per-slot duration
	 * written to the CSV are all derived from it.
	 */
	private int duration;
	/**
	 * Number of one-minute slots. It equals the lengths of exercisesBPM, songs and metronomes.
	 */
	private int nChanges = 1;
	/**
	 * Current slot. It picks the tempo, song and metronome in use, and grows by one each time
	 * update runs.
	 */
	private int index = 0;

	/* Metronome */
	private launchMetronome metronomeLauncher;
	/**
	 * Metronome of the current slot. The launcher sets it to null when its run stops.
	 */
	private Metronome metronome = null;
	/**
	 * Tempo of the current slot in beats per minute. It is also written to
	 * Constants.SensorInfo.bpm whenever it changes.
	 */
	private int bpm = 40;
	/**
	 * One tempo per slot, filled by setExerciseRhythms.
	 */
	private int[] exercisesBPM;
	/**
	 * One Metronome per slot, in slot order.
	 */
	private ArrayList<Metronome> metronomes;


	/* Music */
	private MediaPlayer mediaPlayer;
	/**
	 * One randomly chosen track name per slot; the same track can appear more than once.
	 */
	private ArrayList<String> songs;



	/* Instructions */
	private Button playButton;
	private TextView timeFeedback;
	private TextView feedback;
	private ImageView imagesLeft;
	private ImageView imagesRight;
	/**
	 * One picture per beat position for each hand. Index 0 is the start pose, and indexes 1 up to
	 * nMovements alternate on the beat.
	 */
	private int[] moveInstructionLeft;
	private int[] moveInstructionRight;


	/* Timers */
	private TextView tvTimer;
	private TextView tvSeconds;
	private TextView tvMinutes;

	/* Buttons */
	private Button buttonPreferences;
	private Button buttonStart;
	private Button buttonBack;

	/* Feedback motor result */
	private int totalMovements;
	/**
	 * BPM list of the hand trained in this phase, taken from Constants.Statistics by
	 * updateTotalResults.
	 */
	private ArrayList<Double> totalTimes;


	/* Beep */
	Handler beepHandler = new Handler();
	/**
	 * Set to false on each beat message and back to true half a beat period later.
	 */
	private Boolean beep = false;

	/**
	 * Replaced by the shared generator from Constants.Portabiles when initService runs.
	 */
	private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
	/**
	 * Kept so that each listener can be removed before it is re-added, and again in onDestroy,
	 * leaving at most one of each from this instance on the generator.
	 */
	private SensorEventListener streamingListener, connectionLostListener;

	/* PORTABILES */
	private BleServiceManager mServiceManager;
	private SensorFoundCallback mSensorFoundCallback;
	/**
	 * Guards the one-time capture of the first frame timestamp in onDataReceived. Nothing in this
	 * class clears it.
	 */
	private boolean isFirstTimestampCollected = false;
	/**
	 * Wall-clock time of the first streaming start. It is reset to 0 when all sensors disconnect.
	 */
	long offset;
	/**
	 * Holds the start time of the current streaming stop; after streaming resumes, it holds the
	 * total paused milliseconds.
	 */
	long pauseOffset;
	/**
	 * Pause total saved when streaming stops, so that a resume can add the new gap to it.
	 */
	long oldPauseOffset;

	/* Play button listener */
	private View.OnClickListener playButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			speak.silence();
			// The same button starts and stops a run: while idle it starts one, and while playing
			// it ends it early.
			if (!isPlay) {
				if (Constants.SensorInfo.useSensors == "Yes") {
					String sensorsState ;
					sensorsState = mSensorEventGenerator.getState().toString();
					// With sensors on, a start press does nothing until isSensorsStreaming is
					// true. initService's listener sets that flag once the generator reports
					// streaming.
					if(Constants.SensorInfo.isSensorsStreaming){
						startExercise();
					}
				} else{
					startExercise();
				}
			} else {
				finishExercise();
			}
		}
	};

	/* Page changed listener */
	private OnPageChangeListener opcl = new OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the dots, the speech and the stored page index in step, whether the page
			// changes by swipe or by the arrow buttons.
			setDots(position);
			setVoiceInstructions(position);
			currentInstructionPosition = position;

			if (position == 0) {
				buttonLastPage.setVisibility(View.INVISIBLE);
			} else {
				buttonLastPage.setVisibility(View.VISIBLE);
			}

			if (position == fragments.size()-1) {
				buttonNextPage.setVisibility(View.INVISIBLE);
			} else {
				buttonNextPage.setVisibility(View.VISIBLE);
			}

			// The start button stays disabled until the last instruction page of this phase has
			// been reached once. The preference flag makes this a one-time requirement per phase.
			if (phase == 0 && !preferences.getInstructionsH3ViewedPhase1() && position == fragments.size() - 1) {
				preferences.setInstructionsH3ViewedPhase1(true);

				buttonPreferences.setEnabled(true);
				buttonPreferences.setTextColor(getResources().getColor(R.color.White));
				Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
				buttonPreferences.setBackgroundResource(R.drawable.shape_button);
			}

			if (phase == 1 && !preferences.getInstructionsH3ViewedPhase2() && position == fragments.size() - 1) {
				preferences.setInstructionsH3ViewedPhase2(true);

				buttonPreferences.setEnabled(true);
				buttonPreferences.setTextColor(getResources().getColor(R.color.White));
				Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
				buttonPreferences.setBackgroundResource(R.drawable.shape_button);
			}
		}

		@Override
		public void onPageScrollStateChanged(int position) {
		}
	};

	/**
	 * Builds the instruction screen for the current phase. It runs from onCreate, again for phase
	 * 1, and from the settings back button. It recreates the fragment list, speaks page 0, hooks
	 * up the sensor service, sets the storage path and algorithm type, and enables the start
	 * button only if this phase's instructions were viewed before. Any exception is logged, and
	 * the screen may then be left partly built.
	 */
	private void infoTest(){
		try{

			setContentView(R.layout.instructions_body_movements);

			buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
			Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
			buttonRepeat.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setVoiceInstructions(currentInstructionPosition);
				}
			});


			// Closes this activity when it was launched with the EXIT extra set.
			if (getIntent().getBooleanExtra("EXIT", false)) {
				finish();
			}

			// Dots
			tvDots = (TextView) findViewById(R.id.tvDots);

			// Pager
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.addOnPageChangeListener(opcl);


			// The list is cleared before setInstructions fills it, so re-entering for the next
			// phase shows exactly three pages.
			fragments = new ArrayList<Fragment>();
			setInstructions();
			speak.speakFlush(getResources().getString(R.string.hands_initial));


			//IF SENSOR CONNECTED
			if (Constants.SensorInfo.useSensors == "Yes"){
				// With sensors on, this activity registers itself as the shared service's
				// callback. Otherwise both sensor names are blanked, so result rows report both
				// sides as not connected.
				initService();
			}else{
				Constants.SensorInfo.nameLeftSensor ="";
				Constants.SensorInfo.nameRightSensor ="";
			}


			setPath();
			setParameters();

			// The adapter is set only after fragments is filled, because getCount reads the list's
			// size.
			mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			setDots(0);
			currentInstructionPosition = 0;

			// Pictures for the current phase must be set before start reads index 0 of them.
			setMoves();

			buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
			buttonLastPage.setVisibility(View.INVISIBLE);

			buttonLastPage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bounds checks keep the page index inside 0 to fragments.size()-1 for
					// both arrow buttons.
					if (currentInstructionPosition > 0) {
						if (speak != null) {
							speak.silence();
						}

						setDots(currentInstructionPosition - 1);
						mPager.setCurrentItem(currentInstructionPosition - 1);
					}
				}
			});

			buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
			buttonNextPage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentInstructionPosition < fragments.size() - 1) {
						if (speak != null) {
							speak.silence();
						}

						setDots(currentInstructionPosition + 1);
						mPager.setCurrentItem(currentInstructionPosition + 1);
					}
				}
			});

			buttonPreferences = (Button) findViewById(R.id.buttonStart);
			Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

			// Phase-specific viewed flags decide whether the start button begins greyed out and
			// disabled.
			preferences = new Preferences(this);

			if(phase == 0 && !preferences.getInstructionsH3ViewedPhase1()){
				buttonPreferences.setEnabled(false);
				buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
				Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
			}else if(phase == 1 && !preferences.getInstructionsH3ViewedPhase2()){
				buttonPreferences.setEnabled(false);
				buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
				Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
			} else {
				buttonPreferences.setEnabled(true);
				buttonPreferences.setTextColor(getResources().getColor(R.color.White));
				Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
			}

			// Scheduled runs skip the settings screen, because their duration came from the intent
			// and setExerciseRhythms takes the tempo from it.
			buttonPreferences.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isScheduled){
						selectPreferences();
					} else{
						initParameters();
						start();
					}
				}
			});

		} catch (Exception e) {
			Log.v(LOGGER_TAG,"Exception: "+ e.toString());
		}
	}

	/**
	 * Reads the isScheduled extra through its text form, so the extra must be present. For
	 * scheduled runs the intent's duration is in seconds and is stored in milliseconds; for
	 * example, 90 becomes 90000.
	 */
	private void checkIsScheduled (){
		isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

		if (isScheduled){
			isMetronome = true;
			isMusic = true;
			int temp_duration = Integer.valueOf(getIntent().getExtras().get("duration").toString());
			duration = temp_duration * 1000;
		}
	}


	/**
	 * Runs the current metronome's play off the UI thread. restart and update start one of these
	 * after DELAY_TIME_START_METRONOME, and each new slot gets a fresh instance because an
	 * AsyncTask can be executed only once.
	 */
	class launchMetronome extends AsyncTask<Void,Void,Void>{
		@Override
		protected Void doInBackground(Void... params) {
			int beats;
			// The field is read once, because update may swap in the next slot's metronome while
			// play is still running.
			Metronome m = metronome;
			if (m != null){
				beats = m.play();
				nbeats = beats - 2;
				// Stops the metronome only if no newer one has replaced it, so the old run ending
				// does not undo a slot change.
				if (metronome == m) {
					cancel();
				}
			}
			return null;
		}

		/**
		 * Also called from update on the UI thread to stop the current metronome before the slot
		 * changes. It leaves the field null.
		 */
		private void cancel() {
			if (metronome != null){
				metronome.stop();
				metronome = null;
			}
		}
	}


	/**
	 * Shows the settings screen. The user picks metronome sound, music, one of four rhythms, and a
	 * duration from 15 to 60 seconds in 5-second steps. Its start button copies these choices into
	 * fields, then calls initParameters and start.
	 */
	private void selectPreferences() {
		setContentView(R.layout.customize_motor_exercise);

		if (speak != null) {
			speak.silence();
		}

		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(View.GONE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		buttonBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (speak != null){
					speak.shutdown();
				}

				if (metronome != null) {
					Iterator<Metronome> i = metronomes.iterator();
					while (i.hasNext()) {
						Metronome m = i.next();
						m.pause();
					}
				}

				if (tones != null ) {
					tones.stopTone();
				}


				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}

				isExerciseCompleted = false;

				if (Constants.SensorInfo.useSensors == "Yes"){
					mServiceManager.stopStreaming();
				}

				if (Constants.SensorInfo.useSensors == "Yes"){
					moveSensorsFiles();
				}


				infoTest();
			}
		});

		final LinearLayout llmetronome = (LinearLayout) findViewById(R.id.llmetronome);
		final LinearLayout llrhythm = (LinearLayout) findViewById(R.id.llrhythm);

		llmetronome.setVisibility(View.GONE);
		llrhythm.setVisibility(View.GONE);


		TextView tvMetronome = (TextView) findViewById(R.id.tvMetronome);
		tvMetronome.setText(R.string.isMetronome);
		tvMetronome.setTextColor(getResources().getColor(R.color.Grey));
		Utilities.setFont(tvMetronome, "Montserrat-Light.ttf", this);

		final Switch metronomeSwitch = (Switch) findViewById(R.id.swMetronome);
		// The metronome sound option starts off on every visit; the music switch keeps its layout
		// default.
		metronomeSwitch.setChecked(false);
		metronomeSwitch.setEnabled(true);
		metronomeSwitch.setTextColor(getResources().getColor(R.color.Grey));

		TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
		tvMusic.setText(R.string.isMusic);
		Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

		final Switch musicSwitch = (Switch) findViewById(R.id.swMusic);

		TextView tvSpeed = (TextView) findViewById(R.id.tvSpeed);
		tvSpeed.setText(R.string.rhythm);
		Utilities.setFont(tvSpeed, "Montserrat-Light.ttf", this);

		final Spinner spinner = (Spinner) findViewById(R.id.spinner);
		ArrayAdapter adapter = new MyArrayAdapter(this, R.layout.spinner);
		// Spinner positions map to tempos in setExerciseRhythms: 0 is slow, 1 normal, 2 fast and 3
		// random per minute.
		adapter.addAll((Object[]) getResources().getStringArray(R.array.exercisesRhythm));
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		spinner.setAdapter(adapter);

		TextView tvDuration = (TextView) findViewById(R.id.tvDuration);
		tvDuration.setText(R.string.duration);
		Utilities.setFont(tvDuration, "Montserrat-Light.ttf", this);

		tvMinutes = (TextView) findViewById(R.id.tvMinutes);
		tvMinutes.setText("00");
		Utilities.setFont(tvMinutes, "Montserrat-Light.ttf", this);

		tvSeconds = (TextView) findViewById(R.id.tvSeconds);
		// The duration starts at 15 seconds, which is the lowest value ibLess allows.
		tvSeconds.setText("15");
		Utilities.setFont(tvSeconds, "Montserrat-Light.ttf", this);


		final ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
		ibLess.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Integer temp_duration = getCurrentDuration();
				// Only lengths of 20 s or more go down, so the floor is 15 s; for example, 20
				// becomes 15 and 15 stays 15.
				if (temp_duration >= 20){
					temp_duration=  temp_duration - 5;
				}

				// Splits the seconds into zero-padded mm and ss. For example, 45 gives 00 and 45,
				// and 60 gives 01 and 00.
				Integer tempMinutes = (temp_duration)/ 60;
				Integer tempSeconds =temp_duration - (tempMinutes * 60);

				String minutesStr;
				String secondsStr;

				if (tempMinutes < 10){
					minutesStr =  String.valueOf(tempMinutes);
					if (tempMinutes == 0){
						minutesStr = "00";
					} else{
						minutesStr = "0" + tempMinutes;
					}
				} else{
					minutesStr = String.valueOf(tempMinutes);
				}

				if (tempSeconds < 10){
					secondsStr = String.valueOf(tempSeconds);
					if (tempSeconds == 0){
						secondsStr= "00";
					} else{
						secondsStr = "0" + tempSeconds;
					}
				} else{
					secondsStr = String.valueOf(tempSeconds);
				}

				tvMinutes.setText(minutesStr);
				tvSeconds.setText(secondsStr);

			}
		});

		final ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
		ibMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer temp_duration = getCurrentDuration();
				// Only lengths up to 55 s go up, so the ceiling is 60 s, shown as 01:00.
				if (temp_duration <= 55){
					temp_duration=  temp_duration + 5;
				}

				Integer tempMinutes = (temp_duration)/ 60;
				Integer tempSeconds =temp_duration - (tempMinutes * 60);

				String minutesStr;
				String secondsStr;

				if (tempMinutes < 10){
					minutesStr =  String.valueOf(tempMinutes);
					if (tempMinutes == 0){
						minutesStr = "00";
					} else{
						minutesStr = "0" + tempMinutes;
					}
				} else{
					minutesStr = String.valueOf(tempMinutes);
				}

				if (tempSeconds < 10){
					secondsStr = String.valueOf(tempSeconds);
					if (tempSeconds == 0){
						secondsStr= "00";
					} else{
						secondsStr = "0" + tempSeconds;
					}
				} else{
					secondsStr = String.valueOf(tempSeconds);
				}

				tvMinutes.setText(minutesStr);
				tvSeconds.setText(secondsStr);

			}
		});

		buttonStart = (Button) findViewById(R.id.buttonStart);
		buttonStart.setText(R.string.start);
		Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
		buttonStart.setOnClickListener(new OnClickListener() {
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


				// The spinner position is stored rather than its text; setExerciseRhythms maps it
				// to a tempo.
				rhythm = spinner.getSelectedItemPosition();

				int minutes = Integer.valueOf(tvMinutes.getText().toString());
				int seconds = Integer.valueOf(tvSeconds.getText().toString());

				// For example, 00:45 gives 45000 ms and 01:00 gives 60000 ms.
				duration = ((minutes * 60 ) + seconds) * 1000;
				initParameters();
				start();
			}
		});

	}

	/**
	 * Prepares a fresh run: slot tempos, songs and metronomes from the chosen settings, then
	 * cleared counters, shared algorithm state and statistics. It must run after duration, rhythm
	 * and isMetronome are set and before start.
	 */
	private void initParameters(){
		setRhythms();

		counter = 0;
		enableCounter = 0;
		isExerciseCompleted = false;
		isResultSaved = false;

		restartAlgorithmParameters();
		restartStatistics();

	}

	/**
	 * Reads the displayed duration back in seconds, so the text views act as the stored value for
	 * the plus and minus buttons.
	 */
	private int getCurrentDuration(){
		int minutes = Integer.valueOf(tvMinutes.getText().toString());
		int seconds = Integer.valueOf(tvSeconds.getText().toString());
		return Integer.valueOf((minutes * 60 ) + seconds);
	}
	/**
	 * Gives each started minute its own slot, rounding up. For example, 90000 ms is 1 min 30 s and
	 * so gives 2 slots, while 60000 ms gives 1.
	 */
	private void setRhythms() {
		int minutes;

		if (isScheduled) {
			minutes = (duration / 1000) / 60;
			int seconds = ((duration / 1000) - (minutes * 60));

			if (seconds != 0) {
				minutes = minutes + 1;
			}

		} else {
			// Unscheduled runs read the text views instead. For example, 00:15 gives 0 minutes
			// plus 1 for the leftover seconds, so one slot.
			minutes = Integer.parseInt(tvMinutes.getText().toString());
			if (!tvSeconds.getText().toString().equals("00")){ //If there are seconds on the total duration
				minutes = minutes + 1;
			}

		}

		// nChanges must equal the array length, because setSongs and the beat handler's last-slot
		// check rely on it.
		exercisesBPM = new int[minutes];
		nChanges = minutes;

		setExerciseRhythms();
		setSongs();
		setMetronomes();

	}

	/**
	 * Fills one tempo per slot. Scheduled runs use the intent's bpm throughout. Random mode draws
	 * 30, 40 or 50 independently for each minute. Positions 0 to 2 give one fixed tempo, and any
	 * other position keeps 40.
	 */
	private void setExerciseRhythms(){
		// Set the metronome beat period

		if (isScheduled) {
			int bpm = Integer.valueOf(getIntent().getExtras().get("bpm").toString());

			for ( int i =0; i < exercisesBPM.length; i ++){
				exercisesBPM[i] = bpm;
			}

		} else {
			if (rhythm == 3) {
				// Random

				for (int i = 0; i < exercisesBPM.length; i++) {
					Random random = new Random();
					int temp = random.nextInt(3);
					int bpm;

					if (temp == 0) {
						bpm = 30;
					} else if (temp == 1) {
						bpm = 40;
					} else {
						bpm = 50;
					}

					exercisesBPM[i] = bpm;
				}
			} else {
				int bpm = 40; // Normal

				if (rhythm == 0) {
					bpm = 30; // Slow
				} else if (rhythm == 1) {
					bpm = 40; // Normal
				} else if (rhythm == 2) {
					bpm = 50; // Fast
				}

				for (int i = 0; i < exercisesBPM.length; i++) {
					exercisesBPM[i] = bpm;
				}
			}
		}

		// The first slot's tempo is active when the run starts; update moves bpm on for later
		// slots.
		bpm = exercisesBPM[0];
		Constants.SensorInfo.bpm = bpm;
	}


	private void setSongs() {
		songs = new ArrayList<String>();
		// Tracks are picked with replacement, so a track can repeat across slots.
		final String[] music = Constants.Music.music;

		for (int i = 0; i < nChanges; i++) {
			Random random = new Random();
			int index = random.nextInt(music.length);
			songs.add(music[index]);
		}
	}

	/**
	 * The metronome list is rebuilt on every run. Each slot's metronome uses that slot's tempo and
	 * the current isMetronome choice.
	 */
	private void setMetronomes() {

		metronomes = new ArrayList<Metronome>();
		for (int mbpm : exercisesBPM) {
			createNewMetronome(mbpm);
		}
	}


	/* Init sensors */
	private void initService(){
		// Takes the shared service manager and event generator from Constants, registers this
		// activity for sensor callbacks, and swaps in a new streaming listener in place of any
		// earlier one.
		mServiceManager = Constants.Portabiles.mServiceManager;
		mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
		mServiceManager.setSensorCallback(this);
		mServiceManager.setAllSensorCallback(this);
		mSensorEventGenerator.removeSensorEventListener(streamingListener);
		mSensorEventGenerator.addSensorEventListener(streamingListener = new SensorEventListener() {
			@Override
			public void onSensorStateChange(AbstractSensor sensor, SensorState state) {
				// The listener checks the generator's overall state rather than the event's
				// sensor, and it only ever sets the flag to true.
				if (mSensorEventGenerator.getState() == SensorState.STREAMING ){
					Constants.SensorInfo.isSensorsStreaming = true;

				}
			}

			@Override
			public void onSensorMessage(AbstractSensor sensor, SensorMessage message) {
			}
		});
	}


	/**
	 * Resets the shared start timestamp and builds the classifier for this exercise type with the
	 * shared window size. onCreate calls it only when sensors are on.
	 */
	private void initAlgorithm(){

		Constants.Portabiles.startTimestamp = 0.0;

		algorithm = new Algorithms(getApplicationContext(), "HandsH3", Constants.Algorithms.winSize);
	}

	private void setPath() {
		// Result files and renamed sensor files go under a per-user folder when a current user is
		// set, and under the plain hands folder otherwise.
		if (Constants.Files.current_user != "" && Constants.Files.current_user != null) {
			Constants.Files.filepath = "HOOP/motor/upperlimbs/hands/" + Constants.Files.current_user;
		} else {
			Constants.Files.filepath = "HOOP/motor/upperlimbs/hands";
		}
	}

	private void setParameters() {
		// Shared exercise type. It is set again on every instruction screen and on every repeat.
		Constants.Algorithms.exerciseType = "HandsH3";
	}

	/**
	 * Builds the three instruction pages of the current phase: an intro, then a face-up step and a
	 * face-down step for the right hand in phase 0 or the left hand in phase 1. The page order
	 * must match setVoiceInstructions, which speaks by position.
	 */
	private void setInstructions() {
		Bundle args1 = new Bundle();
		final Bundle args2 = new Bundle();
		final Bundle args3 = new Bundle();

		// Intro instruction
		args1.putInt("title", R.string.ht3_instructions);
		args1.putInt("instruction", R.string.hands_initial);
		args1.putInt("leftImage", R.drawable.lefthandinstruction1);
		args1.putInt("rightImage", R.drawable.righthandinstruction1);
		HandsTrainingInstruction instruction1 = new HandsTrainingInstruction();
		instruction1.setArguments(args1);

		// Flip hand with face up
		args2.putInt("title", R.string.ht3_instructions);
		if (phase == 0) {
			args2.putInt("instruction", R.string.hands_faceup_right_hand);
			args2.putInt("leftImage", R.drawable.lefthandinstruction1);
			args2.putInt("rightImage", R.drawable.rightpalminstruction2);
		} else {
			args2.putInt("instruction", R.string.hands_faceup_left_hand);
			args2.putInt("leftImage", R.drawable.leftpalminstruction2);
			args2.putInt("rightImage", R.drawable.righthandinstruction1);
		}
		HandsTrainingInstruction instruction2 = new HandsTrainingInstruction();
		instruction2.setArguments(args2);

		// Flip hand with face down
		args3.putInt("title", R.string.ht3_instructions);
		if (phase == 0) {
			args3.putInt("instruction", R.string.hands_facedown_right_hand);
			args3.putInt("leftImage", R.drawable.lefthandinstruction1);
			args3.putInt("rightImage", R.drawable.righthandinstruction1);
		} else {
			args3.putInt("instruction", R.string.hands_facedown_left_hand);
			args3.putInt("leftImage", R.drawable.lefthandinstruction1);
			args3.putInt("rightImage", R.drawable.righthandinstruction1);
		}
		HandsTrainingInstruction instruction3 = new HandsTrainingInstruction();
		instruction3.setArguments(args3);

		fragments.add(instruction1);
		fragments.add(instruction2);
		fragments.add(instruction3);
	}

	/**
	 * Builds the exercise screen. It only wires up views and listeners; the countdown starts from
	 * the play button.
	 */
	private void start() {

		try{
			setContentView(R.layout.hand_movement_exercise);


			// Timers
			playButton = (Button) findViewById(R.id.buttonPlayStop);
			Utilities.setFont(playButton, "Montserrat-Light.ttf", this);
			playButton.setText(R.string.start);


			buttonBack = (Button) findViewById(R.id.buttonBack);
			Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
			// Leaving from the exercise screen stops sound and streaming, records the current run,
			// writes the file when storage is on, moves the sensor files, and returns to the menu
			// or to recommendations.
			buttonBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (speak != null){
						speak.shutdown();
					}

					if (metronome != null) {
						Iterator<Metronome> i = metronomes.iterator();
						while (i.hasNext()) {
							Metronome m = i.next();
							m.pause();
						}
					}

					if (tones != null ) {
						tones.stopTone();
					}


					if (mediaPlayer != null) {
						mediaPlayer.stop();
					}

					isExerciseCompleted = false;

					if (Constants.SensorInfo.useSensors == "Yes"){
						mServiceManager.stopStreaming();
					}


					// A row is recorded only when both shared BPM lists exist; restartStatistics
					// creates them whenever initParameters runs.
					if (Constants.Statistics.leftBPM != null && Constants.Statistics.rightBPM != null){
						getTestResult();
					}
					if (preferences.getMotorStorage()) {
						writeFile(getFilenameExercise(), header,
								"motor", "upperlimbs", "hands");
					}

					if (Constants.SensorInfo.useSensors == "Yes"){
						moveSensorsFiles();
					}



					// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of
					// the target from the back stack, and the EXIT extra travels with the intent.
					if (isScheduled) {
						Intent intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("EXIT", true);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("EXIT", true);
						startActivity(intent);
						finish();
					}
				}
			});
			// Feedback
			feedback = (TextView) findViewById(R.id.tvFeedback);
			timeFeedback = (TextView) findViewById(R.id.tvTimeFeedback);
			tvTimer = (TextView) findViewById(R.id.tvTimer);
			Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

			playButton.setOnClickListener(playButtonListener);

			this.imagesLeft = (ImageView) findViewById(R.id.imgInstructions1);
			this.imagesRight = (ImageView) findViewById(R.id.imgInstructions2);
			// Shows the start pose, picture index 0, for both hands.
			if (nMovements != 0){
				this.imagesLeft.setBackgroundResource(this.moveInstructionLeft[0]);
				this.imagesRight.setBackgroundResource(this.moveInstructionRight[0]);
			}

		} catch (Exception e) {
			Log.v(LOGGER_TAG,"Exception: "+ e.toString());
		}
	}

	/* Start exercise */
	private void startExercise() {

		// Buttons
		playButton.setBackgroundResource(R.drawable.button_round_stop);
		// While the button is disabled, a second tap cannot end the run; onTick enables it again
		// after five ticks.
		playButton.setEnabled(false);
		playButton.setText(R.string.finish);

		// restart cancels any earlier countdown and starts the music and the delayed metronome
		// before isPlay lets beat messages move the pictures.
		restart();
		isPlay = true;
		Constants.Algorithms.isExerciseStarted = true;

		if (Constants.SensorInfo.useSensors == "Yes") {

			mSensorEventGenerator.removeSensorEventListener(connectionLostListener);
			// Clearing both names when the connection is lost makes later result rows report the
			// sensors as not connected.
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

		// Counts down the full duration across all slots. Slot changes happen in the beat handler,
		// not here.
		timer = new CountDownTimer(duration, REFRESH_TIMER_MILLISECONDS){
			public void onTick(long millisUntilFinished){
				// For example, 75000 ms left gives 75 s and 1 minute, shown as 01:15.
				int seconds = (int) (millisUntilFinished / 1000);
				int minutes = seconds / 60;

				String minutesStr = minutes > 9 ? String.valueOf(minutes) : "0" + String.valueOf(minutes);
				String secondsStr = seconds - minutes * 60 > 9 ? String.valueOf(seconds - minutes * 60) : "0" + String.valueOf(seconds - minutes * 60);
				String timer = minutesStr + ":" + secondsStr;

				tvTimer.setText(timer);
				enableCounter++;

				if(enableCounter == DISABLE_TIME_MILLISECONDS){
					playButton.setEnabled(true);
				}
			}
			public void onFinish(){

				// Pauses every slot's metronome, because index may point at any of them.
				Iterator<Metronome> i = metronomes.iterator();
				while (i.hasNext()) {
					Metronome m = i.next();
					m.pause();
				}

				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}

				if (metronome != null) {
					metronome.pause();
				}

				// Marks the run as completed before its last row is recorded.
				isExerciseCompleted = true;
				getTestResult();

				enableCounter = 0;

				// With maxPhase 2, phase 0 goes on to the phase result screen. Phase 1 closes the
				// test after stopping streaming, writing the file and moving the sensor files.
				if(phase < maxPhase -1 ) {
					finishPhase();
				} else{
					if (Constants.SensorInfo.useSensors == "Yes"){
						mServiceManager.stopStreaming();
					}
					if (preferences.getMotorStorage()) {
						writeFile(getFilenameExercise(), header,
								"motor", "upperlimbs", "hands");
					}
					if (Constants.SensorInfo.useSensors == "Yes"){
						moveSensorsFiles();
					}
					finishTest();
				}
			}
		}.start();
	}

	/* Restart feedback exercise */
	private void restart() {
		// Starts the sound for the current slot: music immediately, and the slot's metronome after
		// DELAY_TIME_START_METRONOME through a fresh launcher. Cancelling the old countdown first
		// means a restart does not leave two timers running.
		init();
		timerCounter = 0;

		if(isMusic){
			playSong();
		}

		metronome = metronomes.get(index);
		metronomeLauncher = new launchMetronome();


		// A single-tick timer used only as a delay; only onFinish does any work.
		new CountDownTimer(DELAY_TIME_START_METRONOME,DELAY_TIME_START_METRONOME) {
			@Override
			public void onTick(long millisUntilFinished) {

			}
			@Override
			public void onFinish() {
				metronomeLauncher.execute();
			}
		}.start();
	}

	/* Init feedback exercise */
	private void init() {
		// Cancels the stored countdown if one exists, so it cannot tick or finish the run after a
		// new start.
		if(timer != null) {
			timer.cancel();
		}
	}

	private void setMoves() {
		// Sets the phase layout: two phases with two alternating pictures. Each array holds the
		// start pose at 0 and the beat pictures at 1 and 2. Only the trained hand changes, while
		// the other hand shows its start pose in every frame.
		maxPhase = 2;
		nMovements = 2;

		if (phase == 0) {
			this.moveInstructionLeft = new int[]{R.drawable.lefthandmove1,R.drawable.lefthandmove1,R.drawable.lefthandmove1};
			this.moveInstructionRight = new int[]{R.drawable.righthandmove1,R.drawable.rightpalmmove2,R.drawable.righthandmove1};
		} else {
			this.moveInstructionLeft = new int[]{R.drawable.lefthandmove1,R.drawable.leftpalmmove2,R.drawable.lefthandmove1};
			this.moveInstructionRight = new int[]{R.drawable.righthandmove1,R.drawable.righthandmove1,R.drawable.righthandmove1};
		}
	}

	/**
	 * Picks the trained hand's counts for the result screen: the right side in phase 0 and the
	 * left in phase 1. totalTimes refers to the shared list itself.
	 */
	private void updateTotalResults() {
		if (phase == 0) {
			this.totalMovements = Constants.Algorithms.countOfMovementsR;
			this.totalTimes = Constants.Statistics.rightBPM;
		} else {
			this.totalMovements = Constants.Algorithms.countOfMovementsL;
			this.totalTimes = Constants.Statistics.leftBPM;
		}
	}

	/**
	 * Ends a run early from the stop button. It silences everything, records the partial run with
	 * isExerciseCompleted false, and then moves on to the phase or test result screen, just as the
	 * end of the countdown does.
	 */
	private void finishExercise() {
		playButton.setBackgroundResource(R.drawable.button_round_play);
		Iterator<Metronome> i = metronomes.iterator();
		while(i.hasNext()) {
			Metronome m = i.next();
			m.pause();
		}

		if (timer != null) {
			timer.cancel();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}

		isPlay = false;
		isExerciseCompleted = false;
		Constants.Algorithms.isExerciseStarted = false;

		getTestResult();


		if(phase < maxPhase - 1 ) { //Next phase
			finishPhase();
		} else{ //All phases completed

			if (Constants.SensorInfo.useSensors == "Yes"){
				mServiceManager.stopStreaming();
			}
			if (preferences.getMotorStorage()) {
				writeFile(getFilenameExercise(), header,
						"motor", "upperlimbs", "hands");
			}


			if (Constants.SensorInfo.useSensors == "Yes"){
				moveSensorsFiles();
				// On the last phase, the service manager and generator are stored back into
				// Constants and the streaming flag is cleared.
				Constants.Portabiles.mServiceManager = mServiceManager;
				Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
				Constants.SensorInfo.isSensorsStreaming = false;

			}
			finishTest();
		}
	}

	/**
	 * Appends one CSV row to results for the current slot or run: the settings, both sides'
	 * counters, each side's mean BPM to two decimals, sensor connection and completion. It runs at
	 * each slot change, at the end of the countdown, on an early stop and when leaving.
	 */
	private void getTestResult() {
		this.updateTotalResults();
		double[] leftArr = new double[Constants.Statistics.leftBPM.size()];
		for (int i = 0; i < Constants.Statistics.leftBPM.size(); i++) {
			leftArr[i] = Constants.Statistics.leftBPM.get(i);
		}
		Statistics leftStats = new Statistics(leftArr);
		double leftBPMAverage = leftStats.getMean();

		// Locale.ENGLISH keeps a dot as the decimal separator, so the value cannot add a stray
		// comma to the comma-separated row.
		String leftBPMAverageStr = String.format(Locale.ENGLISH, "%.2f", leftBPMAverage);

		double[] rightArr = new double[Constants.Statistics.rightBPM.size()];
		for (int i=0; i<Constants.Statistics.rightBPM.size();i++){
			rightArr[i] = Constants.Statistics.rightBPM.get(i);
		}
		Statistics rightStats = new Statistics(rightArr);
		double rightBPMAverage = rightStats.getMean();

		String rightBPMAverageStr = String.format(Locale.ENGLISH, "%.2f", rightBPMAverage);

		StringBuilder stringBuilder = new StringBuilder();

		// Timestamp with milliseconds and a zone offset, using the device's default locale and
		// time zone.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
		// A side counts as connected when a sensor name is stored for it. startExercise's
		// connection-lost listener blanks both names.
		boolean isLeftConnected = (Constants.SensorInfo.nameLeftSensor != "" && Constants.SensorInfo.nameLeftSensor != null);
		boolean isRightConnected = (Constants.SensorInfo.nameRightSensor != "" && Constants.SensorInfo.nameRightSensor != null);

		// Values follow the header order. The duration column is the current slot's length from
		// getDurationChange.
		stringBuilder
				.append(timestamp + ", ")
				.append(Integer.toString(phase) + ", ")
				.append(bpm + ", ")
				.append(getDurationChange() + ", ")
				.append(Boolean.toString(isMetronome) + ", ")
				.append(Boolean.toString(isMusic) + ", ")
				.append(Constants.Algorithms.countOfMovementsL + ", ")
				.append(Constants.Statistics.nLeftCorrectOutOfTime + ", ")
				.append(Constants.Statistics.nLeftWrongMovementCounter + ", ")
				.append(Constants.Statistics.nLeftErrorsOutOfTime + ", ")
				.append(Constants.Algorithms.countOfMovementsR + ", ")
				.append(Constants.Statistics.nRightCorrectOutOfTime + ", ")
				.append(Constants.Statistics.nRightWrongMovementCounter + ", ")
				.append(Constants.Statistics.nRightErrorsOutOfTime + ", ")
				.append(leftBPMAverageStr + ", ")
				.append(rightBPMAverageStr + ", ")
				.append(Boolean.toString(isLeftConnected) +  ", " )
				.append(Boolean.toString(isRightConnected) +  ", " )
				.append(Boolean.toString(isExerciseCompleted) + ",")
				.append(Boolean.toString(isScheduled) + "\r\n");

		results.add(String.valueOf(stringBuilder));
	}

	private String getFilenameExercise() {
		// A new name is built on each call: H3_, then the time to the second with underscores,
		// then the fixed test suffix.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String date = dateFormat.format(Calendar.getInstance().getTime());

		return "H3_" + date + "_" + test;
	}

	/**
	 * Chooses the result text and, as a side effect, stores new best values. With sensors on, it
	 * compares this phase's count and the mean of totalTimes against the last and best stored
	 * values. A later match overrides an earlier one, so a new record wins over a result that only
	 * beats the last run. Without sensors it returns the plain end message.
	 */
	private String getFeedbackMessage() {

		String feedback = getResources().getString(R.string.endTestMessage);

		if (Constants.SensorInfo.useSensors == "Yes"){

			double[] doubleArray = new double[totalTimes.size()];
			for (int i = 0; i < totalTimes.size(); i++) {
				doubleArray[i] = totalTimes.get(i).doubleValue();
			}
			Statistics statistics = new Statistics(doubleArray);
			float totalTimesTemp = (float) statistics.getMean();

			if (phase == 0) {
				if ((totalMovements > preferences.getLastCorrectsResultRightH3Phase1()) ||
						(totalTimesTemp < preferences.getLastMRTResultRightH3Phase1())) {
					feedback = getResources().getString(R.string.feedback_newBestResult);
				}
				// Ties count as a new record here and overwrite the stored best, whereas
				// getFeedbackImage uses strict comparisons.
				if (totalMovements >= preferences.getBestCorrectsResultRightH3Phase1()) {
					preferences.setBestCorrectsResultRightH3Phase1(totalMovements);
					feedback = getResources().getString(R.string.feedback_newRecord);
				}
				if (totalTimesTemp <= preferences.getBestMRTResultRightH3Phase1()) {
					preferences.setBestMRTResultRightH3Phase1(totalTimesTemp);
					feedback = getResources().getString(R.string.feedback_newRecord);
				}
			} else {
				if ((totalMovements > preferences.getLastCorrectResultLeftH3Phase2()) ||
						(totalTimesTemp < preferences.getLastMRTResultLeftH3Phase2())) {
					feedback = getResources().getString(R.string.feedback_newBestResult);
				}
				if (totalMovements >= preferences.getBestCorrectResultLeftH3Phase2()) {
					preferences.setBestCorrectResultLeftH3Phase2(totalMovements);
					feedback = getResources().getString(R.string.feedback_newRecord);
				}
				if (totalTimesTemp <= preferences.getBestMRTResultLeftH3Phase2()) {
					preferences.setBestMRTResultLeftH3Phase2(totalTimesTemp);
					feedback = getResources().getString(R.string.feedback_newRecord);
				}
			}

		}

		return feedback;
	}

	/**
	 * Chooses the result icon from the same comparisons but only reads the preferences. It shows a
	 * clap by default, a diploma when the result beats the last run, and an award when it is
	 * strictly better than the best.
	 */
	private int getFeedbackImage() {
		Integer feedbackImage = R.drawable.clap;

		if (Constants.SensorInfo.useSensors == "Yes"){

			double[] doubleArray = new double[totalTimes.size()];
			for (int i = 0; i < totalTimes.size(); i++) {
				doubleArray[i] = totalTimes.get(i).doubleValue();
			}
			Statistics statistics = new Statistics(doubleArray);
			float totalTimesTemp = (float) statistics.getMean();

			if (phase == 0) {
				if (totalMovements > preferences.getLastCorrectsResultRightH3Phase1() ||
						(totalTimesTemp < preferences.getLastMRTResultRightH3Phase1())) {
					feedbackImage = R.drawable.icon_diploma;
				}
				if (totalMovements > preferences.getBestCorrectsResultRightH3Phase1() ||
						totalTimesTemp < preferences.getBestMRTResultRightH3Phase1()) {
					feedbackImage = R.drawable.icon_award;
				}
			} else {
				if (totalMovements > preferences.getLastCorrectResultLeftH3Phase2() ||
						(totalTimesTemp < preferences.getLastMRTResultLeftH3Phase2())) {
					feedbackImage = R.drawable.icon_diploma;
				}
				if (totalMovements > preferences.getBestCorrectResultLeftH3Phase2() ||
						totalTimesTemp < preferences.getBestMRTResultLeftH3Phase2()) {
					feedbackImage = R.drawable.icon_award;
				}
			}
		}

		return feedbackImage;
	}

	/**
	 * Stores this phase's count and mean as the last result, which the next run's feedback
	 * compares against. It runs after the feedback choice, so that choice still sees the previous
	 * run.
	 */
	private void updateLastResults() {
		if (phase == 0) {
			preferences.setLastCorrectsResultRightH3Phase1(totalMovements);

		} else {
			preferences.setLastCorrectResultLeftH3Phase2(totalMovements);
		}

		double[] doubleArray = new double[totalTimes.size()];
		for (int i = 0; i < totalTimes.size(); i++) {
			doubleArray[i] = totalTimes.get(i).doubleValue();
		}

		Statistics statistics = new Statistics(doubleArray);
		if (phase == 0) {
			preferences.setLastMRTResultRightH3Phase1((float) statistics.getMean());
		} else {
			preferences.setLastMRTResultLeftH3Phase2((float) statistics.getMean());
		}
	}


	/**
	 * Length of the current slot in ms: a full minute, except for a shorter final slot. With
	 * duration 90000, slot 0 gives 60000 and slot 1 gives 90000-60000 = 30000.
	 */
	private int getDurationChange(){
		if (duration - (index +1)*60000 < 0 ){
			return (duration - index*60000);
		} else {
			return 60000;
		}
	}

	/**
	 * Moves the two raw sensor recordings from the shared motor folder into this exercise's
	 * folder, prefixing each with H3 and its side. The side comes from the part of the file name
	 * before the first underscore. If file 1 starts with the left sensor's name, it is the left
	 * file and file 2 is the right; otherwise it is the other way round.
	 */
	private void moveSensorsFiles(){

		String FOLDERPATH = Environment.getExternalStorageDirectory() + "/HOOP/motor/";
		String FOLDERPATH2 = Environment.getExternalStorageDirectory() + "/"+  Constants.Files.filepath;

		File srcFile1 = new File(FOLDERPATH, Constants.Files.filename1);
		File srcFile2 = new File(FOLDERPATH, Constants.Files.filename2);

		String prefix1 = Constants.Files.filename1.split("_") [0];
		String prefix2 = Constants.Files.filename2.split("_") [0];

		String rFilename1, lFilename2;

		if (Constants.SensorInfo.nameLeftSensor.equals(prefix1)){
			rFilename1 = "H3_Left_" + Constants.Files.filename1;
			lFilename2= "H3_Right_" + Constants.Files.filename2;
		}else{
			rFilename1 = "H3_Right_" + Constants.Files.filename1;
			lFilename2= "H3_Left_" + Constants.Files.filename2;
		}

		// A recording that does not exist is skipped.
		if (srcFile1.exists()) {
			srcFile1.renameTo(new File(FOLDERPATH2, rFilename1));
		}
		if (srcFile2.exists()) {
			srcFile2.renameTo(new File(FOLDERPATH2, lFilename2));
		}

	}

	/**
	 * Resets the shared algorithm state before each run. hasNext is true only for phase 0, the
	 * phase that has another after it.
	 */
	private void restartAlgorithmParameters(){
		Constants.Algorithms.isFirstTimestampCollected=false;

		Constants.Algorithms.textView_exercise_feedback = "";
		Constants.Algorithms.textView_time_feedback = "";

		Constants.SensorData.flag_first_left=true;
		Constants.SensorData.flag_first_right=true;

		Constants.Algorithms.last_beep_time=0;
		Constants.Algorithms.last_movementOK_time=0;
		Constants.Algorithms.last_tts =0;
		Constants.Algorithms.movement_ask=0;
		Constants.Algorithms.missed_beeps_counter=0;
		Constants.Algorithms.ok_movements_counter=0;
		Constants.Algorithms.wrong_movements_counter=0;
		Constants.Algorithms.isAlgorithmInit=false;
		Constants.Algorithms.min_reaction_time=1;
		Constants.Algorithms.max_reaction_time=15;

		if (phase == 0){
			Constants.Algorithms.hasNext=true;
		} else {
			Constants.Algorithms.hasNext=false;
		}
	}

	/**
	 * Zeros both sides' counters and gives the shared BPM lists and totalTimes fresh empty lists,
	 * so an earlier run's values are not counted in this one.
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

		Constants.Statistics.leftBPM = new ArrayList<Double>();
		Constants.Statistics.rightBPM= new ArrayList<Double>();
		Constants.Statistics.nRightWrongMovementCounter = 0;
		Constants.Statistics.nLeftWrongMovementCounter = 0;

		totalMovements = 0;
		totalTimes = new ArrayList<Double>();
	}

	/**
	 * Runs the whole test again from phase 0 from the final screen, without the instruction pages.
	 * It re-reads the scheduling, restarts the streaming that the end of the test stopped, and
	 * goes to the settings screen, or straight to the exercise screen when scheduled.
	 */
	private void restartExercise(){
		checkIsScheduled();
		phase = 0;
		setMoves();
		setPath();
		setParameters();

		isPlay = false;

		if (Constants.SensorInfo.useSensors == "Yes"){
			mServiceManager.startStreaming();
			Constants.SensorInfo.isSensorsStreaming = true;
		}

		index = 0;

		restartAlgorithmParameters();
		restartStatistics();

		if (isScheduled) {
			initParameters();
			start();
		} else {
			selectPreferences();
		}
	}

	/**
	 * Shows the result of phase 0 and offers only the next-phase button. isResultSaved marks that
	 * the phase's row is already in results.
	 */
	private void finishPhase() {
		isResultSaved = true;
		setContentView(R.layout.activity_end_test);

		ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);

		// The image is chosen before getFeedbackMessage runs, because the message may overwrite
		// the stored best values that the image compares against strictly.
		imgInstruction.setBackgroundResource(getFeedbackImage());

		TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
		String textMessage = getFeedbackMessage();
		tvMessage.setText(textMessage);
		Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

		if (Constants.SensorInfo.useSensors == "Yes"){
			// Last results are stored only after both feedback choices, since both compare against
			// the previous run.
			updateLastResults();
		}

		Button tvButtonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
		tvButtonNewOrNextTest.setText(R.string.buttonNextPhase);
		Utilities.setFont(tvButtonNewOrNextTest, "Montserrat-Light.ttf", this);
		tvButtonNewOrNextTest.setVisibility(View.INVISIBLE);

		Button tvButtonEndExit = (Button) findViewById(R.id.buttonEndExit);
		tvButtonEndExit.setText(R.string.buttonNextPhase);
		Utilities.setFont(tvButtonEndExit, "Montserrat-Light.ttf",this);
		tvButtonEndExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next phase starts from its own instruction screen with index back at the
				// first slot. The start button there leads through the settings again, or straight
				// on when scheduled.
				phase++;
				isPlay = false;
				index = 0;

				if(phase >= maxPhase) {
					finishTest();
				} else {

					infoTest();
				}
			}
		});
	}

	/**
	 * Shows the final result screen for the last phase with two choices. The user can repeat the
	 * test through restartExercise, or leave for the exercise list, or for the recommendations
	 * screen when scheduled.
	 */
	private void finishTest() {

		try{
			isResultSaved = true;
			setContentView(R.layout.activity_end_test);

			ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
			imgInstruction.setBackgroundResource(getFeedbackImage());

			TextView tvMessage = (TextView) findViewById(R.id.tvFinalMessage);
			String textMessage = getFeedbackMessage();
			tvMessage.setText(textMessage);
			Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

			if (Constants.SensorInfo.useSensors == "Yes"){
				updateLastResults();
			}

			Button tvButtonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
			tvButtonNewOrNextTest.setText(R.string.buttonRepeatTestMessage);
			Utilities.setFont(tvButtonNewOrNextTest, "Montserrat-Light.ttf", this);
			tvButtonNewOrNextTest.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					restartExercise();
				}
			});

			Button tvButtonEndExit = (Button) findViewById(R.id.buttonEndExit);
			tvButtonEndExit.setText(R.string.buttonNewTestMessage);
			Utilities.setFont(tvButtonEndExit, "Montserrat-Light.ttf",this);
			tvButtonEndExit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Leaving clears the shared sensor names and the streaming and connected
					// flags, and stores the service objects back into Constants.
					if (Constants.SensorInfo.useSensors == "Yes") {
						Constants.Portabiles.mServiceManager = mServiceManager;
						Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;
						Constants.SensorInfo.nameRightSensor = "";
						Constants.SensorInfo.nameLeftSensor = "";
						Constants.SensorInfo.isSensorsStreaming = false;
						Constants.SensorInfo.isSensorsConnected = false;
					}

					if (isScheduled) {
						Intent intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
						startActivity(intent);
						finish();
					} else {
						Intent intent = new Intent(getApplicationContext(), ExercisesActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/* Paint dots */
	private void setDots(int currentPage) {
		// Builds one filled circle for the current page and a hollow one for each other page; for
		// example, page 1 of 3 gives hollow, filled, hollow, each padded with spaces.
		String dots = "";
		for (int i = 0; i < fragments.size(); i++) {
			if (i == currentPage) {
				dots += " \u25CF ";
			} else {
				dots += " \u25CB ";
			}
		}
		tvDots.setText(dots);
	}


	/**
	 * Serves pages straight from fragments. infoTest builds a new adapter each time it rebuilds
	 * the list.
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

	/* Read instructions with text to speech */
	private void setVoiceInstructions(int pos) {
		// Speaks the text of the page at pos, in the same order as setInstructions, silencing the
		// previous speech first. Positions outside 0 to 2 say nothing.
		if (pos == 0) {
			speak.silence();
			speak.speakFlush(getResources().getString(R.string.hands_initial));
		}

		if (pos == 1) {
			speak.silence();
			if (phase == 0) {
				speak.speakFlush(getResources().getString(R.string.hands_faceup_right_hand));
			} else {
				speak.speakFlush(getResources().getString(R.string.hands_faceup_left_hand));
			}
		}

		if (pos == 2) {
			speak.silence();
			if (phase == 0) {
				speak.speakFlush(getResources().getString(R.string.hands_facedown_right_hand));
			} else {
				speak.speakFlush(getResources().getString(R.string.hands_facedown_left_hand));
			}
		}
	}

	/* Add element to metronome array*/
	private void createNewMetronome(int bpm) {

		// Each metronome gets its own beat handler. With the metronome option off, both sound
		// values are 0.0, but the metronome is still built with a handler and later played like an
		// audible one.
		Metronome aux = new Metronome(50, bpm);
		aux.setmHandler(getHandler());
		if(isMetronome){
			aux.setBeatSound(500.0);
			aux.setSound(500.0);
		}else{
			aux.setBeatSound(0.0);
			aux.setSound(0.0);
		}
		metronomes.add(aux);
	}

	/**
	 * Matches MediaPlayer's completion callback. On a new thread, it pauses the current metronome,
	 * waits until the field has been cleared to null, and then installs a silent metronome at the
	 * current tempo.
	 */
	public void onCompletion(MediaPlayer mp) {
		Thread player = new Thread(new Runnable() {
			public void run() {
				if (metronome != null) {
					metronome.pause();
					while (metronome != null) {
					}
				}
				metronome = new Metronome(440, bpm);
				metronome.setmHandler(getHandler());
				metronome.setBeatSound(0.0);
				metronome.setSound(0.0);
			}
		});
		player.start();


	}


	/* Metronome */
	private Handler getHandler() {
		// Builds the handler that a metronome posts each beat to. While a run plays, each message
		// advances counter, updates both hand pictures and the feedback texts, and counts beats in
		// the slot. After bpm beats, which is one minute at that tempo, update moves to the next
		// slot unless this is the last one. At 40 bpm, for example, the pictures alternate 1, 2,
		// 1, 2 and the 40th beat switches slots.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.e("BEEP", "BEEP");
				beep = false;
				if (isPlay) {
					counterAux++;
					// counterAux is reset as soon as it reaches 1, so counter advances on every
					// beat.
					if (counterAux == 1){
						counter++;
						counterAux = 0;
					}

					// With nMovements 2, the index cycles 1, 2, 1, 2 and never reaches 3, which
					// keeps it inside the three-picture arrays.
					if (counter > nMovements ){
						counter= 1;
					}


					if (nMovements != 0){
						imagesLeft.setBackgroundResource(moveInstructionLeft[counter]);
						imagesRight.setBackgroundResource(moveInstructionRight[counter]);
					}

					feedback.setText(Constants.Algorithms.textView_exercise_feedback);
					timeFeedback.setText(Constants.Algorithms.textView_time_feedback);

					timerCounter++;
					// bpm beats take one minute, so this marks the end of a one-minute slot; the
					// last slot instead ends with the countdown.
					if (timerCounter == bpm) {
						if (isPlay && (index < nChanges - 1)) {
							update();
						}
					}
				}
				// Half a beat period later
				new Handler().postDelayed(new Runnable() {
					// For example, at 40 bpm the period is 1500 ms, so beep becomes true 750 ms
					// after the beat.
					@Override
					public void run() {
						beep = true;
					}
				},((60*1000)/bpm)/2);

			}
		};

		return handler;
	}

	/* Music */
	private void playSong() {

		// Starts the current slot's song at half volume after releasing the previous player. The
		// track name is resolved with getIdentifier and no default type, so it must include its
		// resource type.
		if(mediaPlayer == null){
			mediaPlayer =  new MediaPlayer();
		}

		String track = songs.get(index);
		mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(track, null, getPackageName()));
		mediaPlayer.setVolume(0.5f, 0.5f);
		mediaPlayer.start();
	}

	/* Metronome BPM */
	private void update() {

		// Switches to the next one-minute slot. It records the finished slot as completed, stops
		// its metronome and launcher, advances index, changes song and tempo, and launches the
		// next slot's metronome after the usual delay. Callers must keep index below nChanges - 1
		// so that exercisesBPM[index] stays in range.
		isExerciseCompleted = true;
		getTestResult();

		if(metronome != null) {
			metronome.pause();
		}
		if (metronomeLauncher != null){
			metronomeLauncher.cancel();
		}

		index++;

		if (mediaPlayer != null){
			mediaPlayer.stop();
		}

		if(isMusic){
			playSong();
		}
		bpm = exercisesBPM[index];
		Constants.SensorInfo.bpm = bpm;
		metronome = metronomes.get(index);
		metronomeLauncher = new launchMetronome();
		new CountDownTimer(DELAY_TIME_START_METRONOME,DELAY_TIME_START_METRONOME) {
			@Override
			public void onTick(long millisUntilFinished) {

			}
			@Override
			public void onFinish() {
				metronomeLauncher.execute();
			}
		}.start();

		// Beat counting starts again for the new slot.
		timerCounter = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Scheduling is read first, because infoTest's start button depends on it. The classifier
		// is built only with sensors on.
		super.onCreate(savedInstanceState);
		try{
			checkIsScheduled();
			if (Constants.SensorInfo.useSensors == "Yes") {
				initAlgorithm();
			}
			infoTest();
		} catch(Exception e){
			Log.v(LOGGER_TAG,"Exception: "+ e.toString());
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

		if (speak != null){
			speak.shutdown();
		}

		if(timer != null) {
			timer.cancel();
		}

		if (metronome != null) {
			Iterator<Metronome> i = metronomes.iterator();
			while(i.hasNext()) {
				Metronome m = i.next();
				m.pause();
			}
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			// Release frees the player's native resources, and the field is set to null so the
			// released object is not reused.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Spinner adapter that loads the light font from assets for each row it returns, in both the
	 * closed view and the drop-down view.
	 */
	private class MyArrayAdapter extends ArrayAdapter{

		public MyArrayAdapter(Context context, int textViewResourceId){
			super(context, textViewResourceId);
		}

		@Override
		public TextView getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView vTemp = (TextView) v;
			vTemp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
			return vTemp;
		}
		@Override
		public TextView getDropDownView(int position, View convertView, ViewGroup parent){
			View v = super.getView(position, convertView, parent);
			TextView vTemp = (TextView) v;
			vTemp.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
			return vTemp;
		}
	}


	@Override
	public void onAllSensorsDisconnected() {
		// Marks the generator as disconnected and clears both time offsets, so the next streaming
		// start begins from zero.
		mSensorEventGenerator.setState(SensorState.DISCONNECTED);

		offset = 0;
		pauseOffset = 0;

	}


	@Override
	public void onAllSensorsConnected() {
		mSensorEventGenerator.setState(SensorState.CONNECTED);

		// Sensor logging follows the shared write switch each time all sensors connect.
		if (Constants.Portabiles.mEnableWriting){
			mServiceManager.enableLogging();
		} else {
			mServiceManager.disableLogging();
		}
	}


	@Override
	public void onAllSensorsStreaming() {
		// offset keeps the first streaming start. After a stop, pauseOffset holds the stop time;
		// on resume it becomes the gap plus the earlier pauses. For example, 2000 ms of earlier
		// pauses and a 3000 ms gap give 5000.
		if (offset == 0) {
			offset = System.currentTimeMillis();
		}
		if (pauseOffset != 0) {
			pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
		}
		mSensorEventGenerator.setState(SensorState.STREAMING);
	}


	@Override
	public void onSensorDisconnected(AbstractSensor sensor) {

	}

	@Override
	public void onScanResult(boolean finished) {

		// A finished scan moves the generator to connecting; an unfinished result disconnects the
		// sensors.
		if (finished) {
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
		// When streaming stops, the running pause total is kept in oldPauseOffset and the stop
		// time is recorded for the next resume.
		mSensorEventGenerator.setState(SensorState.CONNECTED);

		oldPauseOffset = pauseOffset;
		pauseOffset = System.currentTimeMillis();
	}


	@Override
	public void onMessageReceived(AbstractSensor sensor, Object... params) {
		// Only battery level changes are passed on to the generator's listeners; other messages
		// are dropped.
		if (params[0] instanceof SensorMessage) {
			SensorMessage status = (SensorMessage)params[0];

			switch(status) {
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

		// Passes a single sensor's connection on to the generator's listeners.
		mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handles the outcome of the Bluetooth enable request with this code. A refusal shows a
		// toast and leaves isBlePermission unchanged.
		switch (requestCode) {
			case 47789:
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
				break;
			default:
				break;
		}
	}


	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			@NonNull String[] permissions,
			@NonNull int[] grantResults
	) {
		// Only the first permission result is checked. A denied location permission gets an
		// explanatory toast, and other denials show nothing.
		if (requestCode == 61453) {
			if (grantResults.length == 0) {
				Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
			} else {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					String errorMsg = "";
					if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) ||
							Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])
							) {
						errorMsg = "Android versions >= 6.0 need location access for scanning for BLE devices!";
					}
					if (!errorMsg.equals("")) {
						Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Constants.SensorInfo.isBlePermission = true;
				}
			}
		}
	}

	@Override
	public void onClick(View v) {


	}


	@Override
	public void onSensorConnectionLost(AbstractSensor sensor) {
		// Shows a toast, sets the generator's state to connection lost, and disconnects the
		// sensors.
		Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();

		mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
		mServiceManager.disconnectSensors();

	}


	@Override
	public void onDataReceived(HoopSensor.HoopDataFrame frame) {
		// Frames are ignored unless sensors are on and the generator reports streaming.
		if (Constants.SensorInfo.useSensors != "Yes") return;
		if (mSensorEventGenerator.getState() != SensorState.STREAMING) return;

		// The first frame's timestamp becomes the shared start time for the algorithm.
		if (!isFirstTimestampCollected) {
			Constants.Portabiles.startTimestamp = frame.getTimestamp();
			isFirstTimestampCollected = true;
		}

		float timeStamp = (float) frame.getTimestamp(); //Timestamp

		// The raw axes are swapped, the new Y is negated, and the values are scaled. For example,
		// a raw gyro X of 160 gives gyroY -10, and a raw accel Y of 2000 gives accX 1.0.
		float gyroX = (float) frame.getGyroY() * 0.0625f; //flip gyro X and Y
		float gyroY = (float) -frame.getGyroX() * 0.0625f; //flip gyro X and Y
		float gyroZ = (float) frame.getGyroZ() * 0.0625f;

		float accX = (float) frame.getAccelY() * 0.0005f; //flip acel X and Y
		float accY = (float) -frame.getAccelX() * 0.0005f; //flip acel X and Y
		float accZ = (float) frame.getAccelZ() * 0.0005f;

		// Order passed to classify: time, then three gyro values, then three accel values.
		float[] values = {timeStamp, gyroX, gyroY, gyroZ, accX, accY, accZ};

		String origin = frame.getOriginatingSensor().toString(); //Sensor name
		// The alias is the part of the sensor's text before the first colon.
		String alias_origin = origin.split(":") [0]; // Sensor alias (keys)

		//Left side
		boolean classification = Objects.equals(alias_origin, Constants.SensorInfo.nameLeftSensor);

		// Any frame whose alias is not the left sensor's name is treated as right-hand data.
		String output = algorithm.classify(values, classification);
		if(classification) {
			Constants.Algorithms.outputL = output;
		} else {
			Constants.Algorithms.outputR = output;
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (speak != null){
			speak.shutdown();
		}

		if (metronome != null) {
			Iterator<Metronome> i = metronomes.iterator();
			while (i.hasNext()) {
				Metronome m = i.next();
				m.pause();
			}
		}

		if (tones != null ) {
			tones.stopTone();
		}


		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}

		isExerciseCompleted = false;

		if (Constants.SensorInfo.useSensors == "Yes"){
			mServiceManager.stopStreaming();
		}


		// The partial run is recorded and saved before leaving, just like the on-screen back
		// button. A finished phase's row is not stored again, and the file is written only
		// while it holds rows not yet written (between phases).
		if (Constants.Statistics.leftBPM != null && Constants.Statistics.rightBPM != null && !isResultSaved){
			getTestResult();
		}
		if (preferences.getMotorStorage() && !(isResultSaved && results.isEmpty())) {
			writeFile(getFilenameExercise(), header,
					"motor", "upperlimbs", "hands");
		}

		if (Constants.SensorInfo.useSensors == "Yes"){
			moveSensorsFiles();
		}



		// Same navigation as the exercise screen's back button: recommendations for scheduled
		// runs, otherwise the upper-limb menu, each with CLEAR_TOP and the EXIT extra.
		if (isScheduled) {
			Intent intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("EXIT", true);
			startActivity(intent);
			finish();
		}


	}

}
