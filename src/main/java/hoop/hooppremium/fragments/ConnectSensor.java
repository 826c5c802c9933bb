/*
 * Builds a sensor connection page with an instruction text and a connect button, both set in the
 * Montserrat Light font.
 */
package hoop.hooppremium.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import hoop.hooppremium.R;
import hoop.hooppremium.utils.Utilities;

public class ConnectSensor extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.sensor_connection_fragment, container, false);

        final TextView tvInstruction = (TextView) root.findViewById(R.id.tvInstruction);
        // Unlike the instruction pages, this key holds the text itself as a String, not a resource
        // id, so getString is used. A missing key gives null, which setText shows as empty.
        tvInstruction.setText(getArguments().getString("instruction"));
        Utilities.setFont(tvInstruction, "Montserrat-Light.ttf", getActivity().getAssets());

        final Button buttonConnect = (Button) root.findViewById(R.id.buttonConnect);
        // The label comes from a fixed string resource rather than the arguments, so every
        // instance shows the same text.
        buttonConnect.setText(R.string.connect);
        Utilities.setFont(buttonConnect, "Montserrat-Light.ttf", getActivity().getAssets());

        final ImageView imgConnect = (ImageView) root.findViewById(R.id.imgConnectResult);

        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return root;
    }

}
