package com.galvitra.app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvitra.app.AppSettings;
import com.galvitra.app.MainActivity;

/**
 * Registered by MainActivity for connectivity changes: shows the no-connection banner when the
 * network is lost and hides it when it comes back.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.popup(AppSettings.hasNetwork(context));
    }
}
