/*
 * Callback interface for beacon region transitions. The campaign manager acts on entry and ignores
 * exits and states.
 */
package com.radiusnetworks.proximity;

/**
 * Hears the kit regions entered and exited; a state of 1 is inside, 0 outside.
 */
public interface ProximityKitMonitorNotifier {
	void didEnterRegion(ProximityKitBeaconRegion region);

	void didExitRegion(ProximityKitBeaconRegion region);

	void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region);
}
