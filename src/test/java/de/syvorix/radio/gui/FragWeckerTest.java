/*
 * Robolectric test that turns the alarm on, sets 13:30, leaves the screen and checks the toast and
 * the daily RTC_WAKEUP alarm. The alarm opens ActMain with the radio-play extra. The test then
 * reopens the screen to check the saved state, turns the alarm off and checks that leaving cancels
 * it. Everything runs inside WeckerTest.atNoon, and the expected trigger time comes from
 * WeckerTest.at.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TimePicker;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.wecker.WeckerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragWeckerTest {

    @Test
    public void leavingSavesAlarmThatStartsRadioAndOffCancelsIt() {
        WeckerTest.atNoon(() -> {
            ActMain activity = AppHost.start();
            ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
            activity.findViewById(R.id.start_btn_nav_wecker).performClick();
            AppHost.idle(100);
            TimePicker time = activity.findViewById(R.id.wecker_tp_uhrzeit);
            assertFalse(((CheckBox) activity.findViewById(R.id.wecker_cb_einaus)).isChecked());
            // A fresh alarm is off and defaults to 07:00.
            assertEquals(7, (int) time.getCurrentHour());
            assertEquals(0, (int) time.getCurrentMinute());

            // Tapping the label toggles the checkbox, here to on.
            activity.findViewById(R.id.wecker_tv_einaus).performClick();
            time.setCurrentHour(13);
            time.setCurrentMinute(30);
            // Leaving the screen is what saves and schedules the alarm.
            activity.onBackPressed();
            AppHost.idle(100);
            assertEquals("Der Wecker ist auf 13:30 Uhr gestellt", ShadowToast.getTextOfLatestToast());
            ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // Dividing by 60 000 and multiplying back drops seconds and milliseconds, so only the
            // minute is compared.
            assertEquals(WeckerTest.at(13, 30, 0), alarm.triggerAtTime / 60_000 * 60_000);
            Intent started = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(ActMain.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra(activity.getString(R.string.intent_radio_play), false));

            activity.findViewById(R.id.start_btn_nav_wecker).performClick();
            AppHost.idle(100);
            // Reopening shows the saved on state and hour.
            assertTrue(((CheckBox) activity.findViewById(R.id.wecker_cb_einaus)).isChecked());
            assertEquals(13, (int) ((TimePicker) activity.findViewById(R.id.wecker_tp_uhrzeit)).getCurrentHour());
            // Tapping again turns the alarm off, and leaving then cancels every scheduled alarm.
            activity.findViewById(R.id.wecker_tv_einaus).performClick();
            activity.onBackPressed();
            AppHost.idle(100);
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        });
    }
}
