package hoop.hooppremium.motor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import hoop.hooppremium.R;
import hoop.hooppremium.fragments.ArmsSensorLocation;
import hoop.hooppremium.fragments.BleConnection;
import hoop.hooppremium.fragments.FeetSensorLocation;
import hoop.hooppremium.portabiles.AllSensorCallback;
import hoop.hooppremium.portabiles.BleSensorManager;
import hoop.hooppremium.portabiles.BleServiceManager;
import hoop.hooppremium.portabiles.SensorCallback;
import hoop.hooppremium.portabiles.SensorEventGenerator;
import hoop.hooppremium.portabiles.SensorEventListener;
import hoop.hooppremium.portabiles.SensorFoundCallback;
import hoop.hooppremium.portabiles.SensorInfo;
import hoop.hooppremium.portabiles.enums.KnownSensor;
import hoop.hooppremium.portabiles.enums.SensorMessage;
import hoop.hooppremium.portabiles.enums.SensorState;
import hoop.hooppremium.portabiles.sensors.AbstractSensor;
import hoop.hooppremium.portabiles.sensors.HoopSensor;
import hoop.hooppremium.tools.Calculus;
import hoop.hooppremium.tools.SoundFeedbackActivity;
import hoop.hooppremium.tools.Statistics;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * Acts as the callback target of the BLE service manager through SensorCallback and
 * AllSensorCallback, and republishes those callbacks as SensorEventGenerator states so that the
 * listeners registered in setInfo, connectSensors, setSynchronizationLayout and synchronizeSensors
 * can react to them.
 */
public class SensorConnection extends SoundFeedbackActivity
        implements View.OnClickListener, SensorCallback, AllSensorCallback {
    // LOGGER TAG
    private String LOGGER_TAG = "HOOP Acquisition App:";

    // ACTIVITY MEMBERS
    private String type;
    /**
     * Number of times tryAgain was pressed on the synchronization screen; resetVariables and
     * onSensorConnectionLost set it back to 0, and the failure branch compares it with nMaxTrials
     * to decide whether another attempt is offered.
     */
    private int nTrial;
    /**
     * Index of the pager page on screen, written by onPageSelected; the previous and next buttons
     * step from it and the repeat button replays its voice prompt.
     */
    private int currentInstructionPosition =0;
    private ProgressBar progress;
    private ImageView imResult, imInstruction;
    private AnimationDrawable rocketAnimation;
    /**
     * sdTimer runs one synchronization window and is cancelled before a new one starts; ct is the
     * connection timeout, cancelled once the generator reports CONNECTED or when connectSensors
     * starts a new attempt.
     */
    private CountDownTimer sdTimer, ct;
    private Button buttonNextPage, buttonLastPage, buttonStart, buttonSynchronize, buttonRepeat;
    /**
     * 0 while the right sensor is being synchronized and 1 for the left one; the timer's onFinish
     * reads it to choose the result image and the next button text.
     */
    private int side;
    /**
     * Time of the first all-sensors-streaming callback, kept until onAllSensorsDisconnected sets
     * it back to 0.
     */
    private long offset;
    /**
     * Holds the time of the last stop while streaming is paused; once streaming resumes,
     * onAllSensorsStreaming turns it into the total paused time, with oldPauseOffset carrying the
     * total from earlier pauses.
     */
    private long pauseOffset = 0;
    private long oldPauseOffset = 0;
    private TextView tvInstructions, tvDots;
    private Algorithms algorithm;
    /**
     * The four static lists hold Y and Z acceleration per sensor during one synchronization
     * window; clearArrays replaces them before each window and onDataReceived appends to them only
     * while isActiveTimer is true.
     */
    private static ArrayList<Double> sensor1y;
    private static ArrayList<Double> sensor1z;
    private static ArrayList<Double> sensor2y;
    private static ArrayList<Double> sensor2z;
    /**
     * True only between the start and onFinish of sdTimer, so frames arriving outside the
     * synchronization window are not collected for side detection.
     */
    private static boolean isActiveTimer;
    /**
     * Names of the two sensors whose samples go into the sensor1 and sensor2 lists; clearArrays
     * seeds them from the connected sensor list.
     */
    private String name1, name2;

    // SENSOR MEMBERS
    private SensorEventGenerator mSensorEventGenerator = new SensorEventGenerator();
    private BleServiceManager mServiceManager;
    /**
     * Bundles for the sensors reported by scans, one per distinct name; connectSensors never
     * empties it, so sensors found by an earlier scan stay listed for the next attempt.
     */
    private ArrayList<Bundle> mFoundSensors = new ArrayList<>();
    /**
     * Up to two sensors chosen by scanResult for one connection attempt; connectSensors empties
     * it, and while it is empty no attempt has been started for the current call.
     */
    private ArrayList<SensorInfo> mSensorsToConnect = new ArrayList<>();
    private SensorFoundCallback mSensorFoundCallback;
    /**
     * Mark which side setSensorSide may fill in; synchronizeSensors and the synchronize click keep
     * exactly one of the two true.
     */
    private boolean isLeftConnecting = false;
    private boolean isRightConnecting;
    /**
     * With the check nTrial <= nMaxTrials, tryAgain is offered after failures at nTrial 0 to 3, so
     * a value of 3 allows up to five synchronization runs before only exercises is offered.
     */
    private int nMaxTrials = 3;
    /**
     * isStreamingSent makes the first CONNECTED event set the synchronize prompt and enable
     * writing once; later CONNECTED events leave the button text alone.
     */
    private boolean isServiceInit, isStreamingSent = false;

    // VIEW PAGER MEMBERS
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * The three instruction pages built by setInstructions; the pager adapter, the dot indicator
     * and the navigation bounds all read its size.
     */
    private ArrayList<Fragment> fragments;
    /**
     * True while the instruction pager is shown and false after setSynchronizationLayout, which
     * switches setVoiceInstructions from placement prompts to side prompts.
     */
    private boolean isFirstLayout = true;

    // ALGORITHMS VARIABLES
    private boolean isFirstTimestampCollected = false;

    /**
     * Per-side debounce counters for the classifier outputs "1", "0" and undetermined; each counts
     * consecutive frames of one class and is reset when another class arrives or the position is
     * accepted.
     */
    private static int one_left_n;
    private static int zero_left_n;
    private static int undet_left_n;
    private static int one_right_n;
    private static int zero_right_n;
    private static int undet_right_n;
    /**
     * Last accepted position per side; restartExerciseState sets both to -1, so the first settled
     * 0 or 1 counts as a change while a settled undetermined output does not.
     */
    private static int actualPosition_left;
    private static int actualPosition_right;
    /**
     * Value of Constants.Algorithms.isBeep seen on the previous frame, used by evalBeep to detect
     * changes.
     */
    private static boolean prev_beep = false;

    /**
     * Local copy of the generator state, updated by the listeners; the click handlers read it to
     * decide whether to reconnect, start streaming or start the synchronization timer.
     */
    private SensorState mState = SensorState.UNDEFINED;
    /**
     * Kept as a field so that the same instance can be removed in onDestroy and is not registered
     * twice.
     */
    private SensorEventListener connectionListener;
    private String TAG = "Sensor connection:";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // TYPE decides the whole flow: the value "upper" selects arm pages, prompts and menus, and
        // any other value selects the foot ones.
        type=getIntent().getStringExtra("TYPE");
        // A new screen must capture a new exercise start timestamp and build its own classifier.
        Constants.Algorithms.isFirstTimestampCollected = false;
        Constants.Algorithms.isAlgorithmInit = false;

        // Set by initService on an earlier screen and cleared by onDestroy and
        // onSensorConnectionLost; when set, the existing manager and generator are reattached to
        // this activity before the pages are built.
        if(Constants.Portabiles.isServiceInit){
            updateService();
        }else{
            setInfo();
        }
    }

    /**
     * Builds the instruction pager, its navigation buttons and the hidden connect button; any
     * exception, such as one from a missing TYPE extra, is logged and the rest of the setup is
     * skipped.
     */
    private void setInfo() {
        try {
            setContentView(R.layout.sensors_instructions);

            buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
            Utilities.setFont(buttonRepeat,"Montserrat-Light.ttf",this);
            buttonRepeat.setVisibility(View.VISIBLE);
            buttonRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Replays the prompt for the page on screen, or on the synchronization layout
                    // the prompt that setVoiceInstructions maps to that index.
                    setVoiceInstructions(currentInstructionPosition);
                }
            });

            tvDots = (TextView)findViewById(R.id.tvDots);

            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            // opcl keeps the dots, voice prompt, button visibility and currentInstructionPosition
            // in step with the page the user swipes to.
            mPager.addOnPageChangeListener(opcl);

            fragments = new ArrayList<>();
            // SETTING INSTRUCTION VOICE AND LAYOUT FOR THE ACTIVITY
            if (getIntent().getStringExtra("TYPE").equals("upper")) {
                speak.speakFlush(getResources().getString(R.string.armsSensorLocation));
            } else {
                speak.speakFlush(getResources().getString(R.string.feetSensorLocation));
            }
            // The fragments must be in the list before the adapter is created, because the adapter
            // serves pages straight from it and reports its size as the page count.
            setInstructions();
            isFirstLayout = true;
            mPagerAdapter = new ScreenSlidePagerAdapter(super.getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // The pager opens on page 0, so the first dot is filled.
            setDots(0);

            buttonLastPage = (Button) findViewById(R.id.buttonLastPage);
            // Hidden on the first page; onPageSelected shows it on every other page.
            buttonLastPage.setVisibility(View.INVISIBLE);
            buttonLastPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(currentInstructionPosition >0){
                        if (speak != null) {
                            speak.silence();
                        }
                        // setCurrentItem triggers onPageSelected, which also updates the voice
                        // prompt, the buttons and currentInstructionPosition.
                        setDots(currentInstructionPosition -1);
                        mPager.setCurrentItem(currentInstructionPosition -1);
                    }
                }
            });

            buttonNextPage = (Button) findViewById(R.id.buttonNextPage);
            buttonNextPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops at the last index, so with three pages the button moves forward only
                    // from pages 0 and 1.
                    if(currentInstructionPosition < fragments.size()-1){
                        if (speak != null) {
                            speak.silence();
                        }
                        setDots(currentInstructionPosition +1);
                        mPager.setCurrentItem(currentInstructionPosition +1);
                    }
                }
            });

            buttonStart = (Button) findViewById(R.id.buttonStart);
            buttonStart.setText(R.string.connect);
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", getAssets());

            // Instantiating button "Start" properties (connect bluetooth button)
            buttonStart.setVisibility(View.INVISIBLE);
            buttonStart.setEnabled(false);
            buttonStart.setTextColor(getResources().getColor(R.color.Grey));
            Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
            // The button is already disabled above; when the generator reports a lost or
            // disconnected link, the grey disabled background is applied too.
            if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST ||
                    mSensorEventGenerator.getState() == SensorState.DISCONNECTED) {
                buttonStart.setEnabled(false);
                buttonStart.setTextColor(getResources().getColor(R.color.Grey));
                Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
                buttonStart.setBackgroundResource(R.drawable.shape_button_disabled); // Grey background button
            }

            // Checks the generator's overall state rather than the state passed in, and re-enables
            // the connect button with the green background whenever that state is DISCONNECTED or
            // CONNECTION_LOST.
            mSensorEventGenerator.addSensorEventListener(new SensorEventListener() {
                @Override
                public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                    if (mSensorEventGenerator.getState() == SensorState.DISCONNECTED ||
                            mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                        buttonStart.setEnabled(true);
                        buttonStart.setTextColor(getResources().getColor(R.color.White));
                        buttonStart.setBackgroundResource(R.drawable.shape_button); // Green background button
                    }
                }

                @Override
                public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {
                }
            });
            // Clears the side names and the retry count, so the first synchronization starts with
            // both sides unassigned.
            resetVariables();
        } catch (Exception e) {
            Log.v(LOGGER_TAG, "Exception: " + e.toString());
        }
    }

    /**
     * Only onPageSelected does any work; the scroll callbacks are left empty.
     */
    private ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }
        @Override
        public void onPageSelected(int i) {
            setDots(i);
            setVoiceInstructions(i);
            currentInstructionPosition=i;
            if(i==0){
                buttonLastPage.setVisibility(View.INVISIBLE);
            }else{
                buttonLastPage.setVisibility(View.VISIBLE);
            }
            if(i== fragments.size()-1){
                buttonNextPage.setVisibility(View.INVISIBLE);
            }else{
                buttonNextPage.setVisibility(View.VISIBLE);
            }

            // The connect button is shown and wired only on the last page; nothing here hides it
            // again when the user pages back.
            if (i == fragments.size() - 1) {
                buttonStart.setVisibility(View.VISIBLE);
                buttonStart.setOnClickListener((SensorConnection.this).clickStartButton);
            }
        }
        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Serves pages straight from fragments, so the list has to be complete before setAdapter and
     * must keep the same contents while the pager shows it.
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

    /**
     * Fills fragments with three pages: a placement picture, a close-up picture and a
     * BleConnection page. The first two receive resource ids and the third receives resolved
     * strings; for feet, the first page also gets separate left and right texts and images.
     */
    private void setInstructions() {
        if (getIntent().getStringExtra("TYPE").equals("upper")) {
            Bundle armsSensorLocation = new Bundle();
            armsSensorLocation.putInt("instructions", R.string.armsSensorLocation);
            armsSensorLocation.putInt("image", R.drawable.front_hands_sensor_portabiles);
            ArmsSensorLocation setInstructions_01 = new ArmsSensorLocation();
            setInstructions_01.setArguments(armsSensorLocation);

            Bundle armsSensorLocation1 = new Bundle();
            armsSensorLocation1.putInt("instructions", R.string.armsSensorLocationZoom);
            armsSensorLocation1.putInt("image", R.drawable.sensor_hands_portabiles);
            ArmsSensorLocation setInstructions_02 = new ArmsSensorLocation();
            setInstructions_02.setArguments(armsSensorLocation1);

            Bundle bleConnectionBundle = new Bundle();
            bleConnectionBundle.putString("instruction1", getResources().getString(R.string.checkBluetooth));
            bleConnectionBundle.putString("instruction2", getResources().getString(R.string.connectSensors));
            BleConnection setInstructions_03 = new BleConnection();
            setInstructions_03.setArguments(bleConnectionBundle);

            fragments.add(setInstructions_01);
            fragments.add(setInstructions_02);
            fragments.add(setInstructions_03);
        } else {
            Bundle feetSensorLocation = new Bundle();
            feetSensorLocation.putInt("instructions", R.string.feetSensorLocation);
            feetSensorLocation.putInt("leftText", R.string.leftFoot);
            feetSensorLocation.putInt("rightText", R.string.rightFoot);
            feetSensorLocation.putInt("leftImage", R.drawable.left_foot_sensor_portabiles);
            feetSensorLocation.putInt("rightImage", R.drawable.right_foot_sensor_portabiles);
            FeetSensorLocation fsl = new FeetSensorLocation();
            fsl.setArguments(feetSensorLocation);

            Bundle armsSensorLocation1 = new Bundle();
            armsSensorLocation1.putInt("instructions", R.string.feetSensorLocationZoom);
            armsSensorLocation1.putInt("image", R.drawable.sensor_feet_portabiles);
            ArmsSensorLocation setInstructions_02 = new ArmsSensorLocation();
            setInstructions_02.setArguments(armsSensorLocation1);

            Bundle bleConnectionBundle = new Bundle();
            bleConnectionBundle.putString("instruction1", getResources().getString(R.string.checkBluetooth));
            bleConnectionBundle.putString("instruction2", getResources().getString(R.string.connectSensors));
            BleConnection setInstructions_03 = new BleConnection();
            setInstructions_03.setArguments(bleConnectionBundle);

            fragments.add(fsl);
            fragments.add(setInstructions_02);
            fragments.add(setInstructions_03);

        }
    }

    /**
     * Empty names mean no sensor is assigned to a side; setSensorSide fills a side only while it
     * is still empty.
     */
    private void resetVariables() {
        Constants.SensorInfo.nameLeftSensor = "";
        Constants.SensorInfo.nameRightSensor = "";
        nTrial = 0;
    }

    public void enableConnectButton() {
        buttonStart.setEnabled(true);
        buttonStart.setTextColor(getResources().getColor(R.color.White));
        Utilities.setFont(buttonStart, "Montserrat-Light.ttf", this);
    }

    /*
    It takes the names of the two connected sensors and clears their Y and Z accelerometer lists
     */
    private void clearArrays() {
        // Requires Constants.Portabiles.sensorsConnected to hold at least two sensors, since
        // get(1) throws on a shorter list. onDataReceived fills name1 or name2 from incoming
        // frames only when these names are empty.
        name1 = Constants.Portabiles.sensorsConnected.get(0).getName();
        name2 = Constants.Portabiles.sensorsConnected.get(1).getName();
        sensor1y = new ArrayList<>();
        sensor1z = new ArrayList<>();
        sensor2y = new ArrayList<>();
        sensor2z = new ArrayList<>();
    }

    /*
    The sensor with the wider accelerometer range on both Y and Z axes is assigned to the side being synchronized
     */
    private void setSensorSide() {
        // Each list is copied into a double array for Statistics; the same is done for all four
        // axis lists.
        double[] sensor1_axisY = new double[sensor1y.size()];
        for (int i = 0; i < sensor1y.size(); i++) {
            sensor1_axisY[i] = sensor1y.get(i);
        }
        Statistics statistics1y = new Statistics(sensor1_axisY);
        double[] sensor1_axisZ = new double[sensor1z.size()];
        for (int i = 0; i < sensor1z.size(); i++) {
            sensor1_axisZ[i] = sensor1z.get(i);
        }
        Statistics statistics1z = new Statistics(sensor1_axisZ);

        double[] sensor2_axisY = new double[sensor2y.size()];
        for (int i = 0; i < sensor2y.size(); i++) {
            sensor2_axisY[i] = sensor2y.get(i);
        }
        Statistics statistics2y = new Statistics(sensor2_axisY);
        double[] sensor2_axisZ = new double[sensor2z.size()];
        for (int i = 0; i < sensor2z.size(); i++) {
            sensor2_axisZ[i] = sensor2z.get(i);
        }
        Statistics statistics2z = new Statistics(sensor2_axisZ);

        // Each value is the range, max minus min, of one axis over the window, so a sensor that
        // was moved during the window has the larger range.
        double std_sensor1_axisY = statistics1y.getMax() - statistics1y.getMin();
        double std_sensor1_axisZ = statistics1z.getMax() - statistics1z.getMin();
        double std_sensor2_axisY = statistics2y.getMax() - statistics2y.getMin();
        double std_sensor2_axisZ = statistics2z.getMax() - statistics2z.getMin();

        double sensor1_statistics_axisY = statistics1y.getMax();
        double sensor1_statistics_axisZ = statistics1z.getMax();
        double sensor2_statistics_axisY = statistics2y.getMax();
        double sensor2_statistics_axisZ = statistics2z.getMax();
        // Example: sensor 1 ranges 1200 on Y and 900 on Z, sensor 2 ranges 300 and 200; both axes
        // favour sensor 1, so name1 goes to the side being synchronized. When one axis favours
        // each sensor, or the ranges are equal, neither branch runs and the side stays empty,
        // which onFinish shows as a red cross.
        if (std_sensor1_axisY > std_sensor2_axisY && std_sensor1_axisZ > std_sensor2_axisZ){
            // A side is filled only if it is still empty and the chosen name is not already on the
            // other side, so one sensor cannot end up on both sides.
            if(isRightConnecting && Constants.SensorInfo.nameRightSensor.equals("")&& !Constants.SensorInfo.nameLeftSensor.equals(name1)){
                Constants.SensorInfo.nameRightSensor = name1;
            }
            if(isLeftConnecting && Constants.SensorInfo.nameLeftSensor.equals("")&& !Constants.SensorInfo.nameRightSensor.equals(name1)){
                Constants.SensorInfo.nameLeftSensor = name1;
            }
        }
        if (std_sensor1_axisY < std_sensor2_axisY && std_sensor1_axisZ < std_sensor2_axisZ){
            if(isRightConnecting && Constants.SensorInfo.nameRightSensor.equals("") && !Constants.SensorInfo.nameLeftSensor.equals(name2)){
                Constants.SensorInfo.nameRightSensor = name2;
            }
            if(isLeftConnecting && Constants.SensorInfo.nameLeftSensor.equals("") && !Constants.SensorInfo.nameRightSensor.equals(name2)){
                Constants.SensorInfo.nameLeftSensor = name2;
            }
        }
        String left = Constants.SensorInfo.nameLeftSensor;
        String right =Constants.SensorInfo.nameRightSensor;
    }

    /**
     * Called from the connect click only while Constants.Portabiles.isServiceInit is false, so at
     * most one manager is created until onDestroy or a lost connection clears the flag.
     */
    private void initService() {
        // Starting service only if it is the first time we open the activity.
        mServiceManager = new BleServiceManager(this);
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        mSensorEventGenerator = new SensorEventGenerator();
        // The new manager and generator, bound to this activity, replace any left from a previous
        // screen, so updateService finds them after a pause.
        Constants.Portabiles.mServiceManager = mServiceManager;
        Constants.Portabiles.mSensorEventGenerator = mSensorEventGenerator;

        // Starts an empty connected-sensor list, which scanResult later replaces.
        Constants.Portabiles.isServiceInit = true;
        Constants.Portabiles.sensorsConnected = new ArrayList<>();
    }

    /**
     * Reattaches the manager and generator stored by an earlier screen and points their callbacks
     * at this activity.
     */
    private void updateService() {
        // Updating service
        mServiceManager = Constants.Portabiles.mServiceManager;
        mSensorEventGenerator = Constants.Portabiles.mSensorEventGenerator;
        mServiceManager.setSensorCallback(this);
        mServiceManager.setAllSensorCallback(this);
        // Unless the generator reports a lost connection, the side names and shared flags are
        // cleared and the sensors disconnected; in every branch the instruction pages are rebuilt.
        if(type.equals("upper")&& Constants.SensorInfo.isLowerAlreadySynchronized ||
                type.equals("lower")&& Constants.SensorInfo.isUpperAlreadySynchronized){
            Constants.SensorInfo.nameLeftSensor="";
            Constants.SensorInfo.nameRightSensor="";
            Constants.SensorInfo.isSensorsStreaming=false;
            Constants.SensorInfo.isSensorsConnected=false;
            mServiceManager.disconnectSensors();
            setInfo();
        }else if(mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
            setInfo();
        }else{
            Constants.SensorInfo.nameLeftSensor="";
            Constants.SensorInfo.nameRightSensor="";
            Constants.SensorInfo.isSensorsStreaming=false;
            Constants.SensorInfo.isSensorsConnected=false;
            mServiceManager.disconnectSensors();
            setInfo();
        }
    }

    /**
     * Starts a fresh connection attempt: clears the previous attempt's state, arms a timeout,
     * scans for sensors and registers the connection listener once per screen.
     */
    private void connectSensors() {
        // Updating the button text to "Connecting" in order to let the user understand that the system
        // is trying to connect the sensor
        buttonStart.setText(R.string.connecting);

        // Everything from the previous attempt is cleared first, so a repeated call, such as one
        // made after a lost connection, starts from no assigned sides.
        isLeftConnecting = false;
        isRightConnecting = false;
        mSensorsToConnect = new ArrayList<>();
        Constants.SensorInfo.nameRightSensor = "";
        Constants.SensorInfo.nameLeftSensor = "";
        Constants.SensorInfo.isSensorsConnected = false;
        Constants.SensorInfo.isSensorsStreaming = false;
        Constants.Portabiles.sensorsConnected = new ArrayList<>();

        if(ct!=null){
            ct.cancel();
        }
        // The tick interval equals the duration, so only onFinish matters: if the generator is not
        // CONNECTED when the time ends, the button returns to the connect text and running scans
        // are stopped.
        ct = new CountDownTimer(Constants.SensorInfo.CONNECTION_TIMER, Constants.SensorInfo.CONNECTION_TIMER) {
            @Override
            public void onTick(long l) {

            }
            @Override
            public void onFinish() {
                if (mSensorEventGenerator.getState() != SensorState.CONNECTED) {
                    buttonStart.setText(R.string.connect);
                    BleSensorManager.cancelRunningScans();
                }
            }
        }.start();
        try {
            // Without the Bluetooth permission flag nothing is scanned or connected; the timer
            // above still runs and later restores the connect text.
            if (Constants.SensorInfo.isBlePermission) {
                if (Constants.Portabiles.sensorsConnected.size() == 2) {
                    mServiceManager.connectSensors(Constants.Portabiles.sensorsConnected);
                } else {
                    BleSensorManager.searchBleDevices(
                            new SensorFoundCallback() {
                                @Override
                                public boolean onKnownSensorFound(SensorInfo sensorInfo, int i) {
                                    Bundle bundleFoundSensorDetails = new Bundle();
                                    bundleFoundSensorDetails.putString("SENSOR_ADDRESS", sensorInfo.getDeviceAddress());
                                    bundleFoundSensorDetails.putString("SENSOR_NAME", sensorInfo.getName());
                                    bundleFoundSensorDetails.putSerializable("KNOWN_SENSOR", sensorInfo.getDeviceClass());

                                    // Sensors are deduplicated by name, not by address, so a
                                    // repeated report of the same sensor is ignored.
                                    Iterator it = mFoundSensors.iterator();
                                    // iterate to check duplicated sensor name
                                    boolean isNew = true;
                                    while (it.hasNext()) {
                                        Bundle tmp = (Bundle) it.next();
                                        if (Objects.equals(tmp.getString("SENSOR_NAME"), bundleFoundSensorDetails.getString("SENSOR_NAME"))) {
                                            isNew = false;
                                        }
                                    }
                                    // add sensor to arraylist if it doesn't already exist
                                    if (isNew) {
                                        mFoundSensors.add(bundleFoundSensorDetails);
                                        // The scan reports after searchBleDevices returned: the
                                        // second sensor found starts the connection
                                        if (mFoundSensors.size() == 2 && mSensorsToConnect.isEmpty()) {
                                            scanResult(mFoundSensors);
                                        }
                                    }
                                    return true;
                                }
                                @Override
                                public boolean onKnownSensorFound(SensorInfo sensorInfo) {
                                    return true;
                                }
                            });
                    // Sensors found by an earlier scan connect here, unless the scan already
                    // reported the second sensor; sensors reported later connect as they come.
                    if (mSensorsToConnect.isEmpty()) {
                        scanResult(mFoundSensors);
                    }
                }
                // Added once a screen, so that a lost connection starts one new attempt
                if (connectionListener == null) mSensorEventGenerator.addSensorEventListener(connectionListener = new SensorEventListener() {
                    @Override
                    public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                        // The listener checks the generator's overall state, not the state passed
                        // in. Reaching CONNECTED cancels the timeout, records the connection and,
                        // the first time only, shows the right-side synchronize prompt for this
                        // TYPE.
                        if (mSensorEventGenerator.getState() == SensorState.CONNECTED) {
                            if(ct!=null){
                                ct.cancel();
                            }
                            Constants.SensorInfo.isSensorsConnected = true;
                            mState=SensorState.CONNECTED;
                            //Preparing user for synchronization
                            if (!isStreamingSent) {
                                if(type.equals("upper")){
                                    buttonStart.setText(getResources().getString(R.string.synchronizeRightArm));
                                }else{
                                    buttonStart.setText(getResources().getString(R.string.synchronizeRightLeg));
                                }
                                Constants.Portabiles.mEnableWriting = true;
                                isStreamingSent = true;
                            }
                        }
                        // A lost connection shows the connect text and starts a new attempt at
                        // once; that attempt does not add a second listener because
                        // connectionListener is already set.
                        if (mSensorEventGenerator.getState() == SensorState.CONNECTION_LOST) {
                            Constants.SensorInfo.isSensorsConnected = false;
                            buttonStart.setText(getResources().getString(R.string.connect));
                            connectSensors();
                            mState=SensorState.CONNECTION_LOST;
                        }
                        if (mSensorEventGenerator.getState() == SensorState.CONNECTING) {
                            Constants.SensorInfo.isSensorsConnected = false;
                            buttonStart.setText(getResources().getString(R.string.connecting));
                            mState=SensorState.CONNECTING;
                        }
                    }

                    @Override
                    public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {
                    }
                });

                // Scans are stopped ten seconds after this call whatever they found, separately
                // from the connection timer.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        BleSensorManager.cancelRunningScans();
                    }
                }, 10_000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the instruction pager with the synchronization layout and disables the synchronize
     * button until the generator reports STREAMING.
     */
    private void setSynchronizationLayout() {

        setContentView(R.layout.sensor_synchronization);

        // Streaming starts only if connectionListener has already seen CONNECTED; otherwise the
        // button stays disabled.
        if(mState== SensorState.CONNECTED){
            startStreaming();
        }

        tvInstructions = (TextView) findViewById(R.id.tvInstructions);
        Utilities.setFont(tvInstructions,"Montserrat-Light.ttf",this);
        imInstruction = (ImageView) findViewById(R.id.animation);
        imResult = (ImageView) findViewById(R.id.result);
        imResult.setVisibility(View.INVISIBLE);
        buttonRepeat = (Button) findViewById(R.id.buttonRepeat);
        Utilities.setFont(buttonRepeat,"Montserrat-Light.ttf",this);
        buttonRepeat.setText(R.string.buttonRepeat);

        // From now on setVoiceInstructions speaks side prompts instead of placement prompts.
        isFirstLayout = false;
        progress = (ProgressBar) findViewById(R.id.progressBar);
        progress.setVisibility(View.VISIBLE);
        // The new layout's button with the buttonStart id becomes buttonSynchronize, and
        // clickSynchronizeButton reads its text to choose the next step.
        buttonSynchronize = (Button) findViewById(R.id.buttonStart);
        Utilities.setFont(buttonSynchronize,"Montserrat-Light.ttf",this);
        buttonSynchronize.setText(R.string.synchronize);
        buttonSynchronize.setTextColor(getResources().getColor(R.color.Grey));
        buttonSynchronize.setEnabled(false);
        buttonSynchronize.setBackgroundResource(R.drawable.shape_button_disabled);
        // Enables the synchronize button with the green background as soon as the generator
        // reports STREAMING.
        mSensorEventGenerator.addSensorEventListener(new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    buttonSynchronize.setEnabled(true);
                    buttonSynchronize.setTextColor(getResources().getColor(R.color.White));
                    buttonSynchronize.setBackgroundResource(R.drawable.shape_button);
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {
            }
        });
    }

    /**
     * Prepares one side's synchronization window: sets the spoken and written prompt and the
     * animation, and arms the button with clickSynchronizeButton. The views it uses come from
     * setSynchronizationLayout, which must have run first.
     */
    private void synchronizeSensors(final int side) {
        // Side 0 replays the right-hand or right-foot prompt and side 1 the left one.
        buttonRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(type.equals("upper")){
                    if(side==0){
                        speak.speakFlush(getResources().getString(R.string.connectRightHand));
                    }else{
                        speak.speakFlush(getResources().getString(R.string.connectLeftHand));
                    }
                }else{
                    if(side==0){
                        speak.speakFlush(getResources().getString(R.string.connectRightFoot));
                    }else{
                        speak.speakFlush(getResources().getString(R.string.connectLeftFoot));
                    }
                }
            }
        });
        // The bar starts full; the synchronization timer lowers it to the remaining time on each
        // tick.
        progress.setMax(Constants.SensorInfo.SYNCHRONIZATION_TIME);
        progress.setProgress(Constants.SensorInfo.SYNCHRONIZATION_TIME);
        imResult.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        imInstruction.setVisibility(View.VISIBLE);

        if (side == 0) {
            isRightConnecting = true;
            isLeftConnecting = false;
        } else {
            isRightConnecting = false;
            isLeftConnecting = true;
        }

        // Copies STREAMING into mState, which clickSynchronizeButton requires before it starts the
        // timer; each call registers one more such listener.
        mSensorEventGenerator.addSensorEventListener(new SensorEventListener() {
            @Override
            public void onSensorStateChange(AbstractSensor abstractSensor, SensorState sensorState) {
                if (mSensorEventGenerator.getState() == SensorState.STREAMING) {
                    mState = SensorState.STREAMING;
                }
            }

            @Override
            public void onSensorMessage(AbstractSensor abstractSensor, SensorMessage sensorMessage) {
            }
        });

        // SETTING INSTRUCTION VOICE AND LAYOUT FOR THE ACTIVITY
        if (type.equals("upper")) {
            if (side == 0) {
                speak.silence();
                tvInstructions.setText(getResources().getString(R.string.connectRightHand));
                imInstruction.setBackgroundResource(R.drawable.connect_right_arm_sensor);
                speak.speakFlush(getResources().getString(R.string.connectRightHand));
            } else {
                speak.silence();
                tvInstructions.setText(getResources().getString(R.string.connectLeftHand));
                imInstruction.setBackgroundResource(R.drawable.connect_left_arm_sensor);
                speak.speakFlush(getResources().getString(R.string.connectLeftHand));
            }
        } else {
            if (side == 0) {
                speak.silence();
                tvInstructions.setText(getResources().getString(R.string.connectRightFoot));
                imInstruction.setBackgroundResource(R.drawable.connect_right_foot_sensor);
                speak.speakFlush(getResources().getString(R.string.connectRightFoot));
            } else {
                speak.silence();
                tvInstructions.setText(getResources().getString(R.string.connectLeftFoot));
                imInstruction.setBackgroundResource(R.drawable.connect_left_foot_sensor);
                speak.speakFlush(getResources().getString(R.string.connectLeftFoot));
            }
        }
        // The instruction image's background must be an AnimationDrawable, or this cast throws.
        rocketAnimation = (AnimationDrawable) imInstruction.getBackground();
        rocketAnimation.start();

        SensorState mSensorState = mSensorEventGenerator.getState();
        buttonSynchronize.setText(R.string.synchronize);
        // The text is set back to synchronize because the timer's onFinish changes it; the next
        // press starts the window for this side.
        buttonSynchronize.setOnClickListener(clickSynchronizeButton);
    }

    /**
     * Takes the first two found sensors, asks the manager to connect them when at least two exist,
     * and publishes the chosen list as the connected sensors.
     */
    private void scanResult(ArrayList<Bundle> foundSensors) {
        int passesSensor = -1;
        if (foundSensors != null && foundSensors.size() != 0) {
            // A non-empty list replaces mFoundSensors; an empty or null list keeps the earlier one
            // and resets the button to the connect text.
            mFoundSensors = foundSensors;
        } else {
            buttonStart.setText(R.string.connect);
        }

        for (Bundle deviceBundle : mFoundSensors) {
            passesSensor++;

            KnownSensor knownSensor = (KnownSensor) deviceBundle.getSerializable("KNOWN_SENSOR");
            String name = deviceBundle.getString("SENSOR_NAME");
            String addr = deviceBundle.getString("SENSOR_ADDRESS");

            // Example: with sensors A, B and C found, passesSensor takes 0, 1 and 2, so only A and
            // B are added.
            if (passesSensor < 2) {
                mSensorsToConnect.add(new SensorInfo(name, addr, knownSensor));
            }
        }
        // With fewer than two sensors nothing is connected, yet the shorter list is still
        // published below, and clearArrays needs two entries.
        if (mFoundSensors.size() >= 2) {
            mServiceManager.connectSensors(mSensorsToConnect);
        }

        Constants.Portabiles.sensorsConnected = mSensorsToConnect;
    }

    /**
     * Works as a step machine keyed on the button's current text: connect starts a connection,
     * connecting falls back to connect after a lost link, the synchronize texts open a side's
     * window, and start opens the training menu for TYPE.
     */
    private View.OnClickListener clickStartButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String buttonText = (buttonStart.getText().toString());
            if (buttonText.equals(getResources().getString(R.string.connect))) {
                // Without the permission flag, the click only asks for Bluetooth and permissions;
                // the user has to press again once the flag is set.
                if (Constants.SensorInfo.isBlePermission) {
                    speak.silence();
                    if (Constants.Portabiles.isServiceInit == false) {
                        initService();
                    }
                    connectSensors();
                    if (mState == SensorState.CONNECTION_LOST) {
                        // Try to connect sensors
                        connectSensors();
                    }
                } else {
                    checkBlePermissions();
                }
            }

            if (buttonText.equals(getResources().getString(R.string.connecting))) {
                if (mState == SensorState.CONNECTION_LOST) {
                    buttonStart.setText(R.string.connect);
                }
            }

            // setSynchronizationLayout runs before synchronizeSensors because the latter uses the
            // progress bar, images and text of the synchronization layout.
            if (buttonText.equals(getResources().getString(R.string.synchronizeRightArm)) ||
                    buttonText.equals(getResources().getString(R.string.synchronizeRightLeg))) {
                setSynchronizationLayout();
                side = 0;
                synchronizeSensors(side);
            }

            if (buttonText.equals(getResources().getString(R.string.synchronizeLeftArm)) ||
                    buttonText.equals(getResources().getString(R.string.synchronizeLeftLeg))) {
                side = 1;
                synchronizeSensors(side);
            }

            if (buttonText.equals(getResources().getString(R.string.start))) {
                Intent i = null;
                if (type.equals("upper")) {
                    i = new Intent(SensorConnection.this, UpperLimbsTrainingMenu.class);
                } else {
                    i = new Intent(SensorConnection.this, LowerLimbsTrainingMenu.class);
                }
                startActivity(i);
            }
        }
    };
    /**
     * Also keyed on the button text: tryAgain restarts from the right side, exercises records the
     * result and opens the training menu, and any other text starts the synchronization window for
     * side.
     */
    private View.OnClickListener clickSynchronizeButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String buttonText = (buttonSynchronize.getText().toString());
            if (mState == SensorState.CONNECTION_LOST) {
                setInfo();
            }
            if (buttonText.equals(getResources().getString(R.string.tryAgain))) {
                // Each retry clears both side names and starts again from the right side, so a
                // retry always synchronizes both sides.
                nTrial++;
                if (mState == SensorState.CONNECTION_LOST) {
                    setInfo();
                } else {
                    Constants.SensorInfo.nameLeftSensor="";
                    Constants.SensorInfo.nameRightSensor="";
                    side = 0;
                    synchronizeSensors(side);
                }
            } else if (buttonText.equals(getResources().getString(R.string.exercises))) {
                if(Constants.SensorInfo.nameLeftSensor!=""){
                    Constants.SensorInfo.isLeftSensorConnected=true;
                }else{
                    Constants.SensorInfo.isLeftSensorConnected=false;
                }
                if(Constants.SensorInfo.nameRightSensor!=""){
                    Constants.SensorInfo.isRightSensorConnected=true;
                }else{
                    Constants.SensorInfo.isRightSensorConnected=false;
                }
                Constants.SensorInfo.isSensorsConnected=false;
                Constants.SensorInfo.isSensorsStreaming=false;
                // Marks this TYPE as synchronized and the other as not, so that updateService on
                // the other type's screen disconnects and starts over; the manager and generator
                // are stored for the next screen.
                if (type.equals("upper")) {
                    Constants.SensorInfo.isLowerAlreadySynchronized = false;
                    Constants.SensorInfo.isUpperAlreadySynchronized = true;
                    Constants.SensorInfo.isSensorsStreaming=true;
                    Constants.Portabiles.mSensorEventGenerator=mSensorEventGenerator;
                    Constants.Portabiles.mServiceManager = mServiceManager;
                    Intent i = new Intent(SensorConnection.this, UpperLimbsTrainingMenu.class);
                    startActivity(i);
                } else {
                    Constants.SensorInfo.isLowerAlreadySynchronized = true;
                    Constants.SensorInfo.isUpperAlreadySynchronized = false;
                    Constants.SensorInfo.isSensorsStreaming=true;
                    Constants.Portabiles.mSensorEventGenerator=mSensorEventGenerator;
                    Constants.Portabiles.mServiceManager = mServiceManager;
                    Intent i = new Intent(SensorConnection.this, LowerLimbsTrainingMenu.class);
                    startActivity(i);
                }
            } else {
                // Re-derives the side flags from side, since the button may be pressed again after
                // onFinish changed them.
                if(side==0){
                    isRightConnecting=true;
                    isLeftConnecting=false;
                }else{
                    isRightConnecting=false;
                    isLeftConnecting=true;
                }
                if(!rocketAnimation.isRunning()){
                    rocketAnimation.start();
                }
                if (sdTimer!=null){
                    sdTimer.cancel();
                }
                // Fresh lists and names before each window, so samples from an earlier window
                // never enter the range comparison.
                clearArrays();
                // The window starts only while streaming; otherwise the press does nothing beyond
                // the reset above.
                if(mState == SensorState.STREAMING) {
                    if(speak!=null){
                        speak.silence();
                    }
                    // Opens sample collection in onDataReceived until onFinish closes it.
                    isActiveTimer=true;
                    // Runs for SYNCHRONIZATION_TIME and ticks every REFRESH_TIME; the remaining
                    // time becomes the progress value, which synchronizeSensors measured against
                    // the same maximum.
                    sdTimer = new CountDownTimer(Constants.SensorInfo.SYNCHRONIZATION_TIME, Constants.SensorInfo.REFRESH_TIME) {
                        @Override
                        public void onTick(long l) {
                            progress.setProgress((int) l);
                        }

                        @Override
                        public void onFinish() {
                            rocketAnimation.stop();
                            isActiveTimer=false;
                            // Collection stops before setSensorSide reads the lists, so no frame
                            // is added while the ranges are computed.
                            setSensorSide();
                            imResult.setVisibility(View.VISIBLE);
                            if(side==0 && Constants.SensorInfo.nameRightSensor!=""){
                                imResult.setBackgroundResource(R.drawable.green_tick);
                            }else if(side==1 && Constants.SensorInfo.nameLeftSensor!=""){
                                imResult.setBackgroundResource(R.drawable.green_tick);
                            }else{
                                imResult.setBackgroundResource(R.drawable.red_cross);
                            }

                            // After the right side the button switches to the left-side text, and
                            // its one-time listener calls synchronizeSensors(1), which puts
                            // clickSynchronizeButton back for the next press.
                            if (side == 0) {
                                if (type.equals("upper")) {
                                    buttonSynchronize.setText(R.string.synchronizeLeftArm);
                                } else {
                                    buttonSynchronize.setText(R.string.synchronizeLeftLeg);
                                }

                                buttonSynchronize.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        side = 1;
                                        synchronizeSensors(side);
                                    }
                                });
                            } else {
                                // After the left side the flow ends: success needs both sides
                                // named; otherwise a retry or exercises is offered.
                                progress.setVisibility(View.GONE);
                                if(speak!=null){
                                    speak.silence();
                                }
                                if(Constants.SensorInfo.nameLeftSensor!="" && Constants.SensorInfo.nameLeftSensor!=null
                                        && Constants.SensorInfo.nameRightSensor!="" && Constants.SensorInfo.nameRightSensor!=null){
                                    imResult.setBackgroundResource(R.drawable.green_tick);
                                    imResult.setVisibility(View.VISIBLE);
                                    imInstruction.setVisibility(View.GONE);
                                    tvInstructions.setText(R.string.synchronizationSuccessful);
                                    buttonSynchronize.setText(R.string.exercises);

                                }else{
                                    imResult.setBackgroundResource(R.drawable.red_cross);
                                    imResult.setVisibility(View.VISIBLE);
                                    imInstruction.setVisibility(View.GONE);
                                    tvInstructions.setText(R.string.synchronizationFailed);
                                    // Example: with nMaxTrials 3, failures at nTrial 0, 1, 2 and 3
                                    // show tryAgain; the press after the failure at 3 makes nTrial
                                    // 4, and a failure then shows only exercises.
                                    if (nTrial <= nMaxTrials) {
                                        buttonSynchronize.setText(R.string.tryAgain);
                                    } else {
                                        buttonSynchronize.setText(R.string.exercises);
                                    }
                                }

                            }
                        }
                    }.start();
                }
            }
        }
    };

    /**
     * Sets the permission flag only when both the enable call and the permission check return 0;
     * otherwise the flag can still be set later by onActivityResult or onRequestPermissionsResult.
     */
    private void checkBlePermissions() {
        try {
            int result = BleSensorManager.enableBluetooth(this);
            if (result == 0) {
                result = BleSensorManager.checkBtLePermissions(this, true);
                if (result == 0) {
                    Constants.SensorInfo.isBlePermission = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * isFirstLayout selects the prompt set: on the instruction pager, indexes 0 to 2 are
     * placement, close-up and Bluetooth prompts; on the synchronization layout they are right
     * side, left side and the overall result.
     */
    private void setVoiceInstructions(int i) {
        if (isFirstLayout) {
            if (i == 0) {
                speak.silence();
                if(getIntent().getStringExtra("TYPE").equals("upper")){
                    speak.speakFlush(getResources().getString(R.string.armsSensorLocation));
                }else{
                    speak.speakFlush(getResources().getString(R.string.feetSensorLocation));
                }
            }
            if (i == 1) {
                speak.silence();
                if (getIntent().getStringExtra("TYPE").equals("upper")) {
                    speak.speakFlush(getResources().getString(R.string.armsSensorLocationZoom));
                }else{
                    speak.speakFlush(getResources().getString(R.string.feetSensorLocationZoom));
                }
            }
            if (i == 2) {
                speak.silence();
                String instruction = "";
                String instruction1 = getResources().getString(R.string.checkBluetooth);
                String instruction2 = getResources().getString(R.string.connectSensors);
                instruction=instruction1;
                // The connect instruction is spoken only once the permission flag is set, so
                // before that only the Bluetooth check is spoken.
                if (Constants.SensorInfo.isBlePermission) {
                    instruction += " " + instruction2;
                }
                speak.speakFlush(instruction);
            }
        }
        if(!isFirstLayout){
            if (i == 0) {
                speak.silence();
                if(getIntent().getStringExtra("TYPE").equals("upper")){
                    speak.speakFlush(getResources().getString(R.string.connectRightHand));
                }else{
                    speak.speakFlush(getResources().getString(R.string.connectRightFoot));
                }
            }
            if (i == 1) {
                speak.silence();
                if (getIntent().getStringExtra("TYPE").equals("upper")) {
                    speak.speakFlush(getResources().getString(R.string.connectLeftHand));
                }else{
                    speak.speakFlush(getResources().getString(R.string.connectLeftFoot));
                }
            }
            if (i == 2) {
                speak.silence();
                if (Constants.SensorInfo.nameLeftSensor != null && Constants.SensorInfo.nameLeftSensor!="" && Constants.SensorInfo.nameRightSensor != null && Constants.SensorInfo.nameRightSensor!="") {
                    speak.speakFlush(getResources().getString(R.string.synchronizationSuccessful));
                }else {
                    speak.speakFlush(getResources().getString(R.string.synchronizationFailed));
                }
            }

        }
    }
    /**
     * Builds one symbol per page, filled for position and hollow for the rest; with three pages
     * and position 1 the text reads " ○  ●  ○ ".
     */
    private void setDots(int position){
        String dots="";
        for(int i=0;i<fragments.size();i++){
            if(i==position){
                dots+=" \u25CF ";
            }else{
                dots+=" \u25CB ";
            }
        }
        tvDots.setText(dots);
    }
    @Override
    public void onStartStreaming(AbstractSensor sensor) {

    }

    /**
     * Stopping streaming returns the generator to CONNECTED and records the stop time, keeping the
     * paused total from earlier pauses in oldPauseOffset.
     */
    @Override
    public void onStopStreaming(AbstractSensor sensor) {
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        oldPauseOffset = pauseOffset;
        pauseOffset = System.currentTimeMillis();
    }

    @Override
    public void onMessageReceived(AbstractSensor sensor, Object... messageInfo) {
        // Expects at least one element in messageInfo; only a battery-level change is forwarded to
        // the generator's listeners.
        if (messageInfo[0] instanceof SensorMessage) {
            SensorMessage msgType = (SensorMessage)messageInfo[0];

            switch (msgType) {
                case BATTERY_LEVEL_CHANGED:
                    mSensorEventGenerator.broadcastMessage(sensor, SensorMessage.BATTERY_LEVEL_CHANGED);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reported for each sensor; onAllSensorsConnected sets the overall state once both are up.
     */
    @Override
    public void onSensorConnected(AbstractSensor sensor) {
        mSensorEventGenerator.broadcastStateEvent(sensor, SensorState.CONNECTED);
    }

    @Override
    public void onSensorDisconnected(AbstractSensor sensor) {

    }

    /**
     * startStreaming and stopStreaming delegate to the current service manager, which initService
     * or updateService must have set.
     */
    public void startStreaming() {
        mServiceManager.startStreaming();
    }

    public void stopStreaming() {
        mServiceManager.stopStreaming();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for this request code are handled; a cancelled request shows a toast and
        // leaves the flag unchanged.
        if (requestCode == 47789) {
            switch (resultCode) {
                case RESULT_OK:
                    Constants.SensorInfo.isBlePermission = true;
                    break;
                case RESULT_CANCELED:
                    Toast.makeText(this, "Please enable Bluetooth for streaming!", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first permission's result is examined; an empty result array shows a toast, and
        // a denied location permission shows the location warning.
        if (requestCode == 61453) {
            if (grantResults.length == 0) {
                Toast.makeText(this, "Permissions required!", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                String warningMessage = "";
                if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[0]) || Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[0])) {
                    warningMessage = "Android versions >= 6.0 need location access for scanning for BLE devices!";
                }
                if (!warningMessage.equals("")) {
                    Toast.makeText(this, warningMessage, Toast.LENGTH_SHORT).show();
                }
            } else {
                Constants.SensorInfo.isBlePermission = true;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        type=getIntent().getStringExtra("TYPE");
        // The screen and the connection stay as they were: onCreate built them, and a dialog or
        // a return from the background keeps them.
    }

    /**
     * Clears the shared connection state so the next screen's onCreate builds a new service
     * manager through initService instead of reusing this one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A closed screen starts no connection attempt when a later one is lost
        mSensorEventGenerator.removeSensorEventListener(connectionListener);
        // Streaming is stopped before the shared flags are cleared, but only when the generator is
        // in STREAMING.
        if(mSensorEventGenerator.getState()==SensorState.STREAMING){
            mServiceManager.stopStreaming();
        }
        Constants.SensorInfo.nameRightSensor="";
        Constants.SensorInfo.nameLeftSensor="";
        Constants.SensorInfo.isSensorsStreaming=false;
        Constants.SensorInfo.isSensorsConnected=false;
        Constants.Portabiles.isServiceInit=false;
        Constants.Portabiles.sensorsConnected=null;
    }

    /**
     * Stream timing restarts from 0 for the next connection.
     */
    @Override
    public void onAllSensorsDisconnected() {
        mSensorEventGenerator.setState(SensorState.DISCONNECTED);
        offset = 0;
        pauseOffset = 0;
    }

    @Override
    public void onAllSensorsConnected() {
        // Logging follows mEnableWriting, which the connection listener sets on the first
        // CONNECTED event.
        mSensorEventGenerator.setState(SensorState.CONNECTED);
        if (Constants.Portabiles.mEnableWriting) {
            mServiceManager.enableLogging();
        } else {
            mServiceManager.disableLogging();
        }
    }

    /**
     * Example: a stop at 10000 sets pauseOffset to 10000 with oldPauseOffset 0; resuming at 13000
     * gives 3000. A later stop at 20000 moves 3000 into oldPauseOffset, and resuming at 22000
     * gives 22000 - 20000 + 3000 = 5000, the total paused time.
     */
    @Override
    public void onAllSensorsStreaming() {
        // offset keeps the time of the first streaming start only, until onAllSensorsDisconnected
        // resets it.
        if (offset == 0) {
            offset = System.currentTimeMillis();
        }
        if (pauseOffset != 0) {
            pauseOffset = System.currentTimeMillis() - pauseOffset + oldPauseOffset;
        }
        mSensorEventGenerator.setState(SensorState.STREAMING);
    }

    @Override
    public void onScanResult(boolean isScanning) {
        // While a scan runs, the state is CONNECTING; when the service reports scanning has ended,
        // the sensors are disconnected.
        if (isScanning) {
            mSensorEventGenerator.setState(SensorState.CONNECTING);
        } else {
            mServiceManager.disconnectSensors();
        }
    }

    /**
     * Clearing isServiceInit makes the next connect press create a new service manager, and nTrial
     * restarts so a full set of retries is offered again.
     */
    @Override
    public void onSensorConnectionLost(AbstractSensor sensor) {
        Toast.makeText(this, "Sensor Connection Lost", Toast.LENGTH_SHORT).show();
        mSensorEventGenerator.setState(SensorState.CONNECTION_LOST);
        Constants.Portabiles.isServiceInit = false;
        nTrial=0;
        mServiceManager.disconnectSensors();
    }

    /**
     * Handles every streamed frame: collects synchronization samples, records the exercise start
     * timestamp, classifies frames while an exercise runs, and computes gait metrics once it
     * stops.
     */
    @Override
    public void onDataReceived(HoopSensor.HoopDataFrame dataFrame) {

        if (Constants.SensorInfo.useSensors == "No") {
            return;
        }
        // Frames are ignored unless the generator reports STREAMING.
        if (mSensorEventGenerator.getState() != SensorState.STREAMING) {
            return;
        }

        // Setting information of sensors
        String sensor = dataFrame.getOriginatingSensor().getDeviceName();

        String sensorLeft = Constants.SensorInfo.nameLeftSensor;
        boolean isLeftSensor = Constants.SensorInfo.nameLeftSensor.equals(sensor);

        /////////// SENSOR SIDE SYNCHRONIZATION //////////
        if (isActiveTimer) {
            if (name1.equals("")) {
                name1 = dataFrame.getOriginatingSensor().getDeviceName();
            }
            if (!name1.equals("") && name2.equals("") && !name1.equals(dataFrame.getOriginatingSensor().getDeviceName())) {
                name2 = dataFrame.getOriginatingSensor().getDeviceName();
            }

            if (name1.equals(dataFrame.getOriginatingSensor().getDeviceName())) {
                sensor1y.add(dataFrame.getAccelY());
                sensor1z.add(dataFrame.getAccelZ());
            }
            if (name2.equals(dataFrame.getOriginatingSensor().getDeviceName())) {
                sensor2y.add(dataFrame.getAccelY());
                sensor2z.add(dataFrame.getAccelZ());
            }
        }
        /////////// END SENSOR SIDE SYNCHRONIZATION //////////

        //Logic for handling Start Timestamp
        if (Constants.Algorithms.isExerciseStarted && !Constants.Algorithms.isFirstTimestampCollected) {
            Constants.Portabiles.startTimestamp = dataFrame.getTimestamp();
            Constants.Algorithms.isFirstTimestampCollected = true;
        }

        if ((Constants.Algorithms.isExerciseStarted) && (Constants.Algorithms.exerciseType != "")) {
            // The classifier and all exercise counters are rebuilt once per exercise start, using
            // the current exercise type and window size.
            if (!Constants.Algorithms.isAlgorithmInit) {
                //Restarting initial value for algorithms
                restartExerciseState();
                algorithm = new Algorithms(getApplicationContext(), Constants.Algorithms.exerciseType, Constants.Algorithms.winSize);
                Constants.Algorithms.isAlgorithmInit = true;
            }

            Constants.Portabiles.mEnableWriting = true;
            mServiceManager.enableLogging();

            // Acquiring data from sensors
            float[] frameValues = new float[]{(float) dataFrame.getTimestamp(), (float) dataFrame.getGyroY() * 0.0625f,
                    -(float) dataFrame.getGyroX() * 0.0625f, (float) dataFrame.getGyroZ() * 0.0625f, (float) dataFrame.getAccelY() * 0.0005f,
                    -(float) dataFrame.getAccelX() * 0.0005f, (float) dataFrame.getAccelZ() * 0.0005f};

            String output, transfer;

            long current_time = System.currentTimeMillis();
            // A frame counts as left when the part of its sensor's toString before the first ':'
            // equals the left sensor name; every other frame is treated as right.
            boolean isLeft = Objects.equals(dataFrame.getOriginatingSensor().toString().split(":")[0], Constants.SensorInfo.nameLeftSensor);
            // The first frame of each sensor is skipped
            if (isLeft && Constants.SensorData.flag_first_left) {
                Constants.SensorData.flag_first_left = false;
            } else if (!isLeft && Constants.SensorData.flag_first_right) {
                Constants.SensorData.flag_first_right = false;
            } else if ((Objects.equals(Constants.Algorithms.exerciseType, "GaitG1")) || (Objects.equals(Constants.Algorithms.exerciseType, "GaitG2"))) {
                // Accumulating data
                String result = algorithm.classify(frameValues, isLeft);
                if (isLeft) {
                    Constants.Algorithms.outputL = result;
                    Constants.Algorithms.transferL = "0";
                    Constants.Algorithms.rasGyrZLeft.add(((float) (dataFrame.getGyroZ()) * 0.0625f));
                    Constants.Algorithms.rasIndexLeft.add((float) (dataFrame.getTimestamp()));
                } else {
                    Constants.Algorithms.outputR = result;
                    Constants.Algorithms.transferR = "0";
                    Constants.Algorithms.rasGyrZRight.add(((float) (dataFrame.getGyroZ()) * 0.0625f));
                    Constants.Algorithms.rasIndexRight.add(((float) (dataFrame.getTimestamp())));
                }
            } else {
                // For the other exercises the classifier output passes through the side's
                // debounce; evalBeep updates the beep counters on every such frame.
                output = algorithm.classify(frameValues, isLeft);
                transfer = algorithm.transfer(frameValues,isLeft);
                String beep = evalBeep(current_time);
                boolean legal_movement;
                if (isLeft) {
                    legal_movement = evalLeftArm(output, current_time);

                    // A legal movement sets movement_ask to 2 and the decrement below leaves 1 for
                    // this frame; the next frame without one, from either side, brings it to 0.
                    if (legal_movement) {
                        Constants.Algorithms.movement_ask = 2;
                    }

                    if (Constants.Algorithms.movement_ask > 0) {
                        Constants.Algorithms.movement_ask -= 1;
                    }
                    Constants.Algorithms.outputL = output;
                    Constants.Algorithms.transferL = transfer;

                } else {
                    legal_movement = evalRightArm(output, current_time);

                    if (legal_movement) {
                        Constants.Algorithms.movement_ask = 2;
                    }

                    if (Constants.Algorithms.movement_ask > 0) {
                        Constants.Algorithms.movement_ask -= 1;
                    }
                    Constants.Algorithms.outputR = output;
                    Constants.Algorithms.transferR = transfer;
                }
            }

        }
        // Once the exercise stops, every streaming frame reaches this block. Step detection runs
        // on the first of those frames only, and the next start builds a new classifier.
        if (!Constants.Algorithms.isExerciseStarted) {
            Constants.Portabiles.mEnableWriting = false;
            mServiceManager.disableLogging();
            if (Constants.Algorithms.isAlgorithmInit) {
                getStepDetectionPerformance();
                Constants.Algorithms.isAlgorithmInit = false;
            }
        }
    }

    /**
     * Static so that it resets shared exercise state for the whole app: every exercise state
     * machine returns to INIT, the movement, beep and feedback counters clear, and both debounce
     * positions return to -1.
     */
    public static void restartExerciseState() {
        Constants.Algorithms.exercise_separately_state = Constants.Algorithms.States_Separately.INIT;
        Constants.Algorithms.exercise_simple_state = Constants.Algorithms.States_Simple.INIT;
        Constants.Algorithms.exercise_alternate_state = Constants.Algorithms.States_Alternate.INIT;
        Constants.Algorithms.exercise_WristTwist_alternate = Constants.Algorithms.States_WristTwist_Alternate.INIT;
        Constants.Algorithms.exercise_foot_sequential_state = Constants.Algorithms.States_Foot_Sequential.INIT;
        Constants.Algorithms.exercise_foot_swing_sequential_state = Constants.Algorithms.States_Foot_Swing_Sequential.INIT;
        Constants.Algorithms.exercise_foot_swing_separately_state = Constants.Algorithms.States_Foot_Swing_Separately.INIT;
        Constants.Algorithms.exercise_counter_state = Constants.Algorithms.States_Counter_Exercise.INIT;
        Constants.Algorithms.countOfMovementsL = 0;
        Constants.Algorithms.countOfMovementsR = 0;
        Constants.Algorithms.movement_ask = 0;
        Constants.Algorithms.last_beep_time = 0L;
        Constants.Algorithms.last_movementOK_time = 0L;
        Constants.Algorithms.last_tts =0L;
        Constants.Algorithms.missed_beeps_counter = 0;
        Constants.Algorithms.ok_movements_counter = 0;
        Constants.Algorithms.wrong_movements_counter = 0;
        Constants.Algorithms.textView_exercise_feedback = "";
        Constants.Algorithms.textView_time_feedback = "";
        actualPosition_left = -1;
        actualPosition_right = -1;
        undet_left_n = 0;
        undet_right_n = 0;
        zero_left_n = 0;
        zero_right_n = 0;
        one_left_n = 0;
        one_right_n = 0;
        prev_beep = false;
    }

    /**
     * Returns "1" while Constants.Algorithms.isBeep is set and "0" otherwise; every change of the
     * flag in either direction records the time and adds one to missed_beeps_counter, so false,
     * true, false over three frames adds two.
     */
    private String evalBeep(long current_time) {

        String beep = "0";

        if (Constants.Algorithms.isBeep) {
            beep = "1";
        }

        if (prev_beep != Constants.Algorithms.isBeep) {
            Constants.Algorithms.last_beep_time = current_time;
            prev_beep = Constants.Algorithms.isBeep;
            Constants.Algorithms.missed_beeps_counter += 1;
        }

        return beep;
    }

    /**
     * The four balance exercises use the multi-position rule in evalLeftFootSwing; all others
     * accept only "0" and "1" and treat any other output as undetermined.
     */
    private boolean evalLeftArm(String text, long current_time) {

        boolean legal_movement = false;
        int position;
        // Convert movement into tranformed position
        if ((Objects.equals(Constants.Algorithms.exerciseType, "BalanceB1")) || (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB2"))
                || (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB3")) || (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))) {
            legal_movement = evalLeftFootSwing(text, current_time);
        } else {
            if (Objects.equals(text, "0")) {
                position = 0;
            } else if (Objects.equals(text, "1")) {
                position = 1;
            } else {
                position = -1;
            }

            // An undetermined output is only recorded as the position, never passed to
            // evalMovement, and it needs the counter to reach 10 first.
            if (position == -1) {
                int N = 10;
                // Accept the position only after N consecutive samples
                if (undet_left_n < N) {
                    undet_left_n++;
                } else {
                    if (actualPosition_left != position) {
                        actualPosition_left = position;
                        Log.e(TAG, "LEFT UNDETERMINED MOVEMENT DETECTED: " + actualPosition_left);
                    }
                    undet_left_n = 0;
                }
                zero_left_n = 0;
                one_left_n = 0;
            } else if (position == 0) {
                // Example: the counter takes five frames to go from 0 to 5, and only the sixth
                // consecutive "0" is accepted; evalMovement then runs only if the position
                // actually changed, so a long run of the same class triggers it once.
                int N = 5;
                // Accept the position only after N consecutive samples
                if (zero_left_n < N) {
                    zero_left_n++;
                } else {
                    if (actualPosition_left != position) {
                        actualPosition_left = position;
                        Log.e(TAG, "LEFT MOVEMENT DETECTED: " + actualPosition_left);
                        legal_movement = algorithm.evalMovement(position, current_time, true);
                    }
                    zero_left_n = 0;
                }
                undet_left_n = 0;
                one_left_n = 0;
            } else {
                int N = 5;
                // Accept the position only after N consecutive samples
                if (one_left_n < N) {
                    one_left_n++;
                } else {
                    if (actualPosition_left != position) {
                        actualPosition_left = position;
                        Log.e(TAG, "LEFT MOVEMENT DETECTED: " + actualPosition_left);
                        legal_movement = algorithm.evalMovement(position, current_time, true);
                    }
                    one_left_n = 0;
                }
                undet_left_n = 0;
                zero_left_n = 0;
            }
        }
        return legal_movement;
    }

    /**
     * Maps "0" to "9" onto positions 0 to 9 and any other output to -1; 0, 1 and undetermined are
     * debounced as in evalLeftArm, while positions 2 to 9 are accepted on the first frame that
     * changes the position and leave the counters as they are.
     */
    private boolean evalLeftFootSwing(String text, long current_time) {

        boolean legal_movement = false;
        int position;
        // Convert movement into tranformed position
        if (Objects.equals(text, "0")) {
            position = 0;
        } else if (Objects.equals(text, "1")) {
            position = 1;
        } else if (Objects.equals(text, "2")) {
            position = 2;
        } else if (Objects.equals(text, "3")) {
            position = 3;
        } else if (Objects.equals(text, "4")) {
            position = 4;
        } else if (Objects.equals(text, "5")) {
            position = 5;
        } else if (Objects.equals(text, "6")) {
            position = 6;
        } else if (Objects.equals(text, "7")) {
            position = 7;
        } else if (Objects.equals(text, "8")) {
            position = 8;
        } else if (Objects.equals(text, "9")) {
            position = 9;
        } else {
            position = -1;
        }

        if (position == -1) {
            int N = 10;
            // Accept the position only after N consecutive samples
            if (undet_left_n < N) {
                undet_left_n++;
            } else {
                if (actualPosition_left != position) {
                    actualPosition_left = position;
                    Log.e(TAG, "LEFT UNDETERMINED MOVEMENT DETECTED: " + actualPosition_left);
                }
                undet_left_n = 0;
            }
            zero_left_n = 0;
            one_left_n = 0;
        } else if (position == 0) {
            int N = 5;
            // Accept the position only after N consecutive samples
            if (zero_left_n < N) {
                zero_left_n++;
            } else {
                if (actualPosition_left != position) {
                    actualPosition_left = position;
                    Log.e(TAG, "LEFT MOVEMENT DETECTED: " + actualPosition_left);
                    legal_movement = algorithm.evalMovement(position, current_time, true);
                }
                zero_left_n = 0;
            }
            undet_left_n = 0;
            one_left_n = 0;
        } else if (position == 1) {
            int N = 5;
            // Accept the position only after N consecutive samples
            if (one_left_n < N) {
                one_left_n++;
            } else {
                if (actualPosition_left != position) {
                    actualPosition_left = position;
                    Log.e(TAG, "LEFT MOVEMENT DETECTED: " + actualPosition_left);
                    legal_movement = algorithm.evalMovement(position, current_time, true);
                }
                one_left_n = 0;
            }
            undet_left_n = 0;
            zero_left_n = 0;
        } else if (position == 2) {
            // Example: outputs "1", "2", "2" give no movement on the first frame until its
            // debounce is met, one evalMovement call for 2 on the second frame, and none on the
            // third, since the position did not change.
            if (actualPosition_left != position) {
                actualPosition_left = position;
                Log.e(TAG, "LEFT MOVEMENT DETECTED: " + actualPosition_left);
                legal_movement = algorithm.evalMovement(position, current_time, true);
            }
        } else {
            if (actualPosition_left != position) {
                actualPosition_left = position;
                Log.e(TAG, "LEFT MOVEMENT DETECTED: " + actualPosition_left);
                legal_movement = algorithm.evalMovement(position, current_time, true);
            }
        }
        return legal_movement;
    }

    /**
     * Same rules as evalLeftArm with the right-side counters and position, and evalMovement
     * receives false to mark the right side.
     */
    private boolean evalRightArm(String text, long current_time) {

        boolean legal_movement = false;
        int position;
        // Convert movement into tranformed position
        if ((Objects.equals(Constants.Algorithms.exerciseType, "BalanceB1")) || (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB2"))
                || (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB3")) || (Objects.equals(Constants.Algorithms.exerciseType, "BalanceB4"))) {
            legal_movement = evalRightFootSwing(text, current_time);
        } else {
            if (Objects.equals(text, "0")) {
                position = 0;
            } else if (Objects.equals(text, "1")) {
                position = 1;
            } else {
                position = -1;
            }

            if (position == -1) {
                int N = 10;
                // Accept the position only after N consecutive samples
                if (undet_right_n < N) {
                    undet_right_n++;
                } else {
                    if (actualPosition_right != position) {
                        actualPosition_right = position;
                        Log.e(TAG, "RIGHT UNDETERMINED MOVEMENT DETECTED: " + actualPosition_right);
                    }
                    undet_right_n = 0;
                }
                zero_right_n = 0;
                one_right_n = 0;
            } else if (position == 0) {
                int N = 5;
                // Accept the position only after N consecutive samples
                if (zero_right_n < N) {
                    zero_right_n++;
                } else {
                    if (actualPosition_right != position) {
                        actualPosition_right = position;
                        Log.e(TAG, "RIGHT MOVEMENT DETECTED: " + actualPosition_right);
                        legal_movement = algorithm.evalMovement(position, current_time, false);
                    }
                    zero_right_n = 0;
                }
                undet_right_n = 0;
                one_right_n = 0;
            } else {
                int N = 5;
                // Accept the position only after N consecutive samples
                if (one_right_n < N) {
                    one_right_n++;
                } else {
                    if (actualPosition_right != position) {
                        actualPosition_right = position;
                        Log.e(TAG, "RIGHT MOVEMENT DETECTED: " + actualPosition_right);
                        legal_movement = algorithm.evalMovement(position, current_time, false);
                    }
                    one_right_n = 0;
                }
                undet_right_n = 0;
                zero_right_n = 0;
            }
        }
        return legal_movement;
    }

    /**
     * Same mapping and debounce as evalLeftFootSwing on the right-side state, with false passed to
     * evalMovement; only the undetermined case is logged here.
     */
    private boolean evalRightFootSwing(String text, long current_time) {

        boolean legal_movement = false;
        int position;
        // Convert movement into tranformed position
        if (Objects.equals(text, "0")) {
            position = 0;
        } else if (Objects.equals(text, "1")) {
            position = 1;
        } else if (Objects.equals(text, "2")) {
            position = 2;
        } else if (Objects.equals(text, "3")) {
            position = 3;
        } else if (Objects.equals(text, "4")) {
            position = 4;
        } else if (Objects.equals(text, "5")) {
            position = 5;
        } else if (Objects.equals(text, "6")) {
            position = 6;
        } else if (Objects.equals(text, "7")) {
            position = 7;
        } else if (Objects.equals(text, "8")) {
            position = 8;
        } else if (Objects.equals(text, "9")) {
            position = 9;
        } else {
            position = -1;
        }

        if (position == -1) {
            int N = 10;
            // Accept the position only after N consecutive samples
            if (undet_right_n < N) {
                undet_right_n++;
            } else {
                if (actualPosition_right != position) {
                    actualPosition_right = position;
                    Log.e(TAG, "right UNDETERMINED MOVEMENT DETECTED: " + actualPosition_right);
                }
                undet_right_n = 0;
            }
            zero_right_n = 0;
            one_right_n = 0;
        } else if (position == 0) {
            int N = 5;
            // Accept the position only after N consecutive samples
            if (zero_right_n < N) {
                zero_right_n++;
            } else {
                if (actualPosition_right != position) {
                    actualPosition_right = position;
                    legal_movement = algorithm.evalMovement(position, current_time, false);
                }
                zero_right_n = 0;
            }
            undet_right_n = 0;
            one_right_n = 0;
        } else if (position == 1) {
            int N = 5;
            // Accept the position only after N consecutive samples
            if (one_right_n < N) {
                one_right_n++;
            } else {
                if (actualPosition_right != position) {
                    actualPosition_right = position;
                    legal_movement = algorithm.evalMovement(position, current_time, false);
                }
                one_right_n = 0;
            }
            undet_right_n = 0;
            zero_right_n = 0;
        } else if (position == 2) {
            if (actualPosition_right != position) {
                actualPosition_right = position;
                legal_movement = algorithm.evalMovement(position, current_time, false);
            }
        } else {
            if (actualPosition_right != position) {
                actualPosition_right = position;
                legal_movement = algorithm.evalMovement(position, current_time, false);
            }
        }
        return legal_movement;
    }

    private int positionToInt(String text) {
        int position;
        // Convert movement into tranformed position
        if (Objects.equals(text, "0")) {
            position = 0;
        } else if (Objects.equals(text, "1")) {
            position = 1;
        } else {
            position = -1;
        }

        return position;
    }

    /**
     * Runs once each time an exercise stops and appends exactly one value to each result list
     * (performance, mean stride time, CV, cadence and bpm), so the lists stay the same length and
     * index by exercise.
     */
    public void getStepDetectionPerformance() {
        // Step detection algorithm
        Constants.Algorithms.peaks_left = algorithm.rasGaitTraining(Constants.Algorithms.rasIndexLeft,
                algorithm.arrayInverseAxisData(Constants.Algorithms.rasGyrZLeft));
        Constants.Algorithms.peaks_right = algorithm.rasGaitTraining(Constants.Algorithms.rasIndexRight,
                algorithm.arrayInverseAxisData(Constants.Algorithms.rasGyrZRight));

        /* CALCULUS EXERCISE PERFORMANCE AND GAIT FEATURES */
        float[] strideTime = Calculus.strideTime(Constants.Algorithms.peaks_left);
        float meanStrideTime = Calculus.getMean(strideTime);
        float CV = Calculus.getCV(strideTime);

        float[] strideTime_right = Calculus.strideTime(Constants.Algorithms.peaks_right);
        float meanStrideTime_right = Calculus.getMean(strideTime_right);
        float CV_right = Calculus.getCV(strideTime_right);

        // Example: left stride times summing to 40 and right ones to 38 with a duration of 60 give
        // (40 + 38) / 2 = 39 and a performance of 65. With one side missing that side's sum alone
        // is used, and with both missing 0 is stored. A duration of 0 gives an infinite or NaN
        // float, not an exception.
        if (strideTime.length > 0 && strideTime_right.length > 0) {
            float totalTime = (Calculus.getSum(strideTime) + Calculus.getSum(strideTime_right)) / 2;
            float totalExerciseTime = Constants.SensorInfo.duration;
            Constants.Algorithms.exercisePerformance.add(totalTime / totalExerciseTime * 100);
        } else if (strideTime.length > 0 || strideTime_right.length > 0) {
            if (strideTime.length > 0) {
                Constants.Algorithms.exercisePerformance.add(Calculus.getSum(strideTime) / Constants.SensorInfo.duration * 100);
            } else {
                Constants.Algorithms.exercisePerformance.add(Calculus.getSum(strideTime_right) / Constants.SensorInfo.duration * 100);
            }
        } else {
            Constants.Algorithms.exercisePerformance.add((float) 0.0);
        }

        // The means, CV and cadence are averaged over both sides when both have strides, taken
        // from the one side that has them otherwise, and stored as 0 when neither has; bpm is
        // appended in every case.
        if (strideTime.length == 0 && strideTime_right.length == 0) {
            Constants.Algorithms.meanStrideTime.add((float) 0.0);
            Constants.Algorithms.CV.add((float) 0.0);
            Constants.Algorithms.cadence.add(0.0);
            Constants.Algorithms.bpm.add(Constants.SensorInfo.bpm);
        } else if (strideTime.length != 0 && strideTime_right.length != 0) {
            Constants.Algorithms.meanStrideTime.add((meanStrideTime + meanStrideTime_right) / 2);
            Constants.Algorithms.CV.add((CV + CV_right) / 2);
            Constants.Algorithms.cadence.add((Calculus.getCadence(strideTime) +
                    Calculus.getCadence(strideTime_right)) / 2);
            Constants.Algorithms.bpm.add(Constants.SensorInfo.bpm);
        } else {
            if (strideTime.length == 0) {
                Constants.Algorithms.meanStrideTime.add(meanStrideTime_right);
                Constants.Algorithms.CV.add(CV_right);
                Constants.Algorithms.cadence.add(Calculus.getCadence(strideTime_right));
                Constants.Algorithms.bpm.add(Constants.SensorInfo.bpm);
            } else {
                Constants.Algorithms.meanStrideTime.add(meanStrideTime);
                Constants.Algorithms.CV.add(CV);
                Constants.Algorithms.cadence.add(Calculus.getCadence(strideTime));
                Constants.Algorithms.bpm.add(Constants.SensorInfo.bpm);
            }
        }
        /* END CALCULUS EXERCISE PERFORMANCE AND GAIT FEATURES */
    }
}
