package de.syvorix.radio.wecker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import de.syvorix.radio.AppHost;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeckerTest {

    @Test
    public void timeAlreadyPastTodayRingsTomorrow() {
        atNoon(() -> {
            new Wecker(AppHost.app()).setAlarmOnOff(true, 11, 0);
            AlarmManager alarms = AppHost.app().getSystemService(AlarmManager.class);
            assertEquals(at(11, 0, 1), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime / 60_000 * 60_000);
        });
    }

    /** Runs the test in a time zone in which it is now 12:00, whatever the clock says. */
    public static void atNoon(Runnable test) {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) ((12 * 3_600_000L - now % 86_400_000L) / 60_000 * 60_000), "noon"));
        try {
            test.run();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    public static long at(int hour, int minute, int days) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, days);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }
}
