/*
 * Holds one navigation entry: a resource name, the fragment it opens and a hidden flag. It also
 * holds a label and an icon, both looked up once in the constructor by using that same name as a
 * string and as a drawable resource name. The getters only read these values, and nothing changes
 * them after construction.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

public class NavigationSpinnerItem {

    private String name;
    private String navString;
    private Fragment fragment;
    private Drawable icon;
    private boolean hidden;

    public NavigationSpinnerItem(Context context, String name, Fragment fragment, boolean hidden){
        this.name           = name;
        this.fragment       = fragment;
        this.hidden         = hidden;

        // The name must exist both as a string resource and as a drawable resource. getIdentifier
        // returns 0 when nothing matches, and the lookup with 0 then throws.
        this.navString      = context.getResources().getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
        this.icon           = context.getResources().getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }

    public String getName() {
        return name;
    }
    public String getNavString() {
        return navString;
    }
    public Fragment getFragment() {
        return fragment;
    }
    public Drawable getIcon(){
        return icon;
    }
    public boolean isHidden(){
        return hidden;
    }
}
