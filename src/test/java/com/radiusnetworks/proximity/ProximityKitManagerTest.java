/*
 * Drives ProximityKitManager through the local kit cloud and checks several behaviours: syncing,
 * the ranging and monitoring it sets up, the callbacks the app receives, and when syncs are
 * retried or repeated. setUp registers one Heard object as sync, range and monitor notifier. Tests
 * then wait on its lists or on cloud.radio, the set of regions currently ranged or monitored.
 * Network type and clock are controlled through the rule, so retry and interval timing is checked
 * by idling a set time and counting syncs.
 */
package com.radiusnetworks.proximity;

import static com.radiusnetworks.KitCloudRule.beacon;
import static com.radiusnetworks.KitCloudRule.idleFor;
import static com.radiusnetworks.KitCloudRule.monitor;
import static com.radiusnetworks.KitCloudRule.range;
import static com.radiusnetworks.KitCloudRule.region;
import static com.radiusnetworks.KitCloudRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.radiusnetworks.KitCloudRule;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ProximityKitManagerTest {
    /**
     * Kit 1 endpoint on the local cloud; paired with a wrong or a valid token to decide whether a
     * sync succeeds.
     */
    private static final String KIT_1 = "http://localhost:8111/api/kits/1";

    @Rule
    public final KitCloudRule cloud = new KitCloudRule();
    private final Heard heard = new Heard();
    private ProximityKitManager manager;

    @Before
    public void setUp() {
        manager = ProximityKitManager.getInstanceForApplication(cloud.app);
        manager.setProximityKitSyncNotifier(heard);
        manager.setProximityKitRangeNotifier(heard);
        manager.setProximityKitMonitorNotifier(heard);
    }

    @Test
    public void startSyncsTheKitAndRangesAndMonitorsItsBeaconsUntilStop() {
        manager.start();
        waitFor(() -> heard.syncs.contains("sync"));

        // Kit 1 holds entrance and checkout, giving one ranging and one monitoring entry each.
        assertEquals(2, manager.getKit().getBeacons().size());
        waitFor(() -> cloud.radio.size() == 4);
        assertEquals(new LinkedHashSet<>(Arrays.asList("ranging entrance", "ranging checkout",
                "monitoring entrance", "monitoring checkout")), cloud.radio);

        manager.stop();
        // Stop removes every ranging and monitoring entry.
        waitFor(() -> cloud.radio.isEmpty());
    }

    @Test
    public void rangingAndMonitoringReachTheAppAsKitBeaconsAndRegions() throws Exception {
        manager.start();
        waitFor(() -> heard.syncs.contains("sync"));

        // Beacon 9 is not in the kit, so only Entrance appears in the range event.
        range(region("entrance", 1), beacon(1, 0.5), beacon(9, 0.5));
        monitor(region("entrance", 1), true);
        monitor(region("entrance", 1), false);

        // The two state-0 events come as monitoring starts; entering yields state 1 then enter,
        // leaving yields state 0 then exit.
        assertEquals(Arrays.asList("state 0 Entrance", "state 0 Checkout", "range Entrance: [Entrance {ck_place_ids=[11], greeting=welcome}]",
                "state 1 Entrance", "enter Entrance {ck_place_ids=[11], greeting=welcome}",
                "state 0 Entrance", "exit Entrance"), heard.events);
    }

    @Test
    public void aRefusedSyncIsRetriedWithBackoff() {
        // The wrong token makes the kit request fail with 401, reported through didFailSync.
        manager.setConfiguration(KIT_1, "wrong-token");
        manager.start();
        waitFor(() -> heard.syncs.size() == 1);
        assertEquals("fail Kit request failed with status code 401", heard.syncs.get(0));

        // The first retry comes within 2 s and fails again; after the token is corrected, the next
        // retry comes within a further 4 s and succeeds, so the third entry is "sync".
        idleFor(Duration.ofSeconds(2));
        waitFor(() -> heard.syncs.size() == 2);
        manager.setConfiguration(KIT_1, "kit-token-1");
        idleFor(Duration.ofSeconds(4));
        waitFor(() -> heard.syncs.size() == 3);
        assertEquals("sync", heard.syncs.get(2));
    }

    @Test
    public void wifiConnectingSyncsAMinuteLaterWhenNoSyncHasSucceeded() {
        // -1 leaves the device without a network, so start syncs nothing.
        cloud.network(-1);
        manager.start();
        assertTrue(heard.syncs.isEmpty());

        cloud.network(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Simulates the connected Wi-Fi broadcast; the sync is deferred a minute, so nothing is
        // heard at 59 s and a sync follows at 60 s.
        cloud.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        idleFor(Duration.ofSeconds(59));
        assertTrue(heard.syncs.isEmpty());

        idleFor(Duration.ofSeconds(1));
        waitFor(() -> heard.syncs.contains("sync"));
    }

    @Test
    public void aDeviceOnMobileDataDoesNotSyncWhenCellularDataIsNotAllowed() {
        cloud.network(ConnectivityManager.TYPE_MOBILE);
        // The false fourth argument blocks syncing over mobile data, so start on mobile syncs
        // nothing; an explicit sync after switching to Wi-Fi succeeds.
        manager.setConfiguration(KIT_1, "kit-token-1", "http://localhost:8111/api/analytics", false);
        manager.start();
        assertTrue(heard.syncs.isEmpty());

        cloud.network(ConnectivityManager.TYPE_WIFI);
        manager.sync();
        waitFor(() -> heard.syncs.contains("sync"));
    }

    @Test
    public void restartWithACodeSyncsTheKitThatItsConfigurationNames() throws Exception {
        // Configuration STORE2 points at kit 2 and its token, and kit 2 holds a single beacon,
        // annex.
        cloud.write("api/configurations/STORE2.json",
                "{\"api_url\": \"http://localhost:8111/api/kits/2\", \"api_token\": \"kit-token-2\"}");
        cloud.write("api/kits/2.json", "{\"kit_beacons\": [{\"identifier\": \"annex\", \"name\": \"Annex\","
                + " \"proximity_uuid\": \"" + KitCloudRule.UUID + "\", \"major\": 2}]}");

        manager.restart("STORE2");
        waitFor(() -> heard.syncs.contains("sync"));

        assertEquals("Annex", manager.getKit().getBeacons().get(0).getName());
        waitFor(() -> cloud.radio.size() == 2);
        // Only annex entries remain, so kit 1's regions were replaced, not added to.
        assertEquals(new LinkedHashSet<>(Arrays.asList("ranging annex", "monitoring annex")), cloud.radio);
    }

    @Test
    public void restartReadsTheShippedSettingsAgainAndKeepsThePartnerId() {
        manager.setPartnerIdentifier("partner-7");
        manager.setConfiguration("http://localhost:8111/api/kits/2", "kit-token-2");

        // restart drops the kit 2 configuration set above and syncs kit 1 again, with its two
        // beacons, while the partner id survives.
        manager.restart();
        waitFor(() -> heard.syncs.contains("sync"));

        assertEquals(2, manager.getKit().getBeacons().size());
        assertEquals("partner-7", manager.getBeaconManager().getLicenseManager().getConfiguration().getPartnerId());
    }

    @Test
    public void aSyncThatDropsABeaconStopsItsRegion() throws Exception {
        manager.start();
        waitFor(() -> cloud.radio.size() == 4);

        // Removing the CHECKOUT fragment leaves only the entrance beacon, so the next sync must
        // stop both checkout entries.
        cloud.write("api/kits/1.json", KitCloudRule.KIT.replace(KitCloudRule.CHECKOUT, ""));
        manager.sync();
        waitFor(() -> heard.syncs.size() == 2);
        waitFor(() -> cloud.radio.size() == 2);
        assertEquals(new LinkedHashSet<>(Arrays.asList("ranging entrance", "monitoring entrance")), cloud.radio);
    }

    @Test
    public void syncRepeatsAtTheSyncIntervalWithDebugOn() {
        // With debug on and a 60 s interval, idling five minutes yields exactly one further sync.
        ProximityKitManager.debugOn();
        manager.setSyncInterval(60 * 1000);
        manager.start();
        waitFor(() -> heard.syncs.size() == 1);

        idleFor(Duration.ofMinutes(5));
        waitFor(() -> heard.syncs.size() == 2);
        assertEquals(Arrays.asList("sync", "sync"), heard.syncs);
    }

    @Test
    public void aStopAndStartWithinAnIntervalLeavesOneRepeatingSync() throws Exception {
        // Syncs at start, stops at 1 min, restarts at 2 min with a fresh sync, then each
        // five-minute idle adds one. The 500 ms sleep and empty wait give any leftover repeating
        // sync from the first start time to arrive before exactly four is asserted.
        manager.setSyncInterval(5 * 60 * 1000);
        manager.start();
        waitFor(() -> heard.syncs.size() == 1);
        idleFor(Duration.ofMinutes(1));
        manager.stop();
        idleFor(Duration.ofMinutes(1));
        manager.start();
        waitFor(() -> heard.syncs.size() == 2);

        idleFor(Duration.ofMinutes(5));
        waitFor(() -> heard.syncs.size() >= 3);
        idleFor(Duration.ofMinutes(5));
        waitFor(() -> heard.syncs.size() >= 4);
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(4, heard.syncs.size());
    }

    /**
     * Turns callbacks into strings tests compare directly: sync results in syncs, ranging and
     * monitoring in events; copy-on-write because callbacks arrive while waitFor reads.
     */
    static class Heard implements ProximityKitSyncNotifier, ProximityKitRangeNotifier, ProximityKitMonitorNotifier {
        final List<String> events = new CopyOnWriteArrayList<>();

        final List<String> syncs = new CopyOnWriteArrayList<>();

        @Override public void didSync() { syncs.add("sync"); }
        @Override public void didFailSync(Exception e) { syncs.add("fail " + e.getMessage()); }

        @Override
        public void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
            List<String> names = new java.util.ArrayList<>();
            for (ProximityKitBeacon beacon : beacons) {
                // Attributes are copied into a TreeMap so they print in sorted, stable order.
                names.add(beacon.getName() + " " + new java.util.TreeMap<>(beacon.getAttributes()));
            }
            events.add("range " + region.getName() + ": " + names);
        }

        @Override
        public void didEnterRegion(ProximityKitBeaconRegion region) {
            events.add("enter " + region.getName() + " " + new java.util.TreeMap<>(region.getAttributes()));
        }

        @Override public void didExitRegion(ProximityKitBeaconRegion region) { events.add("exit " + region.getName()); }

        @Override
        public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region) {
            events.add("state " + state + " " + region.getName());
        }
    }
}
