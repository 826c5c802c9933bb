/*
 * Shows the first welcome page from its layout as it is, only switching its two text views to the
 * Montserrat Light font loaded from the app assets. It reads no arguments, so unlike the
 * instruction pages it needs no bundle from the host.
 */
package hoop.hooppremium.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.utils.Utilities;

public class InitMessage1 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.init_message_1, container, false);

        final TextView txtInit1 = (TextView) root.findViewById(R.id.textWelcome);
        Utilities.setFont(txtInit1, "Montserrat-Light.ttf", getActivity().getAssets());

        // The text itself comes from the layout; only the typeface changes here.
        final TextView txtInit2 = (TextView) root.findViewById(R.id.textInit1);
        Utilities.setFont(txtInit2, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }


}
