/*
 * Turns a geofence transition Intent from Play Services into a GeofenceTransition holding the
 * transition type, the request ids of the triggering geofences and the error code, all read
 * through LocationClient's static helpers. A single eagerly created instance is shared.
 */
package com.radiusnetworks.proximity.geofence.v4;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;
import com.radiusnetworks.proximity.geofence.GeofenceTransitionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationAdapter implements GeofenceTransitionAdapter {

    private static final String MISSING_GEOFENCES_MESSAGE = ("Geofence transition error. Intent not generated for a geofence transition alert.\n" +
                "        <GeofenceTransition type=%1$d, hasError=%2$b, errorCode=%3$d>\n" +
                "        <Intent %4$s>");

    private static final String TAG = "GeofenceTransition";

    private static final LocationAdapter sInstance = new LocationAdapter();

    public static LocationAdapter getInstance() {
        return sInstance;
    }

    private LocationAdapter() { /* ensure Singleton */ }

    @Override
    public GeofenceTransition newGeofenceTransition(Intent intent) {
        // Stays null when the intent is null, so callers get null back after a warning.
        GeofenceTransition transition = null;

        if (intent == null) {
            Log.w(TAG, "Unable to process geofence event from intent: " + intent);
        } else {
            int errorCode = LocationClient.getErrorCode(intent);
            int type = LocationClient.getGeofenceTransition(intent);

            List<Geofence> geofences = LocationClient.getTriggeringGeofences(intent);
            // Missing triggering geofences are logged with type, error flag, error code and the
            // intent, then treated as an empty list so a transition with no ids is still returned.
            if (geofences == null) {
                Log.w(TAG, String.format(MISSING_GEOFENCES_MESSAGE,
                        type, LocationClient.hasError(intent), errorCode, intent));
                geofences = Collections.<Geofence> emptyList();
            }

            List<String> ids = new ArrayList<String>();
            for (Geofence g : geofences) {
                ids.add(g.getRequestId());
            }

            transition = new GeofenceTransition(type, ids, errorCode);
        }

        return transition;
    }
}
