/*
 * Sends pending analytics to the server and reports success back to Analytics. scheduleUpload
 * posts retryTask on a Handler after a 30 second delay unless one is already scheduled; upload
 * then reads the current configuration, builds one JSON payload from every pending region session,
 * geofence session and event, and posts it on an AsyncTask. On success the flag is cleared and
 * Analytics marks the rows uploaded; on failure the task is posted again, while an offline device,
 * a missing URL or a failed payload clear the flag and stop until the next scheduleUpload.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.api.AnalyticsAPI;
import com.radiusnetworks.proximity.licensing.Configuration;
import com.radiusnetworks.proximity.utils.ConnectivityChecker;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AnalyticsUploader {
    private static final String TAG = "AnalyticsUploader";
    private Context context;
    private Configuration configuration;
    /**
     * 30 * 1000 = 30000 ms, used for the first delay and for every retry.
     */
    private final long retryDelayMs = 30 * 1000L;
    private String storageKey = "analytics_data";
    /**
     * True from scheduleUpload until an attempt succeeds or is abandoned; while true, further
     * scheduleUpload calls post nothing.
     */
    private boolean uploadScheduled = false;
    private boolean uploadInProgress = false;
    private Analytics analytics;
    /**
     * Created with the constructing thread's Looper, so that thread must have one, and retryTask
     * runs on it.
     */
    private final Handler handler = new Handler();
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // A posted task whose flag has been cleared does nothing.
            if (uploadScheduled) {
                upload();
            }
        }
    };

    protected AnalyticsUploader(Context context, Analytics analytics) {
        this.context = context;
        this.analytics = analytics;
    }

    /**
     * Reads configuration, so it is called only after upload has set it; any exception gives null,
     * which makes upload skip the post. The result holds app_id, partner_id, and
     * proximity_kit_events with one object carrying kit_id and both session lists, plus one
     * top-level array per event type.
     */
    private JSONObject buildPayload() {
        JSONObject analyticsJson = null;
        try {
            analyticsJson = new JSONObject();
            analyticsJson.put("app_id", configuration.getDeviceId());
            analyticsJson.put("partner_id", configuration.getPartnerId());

            JSONArray kitEventsJson = new JSONArray();
            JSONObject eventsJson = new JSONObject();
            eventsJson.put("kit_id", getKitId());
            eventsJson.put("region_sessions", regionSessionsJson());
            eventsJson.put("geo_region_sessions", geoRegionSessionsJson());
            kitEventsJson.put(eventsJson);

            analyticsJson.put("proximity_kit_events", kitEventsJson);
            JSONObject analyticsEventsJson = eventsJson();

            Iterator<String> eventKeys = analyticsEventsJson.keys();
            while (eventKeys.hasNext()) {
                String key = eventKeys.next();
                if (analyticsEventsJson.has(key)) {
                    if (analyticsEventsJson.get(key) instanceof JSONArray) {
                        analyticsJson.put(key, analyticsEventsJson.get(key));
                    }
                }
            }

            log(TAG, "getAnalyticsJson: " + analyticsJson.toString());
        } catch (JSONException j) {
            Log.e(TAG, "JSON parse error occured while building analytics message.", j);
            analyticsJson = null;
        } catch (Exception e) {
            Log.e(TAG, "Error occured while building analytics message.", e);
            analyticsJson = null;
        }
        return analyticsJson;
    }

    private JSONArray regionSessionsJson() throws JSONException {
        JSONArray regionSessions = new JSONArray();
        for (RegionSession regionSession : analytics.getRegionSessionsToBeUploaded()) {
            regionSessions.put(regionSession.toJSON());
        }
        return regionSessions;
    }

    private JSONArray geoRegionSessionsJson() throws JSONException {
        JSONArray geoRegionSessions = new JSONArray();
        for (GeoRegionSession regionSession : analytics.getGeoRegionsToBeUploaded()) {
            geoRegionSessions.put(regionSession.toJSON());
        }
        return geoRegionSessions;
    }

    /**
     * Groups events by type: two "click" events and one "view" event give
     * {"click":[e1,e2],"view":[e3]}; isNull is also true for a missing key, so the first event of
     * a type creates its array.
     */
    private JSONObject eventsJson() throws JSONException {
        JSONObject eventsMap = new JSONObject();
        for (Event event : analytics.getEventsToBeUploaded()) {
            String key = event.getEventType();
            if (eventsMap.isNull(key)) {
                eventsMap.put(key, new JSONArray());
            }
            JSONArray events = eventsMap.getJSONArray(key);
            events.put(event.toJSON());
        }
        return eventsMap;
    }

    protected void scheduleUpload() {
        // While an upload is scheduled, repeat calls are ignored, so exits and events within the
        // delay go out in one payload.
        if (!uploadScheduled) {
            this.uploadScheduled = true;
            handler.postDelayed(retryTask, retryDelayMs);
        }
    }

    protected void upload() {
        // Read on every upload, because LicenseManager.reconfigure replaces the configuration.
        configuration = ProximityKitManager.getInstanceForApplication(context).getBeaconManager().getLicenseManager().getConfiguration();
        final String url = configuration.getAnalyticsURL();
        final JSONObject payload = buildPayload();
        // Cellular is allowed unless the "allowCellularData" preference is false.
        boolean allowOverCellular = context.getSharedPreferences("PkAnalyticsPrefs", Context.MODE_PRIVATE).getBoolean("allowCellularData", true);
        ConnectivityChecker checker = new ConnectivityChecker(context, allowOverCellular);

        // Without a URL or payload nothing is posted and the flag is cleared, so the next
        // scheduleUpload starts over.
        if (url != null && payload != null) {
            // Offline: the flag is cleared with no retry, and the rows stay pending until
            // something calls scheduleUpload again.
            if (checker.isOffline()) {
                this.uploadScheduled = false;
            } else {
                // The post runs off the main thread; onPostExecute runs on the main thread and
                // does the database marking.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        boolean success = false;
                        uploadInProgress = true;
                        JSONObject response = null;
                        try {
                            response = AnalyticsAPI.postDataJSON(payload, url, null);
                        } catch (Exception e) {
                            Log.e(TAG, "Error occured while sending data to the server.", e);
                        }
                        uploadInProgress = false;
                        // A thrown exception leaves response null and success false, which
                        // onPostExecute treats as a failure.
                        if (response != null) {
                            try {
                                AnalyticsUploader.log("Analytics", "postAnalytics results: " + response.toString(3));
                                success = true;
                            } catch (JSONException j) {
                                Log.e("Analytics", "postAnalytics FAILED with JSONException. ", j);
                                uploadScheduled = true;
                                handler.postDelayed(retryTask, retryDelayMs);
                            }
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (success) {
                            uploadScheduled = false;
                            // Marks whatever is pending at this moment, in one database
                            // transaction.
                            analytics.markSessionsAndEventsUploaded();
                        } else {
                            Log.e("Analytics", "postAnalytics FAILED.");
                            // Keeps retrying every 30 s until a post succeeds or an attempt is
                            // abandoned.
                            uploadScheduled = true;
                            handler.postDelayed(retryTask, retryDelayMs);
                        }
                    }
                }.execute();
            }
        } else {
            log(TAG, "No PKAnalyticsURL set in ProximityKit.plist, skipping upload");
            this.uploadScheduled = false;
        }
    }

    /**
     * The kit id is the last path segment of the current kit URL.
     * "a/kits/123" gives "123", and "a/kits/123/" also gives "123", because split drops trailing
     * empty strings.
     */
    private String getKitId() {
        String kitURL = configuration.getKitUrl();
        String [] components = kitURL.split("/");
        return components[components.length - 1];
    }

    static void log(String tag, String message) {
        Analytics.log(tag, message);
    }
}
