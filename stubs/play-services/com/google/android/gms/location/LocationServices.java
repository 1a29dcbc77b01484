/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class LocationServices {
    /**
     * A plain Object here, where Play services types it as an Api passed to
     * GoogleApiClient.Builder.
     */
    public static final Object API = new Object();

    /**
     * Registers with and removes from the stand-in's GeofenceRegistry; succeeds, but for an add
     * without the ACCESS_FINE_LOCATION permission, which throws SecurityException as the device does.
     */
    public static final GeofencingApi GeofencingApi = new GeofencingApi() {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent) {
            if (client.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("ACCESS_FINE_LOCATION is not granted");
            }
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
