package com.radiusnetworks.proximity.geofence.v5;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;
import com.radiusnetworks.proximity.geofence.StringResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class combining Google API client and wrapping around PendingIntents that react
 * geofence triggers. The destination of PendingIntents is the IntentService contained
 * in our constructor/getInstanceForApplication.
 * This class is a singleton and should only be obtained through getInstanceForApplication.
 */
public class GeofenceManager extends com.radiusnetworks.proximity.geofence.GeofenceManager {
    private static final String TAG = "GeofenceManager-v5";
    private static GeofenceManager instance = null;

    private final Context context;

    private PendingIntent geofencePendingIntent;
    private GoogleApiClient googleApiClient;
    private Map<String, ProximityKitGeofenceRegion> geofences;
    private ConnectionCallbacks serviceSetup;
    private OnConnectionFailedListener serviceFailureStrategy;
    private Runnable currentAction;
    private Queue<Runnable> pendingActions;

    /**
     * This is a singleton so constructor must use the application context and
     * should not be called externally. (Use the getInstanceForApplication to gain access)
     *
     * @param context The context of the application.
     * @throws GooglePlayServicesException If the current device does not support Google Play services
     *                                     or if the appropriate library is not available.
     */
    private GeofenceManager(Context context) throws GooglePlayServicesException {
        // The application context keeps the singleton from holding onto an Activity.
        this.context = context.getApplicationContext();
        // Must follow the context assignment, because the check reads it. A failure here throws
        // before any client is built.
        verifyGooglePlayService();
        geofencePendingIntent = null;
        currentAction = null;
        pendingActions = new ConcurrentLinkedQueue<>();
        geofences = new HashMap<>();
        googleApiClient = new GoogleApiClient.Builder(this.context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(getServiceSetup())
                .addOnConnectionFailedListener(getServiceFailureStrategy())
                .build();

        registerBroadcastReceiver(this.context);
    }

    /**
     * All access to the class must occur through this method to enforce singleton.
     *
     * @param context context
     * @return instance of the GeofenceManager tied to the application.
     * @throws GooglePlayServicesException If the current device does not support Google Play services
     * or if the appropriate library is not available.
     */
    public static GeofenceManager getInstanceForApplication(Context context) throws GooglePlayServicesException {
        // Not synchronized. Only the first call's context is used. If construction throws,
        // instance stays null and the next call tries again.
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    @Override
    public void addGeofences(List<ProximityKitGeofenceRegion> geofenceList) {
        // Requests made while disconnected or unregistered are logged and dropped, not queued.
        if (getGoogleApiClient().isConnected() && isRegistered()) {
            logger.logd(TAG, StringResources.geofences_action_add(geofenceList));
            setPendingAction(getAddGeofencesAction(geofenceList));
            processPendingActions(null);
        }
        else {
            logger.logd(TAG, "googleApiClient not connected: " + (!getGoogleApiClient().isConnected()) +
            ". or is not registered: " + (!isRegistered()));
        }
    }

    /**
     * ResultCallback to receive the results returned from registering the groups of {@link Geofence}
     * to the api through addGeofences(GoogleApiClient,List,PendingIntent).
     * <p>
     * Implements the onResult(T) method for ResultCallback interface.
     * <p>
     * This callback is specifically for responding to the result of {@link Geofence}
     * registration from addGeofences(GoogleApiClient,List,PendingIntent) as is defined in the
     * action passed into the primary processing action.
     *
     * @param action             the action running adding the {@link Geofence} to the {@link GoogleApiClient}.
     * @param geofencesToAdd     the {@link Geofence} mapped by their request ids, that were attempting to be added to the api.
     * @return the resulting callback
     */
    private ResultCallback<Status> getAddGeofencesCallback(final Runnable action,
                                                           final Map<String, ProximityKitGeofenceRegion> geofencesToAdd) {
        return new ResultCallback<Status>() {
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    logger.logd(TAG, StringResources.geofences_action_add_success(geofencesToAdd.values()));
                    // The managed map changes only after the API reports success, so getGeofence
                    // and getGeofences return only confirmed registrations.
                    geofences.putAll(geofencesToAdd);
                }
                else {
                    Log.e(TAG, StringResources.geofences_action_add_fail(geofencesToAdd.values(), status.getStatusCode()));
                }
                // Passing this action back lets processPendingActions confirm which action
                // finished and start the next one.
                processPendingActions(action);
            }
        };
    }

    /**
     * Converted ProximityKitGeofenceRegion's to their Geofence counter parts. This is necessary because
     * the {@link com.google.android.gms.location.GeofencingApi} only deals in {@link Geofence}'s.
     *
     * @param regions the list of ProximityKitGeofenceRegion's to be converted.
     * @return a list of {@link Geofence}'s converted from ProximityKitGeofenceRegion.
     */
    private List<Geofence> convertToGeofence(List<ProximityKitGeofenceRegion> regions) {
        List<Geofence> geos = new ArrayList<>();
        for (ProximityKitGeofenceRegion r : regions) {
            geos.add(r.asGeofence());
        }
        return geos;
    }

    /**
     * Sorts with String.compareTo, so ids compare character by character: "id10" sorts before
     * "id2".
     */
    private void sortByRequestId(List<Geofence> list) {
        class GeofenceRequestIdComparator implements Comparator<Geofence> {
            @Override
            public int compare(Geofence geofenceA, Geofence geofenceB) {
                return geofenceA.getRequestId().compareTo(geofenceB.getRequestId());
            }
        }
        Collections.sort(list, new GeofenceRequestIdComparator());
    }

    @Override
    public void clearGeofences() {
        // Nothing is queued when no geofences are managed.
        if (isRegistered() && !geofences.isEmpty()) {
            logger.logd(TAG, StringResources.geofences_action_remove(extractListFromMap(geofences)));
            setPendingAction(getClearGeofencesAction());
            processPendingActions(null);
        }
    }

    /**
     * Get the geofence based on the supplied id, which is the value also
     * found by invoking getRequestId on the {@link Geofence}.
     * <p>
     * The values of the managed geofences are updated in the
     * add and remove result callbacks.
     *
     * @param id    The id the geofence is fetched against.
     * @return The geofence stored inside the geofence manager with a request id matching the supplied id, null if geofence not found.
     */
    @Override
    public ProximityKitGeofenceRegion getGeofence(String id) {
        return geofences.get(id);
    }

    /**
     * Gets the geofences requested via the supplied list ids.
     *
     * @param ids List of geofence ids for values to return.
     * @return The requested List of {@link ProximityKitGeofenceRegion}'s, list is empty no results are found.
     */
    @Override
    public List<ProximityKitGeofenceRegion> getGeofences(List<String> ids) {
        // Null ids give an empty list. Unknown ids are skipped, and results keep the order of ids.
        List<ProximityKitGeofenceRegion> foundGeofences = new ArrayList<>();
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
        if (isRegistered() && !geofences.isEmpty()) {
            logger.logd(TAG, StringResources.geofences_action_remove(geofencesToRemove));
            // Logging happens first. An empty or null list queues nothing, and nothing is queued
            // at all when no geofences are managed.
            if (geofencesToRemove != null && geofencesToRemove.size() != 0) {
                setPendingAction(getRemoveGeofencesAction(geofencesToRemove));
                processPendingActions(null);
            }
        }
    }

    @Override
    public void resetGeofences(List<ProximityKitGeofenceRegion> geofenceList) {
        if (isRegistered()) {
            // Managed geofences missing from the new list are removed, then the whole list is
            // added. For example, managed {A, B} and new list [B, C] give remove [A] and add [B,
            // C]. geofenceList must not be null.
            final Map<String, ProximityKitGeofenceRegion> removeGeofences = new HashMap<>(geofences);
            for (ProximityKitGeofenceRegion g : geofenceList) {
                logger.logd(TAG, "resetGeofences. " + g.getRequestId());
                removeGeofences.remove(g.getRequestId());
            }
            // The removal is queued before the addition, so it finishes before the addition
            // starts.
            removeGeofences(new ArrayList<>(removeGeofences.values()));
            addGeofences(geofenceList);
        }
    }

    @Override
    public void start() {
        logger.logd(TAG, StringResources.start_geofence_manager());
        // Connects only if the client is not already connected; onConnected then drives any queued
        // actions.
        if (!getGoogleApiClient().isConnected()) {
            logger.logd(TAG, "googleApiClient was not connected. connecting now");
            getGoogleApiClient().connect();
        }
        registerBroadcastReceiver(context);
    }

    @Override
    public void stop() {
        logger.logd(TAG, StringResources.stop_geofence_manager());
        clearGeofences();
        logger.logd(TAG, StringResources.geofences_action_stop());
        // Queued after the clear action, so it runs only once the clear result has come back. It
        // has no result callback, so it clears currentAction itself. It then drops anything queued
        // behind it and disconnects the client.
        setPendingAction(new Runnable() {
            @Override
            public void run() {
                unregisterBroadcastReceiver(context);
                currentAction = null;
                logger.logd(TAG, StringResources.geofence_action_stop_successful());
                if (!pendingActions.isEmpty()) {
                    Log.w(TAG, StringResources.clear_pending_actions());
                    pendingActions.clear();
                }
                if (googleApiClient != null) {
                    logger.logd(TAG, StringResources.request_location_client_disconnect());
                    googleApiClient.disconnect();
                }
            }
        });
        // If another action is still running, this call does nothing and stop runs later from that
        // action's callback.
        processPendingActions(null);
    }

    private Map<String, ProximityKitGeofenceRegion> createGeofenceIdMapFrom(List<ProximityKitGeofenceRegion> geofences) {
        final Map<String, ProximityKitGeofenceRegion> idToGeofenceMap = new HashMap<>();
        for (final ProximityKitGeofenceRegion g : geofences) {
            // A later region with the same request id replaces an earlier one.
            idToGeofenceMap.put(g.getRequestId(), g);
        }

        return idToGeofenceMap;
    }

    /**
     * Action responsible for registering <i>Geofence</i>s with the API through
     * {@link com.google.android.gms.location.GeofencingApi#addGeofences(GoogleApiClient, List, PendingIntent)}
     * <p>
     * Upon the processing of adding the Geofences to the api the callback will be performed
     * via the ResultCallback contained within this class. That callback response is defined
     * in the callback getAddGeofencesCallback(Runnable,Map).
     *
     * @param geofenceList List of {@link ProximityKitGeofenceRegion}'s to be added to the api.
     * @return a runnable used for registering the geofences to the api.
     */
    private Runnable getAddGeofencesAction(final List<ProximityKitGeofenceRegion> geofenceList) {
        // The id map is built when the action is queued. If request ids repeat, the last region
        // with that id is kept.
        final Map<String, ProximityKitGeofenceRegion> geofencesToAdd = createGeofenceIdMapFrom(geofenceList);

        return new Runnable() {
            public void run() {
                if (!getGoogleApiClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_add_fail(geofencesToAdd.values(), -1));
                }
                else {
                    final List<Geofence> androidGeofences = new ArrayList<>();
                    for (final ProximityKitGeofenceRegion g : geofenceList) {
                        androidGeofences.add(g.asGeofence());
                    }

                    // With an empty list the API is not called at all.
                    if (androidGeofences.isEmpty()) {
                        logger.logd(TAG, "No Geofences Defined.");
                        processPendingActions(this);
                    }
                    else {
                        try {
                            LocationServices.GeofencingApi.addGeofences(
                                    getGoogleApiClient(),
                                    convertToGeofence(geofenceList),
                                    getGeofencePendingIntent() // Trigger notifications on the geofence intent service
                            ).setResultCallback(getAddGeofencesCallback(this, geofencesToAdd));
                        } catch (SecurityException securityException) {
                            Log.e(TAG, StringResources.permissions_fine_location_error(), securityException);
                            processPendingActions(this);
                        }
                    }
                }
            }
        };
    }

    /**
     * Extract the Geofence values from the supplied managed Geofence map.
     *
     * @param map The Geofence map to be extracted.
     * @return list containing the converted regions.
     */
    private List<Geofence> extractListFromMap(Map<String, ProximityKitGeofenceRegion> map) {
        logger.logd(TAG, "extractListFromMap. begin");
        final List<Geofence> list = new ArrayList<>(map.size());
        for (final ProximityKitGeofenceRegion region : map.values()) {
            list.add(region.asGeofence());
        }
        // HashMap iteration order is unspecified; sorting gives a stable order for the log output.
        sortByRequestId(list);
        logger.logd(TAG, "extractListFromMap. end");
        return list;
    }

    /**
     * Removes all Geofence from the Google api.
     *
     * @return runnable used for clearing geofences.
     */
    private Runnable getClearGeofencesAction() {
        return new Runnable() {
            @Override
            public void run() {
                // Log if the GoogleApiClient is not connected.
                if (!getGoogleApiClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofences.values(), -1));
                }

                try {
                    // Request ids are read from the managed geofences when the action runs, not
                    // when it is queued.
                    final List<String> geofenceRequestIds = new ArrayList<>();
                    for (final ProximityKitGeofenceRegion region : geofences.values()) {
                        geofenceRequestIds.add(region.getRequestId());
                    }
                    LocationServices.GeofencingApi.removeGeofences(
                            getGoogleApiClient(),
                            geofenceRequestIds
                    ).setResultCallback(getRemoveGeofencesCallback(this, geofences));
                } catch(SecurityException securityException) {
                    Log.e(TAG, StringResources.permissions_fine_location_error(), securityException);
                }
            }
        };
    }

    /**
     * Pending intent for receiving geofence events.
     *
     * @return a previously created or newly created pending intent used for interaction with the api.
     * @see Context#startService(android.content.Intent)
     */
    private PendingIntent getGeofencePendingIntent() {
        // One PendingIntent is created and reused for every add, so all registrations deliver to
        // the same mIntentService. Request code 0 with FLAG_UPDATE_CURRENT updates the extras of a
        // matching existing intent rather than creating a second one.
        if (geofencePendingIntent == null) {
            geofencePendingIntent = PendingIntent.getService(context,
                    0,
                    new Intent(context, mIntentService),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }

    /**
     * If the GoogleApiClient is null the client will be set up and returned, otherwise
     * the existing GoogleApiClient will be returned.
     *
     * @return a configuration of GoogleApiClient with connectivity callback and failure handlers already created.
     */
    private GoogleApiClient getGoogleApiClient() {
        // The client is rebuilt here after onConnectionSuspended has cleared the field. The cached
        // callbacks are attached again, so connection handling stays the same.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(getServiceSetup())
                    .addOnConnectionFailedListener(getServiceFailureStrategy())
                    .build();
        }
        return googleApiClient;
    }

    /**
     * The action that will remove the passed in list of {@link ProximityKitGeofenceRegion}'s from the api
     * through the <code>GeofencingApi.removeGeofences</code> method.
     * <p>
     * Upon the processing of removing the Geofences from the api the callback will be performed
     * via the ResultCallback contained within this class. That callback response is defined
     * in the callback getRemoveGeofencesCallback(Runnable,Map).
     *
     * @param geofenceList List of {@link ProximityKitGeofenceRegion}'s to be removed from the api.
     * @return a runnable used for removing the geofences from the api.
     */
    private Runnable getRemoveGeofencesAction(final List<ProximityKitGeofenceRegion> geofenceList) {
        final Map<String, ProximityKitGeofenceRegion> geofencesToRemove = createGeofenceIdMapFrom(geofenceList);

        return new Runnable() {
            @Override
            public void run() {
                // First ensure the GoogleApiClient is connected.
                if (!getGoogleApiClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofencesToRemove.values(), -1));
                }
                else {
                    try {
                        final List<String> geofenceRequestIds = new ArrayList<>();
                        for (final ProximityKitGeofenceRegion region : geofencesToRemove.values()) {
                            geofenceRequestIds.add(region.getRequestId());
                        }
                        LocationServices.GeofencingApi.removeGeofences(
                                getGoogleApiClient(),
                                geofenceRequestIds
                        ).setResultCallback(getRemoveGeofencesCallback(this, geofencesToRemove));
                    } catch(SecurityException securityException) {
                        Log.e(TAG, StringResources.permissions_fine_location_error(), securityException);
                    }
                }
            }
        };
    }

    /**
     * ResultCallback to receive the results returned from removing registered groups of {@link Geofence}s
     * via removeGeofences(GoogleApiClient,List).
     * The supplied values are copied into an internal map; on success their ids are removed
     * from the managed geofences.
     * <p>
     * Upon completion of removing geofences through the callback, processing continues through
     * the processPendingActions(Runnable) method.
     *
     * @param action             the action running the removal of the {@link Geofence} from the {@link GoogleApiClient}.
     * @param geofencesMap       the {@link Geofence} mapped by their request ids, that were attempting to be removed from the api; may be null.
     * @return the resulting callback
     */
    private ResultCallback<Status> getRemoveGeofencesCallback(final Runnable action,
                                                              final Map<String, ProximityKitGeofenceRegion> geofencesMap) {
        // The map is copied so that later changes to the caller's map do not affect what is
        // removed. A null map is treated as empty, so a successful result then removes no ids from
        // geofences.
        final Map<String, ProximityKitGeofenceRegion> geofencesToRemove = new HashMap<>();
        if (geofencesMap != null) {
            geofencesToRemove.putAll(geofencesMap);
        }

        return new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    logger.logd(TAG, StringResources.geofences_action_remove_success(geofencesToRemove.values()));
                    for (String id : geofencesToRemove.keySet()) {
                        geofences.remove(id);
                    }
                }
                else {
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofencesToRemove.values(), status.getStatusCode()));
                }
                // The queue advances whether the removal succeeded or failed.
                processPendingActions(action);
            }
        };
    }

    /**
     * Callback used as the standard method of handling GooglePlayService errors during
     * the GoogleApiClient.Builder(Context).
     *
     * @return The standard error callback (if needed) for Google Play services.
     */
    private OnConnectionFailedListener getServiceFailureStrategy() {
        if (serviceFailureStrategy == null) {
            serviceFailureStrategy = new OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    // The Play services check is repeated only to log its result. The queue is not
                    // retried or changed.
                    logger.logd(TAG, StringResources.connection_error_message(connectionResult.toString()));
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

    /**
     * Callback used as the standard method of handling connection state changes when
     * building GoogleApiClient.Builder(Context).
     *
     * @return The standard connection callback for Google Play services.
     */
    private ConnectionCallbacks getServiceSetup() {
        if (serviceSetup == null) {
            serviceSetup = new ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    logger.logd(TAG, StringResources.geofence_manager_connected());
                    // Resumes the queue that was paused while the client was connecting.
                    processPendingActions(null);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    logger.logd(TAG, StringResources.geofence_manager_disconnected());
                    // The old client is disconnected, and clearing the field makes the next
                    // getGoogleApiClient call build a new client.
                    if (googleApiClient != null) {
                        googleApiClient.disconnect();
                    }
                    googleApiClient = null;
                }
            };
        }
        return serviceSetup;
    }

    /**
     * Manages pending actions. The basic operation will either be to original actions set prior to
     * google play services being available/connected or new actions related to transfer operations
     * AFTER google play services is available/connected.
     * This method should be called anywhere there is a need for the GeofenceManager to perform
     * actions on Google Play Services.
     * <p>
     * <code>currentAction</code> is the currently running action, and the supplied action must match.
     * </p>
     * <p>
     * If no pending action remains, then the GeofenceManager
     * has processed all of its actions. At that point <code>currentAction</code> will be set to null
     * so a new action can take its place.
     * </p>
     * <p>
     * If the GoogleApi hasn't yet returned connected, a new connection will be requested via the
     * GoogleApiClient.connect(), In this scenario the <code>currentAction</code> will be set to null.
     * <code>pendingActions</code> will be unchanged to ensure a complete processing of the pending actions.
     * </p>
     *
     * @param action the action that just finished, or null when starting processing.
     */
    private void processPendingActions(final Runnable action) {
        // Runs only while registered, and only when idle or when called back by a finishing
        // action. A call with null while an action is running does nothing; the queued work waits
        // until that action's result callback calls back here.
        if (isRegistered() && (currentAction == null || action != null)) {
            // The finishing action must be the one recorded as current; on a mismatch only a
            // warning is logged and the queue is not advanced.
            if (currentAction != action) {
                logger.logd(TAG, "Current Action: " + currentAction + "\tActive Action: " + action);
                Log.w(TAG, "Looks like two actions are running at the same time.");
            }
            else if (pendingActions.peek() != null) {
                if (getGoogleApiClient().isConnected()) {
                    // Queue order is first in, first out, so an action runs only after every
                    // action queued before it has finished.
                    currentAction = pendingActions.poll();
                    if (currentAction == null) {
                        logger.logd(TAG, StringResources.process_pending_action_none());
                    }
                    else {
                        logger.logd(TAG, StringResources.process_pending_action(currentAction));
                        currentAction.run();
                    }
                }
                else {
                    logger.logd(TAG, "connecting googleApiClient.");
                    currentAction = null;
                    getGoogleApiClient().connect();
                }
            }
            else {
                logger.logd(TAG, StringResources.process_pending_action_none());
                currentAction = null;
            }
        }
    }

    private void setPendingAction(Runnable action) {
        // Actions offered while unregistered are discarded.
        if (isRegistered()) {
            pendingActions.add(action);
        }
    }

    /**
     * Verifies the google play services are available on the device.
     *
     * @throws GooglePlayServicesException if there is a problem verifying that play services is available.
     */
    private void verifyGooglePlayService() throws GooglePlayServicesException {
        try {
            final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SUCCESS) {
                throw new GooglePlayServicesException(StringResources.google_play_services_required());
            }
            logger.logd(TAG, StringResources.google_play_service_available());
        } catch (NoClassDefFoundError e) {
            final String message = StringResources.google_play_services_dependency_missing();
            throw new GooglePlayServicesException(message);
        }
    }
}
