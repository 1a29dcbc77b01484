/*
 * Lets status kit record sightings and hand them to an uploader in batches cut off by time.
 */
package com.radiusnetworks.statuskit;

import com.radiusnetworks.statuskit.db.BeaconSession;

import java.util.Calendar;
import java.util.Iterator;

/**
 * Keeps a session per beacon from its first to its last sighting until it is uploaded.
 */
public interface SessionStore {
    /**
     * Extends the open session of the beacon with the same identifiers, or starts a new one at
     * rangedAt.
     */
    void track(TrackableBeacon beacon, Calendar rangedAt);

    /**
     * The sessions not yet uploaded, as last seen up to the given time.
     */
    Iterator<BeaconSession> sessionsToUpload(Calendar upTo);

    /**
     * Marks uploaded the sessions that {@link #sessionsToUpload} gave for the same time.
     */
    void markUploaded(Calendar upTo);
}
