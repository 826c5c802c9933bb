/*
 * Builds a cognitive-test instruction page with a title, one instruction text and two images side
 * by side, all given as integer resource ids under "title", "instruction", "leftImage" and
 * "rightImage". getArguments must be non-null, since every value is read from it without a check.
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

public class CognitiveTestInstruction2 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_cognitive_2_fragment, container, false);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        // setText with an int looks the value up as a string resource, so each text key must hold
        // a real string id.
        tvTitle.setText(getArguments().getInt("title"));
        Utilities.setFont(tvTitle, "Montserrat-Light.ttf", getActivity().getAssets());

        final TextView tvInstruction = (TextView) root.findViewById(R.id.tvInstructions);
        tvInstruction.setText(getArguments().getInt("instruction"));
        Utilities.setFont(tvInstruction, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView leftImageView = (ImageView) root.findViewById(R.id.imgInstructions1);
        // Left and right images go to imgInstructions1 and imgInstructions2, in that order.
        leftImageView.setBackgroundResource(getArguments().getInt("leftImage"));

        final ImageView rightImageView = (ImageView) root.findViewById(R.id.imgInstructions2);
        rightImageView.setBackgroundResource(getArguments().getInt("rightImage"));

        return root;
    }
}
