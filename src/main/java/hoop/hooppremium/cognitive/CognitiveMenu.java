/*
 * Shows the menu of cognitive tests. On creation it silences the inherited speech output, asks for
 * external storage read and write access, and sets up seven labelled test buttons plus a back
 * button. The seven test buttons share this activity as their click listener, and onClick picks
 * the test activity to start from the clicked view's id, passing isScheduled as false each time.
 * The back button and the system back key both leave for GamesMenu with CLEAR_TOP and an EXIT
 * extra, then finish this screen. checkPermissions is a static helper that any activity can call,
 * and it stops at the first permission that is not granted.
 */
package hoop.hooppremium.cognitive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class CognitiveMenu extends SoundFeedbackActivity implements View.OnClickListener {

    /**
     * These are return codes of checkPermissions. When a missing permission is actually requested,
     * the caller gets the request code instead of either of them.
     */
    public static final int PERMISSIONS_MISSING = -1;
    public static final int PERMISSIONS_GRANTED = 0;

    Button buttonToL, buttonRotatedDrum, buttonCompleteTheSerie, buttonGuessTheColor, buttonFindTheCouple, buttonLookForTheDifference, buttonFollowTheHand;
    Button buttonBack;

    /**
     * This request code is sent with the storage permission request so that the permission result
     * can be matched back to this request.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 79;

    @Override
    public void onClick(View v) {
        // buttonMenu1 to buttonMenu7 are generic slots in options_menu. The label onCreate gives
        // each slot must stay in step with the activity its case starts here.
        switch (v.getId()) {
            case R.id.buttonMenu1:
                Intent i1 = new Intent(getApplicationContext(), TowersOfLondonTest.class);
                i1.putExtra("isScheduled", false);
                startActivity(i1);
                break;
            case R.id.buttonMenu2:
                Intent i2 = new Intent(getApplicationContext(), RotatedDrumTest.class);
                i2.putExtra("isScheduled", false);
                startActivity(i2);
                break;
            case R.id.buttonMenu3:
                Intent i3 = new Intent(getApplicationContext(), CompleteTheSerieTest.class);
                i3.putExtra("isScheduled", false);
                startActivity(i3);
                break;
            case R.id.buttonMenu4:
                Intent i4 = new Intent(getApplicationContext(), GuessTheColourTest.class);
                i4.putExtra("isScheduled", false);
                startActivity(i4);
                break;
            case R.id.buttonMenu5:
                Intent i5 = new Intent(getApplicationContext(), FindTheCoupleTest.class);
                i5.putExtra("isScheduled", false);
                startActivity(i5);
                break;
            case R.id.buttonMenu6:
                Intent i6 = new Intent(getApplicationContext(), LookForTheDifferentTest.class);
                i6.putExtra("isScheduled", false);
                startActivity(i6);
                break;
            case R.id.buttonMenu7:
                Intent i7 = new Intent(getApplicationContext(), FollowTheHandTest.class);
                i7.putExtra("isScheduled", false);
                startActivity(i7);
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_menu);

        // speak is inherited from SoundFeedbackActivity and is checked for null before use here.
        if (speak != null) {
            speak.silence();
        }

        //Permission to R/W external storage
        checkPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, true, REQUEST_STORAGE_PERMISSIONS);

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), GamesMenu.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Prevents back history
                i.putExtra("EXIT", true);
                startActivity(i);
                // finish removes this menu, so returning to GamesMenu does not leave this menu in
                // the back stack.
                finish();
            }

        });

        // Each of the seven test buttons gets the same visibility, the same 15/10 pixel padding
        // and the same font. Only the label resource differs.
        buttonToL = (Button) findViewById(R.id.buttonMenu1);
        buttonToL.setVisibility(View.VISIBLE);
        buttonToL.setText(R.string.towersOfLondonTest);
        buttonToL.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonToL, "Montserrat-Light.ttf", this);


        buttonRotatedDrum = (Button) findViewById(R.id.buttonMenu2);
        buttonRotatedDrum.setVisibility(View.VISIBLE);
        buttonRotatedDrum.setText(R.string.cognitiveTest2);
        buttonRotatedDrum.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonRotatedDrum, "Montserrat-Light.ttf", this);

        buttonCompleteTheSerie = (Button) findViewById(R.id.buttonMenu3);
        buttonCompleteTheSerie.setVisibility(View.VISIBLE);
        buttonCompleteTheSerie.setText(R.string.cognitiveTest3);
        buttonCompleteTheSerie.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonCompleteTheSerie, "Montserrat-Light.ttf", this);

        buttonGuessTheColor = (Button) findViewById(R.id.buttonMenu4);
        buttonGuessTheColor.setVisibility(View.VISIBLE);
        buttonGuessTheColor.setText(R.string.cognitiveTest4);
        buttonGuessTheColor.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonGuessTheColor, "Montserrat-Light.ttf", this);

        buttonFindTheCouple = (Button) findViewById(R.id.buttonMenu5);
        buttonFindTheCouple.setVisibility(View.VISIBLE);
        buttonFindTheCouple.setText(R.string.cognitiveTest5);
        buttonFindTheCouple.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonFindTheCouple, "Montserrat-Light.ttf", this);

        buttonLookForTheDifference = (Button) findViewById(R.id.buttonMenu6);
        buttonLookForTheDifference.setVisibility(View.VISIBLE);
        buttonLookForTheDifference.setText(R.string.cognitiveTest6);
        buttonLookForTheDifference.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonLookForTheDifference, "Montserrat-Light.ttf", this);

        buttonFollowTheHand = (Button) findViewById(R.id.buttonMenu7);
        buttonFollowTheHand.setVisibility(View.VISIBLE);
        buttonFollowTheHand.setText(R.string.cognitiveTest7);
        buttonFollowTheHand.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonFollowTheHand, "Montserrat-Light.ttf", this);

        // All seven buttons share this activity's onClick, which tells them apart by view id.
        buttonToL.setOnClickListener(this);
        buttonRotatedDrum.setOnClickListener(this);
        buttonCompleteTheSerie.setOnClickListener(this);
        buttonGuessTheColor.setOnClickListener(this);
        buttonFindTheCouple.setOnClickListener(this);
        buttonLookForTheDifference.setOnClickListener(this);
        buttonFollowTheHand.setOnClickListener(this);
    }

    /**
     * Checks the permissions in array order and returns at the first one not granted. If
     * requestMissing is true, it asks the system for that single permission and returns
     * permissionsID; otherwise it returns PERMISSIONS_MISSING. It returns PERMISSIONS_GRANTED only
     * when every entry is granted or the array is empty. Example from onCreate: READ is granted
     * and WRITE is missing, so only WRITE is requested and 79 is returned. Permissions after the
     * first missing one are left for a later call.
     */
    public static int checkPermissions(Activity activityContext, String[] permissions, boolean requestMissing, int permissionsID) {
        for (String s : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activityContext, s);
            boolean hasPermission = (permissionCheck == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                if (requestMissing) {
                    // Requests only the first missing permission
                    ActivityCompat.requestPermissions(activityContext, new String[]{s}, permissionsID);
                    return permissionsID;
                } else {
                    return PERMISSIONS_MISSING;
                }
            }
        }

        return PERMISSIONS_GRANTED;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        speak.shutdown();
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
    public void onBackPressed() {
        // After the default back handling runs, it stops any remaining speech and tone output and
        // then sends the user to GamesMenu.
        super.onBackPressed();

        if (speak != null)
            speak.shutdown();

        if (tones != null) {
            tones.stopTone();
        }

        Intent i = new Intent(getApplicationContext(), GamesMenu.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Prevents back history
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }

}
