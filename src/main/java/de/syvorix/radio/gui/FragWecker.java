/*
 * Lets the user turn an alarm on or off and set its time in 24-hour format, backed by a Wecker
 * object that holds the stored values. The checkbox and time picker are filled from Wecker when
 * the view is created, and all changes are written back in onPause. When the alarm is on, leaving
 * the screen shows a toast with the set time.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.wecker.Wecker;

public class FragWecker extends Fragment implements OnCheckedChangeListener {
    private CheckBox mCbEinaus;
    private TimePicker mTimePicker;
    private View mContentView;

    private Wecker mWecker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new Wecker is built on every view creation and supplies the initial checkbox and time
        // values.
        mWecker = new Wecker(getActivity());

        mContentView = inflater.inflate(R.layout.frag_wecker, container, false);

        // Check Box Wecker
        mCbEinaus = (CheckBox) mContentView.findViewById(R.id.wecker_cb_einaus);
        // Restored before the change listener is attached, so this initial value does not trigger
        // onCheckedChanged.
        mCbEinaus.setChecked(mWecker.getEinaus());

        // Time Picker
        mTimePicker = (TimePicker) mContentView.findViewById(R.id.wecker_tp_uhrzeit);
        // 24-hour mode is set before the hour is loaded, so an hour such as 18 is shown as 18
        // rather than 6 PM.
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(mWecker.getHour());
        mTimePicker.setCurrentMinute(mWecker.getMinute());

        // Label ein/aus
        mContentView.findViewById(R.id.wecker_tv_einaus).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mCbEinaus.setChecked(!mCbEinaus.isChecked());
            }
        });

        mCbEinaus.setOnCheckedChangeListener(this);
        return mContentView;
    }

    /**
     * The alarm is not stored here; checkbox changes take effect only when onPause saves them.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.wecker_cb_einaus) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Every pause saves the current checkbox and picker values, whether or not anything
        // changed.
        mWecker.setAlarmOnOff(mCbEinaus.isChecked(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
        // The toast appears only when the alarm is on and shows the time as Wecker formats it
        // after the save.
        if (mCbEinaus.isChecked()) {
            Toast.makeText(getActivity(), "Der Wecker ist auf " + mWecker.getStringUhrzeit() + " gestellt", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Flurry
        FlurryAgent.logEvent(getString(R.string.flurry_wecker));
    }
}
