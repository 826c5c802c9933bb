/*
 * Lets the user turn storage on or off for motor, finger-tapping and cognitive data, with one
 * Switch per kind kept in step with a Preferences flag. Each switch is first set from its stored
 * value and only then given a listener, which writes each later toggle straight back to
 * Preferences, so there is no separate save step. showDialog builds a styled yes/no dialog whose
 * buttons both just close it. Back, by button or system key, clears back to ManageDataActivity and
 * finishes this screen.
 */
package hoop.hooppremium;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class StorageDataActivity extends SoundFeedbackActivity implements View.OnClickListener {

    private Button buttonBack;

    /**
     * Created in onCreate and used by all three switch listeners, so it reads and writes the
     * storage flags for the life of the screen.
     */
    private Preferences preferences;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                startActivity(new Intent(StorageDataActivity.this, ManageDataActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.storage_data);

        preferences = new Preferences(this);

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        TextView tvStorage = (TextView) findViewById(R.id.tvStorage);
        tvStorage.setText(R.string.storage);
        Utilities.setFont(tvStorage, "Montserrat-Light.ttf", this);

        TextView tvMotor = (TextView) findViewById(R.id.tvMotor);
        tvMotor.setText(R.string.motor_data);
        Utilities.setFont(tvMotor, "Montserrat-Light.ttf", this);

        final Switch swMotor = (Switch) findViewById(R.id.swMotor);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not trigger a write.
        swMotor.setChecked(preferences.getMotorStorage());
        swMotor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The listener reads the switch itself rather than the b argument. Both hold the
                // new state, so a switch turned on stores true and a switch turned off stores
                // false.
                if (swMotor.isChecked()) preferences.setMotorStorage(true);
                else preferences.setMotorStorage(false);
            }
        });

        TextView tvFingertapping = (TextView) findViewById(R.id.tvFingertappping);
        tvFingertapping.setText(R.string.fingertapping_data);
        Utilities.setFont(tvFingertapping, "Montserrat-Light.ttf", this);

        final Switch swFingertapping = (Switch) findViewById(R.id.swFingertapping);
        swFingertapping.setChecked(preferences.getFingertappingStorage());
        swFingertapping.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (swFingertapping.isChecked()) preferences.setFingertappingStorage(true);
                else preferences.setFingertappingStorage(false);
            }
        });

        TextView tvCognitive = (TextView) findViewById(R.id.tvCognitive);
        tvCognitive.setText(R.string.cognitive_data);
        Utilities.setFont(tvCognitive, "Montserrat-Light.ttf", this);

        final Switch swCognitive = (Switch) findViewById(R.id.swCognitive);
        swCognitive.setChecked(preferences.getCognitiveStorage());
        swCognitive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (swCognitive.isChecked()) preferences.setCognitiveStorage(true);
                else preferences.setCognitiveStorage(false);
            }
        });


        buttonBack.setOnClickListener(StorageDataActivity.this);
    }

    /**
     * The dialog is not cancelable, so the back key and outside taps do not close it. The user
     * must pick yes or no, and either answer only cancels the dialog.
     */
    public void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.popupMessage_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.popupMessage_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the dialog's buttons only after show() has created them, so these
        // lookups and the color changes must come after dialog.show().
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        positiveButton.setTextColor(getResources().getColor(R.color.hoop));
        negativeButton.setTextColor(getResources().getColor(R.color.hoop));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
        // The base call finishes this activity. The inherited speak and tones helpers are then
        // released if present, before ManageDataActivity is brought forward with an EXIT extra of
        // true.
        super.onBackPressed();

        if (speak != null) speak.shutdown();
        if (tones != null) tones.stopTone();

        Intent i = new Intent(getApplicationContext(), ManageDataActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra( "EXIT", true);
        startActivity(i);
        finish();
    }
}
