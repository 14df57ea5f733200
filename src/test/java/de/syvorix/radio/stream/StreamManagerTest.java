/*
 * Robolectric tests of StreamManager, which getInstance hands out as one shared manager for a url
 * and a Handler, and which reports each change as a message carrying a StreamInfo. The tests drive
 * it through uiPlayPause, uiSeekTo, uiStop and MediaPlayer listener methods called directly, then
 * read the states the handler received. Each test takes a fresh url from newUrl, because a new url
 * resets the shared manager.
 */
package de.syvorix.radio.stream;

import static de.syvorix.radio.stream.StreamInfo.PlayerState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import de.syvorix.radio.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StreamManagerTest {
    MediaPlayer player;
    /** The states StreamManager reports to the handler. */
    List<StreamInfo.PlayerState> seen = new ArrayList<>();
    Handler ui = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            seen.add(((StreamInfo) msg.obj).playerState);
        }
    };

    @Before
    public void playableMedia() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200_000, 300));
        // Keeps the newest MediaPlayer in player, so each assertion looks at the one StreamManager
        // made last.
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
    }

    StreamInfo.PlayerState last() {
        return seen.get(seen.size() - 1);
    }

    static void released(MediaPlayer p) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
    }

    /** The singleton on a new URL (which resets it), played until started. */
    StreamManager started(String url) {
        StreamManager manager = StreamManager.getInstance(url, ui);
        manager.uiPlayPause();
        assertEquals(PREPARING, last());
        // 400 ms covers the 300 ms prepare delay, so the player has started.
        AppHost.idle(400);
        assertTrue(player.isPlaying());
        return manager;
    }

    static String newUrl() {
        // nanoTime makes each url differ from the ones before.
        return "http://localhost/" + System.nanoTime();
    }

    @Test
    public void playPauseSeekAndStopFromEachState() {
        StreamManager manager = StreamManager.getInstance(newUrl(), ui);
        manager.uiPlayPause();
        MediaPlayer preparing = player;
        manager.uiPlayPause();
        assertEquals("play while preparing cancels", END, last());
        released(preparing);

        // manager still refers to the shared instance, which started() reset for the new url, so
        // the calls below drive its new player.
        started(newUrl());
        manager.onBufferingUpdate(player, 50);
        manager.uiSeekTo(50);
        // The duration is 200,000 ms, so 50% buffered covers 100,000 ms; a seek to 50% is expected
        // to land earlier, at 96,000.
        assertEquals("clamped behind the buffer", 96_000, shadowOf(player).getPendingSeek());
        manager.uiSeekTo(30);
        // 30% of 200,000 ms lies inside the buffer and is kept.
        assertEquals(60_000, shadowOf(player).getPendingSeek());
        manager.uiPlayPause();
        assertEquals(PAUSED, last());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        manager.uiPlayPause();
        assertEquals(STARTED, last());
        assertTrue(player.isPlaying());

        MediaPlayer done = player;
        // Called directly, since the simulated stream would only end after 200 s.
        manager.onCompletion(done);
        assertEquals(END, last());
        released(done);
        manager.uiPlayPause();
        assertEquals("after completion a new player", PREPARING, last());
        assertNotSame(done, player);

        MediaPlayer unreachable = player;
        // There has been no idle since uiPlayPause, so this player is still preparing.
        shadowOf(unreachable).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("an error while preparing is not retried", END, last());
        assertSame(unreachable, player);
        manager.uiPlayPause();
        AppHost.idle(400);
        MediaPlayer failed = player;
        shadowOf(failed).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("an error while playing prepares a new player", PREPARING, last());
        assertNotSame(failed, player);
        AppHost.idle(400);
        assertTrue(player.isPlaying());

        manager.uiStop();
        assertEquals(END, last());
        released(player);
    }

    @Test
    public void timesAreMinutesAndSecondsInEveryZoneAndOnlyTheLatestScreenIsUpdatedOnce() {
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is five and a half hours off UTC, so a duration shifted by the zone would show
        // in the minutes as well as the hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        List<String> times = new ArrayList<>();
        Handler screen = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                times.add(((StreamInfo) msg.obj).stringPositionDuration);
            }
        };
        try {
            String url = newUrl();
            StreamManager manager = started(url);
            int updates = seen.size();
            // Same url, so the player keeps running while screen takes over the reports from ui.
            StreamManager.getInstance(url, screen);
            manager.onBufferingUpdate(player, 10);
            StreamManager.getInstance(url, screen);
            manager.onBufferingUpdate(player, 20);
            // 200,000 ms is 3 min 20 s; there is one entry per buffering update, although screen
            // was passed twice.
            assertEquals(Arrays.asList("00:00 / 03:20", "00:00 / 03:20"), times);
            assertEquals("the screen before is not updated", updates, seen.size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void newUrlStopsTheOldPlayerAndDropsItsHandlers() {
        started(newUrl());
        MediaPlayer old = player;
        String url = newUrl();
        // getInstance takes a null handler; the check below shows that ui gets no more reports.
        StreamManager manager = StreamManager.getInstance(url, null);
        // END goes to ui, the handler of the manager being replaced.
        assertEquals(END, last());
        released(old);
        int reported = seen.size();
        manager.uiPlayPause();
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals("old handler dropped", reported, seen.size());
    }
}
