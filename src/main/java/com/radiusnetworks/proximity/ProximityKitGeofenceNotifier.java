/*
 * Callback interface for geofence transitions from the proximity kit. The campaign manager
 * implements it and acts only on entry, ignoring exits and states.
 */
package com.radiusnetworks.proximity;

/**
 * Hears the kit geofences entered and exited; a state is
 * {@link org.altbeacon.beacon.MonitorNotifier#INSIDE} or
 * {@link org.altbeacon.beacon.MonitorNotifier#OUTSIDE}.
 */
public interface ProximityKitGeofenceNotifier {
	void didEnterGeofence(ProximityKitGeofenceRegion geofence);

	void didExitGeofence(ProximityKitGeofenceRegion geofence);

	void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion geofence);
}
