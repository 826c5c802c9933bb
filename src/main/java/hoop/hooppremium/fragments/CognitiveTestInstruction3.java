/*
 * Lays out a cognitive-test instruction page in four bands: a title, an upper instruction, two
 * images side by side and a bottom instruction. The content comes from integer resource ids under
 * "title", "upperInstruction", "leftImage", "rightImage" and "bottomInstruction", so the host has
 * to supply all five. The text keys are string ids and the image keys are drawable ids.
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

public class CognitiveTestInstruction3 extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_cognitive_3_fragment, container, false);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvTitle.setText(getArguments().getInt("title"));
        Utilities.setFont(tvTitle, "Montserrat-Light.ttf", getActivity().getAssets());

        // The upper and bottom texts go to tvInstructions1 and tvInstructions2; swapping the keys
        // swaps their places on screen.
        final TextView tvInstruction1 = (TextView) root.findViewById(R.id.tvInstructions1);
        tvInstruction1.setText(getArguments().getInt("upperInstruction"));
        Utilities.setFont(tvInstruction1, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView leftImageView = (ImageView) root.findViewById(R.id.imgInstructions1);
        // A zero id here leaves the image with no background.
        leftImageView.setBackgroundResource(getArguments().getInt("leftImage"));

        final ImageView rightImageView = (ImageView) root.findViewById(R.id.imgInstructions2);
        rightImageView.setBackgroundResource(getArguments().getInt("rightImage"));

        final TextView tvInstruction2 = (TextView) root.findViewById(R.id.tvInstructions2);
        tvInstruction2.setText(getArguments().getInt("bottomInstruction"));
        Utilities.setFont(tvInstruction2, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }
}
