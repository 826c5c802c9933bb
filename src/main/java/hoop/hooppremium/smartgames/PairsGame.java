/*
 * Runs a memory game in which the player turns cards over two at a time to find matching pictures,
 * then records and rates the result. Control moves through three screens: infoTest shows a
 * three-page instruction pager, selectPreferences reads the music, time and level settings
 * (scheduled launches skip it), and startGame deals the board. During play, the shared click
 * listener tracks the current attempt in nTrial and trial_index, showImages reveals the cards, and
 * checkTrial counts matches. When nCorrects reaches nPairs, getTestResult stops the timer and
 * builds a CSV row, the file is written if storage is enabled, and finishTest shows feedback based
 * on stored last and best scores per level. restartStatistics must run before each startGame,
 * because the counters and timer live in fields shared by all of these methods.
 */
package hoop.hooppremium.smartgames;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.fragments.CognitiveTestInstruction1;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class PairsGame extends SoundFeedbackActivity {

    /**
     * Tag passed to Log.v for the exceptions caught in onCreate and infoTest.
     */
    private String LOGGER_TAG = "LOGGER_TAG Pairs:";
    private String test = "PairsGame.csv";
    /**
     * CSV column names, in the same order as the values getTestResult appends; the "number of
     * trials" column receives nMoves.
     */
    private String header = "Timestamp, level difficulty, number of pairs, number of trials, total time, is music, is solved,"
                            + "is scheduled\r\n";

    // Cards
    private ImageButton ibCard1, ibCard2, ibCard3, ibCard4, ibCard5, ibCard6, ibCard7, ibCard8, ibCard9, ibCard10,
                        ibCard11, ibCard12, ibCard13, ibCard14, ibCard15, ibCard16, ibCard17, ibCard18, ibCard19,
                        ibCard20, ibCard21, ibCard22, ibCard23, ibCard24;
    /**
     * Built at construction, when every ibCard field is still null, so the slots hold nothing
     * usable until initButtonsArray copies in the views found after the game layout is set.
     */
    private ImageButton[] buttons = { ibCard1, ibCard2, ibCard3, ibCard4, ibCard5, ibCard6,
                                      ibCard7, ibCard8, ibCard9, ibCard10, ibCard11, ibCard12,
                                      ibCard13, ibCard14, ibCard15, ibCard16, ibCard17, ibCard18,
                                      ibCard19, ibCard20, ibCard21, ibCard22, ibCard23, ibCard24 };

    /**
     * Parallel to buttons: position i in both arrays is the same card, and getIndexPressButton
     * turns a clicked view id back into that position.
     */
    private int[] buttons_id = { R.id.ibImage1, R.id.ibImage2, R.id.ibImage3, R.id.ibImage4, R.id.ibImage5, R.id.ibImage6,
                                 R.id.ibImage7, R.id.ibImage8, R.id.ibImage9, R.id.ibImage10, R.id.ibImage11, R.id.ibImage12,
                                 R.id.ibImage13, R.id.ibImage14, R.id.ibImage15, R.id.ibImage16, R.id.ibImage17, R.id.ibImage18,
                                 R.id.ibImage19, R.id.ibImage20, R.id.ibImage21, R.id.ibImage22, R.id.ibImage23, R.id.ibImage24 };

    /**
     * Twenty card pictures; setRandomImagesIndex draws pair pictures from these by index, so a
     * level can use at most twenty different pictures.
     */
    private int[] images = { R.drawable.pairs_chess, R. drawable.pairs_chicken, R.drawable.pairs_cocktail, R.drawable.pairs_coffee,
                             R.drawable.pairs_dice, R.drawable.pairs_dog, R.drawable.pairs_football, R.drawable.pairs_guitar,
                             R.drawable.pairs_mitten, R.drawable.pairs_moon, R.drawable.pairs_octopus, R.drawable.pairs_palm,
                             R.drawable.pairs_pepper, R.drawable.pairs_piano, R.drawable.pairs_poker, R.drawable.pairs_pyramid,
                             R.drawable.pairs_rugby, R.drawable.pairs_toriiarc, R.drawable.pairs_tulip, R.drawable.pairs_watermelon
                            };
    /**
     * Drawable shown by each card in play, indexed by card position minus startIndex, with two
     * entries for every picture.
     */
    private int[] game_images;
    /**
     * Index into images for each card slot; -1 marks a slot not yet filled, and once dealt each
     * used index appears exactly twice.
     */
    private int[] images_index;
    /**
     * Per-card visibility; setVisibilities sets the cards between startIndex and endIndex to
     * VISIBLE.
     */
    private int[] visibilities = { View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                                   View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                                   View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                                   View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE };
    /**
     * startIndex and endIndex bound the card positions in play, both ends included; setParameters
     * keeps endIndex - startIndex + 1 equal to 2 * nPairs.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Pairs found so far; showImages ends the game when this equals nPairs.
     */
    private int nCorrects;
    /**
     * Whole seconds, parsed back from the timer text by getTestResult and compared with stored
     * results in the feedback methods.
     */
    private int totalTime;

    private int nPairs;
    /**
     * Cards face up in the current attempt: 0, 1 or 2.
     */
    private int nTrial = 0;
    private int difficulty;
    /**
     * Card positions of the first and second card of the current attempt; replaced with a new
     * array after each finished attempt.
     */
    private int[] trial_index;

    // Timer controller
    private boolean isTimerInit = false;

    // Music controller
    private MediaPlayer mediaPlayer;
    /**
     * Taken from the music switch; scheduled games never show that switch and so keep the default
     * false.
     */
    private boolean isMusic;

    private boolean isGameSolved = false;

    private Preferences preferences;

    // Number of movements
    private int nMoves;
    private TextView tvTimer, tvNMoves;

    // Buttons
    private Button buttonStart, buttonView, buttonRepeat, buttonPreferences, buttonBack, buttonNextPage, buttonLastPage;

    private CountDownTimer trialTimer = null;
    /**
     * Read from the launching intent; it selects the route through the screens and the menu opened
     * on exit.
     */
    private boolean isScheduled = false;

    /**
     * Uptime at the player's first tap, so the clock runs from the first card rather than from
     * when the board appears.
     */
    private long startTime = 0L;

    /**
     * Posts updateTimerMethod repeatedly; every method that stops the clock removes that runnable
     * from this handler.
     */
    private Handler handler = new Handler();

    /**
     * timeSwap is added to the elapsed time; nothing in this class changes it from zero, so
     * finalTime equals the time since the first tap.
     */
    private long timeInMillies = 0L;
    private long timeSwap = 0L;
    private long finalTime = 0L;

    // View pager
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    // Dots
    private TextView tvDots;
    /**
     * Page shown in the instruction pager, kept current by opcl and used by the repeat and arrow
     * buttons.
     */
    private int currentInstructionPosition = 0;
    private ArrayList<Fragment> fragments;

    /**
     * Scheduled games skip selectPreferences, so they run with the defaults: time shown, no music
     * and, since difficulty is never set, level index 0.
     */
    private boolean showTime = true;
    /**
     * Set once a second card has been shown; a tap that finds it set while nTrial is 2 means an
     * unmatched pair is still face up and must be turned back first.
     */
    private boolean isTrialInit = false;

    /**
     * Handles every tap on a card in play: starts the clock and music on the first tap, closes an
     * unmatched attempt, then records the tapped card as the first or second of a new attempt.
     */
    private View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View view) {
            int index = 0;

            // Start timer
            if(!isTimerInit) {
                // Only the first tap of a game reaches this block, since restartStatistics is the
                // only place isTimerInit goes back to false.
                startTime = SystemClock.uptimeMillis();
                // Zero delay makes the first tick run at once; the runnable then keeps reposting
                // itself.
                handler.postDelayed(updateTimerMethod, 0);
                isTimerInit = true;

                if(isMusic) {
                    playSong();
                }
            }

            // Reset pair's game
            if(isTrialInit && nTrial == 2) {
                // An unmatched pair stays face up until this next tap, which flips both back
                // before the new card is shown.
                resetTrial();
                nTrial = 0;
            }

            // Ignore a second tap on the card that is already face up
            if(nTrial == 1 && getIndexPressButton(view.getId()) == trial_index[0]) {
                // Without this, one card would fill both trial slots and checkTrial would see the
                // same picture twice and count a false match.
                return;
            }

            // Update number of trials
            nTrial++;
            // A view id that is not one of the 24 card ids would give -1 here.
            index = getIndexPressButton(view.getId());
            if(nTrial == 1) {
                trial_index[0] = index;
            } else if(nTrial == 2) {
                trial_index[1] = index;
            }

            // Display Images
            showImages();
        }
    };

    /**
     * Scans all 24 ids and returns the position of the match, or -1 if none matches; for example
     * the id of ibImage5 gives 4.
     */
    private int getIndexPressButton(int id) {
        int index = -1;
        for(int i = 0; i < buttons_id.length; i++) {
            if(buttons_id[i] == id) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Shows minutes and seconds since the first tap; for example finalTime 75400 ms gives 75 s, so
     * 1 minute 15 seconds and the text "1:15".
     */
    private Runnable updateTimerMethod = new Runnable() {
        public void run() {
            timeInMillies = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillies;

            int seconds = (int) (finalTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            // getTestResult splits this text on ":" to get totalTime, so the minutes:seconds shape
            // must stay.
            tvTimer.setText(minutes + ":" + String.format("%02d", seconds));
            // Reposts itself with no delay, so it runs until getTestResult, restartStatistics or
            // onDestroy removes it.
            handler.postDelayed(this, 0);
        }
    };

    /**
     * Turns up the cards of the current attempt, checks a full attempt for a match, and ends the
     * game once every pair is found.
     */
    private void showImages() {

        // Show first trial
        if(nTrial == 1) {
            // Card positions are shifted by startIndex to reach their picture; at level index 0,
            // startIndex is 4, so the card at position 6 shows game_images[2].
            buttons[trial_index[0]].setBackground(getResources().getDrawable(game_images[trial_index[0] - startIndex]));
        }
        // Show second trial and check if it is possible to continue
        else {
            buttons[trial_index[0]].setBackground(getResources().getDrawable(game_images[trial_index[0] - startIndex]));
            buttons[trial_index[1]].setBackground(getResources().getDrawable(game_images[trial_index[1] - startIndex]));
            // Marks that a second card is up, so a later tap can turn an unmatched pair back via
            // resetTrial.
            isTrialInit = true;
            checkTrial();
        }

        // Checked after every tap; getTestResult runs first so totalTime and the result row exist
        // before the file is written and finishTest builds its feedback.
        if(nCorrects == nPairs) {
            isGameSolved = true;
            getTestResult();

            if(preferences.getCognitiveStorage()) {
                writeFile(getFilenameExercise(), header, "cognitive", "", "");
            }

            finishTest();
        }
    }

    /**
     * A match means both cards show the same drawable; on a mismatch nothing changes here and the
     * cards stay up until the next tap.
     */
    private void checkTrial() {

        // Get correct images
        if(game_images[trial_index[0] - startIndex] == game_images[trial_index[1] - startIndex]) {
            nCorrects++;
            updateResults();
            // Removing the listeners keeps matched cards from being picked again.
            buttons[trial_index[0]].setOnClickListener(null);
            buttons[trial_index[1]].setOnClickListener(null);
            // Clearing the attempt with nTrial at 0 means the next tap starts a new attempt
            // without resetTrial turning the matched cards face down.
            trial_index = new int[2];
            nTrial = 0;
            // A match counts as a move here; a mismatch is counted in resetTrial when the cards
            // are turned back.
            nMoves++;
        }
    }

    private void updateResults() {
        // Shown as found/total, for example "3/6" after three of six pairs.
        String result = String.valueOf(nCorrects) + "/" + String.valueOf(nPairs);
        tvNMoves.setText(result);
    }

    /**
     * Turns both cards of an unmatched attempt face down and counts the attempt as one move.
     */
    private void resetTrial() {
        buttons[trial_index[0]].setBackground(getResources().getDrawable(R.drawable.pairs_back));
        buttons[trial_index[1]].setBackground(getResources().getDrawable(R.drawable.pairs_back));
        isTrialInit = false;
        trial_index = new int[2];
        nMoves++;
    }

    /**
     * Prepares the activity and opens the instruction screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            if(mediaPlayer != null) {
                mediaPlayer.stop();
            }

            mediaPlayer = null;

            // If the launching intent has no "isScheduled" extra this call throws; the catch below
            // logs it and infoTest is then not reached.
            checkIsScheduled();
            infoTest();

        } catch(Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Display test information to users
     */
    private void infoTest() {

        try {

            // Display instructions
            setContentView(R.layout.instructions_cognitive);

            // Buttons
            buttonRepeat = (Button)findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // Exit button
            if(getIntent().getBooleanExtra("EXIT", false)) {
                // An intent carrying EXIT=true closes this activity.
                finish();
            }

            // Dots
            tvDots = (TextView) findViewById(R.id.tvDots);

            // Place instructions
            mPager = (ViewPager) findViewById(R.id.pager);

            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<Fragment>();
            // The pager adapter serves this list, so it must be filled before the adapter is set
            // below.
            setInstructions();

            mPagerAdapter = new PairsGame.ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            setDots(0);
            // Reads out the first page, since opcl only speaks when the page changes.
            speak.speakFlush(getResources().getString(R.string.smart_game4_instruction1));

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The back arrow stops at page 0; setCurrentItem also fires opcl, which
                    // updates the dots, speech and arrows.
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
                public void onClick(View view) {
                    // The forward arrow stops at the last page of the fragments list.
                    if (currentInstructionPosition < (fragments.size() - 1)) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // The start button of the instruction layout; it stays grey and disabled until the
            // stored flag says the instructions were viewed.
            buttonPreferences = (Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);
            if(!preferences.getInstructionsSG4Viewed()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Clears the movement counter held in Constants before a game starts.
                    Constants.SmartGames.nMovements = 0;

                    // Unscheduled games go to the settings screen; scheduled ones start at once
                    // with the current level, music and time settings.
                    if(!isScheduled) {
                        selectPreferences();
                    } else {
                        restartStatistics();
                        startGame();
                    }
                }
            });

        } catch(Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Create the training instruction fragments
     */
    private void setInstructions() {

        Bundle bundle1 = new Bundle();
        bundle1.putInt("title", R.string.smart_game4);
        bundle1.putInt("instruction", R.string.smart_game4_instruction1);
        bundle1.putInt("image", R.drawable.smart_game4_instruction1);
        CognitiveTestInstruction1 fragInit = new CognitiveTestInstruction1();
        fragInit.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.smart_game4);
        bundle2.putInt("instruction", R.string.smart_game4_instruction2);
        bundle2.putInt("image", R.drawable.smart_game4_instruction2);
        CognitiveTestInstruction1 fragGal = new CognitiveTestInstruction1();
        fragGal.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("title", R.string.smart_game4);
        bundle3.putInt("instruction", R.string.smart_game4_instruction3);
        bundle3.putInt("image", R.drawable.smart_game4_instruction3);
        CognitiveTestInstruction1 fragResp = new CognitiveTestInstruction1();
        fragResp.setArguments(bundle3);

        // The order added here fixes page numbers 0 to 2, which setVoiceInstructions and opcl rely
        // on.
        fragments.add(fragInit);
        fragments.add(fragGal);
        fragments.add(fragResp);
    }

    /**
     * Display the game preferences
     */
    private void selectPreferences() {

        // Display preference dialog
        setContentView(R.layout.customize_cognitive);
        if(speak != null) {
            speak.silence();
        }

        // Button
        buttonBack = (Button)findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        // Stops speech, tones and music and returns to the instruction screen.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if(speak != null) {
                    speak.shutdown();
                }

                if(tones != null) {
                    tones.stopTone();
                }

                if(mediaPlayer != null) {
                    mediaPlayer.stop();
                }

                isGameSolved = false;
                infoTest();
            }
        });

        // Music button
        TextView tvMusic = (TextView)findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch swMusic = (Switch)findViewById(R.id.swMusic);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.lltiles);
        // This game does not use the tiles row of the settings layout, so it is hidden.
        linearLayout.setVisibility(View.GONE);

        // Level
        TextView tvSelectGame = (TextView)findViewById(R.id.tvDifficulty);
        tvSelectGame.setText(R.string.smart_game_level);
        Utilities.setFont(tvSelectGame, "Montserrat-Light.ttf", this);

        // Level spinner
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // MyArrayAdapter applies the app font to each level entry.
        final ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.smart_games_levels));

        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        // Time button
        TextView tvTime = (TextView)findViewById(R.id.tvTime);
        tvTime.setText(R.string.smart_game_time);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

        final Switch swTime = (Switch)findViewById(R.id.swTime);

        // Start button
        buttonStart = (Button)findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                speak.silence();

                // Music
                if(swMusic.isChecked()) {
                    isMusic = true;
                } else{
                    isMusic = false;
                }

                // Time
                if(swTime.isChecked()) {
                    showTime = true;
                } else {
                    showTime = false;
                }

                // Game's level
                difficulty = spinner.getSelectedItemPosition();
                // Clears counters, attempt state and the clock before the new board is dealt.
                restartStatistics();
                startGame();
            }
        });
    }

    /**
     * Initialization of the parameters according to the level
     */
    private void setParameters() {

        // Level 1
        if(difficulty == 0) {
            startIndex = 4;
            endIndex = 11;
            nPairs = 4;
            game_images = new int[nPairs * 2];
            images_index = new int[nPairs * 2];
        }
        // Level 2
        if(difficulty == 1) {
            startIndex = 4;
            endIndex = 15;
            nPairs = 6;
            game_images = new int[nPairs * 2];
            images_index = new int[nPairs * 2];
        }
        // Level 3
        if(difficulty == 2) {
            startIndex = 4;
            endIndex = 19;
            nPairs = 8;
            game_images = new int[nPairs * 2];
            images_index = new int[nPairs * 2];
        }
        // Level 4
        if(difficulty == 3) {
            startIndex = 0;
            endIndex = 19;
            nPairs = 10;
            game_images = new int[nPairs * 2];
            images_index = new int[nPairs * 2];
        }
        // Level 5
        if(difficulty == 4) {
            startIndex = 0;
            endIndex = 23;
            nPairs = 12;
            game_images = new int[nPairs * 2];
            images_index = new int[nPairs *2];
        }
        // Every slot must start at -1 so the fill loop in startGame keeps drawing pictures until
        // all are dealt.
        initArrays();
    }

    /**
     * Marks every slot empty with -1, a value no index into images can take.
     */
    private void initArrays(){
        for(int i = 0; i < game_images.length; i++) {
            game_images[i] = -1;
            images_index[i] = -1;
        }
    }

    /**
     * Returns true while any slot is still -1, which keeps the fill loop in startGame running.
     */
    private boolean checkArray() {
        boolean assigned = false;
        for(int i = 0; i < images_index.length; i++) {
            if(images_index[i] == -1) {
                assigned = true;
            }
        }
        return assigned;
    }

    /**
     * Returns true if a picture index is already dealt, so each picture is used for one pair only.
     */
    private boolean checkIfListContainsElement(int index) {
        boolean isRepeated = false;
        for(int i = 0; i < images_index.length; i++) {
            if(images_index[i] == index) {
                isRepeated = true;
            }
        }
        return isRepeated;
    }

    /**
     * Counts filled slots; because pairs are written front to back, this is also the next free
     * position.
     */
    private int getElements() {
        int n = 0;
        for(int i = 0; i < images_index.length; i++) {
            if(images_index[i] != -1){
                n++;
            }
        }
        return n;
    }

    /**
     * Deals one pair: a random picture not yet used fills the next two free slots; for example,
     * with two pairs dealt getElements returns 4 and slots 4 and 5 get the new index.
     */
    private void setRandomImagesIndex() {
        Random random = new Random();
        int index = random.nextInt(images.length);
        if(checkIfListContainsElement(index)) {
            // A repeated pick simply retries; at level index 4 the twelfth pair finds 11 of the 20
            // pictures used, so each try repeats with chance 11/20.
            setRandomImagesIndex();
        } else {
            int i = getElements();
            images_index[i] = index;
            images_index[i + 1] = index;
        }
    }

    /**
     * Shuffles in place by swapping each position i with a random position from i to the end; for
     * 8 slots, i = 0 draws from 0 to 7, i = 1 from 1 to 7, and so on.
     */
    private void shuffleArray(int[] array) {
        int random;
        int temp;
        int length = array.length;
        for(int i = 0; i < length; i++) {
            random = (int) (Math.random() * (length - i)) + i;
            temp = array[i];
            array[i] = array[random];
            array[random] = temp;
        }
    }

    /**
     * Turns each dealt picture index into its drawable id, keeping slot order.
     */
    private void setImages() {
        for(int i = 0; i < images_index.length; i++) {
            game_images[i]= images[images_index[i]];
        }
    }

    /**
     * Add onclick listener depending on the game
     */
    private void setVisibilities() {
        int startVisibility = View.VISIBLE;
        for(int v = startIndex; v <= endIndex; v++) {
            visibilities[v] = startVisibility;
            ImageButton button = buttons[v];
            button.setVisibility(visibilities[v]);
            button.setOnClickListener(click);
        }
    }

    /**
     * Must run after the game layout is set, since findViewById searches the current content view;
     * the views found are then copied into buttons.
     */
    private void initButton() {
        ibCard1 = (ImageButton) findViewById(R.id.ibImage1);
        ibCard2 = (ImageButton) findViewById(R.id.ibImage2);
        ibCard3 = (ImageButton) findViewById(R.id.ibImage3);
        ibCard4 = (ImageButton) findViewById(R.id.ibImage4);
        ibCard5 = (ImageButton) findViewById(R.id.ibImage5);
        ibCard6 = (ImageButton) findViewById(R.id.ibImage6);
        ibCard7 = (ImageButton) findViewById(R.id.ibImage7);
        ibCard8 = (ImageButton) findViewById(R.id.ibImage8);
        ibCard9 = (ImageButton) findViewById(R.id.ibImage9);
        ibCard10 = (ImageButton) findViewById(R.id.ibImage10);
        ibCard11 = (ImageButton) findViewById(R.id.ibImage11);
        ibCard12 = (ImageButton) findViewById(R.id.ibImage12);
        ibCard13 = (ImageButton) findViewById(R.id.ibImage13);
        ibCard14 = (ImageButton) findViewById(R.id.ibImage14);
        ibCard15 = (ImageButton) findViewById(R.id.ibImage15);
        ibCard16 = (ImageButton) findViewById(R.id.ibImage16);
        ibCard17 = (ImageButton) findViewById(R.id.ibImage17);
        ibCard18 = (ImageButton) findViewById(R.id.ibImage18);
        ibCard19 = (ImageButton) findViewById(R.id.ibImage19);
        ibCard20 = (ImageButton) findViewById(R.id.ibImage20);
        ibCard21 = (ImageButton) findViewById(R.id.ibImage21);
        ibCard22 = (ImageButton) findViewById(R.id.ibImage22);
        ibCard23 = (ImageButton) findViewById(R.id.ibImage23);
        ibCard24 = (ImageButton) findViewById(R.id.ibImage24);
        initButtonsArray();
    }

    private void initButtonsArray() {
        buttons[0] = ibCard1;
        buttons[1] = ibCard2;
        buttons[2] = ibCard3;
        buttons[3] = ibCard4;
        buttons[4] = ibCard5;
        buttons[5] = ibCard6;
        buttons[6] = ibCard7;
        buttons[7] = ibCard8;
        buttons[8] = ibCard9;
        buttons[9] = ibCard10;
        buttons[10] = ibCard11;
        buttons[11] = ibCard12;
        buttons[12] = ibCard13;
        buttons[13] = ibCard14;
        buttons[14] = ibCard15;
        buttons[15] = ibCard16;
        buttons[16] = ibCard17;
        buttons[17] = ibCard18;
        buttons[18] = ibCard19;
        buttons[19] = ibCard20;
        buttons[20] = ibCard21;
        buttons[21] = ibCard22;
        buttons[22] = ibCard23;
        buttons[23] = ibCard24;
    }

    /**
     * Stopping the timer and clearing isTimerInit means the clock and music restart on the first
     * tap of the next game.
     */
    private void restartStatistics() {

        // Statistics for the game
        handler.removeCallbacks(updateTimerMethod);
        isTimerInit = false;
        trial_index = new int[2];
        nMoves = 0;
        nTrial = 0;
        nCorrects = 0;
        isGameSolved = false;
    }

    /**
     * Start the game
     */
    private void startGame() {

        setParameters();

        // Get random images for the game
        while(checkArray()) {
            setRandomImagesIndex();
        }
        // Shuffling before setImages keeps the two cards of each pair from sitting side by side.
        shuffleArray(images_index);
        setImages();

        setContentView(R.layout.smart_game_pairs);

        // Button
        buttonBack = (Button)findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        // Stops sound, saves the unfinished game if play had started, and returns to the matching
        // menu.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if(speak != null) {
                    speak.shutdown();
                }

                if(tones != null) {
                    tones.stopTone();
                }

                if(mediaPlayer != null) {
                    mediaPlayer.stop();
                }

                isGameSolved = false;

                // Stop timer and store result
                if(tvTimer != null && isTimerInit) {
                    getTestResult();
                }

                // Save exercise
                if(preferences.getCognitiveStorage()) {
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");
                }

                Intent intentMenu;
                if(isScheduled) {
                    intentMenu = new Intent(getApplicationContext(), RecommendationsActivity.class);
                } else {
                    intentMenu = new Intent(getApplicationContext(), GamesMenu.class);
                }
                // With CLEAR_TOP, activities above the menu in the back stack are closed; the menu
                // receives EXIT=true.
                intentMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentMenu.putExtra("EXIT", true);
                startActivity(intentMenu);
                finish();

            }
        });

        // Pairs label
        TextView tvMoves = (TextView)findViewById(R.id.tvMoves);
        tvMoves.setText(R.string.smart_game4_pairs);
        Utilities.setFont(tvMoves, "Montserrat-Light.ttf", this);

        // Number of found pairs
        tvNMoves = (TextView)findViewById(R.id.tvNMoves);
        // Shows "0/n" before the first tap, since restartStatistics has set nCorrects to 0.
        updateResults();
        Utilities.setFont(tvNMoves, "Montserrat-Light.ttf", this);

        // Time
        TextView tvTime = (TextView)findViewById(R.id.tvTime);
        tvTime.setText(R.string.smart_game1_time);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

        if(showTime) {
            tvTime.setVisibility(View.VISIBLE);
        } else {
            tvTime.setVisibility(View.INVISIBLE);
        }

        // Timer
        tvTimer = (TextView)findViewById(R.id.tvTimer);
        // Stays "00:00" until the first tap starts the ticks.
        tvTimer.setText("00:00");
        Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

        if(showTime) {
            tvTimer.setVisibility(View.VISIBLE);
        } else {
            tvTimer.setVisibility(View.INVISIBLE);
        }

        // Check whether the test was scheduled or not
        checkIsScheduled();

        // initButton must come first, because setVisibilities reads the card views from buttons.
        initButton();
        setVisibilities();
    }

    /**
     * Used by the repeat button on the end screen: settings again for unscheduled games, a new
     * board with the same settings for scheduled ones.
     */
    private void restartExercise() {
        checkIsScheduled();
        restartStatistics();

        if(!isScheduled) {
            selectPreferences();
        } else {
            startGame();
        }
    }

    /**
     * Check whether the test was scheduled or not
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }

    /**
     * Feedback message
     *
     * @return String message
     */
    private String getFeedbackMessage() {

        String message = getResources().getString(R.string.endTestMessage);
        if(isGameSolved) {

            // Level 1
            if(difficulty == 0) {
                // For example, with last results 10 moves and 50 s, bests 8 moves and 40 s, a game
                // of 9 moves and 55 s gets the "new best result" message, sets no record, and
                // stores 9 and 55 as the last results.
                if(nMoves < preferences.getLastMoveResultSG4Level1() ||
                   totalTime < preferences.getLastTimeResultSG4Level1()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                // Best moves are updated on a tie ("<="), but best time only on a strict
                // improvement. The last results are stored after these checks.
                if(nMoves <= preferences.getBestMoveResultSG4Level1()) {
                    preferences.setBestMoveResultSG4Level1(nMoves);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if(totalTime < preferences.getBestTimeResultSG4Level1()) {
                    preferences.setBestTimeResultSG4Level1(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                // The last results are replaced only after the comparisons above have used the old
                // values.
                preferences.setLastMoveResultSG4Level1(nMoves);
                preferences.setLastTimeResultSG4Level1(totalTime);

            }

            // Level 2
            if(difficulty == 1) {

                if(nMoves < preferences.getLastMoveResultSG4Level2() ||
                        totalTime < preferences.getLastTimeResultSG4Level2()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                if(nMoves <= preferences.getBestMoveResultSG4Level2()) {
                    preferences.setBestMoveResultSG4Level2(nMoves);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if(totalTime < preferences.getBestTimeResultSG4Level2()) {
                    preferences.setBestTimeResultSG4Level2(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG4Level2(nMoves);
                preferences.setLastTimeResultSG4Level2(totalTime);
            }

            // Level 3
            if(difficulty == 2) {

                if(nMoves < preferences.getLastMoveResultSG4Level3() ||
                        totalTime < preferences.getLastTimeResultSG4Level3()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                if(nMoves <= preferences.getBestMoveResultSG4Level3()) {
                    preferences.setBestMoveResultSG4Level3(nMoves);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if(totalTime < preferences.getBestTimeResultSG4Level3()) {
                    preferences.setBestTimeResultSG4Level3(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG4Level3(nMoves);
                preferences.setLastTimeResultSG4Level3(totalTime);
            }

            // Level 4
            if(difficulty == 3) {

                if(nMoves < preferences.getLastMoveResultSG4Level4() ||
                        totalTime < preferences.getLastTimeResultSG4Level4()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                if(nMoves <= preferences.getBestMoveResultSG4Level4()) {
                    preferences.setBestMoveResultSG4Level4(nMoves);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if(totalTime < preferences.getBestTimeResultSG4Level4()) {
                    preferences.setBestTimeResultSG4Level4(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG4Level4(nMoves);
                preferences.setLastTimeResultSG4Level4(totalTime);
            }

            // Level 5
            if(difficulty == 4) {

                if(nMoves < preferences.getLastMoveResultSG4Level5() ||
                        totalTime < preferences.getLastTimeResultSG4Level5()) {
                    message = getResources().getString(R.string.feedback_newBestResult);
                }

                if(nMoves <= preferences.getBestMoveResultSG4Level5()) {
                    preferences.setBestMoveResultSG4Level5(nMoves);
                    message = getResources().getString(R.string.feedback_newRecord);
                }

                if(totalTime < preferences.getBestTimeResultSG4Level5()) {
                    preferences.setBestTimeResultSG4Level5(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG4Level5(nMoves);
                preferences.setLastTimeResultSG4Level5(totalTime);
            }
        }

        return message;
    }

    /**
     * Feedback image
     *
     * @return Integer of the image
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;
        if(isGameSolved) {
            if(difficulty == 0) {

                if(nMoves < preferences.getLastMoveResultSG4Level1() ||
                   totalTime < preferences.getLastTimeResultSG4Level1()) {
                    image = R.drawable.icon_diploma;
                }

                if(nMoves < preferences.getBestMoveResultSG4Level1() ||
                   totalTime < preferences.getBestTimeResultSG4Level1()) {
                    image = R.drawable.icon_award;
                }

            }

            if(difficulty == 1) {
                if(nMoves < preferences.getLastMoveResultSG4Level2() ||
                   totalTime < preferences.getLastTimeResultSG4Level2()) {
                    image = R.drawable.icon_diploma;
                }

                if(nMoves < preferences.getBestMoveResultSG4Level2() ||
                   totalTime < preferences.getBestTimeResultSG4Level2()) {
                    image = R.drawable.icon_award;
                }

            }

            if(difficulty == 2) {
                if(nMoves < preferences.getLastMoveResultSG4Level3() ||
                   totalTime < preferences.getLastTimeResultSG4Level3()) {
                    image = R.drawable.icon_diploma;
                }

                if(nMoves < preferences.getBestMoveResultSG4Level3() ||
                   totalTime < preferences.getBestTimeResultSG4Level3()) {
                    image = R.drawable.icon_award;
                }
            }

            if(difficulty == 3) {
                if(nMoves < preferences.getLastMoveResultSG4Level4() ||
                        totalTime < preferences.getLastTimeResultSG4Level4()) {
                    image = R.drawable.icon_diploma;
                }

                if(nMoves < preferences.getBestMoveResultSG4Level4() ||
                        totalTime < preferences.getBestTimeResultSG4Level4()) {
                    image = R.drawable.icon_award;
                }
            }

            if(difficulty == 4) {
                if(nMoves < preferences.getLastMoveResultSG4Level5() ||
                        totalTime < preferences.getLastTimeResultSG4Level5()) {
                    image = R.drawable.icon_diploma;
                }

                if(nMoves < preferences.getBestMoveResultSG4Level5() ||
                        totalTime < preferences.getBestTimeResultSG4Level5()) {
                    image = R.drawable.icon_award;
                }
            }
        }

        return image;
    }

    /**
     * Finish test displaying test results
     */
    private void finishTest() {

        try {
            if(mediaPlayer != null) {
                mediaPlayer.stop();
            }

            // Display final dialog
            setContentView(R.layout.activity_end_test);

            // Message
            ImageView imageClap = (ImageView)findViewById(R.id.imgInstruction);
            // This must run before getFeedbackMessage, which overwrites the stored last and best
            // results these comparisons read.
            imageClap.setBackgroundResource(getFeedbackImage());
            TextView tvMessage = (TextView)findViewById(R.id.tvFinalMessage);
            tvMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvMessage, "Montserrat-Light.ttf", this);

            // Repeat button
            Button buttonRepeat = (Button)findViewById(R.id.buttonNewOrNextTest);
            buttonRepeat.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Replays this game in the same activity.
                    restartExercise();
                }
            });

            // Exit button
            Button buttonExit = (Button)findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intentMenu;
                    // Leaving goes to the exercises list, or to the recommendations screen for
                    // scheduled games.
                    if(!isScheduled) {
                        intentMenu = new Intent(getApplicationContext(), ExercisesActivity.class);
                    } else {
                        intentMenu = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    }

                    startActivity(intentMenu);
                    finish();
                }
            });
        } catch(Exception e) {

        }
    }

    /**
     * Results of the test
     */
    private void getTestResult() {
        handler.removeCallbacks(updateTimerMethod);

        StringBuilder testResult = new StringBuilder();
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        String[] displayTime = tvTimer.getText().toString().split(":");
        // Minutes times 60 plus seconds; for example "1:15" gives 75 and the start text "00:00"
        // gives 0.
        totalTime = Integer.valueOf(displayTime[0]) * 60 + Integer.valueOf(displayTime[1]);
        testResult.append(timestamp + ", ")
                .append(String.valueOf(difficulty) + ", ")
                .append(String.valueOf(nPairs) + ", ")
                .append(String.valueOf(nMoves) + ", ")
                .append(String.valueOf(totalTime) + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(Boolean.toString(isGameSolved) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");
        results.add(testResult.toString());
    }

    /**
     * Set the test name
     *
     * @return String of the path
     */
    private String getFilenameExercise() {
        // Produces names like "SG4_yyyy_MM_dd_HH_mm_ss_PairsGame.csv", so two saves within the
        // same second share a name.
        return "SG4_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + test;
    }

    /**
     * Set the dots depending on the instruction
     *
     * @param position Number of instruction
     */
    private void setDots(int position) {

        String dots = "";
        for(int i = 0; i < fragments.size(); i++) {
            if(i == position) {
                dots += " \u25CF ";
            } else {
                dots += " \u25CB ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Set up voice instructions
     *
     * @param dotPosition Dot position
     */
    private void setVoiceInstructions(int dotPosition) {

        if(dotPosition == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game4_instruction1));
        }

        if(dotPosition == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game4_instruction2));
        }

        if(dotPosition == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game4_instruction3));
        }
    }

    /**
     * Play a random cognitive song
     */
    private void playSong() {

        // Initialize player
        if(mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String[] arr = Constants.Music.cognitiveMusic;
        Random r = new Random();
        String nameSong = arr[r.nextInt(arr.length)];

        // Play song
        mediaPlayer.release();
        // No resource type is passed to getIdentifier, so each name in the list must carry its
        // type itself.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(nameSong, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Pages the instruction fragments in list order; the page count follows the list size.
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
     * Keeps the dots, speech and arrow buttons in step with the page; reaching the last page for
     * the first time stores that the instructions were viewed and enables the start button.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        public void onPageSelected(int position) {

            setDots(position);
            setVoiceInstructions(position);

            // Stored before the arrow checks so the arrow handlers step from the new page.
            currentInstructionPosition = position;
            if(position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            if(position == (fragments.size() - 1)) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            if(!preferences.getInstructionsSG4Viewed()) {
                if (position == (fragments.size() - 1)) {
                    preferences.setInstructionsSG4Viewed(true);
                    buttonPreferences.setEnabled(true);
                    buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                    Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                    buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                }
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    @Override
    protected void onDestroy() {
        // Stops the timer and frees the player so neither outlives the activity.
        handler.removeCallbacks(updateTimerMethod);
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        if(speak != null) {
            speak.shutdown();
        }

        if(tones != null) {
            tones.stopTone();
        }

        if(mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // A back press records an unfinished game as unsolved.
        boolean wasSolved = isGameSolved;
        isGameSolved = false;

        // Stop timer and store result
        if(!wasSolved && tvTimer != null && isTimerInit) {
            getTestResult();
        }

        // Save exercise
        if(!wasSolved && preferences.getCognitiveStorage()) {
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
        }

        Intent intentMenu;
        if(isScheduled) {
            intentMenu = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intentMenu = new Intent(getApplicationContext(), GamesMenu.class);
        }
        intentMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMenu.putExtra("EXIT", true);
        startActivity(intentMenu);
        finish();
    }

    /**
     * Spinner adapter that sets the app font on each row it returns.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int textViewResourceId) {

            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView)super.getView(position, convertView, parent);
            v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));

            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));

            return v;
        }
    }
}
