package hoop.hooppremium.fingertapping;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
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
 * Class that runs a finger tapping test ands stores the results.
 * 1- User's taps as much in a time
 * 2- The test stores the results and give feedback
 * 3- Results (timestamp, number of taps, mean time between taps) are stored in a csv file
 */
public class TapOnTheDrum extends SoundFeedbackActivity {

    private String LOGGER_TAG = "LOGGER_TAG FingerTappingTestOne:";
    private String test = "TapOnTheDrum.csv";
    private String header = "Timestamp, phase, number of taps, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled" + "\r\n";

    //Time duration of the test in milliseconds (Default: 15000 ms (15 s))
    public int DURATION_TEST_MILLISECONDS = 15000;
    //Time update in milliseconds
    public final int REFRESH_PERIOD_MILLISECONDS = 100;
    //Views
    private Button buttonRepeat;
    private ProgressBar mProgress; //Progress bar time
    private Button buttonBack; //Exit button
    private TextView tvTime = null; //Text with time
    private TextView tvNumberTaps;//Number of taps
    //Test variables
    private int phase = 0;
    /**
     * Phase 0 is the right hand and phase 1 the left.
     */
    private int maxPhase  = 2; //Both hands
    private boolean isTest = true; //To know if the test was started
    private boolean isMusic = false; //To know if the music started
    private double startTime;
    private boolean isScheduled = false;
    private Preferences preferences;
    //Variables to calculate the mean of the elapsed time among each tap and form the variable
    private ArrayList<Double> timeBetweenTaps;
    /**
     * Created on the first tap of each phase; cancelled by restart() and onDestroy.
     */
    private CountDownTimer sdTimer =null; //SystemDelay timer
    private double timeLastTap; //Time in which the last tap was done
    private int numberOfTaps = 0; // Number of taps in the test
    private boolean isLevelCompleted = false;
    private boolean resultsWritten = false;
    private MediaPlayer mediaPlayer; //Controller of the player
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";

    /**
     * Method that sets up the instructions of the test to press the button "start".
     */
    private void infoTest(){
        try{
            setContentView(R.layout.instructions_fingertapping_1);
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf",this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Repeats the spoken instructions for the hand of the current phase (0 right,
                    // otherwise left).
                    if(phase == 0){speak.speakFlush(getResources().getString(R.string.fingertappingSimple1_instructions_right));}
                    else{speak.speakFlush(getResources().getString(R.string.fingertappingSimple1_instructions_left));}
                }
            });
            TextView textViewTitle = (TextView) findViewById(R.id.textTitle);
            textViewTitle.setText(R.string.fingertappingSimpleTest1);
            Utilities.setFont(textViewTitle, "Montserrat-Light.ttf", this);

            TextView textView = (TextView) findViewById(R.id.textInstructions);
            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            if(phase == 0){
                textView.setText(getResources().getString(R.string.fingertappingSimple1_instructions_right));
                speak.speakFlush(getResources().getString(R.string.fingertappingSimple1_instructions_right));
                imgInstruction.setBackgroundResource(R.drawable.fingertappingrighthand);
            }else{
                textView.setText(getResources().getString(R.string.fingertappingSimple1_instructions_left));
                speak.speakFlush(getResources().getString(R.string.fingertappingSimple1_instructions_left));
                imgInstruction.setBackgroundResource(R.drawable.fingertappinglefthand);
            }
            Utilities.setFont(textView, "Montserrat-Light.ttf", this);
            final Button button = (Button) findViewById(R.id.buttonstart);
            Utilities.setFont(button, "Montserrat-Light.ttf",this);

            preferences = new Preferences(this);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                speak.silence();
                // Per-phase state is cleared before the tap screen is built, so each hand's row
                // covers only its own taps.
                timeBetweenTaps = new ArrayList<Double>();
                numberOfTaps = 0;
                startTime = 0;
                timeLastTap = 0;
                isLevelCompleted = false;
                start();
                }
            });
        }catch(Exception e){Log.v(LOGGER_TAG, "Exception e: " + e.toString());}
    }

    private void checkIsScheduled(){
        //Get whether the activity is part of a scheduled test and, if so, its duration
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if(isScheduled){
            // The "duration" extra is in seconds, so "20" becomes 20000 ms. A value of 0 keeps the
            // current duration. A missing extra throws; onCreate catches it and the defaults stay.
            int durationTest = Integer.valueOf(getIntent().getExtras().get("duration").toString())*1000;
            if (durationTest!=0){
                DURATION_TEST_MILLISECONDS = durationTest;
            }
        }
    }
    /**
     * Method with the test configuration, places a button that needs to be pressed.
     */
    private void start() {
        try {
            setContentView(R.layout.finger_tapping_simple_test);
            buttonBack = (Button) findViewById(R.id.buttonBack);
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf",this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(speak!=null){speak.shutdown();}
                    if(tones!=null){tones.stopTone();}
                    if(mediaPlayer!=null){mediaPlayer.stop();}
                    isLevelCompleted = false;
                    // timeBetweenTaps stays null until the start button is pressed, so leaving
                    // from the instructions screen adds no row.
                    if(timeBetweenTaps!=null){getTestResult();}
                    if(preferences.getFingertappingStorage()){writeFile(getFilenameExercise(), header, "fingertapping", "", "");}
                    Intent in;
                    if(isScheduled){ in = new Intent(getApplicationContext(), RecommendationsActivity.class);}
                    else{ in = new Intent(getApplicationContext(), FingerTappingMenu.class); }
                    // CLEAR_TOP removes the activities above the target when the target is already
                    // in the back stack.
                    in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    in.putExtra("EXIT", true); //Make sure to receive the extra in the activity
                    startActivity(in);
                    finish();
                }
            });
            //Progress bar and button to tap
            mProgress = (ProgressBar) findViewById(R.id.progressBar1);
            mProgress.setMax(DURATION_TEST_MILLISECONDS);
            mProgress.setProgress(DURATION_TEST_MILLISECONDS);
            //Tap button, number of taps and time textviews
            Button buttonFTSTap = (Button) findViewById(R.id.buttonFTSTap);
            tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
            tvTime = (TextView) findViewById(R.id.fingerTappingTime);

            //Set the progres bar
            mProgress.setProgress(DURATION_TEST_MILLISECONDS);
            tvNumberTaps.setText(String.valueOf(0) + " " + this.getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
            // Integer division: 15000 ms shows as "15.0". The pattern always keeps two integer
            // digits and one decimal, so 9000 ms shows as "09.0".
            tvTime.setText(getResources().getString(R.string.fingertappingTime) +" : "+ new DecimalFormat(DECIMAL_FORMAT_TIME).format((DURATION_TEST_MILLISECONDS/ 1000)) + " " +getResources().getString(R.string.fingertappingSeconds));
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

            buttonFTSTap.setOnClickListener(clickButton);
        } catch(Exception e) {Log.v(LOGGER_TAG, "Exception: "+e.toString());}
    }

    /**
     * Method to restart the test, puts the ProgressBar back to the full duration
     */
    private void restart(){
        try {
            mProgress.setProgress(DURATION_TEST_MILLISECONDS);
            tvNumberTaps.setText(String.valueOf(0) + " " + this.getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
            tvTime.setText(getResources().getString(R.string.fingertappingTime) +" : "+ new DecimalFormat(DECIMAL_FORMAT_TIME).format((DURATION_TEST_MILLISECONDS/ 1000)) + " " +getResources().getString(R.string.fingertappingSeconds));
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
            if(sdTimer!=null){sdTimer.cancel();}
            isTest = true;
        }catch(Exception e) {Log.v(LOGGER_TAG, "Exception restarting: "+e.toString());}
    }

    /**
     * Parameter of the button to tap on the screen.
     */

    private View.OnClickListener clickButton = new View.OnClickListener() {
        public void onClick(View v) {
            speak.silence();
            // isTest is true only until the first tap of a phase. That tap starts the countdown
            // and is also counted and timed below.
            if(isTest){
                // Music starts once per phase and loops until the countdown ends.
                if(!isMusic){playSong(); isMusic = true;}
                //Init the first time
                startTime = System.currentTimeMillis();
                // restart() cancels any earlier timer and sets isTest back to true, so isTest =
                // false must stay after this call.
                restart();
                isTest = false; //Indicates that the test started

                //Timer countdown for the test
                sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS, REFRESH_PERIOD_MILLISECONDS) {
                    @Override
                    public void onTick(long l) {
                        // The bar counts down from DURATION_TEST_MILLISECONDS (its max) toward 0.
                        mProgress.setProgress((int)l);
                        // Floating division keeps tenths, so 14900 ms remaining shows "14.9",
                        // updated every REFRESH_PERIOD_MILLISECONDS.
                        tvTime.setText(getResources().getString(R.string.fingertappingTime) +" : "+ new DecimalFormat(DECIMAL_FORMAT_TIME).format((l/ 1000.00)) + " " +getResources().getString(R.string.fingertappingSeconds));
                        Utilities.setFont(tvTime, "Montserrat-Light.ttf", getAssets());
                    }
                    @Override
                    public void onFinish() {
                        // isMusic is reset so the first tap of the next phase starts a new song.
                        if(mediaPlayer!=null){mediaPlayer.stop();isMusic = false;}
                        // Only a full countdown marks the level completed. The exit and back
                        // handlers record their partial row with false.
                        isLevelCompleted = true;
                        getTestResult(); //Get the result of the test and store it
                        //Check if there is another phase to run
                        if(phase < maxPhase-1){finishPhase();} //Load to the next phase
                        else{
                            if(preferences.getFingertappingStorage()){writeFile(getFilenameExercise(), header, "fingertapping", "", "");resultsWritten = true;}
                            finishTest(); //Load the end of the test
                        }
                    }
                }.start();
            }
            //Add 1 per tap
            numberOfTaps++;
            tvNumberTaps.setText(String.valueOf(numberOfTaps) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", getAssets());
            //Get the ms between taps
            long timeTap = System.currentTimeMillis();
            // The first tap of a phase only anchors timeLastTap to startTime and records no
            // interval, so N taps give N-1 intervals. For example, taps at 0, 400 and 900 ms after
            // start give intervals [400, 500] and a mean of 450 ms. The value 0 marks "no tap
            // yet", which is why the start button resets timeLastTap to 0.
            if(timeLastTap == 0){  timeLastTap = startTime;}
            else{
                double timeBetween = timeTap - timeLastTap;
                timeBetweenTaps.add(timeBetween);
                timeLastTap = timeTap;
            }
        }
    };

    /**
     * Method to get the result of the test, calculating the statistics of the time between taps
     * and adding them as a row to the results.
     */
    private void getTestResult(){
        double[] dataValues = new double[timeBetweenTaps.size()];
        for(int i=0;i<timeBetweenTaps.size();i++){
            dataValues[i] = timeBetweenTaps.get(i);
        }
        Statistics stats = new Statistics(dataValues);// Statistics of the time between taps in milliseconds
        StringBuilder body = new StringBuilder();
        // Millisecond timestamp with a numeric zone offset such as "+0100".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String date = sdf.format(Calendar.getInstance().getTime());
        // Locale.ENGLISH keeps '.' as the decimal separator, so values never add extra commas to
        // the comma-separated row.
        String meanResult = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
        String stdResult  = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
        String medianResult  = String.format(Locale.ENGLISH, "%.2f", stats.median());
        String maxResult  = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
        String minResult  = String.format(Locale.ENGLISH, "%.2f", stats.getMin());
        // Column order must match the header: timestamp, phase, taps, mean, STD, median, max, min,
        // level completed, is scheduled.
        body.append(date+", ").append(Integer.toString(phase) + ", ").append(Integer.toString(numberOfTaps) + ", ")
                .append(meanResult+", ").append(stdResult+", ").append(medianResult+", ").append(maxResult+", ").append(minResult+", ")
                .append(Boolean.toString(isLevelCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");
        results.add(String.valueOf(body));//Store each row
    }

    /**
     * Method to get the file name to store the results of the test.
     * @return String file name
     */
    private String getFilenameExercise(){
        // The name changes once per second, so two saves within the same second produce the same
        // file name.
        return ("FTS1_"+(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")).format(Calendar.getInstance().getTime())+"_"+test);
    }

    /**
     * Method to do a feedback to the user, depends on the number of taps done it feedback if it was better.
     * @return String Message to indicate if the user make a new best result
     */
    private String getFeedbackMessage(){
        String results = getResources().getString(R.string.endTestMessage);
        double[] dataValues = new double[timeBetweenTaps.size()];
        for(int i=0;i<timeBetweenTaps.size();i++){ dataValues[i] = timeBetweenTaps.get(i); }
        Statistics stats = new Statistics(dataValues);// Statistics of the time between taps in milliseconds
        float meanResult = (float) stats.getMean();
        //Check on the last result
        if(phase==0){
            // Beating the previous run in either tap count or mean interval is enough for the "new
            // best" message.
            if(numberOfTaps > preferences.getLastCorrectResultFTS1Phase1() || meanResult < preferences.getLastMRTResultFTS1Phase1()){results = getResources().getString(R.string.feedback_newBestResult);}
        }else{
            if(numberOfTaps > preferences.getLastCorrectResultFTS1Phase2() || meanResult < preferences.getLastMRTResultFTS1Phase2()){results = getResources().getString(R.string.feedback_newBestResult);}}
        //Best results
        if(phase==0){
            // Ties count as a record (>= and <=), and the stored best is updated at once. A lower
            // mean time between taps is better. This check runs after the last-result check, so a
            // record message replaces the "new best" one.
            if(numberOfTaps >= preferences.getBestCorrectResultFTS1Phase1()){preferences.setBestCorrectResultFTS1Phase1(numberOfTaps); results = getResources().getString(R.string.feedback_newRecord);}
            if(meanResult <= preferences.getBestMRTResultFTS1Phase1()){preferences.setBestMRTResultFTS1Phase1(meanResult); results= getResources().getString(R.string.feedback_newRecord);}
        }else{
            if(numberOfTaps >= preferences.getBestCorrectResultFTS1Phase2()){preferences.setBestCorrectResultFTS1Phase2(numberOfTaps); results = getResources().getString(R.string.feedback_newRecord);}
            if(meanResult <= preferences.getBestMRTResultFTS1Phase2()){preferences.setBestMRTResultFTS1Phase2(meanResult); results= getResources().getString(R.string.feedback_newRecord);}
        }
        return results;
    }

    /**
     * Method to return an image based in the results obtain.
     * @return int image ID
     */
    private int getFeedbackImage(){
        Integer idResource = R.drawable.clap;
        //Get and store if the user did best with comparation to the last result
        double[] dataValues = new double[timeBetweenTaps.size()];
        for(int i=0;i<timeBetweenTaps.size();i++){ dataValues[i] = timeBetweenTaps.get(i); }
        Statistics stats = new Statistics(dataValues);// Statistics of the time between taps in milliseconds
        float meanResult = (float) stats.getMean();
        //Check on the last result
        if(phase==0){
            if(numberOfTaps > preferences.getLastCorrectResultFTS1Phase1() || meanResult < preferences.getLastMRTResultFTS1Phase1()){idResource = R.drawable.icon_diploma;}
        }else{
            if(numberOfTaps > preferences.getLastCorrectResultFTS1Phase2() || meanResult < preferences.getLastMRTResultFTS1Phase2()){idResource = R.drawable.icon_diploma;}}
        //Best results
        preferences.getBestCorrectResultFTS1Phase1();
        if(phase==0){
            // Strict comparisons: a result that only ties the best shows the diploma or clap, not
            // the award. The message, by contrast, reports ties as a record.
            if(numberOfTaps > preferences.getBestCorrectResultFTS1Phase1() || meanResult < preferences.getBestMRTResultFTS1Phase1()){idResource = R.drawable.icon_award;}
        }else{
            if(numberOfTaps > preferences.getBestCorrectResultFTS1Phase2() || meanResult < preferences.getBestMRTResultFTS1Phase2()){idResource = R.drawable.icon_award;}
        }
        return idResource;
    }

    /**
     * Method to update the last results of the executions of the test in the corresponded hand.
     */
    private void updateLastResults(){
        //Last results
        if(phase==0){preferences.setLastCorrectResultFTS1Phase1(numberOfTaps);}
        else{preferences.setLastCorrectResultFTS1Phase2(numberOfTaps);}
        //Get the stats of the latests results
        double[] dataValues = new double[timeBetweenTaps.size()];
        for(int i=0;i<timeBetweenTaps.size();i++){ dataValues[i] = timeBetweenTaps.get(i); }
        Statistics stats = new Statistics(dataValues);// Statistics of the time between taps in milliseconds
        float meanResult = (float) stats.getMean();
        //Store the last mean result
        if(phase==0){preferences.setLastMRTResultFTS1Phase1(meanResult);
        }else{preferences.setLastMRTResultFTS1Phase2(meanResult);}
    }

    /**
     * Method to set up the finalization of one of the hand of the test, diplays a feedback and
     * set the execution off the other hand.
     */
    private void finishPhase(){
        setContentView(R.layout.activity_end_test);
        ImageView imgSrcTest = (ImageView) findViewById(R.id.imgInstruction);
        // The image must be chosen before getFeedbackMessage runs, because that method overwrites
        // the stored best values with this result. Image first compares against the old best;
        // message first would make the strict best comparison fail on every record.
        // updateLastResults must come last, since both compare against the previous last results.
        imgSrcTest.setBackgroundResource(getFeedbackImage());
        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf",this);
        updateLastResults();
        Button buttonExit = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
        // Between phases only buttonEndExit is shown; it moves on to the next hand.
        buttonExit.setVisibility(View.INVISIBLE);
        Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonEndExit);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phase is advanced before the check, so the next hand's instructions load with
                // the new phase.
                phase++;
                isMusic = false;
                if(phase >= maxPhase){finishTest();}
                else{ isTest = true; infoTest();}
            }
        });
    }

    /**
     * Method that sets up the window of the results when the test is over.
     */
    private void finishTest(){
        try{
            setContentView(R.layout.activity_end_test);
            ImageView imgSrcTest = (ImageView) findViewById(R.id.imgInstruction);
            // Same order as in finishPhase: image first, then the message (which updates the
            // bests), then the last results.
            imgSrcTest.setBackgroundResource(getFeedbackImage());
            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf",this);
            updateLastResults();
            Button buttonExit = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonExit.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in;
                    in = new Intent(getApplicationContext(), TapOnTheDrum.class);
                    // The repeat starts a fresh instance with phase 0, carrying isScheduled and the duration.
                    in.putExtra("isScheduled", isScheduled);
                    in.putExtra("duration", DURATION_TEST_MILLISECONDS / 1000);
                    startActivity(in);
                    finish();
                }
            });
            Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonEndExit);
            buttonNewOrNextTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
            buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent in;
                    if(isScheduled){ in = new Intent(getApplicationContext(), RecommendationsActivity.class); }
                    else{ in = new Intent(getApplicationContext(), ExercisesActivity.class); }
                    startActivity(in);
                    finish();
                }
            });
        }catch (Exception e){ }
    }

    /**
     * Method to play a song or any music indicated, get the file name and locate it in a directory
     * in the "raw" folder.
     */
    private void playSong() {
        // A player is created only so that release() below always has an object; it is replaced by
        // MediaPlayer.create.
        if (mediaPlayer == null) { mediaPlayer = new MediaPlayer();}
        String nameFile[] = Constants.Music.fingertappingMusic;
        Random r = new Random();
        int i = r.nextInt(nameFile.length);
        String songName = nameFile[i];
        mediaPlayer.release();
        // getIdentifier gets no default type here, so each entry of fingertappingMusic must name
        // its resource type as well.
        mediaPlayer = MediaPlayer.create(this,getResources().getIdentifier(songName,null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // checkIsScheduled may run after infoTest because DURATION_TEST_MILLISECONDS is first
            // read in start(), after the start button is pressed.
            infoTest();
            //Get if the activtity is part of the scheduled test
            checkIsScheduled();
        } catch(Exception e) {Log.v(LOGGER_TAG, "Exception e: "+e.toString());}
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(speak!=null){speak.shutdown();}
        if(sdTimer!=null){sdTimer.cancel();}
        if(mediaPlayer!=null){mediaPlayer.stop();mediaPlayer.release();mediaPlayer = null;}
    }

    /**
     * Method that storages the information of the test in case the user decided to cancel the test,
     * before it ends.
     */
    @Override
    public void onBackPressed(){
        // super.onBackPressed() finishes this activity, but the rest of this method still runs.
        super.onBackPressed();
        if(speak!=null){speak.shutdown();}
        if(tones!=null){tones.stopTone();}
        // Same rule as the exit button: a partial row only once a phase has been started and not
        // yet stored, then the file is written if storage is enabled and the test's end has not
        // written it already.
        if(timeBetweenTaps!=null && !isLevelCompleted){getTestResult();}
        isLevelCompleted = false;
        if(preferences.getFingertappingStorage() && !resultsWritten){writeFile(getFilenameExercise(), header, "fingertapping", "", "");}
        Intent in;
        if(isScheduled){ in = new Intent(getApplicationContext(), RecommendationsActivity.class);}
        else{ in = new Intent(getApplicationContext(), FingerTappingMenu.class); }
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.putExtra("EXIT", true); //Make sure to receive the extra in the activity
        startActivity(in);
        finish();
    }
}
