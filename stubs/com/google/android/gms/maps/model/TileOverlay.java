// Stand-in for com.google.android.gms.maps.model.TileOverlay (Google Maps, Play services).
// Keeps the options it was added with and its visibility; it draws nothing and never asks the
// provider for tiles itself.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private boolean visible = true;
    private int clearTileCacheCount;

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTransparency(float transparency) {
    }

    /** The stand-in caches no tiles; it counts the calls. */
    public void clearTileCache() {
        clearTileCacheCount++;
    }

    /** Test-only: how many times clearTileCache() was called. */
    public int getClearTileCacheCount() {
        return clearTileCacheCount;
    }

    /** Test-only: the options this overlay was added with. */
    public TileOverlayOptions getOptions() {
        return options;
    }
}
