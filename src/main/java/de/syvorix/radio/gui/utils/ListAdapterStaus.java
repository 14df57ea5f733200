package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.api.model.Stoerung;

import java.util.List;

/**
 * Adapter for traffic jam entries, with an icon chosen from the entry's icon code.
 */
public class ListAdapterStaus extends BaseAdapter {
    List<Stoerung> mStaus;
    Context mContext;

    public ListAdapterStaus(Context context, List<Stoerung> staus) {
        mContext = context;
        // Keeps the caller's list, not a copy.
        mStaus = staus;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_stau, parent, false);
        }
        else {
            view = convertView;
        }

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.li_stau_iv_thumbnail);
        TextView tvTitle = (TextView) view.findViewById(R.id.li_stau_tv_title);
        TextView tvSubtitle = (TextView) view.findViewById(R.id.li_stau_tv_subtitle);
        TextView tvDescription = (TextView) view.findViewById(R.id.li_stau_tv_description);

        final Stoerung stau = mStaus.get(position);

        // Grafik von Auswahl der jeweilige Icon. An empty or unknown code shows no icon, as the
        // layout starts it, also in a recycled row.
        ivThumbnail.setImageDrawable(null);
        ivThumbnail.setVisibility(View.INVISIBLE);
        if (!TextUtils.isEmpty(stau.icon)) {
            // Only codes 0, 1, 2 and 11 map to a drawable. Any other code leaves resId at 0.
            int resId = 0;

            // Whole-string comparison, so "00" or " 0" match no icon.
            if ("0".equalsIgnoreCase(stau.icon)) resId = R.drawable.verkehr_stau;
            else if ("1".equalsIgnoreCase(stau.icon)) resId = R.drawable.verkehr_bau;
            else if ("2".equalsIgnoreCase(stau.icon)) resId = R.drawable.verkehr_gesperrt;
            else if ("11".equalsIgnoreCase(stau.icon)) resId = R.drawable.verkehr_gefahr;

            // Only a known code shows an image.
            if (resId > 0) {
                final Drawable drawable = mContext.getResources().getDrawable(resId);
                ivThumbnail.setImageDrawable(drawable);
                ivThumbnail.setVisibility(View.VISIBLE);
            }
        }

        // The title reads "street - category". The entry title goes to the subtitle line.
        tvTitle.setText(String.format("%s - %s", stau.strasse, stau.category));
        tvSubtitle.setText(stau.title);
        // Set even though the view is hidden below.
        tvDescription.setText(stau.subtitle);
        // nur für Baustellen
        tvDescription.setVisibility(View.GONE);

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
        return mStaus.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return mStaus.size();
    }


}
