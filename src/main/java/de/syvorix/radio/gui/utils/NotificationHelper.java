/*
 * Posts a notification while constructing, which reopens the main activity at the radio entry when
 * tapped. The constructor builds the tap intent and wraps it in a pending intent. It then fills a
 * custom layout with the app name and posts the result, on Honeycomb and later only. The id is
 * fixed, so a repeat construction replaces the shown notification instead of adding a second one.
 */
package de.syvorix.radio.gui.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.widget.RemoteViews;

import de.syvorix.R;
import de.syvorix.radio.gui.ActMain;

public class NotificationHelper{

    private static final int NOTIFICATION_ID = 1;
    private RemoteViews contentView;
    private String artistSong;

    public NotificationHelper(Context context){

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, ActMain.class);

        // CLEAR_TOP together with SINGLE_TOP brings an existing main activity to the front and
        // hands it this intent, rather than stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String tag_navigation = context.getString(R.string.tag_navigation);
        String nav_string = context.getString(R.string.nav_radio);
        notificationIntent.putExtra(tag_navigation, nav_string); // set nav start position

        // FLAG_UPDATE_CURRENT puts this intent's extras into any existing pending intent with the
        // same request code 0, so the navigation target stays current.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
        contentView.setTextViewText(R.id.notification_tv_title, context.getString(R.string.app_name));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            Notification notification = new NotificationCompat.Builder(context)
            .setTicker("Radio Essen spielt ab..")
            .setContent(contentView)
            .setContentIntent(pendingIntent)
            .setWhen(0) // don't show time
            .setContentInfo("playing..")
            .setContentTitle("Radio Essen")
            .setContentText("Radio Essen")
            .setSmallIcon(R.drawable.nav_radio)
            .build();

            mNotificationManager.notify(NOTIFICATION_ID, notification);
        }
    }
}
