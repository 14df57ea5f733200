/*
 * Drives the report form ActBlitzerMelden under Robolectric. A Google account and a last known GPS
 * fix prefill its fields, and a replaced Geocoder returns a fixed address once a latch opens. The
 * form posts to the stub server on AppHost.PORT, and ActMain's list shows the new report
 * afterwards. The Geocoder shadow's static fields are set by atLocation before the form is built.
 * Row and text helpers come from FragVerkehrTest.
 */
package de.syvorix.radio.gui;

import static de.syvorix.radio.gui.FragVerkehrTest.list;
import static de.syvorix.radio.gui.FragVerkehrTest.row;
import static de.syvorix.radio.gui.FragVerkehrTest.texts;
import static de.syvorix.radio.gui.FragVerkehrTest.wrapped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.content.Context;
import android.content.Intent;
import android.location.*;
import android.os.Looper;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.gui.utils.ListAdapterBlitzer;
import de.syvorix.stubs.SyvorixServer;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActBlitzerMeldenTest.GeocoderShadow.class)
public class ActBlitzerMeldenTest {
    /**
     * Fields the form fills by itself, in the order text joins them with "|".
     */
    private static final int[] PREFILLED = {R.id.name, R.id.ort, R.id.strasse};
    private ActBlitzerMelden act;

    // Robolectric's Geocoder shadow answers per instance, and the app makes its own.
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        static List<Address> addresses;
        static CountDownLatch gate;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws InterruptedException {
            // Blocks the lookup thread until the test opens the latch, so the test decides when
            // the address arrives.
            gate.await();
            return addresses;
        }
    }

    @Test
    public void reportIsPrefilledSentAndShownOnTheBlitzerPage() {
        shadowOf(AccountManager.get(AppHost.app())).addAccount(new Account("max.muster@gmail.com", "com.google"));
        // An already open latch: the address comes back as soon as the form asks.
        atLocation(new CountDownLatch(0));
        ActMain main = AppHost.start();
        main.findViewById(R.id.start_btn_nav_verkehr).performClick();
        AppHost.idle(500);
        main.findViewById(R.id.btn_blitzer_melden).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActBlitzerMelden.class.getName(), intent.getComponent().getClassName());
        // Pauses ActMain as Android does when another activity covers it; the check after resume
        // waits for the new report there.
        AppHost.activity.pause();
        open(intent);
        AppHost.idleUntil("the address", () -> text(R.id.strasse).length() > 0);
        assertEquals("max.muster|Bergheim|Auestraße", text(PREFILLED));
        Spinner direction = (Spinner) act.findViewById(R.id.direction);
        assertEquals("3 Beide Richtungen", direction.getCount() + " " + direction.getItemAtPosition(0));
        type(R.id.beschreibung, "Laser an der Brücke");
        act.findViewById(R.id.senden).performClick();
        AppHost.idleUntil("the toast", () -> act.getString(R.string.blitzer_melden_erfolgreich).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(act.isFinishing());

        AppHost.activity.resume();
        ListView list = list(main, ListAdapterBlitzer.class);
        AppHost.idleUntil("the report on top", () -> wrapped(list).getCount() > 0 && texts(row(list, 0), R.id.li_blitzer_tv_ort,
                R.id.li_blitzer_tv_strasse, R.id.li_blitzer_tv_beschreibung, R.id.li_blitzer_tv_name)
                .equals("Bergheim|Auestraße|Laser an der Brücke|max.muster"));
    }

    @Test
    public void addressArrivingAfterTypingDoesNotOverwriteIt() throws Exception {
        CountDownLatch lookup = new CountDownLatch(1);
        atLocation(lookup);
        open(null);
        type(R.id.ort, "Hohenwart");
        shadowOf(Looper.getMainLooper()).idle();
        lookup.countDown();
        // Waits up to about ten seconds (2000 × 5 ms) for the lookup thread to post its answer,
        // which makes the main looper no longer idle.
        for (int i = 0; shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            assertTrue("the address arrives", i < 2000);
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hohenwart|", text(R.id.ort, R.id.strasse));
    }

    @Test
    public void noAccountNoLocationLeaveFieldsEmptyAFailedSendKeepsTheFormAndSendPostsJson() throws Exception {
        HttpServer server = SyvorixServer.start(AppHost.PORT);
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        AtomicInteger answer = new AtomicInteger(0); // none, then 500, then 200
        server.createContext("/mobil/blitzer-melden.php", ex -> {
            // Closing without response headers ends the exchange with no HTTP status, so the app
            // sees a failed connection.
            if (answer.get() == 0) {
                ex.close();
                return;
            } else if (answer.get() == 500) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
                return;
            }
            posts.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        try {
            open(null);
            AppHost.idle(500);
            // Without an account or a last known location, nothing is prefilled.
            assertEquals("||", text(PREFILLED));
            type(R.id.name, "Anna");
            type(R.id.ort, "Lindenfeld");
            type(R.id.strasse, "Schulstraße");
            type(R.id.beschreibung, "Mobil");
            ((Spinner) act.findViewById(R.id.direction)).setSelection(2);
            act.findViewById(R.id.senden).performClick();
            String error = act.getString(R.string.dialog_internet_down);
            // The first round checks the dropped connection and sets 500 for the next click. The
            // second checks the 500 failure and sets 200. Each failure must show the error toast,
            // close the progress dialog and leave the form open, so three clicks reach the server.
            for (int status : new int[] {500, 200}) {
                AppHost.idleUntil("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertFalse(act.isFinishing());
                ShadowToast.reset();
                answer.set(status);
                act.findViewById(R.id.senden).performClick();
            }
            // Only the body of the answered 200 request is queued, and it must parse as JSON.
            JSONObject json = new JSONObject(posts.poll(10, TimeUnit.SECONDS));
            String fields = "";
            for (String key : "station detector city street details addinfo".split(" ")) {
                fields += json.get(key) + " ";
            }
            // station is the fixed syvorix, detector the typed name, then city, street, details
            // and the direction code, each followed by a space.
            assertEquals("syvorix Anna Lindenfeld Schulstraße Mobil 3 ", fields);
            String start = json.getString("start");
            // start must parse as dd.MM.yyyy HH:mm and lie within two minutes of now, that is, the
            // send time.
            assertTrue(start, Math.abs(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(start).getTime() - System.currentTimeMillis()) < 120_000);
            AppHost.idleUntil("the form closing", act::isFinishing);
        } finally {
            // Removes the handler so later tests start from the stub server without it.
            server.removeContext("/mobil/blitzer-melden.php");
        }
    }

    private void open(Intent intent) {
        // With a null intent, Robolectric supplies a default one, as when the form is opened
        // directly.
        act = Robolectric.buildActivity(ActBlitzerMelden.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((TextView) act.findViewById(id)).setText(text);
    }

    private String text(int... ids) {
        return texts(act.getWindow().getDecorView(), ids);
    }

    private static void atLocation(CountDownLatch lookup) {
        // The GPS fix keeps its default coordinates; the Geocoder shadow ignores them and returns
        // the address set below.
        shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        Address address = new Address(null);
        address.setThoroughfare("Auestraße");
        address.setLocality("Bergheim");
        GeocoderShadow.addresses = Collections.singletonList(address);
        GeocoderShadow.gate = lookup;
    }
}
