/*
 * Reads kit beacons from JSON and picks the kit beacon that best describes a ranged beacon or a
 * monitored region. The first three identifiers are compared with the proximity UUID, major and
 * minor, and any of those that the kit beacon leaves null is skipped. When several match, the one
 * with more identifiers set wins.
 */
package com.radiusnetworks.proximity.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A beacon defined in a kit. An identifier left unset matches any value, so a kit beacon with
 * only a proximity UUID stands for every beacon of that UUID.
 */
public class KitBeacon {
    private String mIdentifier;
    private String mName;
    private String mProximityUuid;
    private Integer mMajor;
    private Integer mMinor;
    private boolean mRangingEnabled;
    private boolean mMonitoringEnabled;
    private Map<String, String> mAttributes = new HashMap<String, String>();

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getName() {
        return mName;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }

    public String getProximityUuid() {
        return mProximityUuid;
    }

    public Integer getMajor() {
        return mMajor;
    }

    public Integer getMinor() {
        return mMinor;
    }

    public boolean isRangingEnabled() {
        return mRangingEnabled;
    }

    public boolean isMonitoringEnabled() {
        return mMonitoringEnabled;
    }

    /**
     * The kit beacon whose set identifiers all equal the region's, the one with most identifiers
     * set winning; null when none matches.
     */
    public static KitBeacon bestMatchingKitBeacon(List<KitBeacon> kitBeacons, Region region) {
        return bestMatch(kitBeacons, region.getId1(), region.getId2(), region.getId3());
    }

    /**
     * The kit beacon whose set identifiers all equal the beacon's, the one with most identifiers
     * set winning; null when none matches.
     */
    public static KitBeacon bestMatchingKitBeacon(List<KitBeacon> kitBeacons, Beacon beacon) {
        return bestMatch(kitBeacons, beacon.getId1(), beacon.getId2(), beacon.getId3());
    }

    /**
     * The strict greater-than keeps the earlier list entry on a tie. Example: kit beacon A sets
     * only the UUID, and B sets the UUID, major 1 and minor 2. A beacon UUID/1/2 matches both; A
     * scores 1 and B scores 3, so B wins. A beacon UUID/1/3 fails B's minor and gets A. An empty
     * list gives null.
     */
    private static KitBeacon bestMatch(List<KitBeacon> kitBeacons, Identifier id1, Identifier id2, Identifier id3) {
        KitBeacon best = null;
        int bestSpecificity = -1;
        for (KitBeacon kitBeacon : kitBeacons) {
            if (kitBeacon.matches(id1, id2, id3) && kitBeacon.specificity() > bestSpecificity) {
                best = kitBeacon;
                bestSpecificity = kitBeacon.specificity();
            }
        }
        return best;
    }

    /**
     * UUIDs are compared as text, ignoring case. An identifier that the kit beacon sets never
     * matches a null identifier on the other side, so a region with no minor matches only kit
     * beacons that set no minor.
     */
    private boolean matches(Identifier id1, Identifier id2, Identifier id3) {
        return (mProximityUuid == null || (id1 != null && mProximityUuid.equalsIgnoreCase(id1.toString())))
                && (mMajor == null || (id2 != null && mMajor == id2.toInt()))
                && (mMinor == null || (id3 != null && mMinor == id3.toInt()));
    }

    /**
     * Counts the identifiers that are set, from 0 to 3.
     */
    private int specificity() {
        return (mProximityUuid == null ? 0 : 1) + (mMajor == null ? 0 : 1) + (mMinor == null ? 0 : 1);
    }

    /**
     * Reads one entry of the kit's "kit_beacons" array.
     */
    public static KitBeacon fromJson(JSONObject json) throws JSONException {
        KitBeacon kitBeacon = new KitBeacon();
        kitBeacon.mIdentifier = json.optString("identifier", null);
        kitBeacon.mName = json.optString("name", null);
        kitBeacon.mProximityUuid = json.optString("proximity_uuid", null);
        // An absent or JSON-null major or minor stays null and acts as a wildcard; a non-integer
        // value makes getInt throw.
        kitBeacon.mMajor = json.isNull("major") ? null : json.getInt("major");
        kitBeacon.mMinor = json.isNull("minor") ? null : json.getInt("minor");
        // Ranging and monitoring default to on when their keys are absent.
        kitBeacon.mRangingEnabled = json.optBoolean("ranging_enabled", true);
        kitBeacon.mMonitoringEnabled = json.optBoolean("monitoring_enabled", true);
        JSONObject attributes = json.optJSONObject("attributes");
        JSONArray names = attributes == null ? null : attributes.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String key = names.getString(i);
                // Each attribute value is read with getString and stored as text.
                kitBeacon.mAttributes.put(key, attributes.getString(key));
            }
        }
        return kitBeacon;
    }

    @Override
    public String toString() {
        return "KitBeacon " + mName + " [" + mProximityUuid + " " + mMajor + " " + mMinor + "]";
    }
}
