/*
 * Runs a timed drum-tapping exercise in three screens: instructions, a drum screen, and an end
 * screen. The first tap on the drum button starts looping background music and a 206-second
 * countdown; each tap is counted and the gap in ms since the previous tap is stored. When the
 * countdown ends, or the user leaves early by the back button or Back key, getTestResult turns the
 * gaps into one CSV row in the inherited results list and writeFile is called with a timestamped
 * name and the header. isScheduled, read from the launching intent in onCreate, decides whether
 * leaving goes to RecommendationsActivity or ExercisesActivity.
 */
package hoop.hooppremium.drumsTraining;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.RecommendationsActivity;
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

public class FollowTheRhythm extends SoundFeedbackActivity {
    private String LOGGER_TAG = "LOGGER_TAG FollowTheRhythm:";
    private TextView tvTime, tvNumberTaps;
    private Button buttonRepeat, buttonBack;
    public static final String DECIMAL_FORMAT_TIME = "#,#00.0";
    private String test = "FollowTheRhythm.csv";
    /**
     * Column order matches the row built in getTestResult: nine comma-separated fields ending in
     * CRLF, the same line ending each row uses.
     */
    private String header = "Timestamp, number of taps, mean time between taps (ms), STD time between taps (ms), median time between taps (ms), max time between taps (ms), min time between taps (ms), level completed, is scheduled\r\n";

    /**
     * 206000 ms is 3 min 26 s; the countdown's onTick redraws the remaining time as mm:ss every
     * 100 ms.
     */
    public final int DURATION_TEST_MILLISECONDS = 206000;
    public final int REFRESH_PERIOD_MILLISECONDS = 100;
    private TextView tvTimer = null;
    /**
     * True until the first drum tap. That tap sets it false, and nothing afterwards leaves it
     * true, so music and countdown start once per activity instance.
     */
    private boolean isTest = true;
    private MediaPlayer mediaPlayer;
    private boolean isMusic = false;
    private Preferences preferences;
    /**
     * Gaps in ms between consecutive taps; null until the start button is pressed, which lets the
     * back handlers skip getTestResult when no exercise began.
     */
    private ArrayList<Double> timeBetweenTaps;
    /**
     * Wall-clock ms held as doubles; a timeLastTap of 0 marks that no tap has been recorded yet.
     */
    private double startTime, timeLastTap;
    private boolean isScheduled = false;
    private CountDownTimer sdTimer = null;
    private int numberOfTaps = 0;
    /**
     * Set true only in the countdown's onFinish; onBackPressed reads it so that leaving after the
     * end does not write a second row.
     */
    private boolean isLevelCompleted = false;

    private void infoTest() {
        try {

            setContentView(R.layout.instructions_drums);
            buttonRepeat = findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat, "Montserrat-Light.ttf", this);
            buttonRepeat.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Re-speaks the instructions, flushing any speech already in progress.
                            speak.speakFlush(getResources().getString(R.string.drum_training_instruction1));
                        }
                    });

            TextView tvTitle = (TextView) findViewById(R.id.textTitle);
            tvTitle.setText(R.string.drum_training1);
            Utilities.setFont(tvTitle, "Montserrat-Light.ttf", this);
            TextView tvInstructions = (TextView) findViewById(R.id.textInstructions);

            ImageView imgInstruction = (ImageView) findViewById(R.id.imgInstruction);
            tvInstructions.setText(getResources().getString(R.string.drum_training_instruction1));
            speak.speakFlush(getResources().getString(R.string.drum_training_instruction1));
            imgInstruction.setBackgroundResource(R.drawable.music_drum);
            Utilities.setFont(tvInstructions, "Montserrat-Light.ttf", this);

            Button buttonStart = (Button) findViewById(R.id.buttonstart);
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);

            preferences = new Preferences(this);

            buttonStart.setOnClickListener(
                    new Button.OnClickListener() {
                        public void onClick(View v) {
                            // Stops instruction speech and clears every tap value, so the drum
                            // screen starts from zero taps and an empty gap list.
                            speak.silence();
                            timeBetweenTaps = new ArrayList<Double>();
                            numberOfTaps = 0;
                            startTime = 0;
                            timeLastTap = 0;
                            isLevelCompleted = false;

                            start();
                        }
                    });
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception e: " + e.toString());
        }
    }
    private void checkIsScheduled() {
        Bundle bundle = getIntent().getExtras();
        // Going through toString accepts the extra whether it was stored as a Boolean, as
        // finishTest does, or as the text true or false. A missing extra throws here; onCreate
        // catches it after the instructions are already shown, leaving isScheduled false.
        Boolean obj = Boolean.valueOf(bundle.get("isScheduled").toString());
        isScheduled = obj;
    }

    private void start() {
        try {
            setContentView(R.layout.drum_training);

            buttonBack = (Button) findViewById(R.id.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
            buttonBack.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if (speak != null) speak.shutdown();
                            if (tones != null) tones.stopTone();
                            if (mediaPlayer != null) mediaPlayer.stop();

                            isLevelCompleted = false; //se vuelve hacia atrás. No se ha completado el nivel.
                            if (timeBetweenTaps != null) {
                                getTestResult(); //para que guarde el resultado del test en la palma del intento
                            }
                            // writeFile is given a fresh timestamped name from getFilenameExercise
                            // and the CSV header, right after the row is added to results.
                            writeFile(getFilenameExercise(), header, "drums", "", "");
                            Intent intent = null;
                            if (isScheduled) {
                                intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
                            } else {
                                intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                            }
                            // CLEAR_TOP removes activities stacked above the target if it is
                            // already in the task, so the exercise screens are not left behind it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("EXIT", true);
                            startActivity(intent);
                            finish();
                        }
                    });

            TextView tvMoves = (TextView) findViewById(R.id.tvMoves);
            tvMoves.setText(getResources().getString(R.string.drum_training_taps));
            Utilities.setFont(tvMoves, "Montserrat-Light.ttf", this);

            tvNumberTaps = (TextView) findViewById(R.id.tvNMoves);
            tvNumberTaps.setText(String.valueOf(numberOfTaps));
            Utilities.setFont(tvNumberTaps, "Montserrat-Light.ttf", this);

            tvTime = (TextView) findViewById(R.id.tvTime);
            tvTime.setText(getResources().getString(R.string.drum_training_time));
            Utilities.setFont(tvTime, "Montserrat-Light.ttf", this);

            tvTimer = (TextView) findViewById(R.id.tvTimer);
            Utilities.setFont(tvTimer, "Montserrat-Light.ttf", this);


            Button buttonDrum = (Button) findViewById(R.id.buttonDrumTap);
            // The same listener handles both the first-tap startup and the counting of every tap.
            buttonDrum.setOnClickListener(clickButton);
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    private View.OnClickListener clickButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            speak.silence();
            if (isTest) {
                if (!isMusic) {
                    playSong();
                    isMusic = true;
                }
                // startTime is taken on the first tap. restart() cancels any earlier countdown but
                // sets isTest back to true, so the next line must clear it or every tap would
                // restart the test.
                startTime = System.currentTimeMillis();
                restart();
                isTest = false;
                sdTimer = new CountDownTimer(DURATION_TEST_MILLISECONDS, REFRESH_PERIOD_MILLISECONDS) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Worked example: 125400 ms left gives 125 s, which is 2 min and 5 s
                        // remaining, shown as 02:05; single digits are zero-padded.
                        int seconds = (int) (millisUntilFinished / 1000);
                        int minutes = seconds / 60;
                        String minute_text = "";
                        if (minutes > 9) minute_text += String.valueOf(minutes);
                        else minute_text += "0" + String.valueOf(minutes);

                        seconds = seconds - (minutes * 60);
                        String second_text = "";
                        if (seconds > 9) second_text += String.valueOf(seconds);
                        else second_text = "0" + String.valueOf(seconds);

                        String minutes_and_seconds = minute_text + ":" + second_text;

                        tvTimer.setText(minutes_and_seconds);
                    }

                    @Override
                    public void onFinish() {
                        //Final del test
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            isMusic = false;
                        }
                        // Set before the row is built so its level completed column reads true.
                        isLevelCompleted = true;
                        getTestResult(); //para que guarde el resultado del test en la palma del intento
                        writeFile(getFilenameExercise(), header, "drums", "", "");
                        finishTest();
                    }
                }.start();

            }
            // The first tap is counted but records no gap, so the gap list holds one entry fewer
            // than numberOfTaps.
            numberOfTaps++;
            tvNumberTaps.setText(String.valueOf(numberOfTaps));

            double timeTap = System.currentTimeMillis();
            // The first tap only anchors timeLastTap to startTime. Example: taps at 1000, 1500 and
            // 2100 ms store gaps of 500 and 600.
            if (timeLastTap == 0) {
                timeLastTap = startTime;
            } else {
                double timeBetweenTap = timeTap - timeLastTap;
                timeBetweenTaps.add(timeBetweenTap);
                timeLastTap = timeTap;
            }
        }
    };

    private void restart() {
        try {
            if (sdTimer != null) sdTimer.cancel();
            isTest = true;
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception restarting: " + e.toString());
        }
    }

    private void getTestResult() {
        // Copies the boxed gaps into a primitive array for Statistics; all five figures below are
        // in ms.
        double[] data = new double[timeBetweenTaps.size()];
        for (int i = 0; i < timeBetweenTaps.size(); i++)
            data[i] = timeBetweenTaps.get(i).doubleValue();
        Statistics stats = new Statistics(data);

        StringBuilder sb = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        String timestamp = sdf.format(Calendar.getInstance().getTime());
        // Locale.ENGLISH forces a dot as decimal separator, so a locale comma cannot split a value
        // across two CSV columns; two decimals, e.g. 512.3456 becomes 512.35.
        String mean_time_taps = String.format(Locale.ENGLISH, "%.2f", stats.getMean());
        String std_time_taps = String.format(Locale.ENGLISH, "%.2f", stats.getStdDev());
        String median_time_taps = String.format(Locale.ENGLISH, "%.2f", stats.median());
        String max_time_taps = String.format(Locale.ENGLISH, "%.2f", stats.getMax());
        String min_time_taps = String.format(Locale.ENGLISH, "%.2f", stats.getMin());
        sb.append(timestamp + ", ")
                .append(Integer.toString(numberOfTaps) + ", ")
                .append(mean_time_taps + ", ")
                .append(std_time_taps + ", ")
                .append(median_time_taps + ", ")
                .append(max_time_taps + ", ")
                .append(min_time_taps + ", ")
                .append(Boolean.toString(isLevelCompleted) + ", ")
                .append(Boolean.toString(isScheduled) + "\r\n");
        // The row goes into the results list inherited from SoundFeedbackActivity.
        results.add(String.valueOf(sb));
    }

    private String getFilenameExercise() {
        // Builds FDT1_yyyy_MM_dd_HH_mm_ss_FollowTheRhythm.csv from the current time, so calls made
        // in different seconds give different names.
        String filename = "";
        filename += "FDT1";

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String timestamp = sdf.format(Calendar.getInstance().getTime());
        filename += "_" + timestamp;

        filename += "_" + test;
        return filename;
    }

    private String getFeedbackMessage() {
        return (getResources().getString(R.string.endTestMessage));
    }

    private int getFeedbackImage() {
        // Returns the clap drawable whatever the taps were.
        Integer imageToLoad = R.drawable.clap;
        double[] data = new double[timeBetweenTaps.size()];
        return imageToLoad;
    }

    private void finishTest() {
        try {
            setContentView(R.layout.activity_end_test);
            ImageView image = (ImageView) findViewById(R.id.imgInstruction);
            image.setBackgroundResource(getFeedbackImage());

            TextView tvFinalMessage = (TextView) findViewById(R.id.tvFinalMessage);
            tvFinalMessage.setText(getFeedbackMessage());
            Utilities.setFont(tvFinalMessage, "Montserrat-Light.ttf", this);

            // Repeat launches a new FollowTheRhythm and passes isScheduled on, since the new
            // instance reads it in checkIsScheduled; finish() then destroys this one, and
            // onDestroy releases its player.
            Button buttonRepeatTest = (Button) findViewById(R.id.buttonNewOrNextTest);
            buttonRepeatTest.setText(R.string.buttonRepeatTestMessage);
            Utilities.setFont(buttonRepeatTest, "Montserrat-Light.ttf", this);
            buttonRepeatTest.setOnClickListener(
                    new Button.OnClickListener() {
                        public void onClick(View v) {
                            Intent intent = new Intent(getApplicationContext(), FollowTheRhythm.class);
                            intent.putExtra("isScheduled", isScheduled);
                            startActivity(intent);
                            finish();
                        }
                    });
            Button buttonEndTest = (Button) findViewById(R.id.buttonEndExit);
            buttonEndTest.setText(R.string.buttonNewTestMessage);
            Utilities.setFont(buttonEndTest, "Montserrat-Light.ttf", this);
            buttonEndTest.setOnClickListener(
                    new Button.OnClickListener() {
                        public void onClick(View v) {
                            // Unlike the back paths, this navigation sets no CLEAR_TOP flag and no
                            // EXIT extra.
                            Intent intent = null;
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

    private void playSong() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        String[] drumsMusic = Constants.Music.drumsMusic;
        // Picks one song at random from the configured drum list.
        String nameSong = drumsMusic[new Random().nextInt(drumsMusic.length)];
        //Se libera el media player
        mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(this, getResources().getIdentifier(nameSong, null, getPackageName()));
        mediaPlayer.setLooping(true); //set the player to be looping, In case we want loop continuously. so we use this method
        mediaPlayer.setVolume(0.5f, 0.5f); //set the volume to the player
        mediaPlayer.start(); //start the media player
    }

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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (speak != null) speak.shutdown();
        // Cancelling stops onFinish from firing after the activity is gone; the player is then
        // released and nulled so it is not reused.
        if (sdTimer != null) sdTimer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back writes a row marked not completed, unless the test already finished, then returns
        // to recommendations or exercises depending on isScheduled.
        super.onBackPressed();
        if (speak != null) speak.shutdown();
        if (tones != null) tones.stopTone();
        if (!isLevelCompleted) {
            isLevelCompleted = false; //se vuelve hacia atrás. No se ha completado el nivel.
            // timeBetweenTaps is null if Back comes before the start button, so no row is built,
            // though writeFile is still called.
            if (timeBetweenTaps != null) {
                getTestResult(); //para que guarde el resultado del test en la palma del intento
            }
            writeFile(getFilenameExercise(), header, "drums", "", "");
        }
        Intent intent = null;
        if (isScheduled) {
            intent = new Intent(getApplicationContext(), RecommendationsActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), ExercisesActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }
}
