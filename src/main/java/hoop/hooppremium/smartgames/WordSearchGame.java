/*
 * Runs a timed word-search cognitive game in one activity by swapping layouts through four
 * screens: a paged instruction viewer, an optional preferences form, the puzzle, and an end screen
 * with feedback. The difficulty, showTime, isMusic and isScheduled values are set on the earlier
 * screens and read later, when the puzzle is built and when results are recorded. The puzzle view
 * reports found words and completion to a listener, which starts a self-reposting stopwatch on the
 * first find. When the stopwatch sees isSolved it stores a CSV row, optionally writes it to a file
 * and shows feedback based on per-level best and last times kept in Preferences.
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
import hoop.hooppremium.smartgames.wordsearch.Grid;
import hoop.hooppremium.smartgames.wordsearch.WordSearchConfig;
import hoop.hooppremium.smartgames.wordsearch.WordSearchGenerator;
import hoop.hooppremium.smartgames.wordsearch.WordSearchView;
import hoop.hooppremium.tools.RNG;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Words;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

/**
 * The speak, tones and results members and writeFile come from SoundFeedbackActivity; this class
 * only drives them.
 */
public class WordSearchGame extends SoundFeedbackActivity {

    private String LOGGER_TAG = "LOGGER_TAG WordSearch:";
    /**
     * Suffix of every results file name; getFilenameExercise puts a prefix and a timestamp in
     * front of it.
     */
    private String test = "WordSearchGame.csv";
    /**
     * Column titles for the CSV rows built in getTestResult; both must keep the same field order.
     */
    private String header = "Timestamp, level difficulty, total time, is music, is solved,is scheduled\r\n";

    /**
     * cols and fontSize are set only by configDifficulty, and foundCount and totalWords are reset
     * each time a puzzle is built.
     */
    private int cols, foundCount, totalWords, fontSize, difficulty;
    /**
     * Seconds parsed back from the on-screen timer text in getTestResult, then compared with
     * stored times in the feedback methods.
     */
    private int totalTime;
    /**
     * Level label set by configDifficulty and used only in the saveRes summary string.
     */
    private String dif;
    /**
     * Set by the listener's onCompleted together with isSolved; only saveRes reads this one.
     */
    private boolean solved = false;

    private WordSearchView wordPuzzle;
    /**
     * Letter grid flattened by Grid.toMatrix and handed to the view, which lays it out in cols
     * columns.
     */
    private char[] matrix;

    private TextView tvWords, tvTimer, tvDots,tvNTiles,tvNMoves;

    private boolean isLevelCompleted = false;

    private CountDownTimer trialTimer = null;

    /**
     * Wall-clock time at which the puzzle was built, used by saveRes; the on-screen stopwatch
     * starts later, at the first found word.
     */
    private long startTS;

    /**
     * Hashmap to store the normalized words of a puzzle and their original form
     **/
    private HashMap<String, String> map;
    /**
     * Chooses which word-bank entries go into the generator's input list.
     */
    private RNG rand;

    /**
     * mediaPlayer
     */
    private MediaPlayer mediaPlayer;

    // user preferences
    private Preferences preferences;
    private boolean isScheduled = false;   //Indicates is an exercise is called from a recommendation, automatic or dynamic.

    //! Buttons of the instructions, preferences and game screens
    private Button buttonBack, buttonView, buttonRepeat, buttonStart,
            buttonPreferences, buttonNextPage, buttonLastPage;

    // Start time
    private long startTime = 0L;
    // Handler to add/remove timer
    private Handler handler = new Handler();

    // Time in miliseconds
    private long timeInMillies = 0L;
    /**
     * Added to the elapsed uptime on each tick; nothing in this class assigns it after this, so
     * the display shows only time since the first find.
     */
    private long timeSwap = 0L;
    /**
     * Total elapsed milliseconds shown by the stopwatch on its latest tick.
     */
    private long finalTime = 0L;

    /**
     * Instruction pages served by ScreenSlidePagerAdapter; setDots and the page buttons use its
     * size as the page count.
     */
    private ArrayList<Fragment> fragments;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    //! current page position to show instructions
    private int currentInstructionPosition = 0;
    /**
     * These five values double as spinner positions from the preferences screen and as the cases
     * in configDifficulty, showWords and the feedback methods, so their order must match the level
     * list.
     */
    public static final int BEGINNER = 0;
    public static final int MEDIUM = 1;
    public static final int ADVANCED = 2;
    public static final int HARD = 3;
    public static final int EXPERT = 4;
    /**
     * When false, the timer views are only made invisible; the stopwatch still runs, because
     * getTestResult reads the time from its text.
     */
    private boolean showTime = true;
    /**
     * Becomes true on the first found word; the exit paths store a result only when it is set, so
     * a game left before any find records no row.
     */
    private boolean isTimerInit = false;
    /**
     * Set on completion and checked by the stopwatch on every tick to end the game;
     * restartStatistics clears it for a new round.
     */
    private boolean isSolved = false;
    public static final String DIFFICULTY = "diff";

    private boolean isMusic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing is started here beyond the instruction screen; the puzzle is built only after
        // the user leaves the instructions.
        super.onCreate(savedInstanceState);

        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            mediaPlayer = null;

            // Needs the launching intent to carry an isScheduled extra; if reading it throws, the
            // exception is caught below and infoTest is not reached.
            checkIsScheduled(); //Indicates if an instance of this activity is called from a recommendation or by the user from activity games menu.

            //! Show instructions
            infoTest();

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Method used to restart the exercise session
     */
    private void restartExercise()
    {
        // Re-read on each restart so the choice between the preferences form and a direct start
        // follows the current intent.
        checkIsScheduled();
        // Stops any pending stopwatch tick and clears the solved and timer flags before the next
        // round reuses them.
        restartStatistics();

        if(!isScheduled) //if smart game is called from "cognitive test" button in menu page, ask about preferences before starting game.
            selectPreferences();
        else startGame(); //if the smart game is called by automatic or dynamic recommendation then start game directly.

    }

    /**
     * Method to select preferences before initiating the word search task
     */
    private void selectPreferences() {
        // Reuses a shared cognitive-settings layout, which is why the tiles row is hidden further
        // down.
        setContentView(R.layout.customize_cognitive);

        if (speak != null)
        {
            speak.silence();
        }

        //! Back button
        buttonBack = (Button) findViewById(R.id.buttonBack);
        //manually set visibility in test rounds.
        buttonBack.setVisibility(View.GONE);
        // The back button is hidden just above, but its listener still returns to the instruction
        // pager if the view is shown.
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (speak != null)
                    speak.shutdown();

                if (tones != null)
                    tones.stopTone();

                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isLevelCompleted = false;
                infoTest();
            }
        });

        //! Music
        TextView tvMusic = (TextView) findViewById(R.id.tvMusic);
        tvMusic.setText(R.string.isMusic);
        Utilities.setFont(tvMusic, "Montserrat-Light.ttf", this);

        final Switch swMusic = (Switch) findViewById(R.id.swMusic);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.lltiles);
        // The tiles option in this shared layout does not apply to word search.
        linearLayout.setVisibility(View.GONE);

        //! Level
        TextView tvDifficulty = (TextView) findViewById(R.id.tvDifficulty);
        tvDifficulty.setText(R.string.smart_game_level);
        Utilities.setFont(tvDifficulty, "Montserrat-Light.ttf", this);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        // MyArrayAdapter applies the custom typeface to both the closed spinner and its drop-down
        // rows.
        ArrayAdapter<CharSequence> spinnerAdapter = new MyArrayAdapter(this, R.layout.spinner);
        spinnerAdapter.addAll(getResources().getTextArray(R.array.smart_games_levels));
        spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        spinner.setAdapter(spinnerAdapter);

        //! Show time to do task
        TextView tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setText(R.string.smart_game_time);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

        final Switch swTime = (Switch) findViewById(R.id.swTime);

        //! Command from start button
        buttonStart = (Button) findViewById(R.id.buttonStart);
        buttonStart.setText(R.string.start);
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Unlike the other handlers, this calls speak without a null check, so it relies
                // on speak existing at this point.
                speak.silence();

                if (swMusic.isChecked()) //if music selected.
                {
                    isMusic = true;
                } else {
                    isMusic = false;
                }

                if (swTime.isChecked()) //if time selected.
                {
                    showTime = true;
                } else {
                    showTime = false;
                }


                // The spinner position is used directly as the level, so position 0 maps to
                // BEGINNER and position 4 to EXPERT.
                difficulty = spinner.getSelectedItemPosition();
                isLevelCompleted = false;
                restartStatistics();

                //! Activate training path
                startGame();
            }
        });

    }


    //! Restart stats (Stopwatch etc...)
    private void restartStatistics()
    {
        // Removing the pending post is what stops the stopwatch loop, since the runnable always
        // reposts itself.
        handler.removeCallbacks(updateTimerMethod);
        isSolved = false;
        isTimerInit = false;
    }
    /**
     * Method to obtain test instructions prior to beginning task
     */
    private void infoTest() {
        try {
            // Rebuilt from scratch on every call, so the pager, dots and buttons are recreated
            // each time this screen is shown.
            setContentView(R.layout.instructions_cognitive);

            //! repeat Button
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf",
                    WordSearchGame.this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Replays the spoken text of the page currently being viewed.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            // A relaunch carrying EXIT closes this activity; the setup below still runs before the
            // activity goes away.
            if (getIntent().getBooleanExtra("EXIT", false)) {
                finish();
            }

            //! Display number of pages
            tvDots = (TextView) findViewById(R.id.tvDots);

            //! Create fragmenty with instructins of the test
            mPager = (ViewPager) findViewById(R.id.pager);
            // The page listener updates the dots, the voice, the arrow buttons and the unlock of
            // the start button.
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<Fragment>();
            // Fills the fragments list before the adapter is created, because the adapter reads
            // the list for its page count.
            setInstructions();

            mPagerAdapter = new ScreenSlidePagerAdapter(super
                    .getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            // The pager opens on the first page, so the dots start at position 0 and the first
            // instruction is spoken right away.
            setDots(0);

            speak.speakFlush(getResources().getString(
                    R.string.smart_game3_instruction1));

            //! pager functionality
            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);

            // Hidden on the first page; onPageSelected shows it once the user moves forward.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Bounds check so the previous-page button cannot move before the first page.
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
                public void onClick(View v) {
                    // Bounds check against the last page; for example with 2 pages only position 0
                    // may advance.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null) {
                            speak.silence();
                        }

                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            //! Choose your preferences btn.
            buttonPreferences = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);

            //! Enable Start button when all pages of instructions are viewed
            preferences = new Preferences(WordSearchGame.this);
            // The button stays disabled and grey until the last instruction page has been seen
            // once; after that the stored flag keeps it enabled on later visits.
            if (!preferences.getInstructionsSG3Viewed()) {
                buttonPreferences.setEnabled(false);
                buttonPreferences.setTextColor(getResources().getColor(
                        R.color.Grey));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            } else {
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(
                        R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", this);
            }

            buttonPreferences.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Resets a shared movement counter in Constants before any game starts.
                    Constants.SmartGames.nMovements = 0; //Initialización del contador de los movimientos del TANGRAM

                    //If smart game is called from "cognitive test" button in home "buttonTrainingPath"
                    //Else (called by automatic or dynamic recommendation) do not show modal dialog to ask about preferences.
                    if (!isScheduled)
                    {
                        //Test settings selection
                        selectPreferences();
                    }
                    else
                        startGame();
                }
            });
        }
        catch (Exception e)
        {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }

    }
    private void startGame() {
        // Builds the puzzle screen; configDifficulty must run before the grid is generated,
        // because it sets cols and fontSize.
        setContentView(R.layout.smart_game_wordsearch);

        //manually set visibility in test
        buttonBack = (Button) findViewById(R.id.buttonBack);
        // Hidden on the puzzle screen; leaving normally goes through onBackPressed, which does the
        // same cleanup and saving.
        buttonBack.setVisibility(View.GONE);

        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (speak != null)
                    speak.shutdown();

                if (tones != null)
                    tones.stopTone();

                if (mediaPlayer != null)
                    mediaPlayer.stop();

                isLevelCompleted = false;

                //! Testing was performed, test results are stored
                if (isTimerInit) {
                    // Only stores a row when the stopwatch was running, that is after at least one
                    // word was found.
                    getTestResult();
                }

                //! Writing file with results
                if (preferences.getCognitiveStorage()) {
                    // Whether to write the results file is a user preference read from
                    // Preferences.
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");
                }

                Intent intent;
                if (isScheduled) //Called by automatic or dynamic recommendation
                {
                    intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                }
                else
                {
                    intent = new Intent(getApplicationContext(), GamesMenu.class); //If smart game is called from "cognitive test" button in home "buttonTrainingPath"
                }

                // Clears activities above the target and passes EXIT so that an instance of this
                // game left on the stack closes itself in infoTest.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }
        });

        //! Show time label
        TextView tvTime = (TextView) findViewById(R.id.tvTime);
        tvTime.setText(R.string.smart_game1_time);
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

        //! Show time
        if (showTime) {
            tvTime.setVisibility(View.VISIBLE);
        } else {
            tvTime.setVisibility(View.INVISIBLE);
        }

        //! Count Timer
        tvTimer = (TextView) findViewById(R.id.tvTimer);
        // Starts at 00:00; the first tick after a find replaces it with the m:ss form that
        // getTestResult parses.
        tvTimer.setText("00:00");
        Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);

        //! Show time
        if (showTime) {
            tvTimer.setVisibility(View.VISIBLE);
        } else {
            tvTimer.setVisibility(View.INVISIBLE);
        }

        /*
        * Checking if an instance of this activity is called from a recommendation or by the user from activity games menu.
        * */
        checkIsScheduled();

        //! Initiate WordSearch Game
        startWordSearchGame();

    }

    /**
     * call to initiate the game
     */
    private void startWordSearchGame() {
        // Order matters: cols and fontSize come from configDifficulty, map must exist before
        // initiatePuzzle fills it, and the view needs the matrix built by initiatePuzzle.
        configDifficulty(difficulty);
        map = new HashMap<String, String>();
        tvWords = (TextView) findViewById(R.id.tvWords);
        rand = new RNG();
        initiatePuzzle();
        initiateView();
    }

    /**
     * show word list
     */
    private void showWords() {
        // Builds one line of all words still to be found, each followed by two spaces; found words
        // have already been removed from map.
        String show = "";
        Iterator it = map.values().iterator();
        while (it.hasNext()) {

            // Entries are the original spellings stored as map values, not the normalized forms in
            // the grid.
            String w = (String) it.next();

            //! partial hiding
            if (difficulty == HARD) {
                // Called again on every refresh, so on HARD the hidden positions change each time
                // a word is found.
                w = hiddenWordsPartially(w);
            }

            //! total hiding
            if (difficulty == EXPERT) {
                // On EXPERT only the length of each word stays visible.
                w = hiddenWordsTotally(w);
            }

            show += w + "  ";
        }
        tvWords.setText(show);
    }

    private String hiddenWordsPartially(String word) {
        // The count lies between 0 and length minus 1, so a word can stay fully visible; with
        // length 5 up to 4 positions are drawn.
        int charactersHided = new Random().nextInt(word.length());
        StringBuilder myName = new StringBuilder(word);
        for (int i = 0; i < charactersHided; i++) {
            // Positions are drawn independently and may repeat, so fewer distinct letters than the
            // count can end up hidden.
            myName.setCharAt(new Random().nextInt(word.length()), '?');
        }
        return myName.toString();
    }

    private String hiddenWordsTotally(String word) {
        String aux = "";

        // One question mark per character; for example a 6-letter word becomes ??????.
        for (int i = 0; i < word.length(); i++) aux += "?";

        return aux;
    }


    /**
     * custom listener for the puzzle
     */
    private WordSearchView.WordSearchListener wsl = new WordSearchView.WordSearchListener() {

        // The stopwatch starts at the first found word, not when the grid appears, so the recorded
        // time runs from the first find.
        @Override
        public void onWordFound(String word) {

            // ! Timer init
            if (!isTimerInit) {
                startTime = SystemClock.uptimeMillis();
                // Starts the tick loop right away; updateTimerMethod then keeps reposting itself.
                handler.postDelayed(updateTimerMethod, 0);

                isTimerInit = true;

                //! When music is selected play it.
                if (isMusic)
                    playSong();
            }

            // ! Word found
            map.remove(word);
            // foundCount feeds only the saveRes summary; the list on screen is refreshed from the
            // shrinking map.
            foundCount++;

            showWords();
        }

        @Override
        public void onCompleted() {
            // Only sets flags; the end screen is shown by the next stopwatch tick, which checks
            // isSolved.
            solved = true;
            isSolved = true;
        }
    };

    private void initiatePuzzle() {

        //! Store normalized words and their original form
        HashMap<String, String> hashWords = new HashMap<String, String>();

        //! Store normalized words that player will have to find
        ArrayList<String> inputWords = new ArrayList<String>();

        //! Obtain current language
        String currentLanguage = Locale.getDefault().getLanguage();

        String[] cognitiveWords = null;

        //! Obtain set of words based on current language
        String position;
        // The word bank follows the device language code, and any language other than the two
        // checked falls back to the English list.
        if (currentLanguage.equals("es")) {
            cognitiveWords = Words.words_es;
        } else if (currentLanguage.equals("fr")) {
            cognitiveWords = Words.words_fr;
        } else {
            cognitiveWords = Words.words_en;
        }

        //! Randomly adding 41 words
        for (int i = 0; i <= 40; i++) {
            // 41 random picks with replacement; a word picked twice appears twice in inputWords
            // but only once in hashWords.
            position = cognitiveWords[rand.getIntInClosedRange(0, cognitiveWords.length - 1)];
            // The grid holds normalized uppercase forms, while hashWords keeps the original
            // spelling for display.
            String w = normalize(position);

            hashWords.put(w, position);
            inputWords.add(w);
        }

        //! creating grid for the puzzle
        WordSearchConfig config = new WordSearchConfig("EXPERT", cols, cols, inputWords);
        Grid grd = new WordSearchGenerator(config).generate();

        // Only the words the generator actually placed are returned, so map and totalWords may
        // hold fewer than 41 entries.
        ArrayList<String> sws = grd.getWordList();

        Iterator<String> it = sws.iterator();
        while (it.hasNext()) {
            String w = it.next();
            // Looks each placed word up by its normalized key to get back its original spelling
            // for the word list.
            map.put(w, hashWords.get(w));
        }

        //! Show words on a screen
        showWords();

        //! letter matrix of the grid
        matrix = grd.toMatrix();

        totalWords = sws.size();
        foundCount = 0;
        // Marks when the puzzle was built; saveRes measures from here.
        startTS = System.currentTimeMillis();
    }

    private void initiateView() {
        wordPuzzle = (WordSearchView) findViewById(R.id.gv);
        //! Grid columns
        wordPuzzle.setNumColumns(cols);

        //! Show matrix of letters
        wordPuzzle.init(getApplicationContext(), matrix);

        wordPuzzle.setFontSize(fontSize);
        // Connects the view to the listener above, which updates map, the counters and the
        // stopwatch.
        wordPuzzle.setWordSearchListener(wsl);
        // The view is given the normalized keys, matching the letters actually in the grid.
        wordPuzzle.setSearchingWords(new ArrayList<String>(map.keySet()));
    }

    /**
     * Normalize the word
     */
    private String normalize(String w) {
        // ñ is swapped for a placeholder character so that decomposition and the non-ASCII filter
        // below do not strip its tilde.
        w = w.replace('ñ', '\1');
        String aux = Normalizer.normalize(w, Normalizer.Form.NFD);
        // After NFD decomposition accents are separate marks, so removing non-ASCII characters
        // leaves the base letters; for example camión becomes camion.
        aux = aux.replaceAll("[^\\p{ASCII}]", "");
        // Puts ñ back, so niño ends up as NIÑO rather than NINO.
        aux = aux.replace('\1', 'ñ');
        // Upper case using the default locale.
        aux = aux.toUpperCase();
        return aux;
    }

    /**
     * Config game difficulty
     **/
    private void configDifficulty(int value) {
        // A value outside 0 to 4 matches no case and leaves dif, cols and fontSize unchanged from
        // the previous game, or at their defaults.
        switch (value) {
            case BEGINNER:
                dif = "facil";
                // BEGINNER gets an 8 by 8 grid; MEDIUM gets 10 by 10, and the three highest levels
                // share 12 by 12 and differ only in how the word list is hidden.
                cols = 8;
                fontSize = (int) getResources().getDimension(R.dimen.words_text_large);
                break;

            case MEDIUM:
                dif = "medio";
                cols = 10;
                fontSize = (int) getResources().getDimension(R.dimen.words_text_medium);
                break;

            case ADVANCED:
                dif = "avanzado";
                cols = 12;
                fontSize = (int) getResources().getDimension(R.dimen.words_text_small);
                break;

            case HARD:
                dif = "dificil";
                cols = 12;
                fontSize = (int) getResources().getDimension(R.dimen.words_text_small);
                break;

            case EXPERT:
                dif = "experto";
                cols = 12;
                fontSize = (int) getResources().getDimension(R.dimen.words_text_small);
                break;

        }
    }

    /**
     * build game result summary
     **/
    private void saveRes() {
        // Whole seconds from puzzle creation to now; for example 95400 ms gives 95.
        int timediff = (int) ((System.currentTimeMillis() - startTS) / 1000);

        String salida = System.currentTimeMillis() + " Time: " + timediff
                + " Solved: " + solved + " Dificulty: " + dif
                + " Palabras_encontradas " + foundCount + "/" + totalWords;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting tick so it does not keep running after the activity is
        // destroyed.
        handler.removeCallbacks(updateTimerMethod);
        if (mediaPlayer != null) {
            // Frees the player's native resources; setting the field to null keeps later null
            // checks from using a released player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        saveRes();

    }

    private Runnable updateTimerMethod = new Runnable() {

        public void run() {
            // Elapsed time comes from uptimeMillis, which is measured the same way as startTime.
            timeInMillies = SystemClock.uptimeMillis() - startTime;
            finalTime = timeSwap + timeInMillies;

            // Example: finalTime 125300 ms gives 125 seconds, which is 2 minutes and 5 seconds,
            // shown as 2:05.
            int seconds = (int) (finalTime / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;

            // Minutes are not zero-padded and seconds always use two digits; getTestResult relies
            // on this m:ss form when it splits on the colon.
            tvTimer.setText(minutes + ":" + String.format("%02d", seconds));

            // The runnable reposts itself with no delay before it checks isSolved. getTestResult,
            // restartStatistics and onDestroy remove that pending post, and that is what stops the
            // loop.
            handler.postDelayed(this, 0);

            //! Test Completed
            if (isSolved) //If current level is completed.
            {
                //! Testing was performed, test results are stored
                getTestResult();

                //! Writing file with results
                if (preferences.getCognitiveStorage()) {
                    writeFile(getFilenameExercise(), header, "cognitive", "", "");
                }

                // getTestResult above has already removed the pending tick, so the loop ends once
                // this tick finishes.
                finishTest();
            }
        }

    };


    /**
     * Adapter whose rows all use the app's light typeface loaded from the assets fonts folder.
     */
    private class MyArrayAdapter extends ArrayAdapter {
        public MyArrayAdapter(Context ctx, int txtViewResourceId) {
            super(ctx, txtViewResourceId);
        }

        @Override
        public TextView getView(int position, View cnvtView, ViewGroup prnt) {
            TextView v = (TextView) super.getView(position, cnvtView, prnt);
            // Loads the typeface from assets each time a row view is requested.
            v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return v;
        }

        @Override
        public TextView getDropDownView(int pos, View cnvtView, ViewGroup prnt) {
            TextView v = (TextView) super.getView(pos, cnvtView, prnt);
            v.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Light.ttf"));
            return v;
        }
    }

    private String getFeedbackMessage() {
        // Default text when the level was not solved or the time beat neither stored value.
        String feedbackMessage = getResources().getString(R.string.endTestMessage);

        if(isSolved) //level was completed
        {
            //If best result was achieved
            if(difficulty == 0) //beginner
            {
                // The message is decided in two steps: beating the last time gives the best-result
                // text, and beating the stored best then replaces it with the new-record text.
                if (totalTime < preferences.getLastTimeResultSG3Level1())//lowest result
                {
                    feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
                }

                if (totalTime < preferences.getBestTimeResultSG3Level1())//highest result
                {
                    preferences.setBestTimeResultSG3Level1(totalTime); //saving highest result
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }
                // The last time is overwritten after both comparisons. Example: last 90, best 60,
                // time 50 gives the record text and stores best 50 and last 50; a time of 70 gives
                // the best-result text, keeps best 60 and stores last 70.
                preferences.setLastTimeResultSG3Level1(totalTime);
            }

            if(difficulty == 1) //medium
            {
                if (totalTime < preferences.getLastTimeResultSG3Level2())//lowest result
                {
                    feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
                }

                if (totalTime < preferences.getBestTimeResultSG3Level2())//highest result
                {
                    preferences.setBestTimeResultSG3Level2(totalTime); //saving highest result
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG3Level2(totalTime);
            }

            if(difficulty == 2) //advanced
            {
                if (totalTime < preferences.getLastTimeResultSG3Level3())//lowest result
                {
                    feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
                }

                if (totalTime < preferences.getBestTimeResultSG3Level3())//highest result
                {
                    preferences.setBestTimeResultSG3Level3(totalTime); //saving highest result
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG3Level3(totalTime);
            }

            if(difficulty == 3) //hard
            {
                if (totalTime < preferences.getLastTimeResultSG3Level4())//lowest result
                {
                    feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
                }

                if (totalTime < preferences.getBestTimeResultSG3Level4())//highest result
                {
                    preferences.setBestTimeResultSG3Level4(totalTime); //saving highest result
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG3Level4(totalTime);
            }

            if(difficulty == 4) //pro
            {
                if (totalTime < preferences.getLastTimeResultSG3Level5())//lowest result
                {
                    feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
                }

                if (totalTime < preferences.getBestTimeResultSG3Level5())//highest result
                {
                    preferences.setBestTimeResultSG3Level5(totalTime); //saving highest result
                    feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                }
                preferences.setLastTimeResultSG3Level5(totalTime);
            }
        }

        return feedbackMessage;
    }

    private int getFeedbackImage()
    {
        // Applies the same two comparisons as getFeedbackMessage but only reads the stored times,
        // so it must run before that method updates them.
        Integer feedbackImage = R.drawable.clap; //Default image.

        if (isSolved) //level was completed
        {
            //------------------------ LAST RESULT IMAGE - Animation change when reach desired goals ------------------------
            if(difficulty == 0) //beginner
            {
                // Beating the last time picks the diploma, and beating the best overrides it with
                // the award; otherwise the clap image stays.
                if (totalTime < preferences.getLastTimeResultSG3Level1()) //If best result was achieved
                    feedbackImage = R.drawable.icon_diploma; //diploma image

                if (totalTime < preferences.getBestTimeResultSG3Level1()){
                    feedbackImage = R.drawable.icon_award;}
            }

            if(difficulty == 1) //medium
            {
                if (totalTime < preferences.getLastTimeResultSG3Level2()) //If best result was achieved
                    feedbackImage = R.drawable.icon_diploma; //diploma image

                if (totalTime < preferences.getBestTimeResultSG3Level2()){
                    feedbackImage = R.drawable.icon_award;}
            }

            if(difficulty == 2) //advanced
            {
                if (totalTime < preferences.getLastTimeResultSG3Level3()) //If best result was achieved
                    feedbackImage = R.drawable.icon_diploma; //diploma image

                if (totalTime < preferences.getBestTimeResultSG3Level3()){
                    feedbackImage = R.drawable.icon_award;}
            }

            if(difficulty == 3) //hard
            {
                if (totalTime < preferences.getLastTimeResultSG3Level4()) //If best result was achieved
                    feedbackImage = R.drawable.icon_diploma; //diploma image

                if (totalTime < preferences.getBestTimeResultSG3Level4()){
                    feedbackImage = R.drawable.icon_award;}
            }

            if(difficulty == 4) //pro
            {
                if (totalTime < preferences.getLastTimeResultSG3Level5()) //If best result was achieved
                    feedbackImage = R.drawable.icon_diploma; //diploma image

                if (totalTime < preferences.getBestTimeResultSG3Level5()){
                    feedbackImage = R.drawable.icon_award;}
            }

        }

        return feedbackImage;
    }

    /**
     * Method to finish test with buttons
     */
    private void finishTest() {
        try {
            // Stops the background music as the end screen is shown.
            if (mediaPlayer != null) mediaPlayer.stop();

            setContentView(R.layout.activity_end_test);

            //! Feedback Image
            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            // Image is picked before the message because getFeedbackMessage saves the new times,
            // which would otherwise change this comparison.
            imgInstruction.setBackgroundResource(getFeedbackImage());

            // Message
            final TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", WordSearchGame.this);

            //! Restart test
            Button buttonRestartTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRestartTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRestartTest, "Montserrat-Light.ttf", WordSearchGame.this);
            buttonRestartTest.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Scheduled runs restart the game directly, and user-started runs go back to
                    // the preferences form.
                    restartExercise();
                }
            });

            //! exit to exercises
            Button buttonExit = (Button) findViewById(R.id.buttonEndExit);
            buttonExit.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonExit, "Montserrat-Light.ttf",
                    WordSearchGame.this);
            buttonExit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent;
                    // The exit target depends on how the game was started.
                    if(isScheduled)
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    else
                        intent = new Intent(getApplicationContext(), ExercisesActivity.class);

                    startActivity(intent);
                    finish();
                }
            });
        } catch (Exception e) {
        }
    }

    /*
     * Saving test results
     */
    private void getTestResult() {
        //! Stop timer
        handler.removeCallbacks(updateTimerMethod);

        StringBuilder stringBuilder = new StringBuilder();

        // Timestamp
        String TS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")
                .format(Calendar.getInstance().getTime());

        //! calculate total game time
        String time = tvTimer.getText().toString();
        String[] vTime = time.split(":");
        // Recovers seconds from the m:ss display; for example 2:05 gives 2 * 60 + 5 = 125, and an
        // untouched 00:00 gives 0.
        totalTime = Integer.valueOf(vTime[0]) * 60
                + Integer.valueOf(vTime[1]);

        // Adding result with timestamp
        stringBuilder.append(TS + ", ");
        stringBuilder.append(String.valueOf(difficulty) + ", ");
        stringBuilder.append(String.valueOf(totalTime) + ", ");
        stringBuilder.append(Boolean.toString(isMusic) + ", ");
        stringBuilder.append(Boolean.toString(isSolved) + ", ");
        stringBuilder.append(Boolean.toString(isScheduled) + "\r\n");

        // The row is kept in the inherited results list; writing to a file happens separately
        // through writeFile.
        results.add(String.valueOf(stringBuilder)); //Storing cognitive test result
    }


    /*
     * Save filename with date
     */
    private String getFilenameExercise() {
        // Timestamp
        String TS = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar
                .getInstance().getTime());
        // Example result: SG3_ followed by the second-resolution timestamp, then
        // _WordSearchGame.csv.
        return "SG3_" + TS + "_" + test;
    }

    /*
     * Set fragments dots
     */
    private void setDots(int position) {
        String dots = "";
        // One marker per instruction page, with a different marker at the given position.
        for (int i = 0; i < fragments.size(); i++)
            if (i == position) {
                dots += " \u25CF ";
            } else {
                dots += " \u25CB ";
            }
        tvDots.setText(dots);
    }

    /*
     * Inicializa los fragmentos de las instrucciones
     */
    private void setInstructions() {
        Bundle extras1 = new Bundle();
        extras1.putInt("title", R.string.smart_game3);
        extras1.putInt("instruction", R.string.smart_game3_instruction1);
        extras1.putInt("image", R.drawable.smart_game3_instruction1);

        CognitiveTestInstruction1 frgInstruction1 = new CognitiveTestInstruction1();
        frgInstruction1.setArguments(extras1);

        Bundle extras2 = new Bundle();
        extras2.putInt("title", R.string.smart_game3);
        extras2.putInt("instruction", R.string.smart_game3_instruction2);
        extras2.putInt("image", R.drawable.smart_game3_instruction2);

        CognitiveTestInstruction1 frgInstruction2 = new CognitiveTestInstruction1();
        frgInstruction2.setArguments(extras2);

        fragments.add(frgInstruction1);
        fragments.add(frgInstruction2);
    }

    /*
     * Establece el audio de las instrucciones
     */
    private void setVoiceInstructions(int position) {
        // Positions other than 0 and 1 say nothing, which matches the two pages built in
        // setInstructions.
        if (position == 0) {
            speak.silence();
            speak.speakFlush(getResources().getString(
                    R.string.smart_game3_instruction1));
        }

        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(
                    R.string.smart_game3_instruction2));
        }

    }

    /**
     * Set pages for instruction viewer
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        // Called for every page change, from swipes and from the arrow buttons through
        // setCurrentItem.
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);

            //! Activity status
            currentInstructionPosition = position;

            //! Show last page button if it is necessary
            if (position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }

            //! Show next page button if it is necessary
            if (position == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            //! Enable start button when all pages of instruction were watched
            if (preferences.getInstructionsSG3Viewed() == false
                    && position == fragments.size() - 1) {
                preferences.setInstructionsSG3Viewed(true);
                buttonPreferences.setEnabled(true);
                buttonPreferences.setTextColor(getResources().getColor(
                        R.color.White));
                Utilities.setFont(buttonPreferences, "Montserrat-Light.ttf", getAssets());
                buttonPreferences
                        .setBackgroundResource(R.drawable.shape_button);
            }
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Pager Adapter
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Serves pages from the prebuilt fragments list instead of creating new ones per position.
         */
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Send current information on screen and clean up the environment
     **/
    @Override
    public void onBackPressed() {
        // The superclass handles the back press first; cleanup, result saving and navigation to
        // the menu or recommendations then follow.
        super.onBackPressed();

        if (speak != null)
            speak.shutdown();

        if (tones != null)
            tones.stopTone();

        if (mediaPlayer != null)
            mediaPlayer.stop();

        isLevelCompleted = false;

        //! Testing was performed, test results are stored
        if (isTimerInit && !isSolved) {
            getTestResult();
        }

        //! Writing file with results
        if (!isSolved && preferences.getCognitiveStorage()) {
            writeFile(getFilenameExercise(), header, "cognitive", "", "");
        }

        Intent intent;
        if(isScheduled) //Called by automatic or dynamic recommendation
        {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        }
        else
        {
            intent = new Intent(getApplicationContext(), GamesMenu.class); //If smart game is called from "cognitive test" button in home "buttonTrainingPath"
        }

        // Same navigation as the hidden back button: clear the stack above the target and pass
        // EXIT.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

    /**
     * method to play a song
     */
    private void playSong() {
        // Ensures there is an instance to release below even on the first call.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        //! Obtain all songs
        String[] cognitiveMusic = Constants.Music.cognitiveMusic;

        //! Generate random number to select a song
        int r = new Random().nextInt(cognitiveMusic.length);
        String mName = cognitiveMusic[r];

        // Releases the current player before a new one is created, so only one player holds
        // resources.
        mediaPlayer.release();
        // The resource is looked up by name with no default type, so each entry in the music list
        // must include its resource type; MediaPlayer.create returns an already prepared player.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(mName, null, getPackageName()));

        //! Conditions to music reproducing
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);

        //! Starting to reproduce music
        mediaPlayer.start();
    }

    /**
     * check if activity comes from a recommendation
     */
    private void checkIsScheduled() {
        // Reads the extra as an object and parses its text, so both a boolean true and the string
        // true give true, and any other value gives false; the intent must carry extras and this
        // key.
        this.isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());
    }
}
