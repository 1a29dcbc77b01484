/*
 * Converts a geofencing Intent from Google Play Services into a GeofenceTransition that holds the
 * transition type, the request ids of the triggering geofences and the event's error code. One
 * shared instance is exposed through getInstance, and the class holds no mutable state. An intent
 * that yields no GeofencingEvent gives null. A missing geofence list gives an empty id list.
 */
package com.radiusnetworks.proximity.geofence.v8;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;
import com.radiusnetworks.proximity.geofence.GeofenceTransitionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adaptation of {@link com.google.android.gms.location.GeofencingEvent} to provide a common
 * <code>GeofenceTransition</code> API across Google Play Services versions.
 */
public class EventAdapter implements GeofenceTransitionAdapter {
    private static final String TAG = "GeofenceTransitions";

    private static final EventAdapter sInstance = new EventAdapter();

    /**
     * The positional format arguments are the transition type, hasError flag, error code, intent
     * and event, in that order, and must match the String.format call below.
     */
    private static final String MISSING_GEOFENCES_MESSAGE = "Geofence transition error. Intent not generated for a geofence transition alert.\n        <GeofenceTransition type=%1$d, hasError=%2$b, errorCode=%3$d>\n        <Intent %4$s>\n        <GeofencingEvent %5$s>";

    public static EventAdapter getInstance() {
        return sInstance;
    }

    private EventAdapter(){}

    @Override
    public GeofenceTransition newGeofenceTransition(Intent intent) {
        GeofenceTransition geofenceTransition;
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Callers must handle a null result when no geofencing event can be read from the intent.
        if (null == event) {
            Log.w(TAG, "Unable to process geofence event from intent: " + intent);
            geofenceTransition = null;
        }
        else {
            int errorCode = event.getErrorCode();
            int transition = event.getGeofenceTransition();
            List<Geofence> geofences = event.getTriggeringGeofences();
            if (null == geofences) {
                Log.w(TAG, String.format(MISSING_GEOFENCES_MESSAGE, transition, event.hasError(), errorCode, intent, event));
                // An empty list lets the transition still be built, with no region identifiers,
                // instead of failing in the loop below.
                geofences = Collections.emptyList();
            }
            // The list is presized to the geofence count, and ids keep the event's order, so
            // geofences with ids a then b give [a, b].
            List<String> regionIdentifiers = new ArrayList<>(geofences.size());
            for (Geofence g : geofences) {
                regionIdentifiers.add(g.getRequestId());
            }

            // The error code passes through unchanged, so callers can tell an error event from a
            // normal transition.
            geofenceTransition = new GeofenceTransition(transition, regionIdentifiers, errorCode);
        }

        return geofenceTransition;

    }
}
