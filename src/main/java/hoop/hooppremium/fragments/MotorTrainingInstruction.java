/*
 * Builds one instruction page from three resource ids in the fragment's arguments: a title string
 * under "title", an instruction string under "instruction" and a background drawable under
 * "image". The caller must set the arguments before the view is created.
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

public class MotorTrainingInstruction extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passing false inflates against the container's layout parameters without attaching the
        // view, since the fragment manager adds the returned root itself.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.instructions_body_movements_fragments, container, false);

        TextView title = (TextView) root.findViewById(R.id.tvTitle);
        // getInt returns a string resource id, so setText(int) looks up the text; a missing key
        // yields 0, which is not a valid resource id.
        title.setText(this.getArguments().getInt("title"));
        Utilities.setFont(title, "Montserrat-Light.ttf", getActivity().getAssets());

        TextView instructionTxt = (TextView) root.findViewById(R.id.tvInstructions);
        instructionTxt.setText(this.getArguments().getInt("instruction"));
        Utilities.setFont(instructionTxt,"Montserrat-Light.ttf", getActivity().getAssets());

        ImageView background = (ImageView) root.findViewById(R.id.imgInstructions);
        background.setBackgroundResource(getArguments().getInt("image"));

        return root;
    }
}
