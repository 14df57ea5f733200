/*
 * Robolectric tests for screen navigation: back first steps back inside the WebView history, then
 * through screens, and home clears the history. FragmentUtil keeps a history of screens started by
 * name. Starting a screen again moves it to the top instead of adding a copy, and onBackPressed
 * returns false once only the start screen is left.
 */
package de.syvorix.radio.gui.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.gui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class FragmentUtilTest {

    @Test
    public void backStepsBackInPageThenScreensAndHomeClearsHistory() {
        ActMain activity = AppHost.start();
        activity.findViewById(R.id.start_btn_nav_veranstaltungen).performClick();
        AppHost.idle(100);
        WebView page = activity.findViewById(R.id.webview_webiew);
        // Two history entries, so the first back can step back inside the page.
        shadowOf(page).pushEntryToHistory(activity.getString(R.string.www_events));
        shadowOf(page).pushEntryToHistory("http://localhost:18089/sparbox.html"); // a followed link

        activity.onBackPressed();
        AppHost.idle(100);
        // The first back moves the WebView back and keeps the events screen.
        assertEquals(activity.getString(R.string.www_events), page.getUrl());
        assertEquals(FragVeranstaltungen.class, shown(activity));
        activity.onBackPressed();
        AppHost.idle(100);
        assertEquals(FragStart.class, shown(activity));

        activity.findViewById(R.id.start_btn_nav_radio).performClick();
        AppHost.idle(100);
        // The home menu item returns to the start screen and clears the history.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        AppHost.idle(100);
        assertEquals(FragStart.class, shown(activity));
        activity.onBackPressed();
        // Back on the start screen finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void historyMovesRepeatedScreenToTopAndEndsAtOneEntry() {
        ActMain activity = AppHost.start();
        FragmentUtil util = new FragmentUtil();
        util.startFragment("Radio");
        util.startFragment("Verkehr");
        // Radio again moves it to the top, so the history becomes Verkehr then Radio, not Radio,
        // Verkehr, Radio.
        util.startFragment("Radio");
        AppHost.idle(100);

        assertTrue(util.onBackPressed());
        AppHost.idle(100);
        assertEquals(FragVerkehr.class, shown(activity));
        assertTrue(util.onBackPressed());
        AppHost.idle(100);
        assertEquals(FragStart.class, shown(activity));
        // False means there is nothing left to go back to.
        assertFalse(util.onBackPressed());

        util.startFragment("Radio");
        util.startFragment("Kontakt");
        // goHome drops the history, so no back step remains.
        util.goHome();
        AppHost.idle(100);
        assertEquals(FragStart.class, shown(activity));
        assertFalse(util.onBackPressed());
    }

    private static Class<?> shown(ActMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getClass();
    }
}
