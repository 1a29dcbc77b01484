/*
 * Turns a beacon's three identifiers into conditions that match BeaconSession rows with the same
 * UUID, major and minor, for getBeaconSession.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.List;

class BeaconSessionFilter {
    private final List<WhereCondition> conditions;

    private BeaconSessionFilter() {
        conditions = new ArrayList<WhereCondition>();
    }

    private BeaconSessionFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    /**
     * beacon must not be null; a beacon with all three ids set gives three equality conditions.
     */
    static BeaconSessionFilter fromBeacon(ProximityKitBeacon beacon) {
        List<WhereCondition> conditions = new ArrayList<WhereCondition>();

        // A null identifier becomes IS NULL, since an SQL equality test against NULL never
        // matches.
        if (beacon.getId1() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.isNull());
        } else {
            // The UUID is compared as text; major and minor are compared as ints from toInt.
            conditions.add(BeaconSessionDao.Properties.BeaconUUID.eq(beacon.getId1().toString()));
        }

        if (beacon.getId2() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMajor.eq(beacon.getId2().toInt()));
        }

        if (beacon.getId3() == null) {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.isNull());
        } else {
            conditions.add(BeaconSessionDao.Properties.BeaconMinor.eq(beacon.getId3().toInt()));
        }

        return new BeaconSessionFilter(conditions);
    }

    /**
     * Returns the list itself, not a copy.
     */
    List<WhereCondition> getConditions() {
        return conditions;
    }
}
