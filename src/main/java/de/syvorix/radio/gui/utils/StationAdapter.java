package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import de.syvorix.R;

/**
 * The ten station names, for the station spinner and the action bar's list navigation.
 */
public class StationAdapter extends ArrayAdapter<String> {

    public StationAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.station_names));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
