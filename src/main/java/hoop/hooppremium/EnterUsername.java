/*
 * Lets the user view and change a stored alias. The field is filled from Preferences on create,
 * and Save writes the current text back to it. Back, whether the on-screen button or the system
 * key, returns to ExercisesActivity with CLEAR_TOP; the system key also stops speech and tones and
 * adds an EXIT extra.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

public class EnterUsername extends SoundFeedbackActivity implements View.OnClickListener {
	
	private Button buttonBack;
    private EditText etAlias;
    private Button buttonSave;
    
    private Preferences preferences;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_info);
        
        preferences = new Preferences(this);
        
        buttonBack = (Button)findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);

        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        
        TextView tvAlias = (TextView)findViewById(R.id.tvAlias);
        tvAlias.setText(R.string.username);
        Utilities.setFont(tvAlias, "Montserrat-Light.ttf", this);
        
        // Alias
        etAlias = (EditText)findViewById(R.id.etAlias);
        // Prefilling with the stored alias means saving without edits writes the same value back.
        etAlias.setText(preferences.getAlias());
        Utilities.setFont(etAlias, "Montserrat-Light.ttf", this);
        
        buttonSave = (Button)findViewById(R.id.buttonSave);
        buttonSave.setVisibility(View.VISIBLE);
        buttonSave.setText(R.string.save);
		
		Utilities.setFont(buttonSave, "Montserrat-Light.ttf", this);
        
        buttonBack.setOnClickListener(this);
        buttonSave.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // Parte dels botons a l'interior de les activitys del hoop
        
        switch (v.getId()) {
        	// This back path does not pass the EXIT extra that onBackPressed adds.
        	case R.id.buttonBack:
        		// This returns to an existing ExercisesActivity with CLEAR_TOP and finishes this
        		// screen.
        		Intent intentExercise = new Intent(this, ExercisesActivity.class);
        		intentExercise.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentExercise);
                finish();
                break;
            case R.id.buttonSave:
            	// Whatever text is in the field is stored, including an empty string, and the
            	// screen stays open after saving.
            	preferences.setAlias(etAlias.getText().toString());            	
            	break;
        }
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
           // speak and tones come from SoundFeedbackActivity and may be null, hence the checks.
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
