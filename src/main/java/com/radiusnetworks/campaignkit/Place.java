package com.radiusnetworks.campaignkit;

import android.util.Log;

import com.radiusnetworks.campaignkit.tools.NullAwareJSONObject;
import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Identifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A campaign place built from a beacon, a beacon region, a geofence region or its JSON form. Once
 * built, the attributes map is always non-null and unmodifiable, including after deserialization.
 */
@SuppressWarnings({"WeakerAccess", "RedundantFieldInitialization"})
public class Place implements Serializable {

    // region [ Constants ]
    protected static final String TAG = "Place";

    // Types of regions
    private static final String BEACON_REGION_TYPE = "beacon_region";
    private static final String GEOFENCE_TYPE = "geofence";
    private static final String UNKNOWN_TYPE = "unknown";
    private static final String IBEACON_TYPE = "ibeacon";
    private static final String ALTBEACON_TYPE = "altbeacon";

    // Custom attributes
    private static final String REGION_TYPE = "_type";
    // Reserved attribute keys start with an underscore and are written by buildAttributes
    // alongside the source region's own attributes.
    private static final String REGION_IDS = "_identifiers";
    private static final String REGION_CODE = "_type_code";
    private static final String GEO_LAT = "_latitude";
    private static final String GEO_LONG = "_longitude";
    private static final String BEACON_UUID = "_beacon.uuid";
    private static final String BEACON_MAJOR = "_beacon.major";
    private static final String BEACON_MINOR = "_beacon.minor";

    // Format string to create a JSON array of identifiers
    private static final String GEO_IDS = "[\"%s\",\"%s\"]";

    // Beacon type codes that buildAttributes maps to the ibeacon and altbeacon types. Only these
    // two get the uuid, major and minor attributes; any other code gets type unknown.
    private static final int IBEACON_CODE = 533;
    private static final int ALTBEACON_CODE = 48812;

    // Changing this value makes previously serialized Place instances fail to deserialize with
    // InvalidClassException.
    private static final long serialVersionUID = 7928480620324344186L;
    // endregion

    // region [ Enums ]
    public enum PlaceType {
        BEACON,
        GEOFENCE;

        /**
         * getPlaceType returns these strings, and fromAttributes accepts the same names ignoring
         * case, so a type survives a round trip through JSON.
         */
        @Override
        public String toString() {
            String str;

            switch (this) {
                case BEACON:
                    str = "Beacon";
                    break;
                case GEOFENCE:
                    str = "Geofence";
                    break;
                default:
                    str = "Beacon";
                    break;
            }

            return str;
        }
    }
    // endregion

    // region [ Attributes ]
    private Map<String, String> _attributes;
    private int _id;
    private PlaceType _type;
    private String _name;
    private String _regionString;
    private double _distance;
    private Integer _rssi;
    // endregion

    // region [ Constructor ]
    protected Place() {
        // Starts with an empty immutable map, so a Place built by fromAttributes without an
        // "attributes" object still returns a non-null map.
        _attributes = Collections.emptyMap();
    }

    /**
     * Test constructor
     *
     * @param id the id/ campaign ID for a place
     */
    protected Place(int id) {
        _id = id;
        _type = PlaceType.BEACON;
        _name = "testPlace";
        _regionString = "testRegionString";
        _distance = 1234;
        _rssi = 4321;
        _attributes = Collections.emptyMap();
    }
    // endregion

    // region [ Class Methods ]

    /**
     * Builds a {@link Place} object from the given {@link ProximityKitBeacon}.
     *
     * @param beacon The {@link ProximityKitBeacon} from which to build
     * the {@link Place}.
     * @return The constructed <code>Place</code> object, if it was
     * valid. Otherwise, returns null.
     */
    public static Place placeFromBeacon(final ProximityKitBeacon beacon) {
        //noinspection UnnecessaryLocalVariable
        Place place = null;

        // ck_place_ids holds a JSON array of integers such as "[12,34]", and only the first entry,
        // 12, becomes the id. A missing key, unparsable JSON or an empty array yields no Place, so
        // this factory returns null.
        final int[] idArray = parsePlaceIDs(beacon.getAttributes().get("ck_place_ids"));

        if (idArray != null && idArray.length >= 1) {
            place = new Place();
            place._type = PlaceType.BEACON;
            place._name = beacon.getName();
            place._id = idArray[0];
            place._regionString = beacon.toString();
            place._distance = beacon.getDistance();
            place._rssi = beacon.getRssi();
            place._attributes = Collections.unmodifiableMap(buildAttributes(beacon));
        }

        return place;
    }

    /**
     * Builds a {@link Place} object from the given {@link ProximityKitBeaconRegion}.
     *
     * @param region The {@link ProximityKitBeaconRegion} from which to build
     * the {@link Place}.
     * @return The constructed <code>Place</code> object, if it was
     * valid. Otherwise, returns null.
     */
    public static Place placeFromBeaconRegion(final ProximityKitBeaconRegion region) {
        //noinspection UnnecessaryLocalVariable
        Place place = null;

        // Same ID rules as placeFromBeacon. A region has no live measurement, so distance is -1
        // and RSSI is null.
        final int[] idArray = parsePlaceIDs(region.getAttributes().get("ck_place_ids"));

        if (idArray != null && idArray.length >= 1) {
            place = new Place();
            place._type = PlaceType.BEACON;
            place._name = region.getName();
            place._id = idArray[0];
            place._regionString = region.toString();
            place._distance = -1;
            place._rssi = null;
            place._attributes = Collections.unmodifiableMap(buildAttributes(region));
        }

        return place;
    }

    /**
     * Builds a {@link Place} object from the given {@link ProximityKitGeofenceRegion}.
     *
     * @param region The {@link ProximityKitGeofenceRegion} from which to build
     * the {@link Place}.
     * @return The constructed <code>Place</code> object, if it was
     * valid. Otherwise, returns null.
     */
    public static Place placeFromGeofenceRegion(final ProximityKitGeofenceRegion region) {
        //noinspection UnnecessaryLocalVariable
        Place place = null;

        // Same ID rules as placeFromBeacon. The geofence request ID serves as the name, and
        // distance and RSSI stay unset as -1 and null.
        final int[] idArray = parsePlaceIDs(region.getAttributes().get("ck_place_ids"));

        if (idArray != null && idArray.length >= 1) {
            place = new Place();
            place._type = PlaceType.GEOFENCE;
            place._name = region.getRequestId();
            place._id = idArray[0];
            place._regionString = region.toString();
            place._distance = -1;
            place._rssi = null;
            place._attributes = Collections.unmodifiableMap(buildAttributes(region));
        }

        return place;
    }

    // Rebuilds a Place from its JSON form. Throws NullPointerException for null input,
    // IllegalArgumentException when "type" is missing, null, or neither beacon nor geofence, and
    // JSONException when "id" is absent or not a number.
    static Place fromAttributes(final JSONObject attributes)
            throws IllegalArgumentException, JSONException {
        if (attributes == null) {
            throw new NullPointerException("Missing JSONObject");
        }
        final NullAwareJSONObject jsonObject = new NullAwareJSONObject(attributes);
        final Place place = new Place();
        final String type = jsonObject.getString("type");
        if (type == null) {
            throw new IllegalArgumentException("No type specified");
        } else if (type.equalsIgnoreCase("Beacon")) {
            place._type = PlaceType.BEACON;
            place._id = jsonObject.getInt("id");
            place._name = jsonObject.getString("name");
            place._regionString = jsonObject.getString("region");
            // Missing or non-numeric distance falls back to -1.0, the same unknown-distance value
            // the region factories use. A missing or null rssi becomes null.
            place._distance = jsonObject.optDouble("distance", -1.0);
            place._rssi = jsonObject.getInteger("rssi");
        } else if (type.equalsIgnoreCase("Geofence")) {
            place._type = PlaceType.GEOFENCE;
            place._id = jsonObject.getInt("id");
            place._name = jsonObject.getString("name");
            place._regionString = jsonObject.getString("region");
            place._distance = -1;
            place._rssi = null;
        } else {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        // Missing or null "attributes" keeps the constructor's empty map. JSON null values are
        // stored as null entries, and other values as their string form.
        final NullAwareJSONObject placeAttributes = jsonObject.getNullAwareJSONObject("attributes");
        if (placeAttributes != null) {
            final Map<String, String> attrs = new HashMap<>();
            for (Iterator<String> iter = placeAttributes.keys(); iter.hasNext(); ) {
                final String key = iter.next();
                attrs.put(key, placeAttributes.getString(key));
            }
            place._attributes = Collections.unmodifiableMap(attrs);
        }
        return place;
    }

    // Returns null for null input or unparsable JSON, which is logged, not thrown. "[]" gives an
    // empty array, and callers treat that the same as null.
    private static int[] parsePlaceIDs(final String idString) {
        //noinspection UnnecessaryLocalVariable
        int[] ids = null;

        if (idString != null) {
            try {
                final JSONArray jsonArray = new JSONArray(idString);
                if (jsonArray != null) {
                    ids = new int[jsonArray.length()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = jsonArray.getInt(i);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "JSONException while parsing Campaign IDs from data", e);
            }
        }

        return ids;
    }

    // Null identifiers become JSON null so positions stay aligned. For example, a second
    // identifier of 1 and a null third give [...,"1",null].
    private static String asList(final List<Identifier> identifiers) {
        // construct a JSON string representing the list of identifiers (all beacon fields)
        JSONArray array = new JSONArray();
        for (Identifier identifier : identifiers) {
            if (identifier == null) {
                array.put((Object) null);
            } else {
                array.put(identifier.toString());
            }
        }
        return array.toString();
    }

    private static Map<String, String> buildAttributes(final ProximityKitBeacon beacon) {
        // Copying first and writing the reserved keys afterwards means those keys always replace
        // source attributes of the same name.
        final Map<String, String> place_attributes = new HashMap<>(beacon.getAttributes());
        place_attributes.put(REGION_IDS, asList(beacon.getIdentifiers()));
        place_attributes.put(REGION_CODE, String.valueOf(beacon.getBeaconTypeCode()));
        switch (beacon.getBeaconTypeCode()) {
            case IBEACON_CODE:
                place_attributes.put(REGION_TYPE, IBEACON_TYPE);
                place_attributes.put(BEACON_UUID, beacon.getId1().toString());
                place_attributes.put(BEACON_MAJOR, beacon.getId2().toString());
                place_attributes.put(BEACON_MINOR, beacon.getId3().toString());
                break;
            case ALTBEACON_CODE:
                place_attributes.put(REGION_TYPE, ALTBEACON_TYPE);
                place_attributes.put(BEACON_UUID, beacon.getId1().toString());
                place_attributes.put(BEACON_MAJOR, beacon.getId2().toString());
                place_attributes.put(BEACON_MINOR, beacon.getId3().toString());
                break;
            default:
                place_attributes.put(REGION_TYPE, UNKNOWN_TYPE);
                break;
        }
        return place_attributes;
    }

    private static Map<String, String> buildAttributes(final ProximityKitBeaconRegion region) {
        final Map<String, String> place_attributes = new HashMap<>(region.getAttributes());
        // Null identifiers stay as JSON null here. This variant never writes the uuid, major or
        // minor keys.
        place_attributes.put(REGION_IDS, asList(region.getIdentifiers()));
        place_attributes.put(REGION_TYPE, BEACON_REGION_TYPE);
        return place_attributes;
    }

    private static Map<String, String> buildAttributes(final ProximityKitGeofenceRegion region) {
        final Map<String, String> place_attributes = new HashMap<>(region.getAttributes());
        final String latitude = String.valueOf(region.getLatitude());
        final String longitude = String.valueOf(region.getLongitude());
        // Geofences reuse the _identifiers key: latitude 38.9 and longitude -77.0 give
        // ["38.9","-77.0"]. Both values come from String.valueOf, so the format string needs no
        // escaping.
        place_attributes.put(REGION_IDS, String.format(GEO_IDS, latitude, longitude));
        place_attributes.put(REGION_TYPE, GEOFENCE_TYPE);
        place_attributes.put(GEO_LAT, latitude);
        place_attributes.put(GEO_LONG, longitude);
        return place_attributes;
    }
    // endregion

    // region [ Serialization ]

    /**
     * Serialization support.  Simply calls {@link java.io.ObjectOutputStream#defaultWriteObject()}.
     *
     * @param out {@inheritDoc}
     * @throws IOException {@inheritDoc}
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Serialization support.  Calls {@link ObjectInputStream#defaultReadObject()}, and then ensures
     * that {@link #_attributes} is non-{@code null}.
     *
     * @param in {@inheritDoc}
     * @throws IOException            {@inheritDoc}
     * @throws ClassNotFoundException {@inheritDoc}
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A stream without attributes leaves this field null, so it is replaced to keep
        // getAttributes non-null. It is then wrapped again so callers get a read-only map whatever
        // map type the stream held.
        if (_attributes == null) {
            _attributes = Collections.emptyMap();
        }
        _attributes = Collections.unmodifiableMap(_attributes);
    }
    // endregion

    // region [ Getters ]

    /**
     * Lookup the attributes of the {@code Place}.
     *
     * @return An unmodifiable {@link Map} of the attributes of the {@code Place}.
     */
    public Map<String, String> getAttributes() {
        return _attributes;
    }

    /**
     * Lookup the campaign ID of the {@code Place}.
     *
     * @return Campaign ID of the {@code Place}.
     */
    public String getId() {
        // The id is held as an int, so 12 is returned as "12".
        return String.valueOf(_id);
    }

    public int getIdAsInt() {
        return _id;
    }

    /**
     * Lookup the name of the {@code Place}.
     *
     * @return Name of the {@code Place}.
     */
    public String getName() {
        return _name;
    }

    /**
     * Lookup the place type of the {@code Place}.
     *
     * @return The type of {@code Place}.
     *
     * Options:  [Beacon, Geofence]
     */
    public String getPlaceType() {
        // Throws NullPointerException if _type was never set. Every factory and the test
        // constructor set it.
        return _type.toString();
    }

    /**
     * Lookup the distance to the {@code Place}.
     *
     * @return The distance to the place, or -1 if unknown.
     */
    public double getDistance() {
        return _distance;
    }

    /**
     * Lookup the RSSI of the {@code Place}.
     *
     * @return The RSSI of the {@code Place}.
     */
    public Integer getRssi() {
        // Null for beacon regions and geofences, and for beacon JSON without an rssi.
        return _rssi;
    }
    // endregion

    // region [ Region String ]
    protected String getRegionString() {
        return _regionString;
    }
    // endregion

    // region [ Overrides ]

    /**
     * Human readable description of the {@code Place}.
     *
     * @return a human readable {@code String} defining the {@code Place}.
     */
    @Override
    public String toString() {
        // Omits distance, RSSI and attributes, so two Places with equal type, id and name print
        // the same.
        StringBuilder sb = new StringBuilder();
        sb.append("[Place: ");
        sb.append("[type : ").append(_type).append("], ");
        sb.append("[id : ").append(_id).append("], ");
        sb.append("[name : ").append(_name).append("]");
        sb.append("]");
        return sb.toString();
    }
    // endregion
}
