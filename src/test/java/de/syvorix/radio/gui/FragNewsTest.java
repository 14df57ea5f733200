/*
 * Robolectric tests that start the app through AppHost, open the news screen and its detail
 * screen, and check the list, the pull-to-refresh reload, the audio news player and how failures
 * are handled. The static serve helper swaps the feeds by writing JSON files into a temporary
 * directory and pointing the syvorix.data property at it. The @After methods clear that property
 * and stop the app. The helpers share the fields activity, view, list and player, so openNews must
 * run before rows, text, icon or shown are used, and show must run again after every screen
 * change.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.sun.net.httpserver.HttpServer;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.stream.StreamManager;
import de.syvorix.stubs.SyvorixServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** News (FragNews) and the news detail it opens (FragNewsDetail). */
@RunWith(RobolectricTestRunner.class)
public class FragNewsTest {
    /**
     * AUDIO points at the local test server, and AUDIO_NEWS names it under "Pfad". The tests
     * expect "Titel" followed by "Zeit" as the description, so this feed gives "Um 13:00".
     */
    static final String AUDIO = "http://localhost:18089/audio/news.mp3";
    static final String AUDIO_NEWS = "{\"Pfad\": \"" + AUDIO + "\", \"Zeit\": \"13:00\", \"Titel\": \"Um \"}";
    /**
     * Set by openNews and show. The ShadowMediaPlayer create listener assigns player, so it always
     * holds the most recently created MediaPlayer.
     */
    ActMain activity;
    MediaPlayer player;
    View view;
    ListView list;

    @After
    public void servePlainData() {
        // Keeps feeds written by serve from leaking into the next test.
        System.clearProperty("syvorix.data");
    }

    @After
    public void stopApp() {
        AppHost.stop();
    }

    /** From now on the server serves these feeds (null: the feed fails). */
    static void serve(String textNews, String audioNews) throws Exception {
        // A fresh directory on each call means a file from an earlier serve call cannot remain.
        // When textNews is null, no news.json is written, and the tests treat that as a failing
        // news feed.
        Path dir = Files.createTempDirectory("news");
        if (textNews != null) Files.write(dir.resolve("news.json"), textNews.getBytes("UTF-8"));
        // audioNews is always written, so it must not be null, or getBytes throws.
        Files.write(dir.resolve("audionews.json"), audioNews.getBytes("UTF-8"));
        System.setProperty("syvorix.data", dir.toString());
    }

    void show() {
        // Runs pending work first so the fragment switched in by the preceding click is in the
        // container before it is looked up. The old fragment's view is gone after navigation.
        AppHost.idle(0);
        view = activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getView();
    }

    void openNews() {
        // The listener must be set before the app starts, or the news player would not be captured
        // in player.
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
        activity = AppHost.start();
        activity.findViewById(R.id.start_btn_nav_nachrichten).performClick();
        show();
        // Row counts and clicks go to the inner ListView, not to the PullToRefreshListView
        // wrapper.
        list = ((PullToRefreshListView) view.findViewById(R.id.news_lv_lastnews)).getRefreshableView();
    }

    void rows() {
        // Five children means the default feed is laid out. A one-item feed gives three children
        // with the item at child 1, so the pull list adds views around the rows.
        AppHost.idleUntil("the news rows", () -> list.getChildCount() == 5);
    }

    void openDetail(int row) {
        openNews();
        rows();
        // Position and id are both the child index, which the adapter accepts for these rows.
        list.performItemClick(list.getChildAt(row), row, row);
        show();
    }

    String text(int id) {
        return text(view, id);
    }
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void pull(PullToRefreshListView pull) {
        // Each pair is an action and a y value: down at 10, three ACTION_MOVE steps (2) to 40, 60
        // and 400, then up at 400. This long downward drag at x 50 starts a refresh.
        int[][] drag = {{MotionEvent.ACTION_DOWN, 10}, {2, 40}, {2, 60}, {2, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] e : drag) pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
    }

    int icon() {
        // The resource id the play button's drawable was created from lets the tests tell the play
        // and pause icons apart.
        return shadowOf(((ImageButton) view.findViewById(R.id.news_iv_play)).getDrawable()).getCreatedFromResId();
    }

    int shown(int id) {
        return view.findViewById(id).getVisibility();
    }

    @Test
    public void newsButtonListsTheFeedAndAPullReloadsBothFeeds() throws Exception {
        openNews();
        PullToRefreshListView pull = view.findViewById(R.id.news_lv_lastnews);
        // Until the feed arrives, the empty view shows the loading text.
        assertEquals("Lade..", ((TextView) list.getEmptyView()).getText());
        rows();
        assertEquals("Stadtrat beschließt Haushalt", text(list.getChildAt(2), R.id.li_news_tv_title));
        // The first row has a thumbnail shown; the second has INVISIBLE rather than GONE, so the
        // row layout keeps its space.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.li_news_iv_thumbnail).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.li_news_iv_thumbnail).getVisibility());

        // The new feeds must be in place before the pull so the reload reads them.
        serve("[{\"title\": \"Markt verlegt\"}]", AUDIO_NEWS);
        pull(pull);
        // Waits until the refresh has ended and the audio description has changed, which shows
        // both feeds were reloaded.
        AppHost.idleUntil("the reload", () -> !pull.isRefreshing() && text(R.id.news_tv_description).equals("Um 13:00"));
        AppHost.idle(100);
        assertEquals("Markt verlegt", text(list.getChildAt(1), R.id.li_news_tv_title));
        // After a successful reload, the pull header's sub text is no longer empty.
        assertNotEquals("", text(pull, com.handmark.pulltorefresh.library.R.id.pull_to_refresh_sub_text));
    }

    @Test
    public void audioNewsPlaysAfterStoppingTheRadioPausesSeeksAndStops() throws Exception {
        openNews();
        ImageButton play = view.findViewById(R.id.news_iv_play);
        SeekBar seekbar = view.findViewById(R.id.news_seekbar);
        // The play button is enabled only once the audio news has loaded.
        AppHost.idleUntil("the audio news", play::isEnabled);
        assertEquals("Nachrichten um 12:00", text(R.id.news_tv_description));
        // Starts the radio stream so the test can check that news playback stops it.
        activity.getStreamService().init(0);
        AppHost.idle(400);
        assertTrue(activity.getStreamService().isPlaying());

        // Pressing play stops the radio, shows the pause icon and keeps the seek bar disabled
        // until buffering is reported.
        play.performClick();
        assertFalse("radio stopped", activity.getStreamService().isPlaying());
        assertEquals(R.drawable.music_pause_r, icon());
        assertFalse(seekbar.isEnabled());
        AppHost.idle(400);
        assertTrue(player.isPlaying());
        ((StreamManager) shadowOf(player).getOnPreparedListener()).onBufferingUpdate(player, 50);
        assertTrue(seekbar.isEnabled());
        assertEquals(50, seekbar.getSecondaryProgress());
        // The duration label pairs the current position with the prepared track length, here
        // 03:20.
        assertEquals("00:00 / 03:20", text(R.id.news_tv_duration));
        seekbar.setProgress(80);
        // The seek happens only when tracking stops, using the progress the bar holds at that
        // moment.
        shadowOf(seekbar).getOnSeekBarChangeListener().onStopTrackingTouch(seekbar);
        assertEquals(96_000, shadowOf(player).getPendingSeek());

        // A second press pauses and restores the play icon.
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.music_play_r, icon());
        // Stop releases the player, which moves it to END, then disables and resets the seek bar.
        view.findViewById(R.id.news_iv_stop).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(seekbar.isEnabled());
        assertEquals(0, seekbar.getProgress());
    }

    @Test
    public void failingFeedShowsToastAndAudioNewsWithoutPfadKeepsPlayDisabled() throws Exception {
        // With no news.json the news feed fails, and audio news without "Pfad" has nothing to
        // play.
        serve(null, "{\"Zeit\": \"12:00\", \"Titel\": \"Nachrichten\"}");
        openNews();
        String down = activity.getString(R.string.dialog_internet_down), error = activity.getString(R.string.news_stream_info_error);
        AppHost.idleUntil("the toast", () -> down.equals(ShadowToast.getTextOfLatestToast()));
        AppHost.idleUntil("the audio news error", () -> error.equals(text(R.id.news_tv_description)));
        assertFalse(view.findViewById(R.id.news_iv_play).isEnabled());
    }

    @Test
    public void failedPullEndsTheRefreshSoTheNextPullReloads() throws Exception {
        openNews();
        PullToRefreshListView pull = view.findViewById(R.id.news_lv_lastnews);
        rows();
        serve(null, AUDIO_NEWS);
        pull(pull);
        String down = activity.getString(R.string.dialog_internet_down);
        AppHost.idleUntil("the toast", () -> down.equals(ShadowToast.getTextOfLatestToast()));
        // A failed load must end the refreshing state, or the pull library would ignore the next
        // pull.
        assertFalse(pull.isRefreshing());

        serve("[{\"title\": \"Markt verlegt\"}]", AUDIO_NEWS);
        pull(pull);
        // Three children is the one-item feed served above.
        AppHost.idleUntil("the reload", () -> list.getChildCount() == 3);
        assertEquals("Markt verlegt", text(list.getChildAt(1), R.id.li_news_tv_title));
    }

    @Test
    public void feedsAnsweringAfterTheAppIsLeftAreDropped() throws Exception {
        // The latch holds both feed handlers until the app has been destroyed, so both responses
        // arrive after the screen is gone.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = SyvorixServer.start(AppHost.PORT);
        for (String feed : new String[] {"/mobil/news-android.php", "/mobil/audionews.json"}) {
            server.createContext(feed, ex -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                // The news feed answers 500, which would otherwise give the internet-down toast,
                // and the audio feed answers "{}".
                ex.sendResponseHeaders(feed.endsWith("php") ? 500 : 200, 0);
                ex.getResponseBody().write("{}".getBytes());
                ex.close();
            });
        }
        try {
            openNews();
            // The activity is torn down before the gate opens, so every callback runs against a
            // left screen.
            AppHost.activity.pause().stop().destroy();
            gate.countDown();
            // Two idle rounds give the late responses time to arrive and their callbacks time to
            // run.
            AppHost.idle(500);
            AppHost.idle(500);
            assertNull(ShadowToast.getTextOfLatestToast());
        } finally {
            server.removeContext("/mobil/news-android.php");
            server.removeContext("/mobil/audionews.json");
        }
    }

    @Test
    public void returningToTheKeptListReloadsTheAudioNewsAndItsPlayButton() throws Exception {
        openNews();
        AppHost.idleUntil("the audio news", () -> text(R.id.news_tv_description).equals("Nachrichten um 12:00"));
        activity.onBackPressed();
        AppHost.idle(0);
        // The feeds are swapped while away, so the return visit must load them again rather than
        // keep the old state.
        serve(null, AUDIO_NEWS);
        activity.findViewById(R.id.start_btn_nav_nachrichten).performClick();
        show();
        AppHost.idleUntil("the new audio news", () -> text(R.id.news_tv_description).equals("Um 13:00"));
        assertTrue(view.findViewById(R.id.news_iv_play).isEnabled());

        activity.onBackPressed();
        AppHost.idle(0);
        // "{}" has no "Pfad", so the return visit must show the error and disable play.
        serve(null, "{}");
        activity.findViewById(R.id.start_btn_nav_nachrichten).performClick();
        show();
        String error = activity.getString(R.string.news_stream_info_error);
        AppHost.idleUntil("the audio news error", () -> text(R.id.news_tv_description).equals(error));
        assertFalse("no audio news to play", view.findViewById(R.id.news_iv_play).isEnabled());
    }

    @Test
    public void detailColoursEachOfTwoSpans() throws Exception {
        openNews();
        rows();
        // Two spans with inline colour styles; the "{}" audio feed keeps the audio part out of the
        // way.
        serve("[{\"title\": \"Pegel\", \"content\": \"<span style='color:#ff0000'>Hochwasser</span> an der Aue, "
                + "<span style='color:#0000ff'>Entwarnung</span> am Abend.\"}]", "{}");
        pull(view.findViewById(R.id.news_lv_lastnews));
        AppHost.idleUntil("the news row", () -> list.getChildCount() == 3);
        list.performItemClick(list.getChildAt(1), 1, 1);
        show();
        Spanned content = (Spanned) ((TextView) view.findViewById(R.id.news_detail_tv_content)).getText();
        // The markup is stripped; only the text remains, with spans carrying the colours.
        assertEquals("Hochwasser an der Aue, Entwarnung am Abend.", content.toString());
        ForegroundColorSpan[] spans = content.getSpans(0, content.length(), ForegroundColorSpan.class);
        assertEquals(2, spans.length);
        // Each CSS hex colour becomes an ARGB int with full alpha, such as #ff0000 to 0xFFFF0000.
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());
        assertEquals(0xFF0000FF, spans[1].getForegroundColor());
        // "Hochwasser" is 10 characters and " an der Aue, " is 13, so the second span starts at
        // 23.
        assertEquals(23, content.getSpanStart(spans[1]));
    }

    @Test
    public void rowTapShowsDetailWithColouredTextImageAndOTone() {
        openDetail(1);
        assertEquals("Neue Brücke in Lindenfeld eröffnet", text(R.id.news_detail_tv_title));
        Spanned content = (Spanned) ((TextView) view.findViewById(R.id.news_detail_tv_content)).getText();
        assertEquals("Nach zwei Jahren Bauzeit ist die Auebrücke wieder offen.\nDie Umleitung über Kleinbrunn entfällt ab heute.", content.toString());
        ForegroundColorSpan[] spans = content.getSpans(0, content.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());
        // The first sentence is 56 characters plus the newline, so the red span starts at 57 and
        // covers the second line.
        assertEquals(57, content.getSpanStart(spans[0]));
        assertEquals("Die neue Auebrücke am Morgen", text(R.id.news_detail_tv_caption));
        ImageView header = view.findViewById(R.id.news_detail_iv_header);
        assertEquals(View.VISIBLE, shown(R.id.news_detail_iv_header));
        // The header is visible at once, but its image loads later, so the test waits for the
        // drawable.
        AppHost.idleUntil("the header image", () -> header.getDrawable() != null);

        assertEquals(View.VISIBLE, shown(R.id.news_detail_include_streamplay));
        view.findViewById(R.id.news_iv_play).performClick();
        AppHost.idle(400);
        // Play on the detail screen loads the item's own O-tone URL, not the audio news.
        assertEquals(DataSource.toDataSource("http://localhost:18089/audio/otone1.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        activity.onBackPressed();
        AppHost.idle(0);
        // Leaving the detail releases its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void detailWithoutImageOrOToneShowsNeither() {
        openDetail(2);
        assertEquals("Stadtrat beschließt Haushalt", text(R.id.news_detail_tv_title));
        // Without an image or O-tone, header, caption and player are GONE, so they take no space.
        assertEquals(View.GONE, shown(R.id.news_detail_iv_header));
        assertEquals(View.GONE, shown(R.id.news_detail_tv_caption));
        assertEquals(View.GONE, shown(R.id.news_detail_include_streamplay));
    }
}
