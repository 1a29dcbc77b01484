/*
 * Plain holder for one geofence visit: the circle's centre and radius, when it was entered and
 * exited, and when the record was uploaded. The geofence constructor starts a visit at the current
 * time. toJSON turns a record into a JSON object with snake-case keys.
 */
package com.radiusnetworks.proximity.analytics.gen;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored record of one visit to a geofence, identified by its circle.
 */
public class GeoRegionSession {

    /**
     * Null until the DAO inserts the row and writes back its row id.
     */
    private Long id;
    private java.util.Date enteredAt;
    /**
     * Left null by the geofence constructor, so a record built from a geofence has no exit time
     * until setExitedAt is called.
     */
    private java.util.Date exitedAt;
    private java.util.Date uploadedAt;
    private Double latitude;
    private Double longitude;
    private Double radius;

    public GeoRegionSession(Long id, java.util.Date enteredAt, java.util.Date exitedAt, java.util.Date uploadedAt, Double latitude, Double longitude, Double radius) {
        this.id = id;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getEnteredAt() {
        return enteredAt;
    }

    public void setEnteredAt(java.util.Date enteredAt) {
        this.enteredAt = enteredAt;
    }

    public java.util.Date getExitedAt() {
        return exitedAt;
    }

    public void setExitedAt(java.util.Date exitedAt) {
        this.exitedAt = exitedAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    /** ProximityKitGeofenceRegion -> GeoRegionSession mapping, entered now */
    public GeoRegionSession(ProximityKitGeofenceRegion geofence) {
        // Copies the circle's values at entry time, so later changes to the geofence object don't
        // reach this record; id, exitedAt and uploadedAt stay null.
        this.enteredAt = new Date();
        this.latitude = geofence.getLatitude();
        this.longitude = geofence.getLongitude();
        this.radius = geofence.getRadius();
    }

    /**
     * Places the circle and both times under snake-case keys. The times are formatted by
     * RegionSession.formatDate, and id and uploadedAt are not included.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", getLatitude());
        json.put("longitude", getLongitude());
        json.put("radius", getRadius());
        json.put("entered_at", RegionSession.formatDate(getEnteredAt()));
        json.put("exited_at", RegionSession.formatDate(getExitedAt()));
        return json;
    }
}
