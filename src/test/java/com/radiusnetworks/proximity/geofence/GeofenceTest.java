/*
 * Checks that the kit's map overlays become registered geofences, that enter and exit transitions
 * reach the app's geofence notifier, and that the Play services version in the app metadata
 * decides whether geofences are served at all. setUp writes a kit with two overlays and hooks a
 * notifier that appends each callback to heard. Each test enables geofences, starts the manager
 * and polls GeofenceRegistry with waitFor, since syncing and registration finish later.
 * assertGeofencesWork needs heard to be empty and must run before
 * assertAKitWithoutAMapLeavesLaterKitsWorking, which rewrites the kit file and resyncs;
 * playServicesVersion is always called before enableGeofences.
 */
package com.radiusnetworks.proximity.geofence;

import static com.radiusnetworks.KitCloudRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceRegistry;
import com.radiusnetworks.KitCloudRule;
import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.Analytics;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    /**
     * Request ids the registry should hold for the two overlays written in setUp: center latitude
     * and longitude, then radius.
     */
    private static final String STORE = "Geofence:40.0,-75.0:100.0";
    private static final String PARKING = "Geofence:40.001,-75.002:50.0";

    @Rule
    public final KitCloudRule cloud = new KitCloudRule();
    /**
     * A thread-safe list, since waitFor reads it while the notifier may append from another
     * thread.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ProximityKitManager manager;

    @Before
    public void setUp() throws Exception {
        cloud.write("api/kits/1.json", "{\"map\": {\"overlays\": ["
                + "{\"name\": \"Store\", \"center\": [40.0, -75.0], \"radius\": 100},"
                + "{\"name\": \"Parking\", \"center\": [40.001, -75.002], \"radius\": 50}]}}");
        manager = ProximityKitManager.getInstanceForApplication(cloud.app);
        manager.setProximityKitGeofenceNotifier(new ProximityKitGeofenceNotifier() {
            @Override public void didEnterGeofence(ProximityKitGeofenceRegion g) { heard.add("enter " + g.getRequestId()); }
            @Override public void didExitGeofence(ProximityKitGeofenceRegion g) { heard.add("exit " + g.getRequestId()); }
            @Override public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion g) { heard.add("state " + state); }
        });
    }

    @Test
    public void kitOverlaysAreGeofencesWhoseTransitionsReachTheAppUntilDisabled() throws Exception {
        assertGeofencesWork(true);
        // Exactly one geo region is expected in the analytics upload queue after STORE's enter and
        // exit.
        assertEquals(1, Analytics.getInstanceForApplication(cloud.app).getGeoRegionsToBeUploaded().size());

        assertAKitWithoutAMapLeavesLaterKitsWorking();
        manager.disableGeofences();
        // Disabling is expected to remove every registered geofence.
        waitFor(() -> GeofenceRegistry.requestIds().isEmpty());
    }

    @Test
    public void theVersionFourManagerServesGeofencesWhenRegistered() throws Exception {
        // With this version in the app metadata, the first add is expected to succeed, so location
        // permission is not withheld first.
        playServicesVersion(4242000);
        assertGeofencesWork(false);
        assertAKitWithoutAMapLeavesLaterKitsWorking();
    }

    @Test
    public void theVersionFiveManagerServesGeofencesWhenRegistered() throws Exception {
        playServicesVersion(6587000);
        assertGeofencesWork(true);
        assertAKitWithoutAMapLeavesLaterKitsWorking();
    }

    @Test
    public void aMissingOrUnsupportedPlayServicesVersionIsRefused() throws Exception {
        // null removes the metadata key. Both a missing version and 9100000 must make
        // enableGeofences throw GooglePlayServicesException. The AssertionError from fail is not
        // caught here.
        for (Integer version : Arrays.asList(null, 9100000)) {
            playServicesVersion(version);
            try {
                manager.enableGeofences();
                fail("Accepted Play services version " + version);
            } catch (GooglePlayServicesException expected) {
            }
        }
    }

    /** With locationRefusedFirst, the first sync's add is refused for want of location permission. */
    private void assertGeofencesWork(boolean locationRefusedFirst) throws Exception {
        // A one-element array lets the anonymous notifier set a flag that the lambda below reads.
        // It is never reset, so the later sync() is not awaited through it.
        final boolean[] synced = {false};
        manager.setProximityKitSyncNotifier(new com.radiusnetworks.proximity.ProximityKitSyncNotifier() {
            @Override public void didSync() { synced[0] = true; }
            @Override public void didFailSync(Exception e) {}
        });
        manager.enableGeofences();
        if (locationRefusedFirst) {
            // Deny before start so the first sync's add is refused. Grant only after that sync has
            // finished, then sync again so the add is retried with permission.
            shadowOf(cloud.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            manager.start();
            waitFor(() -> synced[0]);
            shadowOf(cloud.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            manager.sync();
        } else {
            manager.start();
        }
        waitFor(() -> GeofenceRegistry.requestIds().size() == 2);
        assertEquals(new LinkedHashSet<>(Arrays.asList(STORE, PARKING)), GeofenceRegistry.requestIds());

        cloud.transition(Geofence.GEOFENCE_TRANSITION_ENTER, STORE);
        // Each transition yields two callbacks: the enter or exit, then a state (1 after entering,
        // 0 after exiting). heard therefore grows from 0 to 2 to 4, which only holds if it was
        // empty on entry.
        waitFor(() -> heard.size() == 2);
        cloud.transition(Geofence.GEOFENCE_TRANSITION_EXIT, STORE);
        waitFor(() -> heard.size() == 4);
        assertEquals(Arrays.asList("enter " + STORE, "state 1", "exit " + STORE, "state 0"), heard);
    }

    private void assertAKitWithoutAMapLeavesLaterKitsWorking() throws Exception {
        // A kit without a map must drop every geofence, and the later full kit must register
        // geofences again, here one.
        cloud.write("api/kits/1.json", "{}");
        manager.sync();
        waitFor(() -> GeofenceRegistry.requestIds().isEmpty());

        cloud.write("api/kits/1.json", KitCloudRule.KIT);
        manager.sync();
        waitFor(() -> GeofenceRegistry.requestIds().size() == 1);
    }

    private void playServicesVersion(Integer version) {
        // Edits the installed package's metadata bundle in place through the Robolectric shadow,
        // so later reads of applicationInfo.metaData see the change.
        Bundle metaData = shadowOf(cloud.app.getPackageManager())
                .getInternalMutablePackageInfo(cloud.app.getPackageName()).applicationInfo.metaData;
        if (version == null) {
            metaData.remove("com.google.android.gms.version");
        } else {
            metaData.putInt("com.google.android.gms.version", version);
        }
    }
}
