/*
 * Replaces the static factory that answers beacon data requests. The new factory validates the
 * licence, then looks the beacon up in the proximity kit's current kit. Each construction
 * overwrites the previous factory, so the last one built serves every request.
 */
package org.altbeacon.beacon;

import android.content.Context;

import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.proximity.licensing.LicensingException;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.client.BeaconDataFactory;
import org.altbeacon.beacon.client.DataProviderException;

/**
 * Sets the factory that answers {@link Beacon#requestData} with the data the current kit holds for
 * the beacon. It lives in AltBeacon's package because the factory is a protected static of Beacon.
 */
public class BeaconDataFactorySetter {

    public BeaconDataFactorySetter(final LicenseManager licenseManager, final Context context) {
        Beacon.beaconDataFactory = new BeaconDataFactory() {
            @Override
            public void requestBeaconData(Beacon beacon, BeaconDataNotifier notifier) {
                // The licence check runs on every request. If it fails, the notifier gets no data
                // plus the error, and the kit is never consulted.
                try {
                    licenseManager.validateLicense();
                } catch (LicensingException e) {
                    notifier.beaconDataUpdate(beacon, null, new DataProviderException(e.getMessage(), e));
                    return;
                }
                // The kit is null before the first sync, and every request then ends in the
                // no-data error, just as a beacon that no kit beacon matches does.
                Kit kit = ProximityKitManager.getInstanceForApplication(context).getKit();
                KitBeacon kitBeacon = kit == null ? null : KitBeacon.bestMatchingKitBeacon(kit.getBeacons(), beacon);
                if (kitBeacon == null) {
                    notifier.beaconDataUpdate(beacon, null, new DataProviderException("The kit holds no data for " + beacon));
                } else {
                    // The attributes come from the best-matching kit beacon, so a beacon covered
                    // only by a UUID-only entry gets that entry's attributes.
                    notifier.beaconDataUpdate(beacon, new KitBeaconData(beacon, kitBeacon.getAttributes()), null);
                }
            }
        };
    }

    /**
     * A kit beacon's attributes as beacon data; values set here stay on this device.
     */
    private static class KitBeaconData implements BeaconData {
        private final Beacon beacon;
        private final Map<String, String> values;
        /**
         * Both start null, and nothing here fills them from the kit.
         */
        private Double latitude;
        private Double longitude;
        private boolean dirty = false;

        KitBeaconData(Beacon beacon, Map<String, String> attributes) {
            this.beacon = beacon;
            // Copies the attributes so that set() changes only this object and never the kit's own
            // map.
            this.values = new HashMap<String, String>(attributes);
        }

        @Override
        public Double getLatitude() {
            return latitude;
        }

        @Override
        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        @Override
        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }

        @Override
        public Double getLongitude() {
            return longitude;
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void set(String key, String value) {
            values.put(key, value);
            dirty = true;
        }

        @Override
        public void sync(BeaconDataNotifier notifier) {
            // Only clears dirty and reports this object back to the notifier.
            dirty = false;
            notifier.beaconDataUpdate(beacon, this, null);
        }

        @Override
        public boolean isDirty() {
            return dirty;
        }
    }
}
