/*
 * Tests that start ActMain through AppHost and check the stream service, the shadow media player,
 * the foreground notification and the Session shadow's metadata and playback state. Playback is
 * driven by tapping tiles, using the action-bar spinner, using the options menu, tapping the big
 * image and firing alarm intents. Before each test a create listener points player at the newest
 * ShadowMediaPlayer, so data-source checks after a station change see the latest player. Tiles are
 * numbered from 1 while stations and stream URLs are indexed from 0. The after-hook calls stop()
 * so no test leaves the app running.
 */
package de.syvorix.radio.gui;

import static de.syvorix.radio.AppHost.*;
import static android.media.MediaMetadata.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.os.*;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.gui.utils.MenuHelper;
import de.syvorix.radio.stream.AlbumArtCache;
import de.syvorix.radio.stream.StreamService;
import de.syvorix.radio.stream.StreamServiceTest.Session;
import de.syvorix.radio.wecker.Wecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Radio, playback controls and the alarm's start, as a user runs them through ActMain. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Session.class)
public class ActMainRadioTest {
    /**
     * Newest shadow player, replaced each time a MediaPlayer is created; it stays null until some
     * stream is prepared.
     */
    private ShadowMediaPlayer player;
    private ActMain a;

    @Before
    public void capturePlayers() {
        // Set before each test so that every player created during the test is captured, including
        // those made by the service.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    @After
    public void stopApp() {
        stop();
    }

    /**
     * Finds views by the resource name station_<n>_<part>; for example, tile(3, "title") reads
     * station_3_title, which belongs to station index 2.
     */
    private String tile(int n, String part) {
        return text(a.getResources().getIdentifier("station_" + n + "_" + part, "id", a.getPackageName()));
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private CharSequence playItem() {
        // Reads MenuHelper's static play item by reflection; its title "play" or "pause" is what
        // the options menu currently shows.
        return ReflectionHelpers.<MenuItem>getStaticField(MenuHelper.class, "mMenuItemPlay").getTitle();
    }

    private void assertShown(int ppIcon, String playItem) {
        // Compares the resource id the drawable was created from, so the check is on which icon is
        // shown, not on its pixels.
        assertEquals(ppIcon, shadowOf(((ImageView) a.findViewById(R.id.current_pp)).getDrawable()).getCreatedFromResId());
        assertEquals(playItem, playItem());
    }

    private DataSource stream(int station) {
        // Indexed by zero-based station, like getSelectedStation: stream(1) is the URL behind tile
        // 2.
        return DataSource.toDataSource(a.getResources().getStringArray(R.array.stream_urls)[station]);
    }

    private void openRadio() {
        a = start();
        a.findViewById(R.id.start_btn_nav_radio).performClick();
        idle(0);
        // Titles arrive after the click, so the helper waits until all ten tiles have non-empty
        // titles before any test reads them.
        idleUntil("ten tracks", () -> IntStream.rangeClosed(1, 10).noneMatch(n -> tile(n, "title").isEmpty()));
    }

    /**
     * Counting live Picasso-Dispatcher threads before and after lets a test see that the image
     * loader's threads end with the activity.
     */
    private static long picassoDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    @Test
    public void radioShowsTenStationsWithTheirTracksAndTheHeader() {
        long dispatchers = picassoDispatchers();
        openRadio();
        List<String> tiles = new ArrayList<>();
        for (int n = 1; n <= 10; n++) tiles.add(tile(n, "name") + ": " + tile(n, "title"));
        assertEquals(asList("Syvorix Radio: Die Aueläufer\nSommer in Lindenfeld", "80er: Die Kassetten\nNeonlichter",
                "90er: Eurowelle\nTanzfläche", "Deutschpop: Lea Brandt\nZwischen den Zeilen",
                "Lounge: Quiet Harbour\nAbendlicht", "Love: Sophie und Tom\nNur mit dir", "Rock: Eisenherz\nGegenwind",
                "Schlager: Heidi Sommer\nSterne über Lindenfeld", "Top 40: Nova Lane\nMidnight Drive",
                "Urban: MC Aue\nBlockparty"), tiles);
        assertEquals("Syvorix Radio", text(R.id.current_station));
        assertEquals("Sommer in Lindenfeld - Die Aueläufer", text(R.id.current_track));

        // A copy of the current configuration with only the orientation changed; assertSame below
        // shows the activity object survives the turn.
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.configurationChange(turned);
        idle(0);
        assertSame("turning keeps the screen", a, activity.get());
        assertEquals("Syvorix Radio", text(R.id.current_station));

        activity.pause().stop().destroy();
        // Waits until the dispatcher count is back at or below the count taken before the test.
        idleUntil("the tile loader's end", () -> picassoDispatchers() <= dispatchers);
    }

    @Test
    public void tileTapPlaysTheStationWithStateNotificationAndSession() {
        openRadio();
        List<Integer> codes = new ArrayList<>();
        // Runs on the main looper and records each state message's what code in the order the
        // activity receives them.
        a.addStateCallback(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message m) {
                codes.add(m.what);
            }
        });
        a.findViewById(R.id.station_2_image).performClick();
        // Tile 2 selects station index 1.
        assertEquals(1, a.getSelectedStation());
        assertEquals("80er", text(R.id.current_station));
        assertEquals("Neonlichter - Die Kassetten", text(R.id.current_track));
        idle(0);
        assertShown(R.drawable.media_stop, "pause");
        idleUntil("track", () -> "Neonlichter".equals(shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Die Kassetten", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        MediaMetadata m = Session.metadata;
        assertEquals("Neonlichter", m.getString(METADATA_KEY_TITLE));
        assertEquals("Die Kassetten", m.getString(METADATA_KEY_ARTIST));
        assertTrue(BitmapFactory.decodeResource(a.getResources(), R.drawable.ic_launcher)
                .sameAs(m.getBitmap(METADATA_KEY_ALBUM_ART)));
        // Per the message, the codes 1, 0, 2 stand for stopped, buffering and playing, in that
        // order.
        assertEquals("stopped, buffering, playing", asList(1, 0, 2), codes);
        assertEquals(stream(1), player.getDataSource());

        a.findViewById(R.id.station_1_image).performClick();
        // After switching to tile 1, the test waits until both the title and the album art in the
        // session match station 0, the art being the cached big image for that cover URL.
        idleUntil("cover", () -> "Sommer in Lindenfeld".equals(Session.metadata.getString(METADATA_KEY_TITLE))
                && Session.metadata.getBitmap(METADATA_KEY_ALBUM_ART)
                .sameAs(AlbumArtCache.getInstance().getBigImage("http://localhost:18089/covers/cover1.png")));
    }

    @Test
    public void stationSpinnerAndPlayItemControlTheStreamAlsoInTheReopenedApp() throws Exception {
        a = start();
        // While stopped, picking spinner item 3 only selects the station; the play item starts it,
        // and picking item 5 afterwards switches the stream while it plays.
        a.getActionBar().setSelectedNavigationItem(3);
        idle(0);
        assertEquals(3, a.getSelectedStation());
        assertFalse("stopped, choosing only selects", a.getStreamService().isPlaying());

        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_play, 0);
        idle(PREPARE_DELAY_MS);
        assertEquals(stream(3), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        assertEquals("pause", playItem());

        a.getActionBar().setSelectedNavigationItem(5);
        idle(PREPARE_DELAY_MS);
        assertEquals(5, a.getSelectedStation());
        assertEquals(stream(5), player.getDataSource());

        activity.pause().stop().destroy();
        // A fresh activity built directly, so AppHost's controller still holds the destroyed one;
        // "pause" shows the service kept playing across the close.
        a = Robolectric.buildActivity(ActMain.class, launcherIntent()).setup().get();
        idle(0);
        assertEquals("the reopened app shows the playing stream", "pause", playItem());

        a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_play, 0);
        idle(0);
        assertFalse(a.getStreamService().isPlaying());
        assertEquals("play", playItem());
    }

    @Test
    public void bigImageStopsWhilePlayingAndPlaysTheCurrentStationWhenStopped() throws Exception {
        openRadio();
        a.findViewById(R.id.station_3_image).performClick();
        idle(PREPARE_DELAY_MS);
        a.findViewById(R.id.current_image).performClick();
        idle(0);
        assertFalse(a.getStreamService().isPlaying());
        // Stopping from the big image also ends foreground mode and stops the service itself.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertShown(R.drawable.media_play, "play");

        // Cleared so that the check below sees only the service start caused by the second tap.
        shadowOf(app()).clearStartedServices();
        a.findViewById(R.id.current_image).performClick();
        idle(PREPARE_DELAY_MS);
        assertEquals(stream(2), player.getDataSource());
        assertShown(R.drawable.media_stop, "pause");
        assertEquals("started again, so it plays on when the app closes", StreamService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void failingStreamReportsTheErrorAndShowsPlayAgain() {
        openRadio();
        // The failure is registered for stream index 5, which is tile 6; the error message ends
        // with that URL's file name and the exception text.
        ShadowMediaPlayer.addException(stream(5), new IOException("unreachable"));
        a.findViewById(R.id.station_6_image).performClick();
        idle(PREPARE_DELAY_MS);
        assertEquals(PlaybackState.STATE_ERROR, Session.state.getState());
        assertTrue(Session.state.getErrorMessage().toString().endsWith("love.mp3: unreachable"));
        assertShown(R.drawable.media_play, "play");
        assertTrue("no notification left", shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void alarmStartPlaysStationZero() throws Exception {
        // Schedules the alarm, then launches with the intent saved in the scheduled PendingIntent,
        // as if the alarm had fired.
        new Wecker(app()).setAlarmOnOff(true, 7, 0);
        AlarmManager alarm = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        a = start(shadowOf(shadowOf(alarm).getNextScheduledAlarm().operation).getSavedIntent());
        idle(PREPARE_DELAY_MS);
        assertTrue(a.getStreamService().isPlaying());
        assertEquals(stream(0), player.getDataSource());
    }

    @Test
    public void alarmReachingTheOpenAppPlaysStationZero() throws Exception {
        a = start();
        new Wecker(app()).setAlarmOnOff(true, 7, 0);
        AlarmManager alarm = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The same alarm intent, this time handed to the already running activity.
        activity.newIntent(shadowOf(shadowOf(alarm).getNextScheduledAlarm().operation).getSavedIntent());
        idle(PREPARE_DELAY_MS);
        assertTrue(a.getStreamService().isPlaying());
        assertEquals(stream(0), player.getDataSource());
    }
}
