/*
 * Runs a free-play drum exercise: an instruction screen is spoken and shown, then three buttons
 * play claves, drum and conga sounds while counting taps and timing the gaps between them. The
 * first tap starts an on-screen minute:second clock driven by a self-reposting Runnable on the
 * main-thread Handler. Finishing, pressing the back button or using the system back key stops the
 * clock, summarizes the gaps with Statistics into one CSV row in the inherited results list and
 * writes it through writeFile. The "isScheduled" extra decides whether the user returns to the
 * recommendations or the exercises screen.
 */
package hoop.hooppremium.drumsTraining;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.SoundPlayer;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Screen flow is infoTest, then start, then finishTest, each replacing the content view, so view
 * fields only hold views of the layout shown last.
 */
public class DoYourOwnMusic extends SoundFeedbackActivity {

	public static final String	DECIMAL_FORMAT_TIME	= "#,#00.0";

	// Logger
	private String LOGGER_TAG = "LOGGER_TAG DoYourOwnMusic:";
	private String test = "DoYourOwnMusic.csv";
	/**
	 * Column names for the CSV row built in getTestResult; the row fills these eleven columns in
	 * the same order, ending with CRLF.
	 */
	private String header = "Timestamp, number of taps (clave), number of taps (bongo), number of taps (conga), " +
			"mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), " +
			"min time between taps (ms), total duration (s), is scheduled\r\n";

	// View elements
	private Button buttonBack;
	private Button buttonFinish;
	private Button buttonRepeat;
	private TextView tvNumberTaps = null;
	private TextView tvTimer;
	private TextView tvTime;

	// Test counters
	private int totalTime = 0;
	/**
	 * True until the first drum tap of a session; it gates the block that records startTime.
	 */
	private boolean isTest = true;
	/**
	 * Set once the clock Runnable has been posted; nothing in this class clears it, so a second
	 * session in the same instance keeps the running clock.
	 */
	private boolean isMusic = false;
	private boolean isScheduled = false;
	private boolean isFinished = false;

	// To record duration between taps
	private double startTime;
	/**
	 * Zero means no tap has been seen yet; the start button resets it to zero before each session.
	 */
	private double timeLastTap;
	/**
	 * Gaps in milliseconds between consecutive taps; it stays null until the start button is
	 * pressed, which is what the result-saving code checks.
	 */
	private ArrayList<Double> timeBetweenTaps;

	// Taps
	private int numberOfClaveTaps;
	private int numberOfCongoTaps = 0;
	private int numberOfDrumTaps;

	// Countdown
	private CountDownTimer sdTimer = null;

	private Preferences preferences;

	// Play drum
	private SoundPlayer sp;

	// Timer
	private Handler handler = new Handler();
	/**
	 * Clock state in uptime milliseconds; timeSwap is never changed here, so finalTime equals the
	 * time since the first tap.
	 */
	private long timeInMillies = 0L;
	private long timeSwap = 0L;
	private long finalTime = 0L;
	private long timeStart = 0L;

	/**
	 * Shared by all three drum buttons; the view id picks the sound and counter, and every tap
	 * then refreshes the total and records a gap.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// Silence tts
			speak.silence();

			//initiate the timer after the first tap
			if (isTest){
				// Posting with zero delay runs the clock Runnable on the next pass of the main
				// loop, so the display starts at once.
				if(!isMusic){
					timeStart = SystemClock.uptimeMillis();
					handler.postDelayed(updateTimerMethod, 0);
					isMusic = true;
				}

				// restart() sets isTest back to true, but the next line clears it, so only the
				// first tap of a session reaches this block.
				startTime = System.currentTimeMillis();
				restart();
				isTest = false;
			}

			// Play claves
			if (v.getId() == R.id.click1){
				sp.play(getApplicationContext(), R.raw.claves);
				++numberOfClaveTaps;
			}
			// Play drum
			if (v.getId() == R.id.click2){
				sp.play(getApplicationContext(), R.raw.drum);
				++numberOfDrumTaps;
			}
			// Play conga
			if (v.getId() == R.id.click3){
				sp.play(getApplicationContext(), R.raw.conga);
				++numberOfCongoTaps;
			}

			// Update the taps number
			int number = numberOfClaveTaps + numberOfCongoTaps + numberOfDrumTaps;
			// Displayed total is the sum of all three counters, e.g. 3 claves + 2 drum + 1 conga
			// shows 6.
			tvNumberTaps.setText(String.valueOf(number));

			// Save the time between taps
			long now = System.currentTimeMillis();

			// The first tap only sets timeLastTap from startTime and records no gap, so n taps
			// give n−1 gaps; taps at 1000, 1600 and 2500 ms give gaps of 600 and 900.
			if(timeLastTap == 0){
				timeLastTap = startTime;
			}else{
				double timeBT = now - timeLastTap;
				timeBetweenTaps.add(timeBT);	// milliseconds
				timeLastTap = now;
			}
		}
	};

	/**
	 * Turns elapsed uptime into an m:ss label, e.g. 75,300 ms gives 75 s, so minutes 1 and seconds
	 * 15, shown as "1:15".
	 */
	private Runnable updateTimerMethod = new Runnable() {
		public void run() {

			timeInMillies = SystemClock.uptimeMillis() - timeStart;
			finalTime = timeSwap + timeInMillies;

			int seconds = (int) (finalTime / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			tvTimer.setText(minutes + ":"+ String.format("%02d", seconds));

			// Reposts itself with no delay so the label keeps updating until removeCallbacks is
			// called in getTestResult or onDestroy.
			handler.postDelayed(this, 0);
		}
	};



	/**
	 * Parses the extra through toString, so both a Boolean and the text "true" give true; a
	 * missing extra throws, which onCreate catches.
	 */
	private void checkIsScheduled(){
		// Check if it's scheduled
		isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
	}

	/**
	 * Method to provide the instructions for the training
	 */
	private void infoTest(){
		try {
			setContentView(R.layout.instructions_drums);

			buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
			Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
			buttonRepeat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// play the instructions
					speak.speakFlush(getResources().getString(R.string.drum_training3_instruction1));
				}
			});

			TextView tvTitle;
			tvTitle = (TextView) findViewById(R.id.textTitle);
			tvTitle.setText(R.string.drum_training3);
			Utilities.setFont(tvTitle, "Montserrat-Light.ttf", this);

			TextView tvInstructions = (TextView) findViewById(R.id.textInstructions);
			ImageView imageInstructions = (ImageView) findViewById(R.id.imgInstruction);

			tvInstructions.setText(getResources().getString(R.string.drum_training3_instruction1));
			// Speaks the same instruction text that is shown, and the repeat button replays it
			// with a flush.
			speak.speakFlush(getResources().getString(R.string.drum_training3_instruction1));
			imageInstructions.setBackgroundResource(R.drawable.drum_training2_instruction);
			Utilities.setFont(tvInstructions, "Montserrat-Light.ttf", this);

			Button buttonStart = (Button) findViewById(R.id.buttonstart);
			Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

			preferences = new Preferences(this);

			// Every counter, the gap list and the start/last-tap times are reset here, before the
			// drum layout is built, so each session starts from zero.
			buttonStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Silence tts
					speak.silence();

					// Reset the array that holds all the time values of beats
					timeBetweenTaps = new ArrayList<Double>();

					// Reset number of taps
					numberOfClaveTaps = 0;
					numberOfDrumTaps = 0;
					numberOfCongoTaps = 0;

					// Reset time values
					startTime = 0;
					timeLastTap = 0;

					// Initiate sound player
					sp = new SoundPlayer();

					start();
				}
			});

		}catch (Exception e){
			Log.v(LOGGER_TAG, "Exception e: " + e.toString());
		}
	}

	/**
	 * Method to instantiate the interface elements for the training
	 */
	private void start(){

		try{

			setContentView(R.layout.drum_training2);

			// Button back
			buttonBack = (Button) findViewById(R.id.buttonBack);
			Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Stop everything
					if (speak != null){
						speak.shutdown();
					}
					if(tones != null){
						tones.stopTone();
					}
					if(sp != null){
						sp.stopPlaying();
					}

					// Without a started session the gap list is null and no row is built, but
					// writeFile is still called with whatever results already holds.
					if (timeBetweenTaps != null){
						getTestResult();
					}
					writeFile(getFilenameExercise(), header, "drums", "", "");

					Intent exercisesScreen;
					if(isScheduled){
						exercisesScreen = new Intent(getApplicationContext(), RecommendationsActivity.class);
					}else{
						exercisesScreen = new Intent(getApplicationContext(), ExercisesActivity.class);
					}

					// CLEAR_TOP with the EXIT extra asks the target screen to come back to the
					// front and drop the activities above it.
					exercisesScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					exercisesScreen.putExtra("EXIT", true);
					startActivity(exercisesScreen);
					finish();
				}
			});

			// Button finish
			buttonFinish = (Button) findViewById(R.id.buttonFinish);
			Utilities.setFont(buttonFinish, "Montserrat-Light.ttf", this);
			buttonFinish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Stop everything
					if (speak != null){
						speak.shutdown();
					}
					if(tones != null){
						tones.stopTone();
					}
					if(sp != null){
						sp.stopPlaying();
					}

					if (timeBetweenTaps != null){
						getTestResult();
					}
					writeFile(getFilenameExercise(), header, "drums", "", "");
					// Marks the results as already written so onBackPressed does not save a second
					// row.
					isFinished = true;
					finishTest();
				}
			});

			// Text view "Moves"
			TextView tvMoves = (TextView) findViewById(R.id.tvMoves);
			tvMoves.setText(getResources().getString(R.string.drum_training_taps));
			Utilities.setFont(tvMoves, "Montserrat-Light.ttf", this);

			tvNumberTaps = (TextView) findViewById(R.id.tvNMoves);
			// Counters were just reset by the start button, so this shows 0.
			int number = numberOfClaveTaps + numberOfCongoTaps + numberOfDrumTaps;
			tvNumberTaps.setText(String.valueOf(number));
			Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);

			// Text view "Time"
			tvTime = (TextView) findViewById(R.id.tvTime);
			tvTime.setText(getResources().getString(R.string.drum_training_duration));
			Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

			tvTimer = (TextView) findViewById(R.id.tvTimer);
			// getTestResult parses this label as minutes:seconds, so "00:00" yields a total of 0
			// seconds if no tap ever started the clock.
			tvTimer.setText("00:00");
			Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

			// Buttons drums
			final Button bClap = (Button) findViewById(R.id.click1);
			final Button bTap = (Button) findViewById(R.id.click2);
			final Button bTapTap = (Button) findViewById(R.id.click3);

			// All three buttons use the same listener, which branches on the clicked view's id.
			bClap.setOnClickListener(click);
			bTap.setOnClickListener(click);
			bTapTap.setOnClickListener(click);

		}catch (Exception e){
			Log.v(LOGGER_TAG, "Exception: " + e.toString());
		}
	}
	
	/**
	 * Method to restart the training
	 */
	private void restart(){
		
		try {
			// Only sets isTest; the click handler immediately clears it again.
			isTest = true;
		}
		catch(Exception e) {
			Log.v(LOGGER_TAG, "Exception restarting: " + e.toString());
		}
	}

	/**
	 * Save the taps and duration in "result"
	 */
	private void getTestResult(){

		// Stop the timer
		handler.removeCallbacks(updateTimerMethod);

		// Copies the gaps into a primitive array because Statistics is built from double[].
		double[] values = new double[timeBetweenTaps.size()];

		for(int i= 0; i<timeBetweenTaps.size(); i++){
			values[i] = timeBetweenTaps.get(i);
		}

		// duration in seconds
		String str = tvTimer.getText().toString();
		String[] separated = str.split(":");
		// Splits the clock label, e.g. "2:07" gives 2·60 + 7 = 127 seconds; this matches the
		// display only to the whole second.
		int minute = Integer.valueOf(separated[0]) * 60;	// Minutes
		totalTime = minute + Integer.valueOf(separated[1]);		// Seconds

		// Statistics
		Statistics stats = new Statistics(values);
		StringBuilder result = new StringBuilder();

		// Row timestamp includes milliseconds and the zone offset, unlike the file name.
		String testDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());

		String meanRT = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
		String stdRT = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
		String medianRT = String.format(Locale.ENGLISH, "%.2f", stats.median());
		String maxRT = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
		String minRT = String.format(Locale.ENGLISH, "%.2f", stats.getMin());

		// Values are joined with ", " in header order, with statistics fixed to two decimals in
		// English format so the decimal separator is always a dot.
		result.append(testDate + ", ")
				.append(Integer.toString(numberOfClaveTaps) + ", ")
				.append(Integer.toString(numberOfDrumTaps) + ", ")
				.append(Integer.toString(numberOfCongoTaps) + ", ")
				.append(meanRT + ", ")
				.append(stdRT + ", ")
				.append(medianRT + ", ")
				.append(maxRT + ", ")
				.append(minRT + ", ")
				.append(Integer.toString(totalTime) + ", ")
				.append(Boolean.toString(isScheduled) + "\r\n");

		// results is inherited and is what writeFile saves; each call appends one more row.
		results.add(String.valueOf(result));

	}

	/**
	 * Filename for the exercise test
	 * @return filename
	 */
	private String getFilenameExercise() {
		String dateFormat = "yyyy_MM_dd_HH_mm_ss";
		String timeStamp = new SimpleDateFormat(dateFormat).format(Calendar.getInstance().getTime());
		// Produces names such as FDT2_<yyyy_MM_dd_HH_mm_ss>_DoYourOwnMusic.csv, so every save
		// creates a new file down to the second.
		return "FDT2_" + timeStamp + "_" + test;
	}

	/**
	 * Get the feedback message for the last test
	 * @return message (String)
	 */
	private String getFeedbackMessage(){
		String message;
		message = getResources().getString(R.string.endTestMessage);
		return message;
	}

	/**
	 * Feedback image shown at the end of the training
	 * @return drawable resource id
	 */
	private int getFeedbackImage(){
		return Integer.valueOf(R.drawable.clap);
	}
	
	/**
	 * Method to show the feedback to the user after each test
	 */
	private void finishTest(){
		try {

			setContentView(R.layout.activity_end_test);

			// Feedback image
			ImageView imageFace = (ImageView) findViewById(R.id.imgInstruction);
			imageFace.setBackgroundResource(getFeedbackImage());

			// Final message
			TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
			tvFinalMessage.setText(getFeedbackMessage());
			Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

			// Button repeat
			Button buttonRepeat = (Button) findViewById(R.id.buttonNewOrNextTest);
			buttonRepeat.setText(R.string.buttonRepeatTestMessage);
			Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
			buttonRepeat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Repeats by launching a fresh instance with the same isScheduled value, so
					// every field and the clock start over.
					Intent i2 = new Intent(getApplicationContext(), DoYourOwnMusic.class);
					i2.putExtra("isScheduled", isScheduled);
					startActivity(i2);
					finish();
				}
			});

			// Button close
			Button buttonClose = (Button) findViewById(R.id.buttonEndExit);
			buttonClose.setText(R.string.buttonNewTestMessage);
			Utilities.setFont(buttonClose, "Montserrat-Light.ttf", this);
			buttonClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Go back to exercises screen
					Intent exercisesScreen;
					if(isScheduled){
						exercisesScreen = new Intent(getApplicationContext(), RecommendationsActivity.class);
					}else{
						exercisesScreen = new Intent(getApplicationContext(), ExercisesActivity.class);
					}
					// Unlike the back button, this navigation sets no flags or EXIT extra.
					startActivity(exercisesScreen);
					finish();
				}
			});


		}catch (Exception e){}
	}

	/**
	 * onCreate go to infoTest
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {
			// infoTest runs first so the instruction screen is already built even when
			// checkIsScheduled throws on a missing extra.
			infoTest();
			checkIsScheduled();
		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception e: " + e.toString());
		}
	}
	
	public void onResume(){
		super.onResume();
        
    }
	
	public void onPause(){
		super.onPause();
	}

	protected void onDestroy() {

		super.onDestroy();
		
		// Stop everything
		if (speak != null){
			speak.shutdown();
		}
		if(sp != null){
			sp.stopPlaying();
		}
		// Removing the callbacks stops the clock Runnable, which would otherwise keep reposting
		// itself after the screen is gone.
		handler.removeCallbacks(updateTimerMethod);
	}

	public void onBackPressed(){
		
		super.onBackPressed();
		
		// Stop everything
		if (speak != null){
			speak.shutdown();
		}
		if(tones != null){
			tones.stopTone();
		}

		// Saves only when the finish button has not already written the results, then navigates
		// the same way as the back button.
		if (!isFinished){
	        if (timeBetweenTaps != null){
	            getTestResult();
	        }
			writeFile(getFilenameExercise(), header, "drums", "", "");
		}

		// Go back to exercises screen
		Intent exercisesScreen;
		if(isScheduled){
			exercisesScreen = new Intent(getApplicationContext(), RecommendationsActivity.class);
		}else{
			exercisesScreen = new Intent(getApplicationContext(), ExercisesActivity.class);
		}

		exercisesScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		exercisesScreen.putExtra("EXIT", true);
		startActivity(exercisesScreen);
		finish();
	}
}
