/*
 * Records beacon-region sessions, per-beacon sightings, geofence sessions and custom events in a
 * local database and arranges for them to be sent to a server. One process-wide instance owns the
 * database, a logger that turns monitoring callbacks into calls on this class, and an uploader.
 * Entering a region or geofence closes any open session for it and inserts a new one, ranging
 * stamps detection times on beacon sessions inside the open region session, and exits and events
 * schedule an upload. After a successful post the uploader calls markSessionsAndEventsUploaded,
 * which sets uploadedAt so those rows drop out of every pending query.
 */
package com.radiusnetworks.proximity.analytics;

import android.content.Context;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.analytics.gen.BeaconSession;
import com.radiusnetworks.proximity.analytics.gen.Event;
import com.radiusnetworks.proximity.analytics.gen.GeoRegionSession;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class Analytics {
    protected static final String TAG = "Analytics";
    /**
     * Static, so debug output can be switched before or after the instance exists; it gates log()
     * for this class, the logger and the uploader.
     */
    private static boolean debugEnabled = false;
    /**
     * Volatile so the double-checked test in getInstanceForApplication never sees a partly
     * constructed object; resetDatabase sets it back to null.
     */
    static volatile Analytics instance = null;
    AnalyticsLogger logger;
    AnalyticsUploader uploader;
    AnalyticsDatabase database;

    private Analytics() {
        throw new UnsupportedOperationException();
    }

    private Analytics(Context context) {
        context = context.getApplicationContext();
        database = new AnalyticsDatabase(context);
        logger = new AnalyticsLogger(this);
        uploader = new AnalyticsUploader(context, this);
    }

    /**
     * Only the first call's context is used; later calls return the same object and ignore their
     * argument until resetDatabase clears it.
     */
    public static Analytics getInstanceForApplication(Context context) {
        if (instance == null) {
            synchronized(TAG)  {
                if (instance == null) {
                    instance = new Analytics(context);
                }
            }
        }
        return instance;
    }

    public AnalyticsLogger getAnalyticsLogger() {
        return logger;
    }

    /**
     * Nothing is posted immediately: the uploader waits its delay and ignores repeat requests
     * while one is pending.
     */
    public void uploadAnalyticsToServer() {
        uploader.scheduleUpload();
    }

    public void markSessionsAndEventsUploaded() {
        final Date now = new Date();
        database.runInTransaction(new Runnable() {
            @Override
            public void run() {
                // Only sessions that have both entered and exited and are not yet uploaded are
                // marked; open sessions stay pending.
                for (RegionSession session : database.getAllExitedRegionSessions()) {
                    session.setUploadedAt(now);
                    // Clears the cached to-many list so the getter below reloads the beacon
                    // sessions from the database instead of returning a stale copy.
                    session.resetBeaconSessionList();
                    for (BeaconSession beaconSession : session.getBeaconSessionList()) {
                        beaconSession.setUploadedAt(now);
                        database.updateBeaconSession(beaconSession);
                    }
                    database.updateRegionSession(session);
                }

                for (GeoRegionSession session : database.getAllExitedGeoRegionSessions()) {
                    session.setUploadedAt(now);
                    database.updateGeoRegionSession(session);
                }

                for (Event event : database.getAllNonUploadedEvents()) {
                    event.setUploadedAt(now);
                    database.updateEvent(event);
                }
            }
        });
    }

    public void openSessionWithRegion(final ProximityKitBeaconRegion region) {
        if (region != null) {
            database.runInTransaction(new Runnable() {
                @Override
                public void run() {
                    // Closing and inserting share one transaction, which keeps at most one open
                    // session per region so the unique() lookup in getRegionSession finds a single
                    // row.
                    database.closeRegionSessions(region);
                    database.insertRegionSession(new RegionSession(region));
                }
            });
        }
    }

    public void closeSessionWithRegion(ProximityKitBeaconRegion region) {
        if (region != null) {
            // closeRegionSessions runs its own transaction; the exited session then becomes part
            // of the next upload.
            database.closeRegionSessions(region);
            uploadAnalyticsToServer();
        }
    }

    @Deprecated
    public void updateSessionWithRegionAndBeacons(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
        updateSessionWithRegionAndBeacons(new Date(), beacons, region);
    }

    public void updateSessionWithRegionAndBeacons(
        final Date detectedAt,
        final Collection<ProximityKitBeacon> beacons, 
        final ProximityKitBeaconRegion region) {
        // Null arguments or an empty beacon collection write nothing.
        if (beacons != null && region != null && detectedAt != null && !beacons.isEmpty()) {
            database.runInTransaction(new Runnable() {
                @Override
                public void run() {
                    RegionSession regionSession = database.getRegionSession(region);
                    // Ranging can report beacons while no open session exists for the region; one
                    // is then created with enteredAt set to the detection time.
                    if (regionSession == null) {
                        regionSession = new RegionSession(region);
                        regionSession.setEnteredAt(detectedAt);
                        database.insertRegionSession(regionSession);
                    }
                    // insertOrReplace leaves the new row's id on the entity, so the id is set on
                    // both branches and links each beacon session to this region session.
                    Long regionId = regionSession.getId();
                    for (ProximityKitBeacon beacon : beacons) {
                        BeaconSession beaconSession = database.getBeaconSession(beacon, regionId);
                        // A beacon seen at t1 and again at t2 ends with firstDetectedAt t1 and
                        // lastDetectedAt t2; later sightings move only the last time.
                        if (beaconSession == null) {
                            beaconSession = new BeaconSession(beacon, regionId);
                            beaconSession.setFirstDetectedAt(detectedAt);
                            beaconSession.setLastDetectedAt(detectedAt);
                            database.insertBeaconSession(beaconSession);
                        } else {
                            beaconSession.setLastDetectedAt(detectedAt);
                            database.updateBeaconSession(beaconSession);
                        }
                    }
                }
            });
        }
    }

    public List<RegionSession> getRegionSessionsToBeUploaded() {
        return database.getAllExitedRegionSessions();
    }

    public void openSessionWithGeofence(final ProximityKitGeofenceRegion geofence) {
        if (geofence != null) {
            database.runInTransaction(new Runnable() {
                @Override
                public void run() {
                    database.closeGeoRegionSessions(geofence);
                    database.insertGeoRegionSession(new GeoRegionSession(geofence));
                }
            });
        }
    }

    public void closeSessionWithGeofence(ProximityKitGeofenceRegion geofence) {
        if (geofence != null) {
            database.closeGeoRegionSessions(geofence);
            uploadAnalyticsToServer();
        }
    }

    public List<GeoRegionSession> getGeoRegionsToBeUploaded() {
        return database.getAllExitedGeoRegionSessions();
    }

    public void addEvent(String eventType, String eventDetails) {
        // Both strings are required; the event is stored at once and an upload is scheduled.
        if (eventType != null && eventDetails != null) {
            database.insertEvent(new Event(eventType, eventDetails));
            uploadAnalyticsToServer();
        }
    }

    public List<Event> getEventsToBeUploaded() {
        return database.getAllNonUploadedEvents();
    }

    public void resetDatabase() {
        // Drops and recreates every table, then clears the singleton so the next
        // getInstanceForApplication builds a new object with a new database connection.
        database.resetTables();
        instance = null;
    }

    public static void debugOn() {
        debugEnabled = true;
    }

    public static void debugOff() {
        debugEnabled = false;
    }

    static void log(String tag, String message) {
        if (Analytics.debugEnabled) {
            Log.d(tag, message);
        }
    }
}
