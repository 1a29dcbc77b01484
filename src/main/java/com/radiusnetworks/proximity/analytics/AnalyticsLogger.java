/*
 * Forwards beacon-region, geofence and custom-event callbacks to the Analytics object it was built
 * with, writing a debug log line for each.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Collection;

public class AnalyticsLogger implements AnalyticsGeofenceLogger {
    protected static final String TAG = "AnalyticsLogger";
    protected AnalyticsLogger instance;
    protected Analytics analytics;

    protected AnalyticsLogger() {
    }

    /**
     * instance is a per-object field and still null here, so every construction stores analytics.
     */
    protected AnalyticsLogger(Analytics analytics) {
        if (instance == null) {
            instance = this;
            this.analytics = analytics;
        }
    }

    public void didEnterRegion(ProximityKitBeaconRegion region) {
        // region must not be null: its toString runs while the log message is built, before
        // Analytics checks for null; the same holds for the geofence and ranging callbacks.
        log(TAG, "didEnterRegion. " + region.toString());
        this.analytics.openSessionWithRegion(region);
    }

    public void didExitRegion(ProximityKitBeaconRegion region) {
        log(TAG, "didExitRegion. " + region.toString());
        this.analytics.closeSessionWithRegion(region);
    }

    public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
        log(TAG, "didRangeBeaconsInRegion. " + region.toString() + ".  beacons: " + beacons.size() + ": " + beacons.toString());
        // Uses the overload without a time, so the sighting is stamped with the current time.
        this.analytics.updateSessionWithRegionAndBeacons(beacons, region);
    }

    @Override
    public void didEnterGeofence(ProximityKitGeofenceRegion geofence) {
        log(TAG, "didEnterGeofence. " + geofence.toString());
        this.analytics.openSessionWithGeofence(geofence);
    }

    @Override
    public void didExitGeofence(ProximityKitGeofenceRegion geofence) {
        log(TAG, "didExitGeofence. " + geofence.toString());
        this.analytics.closeSessionWithGeofence(geofence);
    }

    public void didTriggerAnalyticsEvent(String eventType, String eventDetails) {
        log(TAG, "didTriggerAnalyticsEvent. " + eventType + "  " + eventDetails);
        this.analytics.addEvent(eventType, eventDetails);
    }

    /**
     * Printed only while Analytics debug output is on.
     */
    static void log(String tag, String message) {
        Analytics.log(tag, message);
    }
}
