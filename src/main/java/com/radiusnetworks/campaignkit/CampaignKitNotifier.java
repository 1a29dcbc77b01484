/*
 * Callbacks from the campaign manager: didFindCampaign on each detection, and exactly one of
 * didSync or didFailSync when a start sync ends.
 */
package com.radiusnetworks.campaignkit;

/**
 * Hears the campaigns found and the end of each sync with the campaign server.
 */
public interface CampaignKitNotifier {

    /**
     * What happened to a campaign, as its analytics event names it.
     */
    enum CKAnalyticsType {
        found,
        viewed,
        fulfilled
    }

    void didFindCampaign(Campaign campaign);

    void didSync();

    void didFailSync(Exception e);
}
