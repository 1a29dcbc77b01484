/*
 * Starts the campaign kit on first creation, with this activity as its notifier. Once a sync
 * succeeds or fails, the splash fragment is swapped for the overview.
 */
package com.zenvarel.beaconapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.radiusnetworks.campaignkit.Campaign;
import com.radiusnetworks.campaignkit.CampaignKitManager;
import com.radiusnetworks.campaignkit.CampaignKitNotifier;

/**
 * Hosts the splash screen while the campaign kit (and through it the proximity kit) starts, then
 * the store overview once the first sync has ended, either way.
 */
public class MainActivity extends AppCompatActivity implements CampaignKitNotifier {

    private final static String LOGTAG = "MainActivity";

    /**
     * Stops later sync callbacks from replacing the overview again.
     */
    private boolean overviewShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores the fragment already shown, so neither the
        // splash screen nor the start is repeated.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new SplashScreen()).commit();
            CampaignKitManager.getInstance(this, this).start();
        }
    }

    @Override
    public void didSync() {
        showOverview();
    }

    @Override
    public void didFailSync(Exception e) {
        Log.w(LOGTAG, "Campaign sync failed", e);
        showOverview();
    }

    @Override
    public void didFindCampaign(Campaign campaign) {
        Log.i(LOGTAG, "Found campaign " + campaign);
    }

    private void showOverview() {
        if (!overviewShown) {
            overviewShown = true;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new OverviewFragment()).commit();
        }
    }
}
