/*
 * Shows a menu of seven cognitive tests and five smart games, and starts the chosen one as a new
 * activity. onCreate binds each button from the layout and collects the twelve launch buttons into
 * the buttons list through addButtons. It then gives each of them the same font, makes it visible
 * and sets this activity as its click listener, so onClick maps the clicked view id to the
 * activity class to launch. On creation it also asks, one permission at a time, for external
 * storage read and write access through checkPermissions. Pressing back stops speech and tones and
 * returns to ExercisesActivity with the activities above it cleared.
 */
package hoop.hooppremium;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hoop.hooppremium.cognitive.CompleteTheSerieTest;
import hoop.hooppremium.cognitive.FindTheCoupleTest;
import hoop.hooppremium.cognitive.FollowTheHandTest;
import hoop.hooppremium.cognitive.GuessTheColourTest;
import hoop.hooppremium.cognitive.LookForTheDifferentTest;
import hoop.hooppremium.cognitive.RotatedDrumTest;
import hoop.hooppremium.cognitive.TowersOfLondonTest;
import hoop.hooppremium.smartgames.MastermindGame;
import hoop.hooppremium.smartgames.PairsGame;
import hoop.hooppremium.smartgames.SudokuActivity;
import hoop.hooppremium.smartgames.WordSearchGame;
import hoop.hooppremium.smartgames.puzzle.PuzzleActivity;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

import java.util.ArrayList;

public class GamesMenu extends SoundFeedbackActivity implements View.OnClickListener{

    /**
     * Filled by addButtons during onCreate so that a single loop can style and wire every launch
     * button. The back button is not in it, so it keeps its own listener and hidden state.
     */
    ArrayList<Button> buttons = new ArrayList<Button>();

    //BUTTONS
    Button buttonCompleteTheSerie;
    Button buttonToL;
    Button buttonRotatedDrum;
    Button buttonFollowTheHand;
    Button buttonGuessTheColor;
    Button buttonFindTheCouple;
    Button buttonLookForTheDifference;
    Button buttonPuzzle;
    Button buttonSudoku;
    Button buttonWords;
    Button buttonMastermind;
    Button buttonPairs;
    Button buttonBack;

    /**
     * Return values of checkPermissions. A caller can only tell them apart from a real request
     * code when the code passed is neither 0 nor -1; here it is 79.
     */
    public static final int PERMISSIONS_GRANTED = 0; // Constant Value: 0
    public static final int PERMISSIONS_MISSING = -1; // Constant Value: -1
    /**
     * Request code handed through checkPermissions to the system permission request, which reports
     * the same value back with its result.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 79;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainings_menu);
        // speak is inherited from SoundFeedbackActivity and may be null at this point, so it is
        // checked before use.
        if(speak != null){
            speak.silence();
        }

        // With ask set to true, only the first ungranted permission of the two is requested, and
        // the return value is ignored. Example: if neither is granted, only READ_EXTERNAL_STORAGE
        // is requested and 79 is returned, so write access is asked for only on a later call.
        checkPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, true, REQUEST_STORAGE_PERMISSIONS);

        //ASSIGN BUTTONS
        buttonBack = (Button)findViewById(R.id.buttonBack);
        // The listener below is still attached, but a GONE view can't be clicked, so leaving this
        // screen goes through onBackPressed, which performs the same navigation.
        buttonBack.setVisibility(View.GONE); //remove back button
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings back an existing ExercisesActivity by removing the activities
                // above it. EXIT=true is passed along for that activity to read.
                Intent i = new Intent(getApplicationContext(), ExercisesActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
                finish();
            }

        });

        LinearLayout llcognitive = (LinearLayout)findViewById(R.id.llcognitive);
        LinearLayout llsmartgames = (LinearLayout)findViewById(R.id.llsmartgames);
        // Both sections and their headings are forced visible, whatever the layout declares for
        // them.
        llcognitive.setVisibility(View.VISIBLE);
        llsmartgames.setVisibility(View.VISIBLE);

        TextView tvcognitive = (TextView)findViewById(R.id.tvcognitive);
        TextView tvsmartgames = (TextView)findViewById(R.id.tvsmartgames);
        tvcognitive.setVisibility(View.VISIBLE);
        tvsmartgames.setVisibility(View.VISIBLE);

        Utilities.setFont(tvcognitive, "Montserrat-Light.ttf", this);
        Utilities.setFont(tvsmartgames, "Montserrat-Light.ttf", this);


        // Cognitive buttons use ids C1 to C7 and smart-game buttons use SG1 to SG5. onClick
        // switches on these same ids, so renaming an id means changing both places.
        buttonToL = (Button)findViewById(R.id.buttonC1);
        buttonRotatedDrum = (Button)findViewById(R.id.buttonC2);
        buttonCompleteTheSerie = (Button)findViewById(R.id.buttonC3);
        buttonGuessTheColor = (Button)findViewById(R.id.buttonC4);
        buttonFindTheCouple = (Button)findViewById(R.id.buttonC5);
        buttonLookForTheDifference = (Button)findViewById(R.id.buttonC6);
        buttonFollowTheHand = (Button)findViewById(R.id.buttonC7);

        buttonPuzzle = (Button)findViewById(R.id.buttonSG1);
        buttonSudoku = (Button)findViewById(R.id.buttonSG2);
        buttonWords = (Button)findViewById(R.id.buttonSG3);
        buttonPairs = (Button)findViewById(R.id.buttonSG4);
        buttonMastermind = (Button)findViewById(R.id.buttonSG5);

        // Must run after every findViewById above, because addButtons copies the current field
        // values. Called earlier, it would fill the list with nulls and the loop below would
        // throw.
        addButtons();

        for(Button currentButton : buttons){
            Utilities.setFont(currentButton, "Montserrat-Light.ttf", this);
            currentButton.setVisibility(View.VISIBLE);
            currentButton.setOnClickListener(this);
        }

    }

    /**
     * Appends without clearing, so running it a second time would put each button in the list
     * twice.
     */
    private void addButtons(){
        buttons.add(buttonToL);
        buttons.add(buttonRotatedDrum);
        buttons.add(buttonCompleteTheSerie);
        buttons.add(buttonGuessTheColor);
        buttons.add(buttonFindTheCouple);
        buttons.add(buttonLookForTheDifference);
        buttons.add(buttonFollowTheHand);
        buttons.add(buttonPuzzle);
        buttons.add(buttonSudoku);
        buttons.add(buttonWords);
        buttons.add(buttonPairs);
        buttons.add(buttonMastermind);
    }

    // Requests the first missing permission (if asked) and returns the request code,
    // PERMISSIONS_MISSING if not asked, or PERMISSIONS_GRANTED when all are granted
    public static int checkPermissions(Activity activity, String[] permissions, boolean ask, int requestCode) {
        // Stops at the first permission that isn't granted, so each call requests at most one. An
        // empty array returns PERMISSIONS_GRANTED.
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(activity, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                if (ask) {
                    // The request runs asynchronously, so returning requestCode only means a
                    // dialog was started, not that access was granted.
                    ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                    return requestCode;
                }
                return PERMISSIONS_MISSING;
            }
        }

        return PERMISSIONS_GRANTED;
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here fall through and do nothing. Every branch launches its activity with
        // isScheduled=false as an extra for the started screen to read.
        switch(v.getId()){
            case R.id.buttonC1:
                Intent i1 = new Intent(this, TowersOfLondonTest.class);
                i1.putExtra("isScheduled", false);
                startActivity(i1);
                break;
            case R.id.buttonC2:
                Intent i2 = new Intent(this, RotatedDrumTest.class);
                i2.putExtra("isScheduled", false);
                startActivity(i2);
                break;
            case R.id.buttonC3:
                Intent i3 = new Intent(this, CompleteTheSerieTest.class);
                i3.putExtra("isScheduled", false);
                startActivity(i3);
                break;
            case R.id.buttonC4:
                Intent i4 = new Intent(this, GuessTheColourTest.class);
                i4.putExtra("isScheduled", false);
                startActivity(i4);
                break;
            case R.id.buttonC5:
                Intent i5 = new Intent(this, FindTheCoupleTest.class);
                i5.putExtra("isScheduled", false);
                startActivity(i5);
                break;
            case R.id.buttonC6:
                Intent i6 = new Intent(this, LookForTheDifferentTest.class);
                i6.putExtra("isScheduled", false);
                startActivity(i6);
                break;
            case R.id.buttonC7:
                Intent i7 = new Intent(this, FollowTheHandTest.class);
                i7.putExtra("isScheduled", false);
                startActivity(i7);
                break;
            case R.id.buttonSG1:
                Intent i8 = new Intent(this, PuzzleActivity.class);
                i8.putExtra("isScheduled", false);
                startActivity(i8);
                break;
            case R.id.buttonSG2:
                Intent i9 = new Intent(this, SudokuActivity.class);
                i9.putExtra("isScheduled", false);
                startActivity(i9);
                break;
            case R.id.buttonSG3:
                Intent i10 = new Intent(this, WordSearchGame.class);
                i10.putExtra("isScheduled", false);
                startActivity(i10);
                break;
            case R.id.buttonSG4:
                Intent i11 = new Intent(this, PairsGame.class);
                i11.putExtra("isScheduled", false);
                startActivity(i11);
                break;

            case R.id.buttonSG5:
                Intent i12 = new Intent(this, MastermindGame.class);
                i12.putExtra("isScheduled", false);
                startActivity(i12);
                break;

        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        speak.shutdown();
    }
    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        // Default back handling runs first. Then speech and any tone are stopped, and
        // ExercisesActivity is relaunched with the same flags and EXIT extra as the back button's
        // listener uses.
        super.onBackPressed();
        if(speak != null){
            speak.shutdown();
        }
        if(tones != null){
            tones.stopTone();
        }
        Intent i = new Intent(getApplicationContext(), ExercisesActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
}
