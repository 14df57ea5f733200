/*
 * Tests when ActMain starts ActSplashscreen and which URLs the WebViews load. With fresh
 * preferences and a network, start opens the splash and loads the ad banner, and the splash button
 * finishes the splash. The stored splash timestamp allows at most one splash per hour. Without an
 * active network there is neither a splash nor a visible banner.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import de.syvorix.R;
import de.syvorix.radio.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActSplashscreenTest {

    @Test
    public void onlineStartShowsSplashOverBannerAndItsButtonClosesIt() {
        ActMain main = AppHost.start();
        assertEquals(AppHost.app().getString(R.string.www_ad_banner), url(main, R.id.main_wv_werbebanner));

        // The splash is started by ActMain, so it is built from that recorded intent rather than
        // launched by the test.
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(ActSplashscreen.class.getName(), splash.getComponent().getClassName());
        ActSplashscreen screen = Robolectric.buildActivity(ActSplashscreen.class, splash).setup().get();
        assertEquals(AppHost.app().getString(R.string.www_ad_splash), url(screen, R.id.splashscreen_wv_banner));
        screen.findViewById(R.id.splashscreen_btn_next).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void splashAtMostHourlyAndNeverOffline() {
        // 59 minutes ago (59 × 60,000 ms) lies within the hour, so there is no splash; 61 minutes
        // ago lies past it, so there is one.
        saveSplashTime(System.currentTimeMillis() - 59 * 60_000L);
        assertNull(shadowOf(AppHost.start()).getNextStartedActivity());

        saveSplashTime(System.currentTimeMillis() - 61 * 60_000L);
        assertEquals(ActSplashscreen.class.getName(),
                shadowOf(AppHost.start()).getNextStartedActivity().getComponent().getClassName());

        // A timestamp of 0 would make a splash due, so the null below comes from the missing
        // network alone.
        saveSplashTime(0);
        shadowOf(AppHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActMain offline = AppHost.start();
        assertNull(shadowOf(offline).getNextStartedActivity());
        assertEquals(View.GONE, offline.findViewById(R.id.main_wv_werbebanner).getVisibility());
    }

    private static void saveSplashTime(long millis) {
        // commit() writes synchronously, so the start that follows already reads the new
        // timestamp.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putLong(AppHost.app().getString(R.string.pref_splashscreen_timestamp), millis).commit();
    }

    private static String url(android.app.Activity activity, int id) {
        // The shadow WebView records the last URL passed to it.
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }
}
