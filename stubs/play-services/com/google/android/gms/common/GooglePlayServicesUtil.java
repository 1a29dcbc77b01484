/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    /** The stand-in is always there. */
    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is not looked at. The library checks the device's Play services install and
        // can return failure codes instead.
        return ConnectionResult.SUCCESS;
    }
}
