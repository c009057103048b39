// Stand-in for com.google.android.gms.location.LocationCallback (fused location, Play services).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
