/*
 * Abstract base for geofence backends: subclasses supply start/stop and geofence storage, while
 * this class owns one local broadcast receiver that turns transition intents into notifier and
 * analytics callbacks. The use* configuration methods return this so they can be chained.
 * registerBroadcastReceiver sets the flag that isRegistered reports. The receiver resolves the
 * intent's id list through the subclass's getGeofences. It then reports ENTER as an enter callback
 * plus state INSIDE, and EXIT as an exit callback plus state OUTSIDE. The filter also accepts
 * dwell and error actions, but they produce no callbacks.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.AnalyticsGeofenceLogger;

import java.util.List;

import org.altbeacon.beacon.MonitorNotifier;

public abstract class GeofenceManager {

    private static final String TAG = "GeofenceManager";
    private IntentFilter mBroadcastFilter;
    private BroadcastReceiver mBroadcastReceiver;
    private ProximityKitGeofenceNotifier mGeofenceNotifier;
    private AnalyticsGeofenceLogger mAnalyticsLogger;
    /**
     * Set only by a successful registerBroadcastReceiver and cleared by
     * unregisterBroadcastReceiver; it makes repeated registration a no-op.
     */
    private boolean mRegistered;

    protected Class mIntentService;
    /**
     * Starts as a no-op logger so the receiver can log before useDebugLogger has been called.
     */
    protected DebugLogger logger = new NullDebugLogger();

    public abstract void start();
    public abstract void stop();
    public abstract void addGeofences(List<ProximityKitGeofenceRegion> geofences);
    public abstract void removeGeofences(List<ProximityKitGeofenceRegion> geofences);
    public abstract void resetGeofences(List<ProximityKitGeofenceRegion> geofences);
    public abstract void clearGeofences();
    public abstract ProximityKitGeofenceRegion getGeofence(String id);
    public abstract List<ProximityKitGeofenceRegion> getGeofences(List<String> ids);


    /**
     * With no notifier the receiver skips all dispatch, analytics included, because the analytics
     * calls sit inside the notifier check.
     */
    public void clearNotifier() {
        mGeofenceNotifier = null;
    }

    public void setNotifier(ProximityKitGeofenceNotifier n) {
        mGeofenceNotifier = n;
    }

    public GeofenceManager useAnalyticsLogger(AnalyticsGeofenceLogger logger) {
        mAnalyticsLogger = logger;
        return this;
    }

    public GeofenceManager useDebugLogger(DebugLogger l) {
        logger = l;
        return this;
    }

    public GeofenceManager useIntentService(Class pendingService) {
        mIntentService = pendingService;
        return this;
    }

    /**
     * Only warns when unregistered; callers decide what to do with the returned flag.
     */
    protected boolean isRegistered() {
        if (!mRegistered) {
            Log.w(TAG, "Not registered with the geofence service. Ensure start() has been called.");
        }
        return mRegistered;
    }

    /**
     * The receiver and filter are built once and reused, so unregister removes the same instance
     * that was registered. A second registration would deliver every transition twice.
     */
    protected void registerBroadcastReceiver(final Context context) {
        if (mRegistered) return;
        LocalBroadcastManager.getInstance(context).registerReceiver(getBroadcastReceiver(), getGeofenceBroadcastFilter());
        mRegistered = true;
    }

    protected void unregisterBroadcastReceiver(final Context context) {
        // Removes the cached receiver instance and resets the flag even if it was never
        // registered.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(getBroadcastReceiver());
        mRegistered = false;
    }

    private BroadcastReceiver getBroadcastReceiver() {
        // Created lazily on first use and kept, so registration and unregistration always refer to
        // the same object.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();

                    logger.logd(TAG, StringResources.geofence_event_received(intent));

                    logger.logd(TAG, "Calling notifier: " + mGeofenceNotifier);
                    // Analytics logging is reached only through this branch, so it depends on a
                    // notifier being set.
                    if (mGeofenceNotifier != null) {
                        // The id extra is produced by GeofenceService; getGeofences is the
                        // subclass's lookup from ids to stored regions.
                        List<ProximityKitGeofenceRegion> geofences = getGeofences(intent.getStringArrayListExtra("com.radiusnetworks.proximity.geofence.GEOFENCE_IDS"));
                        // Only ENTER and EXIT have cases; DWELL and ERROR broadcasts pass the
                        // filter and fall through without callbacks.
                        switch (action) {

                            case "com.radiusnetworks.proximity.geofence.GEOFENCE_ENTER":
                                // For each region, the transition callback runs first, then the
                                // state callback, then analytics.
                                for (ProximityKitGeofenceRegion g : geofences) {
                                    mGeofenceNotifier.didEnterGeofence(g);
                                    mGeofenceNotifier.didDetermineStateForGeofence(MonitorNotifier.INSIDE, g);
                                    if (mAnalyticsLogger != null)
                                        mAnalyticsLogger.didEnterGeofence(g);
                                }
                                break;

                            case "com.radiusnetworks.proximity.geofence.GEOFENCE_EXIT":
                                for (ProximityKitGeofenceRegion g : geofences) {
                                    mGeofenceNotifier.didExitGeofence(g);
                                    mGeofenceNotifier.didDetermineStateForGeofence(MonitorNotifier.OUTSIDE, g);
                                    if (mAnalyticsLogger != null)
                                        mAnalyticsLogger.didExitGeofence(g);
                                }
                                break;
                        }
                    }
                }
            };
        }
        return mBroadcastReceiver;
    }

    private IntentFilter getGeofenceBroadcastFilter() {
        // Built once; the category must match the one GeofenceService adds, or no broadcast is
        // delivered.
        if (mBroadcastFilter == null) {
            mBroadcastFilter = new IntentFilter();
            mBroadcastFilter.addCategory("com.radiusnetworks.proximity.geofence.GEOFENCE_SERVICE");
            mBroadcastFilter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_DWELL");
            mBroadcastFilter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_ENTER");
            mBroadcastFilter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_ERROR");
            mBroadcastFilter.addAction("com.radiusnetworks.proximity.geofence.GEOFENCE_EXIT");
        }
        return mBroadcastFilter;
    }
}
