/*
 * Form activity that posts a Blitzer report as JSON. onCreate wires up the fields, prefills the
 * name from the first Google account and, when Google Play services are available, builds a
 * location client. Its onConnected reads the last known location and, if street and city are still
 * empty, starts a background thread that reverse-geocodes it and posts updateAddress to the UI
 * thread. The send button builds the JSON on the UI thread and posts it from a worker thread,
 * reporting back through runOnUiThread.
 */
package de.syvorix.radio.gui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import de.syvorix.R;
import de.syvorix.radio.utils.ConnectionUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ActBlitzerMelden extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private EditText mName;
	private EditText mOrt;
	private EditText mStrasse;
	private EditText mBeschreibung;
	private Spinner mDirection;
	/**
	 * Set once in onConnected; if it stays null, no address lookup starts.
	 */
	private Location lastLocation;
	private GoogleApiClient mGoogleApiClient;

	/**
	 * Written by the geocoding thread and read by updateAddress after that runnable is posted to
	 * the UI thread.
	 */
	private String locStreet;
	private String locCity;

	/**
	 * Runs on its own thread because Geocoder.getFromLocation blocks on I/O. It asks for only the
	 * first match, and an empty list or an IOException leaves the fields untouched.
	 */
	private Runnable addressResolver = new Runnable() {
		@Override
		public void run() {
			try {
				Geocoder geocoder = new Geocoder(ActBlitzerMelden.this);
				List<Address> result = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
				if (result.size() > 0 && result.get(0) != null) {
					Address address = result.get(0);
					locStreet = address.getThoroughfare();
					locCity = address.getLocality();
					// Views may only be changed on the UI thread, so the result is handed over
					// instead of being set here.
					runOnUiThread(updateAddress);
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	};

	private Runnable updateAddress = new Runnable() {
		@Override
		public void run() {
			// Checked again because the user may have typed while the lookup ran, and any typed
			// text wins over the looked-up address.
			if (mStrasse.length() == 0 && mOrt.length() == 0) {
				mStrasse.setText(locStreet);
				mOrt.setText(locCity);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_blitzer_melden);
		mName = (EditText) findViewById(R.id.name);
		mOrt = (EditText) findViewById(R.id.ort);
		mDirection = (Spinner) findViewById(R.id.direction);
		mStrasse = (EditText) findViewById(R.id.strasse);
		mBeschreibung = (EditText) findViewById(R.id.beschreibung);
		findViewById(R.id.senden).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendData();
			}
		});
		// The part of the account name before the first "@" becomes the default reporter name;
		// with no Google account the field stays empty.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0) {
			mName.setText(accounts[0].name.substring(0, accounts[0].name.indexOf("@")));
		}
		// Looks up the platform's action bar title view by name so its text can be turned white.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView titleView = (TextView) findViewById(titleId);
		// A theme without that title view leaves the title as it is.
		if (titleView != null) {
			titleView.setTextColor(Color.WHITE);
		}
		// Without Google Play services no client is built, onConnected never runs, and the address
		// has to be typed.
		int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resp == ConnectionResult.SUCCESS) {
			buildGoogleApiClient();
		}
	}

	private void sendData() {
		try {
			// The start time is taken at the moment of sending, in day.month.year hour:minute form
			// on a 24-hour clock.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			final JSONObject json = new JSONObject();
			json.put("station", getString(R.string.station_id));
			json.put("city", mOrt.getText());
			json.put("street", mStrasse.getText());
			json.put("details", mBeschreibung.getText());
			// Spinner positions are zero-based, so the first direction entry is sent as 1 and the
			// second as 2.
			json.put("addinfo", mDirection.getSelectedItemPosition() + 1);
			json.put("detector", mName.getText());
			json.put("start", sdf.format(new Date()));
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle("Sende...");
			dialog.show();
			// The POST runs off the UI thread because network access on the main thread is not
			// allowed. The dialog and toast go back through runOnUiThread. A failed send closes the
			// dialog with an error toast and keeps the form.
			final Runnable sendFailed = new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
					Toast.makeText(ActBlitzerMelden.this, getString(R.string.dialog_internet_down), Toast.LENGTH_LONG).show();
				}
			};
			Runnable sendTask = new Runnable() {
				@Override
				public void run() {
					try {
						HttpClient client = ConnectionUtil.getHttpClient();
						HttpPost post = new HttpPost(getString(R.string.www_traffic_blitzer_post));
						// The body is the JSON text, encoded as UTF-8 and labelled
						// application/json.
						StringEntity se = new StringEntity(json.toString(), "UTF8");
						se.setContentType("application/json");
						post.setEntity(se);
						HttpResponse response = client.execute(post);
						// As for the contact form, only an HTTP 200 answer counts as sent.
						if (response.getStatusLine().getStatusCode() != 200) {
							runOnUiThread(sendFailed);
							return;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialog.dismiss();
								Toast.makeText(ActBlitzerMelden.this, getString(R.string.blitzer_melden_erfolgreich),
										Toast.LENGTH_SHORT).show();
							}
						});
						// The success toast is posted first and finish then closes the form, so
						// only a failed send leaves it open.
						finish();
					} catch (final UnsupportedEncodingException e) {
						e.printStackTrace();
						runOnUiThread(sendFailed);
					} catch (final ClientProtocolException e) {
						e.printStackTrace();
						runOnUiThread(sendFailed);
					} catch (final IOException e) {
						e.printStackTrace();
						runOnUiThread(sendFailed);
					}
				}
			};
			new Thread(sendTask).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected synchronized void buildGoogleApiClient() {
		// enableAutoManage ties connecting and disconnecting to this activity's lifecycle, which
		// is why no explicit connect call appears.
		mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

	}

	@Override
	public void onConnected(Bundle bundle) {
		// Provides a simple way of getting a device's location and is well
		// suited for
		// applications that do not require a fine-grained location and that do
		// not need location
		// updates. Gets the best and most recent location currently available,
		// which may be null
		// in rare cases when a location is not available.
		lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		if (mStrasse.length() == 0 && mOrt.length() == 0 && lastLocation != null) {
			new Thread(addressResolver).start();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// A failed connection is only logged, and the form still works with typed input.
		Log.d("ASDF-ERR", String.valueOf(connectionResult.getErrorMessage()));
	}

}
