/*
 * Shows three diagonal upper-limb exercises on the shared options_menu layout and opens the one
 * picked. onCreate fills three generic menu slots with diagonal labels and sends their clicks to
 * onClick, which maps each slot id to an exercise. Both the on-screen back button and the system
 * back key return to the upper-limbs menu rather than a lower-limbs one.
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

public class DiagonalTrainingMenu extends SoundFeedbackActivity
	implements View.OnClickListener{
	
	Button buttonD1;
	Button buttonD2;
	Button buttonD3;
	Button buttonBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_menu);	
		// The inherited speak helper is silenced only if present.
		if(speak!=null)
			speak.silence();
		
		/*Back*/
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(android.view.View.VISIBLE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		
		// The back target here is UpperLimbsTrainingMenu. FLAG_ACTIVITY_CLEAR_TOP finishes
		// activities above an existing instance of it, EXIT is set to true, and this menu finishes
		// itself.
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
		
		/*Diagonals*/
		buttonD1 = (Button) findViewById(R.id.buttonMenu1);
		// Three slots are made visible with diagonal labels and padding of 15 px left and right
		// and 10 px top and bottom.
		buttonD1.setVisibility(android.view.View.VISIBLE);
		buttonD1.setText(R.string.diagonalTraining1);
		buttonD1.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonD1, "Montserrat-Light.ttf", this);
		
		buttonD2 = (Button) findViewById(R.id.buttonMenu2);
		buttonD2.setVisibility(android.view.View.VISIBLE);
		buttonD2.setText(R.string.diagonalTraining2);
		buttonD2.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonD2, "Montserrat-Light.ttf", this);
		
		buttonD3 = (Button) findViewById(R.id.buttonMenu3);
		buttonD3.setVisibility(android.view.View.VISIBLE);
		buttonD3.setText(R.string.diagonalTraining3);
		buttonD3.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonD3, "Montserrat-Light.ttf", this);
		
		buttonD1.setOnClickListener(this);
		buttonD2.setOnClickListener(this);
		buttonD3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// buttonMenu1..3 start D1..D3 in order, each with isScheduled false. This menu is left
		// running underneath, and any other id falls through to the empty default.
		switch (v.getId()) {
		case R.id.buttonMenu1:
			Intent diagonal1 = new Intent(this, DiagonalExerciseD1.class);
			diagonal1.putExtra("isScheduled", false);
			startActivity(diagonal1);
			break;
		case R.id.buttonMenu2:
			Intent diagonal2 = new Intent(this, DiagonalExerciseD2.class);
			diagonal2.putExtra("isScheduled", false);
			startActivity(diagonal2);
			break;
		case R.id.buttonMenu3:
			Intent diagonal3 = new Intent(this, DiagonalExerciseD3.class);
			diagonal3.putExtra("isScheduled", false);
			startActivity(diagonal3);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Shuts down the inherited speak helper after superclass teardown.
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
        // Stops speech and any tone, each only when present, then reopens the upper-limbs menu
        // exactly as the back button does.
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
