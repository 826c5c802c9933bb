/*
 * Runs a two-phase timed finger-tapping test, right hand first and then left, in which the user
 * taps drum buttons arranged in a ring in one steady direction. Each phase shows a swipeable,
 * spoken instruction pager. Pressing start switches to the drum layout, and the first drum tap
 * starts the music and a countdown. Every tap is scored against the direction fixed by the first
 * adjacent step, and the gaps between taps are timed. When a phase ends, one CSV row of statistics
 * goes into the inherited results list, feedback is shown against stored last and best scores, and
 * after the final phase the rows are handed to writeFile.
 */
package hoop.hooppremium.fingertapping;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.fragments.FingertappingAnimation;
import hoop.hooppremium.fragments.FingertappingInstruction;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Relies on speak, tones, results and writeFile inherited from SoundFeedbackActivity; none of them
 * is declared here.
 */
public class TapOnTheDrumAsPattern extends SoundFeedbackActivity {

	private String LOGGER_TAG = "LOGGER_TAG TapOnTheDrumAsPattern:";
	private String test = "TapOnTheDrumAsPattern.csv";

	/**
	 * Column order must match the append order in getTestResult; each row ends with \r\n, like
	 * this header.
	 */
	private String header = "Timestamp, phase, number of taps, number of errors, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled\r\n";
	// test duration
	public int DURATION_TEST_MILLISECONDS = 15000;
	//
	public final int REFRESH_PERIOD_MILLISECONDS = 100;

	private TextView tvTime, tvNumberTaps, tvDots = null ;

	private Button buttonBack,buttonStart,buttonRepeat, buttonNextPage, buttonLastPage;
	private ProgressBar mProgress;


	/**
	 * Wall-clock milliseconds of the tap that started the countdown; it seeds timeLastTap so the
	 * first interval is measured from that tap.
	 */
	private double startTime;

	/**
	 * 0 is the right-hand phase and 1 the left-hand phase; setInstructions and the spoken
	 * instructions pick their resources from it.
	 */
	private int phase = 0;
	private int maxPhase = 2;
	/**
	 * True while the next drum tap should start a new timed run; clickButton clears it, and
	 * finishPhase sets it again for the next hand.
	 */
	private boolean isTest = true;
	/**
	 * Keeps a second start of music out of the same run; it is reset when the countdown finishes
	 * and when the phase advances, so each phase gets a fresh song.
	 */
	private boolean isMusic = false;

	/**
	 * Read from the launching intent; it selects the screen to return to and marks every CSV row.
	 */
	private boolean isScheduled = false;

	/**
	 * Kept so restart and onDestroy can cancel a running countdown before its onFinish fires.
	 */
	private CountDownTimer sdTimer = null;

	//This variable keeps track of the number of taps
	private int numberOfTaps= 0;


	//This variable keeps track of the number of wrong taps
	private int numberOfErrors = 0;

	//This array keeps track of the time between taps
	private ArrayList<Double> timeBetweenTaps;


	//This variable tells whether the taping was good for this level
	private boolean isLevelCompleted = false;

	//This variable tells whether the final screen has been shown
	private boolean isTestFinished = false;

	//This variable stores the last tap
	private int lastTapIndex = -1;

	//This variable stores if the taping direction is right now clockwise or not
	private boolean isClockwise = true;

	//This variable stores if the taping direction has been fixed or not
	private boolean isDirectionFixed = false;

	//This variable keeps that time of the last tap
	private double timeLastTap;

	private MediaPlayer mediaPlayer;
	private Preferences preferences;
	private int currentInstructionPosition;

	/**
	 * At least two integer digits and one decimal: 15000/1000 shows "15.0", and 7300 ms left in
	 * onTick shows "07.3".
	 */
	public static final String DECIMAL_FORMAT_TIME = "#,#00.0";
	
	private ViewPager mPager;
	private ArrayList<Fragment> fragments;
	private PagerAdapter mPagerAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// infoTest runs first, so the instruction screen is already built even if reading the
		// extras throws and the exception is only logged.
		try {
			infoTest();
			checkIsScheduled();
		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception e: " + e.toString());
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

		if (speak != null) {
			speak.shutdown();
		}

		// Cancelling here stops a pending onFinish from touching views and writing results after
		// the activity is gone.
		if (sdTimer != null) {
			sdTimer.cancel();
		}

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	public void onBackPressed() {
	   super.onBackPressed();

	   if (speak != null){   	
      	speak.shutdown();
      }
      if (tones != null) {
    	tones.stopTone();
      }
      
      // A phase that ended on its own has already added its row.
      boolean isRowAdded = this.isLevelCompleted;
      this.isLevelCompleted = false;
      // When the countdown has already finished, isLevelCompleted is true and the row exists;
      // otherwise the aborted phase is recorded with level completed false.
      if (timeBetweenTaps != null && !isRowAdded) {
    	  getTestResult();
      }
      // isTestFinished is set only once the final phase has finished, and at that point onFinish
      // has already passed the rows to writeFile, so they are not passed again here.
      if (preferences.getFingertappingStorage() && !isTestFinished){
      //write this results somewhere
        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
      }

      Intent intent;

      // CLEAR_TOP and the EXIT extra are sent to the screen this test returns to.
      if (isScheduled) {
    	  intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
      } else {
    	  intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
      }
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  intent.putExtra("EXIT", true);
      startActivity(intent);
  	  finish();
	}
	/**
	 * Method responsible for creating graphical interface for this test
	 * @return void
	 * 
	 */
	private void infoTest() {	
		
		// Builds the instruction pager for the current phase; finishPhase calls it again for phase
		// 1, and it rebuilds the fragment list from scratch each time.
		try {
			// send the contentView to layout activity
			setContentView(R.layout.instructions_cognitive);
			
			buttonRepeat = (Button) findViewById(R.id.buttonRepeat);			
			Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
			// Repeats the first-page instruction for the hand of the current phase.
			buttonRepeat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if (phase == 0){
						speak.speakFlush(getResources().getString(R.string.fingertappingSimple5_instructions_right));
					}else{
						speak.speakFlush(getResources().getString(R.string.fingertappingSimple5_instructions_left));
					}
					
				}
			});
			
			
			//New instructions code
			tvDots = (TextView)findViewById(R.id.tvDots);

			/*
			 * The pager widget, which handles animation and allows swiping horizontally to access previous
			 * and next wizard steps.
			 */
			mPager = (ViewPager) findViewById(R.id.pager);
			// The listener keeps currentInstructionPosition, the dots, the arrow buttons and the
			// speech in step with the visible page.
			mPager.addOnPageChangeListener(opcl);
			fragments = new ArrayList<Fragment>();
			currentInstructionPosition = 0;
			setInstructions();
			
			mPager.getCurrentItem();
			
			if (phase == 0){
				speak.speakFlush(getResources().getString(R.string.fingertappingSimple5_instructions_right));
			}else{
				speak.speakFlush(getResources().getString(R.string.fingertappingSimple5_instructions_left));
			}
			/*
			 * Instantiate a PagerAdapter that will be used to display screen contents as user
			 * swipes left and right to navigate through the wizard's steps.
			 */
			mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			
			setDots(0);
			
			buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
			
			buttonLastPage.setVisibility(View.INVISIBLE);
			
			buttonLastPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					
					// Moves back one page only when not on the first page; onPageSelected then
					// updates the position and the arrows.
					if (currentInstructionPosition > 0){
						if (speak != null) {
							speak.silence();
						}
						setDots(currentInstructionPosition - 1);
						mPager.setCurrentItem(currentInstructionPosition - 1);
					}
					
				}
			});
			
			buttonNextPage = (Button) findViewById(R.id.buttonNextPage);

			buttonNextPage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Moves forward only while a later page exists; with two fragments that means
					// from page 0 to page 1.
					if (currentInstructionPosition < fragments.size() - 1) {
					if (speak != null) {
						  speak.silence();
					}
					setDots(currentInstructionPosition + 1);
					mPager.setCurrentItem(currentInstructionPosition + 1);						
					}
				}
			});
			
			
			//New instructions code
			
			buttonStart = (Button) findViewById(R.id.buttonStart);
			//Setting Button Font
			Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
			// Created here, before any listener that reads it can run; the pager listener, the
			// countdown and the end screens all use it.
			this.preferences = new Preferences(this);
			
			
			buttonStart.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				  TapOnTheDrumAsPattern.this.speak.silence();
				  // Starting a phase clears every per-phase counter; timeLastTap back at 0.0 makes
				  // the next first tap set the baseline instead of recording an interval.
				  timeBetweenTaps = new ArrayList<Double>();
				  
				  //This variable keeps track of the number of taps
				  TapOnTheDrumAsPattern.this.numberOfTaps = 0;
				
				  
				  //This variable keeps track of the number of wrong taps
				  TapOnTheDrumAsPattern.this.numberOfErrors = 0;

					//This variable stores if the taping direction is right now clockwise or not
					TapOnTheDrumAsPattern.this.isClockwise = true;
					
					//This variable stores the last tap
					lastTapIndex = -1;
						
					//This variable stores if the taping direction has been fixed or not
					TapOnTheDrumAsPattern.this.isDirectionFixed = false;
					
					startTime = 0.0;
					timeLastTap = 0.0;
					
					//This variable tells whether the taping was good for this level
					isLevelCompleted = false;

					start();
			}
		  });	
			
		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception e: "+e.toString());
		}
	}

	private void checkIsScheduled(){
		// Both extras are read with toString, so a launch without them throws here; the exception
		// is caught in onCreate and isScheduled stays false.
		this.isScheduled = Boolean.valueOf(this.getIntent().getExtras().get("isScheduled").toString());
		if (isScheduled){
			// The extra is in seconds: 20 becomes 20000 ms, while 0 keeps the 15000 ms default.
			int scheduledDuration = Integer.valueOf(this.getIntent().getExtras().get("duration").toString()) * 1000;// converting seconds to milliseconds
			if (scheduledDuration != 0){
				this.DURATION_TEST_MILLISECONDS =scheduledDuration;
			}
		}		
	}
	
	/**
	 * Creates the instructions fragments at the moment there are two instructions
	 */
	private void setInstructions() {
		//setting first instruction fragment
		Bundle bundle = new Bundle();
		bundle.putInt("title", R.string.fingertappingSimpleTest5);
		// Phase 0 gives right-hand text and image, and any other phase gives left-hand ones; the
		// second page only changes its image by hand.
		if (phase == 0) {
			bundle.putInt("instruction", R.string.fingertappingSimple5_instructions_right);
		} else {
			bundle.putInt("instruction", R.string.fingertappingSimple5_instructions_left);
		}
		
		if (phase == 0) {
			bundle.putInt("image", R.drawable.fingertappingrighthand);				
		} else {
			bundle.putInt("image", R.drawable.fingertappinglefthand);
		}

		FingertappingInstruction frag1 = new FingertappingInstruction();
		frag1.setArguments(bundle);
		
		//setting second instruction fragment
		Bundle bundle2 = new Bundle();
		if (phase == 0) {
			bundle2.putInt("image", R.drawable.instructions_fts5_right);
		} else {
			bundle2.putInt("image", R.drawable.instructions_fts5_left);
		}
		bundle2.putInt("instruction", R.string.fingertappingSimple5_instructions_note);
		FingertappingAnimation frag2 = new FingertappingAnimation();
		frag2.setArguments(bundle2);
		
		fragments.add(frag1);
		fragments.add(frag2);
	}
	
	/**
	 * Method responsible for creating graphical interface for this test
	 * @return void
	 * 
	 */
	private void start() {		
		
		// Switches to the drum layout and waits; the countdown does not start until the first drum
		// tap reaches clickButton.
		try {
		
			// send the contentView to layout activity
			setContentView(R.layout.finger_tapping_simple_test_5);
				
			buttonBack = (Button)findViewById(R.id.buttonBack);
			buttonBack.setVisibility(View.GONE);
			
			//Setting Button Font
			Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
			
			
			// Hidden button whose handler stops sound, records the running phase as not completed
			// and leaves the test.
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					
				  if (speak != null){   	
				      	speak.shutdown();  		
				  }
				      if (tones != null) {
				    	tones.stopTone();
				      }
				      
				      //Finishing music
				      if (mediaPlayer != null) {
				    	  mediaPlayer.stop();
				      }
				      isLevelCompleted = false;
				      if (timeBetweenTaps != null) {
				    	  getTestResult();
				      }
				      if (preferences.getFingertappingStorage()){
				    	  //write this results somewhere
					      writeFile(getFilenameExercise(), header, "fingertapping", "", "");
				      }
					
					Intent intent;
					if (isScheduled) {
						intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
				    } else {
				    	intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
				    }
				    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);	
					startActivity(intent);
				    finish();
				    
				}
			  });		
			
			mProgress = (ProgressBar) findViewById(R.id.progressBar1);
			
			// The bar counts down: its maximum is the duration, and onTick sets the milliseconds
			// left.
			mProgress.setMax(DURATION_TEST_MILLISECONDS);
			mProgress.setProgress(DURATION_TEST_MILLISECONDS);
			
			tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
			tvTime = (TextView) findViewById(R.id.fingerTappingTime);			
			
			//Initializing progress bar
			mProgress.setProgress(DURATION_TEST_MILLISECONDS);
			tvNumberTaps.setText(String.valueOf(0) +" " +  getResources().getString(R.string.fingertappingNumberOfTaps));
			
			//Setting Font
			Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
			
			//Setting text time
			tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS/1000) + " " + getResources().getString(R.string.fingertappingSeconds));
			
			//Setting Font
			Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
			
			// Getting the buttons of the drums
			Button tap1 = (Button) findViewById(R.id.buttonFTSTap1);
			Button tap2 = (Button) findViewById(R.id.buttonFTSTap2);
			Button tap3 = (Button) findViewById(R.id.buttonFTSTap3);
			Button tap4 = (Button) findViewById(R.id.buttonFTSTap4);
			Button tap5 = (Button) findViewById(R.id.buttonFTSTap5);
			Button tap6 = (Button) findViewById(R.id.buttonFTSTap6);
			Button tap8 = (Button) findViewById(R.id.buttonFTSTap8);
			// There is no button for position 7; updateResults lets button 3 stand for 7 when the
			// last accepted position was 6 or 8.
			tap1.setOnClickListener(this.clickButton);
			tap2.setOnClickListener(this.clickButton);
			tap3.setOnClickListener(this.clickButton);
			tap4.setOnClickListener(this.clickButton);
			tap5.setOnClickListener(this.clickButton);
			tap6.setOnClickListener(this.clickButton);
			tap8.setOnClickListener(this.clickButton);

		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception: "+e.toString());
		}
	}
	
	/**
	 * Resets the tap and time displays and cancels any earlier countdown; isTest ends true here,
	 * but clickButton clears it right after.
	 */
	private void restart(){
		
		try {
			
			//Initializing progress bar
			mProgress.setProgress(DURATION_TEST_MILLISECONDS);
			tvNumberTaps.setText(String.valueOf(0) +" " +  getResources().getString(R.string.fingertappingNumberOfTaps));
			
			//Setting Font
			Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
			
			//Setting text time
			tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS/1000) + " " + getResources().getString(R.string.fingertappingSeconds));
			
			//Setting Font
			Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
			if (sdTimer != null){
				sdTimer.cancel();
			}
			isTest = true;
			
		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception restarting: "+e.toString());
		}
		
	}

	/**
	 * Handles every drum tap. The first tap of a run also starts the music and the countdown, then
	 * each tap is scored and its gap is timed.
	 */
	private View.OnClickListener clickButton = new View.OnClickListener() {
		
		public void onClick(View v) {
			speak.silence();
			if (isTest){
				
				if (!isMusic){					
					playSong();
					isMusic = true;
				}
				// Captured before the countdown starts; it becomes the baseline for the first
				// interval further down.
				startTime = System.currentTimeMillis();
				
				restart();
				isTest = false;
				// Ticks every 100 ms. onFinish records the phase as completed, then shows the
				// phase-end screen after phase 0 or hands the rows to writeFile and ends the test
				// after the last phase.
				sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS,REFRESH_PERIOD_MILLISECONDS) {
					
					
					@Override
					public void onTick(long millisUntilFinished) {
						mProgress.setProgress((int) millisUntilFinished);
						tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(millisUntilFinished/1000d) + " " + getResources().getString(R.string.fingertappingSeconds));
						Utilities.setFont(tvTime, "Montserrat-Light.ttf", TapOnTheDrumAsPattern.this.getAssets());						
					}
					
					@Override
					public void onFinish() {

						if (mediaPlayer != null) {
							mediaPlayer.stop();
							isMusic = false;
						}

						// Set before getTestResult so the row shows true, and so onBackPressed
						// knows this row already exists.
						isLevelCompleted = true;
						getTestResult();
						
						// With maxPhase 2, only phase 0 leads to finishPhase, and phase 1 ends the
						// test.
						if (phase < (maxPhase - 1)){
							finishPhase();
						}else{
							//Saves the results to a file
							if (preferences.getFingertappingStorage()){
								writeFile(getFilenameExercise(), header, "fingertapping", "", "");
							}
							finishTest();
						}
						
					}
				}.start();
			}
			
			// The tap is scored before the interval is taken, and intervals are recorded for wrong
			// taps as well as correct ones.
			updateResults(v);
			tvNumberTaps.setText(String.valueOf(numberOfTaps) +" " +  getResources().getString(R.string.fingertappingNumberOfTaps));
			Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", TapOnTheDrumAsPattern.this.getAssets());
			
			long nowTime = System.currentTimeMillis();
			// The 0.0 sentinel marks the first tap of the run, so N taps give N-1 intervals.
			if (timeLastTap == 0.0) {
				timeLastTap = startTime;
			} else {				
				double interval = nowTime - timeLastTap;
				timeBetweenTaps.add(interval);
				timeLastTap = nowTime;
			}
						
		}
	};
	
	/**
	 * Maps the pressed button to a ring position from 1 to 8 and passes it to updateTapResults.
	 */
	private void updateResults(View v) {
		int lastTap;
		switch (v.getId()){
			case R.id.buttonFTSTap1:
				lastTap = 1;
				updateTapResults(lastTap);
				break;
			case R.id.buttonFTSTap2:
				lastTap = 2;
				updateTapResults(lastTap);
				break;
			case R.id.buttonFTSTap3:
				// Button 3 reads as 7 after 6 or 8, so it fits both 6→7 going clockwise and 8→7
				// going counterclockwise, and as 3 otherwise.
				if (lastTapIndex != 6 && lastTapIndex != 8){
					lastTap = 3;
					updateTapResults(lastTap);
				}else{
					lastTap = 7;
					updateTapResults(lastTap);
				}
				break;
			case R.id.buttonFTSTap4:
				lastTap = 4;
				updateTapResults(lastTap);
				break;
			case R.id.buttonFTSTap5:
				lastTap = 5;
				updateTapResults(lastTap);
				break;
			case R.id.buttonFTSTap6:
				lastTap = 6;
				updateTapResults(lastTap);
				break;
			case R.id.buttonFTSTap8:
				lastTap = 8;
				updateTapResults(lastTap);
				break;
		}
	}
	
	/**
	 * Scores a tap against lastTapIndex, which holds the last accepted position, not the last
	 * pressed one.
	 */
	private void updateTapResults(int lastTap) {
		// The first tap of a run is always accepted and counted, wherever it lands.
		if (lastTapIndex == -1){
			lastTapIndex = lastTap;
			numberOfTaps++;
		}else{
			// The first step to a neighbour fixes the direction for the rest of the run: +1 or 8→1
			// gives clockwise, -1 or 1→8 gives counterclockwise. A non-adjacent step leaves it
			// unfixed.
			if (!isDirectionFixed){
				if (lastTapIndex + 1 == lastTap || (lastTapIndex == 8 && lastTap == 1)) {
					isClockwise = true;
					isDirectionFixed = true;
				}
				if (lastTapIndex - 1 == lastTap || (lastTapIndex == 1 && lastTap == 8)) {
					isClockwise = false;
					isDirectionFixed = true;
				}
			}
			// Example, clockwise: 5, 6, button 3 (read as 7), 8, 1 counts 5 taps. Pressing 4 next
			// adds an error, lastTapIndex stays 1, and 2 is still the tap that counts.
			if(isClockwise){
				if (lastTapIndex + 1 == lastTap || (lastTapIndex == 8 && lastTap == 1)) {
					numberOfTaps++;
					lastTapIndex = lastTap;
				}else{
					numberOfErrors++;
				}
			}else{
				if (lastTapIndex - 1 == lastTap || (lastTapIndex == 1 && lastTap == 8)) {
					numberOfTaps++;
					lastTapIndex = lastTap;
				}else{
					numberOfErrors++;
				}
			}
		}
		
	}
		
	/**
	 * Builds one CSV row from this phase's tap counts and interval statistics, following the
	 * header order, and appends it to the inherited results list.
	 */
	private void getTestResult(){

		double[] times =new double [timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++){
			times[i] = timeBetweenTaps.get(i);
		}

		Statistics stats = new Statistics(times);

		//Building result for file	
	    StringBuilder data = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	    Calendar cal = Calendar.getInstance();
	    String dateTime = sdf.format(cal.getTime());
	    
	    // Locale.ENGLISH keeps a dot as the decimal mark so no comma appears inside a CSV field;
	    // 512.5 becomes "512.50".
	    String meanTimeBetweenTaps = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
	    String STDTimeBetweenTaps = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
	    String medianTimeBetweenTaps = String.format(Locale.ENGLISH, "%.2f", stats.median());
	    String maxTimeBetweenTaps = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
	    String minTimeBetweenTaps = String.format(Locale.ENGLISH, "%.2f", stats.getMin());
		 
	    data.append(dateTime + ", ");
	    data.append(Integer.toString(phase)+", ");
	    data.append(Integer.toString(numberOfTaps) +", ");
	    data.append(Integer.toString(numberOfErrors) +", ");	    
	    data.append(meanTimeBetweenTaps + ", ");	    
	    data.append(STDTimeBetweenTaps + ", ");	 	    
	    data.append(medianTimeBetweenTaps + ", ");	 	    
	    data.append(maxTimeBetweenTaps + ", ");
	    data.append(minTimeBetweenTaps + ", ");
	    data.append(Boolean.toString(isLevelCompleted) + ", ");

		data.append(Boolean.toString(this.isScheduled)+"\r\n");

		results.add(String.valueOf(data));
	}
	
	private String getFilenameExercise(){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	    Calendar cal = Calendar.getInstance();
	    String dateTime = sdf.format(cal.getTime());
	    
	    // Gives FTS5_ + yyyy_MM_dd_HH_mm_ss + _TapOnTheDrumAsPattern.csv, so two saves within the
	    // same second get the same name.
	    return "FTS5_" + dateTime + "_" + test;
		
	}
	
	/**
	 * Chooses the end-screen text for the current phase and, as a side effect, stores new best
	 * taps and best mean interval.
	 */
	private String getFeedbackMessage(){
		
		String message = getResources().getString(R.string.endTestMessage);
		
		double[] times =new double [timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++){
			times[i] = timeBetweenTaps.get(i);
		}

		Statistics stats = new Statistics(times);
		
		float mean = (float)stats.getMean();

		// Beating the previous session's tap count, or its mean interval by being faster, gives
		// the new-best-result text.
		if (phase == 0){
			if (numberOfTaps > preferences.getLastCorrectResultFTS5Phase1() || mean < preferences.getLastMRTResultFTS5Phase1()){
				message = getResources().getString(R.string.feedback_newBestResult);
			}
		}else{
			if (numberOfTaps > preferences.getLastCorrectResultFTS5Phase2() || mean < preferences.getLastMRTResultFTS5Phase2()){
				message = getResources().getString(R.string.feedback_newBestResult);
			}
		}			

		// Matching or beating the stored best overwrites that best and gives the record text. This
		// write is why getFeedbackImage has to run first.
		if (phase == 0){
			if (numberOfTaps >= preferences.getBestCorrectResultFTS5Phase1()){
				preferences.setBestCorrectResultFTS5Phase1(numberOfTaps);
				message = getResources().getString(R.string.feedback_newRecord);
			}
			if (mean <= preferences.getBestMRTResultFTS5Phase1()){
				preferences.setBestMRTResultFTS5Phase1(mean);
				message = getResources().getString(R.string.feedback_newRecord);
			}
		}else{
			if (numberOfTaps >= preferences.getBestCorrectResultFTS5Phase2()){
				preferences.setBestCorrectResultFTS5Phase2(numberOfTaps);
				message = getResources().getString(R.string.feedback_newRecord);
			}
			if (mean <= preferences.getBestMRTResultFTS5Phase2()){
				preferences.setBestMRTResultFTS5Phase2(mean);
				message = getResources().getString(R.string.feedback_newRecord);
			}
		}
		
		return message;
	}
	
	/**
	 * Chooses the end-screen icon: clap by default, diploma when last results are beaten, award
	 * when best results are beaten. It reads preferences only.
	 */
	private int getFeedbackImage(){
		
		Integer image = R.drawable.clap;
		
		double[] times =new double [timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++){
			times[i] = timeBetweenTaps.get(i);
		}

		Statistics stats = new Statistics(times);

		float mean = (float)stats.getMean();

		if (phase == 0){
			if (numberOfTaps > preferences.getLastCorrectResultFTS5Phase1() || mean < preferences.getLastMRTResultFTS5Phase1()){
				image = R.drawable.icon_diploma;
			}
		}else{
			if (numberOfTaps > preferences.getLastCorrectResultFTS5Phase2() || mean < preferences.getLastMRTResultFTS5Phase2()){
				image = R.drawable.icon_diploma;
			}
			
		}
		
		preferences.getBestCorrectResultFTS5Phase1();

		// The comparison is strict, so after getFeedbackMessage has written the current values as
		// best, the award can no longer be chosen.
		if (phase == 0){
			if (numberOfTaps > preferences.getBestCorrectResultFTS5Phase1() || mean < preferences.getBestMRTResultFTS5Phase1()){
				image = R.drawable.icon_award;
			}			
		}else{
			if (numberOfTaps > preferences.getBestCorrectResultFTS5Phase2() || mean < preferences.getBestMRTResultFTS5Phase2()){
				image = R.drawable.icon_award;
			}			
		}
		return image;
	}
	
	/**
	 * Stores this phase's tap count and mean interval as the "last" values that the next session
	 * compares against.
	 */
	private void updateLastResults(){
		
		if (phase == 0){
			preferences.setLastCorrectResultFTS5Phase1(numberOfTaps);
		}else{
			preferences.setLastCorrectResultFTS5Phase2(numberOfTaps);			
		}

		double[] times =new double [timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++){
			times[i] = timeBetweenTaps.get(i);
		}

		Statistics stats = new Statistics(times);

		float mrt = (float)stats.getMean();
		if (phase == 0){
			preferences.setLastMRTResultFTS5Phase1(mrt);
		}else{
			preferences.setLastMRTResultFTS5Phase2(mrt);			
		}		

	}

	private void finishPhase(){
		// send the contentView to layout activity
		setContentView(R.layout.activity_end_test);
		
		ImageView image = (ImageView) findViewById(R.id.imgInstruction);
		// Order matters here: image first, then message, then updateLastResults, so each
		// comparison sees the stored values from before this phase.
		image.setBackgroundResource(getFeedbackImage());

		TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);

		tvFinalMessage.setText(getFeedbackMessage());
		Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

		updateLastResults();
		
		Button buttonNew = (Button) findViewById(R.id.buttonNewOrNextTest);
		buttonNew.setText(R.string.buttonNextPhase);
		//Setting Button Font
		Utilities.setFont(buttonNew, "Montserrat-Light.ttf", this);
		// Only the exit button stays visible on the phase-end screen, relabelled to continue to
		// the next phase.
		buttonNew.setVisibility(View.INVISIBLE);
		
		Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
		buttonExit.setText(R.string.buttonNextPhase);
		//Setting Button Font
		Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
		
		buttonExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Advances to the left-hand phase and rebuilds the instructions; reaching maxPhase
				// instead goes straight to the final screen.
				phase++;
				isMusic = false;
				if ( phase >= maxPhase){
					finishTest();
				}else{
					isTest = true;
					infoTest();
				}				
			}
		});
		
	}
	
	private void finishTest(){
		try {
			// Checked by onBackPressed so the results are not written a second time after the
			// final screen.
			isTestFinished = true;
			// send the contentView to layout activity
			setContentView(R.layout.activity_end_test);

			ImageView image = (ImageView) findViewById(R.id.imgInstruction);
			image.setBackgroundResource(getFeedbackImage());
			
			TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
		
			tvFinalMessage.setText(getFeedbackMessage());
			Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);
			
			updateLastResults();
			
			Button buttonNew = (Button) findViewById(R.id.buttonNewOrNextTest);
			buttonNew.setText(R.string.buttonRepeatTestMessage);
			//Setting Button Font
			Utilities.setFont(buttonNew, "Montserrat-Light.ttf", this);
			
			// Repeating launches a fresh instance that carries the isScheduled extra and the duration in seconds.
			buttonNew.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Launches a fresh instance with the same extras; the duration goes back in
					// seconds, as checkIsScheduled expects, so 15000 ms is sent as 15.
					Intent intent = new Intent(getApplicationContext(), TapOnTheDrumAsPattern.class);  
					intent.putExtra("isScheduled", isScheduled); 
					intent.putExtra("duration", DURATION_TEST_MILLISECONDS / 1000);
					startActivity(intent);
				  	finish();					
				}
			});	
			
			Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
			buttonExit.setText(R.string.buttonNewTestMessage);
			//Setting Button Font
			Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
			
			buttonExit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent;
					// A scheduled test returns to recommendations, and a free one to the exercise
					// list.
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
	
	/**
	 * Plays a randomly chosen track from the configured list, looped at half volume. The old
	 * player is released before it is replaced.
	 */
	private void playSong(){
		
		if (mediaPlayer == null){
			mediaPlayer =  new MediaPlayer();
		}
		String[] fingertappingMusic = Constants.Music.fingertappingMusic;
		int index = new Random().nextInt(fingertappingMusic.length);
		String songID = fingertappingMusic[index];
		mediaPlayer.release();
		// With a null type argument, getIdentifier needs each list entry to include its resource
		// type, as in "type/name".
		mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songID, null, getPackageName())); 
		mediaPlayer.setLooping(true);
		mediaPlayer.setVolume(0.5f, 0.5f);
		mediaPlayer.start();
		
	}
	
	//Instructions methods
	private void setDots(int position){
		
		// Draws one dot per instruction page, filled at the given position: position 1 of 2 gives
		// " ○  ● ".
		String text = "";
		for(int i = 0; i<fragments.size(); i++){
			if (i==position){
				text += " \u25CF ";
			}else{
				text += " \u25CB ";
			}
		}
		tvDots.setText(text);
		
	}
	
	/**
	 * Keeps the instruction pager state in step with the visible page: dots, spoken text, current
	 * position and arrow visibility.
	 */
	private ViewPager.OnPageChangeListener opcl= new ViewPager.OnPageChangeListener() {
					
		@Override
		public void onPageSelected(int i) {
			setDots(i);
			setVoiceInstructions(i);
			currentInstructionPosition = i;
			
			if (i == 0){
				buttonLastPage.setVisibility(View.INVISIBLE);
			}else{
				buttonLastPage.setVisibility(View.VISIBLE);				
			}
			if (i == fragments.size()-1){
				buttonNextPage.setVisibility(View.INVISIBLE);
			}else{
				buttonNextPage.setVisibility(View.VISIBLE);				
			}
			
			// The first time the last page is reached, marks the instructions as viewed and
			// enables and restyles the start button; later visits skip this.
			if (!preferences.getInstructionsFTS5Viewed() && i == fragments.size()-1) {
				preferences.setInstructionsFTS5Viewed(true);
				buttonStart.setEnabled(true);
				buttonStart.setTextColor(getResources().getColor(R.color.White));
				Utilities.setFont(buttonStart, "Montserrat-Light.ttf", TapOnTheDrumAsPattern.this.getAssets());
				buttonStart.setBackgroundResource(R.drawable.shape_button);
			}
			
		}
					
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
					
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
		
	/**
	 * Speaks the text for the selected page, cutting off any current speech first: the
	 * hand-specific instruction on page 0 and the note on page 1.
	 */
	private void setVoiceInstructions(int i){
		
		if (i == 0){
			speak.silence();
			if (phase == 0){
				speak.speakFlush(getResources().getString(R.string.fingertappingSimple5_instructions_right));
			}else{
				speak.speakFlush(getResources().getString(R.string.fingertappingSimple5_instructions_left));
			}
		}
		
		if (i == 1){
			speak.silence();
			speak.speakFlush(getResources().getString(R.string.fingertappingSimple5_instructions_note));
		}
		
	}
	
	/**
	 * Serves the pages straight from the fragments list, so the page count always matches setDots
	 * and the arrow limits.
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
}
