/*
 * Robolectric tests for how ActMain handles push and registration events, whether they arrive as
 * extras on the launch intent, as extras on a new intent, or as broadcasts. Each test checks which
 * fragment fills the main container and which toast appears. The tests also check that an event is
 * handled once and not again on a later resume. The activity must drop a handled extra from its
 * own intent for that to hold.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.*;

import android.content.Intent;

import de.syvorix.R;
import de.syvorix.radio.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActMainPushTest {

    /**
     * Returns whatever fragment fills the main container, so the tests can tell the screen by its
     * type.
     */
    static Object screen(ActMain activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /**
     * Builds an explicit ActMain intent whose extra key names the event; the assertions here
     * depend only on the key, not on the value "x".
     */
    static Intent push(ActMain activity, String extra) {
        return new Intent(activity, ActMain.class).putExtra(extra, "x");
    }

    @Test
    public void pushOpensTheNewsOnceAndAPushWhileOpenIsShown() {
        ActMain activity = AppHost.start(AppHost.launcherIntent().putExtra("PUSH_RECEIVE_EVENT", "Stau"));
        assertTrue(screen(activity) instanceof FragNews);
        assertEquals("push message is Stau", ShadowToast.getTextOfLatestToast());
        // Back from the news, then pause and resume: landing on FragStart shows the launch extra
        // was consumed rather than handled again.
        activity.onBackPressed();
        AppHost.activity.pause().resume();
        AppHost.idle(0);
        assertTrue("not repeated on resume", screen(activity) instanceof FragStart);

        // Delivered to the running activity; the extra must be gone from getIntent() afterwards,
        // or a later resume could replay it.
        AppHost.activity.pause().newIntent(push(activity, "PUSH_RECEIVE_EVENT")).resume();
        AppHost.idle(0);
        assertTrue(screen(activity) instanceof FragNews);
        assertFalse(activity.getIntent().hasExtra("PUSH_RECEIVE_EVENT"));

        // The payload travels under pw_data_json_string and the broadcast requires the given
        // permission; the toast quotes the payload.
        activity.sendBroadcast(new Intent("de.syvorix.action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", "Blitzer"),
                "de.syvorix.permission.C2D_MESSAGE");
        AppHost.idle(0);
        assertEquals("push message is Blitzer", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkMessageShowsEachRegistrationEventOnce() {
        ActMain activity = AppHost.start();
        String[][] events = {{"REGISTER_EVENT", "register"}, {"UNREGISTER_EVENT", "unregister"},
                {"REGISTER_ERROR_EVENT", "register error"}, {"UNREGISTER_ERROR_EVENT", "unregister error"}};
        for (String[] event : events) {
            // The count taken before each event lets the check below prove exactly one toast
            // across pause, newIntent and resume.
            int toasts = ShadowToast.shownToastCount();
            AppHost.activity.pause().newIntent(push(activity, event[0])).resume();
            assertEquals(event[1], ShadowToast.getTextOfLatestToast());
            assertEquals("once, not again on resume", toasts + 1, ShadowToast.shownToastCount());
            assertFalse(activity.getIntent().hasExtra(event[0]));
        }
        // A registration error sent by broadcast, with no permission, must toast the same text as
        // the matching intent extra.
        activity.sendBroadcast(new Intent("de.syvorix.com.pushwoosh.REGISTER_BROAD_CAST_ACTION").putExtra("REGISTER_ERROR_EVENT", "x"));
        AppHost.idle(0);
        assertEquals("register error", ShadowToast.getTextOfLatestToast());
    }
}
