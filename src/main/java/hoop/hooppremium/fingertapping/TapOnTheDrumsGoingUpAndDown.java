/*
 * Runs a timed, two-phase tapping exercise on eight buttons laid out as four rows of left and
 * right pairs, and scores each tap against an up-and-down zigzag path through the rows. The flow
 * runs onCreate, then infoTest (an instruction pager), then the start button, then start (the test
 * screen). The first tap starts the countdown and the music, and every tap goes through
 * updateTapResults and is timed. When the countdown ends, one CSV row is added to results; phase 0
 * leads through finishPhase back to infoTest for phase 1, and phase 1 leads to writeFile and
 * finishTest. The phase field chooses the right-hand or left-hand resources and the Phase1 or
 * Phase2 preference keys, and the start button resets the per-run counters.
 */
package hoop.hooppremium.fingertapping;

import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
import hoop.hooppremium.fragments.FingertappingAnimation;
import hoop.hooppremium.fragments.FingertappingInstruction;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class TapOnTheDrumsGoingUpAndDown extends SoundFeedbackActivity {

    /**
     * Two minimum integer digits and one decimal, so 9800 ms remaining shows as "09.8" and 15000
     * ms as "15.0".
     */
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";

    private String LOGGER_TAG = "LOGGER_TAG TapOnTheDrumsGoingUpAndDown:";
    /**
     * Suffix of the CSV file name built by getFilenameExercise.
     */
    private String test = "TapOnTheDrumsGoingUpAndDown.csv";
    /**
     * Eleven columns, in the same order as the row that getTestResult builds; a change to one must
     * be mirrored in the other.
     */
    private String header =
            "Timestamp, phase, number of correct taps, number of errors, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled " + "\r\n";
    /**
     * Not final: checkIsScheduled overwrites it with the scheduled duration, and restart uses it
     * as the progress bar maximum.
     */
    public int DURATION_TEST_MILLISECONDS = 15000;
    /**
     * Tick interval of the countdown; each tick redraws the progress bar and the remaining-time
     * text.
     */
    public final int REFRESH_PERIOD_MILLISECONDS = 100; //To update progress bar
    private int condition = 0;
    private Button buttonBack;
    private ProgressBar mProgress;
    private TextView tvNumberTaps;
    private TextView tvTime = null;
    private double startTime;
    private boolean isScheduled = false;
    /**
     * Set when a song starts and cleared in onFinish, so the next phase's first tap starts a new
     * random song.
     */
    private boolean isMusic = false;
    private MediaPlayer mediaPlayer;
    /**
     * Counts only taps that updateTapResults accepts as correct; wrong taps go to numberOfErrors
     * instead.
     */
    private int numberOfTaps = 0;
    private int numberOfErrors = 0;
    private boolean isLevelCompleted = false;
    /**
     * 0 means no tap has been timed yet in this run; the start button resets it to 0.
     */
    private double timeLastTap;
    /**
     * Row (1 to 4) that the next correct tap must be on; -1 until the first tap of a run picks it.
     */
    private int currentRowIndex = -1;
    /**
     * True while the expected row index is increasing (row 1 toward row 4).
     */
    private boolean isGoingDown = true;
    private boolean isDirectionFixed = false;
    /**
     * Taps already made on the current row: 0 or 1 between taps, because a value of 2 is reset to
     * 0 at once.
     */
    private int nTapsInRow = 0;
    /**
     * Side that each row must be started on, fixed by the side of the run's first tap.
     */
    private boolean isFirstLeft = true;
    private boolean isFirst = true;
    /**
     * 0 for the first phase (right-hand resources), 1 for the second; it also chooses the Phase1
     * or Phase2 preference keys.
     */
    private int phase = 0;
    private int maxPhase = 2;
    /**
     * True while the next tap should start a new timed run; clickButton clears it when the
     * countdown starts.
     */
    private boolean isTest = true;
    /**
     * Milliseconds between consecutive taps; null until the start button creates it, which
     * onBackPressed uses to tell that no run was started.
     */
    private ArrayList<Double> timeBetweenTaps;
    private CountDownTimer sdTimer = null;
    private Button buttonRepeat;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    private Button buttonLastPage;
    private Button buttonNextPage;
    private TextView tvDots;
    private int currentInstructionPosition;
    private Button buttonStart;
    private Preferences preferences;

    public TapOnTheDrumsGoingUpAndDown() {
    }

    /**
     * Picks a random entry of the fingertapping music list and plays it looping at half volume.
     * The name is resolved with getIdentifier in this package, so the entry must be a full
     * resource name.
     */
    private void playSong() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        Random r = new Random();
        int i1 = r.nextInt(Constants.Music.fingertappingMusic.length);
        String song = Constants.Music.fingertappingMusic[i1];
        // The previous player is released before it is replaced, so at most one player holds audio
        // resources.
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(song, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Shared by all eight tap buttons. The first tap of a run starts the countdown; every tap,
     * including that first one, is then scored and timed.
     */
    private View.OnClickListener clickButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            TapOnTheDrumsGoingUpAndDown.this.speak.silence();

            // Only the first tap after the start button, or after a phase change, enters this
            // block, because isTest is cleared right after restart.
            if (isTest) {
                //Music
                if (!isMusic) {
                    playSong();
                    isMusic = true;
                }
                startTime = System.currentTimeMillis();
                //Reset test
                restart();
                // Cleared after restart, which itself sets isTest to true; with the order
                // reversed, every later tap would restart the timer.
                isTest = false;

                // Counts down DURATION_TEST_MILLISECONDS in 100 ms ticks; the bar's maximum was
                // set to the same value by restart, so the bar drains from full to empty.
                sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS, REFRESH_PERIOD_MILLISECONDS) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        mProgress.setProgress((int) millisUntilFinished);
                        // Remaining milliseconds are shown as seconds, for example 9800 becomes
                        // "09.8".
                        tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(millisUntilFinished / Double.valueOf(1000)) + " " + getResources().getString(R.string.fingertappingSeconds));
                        //Set font
                        Utilities.setFont(tvTime, "Montserrat-Light.ttf", getAssets());
                    }

                    @Override
                    public void onFinish() {
                        //Stop song
                        if (mediaPlayer != null) {
                            // Stopping here and clearing isMusic lets the next phase's first tap
                            // create a fresh player through playSong.
                            mediaPlayer.stop();
                            isMusic = false;
                        }
                        isLevelCompleted = true;
                        getTestResult();
                        // With maxPhase 2, phase 0 goes to finishPhase and phase 1 writes the file
                        // and ends. The result row was already added by getTestResult just above.
                        if (phase < maxPhase - 1) {
                            finishPhase();
                        } else {
                            if (preferences.getFingertappingStorage()) {
                                writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                            }
                            finishTest();
                        }
                    }
                }.start();

            }

            // Scoring runs before the count is shown, so the text already includes this tap when
            // it was correct.
            updateResults(view);
            tvNumberTaps.setText(String.valueOf(numberOfTaps) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", getAssets());

            long currentTime = System.currentTimeMillis();
            // On the first tap of a run timeLastTap is 0, so it is set to startTime and no
            // interval is stored. For example, taps at startTime and at startTime + 350 store one
            // interval of 350 ms.
            if (timeLastTap == 0) {
                timeLastTap = startTime;
            } else {
                double difToLastTap = currentTime - timeLastTap;
                timeBetweenTaps.add(difToLastTap);
                timeLastTap = currentTime;
            }
        }
    };

    /**
     * Update user taps
     *
     * @param v view button
     */
    private void updateResults(View v) {
        // Maps each button id to its row (1 to 4) and side (0 for a, 1 for b); any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.buttonFTATap1a:
                updateTapResults(1, 0);
                break;
            case R.id.buttonFTATap1b:
                updateTapResults(1, 1);
                break;
            case R.id.buttonFTATap2a:
                updateTapResults(2, 0);
                break;
            case R.id.buttonFTATap2b:
                updateTapResults(2, 1);
                break;
            case R.id.buttonFTATap3a:
                updateTapResults(3, 0);
                break;
            case R.id.buttonFTATap3b:
                updateTapResults(3, 1);
                break;
            case R.id.buttonFTATap4a:
                updateTapResults(4, 0);
                break;
            case R.id.buttonFTATap4b:
                updateTapResults(4, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Counts a tap as correct when it hits the expected side of the current row;
     * after both sides of a row are tapped the expected row moves up or down,
     * turning around at the first and last rows.
     *
     * @param rowIndex row of the tapped button (1 to 4)
     * @param colIndex side of the tapped button (0 left, 1 right)
     */
    private void updateTapResults(int rowIndex, int colIndex) {
        // The first tap is always counted as correct: it sets the row, the starting side and the
        // direction. It goes upward only when it starts on row 4, and nTapsInRow becomes 1, so the
        // same row's other side is expected next.
        if (isFirst) {
            currentRowIndex = rowIndex;
            if (colIndex == 0) {
                isFirstLeft = true;
            } else {
                isFirstLeft = false;
            }

            if (rowIndex == 4) {
                isGoingDown = false;
            } else {
                isGoingDown = true;
            }

            nTapsInRow++;
            numberOfTaps++;
            isFirst = false;
        } else {
            // A tap on the expected row must match the expected side. The first tap of a row goes
            // on the starting side and the second on the opposite side, which then moves the row
            // one step. A wrong side counts as an error and does not advance.
            if (currentRowIndex == rowIndex) {
                if (isFirstLeft) {
                    if (nTapsInRow == 0 && colIndex == 0) {
                        numberOfTaps++;
                        nTapsInRow++;
                    } else if (nTapsInRow == 1 && colIndex == 1) {
                        numberOfTaps++;
                        nTapsInRow++;
                        if (isGoingDown) {
                            currentRowIndex++;
                        } else {
                            currentRowIndex--;
                        }
                    } else {
                        numberOfErrors++;
                    }
                } else {
                    if (nTapsInRow == 0 && colIndex == 1) {
                        numberOfTaps++;
                        nTapsInRow++;
                    } else if (nTapsInRow == 1 && colIndex == 0) {
                        numberOfTaps++;
                        nTapsInRow++;
                        if (isGoingDown) {
                            currentRowIndex++;
                        } else {
                            currentRowIndex--;
                        }
                    } else {
                        numberOfErrors++;
                    }
                }
                // A finished row resets the per-row count. For example, a start on row 2 left
                // followed by row 2 right moves to row 3, which again expects left first.
                if (nTapsInRow == 2) {
                    nTapsInRow = 0;
                }

                // Stepping past row 4 bounces back to row 3 going up, so row 4 is done once at the
                // turn; row 0 below likewise turns at row 1 toward row 2.
                if (currentRowIndex == 5) {
                    currentRowIndex = 3;
                    isGoingDown = false;
                }

                if (currentRowIndex == 0) {
                    currentRowIndex = 2;
                    isGoingDown = true;
                }

            } else {
                // Any tap on a row other than the expected one is an error, whatever its side.
                numberOfErrors++;
            }
        }
    }

    /**
     * Instruction
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // infoTest runs before checkIsScheduled, but the duration is only used once start and
        // restart run, so the scheduled value is in place by then. A launch without the extras
        // ends in this catch, with isScheduled false and 15000 ms.
        try {

            infoTest();

            //Verify if exercise is scheduled
            checkIsScheduled();

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    /**
     * Builds the instruction screen for the current phase and is called again from finishPhase for
     * phase 1. The start button resets the per-run state and calls start.
     */
    private void infoTest() {
        try{
            setContentView(R.layout.instructions_cognitive);

            //Repeat
            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(phase == 0){
                        speak.speakFlush(getResources().getString(R.string.fingertappingAlternate4_instructions_right));
                    }else{
                        speak.speakFlush(getResources().getString(R.string.fingertappingAlternate4_instructions_left));
                    }
                }
            });
            //Dots
            tvDots = (TextView) findViewById(R.id.tvDots);
            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            mPager.addOnPageChangeListener(opcl);
            // A new list on each call, so phase 1 does not add its slides after the phase 0
            // slides.
            fragments = new ArrayList<>();
            //Set instructions
            setInstructions();
            //Voice instructions
            mPager.getCurrentItem();
            // The spoken text follows the phase: right-hand instructions for phase 0, left-hand
            // for any later phase.
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate4_instructions_right));
            } else {
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate4_instructions_left));
            }
            // setInstructions has already filled fragments, so the adapter sees both slides when
            // it is attached.
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            setDots(0);
            currentInstructionPosition = 0;
            //Go to last instruction
            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentInstructionPosition > 0) {
                        if(speak != null){
                            speak.silence();
                        }
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });
            //Go to next instruction
            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignored on the last slide; the listener opcl keeps
                    // currentInstructionPosition up to date after setCurrentItem.
                    if (currentInstructionPosition < fragments.size() - 1) {
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            buttonStart = (Button)findViewById(R.id.buttonStart);
            //Set font
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            // Created here and used later by opcl, the feedback methods and the exit handlers, so
            // those depend on infoTest having run.
            preferences = new Preferences(this);
            buttonStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TapOnTheDrumsGoingUpAndDown.this.speak.silence();
                    // Resets every value that updateTapResults and the timing use, but not phase
                    // or isTest, which carry the phase sequence.
                    timeBetweenTaps = new ArrayList<>();
                    numberOfTaps = 0;
                    numberOfErrors = 0;
                    startTime = 0;
                    timeLastTap = 0;
                    isLevelCompleted = false;
                    currentRowIndex = -1;
                    isGoingDown = true;
                    nTapsInRow = 0;
                    isFirst = true;
                    start();
                }
            });

        }catch(Exception e){
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    /**
     * Instruction slides
     */

    private void setInstructions() {
        //Fragment 1
        Bundle b1 = new Bundle();
        // Phase 0 uses the right-hand instruction and image, and any other phase the left-hand
        // ones. Values are passed as resource ids under the keys "title", "instruction" and
        // "image".
        b1.putInt("title", R.string.fingertappingAlternateTest4);
        if (phase == 0) {
            b1.putInt("instruction", R.string.fingertappingAlternate4_instructions_right);
        } else {
            b1.putInt("instruction", R.string.fingertappingAlternate4_instructions_left);
        }
        if (phase == 0) {
            b1.putInt("image", R.drawable.fingertappingalternaterighthand);
        } else {
            b1.putInt("image", R.drawable.fingertappingalternatelefthand);
        }
        FingertappingInstruction fti = new FingertappingInstruction();
        fti.setArguments(b1);
        //Fragment 2
        Bundle b2 = new Bundle();
        if (phase == 0) {
            b2.putInt("image", R.drawable.instructions_fta4_right);
        } else {
            b2.putInt("image", R.drawable.instructions_fta4_left);
        }
        b2.putInt("instruction", R.string.fingertappingAlternate4_instructions_note);
        // The second slide shows the phase's animation image with the common note text, which
        // setVoiceInstructions also reads for page 1.
        FingertappingAnimation fta = new FingertappingAnimation();
        fta.setArguments(b2);
        //Set fragments
        fragments.add(fti);
        fragments.add(fta);
    }

    /**
     * Do test
     */
    private void start() {
        try {

            // Replaces the instruction screen with the tapping screen. The timer does not start
            // here but on the first tap.
            setContentView(R.layout.finger_tapping_alternate_test_4);
            //Exit
            buttonBack = (Button) findViewById(R.id.buttonBack);
            // Hidden on the test screen, yet its listener mirrors onBackPressed: it stops speech,
            // tones and music, adds an incomplete row, writes the file if storage is enabled, and
            // returns with CLEAR_TOP and an "EXIT" extra.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (speak != null) {
                        speak.shutdown();
                    }
                    if (tones != null) {
                        tones.stopTone();
                    }
                    //Stop song
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    // Marked incomplete before getTestResult, so the row records that the run was
                    // abandoned.
                    isLevelCompleted = false;
                    if (timeBetweenTaps != null) {
                        getTestResult();
                    }
                    if (preferences.getFingertappingStorage()) {
                        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    }

                    Intent i;
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), FingerTappingMenu.class);
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("EXIT", true);
                    startActivity(i);
                    finish();
                }
            });

            mProgress = (ProgressBar) findViewById(R.id.progressBar);

            // Row number 1 to 4, with a for the left side and b for the right, as updateResults
            // decodes them.
            Button buttonA1 = (Button) findViewById(R.id.buttonFTATap1a);
            Button buttonB1 = (Button) findViewById(R.id.buttonFTATap1b);

            Button buttonA2 = (Button) findViewById(R.id.buttonFTATap2a);
            Button buttonB2 = (Button) findViewById(R.id.buttonFTATap2b);

            Button buttonA3 = (Button) findViewById(R.id.buttonFTATap3a);
            Button buttonB3 = (Button) findViewById(R.id.buttonFTATap3b);

            Button buttonA4 = (Button) findViewById(R.id.buttonFTATap4a);
            Button buttonB4 = (Button) findViewById(R.id.buttonFTATap4b);

            tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
            tvTime = (TextView) findViewById(R.id.fingerTappingTime);

            // The full duration is shown until the first tap; restart sets the matching maximum
            // and redraws at that point.
            mProgress.setProgress(DURATION_TEST_MILLISECONDS);
            //Update number of taps on screen
            tvNumberTaps.setText(String.valueOf(0) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
            //Set font
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
            //Update time on screen
            tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000) + " " + getResources().getString(R.string.fingertappingSeconds));
            //Set font
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

            // Every tap button uses the same listener, which tells them apart by view id.
            buttonA1.setOnClickListener(clickButton);
            buttonA2.setOnClickListener(clickButton);
            buttonA3.setOnClickListener(clickButton);
            buttonA4.setOnClickListener(clickButton);

            buttonB1.setOnClickListener(clickButton);
            buttonB2.setOnClickListener(clickButton);
            buttonB3.setOnClickListener(clickButton);
            buttonB4.setOnClickListener(clickButton);

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Reset information
     */
    private void restart() {
        condition = 0;
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        // The maximum is in milliseconds, so onTick can pass the remaining time straight to
        // setProgress.
        mProgress.setMax(DURATION_TEST_MILLISECONDS);
        mProgress.setProgress(DURATION_TEST_MILLISECONDS);
        //Update number of taps on screen
        tvNumberTaps.setText(String.valueOf(0) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
        //Set font
        Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
        //Update time on screen
        tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000) + " " + getResources().getString(R.string.fingertappingSeconds));
        //Set font
        Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

        // Cancels a timer left over from an earlier run before clickButton creates the next one.
        if (sdTimer != null) {
            sdTimer.cancel();
        }
        // clickButton sets this back to false right after the call returns.
        isTest = true;
    }

    /**
     * Get test results
     */
    private void getTestResult() {
        // Turns the intervals into one CSV row of tap counts and interval statistics for the
        // current phase.
        double[] timeBetweenTapsArray = new double[timeBetweenTaps.size()];

        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            timeBetweenTapsArray[i] = timeBetweenTaps.get(i);
        }

        Statistics stats = new Statistics(timeBetweenTapsArray);

        StringBuilder line = new StringBuilder();

        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());

        // English locale keeps a decimal point; a decimal comma would add columns to the CSV row.
        String meanBtwMouseClicks = String.format(Locale.ENGLISH, "%.2f", stats.getMean());

        String stdBtwMouseClicks = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());

        String medianBtwMouseClicks = String.format(Locale.ENGLISH, "%.2f", stats.median());

        String maxBtwMouseClicks = String.format(Locale.ENGLISH, "%.2f", stats.getMax());

        String minBtwMouseClicks = String.format(Locale.ENGLISH, "%.2f", stats.getMin());

        // Same column order as header: timestamp, phase, taps, errors, mean, std, median, max,
        // min, level completed, is scheduled.
        line.append(timeStamp + ", ")
                .append(Integer.toString(phase) + ", ")
                .append(Integer.toString(numberOfTaps) + ", ")
                .append(Integer.toString(numberOfErrors) + ", ")
                .append(meanBtwMouseClicks + ", ")
                .append(stdBtwMouseClicks + ", ")
                .append(medianBtwMouseClicks + ", ")
                .append(maxBtwMouseClicks + ", ")
                .append(minBtwMouseClicks + ", ")
                .append(Boolean.toString(isLevelCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");

        // Appended to the inherited results list; nothing here clears it, so each phase that ends
        // or is left adds one row.
        results.add(String.valueOf(line));
    }

    private String getFilenameExercise() {
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance().getTime());

        // Yields "FTA4_" plus a yyyy_MM_dd_HH_mm_ss timestamp plus
        // "_TapOnTheDrumsGoingUpAndDown.csv".
        String filename = "FTA4_" + timeStamp + "_" + test;
        return filename;
    }

    private String getFeedbackMessage() {

        // The default end message stands unless one of the comparisons below replaces it.
        String feedbackMessage = getResources().getString(R.string.endTestMessage);

        ///////////
        /// Record
        ///////////

        //Get results
        double[] timeBetweenTapsArray = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            timeBetweenTapsArray[i] = timeBetweenTaps.get(i);
        }
        Statistics stats = new Statistics(timeBetweenTapsArray);
        float mean = (float) stats.getMean();

        // More correct taps, fewer errors, or a lower mean interval than the last stored run of
        // this phase is enough for the "new best result" message.
        if (phase == 0) {
            if (numberOfTaps > preferences.getLastCorrectResultFTA4Phase1() || numberOfErrors < preferences.getLastErrorsResultFTA4Phase1() || mean < preferences.getLastMRTResultFTA4Phase1()) {
                feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
            }
        } else {
            if (numberOfTaps > preferences.getLastCorrectResultFTA4Phase2() || numberOfErrors < preferences.getLastErrorsResultFTA4Phase2() || mean < preferences.getLastMRTResultFTA4Phase2()) {
                feedbackMessage = getResources().getString(R.string.feedback_newBestResult);
            }
        }

        // Compared with the stored bests using >= and <=. Each measure that ties or improves
        // overwrites the message with "new record" and saves itself as the new best, so this must
        // run after getFeedbackImage and before updateLastResults.
        if (phase == 0) {
            if (numberOfTaps >= preferences.getBestCorrectResultFTA4Phase1()) {
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                preferences.setBestCorrectResultFTA4Phase1(numberOfTaps);
            }
            if (numberOfErrors <= preferences.getBestErrorsResultFTA4Phase1()) {
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                preferences.setBestErrorsResultFTA4Phase1(numberOfErrors);
            }
            if (mean <= preferences.getBestMRTResultFTA4Phase1()) {
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                preferences.setBestMRTResultFTA4Phase1(mean);
            }
        } else {
            if (numberOfTaps >= preferences.getBestCorrectResultFTA4Phase2()) {
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                preferences.setBestCorrectResultFTA4Phase2(numberOfTaps);
            }
            if (numberOfErrors <= preferences.getBestErrorsResultFTA4Phase2()) {
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                preferences.setBestErrorsResultFTA4Phase2(numberOfErrors);
            }
            if (mean <= preferences.getBestMRTResultFTA4Phase2()) {
                feedbackMessage = getResources().getString(R.string.feedback_newRecord);
                preferences.setBestMRTResultFTA4Phase2(mean);
            }
        }

        return feedbackMessage;
    }

    private int getFeedbackImage() {
        // Clap by default, diploma if any measure beats the last run, award if any measure
        // strictly beats the stored best. Later checks override earlier ones.
        Integer imageByFeedback = R.drawable.clap;

        //Get results
        double[] timeBetweenTapsArray = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            timeBetweenTapsArray[i] = timeBetweenTaps.get(i);
        }
        Statistics stats = new Statistics(timeBetweenTapsArray);
        float mean = (float) stats.getMean();

        ///////////////////
        /// Personal Record
        ///////////////////
        if (phase == 0) {
            if (numberOfTaps > preferences.getLastCorrectResultFTA4Phase1() || numberOfErrors < preferences.getLastErrorsResultFTA4Phase1() || mean < preferences.getLastMRTResultFTA4Phase1()) {
                imageByFeedback = R.drawable.icon_diploma;
            }
        } else {
            if (numberOfTaps > preferences.getLastCorrectResultFTA4Phase2() || numberOfErrors < preferences.getLastErrorsResultFTA4Phase2() || mean < preferences.getLastMRTResultFTA4Phase2()) {
                imageByFeedback = R.drawable.icon_diploma;
            }
        }
        ///////////
        /// Record
        ///////////
        if (phase == 0) {
            // Strict comparisons against the bests; because getFeedbackMessage saves equal or
            // better values, calling it first would make this test fail for the same run.
            if (numberOfTaps > preferences.getBestCorrectResultFTA4Phase1() || numberOfErrors < preferences.getBestErrorsResultFTA4Phase1() || mean < preferences.getBestMRTResultFTA4Phase1()) {
                imageByFeedback = R.drawable.icon_award;
            }
        } else {
            if (numberOfTaps > preferences.getBestCorrectResultFTA4Phase2() || numberOfErrors < preferences.getBestErrorsResultFTA4Phase2() || mean < preferences.getBestMRTResultFTA4Phase2()) {
                imageByFeedback = R.drawable.icon_award;
            }
        }

        return imageByFeedback;
    }

    private void updateLastResults() {
        //Update results
        if (phase == 0) {
            // Stores this run's taps, errors and mean interval as the "last" values that the next
            // run of the same phase is compared against.
            preferences.setLastCorrectResultFTA4Phase1(numberOfTaps);
        } else {
            preferences.setLastCorrectResultFTA4Phase2(numberOfTaps);
        }

        if (phase == 0) {
            preferences.setLastErrorsResultFTA4Phase1(numberOfErrors);
        } else {
            preferences.setLastErrorsResultFTA4Phase2(numberOfErrors);
        }

        //Get results
        double[] timeBetweenTapsArray = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            timeBetweenTapsArray[i] = timeBetweenTaps.get(i);
        }
        // The mean is cast to float because the preference setters take a float.
        Statistics stats = new Statistics(timeBetweenTapsArray);
        //Update results
        float mean = (float) stats.getMean();

        if (phase == 0) {
            preferences.setLastMRTResultFTA4Phase1(mean);
        } else {
            preferences.setLastMRTResultFTA4Phase2(mean);
        }
    }

    /**
     * Finish phase
     */
    private void finishPhase() {
        //set activity layout
        setContentView(R.layout.activity_end_test);

        //Show your image
        ImageView imageInstruction = (ImageView) findViewById(R.id.imgInstruction);
        // The image is chosen before the message, and both before updateLastResults, because the
        // message call saves new bests and the last-result update overwrites the baseline.
        imageInstruction.setBackgroundResource(getFeedbackImage());

        TextView t = (TextView) findViewById(R.id.tvFinalMessage);
        t.setText(getFeedbackMessage());
        //Set font
        Utilities.setFont(t, "Montserrat-Light.ttf", this);

        //Update results
        updateLastResults();

        //Hidden in this screen
        Button buttonNewOrNext = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNext.setText(R.string.buttonNextPhase);
        //Set font
        Utilities.setFont(buttonNewOrNext, "Montserrat-Light.ttf", this);
        // Hidden on this screen; only buttonEndExit, relabelled for the next phase, leads on.
        buttonNewOrNext.setVisibility(View.INVISIBLE);

        //Next phase
        Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        //Set font
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Next phase
                phase++;
                // With maxPhase 2, this moves from phase 0 to 1 and shows its instructions; the
                // finishTest branch runs only if phase reaches 2.
                if (phase >= maxPhase) {
                    finishTest();
                } else {
                    isTest = true;
                    // isTest is true again, so the next run's first tap restarts the timer and
                    // music.
                    infoTest();
                }
            }
        });
    }

    /**
     * Finish test
     */
    private void finishTest() {

        try{

            //set activity layout
            setContentView(R.layout.activity_end_test);

            //Show your image
            ImageView imageInstruction = (ImageView) findViewById(R.id.imgInstruction);
            // Same image, message and last-result order as finishPhase, for the final phase.
            imageInstruction.setBackgroundResource(getFeedbackImage());

            TextView t = (TextView) findViewById(R.id.tvFinalMessage);
            t.setText(getFeedbackMessage());
            //Set font
            Utilities.setFont(t, "Montserrat-Light.ttf", this);

            //Update results
            updateLastResults();

            //Repeat
            Button buttonNewOrNext = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonNewOrNext.setText(R.string.buttonRepeatTestMessage);
            //Set font
            Utilities.setFont(buttonNewOrNext, "Montserrat-Light.ttf", this);
            buttonNewOrNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relaunches this activity as a fresh instance, so all phase and counter state
                    // starts over.
                    Intent i = new Intent(getApplicationContext(), TapOnTheDrumsGoingUpAndDown.class);
                    // The flag and the duration in seconds are passed on so the new instance
                    // reads them again in checkIsScheduled.
                    i.putExtra("isScheduled", isScheduled);
                    i.putExtra("duration", DURATION_TEST_MILLISECONDS / 1000);
                    startActivity(i);
                    finish();
                }
            });

            //New test
            Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
            buttonEndExit.setText(R.string.buttonNewTestMessage);
            //Set font
            Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
            buttonEndExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i;
                    // Scheduled runs go back to the recommendations screen; others go to the
                    // exercise list rather than the tapping menu used by the back handlers.
                    if (isScheduled) {
                        i = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        i = new Intent(getApplicationContext(), ExercisesActivity.class);
                    }
                    startActivity(i);
                    finish();
                }
            });

        }catch(Exception e){

        }
    }

    //----------------------------------------------------------------
    // Check if exercise is scheduled
    //----------------------------------------------------------------
    private void checkIsScheduled() {
        //Read if is scheduled
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString());

        // The extra is read through toString, so Boolean or String values both work; any text
        // other than "true" (in any case) gives false. The duration is read only for scheduled
        // runs.
        if (isScheduled) {
            //Read schedule time for test
            int duration = Integer.valueOf(getIntent().getExtras().get("duration").toString());

            //Set duration
            int time = duration * 1000; //in milliseconds

            // A duration of 0 keeps the default 15000 ms; for example, 30 seconds gives 30000.
            if (time != 0) {
                DURATION_TEST_MILLISECONDS = time;
            }
        }
    }

    /**
     * Instruction and slides
     */

    //ScreenSlidePagerAdapter
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Serves the fragments list built by setInstructions, so getCount follows that list's
         * size.
         */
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

    private void setVoiceInstructions(int position) {
        // Page 0 reads the phase's instruction and page 1 the note; any other position says
        // nothing.
        if (position == 0) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate4_instructions_right));
            }else{
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate4_instructions_left));
            }
        }if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.fingertappingAlternate4_instructions_note));
        }
    }

    private void setDots(int currentPage) {
        // One filled circle for the current page and hollow circles for the others; with two
        // slides and page 1 current, the text is a hollow circle and then a filled one.
        String dotsString = "";
        for (int i = 0; i < fragments.size(); i++) {
            if (i == currentPage) {
                dotsString += " \u25CF ";
            } else {
                dotsString += " \u25CB ";
            }
        }
        tvDots.setText(dotsString);
    }

    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            // Runs on swipes and on the arrow buttons' setCurrentItem calls, and keeps the dots,
            // the voice, the position and both arrow buttons in step.
            setDots(arg0);
            setVoiceInstructions(arg0);
            currentInstructionPosition = arg0;
            //Hide last page button
            if (arg0 == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            //Hide next page button
            if (arg0 == fragments.size() - 1) {
                buttonNextPage.setVisibility(View.INVISIBLE);
            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            //Write instructions viewed
            if (preferences.getInstructionsFTA4Viewed() == false && arg0 == fragments.size() - 1) {
                // Only the first time the last slide is reached is recorded; after that the flag
                // is set and this block is skipped on later visits.
                preferences.setInstructionsFTA4Viewed(true);
                //Enable start test button
                buttonStart.setEnabled(true);
                //Update style button
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                //Set font
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                buttonStart.setBackgroundResource(R.drawable.shape_button);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

    };

    ////////////////
    // Android Life
    ////////////////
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
        // Cancelling the timer keeps onFinish from firing on a destroyed activity; the player is
        // released and set to null so nothing still holds it.
        super.onDestroy();
        if (speak != null) {
            speak.shutdown();
        }
        if (sdTimer != null) {
            sdTimer.cancel();
        }
        //Stop song
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {

        // Runs the default back handling first, then the same clean-up and exit as the in-test
        // back button.
        super.onBackPressed();

        if (speak != null) {
            speak.shutdown();
        }
        if (tones != null) {
            tones.stopTone();
        }

        // Same exit handling as the in-test back button, including for a run that was never
        // started.
        // A phase that ended on its own has already added its row, and the last one has also
        // been written.
        if (!(isLevelCompleted && !isTest && phase >= maxPhase - 1)) {
            // Trace: back during a running test has isLevelCompleted false, so a row is added.
            // Back after phase 0 ended adds no row but writes the file. Back before any start
            // finds timeBetweenTaps null.
            if (timeBetweenTaps != null && !isLevelCompleted) {
                getTestResult();
            }
            // Cleared here so that a later pass does not take this for a completed final phase.
            isLevelCompleted = false;
            if (preferences.getFingertappingStorage()) {
                writeFile(getFilenameExercise(), header, "fingertapping", "", "");
            }
        }

        // Scheduled runs return to recommendations and others to the tapping menu, clearing the
        // activities above it.
        Intent i;
        if (isScheduled) {
            i = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            i = new Intent(getApplicationContext(), FingerTappingMenu.class);
        }
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
}
