/*
 * Runs a timed picture-matching game: one image is shown above four option buttons, and the player
 * must tap the option that forms its pair. The game starts behind a two-page instruction pager and
 * then runs twelve trials in blocks of four. Control runs in a loop: nextTrial calls setNewTrial,
 * whose 250 ms timer picks a row and lays out the images; a 15 s timer or a tap ends the trial,
 * and the end callback of the feedback animation calls nextTrial again. After every fourth trial,
 * getTestResult appends a CSV row with that block's counts and reaction-time statistics,
 * setDifficultyLevel moves the difficulty between 1 and 4, and resetVariables clears the block
 * state. Once nTrial passes 12, the rows may be written to a file, and the end screen compares the
 * run totals with the last and best results stored in Preferences.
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

public class FindTheCoupleTest extends SoundFeedbackActivity {

    //Variables for log
    private String LOGGER_TAG = "LOGGER_TAG FindTheCoupleTest:";
    /**
     * Suffix of the output file name; getFilenameExercise prefixes it with C5 and a timestamp.
     */
    private String test = "FindTheCouple.csv";
    /**
     * Column titles for the CSV file, in the order getTestResult writes each row; it is passed as
     * the header argument wherever writeFile is called.
     */
    private String header = "Timestamp, level difficulty, number of taps, number of errors, number of timeOuts," +
            " mean reaction time (ms), STD reaction time (ms), max reaction time (ms), min reaction time (ms)," +
            " is music, is level completed, is scheduled \r\n";
    /**
     * Whether background music is on; set true when Start is pressed, flipped by the speaker
     * button, and written into every result row.
     */
    private boolean isMusic;

    //Variables to store results
    private int numberOfCorrects, numberOfErrors, numberOfTimeOuts;
    /**
     * Wall-clock time in ms at which the current trial's images appeared; each reaction time is
     * measured from here.
     */
    private long startTime;
    /**
     * Time limit per trial; when trialTimer reaches it, the trial counts as a timeout and this
     * full value is stored as its reaction time.
     */
    public final int MAX_REACTION_TRIAL_TIME = 15000; //15000 milliseconds = 15 seconds
    /**
     * Reaction times in ms for the current block of four trials, one per tap or timeout;
     * resetVariables replaces the list at each block start, and getTestResult derives the row
     * statistics from it.
     */
    private ArrayList<Long> timeBetweenTaps;
    /**
     * Running totals for the whole run; errors here include timeouts, see updateTotalResults.
     */
    private int totalCorrect, totalErrors;
    /**
     * Every reaction time of the run, copied block by block from timeBetweenTaps; its mean is the
     * figure compared with stored results at the end.
     */
    private ArrayList<Double> totalTimes;
    /**
     * Pause in ms between the end of the feedback animation and the appearance of the next trial's
     * images.
     */
    public final int TIME_MILLISECONDS_TRANSITIONS = 250;

    //Scheduled : True -> Scheduled // False -> Free Practice
    private boolean isScheduled = false;
    /**
     * Set once setNewTrial has written the file at the end of the run, so onBackPressed neither
     * adds another row nor writes the file again.
     */
    private boolean resultsWritten = false;

    //Media Player variables
    private MediaPlayer mediaPlayer;

    //Views
    private Button buttonBack, buttonRepeat, buttonStart;
    private Button buttonOption1, buttonOption2, buttonOption3, buttonOption4;
    private TextView tvDots, tvLevel;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    private Preferences preferences;
    private Button buttonLastPage,buttonNextPage;
    private ImageButton buttonSound;
    private ImageView imageView1;
    private ImageView feedback;

    //Control variables
    private AnimationSet anim;

    //levels
    private int[][] level1 = new int[][]{
            {R.drawable.coffee, R.drawable.beer, R.drawable.carrot, R.drawable.burger, R.drawable.icecream},
            {R.drawable.bikini0, R.drawable.bikini1, R.drawable.flipflop, R.drawable.swimsuit, R.drawable.hammock0},
            {R.drawable.cocktail1, R.drawable.cocktail2, R.drawable.palm, R.drawable.burger, R.drawable.roastturkey},
            {R.drawable.orange, R.drawable.apple, R.drawable.fish, R.drawable.friedegg, R.drawable.burger},
            {R.drawable.hammock0, R.drawable.hammock1, R.drawable.bikini0, R.drawable.flipflop, R.drawable.beer},
            {R.drawable.chess, R.drawable.poker, R.drawable.bowling, R.drawable.cricket, R.drawable.americanfootball},
            {R.drawable.bigben, R.drawable.alcalaport, R.drawable.beer, R.drawable.spain, R.drawable.hammock0},
            {R.drawable.basketball, R.drawable.americanfootball, R.drawable.chess, R.drawable.bowling, R.drawable.archery},
            {R.drawable.germany, R.drawable.france, R.drawable.dice, R.drawable.palm, R.drawable.cheese},
            {R.drawable.meat, R.drawable.fish, R.drawable.eiffeltower, R.drawable.palm, R.drawable.chess}
    };
    /**
     * Each level table holds ten rows of five drawable ids, and currentSerie (0 to 9) picks a row
     * from the table that matches levelDifficulty. In tables 1 to 3, columns 0 and 1 are the pair
     * and columns 2 to 4 are distractors; in level4, column 0 is always the answer and columns 1
     * to 4 supply the shown image and the distractors, see setElements.
     */
    private int[][] level2 = new int[][]{
            {R.drawable.dice, R.drawable.poker, R.drawable.bowling, R.drawable.cricket, R.drawable.archery},
            {R.drawable.germany, R.drawable.spain, R.drawable.france, R.drawable.italy, R.drawable.japan},
            {R.drawable.france, R.drawable.italy, R.drawable.germany, R.drawable.spain, R.drawable.unitedkingdom},
            {R.drawable.bikini1, R.drawable.swimsuit, R.drawable.flipflop, R.drawable.palm, R.drawable.hammock0},
            {R.drawable.cake, R.drawable.icecream, R.drawable.apple, R.drawable.coffee, R.drawable.salad},
            {R.drawable.triumpharc, R.drawable.eiffeltower, R.drawable.pyramid1, R.drawable.bigben, R.drawable.toriiarc},
            {R.drawable.beer, R.drawable.icecream, R.drawable.cheese, R.drawable.coffee, R.drawable.meat},
            {R.drawable.carrot, R.drawable.orange, R.drawable.apple, R.drawable.cheese, R.drawable.cherry},
            {R.drawable.cricket, R.drawable.pingpong, R.drawable.chess, R.drawable.archery, R.drawable.bowling},
            {R.drawable.apple, R.drawable.cherry, R.drawable.carrot, R.drawable.cheese, R.drawable.orange},
    };
    private int[][] level3 = new int[][]{
            {R.drawable.japan, R.drawable.unitedkingdom, R.drawable.spain, R.drawable.france, R.drawable.italy},
            {R.drawable.toriiarc, R.drawable.triumpharc, R.drawable.alcalaport, R.drawable.londonbridge, R.drawable.pisatower},
            {R.drawable.lemon, R.drawable.orange, R.drawable.apple, R.drawable.watermelon0, R.drawable.banana},
            {R.drawable.tree, R.drawable.palm, R.drawable.daisy, R.drawable.rose, R.drawable.tulip},
            {R.drawable.littlefish, R.drawable.octopus, R.drawable.littlechicken, R.drawable.dog, R.drawable.pig},
            {R.drawable.pingpong, R.drawable.chess, R.drawable.football, R.drawable.golf, R.drawable.basketball},
            {R.drawable.golf, R.drawable.hockey, R.drawable.basketball, R.drawable.football, R.drawable.americanfootball},
            {R.drawable.bigben, R.drawable.pisatower, R.drawable.londonbridge, R.drawable.alcalaport, R.drawable.triumpharc},
            {R.drawable.golf, R.drawable.archery, R.drawable.basketball, R.drawable.football, R.drawable.americanfootball},
            {R.drawable.burger, R.drawable.hotdog, R.drawable.salad, R.drawable.roastturkey, R.drawable.fish}
    };
    private int[][] level4 = new int[][]{
            {R.drawable.carrot, R.drawable.apple, R.drawable.cherry, R.drawable.tomato, R.drawable.japan},
            {R.drawable.salad, R.drawable.cake, R.drawable.cheese, R.drawable.icecream, R.drawable.toffee},
            {R.drawable.pyramid1, R.drawable.triumpharc, R.drawable.bigben, R.drawable.pyramid0, R.drawable.pisatower},
            {R.drawable.coffee, R.drawable.bikini1, R.drawable.flipflop, R.drawable.watermelon0, R.drawable.swimsuit},
            {R.drawable.roastturkey, R.drawable.coffee, R.drawable.beer, R.drawable.cocktail3, R.drawable.cocktail1},
            {R.drawable.octopus, R.drawable.cat, R.drawable.dog, R.drawable.cow, R.drawable.pig},
            {R.drawable.golf, R.drawable.hockey, R.drawable.basketball, R.drawable.football, R.drawable.americanfootball},
            {R.drawable.trumpet, R.drawable.guitar, R.drawable.violin, R.drawable.ukelele, R.drawable.arp},
            {R.drawable.icecream, R.drawable.roastturkey, R.drawable.meat, R.drawable.fish, R.drawable.burger},
            {R.drawable.carrot, R.drawable.cherry, R.drawable.apple, R.drawable.orange, R.drawable.banana}
    };

    //Variables
    private int element = -1;
    /**
     * Drawable ids of the four option buttons in screen order; clickOption maps buttons 1 to 4 to
     * indexes 0 to 3.
     */
    private int[] options = new int[4];
    /**
     * Drawable id of the option that pairs with element; a tap wins when the tapped option's id
     * equals it.
     */
    private int correctAnswer;
    /**
     * Written as a column of each row: true for rows recorded when a block of four finishes, false
     * for the partial row recorded when the player leaves early.
     */
    private boolean isLevelCompleted = false;
    /**
     * Position of the current trial within its block, 1 to nMaxLevel; nextTrial closes the block
     * once level has reached nMaxLevel.
     */
    private int level = 0, nMaxLevel = 4; //levels = {1, 2, 3, 4};
    /**
     * Selects which level table supplies the trial; only setDifficultyLevel changes it, and only
     * between blocks.
     */
    private int levelDifficulty = 1; //minimum = 1 - maximum = 4
    /**
     * Count of correct answers in a row; raised on each correct tap and cleared by an error, a
     * timeout or a block reset.
     */
    private int nConsecutivesPerLevel = 0;
    /**
     * Number of the trial being shown, counted from 1 across the whole run; when it exceeds
     * nMaxTrials, setNewTrial ends the test.
     */
    private int nTrial = 0;
    /**
     * With blocks of nMaxLevel = 4 trials, 12 trials give three blocks and three result rows.
     */
    private int nMaxTrials = 12;
    /**
     * Per-trial 15 s timeout; cancelled by a tap, by pause or resume, or before a new one is
     * started.
     */
    private CountDownTimer trialTimer = null;
    /**
     * Short timer that delays the layout of each new trial by TIME_MILLISECONDS_TRANSITIONS.
     */
    private CountDownTimer timer = null;
    /**
     * Correct taps in the current block; setDifficultyLevel reads it before resetVariables clears
     * it.
     */
    private int numberOfCorrectsInLevel = 0;
    /**
     * Row index into the active level table, chosen by setRandomSerie.
     */
    private int currentSerie = -1;
    /**
     * Rows already used in the current block, so the four trials of a block show four different
     * rows.
     */
    private ArrayList<Integer> lastTypes;
    /**
     * Button index 0 to 3 that holds the correct answer; the feedback animation keeps only this
     * button visible.
     */
    private int indexCorrect = -1;
    /**
     * Instruction page currently shown, tracked from the pager so the arrow and Repeat buttons act
     * relative to it.
     */
    private int currentInstructionPosition = 0;

    //Utils
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";


    /**
     * Handles a tap on any of the four option buttons: it stops the timeout, scores the tapped
     * option against correctAnswer, records the reaction time and starts the feedback animation,
     * whose end moves the game to the next trial.
     */
    private View.OnClickListener clickOption = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Cancelling first keeps the timeout from also firing for a trial that has already
            // been answered.
            if (trialTimer != null) {
                trialTimer.cancel();
            }

            int id = v.getId();
            int reply = -1;

            // Button ids map to options indexes 0 to 3; an unknown id leaves reply at -1, which
            // matches no drawable id set by setElements and so counts as an error.
            switch (id) {
                case R.id.buttonC5Option1:
                    reply = options[0];
                    break;
                case R.id.buttonC5Option2:
                    reply = options[1];
                    break;
                case R.id.buttonC5Option3:
                    reply = options[2];
                    break;
                case R.id.buttonC5Option4:
                    reply = options[3];
                    break;
            }

            // A correct tap also counts toward numberOfCorrectsInLevel, which decides any
            // difficulty change at the end of the block.
            if (reply == correctAnswer) {
                numberOfCorrects++;
                nConsecutivesPerLevel++;
                numberOfCorrectsInLevel++;
                tones.ackBeep();
                updateFeedback(true);
            } else {
                // A wrong tap counts as an error and breaks the run of consecutive correct
                // answers.
                numberOfErrors++;
                nConsecutivesPerLevel = 0;
                tones.nackBeep();
                updateFeedback(false);
            }

            // Reaction time is the ms between the images appearing (startTime) and this tap; for
            // example, images shown at t and tapped at t + 1840 give 1840.
            long currentTime = System.currentTimeMillis();
            long reactionTime = currentTime - startTime;
            timeBetweenTaps.add(reactionTime);

            feedback.setVisibility(View.INVISIBLE);

        }
    };

    /**
     * This method sets the difficulty level on the next trial.
     * It increases or decreases depending on the last trial performance.
     */
    private void setDifficultyLevel() {
        //Set new levelDifficulty depending on correct answers of last trial

        if (levelDifficulty != 4) {
            // After a block of four trials, three or more correct answers raise the difficulty by
            // one unless it is already 4.
            if (numberOfCorrectsInLevel >= 3) //correct answers in last trial
            {
                levelDifficulty++;
            }
        }

        // No correct answers in the block lower the difficulty by one unless it is already 1, and
        // one or two correct leave it unchanged. For example, difficulty 2 with 3 correct goes to
        // 3, with 0 correct goes to 1, and with 2 correct stays at 2. This test cannot undo a
        // raise, since a raise needs at least 3 correct.
        if (levelDifficulty != 1) {
            if (numberOfCorrectsInLevel < 1) //correct answers in last trial
            {
                levelDifficulty--;
            }
        }

    }

    /**
     * Advances the game by one trial; called from start for the first trial and from the feedback
     * animation's end after every tap or timeout.
     */
    private void nextTrial() {


        feedback.setVisibility(View.INVISIBLE);

        // The block is complete when its fourth trial has just ended. Its row is recorded while
        // the block counters are still intact, the difficulty is then changed from them, and only
        // then are they cleared; in any other order the row or the difficulty decision would be
        // based on zeros.
        if (level >= nMaxLevel) {
            isLevelCompleted = true;
            getTestResult();

            //Set levelDifficulty depending on correct answers in last trial
            setDifficultyLevel();

            //Reset all variables for the next trial
            resetVariables();

        }

        // Both counters grow here, so nTrial runs 1 to 12 across the run and level runs 1 to 4
        // within each block; for example, after trial 4, level is reset to 0 and becomes 1 for
        // trial 5.
        nTrial++;
        level++;

        setNewTrial();

    }

    /**
     * This method resets all the variables
     */
    private void resetVariables() {

        //Reset all variables
        nConsecutivesPerLevel = 0;
        numberOfCorrectsInLevel = 0;
        numberOfCorrects = 0;
        numberOfErrors = 0;
        numberOfTimeOuts = 0;
        lastTypes = new ArrayList<>();
        timeBetweenTaps = new ArrayList<>();
        // Returning to 0 makes the next nextTrial start a block at level 1, which setRandomSerie
        // relies on when it checks lastTypes.size() against level - 1.
        level = 0;
        currentSerie = -1;
        indexCorrect = -1;
        element = -1;
        options = new int[4];
        timeBetweenTaps = new ArrayList<>();
        numberOfCorrects = 0;
        numberOfErrors = 0;
        numberOfTimeOuts = 0;
        lastTypes = new ArrayList<>();
        correctAnswer = -1;
        isLevelCompleted = false;
    }

    /**
     * Builds the instruction screen, reads the scheduled flag and prepares the feedback animation;
     * the test itself starts only from the Start button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is logged and the rest of setup is skipped.
        try {
            infoTest(); //Set instructions of the app
            checkIsScheduled(); //Get info from previous activity

            //Animation that occurs when user selects an option that it is correct or incorrect
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            // The fade-in runs from 0 to 1000 ms.
            fadeIn.setDuration(1000);
            fadeIn.setInterpolator(new AccelerateInterpolator());

            // The fade-out starts at 2000 ms and ends at 2500 ms, so the tick or cross stays fully
            // visible for about a second.
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new DecelerateInterpolator());

            // Passing false lets each child keep its own interpolator; the whole set lasts 2500
            // ms, which is how long each trial's result stays on screen.
            anim = new AnimationSet(false); //create the animation
            anim.addAnimation(fadeIn);
            anim.addAnimation(fadeOut);

            // The listener ties the animation to the game flow: its start freezes the options and
            // its end launches the next trial.
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Disabling all buttons stops a second tap from being scored while feedback is
                    // showing.
                    buttonOption1.setEnabled(false);
                    buttonOption2.setEnabled(false);
                    buttonOption3.setEnabled(false);
                    buttonOption4.setEnabled(false);
                    buttonOption1.setVisibility(View.INVISIBLE);
                    buttonOption2.setVisibility(View.INVISIBLE);
                    buttonOption3.setVisibility(View.INVISIBLE);
                    buttonOption4.setVisibility(View.INVISIBLE);

                    // Only the correct option stays visible, so after a right answer, a wrong
                    // answer or a timeout the player sees the answer.
                    if (indexCorrect == 0) {
                        buttonOption1.setVisibility(View.VISIBLE);
                    }
                    if (indexCorrect == 1) {
                        buttonOption2.setVisibility(View.VISIBLE);
                    }
                    if (indexCorrect == 2) {
                        buttonOption3.setVisibility(View.VISIBLE);
                    }
                    if (indexCorrect == 3) {
                        buttonOption4.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clearing the screen here leaves it empty during the 250 ms transition before
                    // setNewTrial's timer lays out the next trial.
                    feedback.setVisibility(View.INVISIBLE);
                    tvLevel.setVisibility(View.INVISIBLE);
                    imageView1.setVisibility(View.INVISIBLE);
                    buttonOption1.setVisibility(View.INVISIBLE);
                    buttonOption2.setVisibility(View.INVISIBLE);
                    buttonOption3.setVisibility(View.INVISIBLE);
                    buttonOption4.setVisibility(View.INVISIBLE);

                    // Buttons are re-enabled so the next trial can be answered once it is shown.
                    buttonOption1.setEnabled(true);
                    buttonOption2.setEnabled(true);
                    buttonOption3.setEnabled(true);
                    buttonOption4.setEnabled(true);

                    // This call is the only path from one finished trial to the next.
                    nextTrial();
                }
            });

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());

        }


    }

    /**
     * This method shows the information of the test
     */
    private void infoTest() {

        // Shows the instruction pager, its navigation buttons and the Start button; Start stays
        // disabled until the last instruction page has been seen once, as stored in Preferences.
        try {
            setContentView(R.layout.instructions_cognitive);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Replays the spoken text for the page currently shown.
                    setVoiceMessages(currentInstructionPosition);

                }
            });

            //Instructions of the test
            boolean from = getIntent().getBooleanExtra("EXIT", false);
            // An EXIT extra makes this activity finish right after it is created.
            if (from) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);
            // The listener is registered before the adapter is set. Its callbacks use
            // buttonLastPage, buttonNextPage and buttonStart, which are assigned further down in
            // this method.
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<>();
            // Fills fragments before the adapter that reads this list is created.
            setInstructions();

            // Speaks the first page here, since that page is shown without a page-selection event.
            speak.speakFlush(getResources().getString(R.string.cognitiveTest5_instruction1));

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Marks the first page in the dots.
            setDots(0);

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            // Hidden on the first page because there is no page before it.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The bounds checks keep the pager between 0 and fragments.size() - 1; speech
                    // is silenced so the new page's text is not queued behind the old one.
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
            buttonNextPage.setOnClickListener(new View.OnClickListener() {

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

            buttonStart = (Button) findViewById(R.id.buttonStart);
            preferences = new Preferences(this);
            // Start is greyed out and disabled until Preferences records that the instructions
            // have been viewed; opcl enables it when the last page is reached.
            if (!preferences.getInstructionsC5Viewed()) {
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            } else {
                if (!preferences.getInstructionsC5Viewed()) {
                    buttonStart.setEnabled(false);
                    buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                    Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
                } else {
                    buttonStart.setEnabled(true);
                    buttonStart.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
                }

            }

            buttonStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    speak.silence();
                    // Clears block state before the run; nTrial and the run totals are reset
                    // separately because resetVariables covers only one block.
                    resetVariables();
                    nTrial = 0;

                    //Arrays to store the total result
                    totalCorrect = 0;
                    totalErrors = 0;
                    totalTimes = new ArrayList<Double>();

                    // Music is switched on at the start of every run.
                    isMusic = true;
                    if (isMusic) {
                        playSong();
                    }

                    // Replaces the instruction layout with the game layout and starts the first
                    // trial.
                    start();

                }

            });

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * This method checks if the current test is scheduled
     */
    private void checkIsScheduled() {

        // Reads the isScheduled extra through toString, so the extra must be present; only the
        // text true, in any letter case, gives true.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }

    /**
     * This method sets the instructions
     */
    private void setInstructions() {

        //Instruction1
        Bundle args1 = new Bundle();
        // Each page gets a title, an instruction text and an image for the current orientation,
        // passed as arguments to its fragment.
        args1.putInt("title", R.string.cognitiveTest5);
        args1.putInt("instruction", R.string.cognitiveTest5_instruction1);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            args1.putInt("image", R.drawable.c5_instruction1_v);
        } else {
            args1.putInt("image", R.drawable.c5_instruction1);
        }
        Fragment fragment1 = new CognitiveTestInstruction1();
        fragment1.setArguments(args1);

        //Instruction2
        Bundle args2 = new Bundle();
        args2.putInt("title", R.string.cognitiveTest5);
        args2.putInt("instruction", R.string.cognitiveTest5_instruction2);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            args2.putInt("image", R.drawable.c5_instruction2_v);
        } else {
            args2.putInt("image", R.drawable.c5_instruction2);
        }
        Fragment fragment2 = new CognitiveTestInstruction1();
        fragment2.setArguments(args2);

        // The order of adding sets the page order, and the list size is the page count used by the
        // dots and arrow buttons.
        fragments.add(fragment1);
        fragments.add(fragment2);
    }

    /**
     * This method sets up the test screen and starts the first trial
     */
    private void start() {

        // Builds the game screen for the current orientation, wires its buttons and starts trial
        // 1.
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.cognitive_test_5_v);
            } else {
                setContentView(R.layout.cognitive_test_5_h);
            }

            buttonBack = (Button) findViewById(R.id.buttonBack);
            // The back button is hidden, so during a game the system back key (onBackPressed) is
            // the way out.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Stops speech, tones and music before leaving.
                    if (speak != null) {
                        speak.shutdown();
                    }

                    if (tones != null) {
                        tones.stopTone();
                    }

                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }

                    isLevelCompleted = false;
                    // Records a row for the partial block, marked as not completed, once a run has
                    // been started.
                    if (timeBetweenTaps != null) {
                        getTestResult();
                    }

                    // Writes the file only if cognitive storage is enabled in Preferences.
                    if (preferences.getCognitiveStorage()) {
                        writeFile(getFilenameExercise(), header, "cognitive", "", "");
                    }

                    // Returns to the recommendations screen for scheduled runs and to the games
                    // menu for free practice.
                    Intent i;
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), GamesMenu.class);
                    }

                    // Clears activities above the target and passes EXIT, the same extra infoTest
                    // checks before finishing itself.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("EXIT", true);
                    startActivity(i);
                    finish();

                }

            });

            buttonSound = (ImageButton) findViewById(R.id.buttonSpeaker);
            buttonSound.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Toggles music: turning it off stops the player, while turning it on starts a
                    // newly chosen random song rather than resuming the old one.
                    if (isMusic) {
                        buttonSound.setBackgroundResource(R.drawable.silence);
                        if (mediaPlayer != null) {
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

            imageView1 = (ImageView) findViewById(R.id.imageC5);

            // All four buttons share clickOption, which tells them apart by view id.
            buttonOption1 = (Button) findViewById(R.id.buttonC5Option1);
            buttonOption1.setOnClickListener(clickOption);
            buttonOption2 = (Button) findViewById(R.id.buttonC5Option2);
            buttonOption2.setOnClickListener(clickOption);
            buttonOption3 = (Button) findViewById(R.id.buttonC5Option3);
            buttonOption3.setOnClickListener(clickOption);
            buttonOption4 = (Button) findViewById(R.id.buttonC5Option4);
            buttonOption4.setOnClickListener(clickOption);

            feedback = (ImageView) findViewById(R.id.ivFeedback);

            tvLevel = (TextView) findViewById(R.id.textLevelUpper);
            Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);

            nextTrial();

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }

    }

    /**
     * This method resets the trial counter
     */
    private void restart() {

        //Reset variables
        nTrial = 0;

    }

    /**
     * Picks a random row from 0 to 9 not yet used in this block, retrying recursively; with at
     * most three of ten rows used, each retry finds a free row with probability of at least 7/10.
     */
    private void setRandomSerie() {

        Random random = new Random();
        int i = random.nextInt(10);

        if (lastTypes.contains(i)) {
            setRandomSerie();
        } else {
            // The row is recorded only when lastTypes holds exactly level - 1 entries, one per
            // earlier trial of the block; otherwise currentSerie keeps its previous value.
            if (lastTypes.size() == level - 1) {
                lastTypes.add(i);
                currentSerie = i;
            }
        }
    }

    /**
     * Fills element, correctAnswer and options from row currentSerie of the table for
     * levelDifficulty; a levelDifficulty outside 1 to 4 leaves them unchanged.
     */
    private void setElements() {

        // For difficulties 1 to 3, columns 0 and 1 are shuffled, so either image of the pair may
        // be the one shown. For example, row {coffee, beer, carrot, burger, icecream} shows coffee
        // with options beer, carrot, burger and icecream in random order, or shows beer with
        // coffee among the options.
        if (levelDifficulty == 1) {

            int[] arrayElements = new int[2];
            arrayElements[0] = level1[currentSerie][0];
            arrayElements[1] = level1[currentSerie][1];
            shuffleArray(arrayElements);
            element = arrayElements[0];
            correctAnswer = arrayElements[1];
            options = new int[4];
            options[0] = arrayElements[1];
            options[1] = level1[currentSerie][2];
            options[2] = level1[currentSerie][3];
            options[3] = level1[currentSerie][4];
            shuffleArray(options);

        }
        if (levelDifficulty == 2) {

            int[] arrayElements = new int[2];
            arrayElements[0] = level2[currentSerie][0];
            arrayElements[1] = level2[currentSerie][1];
            shuffleArray(arrayElements);
            element = arrayElements[0];
            correctAnswer = arrayElements[1];
            options = new int[4];
            options[0] = arrayElements[1];
            options[1] = level2[currentSerie][2];
            options[2] = level2[currentSerie][3];
            options[3] = level2[currentSerie][4];
            shuffleArray(options);

        }
        if (levelDifficulty == 3) {

            int[] arrayElements = new int[2];
            arrayElements[0] = level3[currentSerie][0];
            arrayElements[1] = level3[currentSerie][1];
            shuffleArray(arrayElements);
            element = arrayElements[0];
            correctAnswer = arrayElements[1];
            options = new int[4];
            options[0] = arrayElements[1];
            options[1] = level3[currentSerie][2];
            options[2] = level3[currentSerie][3];
            options[3] = level3[currentSerie][4];
            shuffleArray(options);

        }
        if (levelDifficulty == 4) {

            // At difficulty 4, column 0 is always the answer: the other four columns are shuffled,
            // the first becomes the shown image, and the remaining three join column 0 as options.
            int[] arrayElements = new int[4];
            arrayElements[0] = level4[currentSerie][1];
            arrayElements[1] = level4[currentSerie][2];
            arrayElements[2] = level4[currentSerie][3];
            arrayElements[3] = level4[currentSerie][4];
            shuffleArray(arrayElements);
            element = arrayElements[0];
            correctAnswer = level4[currentSerie][0];
            options = new int[4];
            options[0] = level4[currentSerie][0];
            options[1] = arrayElements[1];
            options[2] = arrayElements[2];
            options[3] = arrayElements[3];
            shuffleArray(options);

        }
    }


    /**
     * Draws the trial: it computes indexCorrect for the feedback animation, then sets the shown
     * image and the four option images and makes them visible.
     */
    private void putElements() {

        findOptionCorrectIndex();

        imageView1.setBackgroundResource(element);
        imageView1.setVisibility(View.VISIBLE);
        buttonOption1.setBackgroundResource(options[0]);
        buttonOption1.setVisibility(View.VISIBLE);
        buttonOption2.setBackgroundResource(options[1]);
        buttonOption2.setVisibility(View.VISIBLE);
        buttonOption3.setBackgroundResource(options[2]);
        buttonOption3.setVisibility(View.VISIBLE);
        buttonOption4.setBackgroundResource(options[3]);
        buttonOption4.setVisibility(View.VISIBLE);
    }

    /**
     * this method finds the position of the correct answer among the options
     */
    private void findOptionCorrectIndex() {

        // A linear search over the four options; if an id appeared twice, the last position would
        // win, and if none matches, indexCorrect keeps its previous value.
        for (int i = 0; i < options.length; i++) {
            if (options[i] == correctAnswer) {
                indexCorrect = i;
            }
        }

    }

    /**
     * this method updates the TextView showing the number of trial
     */
    private void setLevelText() {

        // Shows the trial number over the run; for example, trial 5 shows the level label followed
        // by ": 5/12".
        String nLevel = getString(R.string.level) + ": " + nTrial + "/" + nMaxTrials;
        tvLevel.setText(nLevel);
        tvLevel.setVisibility(View.VISIBLE);

    }

    /**
     * Fisher-Yates shuffle in place: at step i a position j is drawn from i to n - 1 and swapped
     * in; for example, with n = 4, step 0 draws j from 0 to 3.
     */
    private void shuffleArray(int[] arr) {
        int n = arr.length;
        for (int i = 0; i < n; i++) {
            int j = (int) (Math.random() * (n - i)) + i;
            int tmp = arr[i];
            arr[i] = arr[j];
            arr[j] = tmp;
        }
    }

    /**
     * This method starts a new trial
     */
    private void setNewTrial() {

        // The run ends when nTrial reaches 13, i.e. after trial 12; the file is written here only
        // if storage is on, and resultsWritten is set only then.
        if (nTrial > nMaxTrials) {
            if (preferences.getCognitiveStorage()) {
                writeFile(getFilenameExercise(), header, "cognitive", "", "");
                resultsWritten = true;
            }
            finishTest();
            return;
        }

        // A single tick at the same interval makes this a plain delay; the layout work runs in
        // onFinish.
        timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS, TIME_MILLISECONDS_TRANSITIONS) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                // Order matters: the row must be chosen before setElements reads currentSerie, and
                // putElements needs options and correctAnswer to be filled.
                setLevelText();

                setRandomSerie();
                setElements();
                putElements();

                // Timing starts once the images are on screen, so the 250 ms transition is not
                // counted.
                startTime = System.currentTimeMillis();

                initCountdown();

            }

        }.start();

    }

    /**
     * This method makes a countdown and if the time is over, it stops.
     */
    private void initCountdown() {

        // Cancelling any old timer keeps only one timeout active.
        if (trialTimer != null) {
            trialTimer.cancel();
        }

        //time for the task
        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {

                // A timeout is counted apart from errors in the block row, but it is added to
                // totalErrors in updateTotalResults.
                numberOfTimeOuts++;
                nConsecutivesPerLevel = 0;
                // The full 15000 ms is stored as the reaction time, so timeouts raise the block's
                // mean and max.
                timeBetweenTaps.add((long) MAX_REACTION_TRIAL_TIME);
                tones.nackBeep();
                updateFeedback(false);

                feedback.setVisibility(View.INVISIBLE);

            }

        }.start();

    }

    /**
     * This method updates the feedback shown to the user
     *
     * @param isCorrectOption Indicates if the selected option was correct or not
     */
    private void updateFeedback(boolean isCorrectOption) {

        // Hides the view before swapping its image, then shows it and runs anim; the listener on
        // anim drives the rest of the trial flow.
        feedback.setVisibility(View.INVISIBLE);

        if (isCorrectOption) {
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
     * This method indicates the feedback about the test
     */
    private void finishTest() {

        // Stops music and shows the end screen, with an image and a message judged from the run
        // totals, then stores these totals as the last result.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.activity_end_test);
            } else {
                setContentView(R.layout.activity_end_cognitive);
            }

            // getFeedbackImage must run before getFeedbackMessage. The message step overwrites the
            // best results in Preferences, while the image uses strict tests against the old
            // bests, so the award icon would not appear if the bests had already been raised to
            // this run's values.
            ImageView imgMessage = (ImageView) findViewById(R.id.imgInstruction);
            imgMessage.setBackgroundResource(getFeedbackImage());
            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            // Saved after both feedback calls, so they compare against the previous run rather
            // than this one.
            updateLastResults();

            Button button = (Button) findViewById(R.id.buttonNewOrNextTest);
            button.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(button, "Montserrat-Light.ttf", this);
            button.setOnClickListener(new View.OnClickListener() {

                //Restart the test
                @Override
                public void onClick(View v) {
                    // Restarts the game as a new activity, passing isScheduled, which
                    // checkIsScheduled needs.
                    Intent i = new Intent(getApplicationContext(), FindTheCoupleTest.class);
                    i.putExtra("isScheduled", isScheduled);
                    startActivity(i);
                    finish();
                }
            });

            Button button2 = (Button) findViewById(R.id.buttonEndExit);
            button2.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(button2, "Montserrat-Light.ttf", this);
            button2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Goes to recommendations for scheduled runs and to the exercises screen
                    // otherwise.
                    Intent i;
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }

                    startActivity(i);
                    finish();

                }
            });

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception finishing activity: " + e.toString());
        }
    }

    /**
     * This method adds the results of the current serie to the totals
     */
    private void updateTotalResults() {

        // Adds the block's figures to the run totals; called from getTestResult once per recorded
        // row.
        totalCorrect = totalCorrect + numberOfCorrects;
        // Timeouts count as errors in the run totals; for example, 1 error and 2 timeouts in a
        // block add 3.
        totalErrors = totalErrors + numberOfErrors + numberOfTimeOuts;

        double time;
        // Each reaction time in ms is copied as a double into totalTimes.
        for (long x : timeBetweenTaps) {
            time = x;
            totalTimes.add(time);
        }

    }


    /**
     * This method processes the result of this serie and adds it to the results.
     */
    private void getTestResult() {

        // Runs first, so the run totals include this block before its counters are cleared.
        updateTotalResults();

        //Calculate data for the file
        double[] values = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            values[i] = timeBetweenTaps.get(i).doubleValue();
        }

        //Save results
        Statistics stats = new Statistics(values);
        StringBuilder a = new StringBuilder();

        // The first column is a timestamp with milliseconds and time-zone offset.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // Locale.ENGLISH fixes the decimal point, so the values don't clash with the comma
        // separators.
        String sMean = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
        String sStdDev = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
        String sMax = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
        String sMin = String.format(Locale.ENGLISH, "%.2f", stats.getMin());
        // The field order follows header; the third column holds numberOfCorrects.
        a.append(

                currentDate + ", " +
                        Integer.toString(levelDifficulty) + ", " +
                        Integer.toString(numberOfCorrects) + ", " +
                        Integer.toString(numberOfErrors) + ", " +
                        Integer.toString(numberOfTimeOuts) + ", " +
                        sMean + ", " +
                        sStdDev + ", " +
                        sMax + ", " +
                        sMin + ", " +
                        Boolean.toString(isMusic) + ", " +
                        Boolean.toString(isLevelCompleted) + ", " +
                        Boolean.toString(isScheduled) + "\r\n");
        // Each call adds one row to the inherited results list.
        results.add(String.valueOf(a));

    }


    /**
     * Builds a file name of the form C5_yyyy_MM_dd_HH_mm_ss_FindTheCouple.csv from the current
     * time.
     */
    private String getFilenameExercise() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String dateFile = df.format(c.getTime());

        return "C5" + "_" + dateFile + "_" + test;
    }


    /**
     * This method returns a feedback message considering this result.
     * It checks if this result is better than last test or previous bestResult.
     *
     * @return feedBack feedback message to the user
     */
    private String getFeedbackMessage() {

        // Starts with the default end message and replaces it when this run improves on stored
        // results; later checks override earlier ones.
        String feedback = getResources().getString(R.string.endTestMessage);

        double[] totalTimesArray = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            totalTimesArray[i] = totalTimes.get(i);
        }
        //Get mean time
        Statistics stats = new Statistics(totalTimesArray);

        float mean = (float) stats.getMean();


        // Beating the previous run on any one of correct count, error count or mean reaction time
        // gives the improvement message.
        if (totalCorrect > preferences.getLastCorrectResultC5() ||
                totalErrors < preferences.getLastErrorsResultC5() ||
                mean < preferences.getLastMRTResultC5()) {

            feedback = getResources().getString(R.string.feedback_newBestResult);

        }

        // Matching or beating a best value gives the record message and stores the new best; for
        // example, a best of 8 correct and 9 correct now stores 9. Ties also count here, unlike in
        // getFeedbackImage.
        if (totalCorrect >= preferences.getBestCorrectResultC5()) {
            feedback = getResources().getString(R.string.feedback_newRecord);
            preferences.setBestCorrectResultC5(totalCorrect);
        }

        if (totalErrors <= preferences.getBestErrorsResultC5()) {
            feedback = getResources().getString(R.string.feedback_newRecord);
            preferences.setBestErrorsResultC5(totalErrors);
        }

        if (mean <= preferences.getBestMRTResultC5()) {
            feedback = getResources().getString(R.string.feedback_newRecord);
            preferences.setBestMRTResultC5(mean);
        }

        return feedback;
    }

    /**
     * This method returns a icon considering this result.
     *
     * @return feedBack icon resource for the user
     */
    private int getFeedbackImage() {

        // The default is the clap icon; the diploma is shown when the previous run is beaten on
        // any measure, and the award when any stored best is strictly beaten.
        int feedback = R.drawable.clap;


        double[] totalTimesArray = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            totalTimesArray[i] = totalTimes.get(i);
        }
        //Get mean time
        Statistics stats = new Statistics(totalTimesArray);

        float mean = (float) stats.getMean();


        if (totalCorrect > preferences.getLastCorrectResultC5() ||
                totalErrors < preferences.getLastErrorsResultC5() ||
                mean < preferences.getLastMRTResultC5()) {

            feedback = R.drawable.icon_diploma;
        }


        // Checked after the diploma test, so a new best takes precedence.
        if (totalCorrect > preferences.getBestCorrectResultC5() ||
                totalErrors < preferences.getBestErrorsResultC5() ||
                mean < preferences.getBestMRTResultC5()) {

            feedback = R.drawable.icon_award;

        }

        return feedback;
    }

    /**
     * This method fills the field total of the current attempt
     */
    private void updateLastResults() {

        // Stores this run as the last result for the next run's comparisons; the mean reaction
        // time covers all trials, timeouts included.
        preferences.setLastCorrectResultC5(totalCorrect);
        preferences.setLastErrorsResultC5(totalErrors);

        double[] totalTimesArray = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            totalTimesArray[i] = totalTimes.get(i);
        }

        //Get mean time
        Statistics stats = new Statistics(totalTimesArray);
        preferences.setLastMRTResultC5((float) stats.getMean());

    }

    /**
     * This method plays the music of the game
     */
    private void playSong() {

        // Ensures a player exists for the release call below; the old player is then released and
        // replaced.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        //Generate a random number between 0 and the number of songs available
        int nSongs = Constants.Music.cognitiveMusic.length;
        Random r = new Random();
        // Picks a random song from Constants.Music.cognitiveMusic; an empty array would make
        // nextInt throw.
        int index = r.nextInt(nSongs);
        String songName = Constants.Music.cognitiveMusic[index];

            mediaPlayer.release();
            // With a null type argument, getIdentifier needs each name to include its resource
            // type; the song loops at half volume.
            mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songName, null, getPackageName()));
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.5f, 0.5f);
            mediaPlayer.start();

    }


    /**
     * This method handles different events depending on which page is selected
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        // Keeps the instruction screen in step with the page shown: dots, stored position, spoken
        // text, arrow visibility, and unlocking Start on the last page.
        @Override
        public void onPageSelected(int position) {

            // Change dots depending on where the user is
            setDots(position);

            currentInstructionPosition = position;

            // Change voice instruction depending on where the user is
            setVoiceMessages(position);

            // Change visibility of buttons depending on where the user is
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

            // Reaching the last page for the first time marks the instructions as viewed in
            // Preferences and enables Start; in later runs Start is enabled from the outset
            // because infoTest reads the same flag.
            if (!preferences.getInstructionsC5Viewed()) {
                if (position == fragments.size() - 1) {
                    preferences.setInstructionsC5Viewed(true);
                    buttonStart.setEnabled(true);
                    buttonStart.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                    buttonStart.setBackgroundResource(R.drawable.shape_button);
                }
            }

            if (!preferences.getInstructionsC5Viewed()) {
                if (position == fragments.size() - 1) {
                    preferences.setInstructionsC5Viewed(true);
                    buttonStart.setEnabled(true);
                    buttonStart.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                    buttonStart.setBackgroundResource(R.drawable.shape_button);
                }
            }

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /** A simple pager adapter that represents the instruction fragments,
     *  in sequence. */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the fragment built in setInstructions; the adapter reads the shared
            // fragments list and builds none of its own.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }

    /**
     * This method selects the dot which is selected by the user
     *
     * @param index position selected by the user
     */
    private void setDots(int index) {

        // Builds one symbol per page, filled for index and hollow for the rest; with two pages and
        // index 1, the text is a hollow dot followed by a filled dot.
        String dots = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                dots = dots + " \u25CF "; //Filled dot
            } else {
                dots = dots + " \u25CB "; //Empty dot
            }
        }
        tvDots.setText(dots);

    }


    /**
     * This method sets the voice messages depending on the position of the page.
     *
     * @param position Current position selected by the user
     */
    private void setVoiceMessages (int position){

        // Only pages 0 and 1 have spoken text; other positions leave speech as it is.
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.cognitiveTest5_instruction1));
        }
        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.cognitiveTest5_instruction2));
        }

    }

    /**
     * Stops the timeout and the music and resets nTrial; this also runs right after onCreate, when
     * trialTimer and mediaPlayer are still null.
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
     * Same steps as onResume: the trial timeout is cancelled and the music stopped when the
     * activity leaves the foreground.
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
     * Releases the media player and shuts down speech; nulling the field keeps later code from
     * touching a released player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trialTimer != null) {
            trialTimer.cancel();
        }

        if (speak != null) {
            speak.shutdown();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Leaves the game like the hidden back button, but resultsWritten prevents a second row or
     * file once setNewTrial has already written the results.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (speak != null) {
            speak.shutdown();
        }

        if (tones != null) {
            tones.stopTone();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        isLevelCompleted = false;
        // Records the partial block only when a run has started and the results have not yet been
        // written.
        if (timeBetweenTaps != null && !resultsWritten) {
            getTestResult();
        }

        if (preferences.getCognitiveStorage() && !resultsWritten) {
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
        }

        Intent i;
        if (isScheduled) {
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            i = new Intent(getApplicationContext(), GamesMenu.class);
        }

        // Same navigation as the back button, with EXIT passed on.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();

    }


    /**
     * Called only for configuration changes the activity handles itself; the layout is not
     * reloaded here, so the orientation-specific layout chosen earlier stays in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


}
