/*
 * Shows five frontal upper-limb exercises on the shared options_menu layout and opens the one
 * picked. onCreate fills five generic menu slots, buttonMenu1 to buttonMenu5, with frontal labels
 * and routes their clicks to onClick, which maps each slot id to one exercise activity. The
 * on-screen back button and the system back key both lead to the upper-limbs menu with the same
 * clear-top intent.
 */
package hoop.hooppremium.motor.upperlimbs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.R;
import hoop.hooppremium.motor.UpperLimbsTrainingMenu;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class FrontalTrainingMenu extends SoundFeedbackActivity
	implements View.OnClickListener{

	Button buttonF1;
	Button buttonF2;
	Button buttonF3;
	Button buttonF4;
	Button buttonF5;
	Button buttonBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_menu);			
		// Silences the inherited speak helper only when it is not null.
		if(speak!=null)
			speak.silence();
		
		/*Back*/
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(android.view.View.VISIBLE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		
		// The back button uses its own listener, so it never reaches onClick. It opens
		// UpperLimbsTrainingMenu with FLAG_ACTIVITY_CLEAR_TOP and EXIT true, then finishes this
		// menu.
		buttonBack.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						Intent back = new Intent(getApplicationContext(),
								UpperLimbsTrainingMenu.class);
						back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						back.putExtra("EXIT", true);
						startActivity(back);
						finish();
					}
				});
		
		/*Frontal*/
		buttonF1 = (Button) findViewById(R.id.buttonMenu1);
		// All five slots get the same setup: visible, a frontal label, the light font, and padding
		// of 15 px on the sides and 10 px on top and bottom. The layout must therefore provide ids
		// up to buttonMenu5.
		buttonF1.setVisibility(android.view.View.VISIBLE);
		buttonF1.setText(R.string.frontalTraining1);
		buttonF1.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonF1, "Montserrat-Light.ttf", this);
		
		buttonF2 = (Button) findViewById(R.id.buttonMenu2);
		buttonF2.setVisibility(android.view.View.VISIBLE);
		buttonF2.setText(R.string.frontalTraining2);
		buttonF2.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonF2, "Montserrat-Light.ttf", this);
		
		buttonF3 = (Button) findViewById(R.id.buttonMenu3);
		buttonF3.setVisibility(android.view.View.VISIBLE);
		buttonF3.setText(R.string.frontalTraining3);
		buttonF3.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonF3, "Montserrat-Light.ttf", this);
		
		buttonF4 = (Button) findViewById(R.id.buttonMenu4);
		buttonF4.setVisibility(android.view.View.VISIBLE);
		buttonF4.setText(R.string.frontalTraining4);
		buttonF4.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonF4, "Montserrat-Light.ttf", this);
		
		buttonF5 = (Button) findViewById(R.id.buttonMenu5);
		buttonF5.setVisibility(android.view.View.VISIBLE);
		buttonF5.setText(R.string.frontalTraining5);
		buttonF5.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonF5, "Montserrat-Light.ttf", this);
		
		// The listeners are attached only after every button is configured, all pointing at this
		// activity's onClick.
		buttonF1.setOnClickListener(this);
		buttonF2.setOnClickListener(this);
		buttonF3.setOnClickListener(this);
		buttonF4.setOnClickListener(this);
		buttonF5.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Slot ids 1..5 map in order to F1..F5, and every exercise starts with isScheduled false.
		// This menu is not finished, so leaving an exercise returns here, and unknown ids are
		// ignored.
		switch (v.getId()) {
		case R.id.buttonMenu1:
			Intent frontal1 = new Intent(this, FrontalExerciseF1.class);
			frontal1.putExtra("isScheduled", false);
			startActivity(frontal1);
			break;
		case R.id.buttonMenu2:
			Intent frontal2 = new Intent(this, FrontalExerciseF2.class);
			frontal2.putExtra("isScheduled", false);
			startActivity(frontal2);
			break;
		case R.id.buttonMenu3:
			Intent frontal3 = new Intent(this, FrontalExerciseF3.class);
			frontal3.putExtra("isScheduled", false);
			startActivity(frontal3);
			break;
		case R.id.buttonMenu4:
			Intent frontal4 = new Intent(this, FrontalExerciseF4.class);
			frontal4.putExtra("isScheduled", false);
			startActivity(frontal4);
			break;
		case R.id.buttonMenu5:
			Intent frontal5 = new Intent(this, FrontalExerciseF5.class);
			frontal5.putExtra("isScheduled", false);
			startActivity(frontal5);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Releases the inherited speak helper after the superclass teardown.
		speak.shutdown();
	}
	
	@Override
	public void onResume(){
		// Resume and pause only defer to the superclass.
		super.onResume();
	}
		
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
    public void onBackPressed() {
        // After the inherited back handling, speech and tones are stopped, each guarded against
        // null. The upper-limbs menu then opens with the same clear-top intent and EXIT extra as
        // the back button.
        super.onBackPressed();
        if(speak != null)
        	speak.shutdown();
        if(tones != null)
        	tones.stopTone();
		Intent back = new Intent(getApplicationContext(),
				UpperLimbsTrainingMenu.class);
		back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		back.putExtra("EXIT", true);
		startActivity(back);
		finish();
    }
}
