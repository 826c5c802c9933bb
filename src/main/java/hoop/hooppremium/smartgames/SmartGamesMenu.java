/*
 * Shows the smart-games menu: onCreate hides the layout's back button, labels and styles five menu
 * buttons, and routes their taps to onClick, which starts the matching game activity. On creation
 * it also asks for external storage read and write access through the static checkPermissions
 * helper, which any Activity can call. Pressing back stops speech and any tone, then returns to
 * GamesMenu with CLEAR_TOP and an EXIT extra.
 */
package hoop.hooppremium.smartgames;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.GamesMenu;
import hoop.hooppremium.R;
import hoop.hooppremium.smartgames.puzzle.PuzzleActivity;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class SmartGamesMenu extends SoundFeedbackActivity implements View.OnClickListener{
	
	/**
	 * Return codes of checkPermissions. A pending request instead returns the caller's request
	 * code, so that code must differ from both of these values.
	 */
	public static final int PERMISSIONS_GRANTED = 0; // Permission is granted
    public static final int PERMISSIONS_MISSING = -1; // Permission is missing

    /**
     * Passed to requestPermissions, and returned by checkPermissions while that request is
     * pending.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 79; // Id to identify a permission request    

    // Declare views 
    Button buttonBack;
    /**
     * The five game buttons are the layout's buttonMenu1 to buttonMenu5, relabelled in onCreate,
     * and onClick tells them apart by those ids.
     */
    Button buttonPuzzle;
    Button buttonSudoku;
    Button buttonWordSearch;
    Button buttonPairs;
    Button buttonMastermind;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_menu);

        // Silences the inherited speak object, if one exists, when the menu opens.
        if(speak!=null){
        	speak.silence();
        }
        
        {
        	// Both storage permissions are checked, but only the first one found missing is
        	// requested; the other is left for a later call.
        	String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        	checkPermissions(SmartGamesMenu.this, permission, true, REQUEST_STORAGE_PERMISSIONS);
        }
	        
        buttonBack = (Button)findViewById(R.id.buttonBack);
        // The layout's back button is hidden on this menu, and its listener does the same thing as
        // onBackPressed.
        buttonBack.setVisibility(View.GONE);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);
        buttonBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), GamesMenu.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				finish();
			}
        });
        
        buttonPuzzle = (Button)findViewById(R.id.buttonMenu1);
        // Each of the five buttons gets the same setup: it is made visible, labelled with its game
        // string, padded 15/10 px and set in Montserrat Light.
        buttonPuzzle.setVisibility(View.VISIBLE);
        buttonPuzzle.setText(R.string.smart_game1);
        buttonPuzzle.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonPuzzle, "Montserrat-Light.ttf", this);
        
        buttonSudoku = (Button)findViewById(R.id.buttonMenu2);
        buttonSudoku.setVisibility(View.VISIBLE);
        buttonSudoku.setText(R.string.smart_game2);
        buttonSudoku.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonSudoku, "Montserrat-Light.ttf", this);
        
        buttonWordSearch = (Button)findViewById(R.id.buttonMenu3);
        buttonWordSearch.setVisibility(View.VISIBLE);
        buttonWordSearch.setText(R.string.smart_game3);
        buttonWordSearch.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonWordSearch, "Montserrat-Light.ttf", this);

        buttonPairs = (Button)findViewById(R.id.buttonMenu4);
        buttonPairs.setVisibility(View.VISIBLE);
        buttonPairs.setText(R.string.smart_game4);
        buttonPairs.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonPairs, "Montserrat-Light.ttf", this);

        buttonMastermind = (Button)findViewById(R.id.buttonMenu5);
        buttonMastermind.setVisibility(View.VISIBLE);
        buttonMastermind.setText(R.string.smart_game5);
        buttonMastermind.setPadding(15, 10, 15, 10);
        Utilities.setFont(buttonMastermind, "Montserrat-Light.ttf", this);
        
        // All five game buttons share this activity as their listener, so onClick dispatches by
        // view id.
        buttonPuzzle.setOnClickListener(this);
        buttonSudoku.setOnClickListener(this);
        buttonWordSearch.setOnClickListener(this);
        buttonPairs.setOnClickListener(this);
        buttonMastermind.setOnClickListener(this);     
    }
    
    /**
     * Checks each permission in order and stops at the first one not granted. With shouldRequest
     * it asks for that single permission and returns requestType; otherwise it returns
     * PERMISSIONS_MISSING. PERMISSIONS_GRANTED comes back only when every entry is granted, and an
     * empty array also returns it. For example, with read granted and write missing, onCreate
     * requests write alone and gets 79.
     */
    public static int checkPermissions(Activity activity, String[] permission, boolean shouldRequest, int requestType){
    	boolean granted = true;
    	   
        for(String p : permission) {
        	granted = ContextCompat.checkSelfPermission(activity, p)== PackageManager.PERMISSION_GRANTED;
    	   
	        if (!granted) {     	  	    
	        	// Request permission explicitly
	        	if(shouldRequest){
	        		ActivityCompat.requestPermissions(activity, new String[] {p}, requestType);
	        		return requestType;
		        }else{
		        	return SmartGamesMenu.PERMISSIONS_MISSING;
		        }
	        }
        }
        
        return SmartGamesMenu.PERMISSIONS_GRANTED;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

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
		// The inherited back handling runs first; after that, speech and any playing tone are
		// stopped before leaving.
		super.onBackPressed();
	
        if(speak!=null){
           speak.shutdown();
        }

		if (tones != null) {
			tones.stopTone();
		}

        Intent intent = new Intent(getApplicationContext(), GamesMenu.class);
		// CLEAR_TOP closes any activities above an existing GamesMenu in the task, so going back
		// does not pile up menu screens. The EXIT flag travels along as an extra.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
        Intent intent;
        // Ids other than the five menu buttons fall through and do nothing. Every game is started
        // with isScheduled set to false.
        switch (view.getId()) {
            case R.id.buttonMenu1: // PUZZLE
            	intent = new Intent(getApplicationContext(), PuzzleActivity.class);
            	intent.putExtra("isScheduled", false);
            	startActivity(intent);
                break;
            case R.id.buttonMenu2: // SUDOKU
            	intent = new Intent(getApplicationContext(), SudokuActivity.class);
            	intent.putExtra("isScheduled", false);
            	startActivity(intent);
                break;
            case R.id.buttonMenu3: // WORD SEARCH
            	intent = new Intent(getApplicationContext(), WordSearchGame.class);
            	intent.putExtra("isScheduled", false);
            	startActivity(intent);
                break;
            case R.id.buttonMenu4: // word pairs
            	intent = new Intent(getApplicationContext(), PairsGame.class);
            	intent.putExtra("isScheduled", false);
            	startActivity(intent);
                break;
            case R.id.buttonMenu5: // mastermind
            	intent = new Intent(getApplicationContext(), MastermindGame.class);
            	intent.putExtra("isScheduled", false);
            	startActivity(intent);
                break;
        }
	}
}
