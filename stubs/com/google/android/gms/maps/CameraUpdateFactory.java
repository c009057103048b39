// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps, Play services).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Moves the camera to the given position. */
    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, 0f);
    }

    /** Keeps the current target and changes only the zoom level. */
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
