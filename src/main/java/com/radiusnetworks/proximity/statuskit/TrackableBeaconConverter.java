/*
 * Copies a ranged beacon's identifiers, RSSI and distance into the TrackableBeacon that status kit
 * stores.
 */
package com.radiusnetworks.proximity.statuskit;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.TrackableBeacon;

/**
 * Turns a ranged kit beacon into what status kit tracks.
 */
final class TrackableBeaconConverter {
    private TrackableBeaconConverter() {}

    static TrackableBeacon toTrackableBeacon(ProximityKitBeacon beacon) {
        // String.valueOf turns each identifier into text, so a null identifier becomes the text
        // "null".
        return new TrackableBeacon(String.valueOf(beacon.getId1()), String.valueOf(beacon.getId2()),
                String.valueOf(beacon.getId3()), beacon.getRssi(), beacon.getDistance());
    }
}
