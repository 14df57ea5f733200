/*
 * Shows three traffic pages in a ViewPager with three buttons above it, and keeps the buttons and
 * pages in sync in both directions. A button click moves the pager to its page, and the pager's
 * page change then marks the matching button as selected. The application's API client is handed
 * to the page adapter, which loads the page data; each onResume asks it to reload the first page.
 */
package de.syvorix.radio.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import de.syvorix.R;
import de.syvorix.radio.SyvorixApplication;
import de.syvorix.radio.api.SyvorixApi;
import de.syvorix.radio.gui.utils.PagerAdapterVerkehr;

/**
 * Acts as its own page-change and click listener, so the pager callbacks and button clicks below
 * share the same button fields.
 */
public class FragVerkehr extends Fragment implements OnPageChangeListener, OnClickListener {
    /**
     * Fetched in onCreate, which runs before onCreateView passes it to the adapter.
     */
    private SyvorixApi api;
    private PagerAdapterVerkehr mTabsAdapter;
    private ViewPager mViewPager;
    private Button mBtnBlitzer;
    private Button mBtnStau;
    private Button mBtnBaustellen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = ((SyvorixApplication) getActivity().getApplication()).getApi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_verkehr, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.verkehr_pager);
        mBtnBlitzer = (Button) view.findViewById(R.id.verkehr_btn_blitzer);
        mBtnStau = (Button) view.findViewById(R.id.verkehr_btn_stau);
        mBtnBaustellen = (Button) view.findViewById(R.id.verkehr_btn_baustellen);

        mBtnBlitzer.setOnClickListener(this);
        mBtnStau.setOnClickListener(this);
        mBtnBaustellen.setOnClickListener(this);

        // Matches the pager's initial page 0, since onPageSelected does not fire for the first
        // page shown.
        mBtnBlitzer.setSelected(true);

        mViewPager.setOnPageChangeListener(this);
        // A new adapter is made each time the view is created; onResume relies on it existing.
        mTabsAdapter = new PagerAdapterVerkehr(inflater, api);
        mViewPager.setAdapter(mTabsAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Flurry
        FlurryAgent.logEvent(getString(R.string.flurry_verkehr));

        // Only the first page is reloaded on resume, whichever page is currently shown.
        mTabsAdapter.reloadBlitzer();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Exactly one button is selected for pages 0, 1 and 2; any other position falls back to
        // the first button.
        switch (position) {
            case 0:
                mBtnBlitzer.setSelected(true);
                mBtnStau.setSelected(false);
                mBtnBaustellen.setSelected(false);
                break;
            case 1:
                mBtnBlitzer.setSelected(false);
                mBtnStau.setSelected(true);
                mBtnBaustellen.setSelected(false);
                break;
            case 2:
                mBtnBlitzer.setSelected(false);
                mBtnStau.setSelected(false);
                mBtnBaustellen.setSelected(true);
                break;
            default:
                mBtnBlitzer.setSelected(true);
                mBtnStau.setSelected(false);
                mBtnBaustellen.setSelected(false);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Only changes the page; the pager then calls onPageSelected, which updates button selection.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.verkehr_btn_blitzer) {
            mViewPager.setCurrentItem(0);
        } else if (v.getId() == R.id.verkehr_btn_stau) {
            mViewPager.setCurrentItem(1);
        } else if (v.getId() == R.id.verkehr_btn_baustellen) {
            mViewPager.setCurrentItem(2);
        }
    }

}
