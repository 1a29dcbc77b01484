/*
 * Callback pair for the outcome of a proximity kit sync.
 */
package com.radiusnetworks.proximity;

/**
 * Hears the end of each sync of the kit with the kit server.
 */
public interface ProximityKitSyncNotifier {
	void didSync();

	void didFailSync(Exception e);
}
