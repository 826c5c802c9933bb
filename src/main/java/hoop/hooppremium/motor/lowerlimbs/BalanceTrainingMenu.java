/*
 * Shows four balance exercises on the shared options_menu layout and opens the one picked.
 * onCreate fills four generic menu slots with balance labels and routes their clicks to onClick,
 * which maps each slot id to an exercise activity. The on-screen back button and the system back
 * key both lead to the lower-limbs menu with the same clear-top intent.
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

public class BalanceTrainingMenu extends SoundFeedbackActivity
	implements View.OnClickListener{
	
	Button buttonB1;
	Button buttonB2;
	Button buttonB3;
	Button buttonB4;
	Button buttonBack;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_menu);
		// The inherited speak helper is silenced only when one exists, so a null helper is
		// skipped.
		if(speak!=null)
			speak.silence();
		
		/*Back*/
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(android.view.View.VISIBLE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		
		// The back button has its own listener, so its clicks never reach onClick;
		// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing lower-limbs menu in
		// the task.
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
		
		/*Balance*/
		buttonB1 = (Button) findViewById(R.id.buttonMenu1);
		// Each slot is made visible, labelled and padded 15 px left and right and 10 px top and
		// bottom; slots past buttonMenu4 keep whatever the layout sets.
		buttonB1.setVisibility(android.view.View.VISIBLE);
		buttonB1.setText(R.string.balanceTraining1);
		buttonB1.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonB1, "Montserrat-Light.ttf", this);
		
		buttonB2 = (Button) findViewById(R.id.buttonMenu2);
		buttonB2.setVisibility(android.view.View.VISIBLE);
		buttonB2.setText(R.string.balanceTraining2);
		buttonB2.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonB2, "Montserrat-Light.ttf", this);
		
		buttonB3 = (Button) findViewById(R.id.buttonMenu3);
		buttonB3.setVisibility(android.view.View.VISIBLE);
		buttonB3.setText(R.string.balanceTraining3);
		buttonB3.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonB3, "Montserrat-Light.ttf", this);
		
		buttonB4 = (Button) findViewById(R.id.buttonMenu4);
		buttonB4.setVisibility(android.view.View.VISIBLE);
		buttonB4.setText(R.string.balanceTraining4);
		buttonB4.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonB4, "Montserrat-Light.ttf", this);
		
		buttonB1.setOnClickListener(this);
		buttonB2.setOnClickListener(this);
		buttonB3.setOnClickListener(this);
		buttonB4.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids buttonMenu1..4 map in order to exercises B1..B4, each started with isScheduled set
		// to false. This menu is not finished, so backing out of an exercise returns here, and
		// other ids are ignored.
		switch (v.getId()) {
		case R.id.buttonMenu1:
			Intent balancing1 = new Intent(this, BalanceExerciseB1.class);
			balancing1.putExtra("isScheduled", false);
			startActivity(balancing1);
			break;
		case R.id.buttonMenu2:
			Intent balancing2 = new Intent(this, BalanceExerciseB2.class);
			balancing2.putExtra("isScheduled", false);
			startActivity(balancing2);
			break;
		case R.id.buttonMenu3:
			Intent balancing3 = new Intent(this, BalanceExerciseB3.class);
			balancing3.putExtra("isScheduled", false);
			startActivity(balancing3);
			break;
		case R.id.buttonMenu4:
			Intent balancing4 = new Intent(this, BalanceExerciseB4.class);
			balancing4.putExtra("isScheduled", false);
			startActivity(balancing4);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Shuts the inherited speak helper down after the superclass teardown.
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
        // After the inherited back handling, speech and any playing tone are stopped. The
        // lower-limbs menu then opens with the same clear-top intent and EXIT extra as the back
        // button.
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
