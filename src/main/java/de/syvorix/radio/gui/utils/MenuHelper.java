/*
 * Runs the action bar: a station spinner, the play/pause item and the menu entries that lead to
 * FragmentUtil navigation. Spinner, adapter, action bar and menu items are static, so FragmentUtil
 * can reach them through static methods. Those methods require the constructor and initActionBar
 * to have run first, and the menu-item ones also need onCreateOptionsMenu. Playback state reaches
 * the play item through a Handler made in onCreateOptionsMenu. Station selection records the
 * station on ActMain and restarts the stream only while the play item does not read play.
 */
package de.syvorix.radio.gui.utils;

import android.app.ActionBar;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import de.syvorix.R;
import de.syvorix.radio.gui.ActMain;
import de.syvorix.radio.stream.StreamService;

public class MenuHelper implements AdapterView.OnItemSelectedListener, ActionBar.OnNavigationListener {
    private static Spinner spinner = null;
    private static StationAdapter adapter = null;
    private ActMain activity = null;
    private static MenuItem mMenuItemImpressum;
    private static MenuItem mMenuItemPlay;
    private static MenuItem mMenuItemAttachment;
    private static ActionBar mActionBar = null;
    /**
     * Null until onCreateOptionsMenu, so a setPlaybackState call before that drops the state.
     */
    private Handler mHandler;

    /**
     * Each MenuHelper has its own FragmentUtil, but that class keeps its map, history and activity
     * in static fields, so all instances work on the same navigation state.
     */
    private FragmentUtil mFragmentUtil;

    public MenuHelper(ActMain activity, ActionBar actionBar) {
        this.activity = activity;
        mActionBar = actionBar;
        mFragmentUtil = new FragmentUtil();
    }

    public void setPlaybackState(int state) {
        // The state travels as msg.what, so the icon change runs on the handler's thread whatever
        // thread calls this.
        if (mHandler != null) mHandler.sendEmptyMessage(state);
    }

    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
        menuInflater.inflate(R.menu.menu_actionbar, menu);
        mMenuItemImpressum = menu.findItem(R.id.menu_impressum);
        // The imprint item starts hidden; displayImpressum toggles it.
        mMenuItemImpressum.setVisible(false);
        mMenuItemPlay = menu.findItem(R.id.menu_play);
        mMenuItemPlay.setIcon(android.R.drawable.ic_media_play);
        mMenuItemPlay.setTitle("play");

        // Wiedergabestatus: 0 verbindet, 2 spielt, sonst gestoppt
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Buffering already shows pause plus the busy indicator. Playing keeps pause
                    // but hides the indicator.
                    case StreamService.STATE_BUFFERING: {
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_pause);
                        mMenuItemPlay.setTitle(R.string.pause);
                        activity.setProgressBarIndeterminateVisibility(true);
                        break;

                    }
                    case StreamService.STATE_PLAYING: {
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_pause);
                        mMenuItemPlay.setTitle(R.string.pause);
                        activity.setProgressBarIndeterminateVisibility(false);
                        break;
                    }
                    case StreamService.STATE_PAUSED: {
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_play);
                        mMenuItemPlay.setTitle(R.string.play);
                        activity.setProgressBarIndeterminateVisibility(false);
                        break;
                    }
                    default: {
                        mMenuItemPlay.setIcon(android.R.drawable.ic_media_play);
                        mMenuItemPlay.setTitle(R.string.play);
                        activity.setProgressBarIndeterminateVisibility(false);
                        break;
                    }
                }

            }
        };
        return true;
    }

    /**
     * Behandelt Ereignisse bei Auswahl eines Menüpunktes des Actionbar-Menüs.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String navString = "";

        // Impressum
        if (menuItem.getItemId() == R.id.menu_impressum) {
            // Impressum anzeigen
            mFragmentUtil.startFragment(activity.getString(R.string.nav_impressum));
        }
        // Zuhause
        else if (menuItem.getItemId() == android.R.id.home) {
            mFragmentUtil.goHome();
        }

        // Play
        if (menuItem.getItemId() == R.id.menu_play) {
            // The play item's title is the toggle state: while it reads play, a tap starts the
            // selected station; otherwise it stops the stream. The handler above keeps the title
            // in step with the service.
            if (menuItem.getTitle().equals(activity.getString(R.string.play))) {

                try {
                    activity.getStreamService().init(activity.getSelectedStation());
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }

            } else {
                try {
                    activity.getStreamService().stop();
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }

        }

        // Navigation aktualisieren, nur wenn Wert nicht leer ist
        if (!navString.equalsIgnoreCase("")) {
            mFragmentUtil.startFragment(navString);
        }

        return true;
    }

    public void initActionBar() {
        // Aufbau Actionbar-Spinner
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View actionbarView = inflater.inflate(R.layout.actionbar_spinner, null, false);

        // The same StationAdapter feeds both the custom spinner and the list navigation, and this
        // object listens to both.
        adapter = new StationAdapter(activity);
        spinner = (Spinner) actionbarView.findViewById(R.id.actionbar_spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setListNavigationCallbacks(adapter, this);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
    }

    /**
     * Enables or displays the home button of the action bar.
     *
     * @param displayHomeUpEnabled Set true when the button should be enabled and displayed.
     */
    public static void setDisplayHomeAsUpEnabled(boolean displayHomeUpEnabled) {
        mActionBar.setDisplayHomeAsUpEnabled(displayHomeUpEnabled);
        mActionBar.setHomeButtonEnabled(displayHomeUpEnabled);
    }

    public static void updateActionBar(Context context, String navString) {
    }

    public static void displayImpressum(boolean b) {
        // Needs onCreateOptionsMenu to have run, because mMenuItemImpressum is only set there.
        mMenuItemImpressum.setVisible(b);
    }

    /**
     * Zeigt das PLAY an der Actionbar an.
     *
     * @param b
     */
    public static void displayPlay(boolean b) {
        if (mMenuItemPlay != null)
            mMenuItemPlay.setVisible(b);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String play = activity.getString(R.string.play);

        // A station change restarts the stream only while the handler has set pause (buffering or
        // playing). Otherwise the choice is just stored for the next play.
        if (mMenuItemPlay != null && !mMenuItemPlay.getTitle().equals(play)) {
            try {
                activity.getStreamService().init(position);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        activity.setSelectedStation(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Same steps as onItemSelected, used for the action bar list navigation.
     */
    private void updateStation(int pos) {
        String play = activity.getString(R.string.play);
        if (mMenuItemPlay != null && !mMenuItemPlay.getTitle().equals(play)) {
            try {
                activity.getStreamService().init(pos);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
        activity.setSelectedStation(pos);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        updateStation(itemPosition);
        return true;
    }

    public static void hideNavSpinner() {
        // Hiding also switches the action bar to standard mode so its list navigation disappears
        // too; showNavSpinner reverses both.
        spinner.setVisibility(View.GONE);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    public static void showNavSpinner() {
        spinner.setVisibility(View.VISIBLE);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    }

    public static void updateSpinner(int pos) {
        // Keeps spinner and list navigation on the same position; FragmentUtil passes the
        // activity's selected station here.
        spinner.setSelection(pos);
        mActionBar.setSelectedNavigationItem(pos);
    }

}
