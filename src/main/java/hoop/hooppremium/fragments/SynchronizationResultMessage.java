/*
 * Shows a synchronization result as a text and an image, both passed as resource ids in the
 * fragment's arguments.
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

public class SynchronizationResultMessage extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.syncronization_result_fragment, container, false);

        TextView instructionTxt = (TextView) root.findViewById(R.id.tvInstructions);
        // The key here is "instructions", plural, unlike the "instruction" key read by the other
        // instruction fragments, so callers must supply this exact name.
        instructionTxt.setText(this.getArguments().getInt("instructions"));
        Utilities.setFont(instructionTxt, "Montserrat-Light.ttf", getActivity().getAssets());

        ImageView background = (ImageView) root.findViewById(R.id.imgArms);
        // The image id is applied as the view's background, not its source, so it stretches to the
        // view's bounds.
        background.setBackgroundResource(getArguments().getInt("image"));

        return root;
    }
}
