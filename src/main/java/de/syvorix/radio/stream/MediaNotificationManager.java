package de.syvorix.radio.stream;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.NotificationCompat;

import de.syvorix.R;
import de.syvorix.radio.api.model.BaseTrack;
import de.syvorix.radio.gui.ActMain;

/**
 * Keeps StreamService in the foreground with a media-style notification showing the current
 * track, its cover and a stop action.
 */
public class MediaNotificationManager {

    private static final int NOTIFICATION_ID = 412;
    private static final int REQUEST_CODE = 100;

    private final StreamService service;

    public MediaNotificationManager(StreamService service) {
        this.service = service;
    }

    /**
     * Shows or updates the notification and puts the service in the foreground. art may be null,
     * and so may track: StreamService passes a null track when a station reply had no onair
     * entry.
     */
    public void startNotification(BaseTrack track, Bitmap art) {
        Intent openIntent = new Intent(service, ActMain.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(service, REQUEST_CODE, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopIntent = PendingIntent.getService(service, REQUEST_CODE,
                StreamService.buildIntent(service, StreamService.ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(service)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(art)
                .setContentTitle(track != null ? track.getTitle() : null)
                .setContentText(track != null ? track.getArtist() : null)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.media_stop, service.getString(R.string.notification_stop), stopIntent)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(service.getMediaSessionToken())
                        .setShowActionsInCompactView(0))
                .build();

        // The same id each time, so a second call replaces the notification.
        service.startForeground(NOTIFICATION_ID, notification);
    }

    public void stopNotification() {
        service.stopForeground(true);
    }
}
