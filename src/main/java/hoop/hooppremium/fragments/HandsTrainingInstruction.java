/*
 * Builds an instruction page with a title, an instruction text and a pair of images, all named by
 * integer resource ids in the arguments ("title", "instruction", "leftImage", "rightImage"). It
 * uses its own layout, but it reads the bundle and sets the font the same way as the cognitive
 * instruction pages.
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

public class HandsTrainingInstruction extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_hands_movements_fragments, container, false);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        // Each text key is read with getInt and resolved by setText as a string resource id.
        tvTitle.setText(getArguments().getInt("title"));
        Utilities.setFont(tvTitle, "Montserrat-Light.ttf", getActivity().getAssets());

        final TextView tvInstruction = (TextView) root.findViewById(R.id.tvInstructions);
        tvInstruction.setText(getArguments().getInt("instruction"));
        Utilities.setFont(tvInstruction, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView leftImageView = (ImageView) root.findViewById(R.id.imgInstructions1);
        // leftImage fills imgInstructions1 and rightImage fills imgInstructions2; a 0 in either
        // clears that view's background.
        leftImageView.setBackgroundResource(getArguments().getInt("leftImage"));

        final ImageView rightImageView = (ImageView) root.findViewById(R.id.imgInstructions2);
        rightImageView.setBackgroundResource(getArguments().getInt("rightImage"));

        return root;
    }
}
