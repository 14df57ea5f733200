/*
 * Checks the sequence of states and errors that ExoPlayback reports as it plays, replays, switches
 * url and fails, recording each callback in reports.
 */
package de.syvorix.radio.stream;

import static android.support.v4.media.session.PlaybackStateCompat.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import de.syvorix.radio.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ExoPlaybackTest implements ExoPlayback.Callback {
    private final List<Object> reports = new ArrayList<>();
    private ShadowMediaPlayer player;

    public void onCompletion() {
    }

    public void onPlaybackStatusChanged(int state) {
        reports.add(state);
    }

    public void onError(String error) {
        reports.add(error);
    }

    @Test
    public void reportsStateChangesAndPlayerErrors() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200_000, 300));
        // Keeps the shadow of the newest MediaPlayer, so player names the current one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        ExoPlayback playback = new ExoPlayback(AppHost.app());
        playback.setCallback(this);
        // Before any play there is no url to replay, so nothing is reported.
        playback.start();
        playback.play("http://localhost/a.mp3");
        assertTrue("connecting counts as playing", playback.isPlaying());
        // 300 ms is the prepare delay, so onPrepared runs and STATE_PLAYING is reported; the start
        // call after it adds nothing.
        AppHost.idle(300);
        playback.start();
        assertEquals(asList(STATE_CONNECTING, STATE_PLAYING), reports);
        assertTrue(player.isReallyPlaying());

        // false: this stop is not reported.
        playback.stop(false);
        assertFalse(playback.isPlaying());
        playback.start();
        AppHost.idle(300);
        ShadowMediaPlayer first = player;
        playback.play("http://localhost/b.mp3");
        // The replaced player's error is ignored; only the current one's adds STATE_ERROR and its
        // message.
        first.invokeErrorListener(1, -1004);
        player.invokeErrorListener(1, -1004);
        playback.stop(true);
        assertEquals(asList(STATE_CONNECTING, STATE_PLAYING, STATE_CONNECTING, STATE_PLAYING, STATE_CONNECTING,
                STATE_ERROR, "MediaPlayer error 1 (-1004)", STATE_STOPPED), reports);
    }
}
