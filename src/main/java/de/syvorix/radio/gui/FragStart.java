/*
 * Inflates frag_start and gives its ViewPager a PagerAdapterDashboard. The adapter is built from
 * the fragment's inflater and supplies the pages.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.syvorix.R;
import de.syvorix.radio.gui.utils.PagerAdapterDashboard;

/**
 * Start screen: a pager with the two dashboard pages of navigation buttons.
 */
public class FragStart extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_start, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.start_pager);
        // A new adapter is made each time the view is created, so nothing carries over from an
        // earlier view.
        pager.setAdapter(new PagerAdapterDashboard(inflater));
        return view;
    }
}
