/*
 * Robolectric tests for the traffic screen: a ViewPager with three list pages (speed cameras,
 * jams, roadworks) and three buttons whose selected state follows the page. Feeds come from the
 * local test server, and the second test points syvorix.data at a temporary directory to make
 * feeds empty or broken. Static helpers find a page's ListView by its adapter type and build rows
 * straight from the wrapped adapter. FragMainTest-style navigation goes through click, which idles
 * after each tap, and open waits until the camera and jam lists have data.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.radio.data.FreierPunkt;
import de.syvorix.radio.gui.utils.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragVerkehrTest {
    /**
     * The empty-view text shown when a feed returns no entries.
     */
    private static final String NONE = "Aktuell keine Einträge";
    private ActMain activity;

    @Test
    public void verkehrListsCamerasJamsAndRoadworksAndButtonsFollowPages() {
        open();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.verkehr_pager);
        // The page index, then the selected flags of the camera, jam and roadworks buttons, as
        // built by selected.
        assertEquals("0 100", pager.getCurrentItem() + " " + selected());
        ListView blitzer = list(ListAdapterBlitzer.class);
        // Building the row through the adapter works whether or not that item is on screen.
        View row = row(blitzer, wrapped(blitzer).getCount() - 1); // posted reports come first
        assertEquals("Hohenwart|B 27|Blitzeranhänger Richtung Bergheim|05.01.2026 10:40|Mehmet", texts(row, R.id.li_blitzer_tv_ort,
                R.id.li_blitzer_tv_strasse, R.id.li_blitzer_tv_beschreibung, R.id.li_blitzer_tv_datum, R.id.li_blitzer_tv_name));

        click(R.id.verkehr_btn_stau);
        assertEquals("1 010", pager.getCurrentItem() + " " + selected());
        row = row(list(ListAdapterStaus.class), 0);
        assertEquals("A 7 - Stau|Lindenfeld-Nord - Kleinbrunn", texts(row, R.id.li_stau_tv_title, R.id.li_stau_tv_subtitle));

        click(R.id.verkehr_btn_baustellen);
        assertEquals("2 001", pager.getCurrentItem() + " " + selected());
        ListView baustellen = list(ListAdapterBaustellen.class);
        // The roadworks page merges two feeds, and five items means both have arrived.
        AppHost.idleUntil("both roadworks feeds", () -> wrapped(baustellen).getCount() == 5);
        assertEquals("Marktplatz Lindenfeld - Marktstraße|Wochenmarkt, Zufahrt nur für Anlieger|Vom 05.01.2026 bis 12.01.2026.",
                texts(row(baustellen, 0), R.id.title, R.id.description, R.id.info));
        // Rows from the second roadworks feed fill only the title.
        assertEquals("Fahrbahnerneuerung - B 27", texts(row(baustellen, 2), R.id.title));

        pager.setCurrentItem(0); // as a swipe does
        AppHost.idle(500);
        // Changing the page without a button tap still moves the selection back to the camera
        // button.
        assertEquals("100", selected());
    }

    @Test
    public void failedFeedShowsToastAndEmptyFeedsSayNoEntries() throws Exception {
        activity = AppHost.start();
        // Lets the start screen finish loading before the data directory changes.
        AppHost.idleUntil("the start screen's data", () -> !FreierPunkt.isEmpty());
        Path dir = Files.createTempDirectory("verkehr");
        // Empty arrays give the NONE text, while the non-JSON roadworks body makes that feed fail
        // and show the toast.
        Files.write(dir.resolve("tmcpro.json"), "[]".getBytes());
        Files.write(dir.resolve("lokale-meldungen.json"), "[]".getBytes());
        Files.write(dir.resolve("lokale-baustellen.json"), "<h1>502</h1>".getBytes());
        System.setProperty("syvorix.data", dir.toString());
        try {
            click(R.id.start_btn_nav_verkehr);
            click(R.id.verkehr_btn_stau);
            AppHost.idleUntil("no jams", () -> NONE.equals(emptyText(list(ListAdapterStaus.class))));
            click(R.id.verkehr_btn_baustellen);
            AppHost.idleUntil("no roadworks", () -> NONE.equals(emptyText(list(ListAdapterBaustellen.class))));
            AppHost.idleUntil("the toast", () -> activity.getString(R.string.dialog_internet_down).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Clearing the property in finally keeps the broken feeds from reaching other tests.
            System.clearProperty("syvorix.data");
        }
    }

    @Test
    public void resumeClearsTheSpeedCamerasShowsLoadingAndReloads() {
        open();
        ListView blitzer = list(ListAdapterBlitzer.class);
        int count = wrapped(blitzer).getCount();
        AppHost.activity.pause();
        // The adapter is captured between pause and resume to show that resume empties that same
        // adapter rather than swapping it.
        Adapter before = wrapped(blitzer);
        AppHost.activity.resume();
        assertEquals(0, before.getCount());
        assertEquals("Lade..", emptyText(blitzer));
        AppHost.idleUntil("the reloaded list", () -> wrapped(blitzer).getCount() == count);
    }

    @Test
    public void tapOnAJamShowsThenHidesItsDescription() {
        open();
        click(R.id.verkehr_btn_stau);
        ListView stau = list(ListAdapterStaus.class);
        // Skips the header views to reach the first jam row.
        View row = stau.getChildAt(stau.getHeaderViewsCount());
        View description = row.findViewById(R.id.li_stau_tv_description);
        assertEquals(View.GONE, description.getVisibility());
        // Each tap toggles the description, so two taps return it to GONE.
        stau.performItemClick(row, stau.getPositionForView(row), 0);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals("5 km Stau nach einem Unfall, Zeitverlust etwa 20 Minuten", texts(row, R.id.li_stau_tv_description));
        stau.performItemClick(row, stau.getPositionForView(row), 0);
        assertEquals(View.GONE, description.getVisibility());
    }

    private void open() {
        activity = AppHost.start();
        click(R.id.start_btn_nav_verkehr);
        // Both lists must hold items; the roadworks list is not waited for here.
        AppHost.idleUntil("the lists", () -> wrapped(list(ListAdapterBlitzer.class)).getCount() > 0
                && wrapped(list(ListAdapterStaus.class)).getCount() > 0);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Every tap idles 500 ms so the page switch and any loads it starts can settle.
        AppHost.idle(500);
    }

    private String selected() {
        // Three characters of 1 or 0 in button order, such as "010" when the jam page is shown.
        String s = "";
        for (int id : new int[] {R.id.verkehr_btn_blitzer, R.id.verkehr_btn_stau, R.id.verkehr_btn_baustellen}) {
            s += activity.findViewById(id).isSelected() ? "1" : "0";
        }
        return s;
    }

    private ListView list(Class<?> type) {
        return list(activity, type);
    }

    /** The list on the attached pager page whose adapter has the type, else null. */
    static ListView list(Activity activity, Class<?> type) {
        // Only attached pages are children of the pager, so a page that is not attached yields
        // null.
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.verkehr_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each page holds a PullToRefreshListView under android.R.id.list.
            ListView lv = ((PullToRefreshListView) pager.getChildAt(i).findViewById(android.R.id.list)).getRefreshableView();
            if (type.isInstance(wrapped(lv))) {
                return lv;
            }
        }
        return null;
    }

    static Adapter wrapped(ListView lv) {
        // The ListView has header views, so its adapter is a HeaderViewListAdapter and the test's
        // own adapter is inside it.
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    static View row(ListView lv, int i) {
        return wrapped(lv).getView(i, null, lv);
    }

    static String texts(View v, int... ids) {
        // Joins the texts with "|"; with no ids it returns null.
        String s = null;
        for (int id : ids) {
            s = (s == null ? "" : s + "|") + ((TextView) v.findViewById(id)).getText();
        }
        return s;
    }

    private static String emptyText(ListView lv) {
        // Null-safe because idleUntil may poll before the page or its empty view exists.
        return lv == null || lv.getEmptyView() == null ? null : ((TextView) lv.getEmptyView()).getText().toString();
    }
}
