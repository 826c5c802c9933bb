/*
 * Lists the five simple finger-tapping exercises in the shared options_menu layout, relabelling
 * the generic buttonMenu1 to buttonMenu5 with the simple test strings. onCreate silences inherited
 * speech, styles the buttons and sends their taps to onClick, which starts the chosen exercise
 * with isScheduled set to false. The on-screen back button returns to FingerTappingMenu. This
 * class does not override onBackPressed, so the back key uses the inherited handling.
 */
package hoop.hooppremium.fingertapping;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class FingerTappingSimpleMenu extends SoundFeedbackActivity implements View.OnClickListener{
	
	Button buttonBack, buttonFTS1, buttonFTS2, buttonFTS3A, buttonFTS4, buttonFTS5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_menu);
		
		// speak is inherited and can be null at this point, so it is checked before it is
		// silenced.
		if(speak!=null) {
			speak.silence();
		}
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setVisibility(View.VISIBLE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		// Returns to FingerTappingMenu with CLEAR_TOP, which closes the activities stacked above
		// an existing instance, and finishes this menu as well.
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), FingerTappingMenu.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("EXIT", true);
				startActivity(myIntent);
				finish();
			}
		});

		// The slot order matters because onClick decides by these ids: buttonMenu3, labelled
		// fingertappingSimpleTest3A, opens FollowTheDrum. Relabelling a slot without changing its
		// case in onClick would open the wrong exercise.
		buttonFTS1 = (Button) findViewById(R.id.buttonMenu1);
		buttonFTS1.setVisibility(View.VISIBLE);
		buttonFTS1.setText(R.string.fingertappingSimpleTest1);
		buttonFTS1.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTS1, "Montserrat-Light.ttf", this);
		
		buttonFTS2 = (Button) findViewById(R.id.buttonMenu2);
		buttonFTS2.setVisibility(View.VISIBLE);
		buttonFTS2.setText(R.string.fingertappingSimpleTest2);
		buttonFTS2.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTS2, "Montserrat-Light.ttf", this);
		
		buttonFTS3A = (Button) findViewById(R.id.buttonMenu3);
		buttonFTS3A.setVisibility(View.VISIBLE);
		buttonFTS3A.setText(R.string.fingertappingSimpleTest3A);
		buttonFTS3A.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTS3A, "Montserrat-Light.ttf", this);
		
		buttonFTS4 = (Button) findViewById(R.id.buttonMenu4);
		buttonFTS4.setVisibility(View.VISIBLE);
		buttonFTS4.setText(R.string.fingertappingSimpleTest4);
		buttonFTS4.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTS4, "Montserrat-Light.ttf", this);
		
		buttonFTS5 = (Button) findViewById(R.id.buttonMenu5);
		buttonFTS5.setVisibility(View.VISIBLE);
		buttonFTS5.setText(R.string.fingertappingSimpleTest5);
		buttonFTS5.setPadding(15, 10, 15, 10);
		Utilities.setFont(buttonFTS5, "Montserrat-Light.ttf", this);
		
		buttonFTS1.setOnClickListener(this);
		buttonFTS2.setOnClickListener(this);
		buttonFTS3A.setOnClickListener(this);
		buttonFTS4.setOnClickListener(this);
		buttonFTS5.setOnClickListener(this);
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
		// Taps on any other view fall through with no effect. Each launch keeps this menu beneath
		// the exercise, so leaving the exercise with the default back handling lands here.
		switch(v.getId()) {
		case R.id.buttonMenu1:
			Intent i = new Intent(FingerTappingSimpleMenu.this, TapOnTheDrum.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonMenu2:
			i = new Intent(FingerTappingSimpleMenu.this, TapOnTheDrumToTheRhythm.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonMenu3:
			i = new Intent(FingerTappingSimpleMenu.this, FollowTheDrum.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonMenu4:
			i = new Intent(FingerTappingSimpleMenu.this, TapOnTheDrumClockwise.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonMenu5:
			i = new Intent(FingerTappingSimpleMenu.this, TapOnTheDrumAsPattern.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
		}
	}

}
