/*
 * Shows where to place the foot sensors: a general instruction, plus an image and a caption for
 * each foot. All of them are integer resource ids under "instructions", "leftImage", "rightImage",
 * "leftText" and "rightText". Left and right keys go to the matching left and right views, and
 * every text gets the Montserrat Light font.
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

public class FeetSensorLocation extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.feet_sensor_location_fragment, container, false);

        final TextView tvInstructions = (TextView) root.findViewById(R.id.tvInstructions);
        tvInstructions.setText(getArguments().getInt("instructions"));
        Utilities.setFont(tvInstructions, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView imgLeftFoot = (ImageView) root.findViewById(R.id.imgLeftFoot);
        // Images are applied as backgrounds; an id of 0 clears them rather than failing.
        imgLeftFoot.setBackgroundResource(getArguments().getInt("leftImage"));

        final ImageView imgRightFoot = (ImageView) root.findViewById(R.id.imgRightFoot);
        imgRightFoot.setBackgroundResource(getArguments().getInt("rightImage"));

        final TextView tvLeftFoot = (TextView) root.findViewById(R.id.tvLeftFoot);
        // The captions are string resource ids, so these keys must hold valid ids or the lookup
        // fails.
        tvLeftFoot.setText(getArguments().getInt("leftText"));
        Utilities.setFont(tvLeftFoot, "Montserrat-Light.ttf", getActivity().getAssets());

        final TextView tvRightFoot = (TextView) root.findViewById(R.id.tvRightFoot);
        tvRightFoot.setText(getArguments().getInt("rightText"));
        Utilities.setFont(tvRightFoot, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }
}
