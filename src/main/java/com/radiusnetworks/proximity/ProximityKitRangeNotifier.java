/*
 * Each ranging result arrives as a collection, and the campaign manager handles every beacon in it
 * as its own place.
 */
package com.radiusnetworks.proximity;

import java.util.Collection;

/**
 * Hears the kit beacons ranged in a kit region.
 */
public interface ProximityKitRangeNotifier {
	void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region);
}
