/*
 * Runs a two-phase rotated-drum reaction test as an Android activity. It shows an instruction
 * slider, then 16 timed trials per phase, then a results screen. On each trial the player sees a
 * drum at one of seven 45-degree rotations beside a target drum, and presses left or right as
 * chosen by setCorrectAnswer, or presses nothing when the two match; in phase 2 the player also
 * holds back when a beep sounds. Trials come in blocks of four, and after each block one CSV line
 * is appended to the inherited results list and the difficulty is adjusted. Control runs from
 * setNewTrial through a 250 ms delay, then either the answer countdown or a button press, then the
 * feedback animation, whose end listener calls nextTrial again.
 */
package hoop.hooppremium.cognitive;

import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.fragments.CognitiveTestInstruction1;
import hoop.hooppremium.fragments.CognitiveTestInstruction3;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Extends SoundFeedbackActivity, which supplies speak (spoken instructions), tones (beeps),
 * results and writeFile; none of these are declared in this class.
 */
public class RotatedDrumTest extends SoundFeedbackActivity implements View.OnClickListener {
    //region ATTRIBUTES
    private String LOGGER_TAG					= "LOGGER_TAG RotatedDrumTest:";  // Variable para imprimir logs
    /**
     * Suffix of the output file name; getFilenameExercise puts "C2_" and a timestamp in front of
     * it.
     */
    private String test                         = "RotatedDrum.csv";

    //Header of the file.
    private String header                       =   "Timestamp, phase, difficulty level, number of beeps, number of correct, number of taps, number of tap errors, number of direction errors, number of time errors, mean reaction time (ms), STD reaction time (ms), max reaction time (ms), min reaction time (ms), is music, level completed, is scheduled\r\n";

    /**
     * updateReactionTime reassigns this before every trial's countdown (2500 to 10000 ms by
     * difficulty), so the initial 2000 is never used by a timer. It is also the time recorded for
     * a timeout.
     */
    public int MAX_REACTION_TRIAL_TIME          = 2000;       //milliseconds.
    /**
     * Pause in ms between hiding the previous drum and showing the next one with its countdown.
     */
    public final int TIME_MILLISECONDS_TRANSITIONS     = 250;

    /**
     * phase counts from 1. When a phase's trials run out, nextTrial ends the whole test only if
     * phase has reached maxPhase; otherwise it shows the between-phase screen.
     */
    private int maxPhase=2,
            phase=1;

    /**
     * The pager adapter, the dots and the page buttons all index into this list. infoTest rebuilds
     * it on every call, so phase 2 gets its own middle page.
     */
    private ArrayList<Fragment> fragments;          //Instruction screens.
    /**
     * onPageSelected keeps this in sync with the pager; the previous, next and repeat buttons read
     * it.
     */
    private int currentInstructionPosition = 0;     //Current instruction page.

    private ViewPager mPager;				        // The pager widget, which handles animation and allows swiping horizontally to access previous
    private PagerAdapter mPagerAdapter;
    private TextView tvDots,
            tvLevel;                    //Text instructions.
    private Button buttonBack,
            buttonRepeat,
            buttonNextPage,
            buttonLastPage,
            buttonStart;                // Botons for slider instructions
    private ImageView centerImage,
            targetImage,
            feedback;                   // Center and target images.
    private ImageButton buttonSound,
            buttonLeft,
            buttonRight;                // Buttons to play music and Left and Right buttons.
    private TextView tvTarget;
    /**
     * Created in infoTest. The back handlers, the start button and the feedback methods all rely
     * on it existing by the time they run.
     */
    private Preferences preferences;
    private MediaPlayer mediaPlayer;

    //Test Variables
    private ArrayList<Double> timeBetweenTaps;      //List of reaction times.
    /**
     * Wall-clock milliseconds taken at the moment the drum appears; a press records the current
     * time minus this value as its reaction time.
     */
    private double startTime;                       //Timstap for tap time.
    /**
     * level is the trial's position in the current block of nMaxLevel (4) trials. levelDifficulty
     * stays within 1 to 4 and selects the rotation ranges and the time limit. nBeeps counts this
     * block's beeps and is cleared with the block.
     */
    private int level           = 0,
            nMaxLevel           = 4,  // Cantidad de niveles
            levelDifficulty     = 1,  // Nivel de dificultad
            nConsecutivesPerLevel=0, // Cantidad de respuestas correctas consecutivas
            nBeeps;             // Cuántas veces sonaron los beeps
    /**
     * nTrial is the trial number within a phase and is shown as n/16; when it reaches 17 the phase
     * ends. Only the start button resets it.
     */
    private int nTrial          = 0,                    //Trial counter.
            nMaxTrials          = 16;     // Number of trials.
    /**
     * trialTimer times the answer window, and a press cancels it so the timeout scoring does not
     * also run. timer is the short delay before the drum is shown.
     */
    private CountDownTimer trialTimer   = null,
            timer           = null;                 //Timer to count the elapsed time in each trial.
    /**
     * This and the counters below are per block; resetVariables clears them after each block's CSV
     * line has been built.
     */
    private int numberOfCorrect         = 0;         // Correct answers counter.
    private int numberOfTaps            = 0,         // Number of taps.
            numberOfTapErrors           = 0,         // Miss taps.
            numberOfDirectionErrors     = 0,         // Number of direction errors.
            numberOfTimeErrors          = 0;         // Number of error times.
    /**
     * lastPosition and lastTarget carry over between trials so the random pickers can reroll
     * repeats. currentPosition and currentTarget are the indices 0 to 6 read by setCorrectAnswer.
     * numberOfCorrectInLevel drives setDifficultyLevel.
     */
    private int lastPosition=-1,                     // Last position.
            lastTarget=-1,                      // Last Target.
            currentPosition=-1,                 // Current position.
            currentTarget=-1,                   // Current Target.
            numberOfCorrectInLevel=0;              // Number of correct answers for this level.
    /**
     * Stays -1 after resetVariables until setCorrectAnswer runs. Value 2 means the right response
     * is to press nothing until the countdown ends.
     */
    private int correctAnswer;              // 0 is Left, 1 Right and 2 Tap.
    /**
     * isBeep is set true only by setRandomBeep, which runs only in phase 2. resultsWritten lets
     * onBackPressed skip saving once the final file has been written.
     */
    private boolean isBeep              = false,                   // If the beep is set.
            isMusic             = false,                    // If the player is playing a music.
            isScheduled         = false,                   //If was proposed by the app
            isLevelCompleted    = false,      // If completed the current level.
            resultsWritten      = false;      // If the results file of the test was written.
    /**
     * Built in onCreate. Its end listener re-enables the answer buttons and calls nextTrial, which
     * is how the test advances after every answer or timeout.
     */
    private AnimationSet anim;              //Animation

    // Variables for Final Feedback
    private int totalCorrect,
            totalErrors;
    /**
     * Phase totals, together with totalCorrect and totalErrors. updateTotalResults fills them
     * block by block; the feedback methods compare them with Preferences. Both the start button
     * and the next-phase button reset them.
     */
    private ArrayList<Double> totalTimes;
    //endregion

    public RotatedDrumTest() {
        //Constructor
    }

    //region INFO TEST
    private void infoTest() {
        //Method to show the instructions slider.
        try {
            // Set layout
            setContentView(R.layout.instructions_cognitive);

            // Set buttons
            buttonRepeat = findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the spoken text for the page currently shown.
                    setVoiceMessages(currentInstructionPosition);
                }
            });

            // Check if the app is exit.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                // An intent that carries EXIT set to true closes this activity.
                finish();
            }

            // Show instructions.
            tvDots = findViewById(R.id.tvDots);

            // Create page adapter.
            mPager = findViewById(R.id.pager);
            // Set tab change listener.
            mPager.addOnPageChangeListener(opcl);

            // The list is emptied before setInstructions adds the three pages, so a second call
            // for phase 2 does not append a second set.
            fragments = new ArrayList<Fragment>();
            currentInstructionPosition = 0;

            // Set instructions details.
            setInstructions();

            String instructions = getResources().getString(R.string.cognitiveTest2_instruction1);
            String instructions2 = getResources().getString(R.string.cognitiveTest2_instruction2);

            // Reads page one aloud as soon as the slider opens; setVoiceMessages(0) speaks the
            // same text when repeated.
            speak.speakFlush(instructions + " " + instructions2);

            // The adapter must be created after setInstructions has filled fragments, because it
            // serves pages and its count from that list.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            setDots(0);

            buttonLastPage = findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Moves back one page. The pager's onPageSelected then also updates the dots,
                    // the stored position and the voice.
                    if (currentInstructionPosition > 0) {
                        if(speak != null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // On the last page (index 2) this button does nothing.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if(speak != null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            buttonStart = findViewById(R.id.buttonStart);

            preferences = new Preferences(this);
            // Start stays disabled until the player has reached the last instruction page once in
            // this phase; onPageSelected records that in Preferences.
            if ((phase == 1 && !preferences.getInstructionsC2ViewedPhase1()) || (phase == 2 && !preferences.getInstructionsC2ViewedPhase2())) {
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            } else {
                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            }
            buttonStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets all run state before start, so each phase begins at trial 0 and block
                    // position 0 with empty totals. levelDifficulty is not reset here; the
                    // next-phase button does that.
                    speak.silence();
                    nTrial = 0;
                    level = 0;
                    lastPosition = -1;
                    lastTarget = -1;
                    currentPosition = -1;
                    currentTarget = -1;
                    totalCorrect = 0;
                    totalErrors = 0;
                    totalTimes = new ArrayList<Double>();
                    resetVariables();
                    // Music is switched on at every start; the speaker button can turn it off
                    // during the test.
                    isMusic = true;

                    if (isMusic) {
                        playSong();
                    }
                    start();
                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }
    //endregion

    //region INITIALIZATION
    private void checkIsScheduled() {
        // Boolean.valueOf returns true only for the text "true", ignoring case, so any other value
        // of the extra reads as not scheduled.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString()).booleanValue();
    }

    /**
     * Builds three pages. The outer two use one fragment type with a target image, a rotated
     * example and two texts; the middle page's text and picture depend on the phase and on the
     * screen orientation. All values are resource ids passed through setArguments.
     */
    private void setInstructions() {
        //Method to set the instructions slider.

        //All parameters for instructions
        Bundle b1 = new Bundle();
        b1.putInt("title", R.string.cognitiveTest2);
        b1.putInt("upperInstruction", R.string.cognitiveTest2_instruction1);
        b1.putInt("leftImage", R.drawable.c2instruction_target);
        b1.putInt("rightImage", R.drawable.c2instruction1);
        b1.putInt("bottomInstruction", R.string.cognitiveTest2_instruction2);


        //Set all parameters to the first fragment.
        Fragment fragment1 = new CognitiveTestInstruction3();
        fragment1.setArguments(b1);

        Bundle b2 = new Bundle();
        b2.putInt("title", R.string.cognitiveTest2);
        // Page two explains the rule of the current phase; its picture has a separate portrait
        // version.
        if (phase == 1) {
            b2.putInt("instruction", R.string.cognitiveTest2_instruction_phase1);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                b2.putInt("image", R.drawable.c2instruction2_v);
            } else {
                b2.putInt("image", R.drawable.c2instruction2);
            }
        } else {
            b2.putInt("instruction", R.string.cognitiveTest2_instruction_phase2);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                b2.putInt("image", R.drawable.c2instruction4_v);
            } else {
                b2.putInt("image", R.drawable.c2instruction4);
            }
        }

        //Set all parameters to the second fragment.
        Fragment fragment2 = new CognitiveTestInstruction1();
        fragment2.setArguments(b2);

        //All parameters for instructions
        Bundle b3 = new Bundle();
        b3.putInt("title", R.string.cognitiveTest2);
        b3.putInt("upperInstruction", R.string.cognitiveTest2_instruction3);
        b3.putInt("leftImage", R.drawable.c2instruction_target);
        b3.putInt("rightImage", R.drawable.c2instruction3);
        b3.putInt("bottomInstruction", R.string.cognitiveTest2_instruction4);

        //Set all parameters to the third fragment.
        Fragment fragment3 = new CognitiveTestInstruction3();
        fragment3.setArguments(b3);

        // The order added here is the page order in the pager and the page index used by
        // setVoiceMessages (0, 1, 2).
        fragments.add(fragment1);
        fragments.add(fragment2);
        fragments.add(fragment3);
    }
    //endregion

    //region TEST
    private void resetVariables() {
        // Clears only the per-block counters. Trial number, block position, difficulty, phase
        // totals and the last position and target all survive, which lets the test continue across
        // blocks.
        timeBetweenTaps=new ArrayList<Double>();
        numberOfTaps=0;
        numberOfTapErrors=0;
        numberOfCorrect=0;
        numberOfCorrectInLevel=0;
        numberOfDirectionErrors=0;
        numberOfTimeErrors=0;
        correctAnswer=-1;
        nConsecutivesPerLevel=0;
        nBeeps=0;
        isBeep=false;
        isLevelCompleted=false;
    }

    /**
     * Builds the trial screen in the layout for the current orientation, wires its buttons and
     * runs the first trial. The start button calls it once per phase.
     */
    private void start() {
        //Continuous Method to set the layout of the test.
        try {
            // Set layout
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.cognitive_test_2_v);
            } else {
                setContentView(R.layout.cognitive_test_2_h);
            }

            // Set buttons
            buttonBack = findViewById(R.id.buttonBack);
            // The in-test back button is hidden. Its handler below mirrors onBackPressed and saves
            // the partial block before leaving.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(speak!=null){
                        speak.shutdown();
                    }
                    if(tones!=null){
                        tones.stopTone();
                    }
                    if(mediaPlayer!=null){
                        mediaPlayer.stop();
                    }
                    isLevelCompleted=false;
                    if(timeBetweenTaps!=null){
                        // A partial block is stored with isLevelCompleted false, and the "level
                        // completed" CSV column is what tells it apart from a full block.
                        getTestResult();
                    }
                    if (preferences.getCognitiveStorage()) {
                        writeFile(getFilenameExercise(), header, "cognitive", "", "");
                    }
                    Intent intent;
                    // A scheduled run returns to RecommendationsActivity and any other run to
                    // GamesMenu; CLEAR_TOP and the EXIT extra go with the intent.
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), GamesMenu.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            buttonSound = findViewById(R.id.buttonSpeaker);
            buttonSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turning sound off stops the player. Turning it on calls playSong, which
                    // releases the player and creates a new one, because a stopped MediaPlayer
                    // would need preparing again before it could start.
                    if (isMusic) {
                        buttonSound.setBackgroundResource(R.drawable.silence);
                        if(mediaPlayer!=null){
                            mediaPlayer.stop();
                        }
                        isMusic = false;
                    } else {
                        buttonSound.setBackgroundResource(R.drawable.sound);
                        playSong();
                        isMusic = true;
                    }
                }
            });
            buttonLeft = findViewById(R.id.buttonLeft);
            buttonLeft.setOnClickListener(clickLeftButton);
            buttonRight = findViewById(R.id.buttonRight);
            buttonRight.setOnClickListener(clickRightButton);
            centerImage = findViewById(R.id.imageCenter);
            feedback = findViewById(R.id.ivFeedback);
            tvLevel = findViewById(R.id.textLevelUpper);
            Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);

            tvTarget = findViewById(R.id.tvTarget);
            tvTarget.setText(getResources().getString(R.string.target));
            Utilities.setFont(tvTarget, "Montserrat-Light.ttf", this);

            targetImage = findViewById(R.id.imgTarget);

            // First trial of the phase; every later trial is started by the feedback animation's
            // end listener.
            nextTrial();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Called once per four-trial block with that block's numberOfCorrectInLevel, before
     * resetVariables clears it. Three or four correct raise the difficulty, zero lowers it, and
     * one or two leave it unchanged; the guards keep it within 1 to 4. Example: at difficulty 2, a
     * block with 3 correct moves to 3, and a block with 0 correct moves to 1.
     */
    private void setDifficultyLevel(){
        //Method to set the difficulty level.
        if (levelDifficulty != 4) {
            if (numberOfCorrectInLevel >= 3) levelDifficulty++;
        }
        if (levelDifficulty != 1) {
            if (numberOfCorrectInLevel < 1) levelDifficulty--;
        }
    }

    /**
     * Advances the trial and closes a block when level runs past nMaxLevel. That happens on trials
     * 5, 9, 13 and 17, so each phase yields four blocks of four trials and four CSV lines.
     * Scoring, difficulty change and reset must run in that order, because getTestResult and
     * setDifficultyLevel read the counters that resetVariables clears.
     */
    private void nextTrial() {
        //Method to place the next trial.
        nTrial++;
        level++;

        feedback.setVisibility(View.INVISIBLE);

        tvLevel.setText(getString(R.string.level) + ": " + nTrial + "/" + nMaxTrials);
        Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);

        if (this.level > nMaxLevel) {
            isLevelCompleted=true;
            getTestResult();
            setDifficultyLevel();
            resetVariables();
            level=1;
        }
        // Trial 17 means all 16 trials are done. Only the last phase writes the file; an earlier
        // phase goes to the between-phase screen without writing.
        if (this.nTrial > nMaxTrials) {
            if (this.phase >= this.maxPhase) {
                if (preferences.getCognitiveStorage()) {
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");
                    // Lets onBackPressed skip a second save once the test has ended.
                    resultsWritten = true;
                }
                finishTest();
            } else {
                finishPhase();
            }
        } else {
            setNewTrial();
        }
    }

    /**
     * The order of steps matters. The beep and the time limit are set first. putRandomImage must
     * run before putRandomTarget, because difficulty 3 and 4 targets depend on currentPosition,
     * and setCorrectAnswer needs both. After the 250 ms pause, startTime is taken at the moment
     * the drum becomes visible, so reaction times count from when it is shown.
     */
    private void setNewTrial() {
        //Set new trial generating the center image and target image, the correct answers, and the beep.
        centerImage.setVisibility(View.INVISIBLE);

        // Phase 1 never calls this, so isBeep keeps the false value set by resetVariables.
        if (phase == 2) setRandomBeep();

        updateReactionTime();
        putRandomImage();
        putRandomTarget();
        setCorrectAnswer();

        timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS, TIME_MILLISECONDS_TRANSITIONS) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                startTime = System.currentTimeMillis();
                if(isBeep){
                    tones.beep();
                }
                centerImage.setVisibility(View.VISIBLE);

                initCountdown();
            }
        }.start();
    }

    /**
     * Maps difficulty to the answer window: 1 gives 2500 ms, 2 gives 5000 ms, 3 gives 7500 ms, and
     * any other value (4) gives 10000 ms.
     */
    private void updateReactionTime(){
        //Method to asign the reaction time depending on the dificulty level.

        if(levelDifficulty == 1){
            MAX_REACTION_TRIAL_TIME = 2500;

        }else if(levelDifficulty == 2){
            MAX_REACTION_TRIAL_TIME = 5000;

        }else if(levelDifficulty == 3){
            MAX_REACTION_TRIAL_TIME = 7500;

        }else{
            MAX_REACTION_TRIAL_TIME = 10000;
        }
    }

    /**
     * nextInt(3) returns 0, 1 or 2, so each phase-2 trial beeps with a chance of one in three;
     * nBeeps feeds the block's CSV line.
     */
    private void setRandomBeep(){
        int rand = new Random().nextInt(3);
        if (rand == 0){
            isBeep = true;
            nBeeps++;
        }else{
            isBeep = false;
        }
    }

    /**
     * Difficulty 1 draws from positions 2, 3 and 4 (upright or 45 degrees to either side); higher
     * difficulties draw from all seven, 0 to 6. A draw equal to the previous trial's position is
     * redrawn by recursion, so two consecutive trials never show the same rotation.
     */
    private int setRandomRotation(){
        int rand;
        if (this.levelDifficulty ==  1) {
            rand = new Random().nextInt(3) + 2;
        }else{
            rand = new Random().nextInt(7);
        }

        if(rand == this.lastPosition) {
            return setRandomRotation();
        }else{
            this.lastPosition = rand;
            this.currentPosition = rand;
            return rand;
        }
    }

    /**
     * Difficulty 1 and 2 always give target 3, the upright drum. Difficulty 3 gives one of
     * currentPosition-1, currentPosition and currentPosition+1 inside 0..6. Difficulty 4 picks any of 0..6 and
     * rerolls if it repeats the previous target or lies exactly 4 steps from the center. At 45
     * degrees per step, 4 steps is 180 degrees, where left and right are equally short. This
     * relies on putRandomImage having already set currentPosition.
     */
    private int setRandomTarget(){
        int rand=3;
        if(this.levelDifficulty == 4){
            rand = new Random().nextInt(7);
        }else if(this.levelDifficulty == 3){
            // At the edge positions only one neighbour exists: position 0 yields 0 or 1, and
            // position 6 yields 5 or 6. Elsewhere, for example at position 4, the draw is 3, 4 or
            // 5.
            if(this.currentPosition == 0){
                rand = new Random().nextInt(2);
            }else if(this.currentPosition == 6){
                rand = new Random().nextInt(2) + 5;
            }else{
                rand = new Random().nextInt(3) + this.currentPosition - 1;
            }
        }
        // The repeat check and the opposite-pair checks apply only at difficulty 4, and each
        // rejected draw recurses for a fresh one.
        if(this.levelDifficulty == 4 && rand == this.lastTarget){
            return setRandomTarget();
        }else if(this.levelDifficulty == 4 && ((this.currentPosition == 2 && rand == 6) || (this.currentPosition == 6 && rand == 2))){
            return setRandomTarget();
        }else if(this.levelDifficulty == 4 && ((this.currentPosition == 1 && rand == 5) || (this.currentPosition == 5 && rand == 1))){
            return setRandomTarget();
        }
        else if(this.levelDifficulty == 4 && ((this.currentPosition == 0 && rand == 4) || (this.currentPosition == 4 && rand == 0))){
            return setRandomTarget();
        }else{
            // Only an accepted draw updates lastTarget, so the repeat rule compares against the
            // target that was actually shown.
            this.lastTarget = rand;
            this.currentTarget = rand;
            return rand;
        }
    }

    /**
     * Indices 0 to 6 map to left 135, 90 and 45 degrees, upright, then right 45, 90 and 135; the
     * default branch takes 6. putRandomTarget uses the same mapping, so the two indices can be
     * compared directly.
     */
    private void putRandomImage(){
        //Method to set the Image randomly
        switch (this.setRandomRotation()) {
            case 0:
                this.centerImage.setBackgroundResource(R.drawable.icon_drum_left_135);
                break;
            case 1:
                this.centerImage.setBackgroundResource(R.drawable.icon_drum_left_90);
                break;
            case 2:
                this.centerImage.setBackgroundResource(R.drawable.icon_drum_left_45);
                break;
            case 3:
                this.centerImage.setBackgroundResource(R.drawable.icon_drum);
                break;
            case 4:
                this.centerImage.setBackgroundResource(R.drawable.icon_drum_right_45);
                break;
            case 5:
                this.centerImage.setBackgroundResource(R.drawable.icon_drum_right_90);
                break;
            default:
                this.centerImage.setBackgroundResource(R.drawable.icon_drum_right_135);
                break;
        }
    }

    private void putRandomTarget(){
        //Method to set the randomly target.
        switch (this.setRandomTarget()) {
            case 0:
                this.targetImage.setBackgroundResource(R.drawable.icon_drum_left_135);
                break;
            case 1:
                this.targetImage.setBackgroundResource(R.drawable.icon_drum_left_90);
                break;
            case 2:
                this.targetImage.setBackgroundResource(R.drawable.icon_drum_left_45);
                break;
            case 3:
                this.targetImage.setBackgroundResource(R.drawable.icon_drum);
                break;
            case 4:
                this.targetImage.setBackgroundResource(R.drawable.icon_drum_right_45);
                break;
            case 5:
                this.targetImage.setBackgroundResource(R.drawable.icon_drum_right_90);
                break;
            default:
                this.targetImage.setBackgroundResource(R.drawable.icon_drum_right_135);
                break;
        }
    }

    /**
     * Compares the step gap between drum and target. When the target index is lower, the answer is
     * left if the gap is at most 4 steps and right otherwise; a higher target is the mirror case;
     * equal indices give 2, meaning no press. Examples: position 5 with target 1 is a gap of 4, so
     * left; position 6 with target 0 is a gap of 6, so right; position 2 with target 6 is a gap of
     * 4, so right.
     */
    private void setCorrectAnswer() {
        //0 is Left, 1 Right and 2 Tap.
        if (this.currentTarget < this.currentPosition ) {
            if (Math.abs(this.currentPosition - this.currentTarget) <=4) {
                correctAnswer=0;
            }else{
                correctAnswer=1;
            }
        }else if (this.currentTarget > this.currentPosition ) {
            if (Math.abs(this.currentPosition - this.currentTarget) <=4) {
                correctAnswer=1;
            } else {
                correctAnswer = 0;
            }
        }else if (this.currentTarget==0 && this.currentPosition==6) {
            correctAnswer = 1;
        }else if (this.currentTarget==6 && this.currentPosition==0) {
            correctAnswer = 0;
        }else {
            correctAnswer = 2;
        }
    }

    /**
     * Cancels any earlier answer timer so only one runs, then starts one lasting
     * MAX_REACTION_TRIAL_TIME. Its finish scores the no-press outcome: a silent matching trial or
     * any beep trial counts as correct, and a silent non-matching trial is a time error. A button
     * press cancels this timer, so a press and a timeout are not both scored for one trial.
     */
    private void initCountdown(){

        if(trialTimer!=null) trialTimer.cancel();

        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!isBeep) {
                    //Without beep
                    if (correctAnswer == 2) {
                        // A correct non-response records 0.0 as its time, and these zeros are
                        // included in the array later passed to Statistics.
                        timeBetweenTaps.add(0.0);
                        numberOfCorrect++;
                        numberOfCorrectInLevel++;
                        nConsecutivesPerLevel++;
                        updateFeedback(true);
                    } else {
                        numberOfTimeErrors++;
                        nConsecutivesPerLevel = 0;
                        // A timeout records the full answer window as its reaction time, for
                        // example 5000.0 at difficulty 2.
                        timeBetweenTaps.add((double) MAX_REACTION_TRIAL_TIME);
                        updateFeedback(false);
                    }
                }else{
                    //With beep
                    timeBetweenTaps.add(0.0);
                    numberOfCorrectInLevel++;
                    numberOfCorrect++;
                    nConsecutivesPerLevel++;
                    updateFeedback(true);
                }
                //Delete images
                centerImage.setVisibility(View.INVISIBLE);
                feedback.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     * Shows a tick or a cross with a matching tone and starts anim. Every scored trial reaches
     * nextTrial through this method, by way of the animation's end listener.
     */
    private void updateFeedback(boolean correct){
        feedback.setVisibility(View.INVISIBLE);
        if (correct) {
            feedback.setImageResource(R.drawable.green_tick);
            tones.ackBeep();
        } else {
            feedback.setImageResource(R.drawable.red_cross);
            tones.nackBeep();
        }
        feedback.setVisibility(View.VISIBLE);
        feedback.startAnimation(anim);
    }

    /**
     * Adds the block's correct count, its three kinds of error and each of its reaction times to
     * the phase totals. Only getTestResult calls it, so every saved block counts toward the phase
     * result, including a partial block saved on exit.
     */
    private void updateTotalResults(){
        totalCorrect+=numberOfCorrect;
        totalErrors+=(numberOfDirectionErrors+numberOfTapErrors+numberOfTimeErrors);
        for(double time:timeBetweenTaps){
            totalTimes.add(time);
        }
    }

    /**
     * Builds one CSV line for the current block, in the header's column order, and appends it to
     * the inherited results list. Mean, standard deviation, maximum and minimum come from the
     * block's times and are printed with two decimals. Locale.ENGLISH forces a decimal point, so a
     * locale that uses commas cannot split a number across CSV columns.
     */
    private void getTestResult(){
        updateTotalResults();
        double[] floatData = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            floatData[i] = (double) timeBetweenTaps.get(i);
        }
        Statistics stats = new Statistics(floatData);
        StringBuilder line = new StringBuilder();
        // First column: the timestamp, with milliseconds and the time-zone offset.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        Calendar cal = Calendar.getInstance();
        String date = dateFormat.format(cal.getTime());
        String strMeanReactionTime = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
        String strSTDReactionTime = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
        String strMaxReactionTime = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
        String strMinReactionTime = String.format(Locale.ENGLISH, "%.2f", stats.getMin());
        line.append(date + ", ");
        line.append(Integer.toString(this.phase) + ", ");
        line.append(Integer.toString(this.levelDifficulty) + ", ");
        line.append(Integer.toString(this.nBeeps) + ", ");
        line.append(Integer.toString(this.numberOfCorrect) + ", ");
        line.append(Integer.toString(this.numberOfTaps) + ", ");
        line.append(Integer.toString(this.numberOfTapErrors) + ", ");
        line.append(Integer.toString(this.numberOfDirectionErrors) + ", ");
        line.append(Integer.toString(this.numberOfTimeErrors) + ", ");
        line.append(strMeanReactionTime + ", ");
        line.append(strSTDReactionTime + ", ");
        line.append(strMaxReactionTime + ", ");
        line.append(strMinReactionTime + ", ");
        line.append(Boolean.toString(this.isMusic) + ", ");
        line.append(Boolean.toString(this.isLevelCompleted) + ", ");
        line.append(Boolean.toString(this.isScheduled) + "\r\n");
        // Lines gather here across blocks and phases; this method does not write any file.
        results.add(String.valueOf(line));
    }

    /**
     * The name is built from the current time to the second: C2_, then the yyyy_MM_dd_HH_mm_ss
     * timestamp, then _RotatedDrum.csv.
     */
    private String getFilenameExercise() {
        SimpleDateFormat     dateFormat         = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Calendar             calendar        = Calendar.getInstance();
        String               timestamp       = dateFormat.format(calendar.getTime());

        return "C2_" + timestamp + "_" + this.test;
    }
    //endregion

    //region FEEDBACK
    private String getFeedbackMessage(){
        // Picks the end-screen text from the phase totals. It starts with the default message,
        // switches to the new-best text if correct count, errors or mean time beats the last saved
        // run, and switches to the record text if any of them meets or beats the stored best. The
        // record checks also write new bests to Preferences, so this must run after
        // getFeedbackImage, which compares against the old bests.
        String feedback = getResources().getString(R.string.endTestMessage);
        double[] floatData = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            floatData[i] = (double) totalTimes.get(i);
        }
        // Mean over all reaction times of the phase, including the 0.0 entries for correct
        // non-responses and the full window recorded for timeouts.
        float averageTotalTimes = (float) new Statistics(floatData).getMean();

        // Check if it's a new best result this phase
        if (phase == 1) {
            if (totalCorrect > preferences.getLastCorrectResultC2Phase1() || totalErrors < preferences.getLastErrorsResultC2Phase1() || averageTotalTimes < preferences.getLastMRTResultC2Phase1()) {
                feedback = getResources().getString(R.string.feedback_newBestResult);
            }
        } else {
            if (totalCorrect > preferences.getLastCorrectResultC2Phase2() || totalErrors < preferences.getLastErrorsResultC2Phase2() || averageTotalTimes < preferences.getLastMRTResultC2Phase2()) {
                feedback = getResources().getString(R.string.feedback_newBestResult);
            }
        }

        // Check if it's a new record
        if (phase == 1) {
            // Ties count as records here (>= and <=), while getFeedbackImage uses strict
            // comparisons.
            if (totalCorrect >= preferences.getBestCorrectResultC2Phase1()) {
                preferences.setBestCorrectResultC2Phase1(totalCorrect);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
            if (totalErrors <= preferences.getBestErrorsResultC2Phase1()) {
                preferences.setBestErrorsResultC2Phase1(totalErrors);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
            if (averageTotalTimes <= preferences.getBestMRTResultC2Phase1()) {
                preferences.setBestMRTResultC2Phase1(averageTotalTimes);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
        } else {
            if (totalCorrect >= preferences.getBestCorrectResultC2Phase2()) {
                preferences.setBestCorrectResultC2Phase2(totalCorrect);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
            if (totalErrors <= preferences.getBestErrorsResultC2Phase2()) {
                preferences.setBestErrorsResultC2Phase2(totalErrors);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
            if (averageTotalTimes <= preferences.getBestMRTResultC2Phase2()) {
                preferences.setBestMRTResultC2Phase2(averageTotalTimes);
                feedback = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return feedback;
    }

    /**
     * Uses the clap image by default, the diploma if any metric beats the last saved run, and the
     * award if any metric strictly beats the stored best; the award check runs last, so it wins.
     * Example: 12 correct against a last of 10 and a best of 14 gives the diploma, unless errors
     * or mean time beat their bests.
     */
    private int getFeedbackImage(){
        Integer image = R.drawable.clap;
        double[] floatData = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            floatData[i] = (double) totalTimes.get(i);
        }
        float averageTotalTimes = (float) new Statistics(floatData).getMean();

        // Check if success
        if (phase == 1) {
            if (totalCorrect > preferences.getLastCorrectResultC2Phase1() || totalErrors < preferences.getLastErrorsResultC2Phase1() || averageTotalTimes < preferences.getLastMRTResultC2Phase1()) {
                image = R.drawable.icon_diploma;
            }
        } else {
            if (totalCorrect > preferences.getLastCorrectResultC2Phase2() || totalErrors < preferences.getLastErrorsResultC2Phase2() || averageTotalTimes < preferences.getLastMRTResultC2Phase2()) {
                image = R.drawable.icon_diploma;
            }
        }

        // Check if record
        if (phase == 1) {
            if (totalCorrect > preferences.getBestCorrectResultC2Phase1() || totalErrors < preferences.getBestErrorsResultC2Phase1() || averageTotalTimes < preferences.getBestMRTResultC2Phase1()) {
                image = R.drawable.icon_award;
            }
        } else {
            if (totalCorrect > preferences.getBestCorrectResultC2Phase2() || totalErrors < preferences.getBestErrorsResultC2Phase2() || averageTotalTimes < preferences.getBestMRTResultC2Phase2()) {
                image = R.drawable.icon_award;
            }
        }
        return image;
    }

    /**
     * Stores this phase's totals as the last run for the phase. It runs after both feedback
     * methods because they compare against the previous last values.
     */
    private void updateLastResults(){
        if (phase == 1) {
            preferences.setLastCorrectResultC2Phase1(totalCorrect);
        } else {
            preferences.setLastCorrectResultC2Phase2(totalCorrect);
        }

        if (phase == 1) {
            preferences.setLastErrorsResultC2Phase1(totalErrors);
        } else {
            preferences.setLastErrorsResultC2Phase2(totalErrors);
        }
        double[] floatData = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            floatData[i] = (double) totalTimes.get(i);
        }
        float averageTotalTimes = (float) new Statistics(floatData).getMean();

        if (phase == 1) {
            preferences.setLastMRTResultC2Phase1(averageTotalTimes);
        } else {
            preferences.setLastMRTResultC2Phase2(averageTotalTimes);
        }
    }

    /**
     * Shows the between-phase result screen and stops the music; the start button plays a new song
     * for the next phase. The new-test button is hidden. The exit button, labelled for the next
     * phase, moves phase on, resets difficulty and totals, and reopens the instructions for the
     * new phase.
     */
    private void finishPhase(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_end_test);
        } else {
            setContentView(R.layout.activity_end_cognitive);
        }
        if (mediaPlayer != null){
            mediaPlayer.stop();
        }
        // Set instruction image and feedback message
        ImageView instructionImage = (ImageView) findViewById(R.id.imgInstruction);
        Integer image = getFeedbackImage();
        instructionImage.setBackgroundResource(image);

        TextView textViewFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        String feedback = getFeedbackMessage();
        textViewFinalMessage.setText(feedback);
        Utilities.setFont(textViewFinalMessage, "Montserrat-Light.ttf", this);

        updateLastResults();

        // Set button new test
        Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        //set button finish.
        Button exit = (Button) findViewById(R.id.buttonEndExit);
        exit.setText(R.string.buttonNextPhase);
        Utilities.setFont(exit, "Montserrat-Light.ttf", this);
        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                phase++;
                levelDifficulty=1;
                totalTimes = new ArrayList<Double>();
                totalCorrect=0;
                totalErrors=0;

                if (phase > maxPhase) {
                    finishTest();
                } else {
                    infoTest();
                }
            }
        });

    }

    /**
     * Shows the final result screen and then saves the totals as the last results. The repeat
     * button relaunches this activity with the same isScheduled extra. The exit button goes to
     * RecommendationsActivity for a scheduled run and to ExercisesActivity otherwise.
     */
    private void finishTest() {
        //Method to show the result and save the last results.
        try {
            setContentView(R.layout.activity_end_cognitive);


            if(mediaPlayer!=null){
                mediaPlayer.stop();
            }
            // Set instruction image and feedback message
            ImageView instructionImage = (ImageView) findViewById(R.id.imgInstruction);

            // Must run before getFeedbackMessage, which overwrites the stored bests this image is
            // compared against.
            int image = getFeedbackImage();
            instructionImage.setBackgroundResource(image);
            TextView textViewFinalMessage = findViewById(R.id.tvFinalMessage);

            String feedback = getFeedbackMessage();
            textViewFinalMessage.setText(feedback);
            Utilities.setFont(textViewFinalMessage, "Montserrat-Light.ttf", this);

            updateLastResults();

            //set button new test
            Button newTestButton = findViewById(R.id.buttonNewOrNextTest);
            newTestButton.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(newTestButton, "Montserrat-Light.ttf", this);

            newTestButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), RotatedDrumTest.class);
                    intent.putExtra("isScheduled", isScheduled);
                    startActivity(intent);
                    finish();
                }
            });

            //set button finish.
            Button exit =  findViewById(R.id.buttonEndExit);
            exit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(exit, "Montserrat-Light.ttf", this);
            exit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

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

        } catch (Exception e) {
        }
    }

    /**
     * Builds one symbol per page, filled for the given index; for example, index 1 of three pages
     * gives " ○  ●  ○ ". The parameter shadows the field currentPosition and here means a page,
     * not a drum position.
     */
    private void setDots(int currentPosition) {
        //Method to show the instructions dots.
        String strDots = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == currentPosition) {
                strDots += " ● ";
            } else {
                strDots += " ○ ";
            }
        }
        tvDots.setText(strDots);
    }
    //endregion

    //region CLICKS
    private View.OnClickListener clickLeftButton =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both answer buttons are disabled at once so only one press counts per trial; the
            // animation's end listener enables them again.
            buttonLeft.setEnabled(false);
            buttonLeft.setClickable(false);
            buttonRight.setEnabled(false);
            buttonRight.setClickable(false);

            // Stops initCountdown's timeout scoring for this trial.
            if(trialTimer!=null) trialTimer.cancel();

            // Left is correct only on a silent trial whose answer is 0. Answer 1 is a direction
            // error, while answer 2 (matching drums) and any beep trial are tap errors.
            // numberOfTaps counts only correct presses.
            if(!isBeep){
                if(correctAnswer==0){
                    numberOfTaps++;
                    numberOfCorrect++;
                    numberOfCorrectInLevel++;
                    nConsecutivesPerLevel++;
                    updateFeedback(true);
                }
                if(correctAnswer==1){
                    numberOfDirectionErrors++;
                    nConsecutivesPerLevel=0;
                    updateFeedback(false);
                }
                if(correctAnswer==2){
                    numberOfTapErrors++;
                    nConsecutivesPerLevel=0;
                    updateFeedback(false);
                }
            }else{
                numberOfTapErrors++;
                nConsecutivesPerLevel=0;
                updateFeedback(false);
            }

            // Every press, right or wrong, records its time since the drum appeared; a press 1830
            // ms after startTime adds 1830.0.
            double taps = System.currentTimeMillis() - startTime;
            timeBetweenTaps.add(taps);
            centerImage.setVisibility(View.INVISIBLE);
            feedback.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    public void onClick(View view) {

    }

    /**
     * Mirror of clickLeftButton: answer 1 is correct, answer 0 is a direction error, and answer 2
     * or a beep trial is a tap error.
     */
    private View.OnClickListener clickRightButton =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buttonRight.setEnabled(false);
            buttonRight.setClickable(false);
            buttonLeft.setEnabled(false);
            buttonLeft.setClickable(false);

            if(trialTimer!=null) trialTimer.cancel();

            if(!isBeep){
                if(correctAnswer==0){
                    numberOfDirectionErrors++;
                    nConsecutivesPerLevel=0;
                    updateFeedback(false);
                }
                if(correctAnswer==1){
                    numberOfTaps++;
                    numberOfCorrect++;
                    numberOfCorrectInLevel++;
                    nConsecutivesPerLevel++;
                    updateFeedback(true);
                }
                if(correctAnswer==2){
                    numberOfTapErrors++;
                    nConsecutivesPerLevel=0;
                    updateFeedback(false);
                }
            }else{
                numberOfTapErrors++;
                nConsecutivesPerLevel=0;
                updateFeedback(false);
            }

            double taps = System.currentTimeMillis() - startTime;
            timeBetweenTaps.add(taps);
            centerImage.setVisibility(View.INVISIBLE);
            feedback.setVisibility(View.INVISIBLE);
        }
    };

    //endregion

    //region VOICE MESSAGES
    private void setVoiceMessages(int page) {
        // Speaks the text for the given page index, silencing current speech first so messages do
        // not overlap; indices outside 0 to 2 say nothing. Page 1 follows the phase, as the middle
        // instruction page does.
        if (page == 0) {
            speak.silence();
            String instructions = getResources().getString(R.string.cognitiveTest2_instruction1);
            String instructions2 = getResources().getString(R.string.cognitiveTest2_instruction2);
            speak.speakFlush(instructions + " " + instructions2);
        }
        if (page == 1) {
            speak.silence();
            if (phase == 1) {
                String message = getResources().getString(R.string.cognitiveTest2_instruction_phase1);
                speak.speakFlush(message);
            } else {
                String message = getResources().getString(R.string.cognitiveTest2_instruction_phase2);
                speak.speakFlush(message);
            }
        }
        if (page == 2) {
            speak.silence();
            String instructions = getResources().getString(R.string.cognitiveTest2_instruction3);
            String instructions2 = getResources().getString(R.string.cognitiveTest2_instruction4);
            speak.speakFlush(instructions + " " + instructions2);
        }
    }
    //endregion

    //region MUSIC
    private void playSong() {
        //Method for playing the music file.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

        // Picks a random name from Constants.Music.cognitiveMusic and resolves it to a resource id
        // by name in this package. The current player is released and replaced on each call; a
        // null player is first created so that release has an object to act on. The song loops at
        // half volume on both channels.
        String[] songs = Constants.Music.cognitiveMusic;
        int rand = new Random().nextInt(songs.length);
        String nameSong = songs[rand];
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(nameSong, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);

        mediaPlayer.start();
    }
    //endregion

    //region OVERRIDE METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // infoTest runs first, then checkIsScheduled and the animation setup. The animation only
        // has to exist before the first trial's feedback, which the start button cannot reach
        // until this method has returned.
        super.onCreate(savedInstanceState);
        try {
            infoTest();
            checkIsScheduled();
            //Fade in and fade out animations.
            Animation fadeIn = new AlphaAnimation(0, 1);
            // Fades in over 1 s, then fades out starting at 2 s for 0.5 s. With
            // AnimationSet(false) each part keeps its own interpolator, and feedback lasts about
            // 2.5 s before the next trial.
            fadeIn.setDuration(1000);
            fadeIn.setInterpolator(new AccelerateInterpolator());

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new DecelerateInterpolator());

            //Animation sets.
            anim = new AnimationSet(false);
            anim.addAnimation(fadeIn);
            anim.addAnimation(fadeOut);

            //Animation listener to enable the buttons after animation.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                    // Buttons stay disabled for the whole feedback, on top of the disabling in the
                    // click handlers, so presses are also blocked during a timeout's feedback.
                    buttonLeft.setEnabled(false);
                    buttonRight.setEnabled(false);

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Restores the buttons and starts the next trial; this listener is the loop
                    // that drives every trial after the first.
                    feedback.setVisibility(View.INVISIBLE);

                    buttonLeft.setEnabled(true);
                    buttonLeft.setClickable(true);
                    buttonRight.setEnabled(true);
                    buttonRight.setClickable(true);

                    nextTrial();
                }
            });
        }catch (Exception e) {
            Log.v(LOGGER_TAG,"Exception e: " + e.toString());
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

        // Cancels the answer timer so its finish does not run on a destroyed screen, shuts down
        // speech and frees the media player.
        super.onDestroy();
        if(trialTimer!=null){
            trialTimer.cancel();
        }
        if(speak!=null){
            speak.shutdown();
        }
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The saving and navigation below run after the default back handling.
        super.onBackPressed();
        if(speak!=null){
            speak.shutdown();
        }
        if(tones!=null){
            tones.stopTone();
        }
        if(mediaPlayer!=null){
            mediaPlayer.stop();
        }
        // As with the in-test back button, the partial block is saved with level completed set to
        // false. Once the results are written, nothing is stored again.
        isLevelCompleted = false;
        if (timeBetweenTaps != null && !resultsWritten) {
            getTestResult();
        }
        if (preferences.getCognitiveStorage() && !resultsWritten) {
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
        }
        // Uses the same destination rule as the hidden in-test back button.
        Intent intent;
        if (isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), GamesMenu.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    //endregion

    //region VIEW PAGER
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every page change, whether by swipe or by the arrow buttons, updates the dots, the
            // stored position and the speech, and hides the arrows at the first and last pages.
            setDots(position);
            currentInstructionPosition = position;
            setVoiceMessages(position);
            if (position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            if (position == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            // Check if user viewed instructions.
            if (phase == 1) {
                // Reaching the last page once per phase unlocks Start and stores that fact, so
                // later runs of that phase open with Start already enabled.
                if (!preferences.getInstructionsC2ViewedPhase1() && position == fragments.size() - 1) {
                    preferences.setInstructionsC2ViewedPhase1(true);
                    buttonStart.setEnabled(true);
                    buttonStart.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonStart, "Montserrat-Light.ttf", RotatedDrumTest.this.getAssets());
                    buttonStart.setBackgroundResource(R.drawable.shape_button);
                }
            } else if (phase == 2) {
                if (!preferences.getInstructionsC2ViewedPhase2() && position == fragments.size() - 1) {
                    preferences.setInstructionsC2ViewedPhase2(true);
                    buttonStart.setEnabled(true);
                    buttonStart.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonStart, "Montserrat-Light.ttf", RotatedDrumTest.this.getAssets());
                    buttonStart.setBackgroundResource(R.drawable.shape_button);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Serves pages from the fragments list built in setInstructions, so it always holds the three
     * instruction pages of the current phase.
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
    //endregion
}
