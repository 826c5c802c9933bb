/*
 * Main menu with Settings, Recommendations, free-use Exercises and Log out. For a patient,
 * onCreate first starts a background fetch of the patient record. When that record has a nonzero
 * therapist id, the fetch stores hasTherapist as true and starts a second request that stores the
 * therapist's display name as the linked therapist. The Recommendations button is shown only for a
 * patient whose stored hasTherapist flag is already true when onCreate reads it. Because the fetch
 * runs on another thread and may finish later, a change it makes shows up only the next time this
 * menu is created.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import org.json.JSONObject;

public class MenuActivity extends SoundFeedbackActivity implements View.OnClickListener {
	Button buttonSettings;
	Button buttonRecommendations;
	Button buttonExercises;
	Button buttonBack;
    Button buttonLogOut;

	Preferences preferences;

    /**
     * This tag is used for the exception logs written by both worker threads.
     */
    private String LOGGER_TAG = "HOOP Main:";
	
	public void onClick(View v) {
		switch (v.getId()) {

            case R.id.buttonLogOut:
                // Logging out stores an empty token, then opens LoginActivity. This menu is
                // finished so it does not stay on the back stack.
                preferences.setAuthToken("");
				startActivity(new Intent(MenuActivity.this, LoginActivity.class));
				finish();
				break;
			case R.id.buttonMenu1:
				startActivity(new Intent(MenuActivity.this, SettingsActivity.class));
				break;
			case R.id.buttonMenu2:
				startActivity(new Intent(MenuActivity.this, RecommendationsActivity.class));
				break;
			case R.id.buttonMenu3:
				startActivity(new Intent(MenuActivity.this, ExercisesActivity.class));
				break;
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.options_menu);

        preferences = new Preferences(this);

        // Only patients trigger the fetch; for other users hasTherapist and the linked therapist
        // are left as stored.
        if(preferences.getIsPatient()){

            updatePatientInfo();
        }


        buttonLogOut = (Button) findViewById(R.id.buttonLogOut);
        buttonLogOut.setVisibility(Button.VISIBLE);
        buttonLogOut.setText(R.string.logout);
        Utilities.setFont(buttonLogOut, "Montserrat-Light.ttf", this);


        buttonBack = (Button) findViewById(R.id.buttonBack);
        // INVISIBLE hides the back button but keeps its space in the layout, unlike GONE.
        buttonBack.setVisibility(Button.INVISIBLE);




		buttonSettings = (Button) findViewById(R.id.buttonMenu1);
		buttonSettings.setVisibility(Button.VISIBLE);
		buttonSettings.setText(R.string.settings);
		buttonSettings.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_profile), null, null, null);

        buttonSettings.setPadding((int)getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int)getResources().getDimension(R.dimen.menu_drawable_padding_right), 
                (int)getResources().getDimension(R.dimen.menu_drawable_padding_bottom));

        Utilities.setFont(buttonSettings, "Montserrat-Light.ttf", this);

		buttonRecommendations = (Button) findViewById(R.id.buttonMenu2);

        // The button needs both flags true. For example, a patient with hasTherapist false gets
        // GONE, and the entry takes no space.
        if(preferences.getIsPatient() && preferences.getHasTherapist()) {
            buttonRecommendations.setVisibility(Button.VISIBLE);
        } else {
            buttonRecommendations.setVisibility(Button.GONE);
        }

		buttonRecommendations.setText(R.string.recommendations);
		buttonRecommendations.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_schedule), null, null, null);

        buttonRecommendations.setPadding((int)getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int)getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int)getResources().getDimension(R.dimen.menu_drawable_padding_bottom));

        Utilities.setFont(buttonRecommendations, "Montserrat-Light.ttf", this);

		buttonExercises = (Button) findViewById(R.id.buttonMenu3);
		buttonExercises.setVisibility(Button.VISIBLE);
		buttonExercises.setText(R.string.free_use);
		buttonExercises.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_training), null, null, null);

		buttonExercises.setPadding((int) getResources().getDimension(R.dimen.menu_drawable_padding_left),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_top),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_right),
                (int) getResources().getDimension(R.dimen.menu_drawable_padding_bottom));

        Utilities.setFont(buttonExercises, "Montserrat-Light.ttf", this);


        buttonLogOut.setOnClickListener(this);
		buttonSettings.setOnClickListener(this);
		buttonRecommendations.setOnClickListener(this);
		buttonExercises.setOnClickListener(this);
	}

    /**
     * This GETs the patient record on a new thread, because OkHttp's execute blocks. The stored
     * token is sent as the Authorization header.
     */
    private void updatePatientInfo(){
        new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    String token = preferences.getAuthToken();

                    MediaType mediaType = MediaType.parse("application/json");

                    Request request = new Request.Builder()
                            .url(Constants.Server.patients() + "/hoop_api/patient")
                            .get()
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", preferences.getAuthToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    if (response.code() == 200) {
                        // The "data" field's string form is parsed again as an object. optInt
                        // returns 0 when therapist is missing or not numeric, and that case counts
                        // as no therapist. For example, data {"therapist":7} stores hasTherapist
                        // as true and calls updateTherapistInfo(7).
                        JSONObject jObject = new JSONObject(response.body().string());
                        String data = jObject.optString("data");
                        jObject = new JSONObject(data);
                        int therapistId = jObject.optInt("therapist");

                        if(therapistId == 0){
                            preferences.setHasTherapist(false);
                        } else {
                            preferences.setHasTherapist(true);
                            updateTherapistInfo(therapistId);
                        }
                    } else {
                        // A non-200 body is closed without being read.
                        response.body().close();
                    }

                    // On HTTP 500 this opens LoginActivity with CLEAR_TOP and EXIT set to true,
                    // and finishes the menu.
                    if(response.code() == 500){

                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("EXIT", true);
                        startActivity(i);
                        finish();
                    }


                } catch (Exception e) {
                    Log.v(LOGGER_TAG, "Exception: " + e.toString());

                }
            }}).start();
    }

    /**
     * This runs on its own thread, started from the patient-fetch thread, and POSTs the therapist
     * id to the therapist endpoint.
     */
    private void updateTherapistInfo(final int therapist){
        new Thread(new Runnable() {
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    String token = preferences.getAuthToken();


                    MediaType mediaType = MediaType.parse("application/json");
                    // The body is built by string concatenation; for example, therapist 7 gives
                    // {"id":7}.
                    String jsonTherapistFormatUSString = "{\"id\":" + therapist + "}";
                    RequestBody body = RequestBody.create(mediaType, jsonTherapistFormatUSString);
                    Request request = new Request.Builder()
                            .url(Constants.Server.patients() + "/hoop_api/therapist")
                            .post(body)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", preferences.getAuthToken())
                            .build();

                    Response response = client.newCall(request).execute();

                    if (response.code() == 200) {
                        JSONObject jObject = new JSONObject(response.body().string());
                        String name = jObject.optString("name");
                        String lastname = jObject.optString("lastname");

                        String email = jObject.optString("email");

                        // Fall back to the e-mail when no name is known
                        if(("".equals(name)) && ("".equals(lastname)))
                        {
                            preferences.setLinkedTherapist(email);
                        } else {
                            preferences.setLinkedTherapist(name + " " +lastname);
                        }
                    } else {
                        response.body().close();
                    }
                } catch (Exception e) {
                    Log.v(LOGGER_TAG, "Exception: " + e.toString());

                }
            }}).start();
    }


	protected void onDestroy() {
		super.onDestroy();

        // Shuts down the inherited speak object when the menu is destroyed.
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
        // After the default back handling finishes this menu, it starts MenuActivity again with
        // CLEAR_TOP and EXIT set to true, then calls finish.
        super.onBackPressed();

        Intent i = new Intent(getApplicationContext(), MenuActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();
    }
}
