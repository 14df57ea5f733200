/*
 * Adapter that shows playlist tracks as rows with cover, artist, title and time, shifting every
 * position by one so the list's first track never appears.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.syvorix.R;
import de.syvorix.radio.api.model.Track;

import java.util.List;

/**
 * Zeigt die Playlist ohne den ersten Track an.
 */
public class ListAdapterRadio extends BaseAdapter {
    Context mContext;
    List<Track> mTracks;

    public ListAdapterRadio(Context context, List<Track> tracks) {
        mContext = context;
        // Stores the list as given; the offset methods below assume it holds at least one track.
        mTracks = tracks;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_radio_playlist, parent, false);
        }
        else {
            view = convertView;
        }

        ImageView ivThumbnail = (ImageView) view.findViewById(R.id.li_radio_iv_cover);
        TextView tvArtist = (TextView) view.findViewById(R.id.li_radio_tv_artist);
        TextView tvSong = (TextView) view.findViewById(R.id.li_radio_tv_song);
        TextView tvTime = (TextView) view.findViewById(R.id.li_radio_tv_time);

        // Row positions map to list index position + 1. With 5 tracks, rows 0 to 3 show tracks 1
        // to 4.
        final Track track = mTracks.get(position + 1);

        // The cover is loaded on every call, also for a recycled row, so a reused row gets the
        // cover of its new track.
        Picasso.with(mContext).load(track.image).into(ivThumbnail);


        // Tracknamen
        tvArtist.setText(track.artist);
        tvSong.setText(track.title);
        tvTime.setText(track.time);

        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id equals the track's index in the list rather than the row position.
        return position + 1;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Track getItem(int position) {
        return mTracks.get(position + 1);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // One less than the list size, matching the skipped first track.
        return mTracks.size() - 1;
    }
}
