/*
 * Binds a list of Blitzer entries to a ListView. getView reuses a recycled row when one is given,
 * otherwise inflates list_item_blitzer, then copies five fields of the entry at that position into
 * the row. The list is shared with the caller, so count and items follow it. A change made
 * elsewhere shows only after notifyDataSetChanged, which clear calls itself.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.api.model.Blitzer;

import java.util.List;

/**
 * Adapter for speed camera entries: place, street, description, date and reporter.
 */
public class ListAdapterBlitzer extends BaseAdapter {
    List<Blitzer> mBlitzer;
    Context mContext;

    public ListAdapterBlitzer(Context context, List<Blitzer> blitzer) {
        mContext = context;
        // Keeps the caller's list, not a copy, so clear() empties that list too.
        mBlitzer = blitzer;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // A recycled row still holds the previous entry's texts, which is why all five fields are
        // set again below on every call.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_blitzer, parent, false);
        }
        else {
            view = convertView;
        }

        TextView tvOrt = (TextView) view.findViewById(R.id.li_blitzer_tv_ort);
        TextView tvStrasse = (TextView) view.findViewById(R.id.li_blitzer_tv_strasse);
        TextView tvBeschreibung = (TextView) view.findViewById(R.id.li_blitzer_tv_beschreibung);
        TextView tvDatum = (TextView) view.findViewById(R.id.li_blitzer_tv_datum);
        TextView tvName = (TextView) view.findViewById(R.id.li_blitzer_tv_name);

        // Throws IndexOutOfBoundsException if the shared list shrank and the ListView was not yet
        // told through notifyDataSetChanged.
        final Blitzer blitzer = mBlitzer.get(position);

        tvOrt.setText(blitzer.ort);
        tvStrasse.setText(blitzer.strasse);
        tvBeschreibung.setText(blitzer.beschreibung);
        tvDatum.setText(blitzer.datum);
        tvName.setText(blitzer.name);

        return view;
    }

    /**
     * Empties the list and refreshes the view.
     */
    public void clear() {
        mBlitzer.clear();
        notifyDataSetChanged();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes when entries before it are
        // removed.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position) {
        return mBlitzer.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return mBlitzer.size();
    }


}
