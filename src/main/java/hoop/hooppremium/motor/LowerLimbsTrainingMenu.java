/*
 * Lists the lower limb exercises in three groups, gait, balance and strengthening, and opens the
 * chosen exercise activity when its button is tapped. onCreate finds each exercise button,
 * collects all of them in the buttons list through addButtons, and then styles, shows and wires
 * them in a single loop with this activity as the click listener. Every exercise starts with
 * "isScheduled" set to false. The back button and the system back key both return to
 * BodyMovementsMenu with the activities above it cleared.
 */
package hoop.hooppremium.motor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB1;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB2;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB3;
import hoop.hooppremium.motor.lowerlimbs.BalanceExerciseB4;
import hoop.hooppremium.motor.lowerlimbs.GaitExerciseG1;
import hoop.hooppremium.motor.lowerlimbs.GaitExerciseG2;
import hoop.hooppremium.motor.lowerlimbs.StrengtheningExerciseS1;
import hoop.hooppremium.motor.lowerlimbs.StrengtheningExerciseS2;
import hoop.hooppremium.motor.lowerlimbs.StrengtheningExerciseS3;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

import java.util.ArrayList;

public class LowerLimbsTrainingMenu extends SoundFeedbackActivity implements View.OnClickListener {
    Button buttonBack;
    Button buttonGait;
    Button buttonBalance;
    Button buttonStretching;

    Button buttonG1;
    Button buttonG2;

    Button buttonB1;
    Button buttonB2;
    Button buttonB3;
    Button buttonB4;

    Button buttonS1;
    Button buttonS2;
    Button buttonS3;

    /**
     * Holds every exercise button so that font, visibility and listener are applied in one loop;
     * it is filled only by addButtons.
     */
    ArrayList<Button> buttons = new ArrayList<Button>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainings_menu);

        // The inherited speech output, when present, is silenced so this menu opens quietly.
        if(speak != null)
            speak.silence();

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        Utilities.setFont(buttonBack,"Montserrat-Light.ttf",this);
        // Returns to BodyMovementsMenu, clearing the activities above it and passing the "EXIT"
        // extra, then closes this menu.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BodyMovementsMenu.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }
        });

        // The three group containers and their headings are made visible here, so their default
        // visibility in the layout does not matter.
        LinearLayout linearlayoutGait = (LinearLayout) findViewById(R.id.llgait);
        LinearLayout linearlayoutBalance = (LinearLayout) findViewById(R.id.llbalance);
        LinearLayout linearlayoutStrenghten = (LinearLayout) findViewById(R.id.llstrenghten);
        linearlayoutGait.setVisibility(View.VISIBLE);
        linearlayoutBalance.setVisibility(View.VISIBLE);
        linearlayoutStrenghten.setVisibility(View.VISIBLE);

        TextView tvGait = (TextView) findViewById(R.id.tvgait);
        TextView tvBalance = (TextView) findViewById(R.id.tvbalance);
        TextView tvStrenghten = (TextView) findViewById(R.id.tvstrenghten);
        tvGait.setVisibility(View.VISIBLE);
        tvBalance.setVisibility(View.VISIBLE);
        tvStrenghten.setVisibility(View.VISIBLE);

        Utilities.setFont(tvGait,"Montserrat-Light.ttf",this);
        Utilities.setFont(tvBalance,"Montserrat-Light.ttf",this);
        Utilities.setFont(tvStrenghten,"Montserrat-Light.ttf",this);

        buttonG1 = (Button) findViewById(R.id.buttonG1);
        buttonG2 = (Button) findViewById(R.id.buttonG2);

        buttonB1 = (Button) findViewById(R.id.buttonB1);
        buttonB2 = (Button) findViewById(R.id.buttonB2);
        buttonB3 = (Button) findViewById(R.id.buttonB3);
        buttonB4 = (Button) findViewById(R.id.buttonB4);

        buttonS1 = (Button) findViewById(R.id.buttonS1);
        buttonS2 = (Button) findViewById(R.id.buttonS2);
        buttonS3 = (Button) findViewById(R.id.buttonS3);

        // addButtons must run after every findViewById above, because it stores the current field
        // values; if it ran earlier the list would hold nulls and the loop below would fail on the
        // first null button.
        addButtons();

        // Because each button is made visible here, a button left out of addButtons would keep its
        // layout visibility and get no listener, so tapping it would do nothing.
        for(Button button: buttons) {
            Utilities.setFont(button, "Montserrat-Light.ttf", this);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(this);
        }
    }

    /**
     * Adds the nine exercise buttons in display order: gait G1 to G2, balance B1 to B4,
     * strengthening S1 to S3.
     */
    private void addButtons() {
        buttons.add(buttonG1);
        buttons.add(buttonG2);

        buttons.add(buttonB1);
        buttons.add(buttonB2);
        buttons.add(buttonB3);
        buttons.add(buttonB4);

        buttons.add(buttonS1);
        buttons.add(buttonS2);
        buttons.add(buttonS3);
    }

    /**
     * Maps each button id to its exercise activity; ids not listed, such as the back button, which
     * has its own listener, fall through and do nothing.
     */
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.buttonG1:
                Intent intent1 = new Intent(this, GaitExerciseG1.class);
                // isScheduled is false on every launch from this menu, which marks the exercise as
                // opened by hand.
                intent1.putExtra("isScheduled", false);
                startActivity(intent1);
                break;
            case R.id.buttonG2:
                Intent intent2 = new Intent(this, GaitExerciseG2.class);
                intent2.putExtra("isScheduled", false);
                startActivity(intent2);
                break;
            case R.id.buttonB1:
                Intent intent3 = new Intent(this, BalanceExerciseB1.class);
                intent3.putExtra("isScheduled", false);
                startActivity(intent3);
                break;
            case R.id.buttonB2:
                Intent intent4 = new Intent(this, BalanceExerciseB2.class);
                intent4.putExtra("isScheduled", false);
                startActivity(intent4);
                break;
            case R.id.buttonB3:
                Intent intent5 = new Intent(this, BalanceExerciseB3.class);
                intent5.putExtra("isScheduled", false);
                startActivity(intent5);
                break;
            case R.id.buttonB4:
                Intent intent6 = new Intent(this, BalanceExerciseB4.class);
                intent6.putExtra("isScheduled", false);
                startActivity(intent6);
                break;
            case R.id.buttonS1:
                Intent intent7 = new Intent(this, StrengtheningExerciseS1.class);
                intent7.putExtra("isScheduled", false);
                startActivity(intent7);
                break;
            case R.id.buttonS2:
                Intent intent8 = new Intent(this, StrengtheningExerciseS2.class);
                intent8.putExtra("isScheduled", false);
                startActivity(intent8);
                break;
            case R.id.buttonS3:
                Intent intent9 = new Intent(this, StrengtheningExerciseS3.class);
                intent9.putExtra("isScheduled", false);
                startActivity(intent9);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // speak is shut down without a null check, unlike the checks in onCreate and
        // onBackPressed.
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
        super.onBackPressed();

        if(speak != null)
            speak.shutdown();

        if(tones != null)
            tones.stopTone();

        // Mirrors the back button, so the system back key also goes to BodyMovementsMenu with
        // CLEAR_TOP and "EXIT" after any speech and tones have been stopped.
        Intent intent = new Intent(getApplicationContext(),BodyMovementsMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);
        finish();
    }

}
