/*
 * Shows two gait exercises on the shared options_menu layout and opens the one picked. onCreate
 * fills the first two generic menu slots and sends their clicks to onClick, which starts the
 * matching exercise. The back button and the system back key both return to the lower-limbs menu.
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

public class GaitTrainingMenu extends SoundFeedbackActivity
	implements View.OnClickListener{
	
	Button buttonG1;
	Button buttonG2;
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
		
		// Clicking back starts the lower-limbs menu with EXIT set to true, then finishes this
		// menu. With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing instance of that menu
		// are finished.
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
		
		/*Gait*/
		buttonG1 = (Button) findViewById(R.id.buttonMenu1);
		// Only buttonMenu1 and buttonMenu2 are made visible here, each with 15 px side padding and
		// 10 px vertical padding.
		buttonG1.setVisibility(android.view.View.VISIBLE);
		buttonG1.setText(R.string.gaitTraining1);
		buttonG1.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonG1, "Montserrat-Light.ttf", this);
		
		buttonG2 = (Button) findViewById(R.id.buttonMenu2);
		buttonG2.setVisibility(android.view.View.VISIBLE);
		buttonG2.setText(R.string.gaitTraining2);
		buttonG2.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonG2, "Montserrat-Light.ttf", this);
		
		buttonG1.setOnClickListener(this);
		buttonG2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// buttonMenu1 opens G1 and buttonMenu2 opens G2, both with isScheduled false. The back
		// button has its own listener, so it never lands in the default branch.
		switch (v.getId()) {
		case R.id.buttonMenu1:
			Intent walking1 = new Intent(this, GaitExerciseG1.class);
			walking1.putExtra("isScheduled", false);
			startActivity(walking1);
			break;
		case R.id.buttonMenu2:
			Intent walking2 = new Intent(this, GaitExerciseG2.class);
			walking2.putExtra("isScheduled", false);
			startActivity(walking2);
			break;
		default:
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
    public void onBackPressed() {
        // Speech and tones are stopped, each only if present, before routing to the lower-limbs
        // menu in the same way as the on-screen back button.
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
