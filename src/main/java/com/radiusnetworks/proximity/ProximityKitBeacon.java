/*
 * Wraps a ranged altbeacon Beacon, copied through the superclass constructor, together with the
 * kit beacon it was matched to.
 */
package com.radiusnetworks.proximity;

import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.Map;

import org.altbeacon.beacon.Beacon;

/**
 * A ranged beacon with the name and attributes of the kit beacon it matches. Identifiers, type
 * code, distance and rssi are those of the ranged beacon.
 */
public class ProximityKitBeacon extends Beacon {
	private final KitBeacon kitBeacon;

	public ProximityKitBeacon(Beacon beacon, KitBeacon kitBeacon) {
		super(beacon);
		this.kitBeacon = kitBeacon;
	}

	public String getName() {
		// Name and attributes come from the kit beacon, not from the ranged signal.
		return kitBeacon.getName();
	}

	public Map<String, String> getAttributes() {
		return kitBeacon.getAttributes();
	}
}
