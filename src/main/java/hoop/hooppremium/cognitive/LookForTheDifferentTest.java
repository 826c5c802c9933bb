/*
 * Runs an odd-one-out test. An instruction pager comes first; after Start, each trial shows five
 * images from one row of a difficulty table, and the first entry of that row is the one to tap. A
 * tap or a 15-second timeout plays a tick or cross animation, and the end of that animation calls
 * nextTrial. nextTrial advances a per-block counter and, after every four trials, adds a CSV
 * result row, adjusts the difficulty and clears the block state. After twelve trials, writeFile is
 * called with the file name and header when cognitive storage is on, and an end screen compares
 * the totals with the last and best scores kept in Preferences.
 */
package hoop.hooppremium.cognitive;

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
import hoop.hooppremium.fragments.CognitiveTestInstruction1;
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
 * Extends SoundFeedbackActivity and uses its speak, tones, results and writeFile members. Test
 * state is kept in fields because trials are driven by timers and an animation callback, not by a
 * loop.
 */
public class LookForTheDifferentTest extends SoundFeedbackActivity {

	private String LOGGER_TAG = "LOGGER_TAG LookForTheDifferentTest:";

	private MediaPlayer mediaPlayer;
	/**
	 * Feedback animation shared by every trial. It fades in over 1 s, holds, then fades out from 2
	 * s to 2.5 s. Its listener reveals the answer, and its end starts the next trial.
	 */
	private AnimationSet anim;

	// Adapters
	private ViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Holds the two instruction pages built by setInstructions. The adapter, the dots and the
	 * next-page check all read its size.
	 */
	private ArrayList<Fragment> fragments;

	// Time
	private long startTime;
	public static final String DECIMAL_FORMAT_TIME = "#,#00.0";

	// DataSamples
	private Preferences preferences;
	/**
	 * Suffix of the output file name; getFilenameExercise puts C6_ and a timestamp in front of it.
	 */
	private String test = "LookForTheDifferentTest.csv";
	private boolean isMusic;
	/**
	 * Column names for the rows built in getTestResult: twelve columns in the same order as the
	 * row fields, ending in CRLF.
	 */
	private String header = "Timestamp, level difficulty, number of taps, number of errors, number of timeOuts, mean reaction time (ms), STD reaction time (ms), max reaction time (ms), min reaction time (ms), is music, is level completed, is scheduled \r\n";
	/**
	 * Reaction times in ms for the current block of four trials, one entry per tap or timeout; a
	 * timeout adds MAX_REACTION_TRIAL_TIME. It stays null until Start is pressed, which the exit
	 * paths check.
	 */
	private ArrayList<Long> timeBetweenTaps;
	/**
	 * Every reaction time of the whole test, as doubles, filled by updateTotalResults at each
	 * block end. The end screen uses its mean as the reaction-time score.
	 */
	private ArrayList<Double> totalTimes;
	/**
	 * A trial with no tap within 15000 ms counts as a timeout.
	 */
	public final int MAX_REACTION_TRIAL_TIME = 15000;
	/**
	 * Pause before each trial's images appear.
	 */
	public final int TIME_MILLISECONDS_TRANSITIONS = 250;
	/**
	 * Table rows already used in the current block, so no row repeats within its four trials;
	 * cleared at each block end.
	 */
	private ArrayList<Integer> lastTypes;
	/**
	 * Read from the intent extra. It decides where exiting goes and is logged in every row.
	 */
	private boolean isScheduled = false;
	/**
	 * Set once the file has been written at the end of the test, so onBackPressed does not record
	 * or write again.
	 */
	private boolean resultsWritten = false;

	private int element;
	private int correctAnswer;
	/**
	 * Each difficulty table has ten rows of five drawables. Column 0 is the correct answer and the
	 * other four are distractors; setElements shuffles all five together.
	 */
	private int[][] level1 = {
			{ R.drawable.coffee, R.drawable.meat, R.drawable.carrot,
					R.drawable.burger, R.drawable.roastturkey }, //0 food1
			{ R.drawable.octopus, R.drawable.tree, R.drawable.daisy,
					R.drawable.tulip, R.drawable.palm }, //1 nature
			{ R.drawable.palm, R.drawable.eiffeltower, R.drawable.toriiarc,
					R.drawable.alcalaport, R.drawable.pisatower }, //2 world1
			{ R.drawable.dice, R.drawable.basketball, R.drawable.football,
					R.drawable.americanfootball, R.drawable.tennis }, //3 sport1
			{ R.drawable.mitten, R.drawable.hammock1, R.drawable.bikini0,
					R.drawable.flipflop, R.drawable.swimsuit }, //4 sea2
			{ R.drawable.sneakers, R.drawable.dress, R.drawable.coat,
					R.drawable.jeans, R.drawable.shirt }, //5 clothes
			{ R.drawable.orange, R.drawable.watermelon0, R.drawable.apple,
					R.drawable.tomato, R.drawable.pepper }, //6 food2
			{ R.drawable.softdrink, R.drawable.cocktail0, R.drawable.cocktail1,
					R.drawable.cocktail2, R.drawable.cocktail3 }, //7 drink1
			{ R.drawable.chess, R.drawable.france, R.drawable.germany,
					R.drawable.japan, R.drawable.unitedkingdom }, //8 world2
			{ R.drawable.basketball, R.drawable.piano, R.drawable.guitar,
					R.drawable.violin, R.drawable.arp }//9 music
	};
	/**
	 * Table used when levelDifficulty is 2, with the same layout as level1.
	 */
	private int[][] level2 = {
			{ R.drawable.carrot, R.drawable.orange, R.drawable.cherry,
					R.drawable.banana, R.drawable.apple }, //0 food
			{ R.drawable.japan, R.drawable.france, R.drawable.italy,
					R.drawable.germany, R.drawable.spain }, //1 world
			{ R.drawable.octopus, R.drawable.cow, R.drawable.pig,
					R.drawable.dog, R.drawable.cat }, //2 animals
			{ R.drawable.poker, R.drawable.tennis, R.drawable.football,
					R.drawable.basketball, R.drawable.golf }, //3 sport
			{ R.drawable.tree, R.drawable.daisy, R.drawable.tulip,
					R.drawable.rose, R.drawable.sunflower }, //4 nature
			{ R.drawable.burger, R.drawable.roastturkey, R.drawable.salad,
					R.drawable.apple, R.drawable.carrot }, //5 food
			{ R.drawable.cake, R.drawable.burger, R.drawable.meat,
					R.drawable.roastturkey, R.drawable.hotdog }, //6 food2
			{ R.drawable.toriiarc, R.drawable.pisatower,
					R.drawable.eiffeltower, R.drawable.bigben,
					R.drawable.walled_obelisk }, //7 world
			{ R.drawable.archery, R.drawable.golf, R.drawable.cricket,
					R.drawable.bowling, R.drawable.pingpong }, //8 sport
			{ R.drawable.golf, R.drawable.poker, R.drawable.pingpong,
					R.drawable.chess, R.drawable.dice } //9 games
	};
	/**
	 * Table used when levelDifficulty is 3, with the same layout as level1.
	 */
	private int[][] level3 = {
			{ R.drawable.orange, R.drawable.apple, R.drawable.watermelon0,
					R.drawable.banana, R.drawable.cherry }, //0 food
			{ R.drawable.unitedkingdom, R.drawable.italy, R.drawable.germany,
					R.drawable.spain, R.drawable.france }, //1 world
			{ R.drawable.cock, R.drawable.pig, R.drawable.dog, R.drawable.cow,
					R.drawable.cat }, //2 animals
			{ R.drawable.coffee, R.drawable.beer, R.drawable.softdrink,
					R.drawable.orangejuice, R.drawable.icecream }, //3 drink
			{ R.drawable.trumpet, R.drawable.guitar, R.drawable.piano,
					R.drawable.violin, R.drawable.arp }, //4 music
			{ R.drawable.friedegg, R.drawable.banana, R.drawable.salad,
					R.drawable.carrot, R.drawable.tomato }, //5 food
			{ R.drawable.coffee, R.drawable.toffee, R.drawable.cake,
					R.drawable.icecream, R.drawable.cookie }, //6 food2
			{ R.drawable.londonbridge, R.drawable.triumpharc,
					R.drawable.eiffeltower, R.drawable.france,
					R.drawable.pyramid0 }, //7 world
			{ R.drawable.golf, R.drawable.football, R.drawable.basketball,
					R.drawable.americanfootball, R.drawable.hockey }, //8 sport
			{ R.drawable.beer, R.drawable.orangejuice, R.drawable.softdrink,
					R.drawable.coffee, R.drawable.milkshake }//9 drink
	};
	/**
	 * The current row after shuffling. Button k shows options[k-1], and a tap is judged by the
	 * value at that button's position.
	 */
	private int[] options = new int[5];

	// Performance of the test
	private boolean isLevelCompleted = false;
	/**
	 * Trial position inside the current block: 1 to 4 while a trial runs, reset to 0 when a block
	 * ends.
	 */
	private int level = 0;
	/**
	 * Number of trials per block.
	 */
	private int nMaxLevel = 4;
	/**
	 * Selects level1, level2 or level3. setDifficultyLevel keeps it in 1..3, and it carries over
	 * from one block to the next.
	 */
	private int levelDifficulty = 1;
	private int nConsecutivesPerLevel = 0;
	/**
	 * Trials started in the whole test; the test ends once this would exceed nMaxTrials.
	 */
	private int nTrial = 0;
	/**
	 * With blocks of four trials this gives three blocks and three result rows.
	 */
	private int nMaxTrials = 12;
	/**
	 * The 15-second reaction timer for the trial on screen; cancelled on tap, pause, resume and
	 * destroy.
	 */
	private CountDownTimer trialTimer = null;
	/**
	 * The 250 ms transition timer that runs before each trial's images appear.
	 */
	private CountDownTimer timer = null;
	/**
	 * These three counts cover the current block only. updateTotalResults adds them to the totals
	 * before resetVariables clears them.
	 */
	private int numberOfCorrects = 0;
	private int numberOfErrors = 0;
	private int numberOfTimeOuts = 0;
	/**
	 * Correct taps in the current block; this is the input to setDifficultyLevel.
	 */
	private int numberOfCorrectsInLevel = 0;
	/**
	 * Row of the difficulty table chosen for the current trial, 0..9, or -1 before any row is
	 * drawn.
	 */
	private int currentSerie = -1;
	/**
	 * Button position, 0..4, holding the correct image; onAnimationStart leaves only that button
	 * visible.
	 */
	private int indexCorrect = -1;

	// Test data
	private int totalCorrect;
	/**
	 * Whole-test totals, compared with the stored last and best results. totalErrors counts
	 * timeouts as well as wrong taps.
	 */
	private int totalErrors;

	// layout
	private TextView tvDots;
	private ImageView feedback;
	private TextView tvLevel;

	private Button buttonBack;
	private ImageButton buttonSound;
	private Button buttonOption1;
	private Button buttonOption2;
	private Button buttonOption3;
	private Button buttonOption4;
	private Button buttonOption5;
	private Button buttonNextPage;
	private Button buttonLastPage;
	private Button buttonStart;
	private Button buttonRepeat;

	/**
	 * Index of the instruction page on screen. The page listener updates it, and the arrows and
	 * the repeat button read it.
	 */
	private int currentInstructionPosition = 0;

	/**
	 * Shows the instruction pages, reads the scheduling flag and builds the feedback animation;
	 * the test layout only appears once Start is pressed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			infoTest();
			// A missing extras bundle or isScheduled key throws here; the catch below logs it and
			// skips building the animation.
			checkIsScheduled();

			// Binding audio-visual stimuli
			Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(1000);
			fadeIn.setInterpolator(new AccelerateInterpolator());
			Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
			fadeOut.setStartOffset(2000);
			fadeOut.setDuration(500);
			fadeOut.setInterpolator(new DecelerateInterpolator());
			// Passing false lets fadeIn and fadeOut keep their own interpolators. Both start
			// together, and fadeOut's 2000 ms offset keeps the image fully visible from 1 s to 2
			// s.
			anim = new AnimationSet(false);
			anim.addAnimation(fadeIn);
			anim.addAnimation(fadeOut);
			anim.setAnimationListener(new Animation.AnimationListener() {

				// Locks the options while feedback plays. It reveals the answer by leaving only
				// the button at indexCorrect visible, whether the tap was right, wrong or a
				// timeout.
				@Override
				public void onAnimationStart(Animation animation) {

					buttonOption1.setEnabled(false);
					buttonOption2.setEnabled(false);
					buttonOption3.setEnabled(false);
					buttonOption4.setEnabled(false);
					buttonOption5.setEnabled(false);

					buttonOption1.setVisibility(View.INVISIBLE);
					buttonOption2.setVisibility(View.INVISIBLE);
					buttonOption3.setVisibility(View.INVISIBLE);
					buttonOption4.setVisibility(View.INVISIBLE);
					buttonOption5.setVisibility(View.INVISIBLE);

					if (indexCorrect == 0)
						buttonOption1.setVisibility(View.VISIBLE);
					if (indexCorrect == 1)
						buttonOption2.setVisibility(View.VISIBLE);
					if (indexCorrect == 2)
						buttonOption3.setVisibility(View.VISIBLE);
					if (indexCorrect == 3)
						buttonOption4.setVisibility(View.VISIBLE);
					if (indexCorrect == 4)
						buttonOption5.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// The end of the feedback animation moves the test on: it hides the trial,
				// re-enables the buttons for the next one and calls nextTrial.
				@Override
				public void onAnimationEnd(Animation animation) {
					feedback.setVisibility(View.INVISIBLE);
					tvLevel.setVisibility(View.INVISIBLE);
					buttonOption1.setVisibility(View.INVISIBLE);
					buttonOption2.setVisibility(View.INVISIBLE);
					buttonOption3.setVisibility(View.INVISIBLE);
					buttonOption4.setVisibility(View.INVISIBLE);
					buttonOption5.setVisibility(View.INVISIBLE);

					buttonOption1.setEnabled(true);
					buttonOption2.setEnabled(true);
					buttonOption3.setEnabled(true);
					buttonOption4.setEnabled(true);
					buttonOption5.setEnabled(true);
					nextTrial();
				}
			});

		} catch (Exception ex) {
			Log.v(LOGGER_TAG, "Exception e: " + ex.toString());
		}
	}

	/**
	 * Sets up the instruction screen: a pager with two pages, a dot indicator, arrows, a
	 * repeat-speech button, and a Start button that stays disabled until the instructions have
	 * been viewed once.
	 */
	private void infoTest() {
		try {
			setContentView(R.layout.instructions_cognitive);

			// Button repeat
			buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
			Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf",
					this);
			buttonRepeat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setVoiceMessages(currentInstructionPosition);
				}
			});

			// An EXIT extra makes the activity finish, but the rest of this method still runs to
			// the end.
			if (getIntent().getBooleanExtra("EXIT", false)) {
				finish();
			}

			// Set dots
			tvDots = (TextView) findViewById(R.id.tvDots);
			// Set pager
			mPager = (ViewPager) findViewById(R.id.pager);
			mPager.addOnPageChangeListener(opcl);
			// Set instructions fragments
			fragments = new ArrayList<Fragment>();
			setInstructions();
			// Reads the first page aloud here; the page listener handles speech for later page
			// changes.
			speak.speakFlush(getResources().getString(
					R.string.cognitiveTest6_instruction1));

			// Set adapter
			mPagerAdapter = new ScreenSlidePagerAdapter(
					super.getSupportFragmentManager());
			mPager.setAdapter(mPagerAdapter);
			setDots(0);

			// Buttons
			buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
			buttonLastPage.setVisibility(View.INVISIBLE);
			buttonLastPage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each arrow stops speech, then moves the dots and the pager one page;
					// onPageSelected then speaks the new page.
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

			// Check if first access and set button start to enable/disable
			// depending on it
			preferences = new Preferences(this);
			// Start stays grey and disabled until the viewed flag is set, which onPageSelected
			// does when the last page is reached.
			if (!preferences.getInstructionsC6Viewed()) {

				buttonStart.setEnabled(false);
				buttonStart.setTextColor(getResources().getColor(R.color.Grey));
				Utilities.setFont(buttonStart, "Montserrat-Light.ttf",
						this);
			} else if (!preferences.getInstructionsC6Viewed()) {
				buttonStart.setEnabled(false);
				buttonStart.setTextColor(getResources().getColor(R.color.Grey));
				Utilities.setFont(buttonStart, "Montserrat-Light.ttf",
						this);
			} else {
				buttonStart.setEnabled(true);
				buttonStart
						.setTextColor(getResources().getColor(R.color.White));
				Utilities.setFont(buttonStart, "Montserrat-Light.ttf",
						this);
			}

			buttonStart.setOnClickListener(new View.OnClickListener() {
				// Clears block state and the whole-test totals before switching to the test
				// layout. Music is switched on at every start.
				public void onClick(View v) {
					speak.silence();

					// Initial values
					resetVariables();
					nTrial = 0;
					totalCorrect = 0;
					totalErrors = 0;
					totalTimes = new ArrayList<Double>();

					isMusic = true;

					if (isMusic) {
						playSong();
					}
					start();
				}

			});

		} catch (Exception ex) {
			Log.v(LOGGER_TAG, "Exception: " + ex.toString());
		}

	}

	/**
	 * Parses the extra through toString, so either a Boolean true or the string "true" gives true.
	 */
	private void checkIsScheduled() {
		Bundle bundle = getIntent().getExtras();
		isScheduled = Boolean.valueOf(bundle.get("isScheduled").toString());
	}

	/**
	 * Builds both instruction pages, each with a title, text and an image chosen for the current
	 * orientation. List order is page order, and setVoiceMessages expects pages 0 and 1 to carry
	 * instruction1 and instruction2.
	 */
	private void setInstructions() {
		// Page 1
		Bundle args = new Bundle();
		args.putInt("title", R.string.cognitiveTest6);
		args.putInt("instruction", R.string.cognitiveTest6_instruction1);
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			args.putInt("image", R.drawable.c6_instruction1_v);
		} else {
			args.putInt("image", R.drawable.c6_instruction1);
		}
		Fragment fragment = new CognitiveTestInstruction1();
		fragment.setArguments(args);

		// Page 2
		Bundle args2 = new Bundle();
		args2.putInt("title", R.string.cognitiveTest6);
		args2.putInt("instruction", R.string.cognitiveTest6_instruction2);
		if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			args2.putInt("image", R.drawable.c6_instruction2_v);
		} else {
			args2.putInt("image", R.drawable.c6_instruction2);
		}
		Fragment fragment2 = new CognitiveTestInstruction1();
		fragment2.setArguments(args2);

		fragments.add(fragment);
		fragments.add(fragment2);
	}

	/**
	 * Replaces the instruction layout with the test layout for the current orientation, rebinds
	 * all controls and launches the first trial through nextTrial.
	 */
	private void start() {
		try {
			if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.cognitive_test_6_v);
			} else {
				setContentView(R.layout.cognitive_test_6_h);
			}
			// Buttons
			buttonBack = (Button) findViewById(R.id.buttonBack);
			// The in-test back button is hidden. Its listener follows the same exit steps as
			// onBackPressed.
			buttonBack.setVisibility(View.GONE);
			Utilities.setFont(buttonBack, "Montserrat-Light.ttf",
					this);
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

					isLevelCompleted = false;
					// Records the unfinished block as a row, with isLevelCompleted false.
					if (timeBetweenTaps != null) {
						getTestResult();
					}

					if (preferences.getCognitiveStorage()) { 
						writeFile(getFilenameExercise(), header, "cognitive",
								"", "");
					} 

					// The menu is opened with CLEAR_TOP and the EXIT extra, the same extra that
					// infoTest treats as a request to finish.
					Intent intent = null;
					if (isScheduled) {
						intent = new Intent(getApplicationContext(),
								RecommendationsActivity.class);
					} else {
						intent = new Intent(getApplicationContext(),
								GamesMenu.class);
					}
					// Close all views before launching main
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Add parameter to finish at main
					intent.putExtra("EXIT", true);

					startActivity(intent);
					finish();
				}
			});

			buttonSound = (ImageButton) findViewById(R.id.buttonSpeaker);
			buttonSound.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Toggles music: muting stops the player and swaps the icon; unmuting starts a
					// new random song.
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

			buttonOption1 = (Button) findViewById(R.id.buttonC6Element1);
			buttonOption1.setOnClickListener(clickOption);
			buttonOption2 = (Button) findViewById(R.id.buttonC6Element2);
			buttonOption2.setOnClickListener(clickOption);
			buttonOption3 = (Button) findViewById(R.id.buttonC6Element3);
			buttonOption3.setOnClickListener(clickOption);
			buttonOption4 = (Button) findViewById(R.id.buttonC6Element4);
			buttonOption4.setOnClickListener(clickOption);
			buttonOption5 = (Button) findViewById(R.id.buttonC6Element5);
			buttonOption5.setOnClickListener(clickOption);

			feedback = (ImageView) findViewById(R.id.ivFeedback);

			tvLevel = (TextView) findViewById(R.id.textLevelUpper);
			Utilities.setFont(tvLevel, "Montserrat-Light.ttf", this);

			nextTrial();
		} catch (Exception ex) {
			Log.v(LOGGER_TAG, "Exception: " + ex.toString());
		}
	}

	/**
	 * Judges a tap. It stops the 15 s timer, maps the pressed button to its image in options,
	 * compares that with correctAnswer, then logs the reaction time measured from when the images
	 * appeared.
	 */
	private View.OnClickListener clickOption = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (trialTimer != null) {
				trialTimer.cancel();
			}

			int tappedID = -1;
			switch (v.getId()) {
			case R.id.buttonC6Element1:
				tappedID = options[0];
				break;
			case R.id.buttonC6Element2:
				tappedID = options[1];
				break;
			case R.id.buttonC6Element3:
				tappedID = options[2];
				break;
			case R.id.buttonC6Element4:
				tappedID = options[3];
				break;
			case R.id.buttonC6Element5:
				tappedID = options[4];
				break;
			}

			// A correct tap adds to the block counts that drive setDifficultyLevel; a wrong tap
			// resets the consecutive run. updateFeedback then starts the animation whose end calls
			// nextTrial.
			if (tappedID == correctAnswer) {
				numberOfCorrects++;
				nConsecutivesPerLevel++;
				numberOfCorrectsInLevel++;
				tones.ackBeep(); // sound feedback (android bip)
				updateFeedback(true);
			} else {
				numberOfErrors++;
				nConsecutivesPerLevel = 0;
				tones.nackBeep(); // sound feedback (android bip)
				updateFeedback(false);
			}
			// startTime is set when the images are shown in setNewTrial, so difTime is the
			// reaction time. For example, images shown at 10000 ms and a tap at 11350 ms give
			// 1350.
			long stopTime = System.currentTimeMillis();
			long difTime = stopTime - startTime;

			timeBetweenTaps.add(difTime);
			feedback.setVisibility(View.INVISIBLE);
		}

	};

	/**
	 * Applied after each block of 4 trials. Three or more correct raises the difficulty, none
	 * correct lowers it, and one or two leaves it unchanged. It stays within 1..3, one per table.
	 */
	private void setDifficultyLevel() {

		if (levelDifficulty != 3 && numberOfCorrectsInLevel >= 3) {
			levelDifficulty = levelDifficulty + 1;
		}

		// Both checks read the same count, so at most one of them fires. With 3 correct at
		// difficulty 2, the first check gives 3 and this one is skipped.
		if (levelDifficulty != 1 && numberOfCorrectsInLevel < 1) {

			levelDifficulty = levelDifficulty - 1;
		}
	}

	/**
	 * Advances the test after each feedback animation, and once from start(). Start leaves nTrial
	 * and level at 0, so trial 1 runs at level 1 and trial 4 at level 4. The next call closes the
	 * block, resets level to 0 and runs trial 5 at level 1. After trial 12, the call closes the
	 * third block and nTrial becomes 13, which setNewTrial ends.
	 */
	private void nextTrial() {
		feedback.setVisibility(View.INVISIBLE);
		if (level >= nMaxLevel) {
			// The row is built before setDifficultyLevel, so it records the difficulty the block
			// was played at. resetVariables comes last because it clears numberOfCorrectsInLevel,
			// which setDifficultyLevel reads.
			isLevelCompleted = true;
			getTestResult();

			// set levelDifficulty
			setDifficultyLevel();

			resetVariables();
		}

		nTrial++;
		level++;
		setNewTrial();
	}

	/**
	 * Clears all per-block state, including level, the used-row list and the tap times. It keeps
	 * levelDifficulty, nTrial and the whole-test totals; Start resets those separately.
	 */
	private void resetVariables() {
		// Reset score per level
		nConsecutivesPerLevel = 0;
		numberOfCorrectsInLevel = 0;

		// Reset variables by trial
		numberOfCorrects = 0;
		numberOfErrors = 0;
		numberOfTimeOuts = 0;
		lastTypes = new ArrayList<Integer>();
		timeBetweenTaps = new ArrayList<Long>();

		// Reset values for a new exercise
		level = 0;
		currentSerie = -1;
		indexCorrect = -1;
		element = -1;
		options = new int[5];
		timeBetweenTaps = new ArrayList<Long>();
		numberOfCorrects = 0;
		numberOfErrors = 0;
		numberOfTimeOuts = 0;
		lastTypes = new ArrayList<Integer>();
		correctAnswer = -1;
		isLevelCompleted = false;
	}

	/**
	 * Called from onPause and onResume; it only sets nTrial back to zero.
	 */
	private void restart() {
		// Reset values to repeat trial
		nTrial = 0;
	}

	/**
	 * Draws a row 0..9 that is not yet in lastTypes, retrying by recursion on a repeat; a block
	 * uses at most four rows, so six always remain free. The row is recorded only when the list
	 * holds exactly level - 1 entries, one per earlier trial of the block; otherwise currentSerie
	 * keeps its old value.
	 */
	private void setRandomSerie() {
		Random random = new Random();
		int type = random.nextInt(10);
		if (lastTypes.contains(type)) {
			setRandomSerie();
		} else {
			if (lastTypes.size() == level - 1) {
				lastTypes.add(type);
				currentSerie = type;
			}

		}
	}

	/**
	 * Copies the chosen row of the table for the current difficulty, records column 0 as the
	 * answer, and shuffles the copy so the answer lands on a random button. currentSerie must
	 * already be set.
	 */
	private void setElements() {
		if (levelDifficulty == 1) { // level 1
			correctAnswer = level1[currentSerie][0];
			options = new int[] { level1[currentSerie][0],
					level1[currentSerie][1], level1[currentSerie][2],
					level1[currentSerie][3], level1[currentSerie][4] };
			shuffleArray(options);
		}
		if (levelDifficulty == 2) { // level 2
			correctAnswer = level2[currentSerie][0];
			options = new int[] { level2[currentSerie][0],
					level2[currentSerie][1], level2[currentSerie][2],
					level2[currentSerie][3], level2[currentSerie][4] };
			shuffleArray(options);
		}

		if (levelDifficulty == 3) { // level3 
			correctAnswer = level3[currentSerie][0];
			options = new int[] { level3[currentSerie][0],
					level3[currentSerie][1], level3[currentSerie][2],
					level3[currentSerie][3], level3[currentSerie][4] };
			shuffleArray(options);
		}
	}

	/**
	 * indexCorrect is found before the buttons are filled; button k gets options[k-1] as its
	 * background.
	 */
	private void putElements() {
		findOptionCorrectIndex();
		// Put options into buttons (5)
		buttonOption1.setBackgroundResource(options[0]);
		buttonOption1.setVisibility(View.VISIBLE);
		buttonOption2.setBackgroundResource(options[1]);
		buttonOption2.setVisibility(View.VISIBLE);
		buttonOption3.setBackgroundResource(options[2]);
		buttonOption3.setVisibility(View.VISIBLE);
		buttonOption4.setBackgroundResource(options[3]);
		buttonOption4.setVisibility(View.VISIBLE);
		buttonOption5.setBackgroundResource(options[4]);
		buttonOption5.setVisibility(View.VISIBLE);
	}

	/**
	 * Scans options for the answer's drawable; if a drawable appeared twice, the last matching
	 * position would win.
	 */
	private void findOptionCorrectIndex() {

		for (int i = 0; i < options.length; i++) {
			if (options[i] == correctAnswer) {
				indexCorrect = i;
			}
		}
	}

	/**
	 * Shows progress over the whole test; for example, trial 5 shows the level label, a colon,
	 * then 5/12.
	 */
	private void setLevelText() {
		tvLevel.setText(getString(R.string.level) + ": " + nTrial + "/"
				+ nMaxTrials);
		tvLevel.setVisibility(View.VISIBLE);
	}

	/**
	 * Fisher-Yates shuffle in place: step i swaps array[i] with a random position in i..len-1. For
	 * len 5 at i = 3, Math.random()*2 becomes 0 or 1 after the cast, so the swap target is
	 * position 3 or 4.
	 */
	private static void shuffleArray(int[] array) {
		int len = array.length;
		for (int i = 0; i < len; i++) {
			int randomPosition = (int) (Math.random() * (len - i)) + i;
			int temp = array[i];
			array[i] = array[randomPosition];
			array[randomPosition] = temp;
		}
	}

	/**
	 * Ends the test once nTrial passes 12, writing the file if storage is on. Otherwise it waits
	 * 250 ms, then picks the row, fills the buttons, stamps startTime and starts the 15 s timer.
	 * That order matters: putElements needs the options from setElements, and the timing starts
	 * from display.
	 */
	private void setNewTrial() {

		if (nTrial > nMaxTrials) {
			if (preferences.getCognitiveStorage()) {  
				writeFile(getFilenameExercise(), header, "cognitive", "", "");
				resultsWritten = true;
			} 
			finishTest();
			return;
		}

		timer = new CountDownTimer(TIME_MILLISECONDS_TRANSITIONS,
				TIME_MILLISECONDS_TRANSITIONS) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				int i = levelDifficulty;
				setLevelText();
				setRandomSerie();
				setElements();
				putElements();

				startTime = System.currentTimeMillis(); 
				initCountdown();
			}
		}.start();
	}

	/**
	 * Cancels any earlier reaction timer so only one runs. The interval equals the duration, so
	 * only onFinish does any work.
	 */
	private void initCountdown() {
		if (trialTimer != null) {
			trialTimer.cancel();
		}
		trialTimer = new CountDownTimer(MAX_REACTION_TRIAL_TIME,
				MAX_REACTION_TRIAL_TIME) {
			@Override
			public void onTick(long millisUntilFinished) {

			}

			@Override
			public void onFinish() {
				// A timeout counts like a wrong answer, with the full 15000 ms as its reaction
				// time, then plays the same feedback animation, whose end moves to the next trial.
				numberOfTimeOuts++;
				nConsecutivesPerLevel = 0;
				timeBetweenTaps.add((long) MAX_REACTION_TRIAL_TIME);

				tones.nackBeep(); // sound feedback (android bip)
				updateFeedback(false);

				feedback.setVisibility(View.INVISIBLE);
			}
		}.start();
	}

	/**
	 * Chooses the tick or the cross, plays the tone and starts the shared animation; the
	 * animation's listener handles the reveal and the advance.
	 */
	private void updateFeedback(boolean result) {
		feedback.setVisibility(View.INVISIBLE);
		// Put image feedback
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

	/**
	 * Shows the end screen. The calls must run in this order: getFeedbackImage reads the last and
	 * best scores, getFeedbackMessage then overwrites the bests, and updateLastResults finally
	 * stores this test as the last. Moving any of them changes what the others compare against.
	 */
	private void finishTest() {
		try {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
			}
			if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				setContentView(R.layout.activity_end_test);
			} else {
				setContentView(R.layout.activity_end_cognitive);
			}
			ImageView image = (ImageView) findViewById(R.id.imgInstruction);
			image.setBackgroundResource(getFeedbackImage());

			TextView feedback = (TextView) findViewById(R.id.tvFinalMessage);
			feedback.setText(getFeedbackMessage());
			Utilities.setFont(feedback, "Montserrat-Light.ttf", this);

			updateLastResults();

			Button again = (Button) findViewById(R.id.buttonNewOrNextTest);
			again.setText(R.string.buttonRepeatTestMessage);
			Utilities.setFont(again, "Montserrat-Light.ttf", this);
			// Repeat restarts this activity with the same isScheduled extra, so checkIsScheduled
			// finds it.
			again.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getApplicationContext(),
							LookForTheDifferentTest.class);
					intent.putExtra("isScheduled", isScheduled);
					startActivity(intent);
					finish();
				}
			});

			Button exit = (Button) findViewById(R.id.buttonEndExit);
			exit.setText(R.string.buttonNewTestMessage);
			Utilities.setFont(exit, "Montserrat-Light.ttf", this);
			// Exit goes to the recommendations screen for a scheduled test, and to the exercise
			// list otherwise.
			exit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent;
					if (isScheduled) {
						intent = new Intent(getApplicationContext(),
								RecommendationsActivity.class);
					} else {
						intent = new Intent(getApplicationContext(),
								ExercisesActivity.class);
					}
					startActivity(intent);
					finish();
				}
			});
		} catch (Exception ex) {
			Log.v(LOGGER_TAG, "Exception finishing activity: " + ex.toString());
		}
	}

	/**
	 * Adds the block's counts to the test totals, counting timeouts as errors, and copies every
	 * block time into totalTimes.
	 */
	private void updateTotalResults() {
		totalCorrect += numberOfCorrects;
		totalErrors += numberOfErrors + numberOfTimeOuts;
		for (Long i : timeBetweenTaps) {
			double d = (double) i;
			totalTimes.add(d);
		}
	}

	/**
	 * Builds one CSV row for the current block, in header order: time, difficulty, block counts,
	 * then the mean, standard deviation, max and min of the block's reaction times to two
	 * decimals, then three flags. The totals are updated first, and the row is added to the
	 * inherited results list.
	 */
	private void getTestResult() {
		// Update total results
		updateTotalResults();

		// Max, Min, Mean and STD
		double[] values = new double[timeBetweenTaps.size()];
		for (int i = 0; i < timeBetweenTaps.size(); i++) {
			values[i] = timeBetweenTaps.get(i);
		}

		Statistics stats = new Statistics(values);

		StringBuilder sb = new StringBuilder();
		// Timestamp with milliseconds and a zone offset.
		String sCurrentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ")
				.format(Calendar.getInstance().getTime());
		// Locale.ENGLISH keeps a dot as the decimal separator, so a comma in a number cannot be
		// confused with a column separator.
		String mean = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
		String sTime = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
		String sTimeMax = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
		String sTimeMin = String.format(Locale.ENGLISH, "%.2f", stats.getMin());

		sb.append(sCurrentTime + ", ");
		sb.append(Integer.toString(levelDifficulty) + ", ");
		sb.append(Integer.toString(numberOfCorrects) + ", ");
		sb.append(Integer.toString(numberOfErrors) + ", ");
		sb.append(Integer.toString(numberOfTimeOuts) + ", ");
		sb.append(mean + ", ");
		sb.append(sTime + ", ");
		sb.append(sTimeMax + ", ");
		sb.append(sTimeMin + ", ");
		sb.append(Boolean.toString(isMusic) + ", ");
		sb.append(Boolean.toString(isLevelCompleted) + ", ");
		sb.append(Boolean.toString(isScheduled) + "\r\n");

		results.add(String.valueOf(sb));
	}

	/**
	 * Builds the name as C6_, then a timestamp to the second with underscores, then
	 * _LookForTheDifferentTest.csv; two calls in the same second give the same name.
	 */
	private String getFilenameExercise() {
		String sCurrentTime = new SimpleDateFormat(
				"yyyy_MM_dd_HH_mm_ss").format(Calendar.getInstance()
				.getTime());
		String filename = "C6_" + sCurrentTime + "_" + test;
		return filename;
	}

	/**
	 * Defaults to the clap. It becomes the diploma if any total beats the last stored result (more
	 * correct, fewer errors or lower mean time), and the award if any total beats the stored best,
	 * overriding the diploma; ties do not count. For example, 10 correct against a last of 9 and a
	 * best of 11 gives the diploma.
	 */
	private int getFeedbackImage() {
		Integer code = R.drawable.clap;
		double[] values = new double[totalTimes.size()];
		for (int i = 0; i < totalTimes.size(); i++) {
			values[i] = totalTimes.get(i);
		}
		float lastMRT = (float) new Statistics(values).getMean();

		if (totalCorrect > preferences.getLastCorrectResultC6()
				|| totalErrors < preferences.getLastErrorsResultC6()
				|| lastMRT < preferences.getLastMRTResultC6()) {
			code = R.drawable.icon_diploma;
		}

		if (totalCorrect > preferences.getBestCorrectResultC6()
				|| totalErrors < preferences.getBestErrorsResultC6()
				|| lastMRT < preferences.getBestMRTResultC6()) {
			code = R.drawable.icon_award;
		}
		return code;
	}

	/**
	 * Picks the end text and updates the stored bests. Beating the last result gives the new-best
	 * message. Any total at least equal to its best, ties included, is saved as the new best and
	 * switches to the record message. Each measure is checked and saved on its own.
	 */
	private String getFeedbackMessage() {
		String result = getResources().getString(R.string.endTestMessage);
		double[] values = new double[totalTimes.size()];
		for (int i = 0; i < totalTimes.size(); i++) {
			values[i] = totalTimes.get(i);
		}
		float lastMRT = (float) new Statistics(values).getMean();

		if (totalCorrect > preferences.getLastCorrectResultC6()
				|| totalErrors < preferences.getLastErrorsResultC6()
				|| lastMRT < preferences.getLastMRTResultC6()) {
			result = getResources().getString(R.string.feedback_newBestResult);
		}

		if (totalCorrect >= preferences.getBestCorrectResultC6()) {
			preferences.setBestCorrectResultC6(totalCorrect);
			result = getResources().getString(R.string.feedback_newRecord);
		}
		if (totalErrors <= preferences.getBestErrorsResultC6()) {
			preferences.setBestErrorsResultC6(totalErrors);
			result = getResources().getString(R.string.feedback_newRecord);
		}
		if (lastMRT <= preferences.getBestMRTResultC6()) {
			preferences.setBestMRTResultC6(lastMRT);
			result = getResources().getString(R.string.feedback_newRecord);
		}
		return result;
	}

	/**
	 * Stores this test's totals and mean reaction time as the last result, for the next run's
	 * comparisons.
	 */
	private void updateLastResults() {
		preferences.setLastCorrectResultC6(totalCorrect);
		preferences.setLastErrorsResultC6(totalErrors);
		double[] values = new double[totalTimes.size()];
		for (int i = 0; i < totalTimes.size(); i++) {
			values[i] = totalTimes.get(i);
		}
		Statistics stats = new Statistics(values);
		preferences.setLastMRTResultC6((float) stats.getMean());
	}

	/**
	 * Picks a random name from Constants.Music.cognitiveMusic and resolves it with getIdentifier
	 * with no default type, so each name must carry its resource type. Any current player is
	 * released before the new one is created, looping at half volume.
	 */
	private void playSong() {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();

		}
		String[] songs = Constants.Music.cognitiveMusic;
		Random rn = new Random();
		int randomIndex = rn.nextInt(songs.length);
		String song = songs[randomIndex];
		mediaPlayer.release();
		mediaPlayer = MediaPlayer.create(
				this,
				getResources().getIdentifier(song, null, getPackageName()));
		mediaPlayer.setLooping(true);
		mediaPlayer.setVolume(0.5f, 0.5f);
		mediaPlayer.start();
	}

	/**
	 * Builds one marker per page, filled for the current page and hollow for the others; two pages
	 * at position 1 give a hollow marker, then a filled one.
	 */
	private void setDots(int position) {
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
	 * Only pages 0 and 1 have speech; any other position does nothing.
	 */
	private void setVoiceMessages(int position) {
		if (position == 0) {
			speak.silence();
			speak.speakFlush(getResources().getString(
					R.string.cognitiveTest6_instruction1));
		}
		if (position == 1) {
			speak.silence();
			speak.speakFlush(getResources().getString(
					R.string.cognitiveTest6_instruction2));
		}
	}

	/**
	 * Serves the prebuilt fragments list, so the pager shows pages in list order.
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

	private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {

		// Keeps the dots, arrows and speech in line with the selected page. Reaching the last page
		// for the first time sets the viewed flag in Preferences and enables Start, which stays
		// enabled on later visits.
		@Override
		public void onPageSelected(int position) {
			setDots(position);
			currentInstructionPosition = position;
			setVoiceMessages(position);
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

			if (!preferences.getInstructionsC6Viewed()) {
				if (position == fragments.size() - 1) {
					preferences.setInstructionsC6Viewed(true);
					buttonStart.setEnabled(true);
					buttonStart.setTextColor(getResources().getColor(
							R.color.White));
					Utilities.setFont(buttonStart,
							"Montserrat-Light.ttf",
							getAssets());
					buttonStart.setBackgroundResource(R.drawable.shape_button);
				}
			}
			if (!preferences.getInstructionsC6Viewed()) {
				if (position == fragments.size() - 1) {
					preferences.setInstructionsC6Viewed(true);
					buttonStart.setEnabled(true);
					buttonStart.setTextColor(getResources().getColor(
							R.color.White));
					Utilities.setFont(buttonStart,
							"Montserrat-Light.ttf",
							getAssets());
					buttonStart.setBackgroundResource(R.drawable.shape_button);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * onResume and onPause both cancel the reaction timer, stop music and reset nTrial to zero;
	 * onResume also runs when the activity first appears, before Start.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (trialTimer != null) {
			trialTimer.cancel();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		restart();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (trialTimer != null) {
			trialTimer.cancel();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		restart();
	}

	/**
	 * Cancels the timer, shuts down speech, then releases the player and drops its reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trialTimer != null) {
			trialTimer.cancel();
		}
		if (speak != null) {
			speak.shutdown();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (speak != null) {
			speak.shutdown();
		}
		if (tones != null) {
			tones.stopTone();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}

		// Same exit path as the in-test back button: record the partial block, write the file if
		// storage is enabled, then go to the menu with EXIT set. Once the results are written,
		// nothing is stored again.
		isLevelCompleted = false;
		// timeBetweenTaps is null until Start is pressed, so leaving from the instruction pages
		// builds no row.
		if (timeBetweenTaps != null && !resultsWritten) {
			getTestResult();
		}
		if (preferences.getCognitiveStorage() && !resultsWritten) {  
			writeFile(getFilenameExercise(), header, "cognitive", "", "");
		}

		Intent intent = null;
		if (isScheduled) {
			intent = new Intent(getApplicationContext(),
					RecommendationsActivity.class);
		} else {
			intent = new Intent(getApplicationContext(), GamesMenu.class);
		}
		// Close all views before launching main
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Add parameter to finish at main
		intent.putExtra("EXIT", true);

		startActivity(intent);
		finish();
	}

	/**
	 * Only calls the superclass; the orientation-specific layouts are chosen when setInstructions,
	 * start and finishTest run.
	 */
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {     
	      super.onConfigurationChanged(newConfig);


	}

}
