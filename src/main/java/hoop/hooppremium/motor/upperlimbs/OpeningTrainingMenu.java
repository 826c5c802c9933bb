/*
 * Offers three opening exercises on the shared options_menu layout and launches the selected one
 * with isScheduled set to false. onCreate silences the inherited speak object, shows and labels
 * the back button and buttonMenu1 to buttonMenu3, leaving buttonMenu4 and buttonMenu5 untouched,
 * and makes this activity their click handler. Both back paths reopen UpperLimbsTrainingMenu with
 * FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra of true, then finish.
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

public class OpeningTrainingMenu extends SoundFeedbackActivity implements View.OnClickListener{

    /**
     * Only three exercise buttons are held here; buttonBack is wired to its own listener.
     */
    Button buttonBack;
    Button buttonO1, buttonO2, buttonO3;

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
                // If UpperLimbsTrainingMenu is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes
                // the activities above it instead of adding another copy.
                Intent i = new Intent(getApplicationContext(), UpperLimbsTrainingMenu.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT", true);
                startActivity(i);
                finish();
            }
        });

        // Each button is made visible, labelled with openingTrainingN, padded 15 px on the sides
        // and 10 px top and bottom, and given the font.
        buttonO1 = findViewById(R.id.buttonMenu1);
        buttonO1.setVisibility(View.VISIBLE);
        buttonO1.setText(R.string.openingTraining1);
        buttonO1.setPadding(15,10, 15,10);
        Utilities.setFont(buttonO1,"Montserrat-Light.ttf",this);

        buttonO2 = findViewById(R.id.buttonMenu2);
        buttonO2.setVisibility(View.VISIBLE);
        buttonO2.setText(R.string.openingTraining2);
        buttonO2.setPadding(15,10, 15,10);
        Utilities.setFont(buttonO2,"Montserrat-Light.ttf",this);

        buttonO3 = findViewById(R.id.buttonMenu3);
        buttonO3.setVisibility(View.VISIBLE);
        buttonO3.setText(R.string.openingTraining3);
        buttonO3.setPadding(15,10, 15,10);
        Utilities.setFont(buttonO3,"Montserrat-Light.ttf",this);

        buttonO1.setOnClickListener(this);
        buttonO2.setOnClickListener(this);
        buttonO3.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The menu stays open under the launched exercise, so returning from it lands here; ids
        // outside the three cases do nothing.
        switch (v.getId()) {
            case R.id.buttonMenu1:
                Intent i = new Intent(this, OpeningExerciseO1.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu2:
                i = new Intent(this, OpeningExerciseO2.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            case R.id.buttonMenu3:
                i = new Intent(this, OpeningExerciseO3.class);
                i.putExtra("isScheduled", false);
                startActivity(i);
                break;
            default: break;
        }
    }

    /**
     * Shuts down the inherited speak object when this activity is destroyed.
     */
    protected void onDestroy(){
        super.onDestroy();
        speak.shutdown();
    }

    public void onResume(){
        super.onResume();
    }

    public void onPause(){
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // speak and tones are stopped, each only if not null, before the same return used by the
        // on-screen back button.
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
