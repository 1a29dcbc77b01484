/*
 * Parses a kit's overlays and turns each one into a geofence region.
 */
package com.radiusnetworks.proximity.model;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map of a kit: its overlays, each a geofence.
 */
public class KitMap {
    private final List<KitOverlay> mOverlays = new ArrayList<KitOverlay>();

    public List<KitOverlay> getOverlays() {
        return mOverlays;
    }

    /**
     * Builds a new list on every call, one region per overlay in overlay order, so changing the
     * returned list leaves the map untouched.
     */
    public List<ProximityKitGeofenceRegion> asGeofences() {
        List<ProximityKitGeofenceRegion> geofences = new ArrayList<ProximityKitGeofenceRegion>();
        for (KitOverlay overlay : mOverlays) {
            geofences.add(overlay.toGeofence());
        }
        return geofences;
    }

    public static KitMap fromJson(JSONObject json) throws JSONException {
        KitMap map = new KitMap();
        // A missing overlays array gives a map with no overlays and an empty geofence list.
        JSONArray overlays = json.optJSONArray("overlays");
        for (int i = 0; overlays != null && i < overlays.length(); i++) {
            map.mOverlays.add(KitOverlay.fromJson(overlays.getJSONObject(i)));
        }
        return map;
    }
}
