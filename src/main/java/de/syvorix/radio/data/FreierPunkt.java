package de.syvorix.radio.data;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * Static holder of the "Freier Punkt" entry (link, text, icon address and the loaded icon),
 * filled by PagerAdapterDashboard.
 */
public class FreierPunkt {
    public static String link;
    public static String text;
    public static String icon;
    public static Drawable drawable;

    /**
     * True until both text and link are loaded.
     */
    public static boolean isEmpty() {
        return TextUtils.isEmpty(text) || TextUtils.isEmpty(link);
    }
}
