/*
 * Builds one DAO for each analytics table (region sessions, beacon sessions, geofence sessions and
 * events) over a single database handle, and registers each DAO under its entity class. Each DAO
 * gets its own copy of the shared config. As a result, the identity scope that caches its entities
 * belongs to this session alone. clear empties all four scopes at once, and the getters return the
 * same DAO instances for the whole life of the session.
 */
package com.radiusnetworks.proximity.analytics.gen;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds the DAOs of one session over the analytics database.
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session config copies; their identity scopes are what clear empties.
     */
    private final DaoConfig regionSessionDaoConfig;
    private final DaoConfig beaconSessionDaoConfig;
    private final DaoConfig geoRegionSessionDaoConfig;
    private final DaoConfig eventDaoConfig;

    private final RegionSessionDao regionSessionDao;
    private final BeaconSessionDao beaconSessionDao;
    private final GeoRegionSessionDao geoRegionSessionDao;
    private final EventDao eventDao;

    /**
     * daoConfigMap must hold an entry for each of the four DAO classes, or get returns null and
     * the clone call throws.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning first keeps initIdentityScope from changing the shared template, so two sessions
        // never share cached entities.
        regionSessionDaoConfig = daoConfigMap.get(RegionSessionDao.class).clone();
        regionSessionDaoConfig.initIdentityScope(type);

        beaconSessionDaoConfig = daoConfigMap.get(BeaconSessionDao.class).clone();
        beaconSessionDaoConfig.initIdentityScope(type);

        geoRegionSessionDaoConfig = daoConfigMap.get(GeoRegionSessionDao.class).clone();
        geoRegionSessionDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        regionSessionDao = new RegionSessionDao(regionSessionDaoConfig, this);
        beaconSessionDao = new BeaconSessionDao(beaconSessionDaoConfig, this);
        geoRegionSessionDao = new GeoRegionSessionDao(geoRegionSessionDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);

        // Registering by entity class lets the session's generic insert, update and load methods
        // find the right DAO.
        registerDao(RegionSession.class, regionSessionDao);
        registerDao(BeaconSession.class, beaconSessionDao);
        registerDao(GeoRegionSession.class, geoRegionSessionDao);
        registerDao(Event.class, eventDao);
    }

    /**
     * Drops every cached entity, so later loads read fresh rows from the database.
     */
    public void clear() {
        regionSessionDaoConfig.getIdentityScope().clear();
        beaconSessionDaoConfig.getIdentityScope().clear();
        geoRegionSessionDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
    }

    public RegionSessionDao getRegionSessionDao() {
        return regionSessionDao;
    }

    public BeaconSessionDao getBeaconSessionDao() {
        return beaconSessionDao;
    }

    public GeoRegionSessionDao getGeoRegionSessionDao() {
        return geoRegionSessionDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }
}
