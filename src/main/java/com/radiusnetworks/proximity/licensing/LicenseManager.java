package com.radiusnetworks.proximity.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.radiusnetworks.proximity.api.KitApi;
import com.radiusnetworks.proximity.api.KitAsynchApi;
import com.radiusnetworks.proximity.api.KitAsynchApiCallback;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Validates the proximity kit API key
 *
 */
public class LicenseManager {
    /**
     * Starts as valid, so a new manager does not throw before its first server reply; any later
     * check is then due after validPeriodMillis.
     */
    private boolean licenseValid = true;
    private String deviceId;
    private String partnerId;
    private String badStandingReason = null;
    /**
     * 86400000 = 24 * 60 * 60 * 1000.
     */
    private long validPeriodMillis = 86400000L; // amount of time to wait before checking for a valid license again once valid; default is 1 day
    /**
     * 3600000 = 60 * 60 * 1000.
     */
    private long checkIntervalMillis = 3600000L; // amount of time to wait before checking for a valid license again once invalid; default 1 hour
    Context context;
    private int serverCheckCount=0;
    private Configuration configuration;
    private Date lastLicenseCheck;
    /**
     * Set only by the four-argument constructor. It makes the first scheduled check count and
     * return without a request.
     */
    private boolean skipNextServerCheck = false;
    /**
     * Guards against overlapping requests. It is cleared in the request callback, or at once when
     * the check is skipped.
     */
    private boolean serverCheckScheduled = false;

    public LicenseManager(Context context) {
        this.context = context;
        partnerId = getPartnerId();
        reconfigure(context);
    }

    /**
     * Creates a manager with a given configuration and licensing state. The next server check is skipped.
     * @param context required
     * @param configuration required
     * @param badStandingReason optional badStanding Reason
     * @param lastLicenseCheck optional lastLicenseCheck date
     */
    public LicenseManager(Context context, Configuration configuration, String badStandingReason, Date lastLicenseCheck) {
        this.context = context;
        this.configuration = configuration;
        // Saves to preferences as well, so a later getPartnerId() sees this value.
        savePartnerId(configuration.partnerId);
        this.badStandingReason = badStandingReason;
        // A stored reason restores the invalid state, so validateLicense can throw without asking
        // the server.
        if (this.badStandingReason != null) {
            licenseValid = false;
        }
        this.lastLicenseCheck = lastLicenseCheck;
        skipNextServerCheck = true;
    }
    /**
     * Rebuilds the configuration from the given context and applies the current partner id.
     * @param context An application context
     */
    public void reconfigure(Context context) {
        configuration = new Configuration(context);
        // Uses the partnerId field, not the stored preference.
        configuration.setPartnerId(partnerId);
        this.context = context;
    }

    public void reconfigure(String apiUrl, String apiToken) {
        configuration = new Configuration(context, configuration, apiUrl, apiToken);
        configuration.setPartnerId(partnerId);
    }
    public void reconfigure(String apiUrl, String apiToken, String analyticsUrl) {
        configuration = new Configuration(context, configuration, apiUrl, apiToken, analyticsUrl);
        configuration.setPartnerId(partnerId);
    }


    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Returns Account ID
     *
     * @return the license key of the current configuration
     */
    public String getAccountId() {
        LogManager.d( "LicenseManager","getAccountId with configuration" + configuration);
        return configuration.getLicenseKey();
    }

    /**
     * Returns the number of times the license server has been checked
     * @return the server check count
     */
    public int getServerCheckCount() { return serverCheckCount; }

    public void setPartnerId(String partnerId) {
        savePartnerId(partnerId);
        configuration.setPartnerId(partnerId);
    }

    public void clearPartnerId() {
        setPartnerId(null);
    }

    private void savePartnerId(String partnerId) {
        this.partnerId = partnerId;
        if (this.partnerId == null) {
            // Removing the key makes getPartnerId() fall back to its null default. commit() writes
            // synchronously before returning.
            getAnalyticsPreferences().edit().remove("PKAnalyticsPartnerId").commit();
        }
        else {
            getAnalyticsPreferences().edit().putString("PKAnalyticsPartnerId", this.partnerId).commit();
        }
    }
    private String getPartnerId() {
        return getAnalyticsPreferences().getString("PKAnalyticsPartnerId", null);
    }
    private SharedPreferences getAnalyticsPreferences() {
        return context.getSharedPreferences("com.radiusnetworks.proximity.AnalyticsPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Performs licensing check if necessary and throws exception if expired license
     */
    public void validateLicense() {
        LogManager.d( "LicenseManager", "validateLicense() called in configuration: "+configuration);
        Date now = new Date();
        // The cache lifetime depends on the last result: one day after a valid answer, one hour
        // after an invalid one.
        long checkPeriod = licenseValid ? validPeriodMillis : checkIntervalMillis;
        // The bound is inclusive. If the license is invalid and exactly 3600000 ms have passed,
        // the cached result is still used and this still throws. With no previous check, a server
        // check is always scheduled.
        if (lastLicenseCheck != null && now.getTime() - lastLicenseCheck.getTime() <= checkPeriod) {
            // we have recently checked the license remotely.  Use the cached value.
            if (!licenseValid) {
                throw new LicensingException("Licensing problem: "+badStandingReason+".  Please go to licensing.example to update your license.");
            }
        }
        else {
            // This path never throws, even while licenseValid is false. The result only affects
            // later calls.
            scheduleServerCheck();
            LogManager.d(("LicenseManager"), "server check scheduled");
        }
    }

    private void scheduleServerCheck() {
        if (serverCheckScheduled) {
            LogManager.d(("LicenseManager"), "Skipping server check because one is already scheduled");
        }
        else {
            serverCheckScheduled = true;
            // Counts skipped checks as well as real requests.
            serverCheckCount++;
            if (skipNextServerCheck) {
                skipNextServerCheck = false;
                serverCheckScheduled = false;
                Log.d(("LicenseManager"), "Skipping server check due to flag");
            }
            else {
                KitApi kitAPI = new KitApi(configuration.getKitUrl(),
                        configuration.getLicenseKey(),
                        getDeviceId(),
                        "0.6.3");
                KitAsynchApi checkLicenseTask = new KitAsynchApi(kitAPI, new KitAsynchApiCallback() {
                    @Override
                    public void requestComplete(KitApi kitAPI) {
                        // Only 401 and 200 change state and stamp lastLicenseCheck. For any other
                        // code or a failed request the old state is kept, so the next
                        // validateLicense schedules another check.
                        if (kitAPI.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            Log.d(("LicenseManager"), "Licensing check says access is denied.");
                            licenseValid = false;
                            badStandingReason = "Invalid license";
                            lastLicenseCheck = new Date();
                        } else if (kitAPI.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            LogManager.d(("LicenseManager"), "Licensing server says this key is authorized.");
                            licenseValid = true;
                            badStandingReason = null;
                            lastLicenseCheck = new Date();
                        } else {
                            LogManager.d(("LicenseManager"), "Unexpected response from license server.  Code: " + kitAPI.getResponseCode() + " Exception: " +
                                    kitAPI.getException());
                        }
                        // Allows the next check to be scheduled, whatever the response code.
                        serverCheckScheduled = false;
                    }
                });
                checkLicenseTask.execute();
            }
        }
    }

    /**
     @return Returns the app's unique install identifier, generating and storing
     one if none exists yet. Returns null if it can't be read or generated.
     **/
    public String getDeviceId() {
        // The id is read or created once per instance and then reused from the field.
        if (deviceId == null) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                deviceId = prefs.getString("radius_proximity_device_id", null);

                if (deviceId == null) {
                    // Stored under a fixed key, so the same id is returned on later launches until
                    // app data is cleared.
                    deviceId = UUID.randomUUID().toString();

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("radius_proximity_device_id", deviceId);
                    editor.commit();
                }
            } catch (Exception e) {
                Log.e(("LicenseManager"), "Can't get or generate device id", e);
            }
        }
        return deviceId;
    }


}
