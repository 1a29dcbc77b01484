/*
 * Fetches a configuration from the configuration server without an API token. On a 200 answer it
 * parses the body into a ResponseConfiguration holding the kit's API URL and token.
 */
package com.radiusnetworks.proximity.api;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One GET of a configuration by its code. The configuration server answers with the API URL and
 * token of the kit that the code names: {"api_url": "...", "api_token": "..."}.
 */
public class ConfigurationApi extends KitApi {
    private ResponseConfiguration configuration;

    public ConfigurationApi(String url, String deviceId, String version) {
        // No token is passed, so KitApi sends no Authorization header.
        super(url, null, deviceId, version);
    }

    /**
     * Reads the configuration out of a successful response; an unreadable one is the exception.
     */
    @Override
    public void request() {
        super.request();
        // A non-200 answer sets no exception and leaves configuration null, so callers must check
        // the response code as well as getException.
        if (exception == null && getResponseCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject json = new JSONObject(getResponseBody());
                // getString throws when either key is missing, so a body lacking api_token is
                // reported through exception, with configuration still null.
                configuration = new ResponseConfiguration(json.getString("api_url"), json.getString("api_token"));
            } catch (JSONException e) {
                exception = e;
            }
        }
    }

    /**
     * The configuration that a successful request read; null otherwise.
     */
    public ResponseConfiguration getResponseConfiguration() {
        return configuration;
    }

    public static class ResponseConfiguration {
        private final String apiUrl;
        private final String token;

        ResponseConfiguration(String apiUrl, String token) {
            this.apiUrl = apiUrl;
            this.token = token;
        }

        public String getApiUrl() {
            return apiUrl;
        }

        public String getToken() {
            return token;
        }
    }
}
