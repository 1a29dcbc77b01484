/*
 * Receives the finished KitApi, whatever its outcome.
 */
package com.radiusnetworks.proximity.api;

public interface KitAsynchApiCallback {
    void requestComplete(KitApi api);
}
