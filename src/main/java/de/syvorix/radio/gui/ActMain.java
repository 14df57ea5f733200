/*
 * Main screen activity. onCreate sets up push registration and analytics, may open the splash
 * screen, builds the action bar through MenuHelper, starts and binds StreamService, and loads an
 * ad banner WebView when online. Once bound, the service reports playback state to a callback.
 * That callback stores the state in lastState, updates the menu and forwards it to every Handler
 * added through addStateCallback. Push broadcasts and intents carrying push extras go through
 * checkMessage, which shows a toast and clears the handled extra so the toast does not repeat on
 * the next resume.
 */
package de.syvorix.radio.gui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pushwoosh.BasePushMessageReceiver;
import com.pushwoosh.BaseRegistrationReceiver;
import com.pushwoosh.PushManager;

import de.syvorix.R;
import de.syvorix.radio.IStreamService;
import de.syvorix.radio.IStreamState;
import de.syvorix.radio.gui.utils.FragmentUtil;
import de.syvorix.radio.gui.utils.MenuHelper;
import de.syvorix.radio.stream.StreamService;
import de.syvorix.radio.utils.ConnectionUtil;

import java.util.ArrayList;
import java.util.List;

public class ActMain extends FragmentActivity {
	private WebView mWebview;

	private FragmentUtil mFragmentUtil;

	private MenuHelper menuHelper;
	private IStreamService streamService;
	/**
	 * The last state the service reported, starting at STATE_STOP. It is replayed to new handlers
	 * and to a freshly built menu.
	 */
	private int lastState = StreamService.STATE_STOP;
	/**
	 * Handlers learn the state only through sendEmptyMessage, with the state as the message code.
	 */
	private List<Handler> stateCallbacks = new ArrayList<Handler>();
	private int selectedStation = 0;
	/**
	 * Set from the launch intent at the end of onCreate and read once the service connection
	 * arrives.
	 */
	private boolean startRadio = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is wrapped as an IStreamService proxy, and getStreamService returns null
			// until this point.
			streamService = IStreamService.Stub.asInterface(service);
			try {
				streamService.setStateCallback(new IStreamState.Stub() {
					@Override
					public void onStateChanged(int state) throws RemoteException {
						lastState = state;
						menuHelper.setPlaybackState(state);
						for (Handler handler : stateCallbacks) {
							handler.sendEmptyMessage(state);
						}

					}
				});
				// bindService delivers this callback later on the main thread, after onCreate has
				// returned, so startRadio is already set; a launch that asks for playback then
				// starts station 0.
				if (startRadio) {
					streamService.init(0);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	};

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 110;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	private static final int GALLERY_VIDEO_ACTIVITY_REQUEST_CODE = 210;

	/**
	 * Receives push registration results and routes them through checkMessage, the same way as
	 * intent extras.
	 */
	BroadcastReceiver mBroadcastReceiver = new BaseRegistrationReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};

	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			// Extra holding the JSON payload of the push notification.
			showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
		}
	};

	/** Called when the activity is first created. */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Push Woosh
		initPushWoosh();
		// Start flurry analytics
		FlurryAgent.init(this, getString(R.string.flurry_key));
		// Window features must be requested before setContentView, which is called further down.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		startSplashscreen();

		menuHelper = new MenuHelper(this, getActionBar());
		menuHelper.initActionBar();

		setContentView(R.layout.act_main);
		Intent serviceIntent = new Intent(this, StreamService.class);
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		mWebview = (WebView) findViewById(R.id.main_wv_werbebanner);

		if (ConnectionUtil.isOnline(getApplicationContext())) {
			mWebview.loadUrl(getString(R.string.www_ad_banner));
			mWebview.setBackgroundColor(getResources().getColor(R.color.syvorix_red));
			mWebview.getSettings().setJavaScriptEnabled(true);
			mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mWebview.getSettings().setLoadWithOverviewMode(true);
			mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			// The banner is laid out 320 pixels wide, and the scale stretches it to the screen
			// width. A 720-pixel display gives 720 / 320 * 100 = 225, an initial scale of 225
			// percent.
			final int PIC_WIDTH = 320;
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			Double val = Double.valueOf(width) / Double.valueOf(PIC_WIDTH);
			val = val * 100d;

			mWebview.setPadding(0, 0, 0, 0);
			mWebview.setInitialScale(val.intValue());

			mWebview.setWebViewClient(new WebViewClient() {
				@Override
				public void onLoadResource(WebView view, String url) {
					// A load of the banner's click-tracking address is opened in an external
					// viewer, and the banner is reloaded so it shows an ad again.
					if (url.startsWith("http://www.banner-clicks.example/adclick.php")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						mWebview.loadUrl(getString(R.string.www_ad_banner));
					}
					if (url.endsWith(".png")) {
					}
					super.onLoadResource(view, url);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// A failed banner load hides the view but keeps its space, unlike the offline
					// case below, which frees the space with GONE.
					mWebview.setVisibility(View.INVISIBLE);
				}
			});
		} else {
			mWebview.setVisibility(View.GONE);
		}
		if (getIntent().getBooleanExtra(getString(R.string.intent_radio_play), false)) {
			startRadio = true;
		}
	}

	/**
	 * Receivers are registered before the push manager starts, so its registration broadcasts
	 * already have a listener.
	 */
	private void initPushWoosh() {
		registerReceivers();

		// Start push manager
		PushManager pushManager = PushManager.getInstance(this);
		try {
			// A startup failure is only logged, and registration is still attempted.
			pushManager.onStartup(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Register for push!
		pushManager.registerForPushNotifications();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The start fragment is set up only on the first resume of this instance, not on every
		// return to the screen.
		if (mFragmentUtil == null) {
			mFragmentUtil = new FragmentUtil();
			mFragmentUtil.initStartFragment(this);
		}
		
		if (menuHelper == null) {
		    menuHelper = new MenuHelper(this, getActionBar());
		    menuHelper.initActionBar();		    
		}

		// Re-register receivers on resume
		registerReceivers();

		// Every resume rereads the current intent, and resetIntentValues keeps an already handled
		// push extra from being shown twice.
		checkMessage(getIntent());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Unregister receivers on pause
		unregisterReceivers();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hides the indeterminate progress spinner requested in onCreate.
		setProgressBarIndeterminate(false);
		setProgressBarIndeterminateVisibility(false);
	}

	private void startSplashscreen() {
		if (ConnectionUtil.isOnline(getApplicationContext())) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			long savedTimestamp = sharedPref.getLong(getString(R.string.pref_splashscreen_timestamp), Long.MIN_VALUE);
			long actTimestamp = System.currentTimeMillis();
			// Shows the splash at most once per hour of online starts, where 1000 * 60 * 60 =
			// 3,600,000 ms. With nothing saved, the default Long.MIN_VALUE makes the test pass.
			// For starts at 10:00 and 10:30 the gap is 1,800,000 ms, so there is no splash. The
			// timestamp is rewritten on every online start, so the hour counts from the last
			// start, not the last splash.
			if (actTimestamp > savedTimestamp + 1000 * 60l * 60) {
				Intent intent = new Intent(this, ActSplashscreen.class);
				startActivity(intent);
			}
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(getResources().getString(R.string.pref_splashscreen_timestamp), actTimestamp);
			editor.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		boolean shown = menuHelper.onCreateOptionsMenu(getMenuInflater(), menu);
		// The new play item starts as "play"; the service may already have reported playing.
		menuHelper.setPlaybackState(lastState);
		return shown;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		return menuHelper.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The fragment helper handles the press first; only when it does not consume it does the
		// activity close or go back.
		if (!mFragmentUtil.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStart() {
		// Flurry sessions open in onStart and close in onStop, so only visible time is tracked.
		super.onStart();

		// Start Flurry analytics tracking
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stop Flurry analytics tracking
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Pairs the bindService of onCreate; the started service keeps playing.
		unbindService(serviceConnection);
		super.onDestroy();
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Storing the new intent makes later getIntent calls, such as the one in onResume, see it
        // instead of the launch intent.
        setIntent(intent);
        checkMessage(intent);
        // The alarm's intent reaches a running ActMain here: it plays station 0 as a fresh start does.
        if (intent.getBooleanExtra(getString(R.string.intent_radio_play), false)) {
            try {
                streamService.init(0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

	/*
	 * STREAM SERVICE
	 */
	public void addStateCallback(Handler handler) {
		// The current state is sent at once, so the new handler need not wait for the next change.
		stateCallbacks.add(handler);
		handler.sendEmptyMessage(lastState);
	}

	public void removeStateCallback(Handler handler) {
		// A handler stays in the list, and keeps receiving states, until it is removed here.
		stateCallbacks.remove(handler);
	}

	public IStreamService getStreamService() {
		return streamService;
	}

	/*
	 * PUSH REGISTER
	 */
	public void registerReceivers() {
		// The message receiver is registered with the package's C2D_MESSAGE permission, so only
		// senders holding that permission can deliver to onMessageReceive.
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

		// registering receiver to receive messages in onMessageReceive()
		registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.C2D_MESSAGE", null);

		// registering receiver for BroadcastReceiver
		registerReceiver(mBroadcastReceiver, new IntentFilter(getPackageName() + "."
				+ "com.pushwoosh.REGISTER_BROAD_CAST_ACTION"));
	}

	public void unregisterReceivers() {
		// Unregister receivers on pause
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass. Throws exception if receiver not registered.
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// pass through
		}
	}
 
	/**
	 * Handles at most one push extra per call, tested in the order below; a received push also
	 * starts the fragment named by nav_nachrichten.
	 */
	private void checkMessage(Intent intent) {
		if (null != intent) {  
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
				FragmentUtil fragmentUtil = new FragmentUtil();
				fragmentUtil.startFragment(getString(R.string.nav_nachrichten));
				showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			} else if (intent.hasExtra("REGISTER_EVENT")) {
				showMessage("register");
			} else if (intent.hasExtra("UNREGISTER_EVENT")) {
				showMessage("unregister");
			} else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
				showMessage("register error");
			} else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
				showMessage("unregister error");
			}

			resetIntentValues();
		}
	}
	
	private void resetIntentValues() {
	    // Reset Activity`s Intent in order to clear the old message extras			
        Intent mainAppIntent = getIntent();
        
        // Removes only the first extra found, testing them in the same order as checkMessage.
        if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
            mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
        } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_EVENT");
        }
        else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_EVENT");
        }
        else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
        }
        else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
            mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
        }
        setIntent(mainAppIntent);
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts at 0 and changes only through setSelectedStation.
	 */
	public int getSelectedStation() {
		return selectedStation;
	}

	public void setSelectedStation(int selectedStation) {
		this.selectedStation = selectedStation;
	}	
}
