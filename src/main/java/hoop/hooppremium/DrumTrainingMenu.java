/*
 * Shows a menu with two drum-training entries, which start FollowTheRhythm and DoYourOwnMusic with
 * the extra isScheduled set to false. On create, it silences any speech output and checks the
 * external storage permissions through checkPermissions, which asks for at most one missing
 * permission per call. The back button and the system back key both return to ExercisesActivity
 * with CLEAR_TOP and an EXIT extra. The back key also shuts down speech and stops tones before
 * doing so.
 */
package hoop.hooppremium;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.drumsTraining.DoYourOwnMusic;
import hoop.hooppremium.drumsTraining.FollowTheRhythm;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class DrumTrainingMenu extends SoundFeedbackActivity implements View.OnClickListener{
    
	Button buttonBack;
	Button buttonFollowTheRhythm;
	Button buttonDoYourOwnMusic;
	
	// Storage Permissions
    private static final int REQUEST_STORAGE_PERMISSIONS = 79;
    /**
     * Return codes of checkPermissions; when a permission is requested, the caller's request code
     * is returned instead (79 here), which is distinct from both 0 and -1.
     */
    public static final int PERMISSIONS_GRANTED = 0;
    public static final int PERMISSIONS_MISSING = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_menu);
        
        // speak may be null at this point, so it is checked before silencing.
        if (speak != null) {
    		speak.silence();
    	}
        // The return value is ignored here; the user's answer to the request arrives later, after
        // onCreate has finished.
        checkPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                true, REQUEST_STORAGE_PERMISSIONS);

        buttonBack = (Button)findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);        
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        // Same destination and extras as onBackPressed, but this path does not shut down speech or
        // stop tones.
        buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(getApplicationContext(), ExercisesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);        		    		
				finish();								
			}
		});

        buttonFollowTheRhythm = (Button) findViewById(R.id.buttonMenu1);
        buttonFollowTheRhythm.setVisibility(View.VISIBLE);
        buttonFollowTheRhythm.setText(R.string.drum_training1);
        // setPadding takes raw pixels, so this spacing does not scale with screen density.
        buttonFollowTheRhythm.setPadding(15, 10, 15, 10);

        Utilities.setFont(buttonFollowTheRhythm, "Montserrat-Light.ttf", this);
        
        buttonDoYourOwnMusic = (Button)findViewById(R.id.buttonMenu2);
        buttonDoYourOwnMusic.setVisibility(View.VISIBLE);
        buttonDoYourOwnMusic.setText(R.string.drum_training3);
        buttonDoYourOwnMusic.setPadding(15, 10, 15, 10);

        Utilities.setFont(buttonDoYourOwnMusic, "Montserrat-Light.ttf", this);

        buttonFollowTheRhythm.setOnClickListener(this);
        buttonDoYourOwnMusic.setOnClickListener(this);
    }
    
    /**
     * Checks whether the given permissions are available. If not, it requests access, if allowed.
     * @param activity The parent activity
     * @param requiredPermissions The required permission(s)
     * @param requestPermission Request permission when missing
     * @param requestCode Request code used when access is requested
     * @return <ul><li>{@link #PERMISSIONS_GRANTED} if acccess is granted</li>
     * <li>{@link #PERMISSIONS_MISSING} if access is missing.</li>
     * <li>the value of {@code requestCode} if access was requested.</li></ul>
     */
    public static int checkPermissions(final Activity activity, final String[] requiredPermissions,
            final boolean requestPermission, final int requestCode) {

        // The loop stops at the first permission that is not granted, so only that one is
        // requested. With both storage permissions missing, only READ_EXTERNAL_STORAGE is
        // requested and 79 is returned. An empty array returns PERMISSIONS_GRANTED.
        for (final String permission : requiredPermissions) {
            final boolean permissionGranted = ContextCompat.checkSelfPermission(activity,
                    permission)
                    == PackageManager.PERMISSION_GRANTED;
            if (!permissionGranted) {
                if (requestPermission) {
                    ActivityCompat.requestPermissions(activity, new String[] { permission },
                            requestCode);
                    return requestCode;
                }
                return PERMISSIONS_MISSING;
            }
        }
        return PERMISSIONS_GRANTED;
    }

    @Override
	public void onClick(View v) {
		// Both entries mark the launch as not scheduled, and this menu stays on the back stack
		// beneath the started exercise.
		Intent intent = null;
		switch (v.getId()) {
		case R.id.buttonMenu1:
			intent = new Intent(getApplicationContext(),
					FollowTheRhythm.class);
			intent.putExtra("isScheduled", false);
			startActivity(intent);
			break;
		case R.id.buttonMenu2:
			intent = new Intent(getApplicationContext(),
					DoYourOwnMusic.class);
			intent.putExtra("isScheduled", false);
			startActivity(intent);
			break;
		default:
			break;
		}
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
    
    /**
     * super.onBackPressed() finishes this screen, then speech and tones are stopped and
     * ExercisesActivity is brought up with CLEAR_TOP.
     */
    @Override
    public void onBackPressed() { 
           super.onBackPressed();
           if(speak != null){
        	   speak.shutdown();
           }
           if(tones != null){
         	 tones.stopTone();
           }
           Intent intent = new Intent(getApplicationContext(), ExercisesActivity.class);    		   
		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           intent.putExtra("EXIT", true);
           startActivity(intent);
           finish();
    }

}
