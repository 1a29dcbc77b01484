/*
 * Sends a store's pending sessions and reports when it last tried.
 */
package com.radiusnetworks.statuskit;

import java.util.Calendar;

public interface SessionUploader {
    /**
     * The time of the last upload attempt; null before the first.
     */
    Calendar getLastUploadTime();

    void upload(SessionStore sessions);
}
