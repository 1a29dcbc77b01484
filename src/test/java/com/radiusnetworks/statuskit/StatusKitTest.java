/*
 * Checks that ranged beacons are posted to /api/status as status events, each beacon once. It also
 * checks that an event not yet sent when the network goes down is kept and sent after wifi returns
 * and the manager stops. The test syncs the kit, feeds ranging results through KitCloudRule.range
 * and reads back what the cloud recorded with posted. drain waits on StatusKitAdapter's static
 * task counters, so a check that nothing new was posted is not made before the adapter's work is
 * done.
 */
package com.radiusnetworks.statuskit;

import static com.radiusnetworks.KitCloudRule.beacon;
import static com.radiusnetworks.KitCloudRule.range;
import static com.radiusnetworks.KitCloudRule.region;
import static com.radiusnetworks.KitCloudRule.waitFor;
import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import com.radiusnetworks.KitCloudRule;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.statuskit.StatusKitAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusKitTest {
    @Rule
    public final KitCloudRule cloud = new KitCloudRule();

    @Test
    public void rangedBeaconsAreUploadedAsSessionsOnceEachAndKeptWhileOffline() throws Exception {
        ProximityKitManager manager = ProximityKitManager.getInstanceForApplication(cloud.app);
        final boolean[] synced = {false};
        manager.setProximityKitSyncNotifier(new ProximityKitSyncNotifier() {
            @Override public void didSync() { synced[0] = true; }
            @Override public void didFailSync(Exception e) {}
        });
        manager.setProximityKitRangeNotifier((beacons, region) -> {});
        manager.start();
        // Ranging is fed only after the first sync has finished.
        waitFor(() -> synced[0]);

        range(region("entrance", null), beacon(1, 1.0), beacon(2, 3.0));
        waitFor(() -> cloud.cloud.posted("/api/status").size() == 1);
        JSONArray events = new JSONObject(cloud.cloud.posted("/api/status").get(0)).getJSONArray("beacon_status_events");
        assertEquals(1, events.length());
        assertEquals("1", events.getJSONObject(0).getString("id3"));
        assertEquals(7, events.getJSONObject(0).getInt("team_id"));

        range(region("entrance", null), beacon(2, 2.0));
        // Beacon 2 is ranged while the network is up, then the network is set to -1 before the
        // adapter is reconfigured. No second post may follow.
        cloud.network(-1);
        manager.getBeaconAdapter().reconfigureStatusKit();
        drain();
        assertEquals(1, cloud.cloud.posted("/api/status").size());

        cloud.network(ConnectivityManager.TYPE_WIFI);
        // With wifi back, stopping the manager sends the held event. The second post holds only
        // beacon 2, so beacon 1 is not sent again.
        manager.stop();
        waitFor(() -> cloud.cloud.posted("/api/status").size() == 2);
        JSONObject second = new JSONObject(cloud.cloud.posted("/api/status").get(1));
        assertEquals(1, second.getJSONArray("beacon_status_events").length());
        assertEquals("2", second.getJSONArray("beacon_status_events").getJSONObject(0).getString("id3"));
    }

    private static void drain() {
        waitFor(() -> StatusKitAdapter.sCompleted.get() == StatusKitAdapter.sCount.get());
    }
}
