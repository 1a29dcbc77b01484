/*
 * Keeps the analytics rows in a greenDAO-managed SQLite database named "analytics" and exposes the
 * lookups and writes Analytics needs. Every lookup starts from a base query that keeps only rows
 * whose uploadedAt is null, then narrows it with WhereCondition lists from the filter classes,
 * added one by one in applyConditions. Region and geofence sessions count as open while exitedAt
 * is null and as exited once it is set. Writes go through each entity's DAO, and runInTransaction
 * lets a caller group several of them in one transaction.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.BeaconSessionDao;
import com.radiusnetworks.proximity.analytics.gen.DaoMaster;
import com.radiusnetworks.proximity.analytics.gen.DaoSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.EventDao;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSessionDao;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSessionDao;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Date;
import java.util.List;

public class AnalyticsDatabase {
    private Context context;
    protected static final String TAG = "AnalyticsDatabase";
    /**
     * All four are set by initDatabase during construction and shared by every method below.
     */
    protected DaoSession daoSession;
    protected SQLiteDatabase db;
    protected DaoMaster daoMaster;
    protected DaoMaster.DevOpenHelper helper ;

    public AnalyticsDatabase(Context context) {
        this.context = context.getApplicationContext();
        initDatabase();
    }

    public void closeGeoRegionSessions(final ProximityKitGeofenceRegion region) {
        // Every matching session gets the same exit time; with no open match nothing is written.
        final Date now = new Date();
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                GeoRegionSessionDao dao = daoSession.getGeoRegionSessionDao();
                for (GeoRegionSession regionSession : geoRegionSessionsQueryFor(region).list()) {
                    regionSession.setExitedAt(now);
                    dao.update(regionSession);
                }
            }
        });
    }

    public void closeRegionSessions(final ProximityKitBeaconRegion region) {
        // Same as closeGeoRegionSessions but for beacon regions; it runs inside the transaction of
        // openSessionWithRegion and on its own from closeSessionWithRegion.
        final Date now = new Date();
        daoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                RegionSessionDao dao = daoSession.getRegionSessionDao();
                for (RegionSession regionSession : regionSessionsQueryFor(region).list()) {
                    regionSession.setExitedAt(now);
                    dao.update(regionSession);
                }
            }
        });
    }

    public BeaconSession getBeaconSession(ProximityKitBeacon beacon, Long regionId) {
        BeaconSessionFilter filter = BeaconSessionFilter.fromBeacon(beacon);
        // Narrowed to the given region session, so the same beacon under another region session is
        // a separate row.
        QueryBuilder<BeaconSession> builder = unuploadedBeaconSessionsQuery().where(BeaconSessionDao.Properties.RegionSessionId.eq(regionId));
        builder = applyConditions(builder, filter.getConditions());
        // greenDAO's unique() returns null when nothing matches and throws when more than one row
        // does, so callers insert only after a null result.
        return builder.unique();
    }

    public void insertRegionSession(RegionSession regionSession) {
        // insertOrReplace overwrites the row with the entity's id if it has one, otherwise it adds
        // a new row.
        daoSession.getRegionSessionDao().insertOrReplace(regionSession);
    }

    public void insertBeaconSession(BeaconSession beaconSession) {
        daoSession.getBeaconSessionDao().insertOrReplace(beaconSession);
    }

    public void insertGeoRegionSession(GeoRegionSession geoRegionSession ) {
        daoSession.getGeoRegionSessionDao().insertOrReplace(geoRegionSession);
    }

    public void insertEvent(Event event) {
        daoSession.getEventDao().insertOrReplace(event);
    }

    public void updateRegionSession(RegionSession regionSession) {
        daoSession.getRegionSessionDao().update(regionSession);
    }

    public void updateBeaconSession(BeaconSession beaconSession) {
        daoSession.getBeaconSessionDao().update(beaconSession);
    }

    public void updateGeoRegionSession(GeoRegionSession geoRegionSession) {
        daoSession.getGeoRegionSessionDao().update(geoRegionSession);
    }

    public void updateEvent(Event event) {
        daoSession.getEventDao().update(event);
    }

    public RegionSession getRegionSession(ProximityKitBeaconRegion region) {
        // Returns the open, unuploaded session for this region or null, under the same unique()
        // rule as getBeaconSession.
        return regionSessionsQueryFor(region).unique();
    }

    public List<RegionSession> getAllExitedRegionSessions() {
        // create() carries no region conditions, so exited sessions of every region match, newest
        // entry first from the base query.
        RegionSessionFilter filter = RegionSessionFilter.create();
        QueryBuilder<RegionSession> builder = unuploadedRegionSessionsQuery();
        builder = applyConditions(builder, filter.enteredConditions());
        builder = applyConditions(builder, filter.exitedConditions());
        return builder.build().list();
    }

    public List<GeoRegionSession> getAllExitedGeoRegionSessions() {
        GeoRegionSessionFilter filter = GeoRegionSessionFilter.create();
        QueryBuilder<GeoRegionSession> builder = unuploadedGeoRegionSessionsQuery();
        builder = applyConditions(builder, filter.enteredConditions());
        builder = applyConditions(builder, filter.exitedConditions());
        return builder.build().list();
    }

    public List<Event> getAllNonUploadedEvents() {
        // Ordered by event type, descending; the uploader regroups events by type anyway.
        return daoSession
            .getEventDao()
            .queryBuilder()
            .where(EventDao.Properties.UploadedAt.isNull())
            .orderDesc(EventDao.Properties.EventType)
            .build()
            .list();
    }

    void runInTransaction(Runnable runnable) {
        daoSession.runInTx(runnable);
    }

    void resetTables() {
        // The true flags make drop and create tolerate tables that are missing or already present.
        DaoMaster.dropAllTables(db, true);
        DaoMaster.createAllTables(db, true);
        // Clears greenDAO's cached entities so none refer to dropped rows, then closes the
        // connection.
        daoSession.clear();
        db.close();
    }

    private QueryBuilder<BeaconSession> unuploadedBeaconSessionsQuery() {
        return daoSession
            .getBeaconSessionDao()
            .queryBuilder()
            .where(BeaconSessionDao.Properties.UploadedAt.isNull())
            .orderDesc(BeaconSessionDao.Properties.FirstDetectedAt);
    }

    private QueryBuilder<GeoRegionSession> unuploadedGeoRegionSessionsQuery() {
        return daoSession
            .getGeoRegionSessionDao()
            .queryBuilder()
            .where(GeoRegionSessionDao.Properties.UploadedAt.isNull())
            .orderDesc(GeoRegionSessionDao.Properties.EnteredAt);
    }

    private QueryBuilder<RegionSession> unuploadedRegionSessionsQuery() {
        return daoSession
            .getRegionSessionDao()
            .queryBuilder()
            .where(RegionSessionDao.Properties.UploadedAt.isNull())
            .orderDesc(RegionSessionDao.Properties.EnteredAt);
    }

    private QueryBuilder<RegionSession> regionSessionsQueryFor(ProximityKitBeaconRegion region) {
        // Open sessions only: unuploaded, exitedAt null and the same three region ids; the order
        // of conditions does not matter since all are combined with AND.
        RegionSessionFilter filter = RegionSessionFilter.fromRegion(region);
        QueryBuilder<RegionSession> builder = unuploadedRegionSessionsQuery();
        builder = applyConditions(builder, filter.notExitedConditions());
        builder = applyConditions(builder, filter.getConditions());
        return builder;
    }

    private QueryBuilder<GeoRegionSession> geoRegionSessionsQueryFor(ProximityKitGeofenceRegion region) {
        GeoRegionSessionFilter filter = GeoRegionSessionFilter.fromGeofence(region);
        QueryBuilder<GeoRegionSession> builder = unuploadedGeoRegionSessionsQuery();
        builder = applyConditions(builder, filter.getConditions());
        builder = applyConditions(builder, filter.notExitedConditions());
        return builder;
    }

    private <T> QueryBuilder<T>  applyConditions(QueryBuilder<T> builder, List<WhereCondition> conditions) {
        // Successive where calls on a greenDAO QueryBuilder are combined with AND; an empty list
        // leaves the builder unchanged.
        for (WhereCondition condition : conditions) {
            builder = builder.where(condition);
        }
        return builder;
    }

    private void initDatabase() {
        // greenDAO's DevOpenHelper drops and recreates all tables when the schema version rises,
        // so pending analytics do not survive a schema change.
        helper = new DaoMaster.DevOpenHelper(context, "analytics", null);
        // Opens or creates the database file here, during construction.
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }
}
