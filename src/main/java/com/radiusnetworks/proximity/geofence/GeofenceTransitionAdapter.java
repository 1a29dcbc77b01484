/*
 * Lets the geofence code turn a transition intent into a GeofenceTransition without depending on
 * which Play services API delivered it.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Intent;

/**
 * Reads the geofence transition out of the intent of one Google Play services generation.
 */
public interface GeofenceTransitionAdapter {
    GeofenceTransition newGeofenceTransition(Intent intent);
}
