package hoop.hooppremium.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.utils.Utilities;

/**
 * This class displays an instruction message passed in the
 * "instruction" argument.
 * <p>
 * Note: These fragments are drawn using the instruction_fragment.xml file found in res/layout.
 */

public class InstructionMessage extends Fragment {

    /**
     * Nothing is set up here beyond the base class; all content comes from the arguments in
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.instruction_fragment, container, false);

        TextView instructionsTxt = (TextView) root.findViewById(R.id.tvInstruction1);
        // The arguments must hold an "instruction" string; without any arguments getArguments() is
        // null and this line throws.
        instructionsTxt.setText(this.getArguments().getString("instruction"));
        Utilities.setFont(instructionsTxt, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }
}
