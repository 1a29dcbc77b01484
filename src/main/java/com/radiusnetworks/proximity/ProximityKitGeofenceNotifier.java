package com.radiusnetworks.proximity;

/**
 * Hears the kit geofences entered and exited; a state of 1 is inside, 0 outside.
 */
public interface ProximityKitGeofenceNotifier {
	void didEnterGeofence(ProximityKitGeofenceRegion geofence);

	void didExitGeofence(ProximityKitGeofenceRegion geofence);

	void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion geofence);
}
