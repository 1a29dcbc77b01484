/*
 * Exercises CampaignKitManager against the local kit cloud from KitCloudRule. The tests check
 * which campaigns are found when beacons are ranged, regions are entered or geofences change, and
 * what is saved and uploaded. Each test serves CAMPAIGNS, starts a manager through startManager,
 * then drives events with the rule's static helpers. The notifier appends every callback to heard
 * as text, and assertions compare that list. Restore tests call KitCloudRule.resetCampaignKit so
 * the next getInstance builds a new manager.
 */
package com.radiusnetworks.campaignkit;

import static com.radiusnetworks.KitCloudRule.beacon;
import static com.radiusnetworks.KitCloudRule.idleFor;
import static com.radiusnetworks.KitCloudRule.monitor;
import static com.radiusnetworks.KitCloudRule.range;
import static com.radiusnetworks.KitCloudRule.region;
import static com.radiusnetworks.KitCloudRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceRegistry;
import com.radiusnetworks.KitCloudRule;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.gen.Event;

import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignKitTest {
    /** Campaign 1 shows at place 11 (the entrance) within 2 m and is fulfilled at 12 (the checkout);
     *  campaign 2 shows at place 11 in the foreground only; campaign 3 shows at place 13 (the store geofence). */
    private static final String CAMPAIGNS = "{\"campaigns\": ["
            + campaign(1, false, "[11]", 1, "[12]") + "," + campaign(2, true, "[11]", 1, "[]") + ","
            + campaign(3, false, "[13]", 1, "[]") + "],"
            + " \"contents\": [{\"id\": 1, \"alert_title\": \"Fresh bread\", \"alert_message\": \"Half price\","
            + " \"body\": \"At the bakery\", \"attributes\": {\"section\": \"bakery\"}}]}";

    @Rule
    public final KitCloudRule cloud = new KitCloudRule();
    /**
     * Callback log written from sync and detection work and read by waitFor, hence the
     * copy-on-write list; entries read "sync", "found <id>" or "fail <message>".
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final CampaignKitNotifier notifier = new CampaignKitNotifier() {
        @Override public void didFindCampaign(Campaign campaign) { heard.add("found " + campaign.getId()); }
        @Override public void didSync() { heard.add("sync"); }
        @Override public void didFailSync(Exception e) { heard.add("fail " + e.getMessage()); }
    };

    /**
     * Builds one campaign whose start and end bracket the present, so every campaign is active,
     * repeating no sooner than 3600 s and triggering within 2.0 m. Tests rebuild this exact string
     * to find and replace a campaign inside CAMPAIGNS, so equal arguments must give identical
     * text.
     */
    private static String campaign(int id, boolean foregroundOnly, String places, int content, String fulfilment) {
        return "{\"id\": " + id + ", \"start_at\": \"2000-01-01T00:00:00.000Z\", \"end_at\": \"2100-01-01T00:00:00.000Z\","
                + " \"foreground_only\": " + foregroundOnly + ", \"min_recur_secs\": 3600, \"trigger_distance\": 2.0,"
                + " \"links\": {\"places\": " + places + ", \"content\": " + content + ", \"fulfillment_places\": " + fulfilment + "}}";
    }

    @Before
    public void serveCampaigns() throws Exception {
        // Runs before every test so each starts from the three campaigns; tests needing variants
        // overwrite the same path before starting the manager.
        cloud.write("api/campaigns/1.json", CAMPAIGNS);
    }

    /**
     * Blocks until the first sync is heard, four radio entries exist (ranging plus monitoring for
     * two kit beacons) and one geofence is registered, so later events meet a fully set-up
     * manager.
     */
    private CampaignKitManager startManager() {
        CampaignKitManager manager = CampaignKitManager.getInstance(cloud.app, notifier);
        manager.start();
        waitFor(() -> heard.contains("sync") && cloud.radio.size() == 4 && GeofenceRegistry.requestIds().size() == 1);
        return manager;
    }

    @Test
    public void aRangedBeaconInReachFindsTheCampaignsThatMayShowOncePerWindow() throws Exception {
        CampaignKitManager manager = startManager();
        assertEquals(3, manager.getActiveCampaigns().size());

        // At 5.0 m the beacon is beyond the 2.0 m trigger distance, so nothing is found; the first
        // 1.0 m reading finds campaign 1 and the repeat falls inside its 3600 s window. Campaign 2
        // stays silent with no activity in the foreground.
        range(region("entrance", 1), beacon(1, 5.0));
        range(region("entrance", 1), beacon(1, 1.0));
        range(region("entrance", 1), beacon(1, 1.0));
        assertEquals(Arrays.asList("sync", "found 1"), heard);

        // With an activity in the foreground, foreground-only campaign 2 is found at the same
        // place, while campaign 1 is still inside its window.
        Robolectric.buildActivity(Activity.class).setup();
        range(region("entrance", 1), beacon(1, 1.0));
        assertEquals(Arrays.asList("sync", "found 1", "found 2"), heard);

        // Analytics go up as a batch after 30 idle seconds; the first campaign event is campaign
        // 1's found event at place 11.
        idleFor(Duration.ofSeconds(30));
        waitFor(() -> !cloud.cloud.posted("/api/analytics").isEmpty());
        JSONArray events = new JSONObject(cloud.cloud.posted("/api/analytics").get(0)).getJSONArray("campaign_events");
        JSONObject found = new JSONObject(events.getJSONObject(0).getString("event_details"));
        assertEquals("found", found.getString("event_type"));
        assertEquals(11, found.getInt("place_id"));
        assertEquals(1, found.getInt("kit_id"));
        assertTrue(found.has("triggered_at"));
    }

    @Test
    public void anEnteredRegionOrGeofenceFindsItsCampaigns() throws Exception {
        startManager();

        // Entering the entrance region finds campaign 1 as ranging did, and entering the geofence
        // finds campaign 3; campaign 2 is absent since no activity was started.
        monitor(region("entrance", 1), true);
        cloud.transition(Geofence.GEOFENCE_TRANSITION_ENTER, "Geofence:40.0,-75.0:100.0");
        waitFor(() -> heard.size() == 3);
        assertEquals(Arrays.asList("sync", "found 1", "found 3"), heard);
    }

    @Test
    public void viewedAndFulfilledAreRecordedWithTheirEvents() throws Exception {
        CampaignKitManager manager = startManager();
        range(region("entrance", 1), beacon(1, 1.0));
        Campaign found = manager.getTriggeredCampaigns().iterator().next();

        manager.markViewed(found);
        // Place 12 is campaign 1's fulfilment place, so ranging the checkout beacon within reach
        // marks it fulfilled.
        range(region("checkout", 2), beacon(2, 1.0));

        assertTrue(found.isViewed());
        assertTrue(found.isFulfilled());
        List<String> types = new ArrayList<>();
        for (Event event : Analytics.getInstanceForApplication(cloud.app).getEventsToBeUploaded()) {
            types.add(new JSONObject(event.getEventDetails()).getString("event_type"));
        }
        // Sorted because only one event of each type is asserted, not their order.
        types.sort(null);
        assertEquals(Arrays.asList("found", "fulfilled", "viewed"), types);
    }

    @Test
    public void aNewManagerRestoresCampaignsAndTriggeredOnesFromItsFile() throws Exception {
        startManager();
        range(region("entrance", 1), beacon(1, 1.0));

        // With the cloud stopped the restored manager cannot sync, so its campaigns and the
        // triggered one come only from saved state.
        KitCloudRule.resetCampaignKit();
        cloud.cloud.stop();
        CampaignKitManager restored = CampaignKitManager.getInstance(cloud.app, notifier);
        restored.start();

        assertEquals(3, restored.getActiveCampaigns().size());
        Campaign triggered = restored.getTriggeredCampaigns().iterator().next();
        assertEquals("1", triggered.getId());
        assertEquals("11", triggered.foundAt().getId());
        assertEquals("Fresh bread", triggered.getTitle());
        // The restored campaign is still inside the 3600 s window started when it was found.
        assertFalse(triggered.canDetect());
    }

    @Test
    public void aRestoredOnceOnlyCampaignIsNotFoundAgainWhileARecurringOneIs() throws Exception {
        // Campaign 1 gets min_recur_secs -1 (the first "3600") and campaign 2 becomes a background
        // campaign repeating after 1 s. Trace: the first range finds 1 and 2; after restore and a
        // 1.1 s sleep, campaign 2's window has passed and it is found again, campaign 1 is not,
        // giving "found 1", "found 2", "found 2".
        cloud.write("api/campaigns/1.json", CAMPAIGNS.replaceFirst("3600", "-1").replace(
                campaign(2, true, "[11]", 1, "[]"), campaign(2, false, "[11]", 1, "[]").replace("3600", "1")));
        startManager();
        range(region("entrance", 1), beacon(1, 1.0));

        KitCloudRule.resetCampaignKit();
        cloud.cloud.stop();
        CampaignKitManager.getInstance(cloud.app, notifier).start();
        Thread.sleep(1100);
        range(region("entrance", 1), beacon(1, 1.0));

        // Sync entries are dropped and the rest sorted, since found order within one ranging pass
        // is not asserted.
        heard.removeIf(event -> !event.startsWith("found"));
        heard.sort(null);
        assertEquals(Arrays.asList("found 1", "found 2", "found 2"), heard);
    }

    @Test
    public void aCampaignWithoutItsContentIsUpdatedByTheNextSync() throws Exception {
        // Campaign 3 now links content 2, which the contents array lacks.
        cloud.write("api/campaigns/1.json", CAMPAIGNS.replace(campaign(3, false, "[13]", 1, "[]"), campaign(3, false, "[13]", 2, "[]")));
        startManager();

        KitCloudRule.resetCampaignKit();
        // The cloud still runs here, so the new manager's sync succeeds and is heard as a second
        // "sync", not a failure.
        CampaignKitManager.getInstance(cloud.app, notifier).start();
        waitFor(() -> heard.size() == 2);
        assertEquals(Arrays.asList("sync", "sync"), heard);
    }

    @Test
    public void legacySerializedCampaignsAreRestoredAndTheirFilesDeleted() throws Exception {
        // Written with Java serialization under the repository's file names, as a map keyed by
        // campaign id and a list of triggered campaigns.
        Campaign legacy = new Campaign(new JSONObject(campaign(9, false, "[11]", 1, "[]")),
                new JSONObject(CAMPAIGNS).getJSONArray("contents"));
        HashMap<String, Campaign> map = new HashMap<>();
        map.put("9", legacy);
        write(CampaignKitRepository.CAMPAIGN_FILENAME, map);
        write(CampaignKitRepository.TRIGGERED_LIST_FILENAME, new ArrayList<>(Arrays.asList(legacy)));

        CampaignKitManager manager = CampaignKitManager.getInstance(cloud.app, notifier);
        manager.start();

        assertEquals("9", manager.getTriggeredCampaigns().iterator().next().getId());
        assertEquals("Fresh bread", manager.getActiveCampaigns().iterator().next().getTitle());
        // Both serialized files are removed once the manager has loaded them.
        assertFalse(cloud.app.getFileStreamPath(CampaignKitRepository.CAMPAIGN_FILENAME).exists());
        assertFalse(cloud.app.getFileStreamPath(CampaignKitRepository.TRIGGERED_LIST_FILENAME).exists());
    }

    /**
     * Serializes one object into an app-private file, replacing any earlier file of that name.
     */
    private void write(String file, Object object) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(cloud.app.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        }
    }
}
