/*
 * Keeps a set of geofences registered with Google Play Services through a LocationClient,
 * serialising every add, remove, clear and stop request as a Runnable in a FIFO queue. Public
 * methods enqueue an action and call processPendingActions(null); when the client is not connected
 * that call starts a connection, and onConnected resumes the queue. Each action starts one
 * asynchronous LocationClient call whose result listener updates the local id-to-region map and
 * passes the finished action back to processPendingActions, which then starts the next one.
 * currentAction marks the single action awaiting its result, so a later request waits in the queue
 * until that result arrives.
 */
package com.radiusnetworks.proximity.geofence.v4;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.geofence.StringResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager extends com.radiusnetworks.proximity.geofence.GeofenceManager {

    private static final String TAG = "GeofenceManager-v4";
    private static GeofenceManager instance = null;

    /**
     * Creates the instance on first call only; later calls ignore their context. If the
     * constructor throws because Play Services is unavailable, instance stays null, so the next
     * call checks again.
     */
    public static GeofenceManager getInstanceForApplication(Context context)
        throws GooglePlayServicesException {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    private final Context context;

    /**
     * Built lazily by getGeofencePendingIntent and reused, so the clear action removes by the same
     * PendingIntent that every add registered with.
     */
    private PendingIntent geofencePendingIntent;
    /**
     * Null until first needed and reset to null by onDisconnected, so getLocationClient then
     * builds a new client.
     */
    private LocationClient locationClient;
    /**
     * The action that has started its LocationClient request and is waiting for the result; null
     * when nothing is running.
     */
    private Runnable currentAction;

    private Queue<Runnable> pendingActions;
    /**
     * Region ids mapped to regions, changed only by the result listeners after a SUCCESS status,
     * so it holds what Play Services confirmed rather than what was requested.
     */
    private Map<String, ProximityKitGeofenceRegion> geofences;

    private GooglePlayServicesClient.ConnectionCallbacks serviceSetup;
    private GooglePlayServicesClient.OnConnectionFailedListener serviceFailureStrategy;

    private GeofenceManager(Context appContext) throws GooglePlayServicesException {
        // Keeps the application context so the singleton does not hold on to the caller's context;
        // it must be set before verifyGooglePlayService, which reads it.
        context = appContext.getApplicationContext();
        verifyGooglePlayService();
        geofencePendingIntent = null;
        locationClient = null;
        currentAction = null;
        pendingActions = new ConcurrentLinkedQueue<Runnable>();
        geofences = new HashMap<String, ProximityKitGeofenceRegion>();
        registerBroadcastReceiver(context);
    }

    @Override
    public void addGeofences(final List<ProximityKitGeofenceRegion> geofenceList) {
        // When isRegistered() is false, nothing is queued or logged.
        if (!isRegistered()) return;
        logger.logd(TAG, StringResources.geofences_action_add(geofenceList));
        setPendingAction(getAddGeofencesAction(geofenceList));
        processPendingActions(null);
    }

    @Override
    public void clearGeofences() {
        if (!isRegistered()) return;
        // Logs the regions currently held, since clearing removes everything registered through
        // the shared PendingIntent.
        logger.logd(TAG, StringResources.geofences_action_remove(geofences.values()));
        setPendingAction(getClearGeofencesAction());
        processPendingActions(null);
    }

    @Override
    public ProximityKitGeofenceRegion getGeofence(String id) {
        // Looks up only regions whose add was confirmed; unknown or still-pending ids give null.
        return geofences.get(id);
    }

    @Override
    public List<ProximityKitGeofenceRegion> getGeofences(List<String> ids) {
        List<ProximityKitGeofenceRegion> foundGeofences = new ArrayList<ProximityKitGeofenceRegion>();
        // A null id list yields an empty result, and ids with no confirmed region are skipped.
        if (ids != null) {
            for (String id : ids) {
                ProximityKitGeofenceRegion g = geofences.get(id);
                if (g != null) {
                    foundGeofences.add(g);
                }
            }
        }
        return foundGeofences;
    }

    @Override
    public void removeGeofences(List<ProximityKitGeofenceRegion> geofencesToRemove) {
        if (!isRegistered()) return;

        // Logs before the empty check, so a null or empty list is logged but queues no action.
        logger.logd(TAG, StringResources.geofences_action_remove(geofencesToRemove));
        if (geofencesToRemove == null || geofencesToRemove.size() == 0) {
            return;
        }

        setPendingAction(getRemoveGeofencesAction(geofencesToRemove));
        processPendingActions(null);
    }

    @Override
    public void resetGeofences(List<ProximityKitGeofenceRegion> geofenceList) {
        if (!isRegistered()) return;

        // Works on a copy of the held map: after removing every id in the new list, what is left
        // is exactly the set to unregister. Example: held {A, B}, new list [B, C] removes [A] and
        // then adds [B, C]. The two calls queue their actions in that order.
        Map<String, ProximityKitGeofenceRegion> removeGeofences =
                new HashMap<String, ProximityKitGeofenceRegion>(geofences);
        for (ProximityKitGeofenceRegion g : geofenceList) {
            removeGeofences.remove(g.getRequestId());
        }
        removeGeofences(new ArrayList<ProximityKitGeofenceRegion>(removeGeofences.values()));
        addGeofences(geofenceList);
    }

    @Override
    public void start() {
        logger.logd(TAG, StringResources.start_geofence_manager());
        registerBroadcastReceiver(context);
    }

    @Override
    public void stop() {
        logger.logd(TAG, StringResources.stop_geofence_manager());
        // Queues the clear action before the stop action, so geofences are removed before the
        // client is disconnected.
        clearGeofences();

        logger.logd(TAG, StringResources.geofences_action_stop());
        setPendingAction(new Runnable() {
            public void run() {
                unregisterBroadcastReceiver(context);
                // Marks the queue idle directly, since this action makes no LocationClient call
                // whose result would advance the queue.
                currentAction = null;

                logger.logd(TAG, StringResources.geofence_action_stop_successful());

                // Anything queued after stop is discarded rather than run.
                if (!pendingActions.isEmpty()) {
                    Log.w(TAG, StringResources.clear_pending_actions());
                    pendingActions.clear();
                }

                if (locationClient != null) {
                    logger.logd(TAG, StringResources.request_location_client_disconnect());
                    locationClient.disconnect();
                }
            }
        });

        processPendingActions(null);
    }

    private Map<String, ProximityKitGeofenceRegion> createGeofenceIdMapFrom(
            final List<ProximityKitGeofenceRegion> geofences) {
        Map<String, ProximityKitGeofenceRegion> idToGeofenceMap =
                new HashMap<String, ProximityKitGeofenceRegion>();
        // A repeated request id keeps only the last region with that id.
        for (ProximityKitGeofenceRegion g : geofences) {
            idToGeofenceMap.put(g.getRequestId(), g);
        }
        return idToGeofenceMap;
    }

    private Runnable getAddGeofencesAction(final List<ProximityKitGeofenceRegion> geofenceList) {
        // The id map is fixed when the action is created, while the list is converted to Geofence
        // objects only when the action runs.
        final Map<String, ProximityKitGeofenceRegion> geofencesToAdd =
                createGeofenceIdMapFrom(geofenceList);
        return new Runnable() {
            public void run() {
                if (!getLocationClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_add_fail(geofencesToAdd.values(), -1));
                    return;
                }

                List<Geofence> androidGeofences = new ArrayList<Geofence>();
                for (ProximityKitGeofenceRegion g : geofenceList) {
                    androidGeofences.add(g.asGeofence());
                }

                // An empty list makes no LocationClient call, so the action advances the queue
                // itself; without this the queue would wait on a result that never comes.
                if (androidGeofences.isEmpty()) {
                    logger.logd(TAG, "No Geofences Defined.");
                    processPendingActions(this);
                    return;
                }

                getLocationClient().addGeofences(
                        new ArrayList<Geofence>(androidGeofences), getGeofencePendingIntent(),
                        getAddGeofencesCallback(this, geofencesToAdd));
            }
        };
    }

    private LocationClient.OnAddGeofencesResultListener getAddGeofencesCallback(
            final Runnable action, final Map<String, ProximityKitGeofenceRegion> geofencesToAdd) {
        return new LocationClient.OnAddGeofencesResultListener() {
            public void onAddGeofencesResult(int statusCode, String[] geofenceIds) {
                // Only a SUCCESS status adds the regions to the held map; on failure the map is
                // unchanged, and in both cases the queue moves on.
                if (statusCode == LocationStatusCodes.SUCCESS) {
                    logger.logd(TAG, StringResources.geofences_action_add_success(geofencesToAdd.values()));
                    geofences.putAll(geofencesToAdd);
                } else {
                    Log.e(TAG, StringResources.geofences_action_add_fail(
                                    geofencesToAdd.values(), statusCode));
                }
                processPendingActions(action);
            }
        };
    }

    private Runnable getClearGeofencesAction() {
        return new Runnable() {
            public void run() {
                if (!getLocationClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofences.values(), -1));
                }
                getLocationClient().removeGeofences(
                        getGeofencePendingIntent(), getRemoveGeofencesCallback(this, null));
            }
        };
    }

    private PendingIntent getGeofencePendingIntent() {
        if (geofencePendingIntent == null) {
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated lookups refer to one
            // PendingIntent for the same service intent, updating its extras rather than creating
            // another.
            geofencePendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, mIntentService), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    private LocationClient getLocationClient() {
        if (locationClient == null) {
            // The two listeners are cached, so every new client reports connection events to the
            // same objects.
            locationClient = new LocationClient(
                    context, getServiceSetup(), getServiceFailureStrategy());
        }
        return locationClient;
    }

    private Runnable getRemoveGeofencesAction(List<ProximityKitGeofenceRegion> geofenceList) {
        final Map<String, ProximityKitGeofenceRegion> geofencesToRemove =
                createGeofenceIdMapFrom(geofenceList);
        return new Runnable() {
            public void run() {
                if (!getLocationClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofencesToRemove.values(), -1));
                } else {
                    getLocationClient().removeGeofences(
                        new ArrayList<String>(geofencesToRemove.keySet()),
                        getRemoveGeofencesCallback(this, geofencesToRemove));
                }
            }
        };
    }

    private LocationClient.OnRemoveGeofencesResultListener getRemoveGeofencesCallback(
        final Runnable action, final Map<String, ProximityKitGeofenceRegion> geofencesMap) {

        // Copies the given map, treating null as empty; the clear action passes null because it
        // removes by PendingIntent instead of by id.
        final Map<String, ProximityKitGeofenceRegion> geofencesToRemove =
                new HashMap<String, ProximityKitGeofenceRegion>();
        if (geofencesMap != null) {
            geofencesToRemove.putAll(geofencesMap);
        }

        return new LocationClient.OnRemoveGeofencesResultListener() {
            public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceIds)
                throws IllegalArgumentException, UnsupportedOperationException {
                if (statusCode == LocationStatusCodes.SUCCESS) {
                    logger.logd(TAG, StringResources.geofences_action_remove_success(geofencesToRemove.values()));
                    // Removes the ids from this action's own snapshot, not the ids reported in the
                    // callback.
                    for (String id : geofencesToRemove.keySet()) {
                        geofences.remove(id);
                    }
                } else {
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofencesToRemove.values(), statusCode));
                }
                processPendingActions(action);
            }

            public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent) {
                if (statusCode == LocationStatusCodes.SUCCESS) {
                    logger.logd(TAG, StringResources.geofences_action_remove_success(geofences.values()));
                    // Removing by PendingIntent drops every geofence added through it, so the
                    // whole held map is emptied.
                    geofences.clear();
                } else {
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofences.values(), statusCode));
                }
                processPendingActions(action);
            }
        };
    }

    private GooglePlayServicesClient.OnConnectionFailedListener getServiceFailureStrategy() {
        if (serviceFailureStrategy == null) {
            serviceFailureStrategy = new GooglePlayServicesClient.OnConnectionFailedListener() {
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    logger.logd(TAG, StringResources.connection_error_message(
                            connectionResult.toString()));
                    // The listener cannot throw a checked exception, so a failed availability
                    // check is only logged; the queued actions stay queued and the next public
                    // call tries to connect again.
                    try {
                        verifyGooglePlayService();
                    } catch (GooglePlayServicesException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            };
        }
        return serviceFailureStrategy;
    }

    private GooglePlayServicesClient.ConnectionCallbacks getServiceSetup() {
        if (serviceSetup == null) {
            serviceSetup = new GooglePlayServicesClient.ConnectionCallbacks() {
                public void onConnected(Bundle dataBundle) {
                    logger.logd(TAG, StringResources.geofence_manager_connected());
                    // Passes null because no action is running after a connect request, which lets
                    // the head of the queue start.
                    processPendingActions(null);
                }
                public void onDisconnected() {
                    logger.logd(TAG, StringResources.geofence_manager_disconnected());
                    locationClient = null;
                }
            };
        }
        return serviceSetup;
    }

    private void processPendingActions(Runnable activeAction) {
        if (!isRegistered()) {
            return;
        }

        // Proceeds when idle (called with null) or when a finished action reports back; a null
        // call while an action is running does nothing, leaving new work queued until that
        // action's result arrives.
        if (currentAction == null || activeAction != null) {
            // Reached when a result arrives for an action other than the current one, or a
            // finished action reports while the manager is idle.
            if (currentAction != activeAction) {
                logger.logd(TAG, "Current Action: " + currentAction + "\tActive Action: " + activeAction);
                Log.w(TAG, "Looks like two actions are running at the same time.");
            } else if (pendingActions.peek() == null) {
                logger.logd(TAG, StringResources.process_pending_action_none());
                currentAction = null;
            } else if (getLocationClient().isConnected()) {
                // poll can still return null if another thread drained the queue after peek, since
                // the queue is concurrent.
                currentAction = pendingActions.poll();
                if (currentAction == null) {
                    logger.logd(TAG, StringResources.process_pending_action_none());
                } else {
                    logger.logd(TAG, StringResources.process_pending_action(currentAction));
                    currentAction.run();
                }
            } else {
                // Clears the current action before connecting so the null call from onConnected
                // passes the idle check and starts the queued action.
                currentAction = null;
                getLocationClient().connect();
            }
        }
    }

    private void setPendingAction(Runnable action) {
        if (isRegistered()) {
            pendingActions.add(action);
        }
    }

    private void verifyGooglePlayService() throws GooglePlayServicesException {
        try {
            final int result =
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SUCCESS) throw new GooglePlayServicesException(
                    StringResources.google_play_services_required());
            logger.logd(TAG, StringResources.google_play_service_available());
        } catch (NoClassDefFoundError e) {
            String message = StringResources.google_play_services_dependency_missing();
            throw new GooglePlayServicesException(message);
        }
    }
}
