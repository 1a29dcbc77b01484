/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    /**
     * Only SUCCESS is defined here, unlike the library class, which also holds failure codes such
     * as SERVICE_MISSING and has public constructors.
     */
    public static final int SUCCESS = 0;

    private ConnectionResult() {}
}
