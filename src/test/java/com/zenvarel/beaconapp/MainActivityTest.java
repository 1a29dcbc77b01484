/*
 * Checks MainActivity's launch flow and the content of its overview list. launch builds the
 * activity with a fragment lifecycle callback that records the class name of each fragment whose
 * view is created, then waits for OverviewFragment. The tests compare that record, the action bar
 * title and the rows of listView. One test stops the cloud first to show that a failed sync still
 * leads to the overview.
 */
package com.zenvarel.beaconapp;

import static com.radiusnetworks.KitCloudRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.radiusnetworks.KitCloudRule;
import com.radiusnetworks.proximity.ProximityKitManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final KitCloudRule cloud = new KitCloudRule();
    /**
     * Fragment class names in the order their views were created. The list is never cleared, so
     * each test launches once.
     */
    private final List<String> shown = new ArrayList<>();

    private MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Registered before setup so fragments shown during setup are recorded too. false skips
        // child fragments.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                shown.add(fragment.getClass().getSimpleName());
            }
        }, false);
        controller.setup();
        waitFor(() -> shown.contains("OverviewFragment"));
        return controller.get();
    }

    @Test
    public void launchShowsTheSplashWhileTheKitsSyncThenTheOverview() {
        launch();
        assertEquals(Arrays.asList("SplashScreen", "OverviewFragment"), shown);
        waitFor(() -> ProximityKitManager.getInstanceForApplication(cloud.app).getKit() != null);
        // Also waits for the kit to sync and for the rule's radio list to reach four entries.
        waitFor(() -> cloud.radio.size() == 4);
    }

    @Test
    public void theOverviewFollowsAFailedSync() {
        // With the cloud stopped the sync fails, yet the overview must still follow the splash.
        cloud.cloud.stop();
        launch();
        assertEquals(Arrays.asList("SplashScreen", "OverviewFragment"), shown);
    }

    @Test
    public void theOverviewListsTheFiveSectionsWithHalfPriceHighlighted() {
        MainActivity activity = launch();
        assertEquals("Store Overview", activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.listView);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView)).getText().toString());
        }
        assertEquals(Arrays.asList("Bakery", "Fresh Produce", "Drinks", "Frozen Food", "Half Price"), labels);
        View bakery = list.getAdapter().getView(0, null, list);
        View halfPrice = list.getAdapter().getView(4, null, list);
        assertNotNull(bakery.getBackground());
        // Each getView call makes new Drawable objects, so the backgrounds are compared by
        // ConstantState, which drawables from the same resource share.
        assertNotEquals(bakery.getBackground().getConstantState(), halfPrice.getBackground().getConstantState());
    }
}
