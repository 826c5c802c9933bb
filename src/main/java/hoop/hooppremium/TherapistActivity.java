/*
 * Shows the user's link to a therapist in one of two panels chosen from Preferences. When a
 * therapist is linked, it shows the stored therapist value with buttons to unlink or send a query;
 * otherwise it shows a notice and a button to add one. Send-query and add-therapist both open
 * SendQueryActivity, passing a "type" extra of "new" or "link" that sets that form's labels.
 * Unlinking goes through showDialog, a non-cancelable yes/no confirmation whose answers both only
 * close it, and back, by button or system key, clears back to SettingsActivity.
 */
package hoop.hooppremium;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class TherapistActivity extends SoundFeedbackActivity implements View.OnClickListener {

    private LinearLayout llAddTherapist, llNewTherapist, llTherapist;
    private Button buttonBack, buttonUnlink, buttonSendQuery, buttonAddTherapist, buttonLink;

    private Preferences preferences;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                startActivity(new Intent(TherapistActivity.this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.buttonUnlink:
                // This only opens the confirmation. Either answer closes the dialog and leaves the
                // linked therapist and Preferences unchanged.
                showDialog(getResources().getString(R.string.unlinked_confirmation));
                break;
            case R.id.buttonSendQuery:
                Intent intent = new Intent(TherapistActivity.this, SendQueryActivity.class);
                // SendQueryActivity needs this "type" extra, and "new" gives it the send label
                // with subject and content prompts.
                intent.putExtra("type", "new");
                startActivity(intent);
                break;
            case R.id.buttonAddTherapist:
                Intent intent2 = new Intent(TherapistActivity.this, SendQueryActivity.class);
                // With "link", the same form asks for the therapist's email plus extra info and
                // shows the link label.
                intent2.putExtra("type", "link");
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.therapist);

        preferences = new Preferences(this);

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        llTherapist = (LinearLayout) findViewById(R.id.lTherapistInfo);
        // This panel and llNewTherapist below use opposite tests of getHasTherapist, so exactly
        // one of them is visible. The flag is read only in onCreate, so a change shows only when
        // the screen is created again.
        if (preferences.getHasTherapist()) llTherapist.setVisibility(View.VISIBLE);
        else llTherapist.setVisibility(View.GONE);

        TextView tvTherapist = (TextView) findViewById(R.id.tvTherapist);
        tvTherapist.setText(R.string.my_therapist);
        Utilities.setFont(tvTherapist, "Montserrat-Light.ttf", this);

        EditText etTherapist = (EditText) findViewById(R.id.etTherapist);
        // The field is filled from the stored linked-therapist value each time the screen is
        // created, even when its panel is hidden.
        etTherapist.setText(preferences.getLinkedTherapist());
        Utilities.setFont(etTherapist, "Montserrat-Light.ttf", this);

        buttonUnlink = (Button) findViewById(R.id.buttonUnlink);
        buttonUnlink.setVisibility(View.VISIBLE);
        buttonUnlink.setText(R.string.unlink);
        Utilities.setFont(buttonUnlink, "Montserrat-Light.ttf", this);

        buttonSendQuery = (Button) findViewById(R.id.buttonSendQuery);
        buttonSendQuery.setVisibility(View.VISIBLE);
        buttonSendQuery.setText(R.string.send_query);
        Utilities.setFont(buttonSendQuery, "Montserrat-Light.ttf", this);

        llNewTherapist = (LinearLayout) findViewById(R.id.lNewTherapist);
        if (preferences.getHasTherapist()) llNewTherapist.setVisibility(View.GONE);
        else llNewTherapist.setVisibility(View.VISIBLE);

        TextView tvNotTherapist = (TextView) findViewById(R.id.tvNotTherapist);
        tvNotTherapist.setText(R.string.not_therapist_linked);
        Utilities.setFont(tvNotTherapist, "Montserrat-Light.ttf", this);

        buttonAddTherapist = (Button) findViewById(R.id.buttonAddTherapist);
        buttonAddTherapist.setVisibility(View.VISIBLE);
        buttonAddTherapist.setText(R.string.add_therapist);
        Utilities.setFont(buttonAddTherapist, "Montserrat-Light.ttf", this);

        // Listeners go on every button, including those inside a hidden panel. A GONE panel's
        // buttons get no taps, so only the shown panel's actions can run.
        buttonBack.setOnClickListener(TherapistActivity.this);
        buttonUnlink.setOnClickListener(TherapistActivity.this);
        buttonSendQuery.setOnClickListener(TherapistActivity.this);
        buttonAddTherapist.setOnClickListener(TherapistActivity.this);
    }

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
        // The colors are set after show() because getButton returns the buttons only once the
        // dialog has been shown.
        AlertDialog dialog = builder.create();
        dialog.show();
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
        // After the base call finishes this screen, the inherited speak and tones helpers are
        // released if present. SettingsActivity is then brought forward with CLEAR_TOP and an EXIT
        // extra of true.
        super.onBackPressed();

        if (speak != null) speak.shutdown();
        if (tones != null) tones.stopTone();

        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra( "EXIT", true);
        startActivity(i);
        finish();
    }
}
