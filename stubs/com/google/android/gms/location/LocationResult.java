// Stand-in for com.google.android.gms.location.LocationResult (fused location, Play services).
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {
    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    /** Locations oldest first. */
    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    /**
     * This stub has no getLastLocation(), unlike the real class.
     */
    public List<Location> getLocations() {
        return locations;
    }
}
