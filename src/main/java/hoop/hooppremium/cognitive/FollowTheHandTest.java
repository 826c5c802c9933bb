/*
 * Runs a two-phase left-or-right reaction test: an instruction pager must be paged to its end once
 * per phase before Start is enabled, then twelve timed trials each show an image on one side and
 * wait for a Left or Right tap or a timeout. In phase 1 the answer depends on which image is
 * shown, in phase 2 on which side it appears. Each answer or timeout starts a tick or cross
 * animation whose end listener calls nextTrial, so that listener, not a loop, drives the trials.
 * Every four trials form a block that adjusts difficulty and adds one CSV row to the inherited
 * results list. After phase 1 an intermediate screen leads back to the instructions for phase 2,
 * and after phase 2 the results file is written and stored best and last scores in Preferences are
 * compared and updated.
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
import hoop.hooppremium.fragments.CognitiveTestInstruction4;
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
 * Builds on SoundFeedbackActivity, whose speak, tones, results and writeFile members this class
 * uses for speech, beeps and CSV storage.
 */
public class FollowTheHandTest extends SoundFeedbackActivity {
    // variables
    private String LOGGER_TAG = "LOGGER_TAG FollowTheHandTest:";
    /**
     * Suffix of the output file name; getFilenameExercise prefixes it with C7_ and a timestamp.
     */
    private String test = "FollowTheHandTest.csv";
    /**
     * CSV header passed to writeFile; its twelve columns line up with the twelve values
     * getTestResult appends per row, and the third column receives the count of correct answers.
     */
    private String header = "Timestamp, phase, number of taps, number of errors, number of timeout, mean reaction time (ms), STD reaction time (ms), max reaction time (ms), min reaction time (ms), is music, is Level Completed, is scheduled\r\n";
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";
    /**
     * Timeout for one trial in milliseconds; it is not constant, because updateReactionTime sets
     * it for every trial to 5000 at difficulty 1 and 7500 at any other difficulty.
     */
    public int MAX_REACTION_TRIAL_TIME = 5000;
    /**
     * Delay in milliseconds between showing a new image and starting the reaction clock and the
     * timeout.
     */
    public final int TIME_MILLISECONDS_TRANSITIONS = 250;
    /**
     * Read from the launching intent; it picks RecommendationsActivity over the menus on exit, is
     * passed on when the test is repeated, and is written in every CSV row.
     */
    private boolean isScheduled = false;
    /**
     * Set once nextTrial writes the end-of-test file; onBackPressed checks it so that it adds no
     * second row or file.
     */
    private boolean resultsWritten = false;

    /**
     * Image indexes as setRandomImage and setCorrectAnswer use them: difficulties 1 and 2 pick
     * only indexes 0 and 1, difficulty 3 any of the four, and in phase 1 indexes 0 and 2 expect
     * the left button while 1 and 3 expect the right.
     */
    private int[] images = {
            R.drawable.hand_left_pointing,
            R.drawable.hand_right_pointing,
            R.drawable.hand_left_pointing_2,
            R.drawable.hand_right_pointing_2};

    private int currentImageIndex = -1;
    /**
     * Wall-clock time in ms when the reaction clock started, set after the transition delay; taps
     * subtract it to get the reaction time.
     */
    private long startTime;
    /**
     * Feedback fade-in then fade-out built in onCreate; its end listener calls nextTrial, so every
     * answer or timeout moves the test on through it.
     */
    private AnimationSet anim;

    /**
     * True for a row that closes a full four-trial block; false for rows written by the early
     * exits through buttonBack or onBackPressed.
     */
    private boolean isLevelCompleted = false;
    /**
     * Current phase, 1 or 2; phase 1 scores by which image is shown, phase 2 by the side it
     * appears on.
     */
    private int phase = 1;
    private int maxPhase = 2;
    /**
     * Position of the current trial inside its block; nextTrial closes the block once this passes
     * nMaxLevel.
     */
    private int level = 0;

    /**
     * Trials per block: level reaches 5 on the fifth nextTrial call of a block, so each block
     * covers four trials.
     */
    private int nMaxLevel = 4;
    /**
     * Difficulty from 1 to 3, changed only at block ends by setDifficultyLevel; it chooses the
     * image set and the timeout.
     */
    private int levelDifficulty = 1;
    /**
     * Run of correct answers in a row, set back to zero by an error or a timeout and by the block
     * and Start resets.
     */
    private int nConsecutivesPerLevel = 0;
    /**
     * Trial count within the phase; it is shown on screen and ends the phase once it exceeds
     * nMaxTrials.
     */
    private int nTrial = 0;
    /**
     * Twelve trials per phase, which at four trials per block gives three blocks and three CSV
     * rows per phase.
     */
    private int nMaxTrials = 12;

    /**
     * Per-trial timeout; any tap and the lifecycle methods cancel it, so an answered trial is not
     * also counted as a timeout.
     */
    private CountDownTimer trialTimer = null;
    /**
     * Short transition timer started by setNewTrial before the reaction clock runs.
     */
    private CountDownTimer timer = null;

    /**
     * Correct, error and timeout counts for the current block only; resetVariables clears them at
     * each block end.
     */
    private int numberOfCorrects = 0;
    private int numberOfErrors = 0;
    private int numberOfTimeOuts = 0;
    /**
     * Button that scores as correct for the current trial: 0 for left, 1 for right, -1 when no
     * trial is set up, in which case a tap scores neither way.
     */
    private int correctAnswer;
    private int lastDirection = -1;
    /**
     * Image index of the previous trial, which setRandomImage avoids repeating; -1 before the
     * first trial.
     */
    private int lastImage = -1;
    /**
     * Side of the current image: 0 shows it in leftImage, 1 in rightImage.
     */
    private int currentPosition = -1;

    private int currentDirection = -1;
    private int currentImage = -1;
    /**
     * Correct answers in the current block; setDifficultyLevel reads it to raise or lower the
     * difficulty.
     */
    private int numberOfCorrectsInLevel = 0;

    /**
     * Background music player; playSong replaces it each time it starts a track, and onDestroy
     * releases it.
     */
    private MediaPlayer mediaPlayer;

    // UI components
    private Preferences preferences;
    /**
     * Reaction times in ms for the current block, with each timeout entered as the full timeout;
     * it stays null until Start is pressed, which the exit paths use to tell whether a run began.
     */
    private ArrayList<Long> timeBetweenTaps;
    /**
     * Reaction times of the whole phase as doubles, filled block by block in updateTotalResults;
     * the end screens take their mean from it.
     */
    private ArrayList<Double> totalTimes;
    /**
     * Phase totals; totalErrors counts timeouts as errors as well.
     */
    private int totalCorrect;
    private int totalErrors;
    /**
     * Whether music plays; every Start sets it to true and the speaker button toggles it.
     */
    private boolean isMusic;
    private ImageButton buttonSound;
    private Button buttonLeft;
    private Button buttonRight;
    private Button buttonBack;
    private TextView tvLevel;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView feedback;

    // UI components for Instructions
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private TextView tvDots;
    /**
     * Index of the instruction page on screen, kept in step by the page listener and used by the
     * page buttons and the repeat button.
     */
    private int currentInstructionPosition = 0;
    /**
     * Instruction pages, two per phase, filled by setInstructions and served by
     * ScreenSlidePagerAdapter.
     */
    private ArrayList<Fragment> fragments;
    private Button buttonStart;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonRepeat;

    // methods

    private View.OnClickListener clickLeftButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stopping the timeout first keeps it from also counting this trial as a timeout.
            if (trialTimer != null) {
                trialTimer.cancel();
            }
            // correctAnswer 0 means the left button is expected; with -1 neither branch runs and
            // only the time is recorded.
            if (correctAnswer == 0) {
                numberOfCorrects++;
                numberOfCorrectsInLevel++;
                nConsecutivesPerLevel++;
                tones.ackBeep();
                updateFeedback(true);
            }
            if (correctAnswer == 1) {
                nConsecutivesPerLevel = 0;
                numberOfErrors++;
                tones.nackBeep();
                updateFeedback(false);
            }

            // Reaction time runs from the end of the transition delay, so a tap 300 ms after that
            // point stores 300.
            long difference = System.currentTimeMillis() - startTime;
            timeBetweenTaps.add(difference);

            // The images and feedback are hidden right after updateFeedback showed the feedback;
            // the end listener of the animation started there is what calls nextTrial.
            leftImage.setVisibility(View.INVISIBLE);
            rightImage.setVisibility(View.INVISIBLE);
            feedback.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Mirror of the left listener: correctAnswer 1 scores as correct and 0 as an error.
     */
    private View.OnClickListener clickRightButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (trialTimer != null) {
                trialTimer.cancel();
            }

            if (correctAnswer == 0) {
                nConsecutivesPerLevel = 0;
                numberOfErrors++;
                tones.nackBeep();
                updateFeedback(false);
            }

            if (correctAnswer == 1) {
                numberOfCorrects++;
                nConsecutivesPerLevel++;
                numberOfCorrectsInLevel++;
                tones.ackBeep();
                updateFeedback(true);
            }

            long difference = System.currentTimeMillis() - startTime;
            timeBetweenTaps.add(difference);

            leftImage.setVisibility(View.INVISIBLE);
            rightImage.setVisibility(View.INVISIBLE);
            feedback.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Called once per completed block of four trials: three or four correct raise the difficulty
     * by one, none correct lowers it by one, and one or two keep it, with 1 and 3 as bounds.
     * Example: at difficulty 2 a block with 3 correct moves to 3, and a later block with 0 correct
     * moves back to 2.
     */
    private void setDifficultyLevel() {
        if (levelDifficulty != 3 && numberOfCorrectsInLevel >= 3)
            levelDifficulty += 1;

        if (levelDifficulty != 1 && numberOfCorrectsInLevel < 1)
            levelDifficulty -= 1;
    }

    /**
     * Maps difficulty to the trial timeout, 5000 ms at difficulty 1 and 7500 ms otherwise;
     * setNewTrial calls it before the timeout starts, so each trial uses the difficulty in force
     * when it was set up.
     */
    private void updateReactionTime() {
        if (levelDifficulty == 1)
            MAX_REACTION_TRIAL_TIME = 5000;
        else if (levelDifficulty == 2)
            MAX_REACTION_TRIAL_TIME = 7500;
        else if (levelDifficulty == 3)
            MAX_REACTION_TRIAL_TIME = 7500;
        else
            MAX_REACTION_TRIAL_TIME = 7500;
    }

    /**
     * Moves the test on; start calls it for the first trial and the feedback animation end for
     * every later one. Trace: trials 1 to 4 run at levels 1 to 4, the fifth call makes level 5,
     * which closes the block with a row for trials 1 to 4 and resets level to 1 for trial 5, and
     * the call that makes nTrial 13 closes the third block and then ends the phase.
     */
    private void nextTrial() {
        nTrial++;
        level++;
        feedback.setVisibility(View.INVISIBLE);
        tvLevel.setText(getString(R.string.level) + ": " + nTrial + "/" + nMaxTrials);

        // Difficulty is updated before resetVariables clears numberOfCorrectsInLevel, which
        // setDifficultyLevel reads.
        if (level > nMaxLevel) {
            // Each level updates the difficulty of the test
            setDifficultyLevel();
            // Each level finished archive the results
            isLevelCompleted = true;
            // The row must be added before resetVariables clears the block counters and the time
            // list that it reads.
            getTestResult();
            // Prepare variables for the next level
            resetVariables();
        }

        // Checked after the block close, so the last block's row is already in results when the
        // file is written.
        if (nTrial > nMaxTrials) {
            if (phase >= maxPhase) {
                if (preferences.getCognitiveStorage()){
                    // Written only after the last phase and only when cognitive storage is on in
                    // Preferences; resultsWritten then stops onBackPressed from writing again.
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");
                    resultsWritten = true;
                }
                finishTest();
            } else {
                // Earlier phases go to finishPhase, whose button leads to the instructions of the
                // next phase.
                finishPhase();
            }
        } else {
            // Next trial
            setNewTrial();
        }
    }

    /**
     * Sets level to 1, not 0, because the nextTrial call that triggered the reset already counts
     * as the first trial of the new block.
     */
    private void resetVariables() {
        timeBetweenTaps = new ArrayList<>();
        nConsecutivesPerLevel = 0;
        numberOfCorrectsInLevel = 0;
        numberOfCorrects = 0;
        numberOfErrors = 0;
        numberOfTimeOuts = 0;
        level = 1;
        // Stays -1 only until setNewTrial sets the next answer, which nextTrial does right after
        // this reset unless the phase ends.
        correctAnswer = -1;
        isLevelCompleted = false;
        nConsecutivesPerLevel = 0;
    }

    /**
     * Shows the instructions first; the test layout appears only when Start is pressed. All setup
     * sits in one try, so an exception is logged and the steps after it, including building the
     * animation, are skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            infoTest();

            checkIsScheduled();

            // Fade-in over 1000 ms, then a fade-out that starts at 2000 ms and lasts 500 ms, so
            // the feedback runs about 2500 ms before nextTrial is called.
            final Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(1000);
            fadeIn.setInterpolator(new AccelerateInterpolator());

            final Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new DecelerateInterpolator());

            // Passing false keeps each child animation's own interpolator instead of one shared
            // interpolator.
            anim = new AnimationSet(false);
            anim.addAnimation(fadeIn);
            anim.addAnimation(fadeOut);

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Avoid multiple presses on the buttons
                    buttonLeft.setEnabled(false);
                    buttonRight.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Re-enabling both buttons before nextTrial lets the next trial be answered;
                    // besides start, this end callback is the only caller of nextTrial.
                    feedback.setVisibility(View.INVISIBLE);
                    buttonLeft.setEnabled(true);
                    buttonRight.setEnabled(true);
                    nextTrial();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());;
        }
    }

    /**
     * Builds the instruction screen for the current phase: it reads the EXIT flag, fills the
     * pager, speaks the first page and enables Start only if this phase's instructions were paged
     * through before. onCreate calls it, and finishPhase calls it again for phase 2, each time
     * replacing the content view and creating new views and listeners.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_cognitive);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replays the spoken text of the page on screen.
                    setVoiceMessages(currentInstructionPosition);
                }
            });

            // finish() does not return early, so the rest of the setup still runs in this call.
            Boolean EXIT_INSTRUCTIONS = getIntent().getBooleanExtra("EXIT", false);
            if (EXIT_INSTRUCTIONS) finish();

            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<>();
            currentInstructionPosition = 0;
            // The list must be filled before the adapter is set, because getCount and getItem read
            // it.
            setInstructions();
            mPagerAdapter = new FollowTheHandTest.ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            setDots(0);

            speak.speakFlush(getResources().getString(R.string.cognitiveTest7_instruction));

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);

            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentInstructionPosition > 0) {
                        if (speak != null)
                            speak.silence();

                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null)
                            speak.silence();

                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            buttonStart = (Button) findViewById(R.id.buttonStart);

            // Enable or disable buttonStart
            preferences = new Preferences(this);

            // Start stays grey and disabled until this phase's instructions have been paged to the
            // last page once; the page listener then stores the flag and enables it.
            if (phase == 1 && !preferences.getInstructionsC7ViewedPhase1()) {
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            } else if (phase == 2 && !preferences.getInstructionsC7ViewedPhase2()) {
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
                    speak.silence();

                    // Resets every per-run counter and both phase totals; level 0 makes the first
                    // nextTrial call land on level 1 and nTrial 0 on trial 1.
                    timeBetweenTaps = new ArrayList<>();
                    numberOfCorrects = 0;
                    numberOfErrors = 0;
                    numberOfTimeOuts = 0;
                    correctAnswer = -1;
                    level = 0;
                    nConsecutivesPerLevel = 0;
                    numberOfCorrectsInLevel = 0;
                    nTrial = 0;
                    levelDifficulty = 1;
                    lastDirection = -1;
                    lastImage = -1;
                    currentDirection = -1;
                    currentPosition = -1;
                    currentImage = -1;

                    totalCorrect = 0;
                    totalErrors = 0;
                    totalTimes = new ArrayList<>();

                    // Music is switched on at every Start, whatever the speaker state was before.
                    isMusic = true;
                    if (isMusic)
                        playSong();
                    start();
                }
            });

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Boolean.valueOf on the extra's text gives true only for "true" in any letter case; the extra
     * must be present, since toString is called on the value that get returns.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }

    /**
     * Adds two pages, a common first page and a second whose text and image depend on phase, so
     * infoTest must see the updated phase when it is called for phase 2.
     */
    private void setInstructions() {
        //instructions slide that are common to both phases
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.cognitiveTest7);
        bundle.putInt("instruction", R.string.cognitiveTest7_instruction);
        bundle.putInt("image", R.drawable.c7_instruction1_v);
        CognitiveTestInstruction4 fragment = new CognitiveTestInstruction4();
        fragment.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.cognitiveTest7);
        if (phase == 1) {
            bundle.putInt("instruction", R.string.cognitiveTest7_instructions_phase1);
            bundle.putInt("image", R.drawable.c7_instruction2_v);
        } else {
            bundle.putInt("instruction", R.string.cognitiveTest7_instructions_phase2);
            bundle.putInt("image", R.drawable.c7_instruction3_v);
        }

        CognitiveTestInstruction4 phaseFragment = new CognitiveTestInstruction4();
        phaseFragment.setArguments(bundle);

        // The order of adding sets the page order, common page at 0 and phase page at 1, matching
        // the positions setVoiceMessages speaks.
        fragments.add(fragment);
        fragments.add(phaseFragment);
    }

    /**
     * Swaps to the test layout for the current orientation, binds the controls and runs the first
     * trial.
     */
    private void start() {
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setContentView(R.layout.cognitive_test_7_v);
            else
                setContentView(R.layout.cognitive_test_7_h);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            // The back button is hidden, but its listener is still set; it runs the same exit path
            // as onBackPressed.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (speak != null)
                        speak.shutdown();
                    if (tones != null)
                        tones.stopTone();
                    if (mediaPlayer != null)
                        mediaPlayer.stop();

                    // A row written on this path is marked as an incomplete block; getTestResult
                    // runs only if Start created the time list.
                    isLevelCompleted = false;
                    if (timeBetweenTaps != null) getTestResult();
                    if (preferences.getCognitiveStorage()){
                        writeFile(getFilenameExercise(), header, "cognitive", "", "");
                    }
                    Intent intent;
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), GamesMenu.class);
                    }
                    // CLEAR_TOP removes the activities above the target in the back stack instead
                    // of adding a new copy on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            buttonSound = (ImageButton) findViewById(R.id.buttonSpeaker);
            buttonSound.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Stopping keeps the player instance; turning music back on goes through
                    // playSong, which releases it and starts a random track, so the earlier song
                    // does not resume.
                    if (isMusic) {
                        buttonSound.setBackgroundResource(R.drawable.silence);
                        if (mediaPlayer != null)
                            mediaPlayer.stop();
                        isMusic = false;
                    } else {
                        buttonSound.setBackgroundResource(R.drawable.sound);
                        playSong();
                        isMusic = true;
                    }
                }
            });

            buttonLeft = (Button) findViewById(R.id.buttonLeft);
            buttonLeft.setText(getResources().getString(R.string.left));
            buttonLeft.setOnClickListener(clickLeftButton);

            buttonRight = (Button) findViewById(R.id.buttonRight);
            buttonRight.setText(getResources().getString(R.string.right));
            buttonRight.setOnClickListener(clickRightButton);

            leftImage = (ImageView) findViewById(R.id.leftImage);
            rightImage = (ImageView) findViewById(R.id.rightImage);
            feedback = (ImageView) findViewById(R.id.ivFeedback);

            tvLevel = (TextView) findViewById(R.id.textLevelUpper);
            Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);

            // The first trial starts at once; later trials are started by the feedback animation
            // end.
            nextTrial();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Only resets the trial counter; level, difficulty and the block counts keep their values, so
     * the twelve-trial count of the phase starts again from zero.
     */
    private void restart() {
        nTrial = 0;
    }

    /**
     * Picks the image index from all four at difficulty 3 and from 0 and 1 otherwise, drawing
     * again recursively whenever the pick equals the previous image, so after a previous 0 or 1 a
     * difficulty-2 pick is the other one. At difficulty 1 the pick is then replaced by
     * currentPosition, so image and side match, and in phase 1 the expected button matches the
     * side too.
     */
    private int setRandomImage() {
        int newImage;

        if (levelDifficulty == 3)
            newImage = new Random().nextInt(4);
        else
            newImage = new Random().nextInt(2);

        if (newImage == lastImage)
            return setRandomImage();
        if (levelDifficulty == 1)
            newImage = currentPosition;
        lastImage = newImage;
        return newImage;
    }

    /**
     * Side 0 or 1 with equal chance, drawn independently for each trial.
     */
    private int setRandomPosition() {
        int newPosition = new Random().nextInt(2);
        return newPosition;
    }

    /**
     * Phase 1: indexes 0 and 2 expect left (0), 1 and 3 right (1). Phase 2: the side decides, and
     * position 0 expects left. Example: image 3 shown on the left gives answer 1 in phase 1 and 0
     * in phase 2.
     */
    private void setCorrectAnswer() {
        if (phase == 1) {
            if (currentImage == 0 || currentImage == 2) {
                correctAnswer = 0;
            } else {
                correctAnswer = 1;
            }
        } else {
            if (currentPosition == 0) {
                correctAnswer = 0;
            } else {
                correctAnswer = 1;
            }
        }
    }

    /**
     * Shows the chosen image on the chosen side and hides the other side; currentImage must lie
     * from 0 to 3 to index images.
     */
    private void setImage() {

        if (currentPosition == 0) {
            leftImage.setImageResource(images[currentImage]);
            rightImage.setVisibility(View.INVISIBLE);
            leftImage.setVisibility(View.VISIBLE);
        } else {
            rightImage.setImageResource(images[currentImage]);
            rightImage.setVisibility(View.VISIBLE);
            leftImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order matters: the position comes before the image because difficulty 1 copies it into the
     * image, both come before the answer, and the timeout is set before it starts. startTime and
     * the timeout are set 250 ms after the image appears.
     */
    private void setNewTrial() {
        currentPosition = setRandomPosition();
        currentImage = setRandomImage();
        setCorrectAnswer();
        updateReactionTime();
        setImage();

        timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS, TIME_MILLISECONDS_TRANSITIONS) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                startTime = System.currentTimeMillis();
                initCountdown();
            }
        }.start();
    }

    /**
     * Starts the trial timeout with the duration set by updateReactionTime; the tick interval
     * equals the duration, so only onFinish does anything.
     */
    private void initCountdown() {
        if (trialTimer != null)
            trialTimer.cancel();

        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // A timeout is counted apart from errors in the block and stored as the full
                // timeout, for example 5000 ms at difficulty 1, so it raises the block mean; the
                // cross feedback animation then leads to the next trial.
                numberOfTimeOuts++;
                nConsecutivesPerLevel = 0;
                timeBetweenTaps.add((long) MAX_REACTION_TRIAL_TIME);

                tones.nackBeep();

                // Show the feedback in some pretty way
                updateFeedback(false);
                leftImage.setVisibility(View.INVISIBLE);
                rightImage.setVisibility(View.INVISIBLE);
                feedback.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     * Shows a tick or a cross and starts anim, whose start disables both buttons and whose end
     * re-enables them and calls nextTrial.
     */
    private void updateFeedback(boolean correctFeedback) {
        feedback.setVisibility(View.INVISIBLE);

        if (correctFeedback) {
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
     * End screen after phase 1. getFeedbackImage compares with the stored last and best values
     * before getFeedbackMessage may raise the best ones, and updateLastResults overwrites the last
     * values only after both have read them.
     */
    private void finishPhase() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setContentView(R.layout.activity_end_test);
        else
            setContentView(R.layout.activity_end_cognitive);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
        imgInstruction.setBackgroundResource(getFeedbackImage());
        TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        tvFinalMessage.setText(getFeedbackMessage());
        Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);
        updateLastResults();

        Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        // The repeat button is hidden here; only buttonEndExit continues, labelled for the next
        // phase.
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving to the next phase resets difficulty and the phase totals, then shows the
                // instructions again, which rebuild the pages for the new phase; Start resets the
                // per-trial counters.
                phase++;
                levelDifficulty = 1;
                totalCorrect = 0;
                totalErrors = 0;
                numberOfCorrects = 0;
                numberOfCorrectsInLevel = 0;
                numberOfErrors = 0;
                numberOfTimeOuts = 0;
                totalTimes = new ArrayList<>();

                if (phase > maxPhase) {
                    finishTest();
                } else {
                    infoTest();
                }
            }
        });
    }

    /**
     * Adds the block's counts and reaction times to the phase totals. Example: a block with 3
     * correct, 1 error and 0 timeouts adds 3 to totalCorrect and 1 to totalErrors.
     */
    private void updateTotalResults() {
        totalCorrect += numberOfCorrects;
        totalErrors += numberOfErrors + numberOfTimeOuts;
        for (Long i : timeBetweenTaps) {
            double temp = i;
            totalTimes.add(temp);
        }
    }


    /**
     * Appends one CSV row to results. The counts and time statistics cover only the current block.
     */
    private void getTestResult() {
        // update totalCorrect, totalErrors, and totalTimes
        updateTotalResults();
        double[] doubleArrayTime = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            doubleArrayTime[i] = timeBetweenTaps.get(i);
        }

        Statistics stats = new Statistics(doubleArrayTime);

        StringBuilder results_aux = new StringBuilder();

        // format metrics
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // Locale.ENGLISH forces a dot as decimal separator, so the values add no commas to the
        // comma-separated row; each keeps two decimals, so a mean of 1234.5678 ms becomes 1234.57.
        String meanMetricString = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
        String stdMetricString = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
        String maxMetricString = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
        String minMetricString = String.format(Locale.ENGLISH, "%.2f", stats.getMin());

        results_aux.append(timeStamp + ", ")
                .append(Integer.toString(phase) + ", ")
                .append(Integer.toString(numberOfCorrects) + ", ")
                .append(Integer.toString(numberOfErrors) + ", ")
                .append(Integer.toString(numberOfTimeOuts) + ", ")
                .append(meanMetricString + ", ")
                .append(stdMetricString + ", ")
                .append(maxMetricString + ", ")
                .append(minMetricString + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(Boolean.toString(isLevelCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        // results is inherited from SoundFeedbackActivity, and nothing in this class removes rows
        // from it.
        results.add(String.valueOf(results_aux));
    }

    /**
     * Builds names of the form C7_yyyy_MM_dd_HH_mm_ss_FollowTheHandTest.csv from the current time,
     * using underscores instead of spaces or colons.
     */
    private String getFilenameExercise() {
        String aux = "C7_";
        aux += new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        aux += "_";
        aux += test;
        return aux;
    }

    /**
     * Chooses the end text from the phase totals and mean reaction time, and saves new best values
     * as it goes. Beating the last run on any metric (more correct, fewer errors, lower mean)
     * gives the new-best-result text; matching or beating a stored best saves that metric and
     * gives the record text, which wins. Example: a stored best of 10 correct and 10 correct in
     * this phase gives the record text, because the check uses >=.
     */
    private String getFeedbackMessage() {
        String message = getResources().getString(R.string.endTestMessage);
        double[] doubleArrayTime = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            doubleArrayTime[i] = totalTimes.get(i);
        }

        Statistics stats = new Statistics(doubleArrayTime);
        float lastResult;

        if (phase == 1) {
            lastResult =  (float) stats.getMean();
            if (totalCorrect > preferences.getLastCorrectResultC7Phase1() || totalErrors < preferences.getLastErrorsResultC7Phase1() ||
                    lastResult < preferences.getLastMRTResultC7Phase1()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }
        } else {
            lastResult =  (float) stats.getMean();
            if (totalCorrect > preferences.getLastCorrectResultC7Phase2() || totalErrors < preferences.getLastErrorsResultC7Phase2() ||
                    lastResult < preferences.getLastMRTResultC7Phase2()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }
        }

        if (phase == 1) {
            lastResult =  (float) stats.getMean();
            if (totalCorrect >= preferences.getBestCorrectResultC7Phase1()) {
                preferences.setBestCorrectResultC7Phase1(totalCorrect);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if (totalErrors <= preferences.getBestErrorsResultC7Phase1()) {
                preferences.setBestErrorsResultC7Phase1(totalErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if (lastResult <= preferences.getBestMRTResultC7Phase1()) {
                preferences.setBestMRTResultC7Phase1(lastResult);
                message = getResources().getString(R.string.feedback_newRecord);
            }
        } else {
            lastResult =  (float) stats.getMean();
            if (totalCorrect >= preferences.getBestCorrectResultC7Phase2()) {
                preferences.setBestCorrectResultC7Phase2(totalCorrect);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if (totalErrors <= preferences.getBestErrorsResultC7Phase2()) {
                preferences.setBestErrorsResultC7Phase2(totalErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }
            if (lastResult <= preferences.getBestMRTResultC7Phase2()) {
                preferences.setBestMRTResultC7Phase2(lastResult);
                message = getResources().getString(R.string.feedback_newRecord);
            }
        }

        return message;
    }

    /**
     * Picks the end image from the same comparisons using strict tests: clap by default, diploma
     * if any metric beats the last run, and award, overriding the diploma, if any metric strictly
     * beats the stored best. It reads the preferences before getFeedbackMessage and
     * updateLastResults change them.
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;
        float lastResult;
        double[] doubleArrayTime = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            doubleArrayTime[i] = totalTimes.get(i);
        }
        Statistics stats = new Statistics(doubleArrayTime);

        if (phase == 1) {
            lastResult =  (float) stats.getMean();
            if (totalCorrect > preferences.getLastCorrectResultC7Phase1() || totalErrors < preferences.getLastErrorsResultC7Phase1() ||
                    lastResult < preferences.getLastMRTResultC7Phase1()) {
                image = R.drawable.icon_diploma;
            }
        } else {
            lastResult =  (float) stats.getMean();
            if (totalCorrect > preferences.getLastCorrectResultC7Phase2() || totalErrors < preferences.getLastErrorsResultC7Phase2() ||
                    lastResult < preferences.getLastMRTResultC7Phase2()) {
                image = R.drawable.icon_diploma;
            }
        }

        if (phase == 1) {
            lastResult =  (float) stats.getMean();
            if (totalCorrect > preferences.getBestCorrectResultC7Phase1() || totalErrors < preferences.getBestErrorsResultC7Phase1() ||
                    lastResult < preferences.getBestMRTResultC7Phase1()) {
                image = R.drawable.icon_award;
            }
        } else {
            lastResult =  (float) stats.getMean();
            if (totalCorrect > preferences.getBestCorrectResultC7Phase2() || totalErrors < preferences.getBestErrorsResultC7Phase2() ||
                    lastResult < preferences.getBestMRTResultC7Phase2()) {
                image = R.drawable.icon_award;
            }
        }

        return image;
    }

    /**
     * Stores this phase's totals and mean reaction time as the last result, which the next run's
     * end screen compares against.
     */
    private void updateLastResults() {
        if (phase == 1) {
            preferences.setLastCorrectResultC7Phase1(totalCorrect);
        } else {
            preferences.setLastCorrectResultC7Phase2(totalCorrect);
        }

        if (phase == 1) {
            preferences.setLastErrorsResultC7Phase1(totalErrors);
        } else {
            preferences.setLastErrorsResultC7Phase2(totalErrors);
        }

        float lastMRT;

        double[] doubleArrayTime = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            doubleArrayTime[i] = totalTimes.get(i);
        }

        Statistics stats = new Statistics(doubleArrayTime);

        if (phase == 1) {
            lastMRT = (float) stats.getMean();
            preferences.setLastMRTResultC7Phase1(lastMRT);
        } else {
            lastMRT = (float) stats.getMean();
            preferences.setLastMRTResultC7Phase2(lastMRT);
        }
    }

    /**
     * Final screen after phase 2, with the same scoring order as finishPhase. The repeat button
     * starts a fresh FollowTheHandTest carrying isScheduled so that checkIsScheduled can read it,
     * and the other button goes to recommendations or exercises. An exception during setup is
     * dropped without logging.
     */
    private void finishTest() {
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setContentView(R.layout.activity_end_test);
            else
                setContentView(R.layout.activity_end_cognitive);

            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }

            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            imgInstruction.setBackgroundResource(getFeedbackImage());
            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);
            updateLastResults();

            Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
            buttonNewOrNextTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), FollowTheHandTest.class);
                    intent.putExtra("isScheduled", isScheduled);
                    startActivity(intent);
                    finish();
                }
            });

            Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
            buttonEndExit.setOnClickListener(new View.OnClickListener() {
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

    // ----------------- For the music
    private void playSong() {
        // A player is created when none exists only so that release() below always has an
        // instance; the released player is then replaced by one for a random track from
        // Constants.Music.cognitiveMusic, looping at half volume.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        Random random = new Random();
        String[] songFilenames = Constants.Music.cognitiveMusic;
        String randomSong = songFilenames[random.nextInt(songFilenames.length)];

        mediaPlayer.release();
        // getIdentifier gets a null type, so each track name must carry its resource type itself.
        mediaPlayer = MediaPlayer.create(FollowTheHandTest.this, getResources().getIdentifier(randomSong, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    // ----------------- For the instructions

    private void setDots(int number) {
        // Builds one marker per instruction page, with a distinct marker at the selected index;
        // with two pages and number 1, the second marker is the distinct one.
        int i;
        String text = "";

        for (i = 0; i < fragments.size(); i++) {
            if (i == number) {
                text += " \u25CF ";
            } else {
                text += " \u25CB ";
            }
        }

        tvDots.setText(text);
    }

    /**
     * Speaks the text of page 0 or page 1, where page 1 depends on phase; any other position stays
     * silent.
     */
    private void setVoiceMessages(int position) {
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.cognitiveTest7_instruction));
        }

        if (position == 1) {
            speak.silence();
            if (phase == 1) {
                speak.speakFlush(getResources().getString(R.string.cognitiveTest7_instructions_phase1));
            } else {
                speak.speakFlush(getResources().getString(R.string.cognitiveTest7_instructions_phase2));
            }
        }
    }

    /**
     * Keeps the dots, speech, page buttons and currentInstructionPosition in step with the page;
     * reaching the last page for the first time in a phase stores the viewed flag and enables
     * Start.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setDots(position);

            currentInstructionPosition = position;

            setVoiceMessages(position);

            if (position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            // fragments.size() - 1 is the last page, so with two pages position 1 hides the next
            // button.
            if (position == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            if (phase == 1) {
                if (!preferences.getInstructionsC7ViewedPhase1()) {
                    if (position == fragments.size() - 1) {
                        preferences.setInstructionsC7ViewedPhase1(true);
                        buttonStart.setEnabled(true);
                        buttonStart.setTextColor(getResources().getColor(R.color.White));
                        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                        buttonStart.setBackgroundResource(R.drawable.shape_button);
                    }
                }
            }

            if (phase == 2) {
                if (!preferences.getInstructionsC7ViewedPhase2()) {
                    if (position == fragments.size() - 1) {
                        preferences.setInstructionsC7ViewedPhase2(true);
                        buttonStart.setEnabled(true);
                        buttonStart.setTextColor(getResources().getColor(R.color.White));
                        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                        buttonStart.setBackgroundResource(R.drawable.shape_button);
                    }
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Serves pages straight from the fragments list, so setInstructions must fill it before the
     * adapter is attached.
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
     * Runs after onCreate too, when nothing is pending yet; on a later return it cancels any
     * timeout, stops the music without restarting it and resets the trial count through restart.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (trialTimer != null) {
            trialTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        restart();
    }

    /**
     * Cancels the pending timeout so that no timeout is counted while the screen is away, stops
     * the music and resets the trial count.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (trialTimer != null) {
            trialTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        restart();
    }

    /**
     * Releases the player and clears the field, so a later playSong would create a new one.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (speak != null) {
            speak.shutdown();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (trialTimer != null) {
            trialTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() runs first; the cleanup, result storing and navigation below still
        // run after it in this call.
        super.onBackPressed();
        if (speak != null)
            speak.shutdown();
        if (tones != null)
            tones.stopTone();
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isLevelCompleted = false;
        // Same early-exit path as buttonBack: archive a partial block if a run started, write the
        // file when storage is on, then go back. Once the results are written, nothing is stored again.
        if (timeBetweenTaps != null && !resultsWritten) getTestResult();

        if (preferences.getCognitiveStorage() && !resultsWritten){
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
        }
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

    /**
     * Only forwards to the parent; the layout for the orientation is chosen when start,
     * finishPhase or finishTest set the content view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
