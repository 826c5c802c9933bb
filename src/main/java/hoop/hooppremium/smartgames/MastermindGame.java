/*
 * Runs a colour code-breaking game as one activity that swaps its content view between four
 * screens: swipeable spoken instructions, a settings screen (four to six pegs, five levels, music
 * and timer switches), the board, and an end screen. A secret code is drawn from a random set of
 * distinct colours. The player fills a row with the colour buttons, and each check scores the row
 * place by place, counts down the trials and, after five rows, folds the board back to its first
 * row. Board state lives in shared fields (row, nTrial, game_trial, code and the view grids), so
 * startGame must set them all up before any click handler runs. A won or lost game stops the
 * self-reposting timer, appends a CSV row to the inherited results list, may write it to a file,
 * and updates per-level last and best scores in preferences.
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
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.fragments.CognitiveTestInstruction1;
import hoop.hooppremium.fragments.CognitiveTestInstruction5;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class MastermindGame extends SoundFeedbackActivity {
    private String LOGGER_TAG = "LOGGER_TAG Mastermind:";
    /**
     * Suffix of the exported file name; getFilenameExercise puts SG5_ and a time stamp in front of
     * it.
     */
    private String test = "MastermindGame.csv";
    /**
     * Column titles for the CSV; getTestResult builds each row from the same eight values in this
     * order, also ending with CRLF.
     */
    private String header = "Timestamp, level difficulty, code length, number of trials, total time, is music, is solved,is scheduled\r\n";
    private Button buttonBack, buttonRepeat, buttonLastPage, buttonNextPage, buttonPreferences, buttonView, buttonStart;
    private ImageButton ibCheck, ibDelete;
    private ImageButton ibColor1, ibColor2, ibColor3, ibColor4, ibColor5, ibColor6, ibColor7, ibColor8;
    private TextView tvNTiles, tvNMoves, tvTimer, tvDots;
    /**
     * row is the board row being filled, 0 to 4, and is 5 once all five rows have been checked;
     * nTrial starts at 1 and is one more than the number of checks made; totalTime is the elapsed
     * seconds parsed back from the timer label.
     */
    private int nTrial, difficulty, codeLength, nMaxTrials, row, totalTime;
    private ImageView ivOption11, ivOption12, ivOption13, ivOption14, ivOption15, ivOption16,
            ivOption21, ivOption22, ivOption23, ivOption24, ivOption25, ivOption26,
            ivOption31, ivOption32, ivOption33, ivOption34, ivOption35, ivOption36,
            ivOption41, ivOption42, ivOption43, ivOption44, ivOption45, ivOption46,
            ivOption51, ivOption52, ivOption53, ivOption54, ivOption55, ivOption56;
    private ImageView ivResult11, ivResult12, ivResult13, ivResult14, ivResult15, ivResult16,
            ivResult21, ivResult22, ivResult23, ivResult24, ivResult25, ivResult26,
            ivResult31, ivResult32, ivResult33, ivResult34, ivResult35, ivResult36,
            ivResult41, ivResult42, ivResult43, ivResult44, ivResult45, ivResult46,
            ivResult51, ivResult52, ivResult53, ivResult54, ivResult55, ivResult56;
    private ImageView ivSolution1, ivSolution2, ivSolution3, ivSolution4, ivSolution5, ivSolution6;
    /**
     * Board grids sized [5][codeLength] by initOptionsArray and initResultsArray: the guess pegs
     * and the feedback pegs of each row.
     */
    private ImageView[][] options_array, results_array;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    /**
     * Pool of nine colour drawables from which setRandomColor draws the distinct colours in play.
     */
    private int[] colors = new int[]{R.drawable.mastermind_blue, R.drawable.mastermind_brown, R.drawable.mastermind_green, R.drawable.mastermind_lightblue,
            R.drawable.mastermind_orange, R.drawable.mastermind_pink,
            R.drawable.mastermind_purple, R.drawable.mastermind_red, R.drawable.mastermind_yellow};
    /**
     * game_colors holds the drawable ids in play, -1 marking a slot not yet chosen; colors_array
     * holds the colour button ids in the same order, so index i of both names one colour. code is
     * the secret, and game_trial and game_trial_result hold the current guess and its feedback
     * drawables, -1 marking an empty place. Android resource ids are positive, so the marker
     * cannot clash with a colour.
     */
    private int[] game_colors, colors_array, code, game_trial, game_trial_result;
    private MediaPlayer mediaPlayer;
    private boolean isMusic, isLevelCompleted = false;
    private CountDownTimer trialTimer = null;
    private Preferences preferences;
    private boolean isScheduled = false;

    /**
     * Clock state: startTime is the uptime at the first colour press of a game, and finalTime adds
     * timeSwap to the time elapsed since then.
     */
    private long startTime = 0L;
    private Handler handler = new Handler();
    private long timeInMillies = 0;
    private long timeSwap = 0L;
    private long finalTime = 0L;

    /**
     * Index of the instruction page on screen, kept in step by onPageSelected and read by the
     * arrow and repeat buttons.
     */
    private int currentInstructionPosition = 0;
    private boolean showTime = true;
    private boolean isTimerInit = false;
    private boolean isSolved = false;

    /**
     * Handles a press on any colour button: starts the clock and music on the first press of a
     * game, folds the board when all five rows are used, puts the colour in the next empty place
     * of the current row, then sets the check and delete buttons from the new count.
     */
    private View.OnClickListener clickColor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Start timer
            if (!isTimerInit) {
                // isTimerInit is cleared by restartStatistics, so the clock and music start once
                // per game, on its first colour press rather than when the board opens.
                startTime = SystemClock.uptimeMillis();
                // Posting with no delay makes the label start updating on the next pass of the
                // main looper.
                handler.postDelayed(updateTimerMethod, 0);

                isTimerInit = true;

                if (isMusic) {
                    playSong();
                }
            }

            // If row = 5 restart the trial
            if (row == 5) {
                // checkTrial leaves game_trial and game_trial_result uncleared after the fifth
                // check, so updateRow can copy the last guess and its feedback into row 0 before
                // restartTrial clears them; play then goes on in row 1. The count below would see
                // a full row if the clear came later.
                updateRow();
                restartTrial();
                row = 1;
            }

            // Fill the trial array with a color
            int nElements = getTrialElements();

            // Places are filled and cleared only from the end, so the count is also the index of
            // the next free place. A full row ignores further colours until it is checked or a
            // colour is deleted.
            if (nElements < codeLength) {
                // The button's position in colors_array is the same position in game_colors,
                // because setButtons and setColorArray list the buttons in the same order; at
                // level 1, for example, ibColor5 is the fourth button in use and gives index 3.
                int index = getIndexPressButton(v.getId());

                options_array[row][nElements].setBackgroundResource(game_colors[index]);
                game_trial[nElements] = game_colors[index];
            }

            // Counted again after the add, so filling the last place enables the check button on
            // the same press.
            nElements = getTrialElements();

            // Enable button
            if (nElements == codeLength) {
                ibCheck.setEnabled(true);
                ibCheck.setBackgroundResource(R.drawable.shape_button);
            } else {
                ibCheck.setEnabled(false);
                ibCheck.setBackgroundResource(R.drawable.shape_button_disabled);
            }

            // Delete is offered only when the row has something to remove.
            if (nElements == 0) {
                ibDelete.setEnabled(false);
                ibDelete.setBackgroundResource(R.drawable.shape_button_disabled);
            } else {
                ibDelete.setEnabled(true);
                ibDelete.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Scores a full row and moves the game on. The order matters: checkCode scores against the
     * current row before row and nTrial advance, and the fold in clickColor relies on the trial
     * arrays being left intact when row reaches 5.
     */
    private View.OnClickListener checkTrial = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Check the number of elements
            int nElements = getTrialElements();

            // deleteColor does not disable the check button, so this re-count makes a press on a
            // part-filled row do nothing.
            if (nElements == codeLength) {
                checkCode();
                nTrial++;
                row++;
                updateMovements();
                // When row becomes 5 the guess and its feedback are kept for updateRow, which runs
                // on the next colour press.
                if (row < 5) {
                    restartTrial();
                }
                // Both controls stay off until the next colour press re-enables them by count.
                disableButtons();

                // A won or lost game stops the clock and records its row before the end screen
                if (isSolved || nTrial > nMaxTrials) {
                    getTestResult();

                    // writeFile comes from the base class and is called here only when the
                    // cognitive storage preference is on.
                    if (preferences.getCognitiveStorage())
                        writeFile(getFilenameExercise(), header, "cognitive", "", "");
                }

                // Check if is solved
                if (isSolved) {
                    finishTest();
                }

                // If there are no more trials, show solution
                if (nTrial > nMaxTrials) {
                    // With nMaxTrials 10, the tenth check makes nTrial 11, so the game is lost and
                    // the code is revealed before the end screen.
                    showSolution();
                }
            }
        }
    };

    /**
     * Removes the last colour of the current row; the delete button turns itself off when the row
     * becomes empty, while the check button is left as it was.
     */
    private View.OnClickListener deleteColor = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int nElements = getTrialElements();

            if (nElements > 0) {
                deleteLastColor();

                nElements = getTrialElements();

                if (nElements == 0) {
                    ibDelete.setEnabled(false);
                    ibDelete.setBackgroundResource(R.drawable.shape_button_disabled);
                }
            }
        }
    };

    /**
     * Shows elapsed time as minutes and zero-padded seconds; for example 125400 ms gives 125 s,
     * minutes 2 and seconds 5, shown as 2:05. getTestResult parses this same label back into
     * seconds.
     */
    private Runnable updateTimerMethod = new Runnable() {
        public void run() {
            timeInMillies = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillies;

            int seconds = (int) (finalTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            tvTimer.setText("" + minutes + ":" + String.format("%02d", seconds));

            // The runnable reposts itself with no delay, so it runs on every pass of the main
            // looper until removeCallbacks is called, as getTestResult does at the end of a game.
            handler.postDelayed(this, 0);
        }

    };

    /**
     * Keeps the dots, the spoken text, the arrow visibility and currentInstructionPosition in step
     * with the instruction pager.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);

            currentInstructionPosition = position;

            if (position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            // The next arrow hides on the last page; with the three pages built by setInstructions
            // that is position 2.
            if (position == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // Reaching the last page for the first time stores that the instructions were seen and
            // enables the start button that infoTest left disabled; later visits to the screen
            // find it already enabled.
            if (preferences.getInstructionsSG5Viewed() == false && position == fragments.size() - 1) {
                preferences.setInstructionsSG5Viewed(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", MastermindGame.this.getAssets());
                buttonPreferences.setBackgroundResource(R.drawable.shape_button);
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Reads the scheduled flag from the launching intent and shows the instructions; an exception
     * during this setup is logged instead of being thrown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (mediaPlayer != null)
                mediaPlayer.stop();

            mediaPlayer = null;

            // Check if it is scheduled
            checkIsScheduled();

            infoTest();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Builds the instruction screen: the repeat-speech button, the pager with its three pages and
     * dots, the arrows and the start button. The settings screen's back button also returns here,
     * so every call rebuilds the screen from scratch.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_cognitive);

            // SPEAKING BUTTON

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", MastermindGame.this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // An EXIT extra of true on this activity's intent asks it to close; finish only
            // schedules the close, so the setup below still runs.
            boolean isExit = getIntent().getBooleanExtra("EXIT", false);

            if (isExit) {
                finish();
            }

            tvDots = (TextView) findViewById(R.id.tvDots);

            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);

            // The list is made anew each time this screen is shown, so coming back does not add
            // the pages twice.
            fragments = new ArrayList<Fragment>();

            setInstructions();

            // The adapter serves the shared fragments list, so setInstructions must have filled it
            // before the adapter is set.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            // Page 0 is shown without a page change, so its dots and its spoken instruction are
            // set here rather than by onPageSelected.
            setDots(0);

            speak.speakFlush(getResources().getString(R.string.smart_game5_instruction1));

            // LAST PAGE BUTTON

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            // Hidden at first because the pager opens on page 0.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Guards against moving before the first page; speech is silenced so that
                    // onPageSelected can speak the new page.
                    if (currentInstructionPosition > 0) {
                        if (speak != null) speak.silence();
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }

                }
            });

            // NEXT PAGE BUTTON

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Guards against moving past the last page, the mirror of the back arrow.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null) speak.silence();
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // PREFERENCES BUTTON

            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", MastermindGame.this);

            preferences = new Preferences(this);

            // Until the instructions have been swiped to the end once, the button is disabled and
            // greyed.
            if (preferences.getInstructionsSG5Viewed() == false) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", MastermindGame.this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", MastermindGame.this);
            }

            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears a shared move counter in Constants before either path starts a game.
                    Constants.SmartGames.nMovements = 0;
                    // Scheduled sessions skip the settings screen and go straight to the board,
                    // with the settings' default of four colours.
                    if (isScheduled == false)
                        selectPreferences();
                    else {
                        codeLength = 4;
                        // difficulty is not set on this path, so it keeps its current value, which
                        // is 0 until a settings screen picks a level; setDifficulty inside
                        // startGame then sizes the game from it.
                        restartStatistics();
                        startGame();
                    }
                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Builds the three instruction pages in order: the first two take one instruction string, the
     * third takes an upper instruction and a bottom note, matching what setVoiceInstructions
     * speaks for each position.
     */
    private void setInstructions() {

        Bundle bundle1 = new Bundle();
        bundle1.putInt("title", R.string.smart_game5);
        bundle1.putInt("instruction", R.string.smart_game5_instruction1);
        bundle1.putInt("image", R.drawable.smart_game5_instruction1);

        CognitiveTestInstruction1 cti1 = new CognitiveTestInstruction1();
        cti1.setArguments(bundle1);

        Bundle bundle2 = new Bundle();
        bundle2.putInt("title", R.string.smart_game5);
        bundle2.putInt("instruction", R.string.smart_game5_instruction2);
        bundle2.putInt("image", R.drawable.smart_game5_instruction2);

        CognitiveTestInstruction1 cti2 = new CognitiveTestInstruction1();
        cti2.setArguments(bundle2);

        Bundle bundle3 = new Bundle();
        bundle3.putInt("title", R.string.smart_game5);
        bundle3.putInt("upperInstruction", R.string.smart_game5_instruction3);
        bundle3.putInt("image", R.drawable.smart_game5_instruction3);
        bundle3.putInt("bottomInstruction", R.string.smart_game5_instruction3_note);

        CognitiveTestInstruction5 cti3 = new CognitiveTestInstruction5();
        cti3.setArguments(bundle3);


        fragments.add(cti1);
        fragments.add(cti2);
        fragments.add(cti3);
    }

    /**
     * Shows the settings screen: music and timer switches, a peg-count stepper from 4 to 6 and a
     * level spinner. Start copies the choices into fields, sizes the game with setDifficulty,
     * resets the counters and opens the board.
     */
    private void selectPreferences() {
        setContentView(R.layout.customize_cognitive);

        if (speak != null) {
            speak.silence();
        }

        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is laid out but hidden; its listener stops speech, tones and music and
        // returns to the instructions.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", MastermindGame.this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speak != null) {
                    speak.shutdown();
                }

                if (tones != null) {
                    tones.stopTone();
                }

                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isLevelCompleted = false;

                infoTest();
            }
        });

        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", MastermindGame.this);

        final Switch swMusic = (Switch) findViewById(R.id.swMusic);

        TextView tvTiles = (TextView) findViewById(R.id.tvTiles);
        tvTiles.setText(R.string.smart_game_tiles);
        Utilities.setFont(tvTiles, "Montserrat-Light.ttf", MastermindGame.this);

        tvNTiles = (TextView) findViewById(R.id.tvNTiles);
        // The peg count opens at 4 on every visit to this screen, whatever the last game used.
        tvNTiles.setText("4");
        Utilities.setFont(tvNTiles, "Montserrat-Light.ttf", MastermindGame.this);

        ImageButton ibLess = (ImageButton) findViewById(R.id.ibLess);
        ibLess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Integer nTiles = Integer.valueOf(tvNTiles.getText().toString());

                // Lowers only from 5 or more, so the count never drops below 4; 5 becomes 4 and 4
                // stays 4.
                if (nTiles >= 5) {
                    nTiles = nTiles - 1;
                }

                tvNTiles.setText(String.valueOf(nTiles));
            }
        });

        final ImageButton ibMore = (ImageButton) findViewById(R.id.ibMore);
        ibMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Integer nTiles = Integer.valueOf(tvNTiles.getText().toString());

                // Raises only from 5 or less, so the count tops out at 6; 5 becomes 6 and 6 stays
                // 6.
                if (nTiles <= 5) {
                    nTiles = nTiles + 1;
                }

                tvNTiles.setText(String.valueOf(nTiles));
            }
        });

        TextView tvDifficulty = (TextView) findViewById(R.id.tvDifficulty);
        tvDifficulty.setText(R.string.smart_game_level);
        Utilities.setFont(tvDifficulty, "Montserrat-Light.ttf", MastermindGame.this);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);

        // Levels come from a string array; the chosen position becomes difficulty, and
        // setDifficulty, setColorArray and setButtons handle positions 0 to 4.
        ArrayAdapter<CharSequence> adapter = new MyArrayAdapter(this, R.layout.spinner);
        adapter.addAll(getResources().getTextArray(R.array.smart_games_levels));
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(adapter);

        TextView tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setText(R.string.smart_game_time);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", MastermindGame.this);

        final Switch swTime = (Switch) findViewById(R.id.swTime);

        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", MastermindGame.this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                speak.silence();

                if (swMusic.isChecked()) {
                    isMusic = true;
                } else {
                    isMusic = false;
                }

                if (swTime.isChecked()) {
                    showTime = true;
                } else {
                    showTime = false;
                }

                // The spinner position and the stepper text become difficulty and codeLength;
                // setDifficulty then derives the colour count and the trial limit from them.
                difficulty = spinner.getSelectedItemPosition();
                codeLength = Integer.valueOf(tvNTiles.getText().toString());
                // startGame calls setDifficulty again, which rebuilds the same arrays from the
                // same two values.
                setDifficulty();

                isLevelCompleted = false;
                restartStatistics();
                startGame();
            }
        });
    }

    /**
     * Looks up the six solution slots and hides those a shorter code does not use: slots 1 and 6
     * for four pegs, so the code is shown in slots 2 to 5, and slot 6 for five pegs.
     */
    private void initSolutionImages() {
        ivSolution1 = (ImageView) findViewById(R.id.ivSolution1);
        ivSolution2 = (ImageView) findViewById(R.id.ivSolution2);
        ivSolution3 = (ImageView) findViewById(R.id.ivSolution3);
        ivSolution4 = (ImageView) findViewById(R.id.ivSolution4);
        ivSolution5 = (ImageView) findViewById(R.id.ivSolution5);
        ivSolution6 = (ImageView) findViewById(R.id.ivSolution6);

        if (codeLength == 4) {
            ivSolution1.setVisibility(View.INVISIBLE);
            ivSolution6.setVisibility(View.INVISIBLE);
        }

        if (codeLength == 5) {
            ivSolution6.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the 5 by 6 grid of guess views, hides the columns a shorter code does not use, then
     * builds options_array from the visible ones.
     */
    private void initOptionsImages() {
        ivOption11 = (ImageView) findViewById(R.id.ivOption11);
        ivOption12 = (ImageView) findViewById(R.id.ivOption12);
        ivOption13 = (ImageView) findViewById(R.id.ivOption13);
        ivOption14 = (ImageView) findViewById(R.id.ivOption14);
        ivOption15 = (ImageView) findViewById(R.id.ivOption15);
        ivOption16 = (ImageView) findViewById(R.id.ivOption16);

        ivOption21 = (ImageView) findViewById(R.id.ivOption21);
        ivOption22 = (ImageView) findViewById(R.id.ivOption22);
        ivOption23 = (ImageView) findViewById(R.id.ivOption23);
        ivOption24 = (ImageView) findViewById(R.id.ivOption24);
        ivOption25 = (ImageView) findViewById(R.id.ivOption25);
        ivOption26 = (ImageView) findViewById(R.id.ivOption26);

        ivOption31 = (ImageView) findViewById(R.id.ivOption31);
        ivOption32 = (ImageView) findViewById(R.id.ivOption32);
        ivOption33 = (ImageView) findViewById(R.id.ivOption33);
        ivOption34 = (ImageView) findViewById(R.id.ivOption34);
        ivOption35 = (ImageView) findViewById(R.id.ivOption35);
        ivOption36 = (ImageView) findViewById(R.id.ivOption36);

        ivOption41 = (ImageView) findViewById(R.id.ivOption41);
        ivOption42 = (ImageView) findViewById(R.id.ivOption42);
        ivOption43 = (ImageView) findViewById(R.id.ivOption43);
        ivOption44 = (ImageView) findViewById(R.id.ivOption44);
        ivOption45 = (ImageView) findViewById(R.id.ivOption45);
        ivOption46 = (ImageView) findViewById(R.id.ivOption46);

        ivOption51 = (ImageView) findViewById(R.id.ivOption51);
        ivOption52 = (ImageView) findViewById(R.id.ivOption52);
        ivOption53 = (ImageView) findViewById(R.id.ivOption53);
        ivOption54 = (ImageView) findViewById(R.id.ivOption54);
        ivOption55 = (ImageView) findViewById(R.id.ivOption55);
        ivOption56 = (ImageView) findViewById(R.id.ivOption56);

        if (codeLength == 4) {
            ivOption15.setVisibility(View.INVISIBLE);
            ivOption16.setVisibility(View.INVISIBLE);
            ivOption25.setVisibility(View.INVISIBLE);
            ivOption26.setVisibility(View.INVISIBLE);
            ivOption35.setVisibility(View.INVISIBLE);
            ivOption36.setVisibility(View.INVISIBLE);
            ivOption45.setVisibility(View.INVISIBLE);
            ivOption46.setVisibility(View.INVISIBLE);
            ivOption55.setVisibility(View.INVISIBLE);
            ivOption56.setVisibility(View.INVISIBLE);
        }

        if (codeLength == 5) {
            ivOption16.setVisibility(View.INVISIBLE);
            ivOption26.setVisibility(View.INVISIBLE);
            ivOption36.setVisibility(View.INVISIBLE);
            ivOption46.setVisibility(View.INVISIBLE);
            ivOption56.setVisibility(View.INVISIBLE);
        }

        // Init the array of images
        initOptionsArray();
    }

    /**
     * Builds a 5 by codeLength grid: options_array[r] is board row r and column c is place c of a
     * guess, the same indices clickColor, deleteLastColor and updateRow use.
     */
    private void initOptionsArray() {
        int[] params = new int[]{5, codeLength};
        // Array.newInstance with two dimensions gives the same rectangular array as new
        // ImageView[5][codeLength].
        options_array = (ImageView[][]) Array.newInstance(ImageView.class, params);

        if (codeLength == 4) {
            options_array[0][0] = ivOption11;
            options_array[0][1] = ivOption12;
            options_array[0][2] = ivOption13;
            options_array[0][3] = ivOption14;

            options_array[1][0] = ivOption21;
            options_array[1][1] = ivOption22;
            options_array[1][2] = ivOption23;
            options_array[1][3] = ivOption24;

            options_array[2][0] = ivOption31;
            options_array[2][1] = ivOption32;
            options_array[2][2] = ivOption33;
            options_array[2][3] = ivOption34;

            options_array[3][0] = ivOption41;
            options_array[3][1] = ivOption42;
            options_array[3][2] = ivOption43;
            options_array[3][3] = ivOption44;

            options_array[4][0] = ivOption51;
            options_array[4][1] = ivOption52;
            options_array[4][2] = ivOption53;
            options_array[4][3] = ivOption54;
        }

        if (codeLength == 5) {
            options_array[0][0] = ivOption11;
            options_array[0][1] = ivOption12;
            options_array[0][2] = ivOption13;
            options_array[0][3] = ivOption14;
            options_array[0][4] = ivOption15;

            options_array[1][0] = ivOption21;
            options_array[1][1] = ivOption22;
            options_array[1][2] = ivOption23;
            options_array[1][3] = ivOption24;
            options_array[1][4] = ivOption25;

            options_array[2][0] = ivOption31;
            options_array[2][1] = ivOption32;
            options_array[2][2] = ivOption33;
            options_array[2][3] = ivOption34;
            options_array[2][4] = ivOption35;

            options_array[3][0] = ivOption41;
            options_array[3][1] = ivOption42;
            options_array[3][2] = ivOption43;
            options_array[3][3] = ivOption44;
            options_array[3][4] = ivOption45;

            options_array[4][0] = ivOption51;
            options_array[4][1] = ivOption52;
            options_array[4][2] = ivOption53;
            options_array[4][3] = ivOption54;
            options_array[4][4] = ivOption55;
        }

        if (codeLength == 6) {
            options_array[0][0] = ivOption11;
            options_array[0][1] = ivOption12;
            options_array[0][2] = ivOption13;
            options_array[0][3] = ivOption14;
            options_array[0][4] = ivOption15;
            options_array[0][5] = ivOption16;

            options_array[1][0] = ivOption21;
            options_array[1][1] = ivOption22;
            options_array[1][2] = ivOption23;
            options_array[1][3] = ivOption24;
            options_array[1][4] = ivOption25;
            options_array[1][5] = ivOption26;

            options_array[2][0] = ivOption31;
            options_array[2][1] = ivOption32;
            options_array[2][2] = ivOption33;
            options_array[2][3] = ivOption34;
            options_array[2][4] = ivOption35;
            options_array[2][5] = ivOption36;

            options_array[3][0] = ivOption41;
            options_array[3][1] = ivOption42;
            options_array[3][2] = ivOption43;
            options_array[3][3] = ivOption44;
            options_array[3][4] = ivOption45;
            options_array[3][5] = ivOption46;

            options_array[4][0] = ivOption51;
            options_array[4][1] = ivOption52;
            options_array[4][2] = ivOption53;
            options_array[4][3] = ivOption54;
            options_array[4][4] = ivOption55;
            options_array[4][5] = ivOption56;
        }
    }

    /**
     * Looks up the feedback views and hides those a shorter code skips; for four pegs these are
     * the third and sixth of each row rather than the last two.
     */
    private void initResultsImages() {
        ivResult11 = (ImageView) findViewById(R.id.ivResult11);
        ivResult12 = (ImageView) findViewById(R.id.ivResult12);
        ivResult13 = (ImageView) findViewById(R.id.ivResult13);
        ivResult14 = (ImageView) findViewById(R.id.ivResult14);
        ivResult15 = (ImageView) findViewById(R.id.ivResult15);
        ivResult16 = (ImageView) findViewById(R.id.ivResult16);

        ivResult21 = (ImageView) findViewById(R.id.ivResult21);
        ivResult22 = (ImageView) findViewById(R.id.ivResult22);
        ivResult23 = (ImageView) findViewById(R.id.ivResult23);
        ivResult24 = (ImageView) findViewById(R.id.ivResult24);
        ivResult25 = (ImageView) findViewById(R.id.ivResult25);
        ivResult26 = (ImageView) findViewById(R.id.ivResult26);

        ivResult31 = (ImageView) findViewById(R.id.ivResult31);
        ivResult32 = (ImageView) findViewById(R.id.ivResult32);
        ivResult33 = (ImageView) findViewById(R.id.ivResult33);
        ivResult34 = (ImageView) findViewById(R.id.ivResult34);
        ivResult35 = (ImageView) findViewById(R.id.ivResult35);
        ivResult36 = (ImageView) findViewById(R.id.ivResult36);

        ivResult41 = (ImageView) findViewById(R.id.ivResult41);
        ivResult42 = (ImageView) findViewById(R.id.ivResult42);
        ivResult43 = (ImageView) findViewById(R.id.ivResult43);
        ivResult44 = (ImageView) findViewById(R.id.ivResult44);
        ivResult45 = (ImageView) findViewById(R.id.ivResult45);
        ivResult46 = (ImageView) findViewById(R.id.ivResult46);

        ivResult51 = (ImageView) findViewById(R.id.ivResult51);
        ivResult52 = (ImageView) findViewById(R.id.ivResult52);
        ivResult53 = (ImageView) findViewById(R.id.ivResult53);
        ivResult54 = (ImageView) findViewById(R.id.ivResult54);
        ivResult55 = (ImageView) findViewById(R.id.ivResult55);
        ivResult56 = (ImageView) findViewById(R.id.ivResult56);


        if (codeLength == 4) {
            ivResult13.setVisibility(View.INVISIBLE);
            ivResult16.setVisibility(View.INVISIBLE);
            ivResult23.setVisibility(View.INVISIBLE);
            ivResult26.setVisibility(View.INVISIBLE);
            ivResult33.setVisibility(View.INVISIBLE);
            ivResult36.setVisibility(View.INVISIBLE);
            ivResult43.setVisibility(View.INVISIBLE);
            ivResult46.setVisibility(View.INVISIBLE);
            ivResult53.setVisibility(View.INVISIBLE);
            ivResult56.setVisibility(View.INVISIBLE);
        }

        if (codeLength == 5) {
            ivResult16.setVisibility(View.INVISIBLE);
            ivResult26.setVisibility(View.INVISIBLE);
            ivResult36.setVisibility(View.INVISIBLE);
            ivResult46.setVisibility(View.INVISIBLE);
            ivResult56.setVisibility(View.INVISIBLE);
        }

        // Init the array of images
        initResultsArray();
    }

    /**
     * Maps feedback places to views; for four pegs places 2 and 3 use the fourth and fifth views
     * of each row, the ones initResultsImages leaves visible.
     */
    private void initResultsArray() {
        int[] params = new int[]{5, codeLength};
        results_array = (ImageView[][]) Array.newInstance(ImageView.class, params);

        if (codeLength == 4) {
            results_array[0][0] = ivResult11;
            results_array[0][1] = ivResult12;
            results_array[0][2] = ivResult14;
            results_array[0][3] = ivResult15;

            results_array[1][0] = ivResult21;
            results_array[1][1] = ivResult22;
            results_array[1][2] = ivResult24;
            results_array[1][3] = ivResult25;

            results_array[2][0] = ivResult31;
            results_array[2][1] = ivResult32;
            results_array[2][2] = ivResult34;
            results_array[2][3] = ivResult35;

            results_array[3][0] = ivResult41;
            results_array[3][1] = ivResult42;
            results_array[3][2] = ivResult44;
            results_array[3][3] = ivResult45;

            results_array[4][0] = ivResult51;
            results_array[4][1] = ivResult52;
            results_array[4][2] = ivResult54;
            results_array[4][3] = ivResult55;
        }

        if (codeLength == 5) {
            results_array[0][0] = ivResult11;
            results_array[0][1] = ivResult12;
            results_array[0][2] = ivResult13;
            results_array[0][3] = ivResult14;
            results_array[0][4] = ivResult15;

            results_array[1][0] = ivResult21;
            results_array[1][1] = ivResult22;
            results_array[1][2] = ivResult23;
            results_array[1][3] = ivResult24;
            results_array[1][4] = ivResult25;

            results_array[2][0] = ivResult31;
            results_array[2][1] = ivResult32;
            results_array[2][2] = ivResult33;
            results_array[2][3] = ivResult34;
            results_array[2][4] = ivResult35;

            results_array[3][0] = ivResult41;
            results_array[3][1] = ivResult42;
            results_array[3][2] = ivResult43;
            results_array[3][3] = ivResult44;
            results_array[3][4] = ivResult45;

            results_array[4][0] = ivResult51;
            results_array[4][1] = ivResult52;
            results_array[4][2] = ivResult53;
            results_array[4][3] = ivResult54;
            results_array[4][4] = ivResult55;
        }

        if (codeLength == 6) {
            results_array[0][0] = ivResult11;
            results_array[0][1] = ivResult12;
            results_array[0][2] = ivResult13;
            results_array[0][3] = ivResult14;
            results_array[0][4] = ivResult15;
            results_array[0][5] = ivResult16;

            results_array[1][0] = ivResult21;
            results_array[1][1] = ivResult22;
            results_array[1][2] = ivResult23;
            results_array[1][3] = ivResult24;
            results_array[1][4] = ivResult25;
            results_array[1][5] = ivResult26;

            results_array[2][0] = ivResult31;
            results_array[2][1] = ivResult32;
            results_array[2][2] = ivResult33;
            results_array[2][3] = ivResult34;
            results_array[2][4] = ivResult35;
            results_array[2][5] = ivResult36;

            results_array[3][0] = ivResult41;
            results_array[3][1] = ivResult42;
            results_array[3][2] = ivResult43;
            results_array[3][3] = ivResult44;
            results_array[3][4] = ivResult45;
            results_array[3][5] = ivResult46;

            results_array[4][0] = ivResult51;
            results_array[4][1] = ivResult52;
            results_array[4][2] = ivResult53;
            results_array[4][3] = ivResult54;
            results_array[4][4] = ivResult55;
            results_array[4][5] = ivResult56;
        }
    }

    /**
     * Looks up all eight colour buttons; setButtons decides which are shown, painted and clickable
     * for the level.
     */
    private void initColourButtons() {
        ibColor1 = (ImageButton) findViewById(R.id.ibColor1);
        ibColor2 = (ImageButton) findViewById(R.id.ibColor2);
        ibColor3 = (ImageButton) findViewById(R.id.ibColor3);
        ibColor4 = (ImageButton) findViewById(R.id.ibColor4);
        ibColor5 = (ImageButton) findViewById(R.id.ibColor5);
        ibColor6 = (ImageButton) findViewById(R.id.ibColor6);
        ibColor7 = (ImageButton) findViewById(R.id.ibColor7);
        ibColor8 = (ImageButton) findViewById(R.id.ibColor8);
    }

    /**
     * Wires check and delete and starts both disabled, since a new board has an empty row.
     */
    private void initControlButtons() {
        ibCheck = (ImageButton) findViewById(R.id.btnCheck);
        ibDelete = (ImageButton) findViewById(R.id.btnDelete);
        ibCheck.setOnClickListener(checkTrial);
        ibDelete.setOnClickListener(deleteColor);
        ibCheck.setBackground(getResources().getDrawable(R.drawable.shape_button_disabled));
        ibCheck.setEnabled(false);
        ibDelete.setBackground(getResources().getDrawable(R.drawable.shape_button_disabled));
        ibDelete.setEnabled(false);
    }

    /**
     * Sets the trial limit and the number of colours in play from difficulty and codeLength, then
     * allocates the secret and trial arrays. Levels 0 and 1 allow 10, 12 or 15 trials for 4, 5 or
     * 6 pegs, levels 2 and 3 allow 12, 15 or 18, and level 4 allows 15, 18 or 20; the colours in
     * play rise from four at level 0 to eight at level 4.
     */
    private void setDifficulty() {

        if (difficulty == 0) {
            if (codeLength == 4)
                nMaxTrials = 10;
            else if (codeLength == 5)
                nMaxTrials = 12;
            else
                nMaxTrials = 15;

            game_colors = new int[4];
            colors_array = new int[4];
        }

        if (difficulty == 1) {
            if (codeLength == 4)
                nMaxTrials = 10;
            else if (codeLength == 5)
                nMaxTrials = 12;
            else
                nMaxTrials = 15;

            game_colors = new int[5];
            colors_array = new int[5];
        }

        if (difficulty == 2) {
            if (codeLength == 4)
                nMaxTrials = 12;
            else if (codeLength == 5)
                nMaxTrials = 15;
            else
                nMaxTrials = 18;

            game_colors = new int[6];
            colors_array = new int[6];
        }

        if (difficulty == 3) {
            if (codeLength == 4)
                nMaxTrials = 12;
            else if (codeLength == 5)
                nMaxTrials = 15;
            else
                nMaxTrials = 18;

            game_colors = new int[7];
            colors_array = new int[7];
        }

        if (difficulty == 4) {
            if (codeLength == 4)
                nMaxTrials = 15;
            else if (codeLength == 5)
                nMaxTrials = 18;
            else
                nMaxTrials = 20;

            game_colors = new int[8];
            colors_array = new int[8];
        }

        code = new int[codeLength];

        // Mark every game colour as unassigned and create the trial arrays
        for (int i = 0; i < game_colors.length; i++) {
            game_colors[i] = -1;
        }

        // Both trial arrays start as zeros here; restartTrial in startGame sets them to -1 before
        // the first colour press counts them.
        game_trial = new int[codeLength];
        game_trial_result = new int[codeLength];
    }

    /**
     * Lists the button ids in play in the same order setButtons hands out game_colors, so
     * colors_array[i] names the button showing game_colors[i]. Levels 1 and 2 skip ibColor4, so
     * their fourth colour sits on ibColor5.
     */
    private void setColorArray() {

        if (difficulty == 0) {
            colors_array[0] = R.id.ibColor1;
            colors_array[1] = R.id.ibColor2;
            colors_array[2] = R.id.ibColor3;
            colors_array[3] = R.id.ibColor4;
        }

        if (difficulty == 1) {
            colors_array[0] = R.id.ibColor1;
            colors_array[1] = R.id.ibColor2;
            colors_array[2] = R.id.ibColor3;
            colors_array[3] = R.id.ibColor5;
            colors_array[4] = R.id.ibColor6;
        }

        if (difficulty == 2) {
            colors_array[0] = R.id.ibColor1;
            colors_array[1] = R.id.ibColor2;
            colors_array[2] = R.id.ibColor3;
            colors_array[3] = R.id.ibColor5;
            colors_array[4] = R.id.ibColor6;
            colors_array[5] = R.id.ibColor7;
        }

        if (difficulty == 3) {
            colors_array[0] = R.id.ibColor1;
            colors_array[1] = R.id.ibColor2;
            colors_array[2] = R.id.ibColor3;
            colors_array[3] = R.id.ibColor4;
            colors_array[4] = R.id.ibColor5;
            colors_array[5] = R.id.ibColor6;
            colors_array[6] = R.id.ibColor7;
        }

        if (difficulty == 4) {
            colors_array[0] = R.id.ibColor1;
            colors_array[1] = R.id.ibColor2;
            colors_array[2] = R.id.ibColor3;
            colors_array[3] = R.id.ibColor4;
            colors_array[4] = R.id.ibColor5;
            colors_array[5] = R.id.ibColor6;
            colors_array[6] = R.id.ibColor7;
            colors_array[7] = R.id.ibColor8;
        }
    }

    /**
     * Returns the index of the button id in colors_array, or -1 when the id is not among the
     * buttons of this level.
     */
    private int getIndexPressButton(int id_button) {

        int buttonPressed = -1;

        // Get the pressed button
        for (int i = 0; i < colors_array.length; i++) {
            if (colors_array[i] == id_button)
                buttonPressed = i;
        }

        return buttonPressed;
    }

    /**
     * Adds one pool colour not yet in play, placed in the first empty slot. A repeated draw
     * retries by recursion; with nine pool colours and at most eight slots, an unused colour is
     * left on every call.
     */
    private void setRandomColor() {
        Random random = new Random();
        int i = random.nextInt(colors.length);

        boolean checkList = checkIfListContainsElement(i);

        if (checkList) {
            setRandomColor();
        } else {
            // Slots fill from the front, so the number of filled slots is the index of the first
            // empty one.
            int nElements = getElements();
            game_colors[nElements] = colors[i];
        }
    }

    /**
     * True when colors[pos] already appears among the colours in play.
     */
    private boolean checkIfListContainsElement(int pos) {
        boolean isRepeated = false;

        for (int i = 0; i < game_colors.length; i++) {
            if (game_colors[i] == colors[pos]) {
                isRepeated = true;
            }
        }

        return isRepeated;
    }

    private int getElements() {
        int nElements = 0;

        for (int i = 0; i < game_colors.length; i++) {
            if (game_colors[i] != -1) {
                nElements++;
            }
        }

        return nElements;
    }

    /**
     * Counts the filled places of the current guess; callers use it both as the row's size and as
     * the index of the next free place.
     */
    private int getTrialElements() {
        int nElements = 0;

        for (int i = 0; i < game_trial.length; i++) {
            if (game_trial[i] != -1) {
                nElements++;
            }
        }

        return nElements;
    }

    private void updateMovements() {
        // nTrial is one ahead of the checks: with nMaxTrials 10, the first check makes nTrial 2
        // and this shows 9.
        int nTrialsToDo = nMaxTrials - nTrial + 1;
        // After the last allowed check this shows 0: with nMaxTrials 10 the tenth check makes
        // nTrial 11, and 10 - 11 + 1 = 0.
        tvNMoves.setText(String.valueOf(nTrialsToDo));
    }

    /**
     * Clears the guess and its feedback to -1, the empty marker getTrialElements counts against.
     */
    private void restartTrial() {
        for (int i = 0; i < game_trial.length; i++) {
            game_trial[i] = -1;
            game_trial_result[i] = -1;
        }
    }

    /**
     * Paints each button in play with its colour and wires clickColor, hiding the buttons the
     * level does not use. The order must match setColorArray: at level 1, for example, ibColor5
     * gets game_colors[3] here and its id sits at colors_array[3].
     */
    private void setButtons() {
        if (difficulty == 0) {
            ibColor1.setBackground(getResources().getDrawable(game_colors[0]));
            ibColor2.setBackground(getResources().getDrawable(game_colors[1]));
            ibColor3.setBackground(getResources().getDrawable(game_colors[2]));
            ibColor4.setBackground(getResources().getDrawable(game_colors[3]));
            ibColor5.setVisibility(View.INVISIBLE);
            ibColor6.setVisibility(View.INVISIBLE);
            ibColor7.setVisibility(View.INVISIBLE);
            ibColor8.setVisibility(View.INVISIBLE);

            ibColor1.setOnClickListener(clickColor);
            ibColor2.setOnClickListener(clickColor);
            ibColor3.setOnClickListener(clickColor);
            ibColor4.setOnClickListener(clickColor);
        }

        if (difficulty == 1) {
            ibColor1.setBackground(getResources().getDrawable(game_colors[0]));
            ibColor2.setBackground(getResources().getDrawable(game_colors[1]));
            ibColor3.setBackground(getResources().getDrawable(game_colors[2]));
            ibColor5.setBackground(getResources().getDrawable(game_colors[3]));
            ibColor6.setBackground(getResources().getDrawable(game_colors[4]));
            ibColor4.setVisibility(View.INVISIBLE);
            ibColor7.setVisibility(View.INVISIBLE);
            ibColor8.setVisibility(View.INVISIBLE);

            ibColor1.setOnClickListener(clickColor);
            ibColor2.setOnClickListener(clickColor);
            ibColor3.setOnClickListener(clickColor);
            ibColor5.setOnClickListener(clickColor);
            ibColor6.setOnClickListener(clickColor);
        }

        if (difficulty == 2) {
            ibColor1.setBackground(getResources().getDrawable(game_colors[0]));
            ibColor2.setBackground(getResources().getDrawable(game_colors[1]));
            ibColor3.setBackground(getResources().getDrawable(game_colors[2]));
            ibColor5.setBackground(getResources().getDrawable(game_colors[3]));
            ibColor6.setBackground(getResources().getDrawable(game_colors[4]));
            ibColor7.setBackground(getResources().getDrawable(game_colors[5]));
            ibColor4.setVisibility(View.INVISIBLE);
            ibColor8.setVisibility(View.INVISIBLE);

            ibColor1.setOnClickListener(clickColor);
            ibColor2.setOnClickListener(clickColor);
            ibColor3.setOnClickListener(clickColor);
            ibColor5.setOnClickListener(clickColor);
            ibColor6.setOnClickListener(clickColor);
            ibColor7.setOnClickListener(clickColor);
        }

        if (difficulty == 3) {
            ibColor1.setBackground(getResources().getDrawable(game_colors[0]));
            ibColor2.setBackground(getResources().getDrawable(game_colors[1]));
            ibColor3.setBackground(getResources().getDrawable(game_colors[2]));
            ibColor4.setBackground(getResources().getDrawable(game_colors[3]));
            ibColor5.setBackground(getResources().getDrawable(game_colors[4]));
            ibColor6.setBackground(getResources().getDrawable(game_colors[5]));
            ibColor7.setBackground(getResources().getDrawable(game_colors[6]));
            ibColor8.setVisibility(View.INVISIBLE);

            ibColor1.setOnClickListener(clickColor);
            ibColor2.setOnClickListener(clickColor);
            ibColor3.setOnClickListener(clickColor);
            ibColor4.setOnClickListener(clickColor);
            ibColor5.setOnClickListener(clickColor);
            ibColor6.setOnClickListener(clickColor);
            ibColor7.setOnClickListener(clickColor);
        }

        if (difficulty == 4) {
            ibColor1.setBackground(getResources().getDrawable(game_colors[0]));
            ibColor2.setBackground(getResources().getDrawable(game_colors[1]));
            ibColor3.setBackground(getResources().getDrawable(game_colors[2]));
            ibColor4.setBackground(getResources().getDrawable(game_colors[3]));
            ibColor5.setBackground(getResources().getDrawable(game_colors[4]));
            ibColor6.setBackground(getResources().getDrawable(game_colors[5]));
            ibColor7.setBackground(getResources().getDrawable(game_colors[6]));
            ibColor8.setBackground(getResources().getDrawable(game_colors[7]));

            ibColor1.setOnClickListener(clickColor);
            ibColor2.setOnClickListener(clickColor);
            ibColor3.setOnClickListener(clickColor);
            ibColor4.setOnClickListener(clickColor);
            ibColor5.setOnClickListener(clickColor);
            ibColor6.setOnClickListener(clickColor);
            ibColor7.setOnClickListener(clickColor);
            ibColor8.setOnClickListener(clickColor);
        }
    }

    /**
     * True while any colour slot is still -1; startGame keeps drawing colours until this returns
     * false.
     */
    private boolean checkArray() {
        boolean isEmpty = false;

        for (int i = 0; i < game_colors.length; i++) {
            if (game_colors[i] == -1)
                isEmpty = true;
        }

        return isEmpty;
    }

    /**
     * Draws each place of the secret from the colours in play on its own, so a colour can appear
     * in several places and some colours may not appear at all.
     */
    private void setCode() {

        for (int i = 0; i < code.length; i++) {
            Random random = new Random();
            int index = random.nextInt(game_colors.length);

            code[i] = game_colors[index];
        }
    }

    /**
     * Scores the current guess with one mark per guess place: 0 for right colour and place, 1 for
     * a colour found elsewhere in the code, 2 otherwise. aux starts as each colour's count in the
     * code and is spent by exact matches first, then by near ones. Example: code A A B C and guess
     * A D A A give 0 for place 0, spending one A; place 2 then takes the last A as a 1; place 3
     * finds none left; result 0, 2, 1, 2.
     */
    private void checkCode() {
        int[] aux = new int[game_colors.length];
        int[] trial_result = new int[codeLength];

        for (int i = 0; i < aux.length; i++) {
            aux[i] = 0;
        }

        for (int i = 0; i < codeLength; i++) {
            trial_result[i] = -1;
        }

        // aux[i] becomes the number of code places holding game_colors[i].
        for (int i = 0; i < game_colors.length; i++) {
            for (int j = 0; j < code.length; j++) {
                if (code[j] == game_colors[i]) {
                    aux[i]++;
                }
            }
        }

        // Get correct color and position
        for (int i = 0; i < code.length; i++) {
            for (int j = 0; j < game_trial.length; j++) {
                // Only i equal to j can match, so this marks each place where the guess equals the
                // code and takes that colour off aux.
                if (game_trial[j] == code[i] && i == j) {
                    trial_result[i] = 0;
                    for (int k = 0; k < game_colors.length; k++) {
                        if (game_colors[k] == game_trial[j]) {
                            aux[k]--;
                        }
                    }
                }
            }
        }

        // Get correct color but wrong position
        for (int i = 0; i < code.length; i++) {
            for (int j = 0; j < game_trial.length; j++) {
                if (game_trial[j] == code[i] && i != j) {
                    for (int k = 0; k < game_colors.length; k++) {
                        // A place already marked exact keeps its 0, and a colour whose count is
                        // spent gives no more near marks, so aux never goes below zero.
                        if (game_colors[k] == game_trial[j] && aux[k] != 0 && trial_result[j] != 0) {
                            trial_result[j] = 1;
                            aux[k]--;
                        }
                    }
                }
            }
        }

        // Wrong color and position
        for (int i = 0; i < results_array[row].length; i++) {
            if (trial_result[i] == -1) {
                trial_result[i] = 2;
            }
        }

        // setResult must run while row still names the row just scored; checkTrial advances row
        // only after checkCode returns.
        setResult(trial_result);
        checkIfIsSolved(trial_result);
    }

    /**
     * Solved means every place scored 0; the result goes into the isSolved field that checkTrial
     * reads next.
     */
    private void checkIfIsSolved(int[] trial_result) {
        boolean isSolved = true;

        for (int i = 0; i < trial_result.length; i++) {
            if (trial_result[i] != 0)
                isSolved = false;
        }

        this.isSolved = isSolved;
    }

    /**
     * Paints the current row's feedback in guess-place order, so each mark sits beside its peg
     * rather than being sorted, and keeps the drawables in game_trial_result for updateRow.
     */
    private void setResult(int[] trial_result) {

        ImageView[] row_result = results_array[row];

        for (int i = 0; i < trial_result.length; i++) {
            if (trial_result[i] == 0) {
                row_result[i].setBackgroundResource(R.drawable.mastermind_correct);
                game_trial_result[i] = R.drawable.mastermind_correct;
            } else if (trial_result[i] == 1) {
                row_result[i].setBackgroundResource(R.drawable.mastermind_almost);
                game_trial_result[i] = R.drawable.mastermind_almost;
            } else {
                row_result[i].setBackgroundResource(R.drawable.mastermind_error);
                game_trial_result[i] = R.drawable.mastermind_error;
            }
        }
    }

    /**
     * Clears the last filled place of the current guess and its view. At least one place must be
     * filled; deleteColor checks this before calling.
     */
    private void deleteLastColor() {
        int nElements = 0;

        // Get elements in trial
        for (int i = 0; i < game_trial.length; i++) {
            if (game_trial[i] != -1) {
                nElements++;
            }
        }

        game_trial[nElements - 1] = -1;

        // The view to clear is column nElements - 1 of the current row; the chain reaches the six
        // places of the widest row.
        if (nElements == 1) {
            options_array[row][0].setBackgroundResource(R.drawable.mastermind_empty2);

        } else if (nElements == 2) {
            options_array[row][1].setBackgroundResource(R.drawable.mastermind_empty2);

        } else if (nElements == 3) {
            options_array[row][2].setBackgroundResource(R.drawable.mastermind_empty2);

        } else if (nElements == 4) {
            options_array[row][3].setBackgroundResource(R.drawable.mastermind_empty2);

        } else if (nElements == 5) {
            options_array[row][4].setBackgroundResource(R.drawable.mastermind_empty2);

        } else if (nElements == 6) {
            options_array[row][5].setBackgroundResource(R.drawable.mastermind_empty2);

        }
    }

    /**
     * Folds a full board: row 0 receives the last checked guess and its feedback from the kept
     * trial arrays, and rows 1 to 4 are emptied so play can go on. The trials-left counter is not
     * touched.
     */
    private void updateRow() {
        for (int i = 0; i < game_trial.length; i++) {
            options_array[0][i].setBackgroundResource(game_trial[i]);
            results_array[0][i].setBackgroundResource(game_trial_result[i]);
        }

        for (int i = 1; i < 5; i++) {
            for (int j = 0; j < codeLength; j++) {
                options_array[i][j].setBackgroundResource(R.drawable.mastermind_empty2);
                results_array[i][j].setBackgroundResource(R.drawable.mastermind_empty2);
            }
        }
    }

    /**
     * Turns off both controls after a check; the next colour press enables them again by count.
     */
    private void disableButtons() {
        ibCheck.setEnabled(false);
        ibCheck.setBackgroundResource(R.drawable.shape_button_disabled);

        ibDelete.setEnabled(false);
        ibDelete.setBackgroundResource(R.drawable.shape_button_disabled);
    }

    /**
     * Resets the per-game counters and stops the clock; the label itself returns to 00:00 only
     * when startGame rebuilds the board.
     */
    private void restartStatistics() {

        handler.removeCallbacks(updateTimerMethod);

        row = 0;
        nTrial = 1;
        isSolved = false;
        isTimerInit = false;
    }

    /**
     * Builds the board. The steps depend on each other: the view grids need codeLength,
     * setDifficulty resets game_colors to -1 so the loop can fill it, setButtons needs the filled
     * colours, setColorArray must match setButtons' order, and restartTrial must clear game_trial
     * before the first colour press counts it.
     */
    private void startGame() {
        setContentView(R.layout.smart_game_mastermind);

        // Back button
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button is hidden on this layout; its listener stops sound, records the game if
        // its clock started and leaves the activity.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", MastermindGame.this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (speak != null) {
                    speak.shutdown();
                }

                if (tones != null) {
                    tones.stopTone();
                }

                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isLevelCompleted = false;

                // A result row is made only once the clock has started; the file is written below
                // whenever storage is on.
                if (isTimerInit)
                    getTestResult();

                if (preferences.getCognitiveStorage())
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");

                Intent intent;

                if (isScheduled)
                    intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                else
                    intent = new Intent(getApplicationContext(), GamesMenu.class);

                // CLEAR_TOP returns to an existing instance of the target in the task if there is
                // one; EXIT is the same extra that infoTest checks on its own intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                MastermindGame.this.finish();
            }
        });

        // TIMES LEFT

        TextView tvMoves = (TextView) findViewById(R.id.tvMoves);
        tvMoves.setText(R.string.smart_game5_trials);
        Utilities.setFont(tvMoves, "Montserrat-Light.ttf", MastermindGame.this);

        tvNMoves = (TextView) findViewById(R.id.tvNMoves);
        // The counter opens at the full trial limit; updateMovements lowers it after each check.
        tvNMoves.setText(String.valueOf(nMaxTrials));
        Utilities.setFont(tvNMoves, "Montserrat-Light.ttf", MastermindGame.this);

        // TIME

        TextView tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setText(R.string.smart_game1_time);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", MastermindGame.this);

        // The timer switch only hides the label and value; the clock still runs and its time is
        // still recorded.
        if (showTime)
            tvTime.setVisibility(View.VISIBLE);
        else
            tvTime.setVisibility(View.INVISIBLE);

        tvTimer = (TextView) findViewById(R.id.tvTimer);
        tvTimer.setText("00:00");
        Utilities.setFont(tvTimer, "Montserrat-Light.ttf", MastermindGame.this);

        if (showTime)
            tvTimer.setVisibility(View.VISIBLE);
        else
            tvTimer.setVisibility(View.INVISIBLE);

        // Refreshes isScheduled, which decides where the back button and the end screen lead.
        checkIsScheduled();

        // Init solution images
        initSolutionImages();

        // Init options images
        initOptionsImages();

        // Init result images
        initResultsImages();

        // Init the colour buttons
        initColourButtons();

        // Init check and delete buttons
        initControlButtons();

        setDifficulty();

        // Fills every colour slot with distinct random colours from the pool.
        while (checkArray())
            setRandomColor();

        setButtons();
        setColorArray();
        restartTrial();
        // The secret is drawn last, from the finished colour set.
        setCode();
    }

    /**
     * Repeat from the end screen: goes back through the settings screen, or, when scheduled,
     * straight to a board with the current codeLength and difficulty.
     */
    private void restartExercise() {
        checkIsScheduled();

        restartStatistics();

        if (isScheduled == false)
            selectPreferences();
        else
            startGame();
    }

    private void checkIsScheduled() {
        // Only the string form of the extra is parsed, so a Boolean true or the text true in any
        // case gives true and anything else false; the launching intent must carry extras holding
        // this key.
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }

    /**
     * Reveals the code in the slots initSolutionImages left visible, then moves to the end screen
     * after 2.5 seconds. The countdown's interval equals its length, so its tick does no work.
     */
    private void showSolution() {

        if (codeLength == 4) {
            ivSolution2.setBackgroundResource(code[0]);
            ivSolution3.setBackgroundResource(code[1]);
            ivSolution4.setBackgroundResource(code[2]);
            ivSolution5.setBackgroundResource(code[3]);
        }

        if (codeLength == 5) {
            ivSolution1.setBackgroundResource(code[0]);
            ivSolution2.setBackgroundResource(code[1]);
            ivSolution3.setBackgroundResource(code[2]);
            ivSolution4.setBackgroundResource(code[3]);
            ivSolution5.setBackgroundResource(code[4]);
        }

        if (codeLength == 6) {
            ivSolution1.setBackgroundResource(code[0]);
            ivSolution2.setBackgroundResource(code[1]);
            ivSolution3.setBackgroundResource(code[2]);
            ivSolution4.setBackgroundResource(code[3]);
            ivSolution5.setBackgroundResource(code[4]);
            ivSolution6.setBackgroundResource(code[5]);
        }

        new CountDownTimer(2500, 2500) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                finishTest();
            }
        }.start();
    }

    /**
     * Builds the end message; only a solved game changes it or the stored scores. Per level it
     * compares nTrial and totalTime with the stored last and best values, stores any new best,
     * then overwrites the last values. Example: last 8 trials and 90 s, best 6 and 60 s; a win
     * with nTrial 7 in 100 s beats the last trials, so the best-result message is chosen, beats no
     * best, and the last values become 7 and 100.
     */
    private String getFeedbackMessage() {
        String message = getResources().getString(R.string.endTestMessage);

        if (isSolved) {
            if (difficulty == 0) {
                if (nTrial < preferences.getLastMoveResultSG5Level1() || totalTime < preferences.getLastTimeResultSG5Level1())
                    message = getResources().getString(R.string.feedback_newBestResult);

                // A tie on trials counts as a record here, and the best is rewritten with the same
                // value.
                if (nTrial <= preferences.getBestMoveResultSG5Level1()) {
                    preferences.setBestMoveResultSG5Level1(nTrial);
                    message = getResources().getString(R.string.feedback_newRecord);
                }


                if (totalTime < preferences.getBestTimeResultSG5Level1()) {
                    preferences.setBestTimeResultSG5Level1(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG5Level1(nTrial);
                preferences.setLastTimeResultSG5Level1(totalTime);
            }

            if (difficulty == 1) {
                if (nTrial < preferences.getLastMoveResultSG5Level2() || totalTime < preferences.getLastTimeResultSG5Level2())
                    message = getResources().getString(R.string.feedback_newBestResult);

                if (nTrial <= preferences.getBestMoveResultSG5Level2()) {
                    preferences.setBestMoveResultSG5Level2(nTrial);
                    message = getResources().getString(R.string.feedback_newRecord);
                }


                if (totalTime < preferences.getBestTimeResultSG5Level2()) {
                    preferences.setBestTimeResultSG5Level2(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG5Level2(nTrial);
                preferences.setLastTimeResultSG5Level2(totalTime);
            }

            if (difficulty == 2) {
                if (nTrial < preferences.getLastMoveResultSG5Level3() || totalTime < preferences.getLastTimeResultSG5Level3())
                    message = getResources().getString(R.string.feedback_newBestResult);

                if (nTrial <= preferences.getBestMoveResultSG5Level3()) {
                    preferences.setBestMoveResultSG5Level3(nTrial);
                    message = getResources().getString(R.string.feedback_newRecord);
                }


                if (totalTime < preferences.getBestTimeResultSG5Level3()) {
                    preferences.setBestTimeResultSG5Level3(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG5Level3(nTrial);
                preferences.setLastTimeResultSG5Level3(totalTime);
            }

            if (difficulty == 3) {
                if (nTrial < preferences.getLastMoveResultSG5Level4() || totalTime < preferences.getLastTimeResultSG5Level4())
                    message = getResources().getString(R.string.feedback_newBestResult);

                if (nTrial <= preferences.getBestMoveResultSG5Level4()) {
                    preferences.setBestMoveResultSG5Level4(nTrial);
                    message = getResources().getString(R.string.feedback_newRecord);
                }


                if (totalTime < preferences.getBestTimeResultSG5Level4()) {
                    preferences.setBestTimeResultSG5Level4(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG5Level4(nTrial);
                preferences.setLastTimeResultSG5Level4(totalTime);
            }

            if (difficulty == 4) {
                if (nTrial < preferences.getLastMoveResultSG5Level5() || totalTime < preferences.getLastTimeResultSG5Level5())
                    message = getResources().getString(R.string.feedback_newBestResult);

                if (nTrial <= preferences.getBestMoveResultSG5Level5()) {
                    preferences.setBestMoveResultSG5Level5(nTrial);
                    message = getResources().getString(R.string.feedback_newRecord);
                }


                if (totalTime < preferences.getBestTimeResultSG5Level5()) {
                    preferences.setBestTimeResultSG5Level5(totalTime);
                    message = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastMoveResultSG5Level5(nTrial);
                preferences.setLastTimeResultSG5Level5(totalTime);
            }
        }

        return message;
    }

    /**
     * Picks the end picture from the same stored values getFeedbackMessage overwrites, so it must
     * be called first: a diploma for beating the last game, an award for beating a best, both by
     * strict comparison, and a clap picture otherwise.
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;

        if (isSolved) {
            if (difficulty == 0) {
                if (nTrial < preferences.getLastMoveResultSG5Level1() || totalTime < preferences.getLastTimeResultSG5Level1())
                    image = R.drawable.icon_diploma;


                if (nTrial < preferences.getBestMoveResultSG5Level1() || totalTime < preferences.getBestTimeResultSG5Level1())
                    image = R.drawable.icon_award;
            }

            if (difficulty == 1) {
                if (nTrial < preferences.getLastMoveResultSG5Level2() || totalTime < preferences.getLastTimeResultSG5Level2())
                    image = R.drawable.icon_diploma;


                if (nTrial < preferences.getBestMoveResultSG5Level2() || totalTime < preferences.getBestTimeResultSG5Level2())
                    image = R.drawable.icon_award;
            }

            if (difficulty == 2) {
                if (nTrial < preferences.getLastMoveResultSG5Level3() || totalTime < preferences.getLastTimeResultSG5Level3())
                    image = R.drawable.icon_diploma;


                if (nTrial < preferences.getBestMoveResultSG5Level3() || totalTime < preferences.getBestTimeResultSG5Level3())
                    image = R.drawable.icon_award;
            }

            if (difficulty == 3) {
                if (nTrial < preferences.getLastMoveResultSG5Level4() || totalTime < preferences.getLastTimeResultSG5Level4())
                    image = R.drawable.icon_diploma;


                if (nTrial < preferences.getBestMoveResultSG5Level4() || totalTime < preferences.getBestTimeResultSG5Level4())
                    image = R.drawable.icon_award;
            }

            if (difficulty == 4) {
                if (nTrial < preferences.getLastMoveResultSG5Level5() || totalTime < preferences.getLastTimeResultSG5Level5())
                    image = R.drawable.icon_diploma;


                if (nTrial < preferences.getBestMoveResultSG5Level5() || totalTime < preferences.getBestTimeResultSG5Level5())
                    image = R.drawable.icon_award;
            }
        }

        return image;
    }

    /**
     * Shows the end screen with the picture and message, a repeat button and a button leading out
     * of the game; exceptions while building it are caught and dropped.
     */
    private void finishTest() {
        try {

            if (mediaPlayer != null)
                mediaPlayer.stop();

            setContentView(R.layout.activity_end_test);

            // Picture
            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            // Picture before message: getFeedbackMessage overwrites the stored scores the picture
            // is judged by.
            imgInstruction.setBackgroundResource(getFeedbackImage());

            // Message
            TextView tvEndTestMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvEndTestMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvEndTestMessage, "Montserrat-Light.ttf", MastermindGame.this);

            // Button 1
            final Button buttonRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeatTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeatTest, "Montserrat-Light.ttf", MastermindGame.this);
            buttonRepeatTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reset game data
                    restartExercise();
                }
            });

            // Button 2
            Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf", MastermindGame.this);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i;

                    // Scheduled sessions return to recommendations, others to the exercises list.
                    if (isScheduled)
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);
                    startActivity(i);
                    finish();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Stops the clock and appends one CSV row to the inherited results list. totalTime is parsed
     * back from the label, so it holds whole seconds and is 0 when the label still reads 00:00.
     */
    private void getTestResult() {

        // Remove timer
        handler.removeCallbacks(updateTimerMethod);

        StringBuilder rowToSave = new StringBuilder();

        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());

        String timer = tvTimer.getText().toString();
        String[] leftRight = timer.split(":");

        // For the label 2:05 this gives 2 * 60 + 5 = 125 seconds.
        totalTime = Integer.valueOf(leftRight[0]) * 60 + Integer.valueOf(leftRight[1]);

        // Values follow the header order: time stamp, level, peg count, nTrial, seconds and the
        // music, solved and scheduled flags.
        rowToSave.append(timestamp + ", ").append(String.valueOf(difficulty) + ", ").append(String.valueOf(codeLength) + ", ").append(String.valueOf(nTrial) + ", ").append(String.valueOf(totalTime) + ", ").append(Boolean.toString(isMusic) + ", ").append(Boolean.toString(isSolved) + ", ").append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(rowToSave));
    }

    private String getFilenameExercise() {
        // The name is SG5_, the current local date and time down to the second, and the test
        // suffix, so it changes once per second.
        return "SG5_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime()) + "_" + test;
    }

    /**
     * Draws one dot per page, filled for the given position; for three pages at position 1 the
     * text is an open, a filled and an open dot, each padded by spaces.
     */
    private void setDots(int position) {

        String dotSelected = " \u25cf ";
        String dotUnselected = " \u25cb ";
        String dots = "";

        for (int i = 0; i < fragments.size(); i++) {
            if (i == position) {
                dots = dots + dotSelected;
            } else {
                dots = dots + dotUnselected;
            }
        }

        tvDots.setText(dots);
    }

    /**
     * Speaks the text of the given page after silencing current speech; page 2 joins its
     * instruction and note as the page shows them, and other positions say nothing.
     */
    private void setVoiceInstructions(int position) {

        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game5_instruction1));
        }

        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.smart_game5_instruction2));
        }

        if (position == 2) {
            speak.silence();
            String instruction = getResources().getString(R.string.smart_game5_instruction3) + " " + getResources().getString(R.string.smart_game5_instruction3_note);
            speak.speakFlush(instruction);
        }
    }

    /**
     * MUSIC
     **/

    private void playSong() {

        // Make sure the media player is in place
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        // Select a random song from the list
        String[] music = Constants.Music.cognitiveMusic;
        Random random = new Random();
        // Picks a song name at random from the constant list.
        int index = random.nextInt(music.length);
        String song = music[index];

        // The old player, or the one just made above, is released before create returns a new one;
        // getIdentifier is given no default type, so each list entry must carry its resource type
        // in its name.
        mediaPlayer.release();

        // Initialize the song
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        // Loops at half volume until finishTest or a back path stops it or onDestroy releases it.
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);

        // Play the song
        mediaPlayer.start();
    }

    /*CLASSES*/

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from the shared fragments list that setInstructions fills.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Array adapter for the level spinner that sets the Montserrat Light font from assets on each
     * row view it returns.
     */
    private class MyArrayAdapter extends ArrayAdapter {

        public MyArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public TextView getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(MastermindGame.this.getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }

        @Override
        public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Typeface externalFont = Typeface.createFromAsset(MastermindGame.this.getAssets(), "fonts/Montserrat-Light.ttf");
            v.setTypeface(externalFont);
            return v;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting clock so it no longer runs after the activity is gone, then
        // frees the media player.
        handler.removeCallbacks(updateTimerMethod);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * This is the same exit path as the game's back button. A result is recorded only if the timer
     * had started and the game was not already won or lost, and it is written only when cognitive
     * storage is enabled.
     */
    @Override
    public void onBackPressed() {
        // The default back handling runs first and finishes the activity; the cleanup and
        // navigation below still follow.
        super.onBackPressed();

        if (speak != null) {
            speak.shutdown();
        }

        if (tones != null) {
            tones.stopTone();
        }

        if (mediaPlayer != null)
            mediaPlayer.stop();

        isLevelCompleted = false;

        // A won or lost game has stored its row and file already
        boolean isStored = isSolved || nTrial > nMaxTrials;

        if (isTimerInit && !isStored)
            getTestResult();

        // The file is written only for a game not already stored at its end, and only with storage
        // on.
        if (!isStored && preferences.getCognitiveStorage())
            writeFile(getFilenameExercise(), header, "cognitive", "", "");

        Intent intent;

        if (isScheduled)
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        else
            intent = new Intent(getApplicationContext(), GamesMenu.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
