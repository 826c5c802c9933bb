/*
 * Runs a two-phase go/no-go tapping test: phase 0 uses the right hand and phase 1 the left, and
 * each phase starts with spoken and written instructions followed by 15 trials. In each trial,
 * after a 250 ms pause, one button appears on a random side, and one trial in three also plays a
 * tone. Tapping when there is no tone counts as a correct tap. Tapping after a tone, or letting a
 * no-tone trial run out after 2000 ms, counts as an error. Control runs from infoTest through
 * start, setupRandomButton and initCountdown, then from a tap or a timeout into nextTrial, which
 * either starts the next trial or ends the phase. At the end of each phase the shared counters and
 * reaction-time list are turned into a CSV row, compared with the last and best values in
 * Preferences, and saved as the new last values.
 */
package hoop.hooppremium.fingertapping;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/*
  Activity for a go/no-go tapping test.
  For each trial, a button is shown on a random side of the screen and a beep may be played.
  The participant has to tap the button when there is no beep, and must not tap it when the beep is heard.
 */
public class TapOnTheDrumsOrNot extends SoundFeedbackActivity {

	//Logger
	private String LOGGER_TAG = "LOGGER_TAG TapOnTheDrumsOrNot:";
	
	//Test name
    private String test = "TapOnTheDrumsOrNot.csv";
    
    //Header
    private String header = "Timestamp, phase, number of beeps, number of taps, number of errors, mean reaction time (ms), STD reaction time (ms), max reaction time (ms), min reaction time (ms), level completed, is scheduled"+"\r\n"; 
    
    //Maximum time (ms) available to perform a tap in each trial
    public final int MAX_REACTION_TRIAL_TIME = 2000;

    //Time (ms) between each level transition along the whole test
    public final int TIME_MILLISECONDS_TRANSITIONS = 250;

	//Whether the level has been completed (all trials were done)
    private boolean isLevelCompleted = false;

    //Whether the test is scheduled
    private boolean isScheduled = false;

    //Current game phase (right hand and then left hand)
    private int phase = 0;

	//Maximum game phase (right hand and then left hand)
    private int maxPhase = 2 ;

	//Current trial
    private int nTrial = 0;

	//Maximum number of trials
    private int nMaxTrials = 15;

	//Objects for timers
    private CountDownTimer trialTimer = null, timer = null;

	//Buttons to repeat the instructions and to leave the test
    private Button buttonRepeat, buttonBack;
    
    //Buttons for left and right hand
    private Button buttonTap1, buttonTap2;
    
    //Number of correct taps in the current phase
    private int numberOfTaps = 0;
    
    //Number of tap errors in the current phase
    private int numberOfErrors  = 0;
    
    // start time of the trial
    private double startTime;

    //Whether the beep is sound or not (silence)
    private boolean isBeep;
    
    // list to store the reaction times of the trials
    private ArrayList<Double> timeBetweenTaps;

    /**
     * Counts the trials in the current phase that played a tone. isBeep() increments it, the Start
     * button resets it, and it is written as the third CSV column.
     */
    private int nBeeps;

	//Preferences object to store the local data
	private Preferences preferences;

    ////////////////////////////////
	// LAYOUT / SCREEN FUNCTIONS //
    //////////////////////////////

	/*
	 * Show the instructions for the test.
	 */
    private void infoTest(){

        try{

            // Both phases use this layout; the phase decides whether the right-hand or left-hand
            // text, speech and picture are shown.
            setContentView(R.layout.instructions_fingertapping_2);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            // Repeat speaks the instruction for the current phase again, so after finishPhase it
            // speaks the left-hand text.
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	if(phase == 0){
                		speak.speakFlush(getResources().getString(R.string.fingertappingAlternate3A_instructions_right));
                	}
                	else{
                		speak.speakFlush(getResources().getString(R.string.fingertappingAlternate3A_instructions_left));
                	}
                }
            });
            
            TextView textViewTitle = (TextView) findViewById(R.id.textTitle);
            textViewTitle.setText(R.string.fingertappingAlternateTest3A);
            
            // For a French default locale the title size is set to 21.
            if(Locale.getDefault().getLanguage().equals("fr")){
            	textViewTitle.setTextSize(21);
            }
            
            Utilities.setFont(textViewTitle, "Montserrat-Light.ttf", this);
            TextView textViewInstructions = (TextView) findViewById(R.id.textInstructions);
            
            ImageView imgInst1 = (ImageView) findViewById(R.id.imgInstruction1);
            imgInst1.setBackgroundResource(R.drawable.beep);
            ImageView imgInst2 = (ImageView) findViewById(R.id.imgInstruction2);

            ImageView imgInst3 = (ImageView)findViewById(R.id.imgInstruction3);
            imgInst3.setBackgroundResource(R.drawable.redcross);
            
            if(phase == 0){
            	
                textViewInstructions.setText(getResources().getString(R.string.fingertappingAlternate3A_instructions_right));
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate3A_instructions_right));
                imgInst2.setBackgroundResource(R.drawable.fingertappingalternaterighthand);
            }
            else{
                textViewInstructions.setText(getResources().getString(R.string.fingertappingAlternate3A_instructions_left));
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate3A_instructions_left));
                imgInst2.setBackgroundResource(R.drawable.fingertappingalternatelefthand);
                
            }
            
            
            Utilities.setFont(textViewInstructions, "Montserrat-Light.ttf", this);

            Button buttonStart = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

			// Preferences is created here, before any trial runs. nextTrial, the feedback methods
			// and both leave paths read it, so they depend on infoTest having run first, as
			// onCreate ensures.
			preferences = new Preferences(this);
            
            buttonStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	speak.silence();

                	//Initialise all the test variables
                    timeBetweenTaps = new ArrayList<Double>();
                    // Counters are reset here rather than in finishPhase, so each phase's row and
                    // feedback cover only its own 15 trials. The new list also replaces the one
                    // that finishPhase sets to null.
                    numberOfTaps = 0;
        		    numberOfErrors = 0;
        		    nTrial = 0;
        		    nBeeps = 0;
        		    isBeep = false;
        		    isLevelCompleted = false;
        		    
        		    //Start
        		    start();
                }
            });

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: "+e.toString());
        }

    }

    private void checkIsScheduled(){
        // Boolean.valueOf(String) is true only for the text "true", ignoring case. If the intent
        // has no extras, getExtras() returns null and this throws; onCreate's catch then logs it
        // and isScheduled stays false.
        isScheduled = Boolean.valueOf((getIntent().getExtras().get("isScheduled")).toString());
    }

	/**
	 * Set up the screen view
	 */
    private void start(){

		try {
            setContentView(R.layout.finger_tapping_alternate_test_3);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            // The in-test back button is hidden. Pressing the device Back key during trials goes
            // through onBackPressed instead.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                	if (speak != null){
                		speak.shutdown();
        			}
        			if (tones != null){
        				tones.stopTone();
        			}
        			 
        			// reset is completed
        		    isLevelCompleted = false;
        			    
        			// The list is null before Start is pressed. Unlike onBackPressed, this handler
        			// adds a row whenever the list exists, even if the phase had already stored
        			// its row.
        			if (timeBetweenTaps != null){
        				getTestResult();
        			}

                    if (preferences.getFingertappingStorage()) {
                        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    }

                    Intent intent;
                    if(isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else{
                        intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
                    }

                    // CLEAR_TOP removes activities above an existing instance of the target, and
                    // the EXIT extra is passed along to it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });
			
		// Both buttons share one listener, so the side on which the button appears does not affect
		// scoring.
		buttonTap1 = (Button) findViewById(R.id.buttonFTALeft);
		 buttonTap1.setOnClickListener(clickButton);
		 
		buttonTap2 = (Button) findViewById(R.id.buttonFTARight);
		 buttonTap2.setOnClickListener(clickButton);
		 
		//Next trial
        setupRandomButton();
       
        
    	} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception: "+e.toString());
		}
    }
    
    /**
     * Called exactly once per trial, either by the tap listener or by the trial timeout. nTrial is
     * incremented first, so with nMaxTrials at 15 the phase ends when the 15th trial finishes
     * (nTrial goes from 14 to 15).
     */
    private void nextTrial(){
		//Next trial
		nTrial++;

		if(nTrial == nMaxTrials){
			isLevelCompleted = true;
			// calulate individual test results
	        getTestResult();
	        
			// With maxPhase at 2 this is phase < 1: phase 0 goes to the between-phase screen, and
			// phase 1 writes the file and ends the test.
			if(phase < maxPhase - 1){

				finishPhase();
			}
			else{
				
				//Store last test result
                if (preferences.getFingertappingStorage()) {
                    // When storage is enabled, writeFile is called here after the final trial of
                    // the last phase; onBackPressed skips its own call in that case.
                    writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                }
				
				finishTest();
			}
		}
		else{
			setupRandomButton();
		}
    }
    
    private void setButton(){
    	// nextInt(2) returns 0 or 1 with equal chance. 0 shows the left button (buttonFTALeft) and
    	// 1 shows the right. INVISIBLE keeps the hidden button's space, so the layout does not
    	// shift.
    	int rand = new Random().nextInt(2);
    	if(rand == 0){
    		buttonTap1.setVisibility(View.VISIBLE);
    		buttonTap2.setVisibility(View.INVISIBLE);
    	}
    	else{
    		buttonTap2.setVisibility(View.VISIBLE);
    		buttonTap1.setVisibility(View.INVISIBLE);
    	}
    }
    
    private void isBeep(){
    	// nextInt(3) returns 0, 1 or 2, so a tone plays with probability 1/3, which is about 5 of
    	// 15 trials on average. nBeeps is counted only here.
    	int beep = new Random().nextInt(3);
    	
    	if(beep == 0){
    		isBeep = true;
    		nBeeps++;
    	}
    	else{
    		isBeep = false;
    	}
    }
    
    private void setupRandomButton(){

    	// Both buttons are hidden during the 250 ms gap. Invisible views receive no touches, so no
    	// tap can be scored between trials.
    	buttonTap1.setVisibility(View.INVISIBLE);
		buttonTap2.setVisibility(View.INVISIBLE);
		

		// A single-tick timer used as a 250 ms delay; onFinish runs on the main thread, like the
		// click listener.
		timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS, TIME_MILLISECONDS_TRANSITIONS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // not using
            }

            @Override
            public void onFinish() {

            	isBeep();
            	setButton();
            	// startTime is taken before the tone and the countdown, so reaction times are
            	// measured from the moment the button appears.
            	startTime = System.currentTimeMillis();
            	
            	if(isBeep){//beep and start countdown
            		tones.beep();
            	}
            	
            	initCountdown();
            }
        }.start();

    }

    private void initCountdown(){


		// The previous timeout is cancelled before it is replaced, so at most one trial timeout is
		// pending and nextTrial cannot run twice for one trial.
		if(trialTimer != null) {
			trialTimer.cancel();
		}

        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {

            @Override
            public void onTick(long millisUntilFinished) {
                // not using
            }

            @Override
            public void onFinish() {

            	// A timeout on a no-tone trial is a missed tap: it counts as an error and records
            	// 2000 ms. On a tone trial, holding back is correct; it records 0 and does not
            	// change numberOfTaps. For example, 10 taps at 400 ms and 5 tones withheld give a
            	// list of 10 x 400 and 5 x 0, so the mean is 266.67.
            	if(!isBeep){
            		numberOfErrors++;
            		timeBetweenTaps.add((double) 2000);
            	}
            	else{
            		timeBetweenTaps.add((double) 0);
            	}
            	
            	nextTrial();
            }
        }.start();

    }
    
    private void getTestResult(){
	    // calculate test results
		
		double BTEarray[] = new double[timeBetweenTaps.size()];
		// The list is copied into a double array because Statistics is built from an array.
		for(int i = 0; i < timeBetweenTaps.size(); ++i) {
		    BTEarray[i] = timeBetweenTaps.get(i);
		}
		Statistics sptt = new Statistics(BTEarray);
		
		// update string results in the string buffer
		StringBuilder result = new StringBuilder();

        // Timestamp with milliseconds and zone offset, formatted with the default locale.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // Locale.ENGLISH forces a dot as the decimal separator, so commas appear only as CSV
        // delimiters.
        String meanRTString = String.format(Locale.ENGLISH,"%.2f",sptt.getMean());
        String stdRTString = String.format(Locale.ENGLISH,"%.2f",sptt.getStdDev());

        String maxRTString = String.format(Locale.ENGLISH,"%.2f",sptt.getMax());
        String minRTString = String.format(Locale.ENGLISH,"%.2f",sptt.getMin());
		// The column order matches the header field: timestamp, phase, beeps, taps, errors, mean,
		// STD, max and min reaction time, completed flag, scheduled flag, then CRLF.
		result.append(timeStamp + ", ").append(Integer.toString(phase) + ", ")
				.append(Integer.toString(nBeeps) + ", ").append(Integer.toString(numberOfTaps) + ", ").append(Integer.toString(numberOfErrors) + ", ")
				.append(meanRTString + ", ").append(stdRTString + ", ").append(maxRTString + ", ").append(minRTString + ", ")
                .append(Boolean.toString(isLevelCompleted) + ",").append(Boolean.toString(isScheduled) + "\r\n");
		
		// Each call appends one row to results. A completed phase adds it from nextTrial; leaving
		// early adds a partial row from a Back path.
		results.add(String.valueOf(result));

    }
    
    private String getFilenameExercise(){
    	
    	// The name is built at call time, for example FTA3_ plus yyyy_MM_dd_HH_mm_ss plus
    	// _TapOnTheDrumsOrNot.csv, so it reflects when the file is written.
    	String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
    	return "FTA3_"+timeStamp+"_"+test;
    }
    
    
    //Listener for both tap buttons
    private View.OnClickListener clickButton = new View.OnClickListener() {
			
			// The timeout is cancelled first, so it cannot also score this trial and call
			// nextTrial. Any tap records its reaction time: a button shown at t and tapped at
			// t+350 adds 350, whether or not a tone played.
			@Override
			public void onClick(View v) {

                if(trialTimer != null) {
                    trialTimer.cancel();
                }

                if(isBeep) {
					numberOfErrors++;
				}
                else{
					numberOfTaps++;
				}

                double reactionTime = (double) (System.currentTimeMillis() - startTime);
                timeBetweenTaps.add(reactionTime);
				nextTrial();
			}
		};
    /**
     * Starts from the end message. It switches to "new best result" if any metric beats this
     * phase's last stored values, then to "new record" if any metric ties or beats the best; each
     * such best is overwritten. It must run after getFeedbackImage and before updateLastResults.
     */
    private String getFeedbackMessage(){
    	String feedback = getResources().getString(R.string.endTestMessage);
    	
		double BTEarray[] = new double[timeBetweenTaps.size()];
		for(int i = 0; i < timeBetweenTaps.size(); ++i) {
		    BTEarray[i] = timeBetweenTaps.get(i);
		}
		Statistics sptt = new Statistics(BTEarray);
		
		// The mean is cast to float because the last and best reaction-time preferences are
		// compared and stored as floats.
		float meanRT = (float) sptt.getMean();
		
		if(phase == 0){
			if(numberOfTaps > preferences.getLastCorrectResultFTA3APhase1()||
					numberOfErrors < preferences.getLastErrorsResultFTA3APhase1() || 
					meanRT < preferences.getLastMRTResultFTA3APhase1()){
				feedback = getResources().getString(R.string.feedback_newBestResult);
			}
		}
		else{
			if(numberOfTaps > preferences.getLastCorrectResultFTA3APhase2()||
					numberOfErrors < preferences.getLastErrorsResultFTA3APhase2() || 
					meanRT < preferences.getLastMRTResultFTA3APhase2()){
				feedback = getResources().getString(R.string.feedback_newBestResult);
			}
	    }
    	
    	// The record checks use >= and <=, so a tie also counts as a record and rewrites the
    	// stored best with the same value.
    	if(phase == 0){
    		
    		if(numberOfTaps >= preferences.getBestCorrectResultFTA3APhase1()){
				preferences.setBestCorrectResultFTA3APhase1(numberOfTaps);
				feedback = getResources().getString(R.string.feedback_newRecord);
			}

			if(numberOfErrors <= preferences.getBestErrorsResultFTA3APhase1()){
				preferences.setBestErrorsResultFTA3APhase1(numberOfErrors);
				feedback = getResources().getString(R.string.feedback_newRecord);
			}

			if(meanRT <= preferences.getBestMRTResultFTA3APhase1()) {
				preferences.setBestMRTResultFTA3APhase1(meanRT);
				feedback = getResources().getString(R.string.feedback_newRecord);
			}
    	}
    	else{

			if(numberOfTaps >= preferences.getBestCorrectResultFTA3APhase2()){
				preferences.setBestCorrectResultFTA3APhase2(numberOfTaps);
				feedback = getResources().getString(R.string.feedback_newRecord);
			}

			if(numberOfErrors <= preferences.getBestErrorsResultFTA3APhase2()){
				preferences.setBestErrorsResultFTA3APhase2(numberOfErrors);
				feedback = getResources().getString(R.string.feedback_newRecord);
			}

			if(meanRT <= preferences.getBestMRTResultFTA3APhase2()) {
				preferences.setBestMRTResultFTA3APhase2(meanRT);
				feedback = getResources().getString(R.string.feedback_newRecord);
			}
    	}
    	
    	return feedback;
    	
    }
    
    /**
     * Picks clap by default, diploma if any metric beats the last result, and award if any metric
     * strictly beats the best. It is called before getFeedbackMessage, because that method
     * overwrites the best values; in the reverse order, the strict comparisons could never choose
     * award.
     */
    private int getFeedbackImage(){
    	Integer imgId = R.drawable.clap;
		double BTEarray[] = new double[timeBetweenTaps.size()];
		for(int i = 0; i < timeBetweenTaps.size(); ++i) {
		    BTEarray[i] = timeBetweenTaps.get(i);
		}
		Statistics sptt = new Statistics(BTEarray);
		
		float meanRT = (float) sptt.getMean();
		if(phase == 0){
			if(numberOfTaps > preferences.getLastCorrectResultFTA3APhase1() ||
					numberOfErrors < preferences.getLastErrorsResultFTA3APhase1() || 
					meanRT < preferences.getLastMRTResultFTA3APhase1()){

				imgId = R.drawable.icon_diploma;
			}
		}
		else{
			if(numberOfTaps > preferences.getLastCorrectResultFTA3APhase2() ||
					numberOfErrors < preferences.getLastErrorsResultFTA3APhase2() || 
					meanRT < preferences.getLastMRTResultFTA3APhase2()){

				imgId = R.drawable.icon_diploma;
			}				
		}
		
		//New best result
		if(phase == 0){
			if(numberOfTaps > preferences.getBestCorrectResultFTA3APhase1() ||
					numberOfErrors < preferences.getBestErrorsResultFTA3APhase1() || 
					meanRT < preferences.getBestMRTResultFTA3APhase1()){

				imgId = R.drawable.icon_award;
			}
		}
		else{
			if(numberOfTaps > preferences.getBestCorrectResultFTA3APhase2() ||
					numberOfErrors < preferences.getBestErrorsResultFTA3APhase2() || 
					meanRT < preferences.getBestMRTResultFTA3APhase2()){

				imgId = R.drawable.icon_award;
			}
		}
    	
    	return imgId;
    	
    }


    /**
     * Saves this phase's taps, errors and mean reaction time as its "last" values. It is called
     * after both feedback methods so that they compare against the previous run, not against this
     * one.
     */
    private void updateLastResults(){
    	//Update last test results
		if(phase == 0){
			preferences.setLastCorrectResultFTA3APhase1(numberOfTaps);
		}
		else{
			preferences.setLastCorrectResultFTA3APhase2(numberOfTaps);
		}

		if(phase == 0){
			preferences.setLastErrorsResultFTA3APhase1(numberOfErrors);
		}
		else{
			preferences.setLastErrorsResultFTA3APhase2(numberOfErrors);
		}
		
		double BTEarray[] = new double[timeBetweenTaps.size()];
		for(int i = 0; i < timeBetweenTaps.size(); ++i) {
		    BTEarray[i] = timeBetweenTaps.get(i);
		}
		Statistics sptt = new Statistics(BTEarray);

		float meanRT = (float) sptt.getMean();

		if(phase == 0){
			preferences.setLastMRTResultFTA3APhase1(meanRT);
		}
		else{
			preferences.setLastMRTResultFTA3APhase2(meanRT);
		}
    }
    
    private void finishPhase(){
    	
    	// Phase-end screen. The feedback image is set before the message for the reason given on
    	// getFeedbackImage.
    	setContentView(R.layout.activity_end_test);

		ImageView imageEndTest = (ImageView) findViewById(R.id.imgInstruction);
		imageEndTest.setBackgroundResource(getFeedbackImage());
        
        TextView textEndTest = (TextView) findViewById(R.id.tvFinalMessage);
        textEndTest.setText(getFeedbackMessage());
        Utilities.setFont(textEndTest, "Montserrat-Light.ttf", this);

    	updateLastResults();
        
        // Next phase button
        Button buttonNextPhase = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNextPhase.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNextPhase, "Montserrat-Light.ttf", this);
        // The next-phase button is hidden, and the exit button is relabelled below to act as the
        // next-phase control.
        buttonNextPhase.setVisibility(View.INVISIBLE);
        
        
        // Exit button
        Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
        buttonExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// Phase 1 shows the left-hand instructions. The finished phase's row is already
            	// stored, so its list and completion flag are cleared; counters reset at Start.
            	phase++;
            	// After phase 0 this makes phase 1, so the else branch runs. finishTest is reached
            	// here only if phase was already at least 1.
            	if(phase >= maxPhase){
            		finishTest();
            	}
            	else{
            		isLevelCompleted = false;
            		// Setting the list to null means that pressing Back on the next instructions
            		// screen adds no row for the finished phase.
            		timeBetweenTaps = null;
            		infoTest();
            	}
            }
        });
        
    }
    private void finishTest(){

		try{

            // Final screen, built in the same image, message, last-results order as finishPhase.
            // Any exception in this block is ignored without logging.
            setContentView(R.layout.activity_end_test);
            
            ImageView imageEndTest = (ImageView) findViewById(R.id.imgInstruction);
    		imageEndTest.setBackgroundResource(getFeedbackImage());
            
            
            TextView textEndTest = (TextView) findViewById(R.id.tvFinalMessage);
            textEndTest.setText(getFeedbackMessage());
            Utilities.setFont(textEndTest, "Montserrat-Light.ttf", this);

            updateLastResults();
            
            // repeat test button
            Button buttonRepeat = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeat.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Repeat starts a new instance, which runs onCreate again with all fields at
                    // their defaults, and keeps the scheduled flag.
                    Intent nextActivityIntent = new Intent(getApplicationContext(), TapOnTheDrumsOrNot.class);
                    nextActivityIntent.putExtra("isScheduled", isScheduled);
                    startActivity(nextActivityIntent);
                    finish();

                }
            });
            
            // Exit button
            Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
            
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent switchActivityIntent;
                    // Scheduled runs return to the recommendations screen, and unscheduled runs
                    // return to the exercises list.
                    if(isScheduled){
                        switchActivityIntent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else{
                        switchActivityIntent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    startActivity(switchActivityIntent);
                    finish();
                }
            });
        	
        } catch (Exception e){}
    }

    /////////////////////////
    //BACKGROUND FUNCTIONS//
    ///////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{

            // The instructions are built before the scheduled flag is read, so if checkIsScheduled
            // throws, the screen is still shown.
            infoTest();
            checkIsScheduled();

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: "+e.toString());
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
		// Both timers are cancelled so that no trial or gap callback runs after the activity is
		// destroyed.
		super.onDestroy();
		
		if(speak != null){
			speak.shutdown();
		}
		
		if(trialTimer != null){
			trialTimer.cancel();
		}

		if(timer != null){
			timer.cancel();
		}

    }
    
    @Override
    public void onBackPressed() {
        // Stops speech and tones, adds a partial row if a phase was interrupted, calls writeFile
        // unless the last phase already did, then opens the menu or recommendations screen.
        super.onBackPressed();

    	if (speak != null){
    		speak.shutdown();
		}
		if (tones != null){
			tones.stopTone();
		}
		 
		// A finished phase has already stored its row
		boolean phaseDone = isLevelCompleted;
		// reset is completed
	    isLevelCompleted = false;
		    
		// The list is null if Back is pressed on the instructions before Start, and then
		// no row is added.
		if (timeBetweenTaps != null && !phaseDone){
			getTestResult();
		}

	    //Store last test result (the last phase has already written the file)
		if (preferences.getFingertappingStorage() && !(phaseDone && phase >= maxPhase - 1)) {
			writeFile(getFilenameExercise(), header, "fingertapping", "", "");
		}

        Intent intent;
        if(isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }
        else{
            intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
        }

        // Same navigation as the hidden in-test back button: CLEAR_TOP plus the EXIT extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

}
