/*
 * Robolectric tests for ListAdapterStaus: each Stoerung icon code picks a drawable, and an unknown
 * or empty code shows no icon and leaves the image INVISIBLE. The second test reuses a row first
 * bound to a known code, checking that a recycled view does not keep the old icon.
 */
package de.syvorix.radio.gui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.syvorix.R;
import de.syvorix.radio.api.model.Stoerung;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterStausTest {
    /**
     * Builds one Stoerung per code, setting only its icon field.
     */
    private static List<Stoerung> staus(String... codes) {
        List<Stoerung> staus = new ArrayList<>();
        for (String code : codes) {
            staus.add(new Stoerung());
            staus.get(staus.size() - 1).icon = code;
        }
        return staus;
    }

    @Test
    public void iconFollowsTheCodeAndAnUnknownCodeShowsNone() {
        Context context = RuntimeEnvironment.getApplication();
        String[] codes = {"0", "1", "2", "11", "7"};
        // Each code is matched with an expected drawable; 0 stands for no drawable, as with the
        // unknown code "7".
        int[] icons = {R.drawable.verkehr_stau, R.drawable.verkehr_bau, R.drawable.verkehr_gesperrt, R.drawable.verkehr_gefahr, 0};
        List<Stoerung> staus = staus(codes);
        for (int i = 0; i < codes.length; i++) {
            View row = new ListAdapterStaus(context, staus).getView(i, null, new FrameLayout(context));
            ImageView icon = (ImageView) row.findViewById(R.id.li_stau_iv_thumbnail);
            // A missing drawable is read as 0, so it compares with the 0 entries.
            assertEquals(codes[i], icons[i], icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(codes[i], icons[i] == 0 ? View.INVISIBLE : View.VISIBLE, icon.getVisibility());
        }
    }

    @Test
    public void recycledRowShowsNoIconForAnUnknownOrEmptyCode() {
        Context context = RuntimeEnvironment.getApplication();
        List<Stoerung> staus = staus("0", "7", "");
        ListAdapterStaus adapter = new ListAdapterStaus(context, staus);
        for (int i = 1; i < staus.size(); i++) {
            // The row is first bound to code "0", which sets an icon, then reused for the unknown
            // or empty code, which must clear it.
            View row = adapter.getView(0, null, new FrameLayout(context));
            ImageView icon = (ImageView) adapter.getView(i, row, new FrameLayout(context)).findViewById(R.id.li_stau_iv_thumbnail);
            assertNull(staus.get(i).icon, icon.getDrawable());
            assertEquals(staus.get(i).icon, View.INVISIBLE, icon.getVisibility());
        }
    }
}
