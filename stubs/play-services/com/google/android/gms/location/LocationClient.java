/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;

/** Connects at once and always succeeds; results come on the main looper. */
public class LocationClient {
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private boolean connected;

    /**
     * The context and the failure listener are ignored here. In Play services the client uses both
     * and reports connection failures to that listener.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failureListener) {
        this.callbacks = callbacks;
    }

    public static int getErrorCode(Intent intent) {
        return new GeofencingEvent(intent).getErrorCode();
    }

    public static boolean hasError(Intent intent) {
        return new GeofencingEvent(intent).hasError();
    }

    public static int getGeofenceTransition(Intent intent) {
        return new GeofencingEvent(intent).getGeofenceTransition();
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        return new GeofencingEvent(intent).getTriggeringGeofences();
    }

    public void connect() {
        post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Unlike Play services, this registers without checking for a connection or the fine-location
     * permission, and it always reports success.
     */
    public void addGeofences(final List<Geofence> geofences, PendingIntent pendingIntent, final OnAddGeofencesResultListener listener) {
        GeofenceRegistry.add(geofences, pendingIntent);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, requestIds(geofences));
            }
        });
    }

    /**
     * There is no connection check here either, and the result is always success.
     */
    public void removeGeofences(final List<String> requestIds, final OnRemoveGeofencesResultListener listener) {
        GeofenceRegistry.remove(requestIds);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS, requestIds.toArray(new String[0]));
            }
        });
    }

    public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener listener) {
        GeofenceRegistry.removeAll(pendingIntent);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
            }
        });
    }

    private static String[] requestIds(List<Geofence> geofences) {
        String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofences.get(i).getRequestId();
        }
        return ids;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }
}
