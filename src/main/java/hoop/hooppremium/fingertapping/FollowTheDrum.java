/*
 * Runs a two-phase reaction test in which each trial shows one of four drum buttons at random, and
 * the user has two seconds to tap it, with the right hand in phase 0 and the left hand in phase 1.
 * onCreate shows the instruction screen. Its start button resets the counters and calls start,
 * which wires the buttons and enters a loop: setupRandomButton shows a button and arms a timer,
 * then a tap or a timeout calls nextTrial. After fifteen trials a CSV row is added to the
 * inherited results list. A feedback screen then compares the run with last and best values kept
 * in Preferences. After the second phase the rows may be written to a file.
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
import hoop.hooppremium.tools.SoundPlayer;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class FollowTheDrum extends SoundFeedbackActivity {

    private String LOGGER_TAG = "LOGGER_TAG FingerTappingTest3A:";

    /**
     * Reaction time in ms for each trial of the current phase; a timeout stores 2000. It is null
     * before the first start and after a phase ends, and the exit paths treat null as "no phase in
     * progress".
     */
    private ArrayList<Double> timeBetweenTaps;
    /**
     * Wall-clock ms when the current button was shown; a tap subtracts it to get the reaction
     * time.
     */
    private double startTime;
    private String test = "FollowTheDrum.csv";
    /**
     * Column order must match the row built in getTestResult, which appends the same ten fields in
     * this order.
     */
    private String header = "Timestamp, phase, number of taps, number of errors, mean reaction time (ms), STD reaction time (ms), max reaction time (ms), min reaction time (ms), " +
            "level completed, is scheduled\r\n";
    /**
     * Both the timeout length and the value recorded for a missed trial, so misses raise the mean
     * and max.
     */
    public final int MAX_REACTION_TRIAL_TIME = 2000;
    private boolean isScheduled = false;
    /**
     * Phase 0 uses the right-hand instructions and the Phase1 preference keys; phase 1 uses the
     * left-hand ones and the Phase2 keys.
     */
    private int phase = 0;
    private int maxPhase = 2;
    private boolean isLevelCompleted;
    /**
     * Set only when the end of the last phase writes the file, so onBackPressed does not write it
     * a second time.
     */
    private boolean resultsWritten = false;
    private int nTrial = 0;
    /**
     * Trials per phase; every trial ends in exactly one tap or one timeout, so a completed phase
     * has taps + errors = 15.
     */
    private int nMaxTrials = 15;
    /**
     * Kept so each new trial or tap can cancel the pending timeout before it fires.
     */
    private CountDownTimer trialTimer = null;
    private int numberOfTaps = 0;
    private int numberOfErrors = 0;
    private SoundPlayer sp;
    /**
     * The button shown in the previous trial, hidden again before the next one is shown.
     */
    private View previousButton;
    /**
     * Index 0–3 of the shown button, or -1 before the first trial of a phase.
     */
    private int lastPosition;
    private Button buttonRepeat;
    private Button buttonBack;
    private Preferences preferences;
    private Button buttonTap1;
    private Button buttonTap2;
    private Button buttonTap3;
    private Button buttonTap4;

    /**
     * Builds the instruction screen for the current phase and speaks the instructions; the start
     * button's listener is the only entry into start.
     */
    private void infoTest(){
        try{
            setContentView(R.layout.instructions_fingertapping_3);
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVoiceInstructions();
                }
            });

            TextView tvTitle = findViewById(R.id.textTitle);
            tvTitle.setText(R.string.fingertappingSimpleTest3A);
            Utilities.setFont(tvTitle, "Montserrat-Light.ttf", this);

            TextView tvInstructions = findViewById(R.id.textInstructions);
            TextView tvNote = findViewById(R.id.textNote);
            tvNote.setText(R.string.fingertappingSimple3A_instructions_note);
            Utilities.setFont(tvNote, "Montserrat-Light.ttf", this);

            ImageView imgInstruction1 = findViewById(R.id.imgInstruction1);
            imgInstruction1.setBackgroundResource(R.drawable.drum);
            ImageView imgInstruction2 = findViewById(R.id.imgInstruction2);
            imgInstruction2.setBackgroundResource(R.drawable.drum);
            ImageView imgInstruction3 = findViewById(R.id.imgInstruction3);
            imgInstruction3.setBackgroundResource(R.drawable.drum);
            ImageView imgInstruction4 = findViewById(R.id.imgInstruction4);

            // Any phase other than 0 gets the left-hand text and image.
            if (phase == 0){
                tvInstructions.setText(getResources().getString(R.string.fingertappingSimple3A_instructions_right));
                imgInstruction4.setBackgroundResource(R.drawable.fingertappingrighthand);

            }
            else {
                tvInstructions.setText(getResources().getString(R.string.fingertappingSimple3A_instructions_left));
                imgInstruction4.setBackgroundResource(R.drawable.fingertappinglefthand);
            }

            Utilities.setFont(tvInstructions, "Montserrat-Light.ttf", this);
            // Speaks automatically each time the screen appears, including before the second
            // phase; the repeat button replays the same text.
            setVoiceInstructions();
            Button startbutton = findViewById(R.id.buttonStart);
            Utilities.setFont(startbutton, "Montserrat-Light.ttf", this);
            // Later code such as start's back button, nextTrial and the feedback methods reads
            // this field, so infoTest must run before any trial.
            preferences = new Preferences(this);

            startbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops any speech still playing so it does not overlap the test.
                    speak.silence();
                    nTrial = 0;
                    // A fresh list per phase keeps the second phase's statistics free of the first
                    // phase's times.
                    timeBetweenTaps = new ArrayList<>();
                    numberOfTaps = 0;
                    numberOfErrors = 0;
                    // -1 never equals a drawn index 0–3, so the first draw of a phase is accepted
                    // at once.
                    lastPosition = -1;
                    isLevelCompleted = false;
                    start();
                }
            });
        }catch(Exception e){
            android.util.Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }

    }

    private void checkIsScheduled(){
        // Reads the extra as an object and parses its text. With no extras, getExtras returns null
        // and this throws; onCreate catches that and isScheduled stays false.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }

    /**
     * Speaks the phase's hand instructions followed by the shared note as one utterance, flushing
     * anything queued.
     */
    private void setVoiceInstructions(){

        if (phase == 0){
            String delayedInstructions = getResources().getString(R.string.fingertappingSimple3A_instructions_right);
            String noteInstructions = getResources().getString(R.string.fingertappingSimple3A_instructions_note);
            speak.speakFlush(delayedInstructions + " " + noteInstructions);
        }else {
            String delayedInstructions = getResources().getString(R.string.fingertappingSimple3A_instructions_left);
            String noteInstructions = getResources().getString(R.string.fingertappingSimple3A_instructions_note);
            speak.speakFlush(delayedInstructions + " " + noteInstructions);
        }
    }

    /**
     * Switches to the tapping layout, attaches the shared click handler to the four tap buttons,
     * and starts the first trial.
     */
    private void start(){
        try{
            setContentView(R.layout.finger_tapping_simple_test_3);
            buttonBack = (Button) findViewById(R.id.buttonBack);
            // Hidden, so the listener below is reached only if something makes the button visible
            // again.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(this.buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (speak != null){
                        speak.shutdown();
                    }

                    if (tones != null){
                        tones.stopTone();
                    }
                    Intent openPlayer;
                    isLevelCompleted = false;
                    // Records a partial row only while a phase is running; the row is marked not
                    // completed because of the line above.
                    if (timeBetweenTaps != null){
                        getTestResult();
                    }
                    if(preferences.getFingertappingStorage()){
                        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    }
                    if (isScheduled){
                        openPlayer = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }else {
                        openPlayer = new Intent(getApplicationContext(), FingerTappingMenu.class);
                    }
                    openPlayer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    openPlayer.putExtra("EXIT", true);
                    startActivity(openPlayer);
                    finish();
                }
            });
            buttonTap1 = (Button)findViewById(R.id.buttonFTSTap1);
            buttonTap1.setOnClickListener(clickButton);
            buttonTap2 = findViewById(R.id.buttonFTSTap2);
            buttonTap2.setOnClickListener(clickButton);
            buttonTap3 = findViewById(R.id.buttonFTSTap3);
            buttonTap3.setOnClickListener(clickButton);
            buttonTap4 = findViewById(R.id.buttonFTSTap4);
            buttonTap4.setOnClickListener(clickButton);
            setupRandomButton();
        }catch (Exception ex){
            android.util.Log.v(LOGGER_TAG, "Exception: " +ex.toString());
        }
    }
    /**
     * Advances the trial count and either ends the phase or shows the next button. It is called
     * from both the tap handler and the timeout.
     */
    private void nextTrial(){
        nTrial++;
        // Example: the fifteenth tap or timeout makes nTrial go from 14 to 15, so this branch runs
        // once per phase.
        if (nTrial == nMaxTrials){
            isLevelCompleted = true;
            getTestResult();
            // With maxPhase 2 this is true only in phase 0, so phase 0 goes to the between-phase
            // screen and phase 1 ends the test.
            if(phase < (maxPhase - 1)){
                finishPhase();
            }else{
                if(preferences.getFingertappingStorage()){
                    writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    resultsWritten = true;
                }
                finishTest();
            }
            // The phase row is already in results, so leaving from here adds no further row.
            timeBetweenTaps = null;
        }else {
            setupRandomButton();
        }
    }

    /**
     * Draws a random index 0–3 and redraws by recursion until it differs from lastPosition, so the
     * same button never appears twice in a row. It stores the accepted value in lastPosition.
     */
    private int nextNumber(int lastNumber){
        Random rand = new Random();
        int number = rand.nextInt(4);
        if(number == lastPosition){
            return nextNumber(lastNumber);
        }else{
            lastPosition = number;
            return number;
        }
    }

    private void setupRandomButton() {
        if (previousButton != null) {
            // INVISIBLE keeps the layout positions fixed while removing the previous target.
            previousButton.setVisibility(View.INVISIBLE);
        }
        View randomButton;
        int number = nextNumber(lastPosition);
        switch (number){
            case 0:
                randomButton = buttonTap1;
                break;
            case 1:
                randomButton = buttonTap2;
                break;
            case 2:
                randomButton = buttonTap3;
                break;
            // Index 3 is the only value reaching here, since nextNumber returns 0–3.
            default:
                randomButton = buttonTap4;
                break;
        }
        randomButton.setVisibility(View.VISIBLE);
        this.previousButton = randomButton;
        // Taken after the button is made visible, so the measured time starts when the target
        // appears.
        startTime = System.currentTimeMillis();
        initCountdown();
    }

    /**
     * Arms a single 2000 ms timeout for the current trial. Any earlier timer is cancelled first so
     * an old trial cannot add a second error.
     */
    private void initCountdown() {
        if (trialTimer != null) {
            trialTimer.cancel();
        }

        // The tick interval equals the total time, so only onFinish does any work.
        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // A timeout counts as an error, beeps, and stores the maximum time before moving
                // on, just as a tap would.
                numberOfErrors ++;
                tones.nackBeep();
                timeBetweenTaps.add((double)MAX_REACTION_TRIAL_TIME);
                nextTrial();
            }
        }.start();
    }

    /**
     * Shared by all four tap buttons and does not check which one was pressed, so any click on
     * them counts as a tap.
     */
    private View.OnClickListener clickButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling first stops the timeout from also firing for this trial and counting an
            // error.
            if (trialTimer != null) {
                trialTimer.cancel();
            }
            numberOfTaps ++;
            sp.play(getApplicationContext(), R.raw.cork);
            double endTime = System.currentTimeMillis();
            // Example: button shown at t = 10 000 ms and tapped at t = 10 430 ms gives 430 ms.
            double reactionTime = endTime - startTime;
            timeBetweenTaps.add(reactionTime);
            nextTrial();
        }
    };

    private void getTestResult(){
        // Copies the boxed list into the primitive array that Statistics takes.
        double[] reactionTimes = new double[timeBetweenTaps.size()];
        for (int i = 0; i <timeBetweenTaps.size();i++){
            reactionTimes[i] = timeBetweenTaps.get(i).doubleValue();
        }
        Statistics stats = new Statistics(reactionTimes);
        StringBuilder resultStr = new StringBuilder();

        String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
        // Formatted with the default locale, while the numbers below use Locale.ENGLISH.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dateString = sdf.format(Calendar.getInstance().getTime()) + ", ";

        //Result variables
        String phaseStr = Integer.toString(phase) + ", "; //Phase (0 = right, 1 = left)
        String numberOfTapsStr = Integer.toString(numberOfTaps) + ", ";
        String numberOfErrorsStr = Integer.toString(numberOfErrors) + ", ";
        // Locale.ENGLISH forces a dot decimal separator, so the value never adds a comma inside a
        // CSV field, e.g. "512.40, ".
        String meanTimeBetweenTaps = String.format(Locale.ENGLISH, "%.2f",stats.getMean()) + ", ";
        String stdTimeBetweenTaps = String.format(Locale.ENGLISH, "%.2f",stats.getStdDev()) + ", ";
        String max = String.format(Locale.ENGLISH, "%.2f",stats.getMax()) + ", ";
        String min = String.format(Locale.ENGLISH, "%.2f",stats.getMin()) + ", ";

        //Final result
        String completed = Boolean.toString(isLevelCompleted) + ", ";
        // The last field ends the row with CRLF, matching the header line.
        String isScheduledStr = (Boolean.toString(isScheduled)) + "\r\n";
        resultStr.append(dateString).append(phaseStr).append(numberOfTapsStr).append(numberOfErrorsStr).append(meanTimeBetweenTaps).append(stdTimeBetweenTaps)
                .append(max).append(min).append(completed).append(isScheduledStr);
        // Each finished phase adds one row, and an exit mid-phase adds one partial row.
        results.add(String.valueOf(resultStr));
    }

    private String getFilenameExercise(){
        String dateFormat = "yyyy_MM_dd_HH_mm_ss";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String dateTest = sdf.format(Calendar.getInstance().getTime());
        // Yields "FTS3_yyyy_MM_dd_HH_mm_ss_FollowTheDrum.csv" built from the current time.
        return "FTS3_" + dateTest + "_" + test;
    }

    // Creates a feedback message to the user.
    private String getFeedbackMessage(){
        // The default message stays only if none of the checks below match. A later match
        // overwrites an earlier one, so a record message wins over an improvement message.
        String message = getResources().getString(R.string.endTestMessage);

        double[] results = new double[timeBetweenTaps.size()];
        for (int i = 0; i <timeBetweenTaps.size();i++){
            results[i] = timeBetweenTaps.get(i).doubleValue();
        }
        Statistics stats = new Statistics(results);
        float averageReactionTime = (float) stats.getMean();

        // Checks if the result improves on the user's last result
        if (phase == 0){
            // Any single improvement over the last run is enough: more taps, fewer errors, or a
            // lower mean time.
            if (numberOfTaps > preferences.getLastCorrectResultFTS3APhase1() || numberOfErrors < preferences.getLastErrorsResultFTS3APhase1() || averageReactionTime < preferences.getLastMRTResultFTS3APhase1()){
                message = getResources().getString(R.string.feedback_newBestResult);
            }
        }
        else {
            if (numberOfTaps > preferences.getLastCorrectResultFTS3APhase2() || numberOfErrors < preferences.getLastErrorsResultFTS3APhase2() || averageReactionTime < preferences.getLastMRTResultFTS3APhase2()){
                message = getResources().getString(R.string.feedback_newBestResult);
            }
        }

        // Checks if the user have broken a record
        if (phase == 0){
            // Uses >= and <=, so equalling a best also counts as a record. The stored best is
            // rewritten as a side effect, which is why callers compute the image before calling
            // this.
            if(numberOfTaps >= preferences.getBestCorrectResultFTS3APhase1()){
                preferences.setBestCorrectResultFTS3APhase1(numberOfTaps);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if(numberOfErrors <= preferences.getBestErrorsResultFTS3APhase1()){
                preferences.setBestErrorsResultFTS3APhase1(numberOfErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if (averageReactionTime <= preferences.getBestMRTResultFTS3APhase1()){
                preferences.setBestMRTResultFTS3APhase1(averageReactionTime);
                message = getResources().getString(R.string.feedback_newRecord);
            }
        }

        else {
            if (numberOfTaps >= preferences.getBestCorrectResultFTS3APhase2()){
                preferences.setBestCorrectResultFTS3APhase2(numberOfTaps);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if(numberOfErrors <= preferences.getBestErrorsResultFTS3APhase2()){
                preferences.setBestErrorsResultFTS3APhase2(numberOfErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if(averageReactionTime <= preferences.getBestMRTResultFTS3APhase2()){
                preferences.setBestMRTResultFTS3APhase2(averageReactionTime);
                message = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return message;
    }
    ///Returns an image ID relative to the user progress
    private int getFeedbackImage(){
        // Starts at the plain image and is upgraded by the checks below, with the award check last
        // so it wins.
        Integer resource = R.drawable.clap;
        double[] results = new double[timeBetweenTaps.size()];
        for (int i = 0; i <timeBetweenTaps.size();i++){
            results[i] = timeBetweenTaps.get(i).doubleValue();
        }
        Statistics stats = new Statistics(results);
        float averageReactionTime = (float) stats.getMean();

        ///Checks if the result improves on the user's last result
        if (phase == 0){
            if (numberOfTaps > preferences.getLastCorrectResultFTS3APhase1() || numberOfErrors < preferences.getLastErrorsResultFTS3APhase1() || averageReactionTime < preferences.getLastMRTResultFTS3APhase1()){
                resource = R.drawable.icon_diploma;
            }
        }
        else {
            if (numberOfTaps > preferences.getLastCorrectResultFTS3APhase2() || numberOfErrors < preferences.getLastErrorsResultFTS3APhase2() || averageReactionTime < preferences.getLastMRTResultFTS3APhase2()){
                resource = R.drawable.icon_diploma;
            }
        }
        ///Check if the user have break a record
        if (phase == 0){
            // Strict comparisons against the stored bests. This is read before getFeedbackMessage
            // overwrites them, so a new best still earns the award.
            if(numberOfTaps > preferences.getBestCorrectResultFTS3APhase1() || numberOfErrors < preferences.getBestErrorsResultFTS3APhase1() || averageReactionTime < preferences.getBestMRTResultFTS3APhase1()){
                resource = R.drawable.icon_award;
            }
        }
        else {
            if (numberOfTaps > preferences.getBestCorrectResultFTS3APhase2() || numberOfErrors < preferences.getBestErrorsResultFTS3APhase2() || averageReactionTime < preferences.getBestMRTResultFTS3APhase2()){
                resource = R.drawable.icon_award;
            }
        }
        return resource;
    }
    //Update last results in shared preferences
    private void updateLastResults(){
        //last correct taps
        if (phase == 0){
            // Stored after both feedback methods have run, so they compare against the previous
            // run rather than this one.
            preferences.setLastCorrectResultFTS3APhase1(numberOfTaps);
        }else{
            preferences.setLastCorrectResultFTS3APhase2(numberOfTaps);
        }
        //last errors
        if (phase == 0){
            preferences.setLastErrorsResultFTS3APhase1(numberOfErrors);
        }else{
            preferences.setLastErrorsResultFTS3APhase2(numberOfErrors);
        }
        //last mean reaction time
        double[] results = new double[timeBetweenTaps.size()];
        // The mean stored here is the same float cast used in the feedback comparisons, so later
        // runs compare like with like.
        for (int i = 0; i <timeBetweenTaps.size();i++){
            results[i] = timeBetweenTaps.get(i).doubleValue();
        }
        Statistics stats = new Statistics(results);
        float averageReactionTime = (float) stats.getMean();

        if (phase == 0){
            preferences.setLastMRTResultFTS3APhase1(averageReactionTime);
        }else{
            preferences.setLastMRTResultFTS3APhase2(averageReactionTime);
        }
    }

    private void finishPhase(){
        // Image, then message, then last-result update: the message step writes new bests and
        // updateLastResults writes last values, so moving either earlier would change what the
        // comparisons see.
        setContentView(R.layout.activity_end_test);
        ImageView imgFeedback = findViewById(R.id.imgInstruction);
        imgFeedback.setBackgroundResource(getFeedbackImage());
        TextView textFeedbackMessage = findViewById(R.id.tvFinalMessage);
        textFeedbackMessage.setText(getFeedbackMessage());
        Utilities.setFont(textFeedbackMessage, "Montserrat-Light.ttf", this);

        //Update the shared preferences with the last result
        updateLastResults();

        Button buttonNewOrNext = findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNext.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNext , "Montserrat-Light.ttf", this);
        // Only the exit button is used between phases, relabelled to go to the next phase.
        buttonNewOrNext.setVisibility(View.INVISIBLE);

        Button buttonRepeatOrExit = findViewById(R.id.buttonEndExit);
        buttonRepeatOrExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonRepeatOrExit , "Montserrat-Light.ttf", this);
        buttonRepeatOrExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From phase 0 this yields 1, which is below maxPhase, so the instruction screen
                // for the left hand follows.
                phase++;
                if(phase >= maxPhase){
                    finishTest();
                }else{
                    infoTest();
                }

            }
        });
    }
    /// Present results, message and image to the user
    private void finishTest(){
        // Shows the final feedback for the last phase in the same order as finishPhase, then
        // offers repeat or exit.
        try{
            setContentView(R.layout.activity_end_test);
            ImageView imgFeedback = findViewById(R.id.imgInstruction);
            imgFeedback.setBackgroundResource(getFeedbackImage());
            TextView textFeedbackMessage = findViewById(R.id.tvFinalMessage);
            textFeedbackMessage.setText(getFeedbackMessage());
            Utilities.setFont(textFeedbackMessage, "Montserrat-Light.ttf", this);

            //if the test have been completed or not, each times update the shared preferences with the last result
            updateLastResults();

            Button buttonNewOrNext = findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNext.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNext, "Montserrat-Light.ttf", this);
            buttonNewOrNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarts the whole test in a new instance and passes isScheduled on so
                    // checkIsScheduled can read it again.
                    Intent Intent = new Intent(getApplicationContext(), FollowTheDrum.class);
                    Intent.putExtra("isScheduled", isScheduled);
                    startActivity(Intent);
                    finish();
                }
            });

            Button buttonRepeatOrExit = findViewById(R.id.buttonEndExit);
            buttonRepeatOrExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonRepeatOrExit, "Montserrat-Light.ttf", this);
            buttonRepeatOrExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent Intent;
                    // Scheduled runs return to recommendations; others go to the exercise list.
                    if (isScheduled) Intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else Intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    startActivity(Intent);
                    finish();
                }
            });
        }catch (Exception ex){}
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before infoTest so the tap handler always has a player.
        sp = new SoundPlayer();
        try{
            // infoTest runs before the isScheduled extra is read. If infoTest throws, the shared
            // catch also skips checkIsScheduled.
            infoTest();
            checkIsScheduled();
        }catch(Exception e){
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
        // Stops a pending timeout so it cannot call nextTrial after the activity is gone.
        if (trialTimer != null) {
            trialTimer.cancel();
        }
        if (speak != null){
            speak.shutdown();
        }
    }

    @Override
    public void onBackPressed() {
        // The rest of this handler follows the exit path below even after the default back
        // handling has run.
        super.onBackPressed();
        if (speak != null){
            speak.shutdown();
        }

        if (tones != null){
            tones.stopTone();
        }
        Intent openPlayer;
        isLevelCompleted = false;
        // Same exit path as the hidden back button: stop the speech and tones, record any partial
        // phase, optionally write the file unless the test's end has written it, then leave.
        if (timeBetweenTaps != null){
            getTestResult();
        }
        if(preferences.getFingertappingStorage() && !resultsWritten){
            writeFile(getFilenameExercise(), header, "fingertapping", "", "");
        }
        if (isScheduled){
            openPlayer = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }else {
            openPlayer = new Intent(getApplicationContext(), FingerTappingMenu.class);
        }
        openPlayer.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openPlayer.putExtra("EXIT", true);
        startActivity(openPlayer);
        finish();
    }
}
