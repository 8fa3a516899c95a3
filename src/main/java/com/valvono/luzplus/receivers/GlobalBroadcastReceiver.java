/*
 * Turns each market change or colour scheme change broadcast into one REFRESH_UI broadcast to the
 * app's own package.
 */
package com.valvono.luzplus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registered for the whole process at start, for the app's own broadcasts that no declared
 * receiver takes. The widgets draw with the current market's price unit, reference price and
 * bands and with the scheme colours, so a change of market or of colour scheme asks them to redraw
 * with REFRESH_UI, as an hourly update does.
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {

	public static void register(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.valvono.luzplus.action.MARKET_CHANGED");
		filter.addAction("com.valvono.luzplus.action.COLOR_SCHEME_CHANGED");
		// Registering on the application context ties the receiver to the process, not to the
		// component that calls register.
		context.getApplicationContext().registerReceiver(new GlobalBroadcastReceiver(), filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent refresh = new Intent();
		// Setting the package keeps the refresh inside this app; the action that arrived makes no
		// difference.
		refresh.setPackage(context.getPackageName());
		refresh.setAction("com.valvono.luzplus.action.REFRESH_UI");
		context.sendBroadcast(refresh);
	}
}
