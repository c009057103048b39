// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (fused location,
// which needs the Play services app). This one hands on to the platform LocationManager:
// PRIORITY_HIGH_ACCURACY asks GPS_PROVIDER, any other priority NETWORK_PROVIDER; when that
// provider is disabled the other one is used if enabled (neither enabled: nothing is registered
// and no result ever arrives). Each platform location reaches the callback as a one-element
// LocationResult, on the given looper (main looper when null). The real methods return a Task;
// the app ignores it, so these return nothing.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, android.location.LocationListener> listeners =
            Collections.synchronizedMap(new HashMap<LocationCallback, android.location.LocationListener>());

    FusedLocationProviderClient(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Replaces any earlier request made with the same callback. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);

        String preferred = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = LocationManager.GPS_PROVIDER.equals(preferred)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        String provider = isEnabled(preferred) ? preferred : isEnabled(other) ? other : null;
        if (provider == null) return;

        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // nothing is delivered once this registration has been removed or replaced
                if (listeners.get(callback) != this) return;
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        listeners.put(callback, listener);
        locationManager.requestLocationUpdates(provider, request.interval(), 0f, listener,
                looper != null ? looper : Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
    }

    private boolean isEnabled(String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
