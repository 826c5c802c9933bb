/*
 * Runs a timed, two-phase drum-tapping exercise on six buttons laid out as three rows of
 * left/right pairs, and scores taps that follow a row-by-row alternating pattern. Each phase
 * follows the same path: infoTest shows a two-page instruction pager with spoken text, the Start
 * button resets the counters and start() lays out the tap buttons, and the first tap starts music
 * and a countdown. When the countdown ends, onFinish adds a CSV row through getTestResult. After
 * phase 0, finishPhase shows feedback and re-enters infoTest for phase 1; after phase 1, the file
 * is written and finishTest offers to repeat or exit. The tap listener, the scoring method and the
 * timer all share the counter and pattern fields, which the Start handler resets.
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

/**
 * speak, tones, results and writeFile are used here without being declared in this class, so they
 * come from SoundFeedbackActivity.
 */
public class TapOnTheDrumsOpeningAndClosing extends SoundFeedbackActivity{
    private String LOGGER_TAG = "LOGGER_TAG TapOnTheDrums:";
    /**
     * File-name suffix; getFilenameExercise prefixes it with FTA5_ and a timestamp.
     */
    private String test = "TapOnTheDrumsOpeningAndClosing.csv";
    /**
     * Eleven CSV columns, in the same order getTestResult appends its values; CRLF ends the line,
     * as it ends each data row.
     */
    private String header = "Timestamp, phase, number of correct taps, number of errors, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled \r\n";
    private Button buttonRepeat, buttonBack, buttonStart;
    /**
     * DecimalFormat pattern with at least two integer digits and one decimal, so 15 seconds shows
     * as 15.0 and 5 seconds as 05.0.
     */
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";
    /**
     * Countdown length of each phase; checkIsScheduled can replace the 15 s default with the
     * scheduled duration in seconds times 1000.
     */
    public int DURATION_TEST_MILLISECONDS = 15000;
    /**
     * CountDownTimer tick interval; with the default duration this gives about 150 label and
     * progress updates per phase.
     */
    public final int REFRESH_PERIOD_MILLISECONDS = 100;
    private int condition = 0;
    /**
     * Wall-clock milliseconds; a timeLastTap of 0 means no tap has been seen since the last Start
     * press.
     */
    private double startTime, timeLastTap;
    private TextView tvNumberTaps, tvTime = null;
    /**
     * Milliseconds between successive taps, so n taps give n-1 entries. It stays null until the
     * first Start press, and both back handlers test that before adding a row.
     */
    private ArrayList<Double> timeBetweenTaps;
    private ProgressBar mProgress;
    /**
     * Read from the intent extras; it chooses where the exit buttons go and is written into every
     * CSV row.
     */
    private boolean isScheduled = false;
    /**
     * True while the song started by a phase's first tap is playing, so later taps don't restart
     * it; onFinish clears it so the next phase picks a new song.
     */
    private boolean isMusic = false;
    private MediaPlayer mediaPlayer;
    /**
     * Counts only taps that fit the pattern; taps that don't fit go to numberOfErrors instead.
     */
    private int numberOfTaps = 0;
    private int numberOfErrors = 0;
    /**
     * Set by the timer's onFinish and cleared by Start, so it tells onBackPressed whether the
     * current phase's row has already been added.
     */
    private boolean isLevelCompleted = false;
    /**
     * Row (1 to 3) where the next correct tap must land; -1 until the first tap of a phase.
     */
    private int currentRowIndex = -1;
    /**
     * Direction the pattern moves after a finished pair; it flips when the row index runs past 3
     * or below 1.
     */
    private boolean isGoingDown = true;
    private boolean isDirectionFixed = false;
    /**
     * Correct taps already made in the current row: always 0 or 1 between taps, because reaching 2
     * resets it to 0 straight away.
     */
    private int nTapsInRow = 0;
    /**
     * Side (left when true) that the phase's first tap landed on; every row after that must start
     * on this same side.
     */
    private boolean isFirstLeft = true;
    private boolean isFirst = true;
    /**
     * 0 for the first phase (right-hand instructions and images), 1 for the second (left-hand);
     * maxPhase bounds it.
     */
    private int phase = 0;
    private int maxPhase = 2;
    private Button buttonNextPage, buttonLastPage;
    private TextView tvDots;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private ArrayList<Fragment> fragments;
    /**
     * Page index last reported by the pager listener; the previous and next buttons step from it.
     */
    private int currentInstructionPosition;
    private Preferences preferences;
    /**
     * True when the next tap should start the timer; it is true again at each new phase.
     */
    private boolean isTest = true;
    private CountDownTimer sdTimer = null;
    /**
     * Set only after the final phase's timer has written the file, so that onBackPressed doesn't
     * write it a second time.
     */
    private boolean isResultSaved = false;

    private View.OnClickListener clickButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // Any spoken instruction still playing is cut off on every tap.
        speak.silence();
        // Only the first tap of a phase enters this block: it starts the music, the countdown and
        // the clock.
        if(isTest) {
            if (!isMusic) {
                playSong();
                isMusic = true;
            }
            // Reference time for the first interval; the code below anchors timeLastTap to it
            // during this same click.
            startTime = System.currentTimeMillis();
            // Sets the progress bar's max to the duration and cancels any earlier countdown before
            // the new one is created.
            restart();
            isTest = false;
            // The timer runs on the main thread, so its callbacks can touch the views and fields
            // directly.
            sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS, REFRESH_PERIOD_MILLISECONDS) {
                public void onTick(long leftTimeInMilliseconds) {
                    // The bar's max is the full duration (set in restart), so it empties as the
                    // time left drops.
                    mProgress.setProgress((int) leftTimeInMilliseconds);
                    // Remaining time in seconds, shown to one decimal; for example, 12345 ms left
                    // becomes 12345 / 1000.0 = 12.345, shown as 12.3.
                    tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(leftTimeInMilliseconds / Double.valueOf(1000.0)) + " " + getResources().getString(R.string.fingertappingSeconds));
                    Utilities.setFont(tvTime, "Montserrat-Light.ttf", getAssets());
                }

                public void onFinish() {
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        isMusic = false;
                    }
                    // Set before getTestResult runs, so the row records this phase as completed.
                    isLevelCompleted = true;
                    getTestResult();
                    // With maxPhase at 2 this is true only in phase 0. That phase shows feedback
                    // and waits for the next-phase button, while phase 1 writes the file and ends
                    // the exercise.
                    if (phase < maxPhase - 1) {
                        finishPhase();
                    } else {
                        // The file is written only when the fingertapping storage preference is
                        // on; results is filled either way.
                        if (preferences.getFingertappingStorage()) {
                            writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                        }
                        // Marked even if storage is off, so onBackPressed on the final screen
                        // doesn't try to write again.
                        isResultSaved = true;
                        finishTest();
                    }
                }
            }.start();
        }
            // Every tap is scored, including the one that just started the timer.
            updateResults(v);
            tvNumberTaps.setText(String.valueOf(numberOfTaps) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf",getAssets());
            long finishTime = System.currentTimeMillis();
            // For the first tap only the anchor is set and no interval is stored. For example, if
            // the first tap is at t and the next at t+400, then 400 ms is recorded.
            if(timeLastTap == 0)
                timeLastTap = startTime;
            else {
                double timeNextTap = finishTime - timeLastTap;
                timeBetweenTaps.add(timeNextTap);
                timeLastTap = finishTime;
            }
        }
    };

    /**
     * Maps the six buttons to (row, side): buttons 1–2 are row 1, 3–4 are row 2 and 5–6 are row 3,
     * with odd buttons on side 0 (left) and even buttons on side 1 (right). An unknown id scores
     * nothing.
     */
    private void updateResults(View v) {
        switch (v.getId()) {
            case R.id.buttonFTATap1:
                updateTapResults(1, 0);
                break;
            case R.id.buttonFTATap2:
                updateTapResults(1, 1);
                break;
            case R.id.buttonFTATap3:
                updateTapResults(2, 0);
                break;
            case R.id.buttonFTATap4:
                updateTapResults(2, 1);
                break;
            case R.id.buttonFTATap5:
                updateTapResults(3, 0);
                break;
            case R.id.buttonFTATap6:
                updateTapResults(3, 1);
                break;
        }
    }

    /**
     * Scores one tap against the expected row and side. The first tap of a phase is always correct
     * and fixes the starting side and direction. After that, each row needs its two sides in that
     * fixed order before the pattern moves one row up or down. A tap in the wrong row or on the
     * wrong side adds an error and leaves the pattern where it was.
     */
    private void updateTapResults(int newIndex, int side) {
        if(isFirst) {
            currentRowIndex = newIndex;
            if(side == 0)
                isFirstLeft = true;
            else
                isFirstLeft = false;

            // A start in row 3 can only move up; a start in row 1 or 2 moves down.
            if(newIndex == 3)
                isGoingDown = false;
            else
                isGoingDown = true;

            nTapsInRow++;
            numberOfTaps++;
            isFirst = false;
        } else {
            // Only the expected row can score; a tap anywhere else is an error.
            if (currentRowIndex == newIndex) {
                if(isFirstLeft) {
                    if (nTapsInRow == 0 && side == 0) {
                        numberOfTaps++;
                        nTapsInRow++;
                    }else if (nTapsInRow == 1 && side == 1) {
                        numberOfTaps++;
                        nTapsInRow++;
                        if(isGoingDown)
                            currentRowIndex++;
                        else
                            currentRowIndex--;
                    }else
                        numberOfErrors++;
                } else {
                    if (nTapsInRow == 0 && side == 1) {
                        numberOfTaps++;
                        nTapsInRow++;
                    }else if (nTapsInRow == 1 && side == 0) {
                        numberOfTaps++;
                        nTapsInRow++;
                        if(isGoingDown)
                            currentRowIndex++;
                        else
                            currentRowIndex--;
                    }else
                        numberOfErrors++;
                }

                // A finished pair restarts the count, so the next row again begins on the first
                // side.
                if(nTapsInRow == 2)
                    nTapsInRow = 0;

                // Running past row 3 sends the pattern to row 2 heading up, and running past row 1
                // sends it to row 2 heading down, so the rows go 1,2,3,2,1,2,3. Example: first tap
                // on button 4 (row 2, right), then button 3, moves to row 3; buttons 6 then 5
                // reach index 4, which becomes row 2 going up.
                if(currentRowIndex == 4) {
                    currentRowIndex = 2;
                    isGoingDown = false;
                }

                if(currentRowIndex == 0) {
                    currentRowIndex = 2;
                    isGoingDown = true;
                }
            } else {
                numberOfErrors++;
            }
        }
    }

    /**
     * Builds the instruction screen for the current phase: a two-page pager, spoken instructions,
     * page buttons and the Start button. It runs from onCreate and again from finishPhase for
     * phase 1, so each call rebuilds the fragments, adapter and handlers. Any exception is logged,
     * and the screen is left as far as it got.
     */
    private void infoTest() {
        try {
            setContentView(R.layout.instructions_cognitive);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Repeats the spoken instruction that matches the current hand's phase.
                    if (phase == 0) {
                        speak.speakFlush(getResources().getString(R.string.fingertappingAlternate5_instructions_right));
                    } else {
                        speak.speakFlush(getResources().getString(R.string.fingertappingAlternate5_instructions_left));
                    }
                }
            });

            tvDots = (TextView) findViewById(R.id.tvDots);
            mPager = (ViewPager) findViewById(R.id.pager);
            // opcl is set in a field initializer, so it already exists before onCreate calls this
            // method.
            mPager.addOnPageChangeListener(opcl);

            // A fresh list on each call, so the phase 1 pager shows only that phase's two pages.
            fragments = new ArrayList<>();
            currentInstructionPosition = 0;
            setInstructions();
            mPager.getCurrentItem();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate5_instructions_right));
            } else {
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate5_instructions_left));
            }

            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Marks the first dot; opcl updates the dots on later page changes.
            setDots(0);

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            // Hidden on page 0, which has no previous page; opcl shows it again from page 1 on.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentInstructionPosition > 0) {
                        if (speak != null) {
                            speak.silence();
                        }
                        // setCurrentItem also fires opcl, which updates
                        // currentInstructionPosition, the dots, the speech and the button
                        // visibility.
                        setDots(currentInstructionPosition - 1);
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bounded by the page count, so tapping on the last page does nothing.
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
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            // Created on each call of infoTest; the page listener, the feedback code and the
            // storage checks all read it.
            preferences = new Preferences(this);
            buttonStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets all per-phase scoring state before the tap screen appears. The new
                    // timeBetweenTaps list means each phase's statistics cover only its own taps,
                    // and setting isFirst lets the next tap define the pattern.
                    speak.silence();
                    timeBetweenTaps = new ArrayList<Double>();
                    numberOfTaps = 0;
                    numberOfErrors = 0;
                    startTime = 0;
                    timeLastTap = 0;
                    isLevelCompleted = false;
                    isFirst = true;
                    nTapsInRow = 0;
                    currentRowIndex = -1;
                    isGoingDown = true;
                    start();
                }
            });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }

    /**
     * Reads the scheduling extras. Boolean.valueOf gives true only for the text "true", ignoring
     * case. When the run is scheduled, a duration of 30 becomes 30000 ms, while 0 keeps the
     * default. If the intent carries no extras, getExtras() returns null and the exception is
     * caught in onCreate, so the defaults remain.
     */
    private void checkIsScheduled() {
        isScheduled = Boolean.valueOf(getIntent().getExtras().get("isScheduled").toString()).booleanValue();
        if (isScheduled) {
            int received = Integer.valueOf(getIntent().getExtras().get("duration").toString()) * 1000;
            if (received != 0) {
                DURATION_TEST_MILLISECONDS = received;
            }
        }
    }

    /**
     * Builds the phase's two instruction pages: the text with its hand image, then the animation
     * with the note. The phase chooses the right-hand or left-hand resources.
     */
    private void setInstructions() {
        Bundle bundleInstruction = new Bundle();
        bundleInstruction.putInt("title", R.string.fingertappingAlternateTest5);
        if (phase == 0) {
            bundleInstruction.putInt("instruction", R.string.fingertappingAlternate5_instructions_right);
        } else {
            bundleInstruction.putInt("instruction", R.string.fingertappingAlternate5_instructions_left);
        }

        if (phase == 0) {
            bundleInstruction.putInt("image", R.drawable.fingertappingalternaterighthand);
        } else {
            bundleInstruction.putInt("image", R.drawable.fingertappingalternatelefthand);
        }

        FingertappingInstruction fingertappingInstruction = new FingertappingInstruction();
        fingertappingInstruction.setArguments(bundleInstruction);

        Bundle animationBundle = new Bundle();
        if (phase == 0) {
            animationBundle.putInt("image", R.drawable.instructions_fta5_right);
        } else {
            animationBundle.putInt("image", R.drawable.instructions_fta5_left);
        }
        animationBundle.putInt("instruction", R.string.fingertappingAlternate5_instructions_note);
        FingertappingAnimation FingertappingAnimation = new FingertappingAnimation();
        FingertappingAnimation.setArguments(animationBundle);

        // Page 0 is the text and page 1 the animation, which are the positions
        // setVoiceInstructions speaks for.
        fragments.add(fingertappingInstruction);
        fragments.add(FingertappingAnimation);
    }

    /**
     * Switches to the tapping screen and connects the six tap buttons; the countdown itself waits
     * for the first tap. Any exception is logged.
     */
    private void start() {
        try {
            setContentView(R.layout.finger_tapping_alternate_test_5);
            buttonBack = (Button) findViewById(R.id.buttonBack);
            // The back button is hidden in this layout. Its handler follows the same steps as
            // onBackPressed, but it always adds a row once timing data exists.
            buttonBack.setVisibility(View.GONE);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (speak != null) {
                        speak.shutdown();
                    }
                    if (tones != null) {
                        tones.stopTone();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                    }
                    // Cleared first so the row added next reports the phase as not completed.
                    isLevelCompleted = false;
                    if (timeBetweenTaps != null) {
                        getTestResult();
                    }
                    if (preferences.getFingertappingStorage()) {
                        writeFile(getFilenameExercise(), header, "fingertapping", "", "");
                    }
                    Intent intent;
                    if (isScheduled) {
                        intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
                    }
                    // CLEAR_TOP brings an existing instance of the target to the front, and the
                    // EXIT extra goes with it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                }
            });

            mProgress = (ProgressBar) findViewById(R.id.progressBar);

            Button buttonFTATap1 = (Button) findViewById(R.id.buttonFTATap1);
            Button buttonFTATap2 = (Button) findViewById(R.id.buttonFTATap2);
            Button buttonFTATap3 = (Button) findViewById(R.id.buttonFTATap3);
            Button buttonFTATap4 = (Button) findViewById(R.id.buttonFTATap4);
            Button buttonFTATap5 = (Button) findViewById(R.id.buttonFTATap5);
            Button buttonFTATap6 = (Button) findViewById(R.id.buttonFTATap6);
            tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
            tvTime = (TextView) findViewById(R.id.fingerTappingTime);

            mProgress.setProgress(DURATION_TEST_MILLISECONDS);
            tvNumberTaps.setText(String.valueOf(0) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf",this);
            // DURATION_TEST_MILLISECONDS / 1000 is integer division, so this label shows whole
            // seconds, such as 15.0.
            tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000) + " " + getResources().getString(R.string.fingertappingSeconds));
            Utilities.setFont(tvTime, "Montserrat-Light.ttf",this);

            // All six buttons share one listener; updateResults tells them apart by view id.
            buttonFTATap1.setOnClickListener(clickButton);
            buttonFTATap2.setOnClickListener(clickButton);
            buttonFTATap3.setOnClickListener(clickButton);
            buttonFTATap4.setOnClickListener(clickButton);
            buttonFTATap5.setOnClickListener(clickButton);
            buttonFTATap6.setOnClickListener(clickButton);

        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Prepares the countdown display when a phase's first tap arrives. Setting the max to the
     * duration lets onTick's remaining milliseconds drive the bar directly. Cancelling any earlier
     * timer means only one countdown can reach onFinish.
     */
    private void restart() {
        condition = 0;
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        mProgress.setMax(DURATION_TEST_MILLISECONDS);
        mProgress.setProgress(DURATION_TEST_MILLISECONDS);
        tvNumberTaps.setText(String.valueOf(0) + " " + getResources().getString(R.string.fingertappingNumberOfTaps));
        Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf",this);
        tvTime.setText(getResources().getString(R.string.fingertappingTime) + " : " + new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000) + " " + getResources().getString(R.string.fingertappingSeconds));
        Utilities.setFont(tvTime, "Montserrat-Light.ttf",this);
        if(sdTimer != null)
            sdTimer.cancel();
        isTest = true;
    }

    /**
     * Turns the phase's inter-tap intervals into one CSV row in the header's column order and
     * appends it to results. It runs when a phase's timer ends and from the back handlers for an
     * unfinished phase, so results can hold one row per phase.
     */
    private void getTestResult() {
        double[] interTapIntervals = new double[timeBetweenTaps.size()];

        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            interTapIntervals[i] = timeBetweenTaps.get(i);
        }

        Statistics stat = new Statistics(interTapIntervals);

        StringBuilder line = new StringBuilder();
        // The Z pattern adds the zone offset; the stamp contains no comma, so it stays a single
        // CSV field.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime());
        // Locale.ENGLISH keeps '.' as the decimal separator, so a locale that uses ',' can't split
        // one value across two CSV fields.
        String meanStr = String.format(Locale.ENGLISH, "%.2f", stat.getMean());
        String stdStr = String.format(Locale.ENGLISH, "%.2f", stat.getStdDev());
        String medianStr = String.format(Locale.ENGLISH, "%.2f", stat.median());
        String maxStr = String.format(Locale.ENGLISH, "%.2f", stat.getMax());
        String minStr = String.format(Locale.ENGLISH, "%.2f", stat.getMin());
        line.append(timeStamp + ", ").append(Integer.toString(phase) + ", ").append(Integer.toString(numberOfTaps) + ", ")
                .append(Integer.toString(numberOfErrors) + ", ").append(meanStr + ", ").append(stdStr + ", ").append(medianStr + ", ")
                .append(maxStr + ", ").append(minStr + ", ").append(Boolean.toString(isLevelCompleted) + ", ").append(Boolean.toString(isScheduled) + "\r\n");

        results.add(String.valueOf(line));
    }

    /**
     * Builds the name from the current time at each call, using underscores between the date and
     * time fields.
     */
    private String getFilenameExercise() {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String date = sdfDate.format(now.getTime());
        return "FTA5_" + date + "_" + test;
    }

    /**
     * Chooses the end-of-phase text and also stores new best values. It starts from the generic
     * end message. It switches to the new-best-result text when taps, errors or mean interval beat
     * the phase's stored last result. It switches to the record text when any of them equals or
     * beats the stored best, and saves that value.
     */
    private String getFeedbackMessage() {
        String message = getResources().getString(R.string.endTestMessage);
        double[] interTapIntervals = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            interTapIntervals[i] = timeBetweenTaps.get(i);
        }
        Statistics stat = new Statistics(interTapIntervals);
        // Mean inter-tap interval in ms, narrowed to float for the preference calls; a lower value
        // counts as better, as do fewer errors.
        float mrt = (float) stat.getMean();
        if (phase == 0) {
            if (numberOfTaps > preferences.getLastCorrectResultFTA5Phase1() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA5Phase1() ||
                    mrt < preferences.getLastMRTResultFTA5Phase1()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }
        } else {
            if (numberOfTaps > preferences.getLastCorrectResultFTA5Phase2() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA5Phase2() ||
                    mrt < preferences.getLastMRTResultFTA5Phase2()) {
                message = getResources().getString(R.string.feedback_newBestResult);
            }
        }
        // The >= and <= comparisons make ties count as records: with a best of 40 taps, another 40
        // shows the record text and saves 40 again.
        if (phase == 0) {
            if (numberOfTaps >= preferences.getBestCorrectResultFTA5Phase1()) {
                preferences.setBestCorrectResultFTA5Phase1(numberOfTaps);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (numberOfErrors <= preferences.getBestErrorsResultFTA5Phase1()) {
                preferences.setBestErrorsResultFTA5Phase1(numberOfErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (mrt <= preferences.getBestMRTResultFTA5Phase1()) {
                preferences.setBestMRTResultFTA5Phase1(mrt);
                message = getResources().getString(R.string.feedback_newRecord);
            }
        } else {
            if (numberOfTaps >= preferences.getBestCorrectResultFTA5Phase2()) {
                preferences.setBestCorrectResultFTA5Phase2(numberOfTaps);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (numberOfErrors <= preferences.getBestErrorsResultFTA5Phase2()) {
                preferences.setBestErrorsResultFTA5Phase2(numberOfErrors);
                message = getResources().getString(R.string.feedback_newRecord);
            }

            if (mrt <= preferences.getBestMRTResultFTA5Phase2()) {
                preferences.setBestMRTResultFTA5Phase2(mrt);
                message = getResources().getString(R.string.feedback_newRecord);
            }
        }
        return message;
    }

    /**
     * Chooses the feedback icon without storing anything. It shows clap by default, diploma when
     * any metric beats the stored last result, and award when any metric is strictly better than
     * the stored best. It has to run before getFeedbackMessage, which overwrites the best values
     * it compares against.
     */
    private int getFeedbackImage() {
        Integer image = R.drawable.clap;
        double[] interTapIntervals = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            interTapIntervals[i] = timeBetweenTaps.get(i);
        }
        Statistics stat = new Statistics(interTapIntervals);
        float mrt = (float) stat.getMean();
        if (phase == 0) {
            if (numberOfTaps > preferences.getLastCorrectResultFTA5Phase1() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA5Phase1() ||
                    mrt < preferences.getLastMRTResultFTA5Phase1()) {
                image = R.drawable.icon_diploma;
            }
        } else {
            if (numberOfTaps > preferences.getLastCorrectResultFTA5Phase2() ||
                    numberOfErrors < preferences.getLastErrorsResultFTA5Phase2() ||
                    mrt < preferences.getLastMRTResultFTA5Phase2()) {
                image = R.drawable.icon_diploma;
            }
        }
        // Strict comparisons: only equalling the stored best keeps the diploma or clap image
        // rather than the award.
        if (phase == 0) {
            if (numberOfTaps > preferences.getBestCorrectResultFTA5Phase1() ||
                    numberOfErrors < preferences.getBestErrorsResultFTA5Phase1() ||
                    mrt < preferences.getBestMRTResultFTA5Phase1()) {
                image = R.drawable.icon_award;
            }
        } else {
            if (numberOfTaps > preferences.getBestCorrectResultFTA5Phase2() ||
                    numberOfErrors < preferences.getBestErrorsResultFTA5Phase2() ||
                    mrt < preferences.getBestMRTResultFTA5Phase2()) {
                image = R.drawable.icon_award;
            }
        }
        return image;
    }

    /**
     * Stores this phase's taps, errors and mean interval as its last result. It runs after both
     * feedback methods, so their comparisons use the previous run's values.
     */
    private void updateLastResults() {
        if (phase == 0) {
            preferences.setLastCorrectResultFTA5Phase1(numberOfTaps);
        } else {
            preferences.setLastCorrectResultFTA5Phase2(numberOfTaps);
        }
        if (phase == 0) {
            preferences.setLastErrorsResultFTA5Phase1(numberOfErrors);
        } else {
            preferences.setLastErrorsResultFTA5Phase2(numberOfErrors);
        }
        double[] interTapIntervals = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++) {
            interTapIntervals[i] = timeBetweenTaps.get(i);
        }
        Statistics stat = new Statistics(interTapIntervals);
        float mrt = (float) stat.getMean();
        if (phase == 0) {
            preferences.setLastMRTResultFTA5Phase1(mrt);
        } else {
            preferences.setLastMRTResultFTA5Phase2(mrt);
        }
    }

    /**
     * Feedback screen after phase 0. The image, then the message (which updates the bests), then
     * the last results must stay in this order, so each comparison sees the values from before
     * this run.
     */
    private void finishPhase() {
        setContentView(R.layout.activity_end_test);

        ImageView image = (ImageView) findViewById(R.id.imgInstruction);
        image.setBackgroundResource(getFeedbackImage());

        TextView finalMessage = (TextView) findViewById(R.id.tvFinalMessage);
        finalMessage.setText(getFeedbackMessage());
        Utilities.setFont(finalMessage, "Montserrat-Light.ttf", this);

        updateLastResults();

        Button buttonNewOrNextTest = (Button) findViewById(R.id.buttonNewOrNextTest);
        buttonNewOrNextTest.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonNewOrNextTest, "Montserrat-Light.ttf", this);
        // The other button is hidden, so buttonEndExit is the only way to move on.
        buttonNewOrNextTest.setVisibility(View.INVISIBLE);

        Button buttonEndExit = (Button) findViewById(R.id.buttonEndExit);
        buttonEndExit.setText(R.string.buttonNextPhase);
        Utilities.setFont(buttonEndExit, "Montserrat-Light.ttf", this);
        buttonEndExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With maxPhase at 2, phase goes from 0 to 1 and infoTest rebuilds the left-hand
                // instructions; the finishTest branch runs only if this is reached at the last
                // phase.
                phase++;
                if (phase >= maxPhase) {
                    finishTest();
                } else {
                    isTest = true;
                    infoTest();
                }
            }
        });
    }

    /**
     * Final feedback screen, using the same order of feedback calls as finishPhase, with buttons
     * to repeat the whole exercise or leave it. Exceptions are caught and ignored, so a failure
     * leaves the screen as it was.
     */
    private void finishTest() {
        try {
            setContentView(R.layout.activity_end_test);

            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            TextView finalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            finalMessage.setText(getFeedbackMessage());
            Utilities.setFont(finalMessage, "Montserrat-Light.ttf", this);

            updateLastResults();

            Button buttonRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeatTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeatTest, "Montserrat-Light.ttf", this);
            buttonRepeatTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), TapOnTheDrumsOpeningAndClosing.class);
                    // isScheduled and the duration in seconds are passed on. The repeat is a new
                    // activity instance, so it starts again at phase 0.
                    intent.putExtra("isScheduled", isScheduled);
                    intent.putExtra("duration", DURATION_TEST_MILLISECONDS / 1000);
                    startActivity(intent);
                    finish();
                }
            });

            Button buttonNewTest = (Button) findViewById(R.id.buttonEndExit);
            buttonNewTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonNewTest, "Montserrat-Light.ttf", this);
            buttonNewTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    // Scheduled runs return to recommendations; others go to the exercise list.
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
        }
    }

    /**
     * Starts a randomly chosen looping song at half volume, replacing any earlier player.
     */
    private void playSong() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        String[] audiosName = Constants.Music.fingertappingMusic;
        Random rand = new Random();
        String songName = audiosName[rand.nextInt(audiosName.length)];
        // Releases the previous player, or the one just created above, before MediaPlayer.create
        // replaces it.
        mediaPlayer.release();
        // getIdentifier with a null type needs the name to carry its resource type in "type/entry"
        // form.
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(songName, null, getPackageName()));
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.5f, 0.5f);
        mediaPlayer.start();
    }

    /**
     * Draws one dot per page, filled for page i; with two pages and i = 1 the text is " ○  ● ".
     */
    private void setDots(int i) {
        String text = "";
        for (int n = 0; n < fragments.size(); n++) {
            if (n == i)
                text += " ● ";
            else
                text += " ○ ";
        }
        tvDots.setText(text);
    }

    /**
     * Serves the current fragments list; infoTest builds a new adapter on each call, so the pages
     * always match the current phase.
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

    /* Listener called by the ViewPager object */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int position, float arg1, int arg2) {
        }

        // Keeps the dots, the speech, the stored position and the page buttons in step with the
        // page shown.
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceInstructions(position);

            currentInstructionPosition = position;
            if (position == 0)
                buttonLastPage.setVisibility(View.INVISIBLE);
            else
                buttonLastPage.setVisibility(View.VISIBLE);

            if (position == fragments.size() - 1)
                buttonNextPage.setVisibility(View.INVISIBLE);
            else
                buttonNextPage.setVisibility(View.VISIBLE);
            // Runs only the first time the last page is reached, since the viewed flag is stored
            // in preferences: it marks the instructions as seen and gives the Start button its
            // enabled state and style.
            if (!preferences.getInstructionsFTA5Viewed() && position == fragments.size() - 1) {
                preferences.setInstructionsFTA5Viewed(true);
                buttonStart.setEnabled(true);
                buttonStart.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());
                buttonStart.setBackgroundResource(R.drawable.shape_button);
            }
        }
    };

    /**
     * Speaks the text for the page shown, after silencing whatever was playing: the hand
     * instructions for the phase on page 0, or the note on page 1.
     */
    private void setVoiceInstructions(int position) {
        if (position == 0) {
            speak.silence();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate5_instructions_right));
            } else {
                speak.speakFlush(getResources().getString(R.string.fingertappingAlternate5_instructions_left));
            }
        }
        if (position == 1) {
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.fingertappingAlternate5_instructions_note));
        }
    }

    /**
     * infoTest runs before checkIsScheduled, which is harmless because the duration is read only
     * once Start is pressed. A failure in either call is logged, and the activity stays on
     * whatever screen was set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            infoTest();
            checkIsScheduled();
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

    /**
     * Cancelling the timer stops onTick and onFinish from running after the activity is gone; the
     * player is stopped, released and cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(speak != null)
            speak.shutdown();
        if(sdTimer != null) {
            sdTimer.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Leaving in the middle of the exercise: adds the current phase's row, marked not completed,
     * unless its timer already ended. It writes the file unless the final phase already did, then
     * goes to recommendations for a scheduled run or the finger-tapping menu otherwise.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(speak != null)
            speak.shutdown();
        if (tones != null) {
            tones.stopTone();
        }
        // A phase that ended on its own has already added its row.
        boolean isRowAdded = isLevelCompleted;
        // Cleared so any row added below reports the phase as not completed.
        isLevelCompleted = false;
        // timeBetweenTaps is null before the first Start press, so backing out of the first
        // instructions adds no row.
        if (timeBetweenTaps != null && !isRowAdded) {
            getTestResult();
        }
        if (!isResultSaved && preferences.getFingertappingStorage()) {
            writeFile(getFilenameExercise(), header, "fingertapping", "", "");
        }
        Intent intent;
        if (isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), FingerTappingMenu.class);
        }
        // CLEAR_TOP and the EXIT extra match the hidden back button's exit path.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
