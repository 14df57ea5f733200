// A plain stand-in for Pushwoosh's BaseRegistrationReceiver (the served 4.12.2 needs
// play-services-gcm, which is not served): a registration broadcast goes to
// onRegisterActionReceive.
package com.pushwoosh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BaseRegistrationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    public abstract void onRegisterActionReceive(Context context, Intent intent);
}
