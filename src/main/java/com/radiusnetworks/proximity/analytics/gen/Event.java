/*
 * Plain holder for one analytics event row: a type, free-form detail text, the creation time and
 * the upload time, which stays null until it is set.
 */
package com.radiusnetworks.proximity.analytics.gen;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored analytics event: a type, under which uploads group it, and its details.
 */
public class Event {

    /**
     * Null until the row is inserted; the DAO then fills it with the row id.
     */
    private Long id;
    private String eventType;
    private String eventDetails;
    private java.util.Date createdAt;
    private java.util.Date uploadedAt;

    public Event(Long id, String eventType, String eventDetails, java.util.Date createdAt, java.util.Date uploadedAt) {
        this.id = id;
        this.eventType = eventType;
        this.eventDetails = eventDetails;
        this.createdAt = createdAt;
        this.uploadedAt = uploadedAt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventDetails() {
        return eventDetails;
    }

    public void setEventDetails(String eventDetails) {
        this.eventDetails = eventDetails;
    }

    public java.util.Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(java.util.Date createdAt) {
        this.createdAt = createdAt;
    }

    public java.util.Date getUploadedAt() {
        return uploadedAt;
    }

    public void setUploadedAt(java.util.Date uploadedAt) {
        this.uploadedAt = uploadedAt;
    }

    /** An event of the given type, created now */
    public Event(String eventType, String eventDetails) {
        this.eventType = eventType;
        this.eventDetails = eventDetails;
        // id and uploadedAt stay null here, so insertion assigns the id and the event starts with
        // no upload time.
        this.createdAt = new Date();
    }

    /**
     * Serialises only the details and the creation time; the type and the id are left out of the
     * object, and the date text comes from RegionSession.formatDate.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event_details", getEventDetails());
        json.put("created_at", RegionSession.formatDate(getCreatedAt()));
        return json;
    }
}
