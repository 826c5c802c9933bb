/*
 * Shows a three-page welcome pager with dot indicators and a spoken message for each page, and
 * unlocks the Exercises button once the last page has been reached. The fragment list is built in
 * onCreate, and both the adapter and the dot string read from it. Page changes, whether from
 * swipes or from the next and previous buttons, go through pageChangeListener, which updates the
 * dots, the speech, the current position and the arrow buttons. Whether the welcome has been
 * viewed is stored in Preferences, so the button stays enabled on later launches.
 */
package hoop.hooppremium;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hoop.hooppremium.fragments.InitMessage1;
import hoop.hooppremium.fragments.InitMessage2;
import hoop.hooppremium.fragments.InitMessage3;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Preferences;
import hoop.hooppremium.utils.Utilities;

import java.util.ArrayList;

public class MainActivity extends SoundFeedbackActivity implements View.OnClickListener{

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * This one list backs the adapter, setDots, and the page limits in onClick and onPageSelected.
     * It must be filled before setAdapter and setDots are called.
     */
    private ArrayList<Fragment> fragments;

    private TextView tvDots;
    private Button buttonExercises;
    private Button buttonNextPage;
    private Button buttonLastPage;

    private Preferences preferences;


    /**
     * Updated only in onPageSelected. The arrow buttons compute their target page from it.
     */
    private int currentInstructionPosition = 0;

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.buttonMenuExercises:
                Intent i = new Intent(this, ExercisesActivity.class);
                startActivity(i);
                break;
            case R.id.buttonNextPage:
                // Keeps the pager from moving past the last page. With three fragments, next works
                // only from positions 0 and 1.
                if(currentInstructionPosition < (fragments.size() - 1)){
                    if (speak != null) {
                        speak.silence();
                    }
                    // Dots are drawn here and drawn again by onPageSelected once setCurrentItem
                    // moves the pager.
                    setDots(currentInstructionPosition +1);
                    mPager.setCurrentItem(currentInstructionPosition + 1);
                }
                break;
            case R.id.buttonLastPage:
                // Keeps the pager from moving before the first page. The arrow is already
                // invisible at position 0.
                if(currentInstructionPosition > 0){
                    if (speak != null) {
                        speak.silence();
                    }
                    setDots(currentInstructionPosition -1);
                    mPager.setCurrentItem(currentInstructionPosition - 1);
                }
                break;


        }
    }


    /**
     * Hands out the fragment instances already held in fragments instead of creating new ones, so
     * the page count always equals fragments.size().
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }



    private android.support.v4.view.ViewPager.OnPageChangeListener pageChangeListener
            = new android.support.v4.view.ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            setDots(position);
            setVoiceMessage(position);
            currentInstructionPosition = position;
            // The previous arrow is hidden on page 0 and the next arrow on the last page.
            // INVISIBLE keeps their space in the layout, so the other views don't shift.
            if (position == 0) {
                buttonLastPage.setVisibility(View.INVISIBLE);
            } else {
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            if (position == (fragments.size() - 1)) {
                buttonNextPage.setVisibility(View.INVISIBLE);

            } else {
                buttonNextPage.setVisibility(View.VISIBLE);
            }
            // Runs only the first time the last page is reached: the viewed flag is saved, and the
            // button is enabled and styled. On later launches, the else branch in onCreate enables
            // it instead.
            if(!preferences.getInitMessageViewed() && (position == (fragments.size() -1))){
                preferences.setInitMessageViewed(true);
                buttonExercises.setEnabled(true);
                buttonExercises.setTextColor(getResources().getColor(R.color.White));
                Utilities.setFont(buttonExercises, "Montserrat-Light.ttf", getAssets());
                buttonExercises.setBackgroundResource(R.drawable.shape_button);
            }
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
    };

    private void resetPreferences(){
        preferences.setInitMessageViewed(false);

        preferences.setInstructionsF1Viewed(false);
        preferences.setInstructionsF2ViewedPhase1(false);
        preferences.setInstructionsF2ViewedPhase2(false);
        preferences.setInstructionsF3Viewed(false);
        preferences.setInstructionsF4ViewedPhase1(false);
        preferences.setInstructionsF4ViewedPhase2(false);

        preferences.setInstructionsL1Viewed(false);
        preferences.setInstructionsL2ViewedPhase1(false);
        preferences.setInstructionsL2ViewedPhase2(false);
        preferences.setInstructionsL3Viewed(false);
        preferences.setInstructionsL4ViewedPhase1(false);
        preferences.setInstructionsL4ViewedPhase2(false);

        preferences.setInstructionsH1Viewed(false);
        preferences.setInstructionsH2ViewedPhase1(false);
        preferences.setInstructionsH2ViewedPhase2(false);
        preferences.setInstructionsH4Viewed(false);
        preferences.setInstructionsH5ViewedPhase1(false);
        preferences.setInstructionsH5ViewedPhase2(false);

        preferences.setInstructionsB1ViewedPhase1(false);
        preferences.setInstructionsB1ViewedPhase2(false);
        preferences.setInstructionsB2ViewedPhase1(false);
        preferences.setInstructionsB2ViewedPhase2(false);
        preferences.setInstructionsB3ViewedPhase1(false);
        preferences.setInstructionsB3ViewedPhase2(false);
        preferences.setInstructionsB4ViewedPhase1(false);
        preferences.setInstructionsB4ViewedPhase2(false);

        preferences.setInstructionsS1Viewed(false);
        preferences.setInstructionsS2ViewedPhase1(false);
        preferences.setInstructionsS2ViewedPhase2(false);
        preferences.setInstructionsS3ViewedPhase1(false);
        preferences.setInstructionsS3ViewedPhase2(false);

        preferences.setInstructionsToLViewed(false);
        preferences.setInstructionsC2ViewedPhase1(false);
        preferences.setInstructionsC2ViewedPhase2(false);
        preferences.setInstructionsC3Viewed(false);
        preferences.setInstructionsC4ViewedPhase1(false);
        preferences.setInstructionsC4ViewedPhase2(false);
        preferences.setInstructionsC5Viewed(false);


    }
    /**
     * Builds one filled circle for the given position and a hollow circle for each other page,
     * each padded with a space on either side. Example: with 3 pages and position 1 the result is
     * hollow, filled, hollow. A position out of range gives all hollow circles.
     */
    private void setDots(int position){
        String dots = "";
        for(int i = 0; i <fragments.size(); i++){
            if(i == position){
                dots+= " \u25CF ";
            }else{
                dots+= " \u25CB ";
            }
        }
        tvDots.setText(dots);
    }

    /**
     * Only positions 0, 1 and 2 speak. Each branch silences the current speech first, then speaks
     * the page's strings joined by single spaces.
     */
    private void setVoiceMessage(int position){
        if(position == 0){
            speak.silence();
            speak.speakFlush(getResources().getString(R.string.welcome_message_1));
        }
        if(position == 1){
            speak.silence();
            String welcomeMessage = getResources().getString(R.string.welcome_message_2_part_1);
            String finalMessage =  getResources().getString(R.string.welcome_message_2_part_2);
            speak.speakFlush(welcomeMessage + " " + finalMessage);
        }
        if(position == 2){
            speak.silence();
            String welcomeMessage = getResources().getString(R.string.welcome_message_3);
            String option1 =  getResources().getString(R.string.welcome_message_3_option_1);
            String option2 =  getResources().getString(R.string.welcome_message_3_option_2);
            String option3 =  getResources().getString(R.string.welcome_message_3_option_3);

            speak.speakFlush(welcomeMessage + " " + option1 + " " + option2 + " " + option3);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        // finish() does not return, so the rest of onCreate still builds the pager and speaks
        // before the activity closes.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        tvDots = (TextView)findViewById(R.id.tvDots);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.addOnPageChangeListener(pageChangeListener);
        fragments = new ArrayList<Fragment>();
        fragments.add(Fragment.instantiate(this,
                InitMessage1.class.getName(), null));
        fragments.add(Fragment.instantiate(this,
                InitMessage2.class.getName(), null));
        fragments.add(Fragment.instantiate(this,
                InitMessage3.class.getName(), null));

        // Page 0's message is spoken here because setting the adapter at position 0 does not call
        // onPageSelected.
        speak.speakFlush(getResources().getString(R.string.welcome_message_1));

        mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // setDots reads fragments.size(), so it must run after the list is filled.
        setDots(0);

        // Clears the shared sensor selection each time this screen is created.
        Constants.SensorInfo.useSensors="";
        buttonExercises = (Button)findViewById(R.id.buttonMenuExercises);
        buttonExercises.setText(R.string.exercises);
        buttonNextPage = (Button)findViewById(R.id.buttonNextPage);
        buttonLastPage = (Button)findViewById(R.id.buttonLastPage);
        // Page 0 needs no previous arrow. The next arrow keeps its layout visibility until the
        // first page change.
        buttonLastPage.setVisibility(View.INVISIBLE);
        buttonLastPage.setOnClickListener(this);
        buttonNextPage.setOnClickListener(this);
        preferences = new Preferences(this);

        // Until the welcome has been viewed once, the button is disabled and grey.
        // pageChangeListener enables it when the last page is reached.
        if(!preferences.getInitMessageViewed()){
            buttonExercises.setEnabled(false);
            buttonExercises.setTextColor(getResources().getColor(R.color.Grey));
            Utilities.setFont(buttonExercises, "Montserrat-Light.ttf", this);
        }else{
            buttonExercises.setEnabled(true);
            buttonExercises.setTextColor(getResources().getColor(R.color.White));
            Utilities.setFont(buttonExercises, "Montserrat-Light.ttf", this);
        }

        buttonExercises.setOnClickListener(this);
    }

    @Override
    protected void onDestroy(){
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

}
