/*
 * Reads the campaign kit's sync settings once, at construction, from the properties that the
 * proximity kit's licensing configuration loads.
 */
package com.radiusnetworks.campaignkit;

import android.content.Context;

import java.util.Properties;

/**
 * Where the campaigns are synced from: read from the settings shipped with the app, the same
 * ProximityKit.properties asset as the proximity kit's (CKCampaignsURL, CKAPIToken, CKKitID).
 */
final class Configuration {
    final String campaignsUrl;
    final String token;
    final int kitId;

    Configuration(Context context) {
        Properties settings = com.radiusnetworks.proximity.licensing.Configuration.readSettings(context);
        campaignsUrl = settings.getProperty("CKCampaignsURL");
        token = settings.getProperty("CKAPIToken");
        // A missing kit id becomes 0, and a non-numeric one throws NumberFormatException. A
        // missing URL or token stays null.
        kitId = Integer.parseInt(settings.getProperty("CKKitID", "0"));
    }
}
