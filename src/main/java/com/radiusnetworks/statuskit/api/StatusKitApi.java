/*
 * Sends stored beacon sessions to the Status Kit server as one JSON POST and turns the outcome
 * into a Response. uploadSessions returns NOTHING_TO_UPLOAD for a null or empty iterator and
 * NO_AVAILABLE_NETWORK when NetworkMonitor reports offline. Only otherwise does it build the
 * payload and call sendPayload. The two shared Response constants let callers treat an empty
 * upload as successful and a missing network as a failed attempt, without making a request.
 */
package com.radiusnetworks.statuskit.api;

import android.net.TrafficStats;
import android.os.Build;
import android.util.Log;

import com.radiusnetworks.statuskit.ApiConfig;
import com.radiusnetworks.statuskit.NetworkMonitor;
import com.radiusnetworks.statuskit.db.BeaconSession;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusKitApi
{
    private final NetworkMonitor networkMonitor;
    private final String url;
    private final String authorizationHeader;

    /**
     * Package-private and not final, so a change applies to every instance; both values are in
     * milliseconds.
     */
    static int connectTimeoutMillis = 30000; // 30sec
    static int readTimeoutMillis    = 30000; // 30sec

    public StatusKitApi(ApiConfig apiConfig, NetworkMonitor networkMonitor)
    {
        if (apiConfig == null)
        {
            throw new NullPointerException("A Status Kit API configuration is required");
        }

        if (networkMonitor == null)
        {
            throw new NullPointerException("A network monitor is required");
        }

        this.url = apiConfig.getUrl();
        // Builds a header of the form Token token="..." with the token in quotes.
        this.authorizationHeader = String.format("Token token=\"%s\"", apiConfig.getToken());
        this.networkMonitor = networkMonitor;
    }

    public Response uploadSessions(Iterator<BeaconSession> sessions)
    {
        if (sessions == null)
        {
            // This counts as success, so ApiSessionUploader still calls markUploaded.
            return NOTHING_TO_UPLOAD;
        }

        // Checked before the iterator is read, so no sessions are consumed while offline.
        if (this.networkMonitor.isOffline())
        {
            return NO_AVAILABLE_NETWORK;
        }

        JSONObject payload;

        try
        {
            JSONArray jsonEvents = new JSONArray();

            while (sessions.hasNext())
            {
                // Sessions are drained into one array; a JSONException from any of them ends the
                // whole upload with an exception response.
                jsonEvents.put(sessions.next().toJSONObject());
            }

            if (jsonEvents.length() == 0)
            {
                return NOTHING_TO_UPLOAD;
            }

            payload = new JSONObject();

            // The body has the shape {"beacon_status_events": [one object per session]}.
            payload.put("beacon_status_events", jsonEvents);
        }
        catch (JSONException jsonException)
        {
            return (Response.exceptionResponse(jsonException));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Tags sockets opened on this thread for the platform's traffic statistics. The
            // finally block clears the tag even if sending throws, so later traffic on the same
            // thread is not tagged.
            TrafficStats.setThreadStatsTag(1342235879);
        }

        try
        {
            return (sendPayload(payload));
        }
        finally
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                TrafficStats.clearThreadStatsTag();
            }
        }
    }

    private Response sendPayload(JSONObject payload)
    {
        HttpURLConnection connection = null;
        Response response;

        try
        {
            connection = (HttpURLConnection) (new URL(url).openConnection());

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", authorizationHeader);

            connection.setRequestMethod("POST");
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setDoOutput(true);

            // Writing to the output stream sends the request body; without a named charset,
            // OutputStreamWriter encodes the text with the platform default.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));

            writer.write(payload.toString());
            writer.close();

            connection.connect();
            // The HTTP result is read below from the same connection.
            response = null;
        }
        catch (Exception exception)
        {
            // Logs the full payload together with the exception.
            Log.e("StatusKitApi", "Failed uploading event data: " + payload, exception);
            response = Response.exceptionResponse(exception);
        }

        // Once a connection was opened, its HTTP result replaces any earlier failure
        if (connection != null)
        {
            response = Response.httpResponse(connection);

            // Disconnects only after httpResponse has read the status and closed the streams.
            connection.disconnect();
        }

        return response;
    }

    /**
     * Returned without contacting the server. isSuccessful is false, so the uploader logs a
     * failure and leaves the sessions unmarked. The status code is -1 and no exception is held.
     */
    public static final Response NO_AVAILABLE_NETWORK = new Response()
    {
        @Override
        public String getErrorDetails()
        {
            return null;
        }

        @Override
        public int getStatusCode()
        {
            return Response.NULL_STATUS_CODE;
        }

        @Override
        public String getStatusMessage()
        {
            return "No Available Network";
        }

        @Override
        public boolean isError()
        {
            return true;
        }

        @Override
        public boolean isSuccessful()
        {
            return false;
        }
    };

    /**
     * Returned when there is nothing to send. isSuccessful is overridden to true even though the
     * status code is -1, so the uploader takes its success branch and calls markUploaded.
     */
    public static final Response NOTHING_TO_UPLOAD = new Response()
    {
        @Override
        public String getErrorDetails()
        {
            return null;
        }

        @Override
        public int getStatusCode()
        {
            return Response.NULL_STATUS_CODE;
        }

        @Override
        public String getStatusMessage()
        {
            return "Nothing to upload";
        }

        @Override
        public boolean isError()
        {
            return false;
        }

        @Override
        public boolean isSuccessful()
        {
            return true;
        }
    };
}
