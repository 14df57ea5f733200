package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.data.FreierPunkt;

/**
 * Spinneradapter zum erstellen eines Spinners mit Icon in dem Titelleist.
 * 
 */
public class NavigationAdapter extends BaseAdapter {
    private Context mContext;
    private NavigationSpinnerItems items;

    /**
     * Konstruktor
     */
   public NavigationAdapter(Context context) {
       mContext = context;
       items = new NavigationSpinnerItems(context);
   }

    @Override
    public int getCount() {
        // Ohne Freierpunkt
        return TextUtils.isEmpty(FreierPunkt.text) ? items.getSpinnerSize() - 1 : items.getSpinnerSize();
    }

    @Override
    public Object getItem(int position) {
        return items.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused. Each call inflates a new row, so the bare View returned
        // below is never recycled into a text row.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.navigation_spinner_item, parent, false);
        final TextView textView = (TextView) itemView.findViewById(R.id.navigation_spinner_tv_item);
        // Icon setzen
        textView.setCompoundDrawablesWithIntrinsicBounds(items.getItem(position).getIcon(), null, null, null);
        // Text setzen
        textView.setText(items.getItem(position).getNavString());

        // Freier Punkt bearbeiten
        if (items.getItem(position).getNavString().equalsIgnoreCase(mContext.getString(R.string.nav_freierpunkt))) {
            // Wenn kein Freier Punkt bei der API abgespeichert wurde, dann leere View zurückgeben
            if (TextUtils.isEmpty(FreierPunkt.text)) {
                // A plain empty View takes the place of the row when no Freier Punkt text exists.
                itemView = new View(mContext);
            }
            else {
                // Replaces the default icon and label with the Freier Punkt values.
                textView.setCompoundDrawablesWithIntrinsicBounds(FreierPunkt.drawable, null, null, null);
                textView.setText(FreierPunkt.text);
            }
        }
        return itemView;
    }

    // Setzt die TextView des Spinner-Kopfes
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LayoutInflater inflaterHeader = LayoutInflater.from(mContext);
        final View headerView = inflaterHeader.inflate(R.layout.navigation_spinner_header, parent, false);
        // TextView for the Header
        TextView tv = (TextView) headerView.findViewById(R.id.navigation_spinner_tv_header);
        tv.setText(items.getItem(position).getNavString());

        // Freier Punkt bearbeiten
        if (items.getItem(position).getNavString().equalsIgnoreCase(mContext.getString(R.string.nav_freierpunkt))) {
            // Shows the Freier Punkt text in the header. When that text is empty, the header is
            // empty too.
            tv.setText(FreierPunkt.text);
        }

        return headerView;
    }

    /**
     * Return die Position eines Elements des Navigationsspinners
     *
     * @param navString String zu sucher nach Spinnerelement
     * @return position der gefundener Spinnerelement, der navString zugeordnet ist
     */
    public int getItemPostionByName(String navString) {
        // Looks the position up in the full item list, which includes the Freier Punkt entry.
        return items.getItemPostionByName(navString);
    }

}
