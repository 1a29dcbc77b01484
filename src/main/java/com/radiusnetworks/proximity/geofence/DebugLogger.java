/*
 * Switchable debug logging contract, where debugOn and debugOff control whether logd emits
 * anything.
 */
package com.radiusnetworks.proximity.geofence;

public interface DebugLogger {

    public void debugOn();
    public void debugOff();

    public void logd(final String TAG, final String message);

}
