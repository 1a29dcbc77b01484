package com.radiusnetworks.proximity.model;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This represents a custom map overlay assigned to a kit.
 * See the Area, Overlay and Geofence references in the Status Kit web client tool.
 */
public class KitOverlay {
    private static final String TAG = "KitOverlay";
    private Double mLatitude;
    private Double mLongitude;
    private Double mRadius;
    private String mName;
    private Map<String, String> mAttributes = new HashMap<String, String>();

    /**
     * Returns the overlay's own map, not a copy.
     */
    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public Double getLongitude() {
        return mLongitude;
    }

    public Double getRadius() {
        return mRadius;
    }

    public String getName() {
        return mName;
    }

    public ProximityKitGeofenceRegion toGeofence() {
        return new ProximityKitGeofenceRegion(this);
    }

    /**
     * Creates a new instance of a KitOverlay.
     * Convenience method for converting the formatted JSON into a KitOverlay object.
     *
     * @param json JSON data to extract information to initialize object.
     * @return the new instance.
     * @throws JSONException if the JSON cannot be parsed.
     */
    public static KitOverlay fromJson(JSONObject json) throws JSONException {
        KitOverlay kitOverlay = new KitOverlay();

        // "center" must be an array holding latitude at index 0 and longitude at index 1. Fewer
        // than two elements throws JSONException.
        if (json.has("center")) {
            JSONArray centerJson = json.getJSONArray("center");
            kitOverlay.mLatitude = centerJson.getDouble(0);
            kitOverlay.mLongitude = centerJson.getDouble(1);
        }

        // Absent fields stay null, which is why the getters return boxed Doubles.
        if (json.has("radius")) {
            kitOverlay.mRadius = json.getDouble("radius");
        }

        if (json.has("name")) {
            kitOverlay.mName = json.getString("name");
        }

        if (json.has("attributes")) {
            JSONObject attribs = json.getJSONObject("attributes");
            // names() returns null for an empty object, so "attributes": {} gives an empty map.
            JSONArray names = attribs.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.getString(i);
                    // getString takes the value of each key. A later duplicate key in this loop
                    // would overwrite an earlier one.
                    String value = attribs.getString(key);
                    kitOverlay.mAttributes.put(key, value);
                }
            }
        }

        return kitOverlay;
    }

}
