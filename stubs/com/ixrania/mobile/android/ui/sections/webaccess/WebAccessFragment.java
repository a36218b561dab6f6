/*
 * A plain stand-in for the web-access screen, where a subscriber gets access to the website.
 * Granting web access is a sign-in service that this build does not include: the screen only says
 * so.
 */
package com.ixrania.mobile.android.ui.sections.webaccess;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WebAccessFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        text.setText("Web access (stand-in: granting web access is not part of this build)");
        return text;
    }
}
