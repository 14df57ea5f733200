/*
 * Builds the fixed, ordered list of navigation entries and answers questions about it: the entry
 * at a position, the visible count, and the position for a label. The list and the cached count
 * are static, so all instances share them, and each new construction replaces the list for every
 * holder. Construct at least once before calling any other method, since they all read the static
 * list.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;

import de.syvorix.radio.gui.FragFreierpunkt;
import de.syvorix.radio.gui.FragImpressum;
import de.syvorix.radio.gui.FragKontakt;
import de.syvorix.radio.gui.FragNews;
import de.syvorix.radio.gui.FragRadio;
import de.syvorix.radio.gui.FragSparbox;
import de.syvorix.radio.gui.FragStart;
import de.syvorix.radio.gui.FragVeranstaltungen;
import de.syvorix.radio.gui.FragVerkehr;
import de.syvorix.radio.gui.FragWecker;

import java.util.ArrayList;

public class NavigationSpinnerItems {

    private static ArrayList<NavigationSpinnerItem> items;
    /**
     * -1 means not yet counted. Once set, the count is kept, even if a later construction rebuilds
     * the list.
     */
    private static int spinnerSize = -1;

    public NavigationSpinnerItems(Context context){
        items = new ArrayList<NavigationSpinnerItem>();

        // The order of these additions defines the positions used by getItem and
        // getItemPostionByName. Only the last entry is hidden.
        items.add(new NavigationSpinnerItem(context, "nav_start", new FragStart(), false));
        items.add(new NavigationSpinnerItem(context, "nav_radio", new FragRadio(), false));
        items.add(new NavigationSpinnerItem(context, "nav_verkehr", new FragVerkehr(), false));
        items.add(new NavigationSpinnerItem(context, "nav_sparbox", new FragSparbox(), false));
        items.add(new NavigationSpinnerItem(context, "nav_nachrichten", new FragNews(), false));
        items.add(new NavigationSpinnerItem(context, "nav_veranstaltungen", new FragVeranstaltungen(), false));
        items.add(new NavigationSpinnerItem(context, "nav_wecker", new FragWecker(), false));
        items.add(new NavigationSpinnerItem(context, "nav_kontakt", new FragKontakt(), false));
        items.add(new NavigationSpinnerItem(context, "nav_freierpunkt", new FragFreierpunkt(), false));
        items.add(new NavigationSpinnerItem(context, "nav_impressum", new FragImpressum(), true));
    }

    public NavigationSpinnerItem getItem(int position){
        return items.get(position);
    }

    public int getSpinnerSize(){

        // Counts entries whose hidden flag is false. With the list above, that is 9 of the 10
        // entries.
        if(spinnerSize == -1){
            spinnerSize = 0;
            for(NavigationSpinnerItem item : items){
                if(!item.isHidden())
                    spinnerSize++;
            }
        }
        return spinnerSize;
    }

    /**
     * Compares against each entry's resource label, not its resource name, and ignores case.
     * Returns the index of the first match, or -1 when none matches or the list is empty.
     */
    public int getItemPostionByName(String navString){
        int retVal = -1;

        for(NavigationSpinnerItem item : items){
            if(item.getNavString().equalsIgnoreCase(navString)){
                retVal = items.indexOf(item);
                break;
            }
        }

        return retVal;
    }
}
