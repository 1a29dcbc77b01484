/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads a transition from the stand-in's own extras (see GeofenceRegistry). */
public class GeofencingEvent {
    private final Intent intent;

    GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    /** Null for an intent that carries no transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null || !intent.hasExtra(GeofenceRegistry.EXTRA_TRANSITION) ? null : new GeofencingEvent(intent);
    }

    public int getErrorCode() {
        return intent.getIntExtra(GeofenceRegistry.EXTRA_ERROR_CODE, -1);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(GeofenceRegistry.EXTRA_TRANSITION, -1);
    }

    /** Null when the intent names no geofences. */
    public List<Geofence> getTriggeringGeofences() {
        List<String> ids = intent.getStringArrayListExtra(GeofenceRegistry.EXTRA_REQUEST_IDS);
        if (ids == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<Geofence>();
        for (String id : ids) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return geofences;
    }
}
