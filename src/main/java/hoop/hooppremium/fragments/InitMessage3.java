/*
 * Shows the third welcome page, whose four text views take their content from the layout. Each
 * view gets the Montserrat Light font. When the device language is French their sizes are reduced,
 * the first to 22 and the other three to 18, all in scaled pixels.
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

import java.util.Locale;

public class InitMessage3 extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.init_message_3, container, false);

        final TextView txtInit1 = (TextView) root.findViewById(R.id.textInit3_message1);
        Utilities.setFont(txtInit1, "Montserrat-Light.ttf", getActivity().getAssets());
        // The language is checked again for each view and the size is set only for French, so
        // other languages keep the sizes declared in the layout.
        if(Locale.getDefault().getLanguage().equals("fr")) {
            // The first message stays larger than the rest, 22 against 18.
            txtInit1.setTextSize(22);
        }

        final TextView txtInit2 = (TextView) root.findViewById(R.id.textInit3_message2);
        Utilities.setFont(txtInit2, "Montserrat-Light.ttf", getActivity().getAssets());
        if(Locale.getDefault().getLanguage().equals("fr")) {
            txtInit2.setTextSize(18);
        }

        final TextView txtInit3 = (TextView) root.findViewById(R.id.textInit3_message3);
        Utilities.setFont(txtInit3, "Montserrat-Light.ttf", getActivity().getAssets());
        if(Locale.getDefault().getLanguage().equals("fr")) {
            txtInit3.setTextSize(18);
        }

        final TextView txtInit4 = (TextView) root.findViewById(R.id.textInit3_message4);
        Utilities.setFont(txtInit4, "Montserrat-Light.ttf", getActivity().getAssets());
        if(Locale.getDefault().getLanguage().equals("fr")) {
            txtInit4.setTextSize(18);
        }

        return root;
    }
}
