// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps, Play services): the stand-in
// map shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
