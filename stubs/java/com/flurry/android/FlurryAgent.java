// A plain stand-in for the Flurry analytics SDK, with only the members the app calls. The served
// Flurry versions (12.x, 13.x) lack init(Context, String) and onStartSession(Context, String).
// Nothing is sent anywhere: each call only writes a debug log line.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        Log.d(TAG, "init " + apiKey);
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }
}
