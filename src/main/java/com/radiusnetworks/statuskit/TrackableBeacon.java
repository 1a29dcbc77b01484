/*
 * An immutable value built by TrackableBeaconConverter and read by the session store.
 */
package com.radiusnetworks.statuskit;

/**
 * What a ranged beacon tells status kit: its identifiers, its signal strength and its distance.
 */
public final class TrackableBeacon {
    /**
     * Together, the three identifiers are the key of a beacon's open session in the store.
     */
    private final String id1;
    private final String id2;
    private final String id3;
    /**
     * The store keeps only the latest sighting's RSSI and distance; each track overwrites them.
     */
    private final int rssi;
    private final double distance;

    public TrackableBeacon(String id1, String id2, String id3, int rssi, double distance) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.rssi = rssi;
        this.distance = distance;
    }

    public String getId1() {
        return id1;
    }

    public String getId2() {
        return id2;
    }

    public String getId3() {
        return id3;
    }

    public int getRssi() {
        return rssi;
    }

    public double getDistance() {
        return distance;
    }
}
