/*
 * Interface through which analytics is told of geofence entries and exits. State changes are not
 * part of it.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

/**
 * Receives the geofence transitions that analytics records.
 */
public interface AnalyticsGeofenceLogger {
    void didEnterGeofence(ProximityKitGeofenceRegion geofence);

    void didExitGeofence(ProximityKitGeofenceRegion geofence);
}
