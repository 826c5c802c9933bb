/*
 * Runs a twelve-problem Tower of London test. The player first pages through spoken instructions,
 * then rearranges three coloured balls on pegs holding 3, 2 and 1 balls until they match a goal.
 * onCreate builds the instruction pager through infoTest, and the Start button resets the totals
 * and calls start, which inflates the test layout and calls nextTrial. Each problem is loaded
 * after a 250 ms pause and runs against a 60 s timer. The problem ends in endProblem when a tap
 * makes current equal goal or when the timer fires. endProblem appends a CSV row to the inherited
 * results list and plays a feedback animation whose end calls nextTrial again. After the twelfth
 * problem the rows are handed to writeFile when cognitive storage is on, and finishTest compares
 * the totals with the last and best results kept in Preferences.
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
import hoop.hooppremium.cognitive.TowersOfLondon.PS;
import hoop.hooppremium.cognitive.TowersOfLondon.TowerStacks;
import hoop.hooppremium.fragments.CognitiveTestInstruction1;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Tower of London: after an instruction pager, each problem shows a goal and a start arrangement of
 * three coloured balls on three pegs that hold 3, 2 and 1 balls. The player moves the top ball of
 * a peg by tapping that peg and then another one. A problem solved in its minimum number of moves
 * is correct; more moves or the time limit is an error. One result row is stored per problem.
 */
public class TowersOfLondonTest extends SoundFeedbackActivity {

    //Variables for log
    private String LOGGER_TAG = "LOGGER_TAG TowersOfLondonTest:";
    /**
     * Suffix of the results file name that getFilenameExercise builds.
     */
    private String test = "TowersOfLondon.csv";
    /**
     * Column order must stay in step with the row that getTestResult builds. Both are handed to
     * writeFile together.
     */
    private String header = "Timestamp, problem, minimum moves, number of moves, is correct, is timeOut," +
            " solution time (ms), is music, is problem completed, is scheduled \r\n";
    /**
     * Set true by Start and flipped by the speaker button. It is recorded in every row, so each
     * row tells whether music was on when that problem ended.
     */
    private boolean isMusic;

    //Variables to store results
    private long startTime, solutionTime;
    /**
     * Serves both as the length of each problem's countdown and as the solution time logged when a
     * problem times out.
     */
    public final int MAX_REACTION_TRIAL_TIME = 60000; //60000 milliseconds = 60 seconds per problem
    /**
     * Reset by the Start button and read by the end screen. A timeout counts as an error, the same
     * as a solution that needs too many moves.
     */
    private int totalCorrect, totalErrors;
    /**
     * One entry per finished problem, in ms, averaged by getMeanTime for the end screen and the
     * stored results.
     */
    private ArrayList<Double> totalTimes;
    /**
     * Pause in ms between the end of the feedback animation and the drawing of the next problem.
     */
    public final int TIME_MILLISECONDS_TRANSITIONS = 250;

    //Scheduled : True -> Scheduled // False -> Free Practice
    private boolean isScheduled = false;

    //Media Player variables
    private MediaPlayer mediaPlayer;

    //Views
    private Button buttonRepeat, buttonStart, buttonLastPage, buttonNextPage;
    private ImageButton buttonSound;
    private TextView tvDots, tvLevel, tvMoves;
    private ImageView feedback;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    private Preferences preferences;
    /**
     * Indexed 0 to 2 in the same order as CAPACITY, getPeg and the rows of balls.
     */
    private View[] pegs;
    // Ball views per peg, from the bottom up: as many as the peg holds
    private ImageView[][] balls, goalBalls;

    //Control variables
    private AnimationSet anim;
    /**
     * Kept current by the page listener and read by the Repeat, Last and Next buttons.
     */
    private int currentInstructionPosition = 0;

    // Pegs hold 3, 2 and 1 balls
    private static final int[] CAPACITY = {3, 2, 1};
    // Balls 1, 2 and 3 are drawn red, green and blue
    private int[] colours = {R.drawable.button_rectangle_red, R.drawable.button_rectangle_dark_green,
            R.drawable.button_rectangle_dark_blue};
    // Start and goal of each problem, pegs filled from the bottom up
    private TowerStacks[][] problems = {
            {new TowerStacks(new PS(2), new PS(1, 3), new PS()), new TowerStacks(new PS(2, 3), new PS(), new PS(1))},
            {new TowerStacks(new PS(1, 2), new PS(3), new PS()), new TowerStacks(new PS(1), new PS(2), new PS(3))},
            {new TowerStacks(new PS(1, 2), new PS(3), new PS()), new TowerStacks(new PS(1, 3), new PS(2), new PS())},
            {new TowerStacks(new PS(3), new PS(1), new PS(2)), new TowerStacks(new PS(3), new PS(2, 1), new PS())},
            {new TowerStacks(new PS(2, 3), new PS(1), new PS()), new TowerStacks(new PS(1), new PS(3, 2), new PS())},
            {new TowerStacks(new PS(1), new PS(2, 3), new PS()), new TowerStacks(new PS(3, 1, 2), new PS(), new PS())},
            {new TowerStacks(new PS(2), new PS(3, 1), new PS()), new TowerStacks(new PS(1, 3, 2), new PS(), new PS())},
            {new TowerStacks(new PS(3, 2), new PS(), new PS(1)), new TowerStacks(new PS(2), new PS(1, 3), new PS())},
            {new TowerStacks(new PS(1, 2), new PS(3), new PS()), new TowerStacks(new PS(3), new PS(2), new PS(1))},
            {new TowerStacks(new PS(3, 1), new PS(2), new PS()), new TowerStacks(new PS(1, 3), new PS(), new PS(2))},
            {new TowerStacks(new PS(2, 1, 3), new PS(), new PS()), new TowerStacks(new PS(3, 2), new PS(1), new PS())},
            {new TowerStacks(new PS(1), new PS(2, 3), new PS()), new TowerStacks(new PS(3), new PS(1, 2), new PS())}
    };
    // Fewest moves that solve each problem
    private int[] minMoves = {2, 2, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};

    //Variables of the current problem
    private TowerStacks current, goal;
    /**
     * -1 means no peg is picked. Otherwise this is the index of the peg whose top ball the next
     * tap moves.
     */
    private int selectedPeg = -1;
    private int numberOfMoves;
    private boolean isCorrect, isTimeOut;
    /**
     * True from endProblem until the next problem is loaded. It blocks taps and tells
     * onBackPressed that the current row is already stored.
     */
    private boolean isLevelCompleted = false;
    /**
     * 0 before the first problem and 1-based while one runs, so every table lookup uses nTrial -
     * 1.
     */
    private int nTrial = 0;
    /**
     * Matches the twelve rows of problems and minMoves.
     */
    private int nMaxTrials = 12;
    /**
     * Cancelled when the goal is reached so that a solved problem cannot also be scored as a
     * timeout.
     */
    private CountDownTimer trialTimer = null;
    /**
     * Drives the 250 ms pause before each problem and is cancelled in onDestroy.
     */
    private CountDownTimer timer = null;

    /**
     * The first tap picks a peg that holds a ball, the second moves its top ball to the tapped peg
     * unless that peg is full. Tapping the picked peg again drops the pick.
     */
    private View.OnClickListener clickPeg = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // No problem shown yet, or solved or timed out: taps wait for the next problem
            if (current == null || isLevelCompleted) {
                return;
            }

            // Stays -1 only if the clicked view is not one of the three peg buttons.
            int peg = -1;
            switch (v.getId()) {
                case R.id.buttonC1Peg1:
                    peg = 0;
                    break;
                case R.id.buttonC1Peg2:
                    peg = 1;
                    break;
                case R.id.buttonC1Peg3:
                    peg = 2;
                    break;
            }

            // Example with problem 1: tapping the middle peg, which holds balls 1 and 3, picks
            // index 1. Tapping the left peg, which holds one ball below its capacity of 3, then
            // moves ball 3 there and makes numberOfMoves 1.
            if (selectedPeg == -1) {
                if (countBalls(getPeg(current, peg)) > 0) {
                    selectedPeg = peg;
                }
            } else {
                // A tap on a full peg or on the picked peg moves nothing and is not counted, but
                // the pick is still dropped.
                if (peg != selectedPeg && countBalls(getPeg(current, peg)) < CAPACITY[peg]) {
                    getPeg(current, peg).push(getPeg(current, selectedPeg).pop());
                    numberOfMoves++;
                }
                selectedPeg = -1;
            }
            // Redraws after every tap, even a tap that changes nothing, so the grey highlight
            // follows selectedPeg.
            drawProblem();

            // Checked after every tap using TowerStacks.equals. The goal may only be reached by a
            // move, so the check after a pick-only tap can only fail.
            if (current.equals(goal)) {
                trialTimer.cancel();
                endProblem(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            infoTest(); //Set instructions of the app
            // Reads the mode from the launching intent. The mode goes into each row, is passed on
            // by "repeat test", and chooses the exit screen.
            checkIsScheduled(); //Get info from previous activity

            //Animation shown when a problem is solved or timed out
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            // Fade in for 1000 ms, then fade out from 2000 ms for 500 ms. Each feedback therefore
            // lasts 2500 ms before the next problem is started.
            fadeIn.setDuration(1000);
            fadeIn.setInterpolator(new AccelerateInterpolator());

            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new DecelerateInterpolator());

            // With false, each animation keeps its own interpolator instead of sharing the set's.
            anim = new AnimationSet(false);
            anim.addAnimation(fadeIn);
            anim.addAnimation(fadeOut);

            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end of the feedback leads to the next problem, unless the player has left
                    if (!isFinishing()) {
                        // Feedback is shown only by endProblem, so this is the single path from
                        // one problem to the next.
                        nextTrial();
                    }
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

        try {
            setContentView(R.layout.instructions_cognitive);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Speaks the instruction of the page shown now, not always the first page.
                    setVoiceMessages(currentInstructionPosition);
                }
            });

            // The activity closes itself when started with EXIT set.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            fragments = new ArrayList<>();
            setInstructions();

            // Page 0 is spoken here when the pager is set up. Later pages are spoken from the page
            // listener.
            speak.speakFlush(getResources().getString(R.string.cognitiveTest1_instruction1));

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The bounds checks keep the pager within the two instruction pages.
                    if (currentInstructionPosition > 0) {
                        speak.silence();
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
                        speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            buttonStart = (Button) findViewById(R.id.buttonStart);
            preferences = new Preferences(this);
            // Start stays disabled until the instructions have been paged through once
            if (!preferences.getInstructionsToLViewed()) {
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
            } else {
                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
            }
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

            buttonStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    speak.silence();
                    // Each test starts from the first problem with empty totals
                    nTrial = 0;
                    totalCorrect = 0;
                    totalErrors = 0;
                    totalTimes = new ArrayList<Double>();

                    isMusic = true;
                    playSong();
                    // Replaces the instruction layout, so the views found by infoTest are no
                    // longer shown.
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
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }

    /**
     * This method sets the instructions
     */
    private void setInstructions() {
        //Instruction1
        Bundle args = new Bundle();
        args.putInt("title", R.string.towersOfLondonTest);
        args.putInt("instruction", R.string.cognitiveTest1_instruction1);
        Fragment fragment = new CognitiveTestInstruction1();
        fragment.setArguments(args);
        fragments.add(fragment);

        //Instruction2
        Bundle args2 = new Bundle();
        args2.putInt("title", R.string.towersOfLondonTest);
        args2.putInt("instruction", R.string.cognitiveTest1_instruction2);
        Fragment fragment2 = new CognitiveTestInstruction1();
        fragment2.setArguments(args2);
        fragments.add(fragment2);
    }

    /**
     * Shows the test screen and starts the first problem
     */
    private void start() {
        try {
            setContentView(R.layout.cognitive_test_tol);

            buttonSound = (ImageButton) findViewById(R.id.buttonSpeaker);
            buttonSound.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stopping keeps the player object. Turning music back on calls playSong,
                    // which releases that player and creates a new one with a newly picked track.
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

            pegs = new View[]{findViewById(R.id.buttonC1Peg1), findViewById(R.id.buttonC1Peg2),
                    findViewById(R.id.buttonC1Peg3)};
            for (View peg : pegs) {
                peg.setOnClickListener(clickPeg);
            }
            // Each row lists its slot views from the bottom up, the same order as the bottom,
            // middle and top array that drawState builds.
            balls = new ImageView[][]{
                    {(ImageView) findViewById(R.id.imageC1Ball11), (ImageView) findViewById(R.id.imageC1Ball12),
                            (ImageView) findViewById(R.id.imageC1Ball13)},
                    {(ImageView) findViewById(R.id.imageC1Ball21), (ImageView) findViewById(R.id.imageC1Ball22)},
                    {(ImageView) findViewById(R.id.imageC1Ball31)}};
            goalBalls = new ImageView[][]{
                    {(ImageView) findViewById(R.id.imageC1Goal11), (ImageView) findViewById(R.id.imageC1Goal12),
                            (ImageView) findViewById(R.id.imageC1Goal13)},
                    {(ImageView) findViewById(R.id.imageC1Goal21), (ImageView) findViewById(R.id.imageC1Goal22)},
                    {(ImageView) findViewById(R.id.imageC1Goal31)}};

            feedback = (ImageView) findViewById(R.id.ivFeedback);
            tvLevel = (TextView) findViewById(R.id.textLevelUpper);
            tvMoves = (TextView) findViewById(R.id.tvMoves);

            // Raises nTrial from 0 to 1 and so loads problems[0].
            nextTrial();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    private void nextTrial() {
        // Hides the tick or cross left by the previous problem before the pause.
        feedback.setVisibility(View.INVISIBLE);
        nTrial++;
        setNewTrial();
    }

    /**
     * nTrial has already been incremented, so the test ends once it exceeds nMaxTrials. Otherwise
     * the next problem is drawn after a 250 ms pause and its clock starts.
     */
    private void setNewTrial() {

        // Example: after the twelfth problem, nextTrial raises nTrial to 13, which is greater than
        // 12, so the stored rows are written and the end screen is shown.
        if (nTrial > nMaxTrials) {
            if (preferences.getCognitiveStorage()) {
                writeFile(getFilenameExercise(), header, "cognitive", "", "");
            }
            finishTest();
            return;
        }

        timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS, TIME_MILLISECONDS_TRANSITIONS) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // A copy, so moves never change the problem table
                current = new TowerStacks(problems[nTrial - 1][0]);
                // The goal is only read and compared, so the table entry is used directly.
                goal = problems[nTrial - 1][1];
                selectedPeg = -1;
                numberOfMoves = 0;
                isCorrect = false;
                isTimeOut = false;
                isLevelCompleted = false;

                // Example: the third problem shows "3/12" after the level label.
                tvLevel.setText(getString(R.string.level) + ": " + nTrial + "/" + nMaxTrials);
                Utilities.setFont(tvLevel, "Montserrat-Light.ttf", TowersOfLondonTest.this);
                drawState(goal, goalBalls);
                drawProblem();

                // Timing starts after the pause and the drawing, so the 250 ms transition is not
                // counted in the solution time.
                startTime = System.currentTimeMillis();
                initCountdown();
            }
        }.start();
    }

    /**
     * A problem not solved within MAX_REACTION_TRIAL_TIME is an error, logged with the full time.
     */
    private void initCountdown() {
        // The tick interval equals the whole duration, so only onFinish does anything.
        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                endProblem(true);
            }
        }.start();
    }

    /**
     * Scores the problem, records its row and shows the feedback. Only a solution in the minimum
     * number of moves is correct; the solution time is the reaction time.
     */
    private void endProblem(boolean timeOut) {
        // Set first so that any further taps are ignored while the feedback plays.
        isLevelCompleted = true;
        isTimeOut = timeOut;
        // Example: problem 3 has minMoves[2] = 3. Solving it in 4 moves leaves isCorrect false and
        // adds an error, even though the goal was reached.
        isCorrect = !timeOut && numberOfMoves == minMoves[nTrial - 1];
        if (timeOut) {
            solutionTime = MAX_REACTION_TRIAL_TIME;
        } else {
            solutionTime = System.currentTimeMillis() - startTime;
        }

        if (isCorrect) {
            totalCorrect++;
        } else {
            totalErrors++;
        }
        // Timeouts add the full 60000 ms, which raises the mean time.
        totalTimes.add((double) solutionTime);
        // Must come after the fields above are set, since the row reads them.
        getTestResult();
        updateFeedback(isCorrect);
    }

    /**
     * Any index other than 0 or 1 gives peg p2.
     */
    private PS getPeg(TowerStacks state, int peg) {
        if (peg == 0) {
            return state.p0;
        }
        if (peg == 1) {
            return state.p1;
        }
        return state.p2;
    }

    private int countBalls(PS peg) {
        int n = 0;
        // Counts the non-null slots. A peg holding balls 1 and 3 counts 2.
        for (Integer ball : new Integer[]{peg.bottom, peg.middle, peg.top}) {
            if (ball != null) {
                n++;
            }
        }
        return n;
    }

    /**
     * Puts each ball's colour on its slot view; empty slots are cleared.
     */
    private void drawState(TowerStacks state, ImageView[][] slots) {
        for (int peg = 0; peg < slots.length; peg++) {
            PS ps = getPeg(state, peg);
            Integer[] stack = {ps.bottom, ps.middle, ps.top};
            for (int slot = 0; slot < slots[peg].length; slot++) {
                // Ball numbers 1 to 3 map to colours[0] to colours[2]. Resource 0 clears the slot.
                // For the one-slot peg only the bottom value is read.
                slots[peg][slot].setBackgroundResource(stack[slot] == null ? 0 : colours[stack[slot] - 1]);
            }
        }
    }

    /**
     * Draws the player's pegs with the picked one highlighted, and the moves made so far.
     */
    private void drawProblem() {
        drawState(current, balls);
        for (int peg = 0; peg < pegs.length; peg++) {
            // The picked peg is grey and the others are white.
            pegs[peg].setBackgroundColor(getResources().getColor(peg == selectedPeg ? R.color.Grey : R.color.White));
        }
        // Example: the first problem starts at "0/2" and shows "1/2" after one move. The count may
        // rise above the minimum.
        tvMoves.setText(getString(R.string.cognitiveTest1_moves) + ": " + numberOfMoves + "/" + minMoves[nTrial - 1]);
        Utilities.setFont(tvMoves, "Montserrat-Light.ttf", this);
    }

    private void updateFeedback(boolean result) {
        if (result) {
            feedback.setImageResource(R.drawable.green_tick);
            tones.ackBeep();
        } else {
            feedback.setImageResource(R.drawable.red_cross);
            tones.nackBeep();
        }
        feedback.setVisibility(View.VISIBLE);
        // The animation listener set in onCreate calls nextTrial when this animation ends.
        feedback.startAnimation(anim);
    }

    private void finishTest() {
        try {
            // The player is stopped, not released. onDestroy or the next playSong releases it.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            // No problem is running any more: leaving now writes nothing
            current = null;
            // The two orientations use different end layouts, and the code below expects both to
            // hold the same view ids.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.activity_end_test);
            } else {
                setContentView(R.layout.activity_end_cognitive);
            }
            // The image and message compare with the stored results before updateLastResults
            // overwrites the last ones.
            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            TextView message = (TextView) findViewById(R.id.tvFinalMessage);
            // Must run after getFeedbackImage, because getFeedbackMessage overwrites the best
            // values that the award image compares against.
            message.setText(getFeedbackMessage());
            Utilities.setFont(message, "Montserrat-Light.ttf", this);

            // Called only after both comparisons, so the "last" values they read still belong to
            // the previous run.
            updateLastResults();

            Button again = (Button) findViewById(R.id.buttonNewOrNextTest);
            again.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(again, "Montserrat-Light.ttf", this);
            again.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), TowersOfLondonTest.class);
                    // Passes the mode on, since checkIsScheduled reads it from the new activity's
                    // intent.
                    intent.putExtra("isScheduled", isScheduled);
                    startActivity(intent);
                    finish();
                }
            });

            Button exit = (Button) findViewById(R.id.buttonEndExit);
            exit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(exit, "Montserrat-Light.ttf", this);
            exit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Scheduled runs return to the recommendations screen and free practice
                    // returns to the exercises screen.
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
            Log.v(LOGGER_TAG, "Exception finishing activity: " + e.toString());
        }
    }

    /**
     * Appends one CSV row for the current problem to results, with columns in the order of header.
     */
    private void getTestResult() {
        String sCurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")
                .format(Calendar.getInstance().getTime());
        // Also used by onBackPressed for an unfinished problem, where isLevelCompleted is still
        // false.
        results.add(sCurrentTime + ", " + nTrial + ", " + minMoves[nTrial - 1] + ", " + numberOfMoves + ", "
                + isCorrect + ", " + isTimeOut + ", " + solutionTime + ", " + isMusic + ", "
                + isLevelCompleted + ", " + isScheduled + "\r\n");
    }

    /**
     * File name is "C1_" + yyyy_MM_dd_HH_mm_ss + "_TowersOfLondon.csv"
     */
    private String getFilenameExercise() {
        String sCurrentTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());
        // Second-level precision, so two files written within the same second get the same name.
        return "C1_" + sCurrentTime + "_" + test;
    }

    private float getMeanTime() {
        // Copies the boxed list into a double array for Statistics. An empty list is possible only
        // if the run never finished a problem.
        double[] values = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++) {
            values[i] = totalTimes.get(i);
        }
        return (float) new Statistics(values).getMean();
    }

    /**
     * Diploma if the correct count, errors or mean solution time beats the last run; award, which
     * takes precedence, if any beats the stored best.
     */
    private int getFeedbackImage() {
        // Clap is kept when no total beats either the last or the best run.
        int code = R.drawable.clap;
        float lastMRT = getMeanTime();

        // A single better figure is enough. Example: 9 correct after 8 last time gives a diploma,
        // even if the errors and time got worse.
        if (totalCorrect > preferences.getLastCorrectResultToL()
                || totalErrors < preferences.getLastErrorsResultToL()
                || lastMRT < preferences.getLastMRTResultToL()) {
            code = R.drawable.icon_diploma;
        }

        // Strict comparisons, so only an improvement on the best gives the award.
        if (totalCorrect > preferences.getBestCorrectResultToL()
                || totalErrors < preferences.getBestErrorsResultToL()
                || lastMRT < preferences.getBestMRTResultToL()) {
            code = R.drawable.icon_award;
        }
        return code;
    }

    /**
     * Stores the best results; "new record" wins over "new best result". Ties count as records.
     */
    private String getFeedbackMessage() {
        // This is the plain end message when no comparison below succeeds.
        String result = getResources().getString(R.string.endTestMessage);
        float lastMRT = getMeanTime();

        if (totalCorrect > preferences.getLastCorrectResultToL()
                || totalErrors < preferences.getLastErrorsResultToL()
                || lastMRT < preferences.getLastMRTResultToL()) {
            result = getResources().getString(R.string.feedback_newBestResult);
        }

        // These checks run after the "new best result" check and use >= and <=, so matching a best
        // value also counts. Each one that succeeds stores the new best and makes the message "new
        // record".
        if (totalCorrect >= preferences.getBestCorrectResultToL()) {
            preferences.setBestCorrectResultToL(totalCorrect);
            result = getResources().getString(R.string.feedback_newRecord);
        }
        if (totalErrors <= preferences.getBestErrorsResultToL()) {
            preferences.setBestErrorsResultToL(totalErrors);
            result = getResources().getString(R.string.feedback_newRecord);
        }
        // Example: a mean of 12000 ms against a stored best of 15000 ms stores 12000 and returns
        // "new record".
        if (lastMRT <= preferences.getBestMRTResultToL()) {
            preferences.setBestMRTResultToL(lastMRT);
            result = getResources().getString(R.string.feedback_newRecord);
        }
        return result;
    }

    private void updateLastResults() {
        // This run becomes the "last" run that the next run is compared with.
        preferences.setLastCorrectResultToL(totalCorrect);
        preferences.setLastErrorsResultToL(totalErrors);
        preferences.setLastMRTResultToL(getMeanTime());
    }

    /**
     * Plays a random cognitive track in a loop at half volume.
     */
    private void playSong() {
        // Releases any earlier player so that turning the sound off and on does not leave players
        // running.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        String[] songs = Constants.Music.cognitiveMusic;
        // Each call picks a track at random, so the same track may repeat.
        String song = songs[new Random().nextInt(songs.length)];
        // getIdentifier gets no default type, so each entry in cognitiveMusic must include its
        // resource type as well as its name.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * One filled circle for the current page and an empty one for each other page.
     */
    private void setDots(int position) {
        // Example: with two pages and position 1, the text is an empty circle followed by a filled
        // one.
        String dots = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                dots += " \u25CF ";
            } else {
                dots += " \u25CB ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Repeats the spoken instruction for the given page.
     */
    private void setVoiceMessages(int position) {
        speak.silence();
        // Only pages 0 and 1 have speech. Any other position just leaves speech silenced.
        if (position == 0) {
            speak.speakFlush(getResources().getString(R.string.cognitiveTest1_instruction1));
        }
        if (position == 1) {
            speak.speakFlush(getResources().getString(R.string.cognitiveTest1_instruction2));
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in setInstructions, whose arguments carry the title and
            // text of each page.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Updates the position first, so that Repeat and the Last and Next buttons use the
            // page now shown.
            setDots(position);
            currentInstructionPosition = position;
            setVoiceMessages(position);
            // Last is hidden on the first page and Next on the final one, matching the bounds
            // checks in their click handlers.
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

            // Reaching the last page marks the instructions as viewed and enables Start
            if (!preferences.getInstructionsToLViewed() && position == fragments.size() - 1) {
                preferences.setInstructionsToLViewed(true);
                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timers stops their onFinish from loading a problem or scoring a timeout
        // after the activity is gone.
        if (trialTimer != null) {
            trialTimer.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        speak.shutdown();
        // Releases the player and clears the field, so onBackPressed and finishTest skip it
        // afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        speak.shutdown();
        tones.stopTone();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // Leaving mid-test records the problem in progress and writes the rows so far
        if (current != null) {
            // A problem already scored by endProblem has its row stored, so only an unfinished one
            // adds a row here, with its elapsed time so far.
            if (!isLevelCompleted) {
                solutionTime = System.currentTimeMillis() - startTime;
                getTestResult();
            }
            // current is null before the first problem and after finishTest, so nothing is written
            // from the instructions or the end screen.
            if (preferences.getCognitiveStorage()) {
                writeFile(getFilenameExercise(), header, "cognitive", "", "");
            }
        }

        Intent i;
        if (isScheduled) {
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            i = new Intent(getApplicationContext(), GamesMenu.class);
        }
        // Clears the activities above the target in the task. The EXIT extra asks the target to
        // finish itself if it checks that extra, as infoTest does here.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
}
