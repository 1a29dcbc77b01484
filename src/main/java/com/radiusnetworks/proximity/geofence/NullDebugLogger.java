/*
 * No-op DebugLogger that ignores the switches and drops every message; GeofenceManager uses it by
 * default.
 */
package com.radiusnetworks.proximity.geofence;

public class NullDebugLogger implements DebugLogger {

    @Override
    public void debugOn() {

    }

    @Override
    public void debugOff() {

    }

    @Override
    public void logd(String TAG, String message) {

    }
}
