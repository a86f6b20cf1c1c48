/*
 * Stand-in for Google Play Services location (not to be had here): a circular geofence, checked
 * against each fix by LocationClient.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1;

    String getRequestId();

    class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** A radius of 0 or less is refused, as Play Services' builder does. */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            if (radius <= 0) {
                throw new IllegalArgumentException("invalid radius: " + radius);
            }
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        /**
         * This stub's build() checks nothing, so a missing request id, transition types or region
         * still builds; Play Services' builder throws IllegalArgumentException instead.
         */
        public Geofence build() {
            return new Circle(requestId, transitionTypes, latitude, longitude, radius, expirationDuration);
        }
    }

    /** The geofence Builder makes; expiresAt is an elapsedRealtime, or NEVER_EXPIRE. */
    final class Circle implements Geofence {
        final String requestId;
        final int transitionTypes;
        final double latitude;
        final double longitude;
        final float radius;
        final long expiresAt;

        Circle(String requestId, int transitionTypes, double latitude, double longitude, float radius, long duration) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.expiresAt = duration < 0 ? NEVER_EXPIRE : android.os.SystemClock.elapsedRealtime() + duration;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }
    }
}
