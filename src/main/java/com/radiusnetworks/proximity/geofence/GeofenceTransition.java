/*
 * Value holder for one geofence event: transition type, affected request ids and an error code,
 * where -1 means no error. A null id list becomes an empty list. A non-null list is wrapped in a
 * read-only view, so changes the caller makes to its own list still show through.
 */
package com.radiusnetworks.proximity.geofence;

import com.google.android.gms.location.Geofence;

import java.util.Collections;
import java.util.List;

public class GeofenceTransition {

    /**
     * Sentinel for no error; any other code, including 0, makes isError true.
     */
    private static final int NO_ERROR = -1;

    private final int mErrorCode;
    private final int mType;
    private final List<String> mIds;

    public GeofenceTransition(int type, List<String> geofenceRequestIds, int errorCode) {
        mType = type;
        mErrorCode = errorCode;

        if (geofenceRequestIds == null) {
            mIds = Collections.emptyList();
        } else {
            mIds = Collections.unmodifiableList(geofenceRequestIds);
        }
    }

    public int getType() {
        return mType;
    }

    public List<String> getIds() {
        return mIds;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isError() {

        return mErrorCode != NO_ERROR;
    }

    /**
     * Same result as isError.
     */
    public boolean hasError() {
        return isError();
    }

    public boolean didEnter() {
        return mType == Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    public boolean didExit() {
        return mType == Geofence.GEOFENCE_TRANSITION_EXIT;
    }

    public boolean isDwelling() {
        return mType == Geofence.GEOFENCE_TRANSITION_DWELL;
    }

    /**
     * True for any type other than enter, exit or dwell.
     */
    public boolean unknownType() {
        return !didEnter() && !didExit() && !isDwelling();
    }
}
