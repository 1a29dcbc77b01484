/*
 * Builds every log and error message of the geofence code in one place. Each message is a static
 * method with no state, so a message that takes arguments is formatted at the call and any thread
 * may call it.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Intent;

import java.util.Collection;

/**
 * Log and error texts of the geofence managers and service.
 */
public final class StringResources {
    private StringResources() {}

    /**
     * One message for each failure a Google Play services connection can report.
     * connection_error_message wraps the chosen one, so the missing case gives "Connection to
     * Google Play services failed: Google Play services is missing.".
     */
    public static String connection_error_missing() { return "Google Play services is missing."; }
    public static String connection_error_outdated() { return "Google Play services is out of date."; }
    public static String connection_error_disabled() { return "Google Play services is disabled."; }
    public static String connection_error_invalid() { return "The installed Google Play services is not authentic."; }
    public static String connection_error_sign_in_required() { return "Google Play services needs a signed in account."; }
    public static String connection_error_invalid_account() { return "Google Play services was given an invalid account."; }
    public static String connection_error_needs_resolution() { return "Google Play services needs a resolution from the user."; }
    public static String connection_error_network() { return "Google Play services had a network error."; }
    public static String connection_error_internal() { return "Google Play services had an internal error."; }
    public static String connection_error_misconfigured() { return "The app is misconfigured for Google Play services."; }
    public static String connection_error_license_check_failed() { return "The app failed Google Play's licence check."; }
    public static String connection_error_unknown() { return "Google Play services had an unknown error."; }
    public static String connection_error_message(String result) { return "Connection to Google Play services failed: " + result; }

    /**
     * Transition words that begin a notification title. The unknown text ends in "of", so it reads
     * on into the ids that follow.
     */
    public static String geofence_transition_entered() { return "Entered"; }
    public static String geofence_transition_exited() { return "Exited"; }
    public static String geofence_transition_dwell() { return "Dwelling in"; }
    public static String geofence_transition_unknown() { return "Unknown transition of"; }
    public static String geofence_transition_error_detail(String error) { return "Geofence transition error: " + error; }
    /**
     * Joins the two parts with a colon, so ("Entered", "a, b") gives "Entered: a, b".
     */
    public static String geofence_transition_notification_title(String transition, String ids) { return transition + ": " + ids; }
    /**
     * The detail is whatever Intent.toString prints.
     */
    public static String geofence_event_received(Intent intent) { return "Geofence event received: " + intent; }

    /**
     * A collection prints through its own toString, so a list of ids a and b reads as "Adding
     * geofences: [a, b]". Collection<?> accepts any element type.
     */
    public static String geofences_action_add(Collection<?> geofences) { return "Adding geofences: " + geofences; }
    public static String geofences_action_add_success(Collection<?> geofences) { return "Added geofences: " + geofences; }
    /**
     * The status code is printed as given, between the verb and the collection.
     */
    public static String geofences_action_add_fail(Collection<?> geofences, int status) { return "Failed adding geofences (status " + status + "): " + geofences; }
    public static String geofences_action_remove(Collection<?> geofences) { return "Removing geofences: " + geofences; }
    public static String geofences_action_remove_success(Collection<?> geofences) { return "Removed geofences: " + geofences; }
    public static String geofences_action_remove_fail(Collection<?> geofences, int status) { return "Failed removing geofences (status " + status + "): " + geofences; }
    public static String geofences_action_stop() { return "Stopping geofences"; }
    public static String geofence_action_stop_successful() { return "Geofences stopped"; }

    /**
     * Lifecycle messages for the manager, its connection to the location service and its queue of
     * pending actions.
     */
    public static String start_geofence_manager() { return "Starting the geofence manager"; }
    public static String stop_geofence_manager() { return "Stopping the geofence manager"; }
    public static String geofence_manager_connected() { return "Connected to Google Play services"; }
    public static String geofence_manager_disconnected() { return "Disconnected from Google Play services"; }
    public static String location_client_not_connected() { return "Not connected to the location service"; }
    public static String request_location_client_disconnect() { return "Disconnecting from the location service"; }
    public static String clear_pending_actions() { return "Dropping the geofence actions still pending"; }
    /**
     * Prints the action through its toString, so what is shown depends on the pending action's
     * class.
     */
    public static String process_pending_action(Object action) { return "Running geofence action " + action; }
    public static String process_pending_action_none() { return "No geofence action pending"; }

    /**
     * Reasons geofences cannot start: Play services is missing from the device or the app, or the
     * fine location permission is not granted.
     */
    public static String google_play_services_required() { return "Geofences need Google Play services."; }
    public static String google_play_service_available() { return "Google Play services is available"; }
    public static String google_play_services_dependency_missing() { return "Geofences need the Google Play services library in the app."; }
    public static String permissions_fine_location_error() { return "Geofences need the ACCESS_FINE_LOCATION permission."; }
}
