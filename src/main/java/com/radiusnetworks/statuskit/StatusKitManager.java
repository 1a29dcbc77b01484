/*
 * Records ranged beacons into a SessionStore and pushes stored sessions to the server through a
 * SessionUploader, throttled by a threshold in seconds. Each rangedBeacon call tracks the beacon
 * first, then uploads only if no upload has been attempted yet or the last attempt is older than
 * the threshold. uploadEvents uploads at once. Builder checks the API settings and wires a
 * database-backed store to an API uploader that consults a NetworkMonitor.
 */
package com.radiusnetworks.statuskit;

import android.content.Context;

import com.radiusnetworks.statuskit.api.StatusKitApi;

import java.util.Calendar;

public final class StatusKitManager {
    public final static int DEFAULT_THRESHOLD_SECONDS = 120; // 2 minutes

    private final SessionStore tracker;
    private final SessionUploader uploader;
    private final int uploadThresholdSeconds;

    StatusKitManager(SessionStore tracker,
                     SessionUploader uploader,
                     int uploadThresholdSeconds) {
        this.tracker = tracker;
        this.uploadThresholdSeconds = uploadThresholdSeconds;
        this.uploader = uploader;
    }

    public void rangedBeacon(TrackableBeacon beacon, Calendar rangedAt) {
        tracker.track(beacon, rangedAt);
        // Tracking comes first, so the beacon just seen is included if this call triggers an
        // upload.
        uploadIfDue();
    }

    public void uploadEvents() {
        uploader.upload(tracker);
    }

    private void uploadIfDue() {
        if (!isUploadDue()) { return; }
        uploadEvents();
    }

    /**
     * Example with the default of 120 seconds and the last attempt at t=0. At t=100 the cutoff is
     * t=-20, and the attempt is not before it, so nothing is uploaded. At t=130 the cutoff is
     * t=10, the attempt is before it, and the upload runs. An attempt exactly at the cutoff is not
     * due.
     */
    private boolean isUploadDue() {
        Calendar lastUploadTime = uploader.getLastUploadTime();
        // With no earlier attempt, the first ranged beacon after creation always triggers an
        // upload.
        if (lastUploadTime == null) { return true; }

        boolean uploadDue;
        Calendar cutoffTime = getCutoffTime(uploadThresholdSeconds);
        uploadDue = lastUploadTime.before(cutoffTime);

        return uploadDue;
    }

    private Calendar getCutoffTime(int uploadThresholdSeconds) {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.SECOND, -uploadThresholdSeconds);
        return cutoff;
    }

    public static final class Builder {
        private final Context context;
        private final ApiConfig apiConfig;

        private Integer teamId;
        private boolean cellularDataAllowed;
        private int uploadThresholdSeconds;

        /**
         * Throws NullPointerException for a null url or token and IllegalArgumentException for one
         * that is empty or whitespace only; the returned config simply returns the two values.
         */
        public static ApiConfig asApiConfig(final String url, final String token) {
            if (url == null || token == null)
            {
                throw new NullPointerException("url and token cannot be null");
            }
            if (isBlank(url) || isBlank(token))
            {
                throw new IllegalArgumentException("url and token cannot be empty strings");
            }
            return new ApiConfig() {
                @Override
                public String getUrl()
                {
                    return url;
                }

                @Override
                public String getToken()
                {
                    return token;
                }
            };
        }

        private static SessionStore createTracker(Context context, Integer teamId) {
            return new DatabaseSessionStore(context, teamId);
        }

        private static SessionUploader createUploader(ApiConfig apiConfig, NetworkMonitor monitor) {
            return new ApiSessionUploader(new StatusKitApi(apiConfig, monitor));
        }

        private static boolean isBlank(String s) {
            // \A and \z anchor the whole input, so a string matches only if it has no characters
            // or every character is whitespace.
            return s == null || s.matches("\\A\\s*\\z");
        }

        /**
         * Defaults are no team id, cellular data allowed and a 120-second threshold.
         */
        public Builder(Context context, ApiConfig apiConfig) {
            this.context = context;
            this.apiConfig = apiConfig;
            teamId = null;
            cellularDataAllowed = true;
            uploadThresholdSeconds = DEFAULT_THRESHOLD_SECONDS;
        }

        public Builder allowCellularData(boolean allowed) {
            this.cellularDataAllowed = allowed;
            return this;
        }

        public Builder teamId(Integer teamId) {
            this.teamId = teamId;
            return this;
        }

        public Builder uploadThresholdSeconds(int uploadThresholdSeconds) {
            this.uploadThresholdSeconds = uploadThresholdSeconds;
            return this;
        }

        public StatusKitManager build() {
            // Checked again here because a config not made by asApiConfig may return blank or null
            // values; a null apiConfig throws NullPointerException on this line.
            if (isBlank(apiConfig.getToken()) || isBlank(apiConfig.getUrl())) {
                throw new UnsupportedOperationException("The API Config is missing settings.");
            }

            return new StatusKitManager(
                    createTracker(context, this.teamId),
                    createUploader(apiConfig, new NetworkMonitor(context, this.cellularDataAllowed)),
                    uploadThresholdSeconds);
        }
    }
}
