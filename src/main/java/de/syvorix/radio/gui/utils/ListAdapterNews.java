/*
 * Adapter that shows news entries as rows with a title and, when an image address is present, a
 * thumbnail that Picasso loads asynchronously.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.api.model.TextNews;

import java.util.List;

public class ListAdapterNews extends BaseAdapter {
    Context mContext;
    List<TextNews> mNewsArray;

    public ListAdapterNews(Context context, List<TextNews> news) {
        mContext = context;
        // Keeps the given list itself rather than a copy, so row count and content follow that
        // list.
        mNewsArray = news;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // A recycled row reuses its ImageView, which is why both branches below set its
        // visibility.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_news, parent, false);
        }
        else {
            view = convertView;
        }

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.li_news_iv_thumbnail);
        TextView tvTitle = (TextView) view.findViewById(R.id.li_news_tv_title);

        final TextNews news = mNewsArray.get(position);

        // Kategoriebild
        if (!TextUtils.isEmpty(news.image)) {
            Picasso.with(mContext).load(news.image).into(ivThumbnail);
            ivThumbnail.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the thumbnail's space, so titles stay aligned
            // whether or not a row has an image.
            ivThumbnail.setVisibility(View.INVISIBLE);
        }

        // Nachrichten Titel
        tvTitle.setText(news.title);

        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position) {
        // Row ids are just positions, so they are not stable across changes to the list.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public TextNews getItem(int position) {
        // Returns the TextNews type, so callers get the entry without a cast.
        return mNewsArray.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    public int getCount() {
        return mNewsArray.size();
    }


}
