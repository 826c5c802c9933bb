/*
 * Builds a settings menu from the shared options_menu layout, using its four generic menu buttons
 * as the personal info, therapist, medication and data management entries, each with a left icon
 * and the same padding. The therapist and medication entries are shown only when Preferences
 * reports the user is a patient; otherwise they are set to GONE. Taps go through the single
 * onClick switch, keyed by view id, to the matching screen. Back, by button or system key, clears
 * back to MenuActivity and finishes this screen.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class SettingsActivity extends SoundFeedbackActivity implements View.OnClickListener {

    Button buttonBack, buttonPersonalInfo, buttonTherapist, buttonMedication, buttonManageData;
    Preferences preferences;


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                // FLAG_ACTIVITY_CLEAR_TOP drops any screens above an existing MenuActivity instead
                // of stacking a new one on top, and finish() removes this screen as well.
                startActivity(new Intent(SettingsActivity.this, MenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;

            // The ids are the layout's generic slots, and buttonMenu1 to buttonMenu4 map to
            // personal info, therapist, medication and data in the order set up in onCreate. These
            // entries start their screen without finishing this one, so this screen stays below
            // them.
            case R.id.buttonMenu1:
                startActivity(new Intent(SettingsActivity.this, PersonalInfoActivity.class));
                break;
            case R.id.buttonMenu2:
                startActivity(new Intent(SettingsActivity.this, TherapistActivity.class));
                break;
            case R.id.buttonMenu3:
                startActivity(new Intent(SettingsActivity.this, MedicationActivity.class));
                break;
            case R.id.buttonMenu4:
                startActivity(new Intent(SettingsActivity.this, ManageDataActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.options_menu);

        preferences = new Preferences(this);


            buttonBack = (Button) findViewById(R.id.buttonBack);
            buttonBack.setVisibility(View.VISIBLE);
            buttonBack.setText(R.string.buttonBack);
            Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        buttonPersonalInfo = (Button) findViewById(R.id.buttonMenu1);
        buttonPersonalInfo.setVisibility(View.VISIBLE);
        buttonPersonalInfo.setText(R.string.personalInfo);
        buttonPersonalInfo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_info), null, null, null);
        // getDimension returns pixels as a float, and the int cast truncates, so a value of 12.75
        // becomes 12 pixels on that side.
        buttonPersonalInfo.setPadding((int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonPersonalInfo, "Montserrat-Light.ttf", this);

        buttonTherapist = (Button) findViewById(R.id.buttonMenu2);

        // Visibility is read from Preferences only once, here in onCreate, so a change to the
        // patient flag shows only when this screen is created again. GONE also removes the
        // button's space, so the remaining entries close up.
        if (preferences.getIsPatient()) buttonTherapist.setVisibility(View.VISIBLE);
        else buttonTherapist.setVisibility(View.GONE);

        buttonTherapist.setText(R.string.therapist);
        buttonTherapist.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_therapist), null, null, null);
        buttonTherapist.setPadding((int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonTherapist, "Montserrat-Light.ttf", this);

        buttonMedication = (Button) findViewById(R.id.buttonMenu3);

        if (preferences.getIsPatient()) buttonMedication.setVisibility(View.VISIBLE);
        else buttonMedication.setVisibility(View.GONE);

        buttonMedication.setText(R.string.medication);
        buttonMedication.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_medication), null, null, null);
        buttonMedication.setPadding((int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));

        Utilities.setFont(buttonMedication, "Montserrat-Light.ttf", this);

        buttonManageData = (Button) findViewById(R.id.buttonMenu4);
        buttonManageData.setVisibility(View.VISIBLE);
        buttonManageData.setText(R.string.data);
        buttonManageData.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_management), null, null, null);
        buttonManageData.setPadding((int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));

        Utilities.setFont(buttonManageData, "Montserrat-Light.ttf", this);

        // Listeners are attached to all five buttons, including any hidden with GONE. Hidden views
        // receive no taps, so the therapist and medication cases in onClick run only for patients.
        buttonBack.setOnClickListener(this);
        buttonPersonalInfo.setOnClickListener(this);
        buttonTherapist.setOnClickListener(this);
        buttonMedication.setOnClickListener(this);
        buttonManageData.setOnClickListener(this);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shuts down the inherited speak helper. There is no null check here, so the base class
        // must have set it by the time the screen is destroyed.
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
        // The base call finishes this screen. MenuActivity is then reached with
        // FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra of true, the same target as the back button.
        super.onBackPressed();
        Intent i = new Intent(getApplicationContext(), MenuActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra( "EXIT", true);
        startActivity(i);
        finish();
    }
}
