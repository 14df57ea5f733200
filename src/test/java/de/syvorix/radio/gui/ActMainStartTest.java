/*
 * A launch from the launcher shows FragStart with its four navigation buttons and binds a
 * StreamService. After pause, stop and destroy, the shadow application must list exactly one
 * unbound service connection, which shows the binding is released when the activity closes.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import de.syvorix.R;
import de.syvorix.radio.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActMainStartTest {

    @Test
    public void launcherStartShowsStartScreenWithItsButtonsAndClosingUnbindsTheService() {
        ActMain activity = AppHost.start();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof FragStart);
        assertEquals("Radio", ((Button) activity.findViewById(R.id.start_btn_nav_radio)).getText().toString());
        assertEquals("Verkehr", ((Button) activity.findViewById(R.id.start_btn_nav_verkehr)).getText().toString());
        assertEquals("Nachrichten", ((Button) activity.findViewById(R.id.start_btn_nav_nachrichten)).getText().toString());
        assertEquals("Kontakt", ((Button) activity.findViewById(R.id.start_btn_nav_kontakt)).getText().toString());
        assertNotNull("StreamService is bound", activity.getStreamService());

        AppHost.activity.pause().stop().destroy();
        // Exactly one unbound connection: the binding made by this single activity start.
        assertEquals("unbound when the app closes", 1, shadowOf(AppHost.app()).getUnboundServiceConnections().size());
    }
}
