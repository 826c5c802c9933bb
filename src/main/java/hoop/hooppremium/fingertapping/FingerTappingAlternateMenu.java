/*
 * Shows the five alternate finger-tapping exercises as a menu. It reuses the generic options_menu
 * layout and relabels its five menu buttons with string resources. onCreate silences any inherited
 * speech output, styles each button and sends all five taps to onClick. onClick launches the
 * matching exercise activity with isScheduled set to false. Both the on-screen back button and the
 * back key return to FingerTappingMenu rather than only closing this screen.
 */
package hoop.hooppremium.fingertapping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class FingerTappingAlternateMenu extends SoundFeedbackActivity implements View.OnClickListener{
	
	Button buttonBack, buttonFTA1, buttonFTA2, buttonFTA3A, buttonFTA4, buttonFTA5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_menu);
		
		// speak is inherited from SoundFeedbackActivity and can be null here, so it is checked
		// before it is silenced.
		if(speak!=null) {
			speak.silence();
		}
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(View.VISIBLE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing FingerTappingMenu in the task by
				// closing the activities above it, and setFlags replaces any other flags on the
				// intent. finish() removes this menu as well.
				Intent myIntent = new Intent(getApplicationContext(), FingerTappingMenu.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("EXIT", true);
				startActivity(myIntent);
				finish();
			}
		});

		// The generic slots buttonMenu1 to buttonMenu5 are relabelled in order, and onClick maps
		// each id to an exercise, so a label here and its case in onClick must stay in step. For
		// example, buttonMenu3 shows fingertappingAlternateTest3A and opens TapOnTheDrumsOrNot.
		buttonFTA1 = (Button) findViewById(R.id.buttonMenu1);
		buttonFTA1.setVisibility(View.VISIBLE);
		buttonFTA1.setText(R.string.fingertappingAlternateTest1);
		buttonFTA1.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTA1, "Montserrat-Light.ttf", this);
		
		buttonFTA2 = (Button) findViewById(R.id.buttonMenu2);
		buttonFTA2.setVisibility(View.VISIBLE);
		buttonFTA2.setText(R.string.fingertappingAlternateTest2);
		buttonFTA2.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTA2, "Montserrat-Light.ttf", this);
		
		buttonFTA3A = (Button) findViewById(R.id.buttonMenu3);
		buttonFTA3A.setVisibility(View.VISIBLE);
		buttonFTA3A.setText(R.string.fingertappingAlternateTest3A);
		buttonFTA3A.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTA3A, "Montserrat-Light.ttf", this);
		
		buttonFTA4 = (Button) findViewById(R.id.buttonMenu4);
		buttonFTA4.setVisibility(View.VISIBLE);
		buttonFTA4.setText(R.string.fingertappingAlternateTest4);
		buttonFTA4.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTA4, "Montserrat-Light.ttf", this);
		
		buttonFTA5 = (Button) findViewById(R.id.buttonMenu5);
		buttonFTA5.setVisibility(View.VISIBLE);
		buttonFTA5.setText(R.string.fingertappingAlternateTest5);
		buttonFTA5.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTA5, "Montserrat-Light.ttf", this);
		
		// The activity itself handles these five taps. The back button keeps its own anonymous
		// listener, so its taps never reach onClick.
		buttonFTA1.setOnClickListener(this);
		buttonFTA2.setOnClickListener(this);
		buttonFTA3A.setOnClickListener(this);
		buttonFTA4.setOnClickListener(this);
		buttonFTA5.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling runs first. Then speech is shut down, any tone is stopped and
		// FingerTappingMenu is brought back to the top, which is the same route the on-screen back
		// button takes.
		super.onBackPressed();

		if(speak!=null) {
			speak.shutdown();
		}
		if(tones!=null) {
			tones.stopTone();
		}
		
		Intent myIntent = new Intent(getApplicationContext(), FingerTappingMenu.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("EXIT", true);
		startActivity(myIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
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
	public void onClick(View v) {
		// Dispatches on the tapped view's id, and an id outside the five cases does nothing. Every
		// launch sets isScheduled to false and leaves this menu on the stack beneath the exercise.
		switch(v.getId()) {
		case R.id.buttonMenu1:
			Intent i = new Intent(FingerTappingAlternateMenu.this, TapOnTheDrums.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonMenu2:
			i = new Intent(FingerTappingAlternateMenu.this, TapOnTheDrumsToTheRhythm.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonMenu3:
			i = new Intent(FingerTappingAlternateMenu.this, TapOnTheDrumsOrNot.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonMenu4:
			i = new Intent(FingerTappingAlternateMenu.this, TapOnTheDrumsGoingUpAndDown.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonMenu5:
			i = new Intent(FingerTappingAlternateMenu.this, TapOnTheDrumsOpeningAndClosing.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
		}
	}

}
