/*
 * Runs a timed Sudoku exercise inside one activity by swapping layouts with setContentView: an
 * instruction pager (infoTest), a preferences screen (selectPreferences), the board (startGame)
 * and a feedback screen (finishTest). onCreate reads the scheduled flag and shows the
 * instructions; from there, scheduled runs go straight to the board, and other runs pass through
 * preferences first. The first digit tap starts the timer Runnable and optional music. When the
 * puzzle is solved, getTestResult stops the timer, derives totalTime from the timer text and
 * appends a CSV row; finishTest then compares that time with the stored per-level last and best
 * times. Because of this, getTestResult must run before the feedback methods, and the flags
 * isTimerInit and isSolved steer what leaving the screen records.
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
import hoop.hooppremium.smartgames.sudoku.CellCollection;
import hoop.hooppremium.smartgames.sudoku.PredefinedSudokus;
import hoop.hooppremium.smartgames.sudoku.SudokuBoardView;
import hoop.hooppremium.smartgames.sudoku.SudokuGame;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Activity that shows the instructions, preferences, board and feedback screens in turn, keeping
 * the timer, result and navigation state in the fields below.
 */
public class SudokuActivity extends SoundFeedbackActivity {

    //Data
    private String LOGGER_TAG = "LOGGER_TAG Sudoku:";
    /**
     * File name suffix; getFilenameExercise appends it after the "SG2_" prefix and the timestamp.
     */
    private String test ="SudokuGame.csv";
    /**
     * Column row passed to writeFile; its six columns match, in order, the fields getTestResult
     * joins into each row.
     */
    private String header = "Timestamp, level difficulty, total time, is music, is solved,is scheduled"+"\r\n";
    private boolean isLevelCompleted = false;
    private CountDownTimer trialTimer = null;
    private boolean isScheduled = false;

    // Controls
    private Button buttonPreferences;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private Button buttonRepeat;
    private Button buttonStart;
    private Button buttonView;

    private TextView tvTimer;
    private TextView tvDots;
    private TextView tvNMoves;
    private TextView tvNTiles;

    /**
     * Set by startSudoku and the solved listener, and read only by saveRes; isSolved is the flag
     * that feedback and exit handling read.
     */
    boolean solved ;
    /**
     * Wall-clock start of the current puzzle, taken in startSudoku, so saveRes can compute elapsed
     * seconds.
     */
    private long startTS;

    // Preferences
    private boolean isMusic;
    /**
     * Spinner position chosen on the preferences screen (0 to 4). It selects the puzzle and the
     * Preferences slot whose last and best times are compared.
     */
    private int difficulty;
    private Preferences preferences;

    // Background music
    private MediaPlayer mediaPlayer;

    // Timer variables
    private Button buttonBack;
    /**
     * Timer state: startTime is the uptime at the first digit tap, and timeInMillies is the time
     * elapsed since then. finalTime is that elapsed time plus timeSwap and is what the timer
     * shows.
     */
    private long startTime = 0L;
    private Handler handler = new Handler();
    private long timeInMillies = 0L;
    private long timeSwap = 0L;
    private long finalTime = 0L;
    /**
     * Index of the instruction page currently shown, kept in step by the page listener and used by
     * the repeat, previous and next buttons.
     */
    private int currentInstructionPosition = 0;
    /**
     * Chosen on the preferences screen; when false, the timer views stay invisible while the timer
     * keeps running, so totalTime is still measured.
     */
    private boolean showTime = true;

    /**
     * Difficulty labels that saveRes uses to name the level stored in dif.
     */
    public static final String DIFFICULTY = "difficulty";
    public static final int BEGINNER = 0;
    public static final int MEDIUM = 1;
    public static final int ADVANCED = 2;
    public static final int HARD = 3;
    public static final int EXPERT = 4;
    /**
     * Read only by saveRes to pick a difficulty label.
     */
    private int dif;

    // Board buttons and layouts
    private View b0;
    private View b1;
    private View b2;
    private View b3;
    private View b4;
    private View b5;
    private View b6;
    private View b7;
    private View b8;
    private View b9;
    private View bNext;
    private View lControls;
    private View lEndGame;

    /**
     * True once the first digit tap has started the timer. Leaving the board only records a result
     * when this is set, because getTestResult parses the timer text.
     */
    private boolean isTimerInit = false;
    /**
     * True after the puzzle-solved callback. It selects the feedback branch in both feedback
     * methods and prevents onBackPressed from writing a second result.
     */
    private boolean isSolved = false;

    /**
     * Game model and view for the current board, replaced on each startSudoku call.
     */
    private SudokuGame mSudokuGame;
    private SudokuBoardView mSudokuBoard;

    /**
     * Instruction pager and its page list. The list is rebuilt on each infoTest call, so the
     * adapter always sees exactly the three pages added by setInstructions.
     */
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    /**
     * Seconds parsed from the timer text by getTestResult, then compared against the stored times
     * in getFeedbackMessage and getFeedbackImage.
     */
    private int totalTime;

    /**
     * Builds a one-line summary with the elapsed whole seconds since startTS, the solved flag and
     * a difficulty label; a dif value outside 0 to 4 keeps the label "normal".
     */
    private void saveRes() {
        String diff = "normal";

        switch (dif) {
            case BEGINNER:
                diff = "begginer";
                break;
            case MEDIUM:
                diff = "medium";
                break;
            case ADVANCED:
                diff = "advanced";
                break;
            case HARD:
                diff = "hard";
                break;
            case EXPERT:
                diff = "expert";
                break;
        }
        // Integer division truncates, so for example 125,900 ms since startTS gives 125 seconds.
        int time = (int) ((System.currentTimeMillis() - startTS) / 1000);
        String res = System.currentTimeMillis() + " Time: " + time + " Solved: " + solved + " Dificulty: " + diff;
    }

    @Override
    protected void onDestroy() {
        // After the superclass teardown, the timer Runnable is removed so it stops updating
        // tvTimer, and the player is released and nulled so later code sees no player.
        super.onDestroy();
        saveRes();
        handler.removeCallbacks(updateTimerMethod);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the puzzle string for the chosen difficulty, wraps it in a fresh SudokuGame, attaches
     * it to the board and registers the solved listener. The timer does not start here; it waits
     * for the first digit tap.
     */
    private void startSudoku() {
        String puzzle = PredefinedSudokus.getSudoku(difficulty);
        mSudokuGame = new SudokuGame();
        mSudokuGame.setCells(CellCollection.deserialize(puzzle));
        mSudokuGame.start();
        mSudokuBoard.setGame(mSudokuGame);
        mSudokuGame.setOnPuzzleSolvedListener(onSolvedListener);
        // Resets the per-puzzle solved flag and start time so saveRes measures only this puzzle.
        solved = false;
        startTS = System.currentTimeMillis();
    }

    /**
     * Any exception during setup, such as a missing "isScheduled" extra in checkIsScheduled, is
     * caught and logged; the activity then stays without a content view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{

            if (mediaPlayer != null)
            {
                mediaPlayer.stop();
            }
            mediaPlayer = null;

            // Check if the exercise is scheduled
            checkIsScheduled();

            // Show instructions and preferences page
            infoTest();

        }
        catch (Exception e)
        {
            // Logs at verbose level only; nothing is shown to the user.
            Log.v(LOGGER_TAG, "Exception: "+e.toString());
        }

    }

    ///  --------------- Clear previous view, load preferences activity and write results ---------------  ///

    // Restart exercise
    private void restartExercise()
    {
        // Check if the exercise is scheduled
        checkIsScheduled();

        // Clear timers
        restartStatistics();

        // Go back to preferences page
        if (!isScheduled)
        {
            // Non-scheduled runs go back to the preferences screen so the level and switches can
            // be changed; scheduled runs replay with the settings already held in the fields.
            selectPreferences();
        }
        else // Restart exercise
        {
            startGame();
        }
    }

    // Select game preferences
    private void selectPreferences()
    {
        // Load xml with preferences
        setContentView(R.layout.customize_cognitive);
        // Silence
        if (speak != null)
            speak.silence();

        // Back button
        buttonBack = (Button)findViewById(R.id.buttonBack);
        // The back button is hidden on this screen, so its listener only runs if the layout or
        // other code makes it visible.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shut down voice instructions
                if (speak != null)
                    speak.shutdown();

                if (tones != null)
                {
                    tones.stopTone();
                }

                // Stop music if it is playing
                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isLevelCompleted = false;

                // Go back to instructions
                infoTest();
            }
        });

        // Music
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);
        final Switch swmusic = (Switch) findViewById(R.id.swMusic);

        // Hide tiles
        LinearLayout ltiles = (LinearLayout) findViewById(R.id.lltiles);
        ltiles.setVisibility(View.GONE);

        // Spinner
        final TextView tvDifficulty = (TextView)findViewById(R.id.tvDifficulty);
        tvDifficulty.setText(R.string.smart_game_level);
        Utilities.setFont(tvDifficulty, "Montserrat-Light.ttf", this);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // The custom adapter applies the Montserrat font to each spinner row; the level names come
        // from the smart_games_levels array, whose order defines the difficulty indices.
        final ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.smart_games_levels));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        // Time
        TextView tvTime = (TextView)findViewById(R.id.tvTime);
        tvTime.setText(R.string.smart_game_time);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
        final Switch swTime = (Switch) findViewById(R.id.swTime);

        // Start button
        buttonStart = (Button)findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Copies the two switches and the spinner position into fields before the board is
                // built, because startGame and startSudoku read showTime and difficulty.
                speak.silence();

                // Set music on/off
                if (swmusic.isChecked())
                    isMusic = true;
                else
                    isMusic = false;

                // Set time visibility on/off
                if (swTime.isChecked())
                    showTime = true;
                else
                    showTime = false;

                // Get selected difficulty
                difficulty = spinner.getSelectedItemPosition();
                // Clearing the timer state here means the new round starts its timer on its own
                // first digit tap.
                isLevelCompleted = false;
                // Clear results
                restartStatistics();
                // Start exercise
                startGame();
            }
        });
    }

    ///  --------------- Clear data and graphical interface ---------------  ///

    // Restart timers, counters and results
    private void restartStatistics()
    {
        // Removing the pending Runnable stops the display loop. Without it, a restarted round
        // would run two loops, or keep one running from before.
        handler.removeCallbacks(updateTimerMethod);

        // Resetting both flags makes the next round count as unsolved and not yet started, which
        // decides whether leaving the board records a result.
        isSolved = false;
        isTimerInit = false;
    }

    ///  --------------- Load instructions, preferences or exercises screen ---------------  ///

    // Load test instructions
    private void infoTest()
    {
        // Builds the instruction screen: the repeat, previous and next buttons, the page dots, and
        // the button that continues to preferences or to the game.
        try{
            // Load xml for instructions
            setContentView(R.layout.instructions_cognitive);
            // Button to repeat instructions
            buttonRepeat = (Button)findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Say instruction
                    setVoiceInstructions(currentInstructionPosition);
                }
            });
            // Check if we need to exit to the main menu
            if(getIntent().getBooleanExtra("EXIT", false))
                finish();
            // Dots
            tvDots = (TextView) findViewById(R.id.tvDots);
            // Pager
            mPager = (ViewPager)findViewById(R.id.pager);
            // The listener keeps the dots, the speech, the arrow visibility and
            // currentInstructionPosition in step with swipes as well as button presses.
            mPager.addOnPageChangeListener(opcl);
            // setInstructions must fill the list before the adapter is created, because getCount
            // and getItem read it directly.
            fragments = new ArrayList<Fragment>();
            setInstructions();
            mPagerAdapter = new ScreenSlidePagerAdapter (super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Starts with the first dot filled, matching the pager's initial page 0, and speaks
            // the first instruction.
            setDots(0);
            // Say instruction
            speak.speakFlush(getResources().getString(R.string.smart_game2_instruction1));
            // Button to go to previous instruction
            buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Do not go to previous instructions if we are in the first one
                    if (currentInstructionPosition <= 0)
                        return;
                    // Silence if voice instructions are reading
                    if (speak != null)
                        speak.silence();
                    // Previous instruction
                    setDots(currentInstructionPosition - 1);
                    // Changing the page triggers onPageSelected, which updates
                    // currentInstructionPosition and speaks the new page.
                    mPager.setCurrentItem(currentInstructionPosition - 1);

                }
            });
            // Button to go to next instruction
            buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Do not go to next instruction if we are at the last one
                    if (currentInstructionPosition >= fragments.size() - 1)
                        return;
                    // Silence if voice instructions are reading
                    if (speak != null)
                        speak.silence();
                    // Next instruction
                    setDots(currentInstructionPosition + 1);
                    // The guard above limits the index to fragments.size() - 1, which is 2 with
                    // three pages.
                    mPager.setCurrentItem(currentInstructionPosition + 1);
                }
            });
            // Button to go to preferences
            buttonPreferences = (Button)findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            // Enable preferences button if tutorial has been viewed
            preferences = new Preferences (this);
            // The continue button stays grey and disabled until the instructions flag has been
            // stored in Preferences, which happens when the last page is shown; after that, later
            // visits enable it at once.
            if (!preferences.getInstructionsSG2Viewed())
            {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            else
            {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }
            buttonPreferences.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Load preferences screen
                    Constants.SmartGames.nMovements = 0;

                    // Resets the shared move counter in Constants.SmartGames before moving on.
                    // Scheduled runs skip preferences and keep the current field values.
                    if (!isScheduled)
                    {
                        selectPreferences();
                    }
                    // Taking scheduled test, exercise starts directly
                    else
                    {
                        // Load exercise
                        startGame();
                    }
                }
            });
        }
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: "+e.toString());
        }
    }

    // Load exercise screen
    private void startGame()
    {
        // Load xml for exercise
        setContentView(R.layout.smart_game_sudoku);

        // Button back
        buttonBack = (Button)findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shut down voice instructions
                if (speak != null)
                    speak.shutdown();

                if (tones != null)
                {
                    tones.stopTone();
                }

                // Stop music if it is playing
                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isLevelCompleted = false;

                // A result row is built only if the timer was started; otherwise the timer text
                // would still read "00:00" and no play happened.
                if (isTimerInit)
                    getTestResult();

                // Write file with results
                if (preferences.getCognitiveStorage())
                {
                    // Write file with results
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");
                }
                // Go back to main menu
                // Check if scheduled test or not
                Intent intent;
                // Scheduled runs return to the recommendations screen and others to the games
                // menu. CLEAR_TOP together with the EXIT extra makes an activity already on the
                // stack finish itself, as infoTest does when it sees the extra.
                if (isScheduled)
                {
                    intent = new Intent (getApplicationContext(), RecommendationsActivity.class);
                }
                else
                {
                    intent = new Intent (getApplicationContext(), GamesMenu.class);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }
        });

        // Time
        final TextView tvTimer2 = (TextView)findViewById(R.id.tvTime);
        tvTimer2.setText(R.string.smart_game1_time);
        Utilities.setFont(tvTimer2, "Montserrat-Light.ttf", this);
        // Both the timer label and the timer value follow the showTime preference.
        if (showTime)
            tvTimer2.setVisibility(View.VISIBLE);
        else
            tvTimer2.setVisibility(View.INVISIBLE);

        tvTimer = (TextView)findViewById(R.id.tvTimer);
        // Initial text matches the "m:ss" split in getTestResult, so an early parse still yields
        // two parts.
        tvTimer.setText("00:00");
        Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);
        if (showTime)
            tvTimer.setVisibility(View.VISIBLE);
        else
            tvTimer.setVisibility(View.INVISIBLE);

        // Refreshes isScheduled from the intent; this throws if the extras are absent.
        checkIsScheduled();

        b0 = findViewById(R.id.b0);
        b1 = findViewById(R.id.b1);
        b2 = findViewById(R.id.b2);
        b3 = findViewById(R.id.b3);
        b4 = findViewById(R.id.b4);
        b5 = findViewById(R.id.b5);
        b6 = findViewById(R.id.b6);
        b7 = findViewById(R.id.b7);
        b8 = findViewById(R.id.b8);
        b9 = findViewById(R.id.b9);

        bNext = findViewById(R.id.bNext);

        lControls = findViewById(R.id.lControls);
        lEndGame = findViewById(R.id.vBottom);

        // All ten digit buttons share one listener that tells them apart by view identity. b0
        // matches none of the branches and sends 0.
        b0.setOnClickListener(ocl);
        b1.setOnClickListener(ocl);
        b2.setOnClickListener(ocl);
        b3.setOnClickListener(ocl);
        b4.setOnClickListener(ocl);
        b5.setOnClickListener(ocl);
        b6.setOnClickListener(ocl);
        b7.setOnClickListener(ocl);
        b8.setOnClickListener(ocl);
        b9.setOnClickListener(ocl);

        // The button on the end-of-game panel just finishes the activity.
        bNext.setOnClickListener(oclEndGame);


        mSudokuBoard = (SudokuBoardView) findViewById(R.id.sudoku_board);

        // Must follow the findViewById of the board, because startSudoku attaches the game to
        // mSudokuBoard.
        startSudoku();
    }

    /**
     * Handles digit taps. The first tap starts the timer and the music, so the time counts from
     * the first entry, not from when the board appeared.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if(!isTimerInit)
            {
                // Start timer
                startTime = SystemClock.uptimeMillis();
                // A zero delay runs the first update on the next pass of the main loop; from then
                // on, the Runnable reposts itself.
                handler.postDelayed(updateTimerMethod, 0);
                isTimerInit = true;

                // Start music
                if (isMusic)
                    playSong();
            }

            int num = 0;

            if(v == b1)
                num = 1;
            else if(v == b2)
                num = 2;
            else if(v == b3)
                num = 3;
            else if(v == b4)
                num = 4;
            else if(v == b5)
                num = 5;
            else if(v == b6)
                num = 6;
            else if(v == b7)
                num = 7;
            else if(v == b8)
                num = 8;
            else if(v == b9)
                num = 9;

            // Writes the digit into whichever cell the board reports as selected; the game model
            // may then fire the solved listener.
            mSudokuGame.setCellValue(mSudokuBoard.getSelectedCell(), num);
            // Requests a new layout pass for the board view.
            mSudokuBoard.forceLayout();
        }
    };


    private View.OnClickListener oclEndGame = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Runs when the game reports a solved puzzle. The order matters: the flags are set first so
     * getTestResult writes true in the solved column, then the timer stops and totalTime is fixed,
     * the file is written, and finishTest replaces the layout.
     */
    private SudokuGame.OnPuzzleSolvedListener onSolvedListener = new SudokuGame.OnPuzzleSolvedListener() {

        @Override
        public void onPuzzleSolved() {

            solved = true;
            isSolved = true;

            // Stops the timer loop and sets totalTime, which the feedback methods read inside
            // finishTest.
            getTestResult();

            // Write file with results
            if (preferences.getCognitiveStorage())
            {
                // Write file with results
                writeFile(getFilenameExercise(), header, "cognitive", "", "");
            }

            // Show feedback screen
            finishTest();

            lControls.setVisibility(View.GONE);
            lEndGame.setVisibility(View.VISIBLE);


        }
    };

    ///  --------------- Calculation and change the timer status ---------------  ///

    private Runnable updateTimerMethod = new Runnable() {
        // Reposts itself with zero delay, so the text updates on each pass of the main loop until
        // removeCallbacks is called.
        public void run() {
            // Example: startTime 10,000 and uptime now 135,500 give 125,500 ms. That is 125
            // seconds, or 2 minutes and 5 seconds, shown as "2:05".
            timeInMillies = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillies;

            int seconds = (int) (finalTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            // Minutes have no padding or upper bound while seconds are padded to two digits;
            // getTestResult relies on this "m:ss" form when it splits on the colon.
            tvTimer.setText(""+minutes + ":" + String.format("%02d", seconds));

            handler.postDelayed(this, 0);
        }
    };

    // Set the instructions to load in the pager
    private void setInstructions() {
        // Instruction 1
        Bundle bundle1 = new Bundle();
        // Each page receives its title, text and image resource IDs as arguments for
        // CognitiveTestInstruction1 to read.
        bundle1.putInt("title", R.string.smart_game2);
        bundle1.putInt("instruction", R.string.smart_game2_instruction1);
        bundle1.putInt("image", R.drawable.smart_games2_instruction1);
        CognitiveTestInstruction1 instruction1 = new CognitiveTestInstruction1();
        instruction1.setArguments(bundle1);
        // Instruction 2
        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.smart_game2);
        bundle2.putInt("instruction", R.string.smart_game2_instruction2);
        bundle2.putInt("image", R.drawable.smart_game2_instruction2);
        CognitiveTestInstruction1 instruction2 = new CognitiveTestInstruction1();
        instruction2.setArguments(bundle2);
        // Instruction 3
        Bundle bundle3 = new Bundle();
        bundle3.putInt("title", R.string.smart_game2);
        bundle3.putInt("instruction", R.string.smart_game2_instruction3);
        // The third page passes 0 for the image.
        bundle3.putInt("image", 0);
        CognitiveTestInstruction1 instruction3 = new CognitiveTestInstruction1();
        instruction3.setArguments(bundle3);

        fragments.add(instruction1);
        fragments.add(instruction2);
        fragments.add(instruction3);

    }

    // Adapter for the instruction pager
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Serves the pages straight from the shared fragments list, so the page count is the list
         * size, which is three after setInstructions.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int num) {

            return fragments.get(num);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    // On page change listener
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        // Runs for every page change, whether from a swipe or from setCurrentItem in the arrow
        // buttons.
        @Override
        public void onPageSelected(int position)
        {
            // Change dots
            setDots(position);
            // Voice instructions
            setVoiceInstructions(position);

            // Stored after speaking, so the repeat button reads this page.
            currentInstructionPosition = position;

            // Previous button is shown or not
            if (position == 0)
            {
                // The previous arrow is hidden on the first page and the next arrow on the last
                // page, matching the guards in their click handlers.
                buttonLastPage.setVisibility(View.INVISIBLE);
            }
            else
            {
                buttonLastPage.setVisibility(View.VISIBLE);

            }
            // Next button is shown or not
            if (position == fragments.size() - 1)
            {
                buttonNextPage.setVisibility(View.INVISIBLE);
            }
            else
            {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // Preferences button is enabled once the last instruction is viewed
            if (!preferences.getInstructionsSG2Viewed() && position == fragments.size() - 1)
            {
                // Reaching the last page once stores the viewed flag and enables the continue
                // button; from then on, infoTest enables it immediately.
                preferences.setInstructionsSG2Viewed(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", SudokuActivity.this.getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    // Check if the exercise is scheduled
    private void checkIsScheduled()
    {
        // Check if scheduled test or not
        Bundle extras = getIntent().getExtras();
        // Reads the extra through toString, so both a Boolean and a String "true" (case ignored)
        // give true and any other text gives false. A missing extra or bundle throws
        // NullPointerException.
        isScheduled = Boolean.valueOf(extras.get("isScheduled").toString());

    }

    ///  --------------- Display results ---------------  ///

    // Get test feedback
    private String getFeedbackMessage()
    {
        // Default message
        String feedbackMSG = getResources().getString(R.string.endTestMessage);

        // Message priority for the chosen level: the default message; then "new best result" if
        // the time beats the last run; then "new record" if it also beats the stored best, which
        // is updated. The last time is always overwritten. Example: last 150, best 120, time 130
        // gives "new best result" and stores last 130. A time of 110 gives "new record" and stores
        // best 110 and last 110.
        if (isSolved)
        {
            // Beginner level
            if (difficulty == 0)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level1())
                    feedbackMSG = getResources().getString(R.string.feedback_newBestResult);
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level1())
                {
                    // Comparisons are strict, so a time equal to the stored one changes neither
                    // the message nor the best.
                    preferences.setBestTimeResultSG2Level1(totalTime);
                    feedbackMSG = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG2Level1(totalTime);
            }
            // Medium level
            if (difficulty == 1)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level2())
                    feedbackMSG = getResources().getString(R.string.feedback_newBestResult);
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level2())
                {
                    preferences.setBestTimeResultSG2Level2(totalTime);
                    feedbackMSG = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG2Level2(totalTime);
            }
            // Advanced level
            if (difficulty == 2)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level3())
                    feedbackMSG = getResources().getString(R.string.feedback_newBestResult);
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level3())
                {
                    preferences.setBestTimeResultSG2Level3(totalTime);
                    feedbackMSG = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG2Level3(totalTime);
            }
            // Hard level
            if (difficulty == 3)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level4())
                    feedbackMSG = getResources().getString(R.string.feedback_newBestResult);
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level4())
                {
                    preferences.setBestTimeResultSG2Level4(totalTime);
                    feedbackMSG = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG2Level4(totalTime);
            }
            // Expert level
            if (difficulty == 4)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level5())
                    feedbackMSG = getResources().getString(R.string.feedback_newBestResult);
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level5())
                {
                    preferences.setBestTimeResultSG2Level5(totalTime);
                    feedbackMSG = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG2Level5(totalTime);
            }
        }

        // Unsolved rounds keep the default message and leave the stored times unchanged.
        return feedbackMSG;
    }

    /**
     * Chooses the picture with the same comparisons as getFeedbackMessage but writes nothing.
     * finishTest calls it first, because getFeedbackMessage then overwrites the stored times; in
     * the other order, the award image could never show.
     */
    private int getFeedbackImage()
    {
        // Default image
        Integer feedbackIMG = R.drawable.clap;

        // The clap image is kept for unsolved rounds and for times that beat neither stored value;
        // a diploma shows for beating the last time and an award for beating the best.
        if (isSolved)
        {
            // Beginner level
            if (difficulty == 0)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level1())
                    feedbackIMG = R.drawable.icon_diploma;
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level1())
                    feedbackIMG = R.drawable.icon_award;
            }
            // Medium level
            if (difficulty == 1)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level2())
                    feedbackIMG = R.drawable.icon_diploma;
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level2())
                    feedbackIMG = R.drawable.icon_award;
            }
            // Advanced level
            if (difficulty == 2)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level3())
                    feedbackIMG = R.drawable.icon_diploma;
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level3())
                    feedbackIMG = R.drawable.icon_award;
            }
            // Hard level
            if (difficulty == 3)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level4())
                    feedbackIMG = R.drawable.icon_diploma;
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level4())
                    feedbackIMG = R.drawable.icon_award;
            }
            // Expert level
            if (difficulty == 4)
            {
                // Check last time
                if (totalTime < preferences.getLastTimeResultSG2Level5())
                    feedbackIMG = R.drawable.icon_diploma;
                // Check best time
                if (totalTime < preferences.getBestTimeResultSG2Level5())
                    feedbackIMG = R.drawable.icon_award;
            }

        }

        return feedbackIMG;
    }

    // End of Smart Games 2
    private void finishTest()
    {
        // End of test
        try
        {
            // Stops the music before the feedback layout replaces the board.
            if (mediaPlayer != null)
                mediaPlayer.stop();
            // Load xml with final stats
            setContentView(R.layout.activity_end_test);

            // Set feedback
            final ImageView imgTrophy = (ImageView) findViewById(R.id.imgInstruction);
            // Must be called before getFeedbackMessage on the next lines, because the message call
            // updates the stored last and best times that the image compares against.
            imgTrophy.setBackgroundResource(getFeedbackImage());

            // Set feedback message
            final TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            // Button to exit and repeat test
            final Button buttonNewTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Restart test
                    restartExercise();
                }
            });

            // Button to exit and take a new test
            final Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", this);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Go back to main menu
                    // Check if scheduled test or not
                    Intent intent;
                    // Unlike the back handlers, this exit goes to the exercises screen for
                    // non-scheduled runs and sets neither CLEAR_TOP nor the EXIT extra.
                    if (isScheduled)
                    {
                        intent = new Intent (getApplicationContext(), RecommendationsActivity.class);
                    }
                    else
                    {
                        intent = new Intent (getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(intent);
                    finish();
                }
            });
        }
        catch (Exception e) { }
    }




    /**
     * Stops the timer and builds one CSV row in header order: timestamp, difficulty index,
     * seconds, music, solved, scheduled, ending in CRLF. The row is appended to results and
     * totalTime is set for the feedback methods.
     */
    private void getTestResult()
    {
        // Stop timer
        handler.removeCallbacks(updateTimerMethod);

        // Save time
        StringBuilder stringBuilder = new StringBuilder();
        // Timestamp with milliseconds and the numeric zone offset from SimpleDateFormat's "Z"
        // pattern.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        String data = timeStamp+", ";
        data += String.valueOf(difficulty) + ", ";

        // Total time in seconds
        String[] time = tvTimer.getText().toString().split(":");
        // Turns the shown "m:ss" text back into seconds. Example: "2:05" splits into "2" and "05",
        // giving 2*60 + 5 = 125. The value is whole seconds as displayed, not the finalTime
        // milliseconds.
        totalTime = (Integer.valueOf(time[0]))*60+(Integer.valueOf(time[1]));
        data += String.valueOf(totalTime) + ", ";

        data += Boolean.toString(isMusic)+", ";

        data+=Boolean.toString(isSolved)+", ";

        data+=Boolean.toString(isScheduled)+"\r\n";

        // Append data to results list
        stringBuilder.append(data);

        // Each call adds one row, so the guards in the back handlers control how many rows a round
        // produces.
        results.add(String.valueOf(stringBuilder));
    }

    /**
     * Builds a name from the "SG2_" prefix, the current time as yyyy_MM_dd_HH_mm_ss and then
     * "_SudokuGame.csv". Two writes within the same second get the same name.
     */
    private String getFilenameExercise()
    {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String timeStamp = sdf.format(Calendar.getInstance().getTime());

        String test = this.test;

        result += "SG2_" + timeStamp + "_" + test;

        return result;
    }

    //-------------- Set page dots --------------
    private void setDots(int pos)
    {
        // One filled circle at pos and empty circles elsewhere. With three pages and pos 1, the
        // result is " ○  ●  ○ ".
        String dots = "";
        for (int i = 0; i < fragments.size(); i++)
        {
            if (i == pos)
                dots+=" \u25CF ";
            else
                dots+=" \u25CB ";
        }
        tvDots.setText(dots);
    }

    // Set voice instructions
    private void setVoiceInstructions(int position)
    {
        // Positions 0 to 2 match the three pages; each one silences current speech before speaking
        // its own text, and any other position says nothing.
        if (position == 0)
        {
            speak.silence();
            // Say instruction
            speak.speakFlush(getResources().getString(R.string.smart_game2_instruction1));
        }
        if (position == 1)
        {
            speak.silence();
            // Say instruction
            speak.speakFlush(getResources().getString(R.string.smart_game2_instruction2));
        }
        if (position == 2)
        {
            speak.silence();
            // Say instruction
            speak.speakFlush(getResources().getString(R.string.smart_game2_instruction3));
        }
    }

    ///  --------------- Media player related methods ---------------  ///

    // Play background music
    private void playSong()
    {
        // Ensures a player exists, so the release call below never runs on null.
        if(mediaPlayer == null){
            mediaPlayer = new MediaPlayer();
        }

        // Picks one name at random from the music list; nextInt(length) gives an index from 0 to
        // length - 1.
        String [] songs = Constants.Music.cognitiveMusic;
        Random rand = new Random();
        String  riddle_src = songs[rand.nextInt(songs.length)];

        // The old player is released before being replaced, so only one player holds audio
        // resources at a time.
        mediaPlayer.release();
        // getIdentifier is given a null type, so each name in the list must carry its type part
        // (for example "raw/name") to resolve. The new player loops at half volume until it is
        // stopped.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(riddle_src, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }


    ///  --------------- Miscellaneous methods ---------------  ///

    @Override
    public void onBackPressed()
    {
        // The superclass call comes first; the code below still stops speech, tones and music,
        // records the round and starts the menu activity.
        super.onBackPressed();
        // Shut down voice instructions
        if (speak != null)
            speak.shutdown();

        if (tones != null)
        {
            tones.stopTone();
        }

        // Stop music if it is playing
        if (mediaPlayer != null)
            mediaPlayer.stop();

        isLevelCompleted = false;

        // A row is added only if play actually began and the puzzle was not solved; a solved
        // puzzle has stored its row and file already.
        if (isTimerInit && !isSolved)
            getTestResult();

        // Write file with results
        if (!isSolved && preferences.getCognitiveStorage())
        {
            // Write file with results
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
        }
        // Go back to main menu
        // Check if scheduled test or not
        Intent intent;
        if (isScheduled)
        {
            intent = new Intent (getApplicationContext(), RecommendationsActivity.class);
        }
        else
        {
            intent = new Intent (getApplicationContext(), GamesMenu.class);
        }

        // Same exit route as the board's back button: CLEAR_TOP plus the EXIT extra, to the
        // recommendations screen for scheduled runs and to the games menu otherwise.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }


    // Custom array adapter for the custom spinner
    private class MyArrayAdapter extends ArrayAdapter {
        /**
         * Spinner adapter that renders each row, both closed and in the dropdown, as a TextView in
         * the Montserrat font.
         */
        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            // A Typeface is loaded from the assets on every call, once per row drawn.
            Typeface externalFont= Typeface.createFromAsset(SudokuActivity.this.getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }
        @Override
        public TextView getDropDownView(int position, View convertView,ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont=Typeface.createFromAsset(SudokuActivity.this.getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }
    }


}
