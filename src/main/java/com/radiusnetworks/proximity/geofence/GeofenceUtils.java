/*
 * Maps a geofence transition to the name of the local broadcast action that listeners filter on.
 */
package com.radiusnetworks.proximity.geofence;

/**
 * The local broadcast action for each kind of transition, as GeofenceManager's filter holds them.
 */
public final class GeofenceUtils {
    private GeofenceUtils() {}

    /**
     * Checks error, then enter, then exit, so an error transition always gets the error action,
     * and any transition that is none of the three gets the dwell action.
     */
    public static String actionNameFor(GeofenceTransition transition) {
        if (transition.isError()) {
            return "com.radiusnetworks.proximity.geofence.GEOFENCE_ERROR";
        } else if (transition.didEnter()) {
            return "com.radiusnetworks.proximity.geofence.GEOFENCE_ENTER";
        } else if (transition.didExit()) {
            return "com.radiusnetworks.proximity.geofence.GEOFENCE_EXIT";
        } else {
            return "com.radiusnetworks.proximity.geofence.GEOFENCE_DWELL";
        }
    }
}
