package com.radiusnetworks.proximity.geofence;

import java.util.Collections;
import java.util.List;

public class GeofenceTransition {

    /**
     * An error code of -1 means no error. Any other value, including 0, counts as an error.
     */
    private static final int NO_ERROR = -1;

    private final int mErrorCode;
    private final int mType;
    private final List<String> mIds;

    public GeofenceTransition(int type, List<String> geofenceRequestIds, int errorCode) {
        mType = type;
        mErrorCode = errorCode;

        // Null ids become an empty list, so getIds never returns null.
        if (geofenceRequestIds == null) {
            mIds = Collections.emptyList();
        } else {
            // This is a read-only view, so later changes to the caller's list still show through.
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

    public boolean hasError() {
        return isError();
    }

    public boolean didEnter() {
        return mType == 1;
    }

    public boolean didExit() {
        return mType == 2;
    }

    public boolean isDwelling() {
        return mType == 4;
    }

    /**
     * True for any type other than 1, 2 or 4.
     */
    public boolean unknownType() {
        return !didEnter() && !didExit() && !isDwelling();
    }
}
