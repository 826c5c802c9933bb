/*
 * Presents five lateral exercises on the shared options_menu layout and starts whichever one is
 * tapped, always passing isScheduled as false. During onCreate the inherited speak object is
 * silenced, the back button and buttonMenu1 to buttonMenu5 are made visible and labelled, and this
 * activity becomes the listener for the five exercise buttons. Leaving by the back button or the
 * back key reopens UpperLimbsTrainingMenu with FLAG_ACTIVITY_CLEAR_TOP and EXIT set to true, and
 * finishes this menu.
 */
package hoop.hooppremium.motor.upperlimbs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.R;
import hoop.hooppremium.motor.UpperLimbsTrainingMenu;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class LateralTrainingMenu extends SoundFeedbackActivity implements View.OnClickListener{

    /**
     * buttonBack is handled by its own listener below; only buttonL1 to buttonL5 are routed
     * through onClick.
     */
    Button buttonBack;
    Button buttonL1, buttonL2, buttonL3, buttonL4, buttonL5;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options_menu);

        if(speak!=null) speak.silence();

        buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        Utilities.setFont(buttonBack,"Montserrat-Light.ttf",this);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP makes an UpperLimbsTrainingMenu already in the task the
                // target, closing the activities above it instead of stacking another copy.
                Intent i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
                finish();
            }
        });

        // All five buttons get the same set-up: made visible, labelled, padded 15 px on the sides
        // and 10 px top and bottom, and given the font. Position N maps buttonMenuN to
        // lateralTrainingN and to LateralExerciseLN in onClick.
        buttonL1 = findViewById(R.id.buttonMenu1);
        buttonL1.setVisibility(View.VISIBLE);
        buttonL1.setText(R.string.lateralTraining1);
        buttonL1.setPadding(15,10, 15,10);
        Utilities.setFont(buttonL1,"Montserrat-Light.ttf",this);

        buttonL2 = findViewById(R.id.buttonMenu2);
        buttonL2.setVisibility(View.VISIBLE);
        buttonL2.setText(R.string.lateralTraining2);
        buttonL2.setPadding(15,10, 15,10);
        Utilities.setFont(buttonL2,"Montserrat-Light.ttf",this);

        buttonL3 = findViewById(R.id.buttonMenu3);
        buttonL3.setVisibility(View.VISIBLE);
        buttonL3.setText(R.string.lateralTraining3);
        buttonL3.setPadding(15,10, 15,10);
        Utilities.setFont(buttonL3,"Montserrat-Light.ttf",this);

        buttonL4 = findViewById(R.id.buttonMenu4);
        buttonL4.setVisibility(View.VISIBLE);
        buttonL4.setText(R.string.lateralTraining4);
        buttonL4.setPadding(15,10, 15,10);
        Utilities.setFont(buttonL4,"Montserrat-Light.ttf",this);


        buttonL5 = findViewById(R.id.buttonMenu5);
        buttonL5.setVisibility(View.VISIBLE);
        buttonL5.setText(R.string.lateralTraining5);
        buttonL5.setPadding(15,10, 15,10);
        Utilities.setFont(buttonL5,"Montserrat-Light.ttf",this);


        // The five buttons share one listener, so onClick must switch on the view id.
        buttonL1.setOnClickListener(this);
        buttonL2.setOnClickListener(this);
        buttonL3.setOnClickListener(this);
        buttonL4.setOnClickListener(this);
        buttonL5.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each case launches its exercise over this menu, which stays alive, so the user comes
        // back here afterwards; any other id is ignored by the default case.
        switch (v.getId()) {
            case R.id.buttonMenu1:
                Intent i = new Intent(this, LateralExerciseL1.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu2:
                i = new Intent(this, LateralExerciseL2.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu3:
                i = new Intent(this, LateralExerciseL3.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu4:
                i = new Intent(this, LateralExerciseL4.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu5:
                i = new Intent(this, LateralExerciseL5.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            default: break;
        }
    }

    /**
     * Calls shutdown on the inherited speak object once the activity is destroyed.
     */
    protected void onDestroy(){
        super.onDestroy();
        speak.shutdown();
    }

    /**
     * onResume and onPause only defer to the superclass.
     */
    public void onResume(){
        super.onResume();

    }

    public void onPause(){
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        // Before navigating, speak is shut down and tones stopped, each only if not null; the
        // return path is the same as the on-screen back button.
        super.onBackPressed();
        if(speak!=null) speak.shutdown();
        if(tones!=null) tones.stopTone();

        Intent i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
}
