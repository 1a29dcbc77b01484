/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result already at hand, handed to its callback on the main looper. */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Every call schedules another delivery, whereas the library throws once the result has been
     * consumed.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
