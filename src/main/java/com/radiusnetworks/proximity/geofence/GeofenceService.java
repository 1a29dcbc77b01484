/*
 * Background intent service that converts incoming geofence intents into GeofenceTransition
 * objects through the adapter GeofenceServiceManager installed. It rebroadcasts them locally to
 * the GeofenceManager receiver. An error is broadcast with a status extra, and an enter, exit or
 * dwell event gets a plain transition broadcast. If no adapter has been set, the transition is
 * null and nothing is sent.
 */
package com.radiusnetworks.proximity.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

public class GeofenceService extends IntentService {

    public GeofenceService() {
        // The name is given to the IntentService worker thread.
        super("ProximityKit.GeofenceService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        GeofenceTransition geofenceTransition = GeofenceServiceManager.getGeofenceTransition(intent);

        if (geofenceTransition != null) {
            GeofenceServiceManager.logd("ProximityKit.GeofenceService", "onHandleIntent. geofence: " + GeofenceMessage.notificationTitleFor(this, geofenceTransition));

            // An error is broadcast here and broadcastTransition then skips it, so each intent
            // yields at most one broadcast.
            broadcastError(geofenceTransition);

            // Broadcast a transition event unless the transition is an error or of unknown type
            broadcastTransition(geofenceTransition);
        }
    }

    private Intent createTransitionIntent(GeofenceTransition t) {

        Intent intent = new Intent();
        // The category matches GeofenceManager's filter. The ids are copied into an ArrayList
        // because putStringArrayListExtra requires that type.
        intent.addCategory("com.radiusnetworks.proximity.geofence.GEOFENCE_SERVICE")
                .setAction(GeofenceUtils.actionNameFor(t))
                .putStringArrayListExtra("com.radiusnetworks.proximity.geofence.GEOFENCE_IDS", new ArrayList<String>(t.getIds()));

        return intent;
    }

    private void broadcastTransition(GeofenceTransition t) {
        if (t.isError() || t.unknownType()) {
            GeofenceServiceManager.logd("ProximityKit.GeofenceService", "geofence transition is error or unknown type.");

        } else {
            getBroadcastManager().sendBroadcast(createTransitionIntent(t));
        }
    }

    private LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    private void broadcastError(GeofenceTransition t) {
        if (t.isError()) {
            Log.e("ProximityKit.GeofenceService", "geofence error: "  + GeofenceMessage.errorDetailsFor(this, t));
            Intent intent = createTransitionIntent(t);
            // The error broadcast reuses the transition intent and adds the mapped error message
            // as a status extra.
            intent.putExtra("com.radiusnetworks.proximity.geofence.GEOFENCE_STATUS", GeofenceMessage.errorMessageFor(this, t));
            getBroadcastManager().sendBroadcast(intent);
        }
    }
}
