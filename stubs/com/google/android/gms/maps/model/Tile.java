// Stand-in for com.google.android.gms.maps.model.Tile (Google Maps, Play services):
// one map tile, width x height pixels, data holding the encoded image (e.g. PNG bytes).
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
