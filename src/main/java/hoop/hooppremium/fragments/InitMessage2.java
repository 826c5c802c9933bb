/*
 * Shows the second welcome page as two texts, each built by StringSpan.span from a message
 * resource and a second string resource. The pairing depends on the device language. For French,
 * the first part gets the exercise string, the second gets the music string, and both texts are
 * set to size 18. For other languages the pairing is reversed and the layout's sizes are kept.
 */
package hoop.hooppremium.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.tools.StringSpan;
import hoop.hooppremium.utils.Utilities;

import java.util.Locale;

public class InitMessage2 extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.init_message_2, container, false);

        final TextView txtInit1 = (TextView) root.findViewById(R.id.textInit2_part1);
        final TextView txtInit2 = (TextView) root.findViewById(R.id.textInit2_part2);

        // Only the language code is compared, so any French locale, such as a Canadian one, takes
        // this branch; setTextSize with a single float is in scaled pixels.
        if(Locale.getDefault().getLanguage().equals("fr")) {
            txtInit1.setText(StringSpan.span(
                    getResources().getString((R.string.welcome_message_2_part_1)), getResources().getString(R.string.exercise)));
            txtInit1.setTextSize(18);
        } else {
            txtInit1.setText(StringSpan.span(
                    getResources().getString((R.string.welcome_message_2_part_1)), getResources().getString(R.string.music)));
        }
        Utilities.setFont(txtInit1, "Montserrat-Light.ttf", getActivity().getAssets());

        // The same language test is repeated for the second text, so both branches must change
        // together if the pairing changes.
        if(Locale.getDefault().getLanguage().equals("fr")) {
            txtInit2.setText(StringSpan.span(
                    getResources().getString((R.string.welcome_message_2_part_2)), getResources().getString(R.string.music)));
            txtInit2.setTextSize(18);
        } else {
            txtInit2.setText(StringSpan.span(
                    getResources().getString((R.string.welcome_message_2_part_2)), getResources().getString(R.string.exercise)));
        }
        Utilities.setFont(txtInit2, "Montserrat-Light.ttf", getActivity().getAssets());

        return root;
    }


}
