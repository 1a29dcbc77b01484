/*
 * Uploads pending beacon sessions from a SessionStore through StatusKitApi and marks them uploaded
 * only when the response reports success. The time of each attempt is recorded whether or not it
 * succeeds, and that time is what getLastUploadTime reports to StatusKitManager for its
 * throttling.
 */
package com.radiusnetworks.statuskit;

import android.util.Log;

import com.radiusnetworks.statuskit.api.Response;
import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

final class ApiSessionUploader implements SessionUploader {
    private Calendar lastAttempt;
    private final StatusKitApi api;
    private Calendar lastSuccessfulUpload;

    ApiSessionUploader(StatusKitApi api) {
        this.api = api;
        this.lastSuccessfulUpload = null;
    }

    @Override
    public Calendar getLastUploadTime() {
        // Returns a copy of the last attempt time, not the last success, so a failed upload also
        // delays the next automatic one; the result is null until the first attempt.
        return lastAttempt == null ? null : (Calendar) lastAttempt.clone();
    }

    @Override
    public void upload(SessionStore sessions) {
        Calendar now = Calendar.getInstance();
        lastAttempt = now;
        // The same now is passed to sessionsToUpload and markUploaded, so both calls use one
        // cut-off time.
        Response response = api.uploadSessions(sessions.sessionsToUpload(now));

        if (response.isSuccessful()) {
            lastSuccessfulUpload = now;
            // A NOTHING_TO_UPLOAD response also takes this branch, because it reports success.
            sessions.markUploaded(now);
        } else {
            Log.e("SessionUploader", describeFailure(response));
        }
    }

    private String describeFailure(Response response) {
        return String.format("%s (%d): %s",
                response.getStatusMessage(),
                response.getStatusCode(),
                response.getErrorDetails());
    }
}
