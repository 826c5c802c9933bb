/*
 * Shows the upper-limb exercise menu: the shared trainings layout with its frontal, lateral,
 * diagonal, opening and hands sections made visible, and one button per exercise. onCreate looks
 * up the views, has addButtons collect the 21 exercise buttons into a list, then gives each the
 * same font and this activity as click listener. onClick maps the pressed button's id to one
 * exercise activity and starts it with isScheduled set to false. The on-screen back button and the
 * system back key both return to BodyMovementsMenu with FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra,
 * then finish this screen; the speak and tones objects used here are inherited from
 * SoundFeedbackActivity.
 */
package hoop.hooppremium.motor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.motor.upperlimbs.DiagonalExerciseD1;
import hoop.hooppremium.motor.upperlimbs.DiagonalExerciseD2;
import hoop.hooppremium.motor.upperlimbs.DiagonalExerciseD3;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF1;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF2;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF3;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF4;
import hoop.hooppremium.motor.upperlimbs.FrontalExerciseF5;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH1;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH2;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH3;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH4;
import hoop.hooppremium.motor.upperlimbs.HandsExerciseH5;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL1;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL2;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL3;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL4;
import hoop.hooppremium.motor.upperlimbs.LateralExerciseL5;
import hoop.hooppremium.motor.upperlimbs.OpeningExerciseO1;
import hoop.hooppremium.motor.upperlimbs.OpeningExerciseO2;
import hoop.hooppremium.motor.upperlimbs.OpeningExerciseO3;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

import java.util.ArrayList;

/**
 * Implements View.OnClickListener so that one onClick method serves all 21 exercise buttons,
 * telling them apart by view id.
 */
public class UpperLimbsTrainingMenu extends SoundFeedbackActivity implements View.OnClickListener {

	/**
	 * The back button has its own anonymous listener and is never added to the buttons list, so
	 * onClick never sees it.
	 */
	Button buttonBack;
	Button buttonFrontal;
	Button buttonLateral;
	Button buttonDiagonal;
	Button buttonOpening;
	Button buttonHands;

	/**
	 * Each exercise button field stays null until onCreate assigns it from the layout.
	 */
	Button buttonF1;
	Button buttonF2;
	Button buttonF3;
	Button buttonF4;
	Button buttonF5;	

	Button buttonL1;
	Button buttonL2;
	Button buttonL3;
	Button buttonL4;
	Button buttonL5;

	Button buttonD1;
	Button buttonD2;
	Button buttonD3;

	Button buttonO1;
	Button buttonO2;
	Button buttonO3;

	Button buttonH1;
	Button buttonH2;
	Button buttonH3;
	Button buttonH4;
	Button buttonH5;

	/**
	 * Holds the exercise buttons in section order (F, L, D, O, H) so onCreate can style and wire
	 * them in one loop; it is filled only by addButtons, and a second call would append
	 * duplicates.
	 */
	ArrayList<Button> buttons = new ArrayList<Button>();

	/**
	 * Order matters here: setContentView must run before any findViewById, or the lookups find
	 * nothing. The button fields must also be assigned before addButtons runs, because the list
	 * stores whatever the fields hold at that moment; nulls stored there would make the styling
	 * loop throw NullPointerException.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trainings_menu);

		if(speak != null){
			speak.silence();
		}

		buttonBack = (Button) this.findViewById(R.id.buttonBack);
		buttonBack.setVisibility(Button.VISIBLE);
		Utilities.setFont(buttonBack,"Montserrat-Light.ttf",this);
		// Starting BodyMovementsMenu with FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance of
		// it in the task and removes the activities above it. The call to finish also closes this
		// menu, so pressing back from BodyMovementsMenu does not return here.
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent myIntent=new Intent(getApplicationContext(),BodyMovementsMenu.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("EXIT", true);
				startActivity(myIntent);
				finish();
			}

		});

		//set  linear layout
		LinearLayout llfrontal = (LinearLayout) findViewById(R.id.llfrontal);
		LinearLayout lllateral = (LinearLayout) findViewById(R.id.lllateral);
		LinearLayout lldiagonal = (LinearLayout) findViewById(R.id.lldiagonal);
		LinearLayout llopenings = (LinearLayout) findViewById(R.id.llopenings);
		LinearLayout llhands = (LinearLayout) findViewById(R.id.llhands);

		// All five section containers and their headings are set visible in code, so this menu
		// shows them whatever visibility the shared layout file gives them.
		llfrontal.setVisibility(LinearLayout.VISIBLE);
		lllateral.setVisibility(LinearLayout.VISIBLE);
		lldiagonal.setVisibility(LinearLayout.VISIBLE);
		llopenings.setVisibility(LinearLayout.VISIBLE);
		llhands.setVisibility(LinearLayout.VISIBLE);

		//set text view
		TextView tvfrontal = (TextView) findViewById(R.id.tvfrontal);
		TextView tvlateral = (TextView) findViewById(R.id.tvlateral);
		TextView tvdiagonal = (TextView) findViewById(R.id.tvdiagonal);
		TextView tvopenings = (TextView) findViewById(R.id.tvopenings);
		TextView tvhands = (TextView) findViewById(R.id.tvhands);

		tvfrontal.setVisibility(TextView.VISIBLE);
		tvlateral.setVisibility(TextView.VISIBLE);
		tvdiagonal.setVisibility(TextView.VISIBLE);
		tvopenings.setVisibility(TextView.VISIBLE);
		tvhands.setVisibility(TextView.VISIBLE);

		Utilities.setFont(tvfrontal,"Montserrat-Light.ttf",this);
		Utilities.setFont(tvlateral,"Montserrat-Light.ttf",this);
		Utilities.setFont(tvdiagonal,"Montserrat-Light.ttf",this);
		Utilities.setFont(tvopenings,"Montserrat-Light.ttf",this);
		Utilities.setFont(tvhands,"Montserrat-Light.ttf",this);

		// These lookups have to happen before addButtons, which copies the references into the
		// list.
		buttonF1 = (Button) findViewById(R.id.buttonF1);
		buttonF2 = (Button) findViewById(R.id.buttonF2);
		buttonF3 = (Button) findViewById(R.id.buttonF3);
		buttonF4 = (Button) findViewById(R.id.buttonF4);
		buttonF5 = (Button) findViewById(R.id.buttonF5);

		buttonL1 = (Button) findViewById(R.id.buttonL1);
		buttonL2 = (Button) findViewById(R.id.buttonL2);
		buttonL3 = (Button) findViewById(R.id.buttonL3);
		buttonL4 = (Button) findViewById(R.id.buttonL4);
		buttonL5 = (Button) findViewById(R.id.buttonL5);

		buttonD1 = (Button) findViewById(R.id.buttonD1);
		buttonD2 = (Button) findViewById(R.id.buttonD2);
		buttonD3 = (Button) findViewById(R.id.buttonD3);

		buttonO1 = (Button) findViewById(R.id.buttonO1);
		buttonO2 = (Button) findViewById(R.id.buttonO2);
		buttonO3 = (Button) findViewById(R.id.buttonO3);

		buttonH1 = (Button) findViewById(R.id.buttonH1);
		buttonH2 = (Button) findViewById(R.id.buttonH2);
		buttonH3 = (Button) findViewById(R.id.buttonH3);
		buttonH4 = (Button) findViewById(R.id.buttonH4);
		buttonH5 = (Button) findViewById(R.id.buttonH5);

		addButtons();
		
		// Every exercise button gets the same font and is made visible, and this activity is
		// registered as its listener, which routes its clicks to onClick below.
		for (Button b : buttons){	    
			Utilities.setFont(b, "Montserrat-Light.ttf", this);
			b.setVisibility(Button.VISIBLE);			
			b.setOnClickListener(this);
		}
	}

	/**
	 * Copies the current field references into the buttons list. It is called once from onCreate,
	 * after the lookups.
	 */
	private void addButtons()
	{
		buttons.add(buttonF1);
		buttons.add(buttonF2);
		buttons.add(buttonF3);
		buttons.add(buttonF4);
		buttons.add(buttonF5);

		buttons.add(buttonL1);
		buttons.add(buttonL2);
		buttons.add(buttonL3);
		buttons.add(buttonL4);
		buttons.add(buttonL5);

		buttons.add(buttonD1);
		buttons.add(buttonD2);
		buttons.add(buttonD3);

		buttons.add(buttonO1);
		buttons.add(buttonO2);
		buttons.add(buttonO3);

		buttons.add(buttonH1);
		buttons.add(buttonH2);
		buttons.add(buttonH3);
		buttons.add(buttonH4);
		buttons.add(buttonH5);

	}	   
	
	/**
	 * Switches on the clicked view's id and builds an explicit Intent for the matching exercise
	 * activity. For example, a tap on buttonL3 starts LateralExerciseL3. Every case sets the same
	 * isScheduled extra to false, which marks the launch as coming from this free-choice menu.
	 * This menu stays on the back stack, so leaving the exercise returns here. An id with no case
	 * leaves i null and starts nothing.
	 */
	@Override
	public void onClick(View v) {
		Intent i = null;

		switch (v.getId()) {
		case R.id.buttonF1:
			i = new Intent(this, FrontalExerciseF1.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonF2:
			i = new Intent(this, FrontalExerciseF2.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonF3:
			i = new Intent(this, FrontalExerciseF3.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonF4:
			i = new Intent(this, FrontalExerciseF4.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonF5:
			i = new Intent(this, FrontalExerciseF5.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonL1:
			i = new Intent(this, LateralExerciseL1.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonL2:
			i = new Intent(this, LateralExerciseL2.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonL3:
			i = new Intent(this, LateralExerciseL3.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonL4:
			i = new Intent(this, LateralExerciseL4.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonL5:
			i = new Intent(this, LateralExerciseL5.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonD1:
			i = new Intent(this, DiagonalExerciseD1.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonD2:
			i = new Intent(this, DiagonalExerciseD2.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonD3:
			i = new Intent(this, DiagonalExerciseD3.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonO1:
			i = new Intent(this, OpeningExerciseO1.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonO2:
			i = new Intent(this, OpeningExerciseO2.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonO3:
			i = new Intent(this, OpeningExerciseO3.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonH1:
			i = new Intent(this, HandsExerciseH1.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonH2:
			i = new Intent(this, HandsExerciseH2.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonH3:
			i = new Intent(this, HandsExerciseH3.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonH4:
			i = new Intent(this, HandsExerciseH4.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;

		case R.id.buttonH5:
			i = new Intent(this, HandsExerciseH5.class);
			i.putExtra("isScheduled", false);
			startActivity(i);			
			break;
		}

	}

	/**
	 * Shuts down the inherited speech object when the activity is destroyed, whether that follows
	 * a back press or the system ending the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		speak.shutdown();
	}

	/**
	 * Only delegates to the superclass, so the sound-feedback handling in SoundFeedbackActivity
	 * still runs on resume.
	 */
	public void onResume() {
		super.onResume();
	}

	/**
	 * Like onResume, this only passes the pause through to the superclass.
	 */
	public void onPause() {
		super.onPause();
	}	


	/**
	 * super.onBackPressed runs the default back handling first. After that, speech is shut down
	 * and any playing tone is stopped, each only when its object exists. The method then navigates
	 * to BodyMovementsMenu the same way as the on-screen back button.
	 */
	public void onBackPressed() {		 
		super.onBackPressed();
		if (speak != null) {
			speak.shutdown();
		}
		if (tones!=null) {
			tones.stopTone();
		}
		Intent myIntent=new Intent(getApplicationContext(),BodyMovementsMenu.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("EXIT", true);
		startActivity(myIntent);
		finish();
	}

}
