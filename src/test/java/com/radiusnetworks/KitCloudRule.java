/*
 * A JUnit rule that gives each test a fresh setup. It clears the SDKs' static singletons, writes a
 * tokens file and the test kit into a temporary data directory, and starts KitCloud on that
 * directory. It also fakes wifi, location permission and the beacon service binding. Tests then
 * drive the SDKs through static helpers that call the ranging and monitoring notifiers, fire
 * geofence transitions and pump the main looper, and they read radio to see what the SDK asked the
 * beacon service to do.
 */
package com.radiusnetworks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.gms.location.GeofenceRegistry;
import com.radiusnetworks.proximity.geofence.GeofenceService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import kitcloud.KitCloud;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.StartRMData;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs a test against the kit cloud stand-in, in a process whose SDK singletons start fresh, with
 * wifi up, location permission granted and a stand-in for the beacon service's radio that keeps the
 * regions it was told to range and monitor.
 */
public class KitCloudRule extends ExternalResource {
    /**
     * Both kit beacons use this UUID with major 1; entrance has minor 1 and checkout minor 2.
     * CHECKOUT starts with a comma, so removing exactly that text from KIT leaves valid JSON
     * holding only the entrance beacon. KIT's status_token must equal the /api/status token
     * written in before().
     */
    public static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /** The test kit's second beacon, so that a test can drop it from the kit. */
    public static final String CHECKOUT = ", {\"identifier\": \"checkout\", \"name\": \"Checkout\","
            + " \"proximity_uuid\": \"" + UUID + "\", \"major\": 1, \"minor\": 2, \"attributes\": {\"ck_place_ids\": \"[12]\"}}";
    /** A kit of two beacons and one overlay; sessions go to the stand-in's status kit endpoint. */
    public static final String KIT = "{\"team_id\": 7,"
            + " \"status_url\": \"http://localhost:8111/api/status\", \"status_token\": \"status-token-1\","
            + " \"kit_beacons\": [{\"identifier\": \"entrance\", \"name\": \"Entrance\", \"proximity_uuid\": \"" + UUID + "\","
            + " \"major\": 1, \"minor\": 1, \"attributes\": {\"ck_place_ids\": \"[11]\", \"greeting\": \"welcome\"}}" + CHECKOUT + "],"
            + " \"map\": {\"overlays\": [{\"name\": \"Store\", \"center\": [40.0, -75.0], \"radius\": 100,"
            + " \"attributes\": {\"ck_place_ids\": \"[13]\"}}]}}";

    public Application app;
    public File data;
    public KitCloud cloud;
    /** What the radio ranges and monitors now: "ranging entrance", "monitoring checkout". */
    public final Set<String> radio = new LinkedHashSet<>();

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // Runs first, before anything can call getInstance, so no manager built by an earlier test
        // is reused.
        resetSingletons();
        data = Files.createTempDirectory("kitcloud").toFile();
        // Each line pairs an API path with its token.
        write("tokens.properties", "/api/kits/1=kit-token-1\n/api/kits/2=kit-token-2\n"
                + "/api/campaigns/1=campaign-token-1\n/api/status=status-token-1\n");
        // Tests can overwrite this kit later through write().
        write("api/kits/1.json", KIT);
        cloud = KitCloud.start(data);
        KitCloud.routeHttps("config.example");
        network(ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Answers the SDK's binding to BeaconService: each start or stop message adds or removes
        // "ranging id" or "monitoring id" in radio. The handler runs on the main looper, so radio
        // changes only when that looper is idled, as waitFor does. Returning true marks the
        // message handled.
        Messenger beaconService = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            String region = ((StartRMData) message.obj).getRegionData().getUniqueId();
            switch (message.what) {
                case BeaconService.MSG_START_RANGING: radio.add("ranging " + region); break;
                case BeaconService.MSG_STOP_RANGING: radio.remove("ranging " + region); break;
                case BeaconService.MSG_START_MONITORING: radio.add("monitoring " + region); break;
                case BeaconService.MSG_STOP_MONITORING: radio.remove("monitoring " + region); break;
            }
            return true;
        }));
        // Robolectric hands this binder to whatever binds BeaconService, so the SDK's messages
        // reach the handler above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeaconService.class), beaconService.getBinder());
    }

    @Override
    protected void after() {
        cloud.stop();
    }

    /**
     * Creates any missing parent directories and replaces an existing file. Paths are relative to
     * the data directory, so "api/kits/1.json" lands in data/api/kits.
     */
    public void write(String path, String content) throws IOException {
        File file = new File(data, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    /** Makes the given network type the active one; -1 for none. */
    public void network(int type) {
        // A negative type sets no active network, so the SDK sees no connection; any other type is
        // reported as connected.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Calls the ranging notifiers as the beacon service does. */
    public static void range(Region region, Beacon... beacons) {
        // Delivers synchronously, on the calling thread, to every notifier registered at that
        // moment.
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(java.util.Arrays.asList(beacons), region);
        }
    }

    /** Calls the monitoring notifiers as the beacon service does for an entry (true) or exit. */
    public static void monitor(Region region, boolean inside) {
        for (MonitorNotifier notifier : BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getMonitoringNotifiers()) {
            // Each notifier gets its state first, then the matching enter or exit call.
            notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            if (inside) {
                notifier.didEnterRegion(region);
            } else {
                notifier.didExitRegion(region);
            }
        }
    }

    /** A ranged iBeacon of the test kit's UUID and major 1, at the given distance in meters. */
    public static Beacon beacon(int minor, double distance) throws Exception {
        Beacon beacon = new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                .setRssi(-60).setTxPower(-59).setBeaconTypeCode(533).build();
        // Writes the private distance field so the beacon reports exactly the given distance.
        Field field = Beacon.class.getDeclaredField("mDistance");
        field.setAccessible(true);
        field.set(beacon, distance);
        return beacon;
    }

    public static Region region(String id, Integer minor) {
        // A null minor leaves the third identifier null, so the region covers every minor of major
        // 1; for example, region("store", null) matches both kit beacons.
        return new Region(id, org.altbeacon.beacon.Identifier.parse(UUID), org.altbeacon.beacon.Identifier.fromInt(1),
                minor == null ? null : org.altbeacon.beacon.Identifier.fromInt(minor));
    }

    /** Does what the device does on a geofence transition: fires the registered intent, which starts the service. */
    public void transition(int type, String requestId) throws Exception {
        // Sends the registry's pending intent with a transition intent for the request id. Started
        // services are skipped until the GeofenceService one, which is then created and given one
        // start command so its intent is handled inside the test.
        GeofenceRegistry.pendingIntent(requestId).send(app, 0, GeofenceRegistry.transition(type, requestId));
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(GeofenceService.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildIntentService(GeofenceService.class, started).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, 15000 ms or 15 s. Each pass idles the main looper,
        // checks the condition, then sleeps 10 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting");
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void idleFor(Duration duration) {
        // Runs every task posted to fall due within the duration, so a sync delayed by
        // syncIntervalMillis needs idleFor of one hour.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Static fields are set by reflection, so a renamed field throws NoSuchFieldException in
     * before() and fails every test. syncIntervalMillis goes back to 60 * 60 * 1000 = 3,600,000
     * ms, one hour, so each test starts with that interval.
     */
    private static void resetSingletons() throws Exception {
        set(com.radiusnetworks.proximity.ProximityKitManager.class, "instance", null);
        set(com.radiusnetworks.proximity.ProximityKitManager.class, "geofenceManager", null);
        set(com.radiusnetworks.proximity.ProximityKitManager.class, "syncIntervalMillis", 60 * 60 * 1000L);
        set(BeaconManager.class, "client", null);
        set(org.altbeacon.beacon.service.MonitoringStatus.class, "sInstance", null);
        set(com.radiusnetworks.proximity.analytics.Analytics.class, "instance", null);
        set(com.radiusnetworks.proximity.SyncOnEventBroadcastReceiver.class, "wifiConnected", false);
        set(com.radiusnetworks.proximity.geofence.v4.GeofenceManager.class, "instance", null);
        set(com.radiusnetworks.proximity.geofence.v5.GeofenceManager.class, "instance", null);
        set(com.radiusnetworks.proximity.geofence.v8.GeofenceManager.class, "instance", null);
        set(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // resetCampaignKit is public, so a test can also call it alone to forget only the campaign
        // kit.
        resetCampaignKit();
        set(com.radiusnetworks.campaignkit.tools.MyLifecycleHandler.class, "resumed", 0);
        set(com.radiusnetworks.campaignkit.tools.MyLifecycleHandler.class, "paused", 0);
        // Also empties GeofenceRegistry, which transition() takes pending intents from.
        GeofenceRegistry.clear();
    }

    /** Forgets the campaign kit's manager and repository, as a new process would. */
    public static void resetCampaignKit() throws Exception {
        set(com.radiusnetworks.campaignkit.CampaignKitManager.class, "instance", null);
        set(Class.forName("com.radiusnetworks.campaignkit.CampaignKitRepository"), "_instance", null);
    }

    /**
     * Passes null as the target, so it works only on static fields; setAccessible lets it reach
     * private ones.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
