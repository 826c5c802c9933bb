/*
 * Acts as the main exercise menu, with four submenus plus a logo button that opens EnterUsername.
 * On every create, it turns off the cognitive, fingertapping and motor storage flags in
 * Preferences and sets the process-wide Constants.SensorInfo.useSensors to "No". A static counter
 * of live instances lets onDestroy clear that flag only when the last instance goes away. The
 * on-screen back button is hidden, so the usual way out is the back key, which returns to
 * MenuActivity with CLEAR_TOP.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import hoop.hooppremium.fingertapping.FingerTappingMenu;
import hoop.hooppremium.motor.BodyMovementsMenu;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class ExercisesActivity extends SoundFeedbackActivity implements View.OnClickListener {
	
	ImageButton buttonLogo;
	
	Button buttonBack;
    Button buttonMotor;
    Button buttonFingerTapping;
    Button buttonCognitive;
    Button buttonDrum;
    
    Preferences preferences;
    
    /**
     * Counts instances created but not yet destroyed; being static, it is shared by every instance
     * in the process.
     */
    private static int liveInstances = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_menu);
                        
        preferences = new Preferences(this);
        
        // disables data storage in the exercise menu
        disableDataStorage();
        
        // disables sensors
        liveInstances++;
        // Each create sets the flag again, even when another live instance already set it.
        disableSensors();
                
        // speak can be null here, so it is checked before silencing.
        if (speak != null) {
    		speak.silence();
    	}
        
        buttonLogo = (ImageButton)findViewById(R.id.buttonLogo);
                        
        buttonBack = (Button)findViewById(R.id.buttonBack);
        // The back button is hidden with GONE, so it takes no space, and its case in onClick
        // cannot be reached by a tap while it stays hidden.
        buttonBack.setVisibility(View.GONE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        
        buttonMotor = (Button)findViewById(R.id.buttonMenu1);
        buttonMotor.setVisibility(View.VISIBLE);
        buttonMotor.setText(R.string.bodyMovementsMenu);
        buttonMotor.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_body_movement), null, null, null);
        // getDimension returns pixels as a float, and the int cast drops the fraction. The same
        // four padding values are used for all four menu buttons.
        buttonMotor.setPadding((int)getResources().getDimension(R.dimen.menu_drawable_padding_left), (int)getResources().getDimension(R.dimen.menu_drawable_padding_top), (int)getResources().getDimension(R.dimen.menu_drawable_padding_right), (int)getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonMotor, "Montserrat-Light.ttf", this);
        
        buttonFingerTapping = (Button)findViewById(R.id.buttonMenu2);
        buttonFingerTapping.setVisibility(View.VISIBLE);
        buttonFingerTapping.setText(R.string.fingerTappingMenu);
        buttonFingerTapping.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_fingertapping), null, null, null);
        buttonFingerTapping.setPadding((int)getResources().getDimension(R.dimen.menu_drawable_padding_left), (int)getResources().getDimension(R.dimen.menu_drawable_padding_top), (int)getResources().getDimension(R.dimen.menu_drawable_padding_right), (int)getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonFingerTapping, "Montserrat-Light.ttf", this);
        
        buttonCognitive = (Button)findViewById(R.id.buttonMenu3);
        buttonCognitive.setVisibility(View.VISIBLE);
        buttonCognitive.setText(R.string.cognitiveMenu);
        buttonCognitive.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_cognitive), null, null, null);
        buttonCognitive.setPadding((int)getResources().getDimension(R.dimen.menu_drawable_padding_left), (int)getResources().getDimension(R.dimen.menu_drawable_padding_top), (int)getResources().getDimension(R.dimen.menu_drawable_padding_right), (int)getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonCognitive, "Montserrat-Light.ttf", this);
        
        buttonDrum = (Button)findViewById(R.id.buttonMenu4);
        // Shown as the three buttons above, so the buttonMenu4 case starts the drum training.
        buttonDrum.setVisibility(View.VISIBLE);
        buttonDrum.setText(R.string.drum_training);
        buttonDrum.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_drum_training), null, null, null);
        buttonDrum.setPadding((int)getResources().getDimension(R.dimen.menu_drawable_padding_left), (int)getResources().getDimension(R.dimen.menu_drawable_padding_top), (int)getResources().getDimension(R.dimen.menu_drawable_padding_right), (int)getResources().getDimension(R.dimen.menu_drawable_padding_bottom));
        Utilities.setFont(buttonDrum, "Montserrat-Light.ttf", this);
        
        // Every button shares this activity as its listener, and onClick chooses the screen to
        // open by view id.
        buttonCognitive.setOnClickListener(this);
        buttonFingerTapping.setOnClickListener(this);
        buttonMotor.setOnClickListener(this);
        buttonLogo.setOnClickListener(this);
        buttonDrum.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.buttonLogo:
                // The logo button opens the alias screen, which returns here with CLEAR_TOP.
                Intent intentHoopLogo = new Intent(this, EnterUsername.class);
                startActivity(intentHoopLogo);
        		break;
        	case R.id.buttonMenu1:
                Intent intent1 = new Intent(this, BodyMovementsMenu.class);
                startActivity(intent1);
                break;
            case R.id.buttonMenu2:
                Intent intent2 = new Intent(this, FingerTappingMenu.class);
                startActivity(intent2);
                break;
            case R.id.buttonMenu3:
                Intent intent3 = new Intent(this, GamesMenu.class);
                startActivity(intent3);
                break;
            case R.id.buttonMenu4:
                Intent intent4 = new Intent(this, DrumTrainingMenu.class);
                startActivity(intent4);
                break;
            case R.id.buttonBack:
                // Unlike onBackPressed, this starts MenuActivity without CLEAR_TOP, and this menu
                // is not finished.
                Intent intentBack = new Intent(this, MenuActivity.class);
    		 	startActivity(intentBack);
    		 	break;
        }
    }
    
    /**
     * Writes a static string shared across the app rather than any per-screen state.
     */
    private void disableSensors() {
		Constants.SensorInfo.useSensors = "No";
	}

	/**
	 * Called on every create, so returning to this menu always resets all three storage flags to
	 * false.
	 */
	private void disableDataStorage() {
    	preferences.setCognitiveStorage(false);
            	preferences.setFingertappingStorage(false);
        		preferences.setMotorStorage(false);
    }

    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// This clears the "No" set in onCreate so it does not carry over after the last menu is gone. A
    	// new menu instance sets it again.
    	if (--liveInstances == 0) {
    		Constants.SensorInfo.useSensors = "";
    	}
    	// Shutdown happens after the counter update, so the sensor flag is handled even if speech
    	// shutdown follows.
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
    public void onBackPressed() { 
           // super.onBackPressed() finishes this screen, and the intent below then brings up
           // MenuActivity with CLEAR_TOP.
           super.onBackPressed();
           // Both helpers come from SoundFeedbackActivity and may be null, hence the checks.
           if(speak != null){
        	   speak.shutdown();
           }
           if(tones != null){
        	   tones.stopTone();
           }
           Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
   		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           intent.putExtra("EXIT", true);
           startActivity(intent);
           finish();
    }

}
