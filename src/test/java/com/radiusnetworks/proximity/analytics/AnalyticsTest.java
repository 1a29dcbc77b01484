/*
 * Checks the analytics pipeline: events given to AnalyticsLogger are queued and posted to the
 * local cloud as one JSON batch 30 seconds later. Tests feed events straight to the logger from
 * setUp, idle the clock, and read the posted bodies from the cloud. The events are region, beacon,
 * geofence and campaign events. Upload fields follow ProximityKitManager's current configuration
 * and partner id. A failed upload leaves the queue intact for a later retry.
 */
package com.radiusnetworks.proximity.analytics;

import static com.radiusnetworks.KitCloudRule.beacon;
import static com.radiusnetworks.KitCloudRule.idleFor;
import static com.radiusnetworks.KitCloudRule.region;
import static com.radiusnetworks.KitCloudRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.radiusnetworks.KitCloudRule;
import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.gen.RegionSession;
import com.radiusnetworks.proximity.model.KitBeacon;
import com.radiusnetworks.proximity.model.KitOverlay;

import java.time.Duration;
import java.util.Arrays;

import kitcloud.KitCloud;

import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public final KitCloudRule cloud = new KitCloudRule();
    private AnalyticsLogger logger;

    @Before
    public void setUp() {
        // Set before each test so uploads carry partner_id unless a test clears it.
        ProximityKitManager.getInstanceForApplication(cloud.app).setPartnerIdentifier("partner-7");
        logger = Analytics.getInstanceForApplication(cloud.app).getAnalyticsLogger();
    }

    @Test
    public void sessionsAndEventsAreUploadedOnceThirtySecondsLater() throws Exception {
        // One named kit beacon backs both the region and the two beacons; the geofence comes from
        // an overlay with radius 100.
        KitBeacon kitBeacon = KitBeacon.fromJson(new JSONObject("{\"name\": \"Aisles\"}"));
        ProximityKitBeaconRegion aisles = new ProximityKitBeaconRegion(region("aisles", null), kitBeacon);
        ProximityKitBeacon one = new ProximityKitBeacon(beacon(1, 1.0), kitBeacon);
        ProximityKitBeacon two = new ProximityKitBeacon(beacon(2, 1.0), kitBeacon);
        ProximityKitGeofenceRegion store = KitOverlay.fromJson(new JSONObject("{\"center\": [40.0, -75.0], \"radius\": 100}")).toGeofence();

        logger.didEnterRegion(aisles);
        // Both beacons are ranged within one region session, giving two beacon sessions; the later
        // pass with only beacon one keeps the count at two.
        logger.didRangeBeaconsInRegion(Arrays.asList(one, two), aisles);
        logger.didRangeBeaconsInRegion(Arrays.asList(one), aisles);
        logger.didExitRegion(aisles);
        logger.didEnterGeofence(store);
        logger.didExitGeofence(store);
        logger.didTriggerAnalyticsEvent("campaign_events", "{\"campaign_id\": 5}");

        // Nothing is posted at 29 s; the upload happens at the 30 s mark.
        idleFor(Duration.ofSeconds(29));
        assertTrue(cloud.cloud.posted("/api/analytics").isEmpty());
        idleFor(Duration.ofSeconds(1));
        waitFor(() -> cloud.cloud.posted("/api/analytics").size() == 1);

        JSONObject upload = new JSONObject(cloud.cloud.posted("/api/analytics").get(0));
        // app_id must equal the device id in the license manager's configuration.
        String appId = ProximityKitManager.getInstanceForApplication(cloud.app).getBeaconManager()
                .getLicenseManager().getConfiguration().getDeviceId();
        assertEquals(appId, upload.getString("app_id"));
        assertEquals("partner-7", upload.getString("partner_id"));
        JSONObject kitEvents = upload.getJSONArray("proximity_kit_events").getJSONObject(0);
        assertEquals("1", kitEvents.getString("kit_id"));
        JSONObject regionSession = kitEvents.getJSONArray("region_sessions").getJSONObject(0);
        assertEquals(2, regionSession.getJSONArray("beacon_sessions").length());
        assertEquals(100.0, kitEvents.getJSONArray("geo_region_sessions").getJSONObject(0).getDouble("radius"), 0);
        assertEquals("{\"campaign_id\": 5}", upload.getJSONArray("campaign_events").getJSONObject(0).getString("event_details"));

        // After the queue drains, a new event starts a fresh batch whose kit events hold no region
        // sessions, so uploaded sessions are not sent twice.
        waitFor(() -> Analytics.getInstanceForApplication(cloud.app).getEventsToBeUploaded().isEmpty());
        logger.didTriggerAnalyticsEvent("campaign_events", "{\"campaign_id\": 6}");
        idleFor(Duration.ofSeconds(30));
        waitFor(() -> cloud.cloud.posted("/api/analytics").size() == 2);
        JSONObject next = new JSONObject(cloud.cloud.posted("/api/analytics").get(1));
        assertEquals(0, next.getJSONArray("proximity_kit_events").getJSONObject(0).getJSONArray("region_sessions").length());
        assertEquals(1, next.getJSONArray("campaign_events").length());
    }

    @Test
    public void uploadsFollowTheCurrentConfigurationAndPartnerId() throws Exception {
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(cloud.app);
        // The partner id is cleared after restart, so the next upload omits partner_id.
        manager.restart();
        manager.clearPartnerIdentifier();
        logger.didTriggerAnalyticsEvent("campaign_events", "{\"campaign_id\": 5}");
        idleFor(Duration.ofSeconds(30));
        waitFor(() -> cloud.cloud.posted("/api/analytics").size() == 1);
        assertFalse(new JSONObject(cloud.cloud.posted("/api/analytics").get(0)).has("partner_id"));
        waitFor(() -> Analytics.getInstanceForApplication(cloud.app).getEventsToBeUploaded().isEmpty());

        // The new configuration sends uploads to analytics2, tagged with kit 2 and the new partner
        // id.
        manager.setConfiguration("http://localhost:8111/api/kits/2", "kit-token-2", "http://localhost:8111/api/analytics2", true);
        manager.setPartnerIdentifier("p-99");
        logger.didTriggerAnalyticsEvent("campaign_events", "{\"campaign_id\": 6}");
        idleFor(Duration.ofSeconds(30));
        waitFor(() -> cloud.cloud.posted("/api/analytics2").size() == 1);
        JSONObject upload = new JSONObject(cloud.cloud.posted("/api/analytics2").get(0));
        assertEquals("p-99", upload.getString("partner_id"));
        assertEquals("2", upload.getJSONArray("proximity_kit_events").getJSONObject(0).getString("kit_id"));
    }

    @Test
    public void regionSessionsWithoutAUuidOrMajorCompareWithoutThrowing() {
        // Only the fifth and seventh arguments differ between these sessions. All-null sessions
        // compare equal. The session with fifth argument 1 and a UUID matches region("aisles",
        // null) while the UUID-only one does not. Comparing with a Region of all-null identifiers
        // returns false instead of throwing.
        RegionSession anyBeacon = new RegionSession(1L, null, null, null, null, null, null);
        RegionSession anyMajor = new RegionSession(2L, null, null, null, null, null, KitCloudRule.UUID);
        RegionSession majorOne = new RegionSession(3L, null, null, null, 1, null, KitCloudRule.UUID);

        assertFalse(majorOne.equals((Object) anyBeacon));
        assertTrue(anyBeacon.equals((Object) new RegionSession(4L, null, null, null, null, null, null)));
        assertFalse(anyMajor.equals(region("aisles", null)));
        assertTrue(majorOne.equals(region("aisles", null)));
        assertFalse(majorOne.equals(new Region("any", null, null, null)));
    }

    @Test
    public void aFailedUploadKeepsTheEventsAndIsRetried() throws Exception {
        // With the cloud stopped, the upload at 30 s fails.
        cloud.cloud.stop();
        logger.didTriggerAnalyticsEvent("campaign_events", "{\"campaign_id\": 5}");
        idleFor(Duration.ofSeconds(30));
        // Waits until the main looper has a future task, the pending retry, then confirms the
        // event is still queued.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        assertEquals(1, Analytics.getInstanceForApplication(cloud.app).getEventsToBeUploaded().size());

        // A new server over the same data replaces the stopped one, so the retry 30 s later
        // succeeds and the queue empties.
        cloud.cloud = KitCloud.start(cloud.data);
        idleFor(Duration.ofSeconds(30));
        waitFor(() -> cloud.cloud.posted("/api/analytics").size() == 1);
        waitFor(() -> Analytics.getInstanceForApplication(cloud.app).getEventsToBeUploaded().isEmpty());
    }
}
