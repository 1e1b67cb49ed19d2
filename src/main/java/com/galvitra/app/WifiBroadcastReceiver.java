/*
 * Relays a connectivity broadcast to LanModService: the "connected" extra maps to LAN_ONLY when
 * true and to LAN_STOP when it is false or absent.
 */
package com.galvitra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiBroadcastReceiver extends BroadcastReceiver {

	public WifiBroadcastReceiver() {}

	public void onReceive(Context context, Intent intent) {

		boolean networkOk = intent.getBooleanExtra("connected", false);
		int lan=LanModService.LAN_STOP;
		if (networkOk)
			lan=LanModService.LAN_ONLY;
		Intent intentLan = new Intent(context, LanModService.class);
		intentLan.putExtra("start_lan", lan);
		// startService can throw IllegalStateException; it is only printed, so the receiver
		// returns normally and no service starts.
		try {
			context.startService(intentLan);
		} catch (IllegalStateException ise) {
			System.out.println("LanService: " + ise.getMessage());
		}
	}
}
