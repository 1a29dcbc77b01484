/*
 * Holds the kit URL, API token and analytics URL that the proximity kit uses, either read from the
 * app's properties asset or copied from another configuration with new endpoints. Every setting
 * except the partner id is fixed at construction. The context is kept only so getDeviceId can
 * reach the default shared preferences.
 */
package com.radiusnetworks.proximity.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

/**
 * Where the proximity kit syncs from and reports to. Read from the settings shipped with the app,
 * the asset ProximityKit.properties (PKKitURL, PKAPIToken, PKAnalyticsURL), or given by the app.
 */
public class Configuration {
    static final String SETTINGS_ASSET = "ProximityKit.properties";

    private final Context context;
    private final String kitUrl;
    private final String token;
    private final String analyticsUrl;
    /**
     * The licence key; no shipped setting holds one.
     */
    private final String licenseKey;
    /**
     * The only mutable setting: setPartnerId changes it, and both copying constructors carry it
     * over from their source.
     */
    String partnerId;

    /**
     * Reads the settings shipped with the app; a missing asset leaves every setting null.
     */
    public Configuration(Context context) {
        // A key absent from the asset leaves its getter returning null.
        Properties settings = readSettings(context);
        this.context = context;
        this.kitUrl = settings.getProperty("PKKitURL");
        this.token = settings.getProperty("PKAPIToken");
        this.analyticsUrl = settings.getProperty("PKAnalyticsURL");
        this.licenseKey = null;
    }

    /**
     * The given kit URL and token; the rest is taken from the given configuration.
     */
    public Configuration(Context context, Configuration configuration, String apiUrl, String apiToken) {
        // Keeps the source's analytics URL, licence key and partner id, and replaces only the kit
        // URL and token.
        this(context, configuration, apiUrl, apiToken, configuration.analyticsUrl);
    }

    /**
     * The given kit URL, token and analytics URL; the rest is taken from the given configuration.
     */
    public Configuration(Context context, Configuration configuration, String apiUrl, String apiToken, String analyticsUrl) {
        this.context = context;
        this.kitUrl = apiUrl;
        this.token = apiToken;
        this.analyticsUrl = analyticsUrl;
        this.licenseKey = configuration.licenseKey;
        this.partnerId = configuration.partnerId;
    }

    /**
     * Never throws for a missing or unreadable asset. The IOException is logged and an empty or
     * partly loaded Properties is returned, so callers always get an object to query.
     */
    public static Properties readSettings(Context context) {
        Properties settings = new Properties();
        try {
            InputStream in = context.getAssets().open(SETTINGS_ASSET);
            settings.load(in);
            in.close();
        } catch (IOException e) {
            Log.w("Configuration", "No " + SETTINGS_ASSET + " shipped with the app", e);
        }
        return settings;
    }

    public String getKitUrl() {
        return kitUrl;
    }

    public String getToken() {
        return token;
    }

    public String getAnalyticsURL() {
        return analyticsUrl;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    /**
     * The install id, kept under the same preference as LicenseManager keeps it.
     */
    public String getDeviceId() {
        // The first call on an install generates a random UUID and stores it with commit(), which
        // writes synchronously. Every later call, and any other code reading the same key, then
        // gets the same id until the app's data is cleared.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = prefs.getString("radius_proximity_device_id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("radius_proximity_device_id", deviceId).commit();
        }
        return deviceId;
    }

    @Override
    public String toString() {
        // Leaves out the token and the licence key.
        return "Configuration [kitUrl=" + kitUrl + ", analyticsUrl=" + analyticsUrl + ", partnerId=" + partnerId + "]";
    }
}
