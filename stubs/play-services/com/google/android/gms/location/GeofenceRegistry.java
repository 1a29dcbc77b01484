/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's device side: the geofences registered, each with the PendingIntent it fires. A
 * run simulates a location change by sending that PendingIntent with {@link #transition}'s extras.
 */
public final class GeofenceRegistry {
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.stand_in.TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.REQUEST_IDS";
    public static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.stand_in.ERROR_CODE";

    private static final Map<String, PendingIntent> registered = new LinkedHashMap<String, PendingIntent>();

    private GeofenceRegistry() {}

    public static synchronized Set<String> requestIds() {
        return new LinkedHashSet<String>(registered.keySet());
    }

    public static synchronized PendingIntent pendingIntent(String requestId) {
        return registered.get(requestId);
    }

    public static synchronized void clear() {
        registered.clear();
    }

    /** The extras of a transition of the given geofences, as the device would send them. */
    public static Intent transition(int transition, String... requestIds) {
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_REQUEST_IDS, new ArrayList<String>(Arrays.asList(requestIds)));
    }

    static synchronized void add(List<Geofence> geofences, PendingIntent pendingIntent) {
        for (Geofence geofence : geofences) {
            registered.put(geofence.getRequestId(), pendingIntent);
        }
    }

    static synchronized void remove(List<String> requestIds) {
        registered.keySet().removeAll(requestIds);
    }

    static synchronized void removeAll(PendingIntent pendingIntent) {
        registered.values().removeAll(Collections.singleton(pendingIntent));
    }
}
