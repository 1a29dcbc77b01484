/*
 * Holds the centre, radius and attributes of a circular area copied from a KitOverlay and turns
 * them into a Play services Geofence that reports entry and exit and never expires.
 */
package com.radiusnetworks.proximity;

import com.google.android.gms.location.Geofence;
import com.radiusnetworks.proximity.model.KitOverlay;

import java.util.Map;

public class ProximityKitGeofenceRegion {
	private Double latitude, longitude, radius;
	private Map<String, String> attributes;

	public ProximityKitGeofenceRegion(KitOverlay kitOverlay) {
        super();
        this.latitude = kitOverlay.getLatitude();
        this.longitude = kitOverlay.getLongitude();
        this.radius = kitOverlay.getRadius();
        this.attributes = kitOverlay.getAttributes();
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getRadius() {
		return radius;
	}

    /**
     * Names the geofence from its values, so equal overlays share an id; latitude 40.0, longitude
     * -75.5, radius 100.0 give "Geofence:40.0,-75.5:100.0".
     */
    public String getRequestId() {
		StringBuilder str = new StringBuilder();
		str.append("Geofence:");
		str.append(getLatitude());
		str.append(",");
		str.append(getLongitude());
		str.append(":");
		str.append(getRadius());
		return str.toString();
    }

	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * The Double radius is narrowed to the float that setCircularRegion takes.
	 */
	public Geofence asGeofence() {
		return new Geofence.Builder()
		.setRequestId(getRequestId())
		.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
		.setCircularRegion(getLatitude(), getLongitude(), getRadius().floatValue())
		.setExpirationDuration(Geofence.NEVER_EXPIRE)
		.build();
	}
}
