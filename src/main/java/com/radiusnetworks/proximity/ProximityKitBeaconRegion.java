/*
 * Pairs a beacon Region with the KitBeacon that best matches it, copying the region's unique id
 * and first three identifiers and answering name and attribute lookups from that KitBeacon.
 */
package com.radiusnetworks.proximity;

import com.radiusnetworks.proximity.model.KitBeacon;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

public class ProximityKitBeaconRegion extends Region {
	private KitBeacon kitBeacon;

	public ProximityKitBeaconRegion(Region region, KitBeacon kitBeacon) {
		super(region.getUniqueId(), region.getId1(), region.getId2(), region.getId3());
		this.kitBeacon = kitBeacon;
	}

	public static ProximityKitBeaconRegion bestMatch(
			List<KitBeacon> kitBeacons,
			Region region) {
		KitBeacon b = KitBeacon.bestMatchingKitBeacon(kitBeacons, region);
		// With no match, an empty KitBeacon is attached so getName and getAttributes still have an
		// object to delegate to.
		return b == null ? new ProximityKitBeaconRegion(region, new KitBeacon()) : new ProximityKitBeaconRegion(region, b);
	}

	public List<Identifier> getIdentifiers() {
		return Collections.unmodifiableList(this.mIdentifiers);
	}

	public String getName() {
		return kitBeacon.getName();
	}

	public Map<String, String> getAttributes() {
		return kitBeacon.getAttributes();
	}
}
