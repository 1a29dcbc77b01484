/*
 * Binds to the beacon service through the manager's BeaconManager and, once the service connects,
 * turns the current kit's beacons into ranging and monitoring regions. It also installs notifiers
 * that map raw AltBeacon callbacks onto ProximityKit beacon and region objects for the app's
 * notifiers. Enter and exit events also go to the analytics logger, and ranged beacons also go to
 * a StatusKit adapter rebuilt from the kit's status URL and token. Only onBeaconServiceConnect
 * sets isBound and only stop clears it, so updateRegions and stop do nothing until the service has
 * connected. The regions list records exactly what was started, so stopRegions can undo it.
 */
package com.radiusnetworks.proximity.proximitykit;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.analytics.AnalyticsLogger;
import com.radiusnetworks.proximity.beacon.BeaconManager;
import com.radiusnetworks.proximity.model.Kit;
import com.radiusnetworks.proximity.model.KitBeacon;
import com.radiusnetworks.proximity.statuskit.StatusKitAdapter;
import com.radiusnetworks.statuskit.StatusKitManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;

/**
 * Manages life cycle of the beacon service and proxies for ProximityKit over the beacon service. It will also forward events to StatusKit.
 */
public class BeaconAdapter implements BeaconConsumer {

    Context context;
    ProximityKitManager proximityKitManager;

    /**
     * Holds only regions whose start call succeeded in updateRegions; stopRegions stops each one
     * and then empties the list.
     */
    ArrayList<Region> regions;
    /**
     * Null when there is no kit or the kit lacks a status URL or token; every use checks for null
     * first.
     */
    StatusKitAdapter statusKitAdapter;
    AnalyticsLogger analyticsLogger;
    private BackgroundPowerSaver backgroundPowerSaver;

    /**
     * Not set by start: it turns true only when the service calls onBeaconServiceConnect. Between
     * start and that callback, stop and updateRegions only log a warning.
     */
    private boolean isBound = false;



    /**
     * @param manager The ProximityKitManager interface for ProximityKit.
     * @param context Android context
     */
    public BeaconAdapter(ProximityKitManager manager, Context context) {

        // Every method dereferences the manager, so a null one is rejected here rather than
        // failing later; context is not checked.
        if (manager == null) {
            throw new IllegalArgumentException("Proximity Kit Manager cannot be null");
        }

        this.context = context;
        this.proximityKitManager = manager;
        regions = new ArrayList<Region>();
        backgroundPowerSaver = new BackgroundPowerSaver(context);
        // Looked up once here; the callbacks still check it for null before each use.
        analyticsLogger = Analytics.getInstanceForApplication(context).getAnalyticsLogger();
    }

    public void start() {
        if (isBound) {
            Log.w("BeaconAdapter", "Already started and bound to a service.");
        }
        else {
            // Regions and notifiers are not set up here; that happens in onBeaconServiceConnect
            // once the bind completes.
            proximityKitManager.getBeaconManager().bind(this);
            if (statusKitAdapter != null) {
                // Flushes queued events of the StatusKit adapter from any earlier kit.
                statusKitAdapter.uploadEvents();
            }
        }
    }

    public void stop() {
        if (!isBound) {
            Log.w("BeaconAdapter", "Cannot stop beacon adapter. Not bound to any service.");
        }
        else {
            // Regions are stopped and notifiers cleared while the service is still bound, and only
            // then is it unbound.
            stopRegions();
            clearNotifiers();
            proximityKitManager.getBeaconManager().unbind(this);
            if (statusKitAdapter != null) {
                statusKitAdapter.uploadEvents();
            }
            // Cleared last so a later start can bind again.
            isBound = false;
        }
    }

    /**
     * Update the regions used by the beacon manager for ProximityKit.
     */
    public void updateRegions() {
        if (!isBound) {
            Log.w("BeaconAdapter", "Cannot update regions. Not bound to any service.");
        }
        else {
            // Stopping everything first means regions of a replaced kit don't keep running, and a
            // repeat call does not start the same regions twice.
            stopRegions();
            // Rebuilt before any region starts, so ranging callbacks for the new regions reach the
            // adapter for the current kit.
            reconfigureStatusKit();
            // Without a kit no regions are started; getRegionsForKit would fail on a null kit.
            if (proximityKitManager.getKit() != null) {
                // A beacon with both ranging and monitoring enabled yields one region in each
                // loop, so the list can hold two equal regions.
                for (Region region : getRegionsForKit(RANGING_REGION)) {
                    try {
                        BeaconManager.logDebug("BeaconAdapter", "starting ranging for: "+region);
                        proximityKitManager.getBeaconManager().startRangingBeaconsInRegion(region);
                        regions.add(region);
                    }
                    catch (RemoteException e) {
                        Log.e("BeaconAdapter", "Failed to start ranging regions due to remote exception", e);
                    }
                }
                for (Region region : getRegionsForKit(MONITORING_REGION)) {
                    try {
                        BeaconManager.logDebug("BeaconAdapter", "starting monitoring for: "+region);
                        proximityKitManager.getBeaconManager().startMonitoringBeaconsInRegion(region);
                        regions.add(region);
                    }
                    catch (RemoteException e) {
                        Log.e("BeaconAdapter", "Failed to start monitoring regions due to remote exception", e);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the StatusKit adapter from the current kit's status URL and token.
     */
    public void reconfigureStatusKit() {
        // Pending events of the old adapter are uploaded before it is dropped.
        if (statusKitAdapter != null) {
            statusKitAdapter.uploadEvents();
        }
        statusKitAdapter = null;
        Kit kit = proximityKitManager.getKit();
        if (kit != null) {
            String statusURL = kit.getStatusURL();
            String statusToken = kit.getStatusToken();
            // Both values are needed; if either is missing the adapter stays null and StatusKit
            // forwarding is off until the next reconfigure.
            if (statusURL != null && statusToken != null) {
                statusKitAdapter = new StatusKitAdapter(new StatusKitManager.Builder(
                        context,
                        StatusKitManager.Builder.asApiConfig(statusURL, statusToken))
                        .teamId(kit.getTeamId())
                        .allowCellularData(proximityKitManager.allowsCellularData())
                        .build());
            }
        }
    }

    /**
     * Beacon service callback. Upon binding to the service, set up the beacons for ranging.
     */
    @Override
    public void onBeaconServiceConnect() {
        BeaconManager.logDebug("BeaconAdapter","onBeaconServiceConnect");
        // Must be set before updateRegions, which returns early while isBound is false.
        isBound = true;
        updateRegions();
        chainNotifiers();
    }

    public void chainNotifiers() {
        BeaconManager.logDebug("BeaconAdapter", "Chaining notifiers");
        // Replaces whatever range notifier the BeaconManager had; clearNotifiers sets it back to
        // null on stop.
        proximityKitManager.getBeaconManager().setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                if (proximityKitManager.getProximityKitRangeNotifier() == null) {
                    Log.w("BeaconAdapter", "No PK Range notifier set. Ignoring ranging callback");
                } else {
                    Kit kit = proximityKitManager.getKit();
                    if (kit == null) {
                        Log.w("BeaconAdapter", "Ranged beacons in region but Proximity Kit manager has no kit set");
                    } else {
                        List<KitBeacon> kitBeacons = kit.getBeacons();
                        // The ProximityKit region passed on is chosen from the kit's beacons by
                        // best match with the ranged region.
                        ProximityKitBeaconRegion proximityKitBeaconRegion = ProximityKitBeaconRegion.bestMatch(kitBeacons, region);
                        Collection<ProximityKitBeacon> proximityKitBeacons = new ArrayList<ProximityKitBeacon>();
                        // Ranged beacons with no matching kit beacon are dropped, so the notifier
                        // can receive an empty collection.
                        for (Beacon beacon : beacons) {
                            KitBeacon kitBeacon = KitBeacon.bestMatchingKitBeacon(kitBeacons, beacon);
                            if (kitBeacon != null) {
                                proximityKitBeacons.add(new ProximityKitBeacon(beacon, kitBeacon));
                            } else {
                                Log.w("BeaconAdapter", "No matching PK beacon for ranged beacon: " + beacon);
                            }
                        }
                        // StatusKit gets the matched beacons before the app's notifier and
                        // analytics do.
                        if (statusKitAdapter != null) {
                            statusKitAdapter.rangeAll(proximityKitBeacons);
                        }

                        proximityKitManager.getProximityKitRangeNotifier().didRangeBeaconsInRegion(proximityKitBeacons, proximityKitBeaconRegion);
                        if (analyticsLogger != null) {
                            analyticsLogger.didRangeBeaconsInRegion(proximityKitBeacons, proximityKitBeaconRegion);
                        }
                        else {
                            Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
                        }
                    }
                }
            }
        });

        proximityKitManager.getBeaconManager().setMonitorNotifier(new MonitorNotifier() {
            @Override
            public void didEnterRegion(Region region) {
                Log.e("BeaconAdapter", "didEnterRegion");
                if (proximityKitManager.getProximityKitMonitorNotifier()==null) {
                    Log.w("BeaconAdapter", "No PK monitor notifier set. Ignoring monitoring callback");
                }
                else {
                    Kit kit = proximityKitManager.getKit();
                    if (kit == null) {
                        Log.w("BeaconAdapter", "Did enter region but Proximity Kit manager has no kit set");
                    } else {
                        List<KitBeacon> kitBeacons = kit.getBeacons();
                        // Monitoring callbacks need a matching kit beacon for the region; with
                        // none, neither the app's notifier nor analytics hears of the event.
                        KitBeacon kitBeacon = KitBeacon.bestMatchingKitBeacon(kitBeacons, region);
                        if (kitBeacon == null) {
                            Log.w("BeaconAdapter", "no matching kit beacon for this region :"+region);
                        } else {
                            // The notifier and the analytics logger each get their own
                            // ProximityKitBeaconRegion built from the same region and kit beacon.
                            proximityKitManager.getProximityKitMonitorNotifier().didEnterRegion(new ProximityKitBeaconRegion(region, kitBeacon));
                            if (analyticsLogger != null) {
                                analyticsLogger.didEnterRegion(new ProximityKitBeaconRegion(region, kitBeacon));
                            }
                            else {
                                Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
                            }
                        }
                    }
                }

            }

            @Override
            public void didExitRegion(Region region) {
                if (proximityKitManager.getProximityKitMonitorNotifier() == null) {
                    Log.w("BeaconAdapter", "No PK monitor notifier set. Ignoring monitoring callback");
                } else {
                    Kit kit = proximityKitManager.getKit();
                    if (kit == null) {
                        Log.w("BeaconAdapter", "Did exit region but Proximity Kit manager has no kit set");
                    } else {
                        List<KitBeacon> kitBeacons = kit.getBeacons();
                        KitBeacon kitBeacon = KitBeacon.bestMatchingKitBeacon(kitBeacons, region);
                        if (kitBeacon == null) {
                            Log.w("BeaconAdapter", "no matching kit beacon for this region :" + region);
                        } else {
                            proximityKitManager.getProximityKitMonitorNotifier().didExitRegion(new ProximityKitBeaconRegion(region, kitBeacon));
                            if (analyticsLogger != null) {
                                analyticsLogger.didExitRegion(new ProximityKitBeaconRegion(region, kitBeacon));
                            } else {
                                Log.w("BeaconAdapter", "AnalyticsLogger is unexpectedly null");
                            }
                        }
                    }
                }
            }

            @Override
            public void didDetermineStateForRegion(int state, Region region) {
               if (proximityKitManager.getProximityKitMonitorNotifier()==null) {
                    Log.w("BeaconAdapter", "No PK monitor notifier set. Ignoring monitoring callback");
                }
                else {
                   Kit kit = proximityKitManager.getKit();
                   if (kit == null) {
                        Log.w("BeaconAdapter", "Did determine state but Proximity Kit manager has no kit set");
                   } else {
                       List<KitBeacon> kitBeacons = kit.getBeacons();
                       KitBeacon kitBeacon = KitBeacon.bestMatchingKitBeacon(kitBeacons, region);
                       if (kitBeacon == null) {
                           Log.w("BeaconAdapter", "no matching kit beacon for this region :" + region);
                       } else {


                           // State changes go only to the app's monitor notifier, not to analytics
                           // or StatusKit.
                           proximityKitManager.getProximityKitMonitorNotifier().
                                   didDetermineStateForRegion(state, new ProximityKitBeaconRegion(region, kitBeacon));
                       }
                   }
                }

            }
        });
    }

    /*
     * BeaconConsumer interface fulfillment below
     */

    @Override
    public Context getApplicationContext() {
        // BeaconConsumer methods delegate to the context given in the constructor, which the
        // service binding uses.
        return context.getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        context.unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        return context.bindService(intent, connection, mode);
    }

    /**
     * Selectors for getRegionsForKit, matched against each beacon's monitoring or ranging flag.
     */
    protected static final int MONITORING_REGION = 0;
    protected static final int RANGING_REGION = 1;

    /**
     * Convert the beacons in ProximityKit into regions for the ranging service.
     * @param regionType either MONITORING_REGION or RANGING_REGION
     * @return the proximity kit beacon regions
     */
    protected List<Region> getRegionsForKit(int regionType) {
        // This local list shadows the regions field; the caller adds each returned region to the
        // field only after it starts.
        List<Region> regions = new ArrayList<Region>();

        // Assumes a non-null kit; updateRegions checks this before calling.
        for (KitBeacon beacon : proximityKitManager.getKit().getBeacons()) {

            if ((regionType == RANGING_REGION && beacon.isRangingEnabled())
                    || (regionType == MONITORING_REGION && beacon.isMonitoringEnabled())) {
                // A beacon without an identifier falls back to its toString as the region's unique
                // id.
                String identifier = beacon.getIdentifier() == null ? beacon.toString() : beacon.getIdentifier();
                // A null UUID, major or minor becomes a null Identifier, which AltBeacon treats as
                // a wildcard. For example, UUID set, major 5 and minor null gives a region
                // matching every minor under major 5.
                Identifier proximityUUID = beacon.getProximityUuid() == null ? null : Identifier.parse(beacon.getProximityUuid());
                // Major and minor are converted through intValue into integer identifiers.
                Identifier major = beacon.getMajor() == null ? null : Identifier.fromInt(beacon.getMajor().intValue());
                Identifier minor = beacon.getMinor() == null ? null : Identifier.fromInt(beacon.getMinor().intValue());
                regions.add(new Region(identifier, proximityUUID, major, minor));
            }
        }

        return regions;
    }

    
    private void clearNotifiers() {        
        BeaconManager.logDebug("BeaconAdapter", "Clearing notifiers");
        // Null notifiers stop callbacks from being forwarded after stop, even if the service still
        // delivers some.
        proximityKitManager.getBeaconManager().setRangeNotifier(null);
        proximityKitManager.getBeaconManager().setMonitorNotifier(null);
    }
    
    private void stopRegions() {
        // Each tracked region gets both stop calls, whatever it was started for; each call has its
        // own try, so one failure doesn't skip the other or the remaining regions.
        for (Region region : this.regions) {
            try {
                proximityKitManager.getBeaconManager().stopRangingBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e("BeaconAdapter", "Failed to stop ranging region due to remote exception", e);
            }
            try {
                proximityKitManager.getBeaconManager().stopMonitoringBeaconsInRegion(region);
            } catch (RemoteException e) {
                Log.e("BeaconAdapter", "Failed to stop ranging region due to remote exception", e);
            }
        }
        // Cleared even if some stop calls failed, so those regions are no longer tracked.
        this.regions.clear();
    }
    
}
