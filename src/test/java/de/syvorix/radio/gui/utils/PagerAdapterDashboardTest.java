/*
 * Robolectric tests for the start screen's buttons: each navigation button opens its fragment and
 * Back returns, the sparbox button opens a view intent, and the Freier Punkt button appears only
 * after its background download succeeds. AsyncTask work is held in a list from the @Before step
 * on and runs only in runTasks, so a test can check the screen both before and after the download.
 */
package de.syvorix.radio.gui.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.data.FreierPunkt;
import de.syvorix.radio.gui.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PagerAdapterDashboardTest {
    private final List<Runnable> tasks = new ArrayList<>();

    @Before
    public void holdBackgroundTasks() {
        // FreierPunkt is static: empty it so this ActMain downloads again.
        FreierPunkt.link = FreierPunkt.text = FreierPunkt.icon = null;
        FreierPunkt.drawable = null;
        // From here every AsyncTask's work is added to tasks instead of run, so the Freier Punkt
        // download waits for runTasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    @After
    public void serveDataAgain() {
        // Removes the property set by the failing-JSON test, so the server answers normally in
        // later tests.
        System.clearProperty("syvorix.data");
    }

    @Test
    public void eachButtonOpensItsScreen() {
        ActMain activity = AppHost.start();
        Object[][] screens = {{R.id.start_btn_nav_radio, FragRadio.class}, {R.id.start_btn_nav_verkehr, FragVerkehr.class},
                {R.id.start_btn_nav_nachrichten, FragNews.class}, {R.id.start_btn_nav_wecker, FragWecker.class},
                {R.id.start_btn_nav_kontakt, FragKontakt.class}, {R.id.start_btn_nav_veranstaltungen, FragVeranstaltungen.class}};
        for (Object[] screen : screens) {
            activity.findViewById((Integer) screen[0]).performClick();
            AppHost.idle(100);
            assertEquals(screen[1], shown(activity).getClass());
            // Back returns to the start screen, where the next button is found.
            activity.onBackPressed();
            AppHost.idle(100);
        }
        activity.findViewById(R.id.start_btn_nav_sparbox).performClick();
        Intent sparbox = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sparbox.getAction());
        assertEquals(activity.getString(R.string.www_sparbox_webview), sparbox.getDataString());
        // The sparbox button leaves the app through an intent, so the start fragment stays shown.
        assertTrue(shown(activity) instanceof FragStart);
    }

    @Test
    public void freierPunktButtonAppearsOnceLoadedAndOpensItsPage() {
        ActMain activity = AppHost.start();
        Button button = activity.findViewById(R.id.start_btn_nav_freierpunkt);
        assertEquals(View.GONE, button.getVisibility());

        // Runs the held download; only then does the button get FreierPunkt's text and icon.
        runTasks();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(FreierPunkt.text, button.getText().toString());
        assertSame(FreierPunkt.drawable, button.getCompoundDrawables()[0]);
        assertNotNull(FreierPunkt.drawable);

        button.performClick();
        AppHost.idle(100);
        // The page comes from the local server that AppHost starts on port 18089.
        assertEquals("http://localhost:18089/freierpunkt.html",
                shadowOf((WebView) activity.findViewById(R.id.webview_webiew)).getLastLoadedUrl());
    }

    @Test
    public void freierPunktButtonStaysHiddenWhenItsJsonFails() {
        ActMain activity = AppHost.start();
        // Set after start but still in time: the download is held until runTasks, so its request
        // is made while the property is set.
        System.setProperty("syvorix.data", "no-such-dir"); // the server answers 400
        runTasks();
        assertEquals(View.GONE, activity.findViewById(R.id.start_btn_nav_freierpunkt).getVisibility());
    }

    private void runTasks() {
        // Runs a copy, so tasks queued while these run don't change the list being walked; such
        // tasks wait for a later call.
        new ArrayList<>(tasks).forEach(Runnable::run);
        AppHost.idle(100);
    }

    private static Object shown(ActMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }
}
