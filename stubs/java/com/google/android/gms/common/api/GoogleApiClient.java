// A plain stand-in for Play services' GoogleApiClient, with only the members the app calls. The
// real client needs the Google Play services app, which no machine here has. This one never
// fails: an auto-managed client "connects" on the main looper right after the caller's current
// work (for an activity, after onCreate) and calls each ConnectionCallbacks.onConnected.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    /** The context the client was built with; LocationServices reads the device's location through it. */
    public Context getContext() {
        return context;
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private FragmentActivity autoManager;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stand-in never fails, so the listener is never called. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManager = activity;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** The stand-in never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            GoogleApiClient client = new GoogleApiClient(context);
            if (autoManager != null) {
                final FragmentActivity activity = autoManager;
                final List<ConnectionCallbacks> connected = new ArrayList<ConnectionCallbacks>(callbacks);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        for (ConnectionCallbacks callback : connected) {
                            callback.onConnected(null);
                        }
                    }
                });
            }
            return client;
        }
    }
}
