/*
 * Parses one kit from the server's JSON into its beacons, an optional map and its status kit
 * settings. Instances are filled only through fromJson.
 */
package com.radiusnetworks.proximity.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kit as the kit server serves it: its beacons, its map of geofences and where status kit
 * sessions go. The JSON is documented in the README.
 */
public class Kit {
    private final List<KitBeacon> mBeacons = new ArrayList<KitBeacon>();
    private KitMap mMap;
    private String mStatusURL;
    private String mStatusToken;
    private Integer mTeamId;

    /**
     * Returns the live list, not a copy.
     */
    public List<KitBeacon> getBeacons() {
        return mBeacons;
    }

    /**
     * Null when the kit has no map.
     */
    public KitMap getMap() {
        return mMap;
    }

    public String getStatusURL() {
        return mStatusURL;
    }

    public String getStatusToken() {
        return mStatusToken;
    }

    public Integer getTeamId() {
        return mTeamId;
    }

    /**
     * A missing kit_beacons array yields an empty beacon list, and a missing or null map leaves
     * getMap null. A missing or null team_id gives null, while a non-numeric one makes getInt
     * throw JSONException.
     */
    public static Kit fromJson(JSONObject json) throws JSONException {
        Kit kit = new Kit();
        JSONArray beacons = json.optJSONArray("kit_beacons");
        for (int i = 0; beacons != null && i < beacons.length(); i++) {
            kit.mBeacons.add(KitBeacon.fromJson(beacons.getJSONObject(i)));
        }
        if (!json.isNull("map")) {
            kit.mMap = KitMap.fromJson(json.getJSONObject("map"));
        }
        kit.mStatusURL = json.optString("status_url", null);
        kit.mStatusToken = json.optString("status_token", null);
        kit.mTeamId = json.isNull("team_id") ? null : json.getInt("team_id");
        return kit;
    }
}
