package de.syvorix.radio.stream;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

/**
 * Streams one url at a time with the platform MediaPlayer and reports its state as
 * PlaybackStateCompat states. Listener calls arrive on the thread that called play (the main
 * thread in StreamService).
 */
public class ExoPlayback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = ExoPlayback.class.getSimpleName();

    public interface Callback {
        void onCompletion();

        void onPlaybackStatusChanged(int state);

        void onError(String error);
    }

    private Callback callback;
    private MediaPlayer mediaPlayer;
    private String currentUrl;
    private int state = PlaybackStateCompat.STATE_NONE;

    /**
     * The platform MediaPlayer needs no context; the parameter keeps StreamService's call.
     */
    public ExoPlayback(Context context) {
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Releases any earlier player and starts preparing the url. STATE_CONNECTING is reported at
     * once, STATE_PLAYING when the player starts.
     */
    public void play(String url) {
        releasePlayer();
        currentUrl = url;
        setState(PlaybackStateCompat.STATE_CONNECTING);
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + url, e);
            handleError("Cannot play " + url + ": " + e.getMessage());
        }
    }

    /**
     * Plays the last url again unless it is already playing or connecting. Does nothing before
     * the first play.
     */
    public void start() {
        if (currentUrl != null && !isPlaying()) {
            play(currentUrl);
        }
    }

    public void stop(boolean notifyListeners) {
        releasePlayer();
        state = PlaybackStateCompat.STATE_STOPPED;
        if (notifyListeners && callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    /**
     * True while playing and while connecting to the stream.
     */
    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_CONNECTING;
    }

    public int getState() {
        return state;
    }

    private void setState(int newState) {
        state = newState;
        if (callback != null) {
            callback.onPlaybackStatusChanged(state);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void handleError(String error) {
        releasePlayer();
        setState(PlaybackStateCompat.STATE_ERROR);
        if (callback != null) {
            callback.onError(error);
        }
    }

    // ----------------------------------
    // MediaPlayer listeners; calls from a player already replaced are ignored.
    // ----------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        mp.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            Log.e(TAG, "MediaPlayer error " + what + " (" + extra + ")");
            handleError("MediaPlayer error " + what + " (" + extra + ")");
        }
        // Handled, so MediaPlayer does not call onCompletion as well.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        // The stream has ended.
        releasePlayer();
        setState(PlaybackStateCompat.STATE_STOPPED);
        if (callback != null) {
            callback.onCompletion();
        }
    }
}
