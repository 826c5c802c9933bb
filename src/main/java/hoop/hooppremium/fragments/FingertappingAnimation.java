/*
 * Plays an animated demonstration for the finger-tapping game above an instruction text. The
 * "image" argument must name a frame-animation drawable, which is set as the image background and
 * started right away; "instruction" is a string resource id.
 */
package hoop.hooppremium.fragments;

import android.graphics.drawable.AnimationDrawable;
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
public class FingertappingAnimation extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_fingertapping_2_fragment, container, false);

        final ImageView imageView = (ImageView) root.findViewById(R.id.imgInstructions);
        imageView.setBackgroundResource(getArguments().getInt("image"));

        // The cast only works for an AnimationDrawable resource. It must follow
        // setBackgroundResource so that getBackground returns the new drawable; any other drawable
        // type throws ClassCastException here.
        final AnimationDrawable animDrawable = (AnimationDrawable) imageView.getBackground();
        animDrawable.start();

        final TextView tvInstruction = (TextView) root.findViewById(R.id.tvInstructions);
        tvInstruction.setText(getArguments().getInt("instruction"));
        Utilities.setFont(tvInstruction, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }
}
