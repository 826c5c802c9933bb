/*
 * Shows a menu of five hand exercises on the shared options_menu layout and opens the chosen one
 * as a new activity with isScheduled set to false. onCreate silences the inherited speak object,
 * makes the back button and buttonMenu1 to buttonMenu5 visible and labels them, then makes this
 * activity the click handler of the five exercise buttons. The on-screen back button and the
 * system back key both return to UpperLimbsTrainingMenu with FLAG_ACTIVITY_CLEAR_TOP and an EXIT
 * extra of true, then finish this screen.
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

public class HandsTrainingMenu extends SoundFeedbackActivity implements View.OnClickListener{

    /**
     * The back button gets its own anonymous listener instead of this activity, so its clicks
     * never reach the switch in onClick.
     */
    Button buttonBack;
    Button buttonH1, buttonH2, buttonH3, buttonH4, buttonH5;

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
                // With FLAG_ACTIVITY_CLEAR_TOP, if UpperLimbsTrainingMenu is already in the task,
                // the activities above it are closed rather than a second copy being stacked on
                // this menu.
                Intent i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
                finish();
            }
        });

        // Each of the five buttons gets the same steps: made visible, labelled, padded 15 px left
        // and right and 10 px top and bottom, and given the font; buttonMenuN pairs with
        // handsTrainingN here and with HandsExerciseHN in onClick.
        buttonH1 = findViewById(R.id.buttonMenu1);
        buttonH1.setVisibility(View.VISIBLE);
        buttonH1.setText(R.string.handsTraining1);
        buttonH1.setPadding(15,10, 15,10);
        Utilities.setFont(buttonH1,"Montserrat-Light.ttf",this);

        buttonH2 = findViewById(R.id.buttonMenu2);
        buttonH2.setVisibility(View.VISIBLE);
        buttonH2.setText(R.string.handsTraining2);
        buttonH2.setPadding(15,10, 15,10);
        Utilities.setFont(buttonH2,"Montserrat-Light.ttf",this);

        buttonH3 = findViewById(R.id.buttonMenu3);
        buttonH3.setVisibility(View.VISIBLE);
        buttonH3.setText(R.string.handsTraining3);
        buttonH3.setPadding(15,10, 15,10);
        Utilities.setFont(buttonH3,"Montserrat-Light.ttf",this);

        buttonH4 = findViewById(R.id.buttonMenu4);
        buttonH4.setVisibility(View.VISIBLE);
        buttonH4.setText(R.string.handsTraining4);
        buttonH4.setPadding(15,10, 15,10);
        Utilities.setFont(buttonH4,"Montserrat-Light.ttf",this);


        buttonH5 = findViewById(R.id.buttonMenu5);
        buttonH5.setVisibility(View.VISIBLE);
        buttonH5.setText(R.string.handsTraining5);
        buttonH5.setPadding(15,10, 15,10);
        Utilities.setFont(buttonH5,"Montserrat-Light.ttf",this);


        // Listeners are attached only after all five buttons are set up; onClick tells them apart
        // by view id.
        buttonH1.setOnClickListener(this);
        buttonH2.setOnClickListener(this);
        buttonH3.setOnClickListener(this);
        buttonH4.setOnClickListener(this);
        buttonH5.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // This menu is not finished when an exercise starts, so leaving the exercise returns here;
        // an id that matches no case falls to default and does nothing.
        switch (v.getId()) {
            case R.id.buttonMenu1:
                Intent i = new Intent(this, HandsExerciseH1.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu2:
                i = new Intent(this, HandsExerciseH2.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu3:
                i = new Intent(this, HandsExerciseH3.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu4:
                i = new Intent(this, HandsExerciseH4.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu5:
                i = new Intent(this, HandsExerciseH5.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            default: break;
        }
    }

    /**
     * Shuts down the inherited speak object when the activity is destroyed, however it was closed.
     */
    protected void onDestroy(){
        super.onDestroy();
        speak.shutdown();
    }

    /**
     * onResume and onPause add nothing beyond the superclass behaviour.
     */
    public void onResume(){
        super.onResume();
    }

    public void onPause(){
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Stops speak and tones, checking each for null first, then returns to
        // UpperLimbsTrainingMenu exactly as the on-screen back button does.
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
