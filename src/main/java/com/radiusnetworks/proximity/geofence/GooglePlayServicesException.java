/*
 * Checked, so every caller that sets up geofences must handle Play services being unusable.
 */
package com.radiusnetworks.proximity.geofence;

/**
 * Google Play services can't serve geofences: missing, unsupported or not registered.
 */
public class GooglePlayServicesException extends Exception {
    public GooglePlayServicesException(String message) {
        super(message);
    }
}
