/*
 * Plays a radio station as an Android Service that owns an ExoPlayback, a MediaSessionCompat and a
 * notification. Station selection goes through the binder's init, which calls playback.play. Play,
 * pause and stop arrive from the binder, from start intents carrying the ACTION_ constants and
 * from the session's transport controls, and all end in handlePlay, handlePause or handleStop.
 * onPlaybackStatusChanged receives player status, maps it to the STATE_ codes for the bound
 * IStreamState callback, shows or removes the notification, and starts or stops a 30-second poll.
 * The poll fetches the current station's on-air track from one of two web APIs and republishes the
 * session metadata with cover art from AlbumArtCache.
 */
package de.syvorix.radio.stream;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import de.syvorix.R;
import de.syvorix.radio.IStreamService;
import de.syvorix.radio.IStreamState;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.NewTrackApi;
import de.syvorix.radio.api.SyvorixApi;
import de.syvorix.radio.api.model.BaseTrack;
import de.syvorix.radio.api.model.NewStation;
import de.syvorix.radio.api.model.Track;

import java.security.InvalidParameterException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StreamService extends Service implements ExoPlayback.Callback {

    private static final String TAG = StreamService.class.getSimpleName();
    /**
     * Interval between metadata polls in updateRunner, in milliseconds (30 000).
     */
    public final static int DELAY_MILLIS = 30 * 1000;

    /**
     * Codes passed to IStreamState.onStateChanged. Buffering and connecting are reported as
     * STATE_BUFFERING.
     */
    public final static int STATE_BUFFERING = 0;
    public final static int STATE_STOP = 1;
    public final static int STATE_PLAYING = 2;
    public final static int STATE_PAUSED = 3;

    public static final String ACTION_PLAY = "de.syvorix.radio.stream.StreamService.PLAY";
    public static final String ACTION_PAUSE = "de.syvorix.radio.stream.StreamService.PAUSE";
    public static final String ACTION_STOP = "de.syvorix.radio.stream.StreamService.STOP";
    public static final String ACTION_PLAY_PAUSE = "de.syvorix.radio.stream.StreamService.PLAYPAUSE";

    private static final int NOTIFICATION_ID = 72549;

    /**
     * Built with the no-argument constructor, so it runs updateRunner on the looper of the thread
     * that creates the service.
     */
    private Handler updateHandler = new Handler();
    private ExoPlayback playback;
    private MediaSessionCompat mediaSession;
    private MediaSessionCompat.Token mediaSessionToken;
    private MediaControllerCompat mediaController;
    private ComponentName mediaButtonReceiverComponent;
    private MediaNotificationManager notificationManager;
    private AudioManager audioManager;
    private Bitmap coverArt;
    private SyvorixApi api;
    private NewTrackApi trackApi;
    /**
     * Index into R.array.stream_urls and selector in updateCurrentStationMetadata. It starts at 0,
     * the station read through the older playlist API.
     */
    private int currentStation;
    /**
     * Starts as an empty Track, so updateMetadata and the notification have an object before the
     * first poll answers; the API callbacks replace it.
     */
    private BaseTrack currentTrack = new Track();
    private IStreamState callback;
    /**
     * Becomes true when playback reports playing, buffering or connecting. It turns false on any
     * other reported state or a new init, and clients read it through the binder's isInit.
     */
    private boolean isInit = false;

    /**
     * Builds an explicit intent for this service carrying one of the ACTION_ constants, which
     * onStartCommand passes to handleCommand.
     */
    public static Intent buildIntent(Context context, String action) {
        Intent intent = new Intent(context, StreamService.class);
        intent.setAction(action);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        api = ((SyvorixApplication) getApplication()).getApi();
        trackApi = ((SyvorixApplication) getApplication()).getTrackApi();

        // Media-button broadcasts for the session are delivered to StreamIntentReceiver.
        PendingIntent mediaButtonIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent(getApplicationContext(), StreamIntentReceiver.class), 0);

        playback = new ExoPlayback(this);
        playback.setCallback(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiverComponent = new ComponentName(this, StreamIntentReceiver.class);

        mediaSession = new MediaSessionCompat(this, "StreamService", mediaButtonReceiverComponent, mediaButtonIntent);
        // Both flags are needed for the session to receive media buttons and the transport
        // controls routed by the callback below.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSessionToken = mediaSession.getSessionToken();
        // Session play, pause and stop share the same paths as intents and the binder.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                handlePlay();
            }

            @Override
            public void onPause() {
                handlePause();
            }

            @Override
            public void onStop() {
                handleStop();
            }
        });

        notificationManager = new MediaNotificationManager(this);
        mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        return START_STICKY; // Restart the service when killed; it then receives a null intent.
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        playback.stop(false);
        playback = null;
        // onCreate makes a new session, so this one and its media-button receiver end here.
        mediaSession.release();
        super.onDestroy();
    }

    private void handleCommand(Intent intent) {
        // A null intent arrives after a sticky restart. It, like an empty action, does nothing, so
        // a restarted service stays idle until a client acts.
        if (intent == null || playback == null) {
            return;
        }
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            case StreamService.ACTION_PLAY:
                handlePlay();
                break;
            case StreamService.ACTION_PAUSE:
                handlePause();
                break;
            case StreamService.ACTION_STOP:
                handleStop();
                break;
            case StreamService.ACTION_PLAY_PAUSE:
                // Toggles on the player's current state. Because pause is a full stop, a second
                // press starts again through handlePlay.
                if (playback.isPlaying()) {
                    handlePause();
                } else {
                    handlePlay();
                }
                break;
            default:
                // Any other non-empty action throws out of onStartCommand, so only the four
                // ACTION_ constants may be sent.
                throw new InvalidParameterException("Unknown Action " + action + ".");
        }
    }

    /**
     * Notify the user that we are going to start playing by showing a notification.
     */
    private void setUpAsForeground() {
        // Called on each change to playing, buffering or connecting. The notification shows
        // currentTrack with the cover art last chosen by updateMetadata.
        notificationManager.startNotification(currentTrack, coverArt);
    }

    private String getStationUrl(int station) {
        // The station must be a valid index into stream_urls, or the array access throws.
        return getResources().getStringArray(R.array.stream_urls)[station];
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Interface Implementations: ExoPlayer-Implementations, IStreamService-Binder-Stub, Update-Task - Zeugs
    // ---------------------------------------------------------------------------------------------------------------

    // ----------------------------------
    // Public Interface Implements
    // ----------------------------------

    private void handlePlay() {
        // Republishes the metadata right away with the track already known; newer track data comes
        // from the poll.
        playback.start();
        if (mediaSession != null) {
            updateMetadata();
        }
    }

    public void handleStop() {
        // stopSelf ends only the started state. While a client is still bound the service keeps
        // running, which is why the binder's init starts it again.
        playback.stop(true);
        notificationManager.stopNotification();
        stopSelf();
    }

    private void handlePause() {
        // A pause is a full stop: the player is stopped, the notification removed and the started
        // state ended.
        handleStop();
    }

    private void updateCurrentStationMetadata() {
        // Station 0 uses the older playlist API, whose first entry becomes current. Stations 1 to
        // 9 each have their own call on the newer track API. Any other value sends no request and
        // keeps the shown track. Both callbacks end in updateMetadata.
        switch (currentStation) {
            case 0: // OLD INTERFACE
                api.getPlaylist(oldStationCallback);
                break;
            case 1:
                trackApi.getStation1(newStationCallback);
                break;
            case 2:
                trackApi.getStation2(newStationCallback);
                break;
            case 3:
                trackApi.getStation3(newStationCallback);
                break;
            case 4:
                trackApi.getStation4(newStationCallback);
                break;
            case 5:
                trackApi.getStation5(newStationCallback);
                break;
            case 6:
                trackApi.getStation6(newStationCallback);
                break;
            case 7:
                trackApi.getStation7(newStationCallback);
                break;
            case 8:
                trackApi.getStation8(newStationCallback);
                break;
            case 9:
                trackApi.getStation9(newStationCallback);
                break;
        }
    }

    /**
     * Updates the {@link MediaMetadataCompat} using the current {@link #currentTrack}.
     * Uses the album art chached by {@link AlbumArtCache} or default Syvorix image if not yet loaded.
     */
    private void updateMetadata() {
        if (currentTrack != null) {
            // First try to get cached coverart
            Bitmap art = AlbumArtCache.getInstance().getBigImage(currentTrack.getSmallImage());
            if (art == null) {
                // If no Bitmap is available, fetch the album art asynchronously
                fetchBitmapFromURLAsync(currentTrack.getSmallImage());
                // Use the placeholder art while we wait for the remote artwork to download
                art = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            }
            // Kept for the notification, which setUpAsForeground and updatePlaybackState pass to
            // the manager.
            coverArt = art;
            MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.getArtist())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.getTitle())
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art).build();
            mediaSession.setMetadata(metadata);
        }
        // Runs even when currentTrack is null, so the session state and notification are refreshed
        // either way.
        updatePlaybackState(null);
    }

    // ----------------------------------
    // Interface Implements ExoPlayer
    // ----------------------------------

    @Override
    public void onCompletion() {
    }

    /**
     * Maps a PlaybackStateCompat state to the STATE_ codes. Example: STATE_CONNECTING becomes
     * STATE_BUFFERING (0), restarts polling and shows the notification. STATE_STOPPED falls to the
     * default branch and becomes STATE_STOP (1).
     */
    @Override
    public void onPlaybackStatusChanged(int state) {
        int appState;
        switch (state) {
            case PlaybackStateCompat.STATE_PAUSED:
                appState = STATE_PAUSED;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                isInit = true;
                // Removing before posting keeps a single poll chain running. The post also fetches
                // metadata at once rather than after 30 s.
                updateHandler.removeCallbacks(updateRunner);
                updateHandler.post(updateRunner);
                setUpAsForeground();
                appState = STATE_PLAYING;
                mediaSession.setActive(true);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
                updateHandler.removeCallbacks(updateRunner);
                updateHandler.post(updateRunner);
                isInit = true;
                setUpAsForeground();
                appState = STATE_BUFFERING;
                mediaSession.setActive(true);
                break;
            default:
                // Any state other than playing, buffering, connecting or paused clears isInit,
                // deactivates the session, stops polling and removes the notification, also after
                // a failed stream.
                isInit = false;
                mediaSession.setActive(false);
                updateHandler.removeCallbacks(updateRunner);
                notificationManager.stopNotification();
                appState = STATE_STOP;
                break;
        }
        if (callback != null) {
            try {
                // A RemoteException here is only printed, and the callback stays set.
                callback.onStateChanged(appState);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        // The error turns the session's state into STATE_ERROR. onPlaybackStatusChanged is not
        // called, so the client callback is not told.
        updatePlaybackState(error);
    }

    /**
     * Returns the token of the session created in onCreate, which stays the same for the service's
     * lifetime.
     */
    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSessionToken;
    }

    /**
     * Update the current media player state, optionally showing an error message.
     *
     * @param error if not null, error message to present to the user.
     */
    private void updatePlaybackState(String error) {
        // A live stream has no meaningful position, so the unknown constant is sent, and STOP is
        // the only action advertised.
        long position = PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_STOP);

        if (playback != null) {
            int state = playback.getState();

            // If there is an error message, send it to the playback state:
            if (error != null) {
                stateBuilder.setErrorMessage(error);
                state = PlaybackStateCompat.STATE_ERROR;
            }
            stateBuilder.setState(state, position, 1.0F, SystemClock.elapsedRealtime());

            mediaSession.setPlaybackState(stateBuilder.build());

            // Only playing and paused refresh the notification here. Buffering and connecting get
            // it from setUpAsForeground, and onPlaybackStatusChanged removes it for other states.
            if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
                notificationManager.startNotification(currentTrack, coverArt);
            }
        }
    }

    // ----------------------------------
    // Binder and Listeners
    // ----------------------------------

    private final IStreamService.Stub binder = new IStreamService.Stub() {

        // Skipped when asked for the station already playing. Passing -1 keeps currentStation but
        // always passes the check, so init(-1) plays the current station again, even while it
        // plays. isInit stays false until playback reports playing, buffering or connecting.
        @Override
        public void init(int station) throws RemoteException {
            if (station != currentStation || !playback.isPlaying()) {
                isInit = false;
                if (notificationManager == null) {
                    notificationManager = new MediaNotificationManager(StreamService.this);
                }
                if (station != -1) {
                    currentStation = station;
                }
                // A stop ended the started state (stopSelf); starting again keeps the service, and
                // the stream, alive when the activity unbinds.
                startService(new Intent(StreamService.this, StreamService.class));
                // The resulting player status comes back through onPlaybackStatusChanged.
                playback.play(getStationUrl(currentStation));
            }
        }

        @Override
        public int getCurrentStation() throws RemoteException {
            return currentStation;
        }

        @Override
        public void start() throws RemoteException {
            handlePlay();
        }

        @Override
        public void pause() throws RemoteException {
            handlePause();
        }

        @Override
        public void stop() throws RemoteException {
            handleStop();
        }

        @Override
        public void setStateCallback(IStreamState callback) throws RemoteException {
            StreamService.this.callback = callback;
            // A client that connects while a station plays, such as a reopened app, learns the
            // state at once instead of showing "stopped".
            onPlaybackStatusChanged(playback.getState());
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return playback.isPlaying();
        }

        @Override
        public boolean isInit() throws RemoteException {
            return isInit;
        }
    };

    /**
     * Each run requests the current station's track and schedules the next run after DELAY_MILLIS.
     * Polling goes on until onPlaybackStatusChanged removes the callbacks.
     */
    private Runnable updateRunner = new Runnable() {
        @Override
        public void run() {
            updateCurrentStationMetadata();
            updateHandler.postDelayed(updateRunner, DELAY_MILLIS);
        }
    };

    private Callback<NewStation> newStationCallback = new Callback<NewStation>() {
        @Override
        public void success(NewStation newStation, Response response) {
            // The on-air track becomes current, and the session metadata and cover art are rebuilt
            // from it.
            currentTrack = newStation.onair;
            updateMetadata();
        }

        // A failed poll changes nothing; the previous track stays, and the next run tries again.
        @Override
        public void failure(RetrofitError error) {

        }
    };

    private Callback<List<Track>> oldStationCallback = new Callback<List<Track>>() {
        @Override
        public void success(List<Track> playlist, Response response) {
            // A null or empty playlist keeps the previous track.
            if (playlist != null && !playlist.isEmpty()) {
                currentTrack = playlist.get(0);
                updateMetadata();
            }
        }

        @Override
        public void failure(RetrofitError error) {

        }
    };

    private void fetchBitmapFromURLAsync(final String bitmapUrl) {
        AlbumArtCache.getInstance().fetch(bitmapUrl, new AlbumArtCache.FetchListener() {
            @Override
            public void onFetched(String artUrl, Bitmap bitmap, Bitmap icon) {
                // Art that arrives after the track has changed is ignored; a match rebuilds the
                // metadata for the current track.
                if (currentTrack != null) {
                    if (artUrl.equals(currentTrack.getSmallImage())) {
                        updateMetadata();
                    }
                }
            }
        });
    }
}
