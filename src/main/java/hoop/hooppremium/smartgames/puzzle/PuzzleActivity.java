/*
 * Runs a sliding-tile picture puzzle as a series of screens swapped with setContentView inside one
 * activity: paged spoken instructions, an optional settings screen, the board, and a feedback
 * screen. Settings chosen on screen become a tile count and a shuffle-move count in the static
 * Constants.SmartGames, which the board and the result code read. A Handler runnable acts as the
 * game clock. It refreshes the time and move labels and, once a shared end flag turns true, builds
 * a CSV result row, stores it when storage is enabled and shows the end screen. The end screen
 * compares the round with per-level last and best moves and times kept in Preferences, then offers
 * a repeat or an exit to a menu chosen by the isScheduled intent extra.
 */
package hoop.hooppremium.smartgames.puzzle;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.RelativeLayout;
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

public class PuzzleActivity extends SoundFeedbackActivity {

    /**
     * Tag for the Log.v calls that report exceptions caught in onCreate and infoTest.
     */
    private String LOGGER_TAG = "LOGGER_TAG Puzzle:";
    private PuzzleBoardView boardView;
    private MediaPlayer mediaPlayer;
    private Preferences preferences;
    /**
     * Suffix that getFilenameExercise appends to each result file name.
     */
    private String test = "Puzzle.csv";
    /**
     * Names the nine columns in the same order in which getTestResult appends its values, so a
     * column change must be made in both places.
     */
    private String header = "Timestamp, level difficulty, number of tiles, number of moves, total time, is music, is solved," +
            "is solved button pressed, is scheduled\r\n";

    static final int REQUEST_IMAGE_CAPTURE = 1;
    private Bitmap imageBitmap = null;
    /**
     * Pool of twelve drawable ids from which setRandomImage picks the puzzle picture at random.
     */
    private int[] images = {R.drawable.arco_triunfo_puzzle, R.drawable.alhambra_puzzle, R.drawable.eiffel_puzzle,
            R.drawable.loira_puzzle, R.drawable.louvre_puzzle, R.drawable.mosque_puzzle, R.drawable.notre_dame_puzzle,
            R.drawable.palacio_real_puzzle, R.drawable.sacre_coeur_puzzle, R.drawable.sagrada_familia_puzzle,
            R.drawable.santiago_puzzle, R.drawable.telecomunicaciones_puzzle};
    /**
     * buttonView has two roles chosen by its label: it first loads a picture, and after the
     * countdown it is relabelled to solve the board.
     */
    private Button buttonStart, buttonView, buttonBack;
    /**
     * tvNTiles exists only on the settings screen and holds the chosen tile count as text; tvTimer
     * stays null until startPuzzle runs, which the back paths use to tell whether a board was
     * shown.
     */
    private TextView tvNMoves, tvTimer, tvNTiles;
    /**
     * Index of the chosen level, 0 to 4, taken from the spinner position; setDifficulty and the
     * feedback methods branch on it.
     */
    private int difficulty;
    private boolean isPuzzleSolved = false;
    // Set once the end screen is shown, when the round's result has been stored
    private boolean isTestFinished = false;
    /**
     * Only timer is assigned, to the five-second countdown before shuffling; onBackPressed and
     * onDestroy cancel it.
     */
    private CountDownTimer timer, trialTimer = null;

    /**
     * Read from the launching intent; when true the settings screen is skipped and exits go to
     * RecommendationsActivity instead of the games or exercises menus.
     */
    private boolean isScheduled = false;

    //TIMER VARIABLES
    private long startTime = 0L;
    /**
     * Main-thread Handler that runs updateTimerMethod; every path stops the clock by calling
     * removeCallbacks on it.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds since startTime, as of the latest clock tick.
     */
    private long timeInMillies = 0L;
    private long timeSwap = 0L;
    /**
     * Total milliseconds shown by the clock, the sum of timeSwap and timeInMillies.
     */
    private long finalTime = 0L;
    /**
     * Round duration in whole seconds, parsed back from the clock label by getTestResult and
     * compared with stored results in the feedback methods.
     */
    private int totalTime;

    /**
     * Set from the music switch; when true, playSong starts looping background music as the board
     * is shuffled.
     */
    private boolean isMusic;

    // INSTRUCTIONS AND VOICE INSTRUCTIONS
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * The three instruction pages; the list size drives the pager count, the dots and the
     * last-page checks.
     */
    private ArrayList<Fragment> fragments;
    private Button buttonLastPage, buttonNextPage, buttonRepeat, buttonPreferences;
    /**
     * Page index kept in step by opcl; the arrow and repeat buttons read it.
     */
    private int currentInstructionPosition = 0;
    private TextView tvDots;

    /**
     * Set from the time switch; when false the clock labels are hidden, but the clock keeps
     * running and its value is still recorded.
     */
    private boolean showTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            if(mediaPlayer!=null) mediaPlayer.stop();
            mediaPlayer = null;
            // checkIsScheduled runs first because the start button wired in infoTest branches on
            // isScheduled.
            checkIsScheduled();
            infoTest();
        }catch (Exception e){
            // Any exception during setup is only logged; the activity is not finished and keeps
            // whatever screen was reached.
            Log.v(LOGGER_TAG, "Exception: "+ e.toString());
        }
    }

    /**
     * Initializes basic layout.
     */
    private void infoTest(){
        try {
            // Rebuilds the instruction screen from scratch; the settings screen's back handler
            // also calls this method to return here, so all views and listeners are looked up
            // again.
            setContentView(R.layout.instructions_cognitive);

            this.buttonRepeat = (Button) findViewById(R.id.buttonRepeat);

            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replays the speech for the page currently shown.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // When launched with EXIT set to true the activity finishes, but the setup below still
            // runs in this call.
            if(getIntent().getBooleanExtra("EXIT", false))
                finish();

            //ViewPageIndicator (dots navigation)
            this.tvDots = (TextView) findViewById(R.id.tvDots);

            //ViewPager
            this.mPager = (ViewPager) findViewById(R.id.pager);
                // opcl keeps the dots, speech, arrow buttons and currentInstructionPosition in
                // step with swipes as well as arrow taps.
                mPager.addOnPageChangeListener(opcl);

            this.fragments = new ArrayList<>();

            // The list is filled before the adapter is created, since the adapter serves pages
            // straight from it.
            setInstructions();

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
            // Marks the first of the three pages as active.
            setDots(0);

            // Speaks the first page's text on entry; later pages are spoken by opcl when they are
            // selected.
            speak.speakFlush(getResources().getString(R.string.smart_game1_instruction1));
                
            //Navigation Buttons
            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
                // Hidden on page 0; opcl shows it once the user moves past the first page.
                buttonLastPage.setVisibility(View.INVISIBLE);
                buttonLastPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Keeps the index at 0 or above; current speech is silenced before moving,
                        // and opcl then speaks the new page.
                        if(currentInstructionPosition >0){
                            if(speak != null)
                                speak.silence();
                            setDots(currentInstructionPosition-1);
                            mPager.setCurrentItem(currentInstructionPosition-1);
                        }
                    }
                });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
                buttonNextPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stops at the last page, index fragments.size()-1, which is 2 with three
                        // pages.
                        if(currentInstructionPosition < fragments.size()-1) {
                                if (speak != null)
                                    speak.silence();
                                setDots(currentInstructionPosition + 1);
                                mPager.setCurrentItem(currentInstructionPosition + 1);
                            }
                    }
            });

            //PREFERENCES
                this.buttonPreferences = (Button) findViewById(R.id.buttonStart);
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
                this.preferences = new Preferences(this);
                if (!preferences.getInstructionsSG1Viewed()){
                        buttonPreferences.setEnabled(false);
                        buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                        Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
                }
                else{
                        buttonPreferences.setEnabled(true);
                        buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                        Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
                }
                buttonPreferences.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                            // The static move counter is reset before either path, so the next
                            // board starts counting from zero.
                            Constants.SmartGames.nMovements = 0;

                            // Scheduled sessions skip the settings screen and keep the difficulty,
                            // tile count and shuffle count currently held in this activity and in
                            // Constants.SmartGames.
                            if(isScheduled == false) selectPreferences();
                            else startPuzzle();
                        }

                });
        }catch (Exception e){
            Log.v(LOGGER_TAG, "Exception: "+ e.toString());
        }
    }

    /**
     * Initializes the instructions for the exercise.
     */
    private void setInstructions(){
        //FIRST FRAGMENT
        Bundle args = new Bundle();
            // Each page gets a Bundle of resource ids for its title, text and picture, passed as
            // fragment arguments.
            args.putInt("title", R.string.smart_game1);
            args.putInt("instruction", R.string.smart_game1_instruction1);
            args.putInt("image", R.drawable.smart_game1_instruction1);

        CognitiveTestInstruction1 cfr1 = new CognitiveTestInstruction1();
            cfr1.setArguments(args);

        //SECOND FRAGMENT
        Bundle args2 = new Bundle();
            args2.putInt("title", R.string.smart_game1);
            args2.putInt("instruction", R.string.smart_game1_instruction2);
            args2.putInt("image", R.drawable.smart_game1_instruction2);


        CognitiveTestInstruction1 cfr2 = new CognitiveTestInstruction1();
            cfr2.setArguments(args2);

        //THIRD FRAGMENT
        Bundle args3 = new Bundle();
            args3.putInt("title", R.string.smart_game1);
            args3.putInt("instruction", R.string.smart_game1_instruction3);
            args3.putInt("image", R.drawable.smart_game1_instruction3);

        CognitiveTestInstruction1 cfr3 = new CognitiveTestInstruction1();
            cfr3.setArguments(args3);

        // The order added is the page order; setVoiceInstructions assumes the same order for
        // positions 0 to 2.
        this.fragments.add(cfr1);
        this.fragments.add(cfr2);
        this.fragments.add(cfr3);
    }

    /**
     * Shows the settings screen for music, tile count, level and clock visibility; its start
     * button turns these choices into game settings and begins a new round.
     */
    private void selectPreferences(){
        setContentView(R.layout.customize_cognitive);
        if(speak != null)
            speak.silence();

        this.buttonBack = (Button) findViewById(R.id.buttonBack);
        this.buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(speak != null)
                    speak.shutdown();
                if(tones != null)
                    tones.stopTone();
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                // Going back to the instructions clears the local solved flag and rebuilds that
                // screen; speech is shut down rather than only silenced.
                isPuzzleSolved = false;
                infoTest();
            }
        });

        TextView tvMusic = (TextView)findViewById(R.id.tvMusic);
                tvMusic.setText(R.string.isMusic);
                Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch musicSwitch = (Switch)findViewById(R.id.swMusic);

        TextView tvTiles = (TextView)findViewById(R.id.tvTiles);
                tvTiles.setText(R.string.smart_game_tiles);
                Utilities.setFont(tvTiles, "Montserrat-Light.ttf", this);

        tvNTiles = (TextView) findViewById(R.id.tvNTiles);
                // The tile count starts at 3 on each visit, and the plus and minus buttons keep it
                // between 3 and 5.
                tvNTiles.setText("3");
                Utilities.setFont(tvNTiles, "Montserrat-Light.ttf", this);

        ImageButton ibLess = (ImageButton)findViewById(R.id.ibLess);
                ibLess.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer nTiles = Integer.valueOf(tvNTiles.getText().toString());
                        // Lowers only from 4 or more, so 3 is the minimum: 4 becomes 3, and 3
                        // stays 3.
                        if(nTiles >=4) nTiles = nTiles -1;
                        tvNTiles.setText(String.valueOf(nTiles));
                    }
                });

        ImageButton ibMore = (ImageButton)findViewById(R.id.ibMore);
                ibMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer nTiles = Integer.valueOf(tvNTiles.getText().toString());
                        // Raises only from 4 or less, so 5 is the maximum: 4 becomes 5, and 5
                        // stays 5.
                        if(nTiles <= 4) nTiles = nTiles + 1;
                        tvNTiles.setText(String.valueOf(nTiles));
                    }
                });

        TextView tvDifficulty = (TextView)findViewById(R.id.tvDifficulty);
                tvDifficulty.setText(R.string.smart_game_level);
                Utilities.setFont(tvDifficulty, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner)findViewById(R.id.spinner);
        // The custom adapter applies the Montserrat typeface to the spinner; the level names come
        // from a string array whose positions are the difficulty indexes.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.smart_games_levels));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvTime = (TextView)findViewById(R.id.tvTime);
                tvTime.setText(R.string.smart_game_time);
                Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
        final Switch timeSwitch = (Switch)findViewById(R.id.swTime);

        buttonStart = (Button) findViewById(R.id.buttonStart);
                buttonStart.setText(R.string.start);
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
                buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                speak.silence();
                if (musicSwitch.isChecked()) isMusic = true;
                else isMusic = false;
                if (timeSwitch.isChecked()) showTime = true;
                else showTime = false;

                // Position in the level array, 0 for the first level, used directly as the
                // difficulty index.
                difficulty = spinner.getSelectedItemPosition();
                // The tile count is written to the shared constant before setDifficulty, which
                // reads it to choose the shuffle count.
                Constants.SmartGames.nTiles = Integer.valueOf(tvNTiles.getText().toString());
                setDifficulty();

                isPuzzleSolved = false;
                // Clears counters and flags left by a previous round before the board screen is
                // built.
                restartStatistics();
                startPuzzle();
            }
        });
    }

    /**
     * Sets the number of shuffle moves for the selected level of difficulty and number of tiles.
     */
    private void setDifficulty(){
        // Example: difficulty 2 with 4 tiles gives 225 shuffle moves, and difficulty 0 with 3
        // tiles gives 50. Any tile count other than 3 or 4 takes the last branch, so 5 tiles gives
        // 150, 200, 300, 400 or 500 for levels 0 to 4. A difficulty outside 0 to 4 leaves the
        // previous value unchanged.
        if(difficulty == 0){
            if(Constants.SmartGames.nTiles ==3) Constants.SmartGames.nSuffleMoves = 50;
            else if(Constants.SmartGames.nTiles== 4) Constants.SmartGames.nSuffleMoves = 100;
            else Constants.SmartGames.nSuffleMoves = 150;
        }
        if(difficulty == 1){
            if(Constants.SmartGames.nTiles ==3) Constants.SmartGames.nSuffleMoves = 100;
            else if(Constants.SmartGames.nTiles== 4) Constants.SmartGames.nSuffleMoves = 150;
            else Constants.SmartGames.nSuffleMoves = 200;
        }
        if(difficulty == 2){
            if(Constants.SmartGames.nTiles ==3) Constants.SmartGames.nSuffleMoves = 150;
            else if(Constants.SmartGames.nTiles== 4) Constants.SmartGames.nSuffleMoves = 225;
            else Constants.SmartGames.nSuffleMoves = 300;
        }
        if(difficulty == 3){
            if(Constants.SmartGames.nTiles ==3) Constants.SmartGames.nSuffleMoves = 200;
            else if(Constants.SmartGames.nTiles== 4) Constants.SmartGames.nSuffleMoves = 300;
            else Constants.SmartGames.nSuffleMoves = 400;
        }
        if(difficulty == 4){
            if(Constants.SmartGames.nTiles ==3) Constants.SmartGames.nSuffleMoves = 250;
            else if(Constants.SmartGames.nTiles== 4) Constants.SmartGames.nSuffleMoves = 375;
            else Constants.SmartGames.nSuffleMoves = 500;
        }
    }

    /**
     * Restart the variables related with the game without leaving the current activity.
     */
    private void restartStatistics(){
        Constants.SmartGames.nMovements = 0;
        // Stops a clock loop still posted from an earlier round, which would otherwise keep
        // writing to views and could end the new round.
        handler.removeCallbacks(updateTimerMethod);
        // The clock loop ends the round as soon as this static flag is true, so a stale true would
        // end the next round at its first tick.
        Constants.SmartGames.isPuzzleSolved = false;
        // Lets onBackPressed record the new round.
        isTestFinished = false;
    }

    /**
     * Builds the board screen, wires the view/solve button and adds a new PuzzleBoardView to the
     * container; the picture is given to the board later by setRandomImage.
     */
    private void startPuzzle() {
        setContentView(R.layout.smart_game_puzzle);
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.puzzle_container);
        buttonBack = (Button) findViewById(R.id.buttonBack);
            buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(speak != null)
                    speak.shutdown();
                if(tones != null)
                    tones.stopTone();
                if(mediaPlayer != null)
                    mediaPlayer.stop();
                Constants.SmartGames.isPuzzleSolved = false;
                // A result row is built only when the clock label exists, since getTestResult
                // parses its text.
                if(tvTimer !=null) getTestResult();
                if (preferences.getCognitiveStorage()) writeFile(getFilenameExercise(), header, "cognitive", "", "");

                // Leaves for the games menu or for recommendations depending on isScheduled,
                // clears activities above the target with FLAG_ACTIVITY_CLEAR_TOP and marks the
                // intent with EXIT.
                Intent intentMainMenu;
                if(isScheduled == false) intentMainMenu = new Intent(getApplicationContext(), GamesMenu.class);
                else intentMainMenu = new Intent(getApplicationContext(), RecommendationsActivity.class);
                intentMainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentMainMenu.putExtra("EXIT", true);
                startActivity(intentMainMenu);
                finish();
            }
        });

        TextView tvMoves = (TextView)findViewById(R.id.tvMoves);
            tvMoves.setText(R.string.smart_game1_moves);
            Utilities.setFont(tvMoves, "Montserrat-Light.ttf", this);

        tvNMoves = (TextView) findViewById(R.id.tvNMoves);
            // The move and time labels start at zero; updateTimerMethod refreshes them once the
            // board is shuffled.
            tvNMoves.setText("0");
            Utilities.setFont(tvNMoves, "Montserrat-Light.ttf", this);

        TextView tvTime = (TextView)findViewById(R.id.tvTime);
            tvTime.setText(R.string.smart_game1_time);
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
        // A hidden clock is made INVISIBLE rather than GONE, so it keeps its space in the layout.
        if(showTime) tvTime.setVisibility(View.VISIBLE);
        else tvTime.setVisibility(View.INVISIBLE);
        tvTimer = (TextView) findViewById(R.id.tvTimer);
            tvTimer.setText("00:00");
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
        if(showTime) tvTimer.setVisibility(View.VISIBLE);
        else tvTimer.setVisibility(View.INVISIBLE);


        buttonView = (Button)findViewById(R.id.buttonView);
            buttonView.setText(R.string.smart_game1_view);
            Utilities.setFont(buttonView, "Montserrat-Light.ttf", this);
        buttonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action follows the label. After the countdown the label reads solve, and
                    // a press solves the board and schedules the end screen ten seconds later.
                    if(buttonView.getText().toString().equals(getResources().getString(R.string.smart_game1_solve))){
                        boardView.solve();
                        // Removing the clock runnable keeps updateTimerMethod from ending the
                        // round while the solved picture is on show.
                        handler.removeCallbacks(updateTimerMethod);
                        startTimerEnd();
                    }
                    // Before the countdown the label reads view, and a press loads a random
                    // picture and starts the five-second countdown. The label changes only when
                    // the countdown ends, so one press triggers at most one of the two actions.
                    if(buttonView.getText().toString().equals(getResources().getString(R.string.smart_game1_view))){
                        setRandomImage(boardView);
                    }
                }
            });

        // isScheduled is read again from the intent for every new board.
        checkIsScheduled();
        //initialize the BoardView
        boardView = new PuzzleBoardView(this);
        RelativeLayout.LayoutParams boardViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        boardView.setLayoutParams(boardViewParams);
        // A fresh board is created for each round and sized to fill the puzzle container.
        layout.addView(boardView);
    }

    /**
     * Starts a countdown timer of 5 seconds before to starts the exercise.
     */
    private void startTimer(){
        // The button is greyed and disabled during the countdown, so a second press cannot load
        // another picture or start a second countdown.
        buttonView.setBackgroundResource(R.drawable.shape_button_disabled);
        buttonView.setEnabled(false);

        // The interval equals the total length, so onTick does nothing and only onFinish matters.
        timer = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Shuffling also starts the clock; music, if chosen, starts at the same moment.
                shuffleImage(boardView);
                if(isMusic) playSong();
                buttonView.setBackgroundResource(R.drawable.shape_button);
                buttonView.setEnabled(true);
                // From here on the button solves the board instead of loading a picture.
                buttonView.setText(R.string.smart_game1_solve);
            }
        }.start();
    }

    /**
     * Starts a countdown timer of 10 seconds before to finish the exercise.
     */
    private void startTimerEnd(){
        // Gives the player ten seconds to see the solved picture before the result is stored and
        // the end screen appears.
        new CountDownTimer(10000, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {}
            @Override
            public void onFinish() {
                getTestResult();
                writeFile(getFilenameExercise(), header, "cognitive", "", "");
                finishTest();
            }
        }.start();
    }

    /**
     * Restart the exercise.
     */
    private void restartExercise(){
        // Called by the end screen's repeat button; like the first start, it goes to the settings
        // screen, or straight to a board with the same settings when the session is scheduled.
        checkIsScheduled();
        restartStatistics();
        if (isScheduled == false) selectPreferences();
        else startPuzzle();
    }
    /**
     * Sets a random image from the Sample Images in the Puzzle Board View.
     */
    public void setRandomImage(View v) {
        // nextInt(images.length) gives an index from 0 to 11 for the twelve pictures.
        int position = new Random().nextInt(images.length);
        Bitmap im =  BitmapFactory.decodeResource(this.getResources(), images[position]);

        // The copy is scaled to the decoded bitmap's own width and height, so its size is
        // unchanged.
        imageBitmap = Bitmap.createScaledBitmap(im, im.getWidth(), im.getHeight(), true);
        boardView.initialize(imageBitmap);
        // The countdown starts right after the board gets its picture; shuffling waits for the
        // countdown to end.
        startTimer();
    }

    private void checkIsScheduled(){
        // The launching intent must carry an isScheduled extra. Its string form goes through
        // Boolean.valueOf, so "true" in any letter case gives true and any other text gives false.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }

    /**
     * Chooses the end text and also saves this round's results for the level in Preferences; an
     * unsolved round gets the default message and saves nothing.
     */
    private String getFeedbackMessage(){
        String message = getResources().getString(R.string.endTestMessage);

        // Later matches overwrite earlier ones. Beating the last round's moves or time gives the
        // new-best-result message, and matching or beating a stored best gives the new-record
        // message.
        if(Constants.SmartGames.isPuzzleSolved){
            //If the subject solved the puzzle
            if (difficulty == 0 && (Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level1() || totalTime < preferences.getLastTimeResultSG1Level1()))
                message = getResources().getString(R.string.feedback_newBestResult);
            if (difficulty == 1 && (Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level2() || totalTime < preferences.getLastTimeResultSG1Level2()))
                message = getResources().getString(R.string.feedback_newBestResult);
            if (difficulty == 2 && (Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level3() || totalTime < preferences.getLastTimeResultSG1Level3()))
                message = getResources().getString(R.string.feedback_newBestResult);
            if (difficulty == 3 && (Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level4() || totalTime < preferences.getLastTimeResultSG1Level4()))
                message = getResources().getString(R.string.feedback_newBestResult);
            if (difficulty == 4 && (Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level5() || totalTime < preferences.getLastTimeResultSG1Level5()))
                message = getResources().getString(R.string.feedback_newBestResult);

            // The best and last values are read before the setters below. A move count equal to
            // the best counts as a record, while the time must be strictly lower. Example: with a
            // last round of 60 moves and 90 s and bests of 50 moves and 80 s, a round of 55 moves
            // and 95 s beats the last move count but no best, so the message is new best result.
            if (difficulty == 0){
                if(Constants.SmartGames.nMovements <= preferences.getBestMoveResultSG1Level1()){
                    preferences.setBestMoveResultSG1Level1(Constants.SmartGames.nMovements);
                    message = getResources().getString(R.string.feedback_newRecord);}
                if(totalTime < preferences.getBestTimeResultSG1Level1()){
                    preferences.setBestTimeResultSG1Level1(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);}
                // The last results are overwritten only after both comparisons, so the next round
                // is compared with this one.
                preferences.setLastMoveResultSG1Level1(Constants.SmartGames.nMovements);
                preferences.setLastTimeResultSG1Level1(totalTime);
            }
            if (difficulty == 1){
                if(Constants.SmartGames.nMovements <= preferences.getBestMoveResultSG1Level2()){
                    preferences.setBestMoveResultSG1Level2(Constants.SmartGames.nMovements);
                    message = getResources().getString(R.string.feedback_newRecord);}
                if(totalTime < preferences.getBestTimeResultSG1Level2()){
                    preferences.setBestTimeResultSG1Level2(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);}
                preferences.setLastMoveResultSG1Level2(Constants.SmartGames.nMovements);
                preferences.setLastTimeResultSG1Level2(totalTime);
            }
            if (difficulty == 2){

                if(Constants.SmartGames.nMovements <= preferences.getBestMoveResultSG1Level3()){
                    preferences.setBestMoveResultSG1Level3(Constants.SmartGames.nMovements);
                    message = getResources().getString(R.string.feedback_newRecord);}
                if(totalTime < preferences.getBestTimeResultSG1Level3()){
                    preferences.setBestTimeResultSG1Level3(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);}
                preferences.setLastMoveResultSG1Level3(Constants.SmartGames.nMovements);
                preferences.setLastTimeResultSG1Level3(totalTime);
            }
            if (difficulty == 3){

                if(Constants.SmartGames.nMovements <= preferences.getBestMoveResultSG1Level4()){
                    preferences.setBestMoveResultSG1Level4(Constants.SmartGames.nMovements);
                    message = getResources().getString(R.string.feedback_newRecord);}
                if(totalTime < preferences.getBestTimeResultSG1Level4()){
                    preferences.setBestTimeResultSG1Level4(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);}
                preferences.setLastMoveResultSG1Level4(Constants.SmartGames.nMovements);
                preferences.setLastTimeResultSG1Level4(totalTime);
            }
            if (difficulty == 4){

                if(Constants.SmartGames.nMovements <= preferences.getBestMoveResultSG1Level5()){
                    preferences.setBestMoveResultSG1Level5(Constants.SmartGames.nMovements);
                    message = getResources().getString(R.string.feedback_newRecord);}
                if(totalTime < preferences.getBestTimeResultSG1Level5()){
                    preferences.setBestTimeResultSG1Level5(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);}
                preferences.setLastMoveResultSG1Level5(Constants.SmartGames.nMovements);
                preferences.setLastTimeResultSG1Level5(totalTime);
            }

        }
        return message;
    }

    /**
     * Picks clap, diploma or award using the same tests as getFeedbackMessage, but all strict, and
     * only reads Preferences. Since getFeedbackMessage overwrites the last and best values, this
     * method must run first, as finishTest does.
     */
    private int getFeedbackImage(){
        Integer image = R.drawable.clap;

        if(Constants.SmartGames.isPuzzleSolved){
            //If the subject solved the puzzle
            if (difficulty == 0){
                if(Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level1() || totalTime < preferences.getLastTimeResultSG1Level1())
                    image = R.drawable.icon_diploma;
                // The award test comes after the diploma test, so it wins when both hold; unlike
                // the message, tying the best move count gives no award.
                if(Constants.SmartGames.nMovements < preferences.getBestMoveResultSG1Level1() || totalTime < preferences.getBestTimeResultSG1Level1())
                    image = R.drawable.icon_award;
            }
            if (difficulty == 1){
                if(Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level2() || totalTime < preferences.getLastTimeResultSG1Level2())
                    image = R.drawable.icon_diploma;
                if(Constants.SmartGames.nMovements < preferences.getBestMoveResultSG1Level2() || totalTime < preferences.getBestTimeResultSG1Level2())
                    image = R.drawable.icon_award;
            }
            if (difficulty == 2){

                if(Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level3() || totalTime < preferences.getLastTimeResultSG1Level3())
                    image = R.drawable.icon_diploma;
                if(Constants.SmartGames.nMovements < preferences.getBestMoveResultSG1Level3() || totalTime < preferences.getBestTimeResultSG1Level3())
                    image = R.drawable.icon_award;
            }
            if (difficulty == 3){

                if(Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level4() || totalTime < preferences.getLastTimeResultSG1Level4())
                    image = R.drawable.icon_diploma;
                if(Constants.SmartGames.nMovements < preferences.getBestMoveResultSG1Level4() || totalTime < preferences.getBestTimeResultSG1Level4())
                    image = R.drawable.icon_award;
            }
            if (difficulty == 4){

                if(Constants.SmartGames.nMovements < preferences.getLastMoveResultSG1Level5() || totalTime < preferences.getLastTimeResultSG1Level5())
                    image = R.drawable.icon_diploma;
                if(Constants.SmartGames.nMovements < preferences.getBestMoveResultSG1Level5() || totalTime < preferences.getBestTimeResultSG1Level5())
                    image = R.drawable.icon_award;
            }
        }
        return image;
    }

    private void finishTest(){
        // Set before anything else, so onBackPressed on the end screen does not record the round a
        // second time.
        isTestFinished = true;
        try{
            // The player is only stopped here; it is released later by the back path or onDestroy.
            if(mediaPlayer != null) mediaPlayer.stop();
            setContentView(R.layout.activity_end_test);
            ((ImageView) findViewById(R.id.imgInstruction)).setBackgroundResource(getFeedbackImage());

            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
                tvFinalMessage.setText(getFeedbackMessage());
                Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);
            Button buttonNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
                buttonNextTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNextTest, "Montserrat-Light.ttf", this);
                buttonNextTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Repeat goes through restartExercise, which clears the round state first.
                        restartExercise();
                    }
                });
            Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
                buttonExit.setText(R.string.buttonNewTestMessage);
                Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
                buttonExit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent;
                        // Exit leads to the exercises list, or to recommendations for scheduled
                        // sessions, without the CLEAR_TOP flag and EXIT extra used by the back
                        // paths.
                        if(isScheduled == false) intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                        else intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
        }catch(Exception e){}
    }

    /**
     * Starts the exercise by shuffling the pieces.
     */
    public void shuffleImage(View v) {
        // The clock starts at the shuffle, not at the countdown, and uses uptimeMillis, which is
        // not affected by wall-clock changes.
        boardView.shuffle();
        startTime = SystemClock.uptimeMillis();
        // A delay of 0 queues the first tick right away on the main thread.
        handler.postDelayed(updateTimerMethod, 0);
    }


    /**
     * Solves the board directly, without stopping the clock or scheduling the end screen as the
     * solve press on buttonView does.
     */
    public void solve(View v){
        boardView.solve();

    }

    /**
     * Clock loop on the main thread: each run refreshes the time and move labels, queues itself
     * again with no delay, and then checks the shared flags to end the round.
     */
    private Runnable updateTimerMethod = new Runnable()
    {
        @Override
        public void run()
        {
            timeInMillies = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillies;

            // Example: a finalTime of 125400 ms gives 125 seconds, shown as 2:05; minutes are not
            // zero-padded, while seconds always have two digits.
            int seconds = (int) (finalTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            tvTimer.setText("" + minutes + ":"
                    + String.format("%02d", seconds));

            tvNMoves.setText(String.valueOf(Constants.SmartGames.nMovements));

            // The run is queued again before the end check, and getTestResult then removes that
            // queued run, which is what stops the loop.
            handler.postDelayed(this, 0);

            // Either flag ends the round; here the file is written only when result storage is
            // enabled in Preferences.
            if(Constants.SmartGames.isPuzzleSolved || Constants.SmartGames.isSolveButtonPressed){

                getTestResult();
                if (preferences.getCognitiveStorage()) writeFile(getFilenameExercise(), header, "cognitive", "", "");
                finishTest();
            }
        }
    };

    /**
     * Builds one CSV row for the round and adds it to the inherited results list; the clock is
     * stopped first so its label no longer changes while it is read.
     */
    private void getTestResult(){
        handler.removeCallbacks(updateTimerMethod);
        StringBuilder record = new StringBuilder();
        // Timestamp with milliseconds and a numeric zone offset such as +0100.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());

        String[] totalTimeParts = tvTimer.getText().toString().split(":");
        // Parses the clock label m:ss back into seconds: 2:05 gives 125, and the initial 00:00
        // gives 0. The label is parsed even when hidden, because it is always updated.
        totalTime = (Integer.valueOf(totalTimeParts[0])*60) + (Integer.valueOf(totalTimeParts[1]));

        // Values are comma-separated in header order and end with CRLF, like the header line.
        record.append(date+ ", ")
                .append(String.valueOf(difficulty)+ ", ")
                .append(String.valueOf(Constants.SmartGames.nTiles)+ ", ")
                .append(String.valueOf(Constants.SmartGames.nMovements) + ", ")
                .append(String.valueOf(totalTime) + ", ")
                .append(Boolean.toString(isMusic) + ", ")
                .append(Boolean.toString(Constants.SmartGames.isPuzzleSolved)+ ", ")
                .append(Boolean.toString(Constants.SmartGames.isSolveButtonPressed)+ ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");
        results.add(String.valueOf(record));
    }

    /**
     * It gives a name to the file where the results should be saved.
     *
     * @return string with the name of the file where you want to store the results.
     */
    private String getFilenameExercise(){
        // The name takes the form SG1_ plus yyyy_MM_dd_HH_mm_ss plus _Puzzle.csv, to the second,
        // so two names made within the same second are identical.
        String name = "SG1_";
        String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());

        name = name + date + "_" + test;

        return name;
    }

    /**
     * It is responsible for setting the visual dots navigation at the bottom of the main screen. The current screen is
     * also indicated.
     *
     * @param active        Current screen.
     */
    private void setDots(int active){
        // Example: with three pages and active 1, the text is a hollow, a filled and a hollow
        // circle, each padded by a space on both sides.
        String dots = "";

        for(int i=0; i<fragments.size(); i++){
            if(i==active)
                dots = dots +" \u25CF ";
            else
                dots = dots +" \u25CB ";
        }
        this.tvDots.setText(dots);
    }

    /**
     * Updates the dots, the voice instructions and the navigation buttons when the instruction page changes.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageSelected(int position) {
                setDots(position);  //PAGE INDICATOR

                setVoiceInstructions(position); //VOICE INSTRUCTIONS
                // The index is stored after speaking, and the arrow buttons read it on their next
                // press.
                currentInstructionPosition = position;

                //BUTTON NAVIGATION
                if(position==0)
                    buttonLastPage.setVisibility(View.INVISIBLE);
                else
                    buttonLastPage.setVisibility(View.VISIBLE);

                // The last page hides the forward arrow.
                if(position==fragments.size()-1)
                    buttonNextPage.setVisibility(View.INVISIBLE);
                else
                    buttonNextPage.setVisibility(View.VISIBLE);

                // Reaching the last page once marks the instructions as viewed and enables the
                // start button, on this visit and on later ones.
                if(preferences.getInstructionsSG1Viewed() == false && position == fragments.size()-1){
                        preferences.setInstructionsSG1Viewed(true);
                        buttonPreferences.setEnabled(true);
                        buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                        Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                        buttonPreferences.setBackgroundResource(R.drawable.shape_button);
                    }
                }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        };

    /**
     * Speaks the text of page 0, 1 or 2 after silencing any current speech; other positions do
     * nothing, so a fourth page would need its own branch.
     */
    private void setVoiceInstructions(int position){
        if(position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game1_instruction1));}

        if(position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game1_instruction2));}

        if(position == 2) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game1_instruction3));}
    }

    /**
     * Spinner adapter whose views use the Montserrat Light font, loaded from assets on each call.
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context context, int simple_spinner_item) {
            super(context, simple_spinner_item);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
                    v.setTypeface(myTypeface);
            return v;

        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface  myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf");
                    v.setTypeface(myTypeface);
            return v;

        }
    }

    private void playSong(){
        // Makes sure there is a player to release on the first call.
        if(mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        String song = Constants.Music.cognitiveMusic[new Random().nextInt(Constants.Music.cognitiveMusic.length)];
        // Releasing before creating keeps a single player, so a new round replaces the earlier
        // song.
        mediaPlayer.release();
        // getIdentifier is called with no type, so each name in cognitiveMusic must include its
        // resource type to resolve.
        mediaPlayer = MediaPlayer.create(this, this.getResources().getIdentifier(song, null, this.getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Serves the instruction pages straight from fragments, so the pager shows them in list order.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // While the countdown exists, cancelling it stops a pending shuffle, and the player is
        // released as well.
        if(timer != null){
            timer.cancel();
            if(mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = null;
        }
        if(speak != null)
            speak.shutdown();
        if(tones != null)
            tones.stopTone();
        if(mediaPlayer != null)
            mediaPlayer.stop();
        Constants.SmartGames.isPuzzleSolved = false;
        // tvTimer is set by startPuzzle; before the game screen exists there is no timer text to
        // parse, so no result is recorded. On the end screen the result is stored already.
        if(tvTimer !=null && !isTestFinished) getTestResult();
        // The file is written only when storage is enabled and the round has not already been
        // stored by the end screen.
        if (!isTestFinished && preferences.getCognitiveStorage()) writeFile(getFilenameExercise(), header, "cognitive", "", "");
        Intent intentMainMenu;
        if(isScheduled == false) intentMainMenu = new Intent(getApplicationContext(), GamesMenu.class);
        else intentMainMenu = new Intent(getApplicationContext(), RecommendationsActivity.class);
        intentMainMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMainMenu.putExtra("EXIT", true);
        startActivity(intentMainMenu);
        finish();
    }

    @Override
    protected void onDestroy() {
        // The start countdown would shuffle, start the clock loop and play music after destroy
        if(timer != null) timer.cancel();
        // Stops the clock loop so it no longer updates views of the destroyed activity.
        handler.removeCallbacks(updateTimerMethod);
        if(mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
        super.onDestroy();
    }
}
