/*
 * Adapter that shows traffic disturbances in one list, giving each entry its title with street,
 * its subtitle and a from-to date range.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.api.model.Stoerung;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListAdapterBaustellen extends BaseAdapter {
    List<Stoerung> mBaustellen;
    Context mContext;
    /**
     * One formatter is shared by every getView call; it uses the device's default locale and time
     * zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    public ListAdapterBaustellen(Context context, List<Stoerung> lokales, List<Stoerung> baustellen) {
        mContext = context;
        // Copies both lists into a new one, local entries first. With 2 local and 3 roadworks
        // entries there are 5 rows, and row 2 is the first roadworks entry. Later changes to the
        // passed lists do not reach the adapter.
        mBaustellen = new ArrayList<Stoerung>();
        mBaustellen.addAll(lokales);
        mBaustellen.addAll(baustellen);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Recycles convertView when the list offers one and inflates only for new rows.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_baustellen, parent, false);
        }
        else {
            view = convertView;
        }

        TextView tvTitle = (TextView) view.findViewById(R.id.title);
        TextView tvDescription = (TextView) view.findViewById(R.id.description);
        TextView tvInfo = (TextView) view.findViewById(R.id.info);

        final Stoerung baustelle = mBaustellen.get(position);

        tvTitle.setText(String.format("%s - %s", baustelle.title, baustelle.strasse));
        tvDescription.setText(baustelle.subtitle);

        // Zeitstempel in Sekunden, Date erwartet Millisekunden
        String from = sdf.format(new Date(Long.parseLong(baustelle.from) * 1000));
        // parseLong returns long, so the multiplication by 1000 is done in long and does not
        // overflow int. A non-numeric or null field throws during parsing.
        String till = sdf.format(new Date(Long.parseLong(baustelle.till) * 1000));
        tvInfo.setText(String.format("Vom %s bis %s.", from, till));

        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return mBaustellen.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return mBaustellen.size();
    }


}
