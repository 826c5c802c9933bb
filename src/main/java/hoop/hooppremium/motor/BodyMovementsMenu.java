/*
 * Shows a two-entry menu for upper and lower limb training, asks on creation whether sensors
 * should be used, and opens either SensorConnection or the matching training menu for each entry.
 * The choice is held in the shared static Constants.SensorInfo.useSensors: onCreate resets it to
 * "No", the dialog's buttons set "Yes" or "No", onClick reads it and onDestroy sets it to "".
 * Storage permissions are requested on creation. Leaving through the system back key returns to
 * ExercisesActivity with the activities above it cleared.
 */
package hoop.hooppremium.motor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Utilities;

/**
 * This class presents the body movements menu which
 * allows access to the upper and lower limb exercises.
 */

public class BodyMovementsMenu extends SoundFeedbackActivity implements View.OnClickListener {
    Button buttonBack;
    Button buttonUpperLimbs;
    Button buttonLowerLimbs;

    private boolean useSensors = false;
    private String sensorStatus = "";

    /**
     * Return codes of checkPermissions; a started request instead returns the caller's request
     * code, here 79, which differs from both.
     */
    public static final int PERMISSIONS_MISSING = -1;
    public static final int PERMISSIONS_GRANTED = 0;
    private static final int REQUEST_STORAGE_PERMISSIONS = 79;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_menu);

        // speak is the inherited speech output; it is silenced so nothing is spoken while this
        // menu opens.
        if(speak != null)
            speak.silence();

        // Only the first missing permission is requested on each call, so when both are missing
        // only READ_EXTERNAL_STORAGE is asked for here.
        checkPermissions(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, true, REQUEST_STORAGE_PERMISSIONS);


        buttonBack = (Button) findViewById(R.id.buttonBack);
        // The back button stays hidden, so in practice this menu is left only through the system
        // back key handled in onBackPressed.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ExercisesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }
        });

        buttonUpperLimbs = (Button) findViewById(R.id.buttonMenu1);
        buttonUpperLimbs.setVisibility(View.VISIBLE);
        buttonUpperLimbs.setText(R.string.upperLimbs);
        buttonUpperLimbs.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.icon_upper),
                null, null, null);
        // getDimension returns pixels as a float, and the cast to int drops any fraction before
        // the padding is applied.
        buttonUpperLimbs.setPadding(
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonUpperLimbs, "Montserrat-Light.ttf", this);

        buttonLowerLimbs = (Button) findViewById(R.id.buttonMenu2);
        buttonLowerLimbs.setVisibility(View.VISIBLE);
        buttonLowerLimbs.setText(R.string.lowerLimbs);
        buttonLowerLimbs.setCompoundDrawablesWithIntrinsicBounds(
                getResources().getDrawable(R.drawable.icon_lower),
                null, null, null);
        buttonLowerLimbs.setPadding(
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonLowerLimbs, "Montserrat-Light.ttf", this);

        //Initial sensor preference settings, then the question whether to use sensors
        Constants.SensorInfo.useSensors = "No";
        // The dialog cannot be cancelled, so it stays open until the user picks "Yes" or "No";
        // until then useSensors keeps the "No" set above.
        showDialog();

        // Listeners are attached after useSensors has been reset to "No", so clicks open the
        // training menus directly unless the dialog's "Yes" has set "Yes".
        buttonUpperLimbs.setOnClickListener(this);
        buttonLowerLimbs.setOnClickListener(this);

    }

    /**
     * Builds, shows and styles the sensor question; the chosen button writes "Yes" or "No" into
     * Constants.SensorInfo.useSensors, which onClick reads later.
     */
    public void showDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog
                .setMessage(getResources().getString(R.string.popupMessage_text))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.popupMessage_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                Constants.SensorInfo.useSensors = "Yes";

                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.popupMessage_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                Constants.SensorInfo.useSensors = "No";

                                dialog.cancel();
                            }
                        });
        AlertDialog alertDlg = alertDialog.create();
        alertDlg.show();

        // The message view and the dialog's buttons exist only after show(), so all styling must
        // follow alertDlg.show() or these lookups return null.
        TextView textView = (TextView) alertDlg.findViewById(android.R.id.message);
        // getDimension returns pixels, so the sizes are set in pixel units.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_text_size));

        Button bPositive = alertDlg.getButton(AlertDialog.BUTTON_POSITIVE);
        Button bNegative = alertDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        bPositive.setTextColor(getResources().getColor(R.color.hoop) );
        bNegative.setTextColor(getResources().getColor(R.color.hoop));
        bPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_buttons_text_size));
        bNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_buttons_text_size));

        //Font
        Utilities.setFont(textView,"Montserrat-Light.ttf",this);
        Utilities.setFont(bPositive, "Montserrat-Light.ttf",this);
        Utilities.setFont(bNegative, "Montserrat-Light.ttf",this);

    }

    /**
     * Checks each permission in order and stops at the first one not granted. With request true it
     * asks for that single permission and returns requestCode; with request false it returns
     * PERMISSIONS_MISSING. For example, if both storage permissions are missing and request is
     * true, only READ is requested and 79 is returned. An empty array, or all permissions granted,
     * yields PERMISSIONS_GRANTED.
     */
    public static int checkPermissions(Activity activity, String[] permissions, boolean request, int requestCode) {
        for (String permission: permissions) {
            boolean isGranted = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
            if (!isGranted) {
                if (request) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                    return requestCode;
                } else {
                    return PERMISSIONS_MISSING;
                }
            }
        }

        return PERMISSIONS_GRANTED;
    }

    /**
     * Each button opens SensorConnection when the dialog set "Yes", otherwise its own training
     * menu, and adds "TYPE" as "upper" or "lower" so the started screen knows which limbs were
     * chosen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonMenu1:
                Intent intent;
                if (Constants.SensorInfo.useSensors == "Yes") {
                    intent = new Intent(this, SensorConnection.class);
                } else {
                    intent = new Intent(this, UpperLimbsTrainingMenu.class);
                }
                intent.putExtra("TYPE", "upper");
                startActivity(intent);
                break;
            case R.id.buttonMenu2:
                Intent intent2;
                if (Constants.SensorInfo.useSensors == "Yes") {
                    intent2 = new Intent(this, SensorConnection.class);
                } else {
                    intent2 = new Intent(this, LowerLimbsTrainingMenu.class);
                }
                intent2.putExtra("TYPE", "lower");
                startActivity(intent2);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the shared flag to "" means a later screen reading it sees neither "Yes" nor
        // "No" once this menu is gone.
        Constants.SensorInfo.useSensors = "";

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
        super.onBackPressed();

        if(speak != null)
            speak.shutdown();

        if(tones != null)
            tones.stopTone();

        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing ExercisesActivity, and
        // the "EXIT" extra goes along to it; finish() then closes this menu as well.
        Intent intent = new Intent(getApplicationContext(), ExercisesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

}
