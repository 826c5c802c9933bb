/*
 * The top-level finger-tapping menu lists five simple and five alternate exercises in two labelled
 * sections of trainings_menu and starts the one chosen. onCreate first silences inherited speech
 * and asks for external storage read and write access through checkPermissions. It then looks up
 * the ten exercise buttons, gathers them into the buttons list and gives each the same font,
 * visibility and click handler. onClick maps each button id to one exercise activity, and the back
 * routes lead to ExercisesActivity.
 */
package hoop.hooppremium.fingertapping;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hoop.hooppremium.ExercisesActivity;
import hoop.hooppremium.R;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

import java.util.ArrayList;

public class FingerTappingMenu extends SoundFeedbackActivity implements View.OnClickListener{
	
	Button buttonBack, buttonFTS, buttonFTS1, buttonFTS2, buttonFTS3, buttonFTS4, buttonFTS5;
	Button buttonFTA, buttonFTA1, buttonFTA2, buttonFTA3, buttonFTA4, buttonFTA5;
	
	/**
	 * Holds the ten exercise buttons in simple-then-alternate order once onCreate has filled it.
	 * onCreate styles and wires them by iterating this list.
	 */
	ArrayList<Button> buttons = new ArrayList<Button>();
	
	/**
	 * Passed to requestPermissions so that the permission result can be matched to this request.
	 * It differs from PERMISSIONS_MISSING and PERMISSIONS_GRANTED, so the return value of
	 * checkPermissions stays unambiguous.
	 */
	private static final int REQUEST_STORAGE_PERMISSIONS = 0x4f;
	public static final int PERMISSIONS_MISSING = -1;
    public static final int PERMISSIONS_GRANTED = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trainings_menu);
		
		if(speak!=null) {
			speak.silence();
		}
		
		// The return value is not used here. When a storage permission is missing, the request is
		// made and the rest of onCreate carries on building the menu.
		checkPermissions(FingerTappingMenu.this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				true, REQUEST_STORAGE_PERMISSIONS );
		
		buttonBack = (Button) findViewById(R.id.buttonBack);
		// The back button is hidden in this menu, so only the back key leads out, although a
		// listener is still attached.
		buttonBack.setVisibility(View.GONE);
		Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent myIntent = new Intent(getApplicationContext(), ExercisesActivity.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				myIntent.putExtra("EXIT", true);
				startActivity(myIntent);
				finish();
			}
		});
		
		LinearLayout lls = (LinearLayout) findViewById(R.id.llsimple);
		LinearLayout lla = (LinearLayout) findViewById(R.id.llalternate);
		lls.setVisibility(View.VISIBLE);
		lla.setVisibility(View.VISIBLE);
		TextView tvs = (TextView) findViewById(R.id.tvsimple);
		TextView tva = (TextView) findViewById(R.id.tvalternate);
		tvs.setVisibility(View.VISIBLE);
		tva.setVisibility(View.VISIBLE);
		
		Utilities.setFont(tvs, "Montserrat-Light.ttf", this);
		Utilities.setFont(tva, "Montserrat-Light.ttf", this);
		
		// These lookups must come before addButtons. Otherwise the list would hold null references
		// and the loop below would fail on the first one.
		buttonFTS1 = (Button) findViewById(R.id.buttonFTS1);
		buttonFTS2 = (Button) findViewById(R.id.buttonFTS2);
		buttonFTS3 = (Button) findViewById(R.id.buttonFTS3);
		buttonFTS4 = (Button) findViewById(R.id.buttonFTS4);
		buttonFTS5 = (Button) findViewById(R.id.buttonFTS5);
		buttonFTA1 = (Button) findViewById(R.id.buttonFTA1);
		buttonFTA2 = (Button) findViewById(R.id.buttonFTA2);
		buttonFTA3 = (Button) findViewById(R.id.buttonFTA3);
		buttonFTA4 = (Button) findViewById(R.id.buttonFTA4);
		buttonFTA5 = (Button) findViewById(R.id.buttonFTA5);
		
		addButtons();

		for (Button b : buttons) {
			Utilities.setFont(b, "Montserrat-Light.ttf", this);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(this);
		}
	}

	/**
	 * The order here only sets iteration order, because onClick dispatches by id and not by
	 * position.
	 */
	private void addButtons() {
		buttons.add(buttonFTS1);
		buttons.add(buttonFTS2);
		buttons.add(buttonFTS3);
		buttons.add(buttonFTS4);
		buttons.add(buttonFTS5);
		buttons.add(buttonFTA1);
		buttons.add(buttonFTA2);
		buttons.add(buttonFTA3);
		buttons.add(buttonFTA4);
		buttons.add(buttonFTA5);
	}

	/**
	 * Checks the permissions one at a time and stops at the first one not granted. With
	 * requestIfMissing set, it asks for only that single permission and returns requestCode;
	 * without it, it returns PERMISSIONS_MISSING. It returns PERMISSIONS_GRANTED only if every
	 * entry is granted or the array is empty. Example: READ granted, WRITE missing and
	 * requestIfMissing true give one request for WRITE and a return of
	 * REQUEST_STORAGE_PERMISSIONS. A requestCode of 0 or -1 could not be told apart from the two
	 * constants.
	 */
	public static int checkPermissions(final Activity context, String[] permissions,
									   boolean requestIfMissing, int requestCode) {
		for (String perm : permissions) {
			if (!(ContextCompat.checkSelfPermission(context,
					perm) == PackageManager.PERMISSION_GRANTED)) {
				if (requestIfMissing) {
					ActivityCompat.requestPermissions(context,
							new String[]{perm},
							requestCode);
					return requestCode;
				}
				return PERMISSIONS_MISSING;
			}
		}

		return PERMISSIONS_GRANTED;
	}
	
	@Override
	public void onBackPressed() {
		// The default handling runs first. Then speech and tones are stopped, and
		// ExercisesActivity is brought forward with CLEAR_TOP before this menu finishes.
		super.onBackPressed();

		if(speak!=null) {
			speak.shutdown();
		}
		if(tones!=null) {
			tones.stopTone();
		}
		
		Intent myIntent = new Intent(getApplicationContext(), ExercisesActivity.class);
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
		Intent i;
		
		// Each case starts one exercise with isScheduled set to false. The FTA ids open the same
		// five activities as FingerTappingAlternateMenu, and the FTS ids open the same five as
		// FingerTappingSimpleMenu. A tap on any other id does nothing.
		switch(v.getId()) {
		case R.id.buttonFTA1:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrums.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonFTA2:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrumsToTheRhythm.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonFTA3:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrumsOrNot.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonFTA4:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrumsGoingUpAndDown.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;

		case R.id.buttonFTA5:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrumsOpeningAndClosing.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonFTS1:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrum.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonFTS2:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrumToTheRhythm.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonFTS3:
			i = new Intent(FingerTappingMenu.this, FollowTheDrum.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonFTS4:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrumClockwise.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
			
		case R.id.buttonFTS5:
			i = new Intent(FingerTappingMenu.this, TapOnTheDrumAsPattern.class);
			i.putExtra("isScheduled", false);
			startActivity(i);
			break;
		}
	}
}
