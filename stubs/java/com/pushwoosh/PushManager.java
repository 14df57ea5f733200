// A plain stand-in for Pushwoosh's PushManager, with only the members the app calls. The served
// Pushwoosh 4.12.2 needs play-services-gcm, which is not served, and the Pushwoosh server.
// It registers nowhere: pushes reach the app only as broadcasts sent to its receivers.
package com.pushwoosh;

import android.content.Context;
import android.util.Log;

public final class PushManager {
    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void onStartup(Context context) {
        Log.d("PushManager", "startup");
    }

    public void registerForPushNotifications() {
        Log.d("PushManager", "register (no push server here)");
    }
}
