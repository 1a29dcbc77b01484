/*
 * Builds greenDAO where-conditions for geofence session queries. A filter holds identity
 * conditions: none for create(), or latitude, longitude and radius for fromGeofence. It also hands
 * out separate state conditions for entered, exited and not-yet-exited sessions, which callers
 * combine with the identity ones.
 */
package com.radiusnetworks.proximity.analytics;

import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;

import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conditions that identify a geofence by its circle, plus entered and exited state conditions.
 * create() has no identity conditions and is used for queries across all geofences.
 */
final class GeoRegionSessionFilter {
    private final List<WhereCondition> conditions;

    private GeoRegionSessionFilter(List<WhereCondition> conditions) {
        this.conditions = conditions;
    }

    static GeoRegionSessionFilter create() {
        // Backed by a mutable ArrayList, unlike the fixed-size list that fromGeofence returns.
        return new GeoRegionSessionFilter(new ArrayList<WhereCondition>());
    }

    static GeoRegionSessionFilter fromGeofence(ProximityKitGeofenceRegion geofence) {
        // Matching uses exact equality on the stored doubles, so a session is found only for the
        // identical circle.
        return new GeoRegionSessionFilter(Arrays.asList(
                GeoRegionSessionDao.Properties.Latitude.eq(geofence.getLatitude()),
                GeoRegionSessionDao.Properties.Longitude.eq(geofence.getLongitude()),
                GeoRegionSessionDao.Properties.Radius.eq(geofence.getRadius())));
    }

    List<WhereCondition> enteredConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.EnteredAt.isNotNull());
    }

    List<WhereCondition> exitedConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNotNull());
    }

    List<WhereCondition> notExitedConditions() {
        return Arrays.asList(GeoRegionSessionDao.Properties.ExitedAt.isNull());
    }

    List<WhereCondition> getConditions() {
        return conditions;
    }
}
