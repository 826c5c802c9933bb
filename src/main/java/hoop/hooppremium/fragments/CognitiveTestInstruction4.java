/*
 * Fills the fourth cognitive-test instruction layout with a title, an instruction text and one
 * image, each named by an integer resource id in the arguments ("title", "instruction", "image").
 * The fragment has no fields and reads the bundle only while building its view.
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

public class CognitiveTestInstruction4 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_cognitive_4_fragment, container, false);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        // A missing "title" key reads as 0, which names no string resource, so the host must
        // always set it.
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
