/*
 * Runs a two-phase colour-word test: each trial shows a colour word in a conflicting ink, and the
 * player taps whichever of two coloured buttons matches the ink (phase 1) or the word (phase 2).
 * Control starts in infoTest, whose instruction pager unlocks the Start button; start builds the
 * test screen and calls nextTrial, which prepares a trial through setNewTrial. Each answer or
 * timeout plays the shared feedback animation, and the animation's end listener calls nextTrial,
 * so trials advance only through that animation. Every four trials form a block whose counts and
 * reaction times become a CSV row and move the difficulty one step. After twelve trials,
 * finishPhase or finishTest compares the phase totals with the last and best results stored in
 * Preferences. Counters, timers and views are activity fields shared by all these callbacks.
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

/* Guess The Color test
 * The participant has to pick the ink colour (phase 1) or the colour named by the word (phase 2)
 */
public class GuessTheColourTest extends SoundFeedbackActivity {


    /**
     * A DecimalFormat pattern with grouped thousands, at least two integer digits and one decimal,
     * e.g. 1234.56 gives 1,234.6 and 5.26 gives 05.3.
     */
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";

    private String LOGGER_TAG = "LOGGER_TAG CognitiveTest5:";
    /**
     * Suffix of every results file name; getFilenameExercise puts "C4_" and a timestamp in front
     * of it.
     */
    private String test = "Guess The Color.csv";
    /**
     * CSV header passed to writeFile; getTestResult builds each row with the same twelve columns
     * in this order, ending in CRLF like the header.
     */
    private String header = "Timestamp, phase, number of taps, number of errors, number of timeout, mean reaction time (ms), STD reaction time (ms), max reaction time (ms), min reaction time (ms), is music, is Level Completed, is scheduled\r\n";

    /**
     * Timeout for one trial in milliseconds; updateReactionTime rewrites it from levelDifficulty
     * before each trial, so the initial 5000 matches only difficulty 1.
     */
    public int MAX_REACTION_TRIAL_TIME = 5000;
    /**
     * Pause in milliseconds between preparing a trial and showing its word; reaction time is
     * measured from the end of this pause.
     */
    public final int TIME_MILLISECONDS_TRANSITIONS = 250;

    /**
     * Set to true by the Start button and toggled by the speaker button; it is also written into
     * each CSV row.
     */
    private boolean isMusic;
    private boolean isScheduled = false;
    /**
     * Set when the end of phase 2 writes the results file, so onBackPressed then neither adds a
     * row nor writes a second file.
     */
    private boolean resultsWritten = false;

    private Button buttonBack;
    private Button buttonRepeat;
    private Button buttonStart;
    private Button buttonLeft;
    private Button buttonRight;
    private ImageButton buttonSound;
    private TextView textImage;
    private TextView tvLevel;
    private MediaPlayer mediaPlayer;
    private TextView tvDots;
    private ImageView feedback;

    private Button buttonLastPage;
    private Button buttonNextPage;

    private ArrayList<Fragment> fragments;
    private Preferences preferences;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private AnimationSet anim;

    /**
     * words, colors and buttons are parallel 15-entry arrays: one index names a colour word, its
     * ink colour and its button drawable. Light and dark shades share one word, so indices 3 and 4
     * both read blue; the hard-coded nextInt(15) calls depend on this length.
     */
    private int[] words = new int[]{
            R.string.black,
            R.string.gray,
            R.string.gray,
            R.string.blue,
            R.string.blue,
            R.string.green,
            R.string.green,
            R.string.yellow,
            R.string.brown,
            R.string.purple,
            R.string.purple,
            R.string.orange,
            R.string.red,
            R.string.pink,
            R.string.white
    };

    private int[] colors = new int[]{
            R.color.cognitiveTestC4_black,

            R.color.cognitiveTestC4_dark_gray,
            R.color.cognitiveTestC4_light_gray,

            R.color.cognitiveTestC4_dark_blue,
            R.color.cognitiveTestC4_light_blue,

            R.color.cognitiveTestC4_dark_green,
            R.color.cognitiveTestC4_light_green,

            R.color.cognitiveTestC4_yellow,
            R.color.cognitiveTestC4_brown,

            R.color.cognitiveTestC4_dark_purple,
            R.color.cognitiveTestC4_light_purple,

            R.color.cognitiveTestC4_orange,
            R.color.cognitiveTestC4_red,
            R.color.cognitiveTestC4_pink,
            R.color.cognitiveTestC4_white
    };

    /**
     * Button drawables indexed like words and colors; index 0 is black and index 9 dark purple,
     * both used by index in customWord and setRandomBackground.
     */
    private int[] buttons = new int[]{
            R.drawable.button_rectangle_black,

            R.drawable.button_rectangle_dark_gray,
            R.drawable.button_rectangle_light_gray,

            R.drawable.button_rectangle_dark_blue,
            R.drawable.button_rectangle_light_blue,

            R.drawable.button_rectangle_dark_green,
            R.drawable.button_rectangle_light_green,

            R.drawable.button_rectangle_yellow,

            R.drawable.button_rectangle_brown,
            R.drawable.button_rectangle_dark_purple,

            R.drawable.button_rectangle_light_purple,
            R.drawable.button_rectangle_orange,

            R.drawable.button_rectangle_red,
            R.drawable.button_rectangle_pink,
            R.drawable.button_rectangle_white
    };

    //results
    private boolean isLevelCompleted = false;
    /**
     * Which button is right for the current trial: 0 for left, 1 for right, -1 before any trial is
     * set, in which case a tap matches neither branch and only its time is stored.
     */
    private int correctAnswer;

    /**
     * Either 1 or 2; it decides which button setRandomButtons marks correct, which instruction
     * page is shown and which stored results are read and written.
     */
    private int phase = 1;
    private int maxPhase = 2;

    /**
     * Position inside the current block of nMaxLevel trials; nextTrial increments it, and a value
     * above nMaxLevel closes the block.
     */
    private int level = 0;
    private int nMaxLevel = 4;
    /**
     * Ranges from 1 to 3 and moves at most one step per block in setDifficultyLevel; it chooses
     * the timeout and the distractions that increaseDifficulty adds.
     */
    private int levelDifficulty = 1;
    private int nConsecutivesPerLevel = 0;
    /**
     * Trials started in the current phase; the phase ends on the nextTrial call that pushes it
     * past nMaxTrials.
     */
    private int nTrial = 0;
    private int nMaxTrials = 12;

    /**
     * trialTimer enforces the per-trial timeout, while timer only delays the word's appearance.
     */
    private CountDownTimer trialTimer = null;
    private CountDownTimer timer = null;
    private int numberOfCorrects = 0;
    private int numberOfErrors = 0;
    private int numberOfTimeOuts = 0;

    private long startTime;
    /**
     * Reaction times of the current block in milliseconds, with a timeout adding the full limit.
     * It stays null until Start is pressed, which the back handlers use to tell whether any play
     * happened.
     */
    private ArrayList<Long> timeBetweenTaps;

    /**
     * Index of the previous word, so setRandomWord never picks the same word position twice in a
     * row; -1 lets any first pick through.
     */
    private int lastPosition = -1;
    /**
     * Phase totals, added to block by block in updateTotalResults, with timeouts counted in
     * totalErrors; they feed the end-of-phase feedback and the stored results.
     */
    private int totalCorrect;
    private int totalErrors;
    private ArrayList<Double> totalTimes;

    /**
     * Correct answers in the current block; the only input setDifficultyLevel uses.
     */
    private int numberOfCorrectsInLevel = 0;

    //pager
    private int currentInstructionPosition = 0;

    /**
     * Builds the instruction screen first, then the feedback animation that every trial reuses.
     * The set fades the feedback icon in over 1000 ms and out over 500 ms starting at 2000 ms, so
     * each feedback lasts 2500 ms, during which both answer buttons are disabled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // Show the information of the test
            infoTest();
            // isScheduled must be known before any result row is built or any exit target chosen,
            // since getTestResult and the back and end-screen handlers read it.
            checkIsScheduled();

            Animation animation1 = new AlphaAnimation(0.0f, 1.0f);
            animation1.setDuration(1000);
            animation1.setInterpolator(new AccelerateInterpolator());

            Animation animation2 = new AlphaAnimation(1.0f, 0.0f);
            animation2.setStartOffset(2000);
            animation2.setDuration(500);
            animation2.setInterpolator(new DecelerateInterpolator());

            // false lets each child animation keep its own interpolator instead of sharing one
            // from the set.
            anim = new AnimationSet(false);
            anim.addAnimation(animation1);
            anim.addAnimation(animation2);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    buttonLeft.setEnabled(false);
                    buttonRight.setEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation a) {

                }

                @Override
                public void onAnimationEnd(Animation a) {
                    feedback.setVisibility(View.INVISIBLE);
                    buttonLeft.setEnabled(true);
                    buttonRight.setEnabled(true);

                    // This is the only place a trial advances after an answer or a timeout, so the
                    // next trial always waits until the feedback has finished.
                    nextTrial();
                }
            });

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    /**
     * Handles a tap on the left button. It cancels the timeout so that it cannot also count this
     * trial, scores the tap against correctAnswer and stores the time since the word appeared; the
     * move to the next trial comes later, when the feedback animation ends.
     */
    private View.OnClickListener clickLeftButton = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {

            // Cancel the countdown
            if (trialTimer != null)
                trialTimer.cancel();

            if (correctAnswer == 0) {
                //Correct
                numberOfCorrects++;
                numberOfCorrectsInLevel++;
                nConsecutivesPerLevel++;
                tones.ackBeep();
                updateFeedback(true);
            }

            if (correctAnswer == 1) {
                //Incorrect
                nConsecutivesPerLevel = 0;
                numberOfErrors++;
                tones.nackBeep();
                updateFeedback(false);
            }

            // startTime is set when the word becomes visible, so a tap 830 ms after the word
            // appeared stores 830.
            long reactionTime = System.currentTimeMillis() - startTime;
            timeBetweenTaps.add(reactionTime);

            textImage.setVisibility(View.INVISIBLE);
            feedback.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Mirror of the left handler: here correctAnswer 1 means a correct answer and 0 an error.
     */
    private View.OnClickListener clickRightButton = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            //cancel timer
            if (trialTimer != null)
                trialTimer.cancel();

            if (correctAnswer == 0) {
                //Incorrect
                nConsecutivesPerLevel = 0;
                numberOfErrors++;
                tones.nackBeep();
                updateFeedback(false);
            }

            if (correctAnswer == 1) {
                //Correct
                numberOfCorrects++;
                nConsecutivesPerLevel++;
                numberOfCorrectsInLevel++;
                tones.ackBeep();
                updateFeedback(true);
            }

            long reactionTime = System.currentTimeMillis() - startTime;
            timeBetweenTaps.add(reactionTime);

            textImage.setVisibility(View.INVISIBLE);
            feedback.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Runs once per finished block. With at least 3 of its 4 trials correct the difficulty rises
     * one step, capped at 3; with none correct it falls one step, floored at 1. Both tests cannot
     * pass in one call, e.g. at difficulty 2, 3 correct gives 3, 0 correct gives 1, and 1 or 2
     * correct leave it at 2.
     */
    private void setDifficultyLevel() {
        // Needs 3 correct answers in the level to go up
        if (levelDifficulty != 3) {

            // Add or Remove a difficulty to the form
            if (numberOfCorrectsInLevel >= 3) {
                levelDifficulty++;
            }
        }

        if (levelDifficulty != 1) {
            if (numberOfCorrectsInLevel < 1) {
                levelDifficulty--;
            }
        }
    }

    /**
     * Maps difficulty to the trial timeout: 1 gives 5000 ms, 2 gives 7500 ms, and 3 or any other
     * value 10000 ms. setNewTrial calls it before initCountdown reads the value.
     */
    private void updateReactionTime() {
        if (levelDifficulty == 1)
            MAX_REACTION_TRIAL_TIME = 5000;
        else if (levelDifficulty == 2)
            MAX_REACTION_TRIAL_TIME = 7500;
        else if (levelDifficulty == 3)
            MAX_REACTION_TRIAL_TIME = 10000;
        else
            MAX_REACTION_TRIAL_TIME = 10000;
    }

    /**
     * Advances the test by one trial, doing block and phase bookkeeping first. Start sets level
     * and nTrial to 0 and resetVariables sets level to 1, so blocks close on calls 5, 9 and 13:
     * call 5 records trials 1 to 4 and starts the first trial of the next block, and call 13
     * records trials 9 to 12 before the phase ends, giving three rows per phase.
     */
    private void nextTrial() {
        nTrial++;
        level++;

        feedback.setVisibility(View.INVISIBLE);
        tvLevel.setText(getString(R.string.level) + ": " + nTrial + "/" + nMaxTrials);

        if (level > nMaxLevel) {

            // The difficulty is changed before resetVariables clears numberOfCorrectsInLevel,
            // which it reads, and applies from the trial prepared later in this same call.
            setDifficultyLevel();

            // Marks the row getTestResult builds as a full block; the back handlers clear this
            // flag before recording a partial one.
            isLevelCompleted = true;
            getTestResult();
            resetVariables();
        }

        // The results file is written only when the last phase ends; after phase 1, finishPhase
        // shows an end screen instead.
        if (nTrial > nMaxTrials) {

            // Check if it is above maxPhase
            if (phase >= maxPhase) {

                // Save the data if cognitive storage is enabled
                if (preferences.getCognitiveStorage()) {
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");
                    resultsWritten = true;
                }
                finishTest();
            } else {
                finishPhase();
            }

        } else {
            // Next trial
            setNewTrial();
        }
    }

    /**
     * Opens a new block: it clears the block's reaction times and counters but keeps
     * levelDifficulty and the phase totals, which updateTotalResults has already taken. level
     * becomes 1 because the trial the caller is starting is the first of the new block.
     */
    private void resetVariables() {
        timeBetweenTaps = new ArrayList<Long>();

        // New level
        nConsecutivesPerLevel = 0;
        numberOfCorrectsInLevel = 0;
        numberOfCorrects = 0;
        numberOfErrors = 0;
        numberOfTimeOuts = 0;

        level = 1;
        correctAnswer = -1;

        isLevelCompleted = false;
        nConsecutivesPerLevel = 0;
    }


    /**
     * Shows the instruction pager for the current phase and wires its buttons. onCreate calls it,
     * and finishPhase calls it again for phase 2, so every view lookup and listener is redone on
     * the freshly set layout.
     */
    private void infoTest() {
        try {

            setContentView(R.layout.instructions_cognitive);

            // Add the listener to the button repeat
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);

            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Repeat the message
                    setVoiceMessages(currentInstructionPosition);
                }
            });

            // check if the user went to menu
            Intent i = getIntent();
            // The back paths start other screens with EXIT set to true; if this activity is itself
            // started with that extra, it closes at once.
            boolean bMustExit = i.getBooleanExtra("EXIT", false);
            if (bMustExit)
                finish();

            // Dots
            tvDots = (TextView) findViewById(R.id.tvDots);

            // Attach the fragments
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            // A new list on each call, so phase 2 gets only its own two pages and not phase 1's as
            // well.
            fragments = new ArrayList<Fragment>();
            currentInstructionPosition = 0;

            // The fragments must be in the list before the adapter is attached, since the adapter
            // reads the list's size and items directly.
            setInstructions();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            setDots(0);

            // Voice section for the instructions
            speak.speakFlush(getResources().getString(R.string.cognitiveTest4_instruction));

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            // The first page has nothing before it; onPageSelected shows this button once the user
            // moves forward.
            buttonLastPage.setVisibility(View.INVISIBLE);

            buttonLastPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Come back a screen
                    if (currentInstructionPosition > 0) {

                        // Reset speak for the voice instruction
                        if (speak != null) {
                            speak.silence();
                        }

                        setDots(currentInstructionPosition - 1);
                        // setCurrentItem triggers onPageSelected, which updates
                        // currentInstructionPosition and speaks the new page.
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }

                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // Go forward a screen
                    if (currentInstructionPosition < fragments.size() - 1) {
                        // Go next fragment
                        if (speak != null) {
                            speak.silence();
                        }

                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }

                }
            });

            // Start stays disabled and grey until the current phase's instructions have been paged
            // to the end once; onPageSelected then stores that in Preferences and enables it, so
            // later runs open with Start enabled.
            buttonStart = (Button) findViewById(R.id.buttonStart);

            // if instructions have been seen, enable the Start button, otherwise disable
            preferences = new Preferences(GuessTheColourTest.this);

            // Check
            if (phase == 1 && !preferences.getInstructionsC4ViewedPhase1()) {
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", GuessTheColourTest.this);
            } else if (phase == 2 && !preferences.getInstructionsC4ViewedPhase2()) {
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", GuessTheColourTest.this);
            } else {
                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", GuessTheColourTest.this);
            }

            // When user pushs the button, start the test
            buttonStart.setOnClickListener(new View.OnClickListener() {

                // Resets every per-test counter before start builds the test screen. This click is
                // also how phase 2 begins after finishPhase, so nTrial and the block counters
                // start from zero again; music is switched on each time.
                public void onClick(View v) {

                    speak.silence();
                    timeBetweenTaps = new ArrayList<Long>();

                    numberOfCorrects = 0;
                    numberOfErrors = 0;
                    numberOfTimeOuts = 0;
                    correctAnswer = -1;
                    level = 0;

                    nConsecutivesPerLevel = 0;
                    numberOfCorrectsInLevel = 0;

                    nTrial = 0;
                    levelDifficulty = 1;
                    lastPosition = -1;

                    totalCorrect = 0;
                    totalErrors = 0;
                    totalTimes = new ArrayList<Double>();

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

    // check if the test was scheduled
    private void checkIsScheduled() {
        Intent intent = getIntent();
        // Requires the launching intent to carry an isScheduled extra. Its string form goes
        // through Boolean.valueOf, so a Boolean true or the text true in any letter case gives
        // true, and anything else gives false.
        isScheduled = Boolean.valueOf(intent.getExtras().get("isScheduled").toString());
    }

    /**
     * Builds the two instruction pages: a general one and one whose text and picture depend on
     * phase. Each page gets string and drawable resource IDs in its arguments bundle.
     */
    private void setInstructions() {

        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.cognitiveTest4);
        bundle.putInt("instruction", R.string.cognitiveTest4_instruction);
        bundle.putInt("image", R.drawable.c4_instruction1);

        CognitiveTestInstruction4 f1 = new CognitiveTestInstruction4();
        f1.setArguments(bundle);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.cognitiveTest4);

        if (phase == 1) {
            bundle2.putInt("instruction", R.string.cognitiveTest4_instructions_phase1);
            bundle2.putInt("image", R.drawable.c4_instruction2);
        } else {
            bundle2.putInt("instruction", R.string.cognitiveTest4_instructions_phase2);
            bundle2.putInt("image", R.drawable.c4_instruction3);
        }

        CognitiveTestInstruction4 f2 = new CognitiveTestInstruction4();
        f2.setArguments(bundle2);

        fragments.add(f1);
        fragments.add(f2);
    }

    /**
     * Replaces the instruction layout with the test screen for the current orientation, binds its
     * views and shows the first trial. The layout is chosen only here, so the orientation at the
     * moment Start is pressed decides it.
     */
    private void start() {

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setContentView(R.layout.cognitive_test_4_v);
            else
                setContentView(R.layout.cognitive_test_4_h);

            // Add the listener to the button back
            buttonBack = (Button) findViewById(R.id.buttonBack);
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

            // Leaving early still records what was played: music, speech and tones stop, a partial
            // row is added if Start was pressed, and a file is written when storage is enabled.
            buttonBack.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (speak != null)
                        speak.shutdown();

                    if (tones != null) {
                        tones.stopTone();
                    }

                    if (mediaPlayer != null)
                        mediaPlayer.stop();

                    isLevelCompleted = false;

                    // check that if the user has played one level
                    if (timeBetweenTaps != null) {
                        getTestResult();
                    }

                    // Save the data if cognitive storage is enabled
                    if (preferences.getCognitiveStorage()) {
                        writeFile(getFilenameExercise(), header, "cognitive", "", "");
                    }

                    Intent j;
                    if (isScheduled) {
                        j = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        j = new Intent(getApplicationContext(), GamesMenu.class);
                    }

                    // Attaches the same EXIT extra that infoTest checks on its own launching
                    // intent.
                    j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    j.putExtra("EXIT", true);
                    startActivity(j);
                    finish();
                }
            });

            // Add the listener to the button
            buttonSound = (ImageButton) findViewById(R.id.buttonSpeaker);
            // Toggles music; the drawable shows the new state, and isMusic flips after the player
            // call.
            buttonSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Switch to the mode activated
                    if (isMusic) {
                        buttonSound.setBackgroundResource(R.drawable.silence);

                        // Check if it is not null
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
            buttonLeft.setOnClickListener(clickLeftButton);

            buttonRight = (Button) findViewById(R.id.buttonRight);
            buttonRight.setOnClickListener(clickRightButton);

            // The word stimulus; its text, ink, background, rotation and mirroring are set per
            // trial.
            textImage = (TextView) findViewById(R.id.textCenter);

            feedback = (ImageView) findViewById(R.id.ivFeedback);

            tvLevel = (TextView) findViewById(R.id.textLevelUpper);
            Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);

            // show the first trial
            nextTrial();

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Resets only the trial counter; onPause and onResume call it.
     */
    private void restart() {
        nTrial = 0;
    }

    /**
     * Draws a word index from 0 to 14 and draws again by recursion while it equals lastPosition;
     * each retry has a 1 in 15 chance of repeating, so the recursion stays shallow.
     */
    private int setRandomWord() {
        int position = new Random().nextInt(15);

        //not same position from before
        if (position == lastPosition)
            return setRandomWord();

        lastPosition = position;
        return position;

    }

    /**
     * Draws an ink index whose word differs from the chosen word, so ink and meaning always
     * conflict. Because shades share words, both are excluded: for word index 5 (green), indices 5
     * and 6 are rejected, leaving 13 choices.
     */
    private int setRandomColor(int wordPosition) {
        int position = new Random().nextInt(15);

        //not same position or color
        while (position == wordPosition) {
            position = new Random().nextInt(15);
        }
        while (words[wordPosition] == words[position]) {
            position = new Random().nextInt(15);
        }

        return position;
    }

    /**
     * Adds distractions by difficulty: from difficulty 2 a random card background, and at 3 also
     * either a 180 degree rotation or a horizontal mirror, each with equal chance.
     */
    private void increaseDifficulty(int wordPosition, int colorPosition) {

        if (levelDifficulty != 1) {
            setRandomBackground(wordPosition, colorPosition);
        }

        // 180º rotation or horizontal mirror
        if (levelDifficulty == 3) {
            int rotate = new Random().nextInt(2);
            if (rotate == 0) {
                textImage.setRotation(180);
            } else {
                textImage.setScaleX(-1f);
                textImage.setScaleY(1f);
            }
        }
    }

    //word and colour of background are inconsistent with the word and ink colour
    private void setRandomBackground(int wordPosition, int colorPosition) {

        // different from the ink colour
        int position = new Random().nextInt(15);
        // Rerolls while the background would equal the ink index, so the word is not drawn in the
        // same colour as its card.
        while (position == colorPosition) {
            position = new Random().nextInt(15);
        }

        // black = buttons[0], never used as background
        while (position == 0) {
            position = new Random().nextInt(15);
        }

        textImage.setBackgroundResource(buttons[position]);
    }

    /**
     * Writes the word and its ink from the parallel arrays. At difficulty 1 only white ink changes
     * the card: black behind it, or dark purple when the word itself is black.
     */
    private void customWord(int wordPosition, int colorPosition) {
        // Set the word
        textImage.setText(words[wordPosition]);
        // Set the colour
        textImage.setTextColor(getResources().getColor(colors[colorPosition]));

        // level 1
        if (levelDifficulty == 1) {
            // if coloPosition = 14 is white ink
            if (colorPosition == 14) {
                if (wordPosition != 0) {
                    // white ink needs a dark background to be visible
                    textImage.setBackgroundResource(buttons[0]);
                } else {
                    // the word "black" gets a dark purple background
                    textImage.setBackgroundResource(buttons[9]);
                }
            }
        }
    }

    /**
     * Puts the ink colour on one button and the word's own colour on the other, with the sides
     * chosen by a coin flip. On a flip of 1 the left button shows the ink, so correctAnswer is 0
     * in phase 1 and 1 in phase 2, where the word's colour is on the right.
     */
    private void setRandomButtons(int wordPosition, int colorPosition) {

        int random = new Random().nextInt(2);
        if (random != 0) {
            buttonLeft.setBackgroundResource(buttons[colorPosition]);
            buttonRight.setBackgroundResource(buttons[wordPosition]);

            // Correct answer depends on the phase of the test
            if (phase == 1)
                correctAnswer = 0;
            else
                correctAnswer = 1;

        } else {
            buttonLeft.setBackgroundResource(buttons[wordPosition]);
            buttonRight.setBackgroundResource(buttons[colorPosition]);

            // Correct answer depends on the phase of the test
            if (phase == 1)
                correctAnswer = 1;
            else
                correctAnswer = 0;

        }
    }

    /**
     * Prepares a trial while the word is hidden, then after the transition pause shows it and
     * starts the timeout. updateReactionTime must run before initCountdown reads
     * MAX_REACTION_TRIAL_TIME, and startTime is set only when the word appears so that the pause
     * is not counted.
     */
    private void setNewTrial() {

        // set text and card invisible
        textImage.setVisibility(View.INVISIBLE);
        textImage.setTranslationX(1.0f);

        // get random word colour and ink colour
        int wordPosition = setRandomWord();
        int colorPosition = setRandomColor(wordPosition);

        // set buttons
        setRandomButtons(wordPosition, colorPosition);
        // set the word and ink colour
        customWord(wordPosition, colorPosition);

        increaseDifficulty(wordPosition, colorPosition);

        updateReactionTime();

        // wait before showing the new trial
        timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS, TIME_MILLISECONDS_TRANSITIONS) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // Update the time stamp
                startTime = System.currentTimeMillis();
                textImage.setVisibility(View.VISIBLE);
                initCountdown();
            }

        }.start();
    }

    /**
     * Replaces any running timeout so that only one can fire. Its onFinish is the timeout path: it
     * counts a timeout, resets the streak, stores the full limit as the reaction time, e.g. 7500
     * at difficulty 2, and plays negative feedback, whose animation end then moves to the next
     * trial.
     */
    private void initCountdown() {
        // Cancel and create a timer
        if (trialTimer != null)
            trialTimer.cancel();

        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                //timeout
                numberOfTimeOuts++;
                nConsecutivesPerLevel = 0;

                timeBetweenTaps.add((long) MAX_REACTION_TRIAL_TIME);

                tones.nackBeep();
                updateFeedback(false);

                textImage.setVisibility(View.INVISIBLE);
                feedback.setVisibility(View.INVISIBLE);
            }

        }.start();
    }

    /**
     * Shows a tick or a cross, plays the matching tone and starts the shared animation whose end
     * listener calls nextTrial; every answered or timed-out trial passes through here.
     */
    private void updateFeedback(boolean isCorrect) {
        feedback.setVisibility(View.INVISIBLE);

        if (isCorrect) {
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
     * End screen after phase 1. getFeedbackImage runs before getFeedbackMessage because the
     * message method stores new bests and the image must compare against the old ones; both run
     * before updateLastResults overwrites the last results.
     */
    private void finishPhase() {

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            setContentView(R.layout.activity_end_test);
        else
            setContentView(R.layout.activity_end_cognitive);

        if (mediaPlayer != null)
            mediaPlayer.stop();

        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        image.setBackgroundResource(getFeedbackImage());

        TextView textFeedback = (TextView) findViewById(R.id.tvFinalMessage);
        textFeedback.setText(getFeedbackMessage());
        Utilities.setFont(textFeedback, "Montserrat-Light.ttf", this);

        updateLastResults();

        Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);

        // Only the exit button is offered here, relabelled to continue to the next phase.
        buttonNewTest.setVisibility(View.INVISIBLE);

        Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
        buttonExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);

        buttonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // update to phase 2
                phase++;
                // Phase totals are cleared so phase 2's feedback reflects only its own trials.
                // This screen appears only after phase 1, so with maxPhase 2 the click always
                // reaches infoTest, which rebuilds the instructions with the phase 2 page.
                levelDifficulty = 1;

                totalCorrect = 0;
                totalErrors = 0;

                numberOfCorrects = 0;
                numberOfCorrectsInLevel = 0;
                numberOfErrors = 0;
                numberOfTimeOuts = 0;

                totalTimes = new ArrayList<Double>();

                if (phase > maxPhase) {
                    finishTest();
                } else {
                    infoTest();
                }
            }
        });
    }

    /**
     * Folds the finished block into the phase totals, with timeouts counted as errors. A block
     * with 3 correct, 0 errors and 1 timeout adds 3 to totalCorrect, 1 to totalErrors and its four
     * times to totalTimes.
     */
    private void updateTotalResults() {
        totalCorrect += numberOfCorrects;
        totalErrors += numberOfErrors + numberOfTimeOuts;

        for (Long timesBetweenTap : timeBetweenTaps) {
            double time = timesBetweenTap.longValue();
            totalTimes.add(time);
        }
    }

    /**
     * Adds one CSV row for the current block to the inherited results list, after first folding
     * the block into the phase totals.
     */
    private void getTestResult() {

        updateTotalResults();

        // This local array shadows the totalTimes field and holds only the current block's times,
        // so the row's statistics describe that block alone.
        double[] totalTimes = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); ++i) {
            totalTimes[i] = Long.valueOf(timeBetweenTaps.get(i));
        }

        Statistics totalStats = new Statistics(totalTimes);
        StringBuilder sb = new StringBuilder();
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // Locale.ENGLISH keeps a dot as the decimal separator, so a locale comma cannot split a
        // value across the comma-separated columns.
        String totalMeanReactionTime = String.format(Locale.ENGLISH, "%.2f", totalStats.getMean());
        String totalStdReactionTime = String.format(Locale.ENGLISH, "%.2f", totalStats.getStdDev());
        String totalMaxReactionTime = String.format(Locale.ENGLISH, "%.2f", totalStats.getMax());
        String totalMinReactionTime = String.format(Locale.ENGLISH, "%.2f", totalStats.getMin());

        // Columns follow the header order. The counts and reaction-time figures cover the
        // current block only.
        sb.append(timeStamp + ", ")
                .append(Integer.toString(phase) + ", ")
                .append(Integer.toString(numberOfCorrects) + ", ")
                .append(Integer.toString(numberOfErrors) + ", ")
                .append(Integer.toString(numberOfTimeOuts) + ", ")
                .append(totalMeanReactionTime + ", ")
                .append(totalStdReactionTime + ", ")
                .append(totalMaxReactionTime + ", ")
                .append(totalMinReactionTime + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(Boolean.toString(isLevelCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(sb));
    }

    /**
     * Builds the name from the time of the call: C4_, then year, month, day, hour, minute and
     * second joined by underscores, then _Guess The Color.csv.
     */
    private String getFilenameExercise() {
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        String filename = "C4_" + timeStamp + "_" + test;
        return filename;
    }

    /**
     * Chooses the end-of-phase message from the phase totals and the mean reaction time. Beating
     * the last stored result in any one measure gives the new-best message; matching or beating a
     * stored best in any measure gives the record message instead and stores that best. The best
     * checks use >= and <=, so 30 correct against a stored best of 30 also counts.
     */
    private String getFeedbackMessage() {

        String message = getResources().getString(R.string.endTestMessage);

        double[] finalAverage = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); ++i) {
            finalAverage[i] = Double.valueOf(totalTimes.get(i));
        }

        Statistics finalStats = new Statistics(finalAverage);
        float finalMeanMRT = (float) finalStats.getMean();

        // check last result
        if (phase == 1) {
            if (totalCorrect > preferences.getLastCorrectResultC4Phase1() ||
                    totalErrors < preferences.getLastErrorsResultC4Phase1() ||
                    finalMeanMRT < preferences.getLastMRTResultC4Phase1()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }
        } else {
            if (totalCorrect > preferences.getLastCorrectResultC4Phase2() ||
                    totalErrors < preferences.getLastErrorsResultC4Phase2() ||
                    finalMeanMRT < preferences.getLastMRTResultC4Phase2()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }

        }

        // Check best results
        if (phase == 1) {
            if (totalCorrect >= preferences.getBestCorrectResultC4Phase1()) {
                preferences.setBestCorrectResultC4Phase1(totalCorrect);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (totalErrors <= preferences.getBestErrorsResultC4Phase1()) {
                preferences.setBestErrorsResultC4Phase1(totalErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (finalMeanMRT <= preferences.getBestMRTResultC4Phase1()) {
                preferences.setBestMRTResultC4Phase1(finalMeanMRT);
                message = getResources().getString(R.string.feedback_newRecord);
            }
        } else {
            if (totalCorrect >= preferences.getBestCorrectResultC4Phase2()) {
                preferences.setBestCorrectResultC4Phase2(totalCorrect);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (totalErrors <= preferences.getBestErrorsResultC4Phase2()) {
                preferences.setBestErrorsResultC4Phase2(totalErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (finalMeanMRT <= preferences.getBestMRTResultC4Phase2()) {
                preferences.setBestMRTResultC4Phase2(finalMeanMRT);
                message = getResources().getString(R.string.feedback_newRecord);
            }

        }

        return message;
    }

    /**
     * Picks the end-of-phase picture from the same measures, in rising rank: clap by default,
     * diploma for beating any last result, award for strictly beating any stored best. It must run
     * before getFeedbackMessage, which overwrites those bests.
     */
    private int getFeedbackImage() {
        // by default clap
        Integer imageId = R.drawable.clap;

        double[] finalAverage = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); ++i) {
            finalAverage[i] = Double.valueOf(totalTimes.get(i));
        }

        Statistics finalStats = new Statistics(finalAverage);
        float finalMeanMRT = (float) finalStats.getMean();

        // check last result
        if (phase == 1) {
            if (totalCorrect > preferences.getLastCorrectResultC4Phase1() ||
                    totalErrors < preferences.getLastErrorsResultC4Phase1() ||
                    finalMeanMRT < preferences.getLastMRTResultC4Phase1()) {

                imageId = R.drawable.icon_diploma;
            }
        } else {
            if (totalCorrect > preferences.getLastCorrectResultC4Phase2() ||
                    totalErrors < preferences.getLastErrorsResultC4Phase2() ||
                    finalMeanMRT < preferences.getLastMRTResultC4Phase2()) {

                imageId = R.drawable.icon_diploma;
            }

        }

        // Check best results
        if (phase == 1) {
            if (totalCorrect > preferences.getBestCorrectResultC4Phase1() ||
                    totalErrors < preferences.getBestErrorsResultC4Phase1() ||
                    finalMeanMRT < preferences.getBestMRTResultC4Phase1()) {
                imageId = R.drawable.icon_award;
            }
        } else {
            if (totalCorrect > preferences.getBestCorrectResultC4Phase2() ||
                    totalErrors < preferences.getBestErrorsResultC4Phase2() ||
                    finalMeanMRT < preferences.getBestMRTResultC4Phase2()) {
                imageId = R.drawable.icon_award;
            }
        }

        return imageId;
    }

    /**
     * Stores this phase's totals and mean reaction time as its last result, which the next run
     * compares against; it runs after the feedback methods have read the old values.
     */
    private void updateLastResults() {

        // Last correct taks
        if (phase == 1)
            preferences.setLastCorrectResultC4Phase1(totalCorrect);
        else
            preferences.setLastCorrectResultC4Phase2(totalCorrect);

        // Last error
        if (phase == 1)
            preferences.setLastErrorsResultC4Phase1(totalErrors);
        else
            preferences.setLastErrorsResultC4Phase2(totalErrors);

        // Last MRT
        double[] finalAverage = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); ++i) {
            finalAverage[i] = Double.valueOf(totalTimes.get(i));
        }

        Statistics finalStats = new Statistics(finalAverage);
        float finalMeanMRT = (float) finalStats.getMean();

        // Update the last time
        if (phase == 1)
            preferences.setLastMRTResultC4Phase1(finalMeanMRT);
        else
            preferences.setLastMRTResultC4Phase2(finalMeanMRT);
    }

    /**
     * Final end screen with the same feedback as finishPhase, plus one button that relaunches this
     * test keeping isScheduled and one that leaves for recommendations or the exercises list.
     * Exceptions while building it are ignored.
     */
    private void finishTest() {

        try {

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setContentView(R.layout.activity_end_test);
            else
                setContentView(R.layout.activity_end_cognitive);

            if (mediaPlayer != null)
                mediaPlayer.stop();

            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            TextView textFeedback = (TextView) findViewById(R.id.tvFinalMessage);
            textFeedback.setText(getFeedbackMessage());
            Utilities.setFont(textFeedback, "Montserrat-Light.ttf", this);

            updateLastResults();

            Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);

            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new instance starts again from phase 1, with every counter and flag at its
                    // initial value.
                    Intent j = new Intent(getApplicationContext(), GuessTheColourTest.class);
                    j.putExtra("isScheduled", isScheduled);
                    startActivity(j);
                    finish();
                }
            });

            Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);

            buttonExit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent j;
                    if (isScheduled) {
                        j = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        j = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    startActivity(j);
                    finish();
                }
            });
        } catch (Exception e) {
            // Fail in rendering a new activitiy
        }
    }

    /**
     * Serves the pages from the activity's fragments list, so the list has to be filled before the
     * adapter is set.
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
     * Replaces any current player with a new one that plays a random track from cognitiveMusic,
     * looped at half volume. The name is resolved by getIdentifier with no type argument, so each
     * entry has to carry its resource type.
     */
    private void playSong() {

        // Check if it is not null
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String[] names = Constants.Music.cognitiveMusic;
        String song = names[new Random().nextInt(names.length)];

        // The previous player is released before the field is reassigned, so only one player holds
        // resources at a time.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(GuessTheColourTest.this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Builds one filled dot for the current page and a hollow one for every other page, e.g.
     * position 1 of 2 pages gives " ○  ● ".
     */
    private void setDots(int currentPosition) {
        String dots = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == currentPosition) {
                dots += " ● ";
            } else {
                dots += " ○ ";
            }

        }

        tvDots.setText(dots);
    }

    /**
     * Speaks the text of page i: 0 is the general instruction, 1 the phase-specific one; any other
     * index does nothing.
     */
    private void setVoiceMessages(int i) {
        if (i == 0) {
            // stop the voice
            speak.silence();
            // play the first fragment
            speak.speakFlush(getResources().getString(R.string.cognitiveTest4_instruction));
        }

        if (i == 1) {
            // stop the voice
            speak.silence();

            if (phase == 1)
                speak.speakFlush(getResources().getString(R.string.cognitiveTest4_instructions_phase1));
            else
                speak.speakFlush(getResources().getString(R.string.cognitiveTest4_instructions_phase2));
        }
    }

    // listeners and widgets of the viewpager
    private android.support.v4.view.ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        // Keeps dots, position, voice and arrow buttons in step with the page shown, whether
        // reached by swipe or by the arrows. Reaching the last page for the first time in a phase
        // stores that and unlocks Start.
        public void onPageSelected(int position) {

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

            // check if user is at the last fragment to enable the Start button
            if (phase == 1 && !preferences.getInstructionsC4ViewedPhase1() &&
                    position == fragments.size() - 1) {

                // update the instructions in the preferences
                preferences.setInstructionsC4ViewedPhase1(true);

                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                buttonStart.setBackgroundResource(R.drawable.shape_button);
            }

            if (phase == 2 && !preferences.getInstructionsC4ViewedPhase2() &&
                    position == fragments.size() - 1) {

                // update the instructions in the preferences
                preferences.setInstructionsC4ViewedPhase2(true);

                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                buttonStart.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Also runs right after onCreate, when the timer and player are still null. Because restart
     * sets nTrial to 0, a returning user's phase counts trials from zero again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (trialTimer != null)
            trialTimer.cancel();

        // stop the music
        if (mediaPlayer != null)
            mediaPlayer.stop();

        restart();
    }

    /**
     * Stops the timeout and the music when the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (trialTimer != null)
            trialTimer.cancel();

        // stop the music
        if (mediaPlayer != null)
            mediaPlayer.stop();

        restart();
    }

    /**
     * Shuts down speech, releases the player and cancels the timeout so that none of them outlives
     * the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (speak != null)
            speak.shutdown();

        // stop and release the music
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // stop the countdown
        if (trialTimer != null)
            trialTimer.cancel();
    }

    /**
     * Works like the back button, but checks resultsWritten so that after the final file has been
     * written no further row or file is produced. It goes to recommendations when scheduled and
     * otherwise to the games menu, with EXIT set.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (speak != null)
            speak.shutdown();

        if (tones != null) {
            tones.stopTone();
        }

        if (mediaPlayer != null)
            mediaPlayer.stop();

        isLevelCompleted = false;

        // check that if the user has played one level and the results are not written yet
        if (timeBetweenTaps != null && !resultsWritten) {
            getTestResult();
        }

        // Save the data if cognitive storage is enabled
        if (preferences.getCognitiveStorage() && !resultsWritten) {
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
        }

        Intent j;
        if (isScheduled) {
            j = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            j = new Intent(getApplicationContext(), GamesMenu.class);
        }

        j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        j.putExtra("EXIT", true);
        startActivity(j);
        finish();

    }

    /**
     * Only passes the change on; layouts are chosen by orientation when start, finishPhase or
     * finishTest run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
