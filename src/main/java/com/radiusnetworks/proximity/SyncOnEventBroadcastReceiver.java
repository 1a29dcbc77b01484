package com.radiusnetworks.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

/**
 * Broadcast receiver for triggering {@link com.radiusnetworks.proximity.ProximityKitManager}
 * syncing with PK Cloud. When the intent carries network info, it checks that wifi is connected
 * before triggering the sync.
 *
 * It will also not attempt to sync with PK cloud more than once for every wifi connection.
 */
public class SyncOnEventBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static, so it outlives each receiver instance within the process; only a disconnected event
	 * clears it.
	 */
	private static boolean wifiConnected = false;
	@Override public void onReceive(final Context context, Intent intent) {
		Log.i("SyncOnEventBR", "onReceive called");

		//
		// Make sure we are not doing multiple syncs for a single wifi connection.
		//
		NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// Intents without network info skip the duplicate check and always schedule a sync.
		if (networkInfo != null) {
			if (!networkInfo.isConnected()) {
				Log.d("SyncOnEventBR", "Got a WiFi connectivity event, but wifi is not connected.");
				wifiConnected = false;
				return;
			}

			if (wifiConnected) {
				Log.d("SyncOnEventBR", "Ignoring duplicate WiFi connection event");
				return;
			} else {
				Log.d("SyncOnEventBR", "WiFi is now connected.");
				wifiConnected = true;
			}
		}

		//
		// Otherwise sync, if needed, after a delay of 60 seconds.
		//
		Log.i("SyncOnEventBR", "will attempt a sync in 60 seconds");
		Long delay = 60L * 1000L;

		// new Handler() binds to the looper of the thread running onReceive, so the delayed sync
		// runs on that thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override public void run() {
				ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(context);
				Log.i("SyncOnEventBR", "calling syncIfNeeded");
				// syncIfNeeded syncs only if the last success is over 2 hours old, and sync does
				// nothing unless the manager is running.
				manager.syncIfNeeded();
			}
		}, delay);
	}
}
