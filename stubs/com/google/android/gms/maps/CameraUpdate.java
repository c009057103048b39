// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps, Play services):
// an opaque camera change, made by CameraUpdateFactory and applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position; // whole new position, or null
    private final float zoom;              // used when position is null

    CameraUpdate(CameraPosition position, float zoom) {
        this.position = position;
        this.zoom = zoom;
    }

    /** The camera position that results from applying this update to current. */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) return position;
        return new CameraPosition.Builder().target(current.target).zoom(zoom).build();
    }
}
