/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class LocationServices {
    public static final Object API = new Object();

    /** Registers with and removes from the stand-in's GeofenceRegistry; always succeeds. */
    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
            GeofenceRegistry.add(geofences, pendingIntent);
            return new PendingResult<Status>(Status.SUCCESS);
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            GeofenceRegistry.remove(geofenceRequestIds);
            return new PendingResult<Status>(Status.SUCCESS);
        }
    };

    private LocationServices() {}
}
