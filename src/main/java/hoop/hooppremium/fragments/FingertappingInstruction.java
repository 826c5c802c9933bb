/*
 * Displays a static finger-tapping instruction page: a title, an instruction text and one picture,
 * each taken from an integer resource id under "title", "instruction" and "image". Unlike the
 * animated page, the picture is only set as a background and is never started.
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

/**
 * Instructions for Fingertapping Game
 */
public class FingertappingInstruction extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_fingertapping_fragment, container, false);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        // Both text keys hold string resource ids; a bundle without them yields 0, which has no
        // matching resource.
        tvTitle.setText(getArguments().getInt("title"));
        Utilities.setFont(tvTitle, "Montserrat-Light.ttf", getActivity().getAssets());

        final TextView tvInstruction = (TextView) root.findViewById(R.id.tvInstructions);
        tvInstruction.setText(getArguments().getInt("instruction"));
        Utilities.setFont(tvInstruction, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView imageView = (ImageView) root.findViewById(R.id.imgInstructions);
        imageView.setBackgroundResource(getArguments().getInt("image"));

        return root;
    }
}
