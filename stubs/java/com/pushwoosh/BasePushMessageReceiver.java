// A plain stand-in for Pushwoosh's BasePushMessageReceiver (the served 4.12.2 needs
// play-services-gcm, which is not served): a received push broadcast goes to onMessageReceive.
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BasePushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onMessageReceive(intent);
    }

    protected abstract void onMessageReceive(Intent intent);
}
