/*
 * Edits which medication types the user takes. onCreate loads each checkbox and the
 * other-medication text from Preferences, and onClick writes them back only when Save is pressed.
 * The Pills and Duodopa checkboxes each toggle an info button that opens MedicationInfoActivity
 * with a medicationType extra, and the Others checkbox toggles the container of the free-text
 * field. Each info button reads add_info or edit_info depending on whether its stored dose or time
 * strings are all empty. Both back paths return to SettingsActivity with CLEAR_TOP.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class MedicationActivity extends SoundFeedbackActivity implements View.OnClickListener {

    /**
     * This is created in onCreate, which runs before any click can reach onClick.
     */
    private Preferences preferences;

    private CheckBox cbPills;
    private CheckBox cbDuodopa;
    private CheckBox cbApomorphine;
    private CheckBox cbDBS;
    private CheckBox cbOther;

    private EditText etOtherMedication;

    private Button buttonBack;
    private Button buttonSave;


    /**
     * Nothing reaches Preferences until Save is pressed; the on-screen back button leaves without
     * storing the checkbox or text changes.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonBack:
                // This returns to an existing SettingsActivity with CLEAR_TOP and finishes this
                // screen, so pressing back later does not return here.
                startActivity(new Intent(MedicationActivity.this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.buttonSave:

                preferences.setMedicationPills(cbPills.isChecked());
                preferences.setMedicationDuodopa(cbDuodopa.isChecked());
                preferences.setMedicationApomorphine(cbApomorphine.isChecked());
                preferences.setMedicationDBS(cbDBS.isChecked());
                preferences.setMedicationOthers(cbOther.isChecked());
                // The text is stored even when Others is unchecked and its field is hidden, so
                // earlier text is kept for the next load.
                preferences.setMedicationOthersInfo(etOtherMedication.getText().toString());

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.medication);

        preferences = new Preferences(this);

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);


        cbPills = (CheckBox) findViewById(R.id.cbPills);
        cbPills.setText(getResources().getString(R.string.pills));
        // The checked state is restored before the listener is attached below, so this call does
        // not run the visibility listener.
        cbPills.setChecked(preferences.getMedicationPills());
        Utilities.setFont(cbPills, "Montserrat-Light.ttf", this);
        final Button btnPills = (Button) findViewById(R.id.buttonPillsInfo);

        // The label is add_info only when all five dose strings equal "". For example, if dose1 is
        // "" and dose2 is "x", the label becomes edit_info. A null value also gives edit_info,
        // because "".equals(null) is false.
        if("".equals(preferences.getMedicationPillsDose1()) &&
                "".equals(preferences.getMedicationPillsDose2()) &&
                "".equals(preferences.getMedicationPillsDose3()) &&
                "".equals(preferences.getMedicationPillsDose4()) &&
                "".equals(preferences.getMedicationPillsDose5())) {
            btnPills.setText(getResources().getString(R.string.add_info));
        } else {
            btnPills.setText(getResources().getString(R.string.edit_info));
        }


        // Show the info button only while the checkbox is checked
        cbPills.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    btnPills.setVisibility(View.VISIBLE);
                } else {
                    btnPills.setVisibility(View.GONE);
                }
            }
        });

        // The listener was not attached when the state was restored, so the initial visibility is
        // set here. Only the checked case is handled, so an unchecked button keeps the layout's
        // initial visibility.
        if(preferences.getMedicationPills()) {
            btnPills.setVisibility(View.VISIBLE);
        }
        Utilities.setFont(btnPills, "Montserrat-Light.ttf", this);

        btnPills.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), MedicationInfoActivity.class);
                // This button sends the medicationType value "pills"; the Duodopa button below
                // sends "dopamine".
                i.putExtra("medicationType", "pills");

                // The labels are computed only in onCreate, so after returning from
                // MedicationInfoActivity they reflect the stored values from when this screen was
                // created.
                startActivity(i);
            }
        });

        cbDuodopa = (CheckBox) findViewById(R.id.cbDuodopa);
        cbDuodopa.setText(getResources().getString(R.string.duodopa));
        cbDuodopa.setChecked(preferences.getMedicationDuodopa());
        Utilities.setFont(cbDuodopa, "Montserrat-Light.ttf", this);
        final Button btnDuodopa = (Button) findViewById(R.id.buttonDuodopaInfo);

        // The label is add_info only when both the start and end strings equal "", and edit_info
        // otherwise.
        if("".equals(preferences.getMedicationDuodopaStart()) && "".equals(preferences.getMedicationDuodopaEnd())) {
            btnDuodopa.setText(getResources().getString(R.string.add_info));
        } else {
            btnDuodopa.setText(getResources().getString(R.string.edit_info));
        }


        // Show the info button only while the checkbox is checked
        cbDuodopa.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    btnDuodopa.setVisibility(View.VISIBLE);
                } else {
                    btnDuodopa.setVisibility(View.GONE);
                }
            }
        });

        if(preferences.getMedicationDuodopa()) {
            btnDuodopa.setVisibility(View.VISIBLE);
        }
        Utilities.setFont(btnDuodopa, "Montserrat-Light.ttf", this);

        btnDuodopa.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), MedicationInfoActivity.class);
                i.putExtra("medicationType", "dopamine");

                startActivity(i);
            }
        });

        // Apomorphine and DBS have only a checkbox, with no info button or extra field.
        cbApomorphine = (CheckBox) findViewById(R.id.cbApomorphine);
        cbApomorphine.setText(getResources().getString(R.string.apomorphine));
        cbApomorphine.setChecked(preferences.getMedicationApomorphine());
        Utilities.setFont(cbApomorphine, "Montserrat-Light.ttf", this);

        cbDBS = (CheckBox) findViewById(R.id.cbDBS);
        cbDBS.setText(getResources().getString(R.string.dbs));
        cbDBS.setChecked(preferences.getMedicationDBS());
        Utilities.setFont(cbDBS, "Montserrat-Light.ttf", this);


        cbOther = (CheckBox) findViewById(R.id.cbOthers);
        cbOther.setText(getResources().getString(R.string.others));
        cbOther.setChecked(preferences.getMedicationOthers());
        Utilities.setFont(cbOther, "Montserrat-Light.ttf", this);

        final LinearLayout llOtherMedication = (LinearLayout) findViewById(R.id.llOtherMedication);

        etOtherMedication = (EditText) findViewById(R.id.etOtherMedication);
        // The stored text is restored whether or not Others is checked; only its container's
        // visibility follows the checkbox.
        etOtherMedication.setText(preferences.getMedicationOthersInfo());

        // Show the other-medication field only while the checkbox is checked
        cbOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    llOtherMedication.setVisibility(View.VISIBLE);
                } else {
                    llOtherMedication.setVisibility(View.GONE);
                }
            }
        });

        // As with the info buttons, only the checked case is set here, because the listener was
        // attached after setChecked.
        if (preferences.getMedicationOthers()) {
            llOtherMedication.setVisibility(View.VISIBLE);
        }


        buttonSave= (Button) findViewById(R.id.buttonSave);
        buttonSave.setVisibility(View.VISIBLE);
        buttonSave.setText(R.string.save);
        Utilities.setFont(buttonSave, "Montserrat-Light.ttf", this);



        buttonBack.setOnClickListener(this);
        buttonSave.setOnClickListener(this);

    }


    /**
     * Unlike ManageDataActivity, this onDestroy does not shut down speak; the back path below does
     * that instead.
     */
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // After the default back handling, it shuts down speak and stops any tone when they are
        // non-null. It then reopens SettingsActivity with CLEAR_TOP and EXIT set to true, and
        // unsaved changes are dropped.
        super.onBackPressed();

        if(speak!=null){ speak.shutdown();};
        if(tones!=null){tones.stopTone();};

        Intent i = new Intent(getApplicationContext(), SettingsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
}
