/*
 * Holds one beacon sighting row for the BEACON_SESSION table. A row stores the beacon's
 * identifiers, its first and last detection times, its upload time and the owning region session's
 * id. BeaconSessionDao reads and writes it through the full constructor and the setters. The
 * beacon constructor starts a new row, and toJSON gives its upload form.
 */
package com.radiusnetworks.proximity.analytics.gen;

import com.radiusnetworks.proximity.ProximityKitBeacon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored record of one beacon seen within a region session, from its first to its last detection.
 */
public class BeaconSession {

    /**
     * Null until the row is inserted. The DAO then sets it to the SQLite row id.
     */
    private Long id;
    private java.util.Date firstDetectedAt;
    private java.util.Date lastDetectedAt;
    private java.util.Date uploadedAt;
    private String beaconUUID;
    private Integer beaconMajor;
    private Integer beaconMinor;
    /**
     * Id of the RegionSession this beacon belongs to. The DAO's beaconSessionList query selects
     * rows by it.
     */
    private Long regionSessionId;

    public BeaconSession(Long id, java.util.Date firstDetectedAt, java.util.Date lastDetectedAt, java.util.Date uploadedAt, String beaconUUID, Integer beaconMajor, Integer beaconMinor, Long regionSessionId) {
        this.id = id;
        this.firstDetectedAt = firstDetectedAt;
        this.lastDetectedAt = lastDetectedAt;
        this.uploadedAt = uploadedAt;
        this.beaconUUID = beaconUUID;
        this.beaconMajor = beaconMajor;
        this.beaconMinor = beaconMinor;
        this.regionSessionId = regionSessionId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getFirstDetectedAt() {
        return firstDetectedAt;
    }

    public void setFirstDetectedAt(java.util.Date firstDetectedAt) {
        this.firstDetectedAt = firstDetectedAt;
    }

    public java.util.Date getLastDetectedAt() {
        return lastDetectedAt;
    }

    public void setLastDetectedAt(java.util.Date lastDetectedAt) {
        this.lastDetectedAt = lastDetectedAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public String getBeaconUUID() {
        return beaconUUID;
    }

    public void setBeaconUUID(String beaconUUID) {
        this.beaconUUID = beaconUUID;
    }

    public Integer getBeaconMajor() {
        return beaconMajor;
    }

    public void setBeaconMajor(Integer beaconMajor) {
        this.beaconMajor = beaconMajor;
    }

    public Integer getBeaconMinor() {
        return beaconMinor;
    }

    public void setBeaconMinor(Integer beaconMinor) {
        this.beaconMinor = beaconMinor;
    }

    public Long getRegionSessionId() {
        return regionSessionId;
    }

    public void setRegionSessionId(Long regionSessionId) {
        this.regionSessionId = regionSessionId;
    }

    /** ProximityKitBeacon -> BeaconSession mapping, within the region session of the given id */
    public BeaconSession(ProximityKitBeacon beacon, Long regionSessionId) {
        // Each identifier is read only if it is present, so a beacon missing an identifier leaves
        // that field null. The id and all three dates stay null.
        this.beaconUUID = beacon.getId1() == null ? null : beacon.getId1().toString();
        this.beaconMajor = beacon.getId2() == null ? null : beacon.getId2().toInt();
        this.beaconMinor = beacon.getId3() == null ? null : beacon.getId3().toInt();
        this.regionSessionId = regionSessionId;
    }

    /**
     * JSONObject.put drops a key whose value is null, so a beacon without a major has no
     * beacon_major key. The id, upload time and region session id are never included.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("beacon_uuid", getBeaconUUID());
        json.put("beacon_major", getBeaconMajor());
        json.put("beacon_minor", getBeaconMinor());
        // Dates go through RegionSession.formatDate, so both session types share one date format.
        json.put("first_detected_at", RegionSession.formatDate(getFirstDetectedAt()));
        json.put("last_detected_at", RegionSession.formatDate(getLastDetectedAt()));
        return json;
    }
}
