/*
 * Fetches the kit JSON from the kit server in the background. On the completion thread it parses
 * the JSON into a Kit for the manager and reports success or failure through the given notifier.
 */
package com.radiusnetworks.proximity.beacon.data.proximitykit;

import android.content.Context;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.api.KitApi;
import com.radiusnetworks.proximity.api.KitAsynchApi;
import com.radiusnetworks.proximity.api.KitAsynchApiCallback;
import com.radiusnetworks.proximity.licensing.Configuration;
import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.proximity.model.Kit;

/**
 * Loads the kit from the kit server into the manager.
 */
public class ProximityKitPersister {
    private final ProximityKitManager manager;
    private final LicenseManager licenseManager;

    public ProximityKitPersister(ProximityKitManager manager, LicenseManager licenseManager, Context context) {
        this.manager = manager;
        this.licenseManager = licenseManager;
    }

    /**
     * Fetches the kit with the configured URL and token. On success the kit is set on the manager
     * before didSync; otherwise didFailSync hears why.
     */
    public void loadKitFromCloud(final ProximityKitSyncNotifier notifier) {
        Configuration configuration = licenseManager.getConfiguration();
        // The URL and token come from the license manager's configuration, read at the moment this
        // method is called.
        KitApi api = new KitApi(configuration.getKitUrl(), configuration.getToken(), licenseManager.getDeviceId(), "0.6.3");
        new KitAsynchApi(api, new KitAsynchApiCallback() {
            @Override
            public void requestComplete(KitApi api) {
                try {
                    // A transport error, a non-200 status such as 404 ("Kit request failed with
                    // status code 404") or a parse failure all land in the catch below.
                    manager.setKit(Kit.fromJson(api.getResponseJSON("Kit")));
                } catch (Exception e) {
                    notifier.didFailSync(e);
                    return;
                }
                // Called outside the try, so an exception thrown by didSync is not turned into a
                // didFailSync.
                notifier.didSync();
            }
        }).execute();
    }
}
