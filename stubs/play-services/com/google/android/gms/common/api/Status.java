/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
