/*
 * Static entry point that picks a geofence backend to match the Google Play services version in
 * the app manifest's meta-data. getGeofenceManager validates that version and reduces it to major
 * version 4, 5 or 8. It then configures the matching GeofenceManager with GeofenceService, the
 * analytics logger and the shared debug logger, and installs the matching transition adapter.
 * GeofenceService later calls getGeofenceTransition, which uses whichever adapter was installed
 * last. Until getGeofenceManager has run, transitions come back null. The one static debug logger
 * is shared by every manager and the service.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.geofence.v4.LocationAdapter;
import com.radiusnetworks.proximity.geofence.v5.EventAdapter;

public class GeofenceServiceManager {

    public static final String TAG = "Proximity.GeofenceManager";

    public static final int    REQUIRED_MIN_SDK                  = 9;
    /**
     * Accepted range is inclusive: 4242000 and 9000000 both pass, while 4241999 and 9000001 are
     * rejected.
     */
    public static final int    MIN_GOOGLE_PLAY_VERSION           = 4242000;
    public static final String MIN_GOOGLE_PLAY_VERSION_FORMATTED = "4.2.42";
    public static final int    MAX_GOOGLE_PLAY_VERSION           = 9000000;
    public static final String MAX_GOOGLE_PLAY_VERSION_FORMATTED = "< 9.0";

    /**
     * Holds the most recently built manager and is replaced on every getGeofenceManager call.
     */
    private static GeofenceManager           geofenceManager  = null;
    /**
     * Placeholder that logs and returns null until getGeofenceManager installs a real adapter.
     */
    private static GeofenceTransitionAdapter transitionAdapter = new GeofenceTransitionAdapter() {
        @Override
        public GeofenceTransition newGeofenceTransition(Intent intent) {
            logd(TAG, "Received request to process geofence intent but adapter is not set: " + intent.toString());
            return null;
        }
    };

    private static final DebugLogger debugLogger = new DebugLogger() {

        // Starts disabled, so logd is silent until debugOn is called.
        private boolean enabled = false;

        @Override
        public void debugOn() {
            enabled = true;
        }

        @Override
        public void debugOff() {
            enabled = false;
        }

        @Override
        public void logd(final String TAG, final String message) {
            if (enabled) {
                Log.d(TAG, message);
            }
        }
    };

    public static GeofenceManager getGeofenceManager(Context context) throws GooglePlayServicesException {
        // For example, 6500000 passes the range check and maps to 5, so the v5 manager and its
        // EventAdapter are used.
        int geofenceSDKVersion = toMajorVersion(checkPlayServicesVersion(context));

        switch(geofenceSDKVersion) {
            case 4: {
                geofenceManager = com.radiusnetworks.proximity.geofence.v4.GeofenceManager.getInstanceForApplication(context)
                        .useIntentService(GeofenceService.class)
                        .useAnalyticsLogger(Analytics.getInstanceForApplication(context).getAnalyticsLogger())
                        .useDebugLogger(debugLogger);

                transitionAdapter = LocationAdapter.getInstance();
                break;
            }

            case 5: {
                geofenceManager = com.radiusnetworks.proximity.geofence.v5.GeofenceManager.getInstanceForApplication(context)
                        .useIntentService(GeofenceService.class)
                        .useAnalyticsLogger(Analytics.getInstanceForApplication(context).getAnalyticsLogger())
                        .useDebugLogger(debugLogger);

                transitionAdapter = EventAdapter.getInstance();
                break;
            }

            case 8: {
                geofenceManager = com.radiusnetworks.proximity.geofence.v8.GeofenceManager.getInstanceForApplication(context)
                        .useIntentService(GeofenceService.class)
                        .useAnalyticsLogger(Analytics.getInstanceForApplication(context).getAnalyticsLogger())
                        .useDebugLogger(debugLogger);

                transitionAdapter = com.radiusnetworks.proximity.geofence.v8.EventAdapter.getInstance();
                break;
            }

            default:
                throw new GooglePlayServicesException("Google Play services version must be registered in AndroidManifest.xml.");
        }
        return geofenceManager;
    }

    public static GeofenceTransition getGeofenceTransition(Intent i) {
        return transitionAdapter.newGeofenceTransition(i);
    }

    private static int checkPlayServicesVersion(Context context) throws GooglePlayServicesException {

        int GOOGLE_PLAY_SERVICES_VERSION_CODE = readPlayServicesVersion(context);

        logd(TAG, "GOOGLE_PLAY_SERVICES_VERSION_CODE = " + GOOGLE_PLAY_SERVICES_VERSION_CODE);

        // SDK level is checked first, then a missing version (0), then the range.
        if (Build.VERSION.SDK_INT < REQUIRED_MIN_SDK) {
            throw new GooglePlayServicesException("Not supported prior to SDK 9. Method invocation ignored.");

        } else if (GOOGLE_PLAY_SERVICES_VERSION_CODE == 0){
            throw new GooglePlayServicesException("Google Play services version must be registered in AndroidManifest.xml.");

        } else if (GOOGLE_PLAY_SERVICES_VERSION_CODE < MIN_GOOGLE_PLAY_VERSION || GOOGLE_PLAY_SERVICES_VERSION_CODE > MAX_GOOGLE_PLAY_VERSION) {
            throw new GooglePlayServicesException("Only supported for Google Play Services Library versions " + MIN_GOOGLE_PLAY_VERSION_FORMATTED + " through " + MAX_GOOGLE_PLAY_VERSION_FORMATTED);
        }
        return GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }

    private static int toMajorVersion(int version) {
        int major = 0;
        // Thresholds are tested from highest to lowest so the first match wins; for example,
        // 7800000 gives 5 and 4242000 gives 4.
        if (version >= 8000000)
            major = 8;
        else if (version >= 5000000)
            major = 5;
        else if (version >= 4000000)
            major = 4;
        return major;
    }

    private static int readPlayServicesVersion(Context context) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is reported as 0, which checkPlayServicesVersion treats as an
            // unregistered version.
            e.printStackTrace();
            return 0;
        }

        // No meta-data at all means the version is not registered
        if (applicationInfo.metaData == null) {
            return 0;
        }

        // Bundle.getInt returns 0 when the key is absent, which is likewise treated as
        // unregistered.
        return applicationInfo.metaData.getInt("com.google.android.gms.version");
    }

    // Pass-through for the shared debug logger
    public static void debugOn() {
        debugLogger.debugOn();
    }

    // Pass-through for the shared debug logger
    public static void debugOff() {
        debugLogger.debugOff();
    }

    public static void logd(final String TAG, final String message) {
        debugLogger.logd(TAG, message);
    }
}
