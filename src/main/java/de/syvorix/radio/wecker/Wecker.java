/*
 * Keeps the alarm-clock setting (on/off, hour, minute) in static fields, mirrors it to the default
 * SharedPreferences, and schedules a daily AlarmManager alarm that opens ActMain with a radio-play
 * extra. The constructor registers the instance as a preference listener and loads the stored
 * values, and any later preference change reloads all three. setAlarmOnOff updates the fields,
 * schedules or cancels the alarm, then saves. Because the fields are static, every instance reads
 * and writes the same values.
 */
package de.syvorix.radio.wecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.syvorix.R;
import de.syvorix.radio.gui.ActMain;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Wecker implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences sharedPref;

    private Context mContext;
    /**
     * These are shared by all instances and default to 07:00, off, until loadPreferences runs.
     */
    private static boolean mOnOff = false;
    private static int mHour = 7;
    private static int mMinute = 0;

    /**
     * Constructor
     *
     * @param context context
     */
    public Wecker(Context context) {

        this.mContext = context;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Registers the listener before the first load, so changes to any key from then on refresh
        // the fields.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        loadPreferences();
    }

    /**
     * Lese alle gespeicherten Einstellungen
     */
    private void loadPreferences() {
        // Wecker Eins/Aus
        mOnOff = sharedPref.getBoolean(mContext.getResources().getString(R.string.pref_wecker_bool_einaus), false);

        // Wecker Stunde
        mHour = sharedPref.getInt(mContext.getResources().getString(R.string.pref_wecker_int_hour), 7);

        // Wecker Minute
        mMinute = sharedPref.getInt(mContext.getResources().getString(R.string.pref_wecker_int_minute), 0);
    }

    /**
     * Speichere alle Einstellungen
     */
    private void savePreferences() {
        // commit writes synchronously and fires onSharedPreferenceChanged, which reloads the
        // values just written.
        SharedPreferences.Editor editor = sharedPref.edit();

        // Wecker Eins/Aus
        editor.putBoolean(mContext.getResources().getString(R.string.pref_wecker_bool_einaus), mOnOff);

        // Wecker Stunde
        editor.putInt(mContext.getResources().getString(R.string.pref_wecker_int_hour), mHour);

        // Wecker Minute
        editor.putInt(mContext.getResources().getString(R.string.pref_wecker_int_minute), mMinute);

        // Alles speichern
        editor.commit();
    }

    /**
     * Liefert einen String in der Form HH:MM Uhr der aktuell gespeicherten Uhrzeit
     *
     * @return String mit Uhrzeit, 24 Stundenformat
     */
    public String getStringUhrzeit() {
        // Only the hour and minute are set, and the format shows just HH:mm, so the current date
        // has no effect. For example, 7 and 5 give "07:05 Uhr".
        GregorianCalendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, mHour);
        cal.set(Calendar.MINUTE, mMinute);
        return new SimpleDateFormat("HH:mm").format(cal.getTime()) + " Uhr";
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored, so a change to any preference, related or not, reloads all three
        // values.
        loadPreferences();
    }

    public boolean getEinaus() {
        return mOnOff;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    /**
     * Setze den Wecker
     *
     * @param onOff  ein/aus
     * @param hour   h
     * @param minute m
     */
    public void setAlarmOnOff(boolean onOff, int hour, int minute) {

        // The fields change right away, but they are persisted only at the end through
        // savePreferences.
        mOnOff = onOff;
        mHour = hour;
        mMinute = minute;

        // ActMain mit der Radio-Activity öffnen ... dabei soll das Radio auch direkt starten
        Intent intent = new Intent(mContext, ActMain.class);
        // The boolean extra tells ActMain to start the radio on launch.
        intent.putExtra(mContext.getString(R.string.intent_radio_play), true);
        int myRequestCode = mContext.getResources().getInteger(R.integer.request_code_radio_play);
        // The same request code and target activity are used on every call, so this PendingIntent
        // matches an earlier one. That lets setRepeating replace the previous alarm and lets
        // cancel remove it.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, myRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (onOff) {
            Calendar calendarAlarm = Calendar.getInstance();
            calendarAlarm.set(Calendar.HOUR_OF_DAY, hour);
            calendarAlarm.set(Calendar.MINUTE, minute);
            calendarAlarm.set(Calendar.SECOND, 0);

            // Uhrzeit heute schon vorbei: erst morgen wecken
            if (calendarAlarm.before(Calendar.getInstance()))
                calendarAlarm.add(Calendar.DATE, 1);

            // For example, at 08:30 with an alarm time of 07:00, the time has already passed
            // today, so the first trigger is tomorrow at 07:00.
            long nextRepeat = calendarAlarm.getTimeInMillis();
            // RTC_WAKEUP fires at wall-clock time and wakes the device, then repeats every
            // INTERVAL_DAY (24 hours).
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextRepeat, AlarmManager.INTERVAL_DAY, pendingIntent);
        } else {
            // Alarm evtl. von vorhin loeschen
            alarmManager.cancel(pendingIntent);
        }

        // Speichere alles
        savePreferences();
    }
}
