/*
 * Shows a two-field form whose labels and action button depend on the "type" extra it is started
 * with: "link" asks for a therapist email, "new" shows a send action, and any other value shows a
 * reply action. After onCreate, the send button's label is the only record of that mode, and
 * onClick compares it with the reply string to decide whether to open a fresh instance with type
 * "new". Both the back button and the system back key return to TherapistActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finish this screen.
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

public class SendQueryActivity extends SoundFeedbackActivity implements View.OnClickListener {

    private Button buttonBack;
    private Button buttonSend;

    private Preferences preferences;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonBack:
                // Like the system back key, this clears back to an existing TherapistActivity and
                // finishes this screen.
                startActivity(new Intent(SendQueryActivity.this, TherapistActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            case R.id.buttonSend:
                // Only the reply mode opens a new query; send and link do nothing here
                if (buttonSend.getText().equals(getResources().getString(R.string.reply))) {
                    Intent intent = new Intent(SendQueryActivity.this, SendQueryActivity.class);
                    intent.putExtra("type", "new");
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.send_query);

        // The launching intent must carry a "type" extra, because without extras getExtras()
        // returns null and this line throws. TherapistActivity supplies "new" or "link", and this
        // screen supplies "new" when a reply is started.
        String type = getIntent().getExtras().get("type").toString();

        preferences = new Preferences(this);

        buttonBack = (Button) findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setText(R.string.buttonBack);
        Utilities.setFont(buttonBack, "Montserrat-Light.ttf", this);

        TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
        if (type.equals("link")) tvSubject.setText(R.string.enter_therapist_email);
        else tvSubject.setText(R.string.subject);
        Utilities.setFont(tvSubject, "Montserrat-Light.ttf", this);

        EditText etSubject = (EditText) findViewById(R.id.etSubject);
        Utilities.setFont(etSubject, "Montserrat-Light.ttf", this);

        TextView tvContent = (TextView) findViewById(R.id.tvContent);
        if (type.equals("link")) tvContent.setText(R.string.extra_info);
        else tvContent.setText(R.string.content);
        Utilities.setFont(tvContent, "Montserrat-Light.ttf", this);

        EditText etContent = (EditText) findViewById(R.id.etContent);
        Utilities.setFont(etContent, "Montserrat-Light.ttf", this);

        buttonSend = (Button) findViewById(R.id.buttonSend);
        buttonSend.setVisibility(View.VISIBLE);
        // Any type other than "new" or "link" gets the reply label, which is the only label
        // onClick acts on. For example, type "reply" shows R.string.reply, and a tap on it starts
        // a form of type "new" that shows the send label.
        if (type.equals("new")) buttonSend.setText(R.string.send);
        else if (type.equals("link")) buttonSend.setText(R.string.link);
        else buttonSend.setText(R.string.reply);

        Utilities.setFont(buttonSend, "Montserrat-Light.ttf", this);

        buttonBack.setOnClickListener(SendQueryActivity.this);
        buttonSend.setOnClickListener(SendQueryActivity.this);
    }

    @Override
    protected void onDestroy() {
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
        // The base call finishes this activity. The inherited speak and tones helpers are then
        // released only if they exist, and TherapistActivity is brought forward with an EXIT extra
        // of true.
        super.onBackPressed();

        if (speak != null) speak.shutdown();
        if (tones != null) tones.stopTone();

        Intent i = new Intent(getApplicationContext(), TherapistActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra( "EXIT", true);
        startActivity(i);
        finish();
    }
}
