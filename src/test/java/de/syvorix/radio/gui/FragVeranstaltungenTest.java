/*
 * Robolectric test that opens the events screen online and offline, then reaches the Impressum
 * through the contact screen's menu, checking what each WebView loads. Back returns to the start
 * screen between visits.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.webkit.WebView;

import de.syvorix.R;
import de.syvorix.radio.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FragVeranstaltungenTest {

    @Test
    public void eventsAndImpressumLoadTheirPagesAndEventsOfflineShowNotice() {
        ActMain activity = AppHost.start();
        activity.findViewById(R.id.start_btn_nav_veranstaltungen).performClick();
        AppHost.idle(100);
        assertEquals(activity.getString(R.string.www_events), page(activity).getLastLoadedUrl());
        activity.onBackPressed();
        AppHost.idle(100);

        // With no active network, the events screen loads a notice as data instead of the URL.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.start_btn_nav_veranstaltungen).performClick();
        AppHost.idle(100);
        assertEquals("Kein Internet vorhanden", page(activity).getLastLoadDataWithBaseURL().data);
        activity.onBackPressed();
        AppHost.idle(100);

        activity.findViewById(R.id.start_btn_nav_kontakt).performClick();
        AppHost.idle(100);
        // The Impressum is reached only through the menu on the contact screen.
        shadowOf(activity).clickMenuItem(R.id.menu_impressum);
        AppHost.idle(100);
        assertEquals(FragImpressum.class, activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container).getClass());
        assertEquals(activity.getString(R.string.www_impressum), page(activity).getLastLoadedUrl());
    }

    /**
     * Both screens use the same WebView id, so this helper serves every check.
     */
    private static ShadowWebView page(ActMain activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview_webiew));
    }
}
