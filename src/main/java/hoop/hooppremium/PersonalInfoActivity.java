/*
 * Edits a single alias. onCreate loads it from Preferences into a text field, and it is written
 * back only when Save is pressed. The on-screen back button and the hardware back path both reopen
 * SettingsActivity with CLEAR_TOP and finish this screen. The hardware path also shuts down speak,
 * stops tones and passes an EXIT extra.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class PersonalInfoActivity extends SoundFeedbackActivity implements View.OnClickListener {

    private Preferences preferences;

	private EditText etAlias;
	
	private Button buttonBack;
    private Button buttonSave;

	
	/**
	 * The on-screen back button neither saves the alias nor shuts down speak; only the hardware
	 * back path does the latter.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.buttonBack:
				// This returns to SettingsActivity and finishes this screen. CLEAR_TOP drops the
				// activities above an existing SettingsActivity.
				Intent back = new Intent(PersonalInfoActivity.this, SettingsActivity.class);
				back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(back);
				finish();
				break;
            case R.id.buttonSave:
                // The text is stored exactly as typed, with no trimming, so an empty field stores
                // "".
                preferences.setAlias(etAlias.getText().toString());
                break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);

        preferences = new Preferences(this);
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(View.VISIBLE);
		buttonBack.setText(R.string.buttonBack);
		Utilities.setFont(buttonBack,"Montserrat-Light.ttf", this);

		TextView tvAlias = (TextView) findViewById(R.id.tvAlias);
		tvAlias.setText(R.string.alias);
		Utilities.setFont(tvAlias, "Montserrat-Light.ttf", this);
		
		etAlias = (EditText) findViewById(R.id.etAlias);
        // The field shows the alias stored at creation time, and later edits stay unsaved until
        // Save is pressed.
        etAlias.setText(preferences.getAlias());
        Utilities.setFont(etAlias, "Montserrat-Light.ttf", this);

        buttonSave= (Button) findViewById(R.id.buttonSave);
        buttonSave.setVisibility(View.VISIBLE);
        buttonSave.setText(R.string.save);
        Utilities.setFont(buttonSave, "Montserrat-Light.ttf", this);
		
		buttonBack.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
	}
	
	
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
		// The checks skip shutdown when speak or tones is null. The extra EXIT is set to true
		// before SettingsActivity is started.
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
