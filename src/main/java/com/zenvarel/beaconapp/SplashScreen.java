/*
 * Inflates the splash layout and tints its indeterminate progress spinner with the app's progress
 * colour.
 */
package com.zenvarel.beaconapp;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class SplashScreen extends Fragment {

    private final static String LOGTAG = "SplashScreen";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(LOGTAG, "onCreateView");

        View v = inflater.inflate(R.layout.splash_screen, container, false);

        // Set ProgressBar colours manually
        ProgressBar pb = v.findViewById(R.id.ProgressBar);

        // The indeterminate drawable can be null, so the filter is applied only when one exists.
        // SRC_IN keeps the drawable's shape and paints it entirely in progColor.
        if (pb.getIndeterminateDrawable() != null) {
            pb.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getActivity(), R.color.progColor),
                    PorterDuff.Mode.SRC_IN);
        }

        return v;

    }
}
