/*
 * Shows one arm sensor placement screen, with an instruction text and an image picked by the host
 * through integer resource ids under "instructions" and "image". No state is kept; the bundle is
 * read each time the view is built.
 */
package hoop.hooppremium.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.utils.Utilities;

public class ArmsSensorLocation extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.arms_sensor_location_fragment, container, false);

        final TextView tvInstructions = (TextView) root.findViewById(R.id.tvInstructions);
        // The value is used as a string resource id, so the bundle must hold a valid id here; a
        // missing key reads as 0.
        tvInstructions.setText(getArguments().getInt("instructions"));
        Utilities.setFont(tvInstructions, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView imgArms = (ImageView) root.findViewById(R.id.imgArms);
        imgArms.setBackgroundResource(getArguments().getInt("image"));

        return root;
    }
}
