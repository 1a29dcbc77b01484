/*
 * Ties campaigns to what the proximity kit sees. start() restores the saved campaigns and
 * registers this one manager as the range, monitor and geofence notifier. It then fetches the
 * served campaigns in the background and merges them into campaignMap. Each ranged beacon, entered
 * region or entered geofence becomes a Place. Matching campaigns are detected there and added to
 * triggeredCampaigns, and triggered campaigns whose fulfilment place matches get a fulfilled
 * record. Every found, viewed or fulfilled event goes out through the proximity kit's analytics
 * logger and is followed by a save of the campaigns. Every method that reads or changes the two
 * collections is synchronized on the manager, so a sync never interleaves with the handling of a
 * detection.
 */
package com.radiusnetworks.campaignkit;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.radiusnetworks.campaignkit.CampaignKitNotifier.CKAnalyticsType;
import com.radiusnetworks.campaignkit.tools.MyLifecycleHandler;
import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.proximity.ProximityKitBeaconRegion;
import com.radiusnetworks.proximity.ProximityKitGeofenceNotifier;
import com.radiusnetworks.proximity.ProximityKitGeofenceRegion;
import com.radiusnetworks.proximity.ProximityKitManager;
import com.radiusnetworks.proximity.ProximityKitMonitorNotifier;
import com.radiusnetworks.proximity.ProximityKitRangeNotifier;
import com.radiusnetworks.proximity.analytics.Analytics;
import com.radiusnetworks.proximity.api.KitApi;
import com.radiusnetworks.proximity.api.KitAsynchApi;
import com.radiusnetworks.proximity.api.KitAsynchApiCallback;
import com.radiusnetworks.proximity.geofence.GooglePlayServicesException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The campaign kit's entry point. It keeps the campaigns synced from the campaign server, finds
 * them at the beacons, beacon regions and geofences of the proximity kit, and records what happens
 * to them as analytics events.
 */
public class CampaignKitManager implements ProximityKitRangeNotifier, ProximityKitMonitorNotifier,
        ProximityKitGeofenceNotifier {

    protected static final String TAG = "CampaignKitManager";
    /**
     * The analytics event type under which campaign events are uploaded.
     */
    static final String ANALYTICS_EVENT_TYPE = "campaign_events";
    /**
     * Attribute key under which a beacon, beacon region or geofence carries its place ids. If an
     * object lacks the key, its place ids are null.
     */
    private static final String PLACE_IDS = "ck_place_ids";

    /**
     * The single manager. It is set once by the two-argument getInstance and never cleared.
     */
    private static CampaignKitManager instance = null;

    private final AppConfig appConfig;
    private final CampaignKitNotifier notifier;
    private MyLifecycleHandler lifecycleHandler;
    /**
     * Every campaign held, keyed by its id, expired ones included. setCampaignMap replaces it as a
     * whole.
     */
    private HashMap<String, Campaign> campaignMap = new HashMap<String, Campaign>();
    /**
     * Campaigns found at least once, each listed once, in the order they were first found. Only
     * these are checked for fulfilment.
     */
    private ArrayList<Campaign> triggeredCampaigns = new ArrayList<Campaign>();

    private CampaignKitManager(Context context, CampaignKitNotifier notifier) {
        this.appConfig = new AppConfig(context, new Configuration(context));
        this.notifier = notifier;
    }

    /**
     * The manager, or null until {@link #getInstance(Context, CampaignKitNotifier)} has created it.
     */
    public static CampaignKitManager getInstance() {
        return instance;
    }

    /**
     * Creates the manager on the first call; later calls return it whatever they are passed.
     */
    public static synchronized CampaignKitManager getInstance(Context context, CampaignKitNotifier notifier) {
        // Later calls ignore their arguments, so the notifier given first is the one that hears
        // every event.
        if (instance == null) {
            instance = new CampaignKitManager(context, notifier);
        }
        return instance;
    }

    /**
     * Restores the stored campaigns, starts the proximity kit with this manager behind its
     * notifiers, and syncs the campaigns; the notifier hears how the sync ended.
     */
    public void start() {
        // The handler is registered only on the first start, so calling start again does not add a
        // second one. The cast throws ClassCastException unless the stored context is an
        // Application.
        if (lifecycleHandler == null) {
            lifecycleHandler = new MyLifecycleHandler();
            ((Application) appConfig.appContext).registerActivityLifecycleCallbacks(lifecycleHandler);
        }
        CampaignKitRepository.getInstance(appConfig.appContext).loadAll();

        ProximityKitManager proximityKit = ProximityKitManager.getInstanceForApplication(appConfig.appContext);
        proximityKit.setProximityKitRangeNotifier(this);
        proximityKit.setProximityKitMonitorNotifier(this);
        proximityKit.setProximityKitGeofenceNotifier(this);
        // Geofences are optional. Without Google Play services the failure is only logged, and
        // beacons and beacon regions still find campaigns.
        try {
            proximityKit.enableGeofences();
        } catch (GooglePlayServicesException e) {
            Log.w(TAG, "Campaigns will not be found at geofences: " + e.getMessage());
        }
        proximityKit.start();

        // The sync request carries the campaigns URL and token from the settings, plus the device
        // uuid and the framework version.
        KitApi api = new KitApi(appConfig.props.campaignsUrl, appConfig.props.token, appConfig.deviceUuid,
                appConfig.frameworkVersion);
        new KitAsynchApi(api, new KitAsynchApiCallback() {
            @Override
            public void requestComplete(KitApi api) {
                // Any failure while reading the response, including a missing campaigns array,
                // goes to didFailSync and returns. So didSync is heard only after a merge has
                // completed.
                try {
                    updateCampaigns(api.getResponseJSON("Campaign"));
                } catch (Exception e) {
                    notifier.didFailSync(e);
                    return;
                }
                notifier.didSync();
            }
        }).execute();
    }

    /**
     * Records that the app has shown the campaign.
     */
    public synchronized void markViewed(Campaign campaign) {
        // The viewed record is put on the campaign before the event is sent. The place is whatever
        // foundAt gives, and a null place sends the event without a place id.
        campaign.saveAnalyticRecord(CKAnalyticsType.viewed);
        record(campaign, CKAnalyticsType.viewed, campaign.foundAt());
    }

    /**
     * Takes in the served campaigns: a held campaign is updated, a new one added, and one no longer
     * served expired.
     */
    private synchronized void updateCampaigns(JSONObject served) throws JSONException {
        // A missing campaigns array throws JSONException to the caller. The contents array may be
        // absent and is then passed on as null.
        JSONArray campaigns = served.getJSONArray("campaigns");
        JSONArray contents = served.optJSONArray("contents");
        Set<String> servedIds = new HashSet<String>();
        for (int i = 0; i < campaigns.length(); i++) {
            Campaign campaign = new Campaign(campaigns.getJSONObject(i), contents);
            servedIds.add(campaign.getId());
            // A held campaign is updated in place rather than replaced, so the entries in
            // triggeredCampaigns stay the same objects.
            Campaign held = campaignMap.get(campaign.getId());
            if (held == null) {
                campaignMap.put(campaign.getId(), campaign);
            } else {
                held.updateCampaign(campaign);
            }
        }
        // Campaigns no longer served are marked expired but stay in the map, and
        // getActiveCampaigns leaves them out. An empty served list expires every held campaign.
        for (Campaign held : campaignMap.values()) {
            if (!servedIds.contains(held.getId())) {
                held.setExpired();
            }
        }
        CampaignKitRepository.getInstance(appConfig.appContext).saveAll();
    }

    @Override
    public synchronized void didRangeBeaconsInRegion(Collection<ProximityKitBeacon> beacons, ProximityKitBeaconRegion region) {
        // Each beacon is its own place. Campaigns tied to it are detected first, then its place
        // ids drive fulfilment.
        for (ProximityKitBeacon beacon : beacons) {
            Place place = Place.placeFromBeacon(beacon);
            for (Campaign campaign : campaignMap.values()) {
                // A null trigger distance lets any ranged distance qualify. With a trigger
                // distance of 2.0, a beacon at 1.5 is detected and one at 3.0 is not.
                Double triggerDistance = campaign.getTriggerDistance();
                if (campaign.isConnectedToBeacon(beacon)
                        && (triggerDistance == null || beacon.getDistance() <= triggerDistance)) {
                    detect(campaign, place);
                }
            }
            fulfil(beacon.getAttributes().get(PLACE_IDS), place);
        }
    }

    @Override
    public synchronized void didEnterRegion(ProximityKitBeaconRegion region) {
        // Region entry matches campaigns by the region's place ids rather than by the region
        // itself.
        String placeIds = region.getAttributes().get(PLACE_IDS);
        Place place = Place.placeFromBeaconRegion(region);
        for (Campaign campaign : campaignMap.values()) {
            if (campaign.checkIsConnectedToPlace(placeIds)) {
                detect(campaign, place);
            }
        }
        fulfil(placeIds, place);
    }

    @Override
    public synchronized void didEnterGeofence(ProximityKitGeofenceRegion geofence) {
        Place place = Place.placeFromGeofenceRegion(geofence);
        for (Campaign campaign : campaignMap.values()) {
            if (campaign.isConnectedToGeofence(geofence)) {
                detect(campaign, place);
            }
        }
        fulfil(geofence.getAttributes().get(PLACE_IDS), place);
    }

    /**
     * Exits and state changes play no part in finding or fulfilling campaigns.
     */
    @Override
    public void didExitRegion(ProximityKitBeaconRegion region) {
    }

    @Override
    public void didDetermineStateForRegion(int state, ProximityKitBeaconRegion region) {
    }

    @Override
    public void didExitGeofence(ProximityKitGeofenceRegion geofence) {
    }

    @Override
    public void didDetermineStateForGeofence(int state, ProximityKitGeofenceRegion geofence) {
    }

    /**
     * A campaign that is active and out of its recurrence window is found at the place.
     */
    private void detect(Campaign campaign, Place place) {
        // Both checks must pass before detect() is called. A campaign that fails either one is
        // skipped silently, with no record and no event.
        if (campaign.isActive() && campaign.canDetect()) {
            campaign.detect();
            campaign.saveAnalyticRecord(CKAnalyticsType.found, place);
            // The contains check keeps one entry per campaign, even though a campaign may be found
            // many times.
            if (!triggeredCampaigns.contains(campaign)) {
                triggeredCampaigns.add(campaign);
            }
            // The notifier hears of the campaign before the found event is sent and saved.
            notifier.didFindCampaign(campaign);
            record(campaign, CKAnalyticsType.found, place);
        }
    }

    /**
     * A triggered campaign whose fulfilment place this is gets fulfilled there.
     */
    private void fulfil(String placeIds, Place place) {
        // This runs for every ranged beacon and every entered region or geofence, even when
        // nothing was just detected. So a campaign found earlier at another place gets its
        // fulfilled record here. Campaigns already fulfilled are skipped.
        for (Campaign campaign : triggeredCampaigns) {
            if (!campaign.isFulfilled() && campaign.checkIsConnectedToRedemptionPlace(placeIds)) {
                campaign.saveAnalyticRecord(CKAnalyticsType.fulfilled, place);
                record(campaign, CKAnalyticsType.fulfilled, place);
            }
        }
    }

    /**
     * Sends the event through the proximity kit's analytics and saves the campaigns.
     */
    private void record(Campaign campaign, CKAnalyticsType type, Place place) {
        // Campaign and place ids go into the event as ints through getIdAsInt, alongside the kit
        // id from the settings.
        AnalyticsEvent event = place == null
                ? new AnalyticsEvent(appConfig.props.kitId, type, campaign.getIdAsInt())
                : new AnalyticsEvent(appConfig.props.kitId, type, campaign.getIdAsInt(), place.getIdAsInt());
        Analytics.getInstanceForApplication(appConfig.appContext).getAnalyticsLogger()
                .didTriggerAnalyticsEvent(ANALYTICS_EVENT_TYPE, event.toJSONString());
        // Every event ends with a full save of the campaigns, so detections and views are
        // persisted as they happen.
        CampaignKitRepository.getInstance(appConfig.appContext).saveAll();
    }

    /**
     * The campaigns held that have not expired.
     */
    synchronized Collection<Campaign> getActiveCampaigns() {
        // A new list is built on each call, so the caller may keep or change it without touching
        // the map.
        Collection<Campaign> active = new ArrayList<Campaign>();
        for (Campaign campaign : campaignMap.values()) {
            if (!campaign.isExpired()) {
                active.add(campaign);
            }
        }
        return active;
    }

    synchronized Collection<Campaign> getTriggeredCampaigns() {
        // A copy is returned so that callers can iterate over it while ranging adds to the list.
        return new ArrayList<Campaign>(triggeredCampaigns);
    }

    synchronized void setCampaignMap(HashMap<String, Campaign> campaigns) {
        // Keeps the given map itself, not a copy.
        campaignMap = campaigns;
    }

    /**
     * A missing triggered list, as the repository gives for an unreadable file, is an empty one.
     */
    synchronized void setTriggeredCampaigns(ArrayList<Campaign> triggered) {
        triggeredCampaigns = triggered == null ? new ArrayList<Campaign>() : triggered;
    }
}
