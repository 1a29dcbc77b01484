/*
 * Builds greenDAO conditions for RegionSession queries: three that match a region's UUID, major
 * and minor, and fixed lists for entered, exited and still-open sessions. create() gives a filter
 * with no region conditions, used when only the state lists are wanted.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class RegionSessionFilter {
    private final List<WhereCondition> conditions;

    private RegionSessionFilter() { this.conditions = new ArrayList<WhereCondition>(); }

    private RegionSessionFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    static RegionSessionFilter create() {
        return new RegionSessionFilter();
    }

    static RegionSessionFilter fromRegion(ProximityKitBeaconRegion region) {
        List<WhereCondition> conditions = new ArrayList<WhereCondition>();

        // A region with a UUID but no major or minor gives UUID = value AND major IS NULL AND
        // minor IS NULL, so it matches only sessions stored with empty major and minor.
        if (region.getId1() == null) {
            conditions.add(RegionSessionDao.Properties.RegionUUID.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionUUID.eq(region.getId1().toString()));
        }

        if (region.getId2() == null) {
            conditions.add(RegionSessionDao.Properties.RegionMajor.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionMajor.eq(region.getId2().toInt()));
        }

        if (region.getId3() == null) {
            conditions.add(RegionSessionDao.Properties.RegionMinor.isNull());
        } else {
            conditions.add(RegionSessionDao.Properties.RegionMinor.eq(region.getId3().toInt()));
        }

        return new RegionSessionFilter(conditions);
    }

    /**
     * These lists ignore the region conditions and come from Arrays.asList, so they are fixed in
     * size.
     */
    List<WhereCondition> enteredConditions() {
        return Arrays.asList(RegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    List<WhereCondition> exitedConditions() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    /**
     * A session is open while ExitedAt is null.
     */
    List<WhereCondition> notExitedConditions() {
        return Arrays.asList(RegionSessionDao.Properties.ExitedAt.isNull());
    }

    List<WhereCondition> getConditions() {
        return conditions;
    }
}
