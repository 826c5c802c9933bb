/*
 * Shows a cognitive-test instruction page with a title, an upper text, an optional image and a
 * bottom text, taken from integer resource ids under "title", "upperInstruction", "image" and
 * "bottomInstruction". Unlike the other instruction pages, this one lets the image be left out.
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

public class CognitiveTestInstruction5 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.instructions_cognitive_5_fragment, container, false);

        final TextView tvTitle = (TextView) root.findViewById(R.id.tvTitle);
        tvTitle.setText(getArguments().getInt("title"));
        Utilities.setFont(tvTitle, "Montserrat-Light.ttf", getActivity().getAssets());

        final TextView tvInstruction1 = (TextView) root.findViewById(R.id.tvInstructions1);
        tvInstruction1.setText(getArguments().getInt("upperInstruction"));
        Utilities.setFont(tvInstruction1, "Montserrat-Light.ttf", getActivity().getAssets());

        // An "image" of 0, which is also what an absent key yields, skips the call. The image view
        // then keeps whatever background the layout gives it instead of having it cleared.
        if (getArguments().getInt("image")!=0){
            final ImageView imageView = (ImageView) root.findViewById(R.id.imgInstructions);
            imageView.setBackgroundResource(getArguments().getInt("image"));
        }

        // Only the image is optional; both instruction keys must still hold valid string ids.
        final TextView tvInstruction2 = (TextView) root.findViewById(R.id.tvInstructions2);
        tvInstruction2.setText(getArguments().getInt("bottomInstruction"));
        Utilities.setFont(tvInstruction2, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }
}
