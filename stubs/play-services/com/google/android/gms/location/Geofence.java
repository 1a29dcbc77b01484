/*
 * Stand-in for Google Play services' location API (a device service), with just the members that
 * the proximity kit's v4, v5 and v8 geofence managers and adapters call. The README names it.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private String circle;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /**
         * Ignored in this stub; the builder in Play services keeps the transition types for the
         * device.
         */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.circle = latitude + "," + longitude + " r=" + radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /**
         * Builds even when no ID, region, expiration or transition types were set, where Play
         * services throws IllegalArgumentException.
         */
        public Geofence build() {
            final String id = requestId;
            final String description = "Geofence[" + id + " " + circle + "]";
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return id;
                }

                @Override
                public String toString() {
                    return description;
                }
            };
        }
    }
}
