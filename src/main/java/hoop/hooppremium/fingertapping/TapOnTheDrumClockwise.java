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
import android.view.View.OnClickListener;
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
 * Activity for the drum tapping test: six drums tapped in order around a ring, timed once for the
 * right hand (phase 0) and once for the left hand (phase 1). Rows from both phases are kept in
 * results and written to one file after the last phase.
 */
public class TapOnTheDrumClockwise extends SoundFeedbackActivity {

	private String LOGGER_TAG = "LOGGER_TAG TapOnTheDrumClockwise:";
	@SuppressWarnings("FieldCanBeLocal")
	private String testFileName = "TapOnTheDrumClockwise.csv";
	/**
	 * Column order here must match the order in which getTestResult appends values, and both use
	 * "\r\n" line endings.
	 */
	private String header = "Timestamp, phase, number of taps, number of errors, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled\r\n";

	// Timing of the test
	private ArrayList<Double> timeBetweenTaps;
	private double startTime;
	/**
	 * Default length of each phase, 15 s. A scheduled run may replace it in checkIsScheduled
	 * before any timer or progress bar reads it.
	 */
	public int DURATION_TEST_MILLISECONDS = 15000;
	/**
	 * Tick interval of the countdown, so the time label and progress bar update ten times a
	 * second.
	 */
	public final int REFRESH_PERIOD_MILLISECONDS = 100;

	/**
	 * Keeps at least two integer digits, so 5000 ms remaining shows as "05.0" and 12345 ms as
	 * "12.3".
	 */
	public static final String DECIMAL_FORMAT_TIME = "#,#00.0";
	// Time of the last tap in milliseconds
	private double timeLastTap;

	// Buttons
	private Button buttonStart;
	private Button buttonBack;
	private Button buttonRepeat;
	private Button buttonNextPage;
	private Button buttonLastPage;
	// Progress bar and labels
	private ProgressBar mProgress;
	// Labels
	private TextView tvNumberTaps;
	private TextView tvTime;
	/**
	 * Text view with dots
	 */
	private TextView tvDots = null;

	// Hand to perform the test
    /**
     * Control the phases of the test:
     * 0: right hand
     * 1: left hand
     */
    private int phase = 0;
	private int maxPhase = 2;
	/**
	 * True while the next drum tap should start the countdown. It is cleared on that first tap and
	 * set again at the start of each phase.
	 */
	private boolean isTest = true;
	// Music to be played
	private MediaPlayer mediaPlayer;
	/**
	 * Stops a second tap in the same phase from starting another song. It is reset when a phase
	 * ends.
	 */
	private boolean isMusic = false;
	// Whether the test was scheduled
	private boolean isScheduled = false;

	// Count down timer
	private CountDownTimer sdTimer = null;
	// Number of taps
	private int numberOfTaps = 0;
	private int numberOfErrors = 0;
	private boolean isLevelCompleted = false;
	/**
	 * -1 means no drum has been hit yet in this phase. Otherwise it holds the last correctly hit
	 * drum, from 1 to 6.
	 */
	private int lastTapIndex = -1;
	private boolean isClockwise = true;
	/**
	 * The direction is set by the first move between neighbouring drums. Until then the tap is
	 * judged as clockwise.
	 */
	private boolean isDirectionFixed = false;

	/**
	 * Current position in the instructions.
	 */
	private int currentInstructionPosition;
	/**
	 * The pager widget, which handles animation and allows swiping horizontally to access previous
	 * and next wizard steps.
	 */
	private ViewPager mPager;
	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	/**
	 * List with the steps of the instructions.
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * Preferences used to store information about the results.
	 */
	private Preferences preferences;

	/**
	 * Listener of the buttons of the drum.
	 */
	private OnClickListener clickButton = new OnClickListener() {
		// The first tap of a phase starts the timer and also counts as a tap. Every later tap only
		// updates the counts.
		public void onClick(View v) {

			// Disable the speak
			speak.silence();

			// Start the test if the user have not possed the button before
			if (isTest) {
				// Start playing music
				if (!isMusic) {
					playSong();
					isMusic = true;
				}
				// Set start time and flag to false
				startTime = System.currentTimeMillis();
				// restart() sets isTest back to true and cancels any earlier timer, so it must run
				// before isTest is cleared and before the new timer is created.
				restart();
				isTest = false;
				sdTimer = new CountDownTimer(
						DURATION_TEST_MILLISECONDS,
						REFRESH_PERIOD_MILLISECONDS) {

					@Override
					public void onTick(long millisUntilFinished) {// Time running
						// Update the progress
						mProgress.setProgress((int) millisUntilFinished);
						tvTime.setText(getResources().getString(
								R.string.fingertappingTime)
								+ " : "
								+ new DecimalFormat(DECIMAL_FORMAT_TIME)
								.format(millisUntilFinished
										/ ((double) 1000))
								+ " "
								+ getResources().getString(
								R.string.fingertappingSeconds));
						Utilities.setFont(tvTime,
								"Montserrat-Light.ttf", getAssets());
					}

					@Override
					public void onFinish() {// Time finish

						// Stop playing music
						if (mediaPlayer != null) {
							mediaPlayer.stop();
							isMusic = false;
						}

						isLevelCompleted = true;

						// Store the data
						getTestResult();
						// Change phase
						if (phase < maxPhase - 1) {
							finishPhase();
						} else {
							// Store results in internal memory
							if (preferences.getFingertappingStorage()) {
								writeFile(getFilenameExercise(), header,
										"fingertapping", "", "");
							}
							// Show results
							finishTest();
						}

					}
				}.start();
			}

			// Update layout information to the user
			updateResults(v);

			// Number of taps
			tvNumberTaps.setText(String.valueOf(numberOfTaps) + " "
					+ getResources().getString(R.string.fingertappingNumberOfTaps));
			Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", getAssets());

			// Get current time
			long endTime = System.currentTimeMillis();
			// timeLastTap is 0 only before the first tap of a phase. That tap's time equals
			// startTime, so it records no interval. Intervals begin with the second tap, and taps
			// on a wrong drum add intervals too.
			if (timeLastTap == 0) {// First tape
				timeLastTap = startTime;
			} else {
			// Get time between taps
			double difTime = endTime - timeLastTap;
			timeBetweenTaps.add(difTime);
			// Update last tap
			timeLastTap = endTime;
			}

		}

	};

	/**
	 * Update the test results.
	 *
	 * @param v View pressed.
	 */
	private void updateResults(View v) {

		switch (v.getId()) {

			case R.id.buttonFTSTap1: {
				updateTapResults(1);
				break;
			}
			case R.id.buttonFTSTap2: {
				updateTapResults(2);
				break;
			}
			case R.id.buttonFTSTap3: {
				updateTapResults(3);
				break;
			}
			case R.id.buttonFTSTap4: {
				updateTapResults(4);
				break;
			}
			case R.id.buttonFTSTap5: {
				updateTapResults(5);
				break;
			}
			case R.id.buttonFTSTap6: {
				updateTapResults(6);
				break;
			}
			default:
				break;

		}

	}

	/**
	 * Updates the information about the tap on the drum.
	 *
	 * @param index Which drum was hit.
	 */
	private void updateTapResults(int index) {

		// The first drum pressed is always counted as correct, whichever drum it is.
		if (lastTapIndex == -1) {

			// First drum pressed
			lastTapIndex = index;
			numberOfTaps = numberOfTaps + 1;

		} else {

			// Check the direction only when the test is initiated
			if (!isDirectionFixed) {

				// Check for the direction
				if (lastTapIndex + 1 == index
						|| lastTapIndex == 6 && index == 1) {
					isClockwise = true;
					isDirectionFixed = true;
				}

				// Anticlockwise means the next lower drum, wrapping from 1 to 6. Both tests cannot
				// match at once, so at most one direction is fixed per tap.
				if (lastTapIndex - 1 == index
						|| lastTapIndex == 1 && index == 6) {
					isClockwise = false;
					isDirectionFixed = true;
				}

			}

			if (isClockwise) {// Clockwise

				// A wrong drum counts as an error and leaves lastTapIndex unchanged, so the user
				// must still hit the drum that follows the last correct one. Hitting the same drum
				// twice is an error. A first move that skips a drum, such as 1 then 3, fixes no
				// direction and is judged as clockwise.
				if (lastTapIndex + 1 == index
						|| lastTapIndex == 6 && index == 1) {
					// Correct drum
					numberOfTaps = numberOfTaps + 1;
					lastTapIndex = index;
				} else {
					// Wrong drum
					numberOfErrors = numberOfErrors + 1;
				}

			} else {// Anticlockwise

				if (lastTapIndex - 1 == index
						|| lastTapIndex == 1 && index == 6) {
					// Correct drum
					numberOfTaps = numberOfTaps + 1;
					lastTapIndex = index;
				} else {
					// Wrong drum
					numberOfErrors = numberOfErrors + 1;
				}

			}

		}

	}

	/**
	 * Show information about the test.
	 */
	private void infoTest() {

		// Builds the instruction screen for the current phase. It runs again for each phase, so
		// the fragment list is rebuilt each time from the current phase value.
		try {

            // Set layout
            setContentView(R.layout.instructions_cognitive);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (phase == 0) {
                        speak.speakFlush(getResources().getString(
                                R.string.fingertappingSimple4_instructions_right));
                    } else {
                        speak.speakFlush(getResources().getString(
                                R.string.fingertappingSimple4_instructions_left));
                    }

                }
            });

            tvDots = (TextView) findViewById(R.id.tvDots);

            // Initiate list
            mPager = (ViewPager) findViewById(R.id.pager);
            // onPageSelected is not called for the first page shown, so the dots and speech for
            // page 0 are set directly below.
            mPager.addOnPageChangeListener(pageChangeListener);
            fragments = new ArrayList<>();
            setInstructions();
            mPager.getCurrentItem();
            if (phase == 0) {
                speak.speakFlush(getResources().getString(
                        R.string.fingertappingSimple4_instructions_right));
            } else {
                speak.speakFlush(getResources().getString(
                        R.string.fingertappingSimple4_instructions_left));
            }
            // Instantiate a ViewPager and a PagerAdapter.
            mPagerAdapter = new ScreenSlidePagerAdapter(
                    super.getSupportFragmentManager());
            // The adapter reads the fragments list, so setInstructions must fill it before the
            // adapter is attached.
            mPager.setAdapter(mPagerAdapter);
            currentInstructionPosition = 0;
            setDots(0);

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (currentInstructionPosition > 0) {
                        // Stop speaker
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition - 1);
                        // setCurrentItem triggers onPageSelected, which updates
                        // currentInstructionPosition, the dots and the arrow visibility.
                        mPager.setCurrentItem(currentInstructionPosition - 1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (currentInstructionPosition < fragments.size() - 1) {
                        // Stop speaker
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition + 1);
                        mPager.setCurrentItem(currentInstructionPosition + 1);
                    }
                }
            });

            // Start button
            buttonStart = (Button) findViewById(R.id.buttonStart);
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            // Initialize the preferences
            preferences = new Preferences(this);
            // Resets every per-phase counter, because the second phase reuses the same fields.
            // timeLastTap = 0 restores the first-tap sentinel.
            buttonStart.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
					// Stop speaker
					speak.silence();
					// Initialize the variables
					timeBetweenTaps = new ArrayList<>();
					numberOfTaps = 0;
					numberOfErrors = 0;
					lastTapIndex = -1;
					isClockwise = true;
					isDirectionFixed = false;
					// The start time is set again on the first drum tap.
					startTime = 0;
					timeLastTap = 0;
					isLevelCompleted = false;
					// Start the test
					start();
				}
			});

		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception e: " + e.toString());
		}

	}

	/**
	 * Checks if the test is scheduled
	 */
	private void checkIsScheduled() {
		// Get test parameters, if it comes from going through the generated paths
		isScheduled = Boolean.valueOf(getIntent().getExtras().get(
				"isScheduled").toString());
		// Only scheduled runs read "duration", given in seconds. For example, "30" becomes 30000
		// ms, and 0 keeps the default.
		if (isScheduled) {
			// Get the duration of the test
			int duration = Integer.valueOf(getIntent().getExtras().get(
					"duration").toString())
					* 1000;
			if (duration != 0) {
				DURATION_TEST_MILLISECONDS = duration;
			}
		}
	}

	/**
	 * Set instructions for the test.
	 */
	private void setInstructions() {

        // Title and instructions
        Bundle bundleInstruction = new Bundle();
        // Bundle keys "title", "instruction" and "image" are read by the instruction fragments.
        bundleInstruction.putInt("title", R.string.fingertappingSimpleTest4);
        // Text of instructions
        if (phase == 0) {
            bundleInstruction.putInt("instruction",
                    R.string.fingertappingSimple4_instructions_right);
        } else {
            bundleInstruction.putInt("instruction",
                    R.string.fingertappingSimple4_instructions_left);
        }
        // Image of instructions
        if (phase == 0) {
            bundleInstruction.putInt("image", R.drawable.fingertappingrighthand);
        } else {
            bundleInstruction.putInt("image", R.drawable.fingertappinglefthand);
        }
        FingertappingInstruction ins1 = new FingertappingInstruction();
        ins1.setArguments(bundleInstruction);
        // Animation and note
        Bundle bundleAnimation = new Bundle();
        // Animated gif of instructions
        if (phase == 0) {
            bundleAnimation.putInt("image", R.drawable.instructions_fts4_right);
        } else {
            bundleAnimation.putInt("image", R.drawable.instructions_fts4_left);
        }
        bundleAnimation.putInt("instruction",
                R.string.fingertappingSimple4_instructions_note);
        FingertappingAnimation ins2 = new FingertappingAnimation();
        ins2.setArguments(bundleAnimation);
        // Add instruction
        fragments.add(ins1);
        fragments.add(ins2);

	}

	/**
	 * Start the test.
	 */
	private void start() {

		try {
			// Replace layout
			setContentView(R.layout.finger_tapping_simple_test_4);

			// Back button
			buttonBack = (Button) findViewById(R.id.buttonBack);
			// The back button is hidden on this screen. Its handler matches onBackPressed.
			buttonBack.setVisibility(View.GONE);
			Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
			buttonBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Stop the speaker
					if (speak != null) {
						speak.shutdown();
					}
					// Stop sounds
					if (tones != null) {
						tones.stopTone();
					}
					// Stop playing music
					if (mediaPlayer != null) {
						mediaPlayer.stop();
					}

					// Check if the test was finished or not
					isLevelCompleted = false;
					// timeBetweenTaps is non-null only after Start has been pressed. A row saved
					// from here is marked as not completed.
					if (timeBetweenTaps != null) {
						// Store the data
						getTestResult();
					}
					// Store results in internal memory
					if (preferences.getFingertappingStorage()) {
						writeFile(getFilenameExercise(), header,
								"fingertapping", "", "");
					}
					// Intent
					Intent menuFingerTapping;
					if (isScheduled) {
						// Intent to go back to recommendations if test was generated should go to recommendations while exit
						menuFingerTapping = new Intent(
								getApplicationContext(),
								RecommendationsActivity.class);
					} else {
						menuFingerTapping = new Intent(
								getApplicationContext(),
								FingerTappingMenu.class);
					}
					menuFingerTapping.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					menuFingerTapping.putExtra("EXIT", true);
					startActivity(menuFingerTapping);
					finish();
				}
			});

			// Set the progress bar
			mProgress = (ProgressBar) findViewById(R.id.progressBar1);
			// The progress bar works in ms, so it uses the same units as onTick.
			mProgress.setMax(DURATION_TEST_MILLISECONDS);
			mProgress.setProgress(DURATION_TEST_MILLISECONDS);

			// Set the number of taps
			tvNumberTaps = (TextView) findViewById(R.id.fingerTappingNumberOfTaps);
			tvTime = (TextView) findViewById(R.id.fingerTappingTime);
			mProgress.setProgress(DURATION_TEST_MILLISECONDS);
			tvNumberTaps.setText(String.valueOf(0) + " "
					+ getResources().getString(R.string.fingertappingNumberOfTaps));
			Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
			tvTime.setText(getResources().getString(R.string.fingertappingTime)
					+ " : "
					+ new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000)
					+ " "
					+ getResources().getString(R.string.fingertappingSeconds));
			Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

			// Check the six buttons
			Button button1 = (Button) findViewById(R.id.buttonFTSTap1);
			Button button2 = (Button) findViewById(R.id.buttonFTSTap2);
			Button button3 = (Button) findViewById(R.id.buttonFTSTap3);
			Button button4 = (Button) findViewById(R.id.buttonFTSTap4);
			Button button5 = (Button) findViewById(R.id.buttonFTSTap5);
			Button button6 = (Button) findViewById(R.id.buttonFTSTap6);
			button1.setOnClickListener(clickButton);
			button2.setOnClickListener(clickButton);
			button3.setOnClickListener(clickButton);
			button4.setOnClickListener(clickButton);
			button5.setOnClickListener(clickButton);
			button6.setOnClickListener(clickButton);

		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception: " + e.toString());
		}

	}

	/**
	 * Restart the test.
	 */
	private void restart() {

		try {

			mProgress.setProgress(DURATION_TEST_MILLISECONDS);
			tvNumberTaps.setText(String.valueOf(0) + " "
					+ getResources().getString(R.string.fingertappingNumberOfTaps));
			Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);
			tvTime.setText(getResources().getString(R.string.fingertappingTime)
					+ " : "
					+ new DecimalFormat(DECIMAL_FORMAT_TIME).format(DURATION_TEST_MILLISECONDS / 1000)
					+ " "
					+ getResources().getString(R.string.fingertappingSeconds));
			Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);
			// Cancelling stops an earlier countdown from calling onFinish for a phase already
			// replaced.
			if (sdTimer != null) {
				sdTimer.cancel();
			}
			// Start test once again
			isTest = true;

		} catch (Exception e) {
			Log.v(LOGGER_TAG, "Exception restarting: " + e.toString());
		}

	}

	/**
	 * Get the final result of the test and store in results.
	 */
	private void getTestResult() {

		// Get statistics
		double[] times = new double[timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++) {
			times[i] = timeBetweenTaps.get(i);
		}
		Statistics stats = new Statistics(times);
		// Timestamp
		StringBuilder line = new StringBuilder();
		// The timestamp has milliseconds and a zone offset.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		String finalResult = df.format(Calendar.getInstance().getTime()) + ", ";
		// Phase
		finalResult = finalResult + Integer.toString(phase) + ", ";
		// Number of taps
		finalResult = finalResult + Integer.toString(numberOfTaps) + ", ";
		// Number of errors
		finalResult = finalResult + Integer.toString(numberOfErrors) + ", ";
		// Mean time between taps
		finalResult = finalResult
				+ String.format(Locale.ENGLISH, "%.2f", stats.getMean()) + ", ";
		// STD
		finalResult = finalResult
				+ String.format(Locale.ENGLISH, "%.2f", stats.getStdDev()) + ", ";
		// Median
		finalResult = finalResult
				+ String.format(Locale.ENGLISH, "%.2f", stats.median()) + ", ";
		// Max
		finalResult = finalResult
				+ String.format(Locale.ENGLISH, "%.2f", stats.getMax()) + ", ";
		// Min
		finalResult = finalResult
				+ String.format(Locale.ENGLISH, "%.2f", stats.getMin()) + ", ";
		// level completed
		finalResult = finalResult + Boolean.toString(isLevelCompleted) + ", ";
		// is scheduled
		finalResult = finalResult + Boolean.toString(isScheduled) + "\r\n";
		line.append(finalResult);
		// Add to the list of tests
		results.add(String.valueOf(line));

	}

	/**
	 * Get compose the name of the file.
	 *
	 * @return The name of the file.
	 */
	private String getFilenameExercise() {

		// Get the current date and time
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String finalResult = df.format(Calendar.getInstance().getTime());
		// Produces names like "FTS4_<yyyy_MM_dd_HH_mm_ss>_TapOnTheDrumClockwise.csv", so the name
		// changes only once per second.
		return "FTS4_" + finalResult + "_" + testFileName;

	}

	/**
	 * Get feedback message for the user.
	 *
	 * @return Message to the user.
	 */
	private String getFeedbackMessage() {

		// Message that will be shown to the user
		String result = getResources().getString(R.string.endTestMessage);

		// Get statistics
		double[] times = new double[timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++) {
			times[i] = timeBetweenTaps.get(i);
		}
		Statistics stats = new Statistics(times);
		// Mean time between taps
		float mrt = (float) stats.getMean();
		// Check if it the last time
		switch (phase) {

            // The comparison is with the previous run's stored results, which updateLastResults
            // has not yet overwritten. More taps or a lower mean interval both count as an
            // improvement.
            case 0: {
                if (numberOfTaps > preferences
                        .getLastCorrectResultFTS4Phase1()
                        || mrt < preferences
                        .getLastMRTResultFTS4Phase1()) {
                    result = getResources().getString(
                            R.string.feedback_newBestResult);
                }
                break;
            }
            default: {
                if (numberOfTaps > preferences
                        .getLastCorrectResultFTS4Phase2()
                        || mrt < preferences
                        .getLastMRTResultFTS4Phase2()) {
                    result = getResources().getString(
                            R.string.feedback_newBestResult);
                }
                break;
            }

		}

		// Check if it is the best result
		switch (phase) {

		// The record check runs second, so its message replaces the improvement message. Ties (>=,
		// <=) count as a new record, and the stored best values are overwritten here.
		case 0: {
			if (numberOfTaps >= preferences.getBestCorrectResultFTS4Phase1()) {
				// Store result in preferences
				preferences.setBestCorrectResultFTS4Phase1(numberOfTaps);
				// Message that will be shown to the user
				result = getResources().getString(R.string.feedback_newRecord);
			}
			if (mrt <= preferences.getBestMRTResultFTS4Phase1()) {
				// Store result in preferences
				preferences.setBestMRTResultFTS4Phase1(mrt);
				// Message that will be shown to the user
				result = getResources().getString(R.string.feedback_newRecord);
			}
			break;
		}
		default: {
			if (numberOfTaps >= preferences.getBestCorrectResultFTS4Phase2()) {
				// Store result in preferences
				preferences.setBestCorrectResultFTS4Phase2(numberOfTaps);
				// Message that will be shown to the user
				result = getResources().getString(R.string.feedback_newRecord);
			}
			if (mrt <= preferences.getBestMRTResultFTS4Phase2()) {
				// Store result in preferences
				preferences.setBestMRTResultFTS4Phase2(mrt);
				// Message that will be shown to the user
				result = getResources().getString(R.string.feedback_newRecord);
			}
			break;
		}

		}

		// Side effect: the best values in preferences may have been updated.
		return result;

	}

	/**
	 * Get feedback image for the user.
	 *
	 * @return Image for the feedback.
	 */
	private int getFeedbackImage() {

		// Image that will be shown to the user
		Integer result = R.drawable.clap;

		// Get statistics
		double[] times = new double[timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++) {
			times[i] = timeBetweenTaps.get(i);
		}
		Statistics stats = new Statistics(times);
		// Mean time between taps
		float mrt = (float) stats.getMean();
		// Check if it the last time
		switch (phase) {

		// Phase 0 uses the Phase1 keys, and any other phase uses the Phase2 keys.
		case 0: {
			if (numberOfTaps > preferences.getLastCorrectResultFTS4Phase1()
					|| mrt < preferences.getLastMRTResultFTS4Phase1()) {
				// Image that will be shown to the user
				result = R.drawable.icon_diploma;
			}
			break;
		}
		default: {
			if (numberOfTaps > preferences.getLastCorrectResultFTS4Phase2()
					|| mrt < preferences.getLastMRTResultFTS4Phase2()) {
				result = R.drawable.icon_diploma;
			}
			break;
		}

		}

		preferences.getBestCorrectResultFTS4Phase1();
		// Check if it is the best result
		switch (phase) {

		// Uses strict comparisons against the stored best values. The caller must run this before
		// getFeedbackMessage, which may raise those values to the current result, after which this
		// could never award.
		case 0: {
			if (numberOfTaps > preferences.getBestCorrectResultFTS4Phase1()
					|| mrt < preferences.getBestMRTResultFTS4Phase1()) {
				// Image that will be shown to the user
				result = R.drawable.icon_award;
			}
			break;
		}
		default: {
			if (numberOfTaps > preferences.getBestCorrectResultFTS4Phase2()
					|| mrt < preferences.getBestMRTResultFTS4Phase2()) {
				result = R.drawable.icon_award;
			}
			break;
		}

		}

		return result;

	}

	/**
	 * Update the last result of the user in the preferences.
	 */
	private void updateLastResults() {

		// Must run after the feedback methods, because they compare against the previous run's
		// values stored here.
		switch (phase) {

		case 0: {
			// Store result in preferences
			preferences.setLastCorrectResultFTS4Phase1(numberOfTaps);
			break;
		}
		default: {
			// Store result in preferences
			preferences.setLastCorrectResultFTS4Phase2(numberOfTaps);
			break;
		}

		}
		// Get statistics
		double[] times = new double[timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++) {
			times[i] = timeBetweenTaps.get(i);
		}
		Statistics stats = new Statistics(times);
		// Mean time between taps
		float mrt = (float) stats.getMean();
		// Store the result
		switch (phase) {
            case 0: {
                preferences.setLastMRTResultFTS4Phase1(mrt);
                break;
            }
            default: {
                preferences.setLastMRTResultFTS4Phase2(mrt);
                break;
            }
		}

	}

	/**
	 * Finish one phase of the test.
	 */
	private void finishPhase() {

		setContentView(R.layout.activity_end_test);

		// Image for the feedback
		ImageView img = (ImageView) findViewById(R.id.imgInstruction);
		// The image must be computed before the message, because getFeedbackMessage updates the
		// stored best values.
		img.setBackgroundResource(getFeedbackImage());
		// Change message
		TextView message = (TextView) findViewById(R.id.tvFinalMessage);
		message.setText(getFeedbackMessage());
		Utilities.setFont(message, "Montserrat-Light.ttf", this);
		// Update last result
		updateLastResults();
		// Set the button to start a new phase
		Button newTest = (Button) findViewById(R.id.buttonNewOrNextTest);
		newTest.setText(R.string.buttonNextPhase);
		Utilities.setFont(newTest, "Montserrat-Light.ttf", this);
		// Between phases, only the exit button is shown, and it moves on to the next phase.
		newTest.setVisibility(View.INVISIBLE);
		// Set the button to go to the next phase
		Button exit = (Button) findViewById(R.id.buttonEndExit);
		exit.setText(R.string.buttonNextPhase);
		Utilities.setFont(exit, "Montserrat-Light.ttf", this);
		exit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// Move to the next phase
				phase++;
				// Music can be started again
				isMusic = false;
				// Check if it was the last phase
				if (phase >= maxPhase) {
					// Finish test
					finishTest();
				} else {
					// Start next test
					isTest = true;
					// Next instruction
					infoTest();
				}

			}
		});

	}

	/**
	 * Finish and store the result of the test.
	 */
	private void finishTest() {

		try {

			// getFeedbackImage must run before getFeedbackMessage, as in finishPhase.
			setContentView(R.layout.activity_end_test);

			// Image for the feedback
			ImageView img = (ImageView) findViewById(R.id.imgInstruction);
			img.setBackgroundResource(getFeedbackImage());
			// Change message
			TextView message = (TextView) findViewById(R.id.tvFinalMessage);
			message.setText(getFeedbackMessage());
			Utilities.setFont(message, "Montserrat-Light.ttf", this);
			// Update last result
			updateLastResults();
			// Set the button to make a new test
			Button newTest = (Button) findViewById(R.id.buttonNewOrNextTest);
			newTest.setText(R.string.buttonRepeatTestMessage);
			Utilities.setFont(newTest, "Montserrat-Light.ttf", this);
			newTest.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					// Repeat the test
					Intent newTestFingerTapping = new Intent(
							getApplicationContext(), TapOnTheDrumClockwise.class);
					// The repeated run receives isScheduled and the duration in seconds.
					newTestFingerTapping.putExtra("isScheduled",
							isScheduled);
					newTestFingerTapping.putExtra("duration",
							DURATION_TEST_MILLISECONDS / 1000);
					startActivity(newTestFingerTapping);
					finish();

				}
			});
			// Set the button to exit
			Button exit = (Button) findViewById(R.id.buttonEndExit);
			exit.setText(R.string.buttonNewTestMessage);
			Utilities.setFont(exit, "Montserrat-Light.ttf", this);
			exit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					Intent newTestFingerTapping;
					if (isScheduled) {
						// Intent to go back to recommendations if test was generated should go to recommendations while exit
						newTestFingerTapping = new Intent(
								getApplicationContext(),
								RecommendationsActivity.class);
					} else {
						newTestFingerTapping = new Intent(
								getApplicationContext(),
								ExercisesActivity.class);
					}
					startActivity(newTestFingerTapping);
					finish();

				}
			});

		} catch (Exception e) {
		}

	}

	/**
	 * Select a random song and play it.
	 */
	private void playSong() {

		// The player is released and recreated for every song, so any earlier song stops before
		// the new one starts.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		String[] finger = Constants.Music.fingertappingMusic;
		// Picks an index from 0 to length - 1.
		int num = new Random().nextInt(finger.length);
		String song = finger[num];
		mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(
				song, null, getPackageName()));
		// The song loops until onFinish or leaving the screen stops it.
		mediaPlayer.setLooping(true); // Set looping
		mediaPlayer.setVolume(0.5f, 0.5f);
		mediaPlayer.start();

	}

	/**
	 * Swipe screen
	 */
	private void setDots(int pos) {

		String dots = "";
		// One filled circle for the current page and hollow ones for the rest. For example,
		// position 1 of 2 gives " ○  ● ".
		for (int i = 0; i < fragments.size(); ++i) {
			if (i == pos) {
				dots += " \u25CF ";
			} else {
				dots += " \u25CB ";
			}
		}

		tvDots.setText(dots);

	}

	/**
	 * Pager adapter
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
	 * On page change listener
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {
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
			if (position == fragments.size() - 1) {
				buttonNextPage.setVisibility(View.INVISIBLE);
			} else {
				buttonNextPage.setVisibility(View.VISIBLE);
			}

			// The Start button is enabled here only the first time the last page is reached. The
			// viewed flag is stored in preferences.
			if (!preferences.getInstructionsFTS4Viewed()
					&& position == fragments.size() - 1) {
				// Set viewed TRUE
				preferences.setInstructionsFTS4Viewed(true);
				// Enable button
				buttonStart.setEnabled(true);
				buttonStart.setTextColor(getResources().getColor(R.color.White));
				Utilities.setFont(buttonStart,
						"Montserrat-Light.ttf", getAssets());
				buttonStart.setBackgroundResource(R.drawable.shape_button);
			}

		}
	};

	/**
	 * Set instructions of the test.
	 *
	 * @param pos Position of the instructions.
	 */
	private void setVoiceInstructions(int pos) {

		if (pos == 0) {
			speak.silence();
			if (phase == 0) {
				speak.speakFlush(getResources().getString(
						R.string.fingertappingSimple4_instructions_right));
			} else {
				speak.speakFlush(getResources().getString(
						R.string.fingertappingSimple4_instructions_left));
			}
		}
		if (pos == 1) {
			speak.silence();
			speak.speakFlush(getResources().getString(
					R.string.fingertappingSimple4_instructions_note));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		try {

			// Show the instructions
			infoTest();
			// infoTest runs first, so the instructions are already shown if reading the extras
			// throws. In that case isScheduled keeps its default of false.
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

	@Override
	protected void onDestroy() {

		super.onDestroy();
		if (speak != null) {
			speak.shutdown();
		}
		// Stop the timer
		if (sdTimer != null) {
			// Cancelling the timer keeps onFinish from changing the layout after the activity is
			// destroyed.
			sdTimer.cancel();
		}
		// Stop playing music
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	@Override
	public void onBackPressed() {

		// The activity is already finishing at this point, but the partial results are still saved
		// and the menu is still opened below.
		super.onBackPressed();

		// Stop speaker
		if (speak != null) {
			speak.shutdown();
		}
		// Stop sounds
		if (tones != null) {
			tones.stopTone();
		}

		// Check if the test was finished or not
		boolean isPhaseRecorded = isLevelCompleted;
		isLevelCompleted = false;
		// Saves a row only if Start was pressed and the current phase was not already recorded,
		// marked as not completed.
		if (timeBetweenTaps != null && !isPhaseRecorded) {
			// Store the data
			getTestResult();
		}
		// Store results in internal memory, unless the last phase already stored them
		if (preferences.getFingertappingStorage()
				&& !(isPhaseRecorded && phase == maxPhase - 1 && !isTest)) {
			writeFile(getFilenameExercise(), header, "fingertapping", "", "");
		}

		// Intent
		Intent menuFingerTapping;
		if (isScheduled) {
			// Intent to go back to recommendations if test was generated should go to recommendations while exit
			menuFingerTapping = new Intent(
					getApplicationContext(),
					RecommendationsActivity.class);
		} else {
			menuFingerTapping = new Intent(
					getApplicationContext(),
					FingerTappingMenu.class);
		}
		// CLEAR_TOP and the "EXIT" extra are passed to the target screen, as they are from the
		// back button.
		menuFingerTapping.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		menuFingerTapping.putExtra("EXIT", true);
		startActivity(menuFingerTapping);
		finish();

	}

}
