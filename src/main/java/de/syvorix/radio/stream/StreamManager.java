/*
 * Wraps one Android MediaPlayer for a single stream url and keeps its lifecycle state in a shared
 * StreamInfo, because MediaPlayer cannot report its own state. The private wrappers check that
 * state before each player call and record the state the call moves to. uiPlayPause, uiStop and
 * uiSeekTo are the entry points, and the listener callbacks move the state on as preparation,
 * buffering, completion and errors happen. After each change, the one StreamInfo is handed to the
 * registered Handlers inside one reused Message. Every field is static, so all callers share one
 * player and one state.
 */
package de.syvorix.radio.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class StreamManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Built during class initialization. The constructor fills the static fields below, which have
     * no initializers of their own, so its assignments stay in place.
     */
    private static StreamManager instance = new StreamManager();
    private static ArrayList<Handler> mHandlers;
    private static String mUrl;
    private static StreamInfo mStreamInfo;
    private static MediaPlayer mMediaPlayer;
    /**
     * One Message is reused for every update, and its obj is always the same StreamInfo, so a
     * receiver that keeps it sees later changes to that object.
     */
    private static Message mMessage;

    private StreamManager() {
        mStreamInfo = new StreamInfo();
        mHandlers = new ArrayList<>();
        mUrl = "";
        mMessage = new Message();
        mMessage.obj = mStreamInfo;
    }

    /**
     * A new url stops the old player. Either way the handler replaces every registered one, so
     * only the screen that asked last is updated, once per update.
     */
    public static StreamManager getInstance(String url, Handler handler) {
        // On a new url the three calls normally leave the state at END. uiStop releases any old
        // player, uiPlayPause builds and prepares one for the new url, and uiStop releases it
        // again, so the next uiPlayPause rebuilds from mUrl. These three updates still reach the
        // previously registered handler, because the list is replaced only afterwards.
        if (!TextUtils.equals(mUrl, url)) {
            mUrl = url;
            instance.uiStop();
            instance.uiPlayPause();
            instance.uiStop();
        }
        mHandlers.clear();
        mHandlers.add(handler);
        return instance;
    }

    /**
     * Position is refreshed on every call, but percent, duration and text change only when a
     * duration is known; otherwise they keep their last values. Example: 75 s of 300 s gives
     * positionPercent 25 and the text 01:15 / 05:00. Handlers are called directly through
     * handleMessage on the calling thread, not posted to their queues.
     */
    private void updateUi() {
        mStreamInfo.positionSeconds = getCurrentPosition();
        if (getDuration() > 0) {
            mStreamInfo.positionPercent = (int) (100 * ((float) getCurrentPosition() / (float) getDuration()));
            mStreamInfo.durationSeconds = getDuration();
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
            // The times are durations, so no time zone offset may be added.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateString = formatter.format(new Date(mStreamInfo.positionSeconds * 1000L));
            dateString += " / " + formatter.format(new Date(mStreamInfo.durationSeconds * 1000L));
            mStreamInfo.stringPositionDuration = dateString;
        }
        mMessage.obj = mStreamInfo;
        for (Handler handler : mHandlers) {
            if (handler != null) {
                handler.handleMessage(mMessage);
            }
        }
    }

    /**
     * Returns whole seconds, truncated, so 1999 ms reads as 1. Outside the listed states, such as
     * PREPARING, END and ERROR, it returns 0 without asking the player. After release the field
     * still holds the released instance, so this state check, not the null check, keeps calls off
     * it.
     */
    private int getCurrentPosition() {
        return mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.IDLE
                || mStreamInfo.playerState == StreamInfo.PlayerState.INITIALIZED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED
                || mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED)
                ? mMediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    /**
     * Asks the player only from PREPARED on. A result of 0 or less makes updateUi skip the percent
     * and time text.
     */
    private int getDuration() {
        return mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED
                || mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED)
                ? mMediaPlayer.getDuration() / 1000 : 0;
    }

    private boolean isLooping() {
        return mMediaPlayer != null && mMediaPlayer.isLooping();
    }

    private boolean isPlaying() {
        return mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.IDLE
                || mStreamInfo.playerState == StreamInfo.PlayerState.INITIALIZED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED
                || mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED)
                && mMediaPlayer.isPlaying();
    }

    private void pause() {
        if (mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED)) {
            mMediaPlayer.pause();
            mStreamInfo.playerState = StreamInfo.PlayerState.PAUSED;
        }
    }

    private void prepareAsync() {
        if (mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.INITIALIZED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED)) {
            // Preparation runs in the background. onPrepared later moves PREPARING to PREPARED and
            // starts playback, and onError handles a failure.
            mMediaPlayer.prepareAsync();
            mStreamInfo.playerState = StreamInfo.PlayerState.PREPARING;
        }
    }

    private void initMediaPlayer() {
        try {
            if (mMediaPlayer != null) {
                // The previous native player is freed before a new one is made and the field is
                // overwritten.
                release();
            }
            mMediaPlayer = new MediaPlayer();
            //Default values
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);

            //Specific values
            mMediaPlayer.setDataSource(mUrl);
            mStreamInfo.playerState = StreamInfo.PlayerState.INITIALIZED;
        } catch (Exception e) {
            // On any failure the new player is released and the state becomes END, so the state
            // check in the prepareAsync that callers run next skips it.
            release();
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // The field keeps the released instance; END is what tells the other wrappers not to
            // use it.
            mStreamInfo.playerState = StreamInfo.PlayerState.END;
        }
    }

    private void reset() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mStreamInfo.playerState = StreamInfo.PlayerState.IDLE;
        }
    }

    private void seekTo(int sec) {
        if (mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
                || mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED)) {
            mMediaPlayer.seekTo(sec * 1000);
        }
    }

    private void start() {
        if (mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
                || mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED)) {
            mMediaPlayer.start();
            mStreamInfo.playerState = StreamInfo.PlayerState.STARTED;
        }
    }

    private void stop() {
        if (mMediaPlayer != null
                && (mStreamInfo.playerState == StreamInfo.PlayerState.PREPARED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STARTED
                || mStreamInfo.playerState == StreamInfo.PlayerState.STOPPED
                || mStreamInfo.playerState == StreamInfo.PlayerState.PAUSED
                || mStreamInfo.playerState == StreamInfo.PlayerState.COMPLETED)) {
            mMediaPlayer.stop();
            // A STOPPED player needs prepareAsync before it can start again, which is the step
            // uiPlayPause takes in this state.
            mStreamInfo.playerState = StreamInfo.PlayerState.STOPPED;
        }
    }

    // ----------------------------------
    // Implements
    // ----------------------------------

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends, so one uiPlayPause from END goes to
        // PREPARING and then, through this callback, to PREPARED and STARTED.
        mStreamInfo.playerState = StreamInfo.PlayerState.PREPARED;
        start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only an error while playing is retried; one while preparing (no connection, no file)
        // would fail again and again, so it ends at END.
        boolean playing = mStreamInfo.playerState == StreamInfo.PlayerState.STARTED;
        mStreamInfo.playerState = StreamInfo.PlayerState.ERROR;
        // uiStop moves the state to END, so the uiPlayPause that follows rebuilds the player and
        // prepares it again. Returning true marks the error handled, so MediaPlayer does not also
        // call onCompletion, which would release the new player.
        uiStop();
        if (playing) {
            uiPlayPause();
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mStreamInfo.playerState = StreamInfo.PlayerState.COMPLETED;
        // The player is released at once, so uiPlayPause sees END rather than COMPLETED and
        // rebuilds the player. The screen then shows the stopped player.
        release();
        updateUi();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // During loading and playback this is the player's repeated source of screen updates. It
        // stores the percent that uiSeekTo clamps to and pushes the current position.
        mStreamInfo.bufferPercent = percent;
        updateUi();
    }

    // ------------------------------------
    // Public - UI Calls - Interface
    // ------------------------------------

    public void uiPlayPause() {
        // Each state maps to the step that moves it on. STARTED pauses; PAUSED, PREPARED and
        // COMPLETED start; INITIALIZED and STOPPED prepare; IDLE builds and then prepares. A press
        // during PREPARING releases the player, abandoning the pending preparation and leaving
        // END. END, ERROR and any other state rebuild from mUrl. Example: presses starting from
        // END give PREPARING (then STARTED), PAUSED, STARTED.
        switch (mStreamInfo.playerState) {
            case IDLE:
                initMediaPlayer();
                prepareAsync();
                break;
            case INITIALIZED:
                prepareAsync();
                break;
            case PREPARING:
                release();
                break;
            case PREPARED:
                start();
                break;
            case STARTED:
                pause();
                break;
            case PAUSED:
                start();
                break;
            case STOPPED:
                prepareAsync();
                break;
            case COMPLETED:
                start();
                break;
            case END:
                release();
                initMediaPlayer();
                prepareAsync();
                break;
            case ERROR:
                release();
                initMediaPlayer();
                prepareAsync();
                break;
            default:
                release();
                initMediaPlayer();
                prepareAsync();
                break;
        }
        updateUi();
    }

    public void uiStop() {
        // Moves any existing player to END, so the next uiPlayPause rebuilds it from mUrl instead
        // of resuming.
        release();
        updateUi();
    }

    public void uiSeekTo(int percent) {
        // Seeks are kept just below the buffered part. Example: bufferPercent 60 and a request of
        // 80 gives 58; with a 300 s duration that is 0.58 × 300 = 174 s. A request below the
        // buffered percent passes unchanged.
        percent = percent >= mStreamInfo.bufferPercent ? mStreamInfo.bufferPercent - 2 : percent;
        float prozentsatz = percent / 100.0f;
        int seconds = (int) (getDuration() * prozentsatz);
        // Outside PREPARED, STARTED, PAUSED and COMPLETED, seekTo ignores the call.
        seekTo(seconds);
    }
}
