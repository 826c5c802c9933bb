/*
 * Takes a username and password, sends them to the server's login endpoint, and on success stores
 * session data and opens MenuActivity. The work in login runs on a new thread: it puts both inputs
 * as claims into an HS256-signed JWT and sends that as a Bearer header on a GET request. On HTTP
 * 200 it saves the header value as the auth token, saves the is_patient flag, and sets the alias
 * to the username if no alias exists yet. A 500 response relaunches this screen with the
 * activities above it cleared, and every other outcome leaves the screen unchanged.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import javax.crypto.SecretKey;

import org.json.JSONObject;

public class LoginActivity extends SoundFeedbackActivity implements View.OnClickListener {

    private String LOGGER_TAG = "HOOP Login:";


    private EditText etUsername;
    private EditText etPassword;
    private Button buttonLogin;
    private Button buttonPrivacy;
    /**
     * Created in onCreate and used from the login thread on success, so a login click must not
     * happen before onCreate completes.
     */
    private Preferences preferences;


    @Override
    public void onClick(View v) {
        // The privacy button opens the terms page in whichever app handles the view intent. As the
        // last case, it needs no break.
        switch(v.getId()){
            case R.id.buttonLogin:
                login();
                break;
            case R.id.buttonPrivacyPolicy:
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://service.example/patientweb/terms/"));
                startActivity(i);
        }
    }

    private void login(){
        // Runs on its own thread because execute() blocks on network I/O. A new thread starts on
        // every click, so repeated clicks send parallel requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String username_userinput = etUsername.getText().toString();
                    String password_userinput = etPassword.getText().toString();

                    String key ="YOUR_JWT_SIGNING_KEY_PLACEHOLDER_VALUE";
                    // hmacShaKeyFor throws for keys shorter than 256 bits. Such an exception would
                    // be caught below and only logged.
                    SecretKey skey = Keys.hmacShaKeyFor(key.getBytes());
                    String token =  Jwts.builder()
                            .claim("username", username_userinput)
                            .claim("pass", password_userinput)
                            .signWith(skey, SignatureAlgorithm.HS256).compact();

                    // The whole "Bearer ..." string, not only the token, is what gets stored in
                    // preferences on success.
                    String Authorization = "Bearer " + token;

                    OkHttpClient client = new OkHttpClient();

                    MediaType mediaType = MediaType.parse("application/json");
                    Request request = new Request.Builder()
                            .url(Constants.Server.login() + "/hoop_api/login")
                            .get()
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", Authorization)
                            .build();

                    // execute() blocks until the response arrives, and any network failure it
                    // throws is handled by the catch below.
                    Response response = client.newCall(request).execute();
                    if (response.code()==200){ // Gets 200 OK --> Login correct
                        // Get info and store in preferences
                        preferences.setAuthToken(Authorization); //Store auth token in preferences
                        // body().string() reads the body and closes it, so it can only be read
                        // once. optBoolean yields false if is_patient is missing or isn't a
                        // boolean.
                        JSONObject jBody = new JSONObject(response.body().string()); //Get info from request
                        boolean isPatient = jBody.optBoolean("is_patient"); // Get because we also need it from now on in preferences
                        preferences.setIsPatient(isPatient);
                        // Only an empty alias is replaced, so an alias set earlier survives a new
                        // login.
                        if ("".equals(preferences.getAlias())){
                            preferences.setAlias(username_userinput);  // If alias empty then alias = user
                        }

                        // Move to menu activity
                        Intent i2 = new Intent(LoginActivity.this, MenuActivity.class);
                        // This activity isn't finished here, so it stays on the back stack beneath
                        // MenuActivity.
                        startActivity(i2);

                    } else {
                        // Closing the body of a non-200 response releases its connection. The user
                        // gets no message.
                        response.body().close();
                    }
                    // Checked separately from the 200 branch. Only a 500 restarts the login
                    // screen; other error codes leave it as it is.
                    if (response.code()==500){
                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("EXIT", true);
                        startActivity(i);
                        finish();
                    }

                } catch (Exception e) {
                    // Any failure from the key, the network or the JSON is only logged at verbose
                    // level, with no feedback to the user.
                    Log.v(LOGGER_TAG, "Exception: " + e.toString());
                }
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);


        buttonPrivacy = (Button)findViewById(R.id.buttonPrivacyPolicy);
        buttonPrivacy.setVisibility(View.VISIBLE);
        buttonPrivacy.setText(R.string.privacy_policy);
        Utilities.setFont(buttonPrivacy, "Montserrat-Light.ttf", this);
        TextView tvUsername = (TextView)findViewById(R.id.tvUsername);
        tvUsername.setText(R.string.username);
        Utilities.setFont(tvUsername, "Montserrat-Light.ttf", this);
        etUsername = (EditText)findViewById(R.id.etUsername);
        Utilities.setFont(etUsername, "Montserrat-Light.ttf", this);
        TextView tvPassword = (TextView)findViewById(R.id.tvPassword);
        tvPassword.setText(R.string.password);
        Utilities.setFont(tvPassword, "Montserrat-Light.ttf", this);
        etPassword = (EditText)findViewById(R.id.etPassword);
        Utilities.setFont(etPassword, "Montserrat-Light.ttf", this);
        buttonLogin = (Button)findViewById(R.id.buttonLogin);
        buttonLogin.setVisibility(View.VISIBLE);
        buttonLogin.setText(R.string.login);
        Utilities.setFont(buttonLogin, "Montserrat-Light.ttf", this);

        // Must be assigned before the listeners below are attached, because login() writes to it
        // after a successful response.
        preferences = new Preferences(this);

        buttonLogin.setOnClickListener(this);
        buttonPrivacy.setOnClickListener(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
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
    public void onBackPressed(){
        // Runs default back handling, stops speech and tones, then relaunches this same activity
        // with CLEAR_TOP and EXIT=true.
        super.onBackPressed();
        if(speak != null){
            speak.shutdown();
        }
        if(tones != null){
            tones.stopTone();
        }
        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXIT", true);
        startActivity(i);
        finish();

    }
}
