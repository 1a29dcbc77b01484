/*
 * Builds readable error and notification strings for a GeofenceTransition from StringResources.
 * Each static factory creates a short-lived instance, attaches the transition and calls one
 * private formatter. Error text comes from the transition's error code, and notification titles
 * combine the transition type with the joined ids.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;

// Convenience class for constructing status and error messages
final class GeofenceMessage {

    /**
     * Separator for joining ids in the notification title; for example, ids a and b give "a,b".
     */
    public static final CharSequence GEOFENCE_ID_DELIMITER = ",";

    private Context context;
    private GeofenceTransition transition;

    private GeofenceMessage(Context c) {
        context = c;
    }

    // Factory methods
    public static String errorMessageFor(Context c, GeofenceTransition t) {
        return new GeofenceMessage(c).setTransition(t).errorMessage();
    }

    public static String errorDetailsFor(Context c, GeofenceTransition t) {
        return new GeofenceMessage(c).setTransition(t).errorDetails();
    }

    public static String notificationTitleFor(Context c, GeofenceTransition t) {
        return new GeofenceMessage(c).setTransition(t).notificationMessage();
    }

    // Internal interface
    private GeofenceMessage setTransition(GeofenceTransition t) {
        transition = t;
        return this;
    }

    private String errorDetails() {
        // Detail text wraps the same mapped message that errorMessage returns.
        return StringResources.geofence_transition_error_detail(errorMessage());
    }

    // Maps a Google Play services connection error code to a message
    private String getErrorString(int error) {
        // Any code without a case falls to the unknown message; that includes -1, which
        // GeofenceTransition uses to mean no error.
        switch (error) {
            case 1:
                return StringResources.connection_error_missing();
            case 2:
                return StringResources.connection_error_outdated();
            case 3:
                return StringResources.connection_error_disabled();
            case 9:
                return StringResources.connection_error_invalid();
            case 4:
                return StringResources.connection_error_sign_in_required();
            case 5:
                return StringResources.connection_error_invalid_account();
            case 6:
                return StringResources.connection_error_needs_resolution();
            case 7:
                return StringResources.connection_error_network();
            case 8:
                return StringResources.connection_error_internal();
            case 10:
                return StringResources.connection_error_misconfigured();
            case 11:
                return StringResources.connection_error_license_check_failed();
            default:
                return StringResources.connection_error_unknown();
        }
    }

    private String errorMessage() {
        return getErrorString(transition.getErrorCode());
    }

    private String geofenceIds() {
        // An empty id list joins to an empty string.
        return TextUtils.join(GEOFENCE_ID_DELIMITER, transition.getIds().toArray());
    }

    private String transitionTypeAsString() {
        int transitionType = transition.getType();
        // Any type other than enter, exit or dwell maps to the unknown label.
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return StringResources.geofence_transition_entered();

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return StringResources.geofence_transition_exited();

            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return StringResources.geofence_transition_dwell();

            default:
                return StringResources.geofence_transition_unknown();
        }
    }

    private String notificationMessage() {
        return StringResources.geofence_transition_notification_title(transitionTypeAsString(), geofenceIds());
    }
}
