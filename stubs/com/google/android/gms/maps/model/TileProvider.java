// Stand-in for com.google.android.gms.maps.model.TileProvider (Google Maps, Play services).
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned by getTile when there is no tile at that position (and no later request is useful). */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** Tile x/y at zoom level zoom; null means "not available now", NO_TILE means "none here". */
    Tile getTile(int x, int y, int zoom);
}
