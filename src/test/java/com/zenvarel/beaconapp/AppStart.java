/*
 * Runs MainActivity under Robolectric and prints what it shows rather than asserting anything.
 * Shadows set up connectivity, location permission and the BeaconService binding before the
 * activity is built. A fragment lifecycle callback logs each fragment whose view is created, and
 * runUntil drives the main looper until OverviewFragment appears. The action bar title and list
 * rows are then printed and the decor view is rendered to a PNG. Only if the kit has synced within
 * five seconds is one ranged beacon fed in, after which the looper keeps running so the app can
 * react.
 */
package com.zenvarel.beaconapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.radiusnetworks.KitCloudRule;
import com.radiusnetworks.proximity.ProximityKitManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's start, not a test (the test run leaves it out): launches MainActivity under Robolectric
 * on a device with wifi, location permission granted, a stand-in for the Bluetooth radio and the
 * kit cloud stand-in that run-app.sh starts. It prints what the app shows, writes
 * target/app-start.png, and lets the radio see the bakery beacon once the kit has synced. Run it
 * with ./run-app.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Makes a connected wifi network the active one, so the app's network checks pass.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Binding BeaconService yields a Messenger over a main-looper Handler, whose default
        // handleMessage ignores every message.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());

        final List<String> shown = new ArrayList<>();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Registered before setup so the first fragment's view creation is seen. false leaves out
        // child fragments.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
                shown.add(fragment.getClass().getSimpleName());
                System.out.println("app shows: " + fragment.getClass().getSimpleName());
            }
        }, false);
        // setup drives the activity through create, start and resume and makes it visible.
        MainActivity activity = controller.setup().get();
        runUntil(() -> shown.contains("OverviewFragment"), 30);

        System.out.println("action bar: " + activity.getSupportActionBar().getTitle());
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null asks the adapter for a new row view rather than a recycled one.
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.textView);
            System.out.println("row " + (i + 1) + ": " + label.getText());
        }
        View window = activity.getWindow().getDecorView();
        // The decor view takes its size from the layout pass in setup. A zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to " + png.getAbsolutePath());

        ProximityKitManager proximityKit = ProximityKitManager.getInstanceForApplication(app);
        // A non-null kit means a sync has completed. With no sync after five seconds, the beacon
        // is skipped.
        if (runUntil(() -> proximityKit.getKit() != null, 5)) {
            System.out.println("radio: the bakery beacon is in range at 1 m");
            // The sample kit's bakery beacon has the test kit's UUID, major 1 and minor 1.
            KitCloudRule.range(KitCloudRule.region("bakery", 1), KitCloudRule.beacon(1, 1.0));
            // Advances the main looper's clock by 30 seconds at once, running every task that
            // falls due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // The condition never holds, so this just keeps idling the looper for three real
            // seconds to let background threads deliver.
            runUntil(() -> false, 3);
        } else {
            System.out.println("no kit synced: the kit cloud stand-in is down");
        }
    }

    /** Runs the main looper, with background work going on, until the condition holds or time is up. */
    private static boolean runUntil(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long literal keeps the millisecond product from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The pause lets background threads post work before the next idle. A false return
            // only means time ran out.
            Thread.sleep(20);
        }
        return false;
    }
}
