/*
 * Runs a timed picture exercise in which a row of four images has one blank slot, and the user
 * fills it by tapping one of two or four option buttons. A two-slide instruction pager comes
 * first, and its start button unlocks once the last slide has been seen. Trials then run in blocks
 * of four, sixteen trials in all. Each answer or 30-second time-out starts a feedback animation
 * whose end callback calls nextTrial, and that callback is the only way the test moves on. At each
 * block boundary the block's counts and reaction times become one CSV row and the difficulty (1 to
 * 4) moves up or down, which also swaps between the two-option and four-option layouts; at the end
 * the rows are written to a file and the session totals are compared with the last and best
 * results in Preferences to pick the closing image and message.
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
import hoop.hooppremium.fragments.CognitiveTestInstruction5;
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
 * speak, tones, results and writeFile are used here but not declared in this class, so they come
 * from SoundFeedbackActivity or its ancestors. The state below is changed from click, timer and
 * animation callbacks, which are all created on the main thread.
 */
public class CompleteTheSerieTest extends SoundFeedbackActivity implements View.OnClickListener {

    //region CLASS VARIABLES

    //User Interface variables
    private Button buttonBack, buttonOption1, buttonOption2, buttonOption3, buttonOption4;
    private Button buttonLastPage, buttonNextPage, buttonRepeat, buttonStart;
    private ImageView imageView1, imageView2, imageView3, imageView4, feedback;
    private TextView tvLevel, tvDots;
    private ImageButton buttonSound;
    /**
     * Built in onCreate and shared by every trial; its listener locks the options while feedback
     * shows and calls nextTrial when it ends.
     */
    private AnimationSet anim;

    //Instructions slides
    private ArrayList<Fragment> fragments;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Index of the visible instruction slide; opcl updates it, and the repeat and previous/next
     * buttons read it.
     */
    private int currentInstructionPosition = 0;

    //Temporal variables
    private double startTime;
    /**
     * Limits the current trial to MAX_REACTION_TRIAL_TIME; a tap, a new countdown, finishTest and
     * onDestroy all cancel it.
     */
    private CountDownTimer trialTimer;
    /**
     * Short delay timer that draws each new trial after TIME_MILLISECONDS_TRANSITIONS.
     */
    private CountDownTimer timer;
    /**
     * Drawable resource id of the hidden image, not a button position; clickOption compares the
     * tapped option's drawable id with it. It is -1 before the first trial.
     */
    private int correctAnswer;

    //Info
    private String LOGGER_TAG = "LOGGER_TAG CompleteTheSerieTest:", test = "CompleteTheSerie.csv",
            header = "Timestamp, level difficulty, number of taps, number of errors, number of timeOuts," +
                    " mean reaction time (s), STD reaction time (s), max reaction time (s), min reaction time (s)," +
                    " is music, level completed,is scheduled" + "\r\n";
    /**
     * Besides limiting a trial, this value is stored as the reaction time of a time-out, so every
     * time-out adds 30000 ms to the block's statistics.
     */
    public final int MAX_REACTION_TRIAL_TIME = 30 * 1000;//30 seconds (in milliseconds)
    /**
     * Pause between the end of feedback and drawing the next board.
     */
    public final int TIME_MILLISECONDS_TRANSITIONS = 250;
    /**
     * timeBetweenTaps holds reaction times in milliseconds for the current block only and stays
     * null until the start button is tapped, which is how the back handlers tell whether the test
     * has begun; totalTimes collects every block's times for the end-of-test figures.
     */
    private ArrayList<Double> timeBetweenTaps, totalTimes;
    private Preferences preferences;
    /**
     * isMusic is written into each CSV row; isLevelCompleted is true for rows closed at a block
     * boundary and false for rows written on an early exit; resultsWritten is set by finishTest so
     * that a back press afterwards writes nothing more.
     */
    private boolean isMusic, isScheduled = false, isLevelCompleted, resultsWritten;
    private MediaPlayer mediaPlayer;

    //Exercise
    private int
            numberOfCorrects, numberOfErrors, numberOfTimeOuts, numberOfCorrectsInLevel,
            level, nMaxLevel = 4, levelDifficulty = 1, nConsecutivesPerLevel, nTrial, nMaxTrials = 16,
            currentSerie, indexInvisibility, totalCorrect, totalErrors;
    /**
     * level is the trial's position inside its block (1 to nMaxLevel), nTrial counts trials across
     * the whole test up to nMaxTrials, levelDifficulty (1 to 4) picks the table and layout,
     * currentSerie is the chosen row and indexInvisibility the hidden slot. elements holds the
     * four shown drawables in slot order, and options_2 and options_4 hold the drawables behind
     * the buttons, index i belonging to button i+1.
     */
    private int[] elements, options_4, options_2; //store the items in invisibility test

    /**
     * Row indices already used in the current block; it is cleared at every block boundary, so a
     * row can come back only in a later block.
     */
    private ArrayList<Integer> lastTypes;

    /**
     * Difficulty 1 with ten rows: each pair is shown as an ABAB series, and both images are the
     * options.
     */
    private int[][] level1 = new int[][]{//2options, 2 series repeated
            {R.drawable.fish0, R.drawable.fish1},
            {R.drawable.watermelon0, R.drawable.watermelon1},
            {R.drawable.pisatower, R.drawable.bigben},
            {R.drawable.icecream, R.drawable.cake},
            {R.drawable.apple, R.drawable.orange},
            {R.drawable.pyramid0, R.drawable.pyramid1},
            {R.drawable.bikini0, R.drawable.swimsuit},
            {R.drawable.burger, R.drawable.salad},
            {R.drawable.football, R.drawable.basketball},
            {R.drawable.violin, R.drawable.piano}};

    /**
     * Difficulty 2: two of the four images in a row form the ABAB series, and all four are the
     * options.
     */
    private int[][] level2 = new int[][]{//4options, 1 serie by item
            {R.drawable.bigben, R.drawable.londonbridge, R.drawable.eiffeltower, R.drawable.pisatower},
            {R.drawable.watermelon0, R.drawable.watermelon1, R.drawable.watermelon2, R.drawable.watermelon3},
            {R.drawable.bikini0, R.drawable.bikini1, R.drawable.swimsuit, R.drawable.flipflop},
            {R.drawable.cocktail0, R.drawable.cocktail1, R.drawable.cocktail2, R.drawable.cocktail3},
            {R.drawable.daisy, R.drawable.rose, R.drawable.tulip, R.drawable.sunflower},
            {R.drawable.pig, R.drawable.cow, R.drawable.cat, R.drawable.dog}};

    /**
     * Difficulty 3: each row splits into the pairs (0,1) and (2,3), the series mixes one image
     * from each, and all four images are the options.
     */
    private int[][] level3 = new int[][]{//4options, 3 series by item, the sub-item in serie1 and serie2 should be random
            {R.drawable.germany, R.drawable.spain, R.drawable.france, R.drawable.italy},
            {R.drawable.guitar, R.drawable.ukelele, R.drawable.saxo, R.drawable.trumpet},
            {R.drawable.cat, R.drawable.dog, R.drawable.octopus, R.drawable.littlefish},
            {R.drawable.orange, R.drawable.cherry, R.drawable.pepper, R.drawable.carrot},
            {R.drawable.palm, R.drawable.tree, R.drawable.rose, R.drawable.tulip},
            {R.drawable.hotdog, R.drawable.burger, R.drawable.softdrink, R.drawable.orange}};

    /**
     * Difficulty 4: the first four entries are shown in stored order and the last four are the
     * options. In every row the second half holds the same four drawables reordered, so the hidden
     * fourth image is always among the options.
     */
    private int[][] level4 = new int[][]{//4options, 6 series by items
            {R.drawable.watermelon0, R.drawable.watermelon1, R.drawable.watermelon2, R.drawable.watermelon3,
                    R.drawable.watermelon0, R.drawable.watermelon1, R.drawable.watermelon2, R.drawable.watermelon3},
            {R.drawable.salad, R.drawable.meat, R.drawable.apple, R.drawable.coffee,
                    R.drawable.salad, R.drawable.apple, R.drawable.coffee, R.drawable.meat},
            {R.drawable.dice3, R.drawable.dice2, R.drawable.dice5, R.drawable.dice1,
                    R.drawable.dice5, R.drawable.dice1, R.drawable.dice3, R.drawable.dice2},
            {R.drawable.beer, R.drawable.cake, R.drawable.coffee, R.drawable.icecream,
                    R.drawable.icecream, R.drawable.beer, R.drawable.cake, R.drawable.coffee},
            {R.drawable.bigben, R.drawable.triumpharc, R.drawable.pisatower, R.drawable.alcalaport,
                    R.drawable.alcalaport, R.drawable.triumpharc, R.drawable.pisatower, R.drawable.bigben},
            {R.drawable.egg, R.drawable.littlechicken, R.drawable.chicken, R.drawable.cock,
                    R.drawable.egg, R.drawable.littlechicken, R.drawable.chicken, R.drawable.cock}
    };

    //endregion

    //region INITIALIZE EXERCISE
    public CompleteTheSerieTest() {
        // -1 for currentSerie and indexInvisibility means no row and no hidden slot are chosen
        // yet; the start button resets the counters again before the first trial.
        timeBetweenTaps = null;
        totalTimes = null;
        lastTypes = null;
        isLevelCompleted = false;
        level = 0;
        nConsecutivesPerLevel = 0;
        nTrial = 0;
        trialTimer = null;
        timer = null;
        totalCorrect = 0;
        totalErrors = 0;

        numberOfCorrects = 0;
        numberOfErrors = 0;
        numberOfTimeOuts = 0;
        numberOfCorrectsInLevel = 0;
        currentSerie = -1;
        indexInvisibility = -1;
        elements = new int[4];
        options_4 = new int[4];
        options_2 = new int[2];
    }

    /**
     * Shows the instruction pager with its dots, spoken text and navigation, and wires the start
     * button that resets all counters and begins the first block.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_cognitive);

            //Repeat
            buttonRepeat = findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            // Replays the spoken text of whichever slide is showing.
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setVoiceMessages(currentInstructionPosition);
                }
            });

            //Ends instructions
            if (getIntent().getBooleanExtra("EXIT", false)) {
                // An intent carrying EXIT=true closes the activity; the back handlers below send
                // that same extra with their return intents.
                finish();
            }

            //Dots
            tvDots = findViewById(R.id.tvDots);

            //Initialize the slide view
            mPager = findViewById(R.id.pager);
            // The listener keeps the dots, the slide position, the navigation buttons and the
            // start lock in step with swipes as well as button taps.
            mPager.addOnPageChangeListener(opcl);
            // setInstructions must fill this list before the adapter is created and before setDots
            // runs, because both read its size.
            fragments = new ArrayList<Fragment>();

            //Set the instructions in each slide
            setInstructions();

            //Initialize adapter
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            // From here on getItem and getCount serve the fragments built in setInstructions.
            mPager.setAdapter(mPagerAdapter);

            //Set dots
            setDots(0);

            //Set and say the first instruction
            speak.speakFlush(getResources().getString(R.string.cognitiveTest3_instruction1));

            //Button last page
            buttonLastPage = findViewById(R.id.buttonLastPage);
            // Hidden on slide 0 because there is no earlier slide; onPageSelected toggles it after
            // that.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bounds check keeps the index inside the list. setDots is called here and
                    // again by onPageSelected once the pager moves.
                    if (currentInstructionPosition > 0) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            //Button next page
            buttonNextPage = findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops at the last slide, fragments.size() - 1; with two slides that is index
                    // 1.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null)
                            speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            //Button start task
            buttonStart = findViewById(R.id.buttonStart);

            // Created here, before any other method reads it; the start lock, the end-of-test
            // comparisons and the storage check in onBackPressed all use this instance.
            preferences = new Preferences(this);
            //If the instructions for this task has not been already viewed just disable button
            if (!preferences.getInstructionsC3Viewed()) {
                // The start button stays disabled and grey until the last slide has been seen
                // once; onPageSelected lifts the lock and saves the flag, so later visits open
                // with it enabled.
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            } else {
                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            }

            // Resets every per-block and per-test counter. level 0 makes startFirstLevel call
            // nextTrial, which moves to nTrial 1 and level 1 for the first board.
            buttonStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Start task
                    speak.silence();
                    // A non-null timeBetweenTaps now marks the test as started for the back
                    // handlers.
                    timeBetweenTaps = new ArrayList<Double>();
                    numberOfCorrects = 0;
                    numberOfErrors = 0;
                    numberOfTimeOuts = 0;
                    lastTypes = new ArrayList<>();
                    correctAnswer = -1;
                    level = 0;
                    nConsecutivesPerLevel = 0;
                    numberOfCorrectsInLevel = 0;
                    nTrial = 0;

                    isMusic = true;
                    if (isMusic)
                        playSong();

                    // -1 means no row is chosen yet; setRandomSerie sets it for the first trial.
                    currentSerie = -1;

                    totalCorrect = 0;
                    totalErrors = 0;
                    // Totals start empty here and grow once per block through updateTotalResults.
                    totalTimes = new ArrayList<Double>();

                    // The first block always uses difficulty 1 and the two-option layout.
                    startFirstLevel();

                }
            });
        } catch (Exception e) {
            // A failure while building the screen is only logged, and the activity stays on
            // whatever was already set up.
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Boolean.valueOf gives true only for the text "true" in any letter case; the result chooses
     * where the back and exit buttons return and fills the last CSV column.
     */
    private void checkIsScheduled() {
        Bundle extras = getIntent().getExtras();
        isScheduled = Boolean.valueOf(extras.get("isScheduled").toString());
    }

    /**
     * Builds the two instruction slides: the first has a title, one text and an image, the second
     * a text above and below an image. setVoiceMessages reads the matching strings aloud for each
     * slide.
     */
    private void setInstructions() {
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.cognitiveTest3);
        bundle.putInt("instruction", R.string.cognitiveTest3_instruction1);
        bundle.putInt("image", R.drawable.c3instruction1);
        CognitiveTestInstruction4 fragment = new CognitiveTestInstruction4();
        fragment.setArguments(bundle);

        bundle = new Bundle();
        bundle.putInt("title", R.string.cognitiveTest3);
        bundle.putInt("upperInstruction", R.string.cognitiveTest3_instruction2);
        bundle.putInt("image", R.drawable.c3instruction2);
        bundle.putInt("bottomInstruction", R.string.cognitiveTest3_instruction3);
        CognitiveTestInstruction5 fragment2 = new CognitiveTestInstruction5();
        fragment2.setArguments(bundle);

        fragments.add(fragment);
        fragments.add(fragment2);
    }

    /**
     * Loads the two-option layout for the current orientation and rebinds every view field, since
     * setContentView replaces the whole view hierarchy. buttonOption3 and buttonOption4 are not
     * rebound here, and the animation listener touches them only when levelDifficulty is above 1.
     */
    private void startFirstLevel() {
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.cognitive_test_3_2options_v);
            } else {
                setContentView(R.layout.cognitive_test_3_2options_h);
            }

            buttonBack = findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            // Stops speech, tones and music, records a partial row if the test has begun, and
            // returns with the back stack cleared above the destination.
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speak != null)
                        speak.shutdown();
                    if (tones != null)
                        tones.stopTone();
                    if(mediaPlayer!=null)
                        mediaPlayer.stop();

                    //Flag to check if it was ok to get results
                    isLevelCompleted = false;
                    // timeBetweenTaps is null only before the start button, so no row is made for
                    // a test that never began.
                    if (timeBetweenTaps != null) {
                        getTestResult();
                    }
                    Intent returnIntent;
                    // Scheduled sessions go back to RecommendationsActivity; others go to
                    // GamesMenu.
                    if (isScheduled)
                        returnIntent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        returnIntent = new Intent(getApplicationContext(), GamesMenu.class);

                    // CLEAR_TOP removes activities above an existing instance of the destination,
                    // and EXIT=true goes along with it.
                    returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    returnIntent.putExtra("EXIT", true);
                    startActivity(returnIntent);
                    finish();
                }
            });

            //Speaker Button
            buttonSound = findViewById(R.id.buttonSpeaker);
            // The icon shows the current state. Turning sound back on calls playSong, which starts
            // a newly chosen random track instead of resuming the stopped one.
            buttonSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMusic) {
                        buttonSound.setBackgroundResource(R.drawable.silence);
                        if(mediaPlayer!=null)
                            mediaPlayer.stop();
                        isMusic = false;
                    } else {
                        buttonSound.setBackgroundResource(R.drawable.sound);
                        playSong();
                        isMusic = true;
                    }
                }
            });

            imageView1 = findViewById(R.id.imageC3Serie1);
            imageView2 = findViewById(R.id.imageC3Serie2);
            imageView3 = findViewById(R.id.imageC3Serie3);
            imageView4 = findViewById(R.id.imageC3Serie4);

            buttonOption1 = findViewById(R.id.buttonC3Option1);
            // Both option buttons share clickOption, which tells them apart by view id.
            buttonOption1.setOnClickListener(this.clickOption);

            buttonOption2 = findViewById(R.id.buttonC3Option2);
            buttonOption2.setOnClickListener(this.clickOption);

            // The tick or cross image driven by updateFeedback and the shared animation.
            feedback = findViewById(R.id.ivFeedback);
            tvLevel = findViewById(R.id.textLevelUpper);
            Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);

            // level is 0 only when the test starts. When the difficulty falls back to 1 mid-test,
            // nextTrial, which switched the layout, draws the next trial itself.
            if (level == 0)
                nextTrial();

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Loads the four-option layout and rebinds the views. It never calls nextTrial itself, because
     * its only caller is setDifficultyLevel inside nextTrial, which draws the trial right after.
     * The font of tvLevel is set by setLevelText on each trial.
     */
    private void startNextLevels() {
        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.cognitive_test_3_4options_v);
            } else {
                setContentView(R.layout.cognitive_test_3_4options_h);
            }

            buttonBack = findViewById(R.id.buttonBack);
            // Hidden in this layout, so at difficulty 2 to 4 the test is left through the system
            // back key.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speak != null)
                        speak.shutdown();

                    //Flag to check if it was ok to get results
                    isLevelCompleted = false;
                    // timeBetweenTaps is already set here because this layout is loaded only
                    // mid-test.
                    getTestResult();

                    Intent returnIntent;
                        returnIntent = new Intent(getApplicationContext(), ExercisesActivity.class);

                    returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    returnIntent.putExtra("EXIT", true);
                    startActivity(returnIntent);
                    finish();
                }
            });

            //Speaker Button
            buttonSound = findViewById(R.id.buttonSpeaker);
            buttonSound.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMusic) {
                        buttonSound.setBackgroundResource(R.drawable.silence);
                        if(mediaPlayer!=null)
                            mediaPlayer.stop();
                        isMusic = false;
                    } else {
                        buttonSound.setBackgroundResource(R.drawable.sound);
                        playSong();
                        isMusic = true;
                    }
                }
            });

            imageView1 = findViewById(R.id.imageC3Serie1);
            imageView2 = findViewById(R.id.imageC3Serie2);
            imageView3 = findViewById(R.id.imageC3Serie3);
            imageView4 = findViewById(R.id.imageC3Serie4);

            buttonOption1 = findViewById(R.id.buttonC3Option1);
            buttonOption1.setOnClickListener(this.clickOption);

            buttonOption2 = findViewById(R.id.buttonC3Option2);
            buttonOption2.setOnClickListener(this.clickOption);

            buttonOption3 = findViewById(R.id.buttonC3Option3);
            buttonOption3.setOnClickListener(this.clickOption);

            buttonOption4 = findViewById(R.id.buttonC3Option4);
            buttonOption4.setOnClickListener(this.clickOption);

            feedback = findViewById(R.id.ivFeedback);

            tvLevel = findViewById(R.id.textLevelUpper);
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    //endregion

    private void setDifficultyLevel() {
        //Set the difficulty depending on the corrects in the last level
        if (levelDifficulty != 4) {
            // After each block of four trials, 3 or 4 correct answers raise the difficulty by one,
            // up to 4. For example, difficulty 2 with 3 correct becomes 3.
            if (numberOfCorrectsInLevel >= 3)
                levelDifficulty++;
        }
        // 0 or 1 correct lowers it by one, down to 1, and exactly 2 keeps it. The two rules need
        // at least 3 and at most 1 correct, so only one can fire: difficulty 2 with 1 correct
        // becomes 1 and loads the two-option layout below.
        if (levelDifficulty != 1) {
            if (numberOfCorrectsInLevel <= 1)
                levelDifficulty--;
        }

        //Start next level
        if (levelDifficulty == 1)
            startFirstLevel();
        else
            startNextLevels();
    }

    /**
     * Moves to the next trial. When level reaches nMaxLevel (4) the block is closed first, so
     * trial 4 is followed by a row, a difficulty change and a reset that make nTrial 5 start with
     * level 1.
     */
    private void nextTrial() {
        feedback.setVisibility(View.INVISIBLE);
        //Check if the current level is complete and get results would be stored to load more cognitive test results
        if (level >= nMaxLevel) {
            // getTestResult runs before setDifficultyLevel and before the counters are cleared, so
            // the row holds the difficulty the block was played at and that block's counts.
            isLevelCompleted = true;
            getTestResult();
            // This swaps the layout now, so the view fields that setNewTrial draws into already
            // belong to the new screen.
            setDifficultyLevel();

            //Initialize variables used for each level
            nConsecutivesPerLevel = 0;
            numberOfCorrectsInLevel = 0;
            numberOfCorrects = 0;
            numberOfErrors = 0;
            numberOfTimeOuts = 0;
            // Clearing lastTypes lets rows be used again. The old reaction times are already
            // copied into totalTimes by updateTotalResults, so a new list is safe.
            lastTypes = new ArrayList<>();
            timeBetweenTaps = new ArrayList<Double>();
            // Set to 0 so the increment below makes it 1 for the block's first trial.
            level = 0;

            currentSerie = -1;
            elements = new int[4];
            options_4 = new int[4];
            options_2 = new int[2];
        }
        //Initialise new trial
        nTrial++;
        // nTrial counts on across blocks while level restarts each block.
        level++;

        // Drawing happens after a short delay inside setNewTrial.
        setNewTrial();
    }

    private void setNewTrial() {
        // After the fourth block's sixteenth trial, nextTrial has written its row and raised
        // nTrial to 17, which ends the test here without drawing a board.
        if (nTrial > nMaxTrials) {
            finishTest();
            return;
        }

        // A single-tick delay timer. Its onFinish draws in a fixed order: pick the row, build the
        // series, show it with one slot blank (which sets correctAnswer), build and show the
        // options, stamp the start time, then start the 30-second limit. Each step reads what the
        // one before it set.
        timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS, TIME_MILLISECONDS_TRANSITIONS) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                int b = levelDifficulty;
                setLevelText();
                setRandomSerie();
                setSerieElements();
                putSerieElements();
                setSerieOptions();
                putSerieOptions();
                // Stamped after drawing, so the reaction time leaves out the transition delay.
                startTime = System.currentTimeMillis();
                initCountdown();
            }
        }.start();
    }

    //Choose randomly the series and check if a series it has not been done yet in this level
    private void setRandomSerie() {
        // Picks a random row of the current difficulty's table. A row already used in the block
        // causes another draw by recursion; a block has four trials and the smallest table has six
        // rows, so an unused row is always left.
        int max;
        if (levelDifficulty == 1)
            max = new Random().nextInt(level1.length);
        else if (levelDifficulty == 2)
            max = new Random().nextInt(level2.length);
        else if (levelDifficulty == 3)
            max = new Random().nextInt(level3.length);
        else
            max = new Random().nextInt(level4.length);

        if (lastTypes.contains(max)) {
            setRandomSerie();
        } else if (lastTypes.size() == level - 1) {
            lastTypes.add(max);
            currentSerie = max;
        }
    }

    private void setSerieElements() {
        int rand;
        if (levelDifficulty == 1) {
            // Difficulty 1: the shuffled pair repeats as ABAB, for example {fish1, fish0, fish1,
            // fish0}.
            int[] randomArray = new int[]{level1[currentSerie][0], level1[currentSerie][1]};
            shuffleArray(randomArray);
            elements = new int[]{randomArray[0], randomArray[1], randomArray[0], randomArray[1]};
        }

        if (levelDifficulty == 2) {
            // Difficulty 2: the four are shuffled and the first two repeat as ABAB, so the other
            // two images appear only among the options.
            int[] randomArray = new int[]{level2[currentSerie][0], level2[currentSerie][1],
                    level2[currentSerie][2], level2[currentSerie][3]};
            shuffleArray(randomArray);
            elements = new int[]{randomArray[0], randomArray[1], randomArray[0], randomArray[1]};
        }

        //LEVEL 3 CREATE RANDOM EVEN ELEMENTS MIXING SUBSERIES
        if (levelDifficulty == 3) {
            // Difficulty 3: rand chooses one of four arrangements of a shuffled pair A,B from
            // entries 0-1 and a shuffled pair C,D from entries 2-3.
            rand = new Random().nextInt(4);

            int[] randomArray = new int[]{level3[currentSerie][0], level3[currentSerie][1]};
            shuffleArray(randomArray);
            int[] randomArray2 = new int[]{level3[currentSerie][2], level3[currentSerie][3]};
            shuffleArray(randomArray2);

            // rand 0 gives A B C D, 1 gives C D A B, 2 gives A C B D and 3 gives C A D B.
            if (rand == 0)
                elements = new int[]{randomArray[0], randomArray[1], randomArray2[0], randomArray2[1]};
            if (rand == 1)
                elements = new int[]{randomArray2[0], randomArray2[1], randomArray[0], randomArray[1]};
            if (rand == 2)
                elements = new int[]{randomArray[0], randomArray2[0], randomArray[1], randomArray2[1]};
            if (rand == 3)
                elements = new int[]{randomArray2[0], randomArray[0], randomArray2[1], randomArray[1]};

        }

        //LEVEL 4 JUST THE ORIGINAL SERIE TWICE
        if (levelDifficulty == 4) {
            // Difficulty 4 shows the stored order as is, without shuffling.
            elements = new int[]{level4[currentSerie][0], level4[currentSerie][1],
                    level4[currentSerie][2], level4[currentSerie][3]};
        }
    }

    /**
     * Each slot first gets its image; the hidden slot is then overwritten with the white border,
     * and correctAnswer takes the drawable that was there. All four slots are made visible again
     * because onAnimationEnd hid them after the last trial.
     */
    private void putSerieElements() {
        setRandomInvisibility();

        //First Element (0)
        imageView1.setBackgroundResource(elements[0]);
        if (indexInvisibility == 0) {
            imageView1.setBackgroundResource(R.drawable.border_white);
            imageView1.setVisibility(View.VISIBLE);
            correctAnswer = elements[0];
        } else
            imageView1.setVisibility(View.VISIBLE);

        //Second Element (1)
        imageView2.setBackgroundResource(elements[1]);
        if (indexInvisibility == 1) {
            imageView2.setBackgroundResource(R.drawable.border_white);
            imageView2.setVisibility(View.VISIBLE);
            correctAnswer = elements[1];
        } else
            imageView2.setVisibility(View.VISIBLE);

        //Third Element (2)
        imageView3.setBackgroundResource(elements[2]);
        if (indexInvisibility == 2) {
            imageView3.setBackgroundResource(R.drawable.border_white);
            imageView3.setVisibility(View.VISIBLE);
            correctAnswer = elements[2];
        } else
            imageView3.setVisibility(View.VISIBLE);

        //Fourth Element (3)
        imageView4.setBackgroundResource(elements[3]);
        if (indexInvisibility == 3) {
            imageView4.setBackgroundResource(R.drawable.border_white);
            imageView4.setVisibility(View.VISIBLE);
            correctAnswer = elements[3];
        } else
            imageView4.setVisibility(View.VISIBLE);

    }

    /**
     * The options always include the hidden image: both of the pair at difficulty 1, all four
     * entries of the row at difficulties 2 and 3, and entries 4 to 7 at difficulty 4.
     */
    private void setSerieOptions() {
        if (levelDifficulty == 1)
            options_2 = new int[]{level1[currentSerie][0], level1[currentSerie][1]};
        if (levelDifficulty == 2)
            options_4 = new int[]{level2[currentSerie][0], level2[currentSerie][1],
                    level2[currentSerie][2], level2[currentSerie][3]};
        if (levelDifficulty == 3)
            options_4 = new int[]{level3[currentSerie][0], level3[currentSerie][1],
                    level3[currentSerie][2], level3[currentSerie][3]};
        if (levelDifficulty == 4)
            options_4 = new int[]{level4[currentSerie][4], level4[currentSerie][5],
                    level4[currentSerie][6], level4[currentSerie][7]};

        // Shuffled so the answer's button position changes from trial to trial; only the array for
        // the current difficulty is used.
        if (levelDifficulty == 1)
            shuffleArray(options_2);
        else
            shuffleArray(options_4);

    }

    /**
     * Button i shows option i-1, the same mapping clickOption uses to read the tapped answer.
     */
    private void putSerieOptions() {
        if (levelDifficulty == 1) {
            buttonOption1.setBackgroundResource(options_2[0]);
            buttonOption1.setVisibility(View.VISIBLE);
            buttonOption2.setBackgroundResource(options_2[1]);
            buttonOption2.setVisibility(View.VISIBLE);
        } else {
            buttonOption1.setBackgroundResource(options_4[0]);
            buttonOption1.setVisibility(View.VISIBLE);
            buttonOption2.setBackgroundResource(options_4[1]);
            buttonOption2.setVisibility(View.VISIBLE);
            buttonOption3.setBackgroundResource(options_4[2]);
            buttonOption3.setVisibility(View.VISIBLE);
            buttonOption4.setBackgroundResource(options_4[3]);
            buttonOption4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shuffles in place: each position i swaps with a random position from i to n-1. For n = 2,
     * position 0 swaps with 0 or 1 at equal odds and position 1 then swaps with itself.
     */
    private void shuffleArray(int[] ar) {
        int n = ar.length;
        for (int i = 0; i < n; i++) {
            // Math.random() lies in [0, 1), so r runs from i to n-1 inclusive.
            int r = (int) (Math.random() * (n - i)) + i;
            int rElem = ar[r];
            ar[r] = ar[i];
            ar[i] = rElem;
        }
    }

    /**
     * Difficulty 4 always hides the last slot; difficulty 3 hides the last slot except on row 0,
     * where any slot may be hidden; difficulties 1 and 2 pick any of the four slots.
     */
    private void setRandomInvisibility() {
        if (levelDifficulty == 4)
            indexInvisibility = 3;
        else if (levelDifficulty == 3 && currentSerie != 0)
            indexInvisibility = 3;
        else
            indexInvisibility = new Random().nextInt(4);
    }

    //The top text will display which is the current level
    private void setLevelText() {
        // Shows the trial count across the whole test, for example 5/16 on the first trial of the
        // second block.
        tvLevel.setText(getString(R.string.level) + ": " + nTrial + "/" + nMaxTrials);
        tvLevel.setVisibility(View.VISIBLE);
        Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);
    }

    //When finish click or this trial expires simulate a no answer
    private void initCountdown() {
        // Cancelling first keeps only one 30-second limit running at a time.
        if (trialTimer != null)
            trialTimer.cancel();

        // Interval equal to the duration, so onTick has nothing to do and only onFinish matters.
        trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME, MAX_REACTION_TRIAL_TIME) {
            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                //Update variables on screen and store on file
                numberOfTimeOuts++;
                nConsecutivesPerLevel = 0;
                // A time-out counts as a wrong answer, and updateFeedback(false) starts the
                // animation that later calls nextTrial, so the test moves on without a tap.
                timeBetweenTaps.add((double) MAX_REACTION_TRIAL_TIME);
                tones.nackBeep();
                updateFeedback(false);
                feedback.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    /**
     * Reads the drawable behind the tapped button and compares it with the hidden image. Buttons 3
     * and 4 exist only in the four-option layout, so their cases read options_4 directly.
     */
    private View.OnClickListener clickOption = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Stops the time-out so an answered trial is not also counted as timed out.
            if (trialTimer != null)
                trialTimer.cancel();

            int userAnswer = -1;

            switch (v.getId()) {
                case R.id.buttonC3Option1:
                    userAnswer = (levelDifficulty == 1) ? options_2[0] : options_4[0];
                    break;
                case R.id.buttonC3Option2:
                    userAnswer = (levelDifficulty == 1) ? options_2[1] : options_4[1];
                    break;
                case R.id.buttonC3Option3:
                    userAnswer = options_4[2];
                    break;
                case R.id.buttonC3Option4:
                    userAnswer = options_4[3];
                    break;
            }
            // Comparing resource ids means the answer is right whichever button holds the matching
            // image.
            if (userAnswer == correctAnswer) {
                numberOfCorrects++;
                nConsecutivesPerLevel++;
                numberOfCorrectsInLevel++;
                tones.ackBeep();
                updateFeedback(true);
            } else {
                numberOfErrors++;
                nConsecutivesPerLevel = 0;
                tones.nackBeep();
                updateFeedback(false);
            }

            // Milliseconds since the board was drawn, for example 1830.0.
            double endTime = System.currentTimeMillis() - startTime;
            timeBetweenTaps.add(endTime);

            // The feedback animation started above still drives the trial's end through its
            // listener.
            feedback.setVisibility(View.INVISIBLE);
        }
    };

    //region FEEDBACK
    private void updateFeedback(boolean result) {
        // Chooses the tick or cross and its tone, then starts the shared animation, whose listener
        // locks the options, shows the answer and later moves to the next trial.
        feedback.setVisibility(View.INVISIBLE);
        if (result) {
            feedback.setImageResource(R.drawable.green_tick);
            tones.ackBeep();
        } else {
            feedback.setImageResource(R.drawable.red_cross);
            tones.nackBeep();
        }

        feedback.setVisibility(View.VISIBLE);
        feedback.startAnimation(anim);
    }
    //endregion

    //region END TEST
    private void updateTotalResults() {
        // Time-outs count as errors in the totals: a block with 1 error and 1 time-out adds 2 to
        // totalErrors.
        totalCorrect += numberOfCorrects;
        totalErrors += numberOfErrors + numberOfTimeOuts;
        for (double doub : timeBetweenTaps)
            totalTimes.add(doub);
    }

    /**
     * Adds the block to the session totals first, then works out the statistics over this block's
     * reaction times only, giving one CSV row per call.
     */
    private void getTestResult() {
        updateTotalResults();
        double[] reactionTimes = new double[timeBetweenTaps.size()];
        //Calculate results
        for (int i = 0; i < timeBetweenTaps.size(); i++)
            reactionTimes[i] = timeBetweenTaps.get(i);

        Statistics timeStats = new Statistics(reactionTimes);

        StringBuilder testData = new StringBuilder();

        //Format and store in csv file
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // Locale.ENGLISH keeps the decimal point a dot, so the numbers do not add commas to the
        // comma-separated row; the values are in milliseconds.
        String meanTime = String.format(Locale.ENGLISH, "%.2f", timeStats.getMean());
        String stdTime = String.format(Locale.ENGLISH, "%.2f", timeStats.getStdDev());
        String maxTime = String.format(Locale.ENGLISH, "%.2f", timeStats.getMax());
        String minTime = String.format(Locale.ENGLISH, "%.2f", timeStats.getMin());

        // Columns follow the header order; the "number of taps" column receives the block's
        // correct-answer count.
        testData.append(timestamp + ", ").
                append(Integer.toString(levelDifficulty) + ", ").
                append(Integer.toString(numberOfCorrects) + ", ").
                append(Integer.toString(numberOfErrors) + ", ").
                append(Integer.toString(numberOfTimeOuts) + ", ").
                append(meanTime + ", ").
                append(stdTime + ", ").
                append(maxTime + ", ").
                append(minTime + ", ").
                append(isMusic + ", ").
                append(isLevelCompleted + ", ").
                append(isScheduled + "\r\n");

        // Rows build up here until writeFile stores them under the header.
        results.add(String.valueOf(testData));
    }

    /**
     * Gives a name such as C3_<yyyy_MM_dd_HH_mm_ss>_CompleteTheSerie.csv, using the time of the
     * call.
     */
    private String getFilenameExercise() {
        //Filename to store the results in the csv file
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").
                format(Calendar.getInstance().getTime());

        return "C3_" + timestamp + "_" + test;

    }

    /**
     * Checks run in rising priority and later ones overwrite the message: the end text, then new
     * best over the last session, then new record. It also saves any record value to Preferences,
     * so finishTest calls it after getFeedbackImage.
     */
    private String getFeedbackMessage() {
        //Depending on the accumulative score it will show some of the next messages
        String message = getResources().getString(R.string.endTestMessage);
        double[] reactionTimes = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++)
            reactionTimes[i] = totalTimes.get(i);
        Statistics timeStats = new Statistics(reactionTimes);

        float meanReactionTime = (float) timeStats.getMean();

        //Check if this is better than the last result
        if (totalCorrect > preferences.getLastCorrectResultC3()
                || totalErrors < preferences.getLastErrorsResultC3()
                || meanReactionTime < preferences.getLastMRTResultC3()) {
            // One improvement over the last session is enough: more correct answers, fewer errors
            // or a lower mean reaction time.
            message = getResources().getString(R.string.feedback_newBestResult);
        }

        //Check if this is the best result in history
        if (totalCorrect >= preferences.getBestCorrectResultC3()) {
            // A tie with the best (>=) also counts as a record and is saved.
            preferences.setBestCorrectResultC3(totalCorrect);
            message = getResources().getString(R.string.feedback_newRecord);
        }
        if (totalErrors <= preferences.getBestErrorsResultC3()) {
            // Lower or equal errors count as a record here.
            preferences.setBestErrorsResultC3(totalErrors);
            message = getResources().getString(R.string.feedback_newRecord);
        }
        if (meanReactionTime <= preferences.getBestMRTResultC3()) {
            // Lower or equal mean reaction time counts as a record here.
            preferences.setBestMRTResultC3(meanReactionTime);
            message = getResources().getString(R.string.feedback_newRecord);
        }
        return message;
    }

    /**
     * Only reads Preferences: the clap by default, the diploma if better than the last session,
     * the award if strictly better than the best on any measure. It must run before
     * getFeedbackMessage changes the best values.
     */
    private int getFeedbackImage() {
        //Return image that is showed in the end test layout
        Integer resultImageId = R.drawable.clap;

        double[] reactionTimes = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++)
            reactionTimes[i] = totalTimes.get(i);
        Statistics timeStats = new Statistics(reactionTimes);

        float meanReactionTime = (float) timeStats.getMean();

        //Better than the last result
        if (totalCorrect > preferences.getLastCorrectResultC3()
                || totalErrors < preferences.getLastErrorsResultC3()
                || meanReactionTime < preferences.getLastMRTResultC3()) {
            resultImageId = R.drawable.icon_diploma;
        }

        //Better than record
        if (totalCorrect > preferences.getBestCorrectResultC3() ||
                totalErrors < preferences.getBestErrorsResultC3() ||
                meanReactionTime < preferences.getBestMRTResultC3()) {
            // The award overrides the diploma when both apply.
            resultImageId = R.drawable.icon_award;
        }
        return resultImageId;
    }

    /**
     * Runs after the image and message so that both compare against the previous session, not this
     * one.
     */
    private void updateLastResults() {
        //Store in the last results
        preferences.setLastCorrectResultC3(totalCorrect);
        preferences.setLastErrorsResultC3(totalErrors);

        double[] reactionTimes = new double[totalTimes.size()];
        for (int i = 0; i < totalTimes.size(); i++)
            reactionTimes[i] = totalTimes.get(i);
        Statistics timeStats = new Statistics(reactionTimes);

        preferences.setLastMRTResultC3((float) timeStats.getMean());
    }

    /**
     * Ends the session: stops the timer and music, writes the rows, then shows the end screen.
     * Image, message and last-result update come in that order so each comparison sees the right
     * stored values.
     */
    private void finishTest() {
        try {
            if (trialTimer != null)
                trialTimer.cancel();

            if(mediaPlayer!=null)
                mediaPlayer.stop();
            //Store in file the aggregate results
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
            // Marks the file as written so onBackPressed on the end screen adds no row and writes
            // no second file.
            resultsWritten = true;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.activity_end_test);
            } else {
                setContentView(R.layout.activity_end_cognitive);
            }

            //Display image feedback
            ImageView ivFeedbackFinal = findViewById(R.id.imgInstruction);
            // Taken before getFeedbackMessage updates the best values.
            ivFeedbackFinal.setBackgroundResource(getFeedbackImage());

            //Display summary of the results
            TextView tvEndMessage = findViewById(R.id.tvFinalMessage);
            tvEndMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvEndMessage, "Montserrat-Light.ttf", this);

            // Saves this session as the "last" result for the next comparison.
            updateLastResults();

            //Repeat test
            Button buttonNewTest = findViewById(R.id.buttonNewOrNextTest);
            buttonNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            // Starts a new instance of this activity with the same isScheduled extra; it begins
            // again at the instruction screen with fresh counters.
            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent repeatTest = new Intent(getApplicationContext(), CompleteTheSerieTest.class);
                    repeatTest.putExtra("isScheduled", isScheduled);
                    startActivity(repeatTest);
                    finish();
                }
            });

            //Exit button
            Button buttonEnd = findViewById(R.id.buttonEndExit);
            buttonEnd.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEnd, "Montserrat-Light.ttf", this);
            // Scheduled sessions return to RecommendationsActivity; others go to
            // ExercisesActivity.
            buttonEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent;
                    //Check if the user came here from scheduled test agenda or from exercises screen
                    if (isScheduled) {
                        returnIntent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        returnIntent = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(returnIntent);
                    finish();
                }
            });
        } catch (Exception e) {

        }
    }
    //endregion

    //region INSTRUCTIONS SUPPORT METHODS

    //region GRAPHIC METHODS

    //Method to highlight the current slide in the instructions
    private void setDots(int dotPos) {
        // One filled circle at dotPos and hollow ones elsewhere; with two slides and dotPos 1 the
        // text is " ○  ● ".
        String dotsText = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == dotPos)
                dotsText += " \u25CF ";
            else
                dotsText += " \u25CB ";
        }
        tvDots.setText(dotsText);
    }

    /**
     * Silences any current speech, then reads the slide's text; slide 1 reads its upper and bottom
     * texts joined by a space, in the order they appear on screen.
     */
    private void setVoiceMessages(int currentinstructionPosition) {
        if (currentinstructionPosition == 0) {
            speak.silence();

            speak.speakFlush(getResources().getString(R.string.cognitiveTest3_instruction1));
        }

        if (currentinstructionPosition == 1) {
            speak.silence();

            String step1 = getResources().getString(R.string.cognitiveTest3_instruction2);
            String step2 = getResources().getString(R.string.cognitiveTest3_instruction3);
            speak.speakFlush(step1 + " " + step2);
        }
    }

    //Adapter to manage the instruction slides
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Returns the prebuilt fragments from the list rather than creating new ones, so the
         * slides keep the arguments set in setInstructions.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    //Listener to change the instructions
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swipes and button taps both end here, so dots, position, speech and navigation
            // buttons always match the visible slide.
            setDots(position);
            currentInstructionPosition = position;
            setVoiceMessages(position);

            //Set last button visibility
            if (position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);

            //Set next button visibility
            if (position == fragments.size() - 1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);

            //When the user go to the last instruction allow go to the exercise and save in preferences
            if (!preferences.getInstructionsC3Viewed() && position == fragments.size() - 1) {
                // Happens only on the first visit to the last slide; the saved flag unlocks the
                // start button on later visits too.
                preferences.setInstructionsC3Viewed(true);
                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                buttonStart.setBackgroundResource(R.drawable.shape_button);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    //endregion

    //endregion

    //region ANDROID LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // infoTest builds the instruction screen before checkIsScheduled reads the launch extras,
        // and the shared animation is created after both. An exception in any of these steps is
        // logged, and the steps after it are skipped.
        super.onCreate(savedInstanceState);

        try {
            infoTest();
            checkIsScheduled();

            //Create layout animation
            Animation fadeIn = new AlphaAnimation(0, 1);
            // Timeline: fade in over 0-1000 ms with acceleration, hold, then fade out over
            // 2000-2500 ms.
            fadeIn.setDuration(1000);
            fadeIn.setInterpolator(new AccelerateInterpolator());

            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setStartOffset(2000);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new DecelerateInterpolator());

            // false lets each child keep its own interpolator; the set runs about 2500 ms, so with
            // the 250 ms delay the next board shows roughly 2.75 s after an answer.
            anim = new AnimationSet(false);
            anim.addAnimation(fadeIn);
            anim.addAnimation(fadeOut);
            // Disabling the options at the start stops a second tap during feedback from being
            // counted for the same trial.
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    //Disable buttons
                    buttonOption1.setEnabled(false);
                    buttonOption2.setEnabled(false);
                    // Buttons 3 and 4 belong only to the four-option layout used above difficulty
                    // 1.
                    if (levelDifficulty > 1) {
                        buttonOption3.setEnabled(false);
                        buttonOption4.setEnabled(false);
                    }

                    //Reveal the correct answer in the hidden element
                    if (indexInvisibility == 0)
                        imageView1.setBackgroundResource(correctAnswer);
                    // The blank slot gets the correct image, so the completed series stays on
                    // screen while the feedback shows.
                    if (indexInvisibility == 1)
                        imageView2.setBackgroundResource(correctAnswer);
                    if (indexInvisibility == 2)
                        imageView3.setBackgroundResource(correctAnswer);
                    if (indexInvisibility == 3)
                        imageView4.setBackgroundResource(correctAnswer);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hides the whole board and re-enables the buttons for the next trial;
                    // nextTrial is called last because it may switch the layout and rebind these
                    // fields.
                    feedback.setVisibility(View.INVISIBLE);

                    tvLevel.setVisibility(View.INVISIBLE);
                    imageView1.setVisibility(View.INVISIBLE);
                    imageView2.setVisibility(View.INVISIBLE);
                    imageView3.setVisibility(View.INVISIBLE);
                    imageView4.setVisibility(View.INVISIBLE);

                    buttonOption1.setVisibility(View.INVISIBLE);
                    buttonOption2.setVisibility(View.INVISIBLE);

                    //Enable buttons
                    buttonOption1.setEnabled(true);
                    buttonOption2.setEnabled(true);
                    if (levelDifficulty > 1) {
                        buttonOption3.setEnabled(true);
                        buttonOption4.setEnabled(true);
                        buttonOption3.setVisibility(View.INVISIBLE);
                        buttonOption4.setVisibility(View.INVISIBLE);
                    }

                    // The only place trials advance after the first one, for taps and time-outs
                    // alike.
                    nextTrial();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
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
        // Cancels the trial timer, stops speech and frees the music player so nothing keeps
        // running after the activity is gone.
        super.onDestroy();
        if (trialTimer != null)
            trialTimer.cancel();

        if (speak != null) {
            speak.shutdown();
        }
        if(mediaPlayer!=null) {
            mediaPlayer.stop();
            // Released and set to null so no later call reaches a freed player.
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    @Override
    public void onBackPressed() {
        // Stops all audio, records a partial row if the test started and finishTest has not
        // written the results, then returns to the scheduled agenda or the games menu.
        super.onBackPressed();
        if (speak != null)
            speak.shutdown();
        if (tones != null)
            tones.stopTone();
        if(mediaPlayer!=null)
            mediaPlayer.stop();

        //Flag to check if it was ok to get results
        isLevelCompleted = false;
        // isLevelCompleted false marks this row as an exit in the middle of a block.
        if (timeBetweenTaps != null && !resultsWritten)
            getTestResult();

        // An early exit writes the file only when cognitive storage is enabled in preferences,
        // while finishTest always writes it; back on the results screen writes nothing again.
        if (preferences.getCognitiveStorage() && !resultsWritten)
            writeFile(getFilenameExercise(), header, "cognitive", "", "");

        //return back to scheduled agenda or hoop games menu
        Intent returnIntent;
        if (isScheduled)
            returnIntent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else
            returnIntent = new Intent(getApplicationContext(), GamesMenu.class);

        // Same return flags and EXIT extra as the in-test back button.
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        returnIntent.putExtra("EXIT", true);
        startActivity(returnIntent);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The activity's own click listener does nothing; the option buttons use clickOption instead.
     */
    @Override
    public void onClick(View v) {

    }
    //endregion

    private void playSong(){
        //Plays a music from musicToPlay
        if(mediaPlayer==null)
            mediaPlayer= new MediaPlayer();

        //Choose a random song
        String[] musicToPlay = Constants.Music.cognitiveMusic;
        // The track is chosen at random from the names in Constants.Music.cognitiveMusic.
        Random music = new Random();
        String musicName = musicToPlay[music.nextInt(musicToPlay.length)];

        // The old player is released before a new one is created for the chosen track, so each
        // call holds only one player.
        mediaPlayer.release();
        // getIdentifier is given no default type here, so each name is looked up in full against
        // this package's resources.
        mediaPlayer= MediaPlayer.create(this, getResources().getIdentifier(musicName, null, getPackageName()));
        // The track loops at half volume on both channels until it is stopped or the activity is
        // destroyed.
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);

        mediaPlayer.start();

    }
}
