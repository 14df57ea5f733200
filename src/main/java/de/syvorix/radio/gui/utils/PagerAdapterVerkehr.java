/*
 * Feeds a ViewPager with three fixed pages: speed cameras at position 0, traffic jams at 1 and
 * road works at 2. Each page is a pull-to-refresh list filled from the API. The constructor
 * inflates the pages, wires their adapters and refresh listeners, and starts the first load of
 * every list. Each callback then replaces its list field, builds a fresh adapter and ends the
 * refresh spinner. The road-works page combines two results, and whichever of its two callbacks
 * arrives later shows both. reloadBlitzer lets a caller empty the camera list and fetch it again.
 */
package de.syvorix.radio.gui.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.syvorix.R;
import de.syvorix.radio.api.SyvorixApi;
import de.syvorix.radio.api.model.Blitzer;
import de.syvorix.radio.api.model.Stoerung;
import de.syvorix.radio.gui.ActBlitzerMelden;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PagerAdapterVerkehr extends PagerAdapter {

    /**
     * The order of the adds below fixes the page positions, because instantiateItem uses the
     * position directly as an index into this list.
     */
    private ArrayList<View> mViews = new ArrayList<View>();
    /**
     * These lists start empty and are replaced by the callbacks, not filled in place, so each
     * adapter built in the constructor only ever holds these first empty lists.
     */
    private List<Stoerung> mStaus = new ArrayList<Stoerung>();
    /**
     * mBaustellen1 receives the lokalesCallback result and mBaustellen2 the baustellenCallback
     * result, and every ListAdapterBaustellen gets them in that order.
     */
    private List<Stoerung> mBaustellen1 = new ArrayList<Stoerung>();
    private List<Stoerung> mBaustellen2 = new ArrayList<Stoerung>();
    private List<Blitzer> mBlitzer = new ArrayList<Blitzer>();

    private Context mContext;
    private PullToRefreshListView mListviewBlitzer;
    private ListAdapterBlitzer mListAdapterBlitzer;
    private PullToRefreshListView mListviewStau;
    private ListAdapterStaus mListAdapterStau;
    private PullToRefreshListView mListviewBaustellen;
    private ListAdapterBaustellen mListAdapterBaustellen;
    private SyvorixApi api;

    /**
     * The context comes from the inflater and is reused for the adapters, the toasts, the loading
     * and empty texts, and starting the report activity.
     */
    public PagerAdapterVerkehr(LayoutInflater inflater, SyvorixApi api) {
        this.api = api;
        mContext = inflater.getContext();

        // The pages are inflated without a parent because the pager attaches them itself in
        // instantiateItem.
        View viewStau = inflater.inflate(R.layout.view_list, null);
        View viewBlitzer = inflater.inflate(R.layout.view_list_blitzer, null);
        View viewBaustellen = inflater.inflate(R.layout.view_list, null);

        mViews.add(viewBlitzer);
        mViews.add(viewStau);
        mViews.add(viewBaustellen);

        mListviewBlitzer = (PullToRefreshListView) viewBlitzer.findViewById(android.R.id.list);
        mListviewBlitzer.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);

        ListView actualListViewBlitzer = mListviewBlitzer.getRefreshableView();

        mListAdapterBlitzer = new ListAdapterBlitzer(mContext, mBlitzer);
        actualListViewBlitzer.setAdapter(mListAdapterBlitzer);

        mListviewBlitzer.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The callback fields are set by their initializers before this constructor body
                // runs, so they are non-null both here and in the initial loads below.
                PagerAdapterVerkehr.this.api.getBlitzer(blitzerCallback);
            }
        });

        Button blitzerBtn = (Button) viewBlitzer.findViewById(R.id.btn_blitzer_melden);
        blitzerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the screen for reporting a camera; the camera list is not refreshed from
                // here.
                mContext.startActivity(new Intent(mContext, ActBlitzerMelden.class));

            }
        });

        mListviewStau = (PullToRefreshListView) viewStau.findViewById(android.R.id.list);
        mListviewStau.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);

        ListView actualListViewStau = mListviewStau.getRefreshableView();

        mListAdapterStau = new ListAdapterStaus(mContext, mStaus);
        actualListViewStau.setAdapter(mListAdapterStau);

        mListviewStau.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                PagerAdapterVerkehr.this.api.getStau(stauCallback);
            }
        });

        mListviewStau.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped row's description, so repeated taps alternate between VISIBLE
                // and GONE; a description in any other state counts as hidden and becomes VISIBLE.
                View description = view.findViewById(R.id.li_stau_tv_description);

                if (description.getVisibility() != View.VISIBLE){
                    description.setVisibility(View.VISIBLE);
                } else {
                    description.setVisibility(View.GONE);
                }


            }
        });

        mListviewBaustellen = (PullToRefreshListView) viewBaustellen.findViewById(android.R.id.list);
        mListviewBaustellen.setMode(PullToRefreshBase.Mode.MANUAL_REFRESH_ONLY);

        ListView actualListViewBaustellen = mListviewBaustellen.getRefreshableView();

        mListAdapterBaustellen = new ListAdapterBaustellen(mContext, mBaustellen1, mBaustellen2);
        actualListViewBaustellen.setAdapter(mListAdapterBaustellen);

        mListviewBaustellen.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(mContext, System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Road works come from two requests, so a pull refreshes both, and each callback
                // stops the spinner on its own.
                PagerAdapterVerkehr.this.api.getBaustellen(baustellenCallback);
                // Lokales
                PagerAdapterVerkehr.this.api.getLokales(lokalesCallback);
            }
        });


        // The lists were just created empty, so this check and the two below always pass in the
        // constructor: every page starts its load and shows "Lade.." until its callback installs a
        // new adapter or an empty-result text.
        if (mBlitzer.size() == 0){
            api.getBlitzer(blitzerCallback);
            TextView tv = new TextView(mContext);
            tv.setText("Lade..");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
            mListviewBlitzer.setEmptyView(tv);
        }

        if (mStaus.size() == 0){
            api.getStau(stauCallback);
            TextView tv = new TextView(mContext);
            tv.setText("Lade..");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
            mListviewStau.setEmptyView(tv);
        }

        // With "||" the road-works page reloads when either half is empty, and it always sends
        // both requests.
        if (mBaustellen1.size() == 0 || mBaustellen2.size() == 0){
            api.getBaustellen(baustellenCallback);
            api.getLokales(lokalesCallback);
            TextView tv = new TextView(mContext);
            tv.setText("Lade..");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
            mListviewBaustellen.setEmptyView(tv);
        }
    }

    private Callback<List<Stoerung>> stauCallback = new Callback<List<Stoerung>>() {
        @Override
        public void success(List<Stoerung> stau, Response response) {
            // The old adapter still wraps the previous list object, which is why a new adapter is
            // built around the received one.
            mStaus = stau;

            mListAdapterStau = new ListAdapterStaus(mContext, mStaus);
            mListviewStau.setAdapter(mListAdapterStau);
            mListviewStau.onRefreshComplete();

            // An empty result swaps the loading text for a "no entries" message. On failure a toast
            // is shown, the refresh ends and the list is not changed.
            if (mStaus.size() == 0){
                TextView tv = new TextView(mContext);
                tv.setText("Aktuell keine Einträge");
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(16);
                mListviewStau.setEmptyView(tv);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            Toast.makeText(mContext, mContext.getString(R.string.dialog_internet_down), Toast.LENGTH_LONG).show();
            mListviewStau.onRefreshComplete();
        }
    };

    private Callback<List<Stoerung>> lokalesCallback = new Callback<List<Stoerung>>() {
        @Override
        public void success(List<Stoerung> lokales, Response response) {
            // The local result goes into the first half, and the adapter is rebuilt with whatever
            // road-works result is already stored in the second half.
            mBaustellen1 = lokales;

            mListAdapterBaustellen = new ListAdapterBaustellen(mContext, mBaustellen1, mBaustellen2);
            mListviewBaustellen.setAdapter(mListAdapterBaustellen);
            // Whichever of the two road-works callbacks returns first ends the refresh, so the
            // spinner can stop before the other half arrives.
            mListviewBaustellen.onRefreshComplete();

            // The "no entries" text needs both halves empty. For example, if the local result has
            // 0 items while road works have not yet arrived, the stored half is still the empty
            // initial list and the text is set. If road works then return 3 items,
            // baustellenCallback installs an adapter holding them.
            if (mBaustellen1.size() == 0 && mBaustellen2.size() == 0 ){
                TextView tv = new TextView(mContext);
                tv.setText("Aktuell keine Einträge");
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(16);
                mListviewBaustellen.setEmptyView(tv);
            }

        }

        @Override
        public void failure(RetrofitError error) {
            Toast.makeText(mContext, mContext.getString(R.string.dialog_internet_down), Toast.LENGTH_LONG).show();
            // A failure only ends the refresh; the other half and the current adapter stay as they
            // were.
            mListviewBaustellen.onRefreshComplete();
        }
    };

    private Callback<List<Stoerung>> baustellenCallback = new Callback<List<Stoerung>>() {
        @Override
        public void success(List<Stoerung> baustellen, Response response) {
            // This mirrors lokalesCallback, only storing into the second half; both run the same
            // rebuild and empty check, so neither one depends on the other's order.
            mBaustellen2 = baustellen;

            mListAdapterBaustellen = new ListAdapterBaustellen(mContext, mBaustellen1, mBaustellen2);
            mListviewBaustellen.setAdapter(mListAdapterBaustellen);
            mListviewBaustellen.onRefreshComplete();

            if (mBaustellen1.size() == 0 && mBaustellen2.size() == 0 ){
                TextView tv = new TextView(mContext);
                tv.setText("Aktuell keine Einträge");
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(16);
                mListviewBaustellen.setEmptyView(tv);
            }

        }

        @Override
        public void failure(RetrofitError error) {
            Toast.makeText(mContext, mContext.getString(R.string.dialog_internet_down), Toast.LENGTH_LONG).show();
            mListviewBaustellen.onRefreshComplete();
        }
    };

    private Callback<List<Blitzer>> blitzerCallback = new Callback<List<Blitzer>>() {
        @Override
        public void success(List<Blitzer> blitzer, Response response) {
            // Replaces the list field; the same list object becomes the new adapter's data.
            mBlitzer = blitzer;

            mListAdapterBlitzer = new ListAdapterBlitzer(mContext, mBlitzer);
            mListviewBlitzer.setAdapter(mListAdapterBlitzer);
            mListviewBlitzer.onRefreshComplete();

            if (mBlitzer.size() == 0){
                TextView tv = new TextView(mContext);
                tv.setText("Aktuell keine Einträge");
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(16);
                mListviewBlitzer.setEmptyView(tv);
            }
        }

        @Override
        public void failure(RetrofitError error) {
            // The list keeps its last loaded entries; only the spinner is stopped.
            Toast.makeText(mContext, mContext.getString(R.string.dialog_internet_down), Toast.LENGTH_LONG).show();
            mListviewBlitzer.onRefreshComplete();
        }
    };

    public void reloadBlitzer() {
        // The adapter is cleared before the request, so the "Lade.." text shows at once rather
        // than stale cameras. If the request fails, the cleared adapter stays and only the toast
        // appears.
        mListAdapterBlitzer.clear();
        api.getBlitzer(blitzerCallback);
        TextView tv = new TextView(mContext);
        tv.setText("Lade..");
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(16);
        mListviewBlitzer.setEmptyView(tv);

    }

	@Override
	public int getCount() {
		// Always 3, the number of pages added in the constructor.
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so a page matches only its own
		// view.
		return view.equals(object);
	}
	
	@Override
    public Object instantiateItem(View collection, int position) {
        // No inflation happens here: the prebuilt page is attached again, so its list and adapter
        // survive when the pager removes and later re-adds the page.
        View v = mViews.get(position);
        ((ViewPager) collection).addView(v, 0);
        return v;
    }
    
    @Override
    public void destroyItem(View collection, int position,
            Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
}
