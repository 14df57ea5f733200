/*
 * Switches the screens shown in main_fragment_container and keeps a back history of them as nav
 * strings. initStartFragment must run first: it stores the activity, builds one fragment per nav
 * string and shows the start screen, and the other methods read that static state. startFragment
 * swaps in the fragment with an animation, updates the history and drives the action bar through
 * MenuHelper's static methods. onBackPressed and goHome both end in startFragment.
 */
package de.syvorix.radio.gui.utils;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import de.syvorix.R;
import de.syvorix.radio.gui.ActMain;
import de.syvorix.radio.gui.FragFreierpunkt;
import de.syvorix.radio.gui.FragImpressum;
import de.syvorix.radio.gui.FragKontakt;
import de.syvorix.radio.gui.FragNews;
import de.syvorix.radio.gui.FragNewsDetail;
import de.syvorix.radio.gui.FragRadio;
import de.syvorix.radio.gui.FragSparbox;
import de.syvorix.radio.gui.FragStart;
import de.syvorix.radio.gui.FragVeranstaltungen;
import de.syvorix.radio.gui.FragVerkehr;
import de.syvorix.radio.gui.FragWecker;

import java.util.HashMap;
import java.util.Stack;

public class FragmentUtil {
	public enum FragmentAnimation {
		HOME,
		FORWARD,
		BACKWARD
	}
	
	/**
	 * Holds the latest transaction; each startFragment begins a new one, so a committed
	 * transaction is never reused.
	 */
	private FragmentTransaction mFragmentTransaction;
	/**
	 * Static, so every FragmentUtil instance shares one fragment map and one history. Keys are the
	 * localized nav strings, so lookups must use the same string resources.
	 */
	private static HashMap<String, Fragment> mFragments = new HashMap<String, Fragment>();
	/**
	 * Navigation history of nav strings with the visible screen on top. Each string appears at
	 * most once because startFragment removes it before pushing.
	 */
	private static Stack<String> mFragmentStack = new Stack<String>();	
	private static ActMain mContext;

	public void initStartFragment(ActMain fragmentActivity) {
		mContext = fragmentActivity;
		
		// Clearing first lets a repeated init start from an empty history with fresh fragment
		// instances.
		mFragmentStack.clear();
		mFragments.clear();
		
		mFragments.put(mContext.getString(R.string.nav_freierpunkt), new FragFreierpunkt());
		mFragments.put(mContext.getString(R.string.nav_impressum), new FragImpressum());
		mFragments.put(mContext.getString(R.string.nav_kontakt), new FragKontakt());
		mFragments.put(mContext.getString(R.string.nav_nachrichten), new FragNews());
		mFragments.put(mContext.getString(R.string.nav_nachrichten_detail), new FragNewsDetail());
		mFragments.put(mContext.getString(R.string.nav_radio), new FragRadio());
		mFragments.put(mContext.getString(R.string.nav_start), new FragStart());
		mFragments.put(mContext.getString(R.string.nav_veranstaltungen), new FragVeranstaltungen());
		mFragments.put(mContext.getString(R.string.nav_verkehr), new FragVerkehr());
		mFragments.put(mContext.getString(R.string.nav_wecker), new FragWecker());
		
		// The start screen is added and pushed only when the manager's back stack is empty.
		// Otherwise the history stays empty after the clears above.
		if (mContext.getSupportFragmentManager().getBackStackEntryCount() == 0) {
			mFragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();
			
			String navString = mContext.getResources().getString(R.string.nav_start);
			Fragment fragment = mFragments.get(navString);
			
			mFragmentTransaction.add(R.id.main_fragment_container, fragment);
			mFragmentTransaction.commit();
			
			mFragmentStack.push(navString);
		}
	}
	
	public void startFragment(String navString) {
		// The Sparbox entry opens its web address through a view intent instead of a fragment, so
		// it never enters the history.
		if (mContext.getString(R.string.nav_sparbox).equalsIgnoreCase(navString)) {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.www_sparbox_webview))));
		}
		else {
			startFragment(navString, FragmentAnimation.FORWARD);
		}
	}
	
	public void startFragment(String navString, FragmentAnimation anim) {
		mFragmentTransaction = mContext.getSupportFragmentManager().beginTransaction();
		
		Fragment fragmentNew = mFragments.get(navString);
		String navStart = mContext.getResources().getString(R.string.nav_start);
		String navRadio = mContext.getResources().getString(R.string.nav_radio);
		
		if (navString.equals(navStart)) {
			MenuHelper.setDisplayHomeAsUpEnabled(false);
		}
		else {
			MenuHelper.setDisplayHomeAsUpEnabled(true);
		}
		
		if (navString.equals(navRadio)) {
			MenuHelper.hideNavSpinner();
		}
		else {
			MenuHelper.showNavSpinner();
			MenuHelper.updateSpinner(mContext.getSelectedStation());
		}
		
		switch (anim) {
			case HOME:
				mFragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down);
				break;
			case FORWARD:
				mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case BACKWARD:
				mFragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				break;
			default:
				break;
		}
		
		// An unknown nav string finds no fragment. Nothing is replaced or committed and the
		// history is untouched, but the action bar changes above still apply.
		if (fragmentNew != null) {
			mFragmentTransaction.replace(R.id.main_fragment_container, fragmentNew, navString);
			try {
				mFragmentTransaction.commit();
 			} catch (IllegalStateException e) {
			}
			
			// Example: with history [start, radio, news], a jump to radio yields [start, news,
			// radio].
			if (mFragmentStack.contains(navString)) {
				mFragmentStack.removeElement(navString);
			}
			mFragmentStack.push(navString);
		}
		
		MenuHelper.updateActionBar(mContext, navString);
	}
	
	public boolean onBackPressed() {
		boolean result = false;
		
		if (!mFragmentStack.isEmpty()) {
			String navString = mFragmentStack.peek();
			
			if (TextUtils.equals(navString, mContext.getString(R.string.nav_sparbox))) {
				FragSparbox frag = (FragSparbox) mFragments.get(navString);
				if (frag.goBackIfPossible()) {
					return true;
				}
			}
			else if (TextUtils.equals(navString, mContext.getString(R.string.nav_veranstaltungen))) {
				FragVeranstaltungen frag = (FragVeranstaltungen) mFragments.get(navString);
				if (frag.goBackIfPossible()) {
					return true;
				}
			}
			else if (TextUtils.equals(navString, mContext.getString(R.string.nav_freierpunkt))) {
				FragFreierpunkt frag = (FragFreierpunkt) mFragments.get(navString);
				if (frag.goBackIfPossible()) {
					return true;
				}
			}
			
			// Example: [start, radio, news] pops news, then reopens radio, whose remove-and-push
			// keeps [start, radio]. From [start], the pop empties the history and false is
			// returned, so the caller handles back.
			mFragmentStack.pop();		
			
			if (!mFragmentStack.isEmpty()) {	
				String previousNavString = mFragmentStack.peek();
				startFragment(previousNavString, FragmentAnimation.BACKWARD);
				result = true;
			}
		}
		
		return result;
	}
	
	public void goHome() {
		if (mContext != null) {
			String navStart = mContext.getResources().getString(R.string.nav_start);
			// Clearing before the call leaves the history as just [start].
			mFragmentStack.clear();
			startFragment(navStart, FragmentAnimation.HOME);
		}
	}
}
