package com.radiusnetworks.proximity.geofence.v8;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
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

@SuppressWarnings("deprecation")
public class GeofenceManager extends com.radiusnetworks.proximity.geofence.GeofenceManager {
    private static GeofenceManager instance = null;
    private static final String TAG = "GeofenceManager-v8";

    private Map<String, ProximityKitGeofenceRegion> geofences;
    private PendingIntent geofencePendingIntent;
    private GoogleApiClient googleApiClient;
    private GoogleApiClient.OnConnectionFailedListener serviceFailureStrategy;
    private GoogleApiClient.ConnectionCallbacks serviceSetup;

    private final Context context;
    private Runnable currentAction;
    private Queue<Runnable> pendingActions;
    
    private GeofenceManager(Context newContext) throws GooglePlayServicesException {
        // The application context is kept so the manager, which lives as long as the process, does
        // not hold on to an Activity.
        context = newContext.getApplicationContext();
        // Verified before anything is built, so a device without a usable Play Services fails
        // construction with GooglePlayServicesException.
        verifyGooglePlayService();

        geofencePendingIntent = null;
        currentAction = null;
        // The queue is concurrent, but processPendingActions and the currentAction field add no
        // locking of their own.
        pendingActions = new ConcurrentLinkedQueue<>();
        geofences = new HashMap<String, ProximityKitGeofenceRegion>();
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(getServiceSetup())
                .addOnConnectionFailedListener(getServiceFailureStrategy())
                .build();

        // Must register here: setPendingAction and processPendingActions do nothing while
        // unregistered.
        registerBroadcastReceiver(context);
    }
    
    /**
     * Only the first call's context is used; every later call returns the same instance whatever
     * it is passed.
     */
    public static GeofenceManager getInstanceForApplication(Context context) throws GooglePlayServicesException {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }   
    
    @Override
    public void addGeofences(List<ProximityKitGeofenceRegion> geofenceList) {

        // Adds are dropped, not queued, while disconnected or unregistered; the caller has to add
        // again after connecting.
        if (!getGoogleApiClient().isConnected() || !isRegistered()) {
            logger.logd(TAG,
                     "googleApiClient not connected: " + !getGoogleApiClient().isConnected() +
                     ". or is not registered: " + !isRegistered());
            return;
        }
        logger.logd(TAG, StringResources.geofences_action_add(geofenceList));

        // Queue first, then kick with null: this starts work only if no action is running,
        // otherwise it waits its turn.
        setPendingAction(getAddGeofencesAction(geofenceList));
        processPendingActions(null);
    }

    private ResultCallback<Status> getAddGeofencesCallback(
            final Runnable action,
            final Map<String, ProximityKitGeofenceRegion> geofencesToAdd)
    {
        return new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    logger.logd(TAG, StringResources.geofences_action_add_success(geofencesToAdd.values()));
                    // The tracked map changes only on success. On failure the regions stay
                    // untracked, but the queue still moves on below.
                    geofences.putAll(geofencesToAdd);
                }
                else {
                    Log.e(TAG, StringResources.geofences_action_add_fail(geofencesToAdd.values(),
                            status.getStatusCode()));
                }

                // Passing the finished action lets processPendingActions check it is the current
                // one before starting the next.
                processPendingActions(action);
            }
        };
    }

    private List<Geofence> convertToGeofence(List<ProximityKitGeofenceRegion> geofenceList) {
        List<Geofence> geos = new ArrayList<>();
        for (ProximityKitGeofenceRegion r : geofenceList) {
            geos.add(r.asGeofence());
        }

        return geos;
    }


    /**
     * Sorts the geofences by their {@link Geofence#getRequestId()}.
     *
     * @param list  Set of geofences to sort by their
     * {@link Geofence#getRequestId() request identifier}.
     */
    private void sortByRequestId(List<Geofence> list) {
        class GeofenceRequestIdComparator implements Comparator<Geofence>{
            @Override
            public int compare(Geofence geofenceA, Geofence geofenceB) {
                // Request ids must be non-null; a null id makes compareTo throw and aborts the
                // sort.
                return geofenceA.getRequestId().compareTo(geofenceB.getRequestId());
            }
        }
        Collections.sort(list, new GeofenceRequestIdComparator());
    }


    @Override
    public void clearGeofences() {
        // Nothing is queued when no geofences are tracked, so stop() then goes straight to its own
        // stop action.
        if (isRegistered() && !geofences.isEmpty()) {
            logger.logd(TAG, StringResources.geofences_action_remove(extractListFromMap(geofences)));
            setPendingAction(getClearGeofencesAction());
            processPendingActions(null);
        }
    }

    @Override
    public ProximityKitGeofenceRegion getGeofence(String id) {
        return geofences.get(id);
    }

    @Override
    public List<ProximityKitGeofenceRegion> getGeofences(List<String> ids) {
        List<ProximityKitGeofenceRegion> foundGeofences = new ArrayList<>();
        if (null != ids) {
            for (String id : ids) {
                ProximityKitGeofenceRegion g = geofences.get(id);
                if (null != g) {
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
            // A null or empty list is logged but queues nothing.
            if (null == geofencesToRemove || geofencesToRemove.size() == 0) {
                return;
            }
            setPendingAction(getRemoveGeofencesAction(geofencesToRemove));
            processPendingActions(null);
        }
    }

    @Override
    public void resetGeofences(List<ProximityKitGeofenceRegion> geofenceList) {
        if (isRegistered()) {
            // Copy, so the tracked map is not changed here. Anything tracked but absent from the
            // new list is removed. Example: tracked {A, B, C}, new list [B, D] removes A and C,
            // then adds B and D.
            Map<String, ProximityKitGeofenceRegion> removeGeofences =
                    new HashMap<String, ProximityKitGeofenceRegion>(geofences);
            // geofenceList must be non-null.
            for (ProximityKitGeofenceRegion g : geofenceList) {
                logger.logd(TAG, "resetGeofences. " + g.getRequestId());
                removeGeofences.remove(g.getRequestId());
            }
            // The remove is queued before the add, so Play Services sees them in that order.
            removeGeofences(new ArrayList<>(removeGeofences.values()));
            addGeofences(geofenceList);
        }
    }

    @Override
    public void start() {
        logger.logd(TAG, StringResources.start_geofence_manager());
        if(!getGoogleApiClient().isConnected()){
            logger.logd(TAG, "googleApiClient was not connected. connecting now");
            // Connecting ends in onConnected, which runs any queued actions.
            getGoogleApiClient().connect();
        }
        registerBroadcastReceiver(context);
    }

    @Override
    public void stop() {
        logger.logd(TAG, StringResources.stop_geofence_manager());
        // The clear action is queued ahead of the stop action below, so the stop action runs only
        // after the clear's result arrives.
        clearGeofences();
        logger.logd(TAG, StringResources.geofences_action_stop());

        // Clean up BroadcastReceiver and processPendingActions as part of stopping
        // geofence manager.
        final Runnable stopAction = new Runnable() {
            @Override
            public void run() {
                // Once unregistered, later setPendingAction and processPendingActions calls are
                // ignored until start() registers again.
                unregisterBroadcastReceiver(context);

                // Set to 'null' so stopping the geofence manager can continue to clean up.
                currentAction = null;

                logger.logd(TAG, StringResources.geofence_action_stop_successful());

                if (!pendingActions.isEmpty()) {
                    Log.w(TAG, StringResources.clear_pending_actions());
                    // Actions queued behind the stop action are discarded, not run.
                    pendingActions.clear();
                }

                if (null != googleApiClient) {
                    logger.logd(TAG, StringResources.request_location_client_disconnect());
                    googleApiClient.disconnect();
                }
            }
        };

        setPendingAction(stopAction);
        processPendingActions(null);
    }

   /** Creates a map of the <code>ProximityKitGeofenceRegion</code>s keyed by their identifier. */
    private Map<String, ProximityKitGeofenceRegion> createGeofenceIdMapFrom(List<ProximityKitGeofenceRegion> geofences) {
        Map<String, ProximityKitGeofenceRegion> idToGeofenceMap = new HashMap<String, ProximityKitGeofenceRegion>();
        for (ProximityKitGeofenceRegion g : geofences) {
            // Regions sharing a request id collapse to the last one in the list.
            idToGeofenceMap.put(g.getRequestId(), g);
        }

        return idToGeofenceMap;
    }

    /**
     * Send the request to Google Play Services for the provided
     * <code>ProximityKitGeofenceRegion</code> instances.
     * <p/>
     * The result of the action will trigger the <code>Runnable</code> used to queue this action.
     *
     * @param geofenceList  <code>ProximityKitGeofenceRegion</code> Regions to add.
     * @return <code>Runnable</code> that is used to execute the request.
     */
    private Runnable getAddGeofencesAction(final List<ProximityKitGeofenceRegion> geofenceList) {
        // The map is built when the action is created, not when it runs.
        final Map<String, ProximityKitGeofenceRegion> geofencesToAdd = createGeofenceIdMapFrom(geofenceList);

        return new Runnable() {
            @Override
            public void run() {
                if (getGoogleApiClient().isConnected()) {
                    List<Geofence> androidGeofences = new ArrayList<Geofence>();
                    for (ProximityKitGeofenceRegion g : geofenceList) {
                        androidGeofences.add(g.asGeofence());
                    }
                    if (androidGeofences.isEmpty()) {
                        logger.logd(TAG, "No Geofences Defined.");
                        processPendingActions(this);
                        return;
                    }
                    try {
                        // The callback receives this Runnable so the queue can tell which action
                        // finished.
                        LocationServices.GeofencingApi.addGeofences(
                                getGoogleApiClient(),
                                convertToGeofence(geofenceList),
                                getGeofencePendingIntent())
                            .setResultCallback(getAddGeofencesCallback(this, geofencesToAdd));
                    } catch (SecurityException securityException) {
                        // Thrown when the location permission is not granted.
                        Log.e(TAG, StringResources.permissions_fine_location_error(), securityException);
                        processPendingActions(this);
                    }


                }
                else{
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_add_fail(geofencesToAdd.values(), -1));
                }
            }
        };
    }

    /** Extracts the values from the incoming map to a usable <code>List</code> form and sort it. */
    private List<Geofence> extractListFromMap(Map<String, ProximityKitGeofenceRegion> map) {
        logger.logd(TAG, "extractListFromMap. begin");
        List<Geofence> list = new ArrayList<Geofence>(map.size());
        for (ProximityKitGeofenceRegion region : map.values()) {
            list.add(region.asGeofence());
        }
        sortByRequestId(list);
        logger.logd(TAG, "extractListFromMap. end");

        return list;
    }

    /* Creates a <code>Runnable</code> that will clear all geofences. */
    private Runnable getClearGeofencesAction() {
        return new Runnable() {
            @Override
            public void run() {
                if (!getGoogleApiClient().isConnected()) {
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofences.values(), -1));
                }
                try {
                    List<String> geofenceRequestIds = new ArrayList<>();
                    for (ProximityKitGeofenceRegion region : geofences.values()) {
                        geofenceRequestIds.add(region.getRequestId());
                    }
                    LocationServices.GeofencingApi.removeGeofences(
                        getGoogleApiClient(),
                        geofenceRequestIds
                    ).setResultCallback(
                        getRemoveGeofencesCallback(this, geofences)
                    );
                } catch (SecurityException securityException) {
                    // Thrown when the location permission is not granted.
                    Log.e(TAG, StringResources.permissions_fine_location_error(), securityException);
                }
            }
        };
    }

    /**
     * Retrieves the <code>PendingIntent</code> to access the <code>IntentService</code> that is
     * used to process the geofence state changes.
     * <p>
     * Only a single <code>PendingIntent</code> will be created.  All calls after the first will
     * return the initial <code>PendingIntent</code>.
     * </p>
     *
     * @return <code>PendingIntent</code> for the service to process geofence events.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Request code 0 with FLAG_UPDATE_CURRENT yields one PendingIntent per service. Adds and
        // later removals therefore target the same intent.
        if (null == geofencePendingIntent) {
            Intent intent = new Intent(this.context, mIntentService);
            geofencePendingIntent = PendingIntent.getService(this.context,
                                                             0,
                                                             intent,
                                                             PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return geofencePendingIntent;
    }

    /**
     * Retrieves handle to the <code>GoogleApiClient</code> used to communicate with Google Play
     * Service.
     * <p>
     * A new handle is created on first use or after the previous one has been cleared.
     * </p>
     *
     * @return <code>GoogleApiClient</code> for the current application.
     */
    private GoogleApiClient getGoogleApiClient () {
        // After onConnectionSuspended clears the field, a fresh client is built here. It is not
        // connected until connect() is called.
        if (null == googleApiClient) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(getServiceSetup())
                    .addOnConnectionFailedListener(getServiceFailureStrategy())
                    .build();
        }

        return googleApiClient;
    }

    /**
     * Send the request to Google Play Services for the provided
     * <code>ProximityKitGeofenceRegion</code> instances.
     * <p/>
     * The result of the action will trigger the <code>Runnable</code> used to queue this action.
     *
     * @param geofenceList  <code>ProximityKitGeofenceRegion</code> Regions to remove.
     * @return <code>Runnable</code> that is used to execute the request.
     */
    private Runnable getRemoveGeofencesAction(final List<ProximityKitGeofenceRegion> geofenceList) {
        // Captured at creation; later changes to the argument list do not affect what this action
        // removes.
        final Map<String, ProximityKitGeofenceRegion> geofencesToRemove = createGeofenceIdMapFrom(geofenceList);

        return new Runnable() {
            @Override
            public void run() {
                if (getGoogleApiClient().isConnected()) {
                    try {
                        List<String> geofenceRequestIds = new ArrayList<>();
                        for (ProximityKitGeofenceRegion region : geofencesToRemove.values()) {
                            geofenceRequestIds.add(region.getRequestId());
                        }
                        LocationServices.GeofencingApi.removeGeofences(
                            getGoogleApiClient(),
                            geofenceRequestIds
                        ).setResultCallback(
                            getRemoveGeofencesCallback(this, geofencesToRemove)
                        );
                    } catch (SecurityException securityException) {
                        // Thrown when the location permission is not granted.
                        Log.e(TAG, StringResources.permissions_fine_location_error(), securityException);
                    }
                }
                else{
                    Log.e(TAG, StringResources.location_client_not_connected());
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofencesToRemove.values(), -1));
                }
            }
        };
    }

    /**
     * Creates a callback for removing geofences.
     *
     * @param action  Runnable action used to process and remove the <code>ProximityKitGeofenceRegions</code>.
     * @param geofencesMap  Map containing the <code>ProximityKitGeofenceRegions</code> that will be
     *                      removed.  If <code>null</code>, no geofences will be removed.
     * @return <code>ResultCallback</code> to remove geofences.
     */
    private ResultCallback<Status> getRemoveGeofencesCallback(final Runnable action,
                                                              Map<String, ProximityKitGeofenceRegion> geofencesMap) {
        // Copied so the callback keeps the ids as they were when it was created. A null map means
        // a successful result drops nothing from the tracked map.
        final Map<String, ProximityKitGeofenceRegion> geofencesToRemove = new HashMap<>();

        if (null != geofencesMap) {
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
                    Log.e(TAG, StringResources.geofences_action_remove_fail(geofencesToRemove.values(),
                            status.getStatusCode()));
                }

                processPendingActions(action);
            }
        };
    }

    /**
     * A strategy to handle Google Play Service connection failures.
     *
     * @return Strategy to handle Google Play Service connection fails.
     */
    private GoogleApiClient.OnConnectionFailedListener getServiceFailureStrategy () {
        if (null == serviceFailureStrategy) {
            serviceFailureStrategy = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    logger.logd(TAG, StringResources.connection_error_message(connectionResult.toString()));
                    try {
                        // A connection failure is only logged here, with the Play Services check
                        // as the reason. The exception is not rethrown and no action is retried.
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
     * A callback to handle Google Play Service connection events.  On connect the pending actions
     * are processed; on suspension the client handle is cleared.
     *
     * @return Handler to process Google Play Service connection events.
     */
    private GoogleApiClient.ConnectionCallbacks getServiceSetup () {
        if (null == serviceSetup) {
            serviceSetup = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    logger.logd(TAG, StringResources.geofence_manager_connected());
                    processPendingActions(null);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    logger.logd(TAG, StringResources.geofence_manager_disconnected());
                    // The old client is disconnected, and dropping the handle forces
                    // getGoogleApiClient to build a new client on next use.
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
     * Processes pending actions while the GeofenceManager is in a valid state.  Processing is
     * skipped when the manager is not registered, or when an action is currently running and no
     * active action is given.
     * <p>
     * If the Google API client is not connected, a connection is requested and the pending actions
     * are processed once it is connected.
     * </p>
     *
     * @param activeAction  The action that has just finished running, or <code>null</code> to
     *                      start processing only when no action is running.
     */
    private void processPendingActions (Runnable activeAction) {
        // While an action is running, calls with null are ignored; only that action's own callback
        // passing itself moves the queue forward.
        if (!isRegistered() || (null != currentAction && activeAction == null)) {
            return;
        }

        // A finished action that is not the current one changes nothing: the queue is left as is
        // and nothing new starts.
        if (currentAction != activeAction) {
            logger.logd(TAG, "Current Action: " + currentAction + "\tActive Action: " + activeAction);
            Log.w(TAG, "Looks like two actions are running at the same time.");
        }
        else if (null == pendingActions.peek()) {
            logger.logd(TAG, StringResources.process_pending_action_none());
            currentAction = null;
        }
        else if (getGoogleApiClient().isConnected()) {
            // The action stays in currentAction until its result callback reports back.
            currentAction = pendingActions.poll();

            if (null == currentAction) {
                logger.logd(TAG, StringResources.process_pending_action_none());
            }
            else {
                logger.logd(TAG, StringResources.process_pending_action(currentAction));
                currentAction.run();
            }
        }
        else {
            logger.logd(TAG, "connecting googleApiClient.");
            // Cleared so the null call from onConnected is not ignored; the queued actions stay
            // and run once connected.
            currentAction = null;
            getGoogleApiClient().connect();
        }
    }

    /**
     * Schedules an action to be performed.  The action will be queued and executed based on its
     * order in the queue.
     *
     * @param action  Action to be performed.
     */
    private void setPendingAction(Runnable action) {
        // Actions offered while unregistered are dropped, not kept for later.
        if (isRegistered()) {
            pendingActions.add(action);
        }
    }

    /**
     * Checks that Google Play Service is installed on the device.  If it is not ready, the failure
     * must trigger the appropriate code path.
     *
     * @throws GooglePlayServicesException if the needed service is not installed.
     */
    private void verifyGooglePlayService() throws GooglePlayServicesException {
        try {
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            if (result != ConnectionResult.SUCCESS) {
                throw new GooglePlayServicesException(StringResources.google_play_services_required());
            }

            logger.logd(TAG, StringResources.google_play_service_available());
        }
        catch (java.lang.NoClassDefFoundError e) {
            String message = StringResources.google_play_services_dependency_missing();
            throw new GooglePlayServicesException(message);
        }
    }

}
