// Stand-in for com.google.android.gms.location.LocationRequest (fused location, Play services).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;

    public LocationRequest() {
    }

    /** Desired interval between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        // Unlike the real class, which rejects a negative interval with an
        // IllegalArgumentException, this stub stores any value.
        this.interval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    long interval() {
        return interval;
    }
}
