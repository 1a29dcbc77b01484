/*
 * Turns a geofence intent from Google Play services into a GeofenceTransition that carries the
 * transition type, the request ids of the triggering geofences and the error code. One shared
 * instance is exposed through getInstance, and it keeps no state between calls. An intent that
 * yields no GeofencingEvent is logged as a warning and produces null.
 */
package com.radiusnetworks.proximity.geofence.v5;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.radiusnetworks.proximity.geofence.GeofenceTransition;
import com.radiusnetworks.proximity.geofence.GeofenceTransitionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EventAdapter implements GeofenceTransitionAdapter {
    static final private String TAG = "GeofenceTransition";

    /**
     * Placeholders are filled in order: transition type, hasError flag, error code, the intent,
     * then the event.
     */
    static final private String MISSING_GEOFENCES_MESSAGE = "Geofence transition error. Intent not generated for a geofence transition alert.\n" +
            "        <GeofenceTransition type=%1$d, hasError=%2$b, errorCode=%3$d>\n" +
            "        <Intent %4$s>\n" +
            "        <GeofencingEvent %5$s>";

    private static final EventAdapter sInstance = new EventAdapter();

    public static EventAdapter getInstance() {
        return sInstance;
    }

    private EventAdapter() {}

    public GeofenceTransition newGeofenceTransition(final Intent gfIntent) {
        final GeofenceTransition result;
        final GeofencingEvent event = GeofencingEvent.fromIntent(gfIntent);

        if (event == null) {
            Log.w(TAG, "Unable to process geofence event from intent: " + gfIntent);
            result = null;
        }
        else {
            final int errorCode = event.getErrorCode();
            final int type = event.getGeofenceTransition();

            List<Geofence> triggeringGeos = event.getTriggeringGeofences();
            // A missing geofence list is logged and treated as empty, so the result still carries
            // the type and error code but no ids.
            if (triggeringGeos == null) {
                Log.w(TAG, String.format(MISSING_GEOFENCES_MESSAGE, type, event.hasError(), errorCode, gfIntent, event));
                triggeringGeos = Collections.emptyList();
            }

            final List<String> ids = new ArrayList<>(triggeringGeos.size());
            for (final Geofence g : triggeringGeos) {
                ids.add(g.getRequestId());
            }

            result = new GeofenceTransition(type, ids, errorCode);
        }

        return result;
    }
}
