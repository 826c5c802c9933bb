/*
 * Lets the user check Bluetooth readiness before connecting. The check button runs
 * checkBlePermissions, which asks BleSensorManager to enable Bluetooth and then to verify BLE
 * permissions. On success it sets the shared Constants.SensorInfo.isBlePermission flag, shows a
 * green tick and the second instruction, and tells the host activity to enable its connect button.
 * On failure it shows a red cross and clears the flag.
 */
package hoop.hooppremium.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.motor.SensorConnection;
import hoop.hooppremium.portabiles.BleSensorManager;
import hoop.hooppremium.utils.Constants;
import hoop.hooppremium.utils.Utilities;

public class BleConnection extends Fragment {

    /**
     * Kept as fields because the click handler changes them after the view is built.
     */
    private ImageView imResult;
    private TextView tvInstruction2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.ble_connection_fragment, container, false);

        final TextView tvInstruction1 = (TextView) root.findViewById(R.id.tvInstructions1);
        tvInstruction1.setText(getArguments().getString("instruction1"));
        Utilities.setFont(tvInstruction1, "Montserrat-Light.ttf", getActivity().getAssets());

        final Button buttonCheck = (Button) root.findViewById(R.id.buttonCheck);
        buttonCheck.setText(R.string.check);
        buttonCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBlePermissions();
            }
        });
        Utilities.setFont(buttonCheck, "Montserrat-Light.ttf", getActivity().getAssets());

        imResult = (ImageView) root.findViewById(R.id.result);
        // Both result views start hidden, so nothing shows before the first check; the second text
        // is filled now but only revealed on success.
        imResult.setVisibility(View.INVISIBLE);

        tvInstruction2 = (TextView) root.findViewById(R.id.tvInstructions2);
        tvInstruction2.setVisibility(View.INVISIBLE);
        tvInstruction2.setText(getArguments().getString("instruction2"));
        Utilities.setFont(tvInstruction2, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }

    /**
     * Both BleSensorManager calls report success by returning 0. If enabling Bluetooth returns
     * anything else, neither the views nor the flag change, so the button can be pressed again.
     * The host must be a SensorConnection, or the cast throws; that exception, like any other
     * here, is caught and only printed.
     */
    private void checkBlePermissions(){
        try {
            if (BleSensorManager.enableBluetooth(getActivity())==0){
                if(BleSensorManager.checkBtLePermissions(getActivity(), true)==0){
                    Constants.SensorInfo.isBlePermission=true;
                    imResult.setBackgroundResource(R.drawable.green_tick);
                    imResult.setVisibility(View.VISIBLE);
                    tvInstruction2.setVisibility(View.VISIBLE);
                    ((SensorConnection)getActivity()).enableConnectButton();
                }else{
                    Constants.SensorInfo.isBlePermission=false;
                    imResult.setBackgroundResource(R.drawable.red_cross);
                    imResult.setVisibility(View.VISIBLE);
                    // Hiding the second instruction also undoes a success shown by an earlier
                    // press.
                    tvInstruction2.setVisibility(View.INVISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
