/*
 * Shows a list of data categories (motor, fingertapping, cognitive, account), each with an image
 * button that opens a yes/no confirmation dialog built by showDialog. All five clickable views
 * share one listener, and onClick picks the action from the view id. Either dialog answer only
 * closes the dialog. Both the on-screen back button and the system back key go back to
 * ManageDataActivity using CLEAR_TOP. The back key also shuts down the speech and tone helpers
 * inherited from SoundFeedbackActivity and passes an EXIT extra.
 */
package hoop.hooppremium;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class DeletionDataActivity extends SoundFeedbackActivity implements View.OnClickListener {

	private Button buttonBack;
	private ImageButton imageButtonMotor, imageButtonFingertapping,
						imageButtonCognitive, imageButtonAccount;
	
	private Preferences preferences;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_data);
        
        preferences = new Preferences(this);
                        
        buttonBack = (Button)findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        
        TextView tvDelete = (TextView)findViewById(R.id.tvDelete);
        tvDelete.setText(R.string.delete_data);
        Utilities.setFont(tvDelete, "Montserrat-Light.ttf", this);
        
        TextView tvMotor = (TextView)findViewById(R.id.tvDeleteMotor);
        tvMotor.setText(R.string.motor_data);
        Utilities.setFont(tvMotor, "Montserrat-Light.ttf", this);
        // Each image button sits beside the label set just above it, and onClick tells the buttons
        // apart by these ids.
        imageButtonMotor = (ImageButton)findViewById(R.id.btnMotor);
        
        TextView tvFingertapping = (TextView)findViewById(R.id.tvDeleteFingertappping);
        tvFingertapping.setText(R.string.fingertapping_data);
        Utilities.setFont(tvFingertapping, "Montserrat-Light.ttf", this);
        imageButtonFingertapping = (ImageButton)findViewById(R.id.btnFingertapping);
        
        TextView tvCognitive = (TextView)findViewById(R.id.tvDeleteCognitive);
        tvCognitive.setText(R.string.cognitive_data);
        Utilities.setFont(tvCognitive, "Montserrat-Light.ttf", this);
        imageButtonCognitive = (ImageButton)findViewById(R.id.btnCognitive);
        
        TextView tvAccount = (TextView)findViewById(R.id.tvDeleteAccount);
        tvAccount.setText(R.string.delete_my_account);
        Utilities.setFont(tvAccount, "Montserrat-Light.ttf", this);
        imageButtonAccount = (ImageButton)findViewById(R.id.btnAccount);
        
		// Registering the activity as the shared listener means any new clickable view needs both
		// a line here and a case in onClick.
		buttonBack.setOnClickListener(this);
		imageButtonMotor.setOnClickListener(this);
		imageButtonFingertapping.setOnClickListener(this);
		imageButtonCognitive.setOnClickListener(this);
		imageButtonAccount.setOnClickListener(this);
    }
    
    @Override
	public void onClick(View v) {
		// Ids with no case do nothing.
		switch(v.getId()) {
		case R.id.btnMotor:
			// Each category passes its own resource string, so the same dialog code serves all
			// four confirmations.
			showDialog(getResources().getString(R.string.delete_motor));
			break;
		case R.id.btnFingertapping:
			showDialog(getResources().getString(R.string.delete_fingertapping));
			break;
		case R.id.btnCognitive:
			showDialog(getResources().getString(R.string.delete_cognitive));
			break;
		case R.id.btnAccount:
			showDialog(getResources().getString(R.string.delete_account));
			break;
		case R.id.buttonBack:
			// Like onBackPressed, this returns to an existing ManageDataActivity with CLEAR_TOP and
			// finishes the current screen.
			Intent intentBack = new Intent(this, ManageDataActivity.class);
			intentBack.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentBack);
			finish();
			break;
		}
	}	 
	
	/**
	 * Builds and shows a two-button dialog with the given message, then colours both buttons with
	 * the app colour R.color.hoop.
	 */
	public void showDialog(String message) {
		
	  final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  // setCancelable(false) stops the back key from dismissing the dialog, so it closes only
	  // through one of its two buttons.
	  builder.
	  	setMessage(message).
	  	setCancelable(false).
	  	setPositiveButton(getResources().getString(R.string.popupMessage_yes), new DialogInterface.OnClickListener() {
	           public void onClick(final DialogInterface dialog, final int id) {
	               // Cancelling just closes the dialog, and the negative button below does the
	               // same.
	               dialog.cancel();
	           } 
	       }).
	       setNegativeButton(getResources().getString(R.string.popupMessage_no), new DialogInterface.OnClickListener() {
	           public void onClick(final DialogInterface dialog, final int id) {
	               dialog.cancel();
	           }
	       });
	  final AlertDialog dialog = builder.create();
	  // AlertDialog.getButton returns the buttons only once the dialog has been shown, so the
	  // colours must be set after show().
	  dialog.show(); 
	  Button pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	  Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
	  pbutton.setTextColor(getResources().getColor(R.color.hoop));
	  nbutton.setTextColor(getResources().getColor(R.color.hoop));
	}
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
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
           super.onBackPressed();
           // speak and tones are inherited fields and may be null, so each is checked before it is
           // stopped.
           if(speak != null){
        	   speak.shutdown();
           }
           if(tones != null){
          	 tones.stopTone();
           }
           Intent intent = new Intent(getApplicationContext(), ManageDataActivity.class);
   		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           // Unlike the on-screen back button, this path also sends the EXIT extra to
           // ManageDataActivity.
           intent.putExtra("EXIT", true);
           startActivity(intent);
           finish();
    }
}
