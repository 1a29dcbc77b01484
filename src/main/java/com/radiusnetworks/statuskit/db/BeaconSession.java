/*
 * Carries one session row from the database to the upload, where toJSONObject turns it into the
 * JSON the status server receives.
 */
package com.radiusnetworks.statuskit.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stored sighting session of a beacon, as one element of beacon_status_events.
 */
public final class BeaconSession {
    private final String id1;
    private final String id2;
    private final String id3;
    /**
     * Milliseconds since the epoch, as DatabaseSessionStore stores them.
     */
    private final long firstSeenAt;
    private final long lastSeenAt;
    private final int rssi;
    private final double distance;
    private final Integer teamId;

    public BeaconSession(String id1, String id2, String id3, long firstSeenAt, long lastSeenAt,
                         int rssi, double distance, Integer teamId) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.firstSeenAt = firstSeenAt;
        this.lastSeenAt = lastSeenAt;
        this.rssi = rssi;
        this.distance = distance;
        this.teamId = teamId;
    }

    public JSONObject toJSONObject() throws JSONException {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. It is
        // pinned to UTC so the literal Z is correct; for example, 0 ms becomes
        // "1970-01-01T00:00:00.000Z".
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject json = new JSONObject();
        json.put("id1", id1);
        json.put("id2", id2);
        json.put("id3", id3);
        json.put("first_seen_at", iso.format(new Date(firstSeenAt)));
        json.put("last_seen_at", iso.format(new Date(lastSeenAt)));
        json.put("rssi", rssi);
        json.put("distance", distance);
        // JSONObject.put with a null value removes the key, so a session with no team leaves out
        // team_id.
        json.put("team_id", teamId);
        return json;
    }
}
