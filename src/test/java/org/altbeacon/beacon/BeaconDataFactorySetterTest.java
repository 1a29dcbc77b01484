/*
 * Checks that beacons passed to the beacon manager's data request notifier receive the kit's data
 * or an error, and that a refused licence blocks that data. The @Before method starts the manager,
 * waits for the first sync and installs a data notifier. That notifier appends either the greeting
 * value or the exception message to data. The licence tests poll validateLicense through refuses
 * until it throws, since the refusal only shows up on a later call.
 */
package org.altbeacon.beacon;

import static com.radiusnetworks.KitCloudRule.beacon;
import static com.radiusnetworks.KitCloudRule.region;
import static com.radiusnetworks.KitCloudRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.radiusnetworks.KitCloudRule;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitSyncNotifier;
import com.radiusnetworks.proximity.licensing.LicenseManager;
import com.radiusnetworks.proximity.licensing.LicensingException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconDataFactorySetterTest {
    @Rule
    public final KitCloudRule cloud = new KitCloudRule();
    private final List<String> data = new CopyOnWriteArrayList<>();
    private ProximityKitManager manager;

    @Before
    public void syncTheKit() {
        manager = ProximityKitManager.getInstanceForApplication(cloud.app);
        final boolean[] synced = {false};
        manager.setProximityKitSyncNotifier(new ProximityKitSyncNotifier() {
            @Override public void didSync() { synced[0] = true; }
            @Override public void didFailSync(Exception e) {}
        });
        manager.start();
        waitFor(() -> synced[0]);
        // Records the greeting from the beacon's kit data or, when there is none, the exception's
        // message.
        manager.getBeaconManager().setDataNotifier((beacon, beaconData, exception) ->
                data.add(beaconData != null ? beaconData.get("greeting") : exception.getMessage()));
    }

    @Test
    public void rangedBeaconsGetTheKitData() throws Exception {
        // No waitFor follows, so the data notifier must be called before this returns. Beacon 1
        // should map to kit data and beacon 9 to none.
        manager.getBeaconManager().getDataRequestNotifier()
                .didRangeBeaconsInRegion(Arrays.asList(beacon(1, 1.0), beacon(9, 1.0)), region("entrance", 1));

        assertEquals("welcome", data.get(0));
        assertTrue(data.get(1).startsWith("The kit holds no data for"));
    }

    @Test
    public void aRefusedLicenceIsEnforced() throws Exception {
        LicenseManager licenseManager = manager.getBeaconManager().getLicenseManager();
        licenseManager.validateLicense();
        // The first call must not throw. refuses then polls until validateLicense throws
        // LicensingException.
        waitFor(() -> refuses(licenseManager));

        manager.getBeaconManager().getDataRequestNotifier()
                .didRangeBeaconsInRegion(Arrays.asList(beacon(1, 1.0)), region("entrance", 1));
        // With the licence refused, the only record is the licensing message, and beacon 1's
        // greeting is not delivered.
        assertEquals(Arrays.asList("Licensing problem: Invalid license.  Please go to licensing.example to update your license."), data);
    }

    @Test
    public void aManagerMadeWithItsStateChecksAgainAfterTheSkippedCheck() {
        // Built with a stored refusal and a last check two hours (7,200,000 ms) old. The test
        // expects two server checks once it refuses.
        LicenseManager restored = new LicenseManager(cloud.app,
                manager.getBeaconManager().getLicenseManager().getConfiguration(), "Invalid license",
                new java.util.Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000L));
        restored.validateLicense();
        waitFor(() -> refuses(restored));
        assertEquals(2, restored.getServerCheckCount());
    }

    /**
     * Each poll is itself a validateLicense call. A LicensingException counts as a refusal, and a
     * normal return as not yet refused.
     */
    private static boolean refuses(LicenseManager licenseManager) {
        try {
            licenseManager.validateLicense();
            return false;
        } catch (LicensingException refused) {
            return true;
        }
    }
}
