/*
 * Renders one cognitive-test instruction page from three integer resource ids in the arguments:
 * "title" and "instruction" as string resources and "image" as a drawable. Both texts get the
 * Montserrat Light font from the app assets, and nothing is kept after the view is returned.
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

public class CognitiveTestInstruction1 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_cognitive_1_fragment, container, false);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvTitle.setText(getArguments().getInt("title"));
        Utilities.setFont(tvTitle, "Montserrat-Light.ttf", getActivity().getAssets());

        final TextView tvInstruction = (TextView) root.findViewById(R.id.tvInstructions);
        tvInstruction.setText(getArguments().getInt("instruction"));
        Utilities.setFont(tvInstruction, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView imageView = (ImageView) root.findViewById(R.id.imgInstructions);
        // The id is set as the view background rather than its image source; a value of 0 clears
        // the background.
        imageView.setBackgroundResource(getArguments().getInt("image"));

        return root;
    }
}
