package de.syvorix.radio;

import android.app.Application;

import de.syvorix.R;
import de.syvorix.radio.api.NewTrackApi;
import de.syvorix.radio.api.SyvorixApi;

import retrofit.RestAdapter;
import retrofit.converter.SimpleXMLConverter;

/**
 * Holds the two Retrofit APIs, each built once on first use: the JSON API on www_api and the
 * station XML files on www_track_api.
 */
public class SyvorixApplication extends Application {
    private SyvorixApi api;
    private NewTrackApi trackApi;

    public synchronized SyvorixApi getApi() {
        if (api == null) {
            api = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.www_api))
                    .build()
                    .create(SyvorixApi.class);
        }
        return api;
    }

    public synchronized NewTrackApi getTrackApi() {
        if (trackApi == null) {
            trackApi = new RestAdapter.Builder()
                    .setEndpoint(getString(R.string.www_track_api))
                    .setConverter(new SimpleXMLConverter())
                    .build()
                    .create(NewTrackApi.class);
        }
        return trackApi;
    }
}
