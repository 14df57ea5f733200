package de.syvorix.radio.stream;

import static de.syvorix.radio.AppHost.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.view.KeyEvent;

import de.syvorix.radio.AppHost;
import de.syvorix.radio.IStreamService;

import java.security.InvalidParameterException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StreamServiceTest.Session.class)
public class StreamServiceTest {
    /** Keeps what the app gives its media session (Robolectric's drops it). */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        public static MediaMetadata metadata;
        public static PlaybackState state;
        public static int metadataCount;
        public static int released;

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
            metadataCount++;
        }

        @Implementation
        protected void setPlaybackState(PlaybackState s) {
            state = s;
        }

        @Implementation
        protected void release() {
            released++;
        }
    }

    private int players;
    private IStreamService stream;
    private StreamService service;

    @Before
    public void startApp() {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players++);
        stream = start().getStreamService();
        service = AppHost.service.get();
    }

    @After
    public void stopApp() {
        stop();
    }

    private void play(int station) throws Exception {
        stream.init(station);
        idle(PREPARE_DELAY_MS);
        assertTrue(stream.isPlaying());
    }

    private boolean press(int action, int keyCode) throws Exception {
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        idle(0);
        deliverServiceIntents();
        idle(PREPARE_DELAY_MS);
        return stream.isPlaying();
    }

    @Test
    public void notificationStopAndMediaButtonsReachTheService() throws Exception {
        play(2);
        assertFalse(press(ACTION_DOWN, KEYCODE_MEDIA_PAUSE));
        assertFalse("key up is ignored", press(ACTION_UP, KEYCODE_MEDIA_PLAY));
        assertTrue(press(ACTION_DOWN, KEYCODE_MEDIA_PLAY));
        assertFalse(press(ACTION_DOWN, KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(press(ACTION_DOWN, KEYCODE_HEADSETHOOK));
        assertFalse(press(ACTION_DOWN, KEYCODE_MEDIA_STOP));

        play(2);
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        deliverServiceIntents();
        assertFalse(stream.isPlaying());
    }

    @Test
    public void aPlayingStationIsNotRestartedAndUnknownActionsThrow() throws Exception {
        play(7);
        stream.init(7);
        service.onStartCommand(StreamService.buildIntent(service, StreamService.ACTION_PLAY), 0, 0);
        service.onStartCommand(null, 0, 0);
        idle(PREPARE_DELAY_MS);
        assertEquals(1, players);
        assertTrue(stream.isPlaying());
        assertThrows(InvalidParameterException.class,
                () -> service.onStartCommand(StreamService.buildIntent(service, "x"), 0, 0));
    }

    @Test
    public void pollsTheTrackEveryDelayWhilePlayingStopEndsItAndDestroyReleasesTheSession() throws Exception {
        int before = Session.metadataCount;
        play(4);
        // connecting and playing fetch the track once each
        idleUntil("first tracks", () -> Session.metadataCount == before + 2);
        assertEquals("Abendlicht", Session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        idle(StreamService.DELAY_MILLIS);
        idleUntil("the next poll", () -> Session.metadataCount == before + 3);

        stream.stop();
        idle(StreamService.DELAY_MILLIS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        int released = Session.released;
        stop();
        assertEquals(released + 1, Session.released);
    }
}
