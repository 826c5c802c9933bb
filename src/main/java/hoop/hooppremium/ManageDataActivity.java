/*
 * Shows a small data-management menu by reusing the options_menu layout: a back button plus two
 * entries that open StorageDataActivity and DeletionDataActivity. onCreate finds each button,
 * makes it visible, and sets its label, left icon, padding and font. It then registers this
 * activity as the one click listener, and onClick dispatches on the view id. The on-screen back
 * button returns to SettingsActivity, while the hardware back path goes to MenuActivity.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Utilities;

public class ManageDataActivity extends SoundFeedbackActivity implements View.OnClickListener {

    /**
     * These hold buttons from the shared options_menu layout; buttonMenu1 and buttonMenu2 are
     * relabelled here as the storage and deletion entries.
     */
    Button buttonBack;
    Button buttonStorageData;
    Button buttonDeleteData;

    /**
     * Ids with no case, such as other buttons in the shared layout, fall through and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            // Like the hardware back path, this returns to an existing SettingsActivity and
            // finishes this screen.
            case R.id.buttonBack:
                startActivity(new Intent(ManageDataActivity.this, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;

            // The storage and deletion screens start on top of this one without finishing it, so
            // backing out of them returns here.
            case R.id.buttonMenu1:
                startActivity(new Intent(ManageDataActivity.this, StorageDataActivity.class));
                break;

            case R.id.buttonMenu2:
                startActivity(new Intent(ManageDataActivity.this, DeletionDataActivity.class));
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is shared with MenuActivity, so each button this screen uses is made visible
        // and relabelled below.
        setContentView(R.layout.options_menu);

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        buttonStorageData = (Button) findViewById(R.id.buttonMenu1);
        buttonStorageData.setVisibility(View.VISIBLE);
        buttonStorageData.setText(R.string.storage_data);
        // The icon is passed as the left drawable, the first argument. getDimension returns a
        // float, and the int cast drops any fractional pixel.
        buttonStorageData.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_storage), null, null, null);

        buttonStorageData.setPadding((int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                                        (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                                        (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                                        (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));

        Utilities.setFont(buttonStorageData, "Montserrat-Light.ttf", this);

        buttonDeleteData = (Button) findViewById(R.id.buttonMenu2);
        buttonDeleteData.setVisibility(View.VISIBLE);
        buttonDeleteData.setText(R.string.deletion_data);
        buttonDeleteData.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_deletion), null, null, null);

        buttonDeleteData.setPadding((int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));

        Utilities.setFont(buttonDeleteData, "Montserrat-Light.ttf", this);


        // All three buttons route to the single onClick above.
        buttonBack.setOnClickListener(this);
        buttonStorageData.setOnClickListener(this);
        buttonDeleteData.setOnClickListener(this);
    }


    protected void onDestroy() {
        super.onDestroy();

        // Shuts down the inherited speak object when this screen is destroyed.
        speak.shutdown();
    }

    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity by default. It then starts MenuActivity with
        // CLEAR_TOP, which drops the activities above an existing MenuActivity, and passes EXIT as
        // true.
        super.onBackPressed();

        Intent i = new Intent(getApplicationContext(), MenuActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
}
