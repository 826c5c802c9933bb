/*
 * Runs a timed two-button alternating tapping test over two phases, one per hand, and keeps a CSV
 * row of tap-interval statistics for each phase. Control starts at onCreate, which shows the
 * instruction screen and reads the scheduling extras. The start button resets the counters and
 * builds the tapping screen. The first correct tap on the first button starts a CountDownTimer,
 * and its onFinish either shows the phase-break screen or writes the file and shows the final
 * screen. The listeners, the timer and the result methods all share the counters, the phase, the
 * condition and isTest. The feedback methods must run in a fixed order against stored preferences.
 */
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

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class TapOnTheDrums extends SoundFeedbackActivity {

    /**
     * DecimalFormat pattern that keeps at least two integer digits and one decimal, so 4.321
     * seconds shows as "04.3" and 15 shows as "15.0".
     */
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";
    private String LOGGER_TAG = "LOGGER_TAG TapOnTheDrums:";

    private Button buttonBack;
    private Button buttonRepeat;
    private CountDownTimer sdTimer;

    //file
    private String test = "TapOnTheDrums.csv";
    /**
     * The eleven column names match, in order, the fields that getTestResult appends for each row.
     */
    private String header = "Timestamp, phase, number of correct taps, number of errors, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled \r\n";

    /**
     * Defaults to 15 seconds. checkIsScheduled may overwrite it from the "duration" extra, so it
     * cannot be final.
     */
    public int DURATION_TEST_MILLISECONDS = 15000;                      // Total time of the test
    /**
     * With the default duration this gives about 150 onTick calls, each of which redraws the
     * progress bar and the remaining-time label.
     */
    public final int REFRESH_PERIOD_MILLISECONDS = 100;           // How often should the progress bar be updated

    private int condition = 0;              //0 expects a tap on the first button
                                            //1 expects a tap on the second button, taps on the other one count as errors
    private double startTime;
    /**
     * Holds System.currentTimeMillis of the previous counted tap. A value of 0 means no tap has
     * been counted yet in this phase.
     */
    private double timeLastTap;
    private TextView tvNumberTaps = null;
    private TextView tvTime = null;
    private ProgressBar mProgress;
    /**
     * Read from the launching intent. It picks where the exit paths navigate to, and it is written
     * into every CSV row.
     */
    private boolean isScheduled = false;
    private boolean isMusic = false;
    /**
     * Counts correct alternating taps only. A wrong-button tap goes to numberOfErrors instead. The
     * start button in infoTest resets both counters, but restart does not.
     */
    private int numberOfTaps = 0;
    private int numberOfErrors = 0;
    /**
     * Set true only by the timer's onFinish and cleared by the start button or the exit paths.
     * onBackPressed uses it to tell whether the current phase's row was already recorded.
     */
    private boolean isLevelCompleted =false;
    /**
     * Phase 0 uses the _right instruction string and image and the Phase1 preference keys. Any
     * later phase uses the _left ones and the Phase2 keys.
     */
    private int phase = 0;
    private int maxPhase = 2;
    /**
     * True means the next correct tap on the first button starts the timer and the music. It is
     * cleared as soon as the timer starts, and set again for each new phase.
     */
    private boolean isTest = true;

    /**
     * Intervals in milliseconds between consecutive correct taps. It stays null until the start
     * button is pressed, which the back paths check before building a result row.
     */
    private ArrayList<Double> timeBetweenTaps;

    /**
     * Replaced by playSong, stopped when a phase ends, and released in onDestroy.
     */
    private MediaPlayer mediaPlayer;

    private Preferences preferences;

    /**
     * Shows the instruction screen for the current phase and speaks the same text. The start
     * button on this screen is the only place that resets the per-phase counters before start()
     * builds the tapping screen. Any exception is logged and the screen is left as far as it got.
     */
    private void infoTest(){
        try {
            setContentView(R.layout.instructions_fingertapping_1);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", TapOnTheDrums.this);
            // The repeat button speaks the instruction text again, choosing the hand text by phase
            // just as the screen text is chosen.
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( phase == 0 ){
                        speak.speakFlush(getResources().getString(R.string.fingertappingAlternate1_instructions_right));
                    }
                    else{
                        speak.speakFlush(getResources().getString(R.string.fingertappingAlternate1_instructions_left));
                    }
                }
            });

            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(R.string.fingertappingAlternateTest1);
            Utilities.setFont(textTitle, "Montserrat-Light.ttf", TapOnTheDrums.this);

            TextView textInstructions = (TextView) findViewById(R.id.textInstructions);
            ImageView imageInstruction = (ImageView) findViewById(R.id.imgInstruction);

            if ( phase == 0 ){
                textInstructions.setText(getResources().getString(R.string.fingertappingAlternate1_instructions_right));
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate1_instructions_right));
                imageInstruction.setBackgroundResource(R.drawable.fingertappingalternaterighthand);

            }
            else{
                textInstructions.setText(getResources().getString(R.string.fingertappingAlternate1_instructions_left));
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate1_instructions_left));
                imageInstruction.setBackgroundResource(R.drawable.fingertappingalternatelefthand);
            }

            Utilities.setFont(textInstructions, "Montserrat-Light.ttf", TapOnTheDrums.this);

            // Created here, so it exists before any result or feedback code reads it. It is
            // created again each time infoTest runs for a new phase.
            preferences = new Preferences(this);

            Button button = (Button) findViewById(R.id.buttonstart);

            Utilities.setFont(button, "Montserrat-Light.ttf", TapOnTheDrums.this);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    speak.silence();

                    // Gives the new phase a fresh interval list and zeroed counters. Clearing
                    // timeLastTap to 0 makes update treat the next tap as the first.
                    timeBetweenTaps = new ArrayList<>();
                    numberOfTaps = 0;
                    numberOfErrors = 0;
                    startTime = 0;
                    timeLastTap = 0;
                    isLevelCompleted = false;
                    condition = 0;

                    start();
                }
            });

        } catch (Exception e){
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    private void checkIsScheduled(){
        // Throws if the intent has no extras or no "isScheduled" key. onCreate catches this, and
        // isScheduled then stays false. Going through toString lets either a Boolean or a String
        // extra work, and only a case-insensitive "true" gives true.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
        if ( isScheduled == true ){
            // The extra is in seconds, so 15 becomes 15000 ms. A zero keeps the default duration,
            // and when not scheduled the extra is not read at all.
            int dur = Integer.valueOf(getIntent().getExtras().get("duration").toString())*1000;
            if ( dur != 0 ) {
                DURATION_TEST_MILLISECONDS = dur;
            }
        }
    }

    /**
     * Swaps in the tapping layout, wires both tap buttons, and shows a full bar and the full time.
     * The timer itself is not started here but by the first correct tap.
     */
    private void start() {
        try
        {
            setContentView(R.layout.finger_tapping_alternate_test);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            // Hidden, so on this screen its listener, which repeats the onBackPressed exit steps,
            // cannot be reached by a tap.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", TapOnTheDrums.this);

            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Stop speak
                    if (speak != null) {
                        speak.shutdown();
                    }
                    //Stop the beep
                    if (tones != null) {
                        tones.stopTone();
                    }

                    //Stop the music
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    isLevelCompleted = false;

                    // Records a row for the unfinished phase with isLevelCompleted false, but only
                    // once the start button has created the interval list.
                    if (timeBetweenTaps != null) {
                        getTestResult();
                    }
                    if (preferences.getFingertappingStorage()) {
                        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    }

                    Intent intent;
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
                    }
                    // Clears any activities above the target in the back stack so the test screens
                    // are not returned to.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            mProgress = (ProgressBar) findViewById(R.id.progressBar2);
            Button button1 = (Button) findViewById(R.id.click1);
            Button button2 = (Button) findViewById(R.id.click2);

            tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
            tvTime = (TextView) findViewById(R.id.fingerTappingTime);

            mProgress.setProgress(DURATION_TEST_MILLISECONDS);

            tvNumberTaps.setText(""+ 0 + " " + getResources().getString(R.string.fingertappingNumberOfTaps) );
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", TapOnTheDrums.this);

            // Integer division gives whole seconds, so 15000 is formatted as "15.0". A duration
            // such as 15500 would also show "15.0".
            tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " +
                    new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS/1000)
                    + " " + getResources().getString(R.string.fingertappingSeconds) );
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", TapOnTheDrums.this);

            button1.setOnClickListener(clickButton1);
            button2.setOnClickListener(clickButton2);

        } catch (Exception e){
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Counts one correct tap and records the interval since the previous one. The first tap only
     * sets timeLastTap to startTime, which was taken on that same tap, so no interval is added.
     * For example, taps at 1000, 1300 and 1550 ms give three taps and intervals [300, 250].
     */
    private void update(){

        numberOfTaps ++;

        tvNumberTaps.setText(""+ numberOfTaps + " " + getResources().getString(R.string.fingertappingNumberOfTaps) );
        Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", TapOnTheDrums.this);

        double timeThisTap = System.currentTimeMillis();

        double dif;
        //To correctly calculate the first timeBetweenTaps
        if ( timeLastTap == 0 ){
            timeLastTap = startTime;
        }
        else {
            dif = timeThisTap - timeLastTap;
            timeBetweenTaps.add(dif);
            timeLastTap = timeThisTap;
        }
    }

    /**
     * Handles the first button. With condition 1 the tap is an error. With condition 0 it is a
     * correct tap, and if isTest is set it first starts music, the clock and the timer. It then
     * switches condition to 1 so that only the second button counts next.
     */
    private View.OnClickListener clickButton1= new View.OnClickListener() {
        public void onClick(View v) {
            speak.silence();

            //If user press while condition is 1, then it is an error.
            if ( condition == 1  ){
                numberOfErrors ++;
            }
            if (condition == 0) {
                //Start with the first click in the correct button
                if ( isTest == true ) {
                    // The isMusic guard prevents a second track from starting while one already
                    // loops. onFinish clears the flag when it stops the player.
                    if ( isMusic == false ){
                        playSong();
                        isMusic = true;
                    }

                    // The timer and the first tap share this moment, and update uses it as the
                    // base for the second tap's interval.
                    startTime = System.currentTimeMillis();

                    // restart cancels any earlier timer and redraws the full bar and time before
                    // the new timer starts. It sets isTest back to true, so the next line must
                    // clear it afterwards.
                    restart();
                    isTest = false;

                    sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS, REFRESH_PERIOD_MILLISECONDS) {

                        public void onTick(long millisUntilFinished) {
                            mProgress.setProgress((int) millisUntilFinished);
                            // Unlike the initial label, this divides by a double, so 4321 ms
                            // remaining shows as "04.3".
                            tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " +
                                    new DecimalFormat(DECIMAL_FORMAT_TIME).format(millisUntilFinished / Double.valueOf(1e3))
                                    + " " + getResources().getString(R.string.fingertappingSeconds) );
                            Utilities.setFont(tvTime, "Montserrat-Light.ttf", getAssets());
                        }

                        // Ends the phase. It stops the music, marks the phase completed, and adds
                        // its row to results. It then shows the phase-break screen for phase 0.
                        // With maxPhase 2, phase 1 writes the file and shows the final screen
                        // instead.
                        public void onFinish() {

                            if ( mediaPlayer != null ){
                                mediaPlayer.stop();
                                isMusic = false;
                            }

                            isLevelCompleted = true;
                            getTestResult();

                            if ( phase < maxPhase - 1 ){

                                finishPhase();

                            }
                            else{
                                // Storage is optional. When enabled, the file is written only
                                // after the last phase, so the rows added in earlier phases reach
                                // writeFile together.
                                if (preferences.getFingertappingStorage()) {
                                    writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                                }

                                finishTest();
                            }

                        }
                    }.start();
                }
                // Runs for every correct first-button tap, including the one that started the
                // timer, so that tap counts as tap 1.
                condition = 1;
                update();

            }
        }
    };

    /**
     * Handles the second button. With condition 0 the tap is an error. With condition 1 it is a
     * correct tap that hands the turn back to the first button. Unlike the first button, it does
     * not silence the speech.
     */
    private View.OnClickListener clickButton2= new View.OnClickListener() {
        public void onClick(View v) {

            //If user press while condition is 0, then it is an error.
            if ( condition == 0  ){
                numberOfErrors ++;
            }

            if (condition == 1) {
                condition = 0;
                update();
            }
        }
    };

    /**
     * Resets condition, the bar maximum, the progress and the labels, and cancels a running timer.
     * It leaves numberOfTaps, numberOfErrors and timeBetweenTaps as they are.
     */
    private void restart(){

        condition = 0;

        mProgress = (ProgressBar) findViewById(R.id.progressBar2);
        mProgress.setMax(DURATION_TEST_MILLISECONDS);
        mProgress.setProgress(DURATION_TEST_MILLISECONDS);

        tvNumberTaps.setText(""+ 0 + " " + getResources().getString(R.string.fingertappingNumberOfTaps) );
        Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", TapOnTheDrums.this);

        tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " +
                new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS/1000)
                + " " + getResources().getString(R.string.fingertappingSeconds) );
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", TapOnTheDrums.this);

        if ( sdTimer != null ){
            sdTimer.cancel();
        }
        isTest = true;
    }

    /**
     * Turns the interval list into mean, standard deviation, median, maximum and minimum through
     * Statistics, and adds one CSV row to results. The fields follow the header's column order.
     */
    private void getTestResult(){

        double[] firstArray = new double[timeBetweenTaps.size()];

        for (int i = 0; i < timeBetweenTaps.size(); i++)
        {
            firstArray[i] = timeBetweenTaps.get(i);
        }

        Statistics statistics = new Statistics(firstArray);

        StringBuilder sb = new StringBuilder();

        // The Z pattern appends the numeric time zone offset, and SSS adds milliseconds.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        Date today = Calendar.getInstance().getTime();
        String reportDate = df.format(today);

        // Locale.ENGLISH forces a dot as the decimal separator. A locale that uses a comma would
        // otherwise add extra columns to the comma-separated row.
        String mean = String.format(Locale.ENGLISH, "%.2f", statistics.getMean());
        String std = String.format(Locale.ENGLISH, "%.2f", statistics.getStdDev());
        String median = String.format(Locale.ENGLISH, "%.2f", statistics.median());
        String max = String.format(Locale.ENGLISH, "%.2f", statistics.getMax());
        String min = String.format(Locale.ENGLISH, "%.2f", statistics.getMin());

        sb.append(reportDate+ ", ")
                .append(Integer.toString(phase) + ", ")
                .append(Integer.toString(numberOfTaps) + ", ")
                .append(Integer.toString(numberOfErrors) + ", ")
                .append(mean + ", ")
                .append(std + ", ")
                .append(median + ", ")
                .append(max + ", ")
                .append(min + ", ")
                .append(Boolean.toString(isLevelCompleted)+ ", ")
                .append(Boolean.toString(isScheduled)
                        + "\r\n");
        results.add(String.valueOf(sb));
    }

    /**
     * Builds "FTA1_" plus the current time as yyyy_MM_dd_HH_mm_ss, then "_" and the test file
     * name. Calls in different seconds therefore give different names.
     */
    private String getFilenameExercise() {

        String filename = "FTA1_";
        DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Date today = Calendar.getInstance().getTime();
        String date = df.format(today);

        filename = filename + date + "_" + test;

        return filename;
    }

    /**
     * Picks the end message by comparing this phase with stored results. Beating the last result
     * on any one measure (more taps, fewer errors or a lower mean interval) gives the new-best
     * message. Matching or beating the stored best on any measure gives the record message and
     * also overwrites that best in preferences, so this method has side effects.
     */
    private String getFeedbackMessage(){

        String feedback = getResources().getString(R.string.endTestMessage);

        double [] doubleValues = new double [timeBetweenTaps.size()];

        for(int i=0; i < timeBetweenTaps.size();i++){
            doubleValues[i] = timeBetweenTaps.get(i);
        }
        Statistics statistics;

        statistics = new Statistics(doubleValues);
        // A lower mean interval means faster tapping, which is why the comparisons below use
        // less-than for it.
        float lastValue=(float) statistics.getMean();

        if ( phase == 0 ){
            if ( numberOfTaps > preferences.getLastCorrectResultFTA1Phase1() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA1Phase1() ||
                    lastValue < preferences.getLastMRTResultFTA1Phase1() ){
                feedback = getResources().getString(R.string.feedback_newBestResult);
            }
        }
        else {
            if ( numberOfTaps > preferences.getLastCorrectResultFTA1Phase2() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA1Phase2() ||
                    lastValue < preferences.getLastMRTResultFTA1Phase2() ){
                feedback = getResources().getString(R.string.feedback_newBestResult);
            }
        }

        //Compare with maximum historic result
        if ( phase == 0 ){
            // These comparisons use >= and <=, so a tie with the stored best also counts as a
            // record and rewrites the same value.
            if ( numberOfTaps >= preferences.getBestCorrectResultFTA1Phase1() ){
                preferences.setBestCorrectResultFTA1Phase1(numberOfTaps);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }

            if ( numberOfErrors <= preferences.getBestErrorsResultFTA1Phase1() ){
                preferences.setBestErrorsResultFTA1Phase1(numberOfErrors);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }

            if ( lastValue <= preferences.getBestMRTResultFTA1Phase1()  ){
                preferences.setBestMRTResultFTA1Phase1(lastValue);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
        }
        else{
            if ( numberOfTaps >= preferences.getBestCorrectResultFTA1Phase2() ){
                preferences.setBestCorrectResultFTA1Phase2(numberOfTaps);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }

            if ( numberOfErrors <= preferences.getBestErrorsResultFTA1Phase2() ){
                preferences.setBestErrorsResultFTA1Phase2(numberOfErrors);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }

            if ( lastValue <= preferences.getBestMRTResultFTA1Phase2()  ){
                preferences.setBestMRTResultFTA1Phase2(lastValue);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return feedback;
    }

    /**
     * Picks the end image. The clap is the default, the diploma is shown when any measure beats
     * the last stored result, and the award when any measure strictly beats the stored best.
     * Because the comparisons are strict, it must run before getFeedbackMessage updates the bests,
     * or an equal value would no longer count.
     */
    private int getFeedbackImage(){

        Integer image = R.drawable.clap;

        double [] doubleValues = new double [timeBetweenTaps.size()];

        for(int i=0; i < timeBetweenTaps.size();i++){
            doubleValues[i] = timeBetweenTaps.get(i);
        }
        Statistics statistics;

        statistics = new Statistics(doubleValues);
        float lastValue=(float) statistics.getMean();

        if ( phase == 0 ){
            if ( numberOfTaps > preferences.getLastCorrectResultFTA1Phase1() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA1Phase1() ||
                    lastValue < preferences.getLastMRTResultFTA1Phase1() ){
                image = R.drawable.icon_diploma;
            }
        }
        else{
            if ( numberOfTaps > preferences.getLastCorrectResultFTA1Phase2() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA1Phase2() ||
                    lastValue < preferences.getLastMRTResultFTA1Phase2() ){
                image = R.drawable.icon_diploma;
            }
        }

        // Checked after the diploma test, so beating the best replaces the diploma with the award.
        if ( phase == 0 ){
            if ( numberOfTaps > preferences.getBestCorrectResultFTA1Phase1() ||
                    numberOfErrors < preferences.getBestErrorsResultFTA1Phase1() ||
                    lastValue < preferences.getBestMRTResultFTA1Phase1() ){
                image = R.drawable.icon_award;
            }
        }
        else{
            if ( numberOfTaps > preferences.getBestCorrectResultFTA1Phase2() ||
                    numberOfErrors < preferences.getBestErrorsResultFTA1Phase2() ||
                    lastValue < preferences.getBestMRTResultFTA1Phase2() ){
                image = R.drawable.icon_award;
            }
        }
        return image.intValue();
    }

    /**
     * Stores this phase's taps, errors and mean interval as the "last" results under the phase's
     * keys. Both feedback methods compare against these values, so this must run after them.
     */
    private void updateLastResults(){

        if ( phase == 0 ){
            preferences.setLastCorrectResultFTA1Phase1(numberOfTaps);
        }
        else{
            preferences.setLastCorrectResultFTA1Phase2(numberOfTaps);
        }

        if ( phase == 0 ){
            preferences.setLastErrorsResultFTA1Phase1(numberOfErrors);
        }
        else{
            preferences.setLastErrorsResultFTA1Phase2(numberOfErrors);
        }

        double [] doubleValues = new double [timeBetweenTaps.size()];

        for(int i=0; i < timeBetweenTaps.size();i++){
            doubleValues[i] = timeBetweenTaps.get(i);
        }
        Statistics statistics;

        statistics = new Statistics(doubleValues);
        float lastValue=(float) statistics.getMean();

        if ( phase == 0 ){
            preferences.setLastMRTResultFTA1Phase1(lastValue);
        }
        else{
            preferences.setLastMRTResultFTA1Phase2(lastValue);
        }
    }

    /**
     * Shows the end screen between phases. It calls the image, message and last-result methods in
     * the order their comparisons need. Only the second button stays visible, and it is relabelled
     * to lead to the next phase.
     */
    private void finishPhase(){
        setContentView(R.layout.activity_end_test);

        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        image.setBackgroundResource(getFeedbackImage());

        TextView textFinalsMesage = (TextView) findViewById(R.id.tvFinalMessage);
        textFinalsMesage.setText(getFeedbackMessage());
        Utilities.setFont(textFinalsMesage, "Montserrat-Light.ttf", TapOnTheDrums.this);

        updateLastResults();

        Button buttonPhase1 = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonPhase1.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonPhase1, "Montserrat-Light.ttf", TapOnTheDrums.this);
        buttonPhase1.setVisibility(View.INVISIBLE);

        Button buttonPhase2 = (Button) findViewById(R.id.buttonEndExit);
        buttonPhase2.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonPhase2, "Montserrat-Light.ttf", TapOnTheDrums.this);

        buttonPhase2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With maxPhase 2 this screen appears only after phase 0, so the click moves to
                // phase 1 and shows the left-hand instructions. Setting isTest lets that phase's
                // first correct tap start a new timer.
                phase++;
                if ( phase >= maxPhase ){
                    finishTest();
                }
                else {
                    isTest = true;
                    infoTest();
                }
            }
        });
    }

    /**
     * Shows the final screen after the last phase, using the same image, message and update order
     * as finishPhase. One button relaunches this activity and the other leaves it. Any exception
     * here is ignored.
     */
    private void finishTest(){

        try {
            setContentView(R.layout.activity_end_test);

            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            TextView textFinalsMesage = (TextView) findViewById(R.id.tvFinalMessage);
            textFinalsMesage.setText(getFeedbackMessage());
            Utilities.setFont(textFinalsMesage, "Montserrat-Light.ttf", TapOnTheDrums.this);

            updateLastResults();

            Button buttonRepeat = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeat.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", TapOnTheDrums.this);

            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), TapOnTheDrums.class);
                    intent.putExtra("isScheduled", isScheduled);
                    // Passed in seconds because checkIsScheduled multiplies by 1000, so 15000 ms
                    // travels as 15 and returns as 15000.
                    intent.putExtra("duration", DURATION_TEST_MILLISECONDS / 1000);
                    startActivity(intent);
                    finish();
                }
            });

            Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", TapOnTheDrums.this);

            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    if (isScheduled ) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }
                    else {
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
     * Picks a random name from the fingertapping music list and resolves it to a resource id.
     * Because no default type is given, each name must include its resource type. Any earlier
     * player is released before it is replaced, and the new track loops at half volume on both
     * channels.
     */
    private void playSong() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        String[] listOfMusic = Constants.Music.fingertappingMusic;

        Random random = new Random();

        String music = listOfMusic[random.nextInt(listOfMusic.length)];

        // Releasing before create frees the previous track's player, and it also frees the fresh
        // player made above when there was none.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(music, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    // Called when the activity is first created.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            // The instructions are shown before the extras are read. A missing "isScheduled" extra
            // then throws only after the screen exists, and the duration is still read before the
            // start button can be pressed.
            infoTest();
            checkIsScheduled();
        }
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception e: "+e.toString());
        }
    }// ends onCreate

    @Override
    public void onResume(){
        super.onResume();
    }//ends onResume

    @Override
    public void onPause(){
        super.onPause();
    }//ends onPause

    /**
     * Cancelling the timer prevents onFinish from running and changing screens after the activity
     * is gone. The player is stopped, released and set to null so its resources are freed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop speak
        if (speak != null) {
            speak.shutdown();
        }
        if (sdTimer != null) {
            sdTimer.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }// ends onDestroy

    /**
     * Leaves the test from any screen. It records the current phase's row if needed, writes the
     * file when storage is on, and opens the recommendations or the finger tapping menu.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stop speak
        if (speak != null) {
            speak.shutdown();
        }
        //Stop the beep
        if (tones != null) {
            tones.stopTone();
        }
        // Worked cases: mid-phase, wasCompleted is false, so a partial row is added and written.
        // At the phase-break screen, the phase is 0, so the condition allows the write. On the
        // phase 1 instructions, isTest is true, so the write happens. Only at the final screen
        // after phase 1 is the write skipped.
        boolean wasCompleted = isLevelCompleted;
        isLevelCompleted = false;

        if (timeBetweenTaps != null && !wasCompleted) {
            getTestResult();
        }
        // The last phase's own end has already written the file; on the next hand's instructions
        // (isTest true) the previous phase's row still has to be written.
        if (preferences.getFingertappingStorage() && !(wasCompleted && !isTest && phase >= maxPhase - 1)) {
            writeFile(getFilenameExercise(), header, "fingertapping", "", "");
        }

        Intent intent;
        if (isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
        }
        // The same exit as the hidden back button: it clears activities above the target and
        // passes the "EXIT" extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}//ends Activity
