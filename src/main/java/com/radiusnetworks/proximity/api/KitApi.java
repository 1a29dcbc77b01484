/*
 * Performs one blocking HTTP GET against a kit cloud URL and keeps the outcome on the instance for
 * later reads. request fills in the status code and body, or records the exception that stopped
 * it. getResponseJSON then turns that state into a parsed body or a thrown error, and it is
 * meaningful only after request has run.
 */
package com.radiusnetworks.proximity.api;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * One GET of a kit cloud URL with an API token. After {@link #request()} it holds the response
 * code, the body and the exception that ended the request, if any.
 */
public class KitApi {
    private final String url;
    private final String token;
    private final String deviceId;
    private final String version;
    /**
     * Stays -1 until a status line is read, so a failure before that point leaves it at -1.
     */
    private int responseCode = -1;
    private String responseBody;
    /**
     * Protected so that subclasses can record their own parse failures here.
     */
    protected Exception exception;

    /**
     * @param token sent as the Authorization header; a null token sends none
     */
    public KitApi(String url, String token, String deviceId, String version) {
        this.url = url;
        this.token = token;
        this.deviceId = deviceId;
        this.version = version;
    }

    /**
     * Runs the request on the calling thread.
     */
    public void request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 10000 ms, so a stalled connect or read fails after 10 seconds, and
            // that exception is kept below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-Device-Id", deviceId);
            connection.setRequestProperty("X-SDK-Version", version);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Token token=" + token);
            }
            responseCode = connection.getResponseCode();
            // For status 400 and above the body is on the error stream, which can be null; the
            // loop's null check then leaves the body empty.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) >= 0; ) {
                body.write(buffer, 0, n);
            }
            // Bytes are collected first and decoded once as UTF-8, so a multi-byte character split
            // across buffer reads stays intact.
            responseBody = body.toString("UTF-8");
        } catch (Exception e) {
            exception = e;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, releasing the connection.
                connection.disconnect();
            }
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Exception getException() {
        return exception;
    }

    /**
     * The JSON body of a successful request; otherwise throws what ended the request, or an
     * exception naming the status code.
     */
    public JSONObject getResponseJSON(String what) throws Exception {
        if (exception != null) {
            throw exception;
        } else if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new Exception(what + " request failed with status code " + responseCode);
        }
        return new JSONObject(responseBody);
    }
}
