/*
 * Shows three strengthening exercises on the shared options_menu layout and opens the one picked.
 * onCreate fills three generic menu slots, applies the light font to each, then routes their
 * clicks to onClick, which starts the matching exercise. The back button and the system back key
 * both lead to the lower-limbs menu with a clear-top intent.
 */
package hoop.hooppremium.motor.lowerlimbs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.R;
import hoop.hooppremium.motor.LowerLimbsTrainingMenu;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class StrengtheningTrainingMenu extends SoundFeedbackActivity
	implements View.OnClickListener{
	
	Button buttonS1;
	Button buttonS2;
	Button buttonS3;
	Button buttonBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_menu);
		// The inherited speak helper is silenced only when it exists.
		if(speak!=null)
			speak.silence();
		
		/*Back*/
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(android.view.View.VISIBLE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		
		// Back returns to the lower-limbs menu, finishing activities above an existing instance
		// through FLAG_ACTIVITY_CLEAR_TOP, passes EXIT as true and finishes this menu.
		buttonBack.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent back = new Intent(getApplicationContext(),
								LowerLimbsTrainingMenu.class);
						back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						back.putExtra("EXIT", true);
						startActivity(back);
						finish();
					}
				});
		
		/*Strengthening*/
		buttonS1 = (Button) findViewById(R.id.buttonMenu1);
		buttonS1.setVisibility(android.view.View.VISIBLE);
		buttonS1.setText(R.string.strengtheningTraining1);
		buttonS1.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonS1, "Montserrat-Light.ttf", this);
		
		buttonS2 = (Button) findViewById(R.id.buttonMenu2);
		buttonS2.setVisibility(android.view.View.VISIBLE);
		buttonS2.setText(R.string.strengtheningTraining2);
		buttonS2.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonS2, "Montserrat-Light.ttf", this);
		
		buttonS3 = (Button) findViewById(R.id.buttonMenu3);
		buttonS3.setVisibility(android.view.View.VISIBLE);
		buttonS3.setText(R.string.strengtheningTraining3);
		buttonS3.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonS3, "Montserrat-Light.ttf", this);
		
		Utilities.setFont(buttonS1, "Montserrat-Light.ttf", this);
		Utilities.setFont(buttonS2, "Montserrat-Light.ttf", this);
		Utilities.setFont(buttonS3, "Montserrat-Light.ttf", this);
		
		// Click handling is wired last, once all three buttons carry their labels.
		buttonS1.setOnClickListener(this);
		buttonS2.setOnClickListener(this);
		buttonS3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Slot ids 1..3 map in order to S1..S3, and each intent carries isScheduled false. This
		// menu stays on the back stack beneath the exercise, and ids outside the three slots are
		// ignored.
		switch (v.getId()) {
		case R.id.buttonMenu1:
			Intent strengthening1 = new Intent(this, StrengtheningExerciseS1.class);
			strengthening1.putExtra("isScheduled", false);
			startActivity(strengthening1);
			break;
		case R.id.buttonMenu2:
			Intent strengthening2 = new Intent(this, StrengtheningExerciseS2.class);
			strengthening2.putExtra("isScheduled", false);
			startActivity(strengthening2);
			break;
		case R.id.buttonMenu3:
			Intent strengthening3 = new Intent(this, StrengtheningExerciseS3.class);
			strengthening3.putExtra("isScheduled", false);
			startActivity(strengthening3);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Releases the inherited speak helper once the superclass teardown has run.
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
    public void onBackPressed() {
        // After the inherited back handling, speech is shut down and any tone stopped, each
        // guarded against null. The lower-limbs menu then opens with the same clear-top intent and
        // EXIT extra.
        super.onBackPressed();
        if(speak != null)
        	speak.shutdown();
        if(tones != null)
        	tones.stopTone();
		Intent back = new Intent(getApplicationContext(),
				LowerLimbsTrainingMenu.class);
		back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		back.putExtra("EXIT", true);
		startActivity(back);
		finish();
    }
}
