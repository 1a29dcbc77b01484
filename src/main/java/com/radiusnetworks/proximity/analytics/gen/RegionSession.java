/*
 * Holds one region visit persisted through a greenDAO session, with entry, exit and upload times
 * and the region's UUID, major and minor. An instance built from a Region starts its visit at
 * construction. __setDaoSession must attach it before getBeaconSessionList, delete, update or
 * refresh, which otherwise throw DaoException. toJSON serializes the visit with its beacon
 * sessions, re-querying them from the database on each call, and formatDate renders each timestamp
 * as a UTC string. The transient DAO fields are shared by the relation lookup and the
 * active-entity methods.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.util.Log;

import de.greenrobot.dao.DaoException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionSession {

    /**
     * Stays null for an entity not yet stored; the beacon-session query uses it as the key.
     */
    private Long id;
    private java.util.Date enteredAt;
    private java.util.Date exitedAt;
    private java.util.Date uploadedAt;
    private Integer regionMajor;
    private Integer regionMinor;
    private String regionUUID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RegionSessionDao regionSessionDao;

    private List<BeaconSession> beaconSessionList;

    public RegionSession() {
    }

    public RegionSession(Long id) {
        this.id = id;
    }

    public RegionSession(Long id, java.util.Date enteredAt, java.util.Date exitedAt, java.util.Date uploadedAt, Integer regionMajor, Integer regionMinor, String regionUUID) {
        this.id = id;
        this.enteredAt = enteredAt;
        this.exitedAt = exitedAt;
        this.uploadedAt = uploadedAt;
        this.regionMajor = regionMajor;
        this.regionMinor = regionMinor;
        this.regionUUID = regionUUID;
    }

    /** Attaches this entity to the given DAO session. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Detaching with null also clears the DAO, so the active-entity methods throw again.
        regionSessionDao = daoSession != null ? daoSession.getRegionSessionDao() : null;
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

    public Integer getRegionMajor() {
        return regionMajor;
    }

    public void setRegionMajor(Integer regionMajor) {
        this.regionMajor = regionMajor;
    }

    public Integer getRegionMinor() {
        return regionMinor;
    }

    public void setRegionMinor(Integer regionMinor) {
        this.regionMinor = regionMinor;
    }

    public String getRegionUUID() {
        return regionUUID;
    }

    public void setRegionUUID(String regionUUID) {
        this.regionUUID = regionUUID;
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<BeaconSession> getBeaconSessionList() {
        if (beaconSessionList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two racing threads may both query; the block
            // below keeps whichever result was assigned first and discards the other.
            List<BeaconSession> beaconSessionListNew = daoSession.getBeaconSessionDao()._queryRegionSession_BeaconSessionList(id);
            synchronized (this) {
                if(beaconSessionList == null) {
                    beaconSessionList = beaconSessionListNew;
                }
            }
        }
        return beaconSessionList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetBeaconSessionList() {
        beaconSessionList = null;
    }

    /** Deletes this entity through its DAO. Entity must be attached to a DAO context. */
    public void delete() {
        if (regionSessionDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        regionSessionDao.delete(this);
    }

    /** Updates this entity through its DAO. Entity must be attached to a DAO context. */
    public void update() {
        if (regionSessionDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        regionSessionDao.update(this);
    }

    /** Reloads this entity through its DAO. Entity must be attached to a DAO context. */
    public void refresh() {
        if (regionSessionDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        regionSessionDao.refresh(this);
    }

    /** Region -> RegionSession mapping */
    public RegionSession(Region region) {
        // Entry time is the moment of construction; exit and upload stay null until set. Each
        // identifier part the region leaves null is stored as null instead of being converted.
        enteredAt = new Date();
        exitedAt = null;
        uploadedAt = null;
        regionUUID = region.getId1() == null? null :region.getId1().toString();
        regionMajor = region.getId2() == null? null :region.getId2().toInt();
        regionMinor = region.getId3() == null? null :region.getId3().toInt();
    }
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null UUID, major or minor is
        // absent from the output rather than written as null.
        json.put("region_uuid", getRegionUUID());
        json.put("region_major", getRegionMajor());
        json.put("region_minor", getRegionMinor());
        json.put("entered_at", formatDate(getEnteredAt()));
        // An open session has a null exitedAt, which formatDate turns into an empty string.
        json.put("exited_at", formatDate(getExitedAt()));

        // beacon sessions, freshly queried from the DB
        JSONArray bs_array = new JSONArray();
        // Clearing the cached list first makes each call query the database, so beacon sessions
        // added since the last call are included; this needs an attached DAO session.
        resetBeaconSessionList();
        for(BeaconSession beaconSession: getBeaconSessionList()){
            bs_array.put(beaconSession.toJSON());
        }
        json.put("beacon_sessions", bs_array);

        return json;
    }
    @Override
    public boolean equals(Object o) {
        // Two sessions match when their UUIDs and majors are each equal or both null; minor and
        // the timestamps are not compared.
        return (o instanceof RegionSession) &&
                (((RegionSession) o).getRegionUUID() == null
                        ? this.regionUUID == null
                        : ((RegionSession) o).getRegionUUID().equals(this.regionUUID)) &&
                (((RegionSession) o).getRegionMajor() == null
                        ? this.regionMajor == null
                        : ((RegionSession) o).getRegionMajor().equals(this.regionMajor));
    }
    public boolean equals(Region o) {
        // Compares against a Region by the same two fields, converting the region's identifiers
        // the way the Region constructor does, so a session built from a region equals that
        // region.
        return o != null &&
                (o.getId1() == null
                        ? this.regionUUID == null
                        : o.getId1().toString().equals(this.regionUUID)) &&
                (o.getId2() == null
                        ? this.regionMajor == null
                        : Integer.valueOf(o.getId2().toInt()).equals(this.regionMajor));
    }
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("regionUUID").append(": ").append((this.regionUUID==null?"null":this.regionUUID.toString())).append(" ");
        sb.append("regionMajor").append(": ").append((this.regionMajor==null?"null":this.regionMajor.toString())).append(" ");
        sb.append("regionMinor").append(": ").append((this.regionMinor==null?"null":this.regionMinor.toString())).append(" ");
        sb.append("enteredAt").append(": ").append((this.enteredAt==null?"null":this.enteredAt.toString())).append(" ");
        sb.append("exitedAt").append(": ").append((this.exitedAt==null?"null":this.exitedAt.toString()));
        return sb.toString();
    }

    /** Formats the date as an ISO 8601 UTC string; returns an empty string if formatting fails. */
    public static String formatDate(Date date){
        // A formatter is built per call, so concurrent callers never share one, as
        // SimpleDateFormat is not thread-safe. For the epoch instant it yields
        // 1970-01-01T00:00:00.000Z; the literal Z is correct because the zone is set to UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = "";
        try{
            // A null date makes format throw, which is caught below and logged, giving the empty
            // string.
            formattedDate = sdf.format(date);
        } catch (Exception e){
            Log.e("AnalyticsGen", "Error occured while parsing Date to String", e);
            return "";
        }
        return formattedDate;
    }

}
